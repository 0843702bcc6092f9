/*
 * Upgrades the database from v31 to v32: it runs an upgrade DDL script, then works only on the
 * single screen marked as home screen. For that screen it flattens the category tree under its
 * root, links each non-deleted POI that has no link yet to the screen's location, and turns the
 * mobile app start-point setting into a default selected category. upgrade() runs these steps in
 * order and ANDs their boolean results; SQLException and IOException are logged there and leave
 * the result false. Category trees are walked with MinimalCategory nodes that load and cache their
 * children from poi_category.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Upgrade31To32{
    private final static Logger log = Logger.getLogger(Upgrade31To32.class);
    private final CadmsDB dbInstance;

    public Upgrade31To32(CadmsDB db){
        dbInstance = db;
    }

    /**
     * Returns true only if exactly one home screen exists and all three steps report success. Zero
     * home screens leave the result false without any log entry.
     */
    public boolean upgrade(){
        boolean upgraded = false;
        try {
            String upgradeScript = dbInstance.readDdlFromResource("ddl_upgrade_v31_to_v32_beginn.sql");
            dbInstance.runDdlScript(upgradeScript, true);

            //get screen properties -> flatten hierarchy
            ResultSet res = null;
            PreparedStatement query = null;
            try {
                query = dbInstance.prepareStatement("SELECT id, location_id, type FROM screen_properties WHERE home_screen = true");
                res = query.executeQuery();
                if (res.next()) {
                    final int screenId = res.getInt("id");
                    final int locationId = res.getInt("location_id");
                    final int screenType = res.getInt("type");
                    // Advancing once more shows whether a second home screen row exists, which
                    // counts as a failed conversion.
                    final boolean hasMoreEntries = res.next();
                    // Releases the home-screen query before the helpers run their own statements;
                    // the finally block calls this again.
                    dbInstance.closeQueryAndResult(res, query);
                    if (!hasMoreEntries) {
                        // only screens of type 1 get their category hierarchy flattened
                        final boolean success = screenType == 1 ? flattenHierarchy(screenId, locationId) : true;
                        // The three flags are computed one after another, so each step still runs
                        // when an earlier one returned false.
                        final boolean poisHaveLocationReference = ensureEveryPoiIsLocationRelated(screenId, locationId);
                        final boolean defaultCategorySelected = setDefaultCategoryFromStartPoiSetting();
                        upgraded = success && poisHaveLocationReference && defaultCategorySelected;
                    }
                    else {
                        log.error("conversion to screen concept has not created exactly one screen.");
                    }
                }
            }
            finally{
                dbInstance.closeQueryAndResult(res, query);
            }

        } catch (IOException e) {
            log.error("could not load DDL file", e);
        } catch (SQLException e) {
            log.error("error when running DDL script, flattening categories, or setting default selected category", e);
        }
        return upgraded;
    }

    /**
     * poi_category: rewrites parent_id and order_rank so that all categories below the root category are flattened
     */
    private boolean flattenHierarchy(final int screenId, final int locationId) throws SQLException {
        boolean categoriesFlattened;
        ResultSet res = null;
        PreparedStatement query = null;
        try {
            // retrieve root category
            query = dbInstance.prepareStatement("SELECT object_of_interest_category_id FROM location_root_categories WHERE screen_id = ? AND location_id = ?");
            query.setInt(1, screenId);
            query.setInt(2, locationId);
            res = query.executeQuery();
            if (res.next()) {
                final int rootCategoryId = res.getInt("object_of_interest_category_id");
                //build up an ordered list of ids
                List<MinimalCategory> flattenedTree = new ArrayList<>();
                flattenedTree.add(new MinimalCategory(rootCategoryId, null));
                // The list grows while it is iterated, so each inserted child is visited in turn.
                // Example: root R with ordered children A and B, and A with child A1, gives [R],
                // then [R, A, B], then [R, A, A1, B].
                for (int index = 0; index < flattenedTree.size(); index++) {
                    final MinimalCategory currentCategory = flattenedTree.get(index);
                    final List<MinimalCategory> children = currentCategory.getChildren(dbInstance);
                    if (children.size() > 0) {
                        for (MinimalCategory child : children) {
                            // A direct child of the root keeps the root as its parent, and deeper
                            // children inherit their parent's new parent. In the example, A1 gets
                            // parent R because A's parentId is already R.
                            child.parentId = currentCategory.parentId == null ? currentCategory.id : currentCategory.parentId;
                        }
                        //order of elements of flatenned tree is important. This is a depth-first pattern.
                        flattenedTree.addAll(index + 1, children);
                    }
                }
                PreparedStatement updateParentStatement = null;
                try {
                    // The root sits at index 0 with a null parentId and is skipped. In the example
                    // A, A1 and B get parent R and order_rank 1, 2 and 3.
                    for (int i = 0; i < flattenedTree.size(); i++) {
                        final MinimalCategory currentCategory = flattenedTree.get(i);
                        if (currentCategory.parentId != null) {
                            // A new statement is prepared for each row and closed right after use;
                            // the finally block closes the last one again.
                            updateParentStatement = dbInstance.prepareStatement("UPDATE poi_category SET parent_id = ?, order_rank = ? WHERE id = ?");
                            updateParentStatement.setInt(1, currentCategory.parentId);
                            updateParentStatement.setInt(2, i);
                            updateParentStatement.setInt(3, currentCategory.id);
                            updateParentStatement.executeUpdate();
                            dbInstance.closeQueryAndResult(null, updateParentStatement);
                        }
                    }
                    categoriesFlattened = true;
                } finally {
                    dbInstance.closeQueryAndResult(null, updateParentStatement);
                }
            } else {
                log.error("no ooi root category available.");
                categoriesFlattened = false;
            }
        }
        finally {
            dbInstance.closeQueryAndResult(res, query);
        }
        return categoriesFlattened;
    }

    /**
     * Links each POI with a null deleted column and no location_poi_intersect row for this screen
     * to the given location. Returns true whenever no SQLException is thrown.
     */
    private boolean ensureEveryPoiIsLocationRelated(final int screenId, final int locationId) throws SQLException {
        ResultSet res = null;
        PreparedStatement query = null;
        PreparedStatement insertIntoQuery = null;
        try{
            query = dbInstance.prepareStatement("SELECT id FROM poi WHERE deleted IS NULL AND id NOT IN (SELECT poi_id FROM location_poi_intersect WHERE screen_id = ?)");
            query.setInt(1, screenId);
            res = query.executeQuery();
            while (res.next()){
                final int poiId = res.getInt("id");
                // The statement is prepared per POI and closed at once; the finally block repeats
                // the close for the last one.
                insertIntoQuery = dbInstance.prepareStatement("INSERT INTO location_poi_intersect (poi_id, location_id, screen_id) values (?,?,?)");
                insertIntoQuery.setInt(1, poiId);
                insertIntoQuery.setInt(2, locationId);
                insertIntoQuery.setInt(3, screenId);
                insertIntoQuery.executeUpdate();
                dbInstance.closeQueryAndResult(null, insertIntoQuery);
            }
        }
        finally{
            dbInstance.closeQueryAndResult(res, query);
            dbInstance.closeQueryAndResult(null, insertIntoQuery);
        }
        return true;
    }

    /**
     * Reads the mobile app's integer "App Start point" setting, stores the start POI's first
     * category as the default selected category, and deletes the setting. Returns true when the
     * setting is absent, and false when the POI has no category.
     */
    private boolean setDefaultCategoryFromStartPoiSetting() throws SQLException {
        boolean setSuccessfully;
        ResultSet startPoiKeyResultSet = null, associatedCategoriesResultSet = null;
        PreparedStatement startPoiKeyStatement = null, startPoiKeyDeletionStatement = null, associatedCategoriesStatement = null, defaultCategorySelectionStatement = null;
        try {
            startPoiKeyStatement = dbInstance.prepareStatement("SELECT id, value FROM application_settings WHERE application_id = ? AND key = ? AND type = ?");
            startPoiKeyStatement.setInt(1, ApplicationSettings.APPLICATION.MOBILE_APP.getId());
            startPoiKeyStatement.setString(2, "App Start point");
            startPoiKeyStatement.setInt(3, ApplicationSettings.TYPE.INTEGER.getId());
            startPoiKeyResultSet = startPoiKeyStatement.executeQuery();
            if (startPoiKeyResultSet.next()) {
                final int startPoiKeySettingId = startPoiKeyResultSet.getInt("id");
                // The setting's value column is read as a string and parsed to the POI id; a
                // non-numeric value throws NumberFormatException, which upgrade does not catch.
                final int startPoiId = Integer.parseInt(startPoiKeyResultSet.getString("value"));
                associatedCategoriesStatement = dbInstance.prepareStatement("SELECT category_id FROM poi_poi_category_intersect WHERE poi_id = ?");
                associatedCategoriesStatement.setInt(1, startPoiId);
                associatedCategoriesResultSet = associatedCategoriesStatement.executeQuery();
                // Only the first row returned by the category query is used; the query has no
                // ORDER BY, so "first" is whatever order the database returns.
                if (associatedCategoriesResultSet.next()){
                    int firstCategoryId = associatedCategoriesResultSet.getInt("category_id");
                    // With no WHERE clause this sets the category on every screen_properties row.
                    defaultCategorySelectionStatement = dbInstance.prepareStatement("UPDATE screen_properties SET default_selected_ooi_category_id = ?");
                    defaultCategorySelectionStatement.setInt(1, firstCategoryId);
                    defaultCategorySelectionStatement.executeUpdate();
                    if (associatedCategoriesResultSet.next()){
                        StringBuilder sbIgnoredCategoriesId = new StringBuilder();
                        // Further categories are collected only for the warning, and those whose
                        // tree root is a topology root are left out. Example: categories 5, 7, 9
                        // with 7 under a topology root give "ID=5; ignored ID(s): 9".
                        do {
                            final int currentCategoryId = associatedCategoriesResultSet.getInt("category_id");
                            if (!isTopologyId(currentCategoryId)) {
                                sbIgnoredCategoriesId.append(currentCategoryId).append(',');
                            }
                        } while (associatedCategoriesResultSet.next());
                        if (sbIgnoredCategoriesId.length() > 0){
                            // Cuts the trailing comma added after the last id.
                            sbIgnoredCategoriesId.setLength(sbIgnoredCategoriesId.length() - 1);
                            final String message = "start POI (application_settings) is associated with multiple categories, only the first is used, ID=" + firstCategoryId + "; ignored ID(s): " + sbIgnoredCategoriesId;
                            log.warn(message);
                        }
                    }
                    // delete start point key from application_settings table
                    startPoiKeyDeletionStatement = dbInstance.prepareStatement("DELETE FROM application_settings WHERE id = ?");
                    startPoiKeyDeletionStatement.setInt(1, startPoiKeySettingId);
                    startPoiKeyDeletionStatement.executeUpdate();
                    // The success message is logged only on this branch.
                    log.info("database upgrade successful, current version: v32");
                    setSuccessfully = true;
                }
                else{
                    log.error("could not find category associated with start POI, id=" + startPoiId);
                    setSuccessfully = false;
                }
            }
            else{
                // A missing start-point setting leaves nothing to convert and counts as success.
                setSuccessfully = true;
            }
        }
        finally{
            dbInstance.closeQueryAndResult(startPoiKeyResultSet, startPoiKeyStatement);
            dbInstance.closeQueryAndResult(associatedCategoriesResultSet, associatedCategoriesStatement);
            dbInstance.closeQueryAndResult(null, defaultCategorySelectionStatement);
            dbInstance.closeQueryAndResult(null, startPoiKeyDeletionStatement);
        }
        return setSuccessfully;
    }

    /**
     * Checks whether the root of a category is a topology category in location_root_categories
     * @return true in case the category does belong to that tree, false otherwise
     */
    private boolean isTopologyId(final int categoryId) throws SQLException {
        // Resolves the tree root first, then checks whether any location_root_categories row names
        // that root as its topology category.
        final int rootId = getRootId(categoryId);
        ResultSet topologyRootIdResultSet = null;
        PreparedStatement topologyRootIdStatement = null;
        try {
            topologyRootIdStatement = dbInstance.prepareStatement("SELECT id FROM location_root_categories WHERE topology_category_id = ?");
            topologyRootIdStatement.setInt(1, rootId);
            topologyRootIdResultSet = topologyRootIdStatement.executeQuery();
            return topologyRootIdResultSet.next();
        } finally {
            dbInstance.closeQueryAndResult(topologyRootIdResultSet, topologyRootIdStatement);
        }
    }

    /**
     * Climbs parent links one query at a time until a category without a parent is reached. It
     * relies on every chain ending at such a category. An id that is not in poi_category throws
     * IllegalArgumentException from getParentId.
     */
    private Integer getRootId(Integer categoryId) throws SQLException {
        Integer rootId = null;
        do {
            final Integer parentId = getParentId(categoryId);
            if (parentId == null) {
                rootId = categoryId;
            } else {
                categoryId = parentId;
            }
        }
        while (rootId == null);

        return rootId;
    }

    /**
     * Returns the parent_id of the category as an Integer, which the caller takes as null at a
     * root. It throws IllegalArgumentException when no row has the given id.
     */
    private Integer getParentId(Integer categoryId) throws SQLException {
        ResultSet categoryResultSet = null;
        PreparedStatement categoryStatement = null;

        try {
            categoryStatement = dbInstance.prepareStatement("SELECT parent_id FROM poi_category WHERE id = ?");
            categoryStatement.setInt(1, categoryId);
            categoryResultSet = categoryStatement.executeQuery();
            if (categoryResultSet.next())
                return ResultSetWithObjects.getInt(categoryResultSet, "parent_id");
            else
                throw new IllegalArgumentException("unknown poi_category id: " + categoryId);
        } finally {
            dbInstance.closeQueryAndResult(categoryResultSet, categoryStatement);
        }
    }

    /**
     * Holds a category id and the parent id that will be written back. parentId is mutable because
     * flattenHierarchy overwrites the loaded value before the update.
     */
    private static class MinimalCategory {
        private final int id;
        private Integer parentId;
        /**
         * Stays null until getChildren first runs, then caches the loaded list so the database is
         * queried once per node.
         */
        private List<MinimalCategory> children;

        public MinimalCategory(final int categoryId, final Integer categoryParentId) {
            id = categoryId;
            parentId = categoryParentId;
        }

        /**
         * Loads direct children sorted by order_rank, so siblings keep their existing relative
         * order in the flattened list. An empty result is cached as an empty list.
         */
        public List<MinimalCategory> getChildren(CadmsDB dbInstance) throws SQLException {
            if (children == null) {
                List<MinimalCategory> loadedChildren = new ArrayList<>();
                ResultSet rs = null;
                PreparedStatement childrenQuery = null;
                try {
                    childrenQuery = dbInstance.prepareStatement("SELECT id, parent_id FROM poi_category WHERE parent_id = ? ORDER BY order_rank");
                    childrenQuery.setInt(1, id);
                    rs = childrenQuery.executeQuery();
                    while (rs.next()) {
                        final int childId = rs.getInt("id");
                        final Integer childParentId = ResultSetWithObjects.getInt(rs, "parent_id");
                        loadedChildren.add(new MinimalCategory(childId, childParentId));
                    }
                    // The cache is set only after all rows are read, so a failed query leaves
                    // children null and a later call queries again.
                    children = loadedChildren;
                } finally {
                    dbInstance.closeQueryAndResult(rs, childrenQuery);
                }
            }
            return children;
        }
    }
}
