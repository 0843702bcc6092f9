/*
 * Builds and drives the filter drawer that slides in from the activity's DrawerLayout. A button in
 * this bar opens the drawer, and a vertical category bar switches the drawer's content between
 * search, favorites, watchlist, tours and special offers. Nothing is wired at construction:
 * configureGui must run first, and it finds every drawer view through the host activity, attaches
 * click handlers and fills each category screen from the activity's category objects. Switching a
 * category records the chosen button in currentlyVisibleCategory and turns two ViewFlippers to
 * that button's position in the category bar. The public show methods post their work through
 * AndroidTaskProvider.runOnUiThread before opening the drawer.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.backend.views.layers.interaction.PopupView;
import com.beltavio.android.backend.views.layers.interaction.StatusBarLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.ObjectOfInterest;

import java.util.ArrayList;
import java.util.List;

/** 
 * Draws the filter menu
 */
public class FilterMenuBar extends LinearLayout implements LbsLayer {
	
	private static final String TAG = FilterMenuBar.class.getSimpleName();

	/**
	 * Kept false, so the activate-filter buttons on the favorites, watchlist and special-offers
	 * screens are set GONE whatever those lists hold; their click handlers are still attached.
	 */
	private static final boolean ALLOW_FILTER_ACTIVATION = false;
	protected int MENU_ICON_WIDTH = 75;
	protected int MENU_ICON_HEIGHT = 75;	
	
	/** the main lbs-controller */
	protected BELTAVIOLbsBaseActivity lbsController = null;
	
	/** Indicates whether the menu bar is currently visible or not */
	private boolean isVisible = true;
	/** contains all LBS sub-layers that should be drawn each frame */
	private List<LbsLayer> subLayersToDraw = new java.util.ArrayList<LbsLayer>();

	/** Drawer Layout for the slider menu on the right */
	private DrawerLayout drawerLayout = null;
	/** Status bar for the overlay on top of the drawerlayout */
	private StatusBarLayer filterPanelStatusbar = null;
	/** graphical search-screen element */
	private SearchScreenLayout sliderSearchFilter = null;
	/** graphical search-screen element */
	private FilterScreenLayout sliderSpecialOffersFilter = null;
	/** graphical search-screen element */
	private FilterScreenLayout sliderFavoritesFilter = null;
	/** graphical search-screen element */
	private FilterScreenLayout sliderWatchlistFilter = null;
	/** graphical search-screen element */
	private FilterScreenLayout sliderTourFilter = null;
	/** slider view of the filter drawer */
	private View sliderFilterMenu = null;
	/** Menu button frame of the search-menu */
	private View filterMenu = null;

	//buttons in the filter menu for the user lists
	private View favoritesBtnFrame = null;
	private View myListBtnFrame = null;
	private View myToursBtnFrame = null;
	/**
	 * Set on the first switch to tours, so the tours screen is filled once even when the caller
	 * asks to keep its current content.
	 */
	private boolean toursInitialized = false;
	private View specialOffersBtnFrame = null;
	//buttons in the search screen
	private View searchBarcodeFrame = null;
	//view that contains the search button. use this to set the filter screen to SearchCategory
	private View searchBtnSwitch = null;
	
	/**
	 * the current view of the FilterMenuBar content
	 * is either searchBtnSwitch to show the search category screen
	 * or favoritesBtnFrame to show the favorites list
	 * or myListBtnFrame to show the currentUserList
	 * or myToursBtnFrame to show the tours
	 * or specialOffersBtnFrame to show the special offers
	 */
	private View currentlyVisibleCategory = null;
	
	/**
	 * Basic Constructor
	 * @param context
	 * @param attrs
	 */
	public FilterMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated inside an BELTAVIOLbsBaseActivity, otherwise this cast throws a
		// ClassCastException.
		this.lbsController = (BELTAVIOLbsBaseActivity) context;
		
		// inflate layout
		LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and added as this bar's content; the drawer views used later
		// are not part of this layout, so they are looked up on the activity.
		this.addView(vi.inflate(R.layout.quick_menu_bar, null));
		// LinearLayout skips its own drawing by default; clearing the flag lets this view take
		// part in draw passes.
		setWillNotDraw(false);
	}
		
	/**
	 * Creates the static GUI controls of the menu.
	 */
	private void createControls() {
		// Reached only from configureGui, so until that runs every drawer field below is still
		// null.
		createSearchMenuButton();
	}
	
	/**
	 * Creates the filter menu button, connects a click-handler
	 * and sets up the filter drawer and its categories.
	 */
	private void createSearchMenuButton() {
		// The bar's own button lives in the inflated layout and is found on this view; the drawer
		// parts that follow are found on the activity.
		filterMenu = this.findViewById(R.id.searchButtonFrame);
		filterMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch();
			}
		});
		
		drawerLayout = (DrawerLayout) lbsController.findViewById(R.id.drawer_layout);
		sliderFilterMenu = lbsController.findViewById(R.id.sliderFilterMenu);
		filterPanelStatusbar = (StatusBarLayer) lbsController.findViewById(R.id.filterPanelStatusbar);
		
		// Posted to the UI thread; filterPanelStatusbar is assigned by then, so the posted null
		// check passes and the status bar starts hidden.
		hideStatusBar();
		
		lbsController.findViewById(R.id.headlineFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//close drawerlayout
				closeFilterDrawer();
			}
		});
		
		// Setup order also fixes the draw order in subLayersToDraw, and the closing
		// switchToSearchCategory overrides the switch that setupSpecialOffers makes when offers
		// exist.
		setupFavorites();
		
		setupWatchlist();
		
		setupTours();
		
		setupSpecialOffers();
		
		setupSearch();
		
		//show search category by default
		switchToSearchCategory();
	}
	
	private void setupSearch() {
		sliderSearchFilter = (SearchScreenLayout) lbsController.findViewById(R.id.searchFilterContent);
		searchBtnSwitch = lbsController.findViewById(R.id.searchBtnFrame);
		searchBtnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSearchCategory();
			}
		});

		searchBarcodeFrame = lbsController.findViewById(R.id.searchBarcodeFrame);
		searchBarcodeFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToSearchCategory();
				lbsController.startBarcodeScanner();
			}
		});
		// Registered last, so drawLayer paints the search screen after the other category screens.
		subLayersToDraw.add(sliderSearchFilter);
	}

	private void setupSpecialOffers() {
		sliderSpecialOffersFilter = (FilterScreenLayout) lbsController.findViewById(R.id.specialOffersFilterContent);
		specialOffersBtnFrame = lbsController.findViewById(R.id.specialOffersBtnFrame);
		
		// The offers category appears only when it has at least one child; otherwise the button is
		// hidden, no handlers are set and the offers screen is never drawn.
		if (lbsController.getSpecialOffersCategory().getChildren().size() > 0) {
			specialOffersBtnFrame.setVisibility(View.VISIBLE);
			specialOffersBtnFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToSpecialOffersCategory();
				}
			});
			lbsController.findViewById(R.id.specialOffersHeadlineFrame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToSpecialOffersCategory();
				}
			});

			boolean hasCategoryChildren = lbsController.getSpecialOffersCategory().hasChildren();

			View activateSpecialOffersFilterBtnFrame = lbsController.findViewById(R.id.activateSpecialOffersFilterBtnFrame);
			if (ALLOW_FILTER_ACTIVATION && hasCategoryChildren) {
				activateSpecialOffersFilterBtnFrame.setVisibility(View.VISIBLE);
			} else {
				activateSpecialOffersFilterBtnFrame.setVisibility(View.GONE);
			}
			activateSpecialOffersFilterBtnFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//close drawerlayout
					closeFilterDrawer();
					lbsController.setSpecialOffersListCategory();
				}
			});
			
			// Fills the offers screen now; createSearchMenuButton then moves the visible category
			// back to search.
			switchToSpecialOffersCategory();
			subLayersToDraw.add(sliderSpecialOffersFilter);
		} else {
			specialOffersBtnFrame.setVisibility(View.GONE);
		}
	}

	private void setupTours() {
		sliderTourFilter = (FilterScreenLayout) lbsController.findViewById(R.id.tourFilterContent);
		myToursBtnFrame = lbsController.findViewById(R.id.myToursBtnFrame);
		
		List<Path> tours = lbsController.getTours();
		// A null or empty tour list hides the tours button and leaves the tours screen out of
		// subLayersToDraw.
		if (tours != null && tours.size() > 0) {
			myToursBtnFrame.setVisibility(View.VISIBLE);
			myToursBtnFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes true only when tours are already showing. Example: a tap while
					// favorites show passes false and, after the first fill, leaves the tours
					// screen as it was; a second tap while tours show passes true and refills it
					// from getToursCategory().
					switchToToursCategory(myToursBtnFrame.equals(currentlyVisibleCategory));
				}
			});
			lbsController.findViewById(R.id.toursHeadlineFrame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchToToursCategory(true);
				}
			});
			sliderTourFilter.findViewById(R.id.activateFilterBtnFrame).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The route is chosen by the filter name that the tours screen reports as
					// currently shown, and the drawer closes afterwards.
					lbsController.showTourRoute(sliderTourFilter.getCurrentlyShownFilterName());
					closeFilterDrawer();
				}
			});
			subLayersToDraw.add(sliderTourFilter);
		} else {
			myToursBtnFrame.setVisibility(View.GONE);
		}
	}

	private void setupWatchlist() {
		sliderWatchlistFilter = (FilterScreenLayout) lbsController.findViewById(R.id.watchlistFilterContent);
		myListBtnFrame = lbsController.findViewById(R.id.myListBtnFrame);
		myListBtnFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToWatchlistCategory();
			}
		});
		lbsController.findViewById(R.id.watchlistHeadlineFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToWatchlistCategory();
			}
		});

		// Decides the visibility of the activate, clear and route buttons below, and is read again
		// on every run of setupWatchlist.
		boolean hasCategoryPois = lbsController.getCurrentUserListCategory().hasChildren();
		
		View activateWatchlistFilterBtnFrame = lbsController.findViewById(R.id.activateWatchlistFilterBtnFrame);
		if (ALLOW_FILTER_ACTIVATION && hasCategoryPois) {
			activateWatchlistFilterBtnFrame.setVisibility(View.VISIBLE);
		} else {
			activateWatchlistFilterBtnFrame.setVisibility(View.GONE);
		}
		activateWatchlistFilterBtnFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//close drawerlayout
				closeFilterDrawer();
				lbsController.setCurrentUserListCategory();
			}
		});

		FrameLayout clearWatchListFrame = (FrameLayout) lbsController.findViewById(R.id.clearWatchListFrame);	
		// Clearing is offered only while the current user list has entries.
		clearWatchListFrame.setVisibility(hasCategoryPois ? View.VISIBLE : View.GONE);
		clearWatchListFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lbsController.clearCurrentList();
				// Runs the whole setup again so that the clear and route buttons reflect the list
				// that is now empty.
				setupWatchlist();
			}
		});
		
		FrameLayout naviWatchListFrame = (FrameLayout) lbsController.findViewById(R.id.routeThroughWatchListFrame);
		// Routing needs both entries in the list and the activity's approval; otherwise the button
		// is hidden.
		if (hasCategoryPois && lbsController.isWatchlistRoutingPossible()) {
			naviWatchListFrame.setVisibility(View.VISIBLE);
			naviWatchListFrame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					closeFilterDrawer();
					lbsController.setCurrentUserListCategory();
					// A short click routes with false and a long click with true; both first close
					// the drawer and make the current user list the active category.
					lbsController.routeThroughList(false);
				}
			});
			
			naviWatchListFrame.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					closeFilterDrawer();
					lbsController.setCurrentUserListCategory();
					lbsController.routeThroughList(true);
					// Returning true consumes the long press, so the plain click handler does not
					// run as well.
					return true;
				}
			});
		} else {
			naviWatchListFrame.setVisibility(View.GONE);
		}
		
		subLayersToDraw.add(sliderWatchlistFilter);
	}

	private void setupFavorites() {
		sliderFavoritesFilter = (FilterScreenLayout) lbsController.findViewById(R.id.favoritesFilterContent);
		favoritesBtnFrame = lbsController.findViewById(R.id.favoritesBtnFrame);
		favoritesBtnFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFavoritesCategory();
			}
		});
		lbsController.findViewById(R.id.favoritesHeadlineFrame).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToFavoritesCategory();
			}
		});
		// Drives both the activate button and the clear button for favorites.
		boolean hasCategoryChildren = lbsController.getFavoriteUserListCategory().hasChildren();
		
		
		View activateFavoritesFilterBtnFrame = lbsController.findViewById(R.id.activateFavoritesFilterBtnFrame);
		if (ALLOW_FILTER_ACTIVATION && hasCategoryChildren) {
			activateFavoritesFilterBtnFrame.setVisibility(View.VISIBLE);
		} else {
			activateFavoritesFilterBtnFrame.setVisibility(View.GONE);
		}
		
		activateFavoritesFilterBtnFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//close drawerlayout
				closeFilterDrawer();
				lbsController.setFavoriteUserListCategory();
			}
		});
		FrameLayout clearFavoritesListFrame = (FrameLayout) lbsController.findViewById(R.id.clearFavoritesListFrame);
		clearFavoritesListFrame.setVisibility(hasCategoryChildren ? View.VISIBLE : View.GONE);	
		clearFavoritesListFrame.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				lbsController.clearFavoritesList();
				// Runs setup again so the clear button disappears once the favorites list is
				// empty.
				setupFavorites();
			}
		});
		
		subLayersToDraw.add(sliderFavoritesFilter);
	}
	
	private void switchToSearchCategory() {
		switchToCategory(searchBtnSwitch);
	}
	
	private void switchToToursCategory(boolean showToursListCategory) {
		switchToToursCategory(showToursListCategory, lbsController.getToursCategory());
	}
	
	private void switchToToursCategory(boolean showToursListCategory, ObjectOfInterest tourPoi) {
		switchToCategory(myToursBtnFrame);
		// Refills when asked to, or on the very first tours switch; otherwise only the flippers
		// change and the tours screen keeps its content.
		if (showToursListCategory || !toursInitialized) {
			toursInitialized = true;
			// Copied so that the placeholder added below never lands in the category's own
			// children list.
			List<ObjectOfInterest> adaptedFilteredPois = new ArrayList<ObjectOfInterest>(tourPoi.getChildren());
			if (adaptedFilteredPois.isEmpty()) {
				// An empty tour category still shows one row, the activity's empty-list entry for
				// that category.
				adaptedFilteredPois.add(lbsController.getNoPoiInList(tourPoi));
			}
			sliderTourFilter.setFilteredPois(tourPoi, adaptedFilteredPois, true);
		}
	}
	
	public void showSearch() {
		// May be called off the UI thread; all drawer and flipper work happens inside the posted
		// runnable.
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Search");
				openFilterDrawer();
				switchToSearchCategory();
			}
		});
	}
	
	public void showTours(boolean bShowToursListCategory) {
		// A null tour makes the posted runnable fall back to the activity's tours category.
		showTours(bShowToursListCategory, null);
	}
	
	public void showTours(final boolean bShowToursListCategory, final ObjectOfInterest tourPoi) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openFilterDrawer();
				if (tourPoi != null) {
					switchToToursCategory(bShowToursListCategory, tourPoi);					
				} else {
					switchToToursCategory(bShowToursListCategory);					
				}

			}
		});
	}
	
	public void showWatchlist() {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openFilterDrawer();
				switchToWatchlistCategory();
			}
		});
	}
	
	public void showFavorites() {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Tours");
				openFilterDrawer();
				switchToFavoritesCategory();
			}
		});
	}
	
    public void showSpecialOffers() {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Opening Drawer Special Offers");
				openFilterDrawer();
				switchToSpecialOffersCategory();
			}

        });
    }
	
	/**
	 * true locks the drawer closed so the user cannot open it by gesture; false restores normal
	 * interaction.
	 */
	public void lockCloseDrawerLayout(boolean bLock) {
		drawerLayout.setDrawerLockMode(bLock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	private void switchToSpecialOffersCategory() {
		switchToCategory(specialOffersBtnFrame);
		ObjectOfInterest parentPoi = lbsController.getSpecialOffersCategory();
		//copy the children list before passing it on
		List<ObjectOfInterest> adaptedFilteredPois = new ArrayList<ObjectOfInterest>(parentPoi.getChildren());
		// With no children the screen gets a one-element list holding the activity's empty-list
		// entry for this category. Example: zero offers yields a list of size 1.
		if (adaptedFilteredPois.size() == 0) {
			adaptedFilteredPois.add(lbsController.getNoPoiInList(parentPoi));
		}
		sliderSpecialOffersFilter.setFilteredPois(parentPoi, adaptedFilteredPois, true);
	}
	
	private void switchToWatchlistCategory() {
		switchToCategory(myListBtnFrame);
		ObjectOfInterest parentPoi = lbsController.getCurrentUserListCategory();
		//copy the children list before passing it on
		List<ObjectOfInterest> adaptedFilteredPois = new ArrayList<ObjectOfInterest>(parentPoi.getChildren());
		// Same empty-list rule as for special offers, here applied to the current user list.
		if (adaptedFilteredPois.size() == 0) {
			adaptedFilteredPois.add(lbsController.getNoPoiInList(parentPoi));
		}
		sliderWatchlistFilter.setFilteredPois(parentPoi, adaptedFilteredPois, true);
	}
	
	private void switchToFavoritesCategory() {
		switchToCategory(favoritesBtnFrame);
		ObjectOfInterest parentPoi = lbsController.getFavoriteUserListCategory();
		//copy the children list before passing it on
		List<ObjectOfInterest> adaptedFilteredPois = new ArrayList<ObjectOfInterest>(parentPoi.getChildren());
		// Same empty-list rule, applied to the favorites list.
		if (adaptedFilteredPois.size() == 0) {
			adaptedFilteredPois.add(lbsController.getNoPoiInList(parentPoi));
		}
		sliderFavoritesFilter.setFilteredPois(parentPoi, adaptedFilteredPois, true);
	}
	
	private void switchToCategory(View categoryView) {
		// Recorded before flipping so that updateFilterPanel and the tours click handler can tell
		// which category is showing.
		currentlyVisibleCategory = categoryView;
		//example: switch to favoritesButtonID -> display text on headline1 about favorite pois etc.
		ViewFlipper viewFlipper = (ViewFlipper) lbsController.findViewById(R.id.currentFilterContentViewflipper);
		int index = switchToFilterCategoriesHeadline(categoryView);
		// The content flipper gets the same index as the headline flipper, so its children must be
		// ordered like the buttons in the category bar.
		viewFlipper.setDisplayedChild(index);
	}
	
	private int switchToFilterCategoriesHeadline(View categoryView) {
		// Stays -1 when the view is not a child of the category bar.
		int index = -1;
		//the categoriesList is the list of all categories (buttons) on the left vertical category bar
		LinearLayout categoriesList = (LinearLayout) lbsController.findViewById(R.id.categoriesList);
		//retrieve the index of the specified button view (e.g. favorites category button)
		for (int i = 0; i < categoriesList.getChildCount(); i++) {
			// View does not override equals, so this matches only the exact instance that was
			// looked up during setup.
			if (categoriesList.getChildAt(i).equals(categoryView)) {
				// Example: with the favorites button as the bar's third child, index becomes 2 and
				// both flippers show their third child.
				index = i;
				break;
			}
		}
		//change the title at the top of the category filter screen
		adjustToFilterCategoriesHeadline(index);
		return index;
	}
	
	private void adjustToFilterCategoriesHeadline(int index) {
		ViewFlipper viewFlipper = (ViewFlipper) lbsController.findViewById(R.id.currentFilterHeadlineViewflipper);
		// Only an index past the headline flipper's last child is filtered out; such an index
		// leaves the headline unchanged.
		if (index < viewFlipper.getChildCount()) {
			viewFlipper.setDisplayedChild(index);
		}
	}
	
	@Override
	public void drawLayer(Canvas canvasToDrawOn) {
		// Delegates in registration order: favorites, then watchlist, then tours and special
		// offers when they were set up, then search.
		for (LbsLayer subLayer : this.subLayersToDraw) {
			subLayer.drawLayer(canvasToDrawOn);
		}
	}

	@Override
	public boolean setVisible(boolean setVisible) {	
		// Only stores the flag and echoes the argument back; the view and its sub-layers are not
		// hidden here.
		this.isVisible = setVisible;

		return setVisible;
	}

	@Override
	public boolean isVisible() {		
		return isVisible;
	}
	
	/**
	 * Close the Filter Drawer
	 */
	public synchronized void closeFilterDrawer() {
		drawerLayout.closeDrawers();
		// postInvalidate queues a redraw of this bar on the UI thread.
		postInvalidate();
	}
	
	/**
	 * Open the Filter Drawer
	 */
	public synchronized void openFilterDrawer() {
		drawerLayout.openDrawer(sliderFilterMenu);
		// Unlocks after opening, so a lock set through lockCloseDrawerLayout(true) does not stay
		// in force while the drawer is open.
		lockCloseDrawerLayout(false);
		postInvalidate();
	}
	
	/**
	 * Open the Filter search
	 * @param address
	 * @param type
	 */
	public void showSearchScreen(AddInfoFunction.Type type, String address) {
		// A search starts only when both type and address are given; the drawer opens on the
		// search category either way.
		if (type != null && address != null) {
			sliderSearchFilter.search(type, address);
		}
		showSearch();
	}

	/**
	 * Open the default search
	 */
	public void showSearchScreen() {
		//use default values
		showSearchScreen(null, null);
	}

	public SearchScreenLayout getSearchLayout() {
		return sliderSearchFilter;
	}
	
	/**
	 * Refresh the currently selected categories list
	 */
	public void updateFilterPanel() {
		//preserve current screen
		if (currentlyVisibleCategory.equals(favoritesBtnFrame)) {
			switchToFavoritesCategory();
		} else if (currentlyVisibleCategory.equals(myToursBtnFrame)){
			switchToToursCategory(false);
		} else if (currentlyVisibleCategory.equals(specialOffersBtnFrame)) {
			switchToSpecialOffersCategory();
		} else if (currentlyVisibleCategory.equals(myListBtnFrame)) {
			switchToWatchlistCategory();
		} else if (currentlyVisibleCategory.equals(searchBtnSwitch)) {
			switchToSearchCategory();
		}
		// After the switch, all five screens are refreshed, not only the visible one.
		sliderFavoritesFilter.refreshList();
		sliderTourFilter.refreshList();
		sliderSpecialOffersFilter.refreshList();
		sliderWatchlistFilter.refreshList();
		sliderSearchFilter.refreshList();
	}
	
	public void showStatusBar(final PopupView listNotification) {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null until createSearchMenuButton wires the drawer; a call made earlier is
				// dropped.
				if (filterPanelStatusbar != null) {					
					filterPanelStatusbar.showStatusBar(listNotification);
					// The redraw goes to the activity's view controller rather than to this bar.
					lbsController.getViewController().postInvalidate();
				}
			}
		});
    }
	
	public void hideStatusBar() {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (filterPanelStatusbar != null) {
					filterPanelStatusbar.hideStatusBar();
					lbsController.getViewController().postInvalidate();
				}
			}
		});
    }
	
	/**
	 * is the filter panel visible or not
	 * @return  true if the panel is visible
	 */
	public synchronized boolean isFilterPanelVisible() {
		// False until configureGui has wired the drawer, because both fields start as null.
		return drawerLayout != null && sliderFilterMenu != null && drawerLayout.isDrawerOpen(sliderFilterMenu);
	}

	/**
	 * Reloads GUI with new configuration.
	 */
	public void configureGui() {
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Saved because createControls ends by switching to search; restoring it and
				// calling updateFilterPanel brings the drawer back to the category shown before.
				View oldView = currentlyVisibleCategory;
				createControls();
				// On the first configuration oldView is null, so the default search category
				// stays.
				if (oldView != null) {
					currentlyVisibleCategory = oldView;
					updateFilterPanel();
				}
			}
		});
	}
	
}
