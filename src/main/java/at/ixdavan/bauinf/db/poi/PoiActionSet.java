/*
 * Specialises PoiRelatedSet for action entries, filling it from PoiActionEntry.getInstances for
 * the given POI.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.List;

public class PoiActionSet extends PoiRelatedSet<PoiActionEntry>{

	public PoiActionSet(POI poi) {
		super(poi);
	}

	@Override
	protected List<PoiActionEntry> getEntryInstances(POI poi) {
		return PoiActionEntry.getInstances(poi);
	}
}
