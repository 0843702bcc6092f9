/*
 * Default settings for the mobile application. Keys names each setting with the text used as its
 * key, and DEFAULT_VALUES pairs each of the sixteen keys with a typed default tagged
 * APPLICATION.MOBILE_APP. getSettingEntries hands out that array.
 */
package at.ixdavan.bauinf.db.lookup;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.util.SettingEntry;

public class MobileAppSettings {


    public enum Keys{
        ALLOW_USER_CONTENT_ROTATION("Allow user content rotation"),
        ALLOW_ALL_ROUTE_SECTION_DISPLAY("Allow all route section display"),
        ALLOW_SCREENSHOTS("Allow Screenshots"),
        ALLOW_WHOLE_SENSOR_TRACK_DISPLAY("Allow whole sensor track display"),
        ALLOW_POSITION_RECEIVER_CONNECTION("Allow connection to position receiver"),
        ALLOW_EXTERNAL_SENSOR_POSITIONING("Allow external sensor positioning"),
        ALLOW_GPS_WLAN_POSITIONING("Allow GPS/WLAN positioning"),
        ALLOW_INTERNAL_IMU_POSITIONING("Allow internal smartphone IMU positioning"),
        ALLOW_SHOWCASE_SETTINGS("Allow Service Menu"),
        USE_ADD_TO_WATCHLIST_EXTRA_ROW("POI row layout with Add-To-Watchlist Button"),
        SPLASH_SCREEN_DURATION("Splash duration"),
        SPLASH_SHOW_ALL("Show all images in splash"),
        APP_START_POINT("App Start point"),
        APP_START_LAYOUT("App Start Layout"),
        NON_GEOGRAPHIC_MAP("Non-geographic map"),
        MAP_BACKGROUND_COLOR("Map background color");


        private String keyName = "";

        Keys() {
            keyName = toString();
        }

        Keys(String keyName) {
            this.keyName = keyName;
        }

        /**
         * Each default entry's key string comes from here, so changing a constant's text changes
         * the stored key, not only a label.
         */
        @Override
        public String toString(){
            return keyName;
        }

        /**
         * APP_START_LAYOUT stores these by ordinal, so reordering the constants changes which
         * layout an existing stored number selects.
         */
        public enum AppStartLayouts{
            SHOW_POI_INFO_ONLY_ON_STARTUP, SHOW_MAP_ONLY_ON_STARTUP, SHOW_MAP_AND_POI_INFO_ON_STARTUP
        }
    }

    /**
     * Holds exactly one entry per Keys constant, though not in declaration order; the entry class
     * (Boolean, Integer, Color) sets the value kind for that key. The APP_START_LAYOUT default is
     * ordinal 2, SHOW_MAP_AND_POI_INFO_ON_STARTUP.
     */
    private static final SettingEntry[] DEFAULT_VALUES = {
            new SettingEntry.Boolean(Keys.ALLOW_USER_CONTENT_ROTATION.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_ALL_ROUTE_SECTION_DISPLAY.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_SCREENSHOTS.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_WHOLE_SENSOR_TRACK_DISPLAY.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_POSITION_RECEIVER_CONNECTION.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_GPS_WLAN_POSITIONING.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_INTERNAL_IMU_POSITIONING.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.ALLOW_SHOWCASE_SETTINGS.toString(), true, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.USE_ADD_TO_WATCHLIST_EXTRA_ROW.toString(), false, APPLICATION.MOBILE_APP),
            new SettingEntry.Integer(Keys.SPLASH_SCREEN_DURATION.toString(), 5, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.SPLASH_SHOW_ALL.toString(), false, APPLICATION.MOBILE_APP),
            new SettingEntry.Integer(Keys.APP_START_POINT.toString(), -1, APPLICATION.MOBILE_APP),
            new SettingEntry.Boolean(Keys.NON_GEOGRAPHIC_MAP.toString(), false, APPLICATION.MOBILE_APP),
            new SettingEntry.Color(Keys.MAP_BACKGROUND_COLOR.toString(), "FFFFFF", APPLICATION.MOBILE_APP),
            new SettingEntry.Integer(Keys.APP_START_LAYOUT.toString(), Keys.AppStartLayouts.SHOW_MAP_AND_POI_INFO_ON_STARTUP.ordinal(), APPLICATION.MOBILE_APP)
    };


    /**
     * Returns the array itself, not a copy, so writing into it changes the defaults that every
     * later caller sees.
     */
    public static SettingEntry[] getSettingEntries() {
        return DEFAULT_VALUES;
    }

}
