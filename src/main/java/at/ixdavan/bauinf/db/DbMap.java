package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one version of a map: its image file, label, description and the GeoInformation entries
 * keyed by id. A new entry has a null version id until it is loaded again from the database.
 */
public class DbMap implements Serializable {
	private static final long serialVersionUID = 1L;
	private String      label = null;
	private String      description = null;
	private Integer     versionNumber = null;
	private Integer     mapFileId = null;
	private String      mapFileMd5Sum = null;
	private Integer     mapsId = null;
	/**
	 * Keys are GeoInformation ids; unsaved entries get negative keys from addGeoInformation so
	 * they cannot collide with saved ids.
	 */
	private HashMap<Integer, GeoInformation> geoInformation = new HashMap<Integer, GeoInformation>();
	private MapFile     mapFile = null;
	private Date        created = null;
	private UUID        createdFrom = null;
	/**
	 * Final, so it is set only by a constructor; the new-entry constructor leaves it null for
	 * good.
	 */
	private final Integer mapVersionId;
	
	
	/*
	 * DbMap constructor for new database entries.
	 * 
	 * @param mapFile  the map image file represented as an MapFile instance
	 * @param label
	 * @param description
	 */
	public DbMap(MapFile mapFile, String label, String description) {
		
		this.mapFile      = mapFile;
		this.mapVersionId = null;
		this.label        = label;
		this.description  = description;
		
	}
	
	/*
	 * DbMap constructor for existing database entries.
	 * 
	 * @param mapFileId			an existing id of a map image file
	 * @param versionNumber
	 * @param versionId			the id of this map version
	 * @param mapId				the id of the global map that is represented by this map
	 * @param label
	 * @param description
	 */
	public DbMap(Integer mapFileId, int versionNumber, int versionId, int mapId, String label, String description, Date created, UUID createdFrom) {
		
		this.mapFileId     = mapFileId;
		this.versionNumber = versionNumber;
		this.mapVersionId        = versionId;
		this.mapsId        = mapId;
		this.label         = label;
		this.description   = description;
		this.created       = created;
		this.createdFrom   = createdFrom;
		
	}
	
	/**
	 * Same as the full constructor with a null map file id.
	 */
	public DbMap(Integer versionNumber, int versionId, int mapId, String label, String description, Date created, UUID createdFrom) {
		this(null, versionNumber, versionId, mapId, label, description, created, createdFrom);
	}
	
	public void setFileId(Integer id) {
		this.mapFileId = id;
	}
	
	public void setMapsId(Integer id) {
		this.mapsId = id;
	}
	
	public Integer getId()          { return mapVersionId; }
	public Integer getFileId()      { return mapFileId;   }
	public MapFile getFile()        { return mapFile;   }
	public Integer getMapsId()      { return mapsId;   }
	public String getLabel()        { return label;    }
	public String getDescription()  { return description; }
	public Date   getCreated()      { return created;      }
	public UUID   getCreator()      { return createdFrom;  }
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setVersionNumber(Integer versionNumber) {
		this.versionNumber = versionNumber;
	}
	
	public Integer getVersionNumber() {
		return this.versionNumber;
	}

	public void setFile(MapFile mapFile) {
		this.mapFile = mapFile;
	}

	/**
     * @param mapFileMd5Sum the mapFileMd5Sum to set
     */
    protected void setMapFileMd5Sum(String mapFileMd5Sum) {
        this.mapFileMd5Sum = mapFileMd5Sum;
    }

    /**
     * @return the mapFileMd5Sum
     */
    protected String getMapFileMd5Sum() {
        return mapFileMd5Sum;
    }
	/* Returns the lowest key in the geoInformation map, but never more than 0 */
	private Integer getMinGeoInfoKeyFromHashMap(){
		/* Get a set of the entries */
		Iterator iter = geoInformation.entrySet().iterator();
		Integer key;
		Integer lowest = 0;
		while( iter.hasNext() ) {
			// The raw iterator needs these casts; a null key would fail on the comparison by
			// unboxing.
			key = (Integer) ((Map.Entry)iter.next()).getKey();
			if(key < lowest) {
				lowest = key;
			}
		}
		return lowest;
	}
	
	/*function for adding GeoInformation to the MapInstance-HashMap
	 * @param GeoInformation   GeoInformations of a map instance
	 * @return void
	 * */
	public void addGeoInformation(GeoInformation[] geoInfo) {
		int i = 0;
		while(i<geoInfo.length) {
			// Each entry is stored as by the single add; a repeated id overwrites the
			// earlier entry under that key. A null element or array throws.
			addGeoInformation(geoInfo[i]);
			i++;
		}
	}
	
	/*function for adding GeoInformation to the MapInstance-HashMap
	 * @param GeoInformation   one GeoInformation of a map instance
	 * @return void
	 * */
	public void addGeoInformation(GeoInformation geoInfo) {
		Integer geoInfoId;
		geoInfoId = geoInfo.getId();
		if(geoInfoId == null) {
			/* set a (temporary-) negative (not existing in database) geoInformation id */
			geoInfoId = this.getMinGeoInfoKeyFromHashMap()-1;
		}
		// An existing entry with the same id is replaced.
		geoInformation.put(geoInfoId, geoInfo);
	}
	
	
	public boolean existsGeoInfo() {
		return geoInformation.size()>0;
	}
	
	public Integer countGeoInfo(){
		return geoInformation.size();
	}
	
	public Collection<GeoInformation> getGeoInformationAll(){
		// This is the live values view of the map, so later adds and removals show through it.
		return geoInformation.values();
	}
	
	/**
	 * Gets one GeoInformation of the map.
	 * @param id		- the key of the GeoInformation in this map
	 * @return	the GeoInformation stored under the key (null if the key is not present)
	 */
	public GeoInformation getGeoInformation(Integer id){
		// Because of the containsKey check, a null result always means the key is absent; values
		// are never null here.
		if (!geoInformation.isEmpty() && geoInformation.containsKey(id)) {
			return geoInformation.get(id);
		} else return null;
	}

}
