package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.POI;

public interface PoiRelatedItem extends DbItem {
    
    POI getPoi();
    
    
    /**
     * Links the item to the given POI; an already linked POI must not be
     * replaced by a different one.
     *
     * @param poi POI to link the item to
     * @throws at.ixdavan.bauinf.db.poi.PoiRelatedItem.ImmutablePoiException 
     */
    void setPoiOnce(POI poi);
    
    
    /**
     * Thrown by setPoiOnce when an item already linked to one POI is given another.
     */
    final class ImmutablePoiException extends IllegalStateException {

        public ImmutablePoiException() {
            super("Changing the POI to which a PoiRelatedItem instance is linked "
                    + "to is not allowed.");
        }
        
        public static final void checkAndThrow(POI newPoi, PoiRelatedItem poiRelatedItem) {
            // Passing when no POI is linked yet or the new POI is equal; a null newPoi on a linked
            // item throws.
            boolean error = (poiRelatedItem.getPoi() != null &&
                    !poiRelatedItem.getPoi().equals(newPoi));
            
            if (error) {
                throw new ImmutablePoiException();
            }
        }
    }
    
}
