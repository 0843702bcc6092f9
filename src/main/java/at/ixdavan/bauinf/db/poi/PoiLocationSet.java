/*
 * Holds the locations of one POI on one screen, stored as PoiScreenLocationRelation objects.
 * Loading and creating relations both use the screen given at construction, so the set only covers
 * relations for that screen.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.util.List;

public class PoiLocationSet extends PoiAttributeSet<Location, PoiScreenLocationRelation> {
    
    private final ScreenProperties screen;

    public PoiLocationSet(POI poi, ScreenProperties screen) {
        super(poi);
        
        this.screen = screen;
    }

    @Override
    protected final List<PoiScreenLocationRelation> getEntryInstances(POI poi) {
        return PoiScreenLocationRelation.getInstances(poi, screen);
    }

    @Override
    protected final Location extractAttributeFromRelation(PoiScreenLocationRelation relation) {
        return relation.getLocation();
    }

    @Override
    protected final PoiScreenLocationRelation createRelation(POI primaryItem, Location attribute) {
        return new PoiScreenLocationRelation(primaryItem, attribute, screen);        
    }

}
