/*
 * Holds a map's metadata (label, description, audit and deletion stamps), its versions keyed by
 * version ID, a location list and a sync map ID. A version added without an ID gets a temporary
 * negative key one below the smallest key stored, so unsaved versions never collide with saved
 * positive IDs. getMapVersionCurrent picks the version with the highest version number.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MapInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label = null;
	private String description = null;
	private Date created = null;
	private UUID createdFrom = null;
	private Date modified = null;
	private UUID modifiedFrom = null;
	private Date deleted = null;
	private final Integer mapId;

	private HashMap<Integer,DbMap> mapVersion = new HashMap<Integer,DbMap>();
	private ArrayList<Location> locationList = new ArrayList<Location>();
	
    private Integer syncMapId;

	
	protected MapInfo(Integer mapId, String label, String desc, Date created, UUID createdFrom,
			Date modified, UUID modifiedFrom, Date deleted) {
		this.label = label;
		this.description = desc;
		this.mapId = mapId;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		this.deleted = deleted;
	}
	
	
	public MapInfo() {
		// Sets created to the epoch, so getModifiedTimestamp returns the epoch until a modified
		// time is set.
		this(null, null, null, new Date(0), null, null, null, null);
	}
	
	
	public MapInfo(String label, String desc) {
		// Leaves created null, so getModifiedTimestamp returns null until a timestamp is set.
		this(null, label, desc, null, null, null, null, null);
	}
	
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	
	public void setDescription(String desc) {
		this.description = desc;
	}
	
	protected void setModified(Date modified) {
		this.modified = modified;
	}
	
	
	public Date getCreatedTimestamp() {
		return created;
	}


	public UUID getCreatedFrom() {
		return createdFrom;
	}


	public Date getModifiedTimestamp() {
		return (modified == null) ? created : modified;
	}


	public UUID getModifiedFrom() {
		return modifiedFrom;
	}
	
	
	protected void setDeleted(Date deleted) {
		this.deleted = deleted;
	}
	
	public boolean isDeleted() {
		return (deleted != null);
	}
	
	public Date getDeletedTimestamp() {
		return deleted;
	}
	
	
	public String getLabel() {
    	return label;
	}
	
	
	public String getDescription() {
    	return description;
    }
	
	
	public Integer getId() {
        return mapId;
    }

	
	public Collection<DbMap> getMapVersionsAll() {
		return mapVersion.values();
	}
	
	
	/**
	 * Returns null for an unknown version ID.
	 */
	public DbMap getMapVersion(final int mapVersionId) {
		if (!mapVersion.isEmpty() && mapVersion.containsKey(mapVersionId)) {
			return mapVersion.get(mapVersionId);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Only positive version numbers count, and ties keep the first entry met in hash order.
	 * Example: keys 3→v1 and 5→v2 return the entry under key 5; returns null when no version
	 * number is above 0.
	 */
	public DbMap getMapVersionCurrent() {
		int max = 0;
		int id = 0;
		for (Map.Entry<Integer,DbMap> entry : mapVersion.entrySet()) {
			int version = entry.getValue().getVersionNumber();
			if (version > max) {
				max = version;
				id = entry.getKey();
			}
		}
		if (max > 0) {
			return getMapVersion(id);
		} else {
			return null;
		}
	}
	
	
	public Integer getMapMinVersionId() {
		// Starting at 0 makes the result 0 or the most negative key. Example: keys {4, 7} give 0,
		// and keys {4, -1, -3} give -3.
		Integer minVersion = 0;
		Integer key = 0;
		for (Map.Entry<Integer,DbMap> entry : mapVersion.entrySet()) {
			key = entry.getKey();
			if (key < minVersion) {
				minVersion = key;
			}
		}
		if (minVersion > 0) {
			return 0;
		} else {
			return minVersion;
		}
	}
	
	
	/**
	 * Uses each version's own ID as the key with no temporary-key fallback, and replaces entries
	 * with equal IDs.
	 */
	public void addMapVersion(final DbMap[] mapVersionArr) {
		for (int i = 0; i < mapVersionArr.length; i++) {
			mapVersion.put(mapVersionArr[i].getId(), mapVersionArr[i]);
		}
	}
	
	
	public void addMapVersion(final DbMap mapVersion) {
		Integer mapVersionId = mapVersion.getId();
		if (mapVersionId == null) {
			// Example: with keys {4}, the first unsaved version goes under -1 and the next under
			// -2.
			mapVersionId = getMapMinVersionId() - 1;
		}
		this.mapVersion.put(mapVersionId, mapVersion);
	}
	
	
	public boolean existsVersion() {
		return (mapVersion.size() > 0) ? true : false;
	}
	
	
	protected void setSyncMapId(Integer mapId) {
		syncMapId = mapId;
	}
	
	
	protected Integer getSyncMapId() {
		return syncMapId;
	}
	
	
	protected void addLocationList(ArrayList<Location> locationList) {
		this.locationList = locationList;
	}
	
	
	protected ArrayList<Location> getLocationList() {
		return locationList;
	}
}
