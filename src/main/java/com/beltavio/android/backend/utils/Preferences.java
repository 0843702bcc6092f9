/*
 * Typed access to the app's shared preferences. Each setter commits its own edit at once, so a
 * value is written before the call returns. Keys holds the fixed setting keys, and
 * GlobalUserDataKeys names the user data that forms share. DbSubAppMetaData stores meta data for
 * each database under keys built from a field prefix plus a key derived either from the database's
 * file name or from its id. Both kinds of key come from AndroidTaskProvider.
 */
package com.beltavio.android.backend.utils;

import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The app's settings and per-database meta data, kept in the default shared preferences that
 * {@link AndroidTaskProvider#getPreferences()} hands in.
 */
public class Preferences {

    /**
     * Fixed preference keys; HighResImageSyncHandler, for one, writes
     * HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED when a download starts.
     */
    public static class Keys {
        public static final String LAST_USED_DATABASE_NAME = "last_used_database_name";
        public static final String STARTED_SENSOR_NAME = "started_sensor_name";
        public static final String SHOW_ROUTE_ON_ALL_FLOORS = "show_route_on_all_floors";
        public static final String SKIP_SCOPED_STORAGE_MIGRATION = "skip_scoped_storage_migration";
        public static final String POSITION_RECEIVER_IP = "position_receiver_ip";
        public static final String SERVER_LOGIN = "server_login";
        public static final String SERVER_PASSWORD = "server_password";
        public static final String TERMS_OF_USE_ACCEPTED_BY_USER = "terms_of_use_accepted_by_user";
        public static final String HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE = "high_res_image_sync_was_running_at_pause";
        public static final String HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED = "high_res_image_sync_was_wifi_when_started";
        public static final String ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP = "ask_for_high_res_image_sync_only_at_startup";
        public static final String FIXED_PORTRAIT_SCREEN_ORIENTATION = "fixed_portrait_screen_orientation";
        public static final String LAST_SMS_ACTIVITY_START_FOR_EMERGENCY_TIMESTAMP = "last_sms_activity_start_for_emergency_timestamp";
        public static final String LAST_SMS_ACTIVITY_START_FOR_HEALTH_CONSULTATION_TIMESTAMP = "last_sms_activity_start_for_health_consultation_timestamp";
    }

    /**
     * User data that forms and the insurance policy share; {@link #key} is the preference key and
     * the key a form's global-user-data source names.
     */
    public enum GlobalUserDataKeys {
        AN_ENTERED_EMAIL_ADDRESS("an_entered_email_address"),
        INSURANCE_FORENAME("insurance_forename"),
        INSURANCE_SURNAME("insurance_surname"),
        INSURANCE_COMPANY("insurance_company"),
        INSURANCE_PHONE_NUMBER("insurance_phone_number"),
        INSURANCE_EMAIL_ADDRESS("insurance_email_address"),
        INSURANCE_TRIP_START("insurance_trip_start"),
        INSURANCE_TRIP_END("insurance_trip_end"),
        INSURANCE_POLICY_NUMBER("insurance_policy_number"),
        INSURANCE_VALID_FROM("insurance_valid_from"),
        INSURANCE_VALID_TO("insurance_valid_to");

        public final String key;

        GlobalUserDataKeys(String key) {
            this.key = key;
        }

        /** The constant with the given key, or null. */
        public static GlobalUserDataKeys fromString(String key) {
            // A linear search over all constants. An unknown or null key gives null, since
            // equals(null) is false.
            for (GlobalUserDataKeys value : values()) {
                if (value.key.equals(key)) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * The preferences all methods read and write; DbSubAppMetaData reads its keys straight from
     * this field.
     */
    private final SharedPreferences prefs;

    public Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void setString(String key, String value) {
        // commit writes synchronously; its boolean result is not checked, so a failed write goes
        // unreported.
        prefs.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    private void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * Meta data of the installed database sub-apps. Values of a database file are stored under
     * the field name and {@link AndroidTaskProvider#createMetaDataAppNameKey(String)}, values of a
     * database id under the field name and
     * {@link AndroidTaskProvider#createDatabaseMetaDataBasicKey(UUID)}.
     */
    public static class DbSubAppMetaData {

        /**
         * Field prefixes; each stored key is one of these followed by a key derived from the file
         * name or the id.
         */
        private static final String APP_NAME = "AppName_";
        private static final String DB_ID = "DbId_";
        private static final String DB_FILENAME = "DbFilename_";
        private static final String PUBLISHED_TIME = "PublishedTime_";
        private static final String HTTP_SOURCE_URL = "HttpSourceUrl_";
        private static final String HTTP_LAST_MODIFIED_FIELD = "HttpLastModifiedField_";
        private static final String HTTP_UPDATE_AVAILABLE = "HttpUpdateAvailable_";
        private static final String POLICY_NUMBER = "PolicyNumber_";

        /**
         * Each call fetches the shared Preferences from AndroidTaskProvider rather than keeping
         * its own copy.
         */
        private static Preferences prefs() {
            return AndroidTaskProvider.getPreferences();
        }

        /**
         * Keys for values that belong to a database file.
         */
        private static String fileKey(String field, String dbFilename) {
            return field + AndroidTaskProvider.createMetaDataAppNameKey(dbFilename);
        }

        /**
         * Keys for values that belong to a database id.
         */
        private static String idKey(String field, UUID dbId) {
            return field + AndroidTaskProvider.createDatabaseMetaDataBasicKey(dbId);
        }

        public static void mapDbFilenameToAppName(String dbFilename, String appName) {
            prefs().setString(fileKey(APP_NAME, dbFilename), appName);
        }

        public static String getMappedAppName(String dbFilename) {
            // A null file name returns null without a lookup.
            return dbFilename == null ? null : prefs().getString(fileKey(APP_NAME, dbFilename), null);
        }

        public static void deleteMappedAppName(String dbFilename) {
            prefs().remove(fileKey(APP_NAME, dbFilename));
        }

        public static void mapDbFilenameToDbId(String dbFilename, UUID dbId) {
            // Stored as the UUID's text and parsed back by getMappedDbId.
            prefs().setString(fileKey(DB_ID, dbFilename), dbId.toString());
        }

        public static UUID getMappedDbId(String dbFilename) {
            String dbId = prefs().getString(fileKey(DB_ID, dbFilename), null);
            // No entry gives null; a stored text that is no UUID makes fromString throw
            // IllegalArgumentException.
            return dbId == null ? null : UUID.fromString(dbId);
        }

        public static void deleteMappedDbId(String dbFilename) {
            prefs().remove(fileKey(DB_ID, dbFilename));
        }

        public static void mapDbIdToDbFilename(UUID dbId, String dbFilename) {
            prefs().setString(idKey(DB_FILENAME, dbId), dbFilename);
        }

        public static String getMappedDbFilename(UUID dbId) {
            return dbId == null ? null : prefs().getString(idKey(DB_FILENAME, dbId), null);
        }

        public static void deleteMappedDbFilename(UUID dbId) {
            prefs().remove(idKey(DB_FILENAME, dbId));
        }

        public static void mapDbIdToPublishedTime(UUID dbId, Date publishedTime) {
            // Stored as milliseconds since the epoch.
            prefs().setLong(idKey(PUBLISHED_TIME, dbId), publishedTime.getTime());
        }

        public static Date getMappedPublishedTime(UUID dbId) {
            String key = idKey(PUBLISHED_TIME, dbId);
            // containsKey tells a missing time apart from a stored 0, so a missing time gives null
            // and not the epoch.
            return prefs().containsKey(key) ? new Date(prefs().getLong(key, 0)) : null;
        }

        public static void deleteMappedPublishedTime(UUID dbId) {
            prefs().remove(idKey(PUBLISHED_TIME, dbId));
        }

        public static void mapDbIdToHttpSourceUrl(UUID dbId, URL sourceUrl) {
            prefs().setString(idKey(HTTP_SOURCE_URL, dbId), sourceUrl.toString());
        }

        /** The stored source, or null when there is none or it is no URL. */
        public static URL getMappedHttpSourceUrl(UUID dbId) {
            // The URL is stored as text; a value that no longer parses is treated as missing.
            String url = prefs().getString(idKey(HTTP_SOURCE_URL, dbId), null);
            try {
                return url == null ? null : new URL(url);
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public static void deleteMappedHttpSourceUrl(UUID dbId) {
            prefs().remove(idKey(HTTP_SOURCE_URL, dbId));
        }

        /**
         * Scans every preference key, so it finds all databases with a source URL even without a
         * list of them kept anywhere.
         */
        public static List<UUID> getAllDbIdsMappedToHttpSourceUrl() {
            List<UUID> dbIds = new ArrayList<UUID>();
            for (String key : prefs().prefs.getAll().keySet()) {
                if (key.startsWith(HTTP_SOURCE_URL)) {
                    // Strips the prefix and hands the rest to the inverse of
                    // createDatabaseMetaDataBasicKey, which gives back the id that idKey was built
                    // from.
                    dbIds.add(AndroidTaskProvider.extractDatabaseIdFromMetaDataBasicKey(
                            key.substring(HTTP_SOURCE_URL.length())));
                }
            }
            return dbIds;
        }

        public static void mapDbIdToHttpLastModifiedField(UUID dbId, String lastModified) {
            prefs().setString(idKey(HTTP_LAST_MODIFIED_FIELD, dbId), lastModified);
        }

        public static String getMappedHttpLastModifiedField(UUID dbId) {
            return prefs().getString(idKey(HTTP_LAST_MODIFIED_FIELD, dbId), null);
        }

        public static void deleteMappedHttpLastModifiedField(UUID dbId) {
            prefs().remove(idKey(HTTP_LAST_MODIFIED_FIELD, dbId));
        }

        public static void mapDbIdToHttpUpdateAvailable(UUID dbId, boolean updateAvailable) {
            prefs().setBoolean(idKey(HTTP_UPDATE_AVAILABLE, dbId), updateAvailable);
        }

        public static boolean getMappedHttpUpdateAvailable(UUID dbId, boolean defaultValue) {
            // The caller's default applies when no flag is stored for the id.
            return prefs().getBoolean(idKey(HTTP_UPDATE_AVAILABLE, dbId), defaultValue);
        }

        public static void deleteMappedHttpUpdateAvailable(UUID dbId) {
            prefs().remove(idKey(HTTP_UPDATE_AVAILABLE, dbId));
        }

        /**
         * Only removal exists for the policy number; its key follows the same id scheme as the
         * other fields.
         */
        public static void deleteMappedPolicyNumber(UUID dbId) {
            prefs().remove(idKey(POLICY_NUMBER, dbId));
        }
    }
}
