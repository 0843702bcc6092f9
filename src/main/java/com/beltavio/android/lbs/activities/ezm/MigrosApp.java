/*
 * Sets up one location-based app variant on top of BELTAVIOLbsBaseActivity. onCreate registers app
 * identity and expansion-file data from string resources before the base activity is created.
 * loadData waits for the backend, marks the mobile app as the running application, decides which
 * menu options may be shown, and only then hands over to the base loadData. The three class
 * getters tell the base activity which splash, main-menu and about screens this variant uses.
 */
package com.beltavio.android.lbs.activities.ezm;

import android.os.Bundle;
import android.view.Menu;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.screen.Screen;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.BELTAVIOLbsBaseActivity;
import com.beltavio.android.lbs.views.layers.interaction.ezm.AboutLbsMigrosActivity;
import com.beltavio.android.lbs.views.layers.interaction.ezm.MainMenuBarEZM;
import com.beltavio.android.lbs.views.layers.interaction.ezm.SplashScreenLayoutEZM;

public class MigrosApp extends BELTAVIOLbsBaseActivity{

    private static final String TAG = MigrosApp.class.getSimpleName();
    private static final double DEFAULT_MAP_PLAN_ROTATION_deg = -42.5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so name, data folder, key and the two expansion files'
        // versions and byte sizes are registered before the base activity starts creating itself.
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
    public boolean loadData(Screen rootScreen) {
        // Blocks until backend initialization ends; if it reports false, no settings or menu
        // options are touched and false is returned without calling the base loadData.
        boolean result = BELTAVIOBackend.waitForInitializationFinished();

        if(result){
            // Set before the ApplicationSettings reads below, so every lookup happens with the
            // mobile app already selected.
            ApplicationSettings.setCurrentlyUsedApplication(ApplicationSettings.APPLICATION.MOBILE_APP);

            // interaction wrapper
            allowVisibleOption(ID_MENU_POSITIONING, true);
            // Positioning and the service menu are always allowed here; every other option follows
            // a boolean setting named by a MobileAppSettings key.
            allowVisibleOption(ID_MENU_CONTENT_ROTATION, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_USER_CONTENT_ROTATION.toString()));
            allowVisibleOption(ID_MENU_SERVICE_MENU, true);
            allowVisibleOption(ID_MENU_SHOW_TRACK, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString()));
            allowVisibleOption(ID_MENU_SHOW_ROUTE_ON_ALL_FLOORS, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString()));
            allowVisibleOption(ID_MENU_SAVE_SCREENSHOT, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SCREENSHOTS.toString()));
            allowVisibleOption(ID_MENU_POSITION_RECEIVER_CONNECTION, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString()));
            // The automatic floor-plan switch has no key of its own; it is shown only when
            // showcase settings are allowed.
            allowVisibleOption(ID_MENU_AUTOMATIC_FLOOR_PLAN_SWITCH, ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_SHOWCASE_SETTINGS.toString()));

            // The base result replaces the backend result, so true is returned only when both
            // steps succeed.
            result = super.loadData(rootScreen);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override public Class getSplashScreenClass() {
        return SplashScreenLayoutEZM.class;
    }

    @Override public Class getMainMenuClass() {
        return MainMenuBarEZM.class;
    }

    @Override public Class getAboutScreenClass() {
        return AboutLbsMigrosActivity.class;
    }
}
