package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PoiAdditionalInfoSet extends PoiAttributeSet<AdditionalInfo, PoiAdditionalInfo> {

    public PoiAdditionalInfoSet(final POI poi) {
        super(poi);
    }

    @Override
    protected final List<PoiAdditionalInfo> getEntryInstances(POI poi) {
        return PoiAdditionalInfo.getInstances(poi);
    }

    @Override
    protected final AdditionalInfo extractAttributeFromRelation(PoiAdditionalInfo relation) {
        return relation.getInfo();
    }

    @Override
    protected final PoiAdditionalInfo createRelation(POI poi, AdditionalInfo attribute) {
        return new PoiAdditionalInfo(poi, attribute);
    }
    
    /**
     * Deletes all entries in this set (see {@link #delete()}). If the parameter
     * is <code>true</code> the infos that are no longer related to any POI are
     * deleted as well.
     */
    public synchronized boolean delete(boolean removeInfos) throws SQLException {
        List<AdditionalInfo> infosToCleanUp = null;
        if (removeInfos) {
            // The attributes are captured before the relations are deleted, because afterwards the
            // set no longer lists them.
            infosToCleanUp = super.getAttributes();
        } else {
            infosToCleanUp = new ArrayList<AdditionalInfo>(); // create empty list
        }

        boolean success = super.delete();
        if (success && removeInfos) {
            for (AdditionalInfo info : infosToCleanUp) {
                // An info is deleted only if no other POI still references it.
                if (PoiAdditionalInfo.getInstances(info).isEmpty()) {
                    // One failing info delete makes the overall result false, while the remaining
                    // infos are still tried.
                    success = (info.delete() && success);
                }
            }
        }
        return (success);
    }
}
