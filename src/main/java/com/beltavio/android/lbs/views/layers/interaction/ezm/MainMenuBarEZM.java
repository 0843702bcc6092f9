/*
 * Configures the main menu bar for this variant. The constructor sets the title text, the header
 * icon and the button frame colour. createMainMenuEntries then registers six fixed entries, each
 * pairing a label, an icon sampled to MENU_ICON_WIDTH by MENU_ICON_HEIGHT and a Runnable that
 * calls the activity controller. No entry depends on configuration or loaded data, so the menu
 * content is the same on every build of the list.
 */
package com.beltavio.android.lbs.views.layers.interaction.ezm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.views.layers.interaction.MainMenuBar;

import java.util.List;

public class MainMenuBarEZM extends MainMenuBar implements LbsLayer {

	public MainMenuBarEZM(Context context, AttributeSet attrs) {
		// findViewById only searches existing children, and this constructor adds none, so the
		// image view and the button frame must already be present once super returns; otherwise
		// the lookup yields null and the call that follows throws.
		super(context, attrs);

		// configure main menu UI
		mainMenuTitleName = AndroidTaskProvider
				.getString(R.string.main_menu_prompt_ezm);
		((ImageView) findViewById(R.id.mainMenuImageView))
				.setImageResource(R.drawable.app_icon_ezm_white);
		findViewById(R.id.mainMenuButtonFrame).setBackgroundColor(
				AndroidTaskProvider
						.getColorResource(R.color.map_buttons_background));

	}

	/**
	 * Entries are registered in the order written, from start view to quit; each Runnable reads
	 * lbsController only when it runs, not while the menu is being built.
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

		// show quick access panel
		addMainMenuEntry(
				AndroidTaskProvider.getString(R.string.quick_access),
				null,
				AndroidTaskProvider.getSampledBitmap(R.drawable.menu_quick_icon,
						MENU_ICON_WIDTH, MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.getViewController()
								.showQuickAccessFilterPanel(true);
					}
				});

		// show my current position
		addMainMenuEntry(
				AndroidTaskProvider
						.getString(R.string.main_menu_show_my_position), null,
				AndroidTaskProvider.getSampledBitmap(
						R.drawable.main_menu_my_position, MENU_ICON_WIDTH,
						MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.showPositioningMenu();
					}
				});

		// find the shop on google maps
		addMainMenuEntry(
				AndroidTaskProvider
						.getString(R.string.main_menu_find_shop), null,
				AndroidTaskProvider.getSampledBitmap(
						R.drawable.main_menu_google_maps, MENU_ICON_WIDTH,
						MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						// Passes the global position of the centre of the content screen that is
						// visible at tap time, so the location shown follows the current screen.
						lbsController
								.showLocationInGoogleMaps(lbsController
										.getViewController()
										.getCurrentlyVisibleContentScreenCenterGlobalPosition());
					}
				});

		// show about info
		addMainMenuEntry(
				AndroidTaskProvider.getString(R.string.main_menu_about_ezm),
				null,
				AndroidTaskProvider.getSampledBitmap(
						R.drawable.app_icon_ezm_white, MENU_ICON_WIDTH,
						MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.showAboutScreen();
					}
				});

		// quit the app
		addMainMenuEntry(
				AndroidTaskProvider.getString(R.string.main_menu_quit),
				null,
				AndroidTaskProvider.getSampledBitmap(
						R.drawable.main_menu_close_app, MENU_ICON_WIDTH,
						MENU_ICON_HEIGHT), new Runnable() {
					@Override
					public void run() {
						lbsController.finishActivity();
					}
				});

		// Returns the inherited menuEntryOrderList; this method builds no list of its own.
		return menuEntryOrderList;
	}

}
