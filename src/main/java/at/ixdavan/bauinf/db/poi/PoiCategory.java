package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.SelectStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class PoiCategory models the structure of categories for POI's. Besides label and description (text),
 * it has a parent-child structure, i.e. similar to a file structure.
 * Besides this, each PoiCategory has associated ScreenProperties by root-category. This means that if c_1, c_2 are
 * categories and c_1.parent = c_2 then c_1.screenProperties = c_2.screenProperties. The "root" category is the
 * parent-less category, e.g. in file structures, this is e.g. "C:" (typically "/" is also accepted as being there).
 */
public class PoiCategory extends AbstractDbItem implements RankedItem {
    private static final int DEFAULT_CATEGORY_ID = 0;
    private static final Logger log = Logger.getLogger(PoiCategory.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("poi_category", "poi_category_id_seq", Column.values(), Column.ID, Column.PARENT_ID);

    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER, null),
        LABEL(Type.VARCHAR, null),
        DESCRIPTION(Type.VARCHAR, null),
        PARENT_ID(Type.ITEM_REF, null),
        CHILD_ADD_MODE_ID(Type.ITEM_REF, CategoryAddModeDbImpl.TABLE_DEF),
        ORDER_RANK(Type.INTEGER, null);

        private final Type type;
        private final TableDefinition referenceTarget;

        Column(final Type type, final TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }

    private static final Map<Integer, PoiCategory> instanceCache = CadmsDB.createInstanceCache();

    /**
     * Textual label of this instance. Might e.g. be short enough to be displayed on a screen.
     */
    private String label = null;
    /**
     * Description of this category. Might e.g. be a longer text able to describe this category.
     */
    private String description = null;
    /**
     * ID of parent (null if there's no parent), used when loading from db.
     * For the actual parent, call getParent.
     */
    private Integer parentIdFromDb = null;
    private List<PoiCategory> children;
    private PoiCategory currentParent = null;
    private Integer id;

    private CategoryAddMode childAddMode = CategoryAddMode.getDefaultMode();
    private int orderRank;

    /**
     * Creates a new instance, set ID to null (usually to be saved in DB later on)
     *
     * @param label       short textual description, might e.g. be short enough to be displayed on a screen
     * @param description description of this category. Might e.g. be a longer text able to describe this category.
     */
    public PoiCategory(final String label, final String description) {
        this(label, description, CategoryAddMode.getDefaultMode(), 0);
    }

    /**
     * Creates a new instance, set ID to null (usually to be saved in DB later on)
     *
     * @param label        short textual description, might e.g. be short enough to be displayed on a screen
     * @param description  description of this category. Might e.g. be a longer text able to describe this category.
     * @param addMode      indicates how to add children items for this category
     * @param categoryRank to sort the categories
     */
    public PoiCategory(final String label, final String description, final CategoryAddMode addMode, final int categoryRank) {
        this(null, label, description, null, addMode, categoryRank);
    }

    /**
     * Private constructor for existing database entries.
     *
     * @param id          ID of DB entry of this category
     * @param label       short textual description, might e.g. be short enough to be displayed on a screen
     * @param description description of this category. Might e.g. be a longer text able to describe this category.
     */
    private PoiCategory(final Integer id, final String label, final String description, final Integer parentId, final CategoryAddMode addMode, final int categoryRank) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.parentIdFromDb = parentId;
        this.childAddMode = addMode;
        this.orderRank = categoryRank;
    }


    public Integer getId() {
        return id;
    }

    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public CategoryAddMode getChildAddMode() {
        return childAddMode;
    }

    public void setChildAddMode(final CategoryAddMode childAddModeId) {
        this.childAddMode = childAddModeId;
    }

    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(final int categoryRank) {
        this.orderRank = categoryRank;
    }

    public List<PoiCategory> getChildren() {
        ensureChildrenLoaded();
        return children;
    }

    public void addChild(final PoiCategory category) {
        addChildren(Arrays.asList(category));
    }

    public void addChildren(final Collection<PoiCategory> children) {
        ensureChildrenLoaded();
        for (final PoiCategory poiCategory : children) {
            poiCategory.setParent(this);
            if (!this.children.contains(poiCategory)) {
                this.children.add(poiCategory);
            }
        }
        // Keeps the children ordered by rank after each batch, so getChildren always returns
        // ascending order.
        Collections.sort(this.children, RankedItem.COMPARATOR_ASC);
    }

    public void removeChildren() {
        ensureChildrenLoaded();
        // Iterates over a copy, because removeChild changes the children list during the loop.
        for (final PoiCategory child : new ArrayList<PoiCategory>(getChildren())) {
            removeChild(child);
        }
    }

    public boolean removeChild(final PoiCategory child) {
        ensureChildrenLoaded();
        // Clears the parent link only if this category still owns the child. A child already moved
        // elsewhere keeps its new parent.
        if (child.getParent() == this) {
            child.setParent(null);
        }
        return removeChildFromList(child);
    }

    private boolean removeChildFromList(final PoiCategory child) {
        ensureChildrenLoaded();
        return children.remove(child);
    }

    /**
     * Ensures that the direct children of this PoiCategory are loaded (from DB).
     */
    private void ensureChildrenLoaded() {
        if (children == null) {
            if (id != null) {
                // Children are fetched once and cached. Categories created later with this parent
                // show up only through addChild or addChildren.
                children = getInstances(getChildrenIds(id));
                Collections.sort(children, RankedItem.COMPARATOR_ASC);
            } else {
                // doesn't have an ID, can't have children
                children = new ArrayList<PoiCategory>();
            }
        }
    }

    /**
     * Ensures that this PoiCategory's parent is loaded (from DB).
     */
    private void ensureParentLoaded() {
        // Only a null parent triggers loading. setParent clears parentIdFromDb, so a detached
        // category does not load its stored parent again.
        if (currentParent == null) {
            if (parentIdFromDb != null) {
                currentParent = getInstance(parentIdFromDb);
            }
        }
    }

    /**
     * Gets the ScreenProperties of the root category of this category.
     *
     * @return ScreenProperties to use for elements placed in this category
     */
    public ScreenProperties getScreen() {
        return ScreenProperties.getInstance(getRoot());
    }

    /**
     * @return root (parent-less) element
     */
    public PoiCategory getRoot() {
        PoiCategory cur = this;
        // Walks upward until a category has neither a stored parent ID nor an in-memory parent, so
        // a parent set before saving also counts. A cycle in the parent links would never end this
        // loop.
        while (cur.parentIdFromDb != null || cur.currentParent != null) {
            cur = cur.getParent();
        }
        return cur;
    }

    public PoiCategory getParent() {
        ensureParentLoaded();
        return currentParent;
    }

    public void setParent(final PoiCategory parent) {
        // Reading through getParent first loads the stored parent, so the old parent's cached
        // children list is updated even if it was never touched in memory.
        final PoiCategory currentParent = getParent();
        // When re-parenting to the same parent, the entry stays in its list, so addChildren does
        // not end up removing and re-adding it.
        if (currentParent != null && currentParent != parent) {
            // Only the list is changed here. Calling removeChild would call setParent(null) again
            // and recurse.
            currentParent.removeChildFromList(this);
        }
        this.parentIdFromDb = null;
        this.currentParent = parent;
    }

    /**
     * Checks if this instance can be deleted, having no children and not being linked to POIs.
     */
    public synchronized boolean isDeletable() {
        // An unsaved category cannot be referenced by POIs, so only its in-memory children are
        // checked.
        return getChildren().isEmpty() && (id == null || POI.getInstances(this).isEmpty());
    }

    /**
     * Checks if this instance and also children recursively can be deleted.
     */
    public synchronized boolean isSubtreeDeletable() {
        // Unlike isDeletable, this allows children as long as no POI is linked anywhere in the
        // subtree. The loop stops at the first child subtree that is not deletable.
        boolean deletable = (id == null || POI.getInstances(this).isEmpty());
        if (deletable) {
            for (final PoiCategory child : getChildren()) {
                deletable = child.isSubtreeDeletable();
                if (!deletable) {
                    break;
                }
            }
        }
        return deletable;
    }

    public synchronized boolean delete() throws SQLException {
        return delete(false);
    }

    private synchronized boolean delete(final boolean recursive) throws SQLException {
        // Fails before any change, so a category that is in use is never partly deleted.
        if (recursive ? !isSubtreeDeletable() : !isDeletable()) {
            final String message = recursive
                    ? "this instance cannot be deleted (used by POI or at least one child is used by POI(s))"
                    : "this instance cannot be deleted (used by POI or has children)";
            throw new IllegalStateException(message);
        }
        // delete all element actions
        boolean elementsDeleted = id == null;
        if (!elementsDeleted) {
            elementsDeleted = ElementAction.deleteAll(ElementAction.getInstances(this), true);
        }
        // recursively delete all child elements - if requested
        boolean childrenDeleted = true;
        if (recursive) {
            // iterate over a copy, each deleted child removes itself from the children list
            for (final PoiCategory child : new ArrayList<PoiCategory>(getChildren())) {
                final boolean delete = child.delete(true);
                childrenDeleted = childrenDeleted && delete;
            }
        }
        // remove from parent list
        if (getParent() != null) {
            // Detaches from the parent before the row is deleted, so the parent's cached list no
            // longer holds this category.
            getParent().removeChild(this);
        }
        // finally delete this instance
        boolean selfDeleted = DeleteStatement.delete(this);
        if (selfDeleted) {
            // Removes the cache entry while the old ID is still known. The ID is then cleared so
            // that a later save inserts a new row.
            instanceCache.remove(id);
            id = null;
        }
        // All three steps run even if an earlier one failed, so the result only reports whether
        // everything succeeded.
        final boolean result = elementsDeleted && childrenDeleted && selfDeleted;
        return result;
    }

    public synchronized boolean save(final boolean recursive) throws SQLException {
        return save(recursive, false);
    }

    public synchronized boolean save() throws SQLException {
        return save(false, false);
    }

    private synchronized boolean save(final boolean recursive, final boolean skipParent) throws SQLException {
        boolean result = true;
        final PoiCategory parent = getParent();
        // Saves the parent first so it has an ID before PARENT_ID is written. The parent's own
        // ancestors are saved in the same way, recursively.
        if (!skipParent && parent != null) {
            parent.save(false, false);
        }
        final SaveStatement saveStatement = new SaveStatement(this);
        saveStatement.set(Column.LABEL, label);
        saveStatement.set(Column.DESCRIPTION, description);
        saveStatement.set(Column.PARENT_ID, parent);
        saveStatement.set(Column.CHILD_ADD_MODE_ID, childAddMode.getDatabaseInstance());
        saveStatement.set(Column.ORDER_RANK, orderRank);
        // The save may assign a new ID on first insert, so the cache is keyed only after this
        // returns.
        id = saveStatement.execute(Column.PARENT_ID, Column.CHILD_ADD_MODE_ID);
        instanceCache.put(id, this);
        if (recursive) {
            for (final PoiCategory child : getChildren()) {
                // Passes skipParent=true because this category was just saved, which avoids saving
                // the parent again for each child.
                final boolean childResult = child.save(recursive, true);
                result = result && childResult;
            }
        }
        return result;
    }

    public String toString() {
        String result = "";
        if (label != null && !label.isEmpty()) {
            result = label + " ";
        }
        result += "id=" + id + " orderRank=" + orderRank;
        return result;
    }

    /**
     * Gets the default category, having an ID of 0.
     *
     * @return PoiCategory for ID of value 0
     */
    @Deprecated
    public static synchronized PoiCategory getDefault() {
        return getInstance(DEFAULT_CATEGORY_ID);
    }

    public static synchronized PoiCategory getInstance(final Integer id) {
        // A null ID never reaches the database and yields null unless the cache has a null key.
        PoiCategory category = instanceCache.get(id);
        if (category == null && id != null) {
            final List<PoiCategory> categories = load(id);
            // If the row does not exist, the result is null and nothing is cached.
            category = categories.isEmpty() ? null : categories.get(0);
        }
        return category;
    }

    /**
     * Gets all PoiCategory's that link to topology category elements from the given ancestor category.
     *
     * @param ancestor ancestor topology category; its descendants' topology categories are checked
     * @return POI-categories for all descendants' topology categories
     */
    public static synchronized List<PoiCategory> getInstancesByTopology(final PoiCategory ancestor) {
        // The recursive query starts from this ID, so an unsaved ancestor has nothing to search
        // from.
        if (ancestor.getId() == null) {
            throw new IllegalArgumentException("ancestor topology category must have non-null ID");
        }
        List<PoiCategory> cats = new ArrayList<PoiCategory>();
        final StringBuilder hierarchyQuery = new StringBuilder();
        // The recursive part collects the ancestor and all its descendants by following parent_id.
        // Its rows are then joined through element placements to the screen elements that name an
        // OOI category.
        hierarchyQuery.append("WITH RECURSIVE RECURSIVE_CAT(cat_id) AS (");
        hierarchyQuery.append("SELECT id FROM poi_category WHERE id=").append(ancestor.getId());
        hierarchyQuery.append(" UNION ALL SELECT poi_category.id");
        hierarchyQuery.append(" FROM RECURSIVE_CAT INNER JOIN poi_category");
        hierarchyQuery.append(" ON RECURSIVE_CAT.cat_id = poi_category.parent_id) ");
        hierarchyQuery.append("SELECT sc.ooi_category_id AS id ");
        hierarchyQuery.append("FROM RECURSIVE_CAT, screen_element sc, element_placement ep ");
        hierarchyQuery.append("WHERE cat_id = ep.topology_category_id ");
        hierarchyQuery.append("AND ep.screen_element_id = sc.id ");
        hierarchyQuery.append("AND sc.ooi_category_id IS NOT NULL");
        final SelectStatement.IntegerReader selector = new SelectStatement.IntegerReader("id");
        if (SelectStatement.execute(hierarchyQuery.toString(), selector)) {
            final List<Integer> ids = selector.getResult();
            if (ids.size() > 0) {
                // IDs may repeat when several placements point to the same category, and
                // getInstances keeps such duplicates.
                cats = PoiCategory.getInstances(ids);
            }
        } else {
            log.error("could not get OOI categories linked to topology category hierarchy: '" + hierarchyQuery + "'");
        }
        return cats;
    }

    public static synchronized List<PoiCategory> getInstances(final List<Integer> ids) {
        // Cached instances come first, followed by the newly loaded ones, so the order differs
        // from the ids argument. Missing IDs are left out.
        final List<PoiCategory> categories = new ArrayList<PoiCategory>(ids.size());
        final List<Integer> remainingIds = new ArrayList<Integer>();
        for (final Integer id : ids) {
            final PoiCategory category = instanceCache.get(id);
            if (category != null) {
                categories.add(category);
            } else {
                remainingIds.add(id);
            }
        }
        if (remainingIds.size() > 0) {
            categories.addAll(load(remainingIds.toArray(new Integer[remainingIds.size()])));
        }
        return categories;
    }

    public static synchronized List<PoiCategory> getInstances() {
        return getInstances(SelectCompleteTableStatement.getAllIds(TABLE_DEF));
    }

    public static synchronized List<PoiCategory> getRootCategories() {
        List<PoiCategory> cats = new ArrayList<PoiCategory>();
        ResultSet result = null;
        PreparedStatement query = null;
        try {
            query = CadmsDB.getInstance().prepareStatement("SELECT id FROM poi_category WHERE parent_id IS NULL");
            result = query.executeQuery();
            while (result.next()) {
                // Each row goes through getInstance, which costs one load per category not yet
                // cached.
                final PoiCategory cat = PoiCategory.getInstance(result.getInt("id"));
                cats.add(cat);
            }
        } catch (SQLException e) {
            log.error("could not get root-categories", e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }
        return cats;
    }

    /**
     * Loads instance(s) from db. If IDs is null, then all instances are returned. Adds loaded instances to cache.
     *
     * @param ids IDs of POI categories to be loaded
     * @return List of loaded AbstractDbItems,
     * might be empty if no data is found for ID(s) in db
     * @throws SqlLoadingException
     */
    private static synchronized List<PoiCategory> load(final Integer... ids) {
        final List<PoiCategory> categories = new ArrayList<PoiCategory>();
        ResultSet result = null;
        PreparedStatement query = null;
        try {
            final StringBuilder loadQuery = new StringBuilder();
            loadQuery.append("SELECT id, label, description, parent_id");
            loadQuery.append(", child_add_mode_id, order_rank");
            loadQuery.append(" FROM poi_category ");
            // With no IDs, the WHERE clause is left out and every row of the table is loaded.
            if (ids != null && ids.length > 0) {
                loadQuery.append(" WHERE id ").append(createInClause(ids));
            }
            query = CadmsDB.getInstance().prepareStatement(loadQuery.toString());
            result = query.executeQuery();
            final ResultSetWithObjects rs = new ResultSetWithObjects(result);
            while (rs.next()) {
                final Integer id = rs.getInt("id");
                final String label = rs.getString("label");
                final String description = rs.getString("description");
                final Integer parentId = rs.getInt("parent_id");
                final CategoryAddMode childAddMode = CategoryAddMode.fromValue(rs.getInt("child_add_mode_id"));
                final int categoryRank = rs.getInt("order_rank");
                final PoiCategory category = new PoiCategory(id, label, description, parentId, childAddMode, categoryRank);
                categories.add(category);
                // Replaces any cached instance with the same ID, so references held elsewhere may
                // point to a stale object.
                instanceCache.put(id, category);
            }
        } catch (SQLException e) {
            log.error("could not load PoiCategory instance(s)", e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }
        return categories;
    }

    /**
     * Gets IDs of all children of the parent object with the given ID.
     */
    private static synchronized List<Integer> getChildrenIds(final Integer id) {
        List<Integer> ids = new ArrayList<Integer>();
        ResultSet result = null;
        PreparedStatement query = null;
        try {
            query = CadmsDB.getInstance().prepareStatement("SELECT id FROM poi_category WHERE parent_id = ?");
            // Binds the ID as a parameter, and a null ID fails when it is unboxed here.
            query.setInt(1, id);
            result = query.executeQuery();
            while (result.next()) {
                ids.add(result.getInt("id"));
            }
        } catch (SQLException e) {
            log.error("could not get children of PoiCategory parent with id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }
        return ids;
    }
}
