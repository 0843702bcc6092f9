/*
 * Static helpers that fetch locations from the database held by CompCtrl and pick the first plan
 * or map stored for a location.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseAccess {
	
	/**
	 * Returns the location of the given screen properties, or all locations if none are given.
	 */
	public static List<Location> getLocations(ScreenProperties sp) {
		
		List<Location> result = new ArrayList<Location>();
		
		// Without a database the result is an empty list, not null.
		CadmsDB db = CompCtrl.getDataBase();
		if (db != null) {
			if (sp != null) {
				// With screen properties, only their single location is returned and the database
				// is not searched.
				result.add(sp.getLocation());
			} else {
				DBQuery query = new DBQuery();			
				// A query without terms goes to searchForAll. Every location it fills in is copied
				// into the list in the HashMap's iteration order.
				query = db.searchForAll(query);
				Iterator<Location> locationIter = query.getLocationResult().values().iterator();
				
				while (locationIter.hasNext()) {
					Location item = locationIter.next();				
					result.add(item);
				}
			}
		}
		return result;
	}
	
	public static IpsModel getPlan(Location loc) {
		// Returns the first instance found, or null when the location has none. getMap works the
		// same way for DbImage.
		IpsModel result = null;
		List<IpsModel> results = IpsModel.getInstances(loc);
		if (results.size() > 0) {
			result = results.get(0);
		}
		return result; 
	}
	
	public static DbImage getMap(Location loc) {
		DbImage result = null;
		List<DbImage> results = DbImage.getInstances(loc);
		if (results.size() > 0) {			
			result = results.get(0);
		} 
		return result; 
	}
	
	public static boolean hasLocationPlan(Location loc) {
		return (IpsModel.getInstances(loc).size() > 0);
	}
	
	public static boolean hasLocationMap(Location loc) {
		return (DbImage.getInstances(loc).size() > 0);
	}
	
}
