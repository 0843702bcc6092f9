/*
 * Serializable carrier for file contents between peers, kept in separate picture and map lists;
 * the client fills one store per file or per request, and the receiver stores every entry.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collection of File Objects for Synchronization
 */
public class SynchronizationFileStore implements Serializable {
	private static final long serialVersionUID = 1L;
	private ArrayList<PictureFile> pictures = new ArrayList<PictureFile>();
	private ArrayList<MapFile> maps = new ArrayList<MapFile>();

	/**
	 * @param mapFile
	 */
	protected void addMapFile(MapFile mapFile) {
		// Duplicates are judged by MapFile's equals, so two distinct objects holding the same
		// bytes may both be kept.
		if (!maps.contains(mapFile)) {
			maps.add(mapFile);
		}
	}

	/**
	 * @return ArrayList of MapFiles
	 */
	protected ArrayList<MapFile> getMapFilesAll() {
		// The live list is returned, not a copy.
		return maps;
	}

	/**
	 * @param pictureFile
	 */
	protected void addPictureFile(PictureFile pictureFile) {
		// The same duplicate rule applies to picture files, judged by PictureFile's equals.
		if (!pictures.contains(pictureFile)) {
			pictures.add(pictureFile);
		}
	}

	/**
	 * @return ArrayList of PictureFiles
	 */
	protected ArrayList<PictureFile> getPictureFilesAll() {
		return pictures;
	}

	protected Integer getSizeOfPictures() {
		return pictures.size();
	}

	protected Integer getSizeOfMaps() {
		return maps.size();
	}

	protected Integer getSizeOfAllObjects() {
		return maps.size() + pictures.size();
	}
}
