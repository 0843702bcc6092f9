/*
 * Represents one persisted location row (label, type, audit stamps, optional local origin)
 * together with in-memory picture and map infos, parent and child links, and their timestamps.
 * Lookups go through a static ID cache: getInstance checks the cache first and otherwise calls
 * load, which selects only undeleted rows and caches what it finds. save stamps the created or
 * modified fields, writes every column through saveLocationEntry, adopts the returned ID for a new
 * object and caches the instance. delete sets the deleted stamp, writes it, then drops the
 * instance from the cache and clears its ID. Static methods lock on the class and instance methods
 * lock on the instance.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.DbItem;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.utils.Coordinate;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Instances of this class represent areas for which we might have navigation data. Examples: Floors,
 * buildings, etc. Locations are organized hierarchically (see {@link #getChildren()} and {@link #getParents()}).
 */
public class Location implements Serializable, DbItem {

	private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(Location.class);

    /**
     * Names the table "location", its ID sequence, all Column constants and ID as the key column;
     * getInstances queries IDs with it and getDefinition hands it out.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("location", "location_id_seq",
                Column.values(), Column.ID);
    /**
     * Shared by load, save and delete. While an ID stays cached, repeated getInstance calls for
     * that ID return the same object.
     */
    private static final Map<Integer,Location> instanceCache = CadmsDB.createInstanceCache();
    
    private String label = null;
    private String description = null;
    private String type = null;
    /**
     * When loaded, typeId holds the LocationType ordinal and type holds that constant's label, so
     * both describe the same type.
     */
    private Integer typeId = null;
    private Integer locationId = null;
    /**
     * created and createdFrom are set on the first save, modified and modifiedFrom on later saves
     * and on delete; a non-null deleted marks the row as deleted.
     */
    private Date created = null;
    private UUID createdFrom = null;
    private Date modified = null;
    private UUID modifiedFrom = null;
    private Date deleted = null;
    /**
     * The origin is kept as two nullable values; getLocalOrigin tests only the latitude, and
     * saveLocationEntry writes them only when both are set.
     */
    private Double localOriginLatitude = null;
    private Double localOriginLongitude = null;
    /**
     * Keyed by each info's own ID; saveLocationEntry writes none of these collections.
     */
    private HashMap<Integer,PictureInfo> pictures = new HashMap<Integer,PictureInfo>();
    private HashMap<Integer,MapInfo> maps = new HashMap<Integer,MapInfo>();
    private ArrayList<Integer> parentList = new ArrayList<Integer>();
    /**
     * Independent of parentList: adding a Location here does not add its ID there, and the reverse
     * also holds.
     */
    private ArrayList<Location> parentListLocation = new ArrayList<Location>();
    private ArrayList<Integer> childList = new ArrayList<Integer>();
    
    //Timestamps for intersection calculation
    private ArrayList<Date> parentTimestampList = new ArrayList<Date>();
    private ArrayList<Date> childrenTimestampList = new ArrayList<Date>();
    /**
     * The three intersection stamps are always set together by setLocationIntersectionTimestamps;
     * save and load neither read nor write them.
     */
    private Date locationIntersectionCreated = null;
    private Date locationIntersectionModified = null;
    private Date locationIntersectionDeleted = null;

    
    
    /**
     * All fields start null, so the first save treats this object as new and stamps created.
     */
    public Location() {
    }
    
    /**
     * Used by load; the picture, map, parent and child collections start empty.
     */
    public Location(Integer locationId, String label, String description, Integer typeId, String type,
    		Date created, UUID createdFrom, Date modified, UUID modifiedFrom, Date deleted,
    		Double localOriginLatitude, Double localOriginLongitude) {
        this.label = label;
        this.description = description;
        this.locationId = locationId;
        this.typeId = typeId;
        this.type = type;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.deleted = deleted;
        this.localOriginLatitude = localOriginLatitude;
        this.localOriginLongitude = localOriginLongitude;
    }
    
    public Location(Integer locationId, String label, String description, Integer typeId, String type,
    		Date created, UUID createdFrom, Date modified, UUID modifiedFrom) {
    	// Delegates with deleted and both origin values null.
    	this(locationId, label, description, typeId, type, created, createdFrom, modified, modifiedFrom, null, null, null);
    }

    public Location(Integer locationId, String label, String description, Integer typeId, String type,
    		Date created, UUID createdFrom, Date modified, UUID modifiedFrom, Double localOriginLatitude,
    		Double localOriginLongitude) {
    	// Delegates with deleted null, so the location counts as not deleted.
    	this(locationId, label, description, typeId, type, created, createdFrom, modified, modifiedFrom, null, localOriginLatitude, localOriginLongitude);
    }

    
	@Override
	public boolean equals(Object other) {
		// Identity is checked first; otherwise two locations are equal only when this one has a
		// non-null ID equal to the other's. For example, IDs 5 and 5 give true, while an unsaved
		// location equals only itself.
		boolean equal = this == other;
		if (!equal && other instanceof Location) {
			Location otherLocation = (Location) other;
			if (locationId != null) {
				equal = locationId.equals(otherLocation.locationId);
			}
		}
		return equal;
	}

	
	@Override
	public int hashCode() {
		// Matches equals: identity hash until an ID is set, then the ID's hash. Setting the ID (by
		// setId or a first save) changes the hash, so an instance already in a hash set or map key
		// becomes hard to find.
		return locationId == null ? super.hashCode() : locationId.hashCode();
	}
	

    /**
     * Gets the ID in the CADMOS Database.
     * 
     * @return ID or <code>null</code> if not persisted yet
     */
	public Integer getId() {
		return locationId;
	}

	
	/**
	 * Gets the location's label.
	 * 
	 * @return	label
	 */
    public String getLabel() {
    	return label;
    };

    
    /**
     * Gets the location's description.
     * 
     * @return	description
     */
    public String getDescription() {
    	return description;
    }
    
    
    /**
     * Gets the timestamp of creating the location.
     * 
     * @return	timestamp of location creation
     */
	public Date getCreatedTimestamp() {
		return created;
	}


	/**
	 * Gets the UUID of the instance initially creating the location.
	 * 
	 * @return UUID of the instance initially creating the location
	 */
	public UUID getCreatedFrom() {
		return createdFrom;
	}


	/**
	 * Gets the timestamp of last modification of this location. If it was not modified yet,
	 * the time of creation is returned.
	 * 
	 * @return timestamp of last modification
	 */
	public Date getModifiedTimestamp() {
		return (modified == null) ? created : modified;
	}


	/**
	 * Gets the UUID of the instance which has performed the last modification on the location.
	 * 
	 * @return UUID of the instance which has performed the last modification on the location
	 */
	public UUID getModifiedFrom() {
		return modifiedFrom;
	}

	
	public boolean isDeleted() {
		return (deleted != null);
	}
	
	public Date getDeletedTimestamp() {
		return deleted;
	}
    
    /**
     * Gets the location's type
     * 
     * @return	type
     */
    public String getType() {
    	return type;
    };

    
    public Integer getTypeId() {
    	return typeId;
    }
    

    /**
     * Gets the local origin of this location.
     * 
     * @return local origin, or <code>null</code> if not set yet
     */
    public Coordinate getLocalOrigin() {
    	// The origin counts as set when the latitude is non-null; the longitude is read alongside
    	// it.
    	if (localOriginLatitude != null) {
    		return new Coordinate(localOriginLatitude.doubleValue(), localOriginLongitude.doubleValue());
    	} else {
        	return null;
        }
    }

    
    /**
     * Returns null when no origin is set; otherwise builds the standard mapping around the origin.
     */
    public LocalToWorldMapping getMapping() {
    	Coordinate origin = getLocalOrigin();
    	if (origin != null) {
    		return LocalToWorldMapping.createStandardMapping(origin);
    	} else {
    		return null;
    	}
    }
    
    
    /**
     * Accepted when no origin is stored yet, or when the same coordinates are given again; any
     * other value throws. Example: with (48.2, 16.3) stored, passing (48.2, 16.3) is fine, but
     * (48.3, 16.3) throws. The comparison is exact Double equality, so even a rounding difference
     * throws.
     */
    public void setLocalOriginOnce(Coordinate origin) {
    	if ((localOriginLatitude == null)
    		|| (localOriginLatitude.equals(origin.getLatitude())
    				&& localOriginLongitude.equals(origin.getLongitude()))) {
    		localOriginLatitude = origin.getLatitude();
    		localOriginLongitude = origin.getLongitude();
    	} else {
        	throw new RuntimeException("origin can only be set once");
        }
    }


    /**
     * Gets the location attachments (i.e. pictures).
     * @return 	list of PictureInfo objects containing meta informations
     * 					of the attachments (without the real data)
     */
    public Collection<PictureInfo> getPicturesAll() {
        // Returns the map's live values view, so later additions show through it.
        return pictures.values();
    }

    
    protected HashMap<Integer,PictureInfo> getPicturesAllHashMap() {
    	return pictures;
    }
    
    /**
     * Uses put, so an entry with an existing ID is replaced and the last one in the list wins.
     */
    public void addPictureInfo(ArrayList<PictureInfo> picList) {
        for (PictureInfo picture : picList) {
            this.pictures.put(picture.getId(), picture);
        }
    }

    /**
     * Unlike the list variant, an entry already stored under the same ID is kept and the new one
     * is ignored.
     */
    protected void addPictureInfo(PictureInfo orig) {
        if (!this.pictures.containsKey(orig.getId())) {
            this.pictures.put(orig.getId(), orig);
        }
    }

    public Collection<MapInfo> getMapsAll() {
        return maps.values();
    }
    
    protected HashMap<Integer,MapInfo> getMapsAllHashMap() {
    	return maps;
    }
    
    /**
     * Same replacement rule as the picture list variant: the last map with a given ID wins.
     */
    public void addMapInfo(ArrayList<MapInfo> mapList) {
        for (MapInfo map : mapList) {
            this.maps.put(map.getId(), map);
        }
    }

    /**
     * Keeps any map already stored under the same ID.
     */
    protected void addMapInfo(MapInfo map) {
        if (!maps.containsKey(map.getId())) {
            maps.put(map.getId(), map);
        }
    }


    /**
     * Sets the location's database ID.
     * @param locationId the ID
     */
    public void setId(Integer locationId) {
        // Changes equality and hashing; save compares this ID with the one the write returns.
        this.locationId = locationId;
    }

    /**
     * Sets the location's label
     * @param label 	Label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    
    /**
     * Sets the location's description
     * @param description 	Description
     */
    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * Sets the location's type
     * @param type 		Type
     */
    public void setType(String type) {
        this.type = type;
    }

    
    public void setTypeId(Integer typeId) {
    	this.typeId = typeId;
    }


    /**
     * Returns the live list, so callers' changes alter this location's parents directly.
     */
    public ArrayList<Integer> getParents() {
    	return parentList;
    }					
    
    
    protected ArrayList<Location> getParentLocations() {
    	return parentListLocation;
    }
    
    
	public ArrayList<Integer> getChildren() {
		return childList;
	}

	
	public void addParent(Integer parentId) {
		parentList.add(parentId);
	}
	

	public void addParent(Location parent) {
		parentListLocation.add(parent);
	}
	

	/**
	 * Appends only to the timestamp list; nothing here pairs it with an entry in parentList, so
	 * callers must keep the indexes aligned.
	 */
	protected void addParent(Date timestamp) {
		parentTimestampList.add(timestamp);
	}
	

	protected void addParents(ArrayList<Integer> parents) {
		// Stores the caller's list object itself, so later changes made through either reference
		// are seen by both; the same holds for the other bulk setters below.
		parentList = parents;
	}
	

	protected void addParentLocations(ArrayList<Location> parents) {
		parentListLocation = parents;
	}
	

	protected void addParentTimestamps(ArrayList<Date> timestamps) {
		parentTimestampList = timestamps;
	}
	

	protected void addChild(Integer childId) {
		childList.add(childId);
	}
	protected void addChild(Date timestamp) {
		childrenTimestampList.add(timestamp);
	}
	

	protected void addChildrenTimestamps(ArrayList<Date> timestamps) {
		childrenTimestampList = timestamps;
	}
	

	protected void addChildren(ArrayList<Integer> children) {
		childList = children;
	}
	

	/**
	 * Treats the first parent ID as the primary parent; null when there are none.
	 */
	public Integer getParent() {
		if (!parentList.isEmpty()) {
			return parentList.get(0);
		} else {
			return null;
		}
	}
	
	
	protected Date getParentTimestamp() {
		// Checks parentList for emptiness but reads parentTimestampList, assuming index 0 of both
		// belong together.
		if (!parentList.isEmpty()) {
			return parentTimestampList.get(0);
		} else {
			return null;
		}
	}
	
	
	protected ArrayList<Date> getParentTimestamps() {
		return parentTimestampList;
	}
	
	
	protected ArrayList<Date> getChildrenTimestamps() {
		return childrenTimestampList;
	}
	
	
	protected void setLocationIntersectionTimestamps(Date created, Date modified, Date deleted) {
		locationIntersectionCreated = created;
		locationIntersectionModified = modified;
		locationIntersectionDeleted = deleted;
	}
	
	
	protected Date getLocationIntersectionCreated() {
		return locationIntersectionCreated;
	}
	
	
	protected Date getLocationIntersectionModified() {
		return locationIntersectionModified;
	}
	
	
	protected Date getLocationIntersectionDeleted() {
		return locationIntersectionDeleted;
	}
	
	
	/**
	 * Gets the IDs by the DELETED column with a null value, then resolves each through
	 * getInstance, so cached objects are reused and the rest are loaded.
	 */
	public static synchronized List<Location> getInstances()  {
		List<Location> locations = new ArrayList<Location>();
		for (int id : SelectIdsStatement.getIds(TABLE_DEF, Column.DELETED, null)) {
			locations.add(getInstance(id));
		}
		return locations;
	}
	
	
	/**
	 * Returns null when no undeleted row has this ID; load caches what it finds, so the next call
	 * hits the cache.
	 */
	public static synchronized Location getInstance(int locationId) {
		Location location = instanceCache.get(locationId);
		if (location == null) {
			location = load(locationId);
		}
		return location;
	}
	
	
	public synchronized boolean save() throws SQLException {
		boolean saved = true;
		Date timestamp = new Date();
		UUID clientId = CadmsDB.getInstance().getMyIdentifier();
		
		// created == null marks an unsaved object. Example: a new location gets created = now and
		// this client's ID, while a loaded one gets modified = now instead.
		if (created == null) {
			created = timestamp;
			createdFrom = clientId;
		} else {
			modified = timestamp;
			modifiedFrom = clientId;
		}

		Integer savedId = saveLocationEntry();
		
		// For a known ID, success means the write returned that same ID; otherwise the returned ID
		// is adopted. Example: a new location whose write returns 17 gets ID 17 and is cached
		// under 17, and the call returns true.
		if (locationId != null) {
			saved = locationId.equals(savedId);
		} else {
			locationId = savedId;
		}

	    // Caching happens even when saved is false, under the location's own ID.
	    instanceCache.put(locationId, this);

        return saved;
	}


    private synchronized Integer saveLocationEntry() throws SQLException {
        SaveStatement statement = new SaveStatement(this);
        statement.set(Column.LABEL, label);
        statement.set(Column.TYPE_ID, typeId);
        statement.set(Column.DESCRIPTION, description);
        statement.set(Column.CREATED, created);
        statement.set(Column.CREATED_FROM, createdFrom);
        statement.set(Column.MODIFIED, modified);
        statement.set(Column.MODIFIED_FROM, modifiedFrom);
        statement.set(Column.DELETED, deleted);
        // Without a complete origin, the two origin columns are left unset in the statement; the
        // ID column is never set here.
        if (localOriginLatitude != null && localOriginLongitude != null) {
			statement.set(Column.LOCAL_ORIGIN_LATITUDE, localOriginLatitude);
			statement.set(Column.LOCAL_ORIGIN_LONGITUDE, localOriginLongitude);
        }
        // Returns the ID that SaveStatement reports for the written row.
        return statement.execute();
    }
	
	

	
	/**
     * Marks the location as deleted in the database.
     * 
     * @return true in case of success, otherwise false
     */
    public synchronized boolean delete() throws SQLException {
        // A location without an ID counts as already deleted, and nothing is written.
        boolean deleted = (locationId == null);
        if (!deleted) {
            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
            // The local variable deleted shadows the field, hence this.deleted. The deleted and
            // modified stamps share one timestamp.
            this.deleted = modified;
            saveLocationEntry();
            // isDeleted() is true here because the stamp was just set. So after any write that
            // does not throw, the instance leaves the cache, its ID is cleared, equality falls
            // back to identity, and a second delete returns true without writing.
            deleted = isDeleted();
            if (deleted) {
                instanceCache.remove(locationId);
                locationId = null;
            }
        }
        return deleted;
    }

    
    public TableDefinition getDefinition() {
    	return TABLE_DEF;
    }
    
    
    /**
     * Selects only rows whose deleted column is NULL and returns null when none matches, caching
     * nothing in that case.
     */
    private static synchronized Location load(int locationId) {
    	String statementStr = "SELECT label, type_id, description, created_from, created, " +
    			"modified_from, modified, deleted, local_origin_latitude, local_origin_longitude " +
    			"FROM location WHERE deleted IS NULL AND id = ?";
        PreparedStatement pstmt = null;
        ResultSet result = null;
        Location location = null;
        
        try {
            pstmt = CadmsDB.getInstance().prepareStatement(statementStr);
            pstmt.setInt(1, locationId);
            result = pstmt.executeQuery();
            if (result.next()) {
            	String label = result.getString("label");
            	// fromId throws IllegalArgumentException for a type_id with no matching constant.
            	LocationType type = LocationType.fromId(result.getInt("type_id"));
                String description = result.getString("description");
                Date created = CadmsDB.sqlTimestampToDate(result.getTimestamp("created"));
                // created_from is parsed unconditionally, while a NULL modified_from becomes null
                // on the next lines.
                UUID createdFrom = UUID.fromString(result.getString("created_from"));
                Date modified = CadmsDB.sqlTimestampToDate(result.getTimestamp("modified"));
                String modifiedFromStr = result.getString("modified_from");
                UUID modifiedFrom = (modifiedFromStr == null) ? null : UUID.fromString(modifiedFromStr);
            	Date deleted = CadmsDB.sqlTimestampToDate(result.getTimestamp("deleted"));
            	Double latitude = ResultSetWithObjects.getDouble(result, "local_origin_latitude");
            	Double longitude = ResultSetWithObjects.getDouble(result, "local_origin_longitude");

                // type.ordinal() equals the stored type_id, because fromId matches on the ordinal.
                location = new Location(locationId, label, description, type.ordinal(), type.toString(),
                		created, createdFrom, modified, modifiedFrom, deleted, latitude, longitude);
                instanceCache.put(location.getId(), location);
            }
        } catch (SQLException e) {
            log.error("could load POI instance(s)", e);
            // The SQLException is logged and rethrown wrapped, so callers of getInstance see an
            // unchecked exception.
            throw new SqlLoadingException(e);
        } finally {
            // Runs on a hit, on a miss and on failure, closing the result and statement each time.
            CadmsDB.getInstance().closeQueryAndResult(result, pstmt);
        }

        return location;
    }

    
    /**
     * Gives each column its SQL type; getRefTarget returns null for every constant, so no column
     * references another table.
     */
    private static enum Column implements at.ixdavan.bauinf.db.util.Column {
    	ID		(Type.INTEGER),
        LABEL   (Type.VARCHAR),
        TYPE_ID	(Type.INTEGER),
        DESCRIPTION (Type.VARCHAR),
        CREATED (Type.TIMESTAMP),
        CREATED_FROM (Type.UUID),
        MODIFIED (Type.TIMESTAMP),
        MODIFIED_FROM (Type.UUID),
        DELETED (Type.TIMESTAMP),
        ACTIVE  (Type.BOOLEAN),
        LOCAL_ORIGIN_LATITUDE (Type.DOUBLE),
        LOCAL_ORIGIN_LONGITUDE (Type.DOUBLE);
        
        private final Type type;
        
        private Column(Type type) {
        	this.type = type;
        }

		public Type getType() {
			return type;
		}

		public TableDefinition getRefTarget() {
			return null;
		}
    }
    
    
    /**
     * The database ID of each constant is its ordinal, so reordering or inserting constants
     * changes which stored type_id maps to which type. Example: FLOOR is ID 2, and fromId(2)
     * returns it.
     */
    public static enum LocationType {
        REGION("Region"),
        BUILDING("Building"),
        FLOOR("Floor"),
        AREA("Area"),
        OTHER("Other");

        private final String label;

        private LocationType(String label) {
            this.label = label;
        }
        
        /**
         * Returns the label, for example "Floor"; load stores this text as the location's type.
         */
        public String toString() {
        	return label;
        }
        
        public int getIdInDatabase() {
        	return ordinal();
        }
        
        public static LocationType fromId(int id) {
        	for (LocationType type : values()) {
        		if (type.ordinal() == id) {
        			return type;
        		}
        	}
        	throw new IllegalArgumentException("unknown database ID: " + id);
        }
    }
}
