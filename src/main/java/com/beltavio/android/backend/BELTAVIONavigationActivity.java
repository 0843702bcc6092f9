/*
 * Drives the map screen of the positioning app: it waits for the background service, then loads
 * the home screen's location, map picture and building plan from the database into the view
 * controller, and keeps one BimControl per screen for floor selection. Sensor positions arrive
 * through overridden superclass callbacks and scroll the view, pick floors or resume a pending
 * route. Routing runs RoutingTask on a pool thread and hands the computed Path to the view
 * controller, while tours, QR scans, the service menu and external map links are started from
 * dialogs. The current screen, active location and the global mapping held in CompCtrl must be set
 * through setCurrentScreen before floor, routing or menu methods give useful results.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.control.BimControlListener;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.IpsModel;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.io.FileUtil;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepositoryListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.CoordinateUtil;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.RoutingTask;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.util.QrCodeParser;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.GestureObserver;
import com.beltavio.android.uibase.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own TrackRepositoryListener, GestureObserver and BimControlListener, so the
 * registrations made in onCreate, onStart and setPlanFromDatabase have matching removals in onStop
 * and onDestroy.
 */
public class BELTAVIONavigationActivity extends BELTAVIOPositioningLibraryActivity implements
                                                                              TrackRepositoryListener,
                                                                              GestureObserver,
                                                                              BimControlListener {
	private static final String TAG = BELTAVIONavigationActivity.class.getSimpleName();
	
	/**
	 * Option ids are taken from AndroidTaskProvider when the class is initialized and are also
	 * passed to isOptionVisible to decide which service menu rows appear.
	 */
	protected static final int ID_MENU_SERVICE_MENU = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_CONTENT_ROTATION = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_SHOW_TRACK = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_CLEAR_TRACK = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_POSITION_RECEIVER_CONNECTION = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_SAVE_SCREENSHOT = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_AUTOMATIC_FLOOR_PLAN_SWITCH = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_MENU_SHOW_ROUTE_ON_ALL_FLOORS = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	protected static final int ID_SWITCH_SCREEN_ORIENTATION = AndroidTaskProvider.getUniqueOptionsMenuIdCode();
	
	/**
	 * Sentinel used in place of a database id when a location has no map or plan, so that loading
	 * skips that part.
	 */
	protected static final int DO_NOT_LOAD = -1;
	private static final int DEFAULT_BUILDING_NUMBER = 0;
	public static final int FINGER_TOUCH_FRIENDLY_SIZE_dip = 35;
	/**
	 * Static flags written in onCreate and readable by other classes; they are only correct after
	 * an instance of this activity has been created.
	 */
	public static boolean IS_SMALL_DISPLAY_HEIGHT = false;
	public static boolean IS_SMALL_DISPLAY_WIDTH = false;
	
	// max display dimensions for low resource devices
	private static final int MAX_SMALL_DISPLAY_HEIGHT = 1000;
	/**
	 * Both flags use a strict less-than, so a 480 x 800 display sets IS_SMALL_DISPLAY_HEIGHT (800
	 * < 1000) but not IS_SMALL_DISPLAY_WIDTH (480 is not below 480).
	 */
	private static final int MAX_SMALL_DISPLAY_WIDTH = 480;
	
	/**
	 * Guards currentScreen: setCurrentScreen assigns it and calls notifyAll, which wakes threads
	 * blocked in waitForScreenInitialized.
	 */
	public final Object SCREEN_INITIALIZER_LOCK = new Object();
	private Screen currentScreen;
	
	public static final int LOCATION_QR_CODE_REQUEST_SEARCH_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int DIRECTION_QR_CODE_REQUEST_SEARCH_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	
	/**
	 * Location whose data is shown; isVirtualPlanNeeded dereferences it, so it must be set before
	 * floors are listed or a plan is loaded through the synchronizing path.
	 */
	protected Location activeLocation = null;
	private boolean isSensorTrackVisible = false;
	/**
	 * When true, every positionChanged callback scrolls the view to the new position and automatic
	 * floor switching is forced on.
	 */
	private boolean followSensorPositionOnScreen = false;
	private Coordinate centerOfContentCoordinate = null;
	
	/**
	 * One BimControl per screen, created lazily in the private getBimControl overload and
	 * discarded all at once when onCreate reloads data.
	 */
	private final Map<Screen, BimControl> screenBimControlMap = new HashMap<Screen, BimControl>();
	/**
	 * Cache of each BimControl's floors sorted by height, filled by getFloors and cleared together
	 * with the screen map.
	 */
	private final Map<BimControl, List<Floor>> bimControlFloorsMap = new HashMap<>();
	/**
	 * Listeners that receive forwarded BimControl events; every access synchronizes on the list
	 * itself because events and registrations can come from different threads.
	 */
	private final List<BimControlListener> indirectBimControlListeners = new ArrayList<>();
	
	/**
	 * Preference value for floor switching; it is restored whenever following the sensor position
	 * is turned off.
	 */
	private boolean automaticallySwitchFloorplanToCurrentPosition = false;
	
	/**
	 * Created on demand in startRouting and set back to null by the worker thread after each
	 * computed route.
	 */
	private RoutingTask routingTask = null;
	private String lastRouteDestinationName = "";
	/**
	 * Set when routing was asked for before any position existed; the first sensor position then
	 * restarts routing with the saved destination, name and routing type.
	 */
	private boolean continueRouting = false;
	/**
	 * Remembers whether the last request asked for the closest of several alternatives, so a
	 * resumed route uses the same mode.
	 */
	private boolean lastRoutingType = false;
	/**
	 * Tours of all screens, filled on the first getTours call; nothing shown here resets it.
	 */
	private List<Path> savedTours = null;
	
	private Path shownTour = null;
	
	/**
	 * Same list object as the caller passed; closest-alternative routing clears it and refills it
	 * with the destination that was actually reached.
	 */
	private List<Coordinate> lastRoutingDestinations;
	
	/**
	 * Values from the last QR scan; the direction vector is the scanned end point minus the
	 * scanned location and is consumed once by startSetHeadingGui.
	 */
	private Coordinate lastScannedLocation = null;
	private Coordinate lastScannedDirectionEnd = null;
	private Vector3D lastScannedDirection = null;
	
	protected BELTAVIONavigationViewController viewController = null;
	
	/**
	 * Views registered per screen class; getUsedViews creates an empty list on first access so
	 * callers never receive null.
	 */
	private Map<Class, List<View>> usedViewClassMap = new HashMap<Class, List<View>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which is why createLayout is called
		// only after the window setup below.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		getWindow().setBackgroundDrawable(null);
		
		// Display class is decided once per creation from the current screen size; see the
		// thresholds above.
		IS_SMALL_DISPLAY_HEIGHT = AndroidTaskProvider.getScreenHeight() < MAX_SMALL_DISPLAY_HEIGHT;
		IS_SMALL_DISPLAY_WIDTH = AndroidTaskProvider.getScreenWidth() < MAX_SMALL_DISPLAY_WIDTH;
		
		createLayout();
		// Waiting for the service and loading from the database happen on a separate thread so
		// onCreate returns at once; UI updates from that thread go through runOnUiThread or
		// postInvalidate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls while the service is not yet running; the loop stops as soon as the
				// service runs or no activity is known to BackgroundService any more.
				while (!BackgroundService.isRunning() && BackgroundService.getActivity() != null) {
					BELTAVIOPositioningLibraryActivity activity = BackgroundService.getActivity();
					if (activity != null) {
						// The wait is taken on the activity's own monitor with a 1 s timeout, so
						// the loop rechecks about once a second even without a notify.
						synchronized (activity) {
							try {
								activity.wait(1000L);
							} catch (InterruptedException e) {
								Log.d(TAG, "interrupted while wating for background service to be running", e);
							}
						}
					} else {
						Log.w(TAG, "BackgroundService.getActivity() returned null - already being destroyed?");
					}
				}
				if (!BackgroundService.isRunning()) {
					Log.w(TAG, "background service not running. No position observer registered.");
				}
				Log.d(TAG, TAG + " loading data");
				// The preference is read here so it is ready before trackAdded and the service
				// menu use it.
				automaticallySwitchFloorplanToCurrentPosition = PrefsRepository.getPrefs("General").getBoolean("change_floorplan_to_current_position", false);
				boolean dataLoaded = false;
				if (CompCtrl.getDataBase() != null && CompCtrl.getDataBase().isSuccessfullyStarted()) {
					try {
						// Caches and previously created BimControls are dropped first, so a
						// repeated onCreate starts from freshly loaded database content rather
						// than stale controls.
						CadmsDB.clearCaches();
						for (BimControl bimControl : screenBimControlMap.values()) {
							bimControl.discard();
						}
						screenBimControlMap.clear();
						bimControlFloorsMap.clear();
						Screen homeScreen = Screen.getHomeScreen();
						if (homeScreen != null) {
							// setCurrentScreen also wakes waiters on SCREEN_INITIALIZER_LOCK and
							// loads the location data; its result decides whether the activity
							// stays open.
							dataLoaded = setCurrentScreen(homeScreen);
							
							// The track observer and the BimControl listener are registered only
							// after the screen has loaded, because getBimControl(homeScreen) is
							// null until a plan has been set for that screen.
							BackgroundService.getSensorAccess().registerTrackRepositoryObserver(BELTAVIONavigationActivity.this);
							BimControl bimControl = getBimControl(homeScreen);
							if (bimControl != null) {
								bimControl.addListener(BELTAVIONavigationActivity.this);
							}
						} else {
							Log.e(TAG, "homeScreen=" + homeScreen + " screens: " + ScreenProperties.getInstances().size());
							AndroidTaskProvider.informUserLong("Error: No HomeScreen set!");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (dataLoaded) {
					Log.i(TAG, "loaded data successfully");
				} else {
					Log.i(TAG, "loading data failed");
					// After a failed load the thread pauses one second before the message and
					// finishing, so a toast shown during loading remains visible briefly.
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {}
					
					String lastUsedDb = AndroidTaskProvider.getPreferences().getString(Preferences.Keys.LAST_USED_DATABASE_NAME, null);
					// The database-not-found hint is shown only when the last used database name
					// ends in ".h2.db"; other names close the activity without that message.
					if(lastUsedDb != null && lastUsedDb.endsWith(".h2.db")) {
						AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.database_not_found));
					}
					
					finishActivity();
				}
			}
		}).start();
	}
	
	/**
	 * The layout must contain a BELTAVIONavigationViewController with id contentView; any other
	 * view type there makes the cast throw ClassCastException.
	 */
	public void createLayout() {
		setContentView(R.layout.main_minimal_ui);
		viewController = (BELTAVIONavigationViewController) findViewById(R.id.contentView);
	}
	
	public void addUsedView(View view, Class screenClass) {
		// The view is appended to the list for its screen class, created on demand by
		// getUsedViews.
		getUsedViews(screenClass).add(view);
	}
	
	public List<View> getUsedViews(Class screenClass) {
		List<View> views = usedViewClassMap.get(screenClass);
		if (views == null) {
			views = new ArrayList<View>();
			usedViewClassMap.put(screenClass, views);
		}
		return views;
	}
	
	@Override
	protected void onStart() {
		// Gesture callbacks are registered only while the activity is started and removed again in
		// onStop.
		viewController.registerGestureObserver(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		viewController.unRegisterGestureObserver(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Observers are removed before the view controller is cleaned up; the sensor access may
		// already be gone during shutdown, hence the null check.
		if (BackgroundService.getSensorAccess() != null) {
			BackgroundService.getSensorAccess()
					.unRegisterTrackRepositoryObserver(this);
		}
		BimControl bimControl = getBimControl();
		if (bimControl != null) {
			bimControl.removeListener(this);
		}
		
		if (viewController != null) {
			viewController.cleanUpForDestruction();
		}
		// The field is nulled after cleanup; redrawContent checks for null because a posted redraw
		// can still run afterwards.
		viewController = null;
		
		super.onDestroy();
	}
	
	/**
	 * Always returns true, regardless of whether data was actually loaded.
	 */
	public boolean loadData() {
		loadData(null);
		return true;
	}
	
	public boolean loadData(Screen screen) {
		boolean dataLoaded = false;
		// Blocks until the backend reports that initialization finished; if that wait reports
		// failure, nothing is configured and false is returned.
		if (BELTAVIOBackend.waitForInitializationFinished()) {
			configureContextDataPresentation(screen);
			dataLoaded = loadContextDataAutomatically(screen);
		}
		return dataLoaded;
	}
	
	/**
	 * Loads the first location found for the screen's properties (or with null properties when
	 * screen is null); an empty result returns false without touching the view.
	 */
	public boolean loadContextDataAutomatically(Screen screen) {
		boolean dataLoaded = false;
		BELTAVIODatabaseAccess db = BELTAVIODatabaseAccess.getInstance();
		List<Location> allLocations = db.getLocations(screen != null ? screen.getProperties() : null);
		if (allLocations.size() > 0) {
			Location location = allLocations.get(0);
			// With a screen the location's own first model and image are used; without one, the
			// newest map and plan versions are chosen from the database.
			dataLoaded = screen != null ?
					loadContextDataAutomatically(location) :
					loadContextDataAutomaticallyWithLocationSynchronizationSupport(location);
					if (dataLoaded && screen != null) {
						// The screen's default rotation is applied only after a successful load,
						// so a failed load keeps the previous rotation.
						double defaultRotation = screen.getProperties().getDefaultRotation();
						viewController.setContentRotation(defaultRotation);
					}
		}
		return dataLoaded;
	}
	
	/**
	 * Ensures that only map and building are loaded for which a location exists in database - does not perform sync to map version in database.
	 */
	private boolean loadContextDataAutomatically(Location location) {
		// Existing plan and map are removed from the view first, and memory is freed before the
		// new images are loaded.
		clearContextData();
		AndroidTaskProvider.freeMemory();
		
		boolean dataLoaded = false;
		
		// Results are OR-ed, so the method reports success as soon as any one of location, plan or
		// map was set.
		dataLoaded |= setLocationFromDatabase(location);
		
		LocalToWorldMapping localToWorldMapping = location.getMapping();
		// A location without mapping cannot be placed in global coordinates; the user is told and
		// the exception aborts loading.
		if (localToWorldMapping == null) {
			String error = "Error: Location " + location.getLabel() + " (ID" + location.getId() + ") has no mapping!";
			AndroidTaskProvider.informUserLong(error);
			throw new IllegalStateException(error);
		}
		getViewController().initBaseMatrixScreenToGlobal();
		// The mapping is stored globally before the plan is set, so setPlanFromDatabase re-maps
		// the plan to this mapping instead of adopting the plan's own.
		CompCtrl.setMapping(localToWorldMapping);
		
		Region region = null;
		List<IpsModel> ipsModels = IpsModel.getInstances(location);
		if (ipsModels.size() > 0) {
			// Only the first IpsModel is used; when the location has none, region stays null and
			// setPlanFromDatabase falls back to the virtual one-floor plan.
			region = ipsModels.get(0).getRegion(false, false);
			region.setCoordMapping(localToWorldMapping);
		} else {
			region = null;
		}
		dataLoaded |= setPlanFromDatabase(region, 0.0);
		
		List<DbImage> dbImages = DbImage.getInstances(location);
		// Only the first stored image of the location is shown as map; with no image the map part
		// is skipped and contributes nothing to the result.
		if (dbImages.size() > 0) {
			DbImage dbImage = dbImages.get(0);
			dataLoaded |= setMapFromDatabase(new Picture(dbImage));
		}
		
		AndroidTaskProvider.freeMemory();
		
		if (!dataLoaded) {
			Log.e(TAG, "Could not load context data.");
		}
		
		return dataLoaded;
	}
	
	/**
	 * Ensures proper location synchronization of map and building (select only latest version for each).
	 */
	public boolean loadContextDataAutomaticallyWithLocationSynchronizationSupport(Location location) {
		// The location is made active first, because isVirtualPlanNeeded in the next step reads
		// activeLocation.
		setLocationFromDatabase(location);
		
		BELTAVIODatabaseAccess db = BELTAVIODatabaseAccess.getInstance();
		// For each part the newest stored version's id is used, or DO_NOT_LOAD when the location
		// has none, e.g. a location with a map but no plan yields (mapId, DO_NOT_LOAD).
		int mapId = db.hasLocationMap(location.getId()) ? db.getNewestMap(location).getId() : DO_NOT_LOAD;
		int displayPlanId = db.hasLocationPlan(location.getId()) ? db.getNewestPlan(location).getId() : DO_NOT_LOAD;
		return loadContextDataWithLocationSynchronizationSupport(mapId, displayPlanId, 0.0);
	}
	
	private boolean loadContextDataWithLocationSynchronizationSupport(int mapId, int displayPlanId, double heightOffest) {
		clearContextData();
		
		AndroidTaskProvider.freeMemory();
		
		boolean dataLoaded = false;
		
		// A location without a stored plan gets a virtual plan; in that case the plan id is
		// ignored even if one was passed.
		boolean isVirtualPlanNeeded = isVirtualPlanNeeded();
		if (displayPlanId != DO_NOT_LOAD && !isVirtualPlanNeeded) {
			Region plan = BackgroundService.getDatabaseAccess().getPlanRegionFromDatabase(displayPlanId);
			dataLoaded |= setPlanFromDatabase(plan, heightOffest);
		}
		
		// The map is requested also when a virtual plan is needed, even if mapId is DO_NOT_LOAD; a
		// null picture only produces the map-not-found message in setMapFromDatabase.
		if (mapId != DO_NOT_LOAD || isVirtualPlanNeeded) {
			Picture map = BackgroundService.getDatabaseAccess().getPicture(mapId);
			dataLoaded |= setMapFromDatabase(map);
		}
		
		if (isVirtualPlanNeeded) {
			// The virtual plan is set after the map, passing null so setPlanFromDatabase builds it
			// from the mapping already in CompCtrl.
			dataLoaded |= setPlanFromDatabase(null, heightOffest);
		}
		
		AndroidTaskProvider.freeMemory();
		
		if (!dataLoaded) {
			Log.e(TAG, "Could not load context data.");
		}
		return dataLoaded;
	}
	
	public boolean setLocationFromDatabase(Location location) {
		boolean success = false;
		try {
			// activeLocation is replaced even by null; success depends only on the location being
			// non-null and the state update not throwing.
			activeLocation = location;
			success = location != null;
			if (success) {
				BackgroundService.getDatabaseAccess().getState().setLocationId(location.getId());
			} else {
				String error = AndroidTaskProvider.getString(R.string.location_not_found);
				Log.e(TAG, error);
				AndroidTaskProvider.informUserLong(error);
			}
		} catch (Exception e) {
			String error = AndroidTaskProvider.getString(R.string.another_beltavio_running);
			Log.e(TAG, error);
			Log.e(TAG, e.toString(), e);
			AndroidTaskProvider.informUserLong(error);
		}
		return success;
	}
	
	/**
	 * @param map - map to be set (null is allowed and means no map will be set)
	 */
	public boolean setMapFromDatabase(Picture map) {
		boolean success = false;
		if (map != null) {
			// The map's center replaces any stored center of content (override true), so
			// scrollToCenterOfContent later targets this map.
			Coordinate middlePoint = map.getCenterCoordinate();
			success = true;
			setCenterOfContentCoordinate(middlePoint, true);
			viewController.loadMap(map);
		} else {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.map_not_found));
		}
		return success;
	}
	
	/**
	 * @param plan - plan to be set - might be null meaning no plan (=> an empty plan will be set)
	 * @param heightOffest - height offset handed to the BimControl
	 */
	public boolean setPlanFromDatabase(Region plan, double heightOffest) {
		boolean success = false;
		// A null plan is replaced by the virtual one-floor plan, so the else branch below is
		// reached only if that replacement itself were null.
		if (plan == null) {
			plan = getVirtualPlan();
		}
		if (plan != null) {
			// The first plan loaded defines the global mapping; every later plan is converted to
			// that mapping so all content shares one coordinate frame.
			if (CompCtrl.getMapping() == null) {
				CompCtrl.setMapping(plan.getCoordMapping());
			} else {
				plan.changeUsedCoordMapping(CompCtrl.getMapping());
			}
			
			LocalToWorldMapping currentLocalToWorldMapping = plan.getCoordMapping();
			// The first point mapping's global coordinate supplies the zone letter and number, so
			// a mapping must hold at least one point mapping.
			Coordinate reference2D = currentLocalToWorldMapping.getPointMappings().get(0).getGlobal();
			viewController.setZoneInfo(reference2D.getZoneLetter(), reference2D.getZoneNumber());
			// The 2D transform is extracted from the global-to-local matrix and handed to the view
			// controller for drawing the plan.
			Matrix3x3 matrixLocalToGlobalTranslation = LocalToWorldMapping.extractTransform2D(currentLocalToWorldMapping.getGlobalToLocalMatrix());
			viewController.setMatrixLocalToGlobalTranslationPlan(matrixLocalToGlobalTranslation);
			
			success = true;
			// An existing BimControl for the current screen is reused as is, in which case plan
			// and heightOffest are not applied to it.
			BimControl bimControl = getBimControl(plan, heightOffest, true);
			// The listener is removed and re-added because the same BimControl instance is reused
			// for the screen across reloads.
			bimControl.removeListener(this);
			bimControl.addListener(this);
			loadSelectedFloor();
			// Listeners are told about the floor as a change from null, so they initialize for the
			// selected floor just like after a real floor change.
			selectedFloorChanged(null, bimControl.getSelectedFloor());
		} else {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.plan_not_found));
		}
		return success;
	}
	
	private void clearContextData() {
		// Passing null clears the plan and the map from the view controller before new content is
		// loaded.
		viewController.loadPlan(null);
		viewController.loadMap(null);
	}
	
	/**
	 * Applies the screen's settings regarding zooming and moving
	 * behaviors.
	 */
	private void configureContextDataPresentation(Screen screen) {
		BELTAVIONavigationViewController viewController = getViewController();
		// Scrolling is always allowed on geo-located maps and otherwise follows the screen's
		// setting.
		boolean enableScrolling = isGeoLocationBasedMap() || screen.getProperties().isScrollAllowed() ? true
				: false;
		boolean enableZooming = isGeoLocationBasedMap() ? true : screen
				.getProperties().isZoomAllowed();
		// The second flag is scrolling OR zooming, so enabling zoom also enables moving the map.
		viewController.enableMapManipulation(enableZooming, enableScrolling
				|| enableZooming);
		viewController.setViewBackgroundColor(screen != null ? screen
				.getProperties().getBackgroundColor() : Color.WHITE);
	}
	
	public Screen getCurrentScreen() {
		return currentScreen;
	}
	
	public boolean setCurrentScreen(Screen currentScreen) {
		synchronized (SCREEN_INITIALIZER_LOCK) {
			// The field is written and waiters are notified inside the lock, so a waiting thread
			// sees the new screen as soon as it wakes.
			this.currentScreen = currentScreen;
			viewController.setCurrentScreen(currentScreen);
			SCREEN_INITIALIZER_LOCK.notifyAll();
		}
		// Data loading happens after the lock is released, so waiters continue while the map is
		// still loading, as the comment on waitForScreenInitialized describes.
		return loadData(this.currentScreen);
	}
	
	/**
	 * Stops the current thread until the screen is initialized. This does not
	 * mean that the map data is loaded but that the application can assume to
	 * be in the state where this routine returns.
	 * Always returns true.
	 */
	public boolean waitForScreenInitialized() {
		synchronized (SCREEN_INITIALIZER_LOCK) {
			// An interrupt does not end the wait; the loop checks again and keeps waiting until a
			// non-null screen is set.
			while (getCurrentScreen() == null) {
				try {
					SCREEN_INITIALIZER_LOCK.wait();
				} catch (InterruptedException e) {}
			}
			return true;
		}
	}
	
	private Region getVirtualPlan() {
		// Builds a region with one building holding one floor labelled "VF", all with id 0, using
		// the global mapping when one exists.
		Region virtualPlan = new Region(0);
		// create virtual floor to be displayed on which the user can draw
		Building vbuilding = new Building(0);
		Floor vfloor = new Floor(0);
		vfloor.setLabel("VF");
		vbuilding.addChild(vfloor);
		virtualPlan.addChild(vbuilding);
		if (CompCtrl.getMapping() != null) {
			virtualPlan.setCoordMapping(CompCtrl.getMapping());
		}
		return virtualPlan;
	}
	
	private boolean isVirtualPlanNeeded() {
		// Needs activeLocation to be set; returns true when the database has no plan for that
		// location.
		return !BELTAVIODatabaseAccess.getInstance().hasLocationPlan(activeLocation.getId());
	}
	
	@Override
	public void drawViews() {
		// Safe to call from background threads because the invalidation is posted to the UI
		// thread.
		runOnUiThread(redrawContent);
	}
	
	private final Runnable redrawContent = new Runnable() {
		@Override
		public void run() {
			if (viewController != null) {
				viewController.postInvalidate();
			}
		}
	};
	
	public boolean isGeoLocationBasedMap() {
		// Without a current screen the map counts as geo-located, which enables scrolling and
		// zooming by default.
		boolean isGeo = true;
		if (getCurrentScreen() != null) {
			isGeo = getCurrentScreen().getProperties().getType()
					.equals(ScreenProperties.Type.GEO) ? true : false;
		}
		return isGeo;
	}
	
	public void scrollToMe() {
		// Scrolling to the user requires a start position and a current position, plus either a
		// manual position or at least one received sensor location.
		if (sensorStartPosition != null && sensorPosition != null
				&& (manualPosition != null || BackgroundService.getSensorAccess().hasReceivedSensorLocations())) {
			viewController.scrollToCoordinateSmooth(sensorPosition);
			BimControl bimControl = getBimControl();
			if (bimControl != null) {
				// The floor is chosen from the position, so after scrolling the view also shows
				// the user's storey.
				bimControl.setSelectedFloor(getFloorFromPosition(sensorPosition));
			}
		} else {
			// otherwise delegate to the menu
			showPositioningMenu();
		}
		
	}
	
	@Override
	public void finishHeadingCorrectionInGui() {
		viewController.finishHeadingCorrectionInGui();
	}
	
	public void scrollToCenterOfContent() {
		Coordinate middlePoint = getCenterOfContentCoordinate();
		if (middlePoint != null) {
			viewController.scrollToCoordinateSmooth(getCenterOfContentCoordinate());
		}
	}
	
	public void setCenterOfContentCoordinate(
			Coordinate centerOfContentCoordinate) {
		this.centerOfContentCoordinate = centerOfContentCoordinate;
	}
	
	public Coordinate getCenterOfContentCoordinate() {
		return centerOfContentCoordinate;
	}
	
	public void setCenterOfContentCoordinate(
			Coordinate centerOfContentCoordinate, boolean overrideExisting) {
		// The coordinate is written when none is set or when overrideExisting is true. Passing false
		// keeps an existing value.
		if (getCenterOfContentCoordinate() == null || overrideExisting) {
			this.setCenterOfContentCoordinate(centerOfContentCoordinate);
		}
	}
	
	public void setActiveLocation(Location activeLocation) {
		this.activeLocation = activeLocation;
	}
	
	@Override
	public void setSensorPosition(final Coordinate position, boolean animateToPosition) {
		// Checked before the superclass call so it reflects whether any start position existed
		// before this position was applied.
		boolean isFirstPosition = sensorStartPosition == null;
		super.setSensorPosition(position, animateToPosition);
		// A route requested before any position was known is started now with the saved
		// destination, name and mode.
		if (isFirstPosition && continueRouting) {
			startRouting(lastRouteDestinationName, lastRoutingDestinations, lastRoutingType);
		}
		drawViews();
	}
	
	@Override
	public void positionChanged(BELTAVIOSensorAccess sensorAccess, final Coordinate position) {
		super.positionChanged(sensorAccess, position);
		if (getFollowSensorPositionOnScreen()) {
			// Scrolling must happen on the UI thread, while position callbacks may come from other
			// threads.
			AndroidTaskProvider.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					viewController.scrollToCoordinateSmooth(position);
				}
			});
		}
	}
	
	public void resetSensorConditions() {
		sensorStartPosition = null;
		sensorPosition = null;
		manualPosition = null;
		// The list comes from the sensor access; when none exists a new empty list is returned, so
		// clearing it has no effect.
		getSensorLocationList().clear();
		drawViews();
	}
	
	@Override
	public void trackAdded(PositionTrack positionTrack) {
		BimControl bimControl = getBimControl();
		if (bimControl != null) {
			// The new track is given to the current screen's BimControl, then floor switching is
			// applied with the user's preference.
			bimControl.setTrack(positionTrack);
			setAutomaticFloorSwitching(automaticallySwitchFloorplanToCurrentPosition);
		}
	}
	
	public BimControl getBimControl() {
		return getBimControl(getCurrentScreen());
	}
	
	public BimControl getBimControl(Screen screen) {
		// Returns null for a null screen or for a screen whose plan has not been loaded yet.
		return screen != null ? screenBimControlMap.get(screen) : null;
	}
	
	private BimControl getBimControl(Region plan, double heightOffest,
			boolean unchangeableModel) {
		BimControl bimControl = getBimControl();
		if (bimControl == null) {
			bimControl = new BimControl(plan, heightOffest, unchangeableModel);
			// The new control is stored under currentScreen, so this overload must only run after
			// setCurrentScreen.
			screenBimControlMap.put(currentScreen, bimControl);
		}
		return bimControl;
	}
	
	@Override
	public List<Coordinate> getSensorLocationList() {
		BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
		// Falls back to a new empty list when the background service has no sensor access, so
		// callers can iterate without a null check.
		return sensorAccess != null ? sensorAccess.getReceivedSensorLocationList() : new ArrayList<Coordinate>();
	}
	
	public void cleanSensorLocationList() {
		BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
		if (sensorAccess != null) {
			sensorAccess.cleanReceivedSensorLocationList();
		}
	}
	
	public boolean getFollowSensorPositionOnScreen() {
		return followSensorPositionOnScreen;
	}
	
	public void setFollowSensorPositionOnScreen(
			boolean followSensorPositionOnScreen) {
		this.followSensorPositionOnScreen = followSensorPositionOnScreen;
		
		// Following the position forces floor switching on; switching it off restores the user's
		// preference instead of plainly disabling it.
		if (followSensorPositionOnScreen) {
			setAutomaticFloorSwitching(true);
		} else {
			setAutomaticFloorSwitching(automaticallySwitchFloorplanToCurrentPosition);
		}
		String text = AndroidTaskProvider.getString(R.string.follow_my_position) + " "
				+ (followSensorPositionOnScreen ? AndroidTaskProvider.getString(R.string.on) : AndroidTaskProvider.getString(R.string.off));
		AndroidTaskProvider.informUserLong(text);
	}
	
	private void zoomIn(Coordinate globalCrossHairIntersection) {
		// Each double tap shrinks the visible width by a factor of 1.5 but not below 50 m, e.g.
		// 300 m becomes 200 m and 60 m becomes 40 m, which is clamped to 50 m.
		double newVisibleWidth = viewController.getVisibleWidthInMeter() / 1.5;
		double enforcedMinimum = 50;
		// The negated comparison also catches NaN, since every comparison with NaN is false, so
		// NaN widths become the minimum as well.
		if (!(newVisibleWidth > enforcedMinimum)) {
			newVisibleWidth = enforcedMinimum;
		}
		viewController.animatedZoomVisibleWidth(newVisibleWidth, globalCrossHairIntersection);
	}
	
	public boolean getIsSensorTrackVisible() {
		return isSensorTrackVisible;
	}
	
	public BELTAVIONavigationViewController getViewController() {
		return viewController;
	}
	
	/*
	 * Tours of the locations of all screens, collected on the first call and
	 * cached afterwards.
	 */
	public List<Path> getTours() {
		if (savedTours == null) {
			List<Path> toursFromDb = new ArrayList<Path>();
			for (Screen s : Screen.getScreens()) {
				// Tours are gathered per screen location and appended in screen order.
				List<Path> locationTours = BELTAVIODatabaseAccess.getInstance().getTours(s.getLocation());
					toursFromDb.addAll(locationTours);
			}
			savedTours = toursFromDb;
		}
		return savedTours;
	}
	
	public void showToursMenu() {
		// A copy is made because the list returned by getTours is the cached one, and the extra
		// "no tour" row must not end up in it.
		List<Path> locationTours = new ArrayList<Path>(getTours());
		Path noTour = new Path();
		noTour.setLabel(AndroidTaskProvider.getString(R.string.show_no_tour));
		// The "no tour" entry is inserted at index 0, so dialog positions map directly to indexes
		// in locationTours.
		locationTours.add(0, noTour);

		List<String> entryTitles = new ArrayList<String>();
		Map<String, Bitmap> entryIconMap = new HashMap<String, Bitmap>();
		Map<String, Integer> iconResourceIdMap = new HashMap<String, Integer>();
		for (int i = 0; i < locationTours.size(); i++) {
			String title;
			// Index 0 shows only its label; real tours show label and description on two lines.
			if (i == 0) {
				title = locationTours.get(i).getLabel();
			} else {
				title = getTourLabel(locationTours.get(i)) + "\n" + getTourDescription(locationTours.get(i));
			}
			entryTitles.add(title);
			// Titles are keys for the icon and resource maps, so each row gets its bitmap by its
			// exact title text.
			entryIconMap.put(title, AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_my_tours, 100, 100));
			iconResourceIdMap.put(title, 0);
		}

		// The "no tour" row's icon is overwritten after the loop with its own bitmap.
		entryIconMap.put(noTour.getLabel(), AndroidTaskProvider.getSampledBitmap(R.drawable.no_tour, 100, 100));

		TextIconMenuChooserArrayAdapter listViewAdapter = new TextIconMenuChooserArrayAdapter(
				AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, entryTitles, entryIconMap,
				iconResourceIdMap);
		AlertDialog.Builder mainMenuDialog = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
		mainMenuDialog.setTitle(R.string.available_tours);
		mainMenuDialog.setSingleChoiceItems(listViewAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// The clicked position indexes locationTours, the same list the titles were built
				// from.
				showTourRoute(locationTours.get(position));
				dialog.dismiss();
			}
		});
		mainMenuDialog.show();
	}
	
	protected String getTourLabel(Path tour) {
		return tour.getLabel();
	}
	
	protected String getTourDescription(Path tour) {
		String descriptionString = null;
		String description = tour.getDescription();
		double length = tour.getLength2D();
		// A non-empty description gets " min" appended; with description "15" and a length string
		// L the result is "15 min, L", and without description just L.
		if (description != null && !description.isEmpty()) {
			descriptionString = tour.getDescription() + " min";
		}
		String lengthString = AndroidTaskProvider.getFormattedLengthString(length);
		descriptionString = (descriptionString != null ? descriptionString + ", " : "") + lengthString;
		return descriptionString;
	}
	
	public void showTourRoute(Path tour) {
		if (tour != null) {
			String label = tour.getLabel();

			List<Coordinate> routingDestinations = new ArrayList<>();
			List<Coordinate> tourCoordinates = tour.getCoordinates();

			// Only the tour's last coordinate is passed as destination; an empty tour passes an
			// empty destination list.
			if (tourCoordinates.size() > 0) {
				routingDestinations.add(tourCoordinates.get(tourCoordinates.size() - 1));
			}
			viewController.setRoute(label, routingDestinations, tour);
		} else {
			// Passing null clears any shown route; shownTour is updated in both cases so
			// startRouting can remove a shown tour.
			viewController.clearRoute();
		}
		shownTour = tour;
	}
	
	public Path getShownTour() {
		return shownTour;
	}
	
	public boolean isRoutingPossible(Screen screen) {
		// Routing needs at least one routing graph for the screen's location and a screen of type
		// GEO.
		return RoutingTask.getGraphsForLocation(screen.getLocation()).size() > 0
				&& screen.getProperties().getType().equals(ScreenProperties.Type.GEO);
	}
	
	public boolean isRoutingPossible() {
		return isRoutingPossible(getCurrentScreen());
	}
	
	/**
	 * Synchronized so concurrent requests, such as a resume from setSensorPosition and a user
	 * request, do not interleave their updates of the saved routing state.
	 */
	public synchronized void startRouting(final String destinationName,
			List<Coordinate> routingDestinations,
			final boolean routeToClosestAlternative) {
		
		if (!isRoutingPossible()) {
			return;
		}
		
		// A shown tour is removed first, since the computed route replaces it in the view.
		if (getShownTour() != null) {
			showTourRoute(null);
		}
		lastRoutingType = routeToClosestAlternative;
		
		// A null destination list reuses the previous destinations and name, e.g. for recomputing
		// the last route; a non-null list becomes the new saved state.
		if (routingDestinations == null) {
			routingDestinations = lastRoutingDestinations;
		}
		else {
			lastRoutingDestinations = routingDestinations;
			lastRouteDestinationName = destinationName;
		}
		
		// Start position priority: a manual position overrides the last sensor position;
		// sensorPosition is used only when neither of those is available.
		TimestampedPosition routeStartPosition = BackgroundService.getSensorAccess().getLastSensorPosition();
		
		// no position set?
		if (routeStartPosition == null && sensorPosition == null && manualPosition == null) {
			BackgroundService.getSensorAccess().setReadyForStartup(false);
			BackgroundService.getSensorAccess().getChooseSensorAlert();
			continueRouting = true;
		} else {
		
		continueRouting = false;
		
		if (routingTask == null) {
			routingTask = new RoutingTask(activeLocation, CompCtrl.getMapping());
		}
		
		if (manualPosition != null) {
			// A missing altitude is set to 0 before conversion to local coordinates; timestamps
			// are seconds, computed as milliseconds divided by 1000.0.
			if (!manualPosition.isAltitudeValid()) manualPosition.setAltitude(0);
			Vector3D fromManual = CompCtrl.getMapping().toLocal(manualPosition);
			routeStartPosition = new TimestampedPosition(System.currentTimeMillis() / 1000.0, fromManual);
			routeStartPosition.setGlobal(new Coordinate(manualPosition));
		}
		if (routeStartPosition == null) {
			if (!sensorPosition.isAltitudeValid()) sensorPosition.setAltitude(0);
			Vector3D fromSensor = CompCtrl.getMapping().toLocal(sensorPosition);
			routeStartPosition = new TimestampedPosition(System.currentTimeMillis() / 1000.0, fromSensor);
			routeStartPosition.setGlobal(new Coordinate(sensorPosition));
		}
		
		/* If the zone is not the same between sensor and mapping -> compute closest sensor position on mapping's zone */
		if (routeStartPosition != null) {
			Coordinate globalSensor = routeStartPosition.getGlobal();
			Coordinate globalMapping = CompCtrl.getMapping().getRefCoordinate();
			boolean isSameZone = globalMapping.zonesEqual(globalSensor);
			// When the start lies in another UTM zone than the mapping's reference, the closest
			// point inside the mapping's zone is used so both are in one projection.
			if (!isSameZone) {
				int myZoneNumber = globalMapping.getZoneNumber();
				Coordinate myCoordinate = CoordinateUtil.computeClosestWithinZone(globalSensor, globalMapping.getZoneLetter(),
						myZoneNumber);
				
				// Update routing start position
				Vector3D fromZone = CompCtrl.getMapping().toLocal(myCoordinate);
				routeStartPosition = new TimestampedPosition(System.currentTimeMillis() / 1000.0, fromZone);
				routeStartPosition.setGlobal(myCoordinate);
			}
		}
		
		if (routeStartPosition != null && routingDestinations != null) {

			// The saved destinations and name are captured here because the worker thread uses
			// them after this method has returned.
			List<Coordinate> finalRoutingDestinations = lastRoutingDestinations;
			String finalDestinationName = lastRouteDestinationName;
			final List<Vector3D> localRoutingDestinations = new ArrayList<>();
			for (Coordinate coordinate : finalRoutingDestinations) {
				localRoutingDestinations.add(CompCtrl.getMapping().toLocal(coordinate));
			}
			
			boolean abortAndCalculateNew = false;
			List<Vector3D> lastwaypoints = routingTask.getWayPoints();
			// A new computation is started when there are no cached waypoints, no start, or a
			// different start; otherwise the cached waypoints are compared with the new local
			// destinations.
			if (lastwaypoints == null || routingTask.getStart() == null || !routingTask.getStart().equals(routeStartPosition)) {
				abortAndCalculateNew = true;
			} else {
				if (lastwaypoints.size() == localRoutingDestinations.size() ||
						!(lastwaypoints.containsAll(localRoutingDestinations) && localRoutingDestinations.containsAll(lastwaypoints))) {
					abortAndCalculateNew = true;
				}
			}
			
			if (abortAndCalculateNew) {
				// Any computation still running on the old task is aborted before a new one is
				// queued.
				routingTask.abortComputing();
				final RoutingTask finalRoutingTask = routingTask;
				final TimestampedPosition finalRouteStartPosition = routeStartPosition;
				AndroidTaskProvider.executeWithPoolThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Start Routing from " + finalRouteStartPosition + " to waypoints: "
								+ localRoutingDestinations.size() + " best of alternatives: "
								+ routeToClosestAlternative);
						
						Path computedRoute;
						// In closest-alternative mode only the reached destination is kept: the
						// shared destination list is cleared and refilled with the route's last
						// coordinate.
						if (routeToClosestAlternative) {
							computedRoute = finalRoutingTask.computeRouteToClosestAlternative(finalRouteStartPosition,
									localRoutingDestinations);
							finalRoutingDestinations.clear();
							if (computedRoute.size() > 0) {
								Coordinate destination = computedRoute.getCoordinates().get(computedRoute.size() - 1);
								finalRoutingDestinations.add(destination);
							}
						} else {
							computedRoute = finalRoutingTask.computeRoute(
									finalRouteStartPosition,
									localRoutingDestinations);
						}
						// The task is dropped after use, so the next startRouting call creates a
						// fresh RoutingTask.
						finalRoutingTask.abortComputing();
						routingTask = null;
						// The computed route is passed to the view controller directly from the
						// pool thread.
						viewController.setRoute(finalDestinationName,
								finalRoutingDestinations, computedRoute);
					}
				});
			}
		}
		}
	}
	
	@Override
	public void startSetPosition() {
		// Setting a start position needs an active location, because positions are placed on that
		// location's map.
		if (activeLocation != null) {
			viewController.startSetSensorStartPositionGui();
		} else {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.pick_a_map));
		}
	}
	
	@Override
	protected void startSetHeadingGui(Coordinate position) {
		// A scanned QR direction, if present, gives a 20 m heading end point from the position; it
		// is cleared afterwards so it is used only once.
		Coordinate headingDestination = getScannedDirectionEnd(position);
		viewController.startSetHeadingGui(position, headingDestination);
		lastScannedDirection = null;
	}
	
	@Override
	public void doubleTap(Vector2D localEtrs89TouchPosition) {
		// The tap is converted from local screen coordinates to a global coordinate, which becomes
		// the zoom center.
		Coordinate globalCrossHairIntersection = viewController.getGlobalPositionFromLocalPosition(localEtrs89TouchPosition);
		zoomIn(globalCrossHairIntersection);
	}
	
	public void setAutomaticFloorSwitching(boolean activate) {
		BimControl bimControl = getBimControl();
		if (bimControl != null) {
			// Without a BimControl for the current screen the request is ignored.
			bimControl.setFollowTrack(activate);
		}
	}
	
	public boolean isPostionOnCurrentFloor(Coordinate position) {
		BimControl bimControl = getBimControl();
		if (bimControl != null) {
			Floor currentFloor = bimControl.getSelectedFloor();
			Floor floorOfPosition = getFloorFromPosition(position);
			return currentFloor.equals(floorOfPosition);
		} else {
			// Without floor data every position counts as being on the current floor.
			return true;
		}
	}
	
	public Floor getFloorFromPosition(Coordinate position) {
		LocalToWorldMapping mapping = CompCtrl.getMapping();
		BimControl bimControl = getBimControl();
		// Returns null when no BimControl or no global mapping exists; otherwise the position is
		// mapped to local coordinates and matched to a floor.
		return bimControl != null && mapping != null
				? bimControl.getMatchingFloor(mapping.toLocal(position))
				: null;
	}
	
	public String getFloorLabel(Coordinate position) {
		LocalToWorldMapping mapping = CompCtrl.getMapping();
		BimControl bimControl = getBimControl();
		// Returns an empty label when either BimControl or mapping is missing.
		return bimControl != null && mapping != null ? bimControl.getMatchingFloor(mapping.toLocal(position))
				.getLabel() : "";
	}
	
	private void showRelativeNextFloor(int relativeIndex) {
		Floor plan = getRelativeNextFloor(relativeIndex);
		showFloor(plan);
	}
	
	public Floor getRelativeNextFloor(int relativeIndex) {
		BimControl bimControl = getBimControl();
		if (bimControl != null) {
			Floor currentFloor = bimControl.getSelectedFloor();
			if (currentFloor != null) {
				// Indexes are taken from the height-sorted list of getFloors, so +1 is the next
				// higher floor; stepping past either end yields null and showFloor does nothing.
				int currentFloorIndex = getFloors().indexOf(currentFloor);
				int index = currentFloorIndex + relativeIndex;
				return getFloor(index);
			}
		}
		return null;
	}
	
	protected void showFloor(Floor plan) {
		if (plan != null) {
			BimControl bimControl = getBimControl();
			bimControl.setSelectedFloor(plan);
			loadSelectedFloor();
		}
	}
	
	public void showFloor(int index) {
		Floor plan = getFloor(index);
		if (plan != null) {
			showFloor(plan);
		}
	}
	
	private Floor getFloor(int index) {
		List<Floor> floors = getFloors();
		// Out-of-range indexes, including negative ones, return null instead of throwing.
		return index >= 0 && index < floors.size() ? floors.get(index) : null;
	}
	
	public List<Floor> getFloors() {
		BimControl bimControl = getBimControl();
		// The sorted floor list is cached per BimControl; an empty list for a missing control or a
		// virtual plan is not cached and is rebuilt on each call.
		List<Floor> floors = bimControlFloorsMap.get(bimControl);
		if (floors == null) {
			floors = new ArrayList<>();
			if (bimControl != null && !isVirtualPlanNeeded()) {
				// Floors are taken from the building that owns the currently selected floor, so a
				// selected floor must exist.
				Building building = bimControl.getSelectedFloor().getParent();
				List<Floor> buildingFloors = building.getChildren();
				int i;
				List<Double> floorHeights = new ArrayList<>();
				for (i = 0; i < buildingFloors.size(); i++) {
					Floor floor = buildingFloors.get(i);
					floorHeights.add(bimControl.getBestHeight(floor));
					floors.add(floor);
				}
				// After the first pass floors holds the building's order and floorHeights the
				// ascending heights.
				Collections.sort(floorHeights);
				// order the floors by their height
				for (i = 0; i < buildingFloors.size(); i++) {
					Floor floor = buildingFloors.get(i);
					// Each floor overwrites the slot at its height's rank: heights 3, 0, 6 for
					// floors A, B, C sort to 0, 3, 6, so A lands at 1, B at 0 and C at 2, giving
					// B, A, C.
					int index = floorHeights.indexOf(bimControl.getBestHeight(floor));
					floors.add(index, floor);
					floors.remove(index + 1);
				}
				
				bimControlFloorsMap.put(bimControl, floors);
			}
		}
		return floors;
	}
	
	public void showNextLowerFloor() {
		showRelativeNextFloor(-1);
	}
	
	public void showNextUpperFloor() {
		showRelativeNextFloor(1);
	}
	
	public Floor getNextLowerFloor() {
		return getRelativeNextFloor(-1);
	}
	
	public Floor getNextUpperFloor() {
		return getRelativeNextFloor(1);
	}

	protected void loadSelectedFloor() {
		// Requires a BimControl for the current screen; the view controller then shows the
		// selected floor's plan.
		Floor selectedFloor = getBimControl().getSelectedFloor();
		viewController.loadPlan(selectedFloor);
	}
	
	@Override
	public void selectedAreaChanged(Area oldArea, Area newArea) {
		// Events are forwarded under the list lock so a registration running at the same time
		// cannot modify the list during iteration.
		synchronized (indirectBimControlListeners) {
			for (BimControlListener bimControlListener : indirectBimControlListeners) {
				bimControlListener.selectedAreaChanged(oldArea, newArea);
			}
		}
	}
	
	@Override
	public void selectedFloorChanged(Floor oldFloor, Floor newFloor) {
		synchronized (indirectBimControlListeners) {
			for (BimControlListener bimControlListener : indirectBimControlListeners) {
				bimControlListener.selectedFloorChanged(oldFloor, newFloor);
			}
		}
		// After the listeners are told, the new floor's plan is loaded and a redraw is posted.
		loadSelectedFloor();
		drawViews();
	}
	
	@Override
	protected Region getRegion() {
		BimControl bimControl = getBimControl();
		return bimControl != null ? bimControl.getRegion() : null;
	}
	
	public void registerBimControlListener(
			BimControlListener indirectBimControlListener) {
		synchronized (indirectBimControlListeners) {
			// Listeners are only added; the shown code has no matching removal.
			indirectBimControlListeners.add(indirectBimControlListener);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only non-cancelled results carrying an intent are handled, and only OK results for the
		// two QR request codes.
		if (resultCode != Activity.RESULT_CANCELED && intent != null) {
			if ((requestCode == LOCATION_QR_CODE_REQUEST_SEARCH_CODE || requestCode == DIRECTION_QR_CODE_REQUEST_SEARCH_CODE)
					&& resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");
				Coordinate scannedLocation = QrCodeParser.getLocationFromQr(contents);
				// A scan without a location keeps the previous scanned location.
				if (scannedLocation != null) lastScannedLocation = scannedLocation;
				lastScannedDirectionEnd = QrCodeParser.getDirectionEndFromQr(contents);
				if (lastScannedDirectionEnd != null) {
					// The direction is the vector from the scanned location to the scanned end
					// point, e.g. end (110, 205, 0) minus location (100, 200, 0) gives (10, 5, 0).
					lastScannedDirection = new Vector3D(lastScannedDirectionEnd.getEasting() - lastScannedLocation.getEasting(),
							lastScannedDirectionEnd.getNorthing() - lastScannedLocation.getNorthing(),
							lastScannedDirectionEnd.getAltitude() - lastScannedLocation.getAltitude());
				} else {
					lastScannedDirectionEnd = null;
					lastScannedDirection = null;
				}
				
				// A location scan, or a direction scan without a direction, centers on the scanned
				// location; a direction scan centers on a 20 m end point from the current sensor
				// position instead.
				if (requestCode == LOCATION_QR_CODE_REQUEST_SEARCH_CODE || lastScannedDirection == null) {
					viewController.scrollToCoordinateSmooth(scannedLocation);
					viewController.setSensorConditionPointSuggestion(scannedLocation);
				} else if (requestCode == DIRECTION_QR_CODE_REQUEST_SEARCH_CODE) {
					Coordinate headingDestination = getScannedDirectionEnd(sensorPosition);
					viewController.scrollToCoordinateSmooth(headingDestination);
					viewController.setSensorConditionPointSuggestion(headingDestination);
				}
				
				BimControl bimControl = getBimControl();
				// The floor is switched only when a location was scanned and floor data exists.
				if (bimControl != null && scannedLocation != null) {
					bimControl.setSelectedFloor(getFloorFromPosition(scannedLocation));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean mainMenueOptionsUpdated = super.onPrepareOptionsMenu(menu);
		boolean serviceMenuOptionsUpdated = false;
		// The service submenu is offered only for an active, geo-located location when its option
		// is visible.
		if (activeLocation != null && isGeoLocationBasedMap()) {
			boolean serviceMenuVisible = isOptionVisible(ID_MENU_SERVICE_MENU);
			if (serviceMenuVisible) {
				menu.addSubMenu(Menu.NONE, ID_MENU_SERVICE_MENU, Menu.NONE, R.string.service_menu);
				serviceMenuOptionsUpdated = true;
			}
		}
		
		return mainMenueOptionsUpdated || serviceMenuOptionsUpdated;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The superclass handles its own items first; here only the service menu item is reported
		// as handled.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == ID_MENU_SERVICE_MENU) {
			showServiceMenu();
			return true;
		} else return false;
	}
	
	public void showServiceMenu() {
		List<String> entryTitles = new ArrayList<String>();
		Map<String, Bitmap> entryIconMap = new HashMap<String, Bitmap>();
		Map<String, Integer> iconResourceIdMap = new HashMap<String, Integer>();
		final Map<String, Runnable> labelToRunnableMap = new HashMap<String, Runnable>();
		final Preferences prefs = AndroidTaskProvider.getPreferences();
		
		boolean serviceMenuOptionsDisplayed = false;
		
		// Each row below appears only when there is an active location, the map is geo-located,
		// and both the service menu option and the row's own option are visible.
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_CONTENT_ROTATION)) {
			serviceMenuOptionsDisplayed = true;
			configureMenuEntry(AndroidTaskProvider.getString(R.string.rotateContent), 0, null, new Runnable() {
				@Override
				public void run() {
					viewController.startSetRotationGui();
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_SHOW_TRACK)) {
			serviceMenuOptionsDisplayed = true;
			configureMenuEntry(
					(isSensorTrackVisible ? AndroidTaskProvider.getString(R.string.hide_sensor_track) : AndroidTaskProvider
							.getString(R.string.show_sensor_track)), 0, null, new Runnable() {
						@Override
						public void run() {
							// Toggles whether the sensor track is drawn and posts a redraw so the
							// change shows at once.
							isSensorTrackVisible = !isSensorTrackVisible;
							drawViews();
						}
					}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_CLEAR_TRACK)) {
			serviceMenuOptionsDisplayed = true;
			configureMenuEntry(AndroidTaskProvider.getString(R.string.clean_sensor_track), 0, null, new Runnable() {
				@Override
				public void run() {
					cleanSensorLocationList();
					drawViews();
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_POSITION_RECEIVER_CONNECTION)) {
			serviceMenuOptionsDisplayed = true;
			// The label shows the stored receiver address, or "?" when none is stored.
			String ipAddress = prefs.getString(Preferences.Keys.POSITION_RECEIVER_IP, "?");
			boolean isNetworkConnected = BackgroundService.isNetworkConnected();
			StringBuilder showServiceMenuRowLabel = new StringBuilder();
			if (isNetworkConnected) {
				showServiceMenuRowLabel.append(AndroidTaskProvider.getString(R.string.connected_to_position_receiver));
			} else {
				showServiceMenuRowLabel.append(AndroidTaskProvider.getString(R.string.connect_to_position_receiver));
			}
			showServiceMenuRowLabel.append(": ").append(ipAddress);
			configureMenuEntry(showServiceMenuRowLabel.toString(), 0, null, new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder networkInputDialog = new AlertDialog.Builder(BELTAVIONavigationActivity.this);
					networkInputDialog.setTitle(AndroidTaskProvider.getStringResource(R.string.new_data_connection));
					networkInputDialog.setMessage(AndroidTaskProvider.getStringResource(R.string.enter_ip_address));
					LinearLayout layout = new LinearLayout(BELTAVIONavigationActivity.this);
					layout.setOrientation(LinearLayout.VERTICAL);
					final EditText inputEditText = new EditText(BELTAVIONavigationActivity.this);
					String ipAddress = prefs.getString(Preferences.Keys.POSITION_RECEIVER_IP, "");
					inputEditText.setText(ipAddress);
					layout.addView(inputEditText);
					networkInputDialog.setView(layout);
					networkInputDialog.setPositiveButton(
							AndroidTaskProvider.getStringResource(R.string.connect_to_ip),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String enteredIp = inputEditText.getText().toString();
									AndroidTaskProvider.getPreferences().setString(Preferences.Keys.POSITION_RECEIVER_IP, enteredIp);
									// An existing connection is shut down before the network is
									// started with the newly entered address.
									if (BackgroundService.isNetworkConnected()) {
										BackgroundService.shutDownNetwork();
									}
									BackgroundService.startNetwork(enteredIp);
								}
							});
					
					networkInputDialog.setNegativeButton(
							AndroidTaskProvider.getStringResource(R.string.cancel),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// cancel and close dialog
								}
							});
					networkInputDialog.show();
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_SHOW_ROUTE_ON_ALL_FLOORS)) {
			serviceMenuOptionsDisplayed = true;
			// The row label reads the setting with default true, and the click toggles the stored
			// value and redraws.
			boolean isRoutingOnAllFloors = prefs.getBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, true);
			int switchTitle = (isRoutingOnAllFloors ? R.string.show_route_only_on_current_floor
					: R.string.show_route_on_all_current_floor);
			configureMenuEntry(AndroidTaskProvider.getString(switchTitle), 0, null, new Runnable() {
				@Override
				public void run() {
					boolean wasRoutingOnAllFloors = prefs.getBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
					prefs.setBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, !wasRoutingOnAllFloors);
					drawViews();
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
			
		}
		if (activeLocation != null && isGeoLocationBasedMap() && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_AUTOMATIC_FLOOR_PLAN_SWITCH)) {
			serviceMenuOptionsDisplayed = true;
			configureMenuEntry(AndroidTaskProvider.getString(
					(automaticallySwitchFloorplanToCurrentPosition ? R.string.off : R.string.on))
					+ " "
					+ AndroidTaskProvider.getString(R.string.automatic_floorplan_switch), 0, null, new Runnable() {
						@Override
						public void run() {
							// The preference field is flipped and applied directly to the current
							// BimControl.
							automaticallySwitchFloorplanToCurrentPosition = !automaticallySwitchFloorplanToCurrentPosition;
							setAutomaticFloorSwitching(automaticallySwitchFloorplanToCurrentPosition);
						}
					}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		// Unlike the other rows, the screenshot row does not require a geo-located map.
		if (activeLocation != null && isOptionVisible(ID_MENU_SERVICE_MENU)
				&& isOptionVisible(ID_MENU_SAVE_SCREENSHOT)) {
			serviceMenuOptionsDisplayed = true;
			configureMenuEntry(AndroidTaskProvider.getString(R.string.save_screenshot), 0, null, new Runnable() {
				@Override
				public void run() {
					final boolean wasFollowSensorPositionOnScreen = followSensorPositionOnScreen;
					// Following is paused so the view does not scroll while the screenshot is
					// taken, and the drawing cache is enabled before capturing.
					followSensorPositionOnScreen = false;
					viewController.setDrawingCacheEnabled(true);
					AndroidTaskProvider.executeWithPoolThread(new Runnable() {
						@Override
						public void run() {
							// Saving runs on a pool thread while holding the view controller's
							// monitor; the file name is built from the application name with
							// spaces replaced by underscores and extension png.
							synchronized (viewController) {
								Prefs prefs = PrefsRepository.getPrefs("General");
								File screenShotFile = FileUtil.createUniqueDatedFile(
										prefs.getFile("screenshots_dir",
												Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()),
										AndroidTaskProvider.getInstalledApplicationName().replace(" ", "_").trim(),
										"png");
								final boolean success = AndroidTaskProvider.saveScreenShot(viewController, screenShotFile);
								AndroidTaskProvider.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (success) {
											AndroidTaskProvider.informUserLong(AndroidTaskProvider
													.getString(R.string.saved_to)
													+ screenShotFile.getAbsolutePath());
											Log.d(TAG, "Screenshot saved to " + screenShotFile.getAbsolutePath());
										} else {
											AndroidTaskProvider.informUserLong(AndroidTaskProvider
													.getString(R.string.save_failed)
													+ screenShotFile.getAbsolutePath());
											Log.d(TAG, "Screenshot not saved to " + screenShotFile.getAbsolutePath());
										}
										// The drawing cache and the follow setting are restored on
										// the UI thread after saving, whether it succeeded or not.
										viewController.setDrawingCacheEnabled(false);
										followSensorPositionOnScreen = wasFollowSensorPositionOnScreen;
									}
								});
							}
						}
					});
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		
		// If no row qualified, a single cancel row is added so the dialog is never empty.
		if (!serviceMenuOptionsDisplayed) {
			configureMenuEntry(AndroidTaskProvider.getString(R.string.cancel), 0, null, new Runnable() {
				@Override
				public void run() {
					// just close
				}
			}, entryTitles, entryIconMap, iconResourceIdMap, labelToRunnableMap);
		}
		
		TextIconMenuChooserArrayAdapter listViewAdapter = new TextIconMenuChooserArrayAdapter(
				AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, entryTitles, entryIconMap,
				iconResourceIdMap);
		AlertDialog.Builder mainMenuDialog = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
		mainMenuDialog.setTitle(R.string.service_menu);
		mainMenuDialog.setSingleChoiceItems(listViewAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				String selectedChoice = entryTitles.get(position);
				// The clicked title is looked up in the label map to find the row's action, which
				// runs on the UI thread.
				AndroidTaskProvider.runOnUiThread(labelToRunnableMap.get(selectedChoice));
				dialog.dismiss();
			}
		});
		mainMenuDialog.show();
	}
	
	private void configureMenuEntry(String mainMenuRowLabel, int iconResourceId,
			Bitmap serviceMenuIconBitmap, Runnable entryRunnable, List<String> entryTitles,
			Map<String, Bitmap> entryIconMap, Map<String, Integer> iconResourceIdMap,
			Map<String, Runnable> onClickMap) {
		// The label is the key in all three maps, so the adapter and the click handler find the
		// row's icon, resource id and action by its text.
		entryTitles.add(mainMenuRowLabel);
		entryIconMap.put(mainMenuRowLabel, serviceMenuIconBitmap);
		iconResourceIdMap.put(mainMenuRowLabel, iconResourceId);
		onClickMap.put(mainMenuRowLabel, entryRunnable);
	}
	
	@Override
	public void onBackPressed() {
		Prefs prefs = PrefsRepository.getPrefs("General");
		// The quit confirmation is shown only when the preference allow_internal_db_only_app is
		// set; otherwise back closes the activity at once.
		if (prefs.getBoolean("allow_internal_db_only_app", false)) {
			AlertDialog.Builder exitAppPopup = new AlertDialog.Builder(this);
			exitAppPopup.setTitle(AndroidTaskProvider.getString(R.string.exit_app));
			String mainAppDbName = AndroidTaskProvider.getLoadedAppDatabaseName();
			String subAppName = Preferences.DbSubAppMetaData.getMappedAppName(mainAppDbName);
			exitAppPopup.setMessage(subAppName + ": "
					+ AndroidTaskProvider.getString(R.string.do_you_want_to_quit));
			
			exitAppPopup.setPositiveButton(AndroidTaskProvider.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishActivity();
				}
			});
			exitAppPopup.setNegativeButton(AndroidTaskProvider.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			exitAppPopup.show();
		} else {
			finishActivity();
		}
	}
	
	private Coordinate getScannedDirectionEnd(Coordinate position) {
		lastScannedDirectionEnd = null;
		if (lastScannedDirection != null) {
			int lengthInMeters = 20;
			// The scanned direction is scaled to 20 m in the horizontal plane: a direction (3, 4)
			// has length 5, so s = 4 and the end lies 12 m east and 16 m north of the position.
			double s = lengthInMeters / Math.hypot(lastScannedDirection.x, lastScannedDirection.y);
			Coordinate newEnd = new Coordinate(position.getEasting() + lastScannedDirection.x * s,
					position.getNorthing() + lastScannedDirection.y * s,
					position.getZoneLetter(),
					position.getZoneNumber());
			lastScannedDirectionEnd = newEnd;
		}
		return lastScannedDirectionEnd;
	}
	
	public void showLocationInGoogleMaps(Coordinate coordinate) {
		if (coordinate != null) {
			// Opens the coordinate's latitude and longitude in Google Maps; a null coordinate only
			// informs the user.
			AndroidTaskProvider.showLocationInGoogleMaps(coordinate.getLatitude(), coordinate.getLongitude());
		} else {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.location_not_available));
		}
	}	
	
	public void showRouteInGoogleMaps(List<Coordinate> waypoints) {
		String origin = "";
		String destination = "";
		String waypointsString = "";
		
		if (waypoints != null && waypoints.size() > 0) {
			// The origin is the sensor's global position, or the manual position if the sensor has
			// none; with neither, the origin parameter is omitted.
			Coordinate originCoordinate = getSensorGlobalPosition();
			if (originCoordinate == null) {
				originCoordinate = manualPosition;
			}
			// The first waypoint is the destination and the rest become intermediate stops joined
			// by "|"; e.g. three waypoints give destination w0 and stops "w1|w2".
			Coordinate destinationCoordinate = waypoints.get(0);
			destination = "&destination=" + destinationCoordinate.getLatitude() + "," + destinationCoordinate.getLongitude();
			
			waypointsString = waypoints.size() > 1 ? "&waypoints=" : "";
			int i;
			for (i = 1; i < waypoints.size(); i++) {
				Coordinate coordinate = waypoints.get(i);
				waypointsString += coordinate.getLatitude() + "," + coordinate.getLongitude() 
						+ (i < waypoints.size() - 1 ? "|" : "");
			}

			origin = (originCoordinate != null) ? "&origin=" + originCoordinate.getLatitude() + "," + originCoordinate.getLongitude() : "";

			// The directions request is assembled as a URI from the optional origin, the
			// destination and the optional stops, then handed to the system to open.
			String uri = "https://www.google.com/maps/dir/?api=1" + origin + destination + waypointsString;

			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.show_route_in_google_maps));
			AndroidTaskProvider.systemViewUri(uri);
		} else {
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_route_found));
		}
		
	}

	/**
	 * The remaining gesture callbacks are not used by this activity and do nothing; only doubleTap
	 * triggers an action.
	 */
	@Override
	public void touchBegin(Vector2D localEtrs89ScreenPosition) {}

	@Override
	public void longTap(final Vector2D localEtrs89ScreenPosition) {}

	@Override
	public void singleTapDown(Vector2D localEtrs89ScreenPosition) {}

	@Override
	public void singleTapUp(Vector2D localEtrs89ScreenPosition) {}

	@Override
	public void touchEnd(Vector2D localEtrs89ScreenPosition) {}
	
}
