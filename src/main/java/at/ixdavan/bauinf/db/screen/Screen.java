package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiScreenLocationRelation;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.sanity.SpecialCaseUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Wraps one ScreenProperties; instances are cached per properties object so each screen maps to a
 * single Screen.
 */
public class Screen {

    private static final Logger log = Logger.getLogger(Screen.class);

    private static final Map<ScreenProperties, Screen> instanceCache =
        CadmsDB.createInstanceCache();

    private final ScreenProperties properties;

    /**
     * Every constructed Screen replaces any cached entry for the same properties, so calling this
     * directly can bypass the shared instance.
     */
    public Screen(ScreenProperties properties) {
        this.properties = properties;
        instanceCache.put(properties, this);
    }

    /**
     * Returns null when no screen is marked as home; if several are, the last one in iteration
     * order wins.
     */
    public static Screen getHomeScreen() {
        Screen homeScreen = null;
        for (ScreenProperties properties : ScreenProperties.getInstances()) {
            if (properties.isHomeScreen()) {
                homeScreen = getInstance(properties);
            }
        }
        return homeScreen;
    }

    public static List<Screen> getScreens() {
        List<Screen> screens = new ArrayList<Screen>();
        for (ScreenProperties properties : ScreenProperties.getInstances()) {
            screens.add(getInstance(properties));
        }
        return screens;
    }

    /**
     * Creates and caches a Screen on a cache miss.
     */
    public static Screen getInstance(ScreenProperties properties) {
        Screen screen = instanceCache.get(properties);
        return (screen == null) ? new Screen(properties) : screen;
    }

    public ScreenProperties getProperties() {
        return properties;
    }

    public Location getLocation() {
        return properties.getLocation();
    }

    public Graph getGraph() {
        return Graph.getInstance(getLocation());
    }

    public List<Path> getPaths() {
        return Path.getInstances(properties.getLocation());
    }

    public PoiCategory getOoiRootCategory() {
        return properties.getOoiRootCategory();
    }

    public PoiCategory getTopologyRootCategory() {
        return properties.getTopologyRootCategory();
    }

    /**
     * One entry per relation, so a POI linked through several relations appears more than once.
     */
    public List<POI> getPois() {
        List<POI> retVal = new ArrayList<POI>();
        List<PoiScreenLocationRelation> rels =
            PoiScreenLocationRelation.getInstances(properties);
        for (PoiScreenLocationRelation rel : rels) {
            retVal.add(rel.getPoi());
        }
        return retVal;
    }

    @Override
    public String toString() {
        String name = null;
        if (properties != null) {
            name = properties.getName();
            // Falls back to the default Object representation when properties or its name is null.
            name = (name != null) ? "Screen: " + name : null;
        }
        return (name != null) ? name : super.toString();
    }

    /**
     * Deletes all items that belong
     * to this Screen (IPS models, images, ElementActions, Paths, POIs,
     * categories, the graph) and commits, or rolls back if anything failed.
     * @throws SQLException
     */
    public boolean delete() throws SQLException {
        // before deleting, remove screen elements in the db
        // which have no category assigned.
        boolean sanityCheckOk = performMinimalSanityCheck();

        boolean deletionOk = true;

        // Results are and-ed rather than returned early, so every item is still attempted after a
        // failure and the outcome decides commit or rollback.
        for (IpsModel im : IpsModel.getInstances(properties.getLocation())) {
            deletionOk &= im.delete();
        }

        for (DbImage image : DbImage.getInstances(properties.getLocation())) {
            deletionOk &= image.delete();
        }

        for (ElementAction action : ElementAction.getInstances(properties))
        {
            // Screen-change actions also remove their POIs and categories; other actions get a
            // plain delete.
            boolean ok = (action instanceof ScreenChangeAction)
                ? ((ScreenChangeAction) action).deleteWithPoiAndCategory()
                : action.delete(true);
            deletionOk &= ok;
        }

        for (Path path : getPaths()) {
            deletionOk &= path.delete();
        }

        for (POI poi : POI.getInstances(null, properties))  {
            deletionOk &= poi.delete(properties);
        }

        // Either root may be null here, so only assigned roots are added.
        List<PoiCategory> categories = new ArrayList<PoiCategory>();
        PoiCategory ooiRoot = properties.getOoiRootCategory();
        if (ooiRoot != null) {
            categories.add(ooiRoot);
        }
        PoiCategory topologyRoot = properties.getTopologyRootCategory();
        if (topologyRoot != null) {
            categories.add( topologyRoot );
        }
        // add root categories to list
        // by including all children, we will obtain all categories
        // of the current screen.
        for (int i = 0; i < categories.size(); i++) {
            categories.addAll(categories.get(i).getChildren());
        }

        // now delete properties and capture return value
        boolean screenPropertiesDeleted = properties.delete();

        // delete children first and parent last
        Collections.reverse(categories);
        for (PoiCategory category : categories) {
            deletionOk &=  category.delete();
        }

        // delete graph
        boolean graphDeleted = true;
        Graph g = getGraph();
        if (g != null) {
            graphDeleted = g.delete();
        }

        boolean transactionOk = sanityCheckOk
            && deletionOk
            && screenPropertiesDeleted
            && graphDeleted;

        // Commit or rollback ends the transaction that the deletions above ran in without
        // committing individually.
        if (transactionOk) {
            return CadmsDB.getInstance().commit();
        }
        else {
            CadmsDB.getInstance().rollback();
            return false;
        }
    }

    /**
     * Finds corrupted data in the DB, i.e. ScreenElements which have
     * no corresponding category, and tries to fix it automatically by
     * deleting the ScreenElement, or its POI if it has one.
     * @return true if no such case has been found or all found cases
     *         have been fixed, false if a deletion failed.
     * @throws SQLException
     */
    private boolean performMinimalSanityCheck() throws SQLException {
        boolean result = true;
        List<Integer> ids = SpecialCaseUtil.getItemIdsWithoutCategory(
            CadmsDB.getInstance()
        );
        if (! ids.isEmpty()) {
            for (Integer id : ids) {
                ScreenElement el = ScreenElement.getInstance(id);
                boolean singleItemOk = true;
                // With a POI, deleting the POI for the element's screen is treated as fixing the
                // element.
                POI poi = el.getPoi();
                if (poi == null) {
                    // has no POI, so just delete
                    boolean deleted = el.delete();
                    singleItemOk &= deleted;
                    if (deleted) {
                        log.info("deleted corrupted ScreenElement (id="+id+")");
                    }
                }
                else {
                    // delete poi and corresponding mappings
                    boolean deleted = poi.delete(el.getScreen());
                    singleItemOk &= deleted;
                    if (deleted) {
                        log.info("deleted poi (id="+poi.getId()+") of corrupted "
                                 + "ScreenElement (id=" + id +")");
                    }
                }
                // One failed item makes the overall result false while the remaining ids are still
                // processed.
                result &= singleItemOk;
            }
        }
        return result;
    }

}
