/*
 * Sets up the generic location-based app variant on top of BELTAVIOLbsBaseActivity, following the
 * same order of calls as the other variants. onCreate registers app name, data folder, key and
 * expansion-file data from string resources before the base activity is created. loadData waits
 * for the backend, selects the mobile app in ApplicationSettings and sets which menu options may
 * be shown. Only after that does it delegate to the base loadData. The getters name this variant's
 * splash, main-menu and about screens.
 */
package com.beltavio.android.lbs.activities.generic;

import android.os.Bundle;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.views.layers.interaction.generic.AboutLbsGenericActivity;
import com.beltavio.android.lbs.views.layers.interaction.generic.MainMenuBarLbsGeneric;
import com.beltavio.android.lbs.views.layers.interaction.generic.SplashScreenLayoutLbsGeneric;

public class GenericLbsApp extends BELTAVIOLbsBaseActivity{

    private static final String TAG = GenericLbsApp.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must stay ahead of super.onCreate so the app data is registered before the base
        // activity's own creation runs.
        AndroidTaskProvider.setupAppData(this,
                getString(R.string.spot_app_name),
                getString(R.string.spot_app_data_folder_name),
                getString(R.string.app_base64_key),
                getString(R.string.app_expansion_file_1_app_version),
                getString(R.string.app_expansion_file_1_size_bytes),
                getString(R.string.app_expansion_file_2_app_version),
                getString(R.string.app_expansion_file_2_size_bytes)
        );

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean loadData(final Screen rootScreen) {
        // If backend initialization reports false, the method returns false at once; no options
        // are set and the base loadData is never called.
        boolean result = BELTAVIOBackend.waitForInitializationFinished();
        if(result){
            // Selected first, so the ApplicationSettings reads below happen with the mobile app
            // already current.
            ApplicationSettings.setCurrentlyUsedApplication(ApplicationSettings.APPLICATION.MOBILE_APP);

            // interaction wrapper
            allowVisibleOption(ID_MENU_SERVICE_MENU, PrefsRepository.getPrefs("General")
                    .getBoolean("allow_service_menu", true));
            // Positioning is always hidden in this variant, and the screen-orientation switch is
            // always shown.
            allowVisibleOption(ID_MENU_POSITIONING, false);
            // The remaining options each follow a boolean setting named by a MobileAppSettings
            // key.
            allowVisibleOption(ID_MENU_CONTENT_ROTATION, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_USER_CONTENT_ROTATION.toString()));
            allowVisibleOption(ID_MENU_SHOW_TRACK, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString()));
            allowVisibleOption(ID_MENU_SHOW_ROUTE_ON_ALL_FLOORS, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString()));
            // The service menu is read from the "General" preferences, not from
            // ApplicationSettings, and stays visible when the "allow_service_menu" entry is
            // absent.
            allowVisibleOption(ID_SWITCH_SCREEN_ORIENTATION, true);
            allowVisibleOption(ID_MENU_SAVE_SCREENSHOT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SCREENSHOTS.toString()));
            allowVisibleOption(ID_MENU_POSITION_RECEIVER_CONNECTION, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString()));
            allowVisibleOption(ID_MENU_AUTOMATIC_FLOOR_PLAN_SWITCH, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SHOWCASE_SETTINGS.toString()));

            // Returns the base result, so success needs both backend initialization and the base
            // load.
            result = super.loadData(rootScreen);
        }
        return result;
    }

    @Override public Class getSplashScreenClass() {
        return SplashScreenLayoutLbsGeneric.class;
    }

    @Override public Class getMainMenuClass() {
        return MainMenuBarLbsGeneric.class;
    }

    @Override public Class getAboutScreenClass() {
        return AboutLbsGenericActivity.class;
    }
}
