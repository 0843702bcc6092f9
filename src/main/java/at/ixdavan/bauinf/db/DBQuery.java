/*
 * Holds the terms of a database search and collects its results, with each kind of result in its
 * own map keyed by an Integer id. A caller sets the terms with setTerm and passes the object to
 * the database, for example to searchForAll. Code in this package fills the maps through the
 * protected add methods. The getters hand out the live maps rather than copies.
 */
package at.ixdavan.bauinf.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.TreeMap;

/**
 * Model objects for search in the database.
 * Search parameters are stored with an unique identifier.. 
 * 
 */
public class DBQuery {

	private ArrayList<String> searchTerms;
	private HashMap<Integer, GeoInformation> geoInformations;
	private HashMap<Integer, PictureInfo> pictureInfos;
	private HashMap<Integer, MapInfo> mapInfos;
	private HashMap<Integer, Location> locations;
	private HashMap<Integer, String> locationType;
	
	
	/**
	 * Constructor
	 */
	public DBQuery() {
		searchTerms = new ArrayList<String>();
		geoInformations = new HashMap<Integer, GeoInformation>();
		pictureInfos = new HashMap<Integer, PictureInfo>();
		mapInfos = new HashMap<Integer, MapInfo>();
		locations = new HashMap<Integer, Location>();
		locationType = new HashMap<Integer, String>();
	}
	
	/**
	 * Splits on whitespace and replaces the previous term list. For example, "  bridge   pier "
	 * gives ["bridge", "pier"], while a blank string leaves the list empty, so isQueryEmpty()
	 * becomes true.
	 */
	public void setTerm(String searchTerm) {
		ArrayList<String> terms = new ArrayList<String>();
		Scanner sc = new Scanner(searchTerm);
		String t = "";
		while (sc.hasNext()) {
			t = sc.next().trim();
			if ((!t.equals("")) && (t != null)) {
				terms.add(t);
			}
		}
		searchTerms = terms;
	}
	
	public ArrayList<String> getTerms() {
		return searchTerms;
	}
	
	public boolean isQueryEmpty() {
		return this.searchTerms.isEmpty();
	}
	
	protected boolean isPictureResultEmpty() {
		return this.pictureInfos.isEmpty();
	}
	
	public HashMap<Integer, GeoInformation> getGeoInfoResult() {
		return this.geoInformations;
	}
	
	public HashMap<Integer, PictureInfo> getPictureResult() {
		return this.pictureInfos;
	}
	
	public HashMap<Integer, MapInfo> getMapResult() {
		return this.mapInfos;
	}
	
	public HashMap<Integer, Location> getLocationResult() {
		return this.locations;
	}
	
	/**
	 * Returns a new TreeMap, so the locations come out sorted by ascending id, and changes to it
	 * do not touch the stored map.
	 */
	protected TreeMap<Integer, Location> getLocationResultTreeMap() {
		return new TreeMap<Integer, Location>(this.locations);
	}
	
	public HashMap<Integer, String> getLocationType() {
		return this.locationType;
	}

	/**
	 * put overwrites an entry with the same id, so in every add method each id keeps only the last
	 * result added.
	 */
	protected void addGeoInfoResult(Integer id, GeoInformation geoInfo) {
		this.geoInformations.put(id, geoInfo);		
	}
	
	protected void addPictureResult(Integer id, PictureInfo pictureInfo) {
		this.pictureInfos.put(id, pictureInfo);		
	}
	
	protected void addMapResult(Integer id, MapInfo mapInfo) {
		this.mapInfos.put(id, mapInfo);		
	}
	
	protected void addLocationResult(Integer id, Location location) {
		this.locations.put(id, location);		
	}
	
	protected void addLocationType(Integer id, String type) {
		this.locationType.put(id, type);		
	}

}
