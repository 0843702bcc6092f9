/*
 * Stores typed key/value settings for several applications in the application_settings table,
 * keeping each value as text with its type and application as integer ids. Typed getters and
 * setters convert to and from that text and all pass through getValue and setValue, which find a
 * row by key, application id and type. Overloads without an application use the static current
 * application, so setCurrentlyUsedApplication has to run before them. setValue updates a found row
 * or inserts a new one and then commits. initMobileSettings brings the mobile app's stored rows
 * into line with the defaults from MobileAppSettings.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.util.SettingEntry;
import at.ixdavan.bauinf.utils.StringUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApplicationSettings {
    /**
     * Each id is written to the application_id column, so every application keeps its own settings
     * and the same key may exist once per application.
     */
    public enum APPLICATION {
        GENERAL(0),
        LBS_EDITOR(1),
        IPS_EDITOR(2),
        MOBILE_APP(3);

        private final int idInDatabase;

        private APPLICATION(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        public int getId() {
            return idInDatabase;
        }
    }

    /**
     * The id goes into the type column, and lookups always include it, so one key stored under two
     * types is two separate rows.
     */
    public enum TYPE {
        BOOLEAN(0),
        INTEGER(1),
        DOUBLE(2),
        STRING(3),
        COLOR(4);

        private final int idInDatabase;

        private TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        public int getId() {
            return idInDatabase;
        }

        /**
         * Linear scan over the constants; an id with no matching constant gives null, which
         * createEntry uses to reject a row.
         */
        public static TYPE getById(int id) {
            for (TYPE type : TYPE.values()) {
                if (type.idInDatabase == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Static state shared by every overload without an application argument; while it is null,
     * those getters return null and those setters return false.
     */
    private static APPLICATION currentAppliaction;

    private static final Logger log = Logger.getLogger(ApplicationSettings.class);

    /**
     * Runs in two passes: first each default is written only when no readable value exists, so
     * values already stored are kept; then every stored mobile row whose key and type are not
     * among the defaults is deleted. Creation comes first, so the rows just added are in the
     * loaded list and match a default.
     */
    public static void initMobileSettings() {
        SettingEntry[] entries = MobileAppSettings.getSettingEntries();
        for (SettingEntry e : entries) {
            // The first matching type wins; an entry that is none of these five types is neither
            // created nor counted as missing.
            if (e.isBoolean()) {
                Boolean value = e.getBoolean();
                ApplicationSettings.checkOrCreateBoolean(e.getKey(), value, APPLICATION.MOBILE_APP);
            } else if (e.isColor()) {
                String value = e.getColor();
                ApplicationSettings.checkOrCreateColor(e.getKey(), value, APPLICATION.MOBILE_APP);
            } else if (e.isDouble()) {
                Double value = e.getDouble();
                ApplicationSettings.checkOrCreateDouble(e.getKey(), value, APPLICATION.MOBILE_APP);
            } else if (e.isInteger()) {
                Integer value = e.getInt();
                ApplicationSettings.checkOrCreateInteger(e.getKey(), value, APPLICATION.MOBILE_APP);
            } else if (e.isString()) {
                String value = e.getString();
                ApplicationSettings.checkOrCreateString(e.getKey(), value, APPLICATION.MOBILE_APP);
            }
        }
        List<SettingEntry> listOfValues = ApplicationSettings.getAllValuesForApplication(APPLICATION.MOBILE_APP);
        for (SettingEntry settingEntry : listOfValues) {
            // Matching is decided by keyAndTypeForAppExist against every default entry.
            if (!arrayContainsEntry(settingEntry, entries)) {
                ApplicationSettings.deleteValue(settingEntry.getKey(), settingEntry.getType(), settingEntry.getApplication());
            }
        }

    }

    /**
     * Checks every element without stopping early and returns true when at least one matches; an
     * empty array gives false.
     */
    private static boolean arrayContainsEntry(SettingEntry entry, SettingEntry[] entries) {
        boolean isInList = false;
        for (SettingEntry e : entries) {
            if (entry.keyAndTypeForAppExist(e)) {
                isInList = true;
            }
        }
        return isInList;
    }

    /**
     * Getter null means no row exists for this key, application and type, so the default is
     * written; a present value is left untouched.
     */
    private static void checkOrCreateString(String key, String val, APPLICATION application) {
        if (ApplicationSettings.getString(key, application) == null) {
            ApplicationSettings.setString(key, val, application);
        }
    }

    /**
     * getInt also returns null for a stored text that is not a number, e.g. "abc"; setInt then
     * finds the existing row id and overwrites it with the default.
     */
    private static void checkOrCreateInteger(String key, Integer val, APPLICATION application) {
        if (ApplicationSettings.getInt(key, application) == null) {
            ApplicationSettings.setInt(key, val, application);
        }
    }

    private static void checkOrCreateDouble(String key, Double val, APPLICATION application) {
        if (ApplicationSettings.getDouble(key, application) == null) {
            ApplicationSettings.setDouble(key, val, application);
        }
    }

    private static void checkOrCreateColor(String key, String val, APPLICATION application) {
        if (ApplicationSettings.getColor(key, application) == null) {
            ApplicationSettings.setColor(key, val, application);
        }
    }

    private static void checkOrCreateBoolean(String key, Boolean val, APPLICATION application) {
        if (ApplicationSettings.getBoolean(key, application) == null) {
            ApplicationSettings.setBoolean(key, val, application);
        }
    }


    /**
     * defines which application is calling
     *
     * @param application the calling application
     */
    public static void setCurrentlyUsedApplication(APPLICATION application) {
        currentAppliaction = application;
    }

    /**
     * getIdForValue returns -1 when no row exists, which selects an insert; otherwise the row is
     * updated by its id. The commit only runs after a successful write, and its result becomes the
     * return value.
     */
    private static boolean setValue(String key, String value, TYPE type, APPLICATION application) {
        // check if value already exists
        int id = getIdForValue(key, type, application);
        boolean success = true;
        if (id != -1) {
            // updateKeyValuePair also commits on its own before this method's commit.
            success = updateKeyValuePair(id, value, type);
        } else {
            success = insertKeyValuePair(key, value, type, application);
        }
        return success ? CadmsDB.getInstance().commit() : success;
    }

    /**
     * Changes the value of one row, matched by both id and type; the result is true only when
     * exactly one row changed.
     */
    private static boolean updateKeyValuePair(int id, String value, TYPE type) {
        PreparedStatement st = null;
        boolean ok = false;
        try {
            st = CadmsDB.getInstance().prepareStatement("update application_settings set value = ? WHERE ID = ? and type = ?");
            st.setString(1, value);
            st.setInt(2, id);
            st.setInt(3, type.getId());
            st.executeUpdate();
            ok = true;

            // Any update count other than 1, e.g. 0 when no row has that id and type, reports
            // failure even though no exception occurred.
            if (st.getUpdateCount() != 1)
                ok = false;

            CadmsDB.getInstance().commit();
        } catch (Exception e) {
            log.error("Exception at updating Application Settings entry!", e);
            ok = false;
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(null, st);
        }

        return ok;
    }

    /**
     * Adds a row without committing; setValue commits afterwards. True only when exactly one row
     * was inserted.
     */
    private static boolean insertKeyValuePair(String key, String value, TYPE type, APPLICATION application) {
        PreparedStatement st = null;
        boolean ok = false;
        try {
            st = CadmsDB.getInstance().prepareStatement("insert into application_settings (key,value,type,application_id) values (?,?,?,?)");
            st.setString(1, key);
            st.setString(2, value);
            st.setInt(3, type.getId());
            st.setInt(4, application.getId());
            st.executeUpdate();
            ok = true;

            if (st.getUpdateCount() != 1)
                ok = false;
        } catch (Exception e) {
            log.error("Exception at adding Application Settings entry!", e);
            ok = false;
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(null, st);
        }
        return ok;
    }

    /**
     * Refuses to write and logs when no current application is set, instead of passing null on.
     */
    private static boolean setValue(String key, String value, TYPE type) {
        if (ApplicationSettings.currentAppliaction == null) {
            log.error("Current application not set!");
            return false;
        }

        return setValue(key, value, type, ApplicationSettings.currentAppliaction);
    }

    /**
     * Returns the id of the first row matching key, application and type, or -1 when none matches
     * or the application is null. A SQLException is rethrown as SqlLoadingException, so callers
     * that return booleans can still throw.
     */
    private static int getIdForValue(String key, TYPE type, APPLICATION application) {
        if (application == null) {
            log.error("Application is null!");
            return -1;
        }
        final String query = "select id from application_settings where key = ? and application_id = ? and type = ?";
        PreparedStatement ps = null;
        ResultSet result = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement(query);
            ps.setString(1, key);
            ps.setInt(2, application.getId());
            ps.setInt(3, type.getId());

            result = ps.executeQuery();
            if (result.next()) {
                return result.getInt("id");
            }
        } catch (SQLException e) {
            log.error("Couldn't load value for key " + key + " and application " + ApplicationSettings.currentAppliaction, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, ps);
        }

        return -1;
    }

    /**
     * Returns null both when no row matches and when the stored value is SQL NULL; callers cannot
     * tell these apart.
     */
    private static String getValue(String key, TYPE type, APPLICATION application) {
        if (application == null) {
            log.error("Application is null!");
            return null;
        }

        String value = null;

        PreparedStatement ps = null;
        ResultSet result = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement("select value from application_settings where application_id = ? and key = ? and type =?");
            ps.setInt(1, application.getId());
            ps.setString(2, key);
            ps.setInt(3, type.getId());

            result = ps.executeQuery();
            if (result.next()) {
                value = result.getString("value");
            }
        } catch (SQLException e) {
            log.error("Couldn't load value for key " + key + " and application " + ApplicationSettings.currentAppliaction, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, ps);
        }

        return value;

    }

    /**
     * Builds one SettingEntry per stored row of the application through createEntry; an empty
     * table gives an empty list, a null application gives null.
     */
    public static List<SettingEntry> getAllValuesForApplication(APPLICATION application) {
        if (application == null) {
            log.error("Application is null!");
            return null;
        }

        List<SettingEntry> entries = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet result = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement("select key, value, type from application_settings where application_id = ?");
            ps.setInt(1, application.getId());
            result = ps.executeQuery();
            while (result.next()) {
                entries.add(createEntry(result.getString("key"), result.getString("value"), result.getInt("type"), application));
            }
        } catch (SQLException e) {
            log.error("Couldn't load values for application " + ApplicationSettings.currentAppliaction, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, ps);
        }
        return entries;
    }

    /**
     * Maps the type id to the matching SettingEntry subclass and parses the stored text into its
     * value; booleans go through StringUtil.parseBoolean, numbers through Double.parseDouble and
     * Integer.parseInt, colors and strings stay as text.
     */
    private static SettingEntry createEntry(String key, String value, int type, APPLICATION application) {
        SettingEntry entry = null;
        TYPE t = TYPE.getById(type);
        if (t == null) {
            log.error("Application Setting with key " + key + " has no valid type!");
            return null;
        }

        if (t == TYPE.BOOLEAN) {
            entry = new SettingEntry.Boolean(key, StringUtil.parseBoolean(value), application);
        } else if (t == TYPE.COLOR) {
            entry = new SettingEntry.Color(key, value, application);
        }

        // The types are mutually exclusive, so only one of these separate checks ever assigns the
        // entry.
        if (t == TYPE.DOUBLE) {
            entry = new SettingEntry.Double(key, Double.parseDouble(value), application);
        }

        if (t == TYPE.INTEGER) {
            entry = new SettingEntry.Integer(key, Integer.parseInt(value), application);
        }

        if (t == TYPE.STRING) {
            entry = new SettingEntry.String(key, value, application);
        }

        return entry;
    }

    private static String getValue(String key, TYPE type) {
        return getValue(key, type, ApplicationSettings.currentAppliaction);
    }


    /**
     * This and the following overloads without an application delegate to the two-argument forms
     * with the current application.
     */
    public static Boolean getBoolean(String key) {
        return getBoolean(key, ApplicationSettings.currentAppliaction);
    }


    public static boolean setBoolean(String key, boolean value) {
        return setBoolean(key, value, ApplicationSettings.currentAppliaction);
    }


    public static boolean setColor(String key, String value) {
        return setColor(key, value, ApplicationSettings.currentAppliaction);
    }


    public static String getColor(String key) {
        return getColor(key, ApplicationSettings.currentAppliaction);
    }


    public static boolean setString(String key, String value) {
        return setString(key, value, ApplicationSettings.currentAppliaction);
    }


    /**
     * Calls getValue directly, giving the same result as getString(key, currentAppliaction).
     */
    public static String getString(String key) {
        return getValue(key, TYPE.STRING, ApplicationSettings.currentAppliaction);
    }


    public static Integer getInt(String key) {
        return getInt(key, ApplicationSettings.currentAppliaction);
    }


    public static Double getDouble(String key) {
        return getDouble(key, ApplicationSettings.currentAppliaction);
    }


    public static boolean setInt(String key, int value) {
        return setInt(key, value, ApplicationSettings.currentAppliaction);
    }


    public static boolean setDouble(String key, double value) {
        return setDouble(key, value, ApplicationSettings.currentAppliaction);
    }

    /**
     * Null when no row exists; otherwise the text goes through StringUtil.parseBooleanOrNull.
     */
    public static Boolean getBoolean(String key, APPLICATION application) {
        String val = getValue(key, TYPE.BOOLEAN, application);
        if (val == null) {
            return null;
        } else {
            return StringUtil.parseBooleanOrNull(val);
        }
    }


    public static boolean setBoolean(String key, boolean value, APPLICATION application) {
        // Boolean.toString stores "true" or "false".
        return setValue(key, Boolean.toString(value), TYPE.BOOLEAN, application);
    }

    public static boolean setColor(String key, String value, APPLICATION application) {
        return setValue(key, value, TYPE.COLOR, application);
    }

    public static String getColor(String key, APPLICATION application) {
        return getValue(key, TYPE.COLOR, application);
    }

    public static boolean setString(String key, String value, APPLICATION application) {
        return setValue(key, value, TYPE.STRING, application);
    }

    public static String getString(String key, APPLICATION application) {
        return getValue(key, TYPE.STRING, application);
    }

    /**
     * Any failure yields null: a missing row makes parseInt(null) throw, text like "abc" fails to
     * parse, and a SqlLoadingException from getValue is also caught here. A stored "12" gives 12.
     */
    public static Integer getInt(String key, APPLICATION application) {
        try {
            return Integer.parseInt(getValue(key, TYPE.INTEGER, application));
        } catch (Exception e) {
            return null;
        }
    }

    public static Double getDouble(String key, APPLICATION application) {
        try {
            // As for getInt: stored "1.5" gives 1.5, a missing row or non-numeric text gives null.
            return Double.parseDouble(getValue(key, TYPE.DOUBLE, application));
        } catch (Exception e) {
            return null;
        }
    }


    public static boolean setInt(String key, int value, APPLICATION application) {
        // Integer.toString stores e.g. 42 as "42", the form getInt parses back.
        return setValue(key, Integer.toString(value), TYPE.INTEGER, application);
    }

    public static boolean setDouble(String key, double value, APPLICATION application) {
        // Double.toString stores e.g. 2 as "2.0", which getDouble parses back.
        return setValue(key, Double.toString(value), TYPE.DOUBLE, application);
    }


    /**
     * Looks up the row id first and deletes by id; a missing row returns false. The commit runs
     * only when exactly one row was removed, and its result is returned.
     */
    public static boolean deleteValue(String key, TYPE type, APPLICATION application) {
        if (application == null) {
            log.error("Aapplication not set!");
            return false;
        }

        int id = getIdForValue(key, type, application);

        if (id <= 0) {
            return false;
        }

        boolean successDelete = false;
        PreparedStatement st = null;
        try {
            st = CadmsDB.getInstance().prepareStatement("DELETE FROM application_settings where id = ?");
            st.setLong(1, id);
            st.executeUpdate();
            if (st.getUpdateCount() == 1)
                successDelete = true;
        } catch (Exception e) {
            log.error("Exception at deleting Application Settings entry!", e);
            successDelete = false;
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(null, st);
        }
        if (successDelete)
            return CadmsDB.getInstance().commit();
        return false;
    }


    /**
     * Uses the current application; returns false and logs when none is set.
     */
    public static boolean deleteValue(String key, TYPE type) {
        return deleteValue(key, type, ApplicationSettings.currentAppliaction);
    }
}
