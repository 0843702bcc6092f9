package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.DbItem;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * Database-mapped class realizing a single action, e.g. showing a POI info dialog, calling a phone number or
 * sending an e-mail. This is an abstract base class; the following concrete subclasses exist:
 * <ul>
 *     <li>{@link ScreenChangeAction}: switches the screen</li>
 *     <li>{@link ShowPoiInfoAction}: shows a POI's information</li>
 *     <li>{@link OpenHttpUrlAction}: opens the contained http(s) URL</li>
 *     <li>{@link CallTelNumberAction}: opens the contained "tel" URL</li>
 *     <li>{@link SendMailToAction}: opens the contained "mailto" URL</li>
 *     <li>{@link PerformSearchAction}: performs a search with the contained search term</li>
 *     <li>{@link PerformExtendedSearchAction}: performs an extended search with the saved search data</li>
 *     <li>{@link GoToPathAction}: goes to the linked path or the overview</li>
 * </ul>
 *
 * @see ElementPlacement
 * @see ScreenElement
 */
public abstract class ElementAction extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(ElementAction.class);

    /**
     * The database table's column names, IDs, reference targets etc.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition(
          "element_action",
          "element_action_id_seq",
          Column.values(),
          Column.ID
    );

    /**
     * Caches all ElementAction objects created so far.
     */
    private static final Map<Integer, ElementAction> instanceCache = CadmsDB.createInstanceCache();

    /**
     * Returns null when the row is missing or the subclass could not be built; the cast is
     * unchecked, so a wrong E fails only at the caller's assignment.
     */
    public static synchronized <E extends ElementAction> E getInstance(Integer id) {
        ElementAction ret = instanceCache.get(id);

        if (ret == null) {
            ret = load(id);
        }

        return (E) ret;
    }

    //Gets a List of Element actions, and returns those with poi==null or poi !=null
    public static <E extends ElementAction> List<E> filterInstancesByPoi(List<E> inList, boolean wantPOI){
        List<E> outList = new ArrayList<>();
        for(E i : inList){
            // Keeps items whose POI presence equals wantPOI; true selects linked actions, false
            // unlinked ones.
            if((i.getPoi()!=null) == wantPOI){
                outList.add(i);
            }
        }
        return outList;
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given Screen.
     */
    public static synchronized List<ElementAction> getInstances(ScreenProperties parentScreen) {
        return getInstances(Column.SCREEN_ID, parentScreen);
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given POI Category.
     */
    public static synchronized List<ElementAction> getInstances(PoiCategory parentCategory) {
        return getInstances(Column.CATEGORY_ID, parentCategory);
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given POI item.
     */
    public static synchronized List<ElementAction> getInstances(POI parentPoi) {
        return getInstances(Column.POI_ID, parentPoi);
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given path.
     */
    public static synchronized List<ElementAction> getInstances(Path parentPath) {
        return getInstances(Column.PATH_ID, parentPath);
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given file.
     */
    public static synchronized List<ElementAction> getInstances(PoiFile parentFile) {
        return getInstances(Column.FILE_ID, parentFile);
    }

    /**
     * Loads (or restores from cache) all ElementAction instances belonging to the given element placement.
     */
    public static synchronized List<ElementAction> getInstances(ElementPlacement parentArea) {
        return getInstances(Column.AREA_ID, parentArea);
    }

    private static synchronized List<ElementAction> getInstances(Column idCol, DbItem parentObject) {
        // An unsaved parent has no ID to filter by, so this fails fast instead of querying with
        // null.
        if (parentObject.getId() == null) {
            throw new IllegalStateException(
                    "the restricting item (" + parentObject.getClass() + " must have a non-null ID"
            );
        }

        List<ElementAction> ret = new ArrayList<>();

        // Each ID goes through the cache, so already loaded actions are shared rather than
        // duplicated.
        for (Integer id : SelectIdsStatement.getIds(TABLE_DEF, idCol, parentObject.getId())) {
            ret.add(getInstance(id));
        }

        return ret;
    }

    /**
     * Synchronized with getInstance so two threads cannot build and cache separate objects for one
     * ID.
     */
    @SuppressWarnings("unchecked")
    private static synchronized ElementAction load(final int id) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ElementAction ret = null;

        try {
            stmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT type, parameters, screen_id, category_id, poi_id, path_id, file_id, area_id "
                  + "FROM element_action WHERE id = ?"
            );
            stmt.setInt(1, id);

            rs = stmt.executeQuery();

            if (rs.next()) {
                final ResultSetWithObjects rsWoObj = new ResultSetWithObjects(rs);

                final Type type = Type.fromKey(rsWoObj.getInt("type"));

                try {
                    // Uses the no-argument constructor checked in Type, so subclass validation in
                    // other constructors is bypassed while loading.
                    ret = (ElementAction) type.constructorForInit.newInstance((Object[]) null);

                    // The ID is set directly because no setter exists and the row already exists.
                    ret.id = id;

                    // Stored as read, without the subclass format checks.
                    ret.setParameters(rsWoObj.getString("parameters"));

                    Integer tmpId = rsWoObj.getInt("screen_id");
                    // getInt on the wrapper yields null for SQL NULL, so only present links are
                    // resolved.
                    if (tmpId != null) {
                        ret.setScreen(ScreenProperties.getInstance(tmpId));
                    }

                    tmpId = rsWoObj.getInt("category_id");
                    if (tmpId != null) {
                        ret.setCategory(PoiCategory.getInstance(tmpId));
                    }

                    tmpId = rsWoObj.getInt("poi_id");
                    if (tmpId != null) {
                        ret.setPoi(POI.getInstance(tmpId));
                    }

                    tmpId = rsWoObj.getInt("path_id");
                    if (tmpId != null) {
                        ret.setPath(Path.getInstance(tmpId));
                    }

                    tmpId = rsWoObj.getInt("file_id");
                    if (tmpId != null) {
                        ret.setFile(PoiFile.getInstance(tmpId));
                    }

                    tmpId = rsWoObj.getInt("area_id");
                    if (tmpId != null) {
                        ret.setArea(ElementPlacement.getInstance(tmpId));
                    }

                    // Cached only after all links are set; a failure above leaves nothing cached
                    // and returns null.
                    instanceCache.put(ret.getId(), ret);
                } catch (Exception e) {
                    // Construction and linking errors are logged and swallowed, unlike SQL errors,
                    // which are rethrown.
                    log.error(
                            "could not initiate ElementAction subclass: "
                          + type.constructorForInit.getDeclaringClass(),
                            e
                    );
                }
            }
        } catch (SQLException e) {
            log.error("could load ElementAction instance id=" + id, e);
            // Wrapped unchecked so callers of getInstance need not declare SQLException.
            throw new SqlLoadingException(e);
        } finally {
            // Runs on every path, including the swallowed reflection failure.
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }

        return ret;
    }


    /** the instance's (database-internal) ID */
    private Integer id;

    /**
     * The (possibly empty) action String's content.
     */
    private String parameters = "";


    // linked items of this action, identified in the database by their IDs
    private ScreenProperties screen;
    private PoiCategory category;
    private POI poi;
    private Path path;
    private PoiFile file;
    private ElementPlacement area;


    protected ElementAction() {
    }

    /**
     * @return this action's type
     */
    public abstract Type getType();

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append(" details: ")
          .append(", parameters='").append(parameters == null ? "null" : parameters)
          .append("' , poi={").append(poi == null ? "null" : poi.toString())
          .append("} , screen={").append(screen == null ? "null" : screen.toString())
          .append("} , category={").append(category == null ? "null" : category.toString())
          .append("} , path={").append(path == null ? "null" : path.toString())
          .append("} , file={").append(file == null ? "null" : file.toString())
          .append("} , area={").append(area == null ? "null" : area.toString())
          .append("} ");
        return sb.toString();
    }

    protected String getParameters() {
        return parameters;
    }

    protected void setParameters(String parameters) {
        this.parameters = parameters;
    }

    protected ScreenProperties getScreen() {
        return screen;
    }

    protected void setScreen(ScreenProperties screen) {
        this.screen = screen;
    }

    protected PoiCategory getCategory() {
        return category;
    }

    protected void setCategory(PoiCategory category) {
        this.category = category;
    }

    protected POI getPoi() {
        return poi;
    }

    protected void setPoi(POI poi) {
        this.poi = poi;
    }

    protected Path getPath() {
        return path;
    }

    protected void setPath(Path path) {
        this.path = path;
    }

    protected PoiFile getFile() {
        return file;
    }

    protected void setFile(PoiFile file) {
        this.file = file;
    }

    protected ElementPlacement getArea() {
        return area;
    }

    protected void setArea(ElementPlacement area) {
        this.area = area;
    }

    @Override
    public boolean save() throws SQLException {
        final SaveStatement stmt = new SaveStatement(this);

        // The type code persisted here is what fromKey uses to pick the subclass on load.
        stmt.set(Column.TYPE, this.getType().dbVal);
        stmt.set(Column.SCREEN_ID, screen == null ? null : screen.getId());
        stmt.set(Column.CATEGORY_ID, category == null ? null : category.getId());
        stmt.set(Column.POI_ID, poi == null ? null : poi.getId());
        stmt.set(Column.PATH_ID, path == null ? null : path.getId());
        stmt.set(Column.FILE_ID, file == null ? null : file.getId());
        stmt.set(Column.AREA_ID, area == null ? null : area.getId());
        stmt.set(Column.PARAMETERS, parameters);

        // The link columns are passed separately from the values; the returned ID replaces the
        // field, and a new row gets a fresh ID.
        id = stmt.execute(
              Column.SCREEN_ID, Column.CATEGORY_ID, Column.POI_ID, Column.PATH_ID, Column.FILE_ID, Column.AREA_ID
        );

        // Keeps the cache keyed by the ID now held in the database.
        instanceCache.put(id, this);

        return true;
    }

    /**
     * Deletes all given ElementAction items from the database.
     *
     * @param toDelete               the items to delete
     * @param withoutReferences      whether to also remove all relations of the items to screen elements
     *
     * @return whether deletion was successfully for all elements of toDelete
     */
    public static boolean deleteAll(final List<ElementAction> toDelete,
                                    final boolean withoutReferences) throws SQLException {
        // Every item is deleted even after a failure; the result is false if any deletion failed.
        boolean ret = true;

        for (final ElementAction ea : toDelete) {
            final boolean deletionOk = ea.delete(withoutReferences);
            ret = ret && deletionOk;
        }

        return ret;
    }


    /**
     * Deletes this ElementAction object, optionally removing all relations of {@link ScreenElement}
     * objects to this action.
     */
    public boolean delete(boolean withStatic) throws SQLException {
        if (withStatic) {
            // Relations are removed before the row itself.
            ScreenElement.removeAllRelations(this);
        }

        return delete();
    }

    @Override
    public boolean delete() throws SQLException {
        final boolean ret = DeleteStatement.delete(this);

        // On failure the object keeps its ID and cache entry, so it still mirrors the stored row.
        if (ret) {
            instanceCache.remove(id);
            // A null ID marks the object as no longer stored.
            id = null;
        }

        return ret;
    }


    /** Defines the supported action types */
    public enum Type {
        /**
         * Stored type codes must stay stable, since rows are mapped back by these numbers.
         */
        SCREEN_CHANGE(0, ScreenChangeAction.class),
        SHOW_POI_INFO(1, ShowPoiInfoAction.class),
        OPEN_HTTP_URL(2, OpenHttpUrlAction.class),
        CALL_TEL_NUMBER(3, CallTelNumberAction.class),
        SEND_MAIL_TO(4, SendMailToAction.class),
        PERFORM_SEARCH(5, PerformSearchAction.class),
        PERFORM_EXTENDED_SEARCH(6, PerformExtendedSearchAction.class),
        GO_TO_PATH(7, GoToPathAction.class);

        /** the database-persistent value of this action type */
        private final int dbVal;

        private final Constructor<? extends ElementAction> constructorForInit;

        Type(final int dbVal, final Class<? extends ElementAction> actionClass) {
            this.dbVal = dbVal;

            Constructor<? extends ElementAction> foundCons = null;

            try {
                // Each subclass must declare a no-argument constructor; otherwise enum
                // initialisation fails and the whole Type class is unusable.
                foundCons = actionClass.getDeclaredConstructor();

                // A private constructor would make newInstance fail during load, so this is
                // rejected early.
                if (Modifier.isPrivate(foundCons.getModifiers())) {
                    throw new IllegalAccessException(
                          "ElementAction subclasses must contain a non-private empty argument constructor"
                    );
                }
            } catch (Exception e) {
                throw new RuntimeException("could not init ElementAction.Type enum", e);
            }

            constructorForInit = foundCons;
        }

        /**
         * Finds the {@link Type} which is identified by the specified key
         *
         * @param dbKey                the persistent value used to represent this enumeration constant
         * @return                     the found enum constant
         * @throws IllegalArgumentException if the key is unknown
         */
        public static Type fromKey(final int dbKey) {
            for (Type t : values()) {
                if (t.dbVal == dbKey) {
                    return t;
                }
            }

            // Thrown when the stored code has no mapping here; load does not catch it.
            throw new IllegalArgumentException("unknown database key: " + dbKey);
        }
    }


    /** Defines the columns used for database persistence */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * No column declares a reference target.
         */
        ID(Type.INTEGER, null),
        TYPE(Type.INTEGER, null),
        SCREEN_ID(Type.INTEGER, null),
        CATEGORY_ID(Type.INTEGER, null),
        POI_ID(Type.INTEGER, null),
        PATH_ID(Type.INTEGER, null),
        FILE_ID(Type.INTEGER, null),
        AREA_ID(Type.INTEGER, null),
        PARAMETERS(Type.VARCHAR,
                null);

        private final Type type;
        private final TableDefinition referenceTarget;

        Column(final Type type, final TableDefinition refTable) {
            this.type = type;
            this.referenceTarget = refTable;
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
}
