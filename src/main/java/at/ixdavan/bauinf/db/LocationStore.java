package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class can be used as container to pass location or synchronization
 * information. Feel free to add more member variables to get child- and
 * parentlocations too.
 */
public class LocationStore implements Serializable {
	
	private static final long serialVersionUID = -38442883490090125L;
	
	private ArrayList<Location> locations = new ArrayList<Location>();
	
	/* for complete synchronization */
	private boolean completeSynchronization = false;
	
	
	protected void setCompleteSynchronization() {
		completeSynchronization = true;
	}
	
	
	protected boolean isCompleteSynchronization() {
		return completeSynchronization;
	}
	
	
	public void addLocation(Location[] locArr) {
		for (int i = 0; i < locArr.length; i++) {
			locations.add(locArr[i]);
		}
	}

	public void addLocation(Collection<Location> locations) {
		for (Location loc : locations) {
			this.locations.add(loc);
		}
	}
	

	public ArrayList<Location> getLocationsComplete() {
		return locations;
	}

	
	/**
	 * Membership uses Location.equals, so two saved locations with the same ID count as the same
	 * location.
	 */
	public boolean existsLocation(Location location) {
		if (locations.isEmpty()) {
			return false;
		} else if (locations.contains(location)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Null is ignored here, while the array and collection overloads add null entries as they are.
	 */
	public void addLocation(Location location) {
		if (location != null) {
			locations.add(location);
		}
	}
}
