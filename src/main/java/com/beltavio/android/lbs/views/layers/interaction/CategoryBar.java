/*
 * A layer view that builds the map app's top bar: a spinner of the current parent categories,
 * buttons for going back, exiting, clearing a filter, routing through the list and jumping to the
 * current category, plus a dialog of shortcut ("smart") categories. The constructor starts a
 * daemon thread that waits for backend and screen initialization, then inflates the layout on the
 * UI thread and wires the controls. createCategories fills a name array and three name-keyed maps
 * that the lazy getters and the spinner adapter share. Each drawLayer call checks whether the
 * current category changed and, if so, rebuilds the spinner and chooses which back or exit button
 * to show.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.poi.LocationOfInterest;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.views.LbsViewController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryBar extends LinearLayout implements LbsLayer {

	/**
	 * Pixel size for menu icons; the init thread replaces it with 75 dip converted to pixels
	 * before any control or icon is created on the UI thread.
	 */
	private int MENU_ICON_WIDTH = 75;
	private int MENU_ICON_HEIGHT = 75;

	private BELTAVIOLbsBaseActivity lbsController = null;


	/**
	 * Only read and written through the LbsLayer visibility methods; drawing here does not consult
	 * it.
	 */
	private boolean isVisible = true;
	/**
	 * Written by the init thread; drawLayer returns at once while it is false, so no control is
	 * touched before the layout is inflated.
	 */
	private boolean isInitialized = false;

	private ObjectOfInterest currentlyShownPoiCategory = null; // the PoiCategory for which the list of categories is shown
	private String[] categoriesChooserNames = null; // the categories names to be displayed in the menu popup/category chooser list
	private Map<String, Bitmap> categoryNameIconMap = null; // the icons assigned to each category by its name (key)
	private Map<String, Integer> categoryNameColorMap = null; // the colors assigned to each category by its name (key)
	private Map<String, ObjectOfInterest> categoryNameObjectMap = null; // the Category objects to the names (key)
	/**
	 * createCategories always sets this to the last index of the name array, so the spinner opens
	 * on the last entry of the parent list.
	 */
	private int categoryStartPosition = -1; //the position the menu/list should be initially displayed at
	
	
	private View gotoCategoryIndicatorFrame = null;
	private View goToCategoryBar = null;
	private FrameLayout showListOptionsFrame = null;
	private Spinner categoryChooser = null;
	private View clearFilterButtonFrame = null;
	private View gotoPreviousScreenButtonFrame = null;
	private View exitAppButtonFrame = null;
	
	/**
	 * True unless the "allow_internal_db_only_app" preference is set; drawLayer shows the exit
	 * button only when this is true.
	 */
	private final boolean IS_COVER_APP;
	
	public CategoryBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view must be inflated from an BELTAVIOLbsBaseActivity context, otherwise this cast
		// throws ClassCastException.
		lbsController = (BELTAVIOLbsBaseActivity) context;
		
		//Check if this version is a (cover) app included version
		IS_COVER_APP = !PrefsRepository.getPrefs("General").getBoolean("allow_internal_db_only_app", false); 

		// Both waits block, so they run on a separate thread rather than in the constructor on the
		// UI thread.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// The chooser asks for the screen's places at once, so it waits for the screen as
				// the other layers of the map app do.
				isInitialized = BELTAVIOBackend.waitForInitializationFinished() && lbsController.waitForScreenInitialized();
				// Width and height receive the same converted value.
				MENU_ICON_WIDTH = MENU_ICON_HEIGHT = AndroidTaskProvider.dipsToPixels(75);
				
				// call createControls() on UI thread
				AndroidTaskProvider.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// If either wait reports failure, nothing is inflated and drawLayer stays
						// a no-op for the life of the view.
						if (isInitialized) {
    						lbsController.addUsedView(CategoryBar.this, CategoryBar.class);
    						LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    						addView(vi.inflate(R.layout.category_bar, null));
    						createControls();
    						// The bar draws nothing itself; only its inflated children draw.
    						setWillNotDraw(true);
						}
					}
				});
			}
		});

		thread.setDaemon(true);
		thread.start();

	}

	
	// on UI thread
	private void createControls() {
		// Order matters: createSmartCategoryChooser assigns clearFilterButtonFrame, which the
		// delayed runnable posted from createCategoryChooser reads.
		createSmartCategoryChooser();
		createCategoryChooser();
	}
	

	// on UI thread
	private synchronized void createCategoryChooser() {

		// Runs once at init and again from drawLayer whenever a new category is detected;
		// listeners and view lookups happen only on the first call (while
		// gotoCategoryIndicatorFrame is null), while visibilities, categories and the adapter are
		// refreshed on every call.
		final ObjectOfInterest currentCategory = lbsController.getCurrentCategory();
		boolean someCategoryListIsShown = currentCategory != null && currentCategory.getParent() != null;
		// The goto-category frame shows only when the current category has a parent and no
		// filtered list is visible; a top-level category (null parent) hides it.
		boolean showGotoCategoryFrame = someCategoryListIsShown && !lbsController.isFilteredListVisible();

		//Set on-click and on-long-click listeners (only once or if not set)
		if(gotoCategoryIndicatorFrame == null) {
			
			showListOptionsFrame = (FrameLayout) findViewById(R.id.showListOptionsFrame);
			showListOptionsFrame.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showFilterOptions();
				}
			});
			View routeThroughListFrame = findViewById(R.id.routeThroughListFrame);
			routeThroughListFrame.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A plain click passes false to routeThroughList, a long click passes
						// true.
						lbsController.routeThroughList(false);
					}
				});
			routeThroughListFrame.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					lbsController.routeThroughList(true);
					return true;
				}
			});
			
			gotoCategoryIndicatorFrame = findViewById(R.id.goToCategoryFrame);
			gotoCategoryIndicatorFrame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ObjectOfInterest currentCat = lbsController.getCurrentCategory();
					lbsController.setCurrentPoi(currentCat, true);
				}
			});
			
			
			goToCategoryBar = findViewById(R.id.goToCategoryBar);
			goToCategoryBar.setClickable(true);
			goToCategoryBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// With a filtered list showing, the bar opens the filter options; otherwise it
					// navigates to the current category.
					if(lbsController.isFilteredListVisible()) {
						showFilterOptions();
					} else {
						ObjectOfInterest currentCat = lbsController.getCurrentCategory();
						lbsController.setCurrentPoi(currentCat, true);
					}
				}
			});
			goToCategoryBar.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					lbsController.showParentPoisStackAlert();
					return true;
				}
			});
			
			categoryChooser = (Spinner) findViewById(R.id.categorySpinner);
		}
		
		// goto search result list available?
		gotoCategoryIndicatorFrame.setVisibility(showGotoCategoryFrame ? VISIBLE : GONE);
		showListOptionsFrame.setVisibility(lbsController.isFilteredListVisible() ? VISIBLE : GONE);
		
		// Rebuilds the names and maps first, so the getters used for the adapter below find a
		// non-null name array and return the fresh data without rebuilding.
		createCategories();
	    
	    // Set anew on each call, replacing the listener from the previous call.
	    categoryChooser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				setSelectedCategory(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				// nothing
			}
    	});
 
	    // The adapter's row order is the order of categoriesChooserNames, which
	    // setSelectedCategory relies on when mapping a position back to a category.
	    categoryChooser.setAdapter(new TextIconMenuChooserArrayAdapter(getContext(), R.layout.text_icon_category_menu_row, Arrays.asList(getCategoriesNames()), getCategoryIconMap(), getCategoryColorMap()));
	    categoryChooser.setSelection(categoryStartPosition);
	    
	    adjustClearFilterButtonVisibilty();
	}
	
	
	/**
	 * Usable only after initialization; before createCategoryChooser runs, categoryChooser is
	 * null.
	 */
	public void setTextColor(int color) {
		((TextIconMenuChooserArrayAdapter) categoryChooser.getAdapter()).setTextColor(color);
		categoryChooser.postInvalidate();
	}
	
	
	/**
	 * Picks the filter panel by testing the current category in order: favorites, watchlist,
	 * special offers, any child of the tours category, and otherwise the quick access panel. The
	 * current category must be non-null, since equals is called on it.
	 */
	public void showFilterOptions() {
		ObjectOfInterest currentCat = lbsController.getCurrentCategory();
		LbsViewController vc = lbsController.getViewController();
		
		if(currentCat.equals(lbsController.getFavoriteUserListCategory())) {
			vc.showFavoritesFilter();
		} else if(currentCat.equals(lbsController.getCurrentUserListCategory())) {
			vc.showWatchlistFilter();
		} else if(currentCat.equals(lbsController.getSpecialOffersCategory())) {
			vc.showSpecialOffersFilter();
		} else if(lbsController.getToursCategory().getChildren().contains(currentCat) ) {
			vc.showAllToursFilter(false);
		} else {
			vc.showQuickAccessFilterPanel(true);
		}
	}

	
	/**
	 * Each lazy getter builds names and maps together through createCategories when the name array
	 * is null, so all of them always return data from the same build.
	 */
	private Map<String, Integer> getCategoryColorMap() {
		if(categoriesChooserNames == null) {
			createCategories();
		}
		return categoryNameColorMap;
	}
	
	
	private String[] getCategoriesNames() {
		if(categoriesChooserNames == null) {
			createCategories();
		}
		return categoriesChooserNames;
	}
	
	
	private Map<String, Bitmap> getCategoryIconMap() {
		if(categoriesChooserNames == null) {
			createCategories();
		}
		return categoryNameIconMap;
	}
	
	
	private Bitmap getCategoriesIconBitmap(String name) {
		if(categoriesChooserNames == null) {
			createCategories();
		}
		return categoryNameIconMap.get(name);
	}
	
	
	private ObjectOfInterest getCategoriesObject(String name) {
		if(categoriesChooserNames == null) {
			createCategories();
		}
		return categoryNameObjectMap.get(name);
	}
	
	
	// on UI thread
	private synchronized String[] createCategories() {
		// In the placeholder case below, the entry is added to the list returned here, not to a
		// copy made in this method.
		List<ObjectOfInterest> categories = lbsController.getCurrentParentCategories();
		ObjectOfInterest currentCategory = lbsController.getCurrentCategory();
		
		// (re-) init poi list?
		if((currentCategory != null) && (!currentCategory.equals(currentlyShownPoiCategory))) {
			currentlyShownPoiCategory = currentCategory;
		} else {
			if(currentlyShownPoiCategory != null) {
				return categoriesChooserNames;
			} 
			// The placeholder carries the "fetching data" label and the app icon; because it
			// becomes currentlyShownPoiCategory, later calls with a null current category return
			// the cached names instead of adding another placeholder.
			currentlyShownPoiCategory = new ObjectOfInterest(AndroidTaskProvider.getString(R.string.fetching_data), "", lbsController.getCurrentScreen()); // initial creation
			// Sampled as a square using the width for both dimensions.
			currentlyShownPoiCategory.setOverrideIcon(AndroidTaskProvider.getSampledBitmap(R.drawable.spot_app_icon, MENU_ICON_WIDTH, MENU_ICON_WIDTH));
			categories.add(currentlyShownPoiCategory);
		}
		
        // fill spinner
		categoriesChooserNames = new String[categories.size()];
		// For example, three categories give indices 0 to 2 and a start position of 2.
		categoryStartPosition = categoriesChooserNames.length - 1; 
		
		categoryNameColorMap = new HashMap<String, Integer>();
		categoryNameIconMap = new HashMap<String, Bitmap>();
		categoryNameObjectMap = new HashMap<String, ObjectOfInterest>();
		
		for(int i = 0; i < categories.size(); i++) {
			ObjectOfInterest poiCat = categories.get(i);
			// Labels are the map keys; if two categories share a label, the array keeps both rows
			// but the maps hold only the later category, so both rows resolve to it.
			String name = poiCat.getLabel();
			categoriesChooserNames[i] = name;
			categoryNameIconMap.put(name, poiCat.getIcon());
			// The color applies only when there is no icon; categories with an icon get 0.
			categoryNameColorMap.put(name, (poiCat.getIcon() == null ? poiCat.getColor() : 0));
			categoryNameObjectMap.put(name, poiCat);
		}

        return categoriesChooserNames;

	}
	
	
	/**
	 * Reports no change only when something is already shown, the current category is null or
	 * equal to it, and the name array is null or non-empty. For example, shown A with current B
	 * gives true; an empty name array gives true on every call, so each drawLayer rebuilds the
	 * chooser.
	 */
	private boolean checkForNewCategory() {

		ObjectOfInterest currentCategory = lbsController.getCurrentCategory();
		if(currentlyShownPoiCategory != null && (currentCategory == null || currentCategory.equals(currentlyShownPoiCategory)) && (categoriesChooserNames == null || categoriesChooserNames.length != 0)) {
			return false; // no new category
		}
		
		return true; // new category
	}
	
	
	/**
	 * Maps the spinner position to a label through the name array and then to its category through
	 * the object map.
	 */
	private void setSelectedCategory(int which) {
		String[] categoriesArray = getCategoriesNames();
		ObjectOfInterest category = getCategoriesObject(categoriesArray[which]);
		ObjectOfInterest poiSelected = category.getSelectedChild();
		if(!lbsController.isNoPoiSelected() && poiSelected != null) {
			lbsController.getCurrentPoi().equals(poiSelected);
		}
	}
	

	/**
	 * Wires the back, exit and clear-filter buttons once; back and exit start INVISIBLE and
	 * drawLayer decides which of them to show.
	 */
	private void createSmartCategoryChooser() {
		gotoPreviousScreenButtonFrame = findViewById(R.id.gotoPreviousScreenFrame);
		gotoPreviousScreenButtonFrame.setVisibility(INVISIBLE);
		gotoPreviousScreenButtonFrame.setClickable(true);
		gotoPreviousScreenButtonFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both the back and the exit buttons delegate to the activity's back handling;
				// only the back button has a long-click stack alert.
				lbsController.onBackPressed();
			}
		});
		gotoPreviousScreenButtonFrame.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				lbsController.showPreviousScreenStackAlert();
				return true;
			} 
		});
		
		
		exitAppButtonFrame = findViewById(R.id.exitAppFrame);
		exitAppButtonFrame.setVisibility(INVISIBLE);
		exitAppButtonFrame.setClickable(true);
		exitAppButtonFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				lbsController.onBackPressed();
			}
		});
		
		
		clearFilterButtonFrame = findViewById(R.id.clearFilterButtonFrame);
		clearFilterButtonFrame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				lbsController.setFullCategoryHierarchy();
			}
		});

		// Safe to call here because clearFilterButtonFrame was just assigned above.
		adjustClearFilterButtonVisibilty();

	}
	
	
	/**
	 * Appends an entry to the order list and stores its color, icon and action by name, creating
	 * all four collections on first use. A null color is stored as 0; a repeated name is appended
	 * to the order list twice while the maps keep only the last values.
	 */
	protected String addSmartCategoriesMenuEntry(String categoryName, Integer color, Bitmap icon, Runnable runOnSelection) {
		if(smartCategoriesMenuEntriesNameRunnableMap == null) {
			smartCategoriesEntryOrderList = new ArrayList<String>();
			smartCategoriesEntriesNameColorMap = new HashMap<String, Integer>();
			smartCategoriesEntriesNameIconMap = new HashMap<String, Bitmap>();
			smartCategoriesMenuEntriesNameRunnableMap = new HashMap<String, Runnable>();
		}
		
		smartCategoriesEntryOrderList.add(categoryName);
		
		smartCategoriesEntriesNameColorMap.put(categoryName, (color == null ? 0 : color));
		smartCategoriesEntriesNameIconMap.put(categoryName, icon);
		smartCategoriesMenuEntriesNameRunnableMap.put(categoryName, runOnSelection);
		LAST_SMART_CATEGORIES_START_SELECTION = smartCategoriesEntryOrderList.size() - 1;
		return categoryName;
	}


	/**
	 * The position indexes the order list, which is also the row order of the dialog built from
	 * getSmartCategoriesNames; an entry without an action only informs the user.
	 */
	protected void setSelectedSmartCategory(int position) {
		String categoryName = smartCategoriesEntryOrderList.get(position);
		Runnable runOnSelection = smartCategoriesMenuEntriesNameRunnableMap.get(categoryName);
		
		if(runOnSelection != null) {
			runOnSelection.run();
		} else {
			AndroidTaskProvider.informUserNotImplementedYet(smartCategoriesEntryOrderList.get(position));
		}
	}

	
	private void adjustClearFilterButtonVisibilty() {
		// The filtered-list state is read when the runnable runs, 10 ms after posting, not at call
		// time.
		postDelayed(new Runnable() {

			public void run() {
				clearFilterButtonFrame.setVisibility(lbsController.isFilteredListVisible() ? VISIBLE : GONE);
			}
		}, 10);
	}
	
	
	private Map<String, Integer> smartCategoriesEntriesNameColorMap = null;
	private Map<String, Bitmap> smartCategoriesEntriesNameIconMap = null;
	private int LAST_SMART_CATEGORIES_START_SELECTION;
	
	// on UI thread
	private Map<String, Integer> getSmartCategoryColorMap() {
		// Smart entries are built only when the order list is null, so they are created once and
		// are not rebuilt later even if offers or tours change.
		if(smartCategoriesEntryOrderList == null) {
			createSmartCategories();
		}
		return smartCategoriesEntriesNameColorMap;
	}
	
	
	/**
	 * Defines the dialog row order and the index used by setSelectedSmartCategory.
	 */
	private List<String> smartCategoriesEntryOrderList = null;
	private Map<String, Runnable> smartCategoriesMenuEntriesNameRunnableMap;
	
	// on UI thread
	private String[] getSmartCategoriesNames() {
		if(smartCategoriesEntryOrderList == null) {
			createSmartCategories();
		}
		// Returns a new array copy on each call.
		return smartCategoriesEntryOrderList.toArray(new String[smartCategoriesEntryOrderList.size()]);
	}
	
	
	// on UI thread
	private Map<String, Bitmap> getSmartCategoryIconMap() {
		if(smartCategoriesEntryOrderList == null) {
			createSmartCategories();
		}
		return smartCategoriesEntriesNameIconMap;
	}
	
	
	// on UI thread
	private Bitmap getSmartCategoriesIconBitmap(String name) {
		if(smartCategoriesEntryOrderList == null) {
			createSmartCategories();
		}
		return smartCategoriesEntriesNameIconMap.get(name);
	}
	
	
	/**
	 * Adds "zoom fit" only for geo-location based maps, the flyer entry only when the current
	 * screen has special offers, and tours only when tours exist; my list, favorites and show-all
	 * are always added, with show-all last.
	 */
	private List<String> createSmartCategories() {
		Screen currentScreen = lbsController.getCurrentScreen();
		
		if(lbsController.isGeoLocationBasedMap()) {
			addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.zoom_fit_content), null, AndroidTaskProvider.getSampledBitmap(R.drawable.zoom_all_content, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

				@Override
				public void run() {
					// Switches to the map screen before zooming so the zoom applies to the visible
					// map.
					lbsController.getViewController().showMapScreen();
					lbsController.getViewController().zoomFitContent(true);
				}
			});
		}
		if(LocationOfInterest.getSpecialOffers(currentScreen).size() > 0) {
			addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.category_flyer), null, AndroidTaskProvider.getSampledBitmap(R.drawable.category_offers, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

				@Override
				public void run() {
					lbsController.setSpecialOffersListCategory();
				}
			});
		}
		addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.category_my_list), null, AndroidTaskProvider.getSampledBitmap(R.drawable.category_my_list, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

			@Override
			public void run() {
				lbsController.getViewController().showWatchlistFilter();
			}
		});
		addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.category_my_favorites), null, AndroidTaskProvider.getSampledBitmap(R.drawable.category_favorite, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

			@Override
			public void run() {
				lbsController.getViewController().showFavoritesFilter();
			}
		});
		if(lbsController.getTours().size() > 0) {
			addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.main_menu_my_tours), null, AndroidTaskProvider.getSampledBitmap(R.drawable.main_menu_my_tours, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

				@Override
				public void run() {
					lbsController.getViewController().showAllToursFilter(true);
				}
			});
		}
		addSmartCategoriesMenuEntry(AndroidTaskProvider.getString(R.string.category_all), null, AndroidTaskProvider.getSampledBitmap(R.drawable.category_show_all, MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {

			@Override
			public void run() {
				lbsController.setFullCategoryHierarchy();
			}
		});
		

		return smartCategoriesEntryOrderList;
	}
	
	
	/**
	 * Posted to the UI thread so callers on any thread can open the dialog. The dialog starts with
	 * no row checked (-1); picking a row runs that entry's action, rechecks the clear-filter
	 * button and dismisses the dialog.
	 */
	public void showSmartCategoriesFilterSelection() {
		
		AndroidTaskProvider.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Create the adapter to convert the array to views
				TextIconMenuChooserArrayAdapter adapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, Arrays.asList(getSmartCategoriesNames()), getSmartCategoryIconMap(), getSmartCategoryColorMap());

				AlertDialog.Builder builder = new AlertDialog.Builder(AndroidTaskProvider.getActivityContext());
				builder.setTitle(R.string.smart_category_prompt);    	

				builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	setSelectedSmartCategory(which);
						adjustClearFilterButtonVisibilty();
				        dialog.dismiss();
				    }
				}).show();		
				
			}
		});
		
	}
	

	/**
	 * Does nothing until initialized, and then acts only when checkForNewCategory reports a
	 * change.
	 */
	public void drawLayer(Canvas canvas) {
		if(!isInitialized) {
			return;
		}
		
		// categories might have been changed
		boolean newCategory = checkForNewCategory();
		if(newCategory) {
			createCategoryChooser();
			
			boolean exitAppButtonShown = exitAppButtonFrame.getVisibility() == VISIBLE;
			boolean gotoPreviousButtonShown = gotoPreviousScreenButtonFrame.getVisibility() == VISIBLE;
			// The exit button is wanted only on the home screen at a top-level category; the
			// current category must be non-null here.
			boolean showExitAppButton = lbsController.getCurrentScreen().equals(Screen.getHomeScreen()) && lbsController.getCurrentCategory().getParent() == null;
			// Show correct back/quit button
			if(showExitAppButton && !exitAppButtonShown && IS_COVER_APP) {
				exitAppButtonFrame.setVisibility(VISIBLE);
				gotoPreviousScreenButtonFrame.setVisibility(INVISIBLE);
			} else if(!showExitAppButton && !gotoPreviousButtonShown) {
				exitAppButtonFrame.setVisibility(INVISIBLE);
				gotoPreviousScreenButtonFrame.setVisibility(VISIBLE);
			} else if(showExitAppButton && (exitAppButtonShown || gotoPreviousButtonShown)) {
				exitAppButtonFrame.setVisibility(INVISIBLE);
				gotoPreviousScreenButtonFrame.setVisibility(INVISIBLE);
			}
		}
	}


	@Override
	public boolean isVisible() {
		return isVisible;
	}


	@Override
	public boolean setVisible(boolean visible) {
		// Stores the flag and returns the argument unchanged.
		isVisible = visible;
		return visible;
	}
	
	
}
