/*
 * Serializable set of picture and map file names exchanged with the peer, both to offer files and
 * to name missing ones; each add skips a name already present, so both lists keep insertion order
 * without duplicates.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collection of File Names for Synchronization
 */
public class SynchronizationFileList implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ArrayList<String> pictures = new ArrayList<String>();
	private ArrayList<String> maps = new ArrayList<String>();
	
	/**
	 * @param mapFile
	 */
	protected void addMapFile(String mapFile) {
		// contains scans the list, so adding n names costs on the order of n squared comparisons.
		if (!maps.contains(mapFile)) {
			maps.add(mapFile);
		}
	}
	/**
	 * @return ArrayList of String
	 */
	protected ArrayList<String> getMapFilesAll() {
		// The live list is returned, so changes made by the caller change this object.
		return maps;
	}
	/**
	 * @param pictureFile
	 */
	protected void addPictureFile(String pictureFile) {
		if (!pictures.contains(pictureFile)) {
			pictures.add(pictureFile);
		}
	}
	/**
	 * @return ArrayList of Strings
	 */
	protected ArrayList<String> getPictureFilesAll() {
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
