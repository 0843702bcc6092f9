/*
 * Sets up the tracks map screen. App data is registered before the base navigation activity is
 * created, and the layout supplies the view controller. loadData waits for the backend, enables
 * the menu options, lets the base class load the screen and then shows the full map. The gesture
 * observer is registered in onStart and removed in onStop, so it is attached only while the
 * activity is visible. Every position update also triggers a redraw.
 */
package com.beltavio.android.tracks;

import android.os.Bundle;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.views.BELTAVIONavigationViewController;
import com.beltavio.android.tracks.views.BELTAVIOTracksViewController;
import com.beltavio.android.uibase.R;

public class BELTAVIOTracksActivity extends BELTAVIONavigationActivity {
	
	private static final String TAG = BELTAVIOTracksActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so the app name, data folder, key and expansion file settings
		// are already registered when the base activity's creation runs.
		AndroidTaskProvider.setupAppData(this, getString(R.string.app_name), getString(R.string.app_data_folder_name), getString(R.string.app_base64_key), getString(R.string.app_expansion_file_1_app_version), getString(R.string.app_expansion_file_1_size_bytes), getString(R.string.app_expansion_file_2_app_version), getString(R.string.app_expansion_file_2_size_bytes));
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the unregistration in onStop; both use the controller that createLayout
		// assigned.
		viewController.registerGestureObserver(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		viewController.unRegisterGestureObserver(this);

		super.onStop();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void createLayout() {
		setContentView(R.layout.main_tracks);
		// getViewController casts this field to BELTAVIOTracksViewController, so the contentView
		// in main_tracks must be that class or the cast throws ClassCastException.
		viewController = (BELTAVIONavigationViewController) findViewById(R.id.contentView);
	}

	@Override
	public BELTAVIOTracksViewController getViewController() {
		return (BELTAVIOTracksViewController) viewController;
	}

	@Override
	public boolean loadData(Screen aScreen) {
		// Blocks the calling thread until the backend is initialized; the menu options below must
		// be set before super.loadData runs.
		BELTAVIOBackend.waitForInitializationFinished();
		ApplicationSettings.setCurrentlyUsedApplication(ApplicationSettings.APPLICATION.MOBILE_APP);
		// The service menu is shown unless the General preferences set allow_service_menu to
		// false; a missing key counts as true.
		allowVisibleOption(ID_MENU_SERVICE_MENU, PrefsRepository.getPrefs("General").getBoolean("allow_service_menu", true));
		allowVisibleOption(ID_MENU_POSITIONING, true);
		allowVisibleOption(ID_MENU_CONTENT_ROTATION, true);
		allowVisibleOption(ID_MENU_SHOW_TRACK, true);
		allowVisibleOption(ID_MENU_CLEAR_TRACK, true);
		allowVisibleOption(ID_MENU_SHOW_ROUTE_ON_ALL_FLOORS, true);
		allowVisibleOption(ID_SWITCH_SCREEN_ORIENTATION, true);
		allowVisibleOption(ID_MENU_SAVE_SCREENSHOT, true);
		allowVisibleOption(ID_MENU_POSITION_RECEIVER_CONNECTION, true);
		allowVisibleOption(ID_MENU_AUTOMATIC_FLOOR_PLAN_SWITCH, true);
		boolean dataSuccessfullyLoaded = super.loadData(aScreen);
		
		if (dataSuccessfullyLoaded) {
		// Only runs when loading succeeded, and runOnUiThread keeps the view calls on the UI
		// thread whatever thread loadData runs on; a second redraw is requested 100 ms later and
		// the map is zoomed to fit its content.
		runOnUiThread(new Runnable() {
			@Override
				public void run() {
					getViewController().showFullMapScreen();
					getViewController().postInvalidateDelayed(100);
					getViewController().zoomFitContent(false);
				}
			});
		}

		loadFrontendData();
		
		return dataSuccessfullyLoaded;
	}

	private void loadFrontendData() {
	}

	@Override
	public void positionChanged(BELTAVIOSensorAccess aSensorAccess, Coordinate aPosition) {
		super.positionChanged(aSensorAccess, aPosition);
		drawViews();
	}
}
