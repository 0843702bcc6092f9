/*
 * Gives static access to Android services that need a live Activity: resources, assets, toasts,
 * UI-thread posting, intents, package details, system settings and screen metrics. setupAppData or
 * setActivityContext must run first, because they create the singleton and its activity, the toast
 * queue and lock, the UI handler and the disk bitmap cache. Until then most helpers return a
 * neutral default such as "", null, false or -1 instead of failing. Image helpers decode in two
 * passes, scale to a computed size, fix EXIF orientation and share one disk cache keyed by image
 * source and size. Further static state includes the lazily created thread pools, the update
 * checker, temp files deleted in exitApplication, cached display metrics and the expansion file
 * details.
 */
package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.StringUtil;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.sync.HttpDbUpdateChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Util class to get contexts (private, temp dir, etc.)
 *
 * Encapsulates apis that are only available at a working activity context.
 */
public class AndroidTaskProvider {
    private static final String TAG = AndroidTaskProvider.class.getSimpleName();
    /**
     * Notification id that exitApplication cancels on the NotificationManager.
     */
    private static final int BELTAVIO_ID = 1; // id to identify notifications

    /**
     * Taken from the shared request code generator when the class is initialised, so it differs
     * from other request codes drawn from the same generator. openAppSettings starts the settings
     * screen with it, letting an activity recognise that result in onActivityResult.
     */
    public static final int ANDROID_APPLICATION_DETAILS_SETTINGS_ACTIVITY = getUniqueActivityRequestCode();

    /**
     * Edge length in pixels of the high resolution database app icon. getCachedDbAppIcon returns
     * this size and also stores a 256 px variant.
     */
    public static final int APP_DB_ICON_SIZE = 512;

    /**
     * Created once by the first setActivityContext call with a non-null activity and never
     * replaced. Only its context field changes afterwards.
     */
    private static AndroidTaskProvider instance = null;
    /**
     * Created on the thread of that first setActivityContext call. A no-argument Handler binds to
     * that thread's Looper, so the first call must come from a Looper thread such as the UI
     * thread.
     */
    private static Handler uiHandler = null;
    /**
     * Messages that are waiting to be shown as toasts. They are only read or changed while
     * uiToastLock is held.
     */
    private static List<String> msgsForUI = null;
    /**
     * A fair lock (constructor argument true), so threads waiting to queue or flush messages get
     * the lock in arrival order.
     */
    private static ReentrantLock uiToastLock = null;
    /**
     * Lazily created fixed pool of 10 threads. exitApplication does not shut it down.
     */
    private static ExecutorService unimportantTaskThreadPool = null;
    /**
     * Lazily created fixed pool of 20 threads. exitApplication shuts it down and sets it back to
     * null, so the next executeWithPoolThread call creates a fresh pool.
     */
    private static ExecutorService taskThreadPool = null;
    private static HttpDbUpdateChecker httpDbUpdateChecker = null;
    private static NotificationManager notificationManager = null;
    private static TextToSpeech textToSpeechEngine = null;
    /**
     * Files handed out by getTemporaryFile. exitApplication deletes them all and empties the list.
     */
    private static List<File> tempFilesToDeleteOnExit = null;

    /**
     * The activity that backs every context-based helper. Each non-null setActivityContext call
     * replaces it, and nothing in this class sets it back to null.
     */
    private Activity context = null;

    /**
     * Pattern of 14 date and time digits followed by a numeric zone offset. parseDbPublishedDate
     * and createDbPublishedDateString share this single instance.
     */
    private static final DateFormat publishedDateFormat = new SimpleDateFormat("yyyyMMddHHmmssZ");

    /**
     * Private constructor, used by the static factory method to create
     * a singleton instance of this class
     */
    private AndroidTaskProvider() {
    }

    /**
     * While false, bitmaps decoded from resources skip the disk cache and are decoded again on
     * every request.
     */
    private static boolean USE_RESOURCE_CACHING = false;

    /**
     * While true, bitmaps decoded from files are looked up in and stored to the disk cache.
     */
    private static boolean USE_SD_CACHING = true;
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, the size limit passed to the disk image cache.
     */
    private static final int SD_BITMAP_DISK_CACHE_SIZE = 250 * 1024 * 1024;
    /**
     * Built again on every setActivityContext call with a non-null activity. hasContext being true
     * therefore means it has been created, which the cached getSampledBitmap paths depend on.
     */
    private static DiskLruImageCache sdBitmapCacher;

    /**
     * Upper bound on the total length of a key made by createImageCacheKey, size suffix included.
     */
    public static final int MAX_CACHE_KEY_LENGTH = 120;

    /**
     * Filled on the first getDisplayMetrics call and kept from then on. Screen sizes therefore
     * reflect the display state at that first call.
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Sets the activity first, because that creates the singleton and cache the later steps and
     * callers depend on. The four version and size strings must be decimal numbers, or
     * parseInt/parseLong throws NumberFormatException after the context, names and key have
     * already been stored. The backend properties are initialised last, after every field is in
     * place.
     */
    public static void setupAppData(final Activity context,
                                    final String appName, final String appDataFolderName,
                                    final String publicKey,
                                    final String mainXapkVersion, final String mainXapkSize,
                                    final String patchXapkVersion, final String patchXapkSize) {
        setActivityContext(context);
        setAppName(appName);
        setAppDataFolderName(appDataFolderName);
        setPublicAppKey(publicKey);
        setAppExpansionFileDetails(
                new XAPKFile(true, Integer.parseInt(mainXapkVersion), Long.parseLong(mainXapkSize)),
                new XAPKFile(false, Integer.parseInt(patchXapkVersion), Long.parseLong(patchXapkSize)));

        BELTAVIOBackend.initAppProperties(false);
    }

    private static void setAppName(final String name) {
        appName = name;
    }

    public static String getAppName() {
        return appName;
    }

    private static void setAppDataFolderName(final String name) {
        appDataFolderName = name;
    }

    public static String getAppDataFolderName() {
        return appDataFolderName;
    }

    /**
     * Returns the activity's private files directory, or null when no activity has been set.
     */
    public static File getPrivateAppDataDir() {
        return hasContext()? instance.context.getFilesDir() : null;
    }

    /**
     * Default name, replaced by setupAppData.
     */
    private static String appName = "BELTAVIO";

    private static String appDataFolderName = "BELTAVIO";

    /**
     * Initializes this class on first use and sets the activity context for further use.
     * Also (re)creates the disk bitmap cache for the given context.
     *
     * @param context the activity to use, ignored if null
     */
    public static void setActivityContext(final Activity context) {
        // A null activity is ignored, so an earlier activity stays in use.
        if (context != null) {
            if (instance == null) {
                instance = new AndroidTaskProvider();
                uiHandler = new Handler();
                msgsForUI = new ArrayList<String>();
                uiToastLock = new ReentrantLock(true);
                // If a name has been set to null before the first initialisation, the default
                // string is restored here.
                if (appName == null) {
                    appName = "BELTAVIO";
                }
                if (appDataFolderName == null) {
                    appDataFolderName = "BELTAVIO";
                }
            }
            instance.context = context;
            // The cache lives in the current activity's cache directory, with the 250 MiB limit,
            // PNG format and 50 passed to its constructor. The previous cache object is simply
            // replaced.
            sdBitmapCacher =
                    new DiskLruImageCache(context, context.getCacheDir().getPath(),
                            SD_BITMAP_DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 50);
        }
    }

    /**
     * Returns null until an activity has been set.
     */
    public static Context getActivityContext() {
        if (instance != null){
            return instance.context;
        }
        return null;
    }

    /**
     * Requests the opening of the android application details/settings
     * for the given activity context.
     * @param a the activity. Starts activity for result.
     */
    public static void openAppSettings(Activity a) {
        // A "package" scheme URI with this app's package name selects this app's details page in
        // system settings.
        Uri uri = Uri.fromParts("package", a.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        a.startActivityForResult(intent, ANDROID_APPLICATION_DETAILS_SETTINGS_ACTIVITY);
    }

    /**
     * Adds one menu entry to four parallel structures that share the entry name as key. The list
     * keeps display order, while the maps hold the icon id, bitmap and action. A null iconId falls
     * back to globalDefaultIconId. A duplicate name gets a second list item, but the maps keep
     * only the values of the last call.
     */
    public static void createDialogEntry(Integer globalDefaultIconId,
                                         Map<String, Runnable> menuEntryActions,
                                         Map<String, Bitmap> menuEntryBitmaps,
                                         Map<String, Integer> menuEntryIconIds,
                                         List<String> menuentries /*out config*/,
                                         String entryname /*in param*/, Integer iconId /*in params*/, Bitmap drawable /*in params*/,
                                         Runnable action /*in param*/)
    {
        menuentries.add(entryname);
        menuEntryIconIds.put(entryname, (iconId!=null) ? iconId : globalDefaultIconId);
        menuEntryBitmaps.put(entryname, drawable);
        menuEntryActions.put(entryname, action);
    }

    /**
     * A short runnable to inform the user about something through a toast
     */
    static final Runnable informUserShort = new Runnable() {
        // Flushes all queued messages as short toasts. The messages must already be in msgsForUI.
        public void run() {
            showToast(Toast.LENGTH_SHORT);
        }
    };

    /**
     * A runnable to inform the user about something through a long toast
     */
    static final Runnable informUserLong = new Runnable() {
        // Same as the short runnable but shows long toasts.
        public void run() {
            showToast(Toast.LENGTH_LONG);
        }
    };

    public static void informUserShort(final String msg) {
        informUser(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Add msg and ask the next UI task call to process all the msgs
     *
     * @param msg
     */
    public static void informUserLong(final String msg) {
        informUser(msg, Toast.LENGTH_LONG);
    }

    /**
     * Before the first setActivityContext the lock is null, so the message is only logged and
     * dropped. Otherwise it is queued and the whole queue is flushed at once. showToast takes the
     * same lock again on this thread, which a ReentrantLock allows.
     */
    private static void informUser(final String msg, final int durationLength) {
        Log.i(TAG, "inform user: " + msg);
        //get lock to store all info yet to get propagated
        if (uiToastLock != null) {
            uiToastLock.lock();
            try {
                msgsForUI.add(msg);
                showToast(durationLength);
            } finally {
                uiToastLock.unlock();
            }
        }
    }

    public static void informUserNotImplementedYet(final String msg) {
        informUserShort(msg + "\n" + getString(R.string.not_implemented_yet));
    }

    /**
     * Without an activity the queue is left untouched, so the messages wait for a later call that
     * has a context. All queued messages, older ones included, use the duration of the current
     * call. Each message gets its own UI-thread runnable, and the queue is cleared while the lock
     * is still held.
     */
    private static void showToast(final int durationLength) {
        if (hasContext()) {
            //get lock to extract current info to be propagated later
            uiToastLock.lock();
            try {
                if (msgsForUI.size() > 0) {
                    for (final String outputMsg : msgsForUI) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The context is checked again when the runnable finally runs on
                                // the UI thread.
                                if (hasContext()) {
                                    Toast.makeText(instance.context, outputMsg, durationLength).show();
                                }
                            }
                        });
                    }
                }
                msgsForUI.clear();
            } finally {
                uiToastLock.unlock();
            }
        }
    }

    /**
     * Example: a 5000-character message is logged as three parts, characters 0-2048, 2048-4096 and
     * 4096-5000. An empty message logs nothing.
     */
    public static void logLongDebugMsgToConsole(final String tag, final String msg) {
        // long texts get truncated by the log, so the text is split into 2-K portions
        final int MAX_ANDROID_LOG_MSG_PART_LENGTH = 2048;
        for (int i = 0; i < msg.length(); i += MAX_ANDROID_LOG_MSG_PART_LENGTH) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + MAX_ANDROID_LOG_MSG_PART_LENGTH)));
        }
    }

    /**
     * Uses the framework's Material light alert dialog theme for every dialog built here.
     */
    public static AlertDialog.Builder getAlertBuilder(final Context context){
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the ones
     * startActivity with an implicit intent can reach. Returns false without a context.
     */
    public static boolean isSuitableAppAvailable(final Intent intent) {
        if (hasContext() && instance.context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size()>0) {
            return true;
        }
        return false;
    }

    /**
     * Reads "db_file_name" from the "General" prefs, defaulting to "DB_NOT_DEFINED". The suffix is
     * removed and then appended again, so "x" and "x.h2.db" both give "x.h2.db". replace removes
     * every occurrence of the suffix, not only the last one.
     */
    public static String getLoadedAppDatabaseName() {
        String dbFileName = PrefsRepository.getPrefs("General")
                .get("db_file_name", "DB_NOT_DEFINED");
        dbFileName = dbFileName.replace(DB_FILE_NAME_SUFFIX, "");
        return dbFileName + DB_FILE_NAME_SUFFIX;
    }

    /**
     * Example: "x" or "x.h2.db" both give "x.h2.db_DbAppMetaData". This string is also the file
     * name of the cached db app icon.
     */
    public static String createMetaDataAppNameKey(final String dbFileName) {
        String appNameKey = dbFileName.replace(DB_FILE_NAME_SUFFIX, "");
        return appNameKey + DB_FILE_NAME_SUFFIX + DB_APP_META_DATA_CACHE_SUFFIX;
    }

    private static final String DB_APP_META_DATA_CACHE_SUFFIX = "_DbAppMetaData";

    public static final String DB_FILE_NAME_SUFFIX = ".h2.db";

    /**
     * The base key prefix to store all meta data values
     * of a certain database
     *
     * @param key a valid db instance id
     * @return key base for this value-pairs meta-data
     */
    public static String createDatabaseMetaDataBasicKey(final UUID key) {
        // Example: a UUID string followed by "_DbAppMetaData".
        // extractDatabaseIdFromMetaDataBasicKey reverses this.
        return key.toString() + DB_APP_META_DATA_CACHE_SUFFIX;
    }

    public static UUID extractDatabaseIdFromMetaDataBasicKey(final String basicMetaDataKey) {
        // Cuts off the last 14 characters, the length of "_DbAppMetaData", and parses the rest. A
        // key not made by createDatabaseMetaDataBasicKey can throw from substring or
        // UUID.fromString.
        return UUID.fromString(basicMetaDataKey.substring(0, basicMetaDataKey.length() - DB_APP_META_DATA_CACHE_SUFFIX.length()));
    }

    /**
     * Null or empty input returns null without parsing. Text that does not fit the pattern prints
     * a stack trace and also returns null.
     */
    public static Date parseDbPublishedDate(final String rawDbPublishedDate) {
        Date dbPublishedDate = null;
        if (rawDbPublishedDate != null && !rawDbPublishedDate.isEmpty()) {
            try {
                dbPublishedDate = publishedDateFormat.parse(rawDbPublishedDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dbPublishedDate;
    }

    public  static String createDbPublishedDateString(final Date dbPublished) {
        return publishedDateFormat.format(dbPublished);
    }

    /**
     * Caches an icon for a given db (app) name.
     *
     * @param dbAppName    The db app name that is used to create a file name and by that
     *                     associate an identifier/key
     * @param dbAppIconRaw the app icon as bitmap
     */
    public static void cacheDbAppIcon(final String dbAppName, final Bitmap dbAppIconRaw) {
        //first delete cached file if found
        deleteCachedDbAppIcon(dbAppName);

        //write image to disk
        final File dbAppIconFile = createCachedDbAppIconFile(dbAppName);
        // getByteCount is the size of the bitmap in memory, not the size of the PNG file.
        Log.d(TAG, "Db MetaData, Caching App Icon (" + dbAppIconRaw.getByteCount() + " bytes) for file " + dbAppName);
        // Writes the bitmap as a full-quality PNG, flushes and closes the stream, then forces a
        // recache. The recache replaces both sampled disk cache entries (256 and 512 px) built
        // from this file path. IO errors are only printed, which leaves the icon missing or partly
        // written.
        try {
            if (dbAppIconFile.exists()) {
                dbAppIconFile.delete();
            }
            dbAppIconFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(dbAppIconFile);
            dbAppIconRaw.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush(); //push out of buffer
            fOut.close();
            //ensure icon fits our preset sizes
            getCachedDbAppIcon(dbAppName, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the cached icon for a given DB app identifier according to the rules
     * given by the caching-methods
     *
     * @param dbAppName The db app identifier that is used by the caching mechanism to associate
     *                  a key
     * @return The icon if an icon bitmap can be found which matches the given identifier, null otherwise
     */
    public static Bitmap getCachedDbAppIcon(final String dbAppName) {
        // Never forces a recache, so sampled versions already in the disk cache are returned when
        // present.
        return getCachedDbAppIcon(dbAppName, false);
    }

    /**
     * Returns the icon file only if it exists on disk, otherwise null.
     */
    public static File getCachedDbAppIconFile(final String dbAppName) {
        File dbAppIconFile = createCachedDbAppIconFile(dbAppName);
        return ((dbAppIconFile.exists()) ? dbAppIconFile : null);
    }

    /**
     * Builds the path only, without touching the disk. The file sits in the private "db_icons"
     * directory and is named by createMetaDataAppNameKey.
     */
    public static File createCachedDbAppIconFile(final String dbAppName) {
        final File rootIconDir = getInternalDbIconSaveFolder();
        return new File(rootIconDir, createMetaDataAppNameKey(dbAppName));
    }

    /**
     * Loads and scales the cached bitmap to fit both the common sizes
     */
    private static Bitmap getCachedDbAppIcon(final String dbAppName, final boolean forceRecache) {
        // The first decode only fills the 256 px cache entry, and its result is discarded. The
        // second decode returns the 512 px bitmap. Both cache keys come from the same file path
        // with different size suffixes.
        final File dbAppIconFile = getCachedDbAppIconFile(dbAppName);
        if (dbAppIconFile != null && dbAppIconFile.exists()) {
            //also cache small size for library representation
            getSampledBitmap(dbAppIconFile, 256, 256, true, forceRecache);
            //always return high res
            return getSampledBitmap(dbAppIconFile, APP_DB_ICON_SIZE, APP_DB_ICON_SIZE, true, forceRecache);
        }
        return null;
    }

    /**
     * Delete a cached file that could be found to an associated db-app identifier
     * @param dbAppName
     */
    public static void deleteCachedDbAppIcon(final String dbAppName) {
        // Deletes only the source PNG. Sampled entries for that path stay in the disk cache until
        // a forced recache overwrites them.
        final File dbAppIconFile = createCachedDbAppIconFile(dbAppName);
        if (dbAppIconFile.exists()) {
            dbAppIconFile.delete();
        }
    }

    /**
     * True when the first install time equals the last update time, meaning the package has not
     * been updated since it was installed. Also true if the package lookup fails.
     */
    public static boolean isFirstInstall(final Context context) {
        boolean firstInstall = true;
        final String packageName = context.getPackageName();
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            firstInstall = (packageInfo.firstInstallTime == packageInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "could not get install time for packageName = '" + packageName + "'", e);
        }
        return firstInstall;
    }

    /**
     * Builds a multi-line text with the app label, version name and version code. A marker is
     * appended for debuggable builds. Unless noDb is set, it also adds the loaded database file
     * name and the APP_NAME text, or "<not set>" when that text is missing.
     */
    public static String getRunningAppIdentification(boolean noDb) {
            String appName = getInstalledApplicationName();
            String appVersionName = getInstalledApplicationVersionName();
            int appVersionCode = getInstalledApplicationVersionCode();

            String appIdentification =
                    "App: '" + appName + "' " +
                    "\nVersion: '" + appVersionName + "' " +
                    "(" + appVersionCode + ")" +
                    ((isInstalledApplicationDebuggable()) ? " ** FOR INTERNAL USE ONLY **" : "");

            if (!noDb) {
                //add database info to identifier
                String dbName = getLoadedAppDatabaseName();
                AppText dbAppName = AppText.getInstance(AppTextFunction.TYPE.APP_NAME);
                String dbAppNameVal = ((dbAppName != null)? dbAppName.getText() : "<not set>");
                appIdentification += "', " + "\nLoaded Db-Filename '" + dbName + "', " +
                        "\nDb-AppName: '" + dbAppNameVal + "'";
            }

            Log.i(TAG, "appIdentifiation: " + appIdentification);

        return appIdentification;
    }

    /**
     * Returns the placeholder "<appVersionName>" when there is no context or the package lookup
     * fails.
     */
    public static String getInstalledApplicationVersionName() {
        String appVersionName = "<appVersionName>";
        if(hasContext()) {
            PackageManager packageManager = instance.context.getPackageManager();
            try {
                appVersionName = packageManager.getPackageInfo(instance.context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                //keep default descriptive version name
            }
        }
        return appVersionName;
    }

    /**
     * Returns -1 when there is no context or the package lookup fails.
     */
    public static int getInstalledApplicationVersionCode() {
        int appVersionCode = -1;
        if(hasContext()) {
            PackageManager packageManager = instance.context.getPackageManager();
            try {
                appVersionCode = packageManager.getPackageInfo(instance.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                //keep default version code
            }
        }
        return appVersionCode;
    }

    /**
     * Returns the placeholder "<AppName>" when there is no context or the package lookup fails.
     */
    public static String getInstalledApplicationName() {
        String appName = "<AppName>";
        if(hasContext()) {
            PackageManager packageManager = instance.context.getPackageManager();
            try {
                appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(instance.context.getPackageName(), 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                //keep default descriptive app name
            }
        }
        return appName;
    }

    /**
     * Filled on the first call and reused afterwards. A first call made without a context leaves
     * it at false for the rest of the process.
     */
    private static Boolean isDebuggable = null;
    public static boolean isInstalledApplicationDebuggable() {
        if (isDebuggable == null) {
            isDebuggable = false;
            if(hasContext()) {
                PackageManager packageManager = instance.context.getPackageManager();
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(instance.context.getPackageName(), 0);
                    // Tests the FLAG_DEBUGGABLE bit of the application flags.
                    isDebuggable = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
                } catch (PackageManager.NameNotFoundException e) {
                    //keep default
                }
            }
        }
        return isDebuggable;
    }

    /**
     * Returns null without a context, or when the package is not installed (a stack trace is
     * printed in that case).
     */
    public static Drawable getAppIconDrawable(final String packageName) {
        if (hasContext()) {
            Drawable appIcon = null;
            PackageManager packageManager = instance.context.getPackageManager();
            try {
                appIcon = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return appIcon;
        }
        return null;
    }

    /**
     * Returns a bitmap of exactly width by height for the named package's icon, or null without a
     * context or for an unknown package.
     */
    public static Bitmap getAppIcon(final String packageName, final int width, final int height) {
        if (hasContext()) {
            Bitmap appIcon = null;
            PackageManager packageManager = instance.context.getPackageManager();
            try {
                Drawable appDrawable = packageManager.getApplicationIcon(packageName);
                // A BitmapDrawable provides its bitmap directly. Other drawable types, such as
                // adaptive icons, are drawn onto a new bitmap of the requested size.
                if (appDrawable instanceof BitmapDrawable) {
                    appIcon = ((BitmapDrawable) appDrawable).getBitmap();
                } else {
                    appIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas iconCanvas = new Canvas(appIcon);
                    appDrawable.setBounds(0, 0, width, height);
                    appDrawable.draw(iconCanvas);
                }
                if (appIcon != null) {
                    // The final scale runs with filtering off. For a bitmap drawn above it is a
                    // same-size copy, while a BitmapDrawable's bitmap is resized to the request.
                    appIcon = Bitmap.createScaledBitmap(appIcon, width, height, false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return appIcon;
        }
        return null;
    }

    /**
     * Starts the package's launch activity if the PackageManager provides one. In every other
     * case, including a missing context, it calls openPlaystore, and the return value tells
     * whether the app itself was started.
     */
    public static boolean launchApp(final String packageName) {
        //opening other app starting point based on package name, playstore as fallback
        boolean appLaunched = false;
        if (hasContext()) {
            Intent launchIntent = instance.context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                try {
                    instance.context.startActivity(launchIntent);
                    appLaunched = true;
                } catch (ActivityNotFoundException e) {
                    //should not happen, we already have an activity/intent for that thanks to above if
                    e.printStackTrace();
                }
            }
        }
        if (!appLaunched) {
            openPlaystore(packageName);
        }
        return appLaunched;
    }

    public static String installedAppPackageName() {
        return hasContext()?instance.context.getPackageName():null;
    }

    public static void openInstalledAppInPlaystore() {
        if (hasContext()) {
            openPlaystore(instance.context.getPackageName());
        }
    }

    public static void openPlaystore(final String packageName) {
        if (hasContext()) {
            try {
                systemViewUri("market://details?id=" + packageName);
            } catch (ActivityNotFoundException anfe) {
                systemViewUri(getPlaystoreLink(packageName));
            }
        }
    }

    /**
     * Web URL of the package's Play Store page. The package name is appended as is.
     */
    public static String getPlaystoreLink(final String packageName) {
        return "http://play.google.com/store/apps/details?id=" + packageName;
    }


    /**
     * Exceptions from parsing the URI or starting the view activity are logged here and not passed
     * on, so callers never learn that the call failed.
     */
    public static void systemViewUri(final String uriString) {
        if (hasContext()) {
            try {
                systemViewUri(Uri.parse(uriString));
            } catch (Exception e) {
                Log.e(TAG, "failed to call systemViewUri with uriString=" + uriString);
            }
        }
    }

    /**
     * Sends a plain ACTION_VIEW intent for the URI. Unlike the String overload, it lets
     * ActivityNotFoundException reach the caller.
     */
    public static void systemViewUri(final Uri uri) {
        if (hasContext()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            instance.context.startActivity(intent);
        }
    }

    /**
     * The search term is URL-encoded so that spaces and '&' do not break the query. For example "a
     * b&c" becomes "a+b%26c". If encoding fails, the raw term is used. A null term opens nothing.
     */
    public static void showLocationInGoogleMaps(final String searchterm) {
        if (searchterm != null) {
            String searchTerm = searchterm;
            //This view supports searching for places/location
            try {
                searchTerm = URLEncoder.encode(searchTerm, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "Error encoding searchTerm.", e);
            }
            String uriString = "https://maps.google.de/maps?q=" + searchTerm + "&num=1&t=h&z=15";
            systemViewUri(uriString);
        }
    }

    /**
     * The coordinates are appended with Java's default double formatting, so 48.2 and 16.37 give
     * "q=48.2,16.37".
     */
    public static String getGoogleMapsLink(final double latitude, final double longitude) {
        return "https://maps.google.de/maps?q=" + latitude + "," + longitude + "&num=1&t=h&z=15";
    }

    public static void showLocationInGoogleMaps(final double latitude, final double longitude) {
        systemViewUri(getGoogleMapsLink(latitude,longitude));
    }

    /**
     * Writes the view's drawing cache bitmap as a PNG and creates parent folders first. Any
     * exception, such as a null bitmap, a missing parent or an IO failure, deletes the partly
     * written file and returns false.
     */
    public static boolean saveScreenShot(final View screenView, final File file) {
        try {
            Bitmap bitmap = screenView.getDrawingCache();
            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
        return false;
    }

    /**
     * Returns "" without a context, so UI text stays empty instead of failing.
     */
    public static String getString(final int stringResourceId) {
        return ((hasContext()) ? instance.context.getResources().getString(stringResourceId) : "");
    }

    public static String getString(final int stringResourceId, final Object... formatArgs) {
        return ((hasContext()) ? instance.context.getResources().getString(stringResourceId, formatArgs) : "");
    }

    public static String[] getStringArray(final int stringArrayResourceId) {
        // Returns an empty array without a context.
        return ((hasContext()) ? instance.context.getResources().getStringArray(stringArrayResourceId) : new String[0]);
    }

    /**
     * Returns a boxed value, so null can stand for "no context". Callers must check for null
     * before unboxing.
     */
    public static Boolean getBoolean(final int boolResourceId) {
        if (hasContext()) {
            return instance.context.getResources().getBoolean(boolResourceId);
        }
        return null;
    }

    /**
     * Returns null without a context, the same as getBoolean.
     */
    public static Integer getInteger(final int intResourceId) {
        if (hasContext()) {
            return instance.context.getResources().getInteger(intResourceId);
        }
        return null;
    }

    public static String getResourceName(final int resId) {
        return ((hasContext()) ? instance.context.getResources().getResourceEntryName(resId) : "");
    }

    public static InputStream getResourceStream(final int resId) {
        // Returns null without a context. The caller owns the stream and must close it.
        return ((hasContext()) ? instance.context.getResources().openRawResource(resId) : null);
    }

    /**
     * Lists the asset directory, using the root when assetDir is null, and compares names exactly.
     * Returns true on the first match, and false when there is no context, no match or a listing
     * error.
     */
    public static boolean hasAsset(final String assetDir, final String assetName) {
        boolean isInAssets = false;
        if(hasContext()) {
            try {
                String[] listOfAssets = instance.context.getAssets().list(((assetDir == null) ? "" : assetDir));
                for (String asset : listOfAssets) {
                    if(asset.equals(assetName)){
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "could not list and check assets in subpath '" + assetDir + "'", e);
            }
        }
        return isInAssets;
    }

    /**
     * Returns null without a context or when the asset cannot be opened. The caller must close the
     * returned stream.
     */
    public static InputStream getAsset(final String assetName) {
        InputStream destinationInputStream = null;
        try {
            if (hasContext()) {
                destinationInputStream = instance.context.getAssets().open(assetName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destinationInputStream;
    }

    /**
     * Returns the entry names in the asset directory, not full paths. The list from Arrays.asList
     * has a fixed size and is empty without a context or on an IO error.
     */
    public static List<String> getAssetsPaths(final String assetsPathUri) {
        String[] assetsList = new String[0];
        try {
            if (hasContext()) {
                assetsList = instance.context.getAssets().list(assetsPathUri);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not list assets in path " + assetsPathUri);
        }
        return Arrays.asList(assetsList);
    }

    public static String getBase64FromImageData(byte[] imageData) {
        // NO_WRAP leaves out line breaks, so the result is a single line usable inside JSON or a
        // URL parameter.
        return Base64.encodeToString(imageData, Base64.NO_WRAP).trim();
    }

    /**
     * Compresses the bitmap to PNG in memory and returns the Base64 text of those bytes.
     */
    public static String getBase64FromImage(Bitmap image) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bao);
        byte[] imagePngData = bao.toByteArray();
        return getBase64FromImageData(imagePngData);
    }

    public static Bitmap getSampledBitmap(final String base64ImgData, final int reqWidth, final int reqHeight) {
        // Base64.decode throws IllegalArgumentException for malformed input before any decoding
        // starts. Aspect ratio is always kept in this overload.
        return getSampledBitmap(Base64.decode(base64ImgData, Base64.DEFAULT), reqWidth, reqHeight, true);
    }

    public static Bitmap getSampledBitmap(final byte[] imgData, final int reqWidth, final int reqHeight) {
        return getSampledBitmap(imgData, reqWidth, reqHeight, true);
    }

    /**
     * Small helper to cut out all the optional parts for a bitmap
     */
    public static Bitmap getSampledBitmap(final byte[] imgData, final int reqWidth,
                                          final int reqHeight, final boolean ensureAspectRatio)
    {
        // Returns null without a context. Byte arrays are never cached.
        return ((hasContext()? decodeSampledBitmapFromByteArray(imgData, reqWidth, reqHeight, ensureAspectRatio) : null));
    }

    public static Bitmap getSampledBitmap(final PoiFile poiFile, final int reqWidth, final int reqHeight) {
        return getSampledBitmap(poiFile, reqWidth, reqHeight, true);
    }

    /**
     * Only JPEG and PNG files are handled, and any other type returns null. The cache key uses the
     * file's MD5 sum, so identical content stored under different records shares one cache entry
     * per size. Cache hits return directly. On a miss the stored bytes are decoded, scaled and
     * written to the cache.
     */
    public static Bitmap getSampledBitmap(final PoiFile poiFile, final int reqWidth, final int reqHeight, final boolean keepAspectRatio) {
        if (hasContext()) {
            final FileStore fs = poiFile.getFile();
            final String cacheKey = createImageCacheKey("db_" + fs.getMd5Sum(), reqWidth, reqHeight);
            //can only handle JPEG and PNG types
            final MimeType mimeType = fs.getMimeType();
            final boolean isBitmapImage = MimeType.TYPE.imageJPEG.getInstance().equals(mimeType) || MimeType.TYPE.imagePNG.getInstance().equals(mimeType);
            //bitmaps are very expensive to create, therefore we try to get them from the disk cache
            if (isBitmapImage) {
                Bitmap imgData = null;
                if (isBitmapImage) {
                    imgData = sdBitmapCacher.getBitmap(cacheKey);
                    if (imgData != null) {
                        //found in cache, so return
                        return imgData;
                    }
                }
                //decode non existing bitmap from db
                imgData = decodeSampledBitmapFromByteArray(fs.getData(), reqWidth, reqHeight, keepAspectRatio);
                if (isBitmapImage && (imgData != null)) {
                    sdBitmapCacher.put(cacheKey, imgData);
                }
                return imgData;
            }
        }
        return null;
    }

    public static Bitmap getSampledBitmap(final int ressourceId, final int reqWidth, final int reqHeight) {
        return getSampledBitmap(ressourceId, reqWidth, reqHeight, true);
    }

    public static Bitmap getSampledBitmap(final int ressourceId, final int reqSize) {
        return getSampledBitmap(ressourceId, reqSize, reqSize, true);
    }

    /**
     * Creates a sampled bitmap from a resource, using the disk cache if resource caching is enabled.
     */
    public static Bitmap getSampledBitmap(final int ressourceId, final int reqWidth, final int reqHeight, final boolean ensureAspectRatio) {
        // With USE_RESOURCE_CACHING off, both cache steps are skipped and the resource is decoded
        // again on every call.
        if (hasContext()) {
            final String cacheKey = createImageCacheKey("res_" + ressourceId, reqWidth, reqHeight);
            Bitmap imgData = null;
            if (USE_RESOURCE_CACHING) {
                imgData = sdBitmapCacher.getBitmap(cacheKey);
                if (imgData != null) {
                    //found in cache, so return
                    return imgData;
                }
            }
            //decode non existing bitmap
            imgData = decodeSampledBitmapFromResource(ressourceId, reqWidth, reqHeight, ensureAspectRatio);
            if (USE_RESOURCE_CACHING && imgData != null) {
                sdBitmapCacher.put(cacheKey, imgData);
            }
            return imgData;
        }
        return null;
    }

    public static Bitmap getSampledBitmap(final File resourcePathFile, final int reqWidth, final int reqHeight) {
        return getSampledBitmap(resourcePathFile, reqWidth, reqHeight, true);
    }

    public static Bitmap getSampledBitmap(final File resourcePathFile, final int reqWidth, final int reqHeight, final boolean ensureAspectRatio) {
        return getSampledBitmap(resourcePathFile, reqWidth, reqHeight, ensureAspectRatio, false);
    }

    /**
     * Builds the key from the absolute path with separators replaced by "-". For example
     * "/d/icon.png" at 256x256 becomes "file_-d-icon_png256x256" after createImageCacheKey.
     * forceRecache skips the lookup but still stores the result, which overwrites the old entry.
     * Returns null without a context or if decoding fails.
     */
    public static Bitmap getSampledBitmap(final File resourcePathFile, final int reqWidth, final int reqHeight,
                                          final boolean ensureAspectRatio, final boolean forceRecache)
    {
        //use key applicable for all png, or jpg inputs (jpg is lossy, but better than nothing)
        Bitmap imgData = null;
        if (hasContext()) {
            String cacheKey = null;
            if (USE_SD_CACHING) {
                cacheKey = createImageCacheKey("file_" + resourcePathFile.getAbsolutePath()
                            .replace(File.separator, "-"), reqWidth, reqHeight);
                if (!forceRecache) {
                    imgData = sdBitmapCacher.getBitmap(cacheKey);
                    if (imgData != null) {
                        //found in cache, so return
                        return imgData;
                    }
                }
            }
            //decode non existing bitmap
            imgData = decodeSampledBitmapFromFile(resourcePathFile, reqWidth, reqHeight, ensureAspectRatio);
            if (USE_SD_CACHING && imgData != null) {
                sdBitmapCacher.put(cacheKey, imgData);
            }
        }
        return imgData;
    }

    /**
     * When the id is too long, its tail is kept. For example, "512x512" is 7 characters, which
     * leaves 113 for the id, so a 150-character id keeps its last 113 characters. The id is then
     * lower-cased and every character outside a-z, 0-9, '_' and '-' becomes '_'. Ids that differ
     * only in case, in replaced characters or before the kept tail share one key.
     */
    private static String createImageCacheKey(final String imageId,
                                              final int reqWidth, final int reqHeight)
    {
        final String sizeSuffix = reqWidth+"x"+reqHeight;
        final int reqMaxCacheKeyLengthWithoutSuffix = MAX_CACHE_KEY_LENGTH - sizeSuffix.length();
        //because we want the file description/end part (ideally including the file name) to be
        //part of our cache key, we take the sub-string-end to maintain this trace-ability
        String extraId =
                (imageId.length() > reqMaxCacheKeyLengthWithoutSuffix) ? imageId.substring(imageId.length() - reqMaxCacheKeyLengthWithoutSuffix, imageId.length()) : imageId;
        extraId = extraId.toLowerCase();
        extraId = extraId.replaceAll("[^a-z0-9_-]", "_");
        return new StringBuilder(extraId).append(sizeSuffix).toString();
    }

    /**
     * Returns the source unchanged when it is null or there are no lines. Otherwise the text is
     * drawn onto a new mutable copy of the same size and config.
     */
    public static Bitmap addTextMarkToBitmap(final Bitmap sourceBitmap, final String[] markTextLines) {
        Bitmap targetImg = sourceBitmap;
        if (sourceBitmap != null && markTextLines != null && markTextLines.length > 0) {

            Bitmap.Config bitmapConfig = sourceBitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            final int srcImgWidth = sourceBitmap.getWidth();
            final int srcImgHeight = sourceBitmap.getHeight();
            targetImg =
                    Bitmap.createBitmap(srcImgWidth, srcImgHeight, bitmapConfig);

            Canvas canvas = new Canvas(targetImg);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            // new antialiased Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Blue at alpha 180 of 255 leaves the text partly see-through over the image.
            paint.setColor(Color.BLUE);
            //some transparency
            paint.setAlpha(180);
            paint.setStyle(Paint.Style.FILL);
            //default
            int textSizeMetric = 50;
            paint.setTextSize(textSizeMetric);

            //scale stroke with image size
            final float padding = (float) Math.min(0.1 * Math.min(srcImgWidth, srcImgHeight), 20d);
            //allow a third of the width minus padding for the text
            final float maxTextWidth = srcImgWidth / 3 - padding;

            //first scale to nearly max fit based on the biggest text element
            Rect textBoundBox = new Rect();
            // The longest line by character count sets the scale. It need not be the widest line
            // in pixels.
            String biggestSample = markTextLines[0];
            //find biggest text to scale to
            for (final String tmpText : markTextLines) {
                if (biggestSample.length() < tmpText.length()) {
                    biggestSample = tmpText;
                }
            }
            paint.getTextBounds(biggestSample, 0, biggestSample.length(), textBoundBox);
            final float textPixelWidth = textBoundBox.width();
            // The text size scales in proportion to the measured width. If the longest line
            // measures 500 px at size 50 and 313 px is allowed, the new size is 313 / 500 * 50 =
            // 31.3.
            paint.setTextSize((float) ((double) maxTextWidth / textPixelWidth * textSizeMetric));

            //now we have the average based text height that should fit all texts
            paint.getTextBounds(biggestSample, 0, biggestSample.length(), textBoundBox);

            int currTextLinePos = 0;
            for (final String tmpText : markTextLines) {
                //lines are drawn bottom-aligned at the right border
                canvas.drawText(tmpText, srcImgWidth -
                                textBoundBox.width() - padding, srcImgHeight -
                                padding - (float) ((markTextLines.length - currTextLinePos - 1) * textBoundBox.height() * 1.1),
                        paint);
                currTextLinePos++;
            }
        }
        return targetImg;
    }

    /**
     * Pick intents come first, followed by capture intents, each copied once per handling package.
     * With several candidates the last one is the chooser's base and the rest are initial intents.
     * A single candidate is returned directly, and none gives null.
     */
    private static Intent getPickOrCaptureIntent(final Boolean captureEnabled,
                                                 final Boolean pickEnabled,
                                                 final String captureAction,
                                                 final Context context,
                                                 final String chooserTitle,
                                                 final File captureTargetFile)
    {
        List<Intent> resultSet = new ArrayList<Intent>();

        if (pickEnabled != null && pickEnabled) {
            Uri pickUri = null;
            // The capture action selects the MediaStore collection to pick from. The sound case
            // compares against the value of RECORD_SOUND_ACTION, which getPickOrCaptureSoundIntent
            // passes in. Any other action adds no pick intent.
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(captureAction)) {
                pickUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if (MediaStore.ACTION_VIDEO_CAPTURE.equals(captureAction)) {
                pickUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("android.provider.MediaStore.RECORD_SOUND".equals(captureAction)){
                pickUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (pickUri != null) {
                resultSet = addIntentsToList(context, resultSet,
                        new Intent(Intent.ACTION_PICK, pickUri));
            }
        }

        if (captureEnabled != null && captureEnabled) {
            final Intent captureIntent = new Intent(captureAction);

            // Capture is offered only if some activity accepts the action with the default
            // category.
            if (isSuitableAppAvailable(captureIntent)) {

                //ensure suitable output path for capture file
                if (captureTargetFile != null) {
                    // The target file is recreated empty with its parent folders. If this or the
                    // URI creation fails, the failure is logged and the capture intent is still
                    // offered, just without EXTRA_OUTPUT.
                    try {
                        if (captureTargetFile.exists()) {
                            captureTargetFile.delete();
                        }
                        captureTargetFile.getParentFile().mkdirs();
                        captureTargetFile.createNewFile();
                        Uri captureFileUri = null;
                        //above API 23 a content uri from the file provider is used instead of a "file://" uri
                        if (Build.VERSION.SDK_INT > 23) {
                            // setFlags replaces all flags on the intent, leaving only the read
                            // grant for the content URI.
                            captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The authority is the package name plus ".fileProvider". FileProvider
                            // throws IllegalArgumentException if no provider with that authority
                            // covers the file, and the catch below handles it.
                            captureFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", captureTargetFile);
                        }
                        else {
                            captureFileUri = Uri.fromFile(captureTargetFile);
                        }
                        //set capture output target file here
                        Log.d(TAG, "intent extra MEDIA_OUTPUT (uri): " + captureFileUri);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureFileUri);
                    } catch (Exception e) {
                        //no use in further action here, we just don't set the output path
                        Log.d(TAG, "getPickOrCaptureIntent, using file " + captureTargetFile.getAbsolutePath() +
                                " failed to use for capture intent", e);
                    }
                }
                // The targeted copies are made only after EXTRA_OUTPUT and the flags are set, so
                // every copy carries them.
                resultSet = addIntentsToList(context, resultSet, captureIntent);
            }
        }

        //at least one intent could be found
        Intent startImageMedia = null;
        if (resultSet.size() > 1) {
            //app chooser like pick/capture picker
            final Intent selectPickOrCaptureIntent = resultSet.remove(resultSet.size()-1);
            startImageMedia = Intent.createChooser(selectPickOrCaptureIntent, chooserTitle);
            // Convert to array
            Parcelable[] intentArray =  resultSet.toArray(new Parcelable[0]);
            startImageMedia.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        } else if (resultSet.size() == 1) {
            //use default single result
            startImageMedia = resultSet.get(0);
        }

        return startImageMedia;
    }

    /**
     * When no pick or capture intent exists and the prompt is wanted, a dialog offers the Play
     * Store page of a recorder app, and Cancel shows a long toast instead. The dialog is shown
     * without blocking, and null is still returned to the caller.
     */
    public static Intent getPickOrCaptureSoundIntent(final Boolean captureEnabled,
                                                     final Boolean pickEnabled,
                                                     final Context context,
                                                     final String chooserTitle,
                                                     final File captureTargetFile,
                                                     final boolean showInstallPromptIfMissing)
    {
        final Intent soundPickOrCaptureIntent = getPickOrCaptureIntent(captureEnabled, pickEnabled,
                MediaStore.Audio.Media.RECORD_SOUND_ACTION, context, chooserTitle, captureTargetFile);

        if (soundPickOrCaptureIntent == null && showInstallPromptIfMissing) {
            Log.e(TAG, "Could not create Intent to start recording or select audio file, ask to install recorder app");
            final AlertDialog.Builder builder = getAlertBuilder(context);
            builder.setTitle(R.string.no_mediarecorder_found);
            final String selectRecorderAppText =
                    getString(R.string.open_market_for_default_recorder);
            builder.setMessage(selectRecorderAppText);
            // OK opens the Play Store page of the recorder package named below.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //open market with default voice recorder app
                    final String defaultVoiceRecorderAppId = "com.google.android.apps.recorder";
                    openPlaystore(defaultVoiceRecorderAppId);
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    informUserLong(getString(R.string.no_mediarecorder_found));
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        return soundPickOrCaptureIntent;
    }

    /**
     * Image variant of getPickOrCaptureIntent. The pick list uses the external image collection.
     */
    public static Intent getPickOrCaptureImageIntent(final Boolean captureEnabled, final Boolean pickEnabled,
                                                     final Context context, final String chooserTitle,
                                                     final File captureTargetFile)
    {
        return getPickOrCaptureIntent(captureEnabled, pickEnabled, MediaStore.ACTION_IMAGE_CAPTURE,
                context, chooserTitle, captureTargetFile);
    }

    public static Intent getPickOrCaptureVideoIntent(final Boolean captureEnabled, final Boolean pickEnabled,
                                                     final Context context, final String chooserTitle,
                                                     final File captureTargetFile)
    {
        return getPickOrCaptureIntent(captureEnabled, pickEnabled, MediaStore.ACTION_VIDEO_CAPTURE,
                context, chooserTitle, captureTargetFile);
    }

    /**
     * Storage Access Framework picker limited to openable documents of the PDF MIME type.
     */
    public static Intent getSelectPdfIntent() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(MimeType.TYPE.applicationPDF.getInstance().getType());
        return intent;
    }

    /**
     * Adds one copy of the given intent per activity that can handle it,
     * each targeted at that activity's package.
     */
    private static List<Intent> addIntentsToList(final Context context,
                                                 final List<Intent> intentList,
                                                 final Intent intent)
    {
        // Flag 0 resolves every matching activity, not only default-category ones as
        // isSuitableAppAvailable does. Two activities from one package give two identical copies,
        // because only the package is set.
        final List<ResolveInfo> resInfoList =
                context.getPackageManager()
                        .queryIntentActivities(intent, 0);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            intentList.add(targetedIntent);
        }
        return intentList;
    }

    /**
     * Any existing file is deleted first, so null text just removes the file. The text is written
     * with the platform default charset, and exceptions are only printed.
     */
    public static void writeTextDataToFile(final String textData, final File targetFile){
        try {
            if (targetFile.exists()) {
                targetFile.delete();
            }
            if (textData != null) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                if (targetFile.exists()) {
                    PrintWriter writer = new PrintWriter(targetFile);
                    writer.print(textData);
                    writer.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" for a null, missing or empty file and when reading fails. Otherwise it returns
     * the whole content in the platform default charset.
     */
    public static String readTextDataFromFile(final File textFile) {
        String readBytes = "";
        if (textFile != null) {
            try {
                if (textFile.exists()) {
                    Scanner fileScanner = new Scanner(textFile);
                    // The "\\A" delimiter makes Scanner.next return the whole file content,
                    // whitespace included.
                    fileScanner.useDelimiter("\\A");
                    // With the "\\A" delimiter this loop normally runs only once.
                    while (fileScanner.hasNext()) {
                        readBytes += fileScanner.next();
                    }
                    fileScanner.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return readBytes;
    }

    /**
     * An existing file is deleted first, so a null bitmap leaves no file behind. Otherwise the
     * bitmap is written as a full-quality PNG, and exceptions are only printed.
     */
    public static void writeImageDataToFile(final Bitmap imageData, final File targetFile){
        try{
            //delete existing file
            if (targetFile.exists()) {
                targetFile.delete();
            }
            if(imageData != null){
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                //write file
                FileOutputStream fOut = new FileOutputStream(targetFile);
                imageData.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush(); //push out of buffer
                fOut.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or missing file. Otherwise the image is decoded, scaled with its
     * aspect ratio kept and turned by its EXIF orientation.
     */
    public static Bitmap readImageDataFromFile(File imageFile, int reqWidth, int reqHeight) {
        Bitmap imageBitmap = null;
        if (imageFile != null && imageFile.exists()) {
            imageBitmap = decodeSampledBitmapFromFile(imageFile, reqWidth, reqHeight, true);
        }
        return imageBitmap;
    }

    /**
     * Any orientation other than NORMAL or UNDEFINED counts as rotated, flips included. An
     * unreadable EXIF gives UNDEFINED and so returns false.
     */
    public static boolean hasRotation(final File picture) {
        final int orientation = getPictureOrientation(picture);
        return !(orientation == ExifInterface.ORIENTATION_NORMAL
                || orientation == ExifInterface.ORIENTATION_UNDEFINED);
    }

    public static int getPictureOrientation(final File pictureFile) {
        if (pictureFile == null) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        final String filePath = pictureFile.getAbsolutePath();
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            // If the file has no readable EXIF, the exception is caught below and UNDEFINED is
            // returned.
            final ExifInterface exif = new ExifInterface(filePath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d(TAG, "orientation: " + exifOrientationToString(orientation)+", picture: "+filePath);
        } catch (Exception e) {
            Log.d(TAG, "getPictureOrientation(): No exif information found in image "+filePath);
        }
        return orientation;
    }

    public static int getRotationDegrees(final File pictureFile) {
        return getRotationDegrees(getPictureOrientation(pictureFile));
    }

    /**
     * Worked mapping: NORMAL and FLIP_HORIZONTAL give 0. ROTATE_180 and FLIP_VERTICAL give 180.
     * TRANSVERSE and ROTATE_270 keep the start value of -90. ROTATE_90, TRANSPOSE, UNDEFINED and
     * any unknown value give 90.
     */
    public static int getRotationDegrees(final int pictureOrientation) {
        int rotateDegrees = -90;
        switch (pictureOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotateDegrees = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotateDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
            case ExifInterface.ORIENTATION_ROTATE_270:
                break;
            default:
                rotateDegrees = 90;
                break;
        }
        return rotateDegrees;
    }

    /**
     * Names the EXIF orientation values 0 to 8 for log output. Any other value gives "unknown EXIF
     * constant: " followed by the number.
     */
    public static String exifOrientationToString(final int pictureOrientationConstant) {
        String orientationName = "unknown EXIF constant: " + pictureOrientationConstant;

        switch (pictureOrientationConstant) {
            case 0:
                orientationName = "ORIENTATION_UNDEFINED";
                break;
            case 1:
                orientationName = "ORIENTATION_NORMAL";
                break;
            case 2:
                orientationName = "ORIENTATION_FLIP_HORIZONTAL";
                break;
            case 3:
                orientationName = "ORIENTATION_ROTATE_180";
                break;
            case 4:
                orientationName = "ORIENTATION_FLIP_VERTICAL";
                break;
            case 5:
                orientationName = "ORIENTATION_TRANSPOSE";
                break;
            case 6:
                orientationName = "ORIENTATION_ROTATE_90";
                break;
            case 7:
                orientationName = "ORIENTATION_TRANSVERSE";
                break;
            case 8:
                orientationName = "ORIENTATION_ROTATE_270";
                break;
        }
        return orientationName;
    }

    /**
     * NORMAL, UNDEFINED and unknown orientations return the same bitmap object. Every other case
     * builds a new bitmap.
     */
    public static Bitmap orientBitmap(final Bitmap unorientBitmap, final int pictureOrientation) {
        final Matrix mat = new Matrix();
        switch (pictureOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mat.setScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mat.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                mat.postScale(1,-1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mat.postScale(-1,1);
                mat.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                mat.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mat.postScale(-1,1);
                mat.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                mat.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                //assuming not rotated, return unrotated bitmap
                return unorientBitmap;
        }

        Bitmap targetRotatedBmp = null;
        try {
            Log.d(TAG, "orienting picture " + exifOrientationToString(pictureOrientation) + " to " + exifOrientationToString(ExifInterface.ORIENTATION_NORMAL));
            // setRotate resets the matrix to a plain rotation of
            // getRotationDegrees(pictureOrientation) degrees. For example ROTATE_90 turns the
            // image by 90 and ROTATE_270 by -90.
            final int rotationDegrees= getRotationDegrees(pictureOrientation);
            mat.setRotate(rotationDegrees);
            // createBitmap with filter true builds the rotated copy. If it runs out of memory, the
            // error is printed and null is returned, which callers must handle.
            targetRotatedBmp = Bitmap.createBitmap(unorientBitmap, 0, 0, unorientBitmap.getWidth(), unorientBitmap.getHeight(), mat, true);
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return targetRotatedBmp;
    }

    /**
     * For a rotated picture, the file is overwritten in place with a half-size JPEG at quality 90,
     * turned upright. For example 4000x3000 becomes 2000x1500. The same File object is returned in
     * every case, and errors are only logged.
     */
    public static File correctPictureOrientation(final File pictureFile) {
        final int orientation = getPictureOrientation(pictureFile);
        //no rotation needed
        if (orientation == ExifInterface.ORIENTATION_NORMAL
                || orientation == ExifInterface.ORIENTATION_UNDEFINED)
        {
            return pictureFile;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        //lower size of image
        options.inSampleSize = 2;
        try {
            Bitmap correctedPicturePreview =
                    BitmapFactory.decodeStream(new FileInputStream(pictureFile), null, options);

            //flip over image if needed
            correctedPicturePreview = orientBitmap(correctedPicturePreview, orientation);

            FileOutputStream fos = new FileOutputStream(pictureFile);
            correctedPicturePreview.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.d(TAG, "Error rotating picture " + pictureFile.getAbsolutePath(), e);
        }

        return pictureFile;
    }

    /**
     * Decodes and scales a bitmap from byte-array
     */
    private static Bitmap decodeSampledBitmapFromByteArray(final byte[] imgData,
                                                           final int reqWidth, final int reqHeight,
                                                           final boolean keepAspectRatio)
    {
        // Two passes: the first reads only the dimensions, without allocating pixels. The sample
        // size then cuts decode memory, and the result is scaled to the exact target from
        // calculateSampleSize. imgData must not be null.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final int [] targetSamplePixels =
                calculateSampleSize(options, reqWidth, reqHeight, keepAspectRatio);

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
        if (bitmap != null) {
            bitmap =  Bitmap.createScaledBitmap(bitmap, targetSamplePixels[0], targetSamplePixels[1], true);
        }

        return bitmap;
    }

    private static Bitmap decodeSampledBitmapFromResource(final int resId, final int reqWidth, final int reqHeight,
                                                   final boolean keepAspectRatio) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Needs a context, since it reads the resources directly. The caller getSampledBitmap
        // checks hasContext before calling.
        BitmapFactory.decodeResource(instance.context.getResources(), resId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final int [] targetSamplePixels =
                calculateSampleSize(options, reqWidth, reqHeight, keepAspectRatio);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeResource(instance.context.getResources(), resId, options);
        if (bitmap != null) {
            bitmap =  Bitmap.createScaledBitmap(bitmap, targetSamplePixels[0], targetSamplePixels[1], true);
        }

        return bitmap;
    }

    /**
     * Same two-pass decode as the byte-array variant, reading from a file path. Afterwards the
     * bitmap is turned by the file's EXIF orientation, and a null decode result is returned
     * unchanged.
     */
    public static Bitmap decodeSampledBitmapFromFile(File resourcePathFile, int reqWidth,
                                                     int reqHeight,
                                                     final boolean keepAspectRatio) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resourcePathFile.toString(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final int [] targetSamplePixels =
                calculateSampleSize(options, reqWidth, reqHeight, keepAspectRatio);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(resourcePathFile.toString(), options);
        if (bitmap != null) {
            bitmap =  Bitmap.createScaledBitmap(bitmap, targetSamplePixels[0], targetSamplePixels[1], true);
        }

        // The EXIF data is read again from the same file. orientBitmap may return a new bitmap,
        // the same one, or null when memory runs out.
        return ((bitmap != null)? orientBitmap(bitmap, getPictureOrientation(resourcePathFile)) : bitmap);
    }

    private static Bitmap decodeSampledBitmapFromStream(InputStream inStream, int reqWidth,
                                                   int reqHeight, final boolean keepAspectRatio) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inStream, new Rect(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final int [] targetSamplePixels =
                calculateSampleSize(options, reqWidth, reqHeight, keepAspectRatio);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeStream(inStream, new Rect(), options);
        if (bitmap != null) {
            bitmap =  Bitmap.createScaledBitmap(bitmap, targetSamplePixels[0], targetSamplePixels[1], true);
        }

        return bitmap;
    }

    /**
     * Calculate the size of the new bitmap. Output is
     * [targetWidth, targetHeight]
     *
     * Without keeping the aspect ratio the requested size is returned,
     * otherwise both sides are scaled by the same ratio.
     * targetWidth and targetHeight may exceed the requested bounds.
     */
    private static int[] calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,
                                             boolean keepAspectRatio)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        // Uses the raw image size from the bounds pass, not the sampled size, so the target is
        // relative to the original dimensions.
        final int width = options.outWidth;
        final float heightRatio = (float) reqHeight / height;
        final float widthRatio = (float) reqWidth / width;
        float aspectRatio = 1;

        // Example: 2000x1000 requested at 512x512. Both requested sides are smaller, so the larger
        // ratio 0.512 wins over 0.256 and the target is 1024x512. A 512x256 image at 512x512
        // matches the first case (ratio 2) and becomes 1024x512. Combinations not listed, such as
        // an exact match, keep a ratio of 1 and the original size.
        if (keepAspectRatio) {
            if ((reqWidth == width) && (reqHeight > height)) {
                aspectRatio = heightRatio;
            }
            else if ((reqHeight == height) && (reqWidth > width)) {
                aspectRatio = widthRatio;
            }
            //both reqWidth and reqHeight are smaller
            else if ((reqWidth < width) && (reqHeight < height)) {
                //adapt to bigger ratio
                aspectRatio = (widthRatio > heightRatio) ? widthRatio : heightRatio;
            }
            //both reqWidth and reqHeight are bigger
            else if (((reqWidth > width) && (reqHeight > height))) {
                //adapt to bigger ratio
                aspectRatio = (widthRatio > heightRatio) ? widthRatio : heightRatio;
            }
            else if ((reqWidth > width) && (reqHeight < height)) {
                aspectRatio = widthRatio;
            }
            else if ((reqWidth < width) && (reqHeight > height)) {
                aspectRatio = heightRatio;
            }
        }

        // Without keeping the aspect ratio each side uses its own ratio, so the result is exactly
        // the requested size.
        final int targetWidthPixel = (int) (width * (keepAspectRatio ? aspectRatio : ((widthRatio > 0)? widthRatio : 1)));
        final int targetHeightPixel = (int) (height * (keepAspectRatio ? aspectRatio : ((heightRatio > 0)? heightRatio : 1)));

        final int [] targetSamplePixels = {targetWidthPixel, targetHeightPixel};
        return targetSamplePixels;
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. For images bigger than the
     * requested size the smaller of the rounded side ratios is used.
     *
     * @param options {@link BitmapFactory.Options} with out* options populated
     * @param reqWidth Requested width of the resulting bitmap
     * @param reqHeight Requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)  {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int heightRatio;
        int widthRatio;

        // Reached when at least one side is larger than requested. Example: 4000x3000 at 512x512
        // rounds 5.86 to 6 and 7.81 to 8, and returns the smaller value, 6. With 2000x100 the
        // height ratio rounds to 0, and BitmapFactory treats values of 1 or less as 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            heightRatio = Math.round((float) height / (float) reqHeight);
            widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            return ((heightRatio < widthRatio) ? heightRatio : widthRatio);
        }
        // Reached only when neither side exceeds the request. If one side equals it exactly, no
        // sampling is applied.
        if (height >= reqHeight || width >= reqWidth) {
            return 1;
        }
        // Both sides are smaller here, so the ratios round to 0 or 1. For example, 100x100 at
        // 512x512 gives 0, which the decoder treats as 1.
        heightRatio = Math.round((float) height / (float) reqHeight);
        widthRatio = Math.round((float) width / (float) reqWidth);
        return ((heightRatio > widthRatio) ? heightRatio : widthRatio);
    }

    public static String getFormattedLengthString(final double lengthMetric) {
        String formatted = "";
        // The condition is negated so that NaN also goes to the metre branch and prints "0 m".
        // Values below 1000 are truncated to whole metres, so 999.9 gives "999 m".
        if (!(lengthMetric >= 1e3)) {
            formatted = (int) lengthMetric + " m";
        } else {
            // Truncates to whole 100 m steps before dividing. For example 1234 gives 12, then 1.2
            // km, and 15999 gives 159, then 15.9 km.
            double lengthKm = ((int)(lengthMetric/100))*1.0/10;
            formatted = lengthKm + " km";
        }
        return formatted;
    }

    static synchronized public boolean hasContext() {
        // Once an activity has been set this stays true, because the context is only ever replaced
        // by another non-null activity.
        return ((instance != null && instance.context != null));
    }

    public static String getStringResource(final int stringResId) {
        return ((hasContext()) ? instance.context.getString(stringResId) : "");
    }

    public static int getColorResource(final int colorResId) {
        // -1 is 0xFFFFFFFF, which is opaque white, so callers cannot tell "no context" apart from
        // a real white colour.
        return ((hasContext()) ? instance.context.getResources().getColor(colorResId) : -1);
    }

    public static float getDimensionResource(final int dimensionResId) {
        // Returns -1.0f without a context.
        return ((hasContext()) ? instance.context.getResources().getDimension(dimensionResId) : -1.0f);
    }

    public static Drawable getDrawableResource(final int drawableResId) {
        return ((hasContext()) ? instance.context.getResources().getDrawable(drawableResId) : null);
    }

    public static Handler getUIHandler() {
        // Null before the first setActivityContext. Otherwise it is bound to the thread that made
        // that first call.
        return uiHandler;
    }

    /**
     * Without a context the task is dropped silently. Activity.runOnUiThread runs it at once when
     * already on the UI thread, and otherwise posts it.
     */
    public static void runOnUiThread(final Runnable runnableTask) {
        if (hasContext()) {
            instance.context.runOnUiThread(runnableTask);
        }
    }

    /**
     * Execute the runnable task in the shared
     * pool for unimportant tasks
     */
    public static void executeWithUnimportantPoolThread(final Runnable runnableTask) {
        // Created on first use with 10 threads. Further tasks wait in the pool's queue.
        if (unimportantTaskThreadPool == null) {
            final int NUMBER_OF_CORES = 10;
            unimportantTaskThreadPool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
        }
        unimportantTaskThreadPool.execute(runnableTask);
    }

    /**
     * Execute the runnable task in the largely shared
     * async task pool
     */
    public static void executeWithPoolThread(final Runnable runnableTask) {
        // Created on first use with 20 threads, or created again after exitApplication has shut
        // the previous pool down.
        if (taskThreadPool == null) {
            final int NUMBER_OF_CORES = 20;
            taskThreadPool = Executors.newFixedThreadPool(NUMBER_OF_CORES);
        }
        taskThreadPool.execute(runnableTask);
    }

    /**
     * Synchronized on the class, so parallel callers share one lazily created checker.
     */
    synchronized public static HttpDbUpdateChecker getHttpUpdateChecker() {
        if (httpDbUpdateChecker == null) {
            httpDbUpdateChecker = new HttpDbUpdateChecker();
        }
        return httpDbUpdateChecker;
    }

    /**
     * Shuts the checker down and clears it, so a later getHttpUpdateChecker creates a new one.
     */
    static synchronized public void shutdownHttpUpdateChecker() {
        if (httpDbUpdateChecker != null) {
            httpDbUpdateChecker.shutdown();
            httpDbUpdateChecker = null;
        }
    }

    /**
     * Shuts down the task pool, cancels the notification, stops text to speech
     * and deletes the registered temporary files.
     */
    synchronized public static void exitApplication() {
        if (taskThreadPool != null) {
            // shutdownNow interrupts running tasks and discards the ones still queued.
            taskThreadPool.shutdownNow();
            taskThreadPool = null;
        }
        if (notificationManager != null) {
            notificationManager.cancel(BELTAVIO_ID);
        }
        if (textToSpeechEngine != null) {
            textToSpeechEngine.shutdown();
        }
        if (tempFilesToDeleteOnExit != null) {
            for (File tmpFile : tempFilesToDeleteOnExit) {
                tmpFile.delete();
            }
            tempFilesToDeleteOnExit.clear();
        }
    }

    public static int getUniqueOptionsMenuIdCode() {
        return UniqueCodeGenerator.getOptionsMenuIdCode();
    }

    public static int getUniqueActivityRequestCode() {
        return UniqueCodeGenerator.getActivityRequestCode();
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns false when the device has no adapter and true when it is already in the requested
     * state. Otherwise it returns the result of enable() or disable(), which reports only whether
     * the change was started, not whether it has finished.
     */
    public static boolean setBluetoothEnabled(final boolean enableBluetooth) {
        final BluetoothAdapter refAdapter = getBluetoothAdapter();
        boolean currMode = false;
        if (refAdapter != null) {
            //get actual/current mode
            currMode = ((refAdapter != null)?refAdapter.isEnabled():false);
            if (enableBluetooth && !currMode) {
                currMode = refAdapter.enable();
            } else if (!enableBluetooth && currMode) {
                currMode = refAdapter.disable();
            } else {
                //already in the requested mode
                currMode = true;
            }
        }
        return currMode;
    }

    /**
     * Checks the BLE system feature and returns false without a context.
     */
    public static boolean hasDeviceBluetoothLe() {
        if (hasContext()){
            return instance.context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    /**
     * Logs action and component at debug level and each extra at verbose level, so extras appear
     * only when verbose logging is enabled.
     */
    public static void debugIntent(final Intent intent, final String listener) {
        Log.d(listener, "action: " + intent.getAction());
        Log.d(listener, "component: " + intent.getComponent());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key: extras.keySet()) {
                Log.v(listener, "key [" + key + "]: " + extras.get(key));
            }
        }
        else {
            Log.d(listener, "no extras");
        }

    }

    public static boolean isExternalStorageAvailable() {
        // Besides returning the state, shows a long toast whenever external storage is not
        // mounted.
        final boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        //ONLY shown if the external storage is not mounted here
        if (!available) {
            informUserLong(getString(R.string.external_storage_not_available));
        }
        return available;
    }

    public static boolean isExternalStorageRemovable(){
        return Environment.isExternalStorageRemovable();
    }

    public static File getExternalCacheDir(final Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Name of the folder where information is written to,
     * should be usable to delete and fully refresh from online
     * ressource
     */
    public static String getDataStorePath() {
        // Read from the "General" prefs key "data_store_dir", defaulting to "Userdata".
        return PrefsRepository.getPrefs("General").
                get("data_store_dir", "Userdata");
    }

    /**
     * Returns a temporary file in the external cache dir that is deleted on exit.
     */
    public static File getTemporaryFile(String fileNamePrefix, String fileNameType) {
        // The name is prefix + "." + type inside the external cache dir. The file is only
        // registered for deletion in exitApplication and is not created here. Without a context,
        // the exception is caught and null is returned.
        File resultFile = null;
        try {
            final File externalCacheDir = getExternalCacheDir(getActivityContext());
            resultFile = new File(externalCacheDir, fileNamePrefix+"."+fileNameType);

            if (tempFilesToDeleteOnExit == null) {
                tempFilesToDeleteOnExit = new ArrayList<File>();
            }
            tempFilesToDeleteOnExit.add(resultFile);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFile;
    }

    public static int getMemoryClass(final Context context){
        // The memory class is the per-app heap limit in megabytes.
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = am.getMemoryClass();
        return memClass;
    }

    public static void freeMemory() {
        // System.gc only asks the runtime to collect garbage and does not guarantee that memory is
        // freed.
        System.gc();
    }

    public static int getScreenWidth() {
        final DisplayMetrics metrics = getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        final DisplayMetrics metrics = getDisplayMetrics();
        return metrics.heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null ) {
            displayMetrics = new DisplayMetrics();
            // Needs a context on the first call, since the metrics are read from the activity's
            // window manager.
            final WindowManager wm = (WindowManager) getActivityContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    public static int dipsToPixels(final int dps) {
        final float scale =
                hasContext() ? getDisplayMetrics().density : -1.0f;
        // Adding 0.5 rounds to the nearest pixel: at density 2.0, 16 dp gives 32.5, which becomes
        // 32. Without a context the scale is -1, so 16 dp gives (int) -15.5 = -15.
        return (int) (dps * scale + 0.5f);
    }

    public static String getTimeStamp(){
        return getTimeStamp(null);
    }

    /**
     * Formats with the default locale and time zone, using the current time when d is null.
     */
    public static String getTimeStamp(Date d){
        final String pattern = "yyyyMMdd-HH-mm-ss";
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        final String timestamp = sdf.format((d != null)? d : Calendar.getInstance().getTime());
        return timestamp;
    }

    /**
     * Returns null after printing the trace when the text does not start with the pattern. parse
     * accepts trailing text after a matching prefix.
     */
    public static Date getDateFromTimeStamp(String timestampPatternConformString){
        final String pattern = "yyyyMMdd-HH-mm-ss";
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try
        {
            date = sdf.parse(timestampPatternConformString);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }


    public static boolean checkEmptyHtmlContent(final String htmlMessage){
        // Messages longer than 400 characters count as having content without parsing. Shorter
        // ones are empty only if their text content trims down to nothing. A null message throws.
        return ((htmlMessage.length() <= SKIP_HTML_PARSING_AND_ASSUME_CONTENT_THRESHOLD) && countHtmlContentChars(htmlMessage) <= 0);
    }

    public static final int SKIP_HTML_PARSING_AND_ASSUME_CONTENT_THRESHOLD = 400;

    /**
     * Rough calculation, this string here may count e.g. spaces,
     * as valid content, but still it's roughly unparsed and
     * therefore givs a good compare value how much content is in
     * the html
     * @param htmlMessage
     * @return number of trimmed text characters
     */
    public static int countHtmlContentChars(final String htmlMessage) {
        String testString = "";
        // API 24 and later take the explicit legacy mode flag, while older versions use the
        // one-argument overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // At least API 24
            testString = Html.fromHtml(htmlMessage, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            testString = Html.fromHtml(htmlMessage).toString();
        }
        testString = StringUtil.trim(testString, true);
        Log.d(TAG, "original/trimmed html content length: "+testString.length()+"/" + htmlMessage.length());
        return testString.length();
    }

    /**
     * The quoted '@' is a literal between date and time. A null date fails inside format, is
     * logged, and gives "".
     */
    public static String getLocalFormattedTimeStamp(final Date timeStamp) {
        String formattedTimeStamp = "";
        try {
            formattedTimeStamp =
                    (new SimpleDateFormat(("dd.MM.yyyy'@'HH:mm"), Locale.getDefault())).format(
                            timeStamp);
        } catch (Exception e) {
            Log.e(TAG, "localFormattedTimeStamp, Error formatting " + timeStamp, e);
        }
        return formattedTimeStamp;
    }

    /**
     * Hides the keyboard for whichever view in the current activity has focus, and does nothing
     * when no view has focus.
     */
    public static void hideKeyboard() {
        View v = ((Activity) getActivityContext()).getCurrentFocus();
        if (v != null) {
            hideKeyboard(v);
        }
    }

    /**
     * Uses the view's window token, so the view must be attached to a window for the call to take
     * effect.
     */
    public static void hideKeyboard(final View v) {
        if (hasContext()) {
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    public static void showKeyboard(final View v) {
        if (hasContext()) {
            InputMethodManager imm = (InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }
    }


    /**
     * Shows the view and hides it 200 ms later through the view's own message queue. INVISIBLE
     * keeps the view's layout space.
     */
    public static void setViewShortlyVisible(final View v) {
        v.setVisibility(View.VISIBLE);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.INVISIBLE);
            }
        }, 200);
    }

    /**
     * Only switches between VISIBLE and INVISIBLE. A GONE view becomes VISIBLE or INVISIBLE
     * depending on the flag. Without a context nothing runs.
     */
    public static void correctVisibility(final View viewToCorrect, final boolean shouldBeVisible) {
        AndroidTaskProvider.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!shouldBeVisible && viewToCorrect.getVisibility() != View.INVISIBLE) {
                    viewToCorrect.setVisibility(View.INVISIBLE);
                } else if (shouldBeVisible && viewToCorrect.getVisibility() != View.VISIBLE) {
                    viewToCorrect.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Wraps the default shared preferences and first removes a stored null key if there is one.
     * Throws IllegalStateException without a context instead of returning null.
     */
    public static Preferences getPreferences() {
        if (hasContext()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.context);
            if (prefs.contains(null)) {
              //cleanup
              SharedPreferences.Editor editor = prefs.edit();
              editor.remove(null);
              editor.commit();
              Log.w(TAG, "preferences contained null key, deleted as cleanup action.");
          }
            return new Preferences(prefs);
        }
        throw new IllegalStateException("no preferences available without context");
    }

    private static Object getStaticValue(String clazz, String fieldname) {
        try {
            Field field = Class.forName(clazz).getDeclaredField(fieldname);
            field.setAccessible(true);
            return field.get(Class.forName(clazz));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void setStaticFinalValue(String clazz, String fieldname, Object newValue) {
        try {
            Field field = Class.forName(clazz).getDeclaredField(fieldname);
            field.setAccessible(true);

            Object valueToSet = field.get(Class.forName(clazz));
            field.set(valueToSet, newValue);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Reads the global airplane setting, where a missing value counts as 0, meaning off.
        return android.provider.Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Any SIM state other than ABSENT counts as present, including unknown, locked and not ready.
     * A missing TelephonyManager counts as absent.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = TelephonyManager.SIM_STATE_ABSENT;
        if (telephony != null) {
            simState = telephony.getSimState();
        }
        return !(simState == TelephonyManager.SIM_STATE_ABSENT);
    }

    /**
     * Only SIM_STATE_READY counts, so a locked or not ready SIM returns false.
     */
    public static boolean isTelephonySimReady(Context context) {
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY);
    }

    public static boolean isGpsLocationProviderEnabled() {
        return isLocationProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkLocationProviderEnabled() {
        return isLocationProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns false without a context, because getLocationManager is then null.
     */
    private static  boolean isLocationProviderEnabled(final String provider) {
        final LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            return locationManager.isProviderEnabled(provider);
        }
        return false;
    }

    /**
     * Only opens the location settings screen and does not wait for the result.
     */
    public static void enableNetworkGpsLocations() {
        if (hasContext()) {
            //open the location source settings to let the user enable the providers
            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            getActivityContext().startActivity(intent);
        }
    }

    public static LocationManager getLocationManager() {
        return ((hasContext())?((LocationManager) getActivityContext().getSystemService(Context.LOCATION_SERVICE)):null);
    }

    /**
     * If the exact file exists, it logs and returns false. Otherwise it scans the folder for a
     * name that starts with the target and ends with ".h2.db". For example, target "base" matches
     * "base_2.h2.db", and the method returns true on the first match. Without a match it calls
     * delete on the exact path.
     */
    public static boolean wasExpansionFileCopiedToInternalAlready(Context context, String targetDbExpansionFileName) {
        boolean expansionFileCopiedToInternal = false;

        File expansionDbFileAtInternalLocation = getInternalDbFile(targetDbExpansionFileName);

        if (!expansionDbFileAtInternalLocation.exists()) {
            // the db file may have been renamed with an appended part after usage,
            // so look for a file that starts with the original name and has the db suffix
            File parentFolder = expansionDbFileAtInternalLocation.getParentFile();
            File [] parentFolderFiles = parentFolder.listFiles();
            for (File pFolderFile : parentFolderFiles) {
                String pFolderFileName = pFolderFile.getName();
                if (pFolderFileName.startsWith(targetDbExpansionFileName) &&
                        // if filename starts with original db name and ends with the h2 pattern, we assume db file exists...
                        pFolderFileName.endsWith(DB_FILE_NAME_SUFFIX))
                {
                    Log.i(TAG, "found expansion file content, assume expansion file expansion file (content) already copied to internal: " + pFolderFileName);
                    expansionFileCopiedToInternal = true;
                    break;
                } else {
                    Log.i(TAG, pFolderFileName + " does not match expected expansion file name pattern: " + expansionDbFileAtInternalLocation);
                }
            }
            //... remove the possibly unused expansion db file
            if (!expansionFileCopiedToInternal) {
                if (expansionDbFileAtInternalLocation.delete()) {
                    Log.i(TAG, "no expansion file content found, deleted original (?) expansion file in internal location: " + expansionDbFileAtInternalLocation);
                }
            }
        } else {
            Log.i(TAG, "original expansion file exists in internal folder: " +
                    expansionDbFileAtInternalLocation);
        }
        return expansionFileCopiedToInternal;
    }

    /**
     * Returns the original absolute file path for the given
     * db name. It does not make any assumptions about whether
     * it has been extracted already or not. Only creates a path
     * corresponding to save the file at the assumed internal
     * location
     * @param dbname
     * @return the file, null without context
     */
    public static File getInternalDbFile(final String dbname){
        // Returns null without a context. Only the path is built, and the file is not touched.
        final Context ref = getActivityContext();
        return ((ref != null)? new File(getInternalDbSaveFolder(), dbname) : null);
    }

    public static File getInternalDbSaveFolder() {
        final Context ref = getActivityContext();
        // Context.getDir creates the directory on first use. Mode 0 is MODE_PRIVATE.
        return ((ref != null)? ref.getDir("idb", 0) : null);
    }

    private static File getInternalDbIconSaveFolder() {
        final Context ref = getActivityContext();
        return ((ref != null)? ref.getDir("db_icons", Context.MODE_PRIVATE) : null);
    }

    /**
     * Immutable holder for one expansion file, with isMain telling a main file from a patch file.
     */
    public static class XAPKFile {
        public final boolean isMain;
        public final int fileVersion;
        public final long fileSize;

        public XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            this.isMain = isMain;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }
    }

    /**
     * Index 0 holds the main file and index 1 the patch file. Null until setupAppData runs.
     */
    private static XAPKFile[] xAPKS = null;

    private static void setAppExpansionFileDetails(final XAPKFile mainExp, final XAPKFile patchExp) {
        xAPKS = new XAPKFile[]{mainExp, patchExp};
    }

    public static XAPKFile getAppMainExpansionFileDetails() {
        return ((xAPKS!=null)?xAPKS[0]:null);
    }

    public static XAPKFile getAppPatchExpansionFileDetails() {
        return ((xAPKS!=null)?xAPKS[1]:null);
    }

    /**
     * With no base bitmap, bmp2 is returned as is, possibly null. Otherwise bmp2 is centred on a
     * copy of bmp1 and offsets are clamped at 0. For example, 40x40 on 100x100 is drawn at
     * (30,30), and an overlay wider than the base starts at x 0 and is clipped on the right.
     */
    public static Bitmap overlayBitmaps(final Bitmap bmp1, final Bitmap bmp2) {
        Bitmap bmOverlay = bmp2;
        if (bmp1 != null) {
            final int padding = 0;
            final int widthBmp1 = bmp1.getWidth();
            final int heightBmp1 = bmp1.getHeight();

            bmOverlay = Bitmap.createBitmap(widthBmp1, heightBmp1, bmp1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, new Matrix(), null);
            //dont crash if we have no second bitmap!
            if (bmp2 != null) {
                //ensure positive margin
                final int centerXBmp2 = Math.max((widthBmp1 / 2 - bmp2.getWidth() / 2) - padding,
                        0);
                final int centerYBmp2 = Math.max((heightBmp1 / 2 - bmp2.getHeight() / 2) - padding,
                        0);

                canvas.drawBitmap(bmp2,
                        centerXBmp2,
                        centerYBmp2,
                        null);
            }
        }

        return bmOverlay;
    }

    /**
     * Holds the key string from setupAppData unchanged.
     */
    private static String BASE64_PUBLIC_KEY = null;

    /**
     * Creates the list of apk expansion file paths in the obb folder
     * for the given main and patch file versions.
     *
     * The list is empty if external storage is not mounted or the
     * obb folder does not exist.
     * @param context
     * @param mainFileVersion
     * @param patchFileVersion
     * @return the expected expansion file paths
     */
    private static List<File> createNeededApkExpansionFilesPaths(final Context context,
                                                                 final int mainFileVersion,
                                                                 final int patchFileVersion)
    {
        // Returns an empty list when external storage is not mounted or the OBB dir does not
        // exist. Version numbers of 0 or less are skipped, so a patch version of 0 yields only the
        // main path.
        final List<File> neededExpansionFilesPaths = new ArrayList<File>();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            final File obbDir = context.getObbDir();

            // Ensure the directory exists
            if (obbDir.exists()) {
                String applicationPackageName = context.getPackageName();
                if (mainFileVersion > 0) {
                    // Example: version 3 with package com.example.app gives
                    // "main.3.com.example.app.obb".
                    String fileName = "main." + mainFileVersion + "." + applicationPackageName
                            + ".obb";
                    neededExpansionFilesPaths.add(new File(obbDir, fileName));
                }
                if (patchFileVersion > 0) {
                    String fileName = "patch." + patchFileVersion + "." + applicationPackageName
                            + ".obb";
                    neededExpansionFilesPaths.add(new File(obbDir, fileName));
                }
            }
        }
        return neededExpansionFilesPaths;
    }

    /**
     * The details are read without a null check, so setupAppData must have run before this is
     * called.
     */
    public static List<File> createNeededApkExpansionFiles() {
        final XAPKFile mainExpansionDetails = getAppMainExpansionFileDetails();
        final XAPKFile patchExpansionDetails = getAppPatchExpansionFileDetails();
        return createNeededApkExpansionFilesPaths(getActivityContext(),
                mainExpansionDetails.fileVersion, patchExpansionDetails.fileVersion);
    }

    public static String getPublicAppKey() {
        return BASE64_PUBLIC_KEY;
    }

    /**
     * Stored only. No other method shown here reads it except getPublicAppKey.
     */
    public static void setPublicAppKey(final String publicAppKey) {
        BASE64_PUBLIC_KEY = publicAppKey;
    }

}
