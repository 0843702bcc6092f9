/*
 * Holds a map's raw bytes and an image rendering, together with the map file's database ID and
 * version number; the public constructor builds an unsaved map with only the map bytes, leaving
 * the image, ID and version null.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;

public class MapFile implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private byte[] map;
	private byte[] image;
	private final Integer mapFileId;
	private final Integer mapVersionNr;
	
	
	public MapFile(byte[] map) {
		this(null, null, map, null);
	}
	
	protected MapFile(Integer mapFileId, Integer mapVersionNr,
			byte[] map, byte[] image) {
		this.map = map;
		this.image = image;
		this.mapFileId = mapFileId;
		this.mapVersionNr = mapVersionNr;
	}
	
	
	public byte[] getMap() {
    	return map;
    }
	
	
	public byte[] getMapAsImage() {
    	return image;
    }
	
	
	public Integer getId() {
		return mapFileId;
	}
	
	public Integer getVersionNr() {
		return mapVersionNr;
	}
}
