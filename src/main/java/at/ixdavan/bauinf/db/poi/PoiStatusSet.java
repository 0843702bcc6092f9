/*
 * Supplies a PoiRelatedSet with a POI's status entries, fetched through
 * PoiStatusEntry.getInstances, which queries poi_state_timetable by POI id.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.util.List;

public class PoiStatusSet extends PoiRelatedSet<PoiStatusEntry> {

    public PoiStatusSet(POI poi) {
        super(poi);
    }

    @Override
    protected List<PoiStatusEntry> getEntryInstances(POI poi) {
        return PoiStatusEntry.getInstances(poi);
    }
}
