/*
 * Merges two location stores into a new LocationStore holding only the locations one side lacks or
 * holds in an older copy; the inputs only supply entries. The constructor compares twice with the
 * roles swapped, filling the same new store, so the first count is what the local side lacks and
 * the second what the other side lacks. The result stays null when neither pass adds anything.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;
import java.util.Iterator;

public class SynchronizedLocation {
	private LocationStore mergedLocations;
	private LocationStore outputLocations;
	private int mergeCount = 0;
	private int mergedToLocal = 0;
	private int mergedToRemote = 0;


	//functionality similar to SynchronizedIdentities
	public SynchronizedLocation(LocationStore locationsLocal, LocationStore locationsOthers) {
		mergedLocations = new LocationStore();
		addLocationToOutputLocations(locationsLocal,locationsOthers);
		if(!mergedLocations.getLocationsComplete().isEmpty()) {
			outputLocations = mergedLocations;
		}
		mergedToLocal = mergeCount;
		mergeCount = 0;

		addLocationToOutputLocations(locationsOthers,locationsLocal);
		if(!mergedLocations.getLocationsComplete().isEmpty()) {
			outputLocations = mergedLocations;
		}
		mergedToRemote = mergeCount;
	}


	/**
	 * A location counts as present when the local store has one with equal creation time and id
	 * whose modified time is not earlier. Example: local modified at 10:00 and other at 10:05 adds
	 * the other copy; other at 09:55 or 10:00 adds nothing.
	 */
	private void addLocationToOutputLocations(LocationStore locationsLocal, LocationStore locationsOthers) {
		Iterator<Location> it = locationsOthers.getLocationsComplete().iterator();
		while(it.hasNext()) {
			Location n = it.next();
			boolean isComplete = false;
			Iterator<Location> itOwn = locationsLocal.getLocationsComplete().iterator();
			while(itOwn.hasNext()) {
				Location nOwn = itOwn.next();
				if (n.getCreatedTimestamp().equals(nOwn.getCreatedTimestamp()) && n.getId().equals(nOwn.getId())) {
					Date myModified = nOwn.getModifiedTimestamp();
					Date othersModified = n.getModifiedTimestamp();

					if (!(othersModified.before(myModified)) && !(othersModified.equals(myModified))) {
						continue; //newer record from others is not marked as complete
					}
					isComplete = true;
				}
			}
			if (!isComplete) {
				mergedLocations.addLocation(n);
				mergeCount++;
			}
		}
	}

	protected int getMergedCountSummary() {
		return mergedToLocal + mergedToRemote;
	}

	protected int getMergedCountToLocal() {
		return mergedToLocal;
	}

	protected int getMergedCountToRemote() {
		return mergedToRemote;
	}

	protected LocationStore getSynchronizedLocations() {
		return outputLocations;
	}
}
