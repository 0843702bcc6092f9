package com.beltavio.android.backend.backendAccess;

import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DBQuery;
import at.ixdavan.bauinf.db.DataSort;
import at.ixdavan.bauinf.db.DatabaseAccess;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.DbState;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.i14y.PngImage;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.sync.HighResImageSyncHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * interface for the frontend to access the database content of the backend (data of the BELTAVIO Startup- or CADMS-Database)
 *
 */
public class BELTAVIODatabaseAccess implements PlanProvider {

	private static final String TAG = BELTAVIODatabaseAccess.class.getSimpleName();
	/** instance of the BELTAVIODatabaseAccess */
	private static BELTAVIODatabaseAccess instance = null;
	private HighResImageSyncHandler imageSyncHandler = null;
	private DBQuery query;



	/** private constructor to not allow the creation of an instance of this class, except for the case used in the getInstance method */
	private BELTAVIODatabaseAccess() {
		Log.d(TAG, "BELTAVIODatabaseAccess() called");
	} //BELTAVIODatabaseAccess()



	/** getInstance method used to return an instance of the BELTAVIODatabaseAccess class */
	public static synchronized BELTAVIODatabaseAccess getInstance() {
		if(instance == null){
			instance = new BELTAVIODatabaseAccess();
		} //if(instance == null)
		return instance;
	} //getInstance()



	/** disconnects from the database */
	public void disconnectFromDatabase(){
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.closeConnection();
		} //if(db != null)
	} //disconnectFromDatabase()



	/**
	 * retrieves the Region instance which is associated with the Map instance with the specified ID from the database
	 */
	@Override
	public Region getPlanRegionFromDatabase(int mapId) {
		Region planRegion = null;

		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			DbMap map = db.getMap(mapId);
			if(map != null){
				try{
					// get the Region instance for the given mapId
					planRegion = db.getRegion(map.getFileId(), false);

					// set the map's name as label for the region
					if(planRegion != null){
						// The label combines the map's label and its description, for example
						// "Floor 1, East wing".
						planRegion.setLabel(map.getLabel() + ", " + map.getDescription());
					} //if(planRegion != null)
				} catch (Exception e) {
					Log.e(TAG, "error retrieving Region from datbase", e);
				} //catch (Exception e)
			} //if(map != null)
		} //if(db != null)

		return planRegion;
	} //getPlanRegionFromDatabase(..)


	/**
	 * retrieves the Picture instance with the specified ID from the database
	 */
	public Picture getPicture(Integer pictureId) {
		Picture pic = null;

		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			pic = db.getPicture(pictureId);
		} //if(db != null)

		return pic;
	} //getPicture(..)



	/** saves the given Picture instance into the database */
	public boolean savePicture(Picture pic) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			// The method returns true once the save call returns, and save errors reach the caller
			// as exceptions.
			db.savePicture(pic);
			ret = true;
		}
		return ret;
	} //savePicture(..)

	/** saves the given map instance into the database */
	public boolean saveMap(DbMap map) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.saveMap(map);
			ret = true;
		}
		return ret;
	} //saveMap(..)

	/** saves the given location instance into the database */
	public boolean saveLocation(Location location) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.saveLocation(location);
			ret = true;
		}
		return ret;
	} //saveLocation(..)

	/**
	 * Saves the given picture but does not automatically commit the changes.
	 */
	public Picture savePictureNoAutoCommit(Picture picture) throws Exception {
		Picture retPic = null;

		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			retPic = db.savePictureNoAutoCommit(picture);
		} //if(db != null)

		return retPic;
	} //savePictureNoAutoCommit(..)


	/** rolls the database back to the state of the database during the last 'commit' call */
	public boolean rollback() {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.rollback();
			ret = true;
		}
		return ret;
	} //rollback()


	/** commits the current database state - no operations are undone afterwards */
	public boolean commit() {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.commit();
			ret = true;
		}
		return ret;
	} //commit()

	/*
	 * This method can be used to search for locations (and optionally pictures and maps) in the database associated with a given tag.
	 */
	public Object[] queryDBForLabelIdType(String tag, boolean multiDimensional){
		Object[] result = null;
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			query = new DBQuery();
			// A null tag becomes the wildcard "*", which searches for everything.
			if(tag == null) tag = "*";
			query.setTerm(tag);

			query = db.searchForAll(query);
			// Ids are narrowed to int as map keys, so duplicate ids within one kind keep only the
			// last label.
			HashMap<Integer, String> n = new HashMap<Integer, String>();
			for(PictureInfo pi : query.getPictureResult().values()){
				n.put((int)pi.getId(), pi.getLabel());
			}
			HashMap<Integer, String> m = new HashMap<Integer, String>();
			for(MapInfo mi : query.getMapResult().values()){
				m.put((int)mi.getId(), mi.getLabel());
			}
			HashMap<Integer, String> l = new HashMap<Integer, String>();
			for(Location li : query.getLocationResult().values()){
				l.put((int)li.getId(), li.getLabel());
			}
			Set<Map.Entry<Integer, String>> pEntrySet = DataSort.entriesSortedByValues(n);
			Iterator<Map.Entry<Integer, String>> pIt = pEntrySet.iterator();

			Set<Map.Entry<Integer, String>> mEntrySet = DataSort.entriesSortedByValues(m);
			Iterator<Map.Entry<Integer, String>> mIt = mEntrySet.iterator();

			Set<Map.Entry<Integer, String>> lEntrySet = DataSort.entriesSortedByValues(l);
			Iterator<Map.Entry<Integer, String>> lIt = lEntrySet.iterator();

			// Locations always come first. With multiDimensional the arrays also hold pictures and
			// then maps, each group sorted by label; for example, 3 locations, 2 pictures and 1
			// map give 6 slots.
			int counter = lEntrySet.size();
			if(multiDimensional) counter = counter + mEntrySet.size() + pEntrySet.size();

			String[] resultLbl = new String[counter];
			Integer[] resultId = new Integer[counter];
			String[] resultTyp = new String[counter];

			int i = 0;
			while(lIt.hasNext()){
				@SuppressWarnings("rawtypes")
				Map.Entry entry = lIt.next();
				resultLbl[i] = (String)entry.getValue();
				resultId[i] = (Integer)entry.getKey();
				resultTyp[i] = "location";
				i++;
			}
			if(multiDimensional){
				while(pIt.hasNext()){
					@SuppressWarnings("rawtypes")
					Map.Entry entry = pIt.next();
					resultLbl[i] = (String)entry.getValue();
					resultId[i] = (Integer)entry.getKey();
					resultTyp[i] = "picture";
					i++;
				}

				while(mIt.hasNext()){
					@SuppressWarnings("rawtypes")
					Map.Entry entry = mIt.next();
					resultLbl[i] = (String)entry.getValue();
					resultId[i] = (Integer)entry.getKey();
					resultTyp[i] = "map";
					i++;
				}
			}

			// The result holds three parallel arrays of labels, ids and type names, where index i
			// describes the same entry in all three.
			result = new Object[] {resultLbl,resultId, resultTyp};
		}
		return result;
	}

	/**
	 * requests the binary data of the given Picture instance from the database
	 *
	 * @return the binary data of the picture, or null if no database is available
	 */
	public byte[] getPictureFile(Picture picture) {
		byte[] image = null;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			// The returned bytes are handed back to the caller.
			image = db.getPictureFile(picture);
		} //if(db != null)

		return image;
	} //getPictureFile(..)



	/**
	 * retrieves the PngImage for the given picture
	 */
	public PngImage getPngImage(Picture picture) {
		PngImage image = null;

		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			image = db.getPngImage(picture);
		} //if(db != null)

		return image;
	} //getPngImage(..)



	/**
	 * terminates the databaseAccess
	 */
	public void finish(){
		String dbPath = "UNKNOWN";
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			if(db.getDatabaseFile() != null){
				dbPath = db.getDatabaseFile().getAbsolutePath();
			} //if(db.getDatabaseFile() != null)
		} //if(db != null)

		Log.d(TAG, "databaseAccess finished. dbFile: " + dbPath);

		// The sync state is checked only while the database still exists, before clearInstance
		// drops it.
		if(CompCtrl.getDataBase() != null){
			// inform user if an high resolution image sync process is currently active
			if(getHighResolutionImageSyncHandler().isSyncOngoing()){
				getHighResolutionImageSyncHandler().shutdown();
				try{
					AndroidTaskProvider.informUserShort(AndroidTaskProvider.getString(R.string.high_res_image_sync_paused));
				} catch(Exception e){
					Log.e(TAG, "could not inform use", e);
				} //catch(Exception e)
			} //if(getHighResolutionImageSyncHandler().isSyncOngoing())
		} //if(CompCtrl.getDataBase() != null)

		// Clearing both singletons means the next getInstance call starts with a fresh sync
		// handler.
		CadmsDB.clearInstance();
		instance = null;
	} //finish()



	/**
	 * retrieves a list of all locations that are stored in the database
	 */
	public List<Location> getLocations(ScreenProperties sp) {
		final List<Location> pois = DatabaseAccess.getLocations(sp);
		return pois;
	}



	/**
	 * @return true if for the given location a map is stored in the database
	 */
	public boolean hasLocationMap(int locationId) {
		final List<PictureInfo> maps = this.getMapInfosForLocation(locationId);
		return maps.size() > 0;
	}



	/**
	 * @return the map that is associated to the given location and was updated most recently
	 */
	public PictureInfo getNewestMap(Location location) {
		PictureInfo newest = null;
		Date newestFreshness = null;
		final List<PictureInfo> maps = this.getMapInfosForLocation(location.getId());
		// For each map the modification timestamp counts if present, otherwise the creation
		// timestamp; an empty list yields null.
		for(PictureInfo map : maps) {
			// concerning freshness give the modification timestamp the priority
			Date freshness = null;
			if(map.getModifiedTimestamp() != null) {
				freshness = map.getModifiedTimestamp();
			} else{
				freshness = map.getCreatedTimestamp();
			} //if(map.getModifiedTimestamp())

			// A strict before() keeps the first of equally fresh maps. A null timestamp would
			// throw here.
			if(newest == null || newestFreshness.before(freshness)) {
				newest = map;
				newestFreshness = freshness;
			} //if(newest == null)
		} //for(PictureInfo map : maps)
		return newest;
	}



	/**
	 * @return a list of all PictureInfo's for maps which are associated to the given location
	 */
	public List<PictureInfo> getMapInfosForLocation(int locationId) {
		List<PictureInfo> maps = new ArrayList<PictureInfo>();

		final CadmsDB db = CompCtrl.getDataBase();
		if(db != null) {
			try {
				// On an SQL error an empty list is returned, so callers can always call size().
				maps = db.getPictureInfosForLocation(locationId, false);
			} catch (SQLException e) {
				Log.e(TAG, "could not retrieve PictureInfo instances", e);
			}
		}

		return maps;
	}






	/**
	 * @return true if for the given location a plan is stored in the database
	 */
	public boolean hasLocationPlan(int locationId){
		final List<MapInfo> plans = this.getPlanInfosForLocation(locationId);
		// A location also counts as having a plan when it has IPS model instances, even if no
		// MapInfo exists.
		return (plans.size() > 0) || IpsModel.getInstances(this.getLocation(locationId)).size() > 0;
	} //hasLocationPlan(..)



	/**
	 * @return the plan that is associated to the given location and was updated most recently
	 */
	public MapInfo getNewestPlan(Location location){
		MapInfo newest = null;
		Date newestFreshness = null;
		final List<MapInfo> plans = this.getPlanInfosForLocation(location.getId());
		for(MapInfo plan : plans){
			// concerning freshness give the modification timestamp the priority
			Date freshness = null;
			if(plan.getModifiedTimestamp() != null){
				freshness = plan.getModifiedTimestamp();
			} else{
				freshness = plan.getCreatedTimestamp();
			} //if(plan.getModifiedTimestamp())

			// A strict comparison keeps the first of equally fresh plans.
			if(newest == null || newestFreshness.before(freshness)){
				newest = plan;
				newestFreshness = freshness;
			} //if(newest == null)
		} //for(MapInfo plan : plans)
		return newest;
	} //getNewestPlan(..)



	/**
	 * @return a list of all MapInfo's for plans which are associated to the given location
	 */
	public List<MapInfo> getPlanInfosForLocation(int locationId){
		List<MapInfo> plans = new ArrayList<MapInfo>();

		final CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			try{
				plans = db.getMapInfosForLocation(locationId, false);
			} catch (SQLException e){
				Log.e(TAG, "could not retrieve MapInfo instances", e);
			} //catch (SQLException e)
		} //if(db != null)

		return plans;
	} //getPlanInfosForLocation(..)



	/**
	 * @return a list of all paths/tours that are available for the given location
	 */
	public List<Path> getTours(Location loc) {
		return Path.getInstances(loc);
	}



	public Location getLocation(Integer id) {
		final CadmsDB db = CompCtrl.getDataBase();
		if(db != null) {
			return db.getLocation(id);
		} else{
			return null;
		}
	}



	public DbMap getMap(Integer id) {
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null) {
			return db.getMap(id);
		} else{
			return null;
		}
	}


	public Location saveLocation(Picture picture, String description) {
		try {

			String label = "Online Map: " + description; //TODO Localize

			// create a new location and set the picture as map for this location
			Location location = new Location();
			location.setLabel(label);
			location.setDescription(description);
			location.setTypeId(Location.LocationType.REGION.ordinal());

			// save the picture and use this to link the location and the picture

			CadmsDB db = CompCtrl.getDataBase();
			if(db != null) {
				// The picture is saved without auto-commit and linked to the new location, and
				// both are committed together.
				db.setPictureLocation(db.savePictureNoAutoCommit(picture), db.saveLocation(location));
				db.commit();
				return location;
			}
		} catch (Exception e1) {
			Log.e(TAG, "could not save Picture with new Location", e1);
		} //catch(Exception e1)

		// Without a database or on a save error, callers get null.
		return null;
	}




	public boolean deleteLocation(int id) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.deleteLocation(id);
			ret = true;
		}
		return ret;
	}

	public boolean deletePicture(int id) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.deletePicture(id);
			ret = true;
		}
		return ret;
	}

	public boolean deleteMap(int id) throws Exception {
		boolean ret = false;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			db.deleteMap(id);
			ret = true;
		}
		return ret;
	}

	public DbState getState(){
		DbState ret = null;
		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			ret = db.getState();
		}
		return ret;
	} //getState()






	/**
	 * retrieves the POIs that are associated to the given location and the given screen properties
	 */
	public List<POI> getPoisOfLocation(Location loc, ScreenProperties sp){
		List<POI> pois = null;

		// get the database context access class
		CadmsDB db = CompCtrl.getDataBase();
		if(db != null){
			try{
				// The POIs are loaded through the POI type itself; the database check only guards
				// that one is loaded, and a failure returns null.
				pois = POI.getInstances(loc, sp);
			} catch (SqlLoadingException e){
				Log.e(TAG, "could not retrieve POI instances for screen=" + sp + " and location=" + loc, e);
			} //catch (SqlLoadingException e)
		} //if(db != null)

		return pois;
	} //getPoisOfLocation(..)



	/**
	 * @return the root poi category for the given screen
	 */
	public PoiCategory getObjectOfInterestRoot(Screen sp) {
		return sp.getOoiRootCategory();
	}



	/**
	 * @return the root topology category for the given screen
	 */
	public PoiCategory getTopologyRoot(Screen sp) {
		return sp.getTopologyRootCategory();
	}



	/**
	 * This method returns the imageSyncHandler instance. If the instance does not exist, the method will create a new HighResImageSyncHandler instance before returning it.
	 *
	 * @return the imageSyncHandler
	 */
	public HighResImageSyncHandler getHighResolutionImageSyncHandler() {
		// The handler is created lazily, and finish() resets it by dropping the whole instance.
		if(imageSyncHandler == null){
			imageSyncHandler = new HighResImageSyncHandler();
		} //if(imageSyncHandler == null)
		return imageSyncHandler;
	} //getHighResolutionImageSyncHandler()
}
