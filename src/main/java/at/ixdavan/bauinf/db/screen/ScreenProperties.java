package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Persistent settings of one screen, one row in table screen. Loaded instances are cached by id,
 * so getInstance returns the same object for the same id until it is deleted.
 */
public class ScreenProperties extends AbstractDbItem {
    // some fix default values
    public static final int DEFAULT_COLOR = 0xffffffff; //white image background
    public static final double DEFAULT_ROTATION = 0;

    private static final Logger log = Logger.getLogger(ScreenProperties.class);
    /**
     * Column.ID is the primary key column; the other Column constants describe the remaining
     * columns that SaveStatement writes.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("screen", "screen_id_seq", Column.values(), Column.ID);
    public static final ViewMode DEFAULT_VIEW_MODE = ViewMode.SPLIT;

    /**
     * key: id
     * value: corresponding instance of this class
     */
    private static final Map<Integer, ScreenProperties> instanceCache = CadmsDB.createInstanceCache();

    /* set to true when a setter method changes a value */
    private boolean dataChanged = false;

    /**
     * the database id of this instance
     */
    private Integer id;

    /**
     * arbitrary name
     */
    private String name;

    /**
     * the root category of this screen's displayed poi hierarchy
     */
    private PoiCategory topologyRootCategory;
    /**
     * the root category
     */
    private PoiCategory ooiRootCategory;
    /**
     * this ooi category is selected if the screen is shown in details view
     */
    private PoiCategory defaultSelectedOoiCategory;

    /**
     * determines layout and behaviour
     */
    private Type type;

    /**
     * if this screen is the home screen
     */
    private boolean isHomeScreen;

    /**
     * if this screen can be zoomed
     */
    private boolean isZoomAllowed;

    /**
     * if this screen can be scrolled
     */
    private boolean isScrollAllowed;

    /**
     * allowed view modes (e.g. list or image)
     */
    private EnumSet<ViewMode> allowedViewModes;

    /**
     * the default view mode of screen (the active view mode)
     */
    private ViewMode defaultViewMode;

    /**
     * the color of the background in image view mode
     */
    private int backgroundColor;

    /**
     * the location this screen is related to
     */
    private Location location;

    /**
     * id of the location object - only used internally
     */
    private Integer locationId;
    /**
     * rotation of the screen, default 0 (not rotated)
     */
    private double defaultRotation;

    /**
     * this constructor should never be used by external classes
     */
    private ScreenProperties(Integer id,
            String name,
            PoiCategory topologyRootCategory,
            PoiCategory ooiRootCategory,
            PoiCategory defaultSelectedOoiCategory,
            Type type,
            boolean isHomeScreen,
            boolean isZoomAllowed,
            boolean isScrollAllowed,
            EnumSet<ViewMode> allowedViewModes,
            ViewMode defaultViewMode,
            int backgroundColor,
            Location location,
            Integer locationId,
            double defaultRotation) {

        this.id = id;
        this.name = name;
        this.topologyRootCategory = topologyRootCategory;
        this.ooiRootCategory = ooiRootCategory;
        this.defaultSelectedOoiCategory = defaultSelectedOoiCategory;
        this.type = type;
        this.isHomeScreen = isHomeScreen;
        this.isZoomAllowed = isZoomAllowed;
        this.isScrollAllowed = isScrollAllowed;
        // The set is copied so that a later change to the caller's set does not change this
        // instance.
        this.allowedViewModes =
                allowedViewModes != null ? EnumSet.copyOf(allowedViewModes) : null;
        this.defaultViewMode = defaultViewMode;
        this.backgroundColor = backgroundColor;
        this.location = location;
        this.locationId = locationId;
        this.defaultRotation = defaultRotation;
    }

    /**
     * creates a new instance
     *
     * @param name the name of this screen
     * @param type the default screen type
     */
    public ScreenProperties(String name, Type type) {
        /* it is not possible to set the category instance fields; therefore it is not checked if
         they are associated to the location instance
         */
        this(name, null, null, null, type,
                false, // set home screen explicitly with setter methods
                true, // zoom allowed
                true, // scroll allowed
                // all view modes
                EnumSet.allOf(ViewMode.class), DEFAULT_VIEW_MODE, DEFAULT_COLOR, null
        );
    }

    /**
     * creates a new instance
     *
     * @param name the name of this screen
     * @param topologyRootCategory {@see #topologyRootCategory}
     * @param ooiRootCategory {@see #ooiRootCategory}
     * @param type the default screen type
     */
    public ScreenProperties(String name, PoiCategory topologyRootCategory, PoiCategory ooiRootCategory,
            PoiCategory defaultSelectedOoiCategory, Type type,
            boolean isHomeScreen, boolean isZoomAllowed, boolean isScrollAllowed, EnumSet<ViewMode> allowedViewModes,
            ViewMode defaultViewMode, int backgroundColor, Location location) {

        // id and locationId stay null until save assigns an id, and the rotation starts at 0.
        this(null, name, topologyRootCategory, ooiRootCategory, defaultSelectedOoiCategory, type, isHomeScreen,
                isZoomAllowed, isScrollAllowed, allowedViewModes, defaultViewMode, backgroundColor, location, null, DEFAULT_ROTATION);
    }

    /**
     * get all saved instances - i.e. rows in the database table
     *
     * @return all instances from the table screen, if none exist an empty list
     */
    public static synchronized List<ScreenProperties> getInstances() {
        List<ScreenProperties> instances = new ArrayList<ScreenProperties>();
        // Each id goes through getInstance, so rows that are already cached are not loaded again.
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    /**
     * get an existing instance from the database
     *
     * @param location the associated location
     * @return the existing instance
     * @throws RuntimeException if location has not exactly one screen instance
     */
    public static synchronized ScreenProperties getInstance(Location location) {
        // The query must match exactly one row; both zero rows and duplicate rows throw.
        List<Integer> ids = SelectIdsStatement.getIds(TABLE_DEF, Column.LOCATION_ID, location);

        if (ids.size() != 1) {
            throw new RuntimeException(
                    ids.size() + " instead of 1 screen_properties available for location id=" + location.getId());
        }

        return getInstance(ids.get(0));
    }

    /**
     * get the saved instance whose ooi or topology root category is the given one
     *
     * @param category the category that points to the corresponding screen instance
     * @return the existing instance or null if none exists with this category
     */
    public static synchronized ScreenProperties getInstance(PoiCategory category) {
        // This loads every screen. The first screen whose ooi or topology root equals the category
        // is returned, so if several match, which one wins depends on the id order.
        for (ScreenProperties instance : getInstances()) {
            if (category.equals(instance.getOoiRootCategory()) || category.equals(instance.getTopologyRootCategory())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * get an existing instance from the database by using an id
     *
     * @param id the id
     * @return an already loaded instance or loads an instance from the database,
     * null if no entry exists with this id
     * @throws SqlLoadingException if the database throws an exception
     */
    public static synchronized ScreenProperties getInstance(int id) {
        // A cache miss loads the row from the database; load also caches the result.
        ScreenProperties instance = instanceCache.get(id);

        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    /**
     * load with given id an instance from database
     *
     * @param id - the id of the instance
     * @return the loaded instance or null if no entry exists with this id
     * @throws SqlLoadingException if database throws an exception
     */
    private static synchronized ScreenProperties load(int id) {
        ScreenProperties instance = null;
        ResultSet result = null;
        PreparedStatement stmt = null;

        try {
            stmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT name, location_id, "
                    + "topology_root_category_id, ooi_root_category_id, "
                    + "default_selected_ooi_category_id, "
                    + "type, home_screen, zoom_allowed, scroll_allowed, "
                    + "allowed_view_modes, default_view_mode, "
                    + "background_color, "
                    + "default_rotation "
                    + "FROM screen "
                    + "WHERE id = ?");
            stmt.setInt(1, id);
            result = stmt.executeQuery();

            if (result.next()) {
                String name = result.getString("name");
                // Only the id is kept here; getLocation resolves the Location on first access.
                int locationId = result.getInt("location_id");
                PoiCategory topologyRoot = PoiCategory.getInstance(result.getInt("topology_root_category_id"));
                PoiCategory ooiRoot = PoiCategory.getInstance(result.getInt("ooi_root_category_id"));
                PoiCategory defaultSelectedOoi = PoiCategory.getInstance(result.getInt("default_selected_ooi_category_id"));
                Type type = Type.fromKey(result.getInt("type"));
                boolean isHomeScreen = result.getBoolean("home_screen");
                boolean isZoomAllowed = result.getBoolean("zoom_allowed");
                boolean isScrollAllowed = result.getBoolean("scroll_allowed");
                // Every bit set in the stored mask adds its mode. For example, 5 gives SPLIT and
                // FULL_IMAGE, and 0 gives an empty set.
                EnumSet<ViewMode> allowedViewModes = ViewMode.decode(result.getInt("allowed_view_modes"));
                // This must equal a single mode's mask (1, 2 or 4), otherwise
                // IllegalArgumentException is thrown.
                ViewMode defaultViewMode = ViewMode.fromKey(result.getInt("default_view_mode"));
                int backgroundColor = result.getInt("background_color");
                double defaultRotation = result.getDouble("default_rotation");

                instance = new ScreenProperties(id, name, topologyRoot, ooiRoot, defaultSelectedOoi, type, isHomeScreen,
                        isZoomAllowed, isScrollAllowed, allowedViewModes, defaultViewMode, backgroundColor, null,
                        locationId, defaultRotation);
                // The cache is filled before returning, so later lookups by this id get the same
                // object.
                instanceCache.put(instance.getId(), instance);
            } else {
                // A missing row is only logged; the caller receives null.
                log.error("no screen entry exists with id = " + id);
            }
        } catch (SQLException e) {
            log.error("could not load from additional_info item id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            // This runs on every path, including the exception path, so the statement and result
            // are always closed.
            CadmsDB.getInstance().closeQueryAndResult(result, stmt);
        }

        return instance;
    }

    /**
     * is this object already stored in the database
     *
     * @return the id of this instance or null if it does not have been
     * database stored yet
     */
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
        return "ScreenProperties: ID=" + getId() + " type=" + getType() + " name=" + getName();
    }

    /**
     * @return {@see #name}
     */
    public String getName() {
        return name;
    }

    /**
     * @param name {@see #name}
     */
    public void setName(String name) {
        // This throws NullPointerException on a null name.
        if (!name.equals(this.name)) {
            dataChanged = true;
        }
        this.name = name;
    }

    /**
     * @return the associated location or null
     */
    public Location getLocation() {
        if (location == null) {
            // A null locationId means no row is stored yet, so the location stays null.
            if (locationId != null) { // if location entry exists
                location = Location.getInstance(locationId);
            }
        }
        return location;
    }

    /**
     * @param location - the new location instance
     */
    public void setLocation(Location location) {
        // The location is resolved first, so that a lazily loaded location is compared rather than
        // the null field.
        boolean wasNull = getLocation() == null;
        if (wasNull != (location == null) || !wasNull && !this.location.equals(location)) {
            dataChanged = true;
        }
        this.location = location;
    }

    /**
     * @return {@see #Type}
     */
    public Type getType() {
        return type;
    }

    /**
     * @param type {@see #Type}
     */
    public void setType(Type type) {
        if (this.type != type) {
            dataChanged = true;
        }
        this.type = type;
    }

    /**
     * @return {@see #isHomeScreen}
     */
    public boolean isHomeScreen() {
        return isHomeScreen;
    }

    /**
     * @param isHomeScreen {@see #isHomeScreen}
     * @return the instance that was previously the home screen instance
     */
    public synchronized ScreenProperties setHomeScreen(boolean isHomeScreen) {
        // This stays null unless another screen had to give up the home flag.
        ScreenProperties oldHomeScreen = null;

        if (this.isHomeScreen != isHomeScreen) {
            dataChanged = true;
            if (isHomeScreen) {
                /**
                 * set the old home screen ( if existent ) to false first,
                 * iterating over a copy of all instances
                 */
                for (ScreenProperties instance : new HashSet<ScreenProperties>(getInstances())) {
                    if (instance.isHomeScreen() && !instance.equals(this)) {
                        instance.setHomeScreen(false);
                        oldHomeScreen = instance;
                    }
                }
            }
        }

        // The new value is assigned after the other screens are cleared, so a concurrent reader
        // never sees two home screens set in memory.
        this.isHomeScreen = isHomeScreen;
        return oldHomeScreen;
    }

    /**
     * @return {@see #isZoomAllowed}
     */
    public boolean isZoomAllowed() {
        return isZoomAllowed;
    }

    /**
     * @param isZoomAllowed {@see #isZoomAllowed}
     */
    public void setZoomAllowed(boolean isZoomAllowed) {
        if (this.isZoomAllowed != isZoomAllowed) {
            dataChanged = true;
        }
        this.isZoomAllowed = isZoomAllowed;
    }

    /**
     * @return {@see #isScrollAllowed}
     */
    public boolean isScrollAllowed() {
        return isScrollAllowed;
    }

    /**
     * @param isScrollAllowed {@see #isScrollAllowed}
     */
    public void setScrollAllowed(boolean isScrollAllowed) {
        if (this.isScrollAllowed != isScrollAllowed) {
            dataChanged = true;
        }
        this.isScrollAllowed = isScrollAllowed;
    }

    /**
     * @return {@see #allowedViewModes}
     */
    public EnumSet<ViewMode> getAllowedViewModes() {
        return allowedViewModes;
    }

    /**
     * @param allowedViewModes {@see #allowedViewModes}
     */
    public void setAllowedViewModes(EnumSet<ViewMode> allowedViewModes) {
        // Two-way containment treats sets with the same members as unchanged. A null on either
        // side throws.
        if (!this.allowedViewModes.containsAll(allowedViewModes)
                || !allowedViewModes.containsAll(this.allowedViewModes)) {
            dataChanged = true;
        }
        // The caller's set is stored without copying, so later changes to it affect this instance.
        this.allowedViewModes = allowedViewModes;
    }

    /**
     * @return {@see #defaultViewMode}
     */
    public ViewMode getDefaultViewMode() {
        return defaultViewMode;
    }

    /**
     * @param defaultViewMode {@see #defaultViewMode}
     */
    public void setDefaultViewMode(ViewMode defaultViewMode) {
        if (this.defaultViewMode != defaultViewMode) {
            dataChanged = true;
        }
        this.defaultViewMode = defaultViewMode;
    }

    /**
     * @return {@see #backgroundColor}
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * @param backgroundColor {@see #backgroundColor}
     */
    public void setBackgroundColor(int backgroundColor) {
        if (this.backgroundColor != backgroundColor) {
            dataChanged = true;
        }
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets defaultRotation
     *
     * @return {@see #defaultRotation}
     */
    public double getDefaultRotation() {
        return defaultRotation;
    }

    /**
     * sets defaultRotation
     *
     * @param defaultRotation {@see #defaultRotation}
     */
    public void setDefaultRotation(double defaultRotation) {
        if (this.defaultRotation != defaultRotation) {
            dataChanged = true;
        }
        this.defaultRotation = defaultRotation;
    }

    /**
     * @return {@see defaultSelectedOoiCategory}
     */
    public PoiCategory getDefaultSelectedOoiCategory() {
        return defaultSelectedOoiCategory;
    }

    /**
     * @param defaultSelectedOoiCategory {@see defaultSelectedOoiCategory}
     * @return the previous category
     */
    public PoiCategory setDefaultSelectedOoiCategory(PoiCategory defaultSelectedOoiCategory) {
        PoiCategory ooiCat = getDefaultSelectedOoiCategory();
        // If no oldValue exists or oldValue and newValue are not the same set dataChanged to true
        // If two entries same values they are logically equal and should not get immediately save
        if (ooiCat == null || !ooiCat.equals(defaultSelectedOoiCategory)) {
            dataChanged = true;
        }
        this.defaultSelectedOoiCategory = defaultSelectedOoiCategory;
        return ooiCat;
    }

    /**
     * @return {@see #topologyRootCategory}
     */
    public PoiCategory getTopologyRootCategory() {
        return topologyRootCategory;
    }

    /**
     * @param topologyRootCategory {@see #topologyRootCategory}
     *
     * @return the old value (even if it is not assigned yet to this instance)
     */
    public PoiCategory setTopologyRootCategory(PoiCategory topologyRootCategory) {
        PoiCategory topoRootCat = getTopologyRootCategory();
        // If no oldValue exists or oldValue and newValue are not the same set dataChanged to true
        // If two entries same values they are logically equal and should not get immediately save
        if (topoRootCat == null || !topoRootCat.equals(topologyRootCategory)) {
            dataChanged = true;
        }
        this.topologyRootCategory = topologyRootCategory;
        return topoRootCat;
    }

    /**
     * @return {@see #ooiRootCategory}
     */
    public PoiCategory getOoiRootCategory() {
        return ooiRootCategory;
    }

    /**
     * @param ooiRootCategory {@see #ooiRootCategory}
     * @return the old value (even if it is not assigned yet to this instance)
     */
    public PoiCategory setOoiRootCategory(PoiCategory ooiRootCategory) {
        PoiCategory ooiRootCat = getOoiRootCategory();
        // If no oldValue exists or oldValue and newValue are not the same set dataChanged to true
        // If two entries same values they are logically equal and should not get immediately save
        if (ooiRootCat == null || !ooiRootCat.equals(ooiRootCategory)) {
            dataChanged = true;
        }
        this.ooiRootCategory = ooiRootCategory;
        return ooiRootCat;
    }

    @Override
    public final boolean save() throws SQLException {
        // Already-saved, unchanged instances skip all checks and the database write. Note that
        // dataChanged is never reset here.
        final boolean nothingChanged = (!dataChanged && id != null);

        if (nothingChanged) {
            return true;
        }

        // checks if the home screen setting is correct
        boolean hasError = !assertCorrectHomeScreenSetting(true);

        if (getDefaultSelectedOoiCategory() == null) {
            log.error("save failed: no default category set.");
            hasError = true;
        }

        // getLocation() can return null for a new instance, which is treated as an unsaved location.
        if (getLocation() == null || getLocation().getId() == null) {
            log.error("the Location instance has not been saved yet.");
            hasError = true;
        }

        // error occurred
        if (hasError) {
            return false;
        }

        SaveStatement saveStmt = new SaveStatement(this);

        saveStmt.set(Column.NAME, name);
        saveStmt.set(Column.LOCATION_ID, getLocation());
        saveStmt.set(Column.TOPOLOGY_ROOT_CATEGORY_ID, getTopologyRootCategory());
        saveStmt.set(Column.OOI_ROOT_CATEGORY_ID, getOoiRootCategory());
        // type and defaultViewMode must be non-null, or a NullPointerException is thrown here.
        saveStmt.set(Column.TYPE, type.dbVal);
        saveStmt.set(Column.HOME_SCREEN, isHomeScreen);
        saveStmt.set(Column.ZOOM_ALLOWED, isZoomAllowed);
        saveStmt.set(Column.SCROLL_ALLOWED, isScrollAllowed);
        // An empty allowed set is stored as the SPLIT mask (1) rather than making encode throw.
        saveStmt.set(Column.ALLOWED_VIEW_MODES, encodeOrDefault(allowedViewModes));
        saveStmt.set(Column.DEFAULT_VIEW_MODE, defaultViewMode.bitMask);
        saveStmt.set(Column.BACKGROUND_COLOR, backgroundColor);
        saveStmt.set(Column.DEFAULT_SELECTED_OOI_CATEGORY_ID, getDefaultSelectedOoiCategory());
        saveStmt.set(Column.DEFAULT_ROTATION, defaultRotation);

        // LOCATION_ID is passed to SaveStatement.execute along with the values set above.
        final Integer newId = saveStmt.execute(Column.LOCATION_ID);

        // if is it a new instance - so not already saved in database
        if (id == null) {
            // save new id
            id = newId;

            // get new instance to instance cache
            instanceCache.put(newId, this);
        }

        return true;
    }

    /**
     * Checks if there is only one possible home screen
     */
    private boolean assertCorrectHomeScreenSetting(boolean logErrors) {
        List<ScreenProperties> allScreens = ScreenProperties.getInstances();
        List<ScreenProperties> homeScreens = new ArrayList<ScreenProperties>();

        /**
         * collect all screens that are home screens - more than one is an error,
         * none is an error unless this instance is the home screen
         */
        for (ScreenProperties scr : allScreens) {
            if (scr.isHomeScreen()) {
                homeScreens.add(scr);
            }
        }

        boolean hasError = false;
        String errorMsg = null;
        if (homeScreens.size() > 1) {
            errorMsg = "multiple home screens are not allowed!";
            hasError = true;
        } else if (homeScreens.isEmpty() && !isHomeScreen) {
            errorMsg = "no home screen exists";
            hasError = true;
        }

        if (hasError && logErrors) {
            log.error(errorMsg);
        }

        return !hasError;
    }

    /**
     * if the supplied EnumSet has an amount of 0 elements
     * the default value is returned
     */
    private static int encodeOrDefault(EnumSet<ViewMode> allowedViewModes) {
        final int defaultMask = DEFAULT_VIEW_MODE.bitMask;
        return allowedViewModes.size() > 0 ? ViewMode.encode(allowedViewModes) : defaultMask;
    }

    /**
     * deletes the instance on database
     *
     * @return true if the method was executed with success or if this instance
     * already
     * was deleted, false if there was any database problem or a home screen
     * could not be deleted because other screens exist
     */
    @Override
    public boolean delete() throws SQLException {
        // if its a new instance
        if (id == null) {
            return true;
        }
        // A non-home screen may always be deleted.
        boolean result = !isHomeScreen;

        if (isHomeScreen) {
            // the home screen is only deleted if it is the only screen instance
            List<ScreenProperties> screenProps = ScreenProperties.getInstances();
            // A home screen may only be deleted when it is the only screen left. The identity
            // comparison relies on the cache returning the same object.
            result = screenProps.isEmpty() ||
                    screenProps.size() == 1 && screenProps.get(0) == this;
        }

        if (result) {
            //delete all assigned actions
            boolean childrenDeleted = ElementAction.deleteAll(ElementAction.getInstances(this), true);
            result = DeleteStatement.delete(this) && childrenDeleted;
            // remove this instance from the instance cache
            instanceCache.remove(id);
            id = null;
            topologyRootCategory = null;
            ooiRootCategory = null;
            defaultSelectedOoiCategory = null;
        }

        return result;
    }

    /**
     * Screen kinds; dbVal is the integer stored in the type column.
     */
    public enum Type {

        GEO(0),
        DESIGN(1),
        CHECKLIST(2);
        private final int dbVal;

        private Type(int dbVal) {
            this.dbVal = dbVal;
        }

        /**
         * get the corresponding enum constant
         *
         * @param key the database key
         * @return the corresponding enum constant
         */
        public static Type fromKey(int key) {
            for (Type t : values()) {
                if (t.dbVal == key) {
                    return t;
                }
            }
            // Unknown stored keys fail instead of falling back to a default.
            throw new IllegalArgumentException("unknown database key: " + key);
        }
    }

    /**
     * Defines how the content of the screen is displayed.
     */
    public static enum ViewMode {

        /**
         * split view of list and image
         */
        SPLIT(1),
        /**
         * list view
         */
        LIST(2),
        /**
         * image view
         */
        FULL_IMAGE(4);

        /**
         * the mask (with a length of 32 bit) to store in the database. The set
         * ViewMode is composed of least significant bits and a logical OR is used
         * to add items to the set.
         *
         */
        private final int bitMask;

        private ViewMode(int bitMaskValue) {
            this.bitMask = bitMaskValue;
        }

        /**
         * converts a given integer value to a set of ViewModes
         *
         * @param value an integer with at least one bit set
         * @return an EnumSet containing the corresponding ViewModes
         */
        public static EnumSet<ViewMode> decode(int value) {
            EnumSet<ViewMode> set = EnumSet.noneOf(ViewMode.class);

            for (ViewMode viewMode : values()) {
                // with logical and we know if the bitMask is included in value
                if ((viewMode.bitMask & value) != 0) {
                    set.add(viewMode);
                }
            }
            return set;
        }

        /**
         * converts a given Set with at least a content of at least one element to
         * a bitmask
         *
         * @param set a Set with at least one enum constant
         * @return an integer with at least one bit set
         */
        public static int encode(EnumSet<ViewMode> set) {
            if (set.isEmpty()) {
                throw new IllegalStateException("empty set of ViewMode cannot be encoded");
            }

            int encoded = 0;
            for (ViewMode viewMode : set) {
                // with logical or adds bitmask on field encoded
                encoded |= viewMode.bitMask;
            }
            return encoded;
        }

        /**
         * get the corresponding enum constant
         *
         * @param key the key (see {@see #toKey})
         * @return the corresponding enum constant
         */
        public static ViewMode fromKey(int key) {
            for (ViewMode t : values()) {
                // Only single-mode masks match; a combined value such as 3 throws.
                if (key == t.bitMask) {
                    return t;
                }
            }
            throw new IllegalArgumentException("unknown ViewMode key: " + key);
        }

        /**
         * used to query the database
         *
         * @param instance the corresponding enum constant
         * @return the key
         */
        public static int toKey(ViewMode instance) {
            return instance.bitMask;
        }
    }

    /**
     * The constant names and order define the table's columns. ITEM_REF columns store the id of
     * the item in the referenced table.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        NAME(at.ixdavan.bauinf.db.util.Column.Type.VARCHAR, null),
        LOCATION_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, Location.TABLE_DEF),
        TOPOLOGY_ROOT_CATEGORY_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, PoiCategory.TABLE_DEF),
        OOI_ROOT_CATEGORY_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, PoiCategory.TABLE_DEF),
        DEFAULT_SELECTED_OOI_CATEGORY_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, PoiCategory.TABLE_DEF),
        TYPE(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        HOME_SCREEN(at.ixdavan.bauinf.db.util.Column.Type.BOOLEAN, null),
        ZOOM_ALLOWED(at.ixdavan.bauinf.db.util.Column.Type.BOOLEAN, null),
        SCROLL_ALLOWED(at.ixdavan.bauinf.db.util.Column.Type.BOOLEAN, null),
        ALLOWED_VIEW_MODES(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        DEFAULT_VIEW_MODE(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        BACKGROUND_COLOR(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        DEFAULT_ROTATION(at.ixdavan.bauinf.db.util.Column.Type.DOUBLE, null);
        private final at.ixdavan.bauinf.db.util.Column.Type type;
        private final TableDefinition referenceTarget;

        private Column(at.ixdavan.bauinf.db.util.Column.Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public at.ixdavan.bauinf.db.util.Column.Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
