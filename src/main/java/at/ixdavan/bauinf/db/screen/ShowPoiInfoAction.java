/*
 * An element action reporting type SHOW_POI_INFO; its info POI lives in the inherited POI slot,
 * and the info accessors only delegate to getPoi and setPoi.
 */
package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.POI;

public class ShowPoiInfoAction extends ElementAction {

    /**
     * Stores the POI through setInfoPoi, the same path later changes take.
     */
    public ShowPoiInfoAction(POI poi) {
        setInfoPoi(poi);
    }

    /**
     * this constructor should never be used by external classes
     */
    protected ShowPoiInfoAction() {
    }

    @Override
    public Type getType() {
        return Type.SHOW_POI_INFO;
    }

    public POI getInfoPoi() {
        return super.getPoi();
    }

    public void setInfoPoi(POI poi) {
        super.setPoi(poi);
    }
}
