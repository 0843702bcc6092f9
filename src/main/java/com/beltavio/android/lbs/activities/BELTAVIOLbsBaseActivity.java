/*
 * Base activity for the location screens: it holds the current object of interest (POI), a history
 * stack of earlier POIs, per-floor sets of locations of interest (LOIs) and user lists, and drives
 * the LbsViewController from them. setCurrentScreen resets caches on the first screen. loadData
 * then calls loadPois to map floors to topology categories and choose a start POI, before the UI
 * thread sets the view mode and shows that POI. Selection changes go through setCurrentPoi, which
 * records history, picks the floor and rebuilds that floor's LOIs. Map taps are hit-tested on
 * daemon threads and handled on the UI thread, and startNotification lets helper threads wait for
 * onResume.
 */
package com.beltavio.android.lbs.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.POIQuery;
import at.ixdavan.bauinf.db.POIQueryResult;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.UserList;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.PlacementPathPointRelation;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfo;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.CallTelNumberAction;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.GoToPathAction;
import at.ixdavan.bauinf.db.screen.OpenHttpUrlAction;
import at.ixdavan.bauinf.db.screen.PerformExtendedSearchAction;
import at.ixdavan.bauinf.db.screen.PerformSearchAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenChangeAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.screen.ScreenProperties.ViewMode;
import at.ixdavan.bauinf.db.screen.SendMailToAction;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.poi.LocationOfInterest;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.google.zxing.client.android.CaptureActivity;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Abstract: a concrete subclass supplies the classes returned by getMainMenuClass,
 * getAboutScreenClass and getSplashScreenClass. Floor and area selection changes arrive through
 * selectedFloorChanged and selectedAreaChanged. Gestures arrive through longTap, singleTapUp,
 * doubleTap and touchEnd once onStart has registered the activity with the view controller.
 */
public abstract class BELTAVIOLbsBaseActivity extends BELTAVIONavigationActivity implements BimControlListener {

	private static final String			TAG										= BELTAVIOLbsBaseActivity.class.getSimpleName();
	/**
	 * Square pixel size passed to getSampledBitmap for list and notification symbols. The chooser
	 * dialogs scale it by 3/4 with integer arithmetic, so their icons are 100 * 3 / 4 = 75 pixels.
	 */
	private static final int			NOTIFICATION_ICON_HEIGHT				= 100;
	private static final double			ZOOM_TO_FIT_THRESHOLD					= .3d;
	/**
	 * Width in meters above which scrollToPoiLocation zooms to the POI's own width. At or below it
	 * the zoom uses a fixed 80.5 m, so a 40 m POI and a 70 m POI both show 80.5 m, while a 120 m
	 * POI shows 120 m.
	 */
	private static final double			MIN_ZOOM_DETAIL_WIDTH					= 70d;
	private static final String			PUBLISH_PERMISSION						= "publish_actions";
	private static final List<String>	PERMISSIONS								= Arrays.asList(new String[] { PUBLISH_PERMISSION });
	public static final boolean			DEFAULT_SHORT_CLICK_ACTION_IS_SHOW_CONTENT = true;
	/**
	 * Request codes are drawn from AndroidTaskProvider when the class loads.
	 * onRequestPermissionsResult and onActivityResult dispatch on these exact values, so a new
	 * request should take its code the same way.
	 */
	public static final int				ASK_SEARCH_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int				BARCODE_REQUEST_SEARCH_CODE				= AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int				INPUT_POI_DETAILS_REQUEST_CODE			= AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int				ID_DEVELOPER_MENU						= AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	public static final int				ID_MENU_DEVELOPER_ENTRY_1				= AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	public static final boolean			ALWAYS_SHOW_EDGE_INDICATOR_FOR_CHILDREN	= false;

	/**
	 * Monitor for activityResumed. onPause and onResume flip the flag inside it, and onResume
	 * calls notifyAll. The helper threads started in onActivityResult wait here until the flag is
	 * true, so they change the layout only once the activity is visible again.
	 */
	private Object						startNotification						= new Object();
	/**
	 * True while the activity is resumed. Guarded by startNotification.
	 */
	private boolean						activityResumed							= false;

	/**
	 * Floor on which each POI was last placed. loadPois and setCurrentPoi write it, and
	 * selectedFloorChanged compares the current POI's entry with the new floor. It and the three
	 * maps below stay null until resetPoiCaches runs on the first setCurrentScreen.
	 */
	private Map<ObjectOfInterest, Floor>	poiFloorMap								= null;
	/**
	 * Last POI selected on each floor. selectedFloorChanged reselects it when the user returns to
	 * that floor, instead of taking the first LOI found.
	 */
	private Map<Floor, ObjectOfInterest>	floorLastPoiMap							= null;
	/**
	 * Placeholder POIs are cached so that isNoPoi can recognise them by equals. There is one floor
	 * placeholder per screen and one list placeholder per parent, the null parent included,
	 * because HashMap accepts a null key.
	 */
	private Map<Screen, ObjectOfInterest>	screenToNoPoiOnFloorMap					= null;
	private Map<ObjectOfInterest, ObjectOfInterest> parentPoiToNoPoiInListMap = null;

	private UUID						appUuid									= null;
	private ObjectOfInterest			appStartPoi								= null;
	private ObjectOfInterest			screenRootPoi							= null;
	private PoiCategory screenRootPoiCategory = null;
	private ObjectOfInterest			screenStartPoi							= null;
	/**
	 * View mode to restore per screen. setCurrentScreen stores the mode being left, and screen
	 * change actions may preset one. loadData falls back to the screen's default only when no
	 * entry exists.
	 */
	private Map<Screen, ViewMode>		screenViewModeMap						= new HashMap<Screen, ViewMode>();

	/**
	 * Floor to topology category, rebuilt by createFloorTopologyCategoryMapping. setCurrentPoi
	 * does its floor work only when this map is non-null.
	 */
	private Map<Floor, PoiCategory>		floorToTopologyCategoryMap				= null;
	/**
	 * Per-floor LOI sets filled by the prepare...LoiToFloorMap methods. Each of those methods
	 * clears its whole map before putting the set for one floor, so readers such as
	 * prepareFloorPois rebuild an entry when get returns null.
	 */
	private Map<Floor, Set<LocationOfInterest>> floorToAlwaysVisibleLoisMap = null;
	private Map<Floor, Set<LocationOfInterest>> floorToInfrastructureLoisMap = null;
	/**
	 * Category LOIs per floor, without infrastructure. prepareFloorPois writes them, and
	 * selectedFloorChanged reads them to pick a POI on the new floor.
	 */
	private Map<Floor, Set<LocationOfInterest>> floorToCurrentCategoryLoisMap =null;
	private Map<Floor, Set<LocationOfInterest>> floorToStructureLoisMap = null;

	/**
	 * Non-null while a filtered list such as a user list, a tour or the special offers is shown.
	 * isFilteredListVisible is exactly this test, and getCurrentCategory returns this value
	 * instead of the current POI's parent.
	 */
	private ObjectOfInterest			currentFilterCategory					= null;
	private boolean						isCurrentFilterModalView				= false;

	private ObjectOfInterest			specialOffersCategory					= null;
	private ObjectOfInterest			allToursCategory						= null;

	/**
	 * Placeholder shown until the first start POI is selected. setCurrentPoi compares against it
	 * and does not push it onto the history.
	 */
	private ObjectOfInterest			loadingPoi								= new ObjectOfInterest(AndroidTaskProvider.getString(R.string.loading_database), "", null);
	private ObjectOfInterest			currentPoi								= loadingPoi;
	/**
	 * History of earlier current POIs, with the newest on top. Index 0 is the start POI pushed by
	 * loadPois, and showStartPoi trims the stack back to it. The history dialogs and onBackPressed
	 * pop from it, and onBackPressed puts appStartPoi back when the stack ends up empty.
	 */
	private Stack<ObjectOfInterest>		lastCurrentPois							= new Stack<ObjectOfInterest>();
	/**
	 * LOIs of the current POI's children on the selected floor. setCurrentPoi clears it,
	 * updateCurrentPoiChildren refills it on demand, and tap hit testing checks it first.
	 */
	private List<LocationOfInterest>	currentPoiChildrenLois = new ArrayList<>();
	/**
	 * setVisiblePois replaces this whole set with a copy, so findLoiWithLocation can keep
	 * iterating the set reference it read.
	 */
	private Set<LocationOfInterest>		currentVisibleLois						= new HashSet<>();
	/**
	 * LOIs handed to the view for the current floor. prepareFloorPois assigns a new set and the
	 * polygon loader reads it; inside setCurrentPoi it is briefly null before being rebuilt.
	 */
	private Set<LocationOfInterest>		allCurrentPoisToShowOnFloor				= new HashSet<>();
	private List<ObjectOfInterest>		extendedSearchPois						= null;
	/**
	 * Two-way mapping between tours and their list categories, filled once by setupToursFilter.
	 * GO_TO_PATH actions and showTourRoute translate through it.
	 */
	private final Map<ObjectOfInterest, Path> ooiCategoryToTourMap = new HashMap<ObjectOfInterest, Path>();
	private final Map<Path, ObjectOfInterest> tourToOoiCategoryMap = new HashMap<Path, ObjectOfInterest>();

	/**
	 * User list lookups in both directions, by list category and by label. setupUserLists builds
	 * new maps and then swaps these fields in.
	 */
	private Map<ObjectOfInterest, UserList>	ooiCategoryToUserListMap				= new HashMap<ObjectOfInterest, UserList>();
	private Map<UserList, ObjectOfInterest>	userListToOoiCategoryMap				= new HashMap<UserList, ObjectOfInterest>();
	private Map<String, UserList>			nameToUserListMap						= new HashMap<String, UserList>();
	private Map<UserList, String>			userListToNameMap						= new HashMap<UserList, String>();
	/**
	 * List used by the current-list actions. setupUserLists resets it to the list labelled
	 * DEFAULT_LIST_NAME.
	 */
	private UserList						currentUserList							= null;
	/**
	 * Localised labels of the two built-in lists. setupUserLists reads them from resources and
	 * uses them as keys into nameToUserListMap; they stay null until it first runs.
	 */
	private String							DEFAULT_LIST_NAME;
	private String							FAVORITE_LIST_NAME;
	/**
	 * Chooser dialog currently shown. Each new chooser dismisses the previous one before replacing
	 * this field.
	 */
	private AlertDialog						alert									= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hide the action bar
		if (getActionBar() != null) {
			getActionBar().hide();
		}
	}

	@Override
	protected void onStart() {
		// Gesture callbacks reach this activity only between onStart and onStop. The observer is
		// registered before the superclass starts.
		viewController.registerGestureObserver(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		viewController.unRegisterGestureObserver(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		// The flag is cleared under the lock before the view pauses. A QR result helper that
		// checks it afterwards therefore waits for the next onResume.
		synchronized (startNotification) {
			activityResumed = false;
		}
		getViewController().onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getViewController().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getViewController().onResume();
		// The flag is set only after the view controller has resumed. notifyAll then wakes any
		// helper thread waiting in onActivityResult.
		synchronized (startNotification) {
			activityResumed = true;
			startNotification.notifyAll();
		}
	}

	@Override
	public void createLayout() {
		setContentView(R.layout.main_lbs);
		// The layout's content view is the LbsViewController that getViewController casts the
		// inherited field back to.
		viewController = (LbsViewController) findViewById(R.id.contentView);
	}

	@Override
	public LbsViewController getViewController() {
		return (LbsViewController) viewController;
	}

	@Override
	public boolean setCurrentScreen(Screen newScreen) {
		// No current screen means this is the first screen load, so the POI caches are rebuilt,
		// the database UUID is recorded and the splash content is set. On later switches the mode
		// being left is checked in the order full map, full list, split. If none is visible, null
		// is stored, which loadData treats like a missing entry.
		Screen oldScreen = getCurrentScreen();
		if (oldScreen == null) {
			// we are probably at app start so clear everything
			resetPoiCaches();
			// remember the app db uuid
			appUuid = BELTAVIOBackend.getCurrentDbUuid(null);

			String splashScreenTitle = Preferences.DbSubAppMetaData.getMappedAppName(AndroidTaskProvider.getLoadedAppDatabaseName());
			List<AppBinary> splashScreenImages = AppBinary.getInstances(AppBinaryFunction.TYPE.SPLASH_SCREEN_IMAGE);
			// The splash images go to the view controller in the reverse of the order getInstances
			// returns them.
			Collections.reverse(splashScreenImages);
			getViewController().setSplashScreenContent(splashScreenTitle, splashScreenImages);
		} else {
			// remember the old screen viewmode
			ScreenProperties.ViewMode oldViewMode = null;
			if (getViewController().isFullMapViewVisible()) {
				oldViewMode = ScreenProperties.ViewMode.FULL_IMAGE;
			} else if (getViewController().isFullListVisible()) {
				oldViewMode = ScreenProperties.ViewMode.LIST;
			} else if (getViewController().isSplitMapViewVisible()) {
				oldViewMode = ScreenProperties.ViewMode.SPLIT;
			}
			screenViewModeMap.put(oldScreen, oldViewMode);
		}

		// Cleared for the new screen. loadPois sets them again if an active location exists and
		// the screen has an object root category.
		screenRootPoi = null;
		screenRootPoiCategory = null;
		return super.setCurrentScreen(newScreen);
	}

	@Override
	public boolean loadData(final Screen screen) {
		// loadPois runs on the calling thread, and only the view setup is posted to the UI thread.
		// Neither runs when the superclass reports that no UI-based setup is needed.
		boolean doUiBasedSetup = super.loadData(screen);
		if (doUiBasedSetup) {
			loadPois(screen);
			// call GUI based code in the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LbsViewController viewController = getViewController();
					EnumSet<ViewMode> allowedViewModes = screen.getProperties().getAllowedViewModes();
					// An empty set would leave the view with no usable mode, so all three modes
					// are added. They are added to the set object returned by getAllowedViewModes.
					if (allowedViewModes.size() == 0) {
						Log.e(TAG, "Error: Allowed view modes not set on screen " + screen.getProperties().getName() + ". Allowing all for consistancy.");
						allowedViewModes.add(ViewMode.FULL_IMAGE);
						allowedViewModes.add(ViewMode.LIST);
						allowedViewModes.add(ViewMode.SPLIT);
					}
					viewController.setAllowedViewModes(allowedViewModes);
					viewController.refreshGui();

					// Mode choice order: the mode remembered for this screen, else the screen
					// default if it is allowed, else the first allowed mode in EnumSet order (enum
					// declaration order), else SPLIT. Example: default FULL_IMAGE with allowed
					// {LIST} gives LIST, and that choice is remembered for the screen.
					ScreenProperties.ViewMode useViewMode = screenViewModeMap.get(screen);
					if (useViewMode == null) {
						useViewMode = screen.getProperties().getDefaultViewMode();
						if (!allowedViewModes.contains(useViewMode)) {
							for (ScreenProperties.ViewMode viewMode : allowedViewModes) {
								useViewMode = viewMode;
								break;
							}
						}
						if (useViewMode == null) {
							useViewMode = ScreenProperties.ViewMode.SPLIT;
						}
						screenViewModeMap.put(screen, useViewMode);
					}

					if (useViewMode.equals(ScreenProperties.ViewMode.FULL_IMAGE)) {
						viewController.showFullMapView();
					} else if (useViewMode.equals(ScreenProperties.ViewMode.LIST)) {
						viewController.showFullTextScreen();
					} else if (useViewMode.equals(ScreenProperties.ViewMode.SPLIT)) {
						viewController.showSplitMapTextView();
					}
					viewController.lockSlidingMenuDrawers(false);
					viewController.postInvalidateDelayed(100);
					// The start POI is shown last, after the allowed modes are set, because
					// showStartPoi asks the view controller which map modes are allowed.
					showScreenStartPoi();
				}
			});
		}
		AndroidTaskProvider.freeMemory();
		return doUiBasedSetup;
	}

	protected void loadPois(final Screen screen) {
		Log.i(TAG, "Loading new screen " + screen.getProperties().getName());
		// Without an active location nothing is prepared and screenRootPoi stays null.
		// getCurrentOoiSiblings and getCurrentAdKeywords have fallbacks for that case.
		if (activeLocation == null) {
			return;
		}
		screenRootPoiCategory = BackgroundService.getDatabaseAccess().getObjectOfInterestRoot(screen);
		if (screenRootPoiCategory != null) {
			screenRootPoi = ObjectOfInterest.getInstance(screenRootPoiCategory);
			screenRootPoi.isChecklistPoiParent();
			// The default start POI is the root's selected child, which may be null.
			ObjectOfInterest usedScreenStartOoi = screenRootPoi.getSelectedChild();

			ObjectOfInterest dbOooiStartOoi = ObjectOfInterest.getInstance(screen.getProperties().getDefaultSelectedOoiCategory());
			// A configured default category overrides it, unless it resolves to the root POI
			// itself.
			if (dbOooiStartOoi != null && !dbOooiStartOoi.equals(screenRootPoi)) {
				// use db start poi
				Log.i(TAG, "Using custom start poi " + dbOooiStartOoi.getLabel());
				usedScreenStartOoi = dbOooiStartOoi;
			}

			EnumSet<ViewMode> allowedViewModes = screen.getProperties().getAllowedViewModes();
			// -> prepare all lois in a map optimized by floor when a map is visible
			if (allowedViewModes.size() != 1 || (allowedViewModes.size() == 1 && !allowedViewModes.contains(ViewMode.LIST))) {
				BimControl bimControl = getBimControl();
				createFloorTopologyCategoryMapping(bimControl);
				createFloorPoiMapping(bimControl);
				Floor screenStartFloor = bimControl.getSelectedFloor();
				// Only when no start POI is configured: the first root child under the selected
				// floor's topology category replaces the root's selected child.
				if (dbOooiStartOoi == null) {
					// prefer the first poi on the selected floor
					List<ObjectOfInterest> screenChildren = screenRootPoi.getChildren();
					PoiCategory currentFloorTopologyCategory = floorToTopologyCategoryMap.get(screenStartFloor);
					for (ObjectOfInterest child : screenChildren) {
						if (child.isDescendentOf(currentFloorTopologyCategory)) {
							usedScreenStartOoi = child;
							break;
						}
					}
				}
				// No candidate at all, so the screen's floor placeholder stands in.
				if (usedScreenStartOoi == null) {
					// none of the pois fits the floor
					usedScreenStartOoi = getNoPoiOnFloor();
					screenStartFloor = bimControl.getSelectedFloor();
				}
				// A start POI outside the selected floor takes the floor already recorded for it.
				// Failing that, it takes the first floor whose topology category contains it; if
				// no floor does, null is stored as its floor.
				if (!usedScreenStartOoi.isDescendentOf(floorToTopologyCategoryMap.get(screenStartFloor))) {
					Floor targetFloor = poiFloorMap.get(usedScreenStartOoi);
					if (targetFloor == null) {
						for (Map.Entry<Floor, PoiCategory> entry : floorToTopologyCategoryMap.entrySet()) {
							if (usedScreenStartOoi.isDescendentOf(entry.getValue())) {
								targetFloor = entry.getKey();
								break;
							}
						}
					}
					screenStartFloor = targetFloor;
				}
				poiFloorMap.put(usedScreenStartOoi, screenStartFloor);

			}
			// Reached for list-only screens, or when a map screen still has no start POI. The list
			// placeholder under the root is used.
			if (usedScreenStartOoi == null) {
				usedScreenStartOoi = getNoPoiInList(screenRootPoi);
			}
			screenStartPoi = usedScreenStartOoi;
			// Only the first loaded screen sets appStartPoi; later screens return here. The
			// history seed and the user list, special offer, tour and extended search setup below
			// therefore run only for the first screen after a cache reset.
			if (appStartPoi == null) {
				appStartPoi = usedScreenStartOoi;
			} else {
				return;
			}
			// Seeds the bottom of the history stack with the start POI.
			lastCurrentPois.push(usedScreenStartOoi);
			setupUserLists();
			setupSpecialOffers(screen);
			setupToursFilter();
			setupExtendedSearchPois();
		}
	}

	public UUID getAppDbUuid() {
		return appUuid;
	}

	public void showAppStartPoi() {
		showStartPoi(appStartPoi);
	}

	public void showScreenStartPoi() {
		showStartPoi(screenStartPoi);
	}

	/**
	 * Resets the history to its bottom entry and prepares the map view. It then makes the given
	 * POI current with a forced refresh (switchToNewPoiOnMap true) but without scrolling.
	 */
	public void showStartPoi(final ObjectOfInterest usedStartOoi) {
		while (lastCurrentPois.size() > 1) {
			lastCurrentPois.pop();
		}

		LbsViewController viewController = getViewController();
		// Only when a map mode is allowed. Geo-based maps start centred on the POI and other maps
		// get a null centre; in both cases the POI centre is kept afterwards for highlighting.
		boolean setInitialCenterLocationForMap = viewController.isFullMapViewAllowed(true) || viewController.isSplitMapViewAllowed(true);
		Coordinate center = null;
		if (setInitialCenterLocationForMap) {
			// directly center on start poi on geo based maps
			Coordinate mainCenterPosition = usedStartOoi.getMainCenterPosition();
			if (isGeoLocationBasedMap() && mainCenterPosition != null) {
				center = mainCenterPosition;
			}
			viewController.initializeStartView(center);
			center = mainCenterPosition;
		}
		setCurrentPoi(usedStartOoi, true, false);
		if (center != null) {
			viewController.highlightPointOnMap(center);
		}
		viewController.datasetChanged();
		// A single-list POI is shown directly with its info screen open.
		if (isSingleListOnlyPoi(usedStartOoi)) {
			viewController.setInfoScreenVisibility(true);
		}
	}

	/**
	 * True for a leaf POI that has the following properties: it is the only child of its parent
	 * and is not that parent's list placeholder; its parent is not a user-POI parent; it is of
	 * info type; neither map mode is allowed. onBackPressed uses this to leave the app directly.
	 */
	public boolean isSingleListOnlyPoi(ObjectOfInterest poi) {
		ObjectOfInterest parent = poi != null ? poi.getParent() : null;
		boolean onlySingleListExists = parent != null && poi.getChildren().size() == 0 && parent.getChildren().size() == 1 && !getNoPoiInList(parent).equals(poi);
		onlySingleListExists = onlySingleListExists && !parent.isUserOoiParent();
		LbsViewController viewController = getViewController();
		onlySingleListExists = onlySingleListExists && !viewController.isFullMapViewAllowed(false) && !viewController.isSplitMapViewAllowed(false) && poi.isInfoPoiType();
		return onlySingleListExists;
	}

	public boolean showUserListButtons(ObjectOfInterest poi) {
		return !isNoPoi(poi);
	}

	/**
	 * Clears the POI, floor, placeholder and extended-search caches. The topology map and the
	 * always-visible, infrastructure and structure maps are not touched here;
	 * createFloorTopologyCategoryMapping rebuilds those.
	 */
	private void resetPoiCaches() {
		ObjectOfInterest.reset();
		if (poiFloorMap == null) {
			poiFloorMap = new HashMap<ObjectOfInterest, Floor>();
		} else {
			poiFloorMap.clear();
		}
		if (floorLastPoiMap == null) {
			floorLastPoiMap = new HashMap<Floor, ObjectOfInterest>();
		} else {
			floorLastPoiMap.clear();
		}
		if (floorToCurrentCategoryLoisMap == null) {
			floorToCurrentCategoryLoisMap = new HashMap<>();
		} else {
			floorToCurrentCategoryLoisMap.clear();
		}
		if (screenToNoPoiOnFloorMap == null) {
			screenToNoPoiOnFloorMap = new HashMap<Screen, ObjectOfInterest>();
		} else {
			screenToNoPoiOnFloorMap.clear();
		}
		if (parentPoiToNoPoiInListMap == null) {
			parentPoiToNoPoiInListMap = new HashMap<ObjectOfInterest, ObjectOfInterest>();
		} else {
			parentPoiToNoPoiInListMap.clear();
		}
		// (re-)set extended search poi bindings
		synchronized (this) {
			extendedSearchPois = null;
		}
	}

	/**
	 * Hit-tests a local map position on a tap thread. Candidates are the current POI's children,
	 * tested first, and the visible LOIs. A polygon containing the point is a direct hit, while
	 * one only overlapped by the finger polygon is a near hit. The best direct hit must beat the
	 * current best on both centre distance and bounds area, the best near hit on distance alone,
	 * and the two are merged at the end.
	 */
	private LocationOfInterest findLoiWithLocation(final Vector2D localPosition) {
		ObjectOfInterest startPoi;
		LocationOfInterest touchedLoi = null;
		Set<LocationOfInterest> visibleLois = null;
		// The field is read once into a local because setVisiblePois may replace it during the
		// search.
		if (getBimControl() != null && (visibleLois = currentVisibleLois) != null) {
			Polygon2D fingerPolygon = getFingerPolygon(localPosition);
			Rectangle2D androidSelectArea = fingerPolygon.getBounds2D();
			getViewController().postInvalidate();
			double smallestDistance = Double.MAX_VALUE;
			float smallestBoundsArea = Float.MAX_VALUE;
			LocationOfInterest maybeTouchedLoi = null;
			double maybeSmallestDistance = Double.MAX_VALUE;
			double maybeCurrentDistance = 0;
			List<Set<LocationOfInterest>> candidateLois = new ArrayList<Set<LocationOfInterest>>();
			// The current POI and a copy of its children's LOIs are taken together under the lock,
			// so both belong to the same selection.
			synchronized (this) {
				startPoi = currentPoi;
				candidateLois.add(new HashSet<LocationOfInterest>(currentPoiChildrenLois));
				candidateLois.add(visibleLois);
			}
			// the children of the current poi are tested before the visible lois
			for (Set<LocationOfInterest> lois : candidateLois) {
				for (LocationOfInterest poi : lois) {
					// Identity check against the snapshot. A selection made meanwhile by another
					// thread ends the search with null.
					if (startPoi != currentPoi) {
						// abort search when things have changed
						return null;
					}
					AndroidPolygon2D screenPolygon = poi.getAndroidPolygonLocalXy();
					if (screenPolygon == null) {
						continue;
					}
					// Polygons whose bounds lie outside the visible area are not tested.
					if (getViewController().isVisibleLocalPosition(screenPolygon.getMinX(), screenPolygon.getMaxX(), screenPolygon.getMinY(), screenPolygon.getMaxY())) {
						Log.d(TAG, "Testing if visible loi was touched: " + poi.getLabel());
						if (androidSelectArea.intersects(screenPolygon.getGeneralBounds())) {
							if (screenPolygon.contains(localPosition.x, localPosition.y)) {
								ObjectOfInterest loiCategory = poi.getObjectOfInterestCategory();
								// skip lois of the current category which do not belong to the current poi
								if (!startPoi.hasLocation(poi) && startPoi.isDescendentOf(loiCategory.getDbCategory())) {
									continue;
								}
								// touched directly
								float currentBoundsArea = screenPolygon.getGeneralBoundsArea();
								double currentDistance = poi.getCenterPositionLocal().dist(localPosition);
								// Both values must shrink for a new direct winner. After a hit at
								// distance 5 with area 100, a hit at distance 3 with area 200 is
								// ignored, while one at distance 3 with area 50 wins.
								if (currentDistance < smallestDistance && currentBoundsArea < smallestBoundsArea) {
									Log.d(TAG, "new smallest touched Loi " + poi.getLabel() + " with distance " + currentDistance);
									smallestBoundsArea = currentBoundsArea;
									touchedLoi = poi;
									smallestDistance = currentDistance;
								}
							} else {
								Log.d(TAG, "Testing for near loi " + poi.getLabel());
								// A single-point LOI counts as near when its centre lies in the
								// finger polygon. Other shapes count when the finger polygon
								// intersects their outline.
								if ((screenPolygon.getPoints().size() == 1 && fingerPolygon.contains(poi.getCenterPositionLocal())) || fingerPolygon.intersects(new Polygon2D(screenPolygon.getPoints()))) {
									Log.d(TAG, "Finger intersecting near loi " + poi.getLabel());
									ObjectOfInterest loiCategory = poi.getObjectOfInterestCategory();
									// test if the loi is not a loi of the current category
									if (startPoi.hasLocation(poi) || !startPoi.isDescendentOf(loiCategory.getDbCategory())) {
										maybeCurrentDistance = poi.getCenterPositionLocal().dist(localPosition);
										if (maybeCurrentDistance < maybeSmallestDistance) {
											Log.d(TAG, "new probable Loi around touched area " + poi.getLabel() + " with distance " + maybeCurrentDistance);
											maybeTouchedLoi = poi;
											maybeSmallestDistance = maybeCurrentDistance;
											continue;
										}
									}
									Log.d(TAG, "no probable Loi around touched area " + poi.getLabel() + " distance=" + maybeCurrentDistance + " closestDistanceSoFar=" + maybeSmallestDistance);
								}
							}
						} else {
							Log.d(TAG, "Finger not intersecting loi: " + poi.getLabel());
						}
					} else {
						Log.d(TAG, "Not testing outside screen loi: " + poi.getLabel());
					}
				}
			}
			// A near hit is used when there is no direct one. It replaces a direct hit only if it
			// is closer than that hit and closer than the finger's width. Example: with a finger
			// width of 3 m and a direct hit at 2.5 m, a near hit at 1 m wins, while one at 2.8 m
			// loses.
			if (maybeTouchedLoi != null) {
				if (touchedLoi == null) {
					Log.d(TAG, "No direct hit: Take probable smallest Loi around touched area " + maybeTouchedLoi.getLabel());
					touchedLoi = maybeTouchedLoi;
				} else {
					if (maybeSmallestDistance < smallestDistance && maybeSmallestDistance < fingerPolygon.getBounds2D().width) {
						Log.d(TAG, "Probable smallest Loi around touched area " + maybeTouchedLoi.getLabel() + " is more likely than touched poi " + touchedLoi.getLabel());
						touchedLoi = maybeTouchedLoi;
					}
				}
			}
		} else {
			startPoi = null;
		}
		// Final check in case the selection changed after the loop ended.
		if (startPoi == currentPoi) {
			return touchedLoi;
		} else {
			return null;
		}
	}

	/**
	 * Builds an eight-point finger outline in local meters. The radius r is half of 35 dip,
	 * converted through the current map scale; corners sit at (±r, ±r) and the axis points at 1.5
	 * r. Example: if 35 dip spans 2 m, r is 1 m and the outline is 3 m wide, the width
	 * findLoiWithLocation compares near hits against.
	 */
	private Polygon2D getFingerPolygon(final Vector2D localPosition) {
		List<Vector2D> points = new ArrayList<Vector2D>();
		// simulate finger area shape roughly with 8 points
		double fingerRadiusMeters = getViewController().getLengthInMeterFromScreenPixelDistance(AndroidTaskProvider.dipsToPixels(35)) / 2;
		points.add(new Vector2D(localPosition.x - fingerRadiusMeters, localPosition.y - fingerRadiusMeters));
		points.add(new Vector2D(localPosition.x - fingerRadiusMeters * 1.5d, localPosition.y));
		points.add(new Vector2D(localPosition.x - fingerRadiusMeters, localPosition.y + fingerRadiusMeters));
		points.add(new Vector2D(localPosition.x, localPosition.y + fingerRadiusMeters * 1.5d));
		points.add(new Vector2D(localPosition.x + fingerRadiusMeters, localPosition.y + fingerRadiusMeters));
		points.add(new Vector2D(localPosition.x + fingerRadiusMeters * 1.5d, localPosition.y));
		points.add(new Vector2D(localPosition.x + fingerRadiusMeters, localPosition.y - fingerRadiusMeters));
		points.add(new Vector2D(localPosition.x, localPosition.y - fingerRadiusMeters * 1.5d));

		Polygon2D fingerPolygon = new Polygon2D(points);
		return fingerPolygon;
	}

	/**
	 * For each floor of each building in the region, finds the topology category whose description
	 * is that floor's node id and gives the floor that category's label. It then prepares the
	 * always-visible, infrastructure and structure LOIs for that floor. Runs under the activity
	 * lock and redraws at the end.
	 */
	private synchronized void createFloorTopologyCategoryMapping(BimControl bimControl) {
		Log.i(TAG, "Creating new floor to topology mapping");
		if (floorToTopologyCategoryMap == null) {
			floorToTopologyCategoryMap = new HashMap<Floor, PoiCategory>();
		} else {
			floorToTopologyCategoryMap.clear();
		}

		for (Building building : bimControl.getRegion().getChildren()) {
			for (Floor floor : building.getChildren()) {
				PoiCategory floorCategory = getFloorCategory(getCurrentScreen().getTopologyRootCategory(), floor);
				if (floorCategory != null) {
					floor.setLabel(floorCategory.getLabel());
					floorToTopologyCategoryMap.put(floor, floorCategory);
					prepareAlwaysVisibleLoiToFloorMap(floor, floorCategory);
					prepareInfrastructureLoiToFloorMap(floor, floorCategory);
					prepareStructureLoiToFloorMap(floor, floorCategory);
				}
			}
		}
		drawViews();
	}

	/**
	 * Calls prepareFloorPois for each floor of the region. Each call replaces
	 * allCurrentPoisToShowOnFloor, so afterwards that set holds the last floor's LOIs, while
	 * floorToCurrentCategoryLoisMap keeps one entry per prepared floor.
	 */
	private synchronized void createFloorPoiMapping(BimControl bimControl) {
		Log.i(TAG, "Creating new floor to poi mapping");
		for (Building building : bimControl.getRegion().getChildren()) {
			for (Floor floor : building.getChildren()) {
				prepareFloorPois(floor);
			}
		}
	}

	/**
	 * Depth-first search from startCategory: the category itself, then each child followed by that
	 * child's subtree, before the next child. The first match wins, and null means no category in
	 * the subtree names this floor.
	 */
	private PoiCategory getFloorCategory(PoiCategory startCategory, Floor floor) {
		PoiCategory foundCategory = null;
		if (isMatchingFloorCategory(startCategory, floor)) {
			foundCategory = startCategory;
		}
		if (foundCategory == null) {
			for (PoiCategory candidateCategory : startCategory.getChildren()) {
				if (isMatchingFloorCategory(candidateCategory, floor)) {
					foundCategory = candidateCategory;
					break;
				}
				foundCategory = getFloorCategory(candidateCategory, floor);
				if (foundCategory != null) {
					break;
				}
			}
		}
		return foundCategory;
	}

	private boolean isMatchingFloorCategory(PoiCategory startCategory, Floor floor) {
		String startCategoryDescription = startCategory.getDescription();
		// A category matches when its description is non-empty, parses as a floor node id and
		// equals the floor's node id.
		if (startCategoryDescription.length() > 0 && NodeId.isValidNodeId(startCategoryDescription, IPSNodeType.FLOOR) && new NodeId(startCategoryDescription).equals(floor.getNodeId())) {
			return true;
		}
		return false;
	}

	public boolean isOnCurrentFloor(LocationOfInterest loi) {
		BimControl bimControl = getBimControl();
		// False when no building control is available.
		return bimControl != null && isOnFloor(loi, bimControl.getSelectedFloor());
	}

	private boolean isOnFloor(LocationOfInterest loi, Floor floor) {
		return loi.isDescendantOfCategory(floorToTopologyCategoryMap.get(floor));
	}

	/**
	 * Builds the default and favourite lists into local maps and assigns the fields only once both
	 * are done, so no field holds a map with just one list. The current list is reset to the
	 * default list.
	 */
	private synchronized void setupUserLists() {
		DEFAULT_LIST_NAME = AndroidTaskProvider.getString(R.string.default_list_name);
		FAVORITE_LIST_NAME = AndroidTaskProvider.getString(R.string.favorite_list_name);
		Screen screen = getCurrentScreen();
		Map<ObjectOfInterest, UserList> tmpOoiCategoryToUserListMap = new HashMap<ObjectOfInterest, UserList>();
		Map<UserList, ObjectOfInterest> tmpUserListToOoiCategoryMap = new HashMap<UserList, ObjectOfInterest>();
		Map<String, UserList> tmpNameToUserListMap = new HashMap<String, UserList>();
		Map<UserList, String> tmpUserListToNameMap = new HashMap<UserList, String>();
		setupUserList(DEFAULT_LIST_NAME, AndroidTaskProvider.getString(R.string.default_list_description), AndroidTaskProvider.getSampledBitmap(R.drawable.category_my_list, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT), screen, tmpOoiCategoryToUserListMap, tmpUserListToOoiCategoryMap, tmpNameToUserListMap, tmpUserListToNameMap);
		setupUserList(FAVORITE_LIST_NAME, AndroidTaskProvider.getString(R.string.favorite_list_description), AndroidTaskProvider.getSampledBitmap(R.drawable.category_favorite, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT), screen, tmpOoiCategoryToUserListMap, tmpUserListToOoiCategoryMap, tmpNameToUserListMap, tmpUserListToNameMap);
		ooiCategoryToUserListMap = tmpOoiCategoryToUserListMap;
		userListToOoiCategoryMap = tmpUserListToOoiCategoryMap;
		userListToNameMap = tmpUserListToNameMap;
		nameToUserListMap = tmpNameToUserListMap;
		currentUserList = tmpNameToUserListMap.get(DEFAULT_LIST_NAME);
	}

	/**
	 * Returns the cached list placeholder for a parent, creating it on first use. A null parent
	 * attaches the placeholder to the screen's object root but caches it under the null key.
	 * isNoPoi and getCurrentOoiSiblings rely on finding it there again.
	 */
	public ObjectOfInterest getNoPoiInList(ObjectOfInterest parent) {
		ObjectOfInterest ooi = parentPoiToNoPoiInListMap.get(parent);
		if (ooi == null) {
			String labelString = AndroidTaskProvider.getString(R.string.no_pois);
			String descriptionString = AndroidTaskProvider.getString(R.string.in_list);
			Screen screen = getCurrentScreen();
			ooi = new ObjectOfInterest(labelString, descriptionString, parent != null ? parent : ObjectOfInterest.getInstance(screen.getOoiRootCategory()), screen);
			parentPoiToNoPoiInListMap.put(parent, ooi);
		}
		return ooi;
	}

	private ObjectOfInterest getNoPoiOnFloor() {
		return getNoPoiOnFloor(getCurrentScreen());
	}

	/**
	 * One floor placeholder per screen, parented to that screen's object root. It takes
	 * screenRootPoi's icon, so screenRootPoi must be set when a screen's placeholder is first
	 * created.
	 */
	private ObjectOfInterest getNoPoiOnFloor(Screen screen) {
		ObjectOfInterest ooi = screenToNoPoiOnFloorMap.get(screen);
		if (ooi == null) {
			String labelString = AndroidTaskProvider.getString(R.string.no_pois);
			String descriptionString = AndroidTaskProvider.getString(R.string.on_floor);
			ooi = new ObjectOfInterest(labelString, descriptionString, ObjectOfInterest.getInstance(screen.getOoiRootCategory()), screen);
			ooi.setOverrideIcon(screenRootPoi.getIcon());
			screenToNoPoiOnFloorMap.put(screen, ooi);
		}
		return ooi;
	}

	/**
	 * Loads the user lists with this label, creating and committing one when none exists; a failed
	 * save is only printed, and the new list is still used in memory. Each list becomes an
	 * alphabetically sorted category holding the distinct POI categories of its screen elements.
	 * Lists sharing a label all enter the maps, but the name map keeps the last one.
	 */
	private static void setupUserList(final String listName, final String listDescription, final Bitmap symbol, Screen screen, Map<ObjectOfInterest, UserList> tmpOoiCategoryToUserListMap, Map<UserList, ObjectOfInterest> tmpUserListToOoiCategoryMap, Map<String, UserList> tmpNameToUserListMap, Map<UserList, String> tmpUserListToNameMap) {
		// get or create user list with the given label
		List<UserList> userLists = UserList.getInstances(listName);
		if (userLists.size() == 0) {

			// no user list stored yet
			UserList newList = new UserList(listName, listDescription);
			try {
				newList.save();
				CadmsDB.getInstance().commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			userLists.add(newList);
			Log.i(TAG, "Created new UserList " + listName);
		}
		for (UserList userList : userLists) {
			List<ScreenElement> userListScreenElements = userList.getScreenElements();
			Set<PoiCategory> categories = new HashSet<PoiCategory>();
			for (ScreenElement screenElement : userListScreenElements) {
				categories.add(screenElement.getOoiCategory());
			}

			ObjectOfInterest listCategory = new ObjectOfInterest(userList.getLabel(), userList.getDescription(), null, ObjectOfInterest.getInstances(new ArrayList<PoiCategory>(categories)), false, ObjectOfInterest.Sorting.ALPHABETICALLY, screen);
			listCategory.setOverrideIcon(symbol);
			tmpOoiCategoryToUserListMap.put(listCategory, userList);
			tmpUserListToOoiCategoryMap.put(userList, listCategory);
			tmpUserListToNameMap.put(userList, userList.getLabel());
			tmpNameToUserListMap.put(userList.getLabel(), userList);
		}
	}

	/**
	 * Runs only while the list is null. The list becomes non-null even when tag usage is disabled
	 * in the General preferences (default true), so it then stays empty until resetPoiCaches. When
	 * enabled, each screen's PERFORM_EXTENDED_SEARCH actions are scanned and each linked element's
	 * POI category is added.
	 */
	private void setupExtendedSearchPois() {
		synchronized (this) {
			if (extendedSearchPois == null) {
				extendedSearchPois = new ArrayList<ObjectOfInterest>();
				boolean allowTagUsage = PrefsRepository.getPrefs("General").getBoolean("allow_poi_tags_usage", true);
				if (allowTagUsage) {
					for (Screen screen : Screen.getScreens()) {
						for (ElementAction action : ElementAction.getInstances(screen.getProperties())) {

							if (action instanceof PerformExtendedSearchAction) {
								for (ScreenElement element : ScreenElement.getInstances(action, action, false)) {
									ObjectOfInterest extendedSearchPoi = ObjectOfInterest.getInstance(element.getPoi().getOoiCategory(element.getScreen().getOoiRootCategory()));
									Log.i(TAG, "Found EXTENDED_SEARCH_POI in app: " + extendedSearchPoi.toString());
									extendedSearchPois.add(extendedSearchPoi);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the tour categories only while allToursCategory is null. Each tour gets one unsorted
	 * category on its own screen, so the tour order is kept, and all share a single 200x200 icon.
	 * One alphabetical parent category then holds them all.
	 */
	private void setupToursFilter() {
		if (allToursCategory == null) {
			List<Path> tours = new ArrayList<Path>(getTours());
			List<ObjectOfInterest> toursLevelPois = new ArrayList<ObjectOfInterest>();
			Bitmap toursIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_my_tours, 200, 200);
			for (Path tour : tours) {
				List<ObjectOfInterest> currentTourPois = getTourOois(tour);

				final Screen tourScreen = Screen.getInstance(ScreenProperties.getInstance(tour.getLocation()));
				ObjectOfInterest currentTourPoi = new ObjectOfInterest(getTourLabel(tour), getTourDescription(tour), null, currentTourPois, false, ObjectOfInterest.Sorting.NONE, tourScreen);
				currentTourPoi.setOverrideIcon(toursIcon);
				tourToOoiCategoryMap.put(tour, currentTourPoi);
				ooiCategoryToTourMap.put(currentTourPoi, tour);
			}
			{
				List<ObjectOfInterest> tourCategories = new ArrayList<>();
				tourCategories.addAll(tourToOoiCategoryMap.values());
				allToursCategory = new ObjectOfInterest(AndroidTaskProvider.getString(R.string.main_menu_my_tours), AndroidTaskProvider.getString(R.string.available_tours), null, tourCategories, true, ObjectOfInterest.Sorting.ALPHABETICALLY, getCurrentScreen());

			}
		}
	}

	/**
	 * Collects the POIs along the tour in path order, keeping only the first occurrence of each.
	 */
	private List<ObjectOfInterest> getTourOois(final Path tour) {
		List<ObjectOfInterest> ooisOfTour = new ArrayList<ObjectOfInterest>();
		for (PlacementPathPointRelation pathPointRelation : PlacementPathPointRelation.getInstances(tour)) {
			ObjectOfInterest poiOfRelation = ObjectOfInterest.getInstance(pathPointRelation.getPlacement().getScreenElement().getOoiCategory());
			if (!ooisOfTour.contains(poiOfRelation)) {
				ooisOfTour.add(poiOfRelation);
			}
		}
		return ooisOfTour;
	}

	public ObjectOfInterest getToursCategory() {
		if (allToursCategory == null) {
			setupToursFilter();
		}
		return allToursCategory;
	}

	/**
	 * Built once, from the given screen: the distinct categories of its special-offer LOIs,
	 * gathered into one alphabetical category with its own icon.
	 */
	private void setupSpecialOffers(Screen screen) {
		if (specialOffersCategory == null) {
			List<LocationOfInterest> flyerLois = LocationOfInterest.getSpecialOffers(screen);
			List<ObjectOfInterest> ooiFlyerList = new ArrayList<ObjectOfInterest>();
			for (LocationOfInterest loi : flyerLois) {
				ObjectOfInterest objectOfInterestCategory = loi.getObjectOfInterestCategory();
				if (!ooiFlyerList.contains(objectOfInterestCategory)) {
					ooiFlyerList.add(objectOfInterestCategory);
				}
			}
			specialOffersCategory = new ObjectOfInterest(AndroidTaskProvider.getString(R.string.flyer_list_name_ezm), AndroidTaskProvider.getString(R.string.flyer_list_description_ezm), null, ooiFlyerList, false, ObjectOfInterest.Sorting.ALPHABETICALLY, getCurrentScreen());
			specialOffersCategory.setOverrideIcon(AndroidTaskProvider.getSampledBitmap(R.drawable.category_offers, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT));
		}
	}

	public synchronized void setCurrentPoi(ObjectOfInterest newPoi, boolean switchToNewPoiOnMap) {
		setCurrentPoi(newPoi, switchToNewPoiOnMap, true);
	}

	/**
	 * Central selection change. null or parentless POIs are ignored, and a POI on another screen
	 * starts an AnimatedScreenSwitch that calls back here after the screen loads. Otherwise the
	 * filter category is adjusted, the previous POI is pushed onto the history and the floor is
	 * chosen. When the parent or floor changed, or switchToNewPoiOnMap forces it, the floor's LOIs
	 * are rebuilt and handed to the view.
	 */
	public void setCurrentPoi(ObjectOfInterest newPoi, boolean switchToNewPoiOnMap, boolean scrollToNewPoi) {
		synchronized (this) {
			Log.d(TAG, TAG + " newPoi: " + newPoi + " - currentPoi: " + this.currentPoi);
			if (newPoi != null && newPoi.getParent() != null) {
				// newPoi is allowed to be the same poi when a refresh is forced
				if (currentPoi == null || !newPoi.equals(this.currentPoi) || switchToNewPoiOnMap) {
					if (!newPoi.getScreen().equals(getCurrentScreen())) {
						// trigger screen switch
						new AnimatedScreenSwitch(newPoi).execute("");
						return;
					} else {
						// parentChanged decides whether the floor LOIs are rebuilt below. Forcing
						// the switch always counts as a change.
						boolean parentChanged = switchToNewPoiOnMap || !newPoi.getParent().equals(this.currentPoi.getParent());

						if (isFilteredListVisible()) {
							// find new current category
							if (isFilteredCategory(currentPoi) && currentPoi.getChildren().contains(newPoi)) {
								currentFilterCategory = currentPoi;
								parentChanged = false;
							} else {
								for (ObjectOfInterest currentParent : currentFilterCategory.getAncestors()) {
									if (currentParent.getChildren().contains(newPoi)) {
										currentFilterCategory = currentParent;
									}
								}
							}
						}

						// The old POI goes onto the history unless it is a placeholder, the
						// loading placeholder or already on top, so repeated selections do not
						// stack duplicates.
						ObjectOfInterest lastPoi = lastCurrentPois.size() > 0 ? lastCurrentPois.peek() : null;
						if (!isNoPoiSelected() && !currentPoi.equals(loadingPoi) && !currentPoi.equals(lastPoi)) {
							lastCurrentPois.push(currentPoi);
						}

						// Floor of the old POI, defaulting to the selected floor.
						Floor currentFloor = poiFloorMap.get(currentPoi);
						if (currentFloor == null) {
							currentFloor = getBimControl().getSelectedFloor();
						}

						LbsViewController viewController = getViewController();

						ObjectOfInterest currentCategory = getCurrentCategory();
						if (currentCategory != null) {
							// reset override
							ElementAction category_short_click_action = currentCategory.getShortClickAction();
							// Leaving a search-result category for a POI that is not among its
							// children drops the children that search had set.
							if (parentChanged && category_short_click_action != null && category_short_click_action.getType() == ElementAction.Type.PERFORM_SEARCH && !currentCategory.getChildren().contains(newPoi)) {
								currentCategory.setOverrideChildren(null, false, null);
							}
						}
						ObjectOfInterest parent = newPoi.getParent();
						{
							// enable refresh of search result screen to actually show new search results
							ElementAction category_short_click_action = parent.getShortClickAction();
							if (parentChanged && category_short_click_action != null && category_short_click_action.getType() == ElementAction.Type.PERFORM_SEARCH) {
								viewController.lockFullTextScreen(true);
							}
						}

						// From here on currentPoi is the new POI; the checks above used the old
						// one.
						currentPoi = newPoi;

						boolean currentPoiIsNoPoi = isNoPoiSelected();
						// If the new POI is not among the filtered list's members, the filter is
						// dropped through setFullCategoryHierarchy.
						if (!currentPoiIsNoPoi && isFilteredListVisible() && !getCurrentOoiSiblings().contains(currentPoi)) {
							// unable to display the target list: quit the list view
							setFullCategoryHierarchy();
						}

						// Floor handling needs a map mode and the topology map built by loadPois.
						if ((viewController.isSplitMapViewAllowed(true) || viewController.isFullMapViewAllowed(true)) && floorToTopologyCategoryMap != null) {
							BimControl bimControl = getBimControl();

							// select floor that matches the tree as good as possible
							Floor previousFloor = currentFloor;
							// If the POI is not under the old floor's category, it takes its
							// recorded floor, else the first floor whose category contains it,
							// else the selected floor. If it is under the selected floor's
							// category, that floor is used. Example: old floor 1 with the POI
							// recorded on floor 2 gives floor 2; since 2 differs from both the old
							// and the selected floor, showFloor switches to it.
							if (!currentPoi.isDescendentOf(floorToTopologyCategoryMap.get(currentFloor))) {
								Floor bestFloorSolution = poiFloorMap.get(currentPoi);
								if (bestFloorSolution == null) {
									for (Map.Entry<Floor, PoiCategory> entry : floorToTopologyCategoryMap.entrySet()) {
										if (currentPoi.isDescendentOf(entry.getValue())) {
											bestFloorSolution = entry.getKey();
											break;
										}
									}
								}
								if (bestFloorSolution == null) {
									currentFloor = bimControl.getSelectedFloor();
									previousFloor = currentFloor;
								} else {
									currentFloor = bestFloorSolution;
								}
							} else if (currentPoi.isDescendentOf(floorToTopologyCategoryMap.get(bimControl.getSelectedFloor()))) {
								currentFloor = bimControl.getSelectedFloor();
							}

							// update current map floor
							if (!currentPoiIsNoPoi) {
								poiFloorMap.put(currentPoi, currentFloor);
								floorLastPoiMap.put(currentFloor, currentPoi);
								if (!previousFloor.equals(currentFloor) && !currentFloor.equals(bimControl.getSelectedFloor())) {
									showFloor(currentFloor);
									parentChanged = true;
								}
								// refresh current poi information to map view
								currentPoi.setAsSelectedChild(true);
							}
							// The children LOIs are emptied so that updateCurrentPoiChildren
							// recomputes them for the new POI and floor.
							currentPoiChildrenLois.clear();
							updateCurrentPoiChildren();

							// the floor has to be prepared first if we want to highlight the children
							if (parentChanged) {
								// The shared set is nulled and then reassigned by
								// prepareFloorPois, both under the activity lock.
								synchronized (this) {
									allCurrentPoisToShowOnFloor = null;
									prepareFloorPois(currentFloor);
								}
								Set<LocationOfInterest> locationsToShowOnMap = new HashSet<LocationOfInterest>();
								Set<LocationOfInterest> permanentLois = floorToAlwaysVisibleLoisMap.get(currentFloor);
								if (permanentLois != null) {
									locationsToShowOnMap.addAll(permanentLois);
								}
								// LOIs of the ancestor categories, except infrastructure ones, are
								// removed from the set passed to the view.
								for (ObjectOfInterest currentParentCategory : this.getCurrentParentCategories()) {
									if (!currentParentCategory.isInfrastructure()) {
										List<LocationOfInterest> lois = currentParentCategory.getLocationsOfInterest();
										allCurrentPoisToShowOnFloor.removeAll(lois);
									}
								}

								// When the floor placeholder is current but the floor has LOIs,
								// the category of one of them is selected through a recursive call
								// and this call stops. HashSet iteration order decides which one.
								if (currentPoi.equals(this.getNoPoiOnFloor()) && allCurrentPoisToShowOnFloor.size() > 0) {
									Log.i(TAG, "Overriding NO_POI with real floor poi");
									setCurrentPoi(allCurrentPoisToShowOnFloor.iterator().next().getObjectOfInterestCategory(), switchToNewPoiOnMap);
									return;
								}

								// Emptied before the new floor is loaded. Until setVisiblePois
								// supplies a new set, hit testing sees only the current POI's
								// children.
								currentVisibleLois.clear();
								Set<LocationOfInterest> structureLois = floorToStructureLoisMap.get(currentFloor);
								Set<LocationOfInterest> structurePois;
								if (structureLois == null) {
									structurePois = new HashSet<LocationOfInterest>();
								} else {
									structurePois = new HashSet<LocationOfInterest>(structureLois);
								}
								List<LocationOfInterest> permanentPois = LocationOfInterest.getBackgroundImagePois(getCurrentScreen());
								// The view receives four separate lists: the floor's POIs, the
								// always-visible LOIs, the structure LOIs and the screen's
								// background-image POIs.
								viewController.loadPois(new ArrayList<LocationOfInterest>(allCurrentPoisToShowOnFloor), new ArrayList<LocationOfInterest>(locationsToShowOnMap), new ArrayList<LocationOfInterest>(structurePois), permanentPois);
							}
							if (scrollToNewPoi && !currentPoiIsNoPoi) {
								// ensure pois are visible on screen

								if (currentPoi.hasPosition() && !viewController.isViewTransformationsLocked()) {
									int[] poiScreenPosition = getViewController().getScreenPointFromLocalPosition(currentPoi.getMainCenterLocalPosition());
									int screenX = poiScreenPosition[0];
									int screenY = poiScreenPosition[1];
									if (!viewController.isVisibleScreenPoint(screenX, screenX, screenY, screenY)) {
										scrollToPoiLocation(currentPoi, false);
									}
								}
								Coordinate center = currentPoi.getMainCenterPosition();
								if (center != null && currentPoi.hasPosition()) {
									viewController.highlightPointOnMap(center);
								}
							}
						}
						viewController.hideStatusBar();
						drawViews();

						// update menu after setting current poi ... otherwise the
						// state is not correct
						getViewController().updateCurrentFilter();
					}
				}
			}
		}
	}

	/**
	 * Stores a copy, so later changes to the caller's set do not reach hit testing.
	 */
	public void setVisiblePois(Set<LocationOfInterest> visibleLois) {
		currentVisibleLois = new HashSet<LocationOfInterest>(visibleLois);
	}

	/**
	 * Fills the list only when it is empty, from each child's area-sorted LOIs on the selected
	 * floor. The returned list is the live field.
	 */
	public List<LocationOfInterest> updateCurrentPoiChildren() {
		if (currentPoiChildrenLois.size() == 0) {
			for (ObjectOfInterest child : currentPoi.getChildren()) {
				for (LocationOfInterest childLoi : child.getAreaSortedLocationsOfInterest()) {
					if (isOnCurrentFloor(childLoi)) {
						synchronized (this) {
							currentPoiChildrenLois.add(childLoi);
						}
					}
				}

			}
		}
		return currentPoiChildrenLois;
	}

	/**
	 * Rebuilds allCurrentPoisToShowOnFloor for one floor. If the current POI is off this floor,
	 * the LOIs of the topmost category found on the floor and of its siblings there are used; if
	 * it is on the floor, the highest-level LOIs of the current siblings. Infrastructure LOIs are
	 * added to the shown set, and polygon preloading then starts on a pool thread. A floor without
	 * a topology category ends with an empty set.
	 */
	private synchronized void prepareFloorPois(final Floor floor) {
		PoiCategory floorTopologyCategory = floorToTopologyCategoryMap.get(floor);
		ObjectOfInterest currentCategory = getCurrentPoi();
		allCurrentPoisToShowOnFloor = new HashSet<LocationOfInterest>();
		if (floorTopologyCategory != null) {
			Set<LocationOfInterest> currentPoiFloorLois = new HashSet<LocationOfInterest>();
			if (currentCategory != null && !currentCategory.isDescendentOf(floorTopologyCategory)) {
				// display the top most pois of this floor
				List<PoiCategory> entriesInFloor = PoiCategory.getInstancesByTopology(floorTopologyCategory);
				ObjectOfInterest topMostCategory = null;
				// Starts at the first category returned for the floor and walks up while the
				// parent is still on the floor.
				if (entriesInFloor.size() > 0) {
					// use the first one
					topMostCategory = ObjectOfInterest.getInstance(entriesInFloor.get(0));
					while (topMostCategory.getParent() != null && topMostCategory.getParent().isDescendentOf(floorTopologyCategory)) {
						topMostCategory = topMostCategory.getParent();
					}
				}

				if (topMostCategory != null) {
					for (ObjectOfInterest sibling : topMostCategory.getSiblings()) {
						if (sibling.isDescendentOf(floorTopologyCategory)) {
							currentPoiFloorLois.addAll(sibling.getLocationsOfInterest());
						}
					}
				}
			}
			if (currentCategory != null && currentCategory.isDescendentOf(floorTopologyCategory)) {
				Log.d(TAG, "Current poi on floor -> extract highest level lois");
				// we have to add all highest level pois on this floor
				List<ObjectOfInterest> currentOoiSiblings = getCurrentOoiSiblings();
				for (ObjectOfInterest child : currentOoiSiblings) {
					if (child != null) {
						extractHighestLevelLoisFromFloor(currentPoiFloorLois, floorTopologyCategory, child);
					}
				}
			} else {
				Log.d(TAG, "Current poi NOT on floor -> ignore highest level lois extraction");
			}
			// Copied before infrastructure is added, so the floor-change candidates in
			// selectedFloorChanged exclude infrastructure LOIs.
			floorToCurrentCategoryLoisMap.put(floor, new HashSet<>(currentPoiFloorLois));
			Set<LocationOfInterest> infrastructurePois = floorToInfrastructureLoisMap.get(floor);
			if (infrastructurePois == null) {
				prepareInfrastructureLoiToFloorMap(floor, floorTopologyCategory);
				infrastructurePois = floorToInfrastructureLoisMap.get(floor);
			}
			currentPoiFloorLois.addAll(infrastructurePois);
			if (floor.equals(floor)) {
				allCurrentPoisToShowOnFloor.addAll(currentPoiFloorLois);
			}
			Set<LocationOfInterest> alwaysVisibleLois = floorToAlwaysVisibleLoisMap.get(floor);
			if (alwaysVisibleLois == null) {
				prepareAlwaysVisibleLoiToFloorMap(floor, floorTopologyCategory);
			}
			Set<LocationOfInterest> structureLois = floorToStructureLoisMap.get(floor);
			if (structureLois == null) {
				prepareStructureLoiToFloorMap(floor, floorTopologyCategory);
			}
			AndroidTaskProvider.executeWithPoolThread(asyncPolygonLoader);
		}
	}

	/**
	 * Adds the LOIs that represent a category on this floor at the highest level possible. A
	 * positioned category with LOIs on the floor contributes them and stops; any other category
	 * recurses into its children. Example: category A has no position, child B has an LOI on the
	 * floor, and child C has none but its child D does; the result is the LOIs of B and D.
	 */
	private void extractHighestLevelLoisFromFloor(Set<LocationOfInterest> currentPoiFloorLois, PoiCategory floorTopologyCategory, ObjectOfInterest child) {
		List<LocationOfInterest> loisOfChild;
		if (child == null || child.getLocationsOfInterest().size() == 0 || !child.hasPosition()) {
			// found no loi for this child category
		} else {
			loisOfChild = child.getLocationsOfInterestInCategory(floorTopologyCategory);
			if (loisOfChild.size() > 0) {
				// found a loi for this child category which is sufficient for highest level poi representation
				currentPoiFloorLois.addAll(loisOfChild);
				return;
			}
		}

		// no lois found to represent this child so query children
		List<ObjectOfInterest> deeperLevelChildren = child.getChildren();
		for (ObjectOfInterest deeperLevelChild : deeperLevelChildren) {
			extractHighestLevelLoisFromFloor(currentPoiFloorLois, floorTopologyCategory, deeperLevelChild);
		}
	}

	/**
	 * Walks a copy of the floor's shown LOIs on a pool thread, loading each polygon in local
	 * coordinates before the view needs it. Its lock is the Runnable itself, so only runs of this
	 * loader exclude each other. Errors are logged rather than thrown.
	 */
	private Runnable asyncPolygonLoader = new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				try {
					// preload polygons of the lois shown on the floor
					if (allCurrentPoisToShowOnFloor != null) {
						List<LocationOfInterest> currentDrawnPois = new ArrayList<LocationOfInterest>(allCurrentPoisToShowOnFloor);
						for (LocationOfInterest poi : currentDrawnPois) {
							if (poi != null) {
								poi.getAndroidPolygonLocalXy();
								currentPoi.isDescendentOf(poi.getObjectOfInterestCategory().getDbCategory());
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception in asyncPolygonLoader...", e);
				}
			}
		}
	};

	/**
	 * Lists the parent categories for the go-up dialog, leaving out the first entry of that list.
	 * Nothing is shown unless at least one entry remains.
	 */
	public void showParentPoisStackAlert() {
		List<ObjectOfInterest> parentCategories = new ArrayList<ObjectOfInterest>(getCurrentParentCategories());
		if (parentCategories.size() > 1) {
			parentCategories.remove(0);
			showPoiStackAlert(R.string.go_up_to, parentCategories);
		}
	}

	public void showSiblingsPoisStackAlert() {
		showPoiStackAlert(R.string.scroll_to, new ArrayList<ObjectOfInterest>(currentPoi.getSiblings()));
	}

	/**
	 * Fills the labels in list order and the icon and colour maps keyed by label, then builds the
	 * chooser on the UI thread. The clicked index indexes stackedPois again, so labels and list
	 * stay aligned. A POI with an icon gets white as its colour, others their own colour, and
	 * duplicate labels share one map entry.
	 */
	private void showPoiStackAlert(final int alertTitleStringRessourceId, final List<ObjectOfInterest> stackedPois) {
		final int size = stackedPois.size();
		if (size > 0) {
			final Map<String, Bitmap> poiSiblingsEntryIconMap = new HashMap<String, Bitmap>();
			final Map<String, Integer> poiSiblingsEntryColorMap = new HashMap<String, Integer>();
			final String[] poiSiblingsEntryLabels = new String[size];
			for (int idx = 0; idx < size; idx++) {
				ObjectOfInterest ooi = stackedPois.get(idx);
				if (ooi != null) {
					String label = ooi.getLabel();
					poiSiblingsEntryLabels[idx] = label;
					poiSiblingsEntryIconMap.put(label, ooi.getIcon());
					poiSiblingsEntryColorMap.put(label, ooi.getIcon() != null ? Color.WHITE : ooi.getColor());
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final TextIconMenuChooserArrayAdapter poiSiblingsEntryArrayAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, Arrays.asList(poiSiblingsEntryLabels), poiSiblingsEntryIconMap, poiSiblingsEntryColorMap);
					if (alert != null) {
						alert.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
					builder.setTitle(alertTitleStringRessourceId);
					builder.setSingleChoiceItems(poiSiblingsEntryArrayAdapter, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ObjectOfInterest ooi = stackedPois.get(which);
							// update currentPoi
							setCurrentPoi(ooi, true);
							dialog.dismiss();
						}
					});
					alert = builder.create();
					alert.show();
				}
			});
		}
	}

	/**
	 * Collects the structure LOIs of the category's screen that lie under the topology category.
	 * The map is cleared first, so after the call it holds this floor only.
	 */
	private void prepareStructureLoiToFloorMap(Floor floor, PoiCategory topologyCategory) {
		if (floorToStructureLoisMap == null) {
			floorToStructureLoisMap = new HashMap<>();
		} else {
			floorToStructureLoisMap.clear();
		}
		Set<LocationOfInterest> currentLois = new HashSet<LocationOfInterest>();
		Screen screen = Screen.getInstance(topologyCategory.getScreen());
		for (LocationOfInterest loi : LocationOfInterest.getStructurePois(screen)) {
			if (loi.isDescendantOfCategory(topologyCategory)) {
				currentLois.add(loi);
			}
		}
		floorToStructureLoisMap.put(floor, currentLois);
	}

	/**
	 * Same pattern for infrastructure LOIs; prepareFloorPois calls it again when a floor's entry
	 * is missing.
	 */
	private void prepareInfrastructureLoiToFloorMap(Floor floor, PoiCategory topologyCategory) {
		if (floorToInfrastructureLoisMap == null) {
			floorToInfrastructureLoisMap = new HashMap<>();
		} else {
			floorToInfrastructureLoisMap.clear();
		}
		Set<LocationOfInterest> currentLois = new HashSet<LocationOfInterest>();
		Screen screen = Screen.getInstance(topologyCategory.getScreen());
		for (LocationOfInterest loi : LocationOfInterest.getInfrastructurePois(screen)) {
			if (loi.isDescendantOfCategory(topologyCategory)) {
				currentLois.add(loi);
			}
		}
		floorToInfrastructureLoisMap.put(floor, currentLois);
	}

	/**
	 * Same pattern for always-visible LOIs, which setCurrentPoi adds to the set passed to the
	 * view.
	 */
	private void prepareAlwaysVisibleLoiToFloorMap(Floor floor, PoiCategory topologyCategory) {
		if (floorToAlwaysVisibleLoisMap == null) {
			floorToAlwaysVisibleLoisMap = new HashMap<Floor, Set<LocationOfInterest>>();
		} else {
			floorToAlwaysVisibleLoisMap.clear();
		}
		Set<LocationOfInterest> currentLois = new HashSet<LocationOfInterest>();
		Screen screen = Screen.getInstance(topologyCategory.getScreen());
		for (LocationOfInterest loi : LocationOfInterest.getAlwaysVisiblePois(screen)) {
			if (loi.isDescendantOfCategory(topologyCategory)) {
				currentLois.add(loi);
			}
		}
		floorToAlwaysVisibleLoisMap.put(floor, currentLois);
	}

	/**
	 * Appends to lois the placements of each POI in the category subtree, children first, as LOIs
	 * on the category's screen. null children are skipped and nothing is de-duplicated.
	 */
	public void findDescendentPoisOfCategory(PoiCategory poiCategory, List<LocationOfInterest> lois) {
		if (poiCategory != null) {
			for (PoiCategory child : poiCategory.getChildren()) {
				if (child != null) {
					findDescendentPoisOfCategory(child, lois);
				}
			}
			Screen screen = Screen.getInstance(poiCategory.getScreen());
			for (POI poi : POI.getInstances(poiCategory)) {
				ScreenElement screenElement = poi.getScreenElement(screen.getProperties(), false);
				lois.addAll(LocationOfInterest.getInstances(screenElement.getPlacements()));
			}
		}
	}

	@Override
	public void positionChanged(BELTAVIOSensorAccess sensorAccess, Coordinate position) {
		super.positionChanged(sensorAccess, position);
	}

	@Override
	public void trackAdded(PositionTrack positionTrack) {
		super.trackAdded(positionTrack);
	}

	/**
	 * Members of the current category, else of the screen root. The result is never empty: a
	 * missing or empty list is replaced by one holding the category's list placeholder, a null
	 * category included.
	 */
	public List<ObjectOfInterest> getCurrentOoiSiblings() {
		ObjectOfInterest category = getCurrentCategory();
		List<ObjectOfInterest> siblings = category != null ? category.getChildren() : screenRootPoi != null ? screenRootPoi.getChildren() : null;
		if (siblings == null || siblings.size() == 0) {
			// create filtered list dummy poi to avoid crash
			siblings = new ArrayList<ObjectOfInterest>();
			siblings.add(getNoPoiInList(category));
		}
		return siblings;
	}

	/**
	 * The filter category when a filtered list is shown, otherwise the current POI's parent.
	 */
	public synchronized ObjectOfInterest getCurrentCategory() {
		if (currentFilterCategory == null) {
			return currentPoi.getParent();
		}

		return currentFilterCategory;
	}

	public String getCurrentCategoryName() {
		return getCurrentCategory().getLabel();
	}

	public List<String> getCurrentParentCategoriesNames() {
		List<String> parentCategoriesNames = new ArrayList<String>();
		for (ObjectOfInterest parent : getCurrentParentCategories()) {
			parentCategoriesNames.add(parent.getLabel());
		}
		return parentCategoriesNames;
	}

	/**
	 * With a filter, the filter's ancestors followed by the filter itself; otherwise the current
	 * POI's ancestors.
	 */
	public List<ObjectOfInterest> getCurrentParentCategories() {
		List<ObjectOfInterest> parentCategories;
		if (isFilteredListVisible()) {
			parentCategories = currentFilterCategory.getAncestors();
			parentCategories.add(currentFilterCategory);
		} else {
			parentCategories = currentPoi.getAncestors();
		}

		return parentCategories;
	}

	public synchronized ObjectOfInterest getCurrentPoi() {
		return currentPoi;
	}

	/**
	 * Neighbour within the current category as chosen by getNextChildPoi. Callers treat null as
	 * having no next POI.
	 */
	public ObjectOfInterest getNextPoi() {
		ObjectOfInterest currentCategory = getCurrentCategory();
		return currentCategory.getNextChildPoi(currentPoi);
	}

	public boolean gotoNextPoi() {
		ObjectOfInterest poi = getNextPoi();
		if (poi != null) {
			setCurrentPoi(poi, false);
			return true;
		}
		return false;
	}

	public boolean hasNextPoi() {
		ObjectOfInterest currentCategory = getCurrentCategory();
		if (currentCategory != null) {
			ObjectOfInterest nextCategory = getNextPoi();
			return nextCategory != null;
		}
		return false;
	}

	public ObjectOfInterest getPreviousPoi() {
		ObjectOfInterest currentCategory = getCurrentCategory();
		return currentCategory.getPreviousChildPoi(currentPoi);
	}

	public boolean gotoPreviousPoi() {
		ObjectOfInterest poi = getPreviousPoi();
		if (poi != null) {
			setCurrentPoi(poi, false);
			return true;
		}
		return false;
	}

	public boolean hasPreviousPoi() {
		ObjectOfInterest currentCategory = getCurrentCategory();
		if (currentCategory != null) {
			ObjectOfInterest category = getPreviousPoi();
			return category != null;
		}
		return false;
	}

	/**
	 * Moves up by selecting the current category itself, only outside a filtered list and when
	 * that category has a parent.
	 */
	public boolean gotoCategory() {
		if (canEnterParentCategory(currentPoi) && getCurrentCategory().getParent() != null) {
			setCurrentPoi(getCurrentCategory(), false);
			return true;
		}
		return false;
	}

	public boolean hasParentCategory() {
		ObjectOfInterest currentCategory = getCurrentCategory();
		return currentCategory != null && currentCategory.getParent() != null;
	}

	/**
	 * Allowed without a filter, or when the current POI lies within it. The category is selected
	 * first, then its selected child or else its list placeholder, so the category is pushed onto
	 * the history between the two selections. Because of that fallback, it returns true whenever
	 * entry is allowed.
	 */
	public boolean goIntoPoiCategory(ObjectOfInterest category) {
		boolean filteredCategory = isFilteredCategory(currentPoi);
		boolean canChangeCurrentList = currentFilterCategory == null || filteredCategory;
		boolean enteredCategory = false;
		if (canChangeCurrentList) {
			ObjectOfInterest firstChild = category.getSelectedChild();
			if (firstChild == null) {
				firstChild = getNoPoiInList(category);
			}
			if (firstChild != null) {
				setCurrentPoi(category, false);
				setCurrentPoi(firstChild, false);
				enteredCategory = true;
			}
		}
		return enteredCategory;
	}

	public void executeCurrentPoiShortClickAction() {
		executePoiShortClickAction(getCurrentPoi());
	}

	/**
	 * Placeholders do nothing. A configured or special action runs through
	 * executeNonDefaultPoiAction. Otherwise the POI is selected and then either entered, when it
	 * has children but no content of its own, or opened in the info screen.
	 */
	public void executePoiShortClickAction(final ObjectOfInterest ooi) {
		if (isNoPoi(ooi)) {
			// no short click related actions to be done here
		} else {
			boolean nonDefaultActionIsExecuted = executeNonDefaultPoiAction(ooi);
			if (!nonDefaultActionIsExecuted) {
				setCurrentPoi(ooi, false);
				if (shortClickActionShouldOpenChildren(ooi)) {
					goIntoPoiCategory(ooi);
				} else {
					getViewController().setInfoScreenVisibility(true, ooi);
				}
			}
		}
	}

	/**
	 * True only for a POI that has children but no infos, current HTML notices, questions or form
	 * templates.
	 */
	public boolean shortClickActionShouldOpenChildren(ObjectOfInterest ooi) {
		return DEFAULT_SHORT_CLICK_ACTION_IS_SHOW_CONTENT && !ooi.hasInfos() && !ooi.hasCurrentHtmlNotices() && !ooi.hasPoiQuestions() && !ooi.hasPoiFormTemplates() && ooi.hasChildren();
	}

	public boolean canEnterParentCategory(ObjectOfInterest ooi) {
		return !isFilteredListVisible() && hasParentCategory();
	}

	public boolean canEnterPoiCategory(ObjectOfInterest ooi) {
		return !isFilteredListVisible() && ooi.hasChildren();
	}

	public boolean goIntoCurrentPoiCategory() {
		return goIntoPoiCategory(currentPoi);
	}

	/**
	 * Compares against the cached placeholders, creating the list placeholder for the POI's parent
	 * on the first call.
	 */
	public boolean isNoPoi(ObjectOfInterest poi) {
		return poi.equals(getNoPoiInList(poi.getParent())) || poi.equals(getNoPoiOnFloor());
	}

	public boolean isNoPoiSelected() {
		return isNoPoi(getCurrentPoi());
	}

	public boolean isCurrentPoiACategory() {
		return currentPoi.hasChildren();
	}

	public boolean hasChildCategory() {
		if (currentFilterCategory == null || isFilteredCategory(currentPoi)) {
			return currentPoi.hasChildren();
		}
		return false;
	}

	/**
	 * Scrolls smoothly while the map is visible, and jumps directly while the full list or the
	 * quick-access filter panel covers it. With zoomIfPossible the width is chosen as described at
	 * MIN_ZOOM_DETAIL_WIDTH.
	 */
	public void scrollToPoiLocation(ObjectOfInterest currentPoi, boolean zoomIfPossible) {
		Coordinate centerOfPoi = currentPoi.getMainCenterPosition();

		LbsViewController viewController = getViewController();
		if (!viewController.isFullListVisible() && !viewController.isQuickAccessFilterPanelVisible()) {
			viewController.scrollToCoordinateSmooth(centerOfPoi);
		} else {
			viewController.scrollToCoordinate(centerOfPoi);
		}
		if (zoomIfPossible) {
			double poiWidth = currentPoi.getWidthInMeter();
			// small pois are shown with a minimum detail width
			double width = poiWidth > MIN_ZOOM_DETAIL_WIDTH ? poiWidth : 80.5d;
			viewController.animatedZoomVisibleWidth(width, centerOfPoi);
		}
		if (centerOfPoi != null && currentPoi.hasPosition()) {
			viewController.highlightPointOnMap(centerOfPoi);
		}
	}

	/**
	 * Ignored while the sensor condition selection is shown, or when the touch lies within 35
	 * pixels, converted to meters, of the sensor position. Otherwise a daemon thread hit-tests the
	 * point, and a hit is handled as a long tap. A long tap on the current POI's LOI enters its
	 * category instead of running its short-click action.
	 */
	@Override
	public void longTap(final Vector2D position) {
		super.longTap(position);
		boolean isSensorConditionSelectionVisible = getViewController().isSensorConditionSelectionVisible();
		if (isSensorConditionSelectionVisible) {
			// do nothing ... only show sensor selection
		} else {
			Coordinate touchedPosition = getViewController().getGlobalPositionFromLocalPosition(position);
			Coordinate sensorGlobalPosition = getSensorGlobalPosition();
			if (sensorGlobalPosition != null && touchedPosition.dist2D(sensorGlobalPosition) <= getViewController().getLengthInMeterFromScreenPixelDistance(35)) {
				// do nothing .. the user obviously touched the sensor
			} else {
				Thread singleTapThread = new Thread(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, TAG + " long tapped");
						getCurrentPoi();
						LocationOfInterest loi = findLoiWithLocation(position);
						if (loi != null) {
							handleTouchedLoi(loi, true);
						}
					}
				});
				singleTapThread.setDaemon(true);
				singleTapThread.start();
			}
		}
	}

	/**
	 * Hit testing runs on a daemon thread. A hit whose category has a non-default action only runs
	 * that action. Otherwise handleTouchedLoi runs once, or twice in the full map when the LOI
	 * belongs to the current POI or hides its text. Both calls post to the UI thread in order, so
	 * a tap on another POI's hidden-text LOI first selects that POI, then runs its short-click
	 * action.
	 */
	@Override
	public void singleTapUp(final Vector2D position) {
		super.singleTapUp(position);
		boolean isSensorConditionSelectionVisible = getViewController().isSensorConditionSelectionVisible();
		if (isSensorConditionSelectionVisible) {
			// do nothing ... only show sensor selection
		} else {
			Thread singleTapThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, TAG + " single tapped");
					LocationOfInterest touchedLoi = findLoiWithLocation(position);
					if (touchedLoi != null && !executeNonDefaultPoiAction(touchedLoi.getObjectOfInterestCategory())) {
						// touched loi
						ObjectOfInterest loiCategory = touchedLoi.getObjectOfInterestCategory();
						boolean retriggerTouch = getViewController().isFullMapViewVisible() && (currentPoi.equals(loiCategory) || touchedLoi.isHideTextOnMap());
						handleTouchedLoi(touchedLoi, false);
						if (retriggerTouch) {
							// handle the touched loi a second time in the new poi context to perform the appropriate action
							handleTouchedLoi(touchedLoi, false);
						}
					}
				}
			});
			singleTapThread.setDaemon(true);
			singleTapThread.start();
		}
	}

	/**
	 * Opens the POI editor for a new child of poiParent. The result returns to onActivityResult
	 * under INPUT_POI_DETAILS_REQUEST_CODE, where a missing category key marks a created POI.
	 */
	public void addUserPoi(final ObjectOfInterest poiParent) {
		if (poiParent != null) {
			Intent intent = new Intent(this, PoiDetailsInput.class);
			intent.putExtra("poi_category_to_modify_parent_key", poiParent.getDbCategory().getId());
			startActivityForResult(intent, INPUT_POI_DETAILS_REQUEST_CODE);
		}
	}

	/**
	 * Selects the POI, then opens the editor with its parent's and its own category id.
	 * onActivityResult reads the own id back to reselect the edited POI.
	 */
	public void editUserPoi(final ObjectOfInterest usedPoi) {
		if (usedPoi != null) {
			setCurrentPoi(usedPoi, false);
			Intent intent = new Intent(this, PoiDetailsInput.class);
			intent.putExtra("poi_category_to_modify_parent_key", usedPoi.getParent().getDbCategory().getId());
			intent.putExtra("poi_category_to_modify_key", usedPoi.getDbCategory().getId());
			startActivityForResult(intent, INPUT_POI_DETAILS_REQUEST_CODE);
		}
	}

	/**
	 * Returns true when something other than the default select-and-show handling was done. With a
	 * short-click action, screen change, search, extended search, tour, URL, phone and mail
	 * actions run, and other types return false. Without one, deadline POIs open a date picker,
	 * floor-change POIs switch floors and user-POI parents select their first entry; anything else
	 * returns false.
	 */
	public boolean executeNonDefaultPoiAction(final ObjectOfInterest ooi) {
		boolean actionExecuted = false;

		ElementAction shortClickAction = ooi.getShortClickAction();
		if (shortClickAction != null) {
			actionExecuted = true;
			if (shortClickAction.getType().equals(ElementAction.Type.SCREEN_CHANGE)) {
				ScreenChangeAction screenChangeAction = (ScreenChangeAction) shortClickAction;
				final Screen foundNewCustomStartScreen = Screen.getInstance(screenChangeAction.getTargetScreen());

				// A view mode set on the action is stored for the target screen, so loadData opens
				// that screen in it.
				ViewMode customViewMode = screenChangeAction.getViewMode();
				if (customViewMode != null) {
					screenViewModeMap.put(foundNewCustomStartScreen, customViewMode);
				}

				PoiCategory selectedOoiCategory = screenChangeAction.getSelectedCategory();
				// The target POI is the configured category or the screen's object root. A
				// parentless result is replaced by its selected child, and if still parentless by
				// the target screen's floor placeholder, since setCurrentPoi ignores parentless
				// POIs.
				ObjectOfInterest newCustomStartOoi = selectedOoiCategory != null ? ObjectOfInterest.getInstance(selectedOoiCategory) : ObjectOfInterest.getInstance(foundNewCustomStartScreen.getOoiRootCategory());
				if (newCustomStartOoi.getParent() == null) {
					ObjectOfInterest customOoiSelectedChild = newCustomStartOoi.getSelectedChild();
					if (customOoiSelectedChild != null) {
						newCustomStartOoi = customOoiSelectedChild;
					}
				}
				if (newCustomStartOoi.getParent() == null) {
					// this still means that we have no parent: so use floor NO_POI
					newCustomStartOoi = getNoPoiOnFloor(foundNewCustomStartScreen);
				}

				Log.i(TAG, "Executing screen change action to screen " + foundNewCustomStartScreen.getProperties().getName() + " to poi " + newCustomStartOoi.getLabel());
				// The tapped POI goes onto the history unless it is already on top; peek needs a
				// non-empty history.
				if (!ooi.equals(lastCurrentPois.peek())) {
					lastCurrentPois.push(ooi);
				}
				final ObjectOfInterest foundNewCustomStartOoi = newCustomStartOoi;
				// The selection is posted to the UI thread. A POI on a different screen then goes
				// through AnimatedScreenSwitch inside setCurrentPoi.
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCurrentPoi(foundNewCustomStartOoi, false, false);
					}
				});
			} else if (shortClickAction.getType().equals(ElementAction.Type.PERFORM_SEARCH)) {
				PerformSearchAction performSearchAction = (PerformSearchAction) shortClickAction;
				String searchTerm = performSearchAction.getSearchTerm();
				getViewController().showSearchScreen(searchTerm, null);
			} else if (shortClickAction.getType().equals(ElementAction.Type.PERFORM_EXTENDED_SEARCH)) {
				getViewController().showSearchScreen(ooi);
			} else if (shortClickAction.getType().equals(ElementAction.Type.GO_TO_PATH)) {
				GoToPathAction goToPathAction = (GoToPathAction) shortClickAction;
				// load the corresponding tour
				Path path = goToPathAction.getLinkedPath();
				// setupToursFilter fills this map, so a path without a tour category gives null
				// here.
				ObjectOfInterest tourOoi = tourToOoiCategoryMap.get(path);
				getViewController().showToursFilter(true, tourOoi);
			} else if (shortClickAction.getType().equals(ElementAction.Type.OPEN_HTTP_URL) || shortClickAction.getType().equals(ElementAction.Type.CALL_TEL_NUMBER) || shortClickAction.getType().equals(ElementAction.Type.SEND_MAIL_TO)) {
				// The POI is selected without scrolling before the external app is launched.
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setCurrentPoi(ooi, false, false);
					}
				});

				String urlString = "";
				String action = null;
				if (shortClickAction instanceof OpenHttpUrlAction) {
					urlString = ((OpenHttpUrlAction) shortClickAction).getUrl();
					action = Intent.ACTION_VIEW;
				} else if (shortClickAction instanceof CallTelNumberAction) {
					urlString = ((CallTelNumberAction) shortClickAction).getTelUrl();
					action = Intent.ACTION_DIAL;
				} else if (shortClickAction instanceof SendMailToAction) {
					urlString = ((SendMailToAction) shortClickAction).getMailUrl();
					action = Intent.ACTION_SENDTO;
				} else {
					Log.e(TAG, "unknown action: " + shortClickAction.getClass());
				}

				boolean appStarted = false;
				if (action != null) {
					Uri uri = Uri.parse(urlString);
					Intent readerIntent = new Intent(action, uri);
					// When no app accepts the URI, the bare action is tried. Only if that also
					// fails is the user told, with the URL text.
					if (AndroidTaskProvider.isSuitableAppAvailable(readerIntent)) {
						Log.i(TAG, "Executing " + shortClickAction.getType().toString() + " action for " + urlString);
						startActivity(readerIntent);
						appStarted = true;
					} else {
						// this happens e.g. for tel urls when no phone app is installed
						Log.e(TAG, "no app found for action=" + action + " for ElementAction=" + shortClickAction + ", urlString='" + urlString + "'; try action without urlString");
						readerIntent = new Intent(action);
						try {
							startActivity(readerIntent);
							appStarted = true;
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "failed to start activity without urlString", e);
						}
					}
				}
				if (!appStarted) {
					Log.e(TAG, "No app could be started for " + shortClickAction.getType().toString());
					AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_application_for_viewing_found) + ": " + urlString);
				}
			} else {
				actionExecuted = false;
			}
		} else {
			actionExecuted = true;
			if (ooi.isDeadlinePoi()) {
				DeadlinePoiDatePicker deadlinePoiDatePicker = new DeadlinePoiDatePicker(ooi);
				deadlinePoiDatePicker.showDialog(ooi.getPoiDeadline());
			} else if (ooi.isFloorChangePoi()) {
				// Relative floor count taken from the POI. The floor is set on the UI thread only
				// when both the building control and a target floor exist.
				Integer steps = ooi.getNeededRelativeFloorsToChangeNumber();
				if (steps != null) {
					Log.i(TAG, "Executing floorchange special tag to relative floor " + steps);
					final Floor nextFloor = getRelativeNextFloor(steps);
					final BimControl bimControl = getBimControl();
					if (bimControl != null && nextFloor != null) {
						AndroidTaskProvider.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bimControl.setSelectedFloor(nextFloor);
							}
						});
					}
				}
			} else if (ooi.isUserOoiParent()) {
				// Enters the user-POI parent at its selected child, or at its list placeholder
				// when it has none.
				ObjectOfInterest selectedChild = ooi.getSelectedChild();
				if (selectedChild == null) {
					selectedChild = getNoPoiInList(ooi);
				}
				setCurrentPoi(selectedChild, false);
			} else {
				actionExecuted = false;
			}
		}
		return actionExecuted;
	}

	public boolean isNonDefaultAction(ElementAction action) {
		return action != null && !action.getType().equals(ElementAction.Type.SHOW_POI_INFO);
	}

	public boolean isWeblinkAction(ElementAction action) {
		return action != null && action.getType().equals(ElementAction.Type.OPEN_HTTP_URL);
	}

	/**
	 * On the UI thread. Tapping the current POI's own LOI runs its short-click action, or on a
	 * long tap enters it if it has children. An LOI outside the shown filtered list opens its info
	 * without changing the selection, and any other LOI is selected without scrolling.
	 */
	private void handleTouchedLoi(final LocationOfInterest touchedLoi, final boolean isLongTap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// execute handleTouchedLoi in UI thread
				ObjectOfInterest loiCategory = touchedLoi.getObjectOfInterestCategory();
				Log.d(TAG, TAG + " current Poi: " + currentPoi.getLabel() + " tapped poi: " + touchedLoi.getLabel());
				if (currentPoi.equals(loiCategory)) {
					Log.d(TAG, TAG + " current Poi has location");
					if (isLongTap && loiCategory.hasChildren()) {
						goIntoCurrentPoiCategory();
					} else {
						executeCurrentPoiShortClickAction();
					}
				} else if (isFilteredListVisible() && !currentFilterCategory.getChildren().contains(loiCategory)) {
					getViewController().setInfoScreenVisibility(true, loiCategory);
				} else {
					setCurrentPoi(loiCategory, false, false);
				}
			}
		});
	}

	@Override
	public void touchEnd(Vector2D position) {
		super.touchEnd(position);
		getViewController().delayedHideStatusbar();
	}

	@Override
	public void doubleTap(Vector2D position) {
		super.doubleTap(position);
	}

	/**
	 * Lists the history newest first, adding an entry whenever its screen differs from the last
	 * one added, and a final row exits. By operator precedence the condition reads (screen
	 * differs) or (bottom entry, start POI and not the last added). Entries are labelled by screen
	 * name, the start POI by the start-view text.
	 */
	public void showPreviousScreenStackAlert() {
		if (lastCurrentPois == null) {
			return;
		}
		int size = lastCurrentPois.size();
		if (size <= 0) {
			return;
		}
		Map<String, Bitmap> poiHistoryEntryIconMap = new HashMap<String, Bitmap>();
		Map<String, Integer> poiHistoryEntryColorMap = new HashMap<String, Integer>();
		final List<String> poiHistoryEntryLabels = new ArrayList<String>();
		Map<Integer, Integer> historyIconPosStackPosMap = new HashMap<Integer, Integer>();
		Screen nonDuplicateScreen = getCurrentScreen();
		ObjectOfInterest nonDuplicatePoi = null;
		for (int idx = size - 1, iconPos = 0; idx >= 0; idx--, iconPos++) {
			ObjectOfInterest ooi = lastCurrentPois.get(idx);
			Screen screen = ooi.getScreen();
			if (ooi != null && !screen.equals(nonDuplicateScreen) || idx == 0 && ooi.equals(appStartPoi) && !ooi.equals(nonDuplicatePoi)) {
				historyIconPosStackPosMap.put(iconPos, idx);
				String label;
				boolean isAppStartPoi = ooi.equals(appStartPoi);
				if (isAppStartPoi) {
					label = AndroidTaskProvider.getString(R.string.show_start_view);
				} else {
					label = ooi.getScreen().getProperties().getName();
				}
				poiHistoryEntryLabels.add(label);
				poiHistoryEntryIconMap.put(label, isAppStartPoi ? AndroidTaskProvider.getSampledBitmap(R.drawable.home, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4) : ooi.getIcon());
				poiHistoryEntryColorMap.put(label, ooi.getColor());
				nonDuplicatePoi = ooi;
				nonDuplicateScreen = screen;
			}
		}
		String exitAppText = AndroidTaskProvider.getString(R.string.exit_app);
		poiHistoryEntryLabels.add(exitAppText);
		final int exitAppEntryIdx = poiHistoryEntryLabels.size() - 1;
		poiHistoryEntryIconMap.put(exitAppText, AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_close_app, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4));
		poiHistoryEntryColorMap.put(exitAppText, Color.WHITE);

		if (poiHistoryEntryLabels.size() > 0) {
			// newest entries are listed first
			TextIconMenuChooserArrayAdapter poiHistoryEntryArrayAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, poiHistoryEntryLabels, poiHistoryEntryIconMap, poiHistoryEntryColorMap);
			if (alert != null) {
				alert.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
			builder.setTitle(R.string.go_back_to);
			builder.setSingleChoiceItems(poiHistoryEntryArrayAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == exitAppEntryIdx) {
						finishActivity();
					} else {
						// Pops until the top's screen name equals the chosen label, keeping at
						// least one entry. The start-view label matches no screen name, so
						// choosing it pops down to the bottom entry.
						String poiText = poiHistoryEntryLabels.get(which);
						synchronized (lastCurrentPois) {
							// pop the history until the selected screen is on top
							boolean searchSelectedScreen = true;
							while (searchSelectedScreen && lastCurrentPois.size() > 1) {
								boolean isSelectedScreen = poiText.equals(lastCurrentPois.peek().getScreen().getProperties().getName());
								searchSelectedScreen = !isSelectedScreen;
								if (!isSelectedScreen) {
									lastCurrentPois.pop();
								}
							}
							ObjectOfInterest poi = lastCurrentPois.peek();
							ObjectOfInterest currentPoi = getCurrentPoi();
							if (lastCurrentPois.size() > 1 && poi.equals(currentPoi)) {
								lastCurrentPois.pop();
							}
							setCurrentPoi(poi, false, false);
							if (lastCurrentPois.size() > 1) {
								lastCurrentPois.pop();
							}
						}
						dialog.dismiss();
					}
				}
			});
			alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Pops history entries from the top while they are on the current screen and are not siblings
	 * of the current POI's parent. It stops at a screen change, at such a sibling, at an entry
	 * without a screen (logged), or when one entry is left.
	 */
	private void clearBackStackToPreviousLogicalPoiLevel() {
		Screen currentScreen = getCurrentScreen();
		ObjectOfInterest poi = getCurrentPoi();
		if (poi != null) {
			ObjectOfInterest parent = poi.getParent();
			List<ObjectOfInterest> parents = new ArrayList<ObjectOfInterest>();
			if (parent != null) {
				parents.addAll(parent.getSiblings());
			}
			synchronized (lastCurrentPois) {
				while (lastCurrentPois.size() > 1) {
					ObjectOfInterest popPoi = lastCurrentPois.peek();
					Screen popScreen = popPoi.getScreen();
					if (popScreen == null) {
						POI dbPoi = popPoi.getDbPoi();
						if (dbPoi == null) {
							Log.e(TAG, "Poi has no screen attached: poiID=" + popPoi.getLabel());
						} else {
							Log.e(TAG, "Poi has no screen attached: poiID=" + dbPoi.getId());
						}
						break;
					}
					boolean isSameScreen = popScreen.equals(currentScreen);
					boolean isSameParent = parents.contains(popPoi);
					if (!isSameScreen) {
						// we have changed the screen: enough cleared
						break;
					} else if (isSameParent) {
						// stop since the previous parent has been found
						break;
					}
					lastCurrentPois.pop();
				}
			}
		}
	}

	/**
	 * The view may consume Back first, unless the current POI is a single-list POI. Otherwise
	 * same-level history entries are cleared and the top entry is selected with a forced refresh,
	 * then popped. When no earlier entry remains, the activity ends through the superclass, or
	 * directly for single-list POIs. The history is reseeded with appStartPoi if it ends empty.
	 */
	@Override
	public void onBackPressed() {
		LbsViewController viewController = getViewController();
		boolean isOneListPoiVisibleInContentScreen = isSingleListOnlyPoi(getCurrentPoi());
		boolean viewHandledBackPressed = false;
		if (!isOneListPoiVisibleInContentScreen) {
			viewHandledBackPressed = viewController.onBackPressed();
		}
		// Grouping by precedence: (view did not handle it and history is non-empty) or a
		// single-list POI is shown.
		if (!viewHandledBackPressed && lastCurrentPois.size() > 0 || isOneListPoiVisibleInContentScreen) {
			// remove all entries that still have the same parent in the same screen as the topmost element
			clearBackStackToPreviousLogicalPoiLevel();

			if (lastCurrentPois.size() > 0) {
				ObjectOfInterest currentPoi = getCurrentPoi();
				ObjectOfInterest lastPoi = lastCurrentPois.peek();

				setCurrentPoi(lastPoi, true);
				boolean changedScreen = false;
				Screen currentScreen = currentPoi.getScreen();
				if (currentScreen != null && lastPoi != null) {
					changedScreen = !currentScreen.equals(lastPoi.getScreen());
				}
				ObjectOfInterest popPoi = null;
				// After a screen change, or once the selection has really moved to lastPoi,
				// entries are popped down to and including lastPoi, keeping at least one.
				if (changedScreen || lastPoi.equals(getCurrentPoi())) {
					while (lastCurrentPois.size() > 1) {
						popPoi = lastCurrentPois.pop();
						if (popPoi.equals(lastPoi)) {
							break;
						}
					}
					// update list screen
					if (viewController.isFullListVisible()) {
						viewController.datasetChanged();
					}
				}
				// Nothing popped, same screen and at most one entry left: there is no earlier
				// place to go, so Back leaves.
				if (!changedScreen && lastCurrentPois.size() <= 1 && popPoi == null) {
					// exit activity
					if (isOneListPoiVisibleInContentScreen) {
						// exit without asking
						finishActivity();
						return;
					} else {
						super.onBackPressed();
					}
				}
				// If the old POI ended up on top, it is dropped so the next Back does not return
				// to it.
				if (lastCurrentPois.size() > 1) {
					popPoi = lastCurrentPois.peek();
					if (popPoi.equals(currentPoi)) {
						lastCurrentPois.pop();
					}
				}
			} else {
				if (isOneListPoiVisibleInContentScreen) {
					// exit without asking
					finishActivity();
					return;
				} else {
					super.onBackPressed();
				}
			}
		} else if (!viewHandledBackPressed && lastCurrentPois.size() <= 1) {
			super.onBackPressed();
		}
		if (isOneListPoiVisibleInContentScreen) {
			// make sure info screen is set back to hidden
			viewController.setInfoScreenVisibility(false);
		}
		if (lastCurrentPois.isEmpty()) {
			lastCurrentPois.add(appStartPoi);
		}
	}

	/**
	 * Lists every history entry newest first, so row i lies i pops below the top, and adds an exit
	 * row. Example on one screen: with history [S, A, B] and B current, choosing A pops B, takes A
	 * and pops it. setCurrentPoi then pushes B, which is dropped again as the old current POI,
	 * leaving [S] with A current.
	 */
	public void showPreviousPoiStackAlert() {
		if (lastCurrentPois == null) {
			return;
		}
		int size = lastCurrentPois.size();
		if (size <= 0) {
			return;
		}
		Map<String, Bitmap> poiHistoryEntryIconMap = new HashMap<String, Bitmap>();
		Map<String, Integer> poiHistoryEntryColorMap = new HashMap<String, Integer>();
		String[] poiHistoryEntryLabels = new String[size + 1];
		for (int idx = size - 1, iconPos = 0; idx >= 0; idx--, iconPos++) {
			ObjectOfInterest ooi = lastCurrentPois.get(idx);
			if (ooi != null) {
				String label = ooi.getLabel();
				poiHistoryEntryLabels[iconPos] = label;
				poiHistoryEntryIconMap.put(label, ooi.equals(appStartPoi) ? AndroidTaskProvider.getSampledBitmap(R.drawable.home, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4) : ooi.getIcon());
				poiHistoryEntryColorMap.put(label, ooi.getColor());
			}
		}
		String exitAppText = AndroidTaskProvider.getString(R.string.exit_app);
		poiHistoryEntryLabels[size] = exitAppText;
		final int exitAppEntryIdx = size;
		poiHistoryEntryIconMap.put(exitAppText, AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_close_app, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4));
		poiHistoryEntryColorMap.put(exitAppText, Color.WHITE);

		if (poiHistoryEntryIconMap.size() > 0) {
			// newest entries are listed first
			TextIconMenuChooserArrayAdapter poiHistoryEntryArrayAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, Arrays.asList(poiHistoryEntryLabels), poiHistoryEntryIconMap, poiHistoryEntryColorMap);
			if (alert != null) {
				alert.dismiss();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
			builder.setTitle(R.string.go_back_to);
			builder.setSingleChoiceItems(poiHistoryEntryArrayAdapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == exitAppEntryIdx) {
						finishActivity();
					} else {
						for (int i = 0; i < which; i++) {
							lastCurrentPois.pop();
						}
						ObjectOfInterest poi = lastCurrentPois.peek();
						if (lastCurrentPois.size() > 1) {
							lastCurrentPois.pop();
						}
						ObjectOfInterest currentPoi = getCurrentPoi();
						setCurrentPoi(poi, true);
						if (lastCurrentPois.size() > 1) {
							if (lastCurrentPois.peek().equals(currentPoi)) {
								lastCurrentPois.pop();
							}
						}
						dialog.dismiss();
					}
				}
			});
			alert = builder.create();
			alert.show();
		}
	}

	/**
	 * A long Back press closes the info screen or, failing that, the quick-access filter panel. It
	 * then offers the POI history chooser.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LbsViewController viewController = getViewController();
			if (viewController.isInfoScreenVisible()) {
				viewController.setInfoScreenVisibility(false);
			} else if (viewController.isQuickAccessFilterPanelVisible()) {
				viewController.showLastNonSearchLayout();
			}
			if (lastCurrentPois.size() > 0) {
				showPreviousPoiStackAlert();
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * When the new floor is not the current POI's recorded floor, picks a POI there: the last one
	 * selected on that floor, else a category LOI found there, else the floor placeholder. A
	 * filtered list instead takes the first sibling with an LOI on the floor. In map mode the
	 * current POI stays if one of its LOIs is among the highest-level LOIs found walking up from
	 * it. On a matching floor nextPoi stays null, which setCurrentPoi ignores.
	 */
	@Override
	public void selectedFloorChanged(Floor oldFloor, Floor newFloor) {
		super.selectedFloorChanged(oldFloor, newFloor);
		if (screenRootPoi != null) {
			ObjectOfInterest nextPoi = null;
			if (!newFloor.equals(poiFloorMap.get(currentPoi))) {
				Set<LocationOfInterest> possibleNewLois = floorToCurrentCategoryLoisMap.get(newFloor);
				// A missing or empty entry is built on demand.
				if (possibleNewLois == null || possibleNewLois.size() == 0) {
					prepareFloorPois(newFloor);
					possibleNewLois = floorToCurrentCategoryLoisMap.get(newFloor);
				}

				// reuse the last poi selected on this floor
				nextPoi = floorLastPoiMap.get(newFloor);
				if (nextPoi == null) {
					if (possibleNewLois != null && possibleNewLois.size() > 0) {
						// set first category as current poi now items found
						nextPoi = possibleNewLois.iterator().next().getObjectOfInterestCategory();
					} else {
						// found no suitable poi on this floor
						nextPoi = getNoPoiOnFloor();
					}
				}
				if (isFilteredListVisible()) {
					// if we are in the list views we have to check if we can go on in the same filter hierarchy
					prepareFloorPois(newFloor);
					Set<LocationOfInterest> lois = allCurrentPoisToShowOnFloor;
					nextPoi = getNoPoiOnFloor();
					for (ObjectOfInterest category : getCurrentOoiSiblings()) {
						for (LocationOfInterest loi : category.getLocationsOfInterest()) {
							if (lois.contains(loi)) {
								// found suitable category
								nextPoi = category;
								break;
							}
						}
						// The outer loop stops at the first sibling that matched.
						if (!nextPoi.equals(getNoPoiOnFloor())) {
							break;
						}
					}
				} else {
					// only needed for map view: calculate a new current category based on move to new floor
					Set<LocationOfInterest> lois = new HashSet<LocationOfInterest>();
					// Candidates run from the current POI up through its ancestors, and lois
					// accumulates across those levels.
					List<ObjectOfInterest> parentCategoriesList = currentPoi.getAncestors();
					parentCategoriesList.add(0, currentPoi);
					PoiCategory floorToTopologyCategory = floorToTopologyCategoryMap.get(newFloor);
					for (ObjectOfInterest parentCategory : parentCategoriesList) {
						extractHighestLevelLoisFromFloor(lois, floorToTopologyCategory, parentCategory);
						if (lois.size() > 0) {
							List<LocationOfInterest> parentLocations = currentPoi.getLocationsOfInterestInCategory(floorToTopologyCategory);
							boolean foundParent = false;
							for (LocationOfInterest parentLocation : parentLocations) {
								if (lois.contains(parentLocation)) {
									nextPoi = currentPoi;
									foundParent = true;
									break;
								}
							}
							if (!foundParent && nextPoi == null) {
								nextPoi = lois.iterator().next().getObjectOfInterestCategory();
							}
						}
					}
				}
			}
			getViewController().getCurrentlyVisibleContentScreenCenterGlobalPosition();
			// focus new poi .. change floor in any case
			setCurrentPoi(nextPoi, true, true);
		}
	}

	/**
	 * True only when the current user list's entries all lie on one screen, that screen is of GEO
	 * type and routing is possible there. Example: three entries on one geo screen give a set size
	 * of 1 and a count of 1. One entry on a second screen makes the set size 2, so the result is
	 * false.
	 */
	public boolean isWatchlistRoutingPossible() {
		ObjectOfInterest currentUserListCategory = getCurrentUserListCategory();
		boolean routingPossible = false;
		if (currentUserListCategory != null) {
			// routing is only possible when all entries are on a single geo screen
			Set<Screen> screenSet = new HashSet<Screen>();
			int geoScreenCount = 0;
			for (ObjectOfInterest ooi : currentUserListCategory.getChildren()) {
				Screen screen = ooi.getScreen();
				if (screenSet.add(screen) && screen.getProperties().getType().equals(ScreenProperties.Type.GEO)) {
					geoScreenCount++;
				}
			}
			if (screenSet.size() == 1 && geoScreenCount == 1) {
				Screen screen = screenSet.iterator().next();
				routingPossible = isRoutingPossible(screen);
			}
		}
		return routingPossible;
	}

	/**
	 * Works only for the default list. It routes through all LOI centres of the current filter
	 * category's children, so that list must be the shown filter; with no targets, or no routing
	 * available, the user is informed.
	 */
	public void routeThroughList(boolean showInGoogleMaps) {
		if (currentUserList != null && currentUserList.getLabel().equals(DEFAULT_LIST_NAME)) {
			List<ObjectOfInterest> listEntries = currentFilterCategory.getChildren();
			List<Coordinate> routeTargets = new ArrayList<Coordinate>();
			for (ObjectOfInterest ooi : listEntries) {
				routeTargets.addAll(ooi.getLoiCenterPositions());
			}
			if (routeTargets.size() > 0 && isRoutingPossible()) {
				getViewController().showSplitMapTextView();
				if (!showInGoogleMaps) {
					startRouting(currentUserList.getLabel(), routeTargets, false);
				} else {
					showRouteInGoogleMaps(routeTargets);
				}
			} else {
				AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_route_found));
			}
		}
	}

	@Override
	public void selectedAreaChanged(Area oldArea, Area newArea) {
		super.selectedAreaChanged(oldArea, newArea);
	}

	public void addToFavoritesList(final ObjectOfInterest ooi) {
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.poi_action_add_to_favorites_symbol, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		addOrRemoveFromListAndNotify(false, symbol, FAVORITE_LIST_NAME, ooi);
		ooi.setIsFavorite(true);
	}

	public void addToCurrentList(final ObjectOfInterest ooi) {
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.poi_action_add_to_my_list_symbol, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		addOrRemoveFromListAndNotify(false, symbol, currentUserList.getLabel(), ooi);
	}

	/**
	 * Favourite flags of the listed POIs are reset before the list is emptied, and a shown filter
	 * on this list is closed.
	 */
	public synchronized void clearFavoritesList() {
		for (ScreenElement screenElement : nameToUserListMap.get(FAVORITE_LIST_NAME).getScreenElements()) {
			ObjectOfInterest ooi = ObjectOfInterest.getInstance(screenElement.getOoiCategory());
			if (ooi != null) {
				ooi.setIsFavorite(false);
			}
		}
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.remove_from_favorites, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		clearList(symbol, FAVORITE_LIST_NAME);
		if (isFilteredCategory(getCurrentCategory())) {
			setFilteredCategory(null);
		}
	}

	public synchronized void clearCurrentList() {
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.remove_from_my_list, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		clearList(symbol, currentUserList.getLabel());
		if (isFilteredCategory(getCurrentCategory())) {
			setFilteredCategory(null);
		}
	}

	/**
	 * Only the two built-in lists can be cleared. A filter category that maps to no user list has
	 * no label, so nothing happens.
	 */
	public void clearFilteredList() {
		UserList userList = ooiCategoryToUserListMap.get(currentFilterCategory);
		String listName = userListToNameMap.get(userList);
		if (listName != null) {
			if (listName.equals(DEFAULT_LIST_NAME)) {
				clearCurrentList();
			} else if (listName.equals(FAVORITE_LIST_NAME)) {
				clearFavoritesList();
			}
			setFilteredCategory(null);
		}
	}

	/**
	 * Removes all entries using a copy of the element list, saves and commits, then empties the
	 * in-memory category; if that list is shown, its placeholder is selected. The copy's size
	 * gives the removed count in the notice. A database error is logged and reported, and the
	 * in-memory category stays unchanged.
	 */
	private synchronized void clearList(Bitmap symbol, String listName) {
		UserList userList = nameToUserListMap.get(listName);
		if (userList != null) {
			List<ScreenElement> entries = new ArrayList<ScreenElement>(userList.getScreenElements());
			for (ScreenElement screenElement : entries) {
				userList.removeEntry(screenElement);
			}
			try {
				userList.save();
				CadmsDB.getInstance().commit();
				ObjectOfInterest ooi = userListToOoiCategoryMap.get(userList);
				ooi.getChildren().clear();
				if (ooi.equals(currentFilterCategory) && ooi.getChildren().size() == 0) {
					setCurrentPoi(getNoPoiInList(ooi), true);
				}
				getViewController().showListNotification(symbol, entries.size() + " " + AndroidTaskProvider.getString(R.string.elements) + " " + AndroidTaskProvider.getString(R.string.removed) + " " + AndroidTaskProvider.getString(R.string.from) + " " + userList.getLabel());
				getViewController().datasetChanged();
			} catch (Exception e) {
				Log.e(TAG, "Error saving UserList " + userList.getLabel() + " after clearing list", e);
				getViewController().showListNotification(symbol, AndroidTaskProvider.getString(R.string.error_on_save_of_list) + " " + userList.getLabel());
			}
		} else {
			Log.e(TAG, "Unknown UserList " + listName);
		}
	}

	public synchronized void removeFromFavoritesList(ObjectOfInterest ooi) {
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.poi_action_remove_from_favorites_symbol, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		addOrRemoveFromListAndNotify(true, symbol, FAVORITE_LIST_NAME, ooi);
		ooi.setIsFavorite(false);
	}

	public synchronized void removeFromCurrentList(final ObjectOfInterest ooi) {
		Bitmap symbol = AndroidTaskProvider.getSampledBitmap(R.drawable.poi_action_remove_from_my_list_symbol, NOTIFICATION_ICON_HEIGHT, NOTIFICATION_ICON_HEIGHT);
		addOrRemoveFromListAndNotify(true, symbol, currentUserList.getLabel(), ooi);
	}

	/**
	 * Updates the list for each screen element of the POI's database record, then saves and
	 * commits before changing the in-memory category. The follow-up POI is chosen from the list as
	 * it was: its placeholder if the list had one member, else a neighbour when the changed POI is
	 * current. If the list is shown, the follow-up is selected; a null follow-up leaves the
	 * selection unchanged, because setCurrentPoi ignores null.
	 */
	private synchronized void addOrRemoveFromListAndNotify(boolean remove, Bitmap symbol, String listName, ObjectOfInterest ooi) {
		UserList userList = nameToUserListMap.get(listName);
		if (userList != null) {
			try {
				POI dbOoi = ooi.getDbPoi();
				List<ScreenElement> screenElements = ScreenElement.getInstances(dbOoi, null, null);
				for (ScreenElement screenElement : screenElements) {
					if (remove) {
						userList.removeEntry(screenElement);
					} else {
						userList.addEntry(screenElement);
					}
				}
				userList.save();
				CadmsDB.getInstance().commit();
				ObjectOfInterest listCategory = userListToOoiCategoryMap.get(userList);
				ObjectOfInterest followUpPoi = null;
				if (listCategory.equals(currentFilterCategory)) {
					if (listCategory.getChildren().size() == 1) {
						followUpPoi = getNoPoiInList(listCategory);
					} else {
						if (ooi.equals(getCurrentPoi())) {
							followUpPoi = hasPreviousPoi() ? getPreviousPoi() : getNextPoi();
						}
					}
				}
				if (remove) {
					listCategory.removeChild(ooi);
					getViewController().showListNotification(symbol, ooi.getLabel() + " " + AndroidTaskProvider.getString(R.string.removed) + " " + AndroidTaskProvider.getString(R.string.from) + " " + userList.getLabel());
				} else {
					listCategory.addChild(ooi);
					getViewController().showListNotification(symbol, ooi.getLabel() + " " + AndroidTaskProvider.getString(R.string.added) + " " + AndroidTaskProvider.getString(R.string.to) + " " + userList.getLabel());
				}
				if (listCategory.equals(currentFilterCategory)) {
					setCurrentPoi(followUpPoi, true);
					getViewController().datasetChanged();
				}
				getViewController().refreshGui();
			} catch (Exception e) {
				Log.e(TAG, "Error saving UserList " + userList.getLabel() + " after remove poi", e);
				getViewController().showListNotification(symbol, AndroidTaskProvider.getString(R.string.error_on_save_of_list) + " " + userList.getLabel());
			}
		} else {
			Log.e(TAG, "Unknown UserList " + listName);
		}
	}

	/**
	 * isFavorite is a cached three-state flag where null means unknown. The list is checked once
	 * and the answer is stored on the POI.
	 */
	public boolean isOnFavoriteList(ObjectOfInterest ooi) {
		Boolean isOnList = ooi.isFavorite();
		if (isOnList == null) {
			isOnList = isOnList(FAVORITE_LIST_NAME, ooi);
			ooi.setIsFavorite(isOnList);
		}
		return isOnList;
	}

	public boolean isOnCurrentList(ObjectOfInterest ooi) {
		boolean isOnList = false;
		if (currentUserList != null) {
			String currentListName = currentUserList.getLabel();
			isOnList = isOnList(currentListName, ooi);
		}
		return isOnList;
	}

	private synchronized boolean isOnList(String listName, ObjectOfInterest ooi) {
		UserList userList = nameToUserListMap.get(listName);
		ObjectOfInterest mappedOoi = userListToOoiCategoryMap.get(userList);
		boolean isOnList = false;
		if (mappedOoi != null) {
			isOnList = mappedOoi.getChildren().contains(ooi);
		}
		return isOnList;
	}

	/**
	 * Sets the tour category as the filter when a tour is given or one is already shown. Passing
	 * null while a tour is shown gives a null category and so closes the filter.
	 */
	@Override
	public void showTourRoute(Path tour) {
		if (tour != null || getShownTour() != null) {
			ObjectOfInterest tourOoi = tourToOoiCategoryMap.get(tour);
			setTourCategory(tourOoi);
		}
		super.showTourRoute(tour);
	}

	/**
	 * A null POI with no tour shown passes null on. Otherwise the POI's tour is shown, which is
	 * null if the POI is not a tour category.
	 */
	public void showTourRoute(ObjectOfInterest ooi) {
		if (ooi == null && getShownTour() == null) {
			showTourRoute((Path) null);
		} else {
			Path tour = ooiCategoryToTourMap.get(ooi);
			showTourRoute(tour);
		}
	}

	public void setTourCategory(ObjectOfInterest category) {
		setFilteredCategory(category);
	}

	public void setSpecialOffersListCategory() {
		setFilteredCategory(getSpecialOffersCategory());
	}

	public ObjectOfInterest getSpecialOffersCategory() {
		if (specialOffersCategory == null) {
			setupSpecialOffers(getCurrentScreen());
		}
		return specialOffersCategory;
	}

	public void setCurrentUserListCategory() {
		setFilteredCategory(getCurrentUserListCategory());
	}

	public ObjectOfInterest getCurrentUserListCategory() {
		return userListToOoiCategoryMap.get(currentUserList);
	}

	public void setFavoriteUserListCategory() {
		setFilteredCategory(getFavoriteUserListCategory());
	}

	public ObjectOfInterest getFavoriteUserListCategory() {
		UserList userList = nameToUserListMap.get(FAVORITE_LIST_NAME);
		ObjectOfInterest category = userListToOoiCategoryMap.get(userList);
		return category;
	}

	/**
	 * The split screen is locked while a filter is set. The POI selected is the filter's selected
	 * child. When clearing, it is the current POI unless that is a placeholder, else the current
	 * category's selected child. The last fallback is the filter's list placeholder (null key when
	 * clearing), and the selection is forced so the view refreshes even for the same POI.
	 */
	private synchronized void setFilteredCategory(final ObjectOfInterest newFilteredCategory) {
		getViewController().lockSplitMapTextScreen(newFilteredCategory != null);

		// set new filtered category as current
		currentFilterCategory = newFilteredCategory;

		// select the poi to show in the new filter state
		ObjectOfInterest poi = null;
		if (currentFilterCategory != null) {
			poi = newFilteredCategory.getSelectedChild();
		} else {
			// reset category to display
			if (!isNoPoiSelected()) {
				// keep the current poi
				poi = getCurrentPoi();
			} else {
				poi = getCurrentCategory().getSelectedChild();
			}
		}
		if (poi == null) {
			poi = getNoPoiInList(currentFilterCategory);
		}
		setCurrentPoi(poi, true);
	}

	public void setFullCategoryHierarchy() {
		setFilteredCategory(null);
	}

	public boolean isUserEditableListVisible() {
		boolean visible = isFilteredListVisible() && ooiCategoryToUserListMap.get(currentFilterCategory) != null;
		return visible;
	}

	public boolean isFilteredListVisible() {
		return currentFilterCategory != null;
	}

	/**
	 * True when ooi is the filter category or one of its descendants.
	 */
	public boolean isFilteredCategory(ObjectOfInterest ooi) {
		boolean ooiInFilterCategory = ooi.getAncestors().contains(currentFilterCategory) || ooi.equals(currentFilterCategory);
		return ooiInFilterCategory;
	}

	public boolean isRoutableUserListVisible() {
		return isUserEditableListVisible() && ooiCategoryToUserListMap.get(currentFilterCategory).equals(nameToUserListMap.get(DEFAULT_LIST_NAME));
	}

	/**
	 * The web search and Wikipedia entries are bound by label to their runnables. A label without
	 * a runnable shows a not-implemented notice.
	 */
	public void showExternalSearchDialog(String searchTerm) {
		Map<String, Runnable> runnableMap = new HashMap<String, Runnable>();
		Map<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
		Map<String, Integer> colorMap = new HashMap<String, Integer>();
		List<String> entryLabelList = new ArrayList<String>();

		// add new search operations of interest ...
		AndroidTaskProvider.createDialogEntry(0, runnableMap, iconMap, colorMap, entryLabelList, AndroidTaskProvider.getString(R.string.search_the_web), 0, AndroidTaskProvider.getSampledBitmap(R.drawable.show_web_url, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4), new Runnable() {
			@Override
			public void run() {
				searchInWeb(searchTerm);
			}
		});
		AndroidTaskProvider.createDialogEntry(0, runnableMap, iconMap, colorMap, entryLabelList, AndroidTaskProvider.getString(R.string.search_wikipedia), 0, AndroidTaskProvider.getSampledBitmap(R.drawable.show_wikipedia_url, NOTIFICATION_ICON_HEIGHT * 3 / 4, NOTIFICATION_ICON_HEIGHT * 3 / 4), new Runnable() {
			@Override
			public void run() {
				searchInWikipedia(searchTerm);
			}
		});
		TextIconMenuChooserArrayAdapter arrayAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, entryLabelList, iconMap, colorMap);
		AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
		builder.setTitle(AndroidTaskProvider.getString(R.string.get_external_info) + "\n" + searchTerm);
		builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String menuEntryId = entryLabelList.get(position);
				Runnable runnable = runnableMap.get(menuEntryId);
				if (runnable != null) {
					runnable.run();
				} else {
					AndroidTaskProvider.informUserNotImplementedYet(menuEntryId);
				}
				dialog.dismiss();
			}
		});
		builder.show();

	}

	/**
	 * The Wikipedia host follows the device language, and the term is URL-encoded as UTF-8. If no
	 * viewer can be started, the provider is reported as not found.
	 */
	public void searchInWikipedia(String searchTerm) {
		try {
			String wikiBaseUrl = "https://" + Locale.getDefault().getLanguage() + ".wikipedia.org/wiki/Special:Search?fulltext=Search&search=";
			String urlString = wikiBaseUrl + URLEncoder.encode(searchTerm, "UTF-8");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(urlString));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.provider_not_found));
		}
	}

	/**
	 * Same pattern with a web search URL; exceptions are only reported to the user.
	 */
	public void searchInWeb(String searchTerm) {
		try {
			String webBaseUrl = "http://www.google.com/#q=";
			String urlString = webBaseUrl + URLEncoder.encode(searchTerm, "UTF-8");
			Uri uri = Uri.parse(urlString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.provider_not_found));
		}
	}

	public List<ObjectOfInterest> getExtendedSearchPois() {
		synchronized (this) {
			if (extendedSearchPois == null) {
				setupExtendedSearchPois();
			}
		}
		return extendedSearchPois;
	}

	/**
	 * Full-text search in the database. An SQL error is printed, and whatever the query holds is
	 * returned.
	 */
	public List<POIQueryResult> searchForPois(String toSearch) {
		POIQuery query = new POIQuery(toSearch, false);

		try {
			CadmsDB.getInstance().searchPois(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		List<POIQueryResult> list = query.getPoiResult();
		return list;
	}

	/**
	 * Searches each screen for POIs whose additional info of this type matches. Each result gets
	 * interest 1 and the text TYPE:term.
	 */
	public List<POIQueryResult> searchForPois(AddInfoFunction.Type type, String toSearch) {
		List<POIQueryResult> resultList = new ArrayList<POIQueryResult>();
		for (Screen screen : Screen.getScreens()) {

			List<POI> poiList = POI.getInstances(screen.getProperties(), type, toSearch);
			for (POI poi : poiList) {
				resultList.add(new POIQueryResult(poi, 1, type.toString() + ":" + toSearch));
			}
		}
		return resultList;
	}

	/**
	 * Non-conjunctive mode concatenates the text and additional-info results. Conjunctive mode
	 * keeps text results also found by the info search when infos are given, then info results
	 * also in that set when the term is not blank, and adds both. Example: a blank term with infos
	 * gives all info results. Results sort by descending interest, ties by POI label.
	 */
	public List<POIQueryResult> searchForPois(String toSearch, Collection<AdditionalInfo> additionalInfos, boolean conjunctive) {
		List<POIQueryResult> result = new ArrayList<POIQueryResult>();
		List<POIQueryResult> tmpResultSearch = new ArrayList<POIQueryResult>();
		if (toSearch != null && !toSearch.isEmpty()) {
			tmpResultSearch = searchForPois(toSearch);
		}
		List<POIQueryResult> tmpResultAdditionalInfo = new ArrayList<POIQueryResult>();

		List<PoiAdditionalInfo> additionalInfoForAllPois = new ArrayList<PoiAdditionalInfo>();

		if (additionalInfos.size() > 0) {
			AdditionalInfo[] additionalInfosArray = new AdditionalInfo[additionalInfos.size()];
			additionalInfos.toArray(additionalInfosArray);
			additionalInfoForAllPois = PoiAdditionalInfo.getInstances(conjunctive, additionalInfosArray);
		}

		for (PoiAdditionalInfo poiAdditionalInfo : additionalInfoForAllPois) {
			POIQueryResult queryResult = new POIQueryResult(poiAdditionalInfo.getPoi(), 1, poiAdditionalInfo.getInfo().getLabel());
			tmpResultAdditionalInfo.add(queryResult);
		}
		if (conjunctive) {
			List<POIQueryResult> uniqueToSearch = new ArrayList<POIQueryResult>(tmpResultSearch);
			if (additionalInfos.size() > 0) {
				uniqueToSearch.retainAll(tmpResultAdditionalInfo);
			}
			result.addAll(uniqueToSearch);
			List<POIQueryResult> uniqueToAdditionalInfo = new ArrayList<POIQueryResult>(tmpResultAdditionalInfo);
			if (toSearch != null && !toSearch.trim().isEmpty()) {
				uniqueToAdditionalInfo.retainAll(uniqueToSearch);
			}
			result.addAll(uniqueToAdditionalInfo);
		} else {
			result.addAll(tmpResultSearch);
			result.addAll(tmpResultAdditionalInfo);
		}
		Collections.sort(result, new Comparator<POIQueryResult>() {
			@Override
			public int compare(POIQueryResult o1, POIQueryResult o2) {
				if (o1.interest == o2.interest) {
					return o1.poi.getLabel().compareTo(o2.poi.getLabel());
				}
				if (o1.interest > o2.interest) {
					return -1;
				} else {
					return 1;
				}
			}
		});
		return result;
	}

	/**
	 * Starts the scanner only when the camera permission is already held. Otherwise the request
	 * result arrives in onRequestPermissionsResult, which calls this again.
	 */
	public void startBarcodeScanner() {
		boolean enoughPermissions = PermissionRequestUtil.askForPermission(this, Manifest.permission.CAMERA, ASK_SEARCH_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE);
		if (enoughPermissions) {
			Intent intent = new Intent(AndroidTaskProvider.getActivityContext(), CaptureActivity.class);
			intent.setAction("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, BARCODE_REQUEST_SEARCH_CODE);
		}

	}

	/**
	 * Cancelled results return early, before freeMemory. A location barcode scrolls, changes floor
	 * and searches once resumed; web URLs are opened, and other text is searched as BARCODE info.
	 * Location QR scans switch to the split view once resumed. POI editor results reselect an
	 * edited POI or rebuild the user lists after a creation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == BARCODE_REQUEST_SEARCH_CODE) {
			// handle scan result
			if (resultCode == RESULT_OK) {
				final String scanResult = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");
				if (QrCodeParser.isLocationType(scanResult)) {
					final Coordinate scannedLocation = QrCodeParser.getLocationFromQr(scanResult);
					((LbsViewController) viewController).scrollToCoordinateSmooth(scannedLocation);
					// wait in a helper thread until the activity is resumed before switching the layout
					AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {
						@Override
						public void run() {
							// The while loop rechecks the flag after each wake-up. An interrupt
							// leaves the wait and still posts the layout change.
							synchronized (startNotification) {
								try {
									while (!activityResumed) {
										startNotification.wait();
									}

								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								AndroidTaskProvider.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((LbsViewController) viewController).showSplitMapTextView();
										String poiName = QrCodeParser.getCommentFromQr(scanResult);
										if (poiName != null) {
											getViewController().showSearchScreen(poiName, null);
										}
									}
								});
							}
						}
					});

					BimControl bimControl = getBimControl();
					// update indoor floor if necessary
					if (bimControl != null && scannedLocation != null) {
						// The floor is derived from the scanned position and set right away, while
						// the layout change waits for resume.
						Floor floorFromPosition = getFloorFromPosition(scannedLocation);
						bimControl.setSelectedFloor(floorFromPosition);
					}
				} else if (QrCodeParser.isWebUrlType(scanResult)) {
					Context activityContext = AndroidTaskProvider.getActivityContext();
					activityContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(scanResult)));
				} else {
					getViewController().showSearchScreen(AddInfoFunction.Type.BARCODE, scanResult);
				}
			}
		} else if (requestCode == LOCATION_QR_CODE_REQUEST_SEARCH_CODE) {
			// handle scan result
			if (resultCode == RESULT_OK) {
				final String scanResult = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");
				if (QrCodeParser.isLocationType(scanResult)) {
					// wait in a helper thread until the activity is resumed before switching the layout
					AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable() {
						@Override
						public void run() {
							synchronized (startNotification) {
								try {
									while (!activityResumed) {
										startNotification.wait();
									}

								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								AndroidTaskProvider.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((LbsViewController) viewController).showSplitMapTextView();
									}
								});
							}
						}
					});
				}
			}
		} else if (requestCode == INPUT_POI_DETAILS_REQUEST_CODE) {
			// handle user poi input result
			if (resultCode == RESULT_OK) {
				// update input model with result
				int newPoiCategoryId = intent.getIntExtra("poi_category_to_modify_key", -1);
				// The editor returns the category id only for edits; the default -1 marks a newly
				// created POI.
				boolean createdCategory = newPoiCategoryId < 0;

				LbsViewController viewController = getViewController();
				boolean wasInfoScreen = viewController.isInfoScreenVisible();
				// The info screen is closed during the update and reopened for the edited POI.
				if (wasInfoScreen) {
					viewController.setInfoScreenVisibility(false);
				}
				if (!createdCategory) {
					PoiCategory dbPoiCategory = PoiCategory.getInstance(Integer.valueOf(newPoiCategoryId));
					ObjectOfInterest ooiCategory = ObjectOfInterest.getInstance(dbPoiCategory);
					setCurrentPoi(ooiCategory, true);
					if (wasInfoScreen) {
						viewController.setInfoScreenVisibility(true);
					}
				} else {
					setupUserLists();
					// A list that opened empty starts on its first place from now on, as a list that
					// opened with places does, so that Back no longer goes to its placeholder.
					if (appStartPoi.equals(getNoPoiInList(appStartPoi.getParent())) && appStartPoi.getParent().getSelectedChild() != null) {
						appStartPoi = appStartPoi.getParent().getSelectedChild();
						lastCurrentPois.set(0, appStartPoi);
					}
				}
				getViewController().datasetChanged();
			}
		}
		AndroidTaskProvider.freeMemory();
	}

	/**
	 * The three note-taking codes go to the notes controller with the grant result, and the
	 * scanner code restarts the scanner or informs the user. Other codes go to the superclass. A
	 * result counts as granted only when its first entry is PERMISSION_GRANTED.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		InfoScreenLayout notesController = getViewController().getNotesController();
		if (notesController != null) {
			if (requestCode == InfoScreenLayout.NOTES_ASK_PHOTO_CAMERA_PERMISSIONS_REQUEST_CODE) {
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					notesController.startTakePictureNote(true);
				} else {
					notesController.startTakePictureNote(false);
				}
				return;
			} else if (requestCode == InfoScreenLayout.NOTES_ASK_VIDEO_CAMERA_PERMISSIONS_REQUEST_CODE) {
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					notesController.startTakeVideoNote(true);
				} else {
					notesController.startTakeVideoNote(false);
				}
				return;
			} else if (requestCode == InfoScreenLayout.NOTES_ASK_AUDIO_PERMISSIONS_REQUEST_CODE) {
				boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (permissionGranted) {
					notesController.startTakeSoundNote(true);
				} else {
					notesController.startTakeSoundNote(false);
				}
				return;
			}
		}

		if (requestCode == ASK_SEARCH_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE) {
			boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				startBarcodeScanner();
			} else {
				AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.cancel) + ": " + AndroidTaskProvider.getString(R.string.camera_not_available));
			}
			return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void showAboutScreen() {
		AndroidTaskProvider.freeMemory();
		Intent aboutIntent = new Intent(AndroidTaskProvider.getActivityContext(), getAboutScreenClass());
		startActivity(aboutIntent);
	}

	private void showPublishResult(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Location of the current POI, for GEO screens only: a copy of its first LOI centre, taken
	 * only when that centre's altitude is valid. A NullPointerException on the way is logged and
	 * yields null.
	 */
	public Coordinate getCurrentAdLocation() {
		Coordinate adLocation = null;
		try {
			ObjectOfInterest poi = getCurrentPoi();
			if (poi != null && poi.getScreen().getProperties().getType() == ScreenProperties.Type.GEO) {
				List<Coordinate> loiCenterPositions = getCurrentPoi().getLoiCenterPositions();
				if (loiCenterPositions != null && loiCenterPositions.size() > 0) {
					Coordinate firstCenter = loiCenterPositions.get(0);
					if (firstCenter.isAltitudeValid()) {
						adLocation = new Coordinate(firstCenter);
					}
				}
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "not enough checks when getting info from ooi instance", e);
		}
		return adLocation;
	}

	/**
	 * One keyword, the screen root's label, or none when no root is set.
	 */
	public String[] getCurrentAdKeywords() {
		ObjectOfInterest rootPoi = screenRootPoi;
		return rootPoi != null ? new String[] { rootPoi.getLabel() } : new String[0];
	}

	public abstract Class getMainMenuClass();

	public abstract Class getAboutScreenClass();

	public abstract Class getSplashScreenClass();

	/**
	 * Animates a screen change. onPreExecute shows the progress indicator with a forward or back
	 * icon. doInBackground lets the indicator draw, runs the switch on the UI thread, waits for it
	 * and pads the display time. onPostExecute hides the indicator and reopens the info screen if
	 * it was open.
	 */
	private class AnimatedScreenSwitch extends AsyncTask<String, Void, String> {

		/**
		 * Minimum indicator time in ms, counted from the end of the 100 ms draw pause. A switch
		 * finishing after 320 ms sleeps another 180 ms, while one taking 600 ms does not sleep.
		 */
		private final long MIN_SHOW_TIME = 500;

		private final ObjectOfInterest ooiToLoad;
		private final LbsViewController viewController;
		private long animationStartTime = 0;
		private boolean wasInfoVisible = false;
		private boolean switchDone = false;

		public AnimatedScreenSwitch(ObjectOfInterest ooiToLoad) {
			super();
			this.ooiToLoad = ooiToLoad;
			viewController = getViewController();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// make sure the progress indicator is drawn
				viewController.postInvalidate();
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			animationStartTime = System.currentTimeMillis();

			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// save current screen state
					Stack<ObjectOfInterest> restoredStack = new Stack<ObjectOfInterest>();
					restoredStack.addAll(lastCurrentPois);
					ObjectOfInterest oldListFilterPoi = currentFilterCategory;
					wasInfoVisible = viewController.isInfoScreenVisible();
					setCurrentScreen(ooiToLoad.getScreen());
					// restore the filter category
					currentFilterCategory = oldListFilterPoi;
					if (currentFilterCategory != null) {
						// ensure correct gui layout
						viewController.lockSplitMapTextScreen(true);
					}
					setCurrentPoi(ooiToLoad, true);
					lastCurrentPois = restoredStack;
					synchronized (AnimatedScreenSwitch.this) {
						switchDone = true;
						AnimatedScreenSwitch.this.notifyAll();
					}
				}
			});
			// this is the task object that the UI runnable notifies, so the background thread
			// sleeps until the switch has run. switchDone records a switch that ran before wait().
			synchronized (this) {
				try {
					while (!switchDone) {
						this.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// show the screen change animation for at least MIN_SHOW_TIME
			long restTime2 = MIN_SHOW_TIME - (System.currentTimeMillis() - animationStartTime);
			if (restTime2 > 0) {
				try {
					Thread.sleep(restTime2);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewController.showAppProgressIndicator(false, null, null);
					// restore info screen if necessary
					if (wasInfoVisible) {
						viewController.setInfoScreenVisibility(true);
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {
			final int IMAGE_SIZE = (int) AndroidTaskProvider.getDimensionResource(R.dimen.icon_width);
			final Screen ooiScreen = ooiToLoad.getScreen();
			// The back icon is used when the history top already lies on the target screen; peek
			// needs a non-empty history.
			final boolean goBack = lastCurrentPois.peek().getScreen().equals(ooiScreen);
			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewController.lockSplitMapTextScreen(false);
					Bitmap icon = AndroidTaskProvider.getSampledBitmap(goBack ? R.drawable.go_to_previous_screen : R.drawable.go_to_screen, IMAGE_SIZE, IMAGE_SIZE);
					getViewController().showAppProgressIndicator(true, icon, ooiScreen.getProperties().getName());
				}
			});
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Date picker for a deadline POI. Month values pass straight between Calendar and
	 * DatePickerDialog, which both count from 0.
	 */
	public class DeadlinePoiDatePicker implements DatePickerDialog.OnDateSetListener {
		private ObjectOfInterest deadlinePoi;

		public DeadlinePoiDatePicker(ObjectOfInterest deadlinePoi) {
			super();
			this.deadlinePoi = deadlinePoi;
		}

		/**
		 * A null date falls back to today, and the dialog is built on the UI thread.
		 */
		public void showDialog(Calendar date) {
			if (date != null) {
				final int year = date.get(Calendar.YEAR);
				final int month = date.get(Calendar.MONTH);
				final int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
				AndroidTaskProvider.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DatePickerDialog dialog = new DatePickerDialog(AndroidTaskProvider.getActivityContext(), DeadlinePoiDatePicker.this, year, month, dayOfMonth);
						dialog.show();
					}
				});
			} else {
				showDialog();
			}
		}

		public void showDialog() {
			Calendar now = Calendar.getInstance();
			showDialog(now);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			GregorianCalendar gregorianCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			deadlinePoi.setPoiDeadline(gregorianCalendar);
			getViewController().datasetChanged();
			getViewController().postInvalidate();
		}
	}

	/**
	 * Days until work should start: the parent category's deadline minus the POI's preparation
	 * days, with 0 days for deadline POIs. A positive truncated day count gets 1 added, so 36 h
	 * ahead gives 2 and 36 h past gives -1. It is null when no preparation time is set, the parent
	 * is not a deadline category, or its deadline is unset.
	 */
	public Integer getTimeToStartLeftDays(ObjectOfInterest ooi) {
		Integer startDaysBeforeDeadline = ooi.getNeededPreparationTime_days();
		boolean deadlinePoi = ooi.isDeadlinePoi();
		if (deadlinePoi) {
			startDaysBeforeDeadline = 0;
		}
		if (startDaysBeforeDeadline != null) {
			ObjectOfInterest parent = ooi.getParent();
			if (parent != null && parent.isDeadlineCategory()) {
				Calendar deadline = parent.getCategoryDeadline();
				if (deadline != null) {
					Calendar startDeadline = Calendar.getInstance();
					startDeadline.setTime(deadline.getTime());
					startDeadline.add(Calendar.DAY_OF_YEAR, -startDaysBeforeDeadline);
					Calendar now = Calendar.getInstance();
					long diff = startDeadline.getTimeInMillis() - now.getTimeInMillis();
					int days = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS) + (diff > 0 ? 1 : 0);
					return days;
				} else {
					Log.d(TAG, "Category deadline of " + parent.getLabel() + " not set yet");
				}
			}
		}
		return null;
	}

	/**
	 * Red once the start day is reached or past (0 or fewer days); null means no colour override.
	 */
	public Integer getPreparationTimeColorOverride(Integer days) {
		if (days != null) {
			if (days <= 0) {
				return Color.RED;
			}
		}
		return null;
	}

	public Integer getPreparationTimeColorOverride(ObjectOfInterest ooi) {
		Integer days = getTimeToStartLeftDays(ooi);
		return getPreparationTimeColorOverride(days);
	}

}
