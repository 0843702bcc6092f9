/*
 * Holds three optional ids, for a location, a picture and a map, each set either directly or from
 * a given object's getId; every field starts null.
 */
package at.ixdavan.bauinf.db;

public class DbState {
	private Integer locationId = null;
	private Integer mapId = null;
	private Integer pictureId = null;

	public void setLocation(Location loc) {
		this.locationId = loc.getId();
	}
	public void setLocationId(Integer id) {
		this.locationId = id;
	}
	public Integer getLocationId() {
		return locationId;
	}
	
	public void setPicture(Picture pic) {
		this.pictureId = pic.getId();
	}
	public void setPictureId(Integer id) {
		this.pictureId = id;
	}
	public Integer getPictureId() {
		return pictureId;
	}
	
	/**
	 * Takes DbMap.getId, which is null for a map built with the new-entry constructor, and a null
	 * map throws.
	 */
	public void setMap(DbMap map) {
		this.mapId = map.getId();
	}
	public void setMapId(Integer id) {
		this.mapId = id;
	}
	public Integer getMapId() {
		return mapId;
	}
}
