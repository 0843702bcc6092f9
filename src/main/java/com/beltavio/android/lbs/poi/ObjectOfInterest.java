/*
 * Wraps a database category, its POI record and its single screen element as one tree node used
 * for lists, maps, checklists, forms and user-created entries. Nodes for database categories come
 * from getInstance and a static map, so each category yields one node; parents are resolved the
 * same way, and children are built on first request. Flags, colors, icons, centers and
 * descriptions are computed on first use and cached, with null or a sentinel meaning not computed
 * yet. Each node also owns a data store folder holding label, description, icon, user flag,
 * checklist state, notes and forms, kept in step with the database.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.UserList;
import at.ixdavan.bauinf.db.UserListEntry;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.PoiFileSet;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.SpecialTagParser;
import com.beltavio.form.Form;
import com.beltavio.form.FormBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Identity is by reference: equals compares with == and hashCode is the Object default, and the
 * category cache keeps one instance per category, so code may compare nodes with == or with a
 * collection's contains. Many getters are lazy and unsynchronized; the two semaphores guard only
 * the child list and the ancestor list.
 */
public class ObjectOfInterest {

    /**
     * Strategy handed to OoiComparator when children are sorted; NONE skips sorting entirely, as
     * does any list with fewer than two children.
     */
    public static enum Sorting {
        ALPHABETICALLY, RANK, NONE
    }

    /**
     * Checklist state is stored as the ordinal in a file name inside the State folder, so the
     * order of the constants is part of the stored format, and reordering them would change what
     * existing files mean. UNCHECKABLE is given to elements whose parent is not a checklist
     * parent.
     */
    public static enum CheckedState {
        UNCHECKED, CHECKED, UNKNOWN, UNCHECKABLE;

        /**
         * 
         * @return a list containing all possible states with value and ordinal
         */
        public static String getStatesInfo() {
            // Builds one line per constant, made of the name and then the ordinal through
            // toString, giving "UNCHECKED = 0" up to "UNCHECKABLE = 3". setCheckedState writes
            // this text into a new state file so the folder explains its own file names.
            String infoText = "";

            CheckedState[] states = CheckedState.values();
            for (CheckedState state : states) {
                infoText += state.name() + " = " + state.toString() + "\n";
            }

            return infoText;
        }

        /**
         * Saves the ordinal as {@link String}
         */
        @Override
        public String toString() {
            // Returning the ordinal instead of the name is what lets getCheckedState parse the
            // state file name with Integer.parseInt; CHECKED, for example, becomes "1".
            return "" + this.ordinal();
        }

        /**
         * 
         * @param ordinal
         *          of {@link CheckedState}
         * @return {@link CheckedState} with given ordinal.
         *          {@link CheckedState#UNKNOWN}, if ordinal does not exist as
         *          {@link CheckedState}
         */
        public static CheckedState getInstance(int ordinal) {
            // Starts from UNKNOWN so that an ordinal outside 0 to 3, such as 7 or -1, falls back
            // to it instead of throwing, as indexing values() directly would.
            CheckedState result = UNKNOWN;
            
            CheckedState[] states = CheckedState.values();
            for (CheckedState state : states) {
                if(state.ordinal() == ordinal) {
                    result = state;
                    break;
                }
            }
            
            return result;
        }
    }

    private static final boolean ADJUST_BRIGHTNESS_OF_COLOR = false;

    /**
     * Sentinel held in poiColor until getColor runs; the first getColor call replaces it with
     * DEFAULT_OI_COLOR or with a color from the database.
     */
    private static final int COLOR_NOT_PARSED_YET = 0;

    public static final int DEFAULT_OI_COLOR = Color.WHITE;

    /**
     * Local date and time with a literal T between them and no zone; getCurrentHtmlNotices uses it
     * to parse the start and end of each notice.
     */
    private static final String LOCAL_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss";

    private static final int POI_COLOR_ALPHA_VALUE = 255 << 24;

    private static final double POI_COLOR_BRIGHTNESS = 0.9;

    private static final String POI_DATA_STORE_ANSWERS_FOLDER_NAME = "Answers";

    public static final String POI_DATA_STORE_ANSWER_TEXT_FILE_NAME = "answer_text";

    private static final String POI_DATA_STORE_DESCRIPTION_FILE_NAME = "description";

    private static final String POI_DATA_STORE_FORMS_FOLDER_NAME = "Forms";

    /**
     * Folder nested inside Forms that holds empty marker files named after deleted form folders,
     * until setPoiFormInstanceIdDeletedOnline removes them one by one.
     */
    private static final String POI_DATA_STORE_FORMS_TO_BE_DELETED_ONLINE_FOLDER_NAME = "ToBeDeletedOnline";

    private static final String POI_DATA_STORE_ICON_FILE_NAME = "icon";

    private static final String POI_DATA_STORE_IMPORT_FOLDER_NAME = "Import";

    /**
     * Name of the flag file whose presence marks a data store folder as belonging to a user entry;
     * the import and isPoiStoreConflict both test only for its existence, not its content.
     */
    private static final String POI_DATA_STORE_IS_USER_POI_FLAG_FILE_NAME = "is_user_poi";

    private static final String POI_DATA_STORE_LABEL_FILE_NAME = "label";

    private static final String POI_DATA_STORE_NOTES_FOLDER_NAME = "Notes";

    private static final String POI_DATA_STORE_STATE_FOLDER_NAME = "State";

    private static final boolean TESTING_FORM_DEMO_DATA = false;

    private static final boolean TESTING_NOTICE_DEMO_DATA = false;

    /**
     * Shared by every instance and used only by getCurrentHtmlNotices.
     */
    private static final SimpleDateFormat LOCAL_DATE_FORMAT = new SimpleDateFormat(
            LOCAL_DATE_FORMAT_STRING);

    private static final String TAG = ObjectOfInterest.class.getSimpleName();
    
    /**
     * Default list icon size in pixels. The seven-argument constructor replaces both values with
     * 100 dips on a background thread once the backend is initialized, and because the fields are
     * static the change applies to every node from then on.
     */
    public static int LIST_POI_ICON_WIDTH = 128;
    
    public static int LIST_POI_ICON_HEIGHT = 128;

    /**
     * Holds every node built from a database category, keyed by that category. Entries stay until
     * reset clears the map, which is what makes getInstance return the same node for the same
     * category.
     */
    private static Map<PoiCategory, ObjectOfInterest> categoryCacheMap = new HashMap<PoiCategory, ObjectOfInterest>();

    /**
     * @param category
     *            used to get ObjectOfInterest instance
     * @return the instance of ObjectOfInterest mapped by the pc or a new
     *         instance if no instance was mapped yet
     *         <br>if given PoiCategory is null, null is returned
     */
    public static ObjectOfInterest getInstance(PoiCategory category) {
        // A null category finds no entry, since the constructor never stores a null key, and the
        // null check keeps it from being constructed. Any other miss builds a new node, whose
        // constructor registers itself in this map.
        ObjectOfInterest result = categoryCacheMap.get(category);
        
        if(category != null && result == null) {
            result = new ObjectOfInterest(category);
        }
        
        return result;
    }
    
    /**
     * @param categories
     * @return list of instances for given categories
     * @see #getInstance(PoiCategory)
     */
    public static List<ObjectOfInterest> getInstances(List<PoiCategory> categories) {
        // Categories for which getInstance returns null, that is null entries, are dropped, so the
        // result can be shorter than the input list.
        List<ObjectOfInterest> result = new ArrayList<>();
        
        for (PoiCategory cat : categories) {
            ObjectOfInterest instance = ObjectOfInterest.getInstance(cat);
            
            if(instance != null) {
                result.add(instance);
            }
        }
        
        return result;
    }

    /**
     * Both texts come from the same string resource, loaded when the class loads.
     * getHtmlDescription returns NO_HTML_DESCRIPTION as a sentinel, and callers test for it with
     * equals.
     */
    public static final String NO_HTML_DESCRIPTION = AndroidTaskProvider
            .getString(R.string.no_description_available);

    public static final String NO_HTML_NOTICE = AndroidTaskProvider
            .getString(R.string.no_description_available);

    /**
     * Scratch bounds of the location or child currently handled in calculateCenterPositions; they
     * are reset for each one, so they only mean something inside that method.
     */
    private double areaMaxAltitude, areaMinAltitude, areaMaxLongitude,
            areaMinLongitude, areaMaxLatitude, areaMinLatitude;
    private LabelledImage backgroundPoiImage;
    private Coordinate oiBoundLowerLeft;
    private Coordinate oiBoundUpperRight;
    private List<AdditionalInfo> tags;
    private List<AppInfos> externalLinkApps;
    private List<UrlInfos> externalLinkWebUrls;
    /**
     * Built by checkedChildrenStateChanged on the first child state change of a checklist parent.
     * It maps each state to the children currently in it and feeds getCheckedStateChildrenCount.
     */
    private Map<CheckedState, Set<ObjectOfInterest>> checkedChildrenStateMap;

    /**
     * Guards creation and mutation of children and selectedChild; getChildren, addChild,
     * removeChild, createChildren, setSelectedChild and getSelectedChild all lock it.
     */
    private final Object childSemaphore = new Object();

    /**
     * Result of parsing only the head of the HTML description in the category constructor's
     * background task. It stays null until that task finishes, and always for nodes built from a
     * label, so the floor-change and deadline getters return their defaults then.
     */
    private SpecialTagParser currentPoiCommandTags;

    private final PoiCategory categoryData;
    
    private List<ObjectOfInterest> children;

    private Sorting childSortStrategy;
    /**
     * -1 means unknown for label-built nodes. The category constructor sets it from the raw child
     * categories, while the built child list can hold fewer after filtering, until addChild,
     * removeChild or setOverrideChildren set it from a list size.
     */
    private int childrenCount = -1;
    private String childrenCountString;
    private Date lastHtmlNoticeCheckDate;
    private String description;
    private String label;

    private boolean hasChildren = false;
    private ObjectOfInterest selectedChild = null;
    /**
     * Parent resolved from the database category at construction; overrideParent, when set, takes
     * precedence in getParent.
     */
    private final ObjectOfInterest parent;

    private final Object ancestorSemaphore = new Object();
    /**
     * Cached chain from the root down to the direct parent; setupNewOverrideParent sets it back to
     * null so it is rebuilt after a reparent.
     */
    private List<ObjectOfInterest> ancestors;
    private ObjectOfInterest overrideParent;

    private final POI poiInfo;
    private final ScreenElement screenElement;
    private final Screen screen;
    
    /**
     * Locations built from the screen element's placements, skipping those for which
     * LocationOfInterest.getInstance returns null. oiLocationsSet mirrors the list for
     * constant-time lookups in hasLocation.
     */
    private final List<LocationOfInterest> oiLocations;
    private List<LocationOfInterest> oiLocationsAreaSorted;
    private final Set<LocationOfInterest> oiLocationsSet;
    /**
     * Bounds over all positions of this node, accumulated by updatePoiBounds across every
     * location, or every child center, in calculateCenterPositions.
     */
    private double oiMaxAltitude, oiMinAltitude, oiMaxLongitude, oiMinLongitude,
            oiMaxLatitude, oiMinLatitude;
    
    private Coordinate oiMainCenterPosition;
    private Vector2D oiMainCenterPointLocal;
    private List<Coordinate> oiCenterPositions;
    private List<Vector2D> oiCenterPointsLocal;
    private List<AndroidPolygon2D> oiPolygonsLocalXy;
    
    private int poiColor;

    /**
     * Cached icon together with the width and height it was loaded for; getIcon reuses it only
     * when the requested size matches both.
     */
    private Bitmap overrideIcon;

    private int requiredOverrideIconWidth;
    private int requiredOverrideIconHeight;

    /**
     * These boxed flags, isFavorite aside, are lazy: null means not computed yet, and the getter
     * fills the field on its first call from additional infos, the screen element or the parent.
     * Nothing resets them afterwards, so they reflect the data at the first query.
     */
    private Boolean isChecklistPoi;
    private Boolean isChecklistPoiParent;
    private Boolean isAlwaysVisible;
    private Boolean isIconFillsArea;
    private Boolean isHideTextOnMap;
    private Boolean isHideIconOnMap;
    private Boolean isFavorite;
    private Boolean isBottomStructure;
    private Boolean isTopStructure;
    private Boolean isInfrastructure;

    private Boolean isDeadlineCategory;
    private ObjectOfInterest deadlineChildPoi;
    private Boolean isProduct;
    private Boolean isSpecialOffer;

    private Calendar poiDeadline;

    private Boolean isUserPoi;
    private Boolean isUserPoiParent;

    private Boolean hasPosition;
    private Boolean hasBorderColor;

    private String htmlDescription;

    private String textFromHtmlDescriptionString;

    private Spanned textFromHtmlDescriptionSpanned;

    private List<PoiQuestion> questions;
    private List<FileStore> dbPoiFormTemplates;
    private List<PoiForm> poiFormInstances;
    private List<String> currentHtmlNotices;
    /**
     * Path computed once from the database id, the parent's category id and the own category id; a
     * later change of parent does not move it.
     */
    private File poiDataStoreFolder = null;
    private String quantityString = null;
    private String priceString = null;
    private String oldPriceString = null;
    private String pricePerQuantityString = null;
    
    /**
     * UUID of the database this node belongs to, copied from the parent or, for roots, fetched
     * from the backend. It is the first folder level below the data store root.
     */
    private UUID dbId = null;
    
    private CheckedState checkedState;

    /**
     * @param categoryData
     */
    private ObjectOfInterest(PoiCategory categoryData) {
        // Builds a node from a database category and must be reached only through getInstance,
        // which keeps one node per category. The category needs at least one screen element on its
        // own screen, or an AssertionError is thrown.
        checkedChildrenStateMap = null;
        childrenCountString = null;
        children = null;
        hasChildren = false;
        selectedChild = null;
        hasPosition = null;
        htmlDescription = null;
        textFromHtmlDescriptionSpanned = null;
        textFromHtmlDescriptionString = null;
        currentHtmlNotices = null;
        lastHtmlNoticeCheckDate = null;
        tags = null;
        isProduct = null;
        isUserPoiParent = null;
        isUserPoi = null;
        isChecklistPoiParent = null;
        isChecklistPoi = null;
        checkedState = null;
        isInfrastructure = null;
        isBottomStructure = null;
        isTopStructure = null;
        isAlwaysVisible = null;
        isSpecialOffer = null;
        hasBorderColor = null;
        isHideIconOnMap = null;
        isHideTextOnMap = null;
        isIconFillsArea = null;
        isFavorite = null;
        isDeadlineCategory = null;
        deadlineChildPoi = null;
        poiDeadline = null;
        questions = null;
        dbPoiFormTemplates = null;
        poiFormInstances = null;
        backgroundPoiImage = null;
        poiColor = COLOR_NOT_PARSED_YET;
        overrideIcon = null;

        requiredOverrideIconWidth = 0;
        requiredOverrideIconHeight = 0;
        oiLocations = new ArrayList<LocationOfInterest>();
        oiLocationsAreaSorted = null;
        oiPolygonsLocalXy = null;
        oiCenterPositions = null;
        oiMainCenterPosition = null;
        oiCenterPointsLocal = null;
        oiMainCenterPointLocal = null;
        oiBoundLowerLeft = null;
        oiBoundUpperRight = null;

        this.categoryData = categoryData;

        // Looks up the screen elements that place this category on its own screen; exactly one is
        // expected.
        List<ScreenElement> screenElements = ScreenElement.getInstances(null,
                this.categoryData.getScreen(), this.categoryData);

        String errorMessage;

        // More than one element is reported to the log and to the user but tolerated, and the
        // first is used. None at all is fatal, because screenElement, screen and poiInfo all
        // derive from it.
        if (screenElements.size() != 1) {
            errorMessage = "Data malformed! PoiCategory "
                    + this.categoryData.getLabel() + " (ID"
                    + this.categoryData.getId()
                    + ") should have exactly one screen element on screen "
                    + this.categoryData.getScreen().getName() + " , but has "
                    + screenElements.size();
            Log.d(TAG, errorMessage);

            AndroidTaskProvider.informUserLong(errorMessage);

            if (screenElements.size() < 1) {
                throw new AssertionError(errorMessage);
            }
        }

        this.screenElement = screenElements.get(0);
        this.screen = Screen.getInstance(screenElement.getScreen());
        this.poiInfo = screenElement.getPoi();

        // Registered before the parent lookup below, which builds ancestor nodes recursively
        // through getInstance; any later getInstance call for this category returns this node.
        categoryCacheMap.put(categoryData, this);

        childSortStrategy = Sorting.RANK;
        childrenCount = this.categoryData.getChildren().size();
        childrenCountString = Integer.toString(childrenCount);
        hasChildren = childrenCount > 0;
        label = this.categoryData.getLabel();
        description = this.categoryData.getDescription();

        // Recursion through getInstance builds or fetches the parent chain up to a category whose
        // parent is null.
        parent = ObjectOfInterest.getInstance(this.categoryData.getParent());
        overrideParent = null;
        
        // Children inherit the parent's database id, so the whole tree resolves data store paths
        // under one database folder; only roots ask the backend.
        if(parent != null) {
            dbId = parent.dbId;
        } else {
            dbId = BELTAVIOBackend.getCurrentDbUuid(null);
        }

        List<ElementPlacement> placements = screenElement.getPlacements();

        for (ElementPlacement _placement : placements) {
            LocationOfInterest loi = LocationOfInterest
                    .getInstance(_placement);
            if (loi != null) {
                oiLocations.add(loi);
            }
        }
        oiLocationsSet = new HashSet<LocationOfInterest>(oiLocations);
        
        // Head parsing and data store synchronization run on a pool thread, so construction does
        // not wait for them; readers of currentPoiCommandTags or the data store can see the state
        // from before this task has run.
        AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {

            @Override
            public void run() {
                SpecialTagParser parser = new SpecialTagParser();

                String _htmlDescription = getHtmlDescription();
                // Only the part up to and including the closing head tag is parsed, closed again
                // with a closing html tag, so the tag handler records command tags without
                // rendering the body. The sentinel, or a description without a head, leaves
                // currentPoiCommandTags null.
                int headEnd = _htmlDescription.indexOf("</head>");

                // load some parts of the html only! (head) so that only the
                // commands are known, but not the whole text
                if (!_htmlDescription.equals(NO_HTML_DESCRIPTION)
                        && headEnd >= 0) {
                    _htmlDescription = _htmlDescription.substring(0,
                            headEnd + "</head>".length()) + "</html>";
                    Html.fromHtml(_htmlDescription, null, parser);
                    currentPoiCommandTags = parser;
                }
                // Runs after the head parsing, so user entries and checklist states are written
                // out once each time a node is created.
                synchronizeDbPoiState();
            }
        });
    }

    /**
     * to create a new element
     * @param label
     *          of new element (cannot be null)
     * @param description
     *          of new element (can be null)
     * @param overrideParent
     * @param screen 
     *          containing the element (can be null)
     */
    public ObjectOfInterest(String label, String description, ObjectOfInterest overrideParent, Screen screen) {
        // Builds a node with no database record: a new PoiCategory is made from label and
        // description, while screenElement and poiInfo stay null, so every getter that reads them
        // falls back to defaults such as false, empty lists or no icon.
        currentPoiCommandTags = null;
        childrenCount = -1;
        childrenCountString = "";
        hasChildren = false;
        hasPosition = null;
        htmlDescription = null;
        textFromHtmlDescriptionSpanned = null;
        textFromHtmlDescriptionString = null;
        currentHtmlNotices = null;
        lastHtmlNoticeCheckDate = null;
        tags = null;
        externalLinkApps = null;
        externalLinkWebUrls = null;
        isProduct = null;
        isUserPoiParent = null;
        isUserPoi = null;
        isChecklistPoiParent = null;
        isChecklistPoi = null;
        checkedChildrenStateMap = null;
        checkedState = null;
        isInfrastructure = null;
        isBottomStructure = null;
        isTopStructure = null;
        isAlwaysVisible = null;
        isSpecialOffer = null;
        hasBorderColor = null;
        isHideIconOnMap = null;
        isHideTextOnMap = null;
        isIconFillsArea = null;
        isFavorite = null;
        isDeadlineCategory = null;
        deadlineChildPoi = null;
        poiDeadline = null;
        questions = null;
        dbPoiFormTemplates = null;
        poiFormInstances = null;
        backgroundPoiImage = null;
        poiColor = COLOR_NOT_PARSED_YET;
        overrideIcon = null;
        requiredOverrideIconWidth = 0;
        requiredOverrideIconHeight = 0;
        oiLocations = new ArrayList<LocationOfInterest>();
        oiLocationsAreaSorted = null;
        oiPolygonsLocalXy = null;
        oiCenterPositions = null;
        oiMainCenterPosition = null;
        oiCenterPointsLocal = null;
        oiMainCenterPointLocal = null;
        oiBoundLowerLeft = null;
        oiBoundUpperRight = null;

        this.label = label;
        this.description = description;

        categoryData = new PoiCategory(label, description);

        screenElement = null;
        poiInfo = null;
        this.screen = screen;

        oiLocationsSet = new HashSet<LocationOfInterest>(oiLocations);
        childSortStrategy = Sorting.RANK;
        
        // A node with an override parent is placed at the local origin mapped to global
        // coordinates, so its center getters have a position without calculating one. Only a
        // parentless node with a screen asks the backend for a database id; one with neither keeps
        // dbId null.
        if(overrideParent != null) {
            this.overrideParent = overrideParent;
            oiMainCenterPointLocal = new Vector2D();
            oiMainCenterPosition = CompCtrl.getMapping().toGlobal(oiMainCenterPointLocal);
        } else if(screen != null) {
            dbId = BELTAVIOBackend.getCurrentDbUuid(null);
        }

        // The final parent is the same as overrideParent, so getParent returns that node whichever
        // field it reads.
        parent = overrideParent;
    }
    
    /**
     * to create a new rootElement as parent for some other elements
     * 
     * @param label
     *            of new ObjectOfInterest to create
     * @param description
     *            of new ObjectOfInterest to create
     * @param overrideParent
     *            of new ObjectOfInterest to create
     * @param children
     *            of new ObjectOfInterest to create
     * @param reparentChildren
     *            flag if children ObjectsOfInterest should be re-parented to
     *            new ObjectOfInterest
     * @param childSortingStrategy
     *            new Sorting of children
     * @param screen
     *          for new element
     */
    public ObjectOfInterest(String label, String description,
            ObjectOfInterest overrideParent, List<ObjectOfInterest> children,
            boolean reparentChildren, Sorting childSortingStrategy, Screen screen) {
        this(label, description, overrideParent, screen);

        // Runs on its own thread because waitForInitializationFinished blocks; constructing the
        // node does not wait for the new icon size.
        Thread createListIconDimensions = new Thread(new Runnable() {
            
            @Override
            public void run() {
                BELTAVIOBackend.waitForInitializationFinished();
                
                LIST_POI_ICON_WIDTH = AndroidTaskProvider.dipsToPixels(100);
                LIST_POI_ICON_HEIGHT = LIST_POI_ICON_WIDTH;    
            }
        });
        // Daemon, so the wait for backend initialization cannot keep the process alive.
        createListIconDimensions.setDaemon(true);
        createListIconDimensions.start();
        
        
        this.childSortStrategy = childSortingStrategy;
        // A null list leaves children unbuilt, so the first getChildren call builds them from the
        // category instead.
        setOverrideChildren(children, reparentChildren, childSortingStrategy);

    }

    /**
     * to create a new element without parent and children
     * 
     * @param label
     *            of new ObjectOfInterest to create
     * @param description
     *            of new ObjectOfInterest to create
     * @param screen
     *            for new element
     */
    public ObjectOfInterest(String label, String description, Screen screen) {
        this(label, description, null, null, false, Sorting.RANK, screen);
    }
    
    /**
     * writes label, description, icon and user poi flag of a user poi to its
     * {@link #getPoiDataStoreFolder() data store} and synchronizes the checked
     * state of checklist pois
     */
    synchronized public void synchronizeDbPoiState() {
        // Synchronized on this node. User entries get their flag, icon, label and description
        // files rewritten from the current values, so the folder matches the database after each
        // construction.
        if (isUserEditable()) {
            Log.d(TAG, "POI-DATASTORE User Poi " + getLabel() + " (ID "
                    + getDbCategory().getId()
                    + ") found in db. Synchronising data store");

            AndroidTaskProvider
                    .writeTextDataToFile("true",
                            getPoiDataStoreIsUserPoiFlagFile());

            File destinationIconFile = getPoiDataStoreIconFile();

            AndroidTaskProvider.writeImageDataToFile(getIcon(),
                    destinationIconFile);

            File labelFile = getPoiDataStoreLabelFile();

            AndroidTaskProvider.writeTextDataToFile(getLabel(), labelFile);

            File descriptionFile = getPoiDataStoreDescriptionFile();

            AndroidTaskProvider.writeTextDataToFile(getDescription(),
                    descriptionFile);
        }

        // Checklist entries only need getCheckedState: it reads the State folder, creates an
        // UNCHECKED file when none exists, and informs the parent of the state.
        if (isChecklistPoi()) {

            Log.d(TAG, "POI-DATASTORE Checklist Poi found " + label + " (ID "
                    + getDbCategory().getId() + "). Synchronising state.");
            getCheckedState();
        }
    }

    /**
     * @return <code>true</code> if this element has a parent, is not
     *         {@link #isUserEditable() user editable}, but its data store
     *         holds a user poi flag file
     */
    synchronized public boolean isPoiStoreConflict() {
        // A conflict means the folder still says user entry while the database record lacks the
        // APP_USER_POI info; root nodes are never reported.
        boolean result = false;

        if (getParent() != null && !isUserEditable()) {
            result = getPoiDataStoreIsUserPoiFlagFile().exists();
        }

        return result;
    }

    /**
     * @return original {@link PoiCategory} that the {@link ObjectOfInterest} is
     *         based on
     */
    public PoiCategory getDbCategory() {
        return categoryData;
    }

    /**
     * @return original database info {@link POI}
     */
    public POI getDbPoi() {
        return poiInfo;
    }

    /**
     * @return original {@link Screen} containing this element
     */
    public Screen getScreen() {
        return screen;
    }

    /**
     * @param poiLabel
     *            of user poi to add
     * @param poiDescription
     *            of user poi to add
     * @param poiIcon
     *            of user poi to add (can be null)
     * @param writeDataStore
     *            if <code>true</code> new poi will be added to data store of
     *            data base
     * @return <code>null</code> if this ObjectOfInterest is not a valid parent
     *         for user poi instances!
     *         <br>new {@link ObjectOfInterest}
     */
    public ObjectOfInterest addUserOoi(String poiLabel, String poiDescription,
            Bitmap poiIcon, boolean writeDataStore) {
        ObjectOfInterest newOoi = null;

        // Only parents carrying the APP_USER_POI_PARENT info accept new entries; any other node
        // returns null without touching the database.
        if (isUserOoiParent()) {

            Log.d(TAG, "Creating UserPoi " + poiLabel + ", "
                    + poiDescription);

            boolean writeSuccessful = false;
            PoiCategory dbCategory = getDbCategory();
            POI userPoi = new POI(poiLabel, poiDescription);
            ScreenProperties screenProps = screen.getProperties();
            PoiCategory userPoiChild = new PoiCategory(poiLabel,
                    poiDescription);

            // The new category is ranked after all its siblings: sibling ranks 3 and 7 give 8, and
            // no siblings gives 1 because the search starts at 0.
            int highestRank = 0;
            for (PoiCategory cat : dbCategory.getChildren()) {
                int rank = cat.getOrderRank();
                if (rank > highestRank) {
                    highestRank = rank;
                }
            }
            userPoiChild.setOrderRank(highestRank + 1);

            // Attaching the child category before saving means a later rebuild of the child list
            // from the database also includes it.
            dbCategory.addChild(userPoiChild);
            
            userPoi.setOoiCategory(userPoiChild, screenProps);
            // The APP_USER_POI info is what isUserEditable checks, which makes the new entry
            // editable and deletable.
            userPoi.addAdditionalInfo(new AdditionalInfo("ok",
                    AddInfoFunction.Type.APP_USER_POI.getInstance()));
            if (poiIcon != null) {
                setIcon(userPoi, poiIcon);
            }

            // Success needs the POI save, its screen element save and the commit all to return
            // true; &= still runs every step. An SQLException keeps it false, and then no node is
            // created and null is returned.
            try {
                writeSuccessful = userPoi.save();
                writeSuccessful &= 
                        userPoi.getScreenElement(screenProps, true).save(
                            true);
                writeSuccessful &= CadmsDB.getInstance().commit();
            } catch (SQLException e) {
                Log.e(TAG, "could not save user POI: " + userPoi, e);
            }

            if (writeSuccessful) {
                // getInstance constructs the node for the saved category, running the
                // constructor's checks and background task, before the node is appended to this
                // node's children.
                newOoi = ObjectOfInterest.getInstance(userPoiChild);
                addChild(newOoi);

                // The import passes false here because it moves the old folder into place
                // afterwards and then synchronizes it.
                if (writeDataStore) {
                    Log.d(TAG, "POI-DATASTORE Creating UserPoi datastore for "
                            + poiLabel + ", " + poiDescription);

                    AndroidTaskProvider.writeTextDataToFile("true",
                            newOoi.getPoiDataStoreIsUserPoiFlagFile());

                    File destinationIconFile = newOoi
                            .getPoiDataStoreIconFile();

                    AndroidTaskProvider.writeImageDataToFile(
                            newOoi.getIcon(), destinationIconFile);

                    File labelFile = newOoi.getPoiDataStoreLabelFile();

                    AndroidTaskProvider.writeTextDataToFile(
                            newOoi.getLabel(), labelFile);

                    File descriptionFile = newOoi
                            .getPoiDataStoreDescriptionFile();

                    AndroidTaskProvider.writeTextDataToFile(
                            newOoi.getDescription(), descriptionFile);
                }                
                
            }

        } else {
            // Logs the element label, as getDbPoi may be null for elements built without a
            // database entry.
            Log.d(TAG, "Cannot create UserPoi " + poiLabel + ", "
                    + poiDescription + " in not-user-poi-parent category "
                    + getLabel());
        }

        return newOoi;
    }

    /**
     * @return <code>true</code> if commit and all deletions were successful or
     *         if at least the {@link POI} itself was deleted
     */
    public boolean deleteOoi() {
        boolean wasSuccessful = false;

        // Only user-editable entries can be deleted; any other node returns false and nothing
        // changes.
        if (isUserEditable()) {
            File poiDataStore = getPoiDataStoreFolder();
            try {
                // The entry is first removed from every user list that references its screen
                // element, and each list is saved on its own.
                List<UserListEntry> entries = UserListEntry
                        .getInstance(screenElement);

                for (UserListEntry entry : entries) {
                    Log.i(TAG,
                            "Deleting POI from userlist "
                                    + entry.getList().getLabel());

                    UserList list = entry.getList();
                    list.removeEntry(screenElement);

                    list.save();
                }
                
                POI deleteAbleDbPoi = getDbPoi();
                
                boolean dbPoiDeleted = deleteAbleDbPoi.delete();
                String logTag = TAG;
                String deletionSuccessfulInfo = "Deleting POI " + deleteAbleDbPoi.getLabel()
                        + (dbPoiDeleted ? "" : " not") + " successful!";
                Log.i(logTag, deletionSuccessfulInfo);
                
                wasSuccessful = dbPoiDeleted;

                PoiCategory deleteAbleDbCategory = getDbCategory();

                List<ScreenElement> scrElList = ScreenElement.getInstances(null, deleteAbleDbCategory.getScreen(), deleteAbleDbCategory);
                
                for (ScreenElement scrEl : scrElList) {
                    wasSuccessful &= scrEl.delete();                    
                }
                
                logTag = TAG;
                deletionSuccessfulInfo = "Deleting ScreenElement for " + deleteAbleDbCategory.getLabel()
                        + (wasSuccessful ? "" : " not") + " successful!";
                
                Log.i(logTag, deletionSuccessfulInfo);
                
                // categoryDeleted takes the combined result of the screen element deletions and
                // the category deletion, not the category deletion alone, so its log line reflects
                // both.
                boolean categoryDeleted = wasSuccessful &= deleteAbleDbCategory.delete();
                
                deletionSuccessfulInfo = "Deleting DbCategory " + deleteAbleDbCategory.getLabel()
                        + (categoryDeleted ? "" : " not") + " successful!";
                
                Log.i(logTag, deletionSuccessfulInfo);
                
                boolean commitSuccessful = CadmsDB.getInstance().commit();
                
                // The result is true when the commit and every deletion succeeded, or when at
                // least the POI row was deleted; a failed category delete, for example, still
                // counts as success if the POI went.
                wasSuccessful = commitSuccessful & wasSuccessful || dbPoiDeleted; 

                // On success the node leaves its parent's child list, which also moves the
                // parent's selection, and its data store folder is removed recursively.
                if (wasSuccessful) {
                    ObjectOfInterest parent = getParent();
                    parent.removeChild(this);

                    logTag = TAG;
                    String ooiDeletedInfo = "POI-DATASTORE Deleting Datastore for poi "
                            + deleteAbleDbCategory.getLabel() + "(ID " + deleteAbleDbCategory.getId() + ")";
                    Log.i(logTag, ooiDeletedInfo);
                    deleteDirectoryLocally(poiDataStore);
                }
            } catch (SQLException e) {
                wasSuccessful = false;
                e.printStackTrace();
            }
        }

        return wasSuccessful;
    }

    /**
     * the marked for deletion online folder will then be checked to sync with
     * online db
     * 
     * @param dir
     *            or file to delete
     */
    private void deleteDirectoryLocallyAndOnline(File dir) {
        // An empty marker file named after the folder is created in ToBeDeletedOnline before the
        // folder is removed, and getPoiFormInstanceIdsToDeleteOnline later lists these names. A
        // missing folder produces no marker.
        if ( dir != null && dir.exists()) {
            File subFolder = new File(getPoiDataStoreFormsToBeDeletedOnlineFolder(), dir.getName());
            // mkdirs creates Forms and ToBeDeletedOnline when needed; if the marker cannot be
            // created the error is only printed and the local delete still runs.
            subFolder.getParentFile().mkdirs();
            try {
                subFolder.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            deleteDirectoryLocally(dir);
        }
    }

    private void deleteDirectoryLocally(File dir) {
        // Depth-first removal: files are deleted, subfolders recursed into, and the folder itself
        // deleted last, since File.delete only removes empty directories. A plain file passed in
        // is deleted directly, and the results of the individual deletes are not checked.
        if (dir != null && dir.exists()) {
            
            if (dir.isDirectory()) {
                for (File item : dir.listFiles()) {

                    if (item.isFile()) {
                        // delete file
                        item.delete();
                    } else if (item.isDirectory()) {
                        deleteDirectoryLocally(item);
                    }
                }
            }

            // delete directory
            dir.delete();
        }
    }

    /**
     * @param label to set
     * @param writeDataStore
     *            if <code>true</code> label will be updated to data store
     * @param saveToDatabase
     *            if <code>true</code> changes are saved to the database
     * 
     * @see #saveOoiToDatabase()
     */
    public void setOoiLabel(String label, boolean writeDataStore, boolean saveToDatabase) {
        // The label goes to the POI record, the category and the cached field; the folder and the
        // database are only updated when the flags ask for it, so with both false the change lives
        // in memory only.
        if (isUserEditable()) {
            Log.d(TAG, "Changing label of UserPoi " + label);
            getDbPoi().setLabel(label);
            getDbCategory().setLabel(label);

            this.label = label;
            
            if (writeDataStore) {
                AndroidTaskProvider.writeTextDataToFile(label, getPoiDataStoreLabelFile());
            }
            
            if(saveToDatabase) {
                saveOoiToDatabase();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }

    /**
     * @param description
     *            to set
     * @param writeDataStore
     *            if <code>true</code> description will be updated to data store
     * @param saveToDatabase
     *            if <code>true</code> changes are saved to the database
     * @see #saveOoiToDatabase()
     */
    public void setOoiDescription(String description, boolean writeDataStore, boolean saveToDatabase) {
        // Same pattern as setOoiLabel, applied to the description of POI record, category and
        // cached field.
        if (isUserEditable()) {
            Log.d(TAG, "Changing description of UserPoi " + description);
            getDbPoi().setDescription(description);
            getDbCategory().setDescription(description);

            this.description = description;
            
            if (writeDataStore) {
                AndroidTaskProvider.writeTextDataToFile(description, getPoiDataStoreDescriptionFile());
            }
            
            if(saveToDatabase) {
                saveOoiToDatabase();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }

    /**
     * @param icon
     *            to set
     * @param writeDataStore
     *            if <code>true</code> icon will be updated to data store
     * @param saveToDatabase
     *            if <code>true</code> changes are saved to the database
     * @see #saveOoiToDatabase()
     */
    public void setOoiIcon(Bitmap icon, boolean writeDataStore, boolean saveToDatabase) {
        // setIcon rescales the bitmap and replaces the POI's symbol files; the data store then
        // receives the icon that getIcon loads back from the POI, not the bitmap passed in.
        if (isUserEditable()) {
            Log.d(TAG, "Setting icon of user poi " + getLabel());
            
            setIcon(getDbPoi(), icon);
            
            if (writeDataStore) {
                File destinationIconFile = getPoiDataStoreIconFile();
                
                AndroidTaskProvider.writeImageDataToFile(getIcon(),
                        destinationIconFile);
            }
            
            if(saveToDatabase) {
                saveOoiToDatabase();
            }
        } else {
            Log.d(TAG, "Cannot modify non-user-poi poi " + getLabel());
        }
    }
    
    /**
     * synchronizes this {@link POI}, {@link PoiCategory}, {@link ScreenElement} with the database
     * @return <code>true</code> if synchronization was successful
     */
    public boolean saveOoiToDatabase() {
        // Saves the POI, its screen element on this node's screen and the category, then commits.
        // Because &= does not short-circuit, later saves still run after a failed one, and an
        // SQLException leaves the result false.
        boolean wasSuccessful = false;
            
        try {
            POI poi = getDbPoi();
            wasSuccessful = poi.save();
            wasSuccessful &= poi.getScreenElement(getScreen().getProperties(), true).save(true);
            wasSuccessful &= getDbCategory().save();
            wasSuccessful &= CadmsDB.getInstance().commit();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        if (!wasSuccessful) {
            Log.e(TAG, "Error: Could not save modification of poi " + getLabel() + " to database!");
        }
        
        return wasSuccessful;
    }

    /**
     * Clearing the cached icon first makes the next getIcon load the new symbol from the POI
     * instead of returning the old bitmap.
     */
    private void setIcon(POI poi, Bitmap icon) {
        // update overrideIcon
        setOverrideIcon(null);
        
        // Scales to LIST_POI_ICON_HEIGHT while keeping the aspect ratio: with height 128, a
        // 200×100 bitmap gives scale 0.5 and width 256, and a 100×200 one gives scale 2 and width
        // 64.
        float scaleFactor = (float) icon.getHeight() / icon.getWidth();
        int newWidth, newHeight;

        newWidth = (int) (LIST_POI_ICON_HEIGHT / scaleFactor);
        newHeight = LIST_POI_ICON_HEIGHT;

        Bitmap bmp = Bitmap.createScaledBitmap(icon, newWidth, newHeight, false);

        // Creates a byte array with the image data
        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
        // Encoded as PNG and stored in a new FileStore labelled after the POI with an _icon
        // suffix, then attached as a SYMBOL file.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, imageData);

        byte[] iconData = imageData.toByteArray();

        FileStore fileStore = new FileStore(poi.getLabel() + "_icon", iconData,
                MimeType.TYPE.imagePNG);
        PoiFile poiFile = new PoiFile(poi, fileStore,
                FileFunction.TYPE.SYMBOL);

        PoiFileSet poiFiles = poi.getFileSet();

        // Existing SYMBOL files are dropped first, so getIconPoiFile, which takes the first
        // symbol, finds the new one.
        for (PoiFile file : poiFiles.get(FileFunction.TYPE.SYMBOL
                .getInstance())) {
            poiFiles.remove(file);
        }

        poiFiles.add(poiFile);
    }
    
    /**
     * Root for one database's files: the app data store path with the database UUID as a
     * subfolder.
     */
    private String getCurrentDbDataStorePath() {
        String dbIdString = dbId != null ? dbId.toString() : ""; 
        
        return AndroidTaskProvider.getDataStorePath() + File.separator + dbIdString;
    }

    /**
     * Nests the node under its parent's category id when it has a parent: parent id 7 and own id
     * 12 give a path ending in 7 then 12, and a root with id 7 ends in 7. Only one parent level is
     * used, so a grandchild's folder is not below its parent's own folder.
     */
    private String getPoiDataStorePath() {
        return getCurrentDbDataStorePath() + File.separator
                + (getParent() != null ? getParent().getDbCategory().getId() + File.separator : "") 
                + getDbCategory().getId();
    }

    private File getPoiDataStoreFolder() {
        // Computed once and reused, so every data store file of the node resolves against the same
        // folder.
        if (poiDataStoreFolder == null) {
            poiDataStoreFolder = new File(getPoiDataStorePath());
        }

        return poiDataStoreFolder;
    }

    private File getPoiDataStoreLabelFile() {
        return getPoiDataStoreLabelFile(getPoiDataStoreFolder());
    }

    /**
     * The overloads that take a folder let the import read files from a folder that is not yet
     * this node's own; a null folder falls back to the node's folder.
     */
    private File getPoiDataStoreLabelFile(File POIDataStoreFolder) {
        if (POIDataStoreFolder == null) {
            POIDataStoreFolder = getPoiDataStoreFolder();
        }

        return new File(POIDataStoreFolder, POI_DATA_STORE_LABEL_FILE_NAME);
    }

    private File getPoiDataStoreDescriptionFile() {
        return getPoiDataStoreDescriptionFile(getPoiDataStoreFolder());
    }

    private File getPoiDataStoreDescriptionFile(File POIDataStoreFolder) {
        if (POIDataStoreFolder == null) {
            POIDataStoreFolder = getPoiDataStoreFolder();
        }

        return new File(POIDataStoreFolder,
                POI_DATA_STORE_DESCRIPTION_FILE_NAME);
    }

    private File getPoiDataStoreIconFile() {
        return getPoiDataStoreIconFile(getPoiDataStoreFolder());
    }

    private File getPoiDataStoreIconFile(File POIDataStoreFolder) {
        if (POIDataStoreFolder == null) {
            POIDataStoreFolder = getPoiDataStoreFolder();
        }

        return new File(POIDataStoreFolder, POI_DATA_STORE_ICON_FILE_NAME);
    }

    public File getPoiDataStoreNotesFolder() {
        return new File(getPoiDataStoreFolder(),
                POI_DATA_STORE_NOTES_FOLDER_NAME);
    }

    public File getPoiDataStoreFormsFolder() {
        return new File(getPoiDataStoreFolder(),
                POI_DATA_STORE_FORMS_FOLDER_NAME);
    }

    public File getPoiDataStoreFormsToBeDeletedOnlineFolder() {
        return new File(getPoiDataStoreFormsFolder(),
                POI_DATA_STORE_FORMS_TO_BE_DELETED_ONLINE_FOLDER_NAME);
    }

    /**
     * Layout is Forms, then account, then template label; an empty label yields only the account
     * folder, and a null or empty account yields null instead of a path, so callers must check.
     */
    public File getPoiDataStoreFormsFolder(String poiAccount,
            String poiFormTemplateDbFileLabel) {
        String formPath = "";
        if (poiAccount != null && !poiAccount.isEmpty()) {
            formPath += File.separator + poiAccount;
        }
        if (poiFormTemplateDbFileLabel != null
                && !poiFormTemplateDbFileLabel.isEmpty()) {
            formPath += File.separator + poiFormTemplateDbFileLabel;
        }

        return poiAccount == null || poiAccount.isEmpty() ? null : new File(getPoiDataStoreFormsFolder() + formPath);
    }

    public File getPoiDataStoreAnswersFolder() {
        return new File(getPoiDataStoreFolder(),
                POI_DATA_STORE_ANSWERS_FOLDER_NAME);
    }

    private File getPoiDataStoreStateFolder() {
        return new File(getPoiDataStoreFolder(),
                POI_DATA_STORE_STATE_FOLDER_NAME);
    }
 
    /**
     * check this file to decide if original POI Data Store folder of element should be restored in db
     * @return
     */
    public File getPoiDataStoreIsUserPoiFlagFile() {
        return new File(getPoiDataStoreFolder(),
                POI_DATA_STORE_IS_USER_POI_FLAG_FILE_NAME);
    }

    /**
     * @return randomly named import folder next to the POI data store folder
     */
    private File getPoiDataStoreImportFolder() {
        // Each call draws a new random number, so two calls return different paths; the folder
        // sits beside the node's own folder, in the same parent folder.
        return new File(getPoiDataStoreFolder().getParent() + File.separator
                + POI_DATA_STORE_IMPORT_FOLDER_NAME + "_" + new Random().nextInt());
    }

    /**
     * @param children
     * @param reparentChildren
     *            for setOverride of children
     * @param newSorting
     *            to set
     * 
     */
    public void setOverrideChildren(List<ObjectOfInterest> children,
            boolean reparentChildren, Sorting newSorting) {

        // A non-null list replaces the children with exactly these nodes and sets the counts from
        // its size. A null list, if children were built, detaches their override parents and drops
        // the list, so the next getChildren rebuilds it from the category.
        if (children != null) {
            childrenCount = children.size();
            childrenCountString = Integer.toString(childrenCount);
            hasChildren = childrenCount > 0;
            createChildren(children, reparentChildren, newSorting);
        } else {
            if (this.children != null) {
                for (ObjectOfInterest oi : getChildren()) {
                    oi.setupNewOverrideParent(null);
                }
                this.children = null;
                hasChildren = false;
                childrenCount = 0;
                childrenCountString = "";
            }
        }

    }

    /**
     * @param child
     *            to add
     */
    public void addChild(ObjectOfInterest child) {
        // Duplicates are ignored by reference, and the list is sorted again with the current
        // strategy so a new entry lands at its rank. getSelectedChild makes the first child the
        // selection when none was valid, for example for the first child added.
        synchronized (childSemaphore) {
            List<ObjectOfInterest> localChildren = getChildren();
            // getChildren builds the list first if needed, so the new child is added to the full
            // list, not to an empty placeholder; a list built just now from the database already
            // holds a child whose category was added there first (as addUserOoi does).
            if (!localChildren.contains(child)) {
                localChildren.add(child);
            }

            hasChildren = !localChildren.isEmpty();

            childrenCount = localChildren.size();

            getSelectedChild();

            sortChildren(children, childSortStrategy);
        }
    }

    /**
     * @param ooi
     *            to remove as child
     *            <br> will set other element as selected child (first is fallback)
     */
    public void removeChild(ObjectOfInterest ooi) {
        synchronized (childSemaphore) {
            // The replacement selection is chosen before removal, while positions are still valid:
            // the following sibling, else the preceding one, whether or not the removed child was
            // selected. Removing the only child leaves neither, and getSelectedChild then sets the
            // selection to null.
            ObjectOfInterest nextChild = getNextChildPoi(ooi);

            if (nextChild == null) {
                nextChild = getPreviousChildPoi(ooi);
            }
            
            // The child also leaves every checklist state set, so getCheckedStateChildrenCount no
            // longer counts it.
            if(checkedChildrenStateMap != null) {
                for(Set<ObjectOfInterest> set : checkedChildrenStateMap.values()) {
                    set.remove(ooi);
                }
            }

            List<ObjectOfInterest> localChildren = getChildren();
            localChildren.remove(ooi);

            hasChildren = !localChildren.isEmpty();

            childrenCount = localChildren.size();

            if (nextChild != null) {
                setSelectedChild(nextChild);
            }

            getSelectedChild();
        }
    }

    /**
     * creates children
     */
    private void createChildren() {
        createChildren(null, false, childSortStrategy);
    }

    /**
     * creates children or overrides existing children
     * 
     * @param overrideChildren
     * @param reparentChildren
     * @param newSortStrategy
     */
    private void createChildren(List<ObjectOfInterest> overrideChildren,
            boolean reparentChildren, Sorting newSortStrategy) {
        // run only once & synchronized to avoid multiple containers for
        // children
        synchronized (childSemaphore) {
            // The new list is assigned to children before it is filled, so the import below, which
            // reaches addChild through addUserOoi, gets this list from getChildren instead of
            // starting another build.
            children = new ArrayList<ObjectOfInterest>();

            if (overrideChildren != null) {
                children.addAll(overrideChildren);
            } else {
                for (PoiCategory cat : categoryData.getChildren()) {
                    // filter for those poi elements with a position (to not show
                    // other categories!) which were uploaded during parse
                    // process
                    if (cat != null
                            && (ScreenElement.getInstances(null,
                                    cat.getScreen(), cat).size() > 0)) {
                        ObjectOfInterest child = ObjectOfInterest
                                .getInstance(cat);
                        // getInstance returns the cached node, so this check only guards against a
                        // category listed twice.
                        if(!children.contains(child)) {
                            children.add(child);
                        }
                    } 
                }
                // import remaining user poi from data store which are not in
                // category tree structure, but in data store
                importRemainingUserPoiChildrenFromDataStore();             
            }

            // Reparenting sets each child's override parent to this node and clears its ancestor
            // cache, so getParent and getAncestors follow this tree from now on.
            if (reparentChildren) {
                for (ObjectOfInterest child : children) {
                    child.setupNewOverrideParent(this);
                }
            }

            // After sorting, the first child becomes the selection; an empty list clears it.
            if (!children.isEmpty()) {
                sortChildren(children, newSortStrategy);
                selectedChild = children.get(0);
            } else {
                selectedChild = null;
            }
        }
    }
    
    /**
     * ancestors is cleared under ancestorSemaphore because getAncestors builds it under the same
     * lock.
     */
    private void setupNewOverrideParent(ObjectOfInterest overrideParent) {
        this.overrideParent = overrideParent;
        synchronized (ancestorSemaphore) {
            ancestors = null;
        }
    }

    /**
     * tries to import user poi in database. Checks if db id is already in database already
     * <br>moves poi data store folder to corresponding position
     */
    synchronized private void importRemainingUserPoiChildrenFromDataStore() {
        // Scans the subfolders of this node's data store folder, where child nodes keep theirs,
        // and imports those carrying the user flag file but lacking a user-editable category with
        // the same id. It runs inside createChildren, so the nested addChild calls take
        // childSemaphore again on the same thread, which Java locks allow. A missing folder makes
        // listFiles return null and nothing happens.
        File[] dirs = getPoiDataStoreFolder().listFiles();

        if (dirs != null) {
            Arrays.sort(dirs, new DataStoreComparator());

            for (int i = 0; i < dirs.length; i++) {
                File dirToCheck = dirs[i];

                if (new File(dirToCheck.getAbsolutePath(),
                        POI_DATA_STORE_IS_USER_POI_FLAG_FILE_NAME).exists()) {
                    // The folder name is the child's category id, as laid out by
                    // getPoiDataStorePath.
                    String dbId = dirToCheck.getName();

                    boolean foundInDb = true, 
                            poiDbEntryAlreadyExists = false, 
                            poiFoundIsNotUserPoiInDb = false,
                            importIntoDb = true,
                            restoreSuccessful = true;
                            
                    Log.d(TAG,
                            "POI-DATASTORE UPOI-IMPORT Found user poi in dataStore. "
                                    + dirToCheck.getName());

                    int id = -1;
                    String categoryLabel = null;

                    // Cases: a category that exists and is user editable is skipped; one that
                    // exists but is not user editable, or does not exist, is imported. If parsing
                    // or lookup throws, the defaults keep importIntoDb true. Checking editability
                    // builds a node for that category through getInstance if none exists.
                    try {
                        id = Integer.parseInt(dbId);

                        PoiCategory poiCat = PoiCategory.getInstance(id);

                        foundInDb = (poiCat != null);
                        poiDbEntryAlreadyExists = foundInDb ? ObjectOfInterest
                                .getInstance(poiCat).isUserEditable() : false;

                        poiFoundIsNotUserPoiInDb = foundInDb
                                && !poiDbEntryAlreadyExists;

                        // only an existing user poi in db is not imported again
                        importIntoDb = !foundInDb || poiFoundIsNotUserPoiInDb;

                        if (poiFoundIsNotUserPoiInDb && foundInDb) {
                            categoryLabel = poiCat.getLabel();
                        }
                    } catch (Exception e) {
                        // ignored: data store entry is imported
                    }
                    
                    String userPoiIdentifying = (categoryLabel != null ? categoryLabel : "") + " ID " + dbId;

                    Log.d(TAG,
                            "POI-DATASTORE UPOI-IMPORT Poi " + userPoiIdentifying
                                    + " was " + (importIntoDb ? "not" : "")
                                    + " found in db.");

                    Log.d(TAG,
                            "POI-DATASTORE UPOI-IMPORT So found user poi " + userPoiIdentifying
                                    + " will "
                                    + (importIntoDb ? "now" : "not")
                                    + " be imported into db.");

                    if (importIntoDb) {
                        // An empty or missing label becomes "Import-POI", a missing description an
                        // empty string, and the icon is read at list icon size; if it comes back
                        // null, addUserOoi simply stores no icon.
                        String label = AndroidTaskProvider
                                .readTextDataFromFile(getPoiDataStoreLabelFile(dirToCheck));
                        if (label == null || label.isEmpty()) {
                            label = "Import-POI";
                        }

                        String description = AndroidTaskProvider
                                .readTextDataFromFile(getPoiDataStoreDescriptionFile(dirToCheck));
                        if (description == null) {
                            description = "";
                        }

                        Bitmap icon = AndroidTaskProvider.readImageDataFromFile(
                                getPoiDataStoreIconFile(dirToCheck), LIST_POI_ICON_WIDTH, LIST_POI_ICON_HEIGHT);

                        // writeDataStore is false because the old folder is moved into place
                        // below. The new entry gets a new category id from the database, which can
                        // differ from the folder's name.
                        ObjectOfInterest importedUserPoi = this.addUserOoi(
                                label, description, icon, false);

                        if (importedUserPoi == null) {
                            restoreSuccessful = false;
                        }

                        int importedUserPoiId = importedUserPoi != null
                                ? importedUserPoi.getDbCategory().getId() : -1;

                        Log.d(TAG,
                                "POI-DATASTORE UPOI-IMPORT Restoring user poi "
                                        + userPoiIdentifying
                                        + " in db with new id "
                                        + importedUserPoiId + " was "
                                        + (restoreSuccessful ? "" : "not")
                                        + " successful.");

                        if (restoreSuccessful) {
                            File poiDataStoreFolder = importedUserPoi.getPoiDataStoreFolder();

                            // If the new id's folder is already taken, that folder is first moved
                            // to the next free numeric name. Example: folder 12 imported as
                            // category 40 while folder 40 exists; names 40 and 41 are tried, 41 is
                            // free, 40 becomes 41, and then 12 becomes 40.
                            if (!poiDataStoreFolder.equals(dirToCheck)) {
                                if (poiDataStoreFolder.exists()) {
                                    Log.d(TAG,
                                            "POI-DATASTORE UPOI-IMPORT Data store for new id "
                                                    + importedUserPoiId
                                                    + " exists. "
                                                    + "Renaming existing to next free id...");
                                    File tempParentDir = poiDataStoreFolder.getParentFile();
                                    boolean folderExistRenameSuccessful = false;
                                    int freeId = importedUserPoiId;

                                    // The loop ends after the first free name whether or not the
                                    // rename succeeded, since the break sits inside the free-name
                                    // branch.
                                    do {
                                        Log.d(TAG,
                                                "POI-DATASTORE UPOI-IMPORT Trying free id "
                                                        + freeId);

                                        File newRenamedExistingDir = new File(
                                                tempParentDir, (freeId++) + "");
                                        if (!newRenamedExistingDir.exists()) {
                                            Log.d(TAG,
                                                    "POI-DATASTORE UPOI-IMPORT Found free id "
                                                            + newRenamedExistingDir.getName()
                                                            + ". Renaming existing datastore to it...");
                                            int existingDirIndex = -1;
                                            for (int k = 0; k < dirs.length; k++) {
                                                if (poiDataStoreFolder.getName().equals(dirs[k].getName())) {
                                                    existingDirIndex = k;
                                                    break;
                                                }
                                            }

                                            folderExistRenameSuccessful = poiDataStoreFolder.renameTo(newRenamedExistingDir);

                                            if (folderExistRenameSuccessful) {
                                                if (existingDirIndex > -1) {
                                                    // update dirs after rename for second rename (second time
                                                    // renaming the same data store
                                                    // dir would otherwise have wrong name!)
                                                    dirs[existingDirIndex] = newRenamedExistingDir;    
                                                }
                                                // update poiDataStoreFolder, because moved!
                                                poiDataStoreFolder = importedUserPoi.getPoiDataStoreFolder();
                                                importedUserPoi.deleteDirectoryLocally(poiDataStoreFolder);
                                            }
                                            break;
                                        }
                                    } while (!folderExistRenameSuccessful);
                                }

                                // Moves the imported folder onto the new id; the outcome is only
                                // logged, and either way synchronizeDbPoiState then writes flag,
                                // icon, label and description into the new id's folder.
                                boolean folderRenameSuccessful = dirToCheck.renameTo(poiDataStoreFolder);

                                Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Restoring user poi dataStore to folder "
                                        + poiDataStoreFolder
                                        + " for imported poi "
                                        + userPoiIdentifying
                                        + " was "
                                        + (folderRenameSuccessful ? ""
                                                : "not") + " successful.");

                                if (!folderRenameSuccessful) {
                                    Log.d(TAG, "POI-DATASTORE UPOI-IMPORT Deleting failed user poi in db");
                                }

                                importedUserPoi.synchronizeDbPoiState();
                            } else {
                                // When the folder already carries the right name, only the
                                // synchronization is needed.
                                importedUserPoi.synchronizeDbPoiState();
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * @return the size of {@link #children}
     */
    public int getChildrenCount() {
        // Returns the stored count without building the children: before the first build it is the
        // raw number of child categories, and -1 for label-built nodes whose children were never
        // set.
        return childrenCount;
    }

    /**
     * @return number of {@link ObjectOfInterest}s in {@link #children} as
     *         {@link String}
     */
    public String getChildrenCountString() {
        return childrenCountString;
    }

    /**
     * @return <code>true</code> if children exist
     */
    public boolean hasChildren() {
        return hasChildren;
    }

    /**
     * @return list of children
     */
    public List<ObjectOfInterest> getChildren() {
        // run only once
        synchronized (childSemaphore) {
            // The check and build run under childSemaphore, so concurrent first callers share one
            // list. The returned list is the live field, not a copy, so addChild and removeChild
            // change what callers hold.
            if (children == null) {
                createChildren();
            }
        }

        return children;
    }

    /**
     * sorts {@link #children}
     * 
     * @param newSortStrategy
     *            sorting strategy
     */
    private void sortChildren(List<ObjectOfInterest> _children,
            Sorting newSortStrategy) {
        // OoiComparator decides the order; NONE and lists with one or no entry are left untouched.
        if (newSortStrategy != Sorting.NONE && _children.size() > 1) {
            OoiComparator comparator = new OoiComparator(newSortStrategy);

            Collections.sort(_children, comparator);
        }
    }

    /**
     * @param ooi
     * 
     * @return child of this element that comes after given child in children
     *         list
     *         <br> <code>null</code> if not found
     */
    public ObjectOfInterest getNextChildPoi(ObjectOfInterest ooi) {
        ObjectOfInterest result = null;
        
        // With children A, B and C this gives B for A, null for C, and null for a node that is not
        // a child.
        int nextIndex = getChildren().indexOf(ooi);

        if (nextIndex >= 0 && (nextIndex < getChildren().size() - 1)) {
            result = getChildren().get(nextIndex + 1);
        }

        return result;
    }

    /**
     * @param ooi
     * 
     * @return child of this element that comes before given child in children
     *         list
     *         <br> <code>null</code> if not found or first child
     */
    public ObjectOfInterest getPreviousChildPoi(ObjectOfInterest ooi) {
        ObjectOfInterest result = null;
        
        // With children A, B and C this gives A for B, and null for A or for a node that is not in
        // the list.
        int prevIndex = getChildren().indexOf(ooi);

        if (prevIndex >= 0 && prevIndex > 0) {
            result = getChildren().get(prevIndex - 1);
        }

        return result;
    }

    /**
     * @return hierarchy level of this element (number of its ancestors)
     */
    public int getHierarchyLevel() {
        // Counts the nodes above this one: a root has level 0 and its child level 1.
        return getAncestors().size();
    }

    /**
     * @return list of {@link ObjectOfInterest} ancestors from top level
     *         container to end element ancestor
     */
    public List<ObjectOfInterest> getAncestors() {
        // Walks getParent upward, so override parents are followed, then reverses the list: for C
        // under B under A the result is A then B. The cache is shared, but callers get a copy they
        // may change.
        synchronized (ancestorSemaphore) {
            if (ancestors == null) {
                ancestors = new ArrayList<ObjectOfInterest>();

                ObjectOfInterest currentParent = this;

                while ((currentParent = currentParent.getParent()) != null) {
                    ancestors.add(currentParent);
                }

                Collections.reverse(ancestors);
            }
        }

        return new ArrayList<ObjectOfInterest>(ancestors);
    }

    /**
     * @param category
     * @return true if at least one location of interest of this element is a
     *         descendant of the given category
     */
    public boolean  isDescendentOf(PoiCategory category) {
        // True as soon as one location is a descendant of the category; a node without locations
        // always returns false.
        boolean result = false;

        for (LocationOfInterest loi : getLocationsOfInterest()) {
            if (result = loi.isDescendantOfCategory(category)) {
                break;
            }
        }

        return result;
    }

    /**
     * @param selected (if true this element will be selected in comparison to sibling elements)
     */
    public void setAsSelectedChild(boolean selected) {
        // Unselecting does not clear the parent's selection but moves it to the parent's first
        // child; root nodes ignore the call.
        ObjectOfInterest parent = getParent();

        if (parent != null) {
            if(selected) {
                parent.setSelectedChild(this);
            } else {
                parent.unselectChild();
            }
        }
    }

    /**
     * sets newSelected element, as selected child of {@link #getChildren()}
     * 
     * @param newSelected
     */
    public void setSelectedChild(ObjectOfInterest newSelected) {
        // Null and nodes outside the child list are ignored. The chosen child's icon is loaded and
        // stored as its override icon, so its later list-size getIcon calls return the cached
        // bitmap.
        synchronized (childSemaphore) {
            if (newSelected != null) {
                if (getChildren().contains(newSelected)) {
                    selectedChild = newSelected;
                    if(selectedChild != null) {
                        selectedChild.setOverrideIcon(selectedChild.getIcon());
                    }
                }
            }
        }
    }

    /**
     * @return selected child of {@link #getChildren()}
     *         <br>maybe null if no children exist
     */
    public ObjectOfInterest getSelectedChild() {
        // Repairs a stale selection: if the selected node is no longer a child, the first child
        // becomes selected, or null when there are no children.
        synchronized (childSemaphore) {
            // run only once & synchronized to avoid multiple containers for
            // children
            if (children == null) {
                createChildren();
            }

            if (!children.contains(selectedChild)) {
                if (children.size() > 0) {
                    selectedChild = children.get(0);
                } else {
                    selectedChild = null;
                }
            }
        }
        return selectedChild;
    }
    
    private void unselectChild() {
        // set selected child to first one
        if(getChildren().size() > 0) {
            setSelectedChild(getChildren().get(0));
        }
    }

    /**
     * @return parent element
     *         <br> <code>null</code> if root element or if no container
     *         above this element exists
     */
    public ObjectOfInterest getParent() {
        // Override parent wins, so reparenting through setOverrideChildren changes what every
        // parent-based getter sees without touching the database parent.
        return overrideParent != null ? overrideParent : parent;
    }

    /**
     * children of used parent element as a list
     * @return
     */
    public List<ObjectOfInterest> getSiblings() {
        // Returns the parent's live child list, not a copy; a root gets a new empty list.
        return getParent() != null ? getParent().getChildren() : new ArrayList<ObjectOfInterest>();
    }

    /**
     * @return label as {@link String}
     */
    public String getLabel() {
        return label;
    }

    /**
     * description as {@link String}
     * 
     * @return
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param poi
     *            to get icon file from
     * @return first matching icon {@link PoiFile} from given database info
     *         {@link POI}
     */
    private PoiFile getIconPoiFile(POI poi) {
        // Takes the first SYMBOL file of the POI, and null when there is none.
        PoiFile icon = null;

        List<PoiFile> symbols = poi.getFileSet().get(
                FileFunction.TYPE.SYMBOL.getInstance());

        if (symbols.size() > 0) {
            icon = symbols.get(0);
        }

        return icon;
    }
    
    /**
     * @return Icon.
     */
    public Bitmap getIcon() {
        // Uses the static list size, so once the dip-based size is set a cache made at the old
        // size no longer matches and is reloaded.
        return getIcon(LIST_POI_ICON_WIDTH, LIST_POI_ICON_HEIGHT);
    }

    /**
     * @return Icon of database info {@link POI}
     *         <br>cached override icon if no icon could be loaded
     */
    public Bitmap getIcon(int width, int height) {
        // The cached icon is returned when its recorded size equals the request. Otherwise the
        // symbol is sampled from the POI at that size, and the cache is replaced only if an icon
        // was already cached, so uncached nodes do not start holding bitmaps here. Without a POI
        // or symbol, or on an exception, the cached icon, possibly of another size or null, is
        // returned.
        Bitmap result = overrideIcon;

        if (overrideIcon == null || requiredOverrideIconWidth != width || requiredOverrideIconHeight != height) {
            try {
                if (poiInfo != null) {
    
                    PoiFile poiIconFile = getIconPoiFile(poiInfo);
    
                    if (poiIconFile != null) {
                        result = AndroidTaskProvider.getSampledBitmap(
                                poiIconFile, width, height);
                        
                        if (overrideIcon != null) {
                            setOverrideIcon(result, width, height);
                            result = overrideIcon;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    public boolean hasCachedPoiIcon() {
        return overrideIcon != null;
    }

    /**
     * @param overrideIcon
     *            to set as icon of element
     */
    public void setOverrideIcon(Bitmap overrideIcon) {
        // A non-null icon is recorded as being at list size; null releases it through freeMemory,
        // which also zeroes the recorded size.
        this.overrideIcon = overrideIcon;
        if(overrideIcon != null) {
            setOverrideIcon(overrideIcon, LIST_POI_ICON_WIDTH, LIST_POI_ICON_HEIGHT);
        } else {
            freeMemory();
        }
    }
    
    public void setOverrideIcon(Bitmap icon, int width, int height) {
        this.overrideIcon = icon;
        requiredOverrideIconWidth = width;
        requiredOverrideIconHeight = height;
    }

    /**
     * @return short click {@link ElementAction} of the screen element
     */
    public ElementAction getShortClickAction() {
        return screenElement != null ? screenElement.getShortClickAction() : null;
    }

    /**
     * @return long click {@link ElementAction} of the screen element
     */
    public ElementAction getLongClickAction() {
        return screenElement != null ? screenElement.getLongClickAction() : null;
    }

    public List<AdditionalInfo> getTags() {
        if (tags == null) {
            // Cached from the first call; TAG infos added to the POI later are not seen.
            tags = getAllAdditionalInfos(AddInfoFunction.Type.TAG);
        }
        return tags;
    }

    /**
     * getColor decides whether a border color exists as a side effect; nodes without a screen
     * element leave the field null and report false.
     */
    public boolean hasBorderColor() {
        if (hasBorderColor == null) {
            getColor();
        }

        return hasBorderColor != null && hasBorderColor;
    }

    /**
     * @param width
     * @param height
     * @return maximal new array of LabelledImage
     */
    public List<LabelledImage> getLabelledImageCollection(int width, int height) {
        
        // Only GIF, JPEG and PNG files from the image collection become LabelledImage objects at
        // the requested size, and a new list is built on each call.
        List<LabelledImage> result = new ArrayList<LabelledImage>();
        
        List<FileStore> images = getFilesCollection(MimeType.TYPE.imageGIF, MimeType.TYPE.imageJPEG, MimeType.TYPE.imagePNG);
        
        for (FileStore image : images) {
            result.add(new LabelledImage(image, width, height));
        }

        return result;    
    }
    
    /**
     * @return true if {@link FileFunction.TYPE#IMAGE_COLLECTION} images are connected to this {@link POI}
     */
    public boolean hasFiles() {
        // Nodes without a POI record report no files.
        return poiInfo != null ? poiInfo.getFileSet().contains(FileFunction.TYPE.IMAGE_COLLECTION.getInstance()) : false;
    }

    /**
     * @param types 
     *          of files to get as {@link FileStore}
     * 
     * @return {@link FileStore} of this element and files of given {@link MimeType.TYPE}
     *          <br>goal: getting multiple file types, e.g. JPEG and PNG together!
     */
    private List<FileStore> getFilesCollection(MimeType.TYPE... types) {
        List<FileStore> result = new ArrayList<FileStore>();
        
        if(poiInfo != null) {
            // Each file is added once, on the first type it matches; entries without a FileStore
            // are skipped.
            for (PoiFile file : poiInfo.getFileSet().get(FileFunction.TYPE.IMAGE_COLLECTION)) {
                FileStore currentFileStore = file.getFile();
                
                if (currentFileStore != null) {
                    MimeType mime = currentFileStore.getMimeType();
                                        
                    for (MimeType.TYPE type : types) {
                        if (mime.isType(type)) {
                            result.add(currentFileStore);    
                            break;
                        }    
                    }                    
                }
            }
        }
        
        return result;
    }

    /**
     * @return new array of {@link LabelledImage}
     */
    public List<LabelledImage> getPoiImageCollection() {
        // Images are requested at half the screen width and half the screen height.
        AndroidTaskProvider.freeMemory(); // free memory to save space for image loading
        return getLabelledImageCollection((int) (AndroidTaskProvider.getScreenWidth() * 0.5f), (int) (AndroidTaskProvider.getScreenHeight() * 0.5f));
    }

    /**
     * @return new array of audio file elements
     */
    public List<FileStore> getPoiAudioFileCollection() {
        AndroidTaskProvider.freeMemory(); // free memory to save space for image loading
        return getFilesCollection(MimeType.TYPE.audioMp3);
    }
    
    /**
     * @return new array of video file elements
     */
    public List<FileStore> getPoiVideoFileCollection() {
        AndroidTaskProvider.freeMemory(); // free memory to save space for image loading
        return getFilesCollection(MimeType.TYPE.videoMPEG);
    }

    /**
     * @return new array of document file elements
     */
    public List<FileStore> getPoiDocumentsFileCollection() {
        AndroidTaskProvider.freeMemory(); // free memory to save space for image loading
        return getFilesCollection(MimeType.TYPE.applicationPDF, MimeType.TYPE.textPLAIN, MimeType.TYPE.textHTML);
    }

    /**
     * @return collection of external links to android apps
     */
    public List<AppInfos> getPoiExternalLinkToAndroidAppCollection() {
        AndroidTaskProvider.freeMemory();

        // Built once and cached, so additional infos added to the POI later are not picked up;
        // each AppInfos takes the info's label and description.
        if (externalLinkApps == null) {
            externalLinkApps = new ArrayList<AppInfos>();
            List<AdditionalInfo> additionalInfos = getExternalLinkToAndroidAppAddInfos();
            if (additionalInfos != null) {
                for (AdditionalInfo info : additionalInfos) {
                    externalLinkApps.add(new AppInfos(info.getLabel(), info
                            .getDescription()));
                }
            }
        }
        return externalLinkApps;
    }

    /**
     * @return collection of external links to web urls
     */
    public List<UrlInfos> getPoiExternalLinkToWebUrlCollection() {
        AndroidTaskProvider.freeMemory();

        // Same caching as the app links, built from URL infos.
        if (externalLinkWebUrls == null) {
            externalLinkWebUrls = new ArrayList<UrlInfos>();
            List<AdditionalInfo> additionalInfos = getExternalLinkToWebAddInfos();
            if (additionalInfos != null) {
                for (AdditionalInfo info : additionalInfos) {
                    externalLinkWebUrls.add(new UrlInfos(info.getLabel(), info
                            .getDescription()));
                }
            }
        }
        return externalLinkWebUrls;
    }

    public UrlInfos getPoiWebShareUrl() {
        UrlInfos urlInfos = null;
        // Only the first SHARE_URL info is used; none gives null.
        List<AdditionalInfo> additionalInfos = getPoiShareWebUrlAddInfos();
        if (additionalInfos != null && additionalInfos.size() > 0) {
            AdditionalInfo info = additionalInfos.get(0);
            urlInfos = new UrlInfos(info.getLabel(), info.getDescription());
        }
        return urlInfos;
    }

    /**
     * @return <code>true</code> for database entry with linked questions
     */
    public boolean hasPoiQuestions() {
        // Also true when question groups exist but none yields a complete question, since the
        // second test counts groups instead of built questions.
        return getPoiQuestions().size() > 0 ? true
                : (poiInfo != null && poiInfo.getQuestionGroups().size() > 0);
    }

    /**
     * @return collection of questions
     */
    public List<PoiQuestion> getPoiQuestions() {
        // Groups whose PoiQuestion reports no complete question are left out; the list is built
        // once.
        if (questions == null) {
            questions = new ArrayList<PoiQuestion>();
            if (poiInfo != null) {
                for (QuestionGroup group : poiInfo.getQuestionGroups().getItems()) {
                    PoiQuestion question = new PoiQuestion(group, this);
                    
                    if(question.containsCompleteQuestion) {
                        questions.add(question);
                    }
                }
            }
        }

        return questions;
    }

    public List<FileStore> getFormTemplateDbFiles() {
        if (dbPoiFormTemplates == null) {
            // Both plain form XML files and email-delivery form XML files count as templates,
            // collected in that order.
            FileFunction.TYPE[] poiFormTemplateFileTypes = {
                    FileFunction.TYPE.FORM_XML,
                    FileFunction.TYPE.FORM_XML_EMAIL_DELIVERY };

            dbPoiFormTemplates = new ArrayList<FileStore>();
            if (poiInfo != null) {
                for (FileFunction.TYPE poiFormTemplateFileType : poiFormTemplateFileTypes) {
                    for (PoiFile file : poiInfo.getFileSet().get(
                            poiFormTemplateFileType.getInstance())) {
                        FileStore fileStore = file.getFile();
                        if (fileStore != null) {
                            dbPoiFormTemplates.add(fileStore);
                        }
                    }
                }
            }
        }

        return dbPoiFormTemplates;
    }

    /**
     * @return form templates for development use (none)
     */
    private List<InputStream> getDevelopmentFormTemplatesXml() {
        return new ArrayList<InputStream>();
    }

    /**
     * @param poiFormTemplateDbFile
     *            template containing form xml
     * @return PoiForm instance from template
     */
    synchronized public PoiForm getPoiFormInstanceFromTemplate(
            FileStore poiFormTemplateDbFile) {

        Form formInstance;
        // Each call parses the template into a fresh form with a random instance id and with
        // creation and modification time set to now, then adds it to the instance list. A template
        // without data, or one that fails to parse, gives null.
        byte[] formData = poiFormTemplateDbFile.getData();
        
        if (formData != null) {
            formInstance = FormBuilder.parseFormXml(new ByteArrayInputStream(formData));

            if (formInstance != null) {
    
                formInstance.setInstanceId(UUID.randomUUID().toString());
                Date creatinDate = Calendar.getInstance().getTime();
                formInstance.setCreated(creatinDate);
                formInstance.setModified(creatinDate);
    
                return addPoiFormInstance(formInstance);
            }
        }
        
        return null;
    }

    public boolean hasPoiFormTemplates() {
        return getFormTemplateDbFiles().size() > 0
                || getDevelopmentFormTemplatesXml().size() > 0;
    }

    public boolean hasPoiFormInstances() {
        return getPoiFormInstances(false).size() > 0;
    }

    public PoiForm addPoiFormInstance(Form poiFormXml) {
        // Loads the instance list from the data store first if needed, then adds the form unless
        // an equal PoiForm is present, keeping the list newest first. The new wrapper is returned
        // even when nothing was added; a null form returns null.
        PoiForm newPoiForm = poiFormXml != null ? new PoiForm(poiFormXml, this) : null;

        if (poiFormXml != null) {
            List<PoiForm> poiFormInstances = getPoiFormInstances(false);
            if (!poiFormInstances.contains(newPoiForm)) {
                poiFormInstances.add(newPoiForm);
                Collections.sort(poiFormInstances, new PoiForm.NewestFirstComparator());
            }
        }

        return newPoiForm;
    }

    public boolean deletePoiFormInstance(PoiForm poiForm) {
        boolean result = false;
        // The sync time is cleared first; the folder is removed and a marker left for online
        // deletion only when the form was in the list.
        if (poiForm != null) {
            // clear sync time, because deleted... sync happens now!
            poiForm.clearSyncTime();
            List<PoiForm> poiFormInstances = getPoiFormInstances(false);
            result = poiFormInstances.remove(poiForm);
            if (result) {
                deleteDirectoryLocallyAndOnline(poiForm
                        .getPoiFormInstanceDataStore());
                Collections
                        .sort(poiFormInstances, new PoiForm.NewestFirstComparator());
            }
        }
        return result;
    }

    /**
     * @param reload
     *            complete list
     * @return list of poi forms from poi data store instances
     */
    public List<PoiForm> getPoiFormInstances(boolean reload) {

        // With reload false the cached list is returned, so forms written elsewhere appear only
        // after a reload. The scan expects Forms, account, template folder and inside it a file
        // named after the template with .xml; ToBeDeletedOnline holds only marker files, so its
        // inner loop finds no folders.
        if (poiFormInstances == null || reload) {
            poiFormInstances = new ArrayList<PoiForm>();
            File poiFormsStore = getPoiDataStoreFormsFolder();
            if (poiFormsStore.exists() && poiFormsStore.isDirectory()) {
                for (File accountFile : poiFormsStore.listFiles()) {
                    if (accountFile.exists() && accountFile.isDirectory()) {
                        accountFile.getName();
                        for (File formTemplateFile : accountFile.listFiles()) {
                            if (formTemplateFile.exists()
                                    && formTemplateFile.isDirectory()) {

                                String formTemplateFileName = formTemplateFile
                                        .getName();
                                File poiFormXmlFile = new File(
                                        formTemplateFile, formTemplateFileName
                                                + ".xml");

                                if (poiFormXmlFile.exists()
                                        && poiFormXmlFile.isFile()) {

                                    Form poiFormInstance = FormBuilder
                                            .parseFormXml(poiFormXmlFile);
                                    if (poiFormInstance != null) {
                                        poiFormInstances.add(new PoiForm(
                                                poiFormInstance, this));
                                    }
                                }
                            }
                        }
                    }
                }

                Collections.sort(poiFormInstances, new PoiForm.NewestFirstComparator());
            }
        }

        return poiFormInstances;
    }

    /**
     * @param poiForm
     *            to reload xml data from file store
     */
    public void reloadPoiFormInstance(PoiForm poiForm) {
        // Replaces the form at its current index with a freshly parsed one; forms not in the list,
        // or whose XML file is gone, stay as they are.
        int poiFormInstanceIndex = getPoiFormInstances(false).indexOf(poiForm);

        if (poiFormInstanceIndex >= 0) {
            File poiFormsStore = getPoiDataStoreFormsFolder();
            if (poiFormsStore.exists() && poiFormsStore.isDirectory()) {
                File poiFormXmlFile = poiForm.getFormXmlFile();
                if (poiFormXmlFile.exists() && poiFormXmlFile.isFile()) {
                    Form poiFormInstance = FormBuilder
                            .parseFormXml(poiFormXmlFile);
                    if (poiFormInstance != null) {
                        poiFormInstances.set(poiFormInstanceIndex, new PoiForm(
                                poiFormInstance, this));
                    }
                }
            }
        }
    }

    public ArrayList<String> getPoiFormInstanceIdsToDeleteOnline() {
        // Each marker file's name is the name of a deleted form folder; the list is empty when the
        // folder does not exist.
        ArrayList<String> formInstanceIdsToDeleteOnline = new ArrayList<String>();
        File deletedFormsOnlineFolder = getPoiDataStoreFormsToBeDeletedOnlineFolder();
        if (deletedFormsOnlineFolder != null && deletedFormsOnlineFolder.isDirectory()) {
            String[] formInstances = deletedFormsOnlineFolder.list();
            for (String formInstanceId : Arrays.asList(formInstances)) {
                formInstanceIdsToDeleteOnline.add(formInstanceId);
            }
        }
        return formInstanceIdsToDeleteOnline;
    }

    /**
     * @param ooiFormInstanceId
     *            to delete from local data store
     */
    public void setPoiFormInstanceIdDeletedOnline(String ooiFormInstanceId) {
        // Removing the marker once the online deletion is done keeps the id from being reported
        // again.
        File deletedFormsOnlineFolder = getPoiDataStoreFormsToBeDeletedOnlineFolder();
        File deletedFormOnline = new File(deletedFormsOnlineFolder,
                ooiFormInstanceId);
        if (deletedFormOnline.exists()) {
            deletedFormOnline.delete();
        }
    }

    public boolean writePoiFormXmlToFile(PoiForm poiForm) {
        return poiForm.saveForm();
    }

    /**
     * @param width
     * @param height
     * @return image loaded from {@link FileStore} data for {@link FileFunction}.large-symbol
     */
    public LabelledImage getBackgroundPoiImage(int width, int height) {
        // Only nodes whose screen element fills the area with the icon load anything, and the
        // image is reloaded when the requested size differs from the cached one. The first PNG
        // among the large symbol files is taken; without one, the previous image, possibly null,
        // is returned.
        if (isIconFillsArea() && (backgroundPoiImage == null || 
                backgroundPoiImage.imageWidth != width || 
                backgroundPoiImage.imageHeight != height)) {
            if (poiInfo != null) {
                // has large images to load for icon fills area
                PoiFileSet files = poiInfo.getFileSet();
                boolean foundPng = false;

                for (PoiFile file : files.get(FileFunction.TYPE.LARGE_SYMBOL
                        .getInstance())) {

                    FileStore f = file.getFile();

                    if (f != null) {
                        foundPng |= f.getMimeType().equals(
                                MimeType.TYPE.imagePNG.getInstance());

                        if (foundPng) {
                            backgroundPoiImage = new LabelledImage(f, width,
                                            height);
                            Log.e(TAG, "Found large image for background image poi "
                                            + getLabel());
                            break;
                        }
                    }
                }
                if (!foundPng) {
                    Log.e(TAG, "Error: IconFillsArea is set but no large image available for poi "
                                + getLabel());
                }
            }
        }

        return backgroundPoiImage;
    }

    /**
     * @return label of current element
     */
    @Override
    public String toString() {
        return label;
    }

    public List<LocationOfInterest> getLocationsOfInterest() {
        return oiLocations;
    }

    public List<LocationOfInterest> getAreaSortedLocationsOfInterest() {
        // A sorted copy made once with LoiAreaComparator; the original list keeps placement order.
        if (oiLocationsAreaSorted == null) {
            oiLocationsAreaSorted = new ArrayList<LocationOfInterest>(
                    getLocationsOfInterest());

            LoiAreaComparator comp = new LoiAreaComparator();
            Collections.sort(oiLocationsAreaSorted, comp);
        }

        return oiLocationsAreaSorted;
    }

    /**
     * @return <code>true</code> if element has defined native or foreign geometry
     */
    public boolean hasPosition() {
        // True once any location has a local polygon; the first answer is cached.
        if (hasPosition == null) {
            hasPosition = false;

            for (LocationOfInterest loi : oiLocations) {
                hasPosition = loi.getAndroidPolygonLocalXy() != null;
                if (hasPosition) {
                    break;
                }
            }
        }

        return hasPosition;
    }

    /**
     * @param category
     * @return list of ObjectOfInterest elements
     */
    public List<LocationOfInterest> getLocationsOfInterestInCategory(
            PoiCategory category) {

        List<LocationOfInterest> result = new ArrayList<LocationOfInterest>();

        for (LocationOfInterest loi : oiLocations) {
            if (loi.isDescendantOfCategory(category)) {
                result.add(loi);
            }
        }

        return result;
    }

    /**
     * made to avoid warning of missing override for equals method
     */
    @Override
    public int hashCode() {
        // Identity hash, consistent with the reference equality in equals.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is reference identity. The category test below only logs an error when two
        // distinct nodes share a category and never changes the result.
        boolean result = o == this;
        
        if(!result && o instanceof ObjectOfInterest) {
            // distinct instances must not share the same category
            PoiCategory oCat = ((ObjectOfInterest) o).categoryData;
            if(oCat != null && oCat.equals(this.categoryData)) Log.e(TAG, "non-equal ObjectOfInterest instance references equal PoiCategory!"); 
        }
        
        return result;
    }

    /**
     * @param loi
     *            to search for
     * @return <code>true</code> if loi belongs to this element
     */
    public boolean hasLocation(LocationOfInterest loi) {
        return oiLocationsSet.contains(loi);
    }

    /**
     * Computes one center per location as the midpoint of the bounding box of its placement
     * positions, plus overall bounds and a main center across all positions. Positions at latitude
     * 10 and 20 and longitude 4 and 6 give a center at 15 and 5. A location counts only if it has
     * a position, seen as its bounds leaving the MAX_VALUE sentinels.
     */
    private List<Coordinate> calculateCenterPositions(List<LocationOfInterest> locationsOfInterest) {
        List<Coordinate> centerAreaPositions = new ArrayList<Coordinate>();
        List<Vector2D> centerAreaPositionsLocal = new ArrayList<Vector2D>();
        
        oiMinLatitude = Double.MAX_VALUE;
        oiMaxLatitude = -Double.MAX_VALUE;

        oiMinLongitude = Double.MAX_VALUE;
        oiMaxLongitude = -Double.MAX_VALUE;

        oiMinAltitude = Double.MAX_VALUE;
        oiMaxAltitude = -Double.MAX_VALUE;

        areaMinLatitude = Double.MAX_VALUE;
        areaMaxLatitude = -Double.MAX_VALUE;

        areaMinLongitude = Double.MAX_VALUE;
        areaMaxLongitude = -Double.MAX_VALUE;

        areaMinAltitude = Double.MAX_VALUE;
        areaMaxAltitude = -Double.MAX_VALUE;

        if (locationsOfInterest.size() > 0) {
            for (LocationOfInterest loi : locationsOfInterest) {
                // for all positions that belong to this loi, get the center position
                areaMinLatitude = Double.MAX_VALUE;
                areaMaxLatitude = -Double.MAX_VALUE;
                                    
                areaMinLongitude = Double.MAX_VALUE;
                areaMaxLongitude = -Double.MAX_VALUE;
                                    
                areaMinAltitude = Double.MAX_VALUE;
                areaMaxAltitude = -Double.MAX_VALUE;
                
                ElementPlacement placement = loi.getPoiPlacement();

            	if(placement != null) {
	                for (AreaPosition position : placement.getPositions()) {
	
	                    double currentLat = position.getLatitude();
	                    double currentLong = position.getLongitude();
	                    double currentAltitude = position.getAltitude();
	                    
	                    // calculate oi bounds
	                    updatePoiBounds(currentLat, currentLong, currentAltitude);
	                    
	                    // calculate area bounds
	                    updateAreaBounds(currentLat, currentLong, currentAltitude);
	                }
                }
                
                if(areaMinLatitude != Double.MAX_VALUE && areaMaxLatitude != -Double.MAX_VALUE &&
                   areaMinLongitude != Double.MAX_VALUE && areaMaxLongitude != -Double.MAX_VALUE &&
                   areaMinAltitude != Double.MAX_VALUE && areaMaxAltitude != -Double.MAX_VALUE) {
                    
                    Coordinate currentAreaCenter = new Coordinate((areaMinLatitude + areaMaxLatitude) / 2.0f, (areaMinLongitude + areaMaxLongitude) / 2.0f, (areaMinAltitude + areaMaxAltitude) / 2.0f);
                    
                    centerAreaPositions.add(currentAreaCenter);
                    centerAreaPositionsLocal.add(CompCtrl.getMapping().toLocal2D(currentAreaCenter));
                }
                
            }
        }
        
        // create center points for database entries which have an underlying category with several loi
        // so they have no position but get one from their oi elements
        if(centerAreaPositions.size() == 0) {
            // Computes and caches every child's centers before any of them is read.
            for (ObjectOfInterest o : getChildren()) {
                o.getLoiCenterPositions().size();
            }
            
            for (ObjectOfInterest o : getChildren()) {
                List<Coordinate> childCenterPositions = o.getLoiCenterPositions();
                
                // for all positions that belong to this loi, get the center position
                areaMinLatitude = Double.MAX_VALUE;
                areaMaxLatitude = -Double.MAX_VALUE;
                                    
                areaMinLongitude = Double.MAX_VALUE;
                areaMaxLongitude = -Double.MAX_VALUE;
                                    
                areaMinAltitude = Double.MAX_VALUE;
                areaMaxAltitude = -Double.MAX_VALUE;
                
                for (Coordinate coordinate : childCenterPositions) {

                    double currentLat = coordinate.getLatitude();
                    double currentLong = coordinate.getLongitude();
                    double currentAltitude = coordinate.getAltitude();
                    
                    // calculate oi bounds
                    updatePoiBounds(currentLat, currentLong, currentAltitude);
                    
                    // calculate area bounds
                    updateAreaBounds(currentLat, currentLong, currentAltitude);
                }
                
                if(areaMinLatitude != Double.MAX_VALUE && areaMaxLatitude != -Double.MAX_VALUE &&
                   areaMinLongitude != Double.MAX_VALUE && areaMaxLongitude != -Double.MAX_VALUE &&
                   areaMinAltitude != Double.MAX_VALUE && areaMaxAltitude != -Double.MAX_VALUE) {

                    Coordinate currentAreaCenter = new Coordinate((areaMinLatitude + areaMaxLatitude) / 2.0f, (areaMinLongitude + areaMaxLongitude) / 2.0f, (areaMinAltitude + areaMaxAltitude) / 2.0f);
                    
                    centerAreaPositions.add(currentAreaCenter);
                    centerAreaPositionsLocal.add(CompCtrl.getMapping().toLocal2D(currentAreaCenter));
                }
            }
        }
        oiCenterPointsLocal = centerAreaPositionsLocal;
        oiCenterPositions = centerAreaPositions;
        
        // Bounds and main center change only when at least one position or child center was seen;
        // otherwise they keep earlier values, null for a fresh node.
        if (oiMinLatitude != Double.MAX_VALUE && oiMaxLatitude != -Double.MAX_VALUE &&
                oiMinLongitude != Double.MAX_VALUE && oiMaxLongitude != -Double.MAX_VALUE &&
                oiMinAltitude != Double.MAX_VALUE && oiMaxAltitude != -Double.MAX_VALUE) {
            
            oiBoundLowerLeft = new Coordinate(oiMinLatitude, oiMinLongitude, oiMinAltitude);
            oiBoundUpperRight = new Coordinate(oiMaxLatitude, oiMaxLongitude, oiMaxAltitude);
            oiMainCenterPosition = new Coordinate((oiMaxLatitude + oiMinLatitude) / 2.0f, (oiMaxLongitude + oiMinLongitude) / 2.0f, (oiMaxAltitude + oiMinAltitude) / 2.0f);
            oiMainCenterPointLocal = CompCtrl.getMapping().toLocal2D(oiMainCenterPosition);
        }
        
        return centerAreaPositions;
    }
    
    private void updateAreaBounds(double currentLat, double currentLong, double currentAltitude) {
        areaMinLatitude = Math.min(areaMinLatitude, currentLat);
        areaMaxLatitude = Math.max(areaMaxLatitude, currentLat);

        areaMinLongitude = Math.min(areaMinLongitude, currentLong);
        areaMaxLongitude = Math.max(areaMaxLongitude, currentLong);

        areaMinAltitude = Math.min(areaMinAltitude, currentAltitude);
        areaMaxAltitude = Math.max(areaMaxAltitude, currentAltitude);
    }

    private void updatePoiBounds(double currentLat, double currentLong, double currentAltitude) {
        oiMinLatitude = Math.min(oiMinLatitude, currentLat);
        oiMaxLatitude = Math.max(oiMaxLatitude, currentLat);

        oiMinLongitude = Math.min(oiMinLongitude, currentLong);
        oiMaxLongitude = Math.max(oiMaxLongitude, currentLong);

        oiMinAltitude = Math.min(oiMinAltitude, currentAltitude);
        oiMaxAltitude = Math.max(oiMaxAltitude, currentAltitude);
    }

    /**
     * @return width in meters based on elements area size | default area size =
     *         default area size 100 if no area geometry given!
     */
    public double getWidthInMeter() {

        // Width is the easting difference of the bound corners: eastings 1000 and 1250 give 250.
        // When no bounds exist after calculating, 100 is returned.
        if(oiBoundLowerLeft == null || oiBoundUpperRight == null) {
            calculateCenterPositions(oiLocations);
        }
       
        return oiBoundLowerLeft == null && oiBoundUpperRight == null ? 100f : Math.abs(oiBoundUpperRight.getEasting() - oiBoundLowerLeft.getEasting());
    }

    public List<Coordinate> getLoiCenterPositions() {
        // A node with no positions and no child centers gets an empty list, which is cached like
        // any other result.
        if(oiCenterPositions == null) {
            oiCenterPositions = calculateCenterPositions(oiLocations);
        }        
        return oiCenterPositions;
    }
    
    public Coordinate getMainCenterPosition() {
        // When no position is ever found the field stays null, so each call calculates again.
        if(oiMainCenterPosition == null) {
            calculateCenterPositions(oiLocations);
        }        
        return oiMainCenterPosition;
    }

    public Vector2D getMainCenterLocalPosition() {        
        if(oiMainCenterPointLocal == null) {
            calculateCenterPositions(oiLocations);
        }
        
        return oiMainCenterPointLocal;
    }

    /**
     * @param info
     *            from POI of type information
     * @return all {@link AdditionalInfo}s of given type of this element
     */
    private List<AdditionalInfo> getAllAdditionalInfos(AddInfoFunction.Type info) {
        return poiInfo != null ? poiInfo.getAdditionalInfos(info) : new ArrayList<AdditionalInfo>();
    }

    /**
     * @param info
     *            from POI of type
     * @return first {@link AdditionalInfo} of given type of this element
     */
    private AdditionalInfo getAdditionalInfo(AddInfoFunction.Type info) {
        AdditionalInfo myInfo = null;

        // Returns the first info of the type, or null for none and for nodes without a POI record.
        List<AdditionalInfo> infos = getAllAdditionalInfos(info);

        if (infos != null && infos.size() > 0) {
            myInfo = infos.get(0);
        }

        return myInfo;
    }

    /**
     * @return html description of this element or
     *         {@link #NO_HTML_DESCRIPTION} if there is none
     */
    public String getHtmlDescription() {
        
        // The first HTML_INFO description, trimmed, becomes the cached value; a missing info,
        // blank text or text that checkEmptyHtmlContent reports as empty yields the
        // NO_HTML_DESCRIPTION sentinel.
        if (htmlDescription == null) {
            htmlDescription = NO_HTML_DESCRIPTION;
            
            AdditionalInfo info = getAdditionalInfo(AddInfoFunction.Type.HTML_INFO);
            
            if( info != null ) { 
                htmlDescription = info.getDescription().trim();

                if (htmlDescription.length() <= 0
                        || AndroidTaskProvider.checkEmptyHtmlContent(htmlDescription)) {
                    htmlDescription = NO_HTML_DESCRIPTION;
                } 
            }
            
        }

        return htmlDescription;
    }
    
    synchronized private Spanned getTextFromHtmlDescriptionSpanned(SpecialTagParser parser) {
        // Keeps only the body, from the opening body tag up to but not including the closing one,
        // or to the end without a closing tag, and renders it with Html.fromHtml. A non-null
        // parser forces a new parse so its tag handler sees the tags; null reuses the cached
        // result. Descriptions without a body leave the result null.
        if (textFromHtmlDescriptionSpanned == null || parser != null) {

            
            String textFromHtmlDescriptionHtml = getHtmlDescription();

            int firstBodyIndex = textFromHtmlDescriptionHtml
                    .indexOf("<body>");
            
            if (!textFromHtmlDescriptionHtml.equals(NO_HTML_DESCRIPTION)
                    && firstBodyIndex >= 0) {
    
                int endIndex = textFromHtmlDescriptionHtml.indexOf("</body>");
                
                if (endIndex < 0) {
                    endIndex = textFromHtmlDescriptionHtml.length();
                }
    
                textFromHtmlDescriptionHtml = textFromHtmlDescriptionHtml.substring(
                        firstBodyIndex, endIndex);
                
                textFromHtmlDescriptionSpanned = Html.fromHtml(
                        textFromHtmlDescriptionHtml, null, parser);
            }
            
        }
        return textFromHtmlDescriptionSpanned;
    }

    synchronized private Spanned getTextFromHtmlDescriptionSpanned() {
        return getTextFromHtmlDescriptionSpanned(null);
    }

    synchronized public String getTextFromHtmlDescriptionString() {
        // Plain text of the rendered body, cached once; null when the description has no body.
        if (textFromHtmlDescriptionString == null) {
            Spanned textFromHtmlDescriptionSpanned = getTextFromHtmlDescriptionSpanned();

            textFromHtmlDescriptionString = textFromHtmlDescriptionSpanned != null ? textFromHtmlDescriptionSpanned
                    .toString() : null;
        }

        return textFromHtmlDescriptionString;
    }

    /**
     * @return all android app package additional information assigned to POI
     */
    private List<AdditionalInfo> getExternalLinkToAndroidAppAddInfos() {
        return poiInfo != null ? poiInfo.getAdditionalInfos(AddInfoFunction.Type.EXTERNAL_ANDROID_APP_PACKAGE_NAME) : new ArrayList<AdditionalInfo>();
    }

    /**
     * @return targets of all webpage additional information assigned to POI
     */
    private List<AdditionalInfo> getExternalLinkToWebAddInfos() {
        return poiInfo != null ? poiInfo.getAdditionalInfos(AddInfoFunction.Type.URL) : new ArrayList<AdditionalInfo>();
    }

    private List<AdditionalInfo> getPoiShareWebUrlAddInfos() {
        // A missing POI gives an empty list.
        return poiInfo != null ? poiInfo.getAdditionalInfos(AddInfoFunction.Type.SHARE_URL) : new ArrayList<AdditionalInfo>();
    }

    /**
     * @return <code>true</code> if an html description is available
     */
    public boolean hasHtmlDescription() {
        return !getHtmlDescription().equals(ObjectOfInterest.NO_HTML_DESCRIPTION);
    }

    /**
     * @return <code>true</code> if this element is a parent for user pois
     */
    public boolean isUserOoiParent() {

        // Flags read from additional infos default to false for nodes without a POI record, such
        // as label-built nodes.
        if (isUserPoiParent == null) {
            this.isUserPoiParent = poiInfo != null ? poiInfo.getAdditionalInfos(
                    AddInfoFunction.Type.APP_USER_POI_PARENT).size() > 0 : false;
        }

        return isUserPoiParent;
    }

    /**
     * @return <code>true</code> if element was added by user as poi.
     *         <br> if false user cannot modify the poi at all
     */
    public boolean isUserEditable() {
        if(isUserPoi == null) {
            this.isUserPoi = poiInfo != null ? poiInfo.getAdditionalInfos(
                    AddInfoFunction.Type.APP_USER_POI).size() > 0 : false;        
        }
        
        return isUserPoi;
    }

    /**
     * @return is infrastructure element
     */
    public boolean isInfrastructure() {
        if(isInfrastructure == null) {
            this.isInfrastructure = poiInfo != null ? poiInfo.getAdditionalInfos(
                    AddInfoFunction.Type.INFRASTRUCTURE).size() > 0 : false;
        }
        return isInfrastructure;
    }

    /**
     * Bottom and top split the STRUCTURE info by isAlwaysVisible, so at most one of the two is
     * true for a node.
     */
    public boolean isStructure() {
        return isBottomStructure() || isTopStructure();
    }

    /**
     * @return <code>true</code> if element is Bottom geometry
     *            <br>used to draw on map before infrastructure element
     */
    public boolean isBottomStructure() {
        if(isBottomStructure == null) {
            this.isBottomStructure = poiInfo != null ? poiInfo.getAdditionalInfos(
                    AddInfoFunction.Type.STRUCTURE).size() > 0 && !isAlwaysVisible() : false;
        }
        return isBottomStructure;
    }

    /**
     * @return <code>true</code> if element is Top geometry
     *            <br>used to draw on map after infrastructure/walkinfrastructure element
     */
    public boolean isTopStructure() {
        if(isTopStructure == null) {
            this.isTopStructure = poiInfo != null ? poiInfo.getAdditionalInfos(
                    AddInfoFunction.Type.STRUCTURE).size() > 0 && isAlwaysVisible() : false;
        }
        return isTopStructure;
    }

    /**
     * @return <code>true</code> if element icon is hidden on map
     */
    public boolean isHideIconOnMap() {
        if(isHideIconOnMap == null) {
            isHideIconOnMap = screenElement != null ? screenElement.getHideIconOnScreen() : false;
        }
        return isHideIconOnMap;
    }

    /**
     * @return <code>true</code> if element text is hidden on map
     */
    public boolean isHideTextOnMap() {
        if(isHideTextOnMap == null) {
            isHideTextOnMap = screenElement != null ? screenElement.getHideTextOnScreen() : false;
        }
        return isHideTextOnMap;
    }

    /**
     * @return <code>true</code> if {@link ScreenElement#getIconFillsArea()} is <b>true</b>
     */
    public boolean isIconFillsArea() {
        if(isIconFillsArea == null) {
            isIconFillsArea = screenElement != null ? screenElement.getIconFillsArea() : false;
        }
        return isIconFillsArea;
    }

    /**
     * @return <code>true</code> if element is marked as special offer
     */
    public boolean isSpecialOffer() {
        if(isSpecialOffer == null) {
            this.isSpecialOffer = poiInfo != null ? poiInfo.getAdditionalInfos(AddInfoFunction.Type.OFFER_LABEL).size() > 0 : false;
        }
        return isSpecialOffer;
    }

    public boolean isAlwaysVisible() {
        if(isAlwaysVisible == null) {
            this.isAlwaysVisible = screenElement != null ? screenElement.isAlwaysVisible() : false;
        }
        return isAlwaysVisible;
    }

    public int getColor() {
        // Border color wins over fill color; with neither, or without a screen element, white is
        // kept. The sentinel is overwritten with white before the lookup, so a lookup that finds
        // nothing is not repeated, while a database color equal to 0 is stored as 0 and looked up
        // again on the next call.
        if(poiColor == COLOR_NOT_PARSED_YET) {
            
            poiColor = DEFAULT_OI_COLOR; // marks as parsed
                                         // even if white color
            Integer colorFromDatabase = null;

            if (screenElement != null) {
                colorFromDatabase = screenElement.getAreaBorderColor();
                hasBorderColor = colorFromDatabase != null;
                
                if(hasBorderColor()) {
                    poiColor = colorFromDatabase;
                } else {
                    colorFromDatabase = screenElement.getAreaFillColor();
                    if (colorFromDatabase != null) {
                        poiColor = colorFromDatabase;
                    }
                }
            }
        }

        return poiColor;
    }

    /**
     * @param isFavorite
     *            information about favorite function
     */
    public void setIsFavorite(boolean isFavorite) {
        // Held only in memory; isFavorite returns null until this is called.
        this.isFavorite = isFavorite;
    }

    /**
     * @return information about favorite function
     */
    public Boolean isFavorite() {
        return isFavorite;
    }

    /**
     * returns the needed relative floors from the floor change command tag
     * 
     * @return '-|+'<numberOfFloorsToChange> expected -> 1 if upstairs
     */
    public Integer getNeededRelativeFloorsToChangeNumber() {
        // 0 when no command tags were parsed, for example before the constructor's background task
        // has finished, or for nodes built from a label.
        Integer result = 0;

        if (currentPoiCommandTags != null) {
            result = currentPoiCommandTags
                    .getNeededRelativeFloorsToChangeNumber();
        }
        return result;
    }

    /**
     * @return <code>true</code> if
     *         {@link SpecialTagParser#isFloorChangeType()} is
     *         <code>true</code>
     */
    public boolean isFloorChangePoi() {
        boolean result = false;

        if (currentPoiCommandTags != null) {
            result = currentPoiCommandTags.isFloorChangeType();
        }

        return result;
    }

    /**
     * @return
     * @see SpecialTagParser#getNeededPreparationTime()
     */
    public Integer getNeededPreparationTime_days() {
        Integer result = null;

        if (currentPoiCommandTags != null) {
            result = currentPoiCommandTags.getNeededPreparationTime();
        }

        return result;
    }

    /**
     * @return <code>true</code> if the html description contains a deadline
     *         command tag
     */
    public boolean isDeadlinePoi() {
        boolean result = false;

        if (currentPoiCommandTags != null) {
            result = currentPoiCommandTags.isDeadlineType();
        }

        return result;
    }

    /**
     * @param poiDeadline
     *            calendar
     *            <br>
     *            <code>null</code> for no deadline assigned
     */
    public void setPoiDeadline(Calendar poiDeadline) {
        // Kept in memory and in preferences as milliseconds under getUniqueOoiKey, so
        // getPoiDeadline can read it back later; null is written for no deadline.
        this.poiDeadline = poiDeadline;

        AndroidTaskProvider.getPreferences().setString(getUniqueOoiKey(),
                this.poiDeadline != null ? this.poiDeadline.getTimeInMillis()
                        + "" : null);
    }

    public Calendar getPoiDeadline() {
        // Reads the preference only while no deadline is held in memory; an unparseable value is
        // logged and null returned.
        if (poiDeadline == null) {
            String dateInMillis = null;

            dateInMillis = AndroidTaskProvider.getPreferences().getString(
                    getUniqueOoiKey(), null);

            if (dateInMillis != null) {
                try {
                    Calendar deadlineDate = Calendar.getInstance();
                    deadlineDate.setTimeInMillis(Long.parseLong(dateInMillis));
                    poiDeadline = deadlineDate;
                } catch (Exception e) {
                    Log.e(TAG, "Could not parse deadline date", e);
                }
            }
        }

        return poiDeadline;
    }

    /**
     * @return <code>true</code> if one of the children is a
     *         deadline element
     *         <br><b>has side effect of setting the deadline child</b>
     */
    public boolean isDeadlineCategory() {
        // The loop variable doubles as the result: it becomes false when the iterator runs out and
        // true only when a child's isDeadlinePoi is true, which also records that child. The
        // answer is computed once, so children added later are not considered.
        if (this.isDeadlineCategory == null) {
            isDeadlineCategory = false;
            
            Iterator<ObjectOfInterest> childIt = getChildren().iterator();

            while ((isDeadlineCategory = childIt.hasNext())) {
                ObjectOfInterest childEl = childIt.next();

                if (!(isDeadlineCategory = childEl.isDeadlinePoi())) {
                    continue;
                }

                this.deadlineChildPoi = childEl;
                break;
            }
        }

        return isDeadlineCategory;
    }

    /**
     * @return deadline date of first child with deadline command tag set
     */
    public Calendar getCategoryDeadline() {
        // Deadline stored for the first deadline child found by isDeadlineCategory; null when no
        // child carries the tag.
        return isDeadlineCategory() ? deadlineChildPoi.getPoiDeadline() : null;

    }

    /**
     * checks if this element is the top level element of a checklist screen
     * @return
     */
    public boolean isChecklistPoiParent() {
        // A root node on a screen whose properties say CHECKLIST; nodes without a screen are never
        // checklist parents.
        if(this.isChecklistPoiParent == null) {
            this.isChecklistPoiParent = false;
            
            if (screen != null) {
                isChecklistPoiParent = screen.getProperties().getType().equals(ScreenProperties.Type.CHECKLIST) && getParent() == null;
            }
        }
        
        return isChecklistPoiParent;
    }

    /**
     * checks if the parent of this poi is a checklist parent
     * @return
     */
    public boolean isChecklistPoi() {
        // Cached at the first call, so placing the node under another parent later keeps the old
        // answer.
        if(this.isChecklistPoi == null) {

            ObjectOfInterest parent = getParent();
            if(parent != null) {
                isChecklistPoi = parent.isChecklistPoiParent();
            } else {
                isChecklistPoi = false;
            }
        }

        return isChecklistPoi;
    }

    /**
     * @return <code>true</code> if currently not outdated notices available
     */
    public boolean hasCurrentHtmlNotices() {
        return getCurrentHtmlNoticesCount() > 0;
    }

    public int getCurrentHtmlNoticesCount() {
        return getCurrentHtmlNotices().size();
    }

    public List<String> getCurrentHtmlNotices() {
        // 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours; the list is rebuilt when the last build
        // is older than that, which also drops notices that have expired meanwhile.
        final int CACHE_VALID_TIME_MILLIS = 6*60*60*1000;
        long currentTimeMillis = System.currentTimeMillis();
        Date validLastNoticeCheck = new Date(currentTimeMillis - CACHE_VALID_TIME_MILLIS);
        
        // cached notices are rebuilt after CACHE_VALID_TIME_MILLIS so the
        // list stays current
        if (currentHtmlNotices == null || lastHtmlNoticeCheckDate.before(validLastNoticeCheck)) {
            lastHtmlNoticeCheckDate = new Date(currentTimeMillis);
            currentHtmlNotices = new ArrayList<String>();
            Map<String, String> dataMap = new HashMap<String, String>();
            List<AdditionalInfo> allAdditionalInfos = getAllAdditionalInfos(AddInfoFunction.Type.NOTICE);
            if (allAdditionalInfos != null) {
                for (AdditionalInfo ai : allAdditionalInfos) {
                    // The label holds start and end separated by a semicolon in LOCAL_DATE_FORMAT;
                    // a missing end or start falls back to the defaults below. An empty label
                    // splits into one empty string, fails to parse and drops the notice, and parse
                    // errors are printed and skip the notice.
                    String timespanString = ai.getLabel().trim();
                    String[] dates = timespanString.split(";");
                    String startDate = "2000-01-01T00:00:00";
                    String endDate = "9999-12-31T24:00:00";
                    if (dates.length > 0) {
                        startDate = dates[0];
                    }
                    if (dates.length > 1) {
                        endDate = dates[1];
                    }
                    boolean isValidNotice = false;
                    Date start = null, end;
                    try {
                        start = LOCAL_DATE_FORMAT.parse(startDate);
                        end = LOCAL_DATE_FORMAT.parse(endDate);

                        // Valid only strictly after the start and strictly before the end, at the
                        // moment of the check.
                        isValidNotice = checkAvailable(start, end);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (isValidNotice) {
                        String htmlNote = ai.getDescription().trim();
                        if (htmlNote.length() > 0) {
                            boolean isEmptyHtml = AndroidTaskProvider
                                    .checkEmptyHtmlContent(htmlNote);
                            if (!isEmptyHtml) {
                                // Notices are keyed by the start Date's toString plus a counter,
                                // so two notices starting at the same time get counters 0 and 1
                                // instead of overwriting each other; keys are then sorted as
                                // strings and the HTML added in that order.
                                String timeComparer = start.toString();
                                int counter = 0;
                                while (dataMap.containsKey(timeComparer
                                        + counter)) {
                                    counter++;
                                }
                                dataMap.put(timeComparer + counter, htmlNote);
                            }
                        }
                    }
                }
                List<String> mapKeys = new ArrayList<String>(dataMap.keySet());
                Collections.sort(mapKeys);
                for (String timeKey : mapKeys) {
                    currentHtmlNotices.add(dataMap.get(timeKey));
                }
            }
        }
        return currentHtmlNotices;
    }

    public boolean isInfoPoiType() {
        ElementAction yourAction = getShortClickAction();
        // True when there is no short click action, or when that action shows the POI info.
        return yourAction == null || 
                (yourAction != null && ElementAction.Type.SHOW_POI_INFO.equals(yourAction.getType()));
    }

    private boolean checkAvailable(Date start, Date end) {
        boolean result;

        Date current = new Date(System.currentTimeMillis());

        // A null start or end leaves that side open, and both bounds are strict comparisons.
        boolean afterStart = start != null ? current.after(start) : true;
        boolean beforeEnd = end != null ? current.before(end) : true;

        result = afterStart && beforeEnd;

        return result;
    }

    /**
     * @param checkedState
     *          to set for all children
     * 
     * @return checkedState if applied to children, null if children not assigned
     *         null if no checklist parent
     */
    public CheckedState setChildrenCheckedState(CheckedState checkedState) {
        // Applies the state to each child through setCheckedState and returns it; a node that is
        // not a checklist parent, or a null state, returns null and changes nothing.
        if(isChecklistPoiParent() && checkedState != null) {
            for (ObjectOfInterest child : getChildren()) {
                child.setCheckedState(checkedState);
            }
        } else {
            checkedState = null;
        }
        
        
        return checkedState;
    }

    /**
     * @param newCheckedState
     *          to set for this poi
     * @return new checked state
     */
    public CheckedState setCheckedState(CheckedState newCheckedState) {
        // Computes the checklist flag if it is not cached yet.
        if(isChecklistPoi()) {
            
            // Assigned before the parent is told, so the parent's first-time loop over its
            // children sees this child's state already set and does not call back into
            // setCheckedState for it.
            this.checkedState = newCheckedState;

            // The state lives in the State folder as one file named by the ordinal, CHECKED as
            // "1". An existing first file is renamed to the new name and any further files
            // deleted; an empty folder gets a new file holding the getStatesInfo text.
            File poiDataStoreStateFolder = getPoiDataStoreStateFolder();
            
            poiDataStoreStateFolder.mkdirs();
            
            if (poiDataStoreStateFolder != null
                    && poiDataStoreStateFolder.isDirectory()) {
                boolean firstFileInFolder = false;
                File[] files = poiDataStoreStateFolder.listFiles();

                if (files.length > 0) {

                    for (File file : files) {
                        if(!firstFileInFolder) {
                            // take first or only one from folder
                            firstFileInFolder = true;
                            file.renameTo(new File(poiDataStoreStateFolder, this.checkedState.toString()));

                        } else {
                            // delete files but the first one found in data store (has been set earlier)
                            file.delete();
                        }
                    }

                } else {
                    // write text file containing possible states as info to tell user what the states mean
                    AndroidTaskProvider.writeTextDataToFile(
                            CheckedState.getStatesInfo(), new File(
                                    poiDataStoreStateFolder,
                                    this.checkedState.toString()));
                }
                
                

            }

            // inform parent
            ObjectOfInterest parent = getParent();
            // The parent moves this child into the set for its new state.
            if(parent != null) {
                parent.checkedChildrenStateChanged(this);
            }

        } else {
            // Nodes that are not checklist entries ignore the argument and become UNCHECKABLE.
            this.checkedState = CheckedState.UNCHECKABLE;
        }

        return this.checkedState;
    }

    /**
     * @return {@link CheckedState} checked state of {@link POI}
     *         if no checked state set up till now, {@link CheckedState#UNCHECKED} will be set as state an returned
     *         if state could not be parsed, {@link CheckedState#UNKNOWN} will be returned
     *         if poi is not checklist poi, {@link CheckedState#UNCHECKABLE} will be returned
     */
    public CheckedState getCheckedState() {
        // On the first call the state is read back from the State folder: the first file name is
        // parsed as an ordinal and other files deleted. A name that is not a number leaves no
        // state and yields UNCHECKED, an unknown ordinal yields UNKNOWN, and setCheckedState then
        // writes the result back and informs the parent.
        if(checkedState == null) {
            if(isChecklistPoi()) {
                File poiDataStoreStateFolder = getPoiDataStoreStateFolder();
                
                poiDataStoreStateFolder.mkdirs();  
                
                CheckedState foundState = null;
                
                if (poiDataStoreStateFolder != null && poiDataStoreStateFolder.isDirectory()) {
                    File[] filesInFolder = poiDataStoreStateFolder.listFiles();
                    
                    String foundFileName = null;
                    
                    for (File file : filesInFolder) {
                        if (foundFileName == null) {
                            foundFileName = file.getName();
                        } else {
                            // delete all files but the first one (for first one
                            // we remember name and later parse it for content)
                            file.delete();
                        }
                    }
                    
                    if(foundFileName != null) {
                        try {
                            foundState = CheckedState.getInstance(Integer.parseInt(foundFileName));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // if not checked, set unchecked!
                setCheckedState(foundState == null ? CheckedState.UNCHECKED : foundState);
                
            } else {
                checkedState = CheckedState.UNCHECKABLE;
            }
        }
            
        
        return checkedState;
    }

    /**
     * The map is created with an empty set per state before the children are asked for their
     * state, so the nested notifications their getCheckedState triggers already find it. Each
     * change first removes the child from every set, then adds it under its current state.
     */
    private void checkedChildrenStateChanged(ObjectOfInterest changedChild) {
        if(isChecklistPoiParent()) {
            
            if(checkedChildrenStateMap == null) {
                checkedChildrenStateMap = new HashMap<CheckedState, Set<ObjectOfInterest>>();
                for (CheckedState state : CheckedState.values()) {
                    checkedChildrenStateMap.put(state, new HashSet<ObjectOfInterest>());
                }
                
                // populate map with states
                for (ObjectOfInterest child : getChildren()) {
                    child.getCheckedState();
                }
            }
            
            // remove old state from all states
            for (Set<ObjectOfInterest> childrenSet : checkedChildrenStateMap.values()) {
                childrenSet.remove(changedChild);
            }
            
            // add new state
            CheckedState state = changedChild.getCheckedState();
            Set<ObjectOfInterest> knownChildren = checkedChildrenStateMap.get(state);
            
            if(knownChildren != null) {
                knownChildren.add(changedChild);
            } else {
                Log.e(TAG, "Found unknown state in data store.");
            }
        }
    }

    public int getCheckedStateChildrenCount(CheckedState state) {
        // 0 until a child state change has built the map.
        return checkedChildrenStateMap != null ? checkedChildrenStateMap.get(state).size() : 0;
    }
    
    private String getUniqueOoiKey() {
        // Joins the last used database name from preferences and the category id, as in "name_12";
        // without a stored name the prefix is the text "null", from string concatenation.
        return AndroidTaskProvider.getPreferences().getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null) 
                + "_" + categoryData.getId();
    }
    
    /**
     * @return true if there are any infos:
     *         <br>hasCurrentHtmlNotices, hasHtmlDescription, hasFiles
     */
    public boolean hasInfos() {
        
        // Evaluated in order and stops at the first true, so the notice list is only built when
        // there is neither a description nor files.
        return hasHtmlDescription() || 
               hasFiles() ||
               hasCurrentHtmlNotices();
    }

    public boolean hasUserNotes() {
        // A missing Notes folder makes listFiles return null, which counts as no notes.
        File[] files = this.getPoiDataStoreNotesFolder().listFiles();
        
        return files != null && files.length > 0;
    }

    /**
     * reduces memory in cache by setting overrideIcon to null!
     */
    public void freeMemory() {
        // Drops the cached icon and zeroes its recorded size, so the next getIcon loads from the
        // POI again.
        setOverrideIcon(null, 0, 0);
    }
    
    /**
     * Clears the category and location caches; nodes obtained before keep working, but getInstance
     * builds new ones afterwards, so old and new nodes for one category are distinct and unequal.
     */
    public static void reset() {
        categoryCacheMap.clear();
        LocationOfInterest.reset();
    }
    
    public boolean isUserNotable() {
    	return true;
    }
    
}
