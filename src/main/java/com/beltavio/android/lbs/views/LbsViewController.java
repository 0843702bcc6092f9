/*
 * Extends the navigation view controller with the POI screens: initializeLayers builds the POI
 * layer, the sliding map/list layout, the main and filter menu bars, the splash, info and progress
 * layers, and registers each under a Layer mask. The show methods switch between full map, split
 * map/text and full list by making FULL_MAP_SCREEN_LAYERS_COMBINATION visible and telling
 * mapTextLayout which panel to open. While the quick filter drawer is open, status bars go into
 * filterMenuBar instead. Menu calls made while the splash is visible are deferred to a thread that
 * waits on splashScreenLayer's monitor. When screenLock is set, the layer fields stay null.
 */
package com.beltavio.android.lbs.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.SplashScreenLayout;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.LocationOfInterest;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.layers.content.POILayer;
import com.beltavio.android.lbs.views.layers.interaction.AppProgressLayout;
import com.beltavio.android.lbs.views.layers.interaction.FilterMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.InfoScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.LbsSplashScreenLayout;
import com.beltavio.android.lbs.views.layers.interaction.ListNotification;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;
import com.beltavio.android.lbs.views.layers.interaction.SlidingMapTextScreenLayout;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class LbsViewController extends BELTAVIONavigationViewController {
	
	private static final String TAG = LbsViewController.class.getSimpleName();
	
	/******************* POI/LBS functionality starts here *****************/
	
	protected boolean doZoomTwice;
	
	/**
	 * List item information notifications: 
	 */
	private ListNotification listNotification;
	
	/**
	 * the map and text appearing layer
	 */
	private SlidingMapTextScreenLayout mapTextLayout;
	
	/**
	 * the layer for displaying the poi elements
	 */
	private POILayer poiLayer;
	
	/**
	 * the layer for showing the main menu
	 */
	private MainMenuBar mainMenuBar;
	
	/**
	 * the layer for showing the menu
	 */
	private FilterMenuBar filterMenuBar;
	
	/**
	 * a layer to hold the notes and photos to a POI
	 */
	private InfoScreenLayout infoScreenLayout;
	
	/**
	 * Only built when screenLock is false, so showAppProgressIndicator checks it for null.
	 */
	private AppProgressLayout appProgressLayout;
	
	public LbsViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    protected void prepareLayers(boolean screenLock, Context context, AttributeSet attrs) {
        
		super.prepareLayers(screenLock, context, attrs);
   }
    
	/**
	 * When the filter panel and the full list both leave the POI layer uncovered, setPOIs runs on
	 * the calling thread. Otherwise it runs on a minimum-priority daemon thread, so the covered
	 * layer is prepared without blocking the caller and without keeping the process alive. Both
	 * paths hand over the same four lists.
	 */
	public void loadPois(final List<LocationOfInterest> interestingLois, final List<LocationOfInterest> tempAlwaysVisiblePois, final List<LocationOfInterest> structureLoiList, final List<LocationOfInterest> backgroundImageLois) {
		//preferably update gui only if not hidden by other layers
    	if (!filterMenuBar.isFilterPanelVisible() && poiLayer.isVisible()) {
    	}
    		
    	//do pre-caching/testing in background, if some panels hide the pois and labels
    	if (!filterMenuBar.isFilterPanelVisible() && !mapTextLayout.isFullListVisible()) {
    		poiLayer.setPOIs(interestingLois, tempAlwaysVisiblePois, structureLoiList, backgroundImageLois);
		}
    	else {
	    	Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					poiLayer.setPOIs(interestingLois, tempAlwaysVisiblePois, structureLoiList, backgroundImageLois);
				}
			}, "Pre-caching PoiLayer");
	    	t.setDaemon(true);
	    	t.setPriority(Thread.MIN_PRIORITY);
	    	t.start();
    	}
	}
	
	/**
	 * Goes through the overridden showStatusBar, so the notification lands in the filter drawer
	 * when that is open. The full list and the filter panel are then refreshed so their contents
	 * match the notification.
	 */
	public void showListNotification(Bitmap image, String text) {
		listNotification.setNotificationText(image, text);
		showStatusBar(listNotification);
		
		//refresh also list and filter
		mapTextLayout.getFullListLayout().refreshList();
		filterMenuBar.updateFilterPanel();
	}

	/**
	 * With the quick filter drawer open, the popup is handed to filterMenuBar to show inside the
	 * drawer, and the base status bar is left untouched.
	 */
	@Override
	public void showStatusBar(PopupView statusBarToShow) {
		//don't mess with quick filter panel!
		if (!filterMenuBar.isFilterPanelVisible()) {
			super.showStatusBar(statusBarToShow);
		}
		else {
			filterMenuBar.showStatusBar(statusBarToShow);
		}
	}

	/**
	 * filterMenuBar is null under screen lock, hence the check; the base status bar is always
	 * hidden first.
	 */
	@Override
	public void hideStatusBar() {
		super.hideStatusBar();
		if (filterMenuBar != null) {
			filterMenuBar.hideStatusBar();
		}
	}
	
	/**
	 * The shown state is checked only now; the hide posted 2000 ms later runs unconditionally, so
	 * it also hides any status bar shown in between.
	 */
	public void delayedHideStatusbar() {
		//show notifications -> hide notifications after some seconds again
		if (isStatusBarShown()) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					hideStatusBar();
				}
			}, 2000);
		}
	}

	/**
	 * The list is rebuilt only when isFullListViewAllowed(false) holds, but the filter panel is
	 * updated in every case.
	 */
	public void datasetChanged() {
		if (isFullListViewAllowed(false)) {
			mapTextLayout.getFullListLayout().updateList();
		}
		filterMenuBar.updateFilterPanel();
	}
	
	/**
	 * Each enum value switches on one flag, and any other value is ignored. For example, {SPLIT,
	 * LIST} yields (false, true, true), and an empty set disables all three modes.
	 */
	public void setAllowedViewModes(EnumSet<ScreenProperties.ViewMode> allowedViewModes) {
		boolean enableSlidingFullMap = false;
		boolean enableSplit = false;
		boolean enableList = false;
		
		if (allowedViewModes.size() > 0) {
			for (ScreenProperties.ViewMode eachViewMode : allowedViewModes) {
				if (eachViewMode.equals(ScreenProperties.ViewMode.FULL_IMAGE)) {
					enableSlidingFullMap = true;
				}
				else if (eachViewMode.equals(ScreenProperties.ViewMode.SPLIT)) {
					enableSplit = true;
				}
				else if (eachViewMode.equals(ScreenProperties.ViewMode.LIST)) {
					enableList = true;
				}
			}
		}
		
		mapTextLayout.setAllowedViewModes(enableSlidingFullMap, enableSplit, enableList);
	}
	
	/**
	 * Locking pins the split panel, but unlocking releases the whole sliding panel rather than
	 * just the split state.
	 */
	public void lockSplitMapTextScreen(boolean lock) {
		if (lock) {
			mapTextLayout.lockSplitMapPanel(lock);
		}
		else {
			mapTextLayout.lockSlidingMapTextPanel(lock);
		}
	}
	
	/**
	 * Same pattern as lockSplitMapTextScreen: locking pins the full list, and unlocking frees the
	 * sliding panel.
	 */
	public void lockFullTextScreen(boolean lock) {
		if (lock) {
			mapTextLayout.lockFullListPanel(lock);
		}
		else {
			mapTextLayout.lockSlidingMapTextPanel(lock);
		}
	}
	
	/**
	 * With checkOnlyAvailability true, the result is just mapTextLayout.isFullMapAllowed(). With
	 * false, a locked sliding panel allows the full map only if it is already visible, and an
	 * unlocked one falls back to isFullMapAllowed(). For example, locked on the split view with
	 * the full map allowed gives false for false and true for true.
	 */
	public boolean isFullMapViewAllowed(boolean checkOnlyAvailability) {
		boolean isAllowed = (!checkOnlyAvailability && (mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isFullMapVisible() || !mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isFullMapAllowed())); 
		isAllowed = isAllowed || (checkOnlyAvailability && mapTextLayout.isFullMapAllowed());
		return isAllowed;
	}
	
	/**
	 * Same rule as isFullMapViewAllowed, applied to the split view's visible and allowed states.
	 */
	public boolean isSplitMapViewAllowed(boolean checkOnlyAvailability) {
		boolean isAllowed = (!checkOnlyAvailability && (mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isSplitMapVisible() || !mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isSplitMapAllowed())); 
		isAllowed = isAllowed || (checkOnlyAvailability && mapTextLayout.isSplitMapAllowed());
		return isAllowed;
	}
	
	/**
	 * Same rule as isFullMapViewAllowed, applied to the full list; datasetChanged uses the strict
	 * form (false).
	 */
	public boolean isFullListViewAllowed(boolean checkOnlyAvailability) {
		boolean isAllowed = (!checkOnlyAvailability && (mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isFullListVisible() || !mapTextLayout.isSlidingPanelLocked() && mapTextLayout.isFullListAllowed())); 
		isAllowed = isAllowed || (checkOnlyAvailability && mapTextLayout.isFullListAllowed());
		return isAllowed;
	}
	
	/**
	 * The order matters: closing the filter drawer also clears
	 * quickFilterPanelWasVisibleOnInfoStart, so the following setInfoScreenVisibility(false)
	 * cannot reopen the drawer. The stored zoom and scroll permissions are reapplied because the
	 * map layers become visible again.
	 */
	public void showFullMapView() {
		lastShownLayout = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
    	setLayerVisible(lastShownLayout);
    	enableMapManipulation(zoomMapManipulationAllowed, scrollMapManipulationAllowed);
    	mapTextLayout.showFullMapPanel(true);
    	showQuickAccessFilterPanel(false);
    	setInfoScreenVisibility(false);
    	postInvalidate();
	}
	
	/**
	 * Unlike isSplitMapViewVisible, this also requires mapTextLayout itself to be visible.
	 */
	public boolean isFullMapViewVisible() {
		return mapTextLayout.isVisible() && mapTextLayout.isFullMapVisible();
	}
	
	/**
	 * Identical to showFullMapView except that mapTextLayout opens the split panel.
	 */
	public void showSplitMapTextView() {
		lastShownLayout = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
    	setLayerVisible(lastShownLayout);
    	enableMapManipulation(zoomMapManipulationAllowed, scrollMapManipulationAllowed);
    	mapTextLayout.showSplitMapPanel(true);
    	showQuickAccessFilterPanel(false);
    	setInfoScreenVisibility(false);
    	postInvalidate();
	}
	
	public boolean isSplitMapViewVisible() {
		return mapTextLayout.isSplitMapVisible();
	}

	/**
	 * Acts only while the full list is shown. It picks the full map if the full map view is
	 * available, and the split view otherwise.
	 */
	public void showMapScreen() {
		if (isFullListVisible()) {
			if (isFullMapViewAllowed(true)) {
				showFullMapView();
			}
			else {
				showSplitMapTextView();
			}
		}
	}
	
	/**
	 * Unlike the map views, this leaves the filter drawer and the info screen in their current
	 * state.
	 */
	public void showFullTextScreen() {
		lastShownLayout = Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION;
    	setLayerVisible(lastShownLayout);
    	enableMapManipulation(zoomMapManipulationAllowed, scrollMapManipulationAllowed);
    	mapTextLayout.showFullListPanel(true);
    	postInvalidate();
	}
	
	/**
	 * The null check lets callers query this under screen lock, when mapTextLayout is never
	 * created.
	 */
	public boolean isFullListVisible() {
		return mapTextLayout != null && mapTextLayout.isFullListVisible();
	}
	
	/**
	 * Unlocking while the splash is visible starts a thread that sleeps until another thread calls
	 * notify or notifyAll on splashScreenLayer. Only then, and only if no info screen is open,
	 * does it unlock both bars, so lock is always false inside that thread. Locking, or unlocking
	 * without a splash, acts immediately on both bars without null checks.
	 */
	public void lockSlidingMenuDrawers(final boolean lock) {
		//lock buttons must wait for app start, if startImage is shown
		if (!lock && splashScreenLayer.isVisible()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (splashScreenLayer) {
						// Visibility is rechecked after every wake-up, so a wake-up while the
						// splash is still showing just waits again.
						while (splashScreenLayer != null && splashScreenLayer.isVisible()) {
							try {
								splashScreenLayer.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
						//in the meantime, detail view might be shown... don't enable menu then
						if (!isInfoScreenVisible()) {
							if (filterMenuBar != null) {
								filterMenuBar.lockCloseDrawerLayout(lock);
							}
							if (mainMenuBar != null) {
								mainMenuBar.lockCloseDrawerLayout(lock);
							}
						}
					}
				}
			});
			t.start();
		}
		else {
			filterMenuBar.lockCloseDrawerLayout(lock);
			mainMenuBar.lockCloseDrawerLayout(lock);
		}
	}
	
	public boolean isMainMenuPanelVisible() {
		return mainMenuBar != null && mainMenuBar.isMenuPanelVisible();
	}
	
	/**
	 * The waiting thread calls showMenu after leaving the monitor, off the UI thread. Without a
	 * visible splash, the call is direct.
	 */
	public void showMainMenu(final boolean show) {
		//showing the start view has to be done, when start image is not visible anymore
		if (splashScreenLayer.isVisible()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (splashScreenLayer) { //block start image view thread
						while (splashScreenLayer.isVisible()) {
							try {
								splashScreenLayer.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					mainMenuBar.showMenu(show);
				}
			});
			t.start();
		}
		else {
			mainMenuBar.showMenu(show);
		}
	}

	public void showWatchlistFilter() {
		filterMenuBar.showWatchlist();
	}
	
	public void showFavoritesFilter() {
		filterMenuBar.showFavorites();
	}
	
	public void showSpecialOffersFilter() {
		filterMenuBar.showSpecialOffers();
	}
	
	/**
	 * The flag is passed through as showAllTours, and no tour is selected.
	 */
	public void showAllToursFilter(boolean showOnRecordMap){
		showToursFilter(showOnRecordMap, null);
	}
	
	public void showToursFilter(boolean showAllTours, ObjectOfInterest selectedTour) {
		filterMenuBar.showTours(showAllTours, selectedTour);
	}
	
	public void updateCurrentFilter() {
		filterMenuBar.configureGui();
	}

	public void showSearchScreen() {
		filterMenuBar.showSearch();
	}
	
	/**
	 * Posted to the UI thread so worker threads may call it; the search is run before the drawer
	 * is shown.
	 */
	public void showSearchScreen(final String word, final Collection<AdditionalInfo> tagNames) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				filterMenuBar.getSearchLayout().search(word, tagNames);
				showSearchScreen();
			}
		});
	}
	
	public void showSearchScreen(final ObjectOfInterest extendedSearchPoi) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				filterMenuBar.getSearchLayout().search(extendedSearchPoi);
				showSearchScreen();
			}
		});
	}
	
	/**
	 * Unlike the two other search overloads, this one is not posted to the UI thread and must be
	 * called from it.
	 */
	public void showSearchScreen(AddInfoFunction.Type scopeFilter, String queryCondition) {
		filterMenuBar.showSearchScreen(scopeFilter, queryCondition);
		postInvalidate();
	}
	
	public boolean isQuickAccessFilterPanelVisible() {
		return filterMenuBar != null && filterMenuBar.isFilterPanelVisible();
	}

	/**
	 * Closing also forgets that the drawer was open before the info screen, so a later hide of the
	 * info screen leaves the drawer shut.
	 */
	public void showQuickAccessFilterPanel(boolean show) {
		if (show) {
			filterMenuBar.openFilterDrawer();
		}
		else {
			filterMenuBar.closeFilterDrawer();
			quickFilterPanelWasVisibleOnInfoStart = false;
		}
	}
	
	public InfoScreenLayout getNotesController() {
		return infoScreenLayout;
	}
    
	/**
	 * Set when the info screen opens while the filter drawer is open, and consumed when the info
	 * screen closes, to reopen the drawer.
	 */
	private boolean quickFilterPanelWasVisibleOnInfoStart = false;
    /**
     * Opening locks the menu drawers and records the drawer state only if nothing is recorded yet.
     * Example: with the drawer open, show info gives flag true, showing info for another POI keeps
     * it true, and hiding reopens the drawer and clears the flag. Closing unlocks the drawers,
     * which may be deferred while the splash is visible.
     */
    public void setInfoScreenVisibility(boolean visible, ObjectOfInterest poiToSelect) {
    	
    	Layer.INFO_SCREEN_LAYER.setShouldBeUsed(visible);
    	if (visible) {
    		setLayerVisible(Layer.INFO_SCREEN_LAYER);
    	}
    	else {
	    	setLayerVisible(Layer.FULL_MAP_SCREEN_LAYERS_COMBINATION);
	    	enableMapManipulation(zoomMapManipulationAllowed, scrollMapManipulationAllowed);
    	}
    	
    	//store the info, that before showing the info screen, the quick filter panel was opened
    	lockSlidingMenuDrawers(visible);
    	if (visible) {
    		//store info about the opened panel only, if a stored value does not exist before
    		if (!quickFilterPanelWasVisibleOnInfoStart) {
    			quickFilterPanelWasVisibleOnInfoStart = filterMenuBar.isFilterPanelVisible();
    		}
    	}
    	else {
    		if (quickFilterPanelWasVisibleOnInfoStart) {
    			filterMenuBar.openFilterDrawer();
    			quickFilterPanelWasVisibleOnInfoStart = false;
    		}
    	}
    	
    	infoScreenLayout.setVisible(visible, poiToSelect);
    	postInvalidate();
    }
    
	public void setInfoScreenVisibility(boolean visible) {
		setInfoScreenVisibility(visible, null);
	}
    
	public boolean isInfoScreenVisible() {
		return infoScreenLayout.isVisible();
	}

	
	
	
	/**
	 * The layer's shouldBeUsed flag is updated even when appProgressLayout is null.
	 */
	public void showAppProgressIndicator(boolean visible, Bitmap progressImage, final String description) {
		Layer.APP_PROGRESS_LAYER.setShouldBeUsed(visible);
		
		if (appProgressLayout != null) {
			appProgressLayout.setProgressDescription(progressImage, description);
			appProgressLayout.setVisible(visible);
			postInvalidate();
			requestLayout();
		}
	}
	
    /**
     * The setting is in seconds: 3 gives 3000 ms, and a missing setting gives 0. Both casts
     * require the splash layer built in initializeLayers to be an LbsSplashScreenLayout.
     */
    public void setSplashScreenContent(String locationName, List<AppBinary> startImageBinaryList) {
    	((LbsSplashScreenLayout)splashScreenLayer).setLocationName(locationName);
    	((LbsSplashScreenLayout)splashScreenLayer).setStartImages(startImageBinaryList);
		Integer duration = ApplicationSettings.getInt(MobileAppSettings.Keys.SPLASH_SCREEN_DURATION.toString());
   		long splashScreenTimeMilliSeconds = 0;
		if (duration != null) {
			splashScreenTimeMilliSeconds = duration.intValue() * 1000;
		}
		splashScreenLayer.setMinimalSplashScreenShowTime(splashScreenTimeMilliSeconds);
    	splashScreenLayer.postInvalidate();
	}
    
	/**
	 * Marks the list so the info screen reloads it on its next pass, then requests a redraw.
	 */
	public void invalidateInfoScreenList() {
		infoScreenLayout.setListContentHasChanged(true);
		postInvalidate();
	}
	
    /**
     * Does nothing until the backend is initialized. Full map wins over full list, and anything
     * else falls back to the split view.
     */
    public void showLastNonSearchLayout() {
    	if (BELTAVIOBackend.isInitialized()) {
			if (isFullMapViewVisible()) {
				showFullMapView();
			}
			else if (isFullListVisible()) {
				showFullTextScreen();
			}
			else {
				showSplitMapTextView();
			}
		}
    }
    
    /**
     * Returns true when the press was consumed. The info screen gets the first chance through its
     * own onBackPressed and is hidden only when it declines. Open drawers or menus are closed
     * after the last map or list layout is restored. False lets the caller apply the default back
     * behaviour.
     */
    public boolean onBackPressed() {
    	if (isInfoScreenVisible()) {
    		//check for internal stages in all screens
    		if (!infoScreenLayout.onBackPressed()) {
    			//return to last layer by hiding info screen
    			setInfoScreenVisibility(false);
    		}
    		return true;
    	}
    	else if (isQuickAccessFilterPanelVisible() || isMainMenuPanelVisible()) {
    		showLastNonSearchLayout();
    		showQuickAccessFilterPanel(false);
    		showMainMenu(false);
    		return true;
    	}
    	return false;
    }
	
	/**
	 * Simple layers have no arguments, while combinations list their member layers, possibly
	 * including other combinations. A combination may only name constants declared above it, since
	 * Java forbids forward references to enum constants in their own initializers.
	 */
	public static enum Layer implements LayerEnum {
		POI_LAYER,
		MAIN_MENU_BAR_UI_LAYOUT_LAYER,
		SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
		FULL_MAP_UI_LAYOUT_LAYER,
		INFO_SCREEN_LAYER,
		APP_PROGRESS_LAYER,
		
		ALL_CONTENT_LAYERS_COMBINATION(BaseLayer.ALL_CONTENT_BASE_LAYERS_COMBINATION, POI_LAYER),
		ALL_UI_LAYERS_COMBINATION(BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER, MAIN_MENU_BAR_UI_LAYOUT_LAYER, SEARCH_MENU_BAR_UI_LAYOUT_LAYER, FULL_MAP_UI_LAYOUT_LAYER, INFO_SCREEN_LAYER, APP_PROGRESS_LAYER),
		FULL_MAP_SCREEN_LAYERS_COMBINATION(ALL_CONTENT_LAYERS_COMBINATION, FULL_MAP_UI_LAYOUT_LAYER, BaseLayer.MAP_BUTTONS_LAYER, MAIN_MENU_BAR_UI_LAYOUT_LAYER, SEARCH_MENU_BAR_UI_LAYOUT_LAYER, APP_PROGRESS_LAYER);
		
		/**
		 * The bit mask representing this layer: used for fast querying of which layer is set
		 */
		private final long mask;
		
		/**
		 * A simple layer's mask is BaseLayer.getMaxLayerMask times 2^(ordinal+1). For example,
		 * POI_LAYER (ordinal 0) gets twice that value and APP_PROGRESS_LAYER (ordinal 5) gets 64
		 * times it, so each stays apart from the BaseLayer masks and from the others.
		 */
		private Layer(LayerEnum... containedLayers) {
			if (containedLayers == null || containedLayers.length == 0) {
				//simple layer: generate a unique mask for each layer
				mask = BaseLayer.getMaxLayerMask(BaseLayer.values()) * (long)Math.pow(2, ordinal() + 1);
			}
			else {
				//compound layer or combination of layers: generate mask from the combination of the constituent layers
				mask = BaseLayer.getCombinedLayerMask(containedLayers);
			}
		}

		@Override
		public long getLayerMask() {
			return mask;
		}
		
		/**
		 * Here, booelan for layers can be stored
		 */
		private boolean shouldBeUsed = true;

		/**
		 * Enum constants are single instances, so this flag is shared by every controller in the
		 * process, not kept per view.
		 */
		@Override
		public void setShouldBeUsed(boolean shouldBeUsed) {
			this.shouldBeUsed = shouldBeUsed;
		}
		
		@Override
		public boolean shouldBeUsed() {
			return shouldBeUsed;
		}
	}
	
	/**
	 * Each show method overwrites this with FULL_MAP_SCREEN_LAYERS_COMBINATION.
	 */
	private Layer lastShownLayout = Layer.FULL_MAP_UI_LAYOUT_LAYER;

	/******************* POI/LBS functionality ends here *****************/

	public void onResume() {
		
	}
	
	public void onPause() {
		
	}
	
	public void onDestroy() {
		
	}

	/**
	 * Reapplies the current configuration to both menu bars without null checks, so it needs the
	 * unlocked layer setup.
	 */
	public void refreshGui() {
		mainMenuBar.configureGui();
		filterMenuBar.configureGui();
	}
	
	/**
	 * Under screenLock, the POI, splash, map/text and menu layers are removed and nulled, and the
	 * superclass's layer list is returned as is. Otherwise every layer is built and registered,
	 * and the list is replaced by a fixed order with the progress and splash layers last.
	 */
	@Override
	protected LayerEnum[] initializeLayers(boolean screenLock, Context context, AttributeSet attrs) {
		
		LayerEnum[] availableLayers = super.initializeLayers(screenLock, context, attrs);
		
		// FILL_PARENT params come in LinearLayout and RelativeLayout forms; each view below takes
		// one or the other.
		LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams fillRelativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	
		if (screenLock) {
			removeFromLayerSystem(poiLayer);
			poiLayer = null;
			removeFromLayerSystem(splashScreenLayer);
			splashScreenLayer = null;
			removeFromLayerSystem(mapTextLayout);
			mapTextLayout = null;
			removeFromLayerSystem(mainMenuBar);
			mainMenuBar = null;
			removeFromLayerSystem(filterMenuBar);
			filterMenuBar = null;
		}
		else {
			//POIs
	    	poiLayer = new POILayer(context, attrs);
	    	poiLayer.setLayoutParams(fillRelativeParams);
	    	addToLayerSystem(poiLayer, Layer.POI_LAYER);
	    	
	    	//map + text screen
	    	mapTextLayout = new SlidingMapTextScreenLayout(context, attrs);
	    	mapTextLayout.setLayoutParams(fillParams);
	    	addToLayerSystem(mapTextLayout, Layer.FULL_MAP_UI_LAYOUT_LAYER);
	    	
	    	//Main menu layout
			try {
				// The menu and splash classes come from the hosting activity through reflection,
				// so the context has to be an BELTAVIOLbsBaseActivity. If construction fails, the
				// stack trace is printed and the field stays null.
				mainMenuBar = (MainMenuBar) ((BELTAVIOLbsBaseActivity)context).getMainMenuClass().getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
		    	mainMenuBar.setLayoutParams(fillParams);
		    	addToLayerSystem(mainMenuBar, Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
			//prepare filter menu layout
	    	filterMenuBar = new FilterMenuBar(context, attrs);
	    	filterMenuBar.setLayoutParams(fillRelativeParams);
	    	addToLayerSystem(filterMenuBar, Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER);
	    	
	    	//splash screen
			try {
				splashScreenLayer = (SplashScreenLayout) ((BELTAVIOLbsBaseActivity)context).getSplashScreenClass().getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
				splashScreenLayer.setLayoutParams(fillParams);
		    	addToLayerSystem(splashScreenLayer, BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER);
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	
	    	//prepare POI Description screen layout:
	    	infoScreenLayout = new InfoScreenLayout(context, attrs);
	    	infoScreenLayout.setLayoutParams(fillRelativeParams);
	    	addToLayerSystem(infoScreenLayout, Layer.INFO_SCREEN_LAYER);
	    	// Starts hidden with shouldBeUsed false, until setInfoScreenVisibility(true) switches
	    	// both on.
	    	infoScreenLayout.setVisibility(View.GONE);
	    	Layer.INFO_SCREEN_LAYER.setShouldBeUsed(false);
	    	
	    	//prepare progress layout
	    	appProgressLayout = new AppProgressLayout(context, attrs);
	    	appProgressLayout.setLayoutParams(fillRelativeParams);
	    	addToLayerSystem(appProgressLayout, Layer.APP_PROGRESS_LAYER);
	    	// Hidden until showAppProgressIndicator(true) shows it.
	    	appProgressLayout.setVisibility(View.GONE);
	    	Layer.APP_PROGRESS_LAYER.setShouldBeUsed(false);
	    	
			//prepare notification layout
			listNotification = new ListNotification(context, attrs);
			// Not added to the layer system; it only appears when handed to showStatusBar by
			// showListNotification.
			listNotification.setLayoutParams(fillParams);
			
	    	//now set all used layers in the available layers list, in drawing order
	    	availableLayers = new LayerEnum[] {
	        		BaseLayer.IMAGE_LAYER,
	        		BaseLayer.PLAN_LAYER,
		    		Layer.POI_LAYER,
	    			BaseLayer.ROUTING_LAYER,
	    			BaseLayer.POSITION_LAYER,
	        		BaseLayer.TOUCH_FEEDBACK_LAYER,
	        		BaseLayer.MAP_BUTTONS_LAYER,
	        		Layer.FULL_MAP_UI_LAYOUT_LAYER,
	        		Layer.MAIN_MENU_BAR_UI_LAYOUT_LAYER,
	        		Layer.SEARCH_MENU_BAR_UI_LAYOUT_LAYER,
	        		Layer.INFO_SCREEN_LAYER,
	        		BaseLayer.ROTATION_LAYER,
	        		BaseLayer.STATUS_BAR_LAYER,
	        		BaseLayer.SENSOR_CONDITION_SELECTION_LAYER,
	    			Layer.APP_PROGRESS_LAYER,
					BaseLayer.SPLASH_SCREEN_UI_LAYOUT_LAYER
	        };
		}
		return availableLayers;
	}
}
