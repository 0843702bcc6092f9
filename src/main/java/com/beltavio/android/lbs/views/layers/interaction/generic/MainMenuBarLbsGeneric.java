/*
 * Builds the main menu for the generic variant. The constructor only sets the title, while
 * createMainMenuEntries adds three fixed entries (start view, search, about) plus up to six more,
 * decided during that call from two preference flags, the special offers category, the tour list
 * and whether the map is geo-location based. Each entry pairs a label, an icon sampled to
 * MENU_ICON_WIDTH by MENU_ICON_HEIGHT and a Runnable that calls the activity controller when
 * tapped.
 */
package com.beltavio.android.lbs.views.layers.interaction.generic;

import android.content.Context;
import android.util.AttributeSet;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;

import java.util.List;

public class MainMenuBarLbsGeneric extends MainMenuBar implements LbsLayer {

	public MainMenuBarLbsGeneric(Context context, AttributeSet attrs) {
		super(context, attrs);

		// configure main menu UI
		mainMenuTitleName = AndroidTaskProvider
				.getString(R.string.main_menu_prompt_lbs_generic);

	}

	/**
	 * The menu therefore holds between 3 and 9 entries; for example, with both preference flags
	 * false, a special offers category without children, an empty tour list and a map that is not
	 * geo-location based, only start view, search and about remain.
	 */
	@Override
	protected List<String> createMainMenuEntries() {

		// back to start view
		addMainMenuEntry(
				AndroidTaskProvider.getString(R.string.show_start_view),
				null,
				AndroidTaskProvider.getSampledBitmap(R.drawable.home,
						MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.showAppStartPoi();
					}
				});


		// show search screen
		addMainMenuEntry(
				AndroidTaskProvider.getString(R.string.search), null,
				AndroidTaskProvider.getSampledBitmap(R.drawable.search_symbol,
						MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.getViewController().showSearchScreen();
					}
				});
		
		// My Watchlist
		Boolean isDefaultWatchlistActive = PrefsRepository.getPrefs("General").getBoolean("allow_default_watchlist", true);

		// true is passed as the fallback to getBoolean; the watchlist entry is added only when the
		// resulting flag is non-null and true.
		if ( isDefaultWatchlistActive != null && isDefaultWatchlistActive.booleanValue() )
		{
			addMainMenuEntry(AndroidTaskProvider.getString(R.string.category_my_list),
					null,
					AndroidTaskProvider.getSampledBitmap(R.drawable.category_my_list,
							MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							lbsController.getViewController().showWatchlistFilter();
						}
					});
		}
		
		// My Favorites
		Boolean isFavoritesListActive = PrefsRepository.getPrefs("General").getBoolean("allow_favorites_list", true);

		// The favorites entry follows the same rule, using the allow_favorites_list key of the
		// General preferences.
		if ( isFavoritesListActive != null && isFavoritesListActive.booleanValue() )
		{
			addMainMenuEntry(AndroidTaskProvider.getString(R.string.category_my_favorites),
					null,
					AndroidTaskProvider.getSampledBitmap(R.drawable.category_favorite,
							MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							lbsController.getViewController().showFavoritesFilter();
						}
					});
		}
		

		
		// special offers
		if (lbsController.getSpecialOffersCategory().hasChildren()) {
			// Added only when the special offers category has children, so an empty category
			// yields no entry.
			addMainMenuEntry(
					AndroidTaskProvider.getString(R.string.category_flyer),
					null,
					AndroidTaskProvider.getSampledBitmap(
							R.drawable.category_offers, MENU_ICON_WIDTH,
							MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							lbsController.getViewController()
									.showSpecialOffersFilter();
						}
					});
		}

		// show available tours
		if (lbsController.getTours().size() > 0) {
			// Added only when the tour list is non-empty; a size of 0 leaves the entry out.
			addMainMenuEntry(
					AndroidTaskProvider.getString(R.string.available_tours),
					null,
					AndroidTaskProvider.getSampledBitmap(
							R.drawable.main_menu_my_tours, MENU_ICON_WIDTH,
							MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							lbsController.getViewController()
									.showAllToursFilter(true);
						}
					});
		}

		// check if we have a geo location based map
		if (lbsController.isGeoLocationBasedMap()) {

			// show my current position
			addMainMenuEntry(
					AndroidTaskProvider
							.getString(R.string.main_menu_show_my_position),
					null,
					AndroidTaskProvider.getSampledBitmap(
							R.drawable.main_menu_my_position, MENU_ICON_WIDTH,
							MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							// Shows the map screen first and then opens the positioning menu; both
							// entries in this block exist only for geo-location based maps.
							lbsController.getViewController().showMapScreen();
							lbsController.showPositioningMenu();
						}
					});

			// find my location on google maps
			addMainMenuEntry(
					AndroidTaskProvider
							.getString(R.string.main_menu_find_lbs_generic),
					null,
					AndroidTaskProvider.getSampledBitmap(
							R.drawable.main_menu_google_maps, MENU_ICON_WIDTH,
							MENU_ICON_HEIGHT), new Runnable() {
						@Override
						public void run() {
							// Passes the global position of the centre of the content screen that
							// is visible at tap time.
							lbsController
									.showLocationInGoogleMaps(lbsController
											.getViewController()
											.getCurrentlyVisibleContentScreenCenterGlobalPosition());
						}
					});
		}

		// show about info
		addMainMenuEntry(
				AndroidTaskProvider
						.getString(R.string.main_menu_about_lbs_generic),
				null,
				AndroidTaskProvider.getSampledBitmap(
						R.drawable.aio_black_lines_transparent, MENU_ICON_WIDTH,
						MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.showAboutScreen();
					}
				});

		// Returns the inherited menuEntryOrderList rather than a list built in this method.
		return menuEntryOrderList;
	}

}
