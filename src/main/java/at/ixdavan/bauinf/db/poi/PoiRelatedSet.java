/*
 * Base for lists of items tied to one POI: each entry's primary item is its POI, and assigning one
 * goes through setPoiOnce, which rejects relinking to another POI.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.RelatedItemList;

public abstract class PoiRelatedSet<E extends PoiRelatedItem> extends RelatedItemList<POI, E> {

    public PoiRelatedSet(POI poi) {
        super(poi);
    }

    @Override
    protected POI getPrimaryItem(PoiRelatedItem item) {
        return item.getPoi();
    }

    @Override
    protected void setPrimaryItem(PoiRelatedItem item, POI primaryItem) {
        item.setPoiOnce(primaryItem);
    }

    protected POI getPoi() {
        return super.getPrimaryItem();
    }

}
