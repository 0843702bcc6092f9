/*
 * Static controller that takes the app from launch to an opened database. It configures log4j and
 * the "General"/"Additional" preference sets. It gathers database files from APK assets, the main
 * expansion zip, an external folder and that folder's local-user subfolder, and caches each file's
 * app name, icon and UUID in preferences so the files can be offered as menu items in a chooser
 * dialog. init() blocks its caller on INIT_LOCK while a worker thread waits on DB_CHOOSER_LOCK
 * until setDbFileNameToLoad stores a choice; the worker then opens that file, may show a terms
 * screen, and calls releaseInitLockAndStart. Results from QR scans, downloads, the terms screen
 * and permission requests re-enter this flow through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import at.ixdavan.bauinf.comm.NeighborDiscovery;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PngImageFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.io.UniqueFileAppender;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.StringUtil;

import com.beltavio.android.backend.BELTAVIOPositioningLibraryActivity;
import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.R;
import com.beltavio.android.backend.i14y.BitmapPng;
import com.beltavio.android.backend.launchConfiguration.LaunchConfiguration;
import com.beltavio.android.backend.sync.HttpDbUpdateChecker;
import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidConfigReader;
import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.Log4jToAndroidLogAppender;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.ScopedStorageMigration;
import com.beltavio.android.backend.utils.gui.FileMenuItem;
import com.beltavio.android.backend.utils.gui.MenuItem;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.permission.PermissionRequestActivity;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.beltavio.android.permission.PermissionResultHandler;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * All state and almost all behaviour are static. Instances exist only so an activity can hand them
 * back to onActivityResult as the result handler for the scanner, downloader and terms screens
 * started from here.
 */
public class BELTAVIOBackend implements ActivityReturnHandler
{
	private static final String TAG = BELTAVIOBackend.class.getSimpleName();
	private static final boolean LOG_BASE64_IMAGE_TO_CONSOLE = false;
	private static final int NUM_OF_PARENT_PACKAGES_IN_TAG = 1;

	/**
	 * Name of the subfolder of the external database folder that holds user-created databases.
	 * isLocalUserDb and the local-user listings read it through getLocalUserDatabaseDirectory.
	 */
	private static final String LOCAL_USER_DB_SUBFOLDER_NAME = "localUserCreated";
	/**
	 * Subfolder of the external database folder that receives renamed copies of databases that
	 * could not be opened or that duplicate an internal database.
	 */
	private static final String QUARANTINE_DB_SUBFOLDER_NAME = "foundInvalid";
	/**
	 * Asset folder searched by openFd, hasAsset and getAssetsPaths. Asset names are joined to it
	 * with a separator, for example "db/name.h2.db".
	 */
	private static final String INTERNAL_DB_ASSET_FOLDER_PATH = "db";
	private static final boolean ENABLE_LOG_FILE_LOGGER = true;
	private static final boolean ENABLE_ALGORITHM_FILE_LOGGER = false;

	/**
	 * The logger is obtained under the database class, so its error lines go to whatever appenders
	 * initLog4j attached to the root logger.
	 */
	private static final Logger logFile = Logger.getLogger(CadmsDB.class);

	/**
	 * Any file in the internal database folder whose name ends with this suffix is deleted by
	 * deleteUnnecessaryInternalDatabases, including lock files of expansion-zip databases.
	 */
	public static final String DB_LOCK_FILE_NAME_SUFFIX = ".lock.db";

	public static final int DEFAULT_BACKGROUND_COLOR = 0;
	/**
	 * Side length in pixels used when sampling menu and dialog icons, so chooser entries share one
	 * size.
	 */
	public static final int DIALOG_ICON_SIZE = 250;

	/**
	 * Each request code is drawn once at class load from a shared counter, so the codes stay
	 * distinct from each other and from other callers of that counter; onActivityResult and
	 * onRequestPermissionsResult dispatch on them.
	 */
	public static final int IMAGE_CODE_READER_ACTIVITY = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int DB_DOWNLOADER_ACTIVITY = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int SHOW_DB_TERMS_SCREEN_REQUEST = AndroidTaskProvider.getUniqueActivityRequestCode();
	public static final int ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

	/**
	 * One progress dialog at a time: each show dismisses the previous dialog and replaces it.
	 * copyCounter grows with every shown dialog and is printed in its message, so the user sees 1,
	 * 2, 3 as databases are processed.
	 */
	private static ProgressDialog copyProgress = null;
	private static int copyCounter = 0;

	private static final DatabaseFileFilter DB_FILE_FILTER = new DatabaseFileFilter();
	/**
	 * Set true only when init gets no file name. It gates showDatabaseChooser and
	 * takeAvailableDatabases, so with an explicit name neither one shows a chooser.
	 */
	private static boolean initialStartWithDefaultDbChooser = false;
	
	/**
	 * INIT_LOCK guards initialized and wakes the threads blocked in init and
	 * waitForInitializationFinished. DB_CHOOSER_LOCK guards dbFileNameSet and wakes the init
	 * worker. dbChooserAlert keeps the visible chooser, so a new chooser can dismiss the old one
	 * first.
	 */
	private static final Object INIT_LOCK = new Object();
	private static final Object DB_CHOOSER_LOCK = new Object();
	private static AlertDialog dbChooserAlert = null;
	private static boolean dbFileNameSet = false;

	/**
	 * The flags are volatile because threads read them outside the monitors, for example
	 * isInitialized callers and the terms and permission callbacks that run on other threads.
	 */
	private static volatile boolean initialized = false;
	private static volatile boolean initializedSuccessfully = false;
	private static Backend backend = null;

	/**
	 * Sentinel database name. init replaces it with a localized string, and the init worker
	 * compares db_file_name against that same value to decide on a cancelled start instead of
	 * opening a file.
	 */
	public static String CANCEL_DB = "Abort Startup";
	/**
	 * Default value of LAST_USED_DATABASE_NAME that means no choice yet. setDbFileNameToLoad does
	 * not wake the init worker while the stored name equals it, which keeps startup waiting during
	 * a QR scan or a long-click action.
	 */
	private static String DB_NOT_CHOSEN_YET = "ReloadDbs";

	/**
	 * Parsed launcher configuration. init clears it, and getPredefinedSubAppConfigurationMenuItems
	 * reloads it the first time it is needed after that.
	 */
	private static LaunchConfiguration.LauncherScreen currentPredefinedSubAppConfig = null;
	private static LaunchConfiguration.LauncherScreen currentLocalUserSubAppConfig = null;

	/**
	 * Lazily filled list of ".h2.db" names in the asset folder. It is built once under the class
	 * lock in getAvailableApkAssetFileDbFilenames and reused after that.
	 */
	private static List<String> availableAssetDbFolderDbFilenames = null;

	/**
	 * With no name, init takes the chooser path: it waits for storage permission, prepares the
	 * databases and lets the user pick one.
	 */
	public static void init()
	{
		init(null);
	}

	/**
	 * Blocks the calling thread until initialized becomes true. A non-null name is stored right
	 * away and the chooser is skipped. A null name first checks storage permission; if it is
	 * missing, this call only waits, and the permission callback either calls init() again or
	 * releases the lock. Otherwise the chooser runs asynchronously while the worker thread waits
	 * for a name, opens the database and releases INIT_LOCK.
	 */
	public static void init(String initialDatabaseFileName)
	{
		// Logging is set up first so every later step, including preference loading, reaches the
		// configured appenders.
		initLog4j();

		// Component state is reset so a repeated init starts from a fresh component set.
		CompCtrl.reset();

		// Clearing the cached launcher configurations forces the next menu build to read the
		// configuration file again.
		currentPredefinedSubAppConfig = null;
		currentLocalUserSubAppConfig = null;

		ApplicationSettings.setCurrentlyUsedApplication(ApplicationSettings.APPLICATION.MOBILE_APP);
		
		// Loads the preference sets only if they are missing. The worker thread later reads
		// db_file_name and db_install_dir from the "General" set.
		initAppProperties(false);

		// Must run before any comparison with CANCEL_DB, because the worker and
		// takeAvailableDatabases write and compare the localized value.
		CANCEL_DB = AndroidTaskProvider.getString(R.string.app_startup_aborted);

		// (newly set or existing) database file name will be announced async via DB_CHOOSER_LOCK
		if (initialDatabaseFileName != null)  // use input as database file name if given
		{
			// With an explicit name the chooser flag is false, so no chooser appears.
			// setDbFileNameToLoad stores the name, sets dbFileNameSet and notifies DB_CHOOSER_LOCK
			// before the worker even starts, so the worker's wait loop exits at once.
			initialStartWithDefaultDbChooser = false;
			setDbFileNameToLoad(initialDatabaseFileName);
		}
		else  // do nothing until permission is granted, wait or show chooser
		{
			// Clearing dbFileNameSet makes the worker wait for a fresh choice instead of reusing
			// one signalled by an earlier init.
			initialStartWithDefaultDbChooser = true;
			dbFileNameSet = false;

			// When the permission is missing, checkBasicPermission has already launched the
			// permission request activity. This call therefore starts no worker and only waits
			// until onRequestPermissionsResult runs a new init() or releases the lock after a
			// denial.
			if (!checkBasicPermission(BackgroundService.getActivity(), true))
			{
				// wait until basic storage permissions are given and initialization finished.
				synchronized (INIT_LOCK)
				{
					while(!initialized)
					{
						try
						{
							INIT_LOCK.wait();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}

				// Returns without starting the worker; the nested init() started from the
				// permission callback does the loading.
				return;
			}

			// Runs prepareDatabases and takeAvailableDatabases on a pool thread, so the chooser
			// dialog appears later while this thread goes on to start the worker.
			showDatabaseChooser();
		}

		// wait for available database file name through the showDatabaseChooser or setDbFileNameToLoad() call from above
		Thread initThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Geometry and image factories get their Android or GPL implementations before any
				// database content that might need them is loaded.
				Line2DFactory.setPrototype(new Line2DGPL.Double());
				PolygonFactory.setPrototype(new AndroidPolygon2D());
				PngImageFactory.setPrototype(new BitmapPng());

				// wait until a database file name has been chosen
				synchronized (DB_CHOOSER_LOCK)
				{
					while (!dbFileNameSet)
					{
						try
						{
							DB_CHOOSER_LOCK.wait();
						}
						catch (InterruptedException e)
						{					
						}
					}
				}

				// db_file_name holds the name without ".h2.db" because setDbFileNameToLoad strips
				// it, so the suffix is added back here. For example, choosing "city.h2.db" stores
				// "city" and opens "<db_install_dir>/city.h2.db".
				Prefs prefs = PrefsRepository.getPrefs("General");
				String dbFileName = prefs.get("db_file_name", "beltavio");
				String dbInstallDir = prefs.get("db_install_dir", "");
				File databaseFile = new File(dbInstallDir, dbFileName + ".h2.db");

				backend = new Backend();
				boolean stopLoading = false;
				// A cancelled start, chosen by the user or written by a failed copy, skips opening
				// entirely and is reported through prepareForAppStartCancel.
				boolean initializationAbortedByUser = dbFileName.equals(CANCEL_DB);
				if(!initializationAbortedByUser)
				{
					backend.init(databaseFile);

					try
					{
						// With a null file this reads the DATABASE_ID of the instance opened by
						// backend.init. If the database has none, a random id is created, saved
						// and committed.
						UUID dbId = getCurrentDbUuid(null);
						// The terms page name is the configured prefix plus the lowercase database
						// UUID plus ".html", looked up in the database asset folder. Only
						// databases shipped with such a page get a terms screen.
						String assetFileName = AndroidTaskProvider.getString(R.string.db_terms_of_use_asset_filename_prefix) + dbId.toString().toLowerCase() + ".html";
						if(AndroidTaskProvider.hasAsset(INTERNAL_DB_ASSET_FOLDER_PATH, assetFileName))
						{
							// stopLoading defers the release: onActivityResult with
							// SHOW_DB_TERMS_SCREEN_REQUEST decides on success or cancel and then
							// calls releaseInitLockAndStart itself.
							stopLoading = true;
							
							assetFileName = INTERNAL_DB_ASSET_FOLDER_PATH + "/" + assetFileName;
							
							Intent termsActivityIntent = new Intent(AndroidTaskProvider.getActivityContext(), AppTermsOfUseActivity.class);
							termsActivityIntent.putExtra("terms_asset_filename_intent_extra_key", assetFileName);
							// The terms screen needs the main activity subclass that accepts a
							// result handler. Any other activity goes to the cancel branch below.
							Activity mainActivity = (Activity) AndroidTaskProvider.getActivityContext();
							// If the current activity is not BELTAVIOPositioningLibraryActivity, no
							// terms screen starts. Startup is then cancelled and the lock released.
							if(mainActivity instanceof BELTAVIOPositioningLibraryActivity)
							{
								((BELTAVIOPositioningLibraryActivity) mainActivity).startActivityForResult(termsActivityIntent,
										                                                                               SHOW_DB_TERMS_SCREEN_REQUEST,
										                                                                               new BELTAVIOBackend());
							}
							else
							{
								prepareForAppStartCancel();
								// Resetting stopLoading lets the release step below run, so the
								// waiting init caller is not left blocked.
								stopLoading = false;
							}
						}
						else
						{
							// Without a terms page, success is simply whether the opened database
							// reports a successful start.
							prepareForAppStartGo();
						}
					}
					catch(Exception e)
					{
						// An exception while reading the id or checking the terms page is taken as
						// a corrupt database file, and that file is deleted.
						Log.e(TAG, "delete corrupt database: " + databaseFile);
						databaseFile.delete();
					}
				}
				else
				{
					prepareForAppStartCancel();
				}
				
				// The terms branch is the only one that skips this; there the activity result
				// releases the lock later.
				if(!stopLoading)
				{
					releaseInitLockAndStart();
				}
			}
		});
		initThread.setName("BELTAVIO Backend Initializer");
		// The worker runs at maximum priority because the thread that called init is blocked on
		// it.
		initThread.setPriority(Thread.MAX_PRIORITY);
		initThread.start();

		// Blocks until releaseInitLockAndStart sets initialized. That call can come from this
		// worker, from the terms screen result or from a permission denial. The loop rechecks the
		// flag after each wakeup.
		synchronized (INIT_LOCK)
		{
			while(!initialized )
			{
				try
				{
					INIT_LOCK.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}	
	}

	/**
	 * Safe to call more than once: if the root logger already has the Android bridge appender,
	 * configuration is skipped. Otherwise every logger is set to INFO, or DEBUG when
	 * detailed_logging is true, and the root logger gets the Android appender plus a file appender
	 * when log_dir is a usable directory.
	 */
	public static void initLog4j()
	{
		try
		{
			boolean hasAndroidLogAppender = false;

			Enumeration<Appender> allAppenders = Logger.getRootLogger().getAllAppenders();
			List<Appender> appenders = Collections.list(allAppenders);
			if (appenders.size() > 0)
			{
				for (Appender appender : appenders)
				{
					if (appender instanceof Log4jToAndroidLogAppender)
					{ 
						hasAndroidLogAppender = true;
					}
				}
			}

			if (hasAndroidLogAppender)
			{
				Log.i(TAG, "log4j already configured");
				return;
			}

			Log.i(TAG, "start configuring log4j");

			Prefs prefs = PrefsRepository.getPrefs("General");
			// detailed_logging in the "General" preferences switches all loggers between INFO and
			// DEBUG.
			boolean isDebugMode = prefs.getBoolean("detailed_logging", false);

			Level log4jLevelInfoOrDebug = Level.INFO;
			if (isDebugMode == true)
			{
				log4jLevelInfoOrDebug = Level.DEBUG;
			}

			// The Android bridge is created with the most verbose Android level, so filtering is
			// left to the log4j logger levels set below.
			Log4jToAndroidLogAppender androidLogAppender = new Log4jToAndroidLogAppender(Log.VERBOSE);

			UniqueFileAppender uniqueFileAppender = null;

			try
			{
				// mkdirs returns true only when it created the folder, so the next log line
				// appears only on the first run with a new log_dir.
				File logFileFolder = prefs.getFile("log_dir", null);
				if ( logFileFolder != null && logFileFolder.mkdirs() )
				{
					Log.i(TAG , "created log directory path: " + logFileFolder);
				}
				if ( (logFileFolder != null && logFileFolder.exists() && logFileFolder.isDirectory()) ) 
				{
					// Pattern fields: elapsed milliseconds, level, thread name, caller class
					// padded to 40 characters, then the message.
					PatternLayout patternLayout = new PatternLayout("%-6r %-5p [%t] %-40C - %m%n");

					uniqueFileAppender = new UniqueFileAppender();
					uniqueFileAppender.setLayout(patternLayout);
					uniqueFileAppender.setParent(logFileFolder.getAbsolutePath());
					uniqueFileAppender.setBasicFileName("beltavio");
					uniqueFileAppender.setFileExtension("log");

					// Options are activated before the threshold is set, and the file appender
					// keeps only events at or above the chosen INFO or DEBUG level.
					uniqueFileAppender.activateOptions();
					uniqueFileAppender.setThreshold(log4jLevelInfoOrDebug);
				}
				else
				{
					// With a missing or invalid log_dir, logging goes to Android only; the root
					// logger below gets just the bridge appender.
					Log.e(TAG, "could not init/configure UniqueFileAppender, log_dir configuration entry not valid: "
							+ logFileFolder);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "could not init/configure UniqueFileAppender", e);
			}

			// Set all loggers to requested level and remove all appenders
			Enumeration<Logger> currentLoggers = LogManager.getCurrentLoggers();
			for (Logger logger : Collections.list(currentLoggers))
			{
				logger.setLevel(log4jLevelInfoOrDebug);
				logger.removeAllAppenders();
			}

			Logger rootLogger = Logger.getRootLogger();
			rootLogger.setLevel(log4jLevelInfoOrDebug);
			rootLogger.removeAllAppenders();
			// The bridge appender is always attached; the file appender only when it was built
			// above.
			rootLogger.addAppender(androidLogAppender);		
			if (uniqueFileAppender != null)
			{
				rootLogger.addAppender(uniqueFileAppender);
			}
			Log.i(TAG, "log4j initialized successfully");
		}
		catch (Exception e)
		{
			// A failure here leaves log4j as far as it got, and init continues regardless.
			Log.e(TAG, "failed to initialize log4j", e);
		}
	}

	/**
	 * Records success only if the opened database reports a successful start. Callers follow this
	 * with releaseInitLockAndStart.
	 */
	private static void prepareForAppStartGo()
	{
		initializedSuccessfully = (CadmsDB.getInstance().isSuccessfullyStarted());
	}
	
	/**
	 * Shows the localized cancel text to the user and marks initialization as failed;
	 * waitForInitializationFinished then returns false.
	 */
	private static void prepareForAppStartCancel()
	{
		String msg = CANCEL_DB;
		Log.i(TAG, msg);
		AndroidTaskProvider.informUserLong(msg);
		initializedSuccessfully = false;
	}
	
	/**
	 * Everything runs under INIT_LOCK, so waiters see initialized and the cleared dbFileNameSet
	 * together. Caching with a null file uses the instance that is already open and leaves it
	 * open. dbFileNameSet is reset so a later init worker waits for a new choice.
	 */
	private static void releaseInitLockAndStart()
	{
		synchronized (INIT_LOCK)
		{
			cacheDbAppMetaData(null);

			initialized = true;
			dbFileNameSet = false;
			INIT_LOCK.notifyAll();
		}
	}

	/**
	 * Runs on a low-priority pool thread. For each database id that has a mapped HTTP source URL,
	 * it schedules an update check unless the checker already holds that id or an update is
	 * already flagged. The log shows scheduled versus total, for example "2/5" when three ids were
	 * skipped.
	 */
	public static void initHttpUpdateChecker()
	{
		AndroidTaskProvider.executeWithUnimportantPoolThread(new Runnable()
		{			
			@Override
			public void run()
			{
				// Each candidate gets the stored Last-Modified value, which the checker can
				// compare with the server's.
				List<UUID> allHttpEntryMappedDbIds = Preferences.DbSubAppMetaData.getAllDbIdsMappedToHttpSourceUrl();
				HttpDbUpdateChecker dbUpdateChecker = AndroidTaskProvider.getHttpUpdateChecker();
				int count = 0;
				for (UUID dbId : allHttpEntryMappedDbIds)
				{
					if(!dbUpdateChecker.containsCandidate(dbId) && !Preferences.DbSubAppMetaData.getMappedHttpUpdateAvailable(dbId, false))
					{
						URL httpSource = Preferences.DbSubAppMetaData.getMappedHttpSourceUrl(dbId);
						String lastModifiedValue = Preferences.DbSubAppMetaData.getMappedHttpLastModifiedField(dbId);
						HttpDbUpdateChecker.UpdateCandidate canditate = new HttpDbUpdateChecker.UpdateCandidate(httpSource, lastModifiedValue, dbId);
						dbUpdateChecker.schedule(canditate, true);
						++count;
					}
				}
				Log.i(TAG, "initialized HttpDbUpdateChecker, scheduled databases with source URL: "
				           + count + "/" + allHttpEntryMappedDbIds.size());
			}
		});
	}

	/**
	 * Removes the filename-keyed entries first, which also resolves the database id when dbId is
	 * null, then removes the id-keyed HTTP, update-available and published-time entries.
	 */
	private static void deleteAllDbAppMetaData(final String dbFileName, UUID dbId)
	{
		dbId = deleteCachedDbAppMetaData(dbFileName, dbId);
		Preferences.DbSubAppMetaData.deleteMappedHttpLastModifiedField(dbId);
		Preferences.DbSubAppMetaData.deleteMappedHttpSourceUrl(dbId);					
		Preferences.DbSubAppMetaData.deleteMappedHttpUpdateAvailable(dbId);
		Preferences.DbSubAppMetaData.deleteMappedPublishedTime(dbId);
	}

	/**
	 * Clears the cached name, icon and the two-way filename/id mapping. A null dbId is replaced by
	 * the id stored for the filename; a non-null dbId that differs from it throws
	 * IllegalArgumentException. If no id is known, only the filename-keyed entries are cleared.
	 * Returns the id that was used, which may be null.
	 */
	private static UUID deleteCachedDbAppMetaData(final String dbFileName, UUID dbId)
	{
		final UUID storedDbId = Preferences.DbSubAppMetaData.getMappedDbId(dbFileName);
		
		if(dbId == null)
		{
			dbId = storedDbId;
		}
		else if(!dbId.equals(storedDbId))
		{
			throw new IllegalArgumentException("database IDs not equal: " + dbId + " != " + storedDbId + " (from " + dbFileName + ")");
		}
		if(dbId != null)
		{
			Preferences.DbSubAppMetaData.deleteMappedDbFilename(dbId);
			Preferences.DbSubAppMetaData.deleteMappedPolicyNumber(dbId);
		}
		Preferences.DbSubAppMetaData.deleteMappedAppName(dbFileName);			
		Preferences.DbSubAppMetaData.deleteMappedDbId(dbFileName);
		AndroidTaskProvider.deleteCachedDbAppIcon(dbFileName);
		
		return dbId;
	}

	/**
	 * With a null file it reads the instance that is already open and leaves it open. With a file,
	 * ensureCorrectDb opens it and the finally block closes it again, but only when this call did
	 * the opening. It stores the id/filename mapping, the app name and a sampled icon in
	 * preferences, and quarantines a file that cannot be opened or has no id.
	 */
	private static void cacheDbAppMetaData(final File databaseFile)
	{
		CadmsDB db = null;
		if(databaseFile != null)
		{
			db = ensureCorrectDb(databaseFile);
		}
		
		try
		{
			boolean isInvalidDatabase = false;
			// No open instance means the file could not be opened, which marks it invalid for
			// quarantine below.
			if (!CadmsDB.isInstanceAvailable())
			{
				Log.e(TAG, "Could not open database: " + databaseFile);
				isInvalidDatabase = true;
			}
			else
			{
				CadmsDB database = CadmsDB.getInstance();
				final String dbFilename = database.getDatabaseFile().getName();
				final UUID dbId  = getCurrentDbUuid(null);
				// A null id means DATABASE_ID could be neither read nor created; the database is
				// marked invalid.
				if(dbId == null)
				{
					Log.e(TAG, "Error: Db " + dbFilename + " has no db uuid and it could not be set. Db corrupt? Too old?");
					logFile.error("Error opening db " + dbFilename + "!");
					isInvalidDatabase = true;
				}
				else
				{
					// The mapping is stored both ways so later code can go from filename to id
					// (menu items) and from id to filename (launcher configuration entries).
					Preferences.DbSubAppMetaData.mapDbIdToDbFilename(dbId, dbFilename);
					Preferences.DbSubAppMetaData.mapDbFilenameToDbId(dbFilename, dbId);

					AppText appName = AppText.getInstance(AppTextFunction.TYPE.APP_NAME); 
					
					// The display name falls back to the filename without its suffix, for example
					// "city.h2.db" gives "city", unless the database holds a non-empty APP_NAME
					// text.
					String appNameString = dbFilename.replace(".h2.db", "");
					if(appName != null && !appName.getText().isEmpty())
					{
						appNameString = appName.getText();
					}
					Preferences.DbSubAppMetaData.mapDbFilenameToAppName(dbFilename, appNameString);

					Bitmap dbIcon = null;
					AppBinary appIcon = AppBinary.getInstance(AppBinaryFunction.TYPE.APP_ICON_512x512); 
					AndroidTaskProvider.isInstalledApplicationDebuggable();
					if(appIcon != null)
					{
						// The database's own 512 icon is preferred; otherwise the generic
						// loaded-database drawable is used. Both are sampled to the cached icon
						// size.
						dbIcon = AndroidTaskProvider.getSampledBitmap(appIcon.getData(), AndroidTaskProvider.APP_DB_ICON_SIZE, AndroidTaskProvider.APP_DB_ICON_SIZE);
						Log.i(TAG, "DbId UUID " + dbId + " for database " + dbFilename + " set with APP_ICON_512x512 from database");
					}
					else
					{
						dbIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.db_icon_loaded, AndroidTaskProvider.APP_DB_ICON_SIZE, AndroidTaskProvider.APP_DB_ICON_SIZE);
						Log.i(TAG, "DbId UUID " + dbId + " for database " + dbFilename + " missing APP_ICON_512x512 in database");
					}
					AndroidTaskProvider.cacheDbAppIcon(dbFilename, dbIcon);
					
					// The local-user flag is only logged here; the local-user listings decide by
					// folder, not by this flag.
					AppText db_localUserCreated = AppText.getInstance(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
					if(db_localUserCreated != null && !db_localUserCreated.getText().isEmpty()  && Boolean.parseBoolean(db_localUserCreated.getText()))
					{
						Log.d(TAG, "FOUND LOCAL USER DB FILE " + dbFilename);
					}
				}
			}

			// Only invalid databases read from a given file are moved to quarantine. With a null
			// file nothing is moved.
			if(isInvalidDatabase && databaseFile != null) 
			{
				List<File> filesToCheck = new ArrayList<File>();
				filesToCheck.add(databaseFile);
				quarantineInvalidExternalDatabases(filesToCheck);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "cacheDbAppMetaData: Database not ready.", e);
		}
		finally
		{
			if(databaseFile != null)
			{
				// db is non-null only when ensureCorrectDb opened the file in this call, so an
				// instance opened by someone else stays open.
				if(db != null)
				{
					db.shutdown();
					CadmsDB.clearInstance();				
				}
			}
		}
	}

	/**
	 * Any instance that is already open is shut down and cleared first, because only one shared
	 * instance exists. Each open passes a fresh random UUID. Returns null if opening throws.
	 */
	public static CadmsDB openDb(File databaseFile)
	{
		CadmsDB database = null;
		try
		{
			if (CadmsDB.isInstanceAvailable())
			{
				// TODO: check if we really need to shut down the database here
				database = CadmsDB.getInstance();
				Log.e(TAG, "This should not happen! Database instance ( " 
						+ database.getDatabaseName() + " already open. Closing this.");
				database.shutdown();
				CadmsDB.clearInstance();
				database = null;
			}
			Log.i(TAG, "Opening database ( " + databaseFile + " ) to retrieve metadata");
			database = CadmsDB.init(databaseFile, UUID.randomUUID());
		}
		catch(Exception e)
		{
			Log.e(TAG, "Error: could not open database ( " + databaseFile + " ) to retrieve metadata");
		}
		return database;
	}

	/**
	 * Writes the id, app name, both icon sizes and the local-user flag into a database, on a
	 * daemon thread that the caller joins, so the call blocks until the work is done. A null
	 * dbFile works on the instance that is already open. Nothing is written unless dbUuid is
	 * non-null or the database is already flagged as a local-user database. The database used is
	 * shut down at the end.
	 */
	public static void setDbAppMetaDataInDb(final File dbFile, final UUID dbUuid, final String dbAppName, final Bitmap dbIcon)
	{
		Thread setDbAppMetaDataInDbThread = new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				CadmsDB database = null;
				if(dbFile != null)
				{
					database = openDb(dbFile);
				}
				try
				{
					CadmsDB dbInstance = CadmsDB.getInstance();
					// If openDb failed, the current instance is adopted so the finally block
					// closes it.
					if(dbFile != null && database == null)
					{
						database = dbInstance; 
					}
					if(dbInstance == null)
					{
						// nothing to do
					}
					else if((database != null && dbInstance.equals(database)) || dbFile == null)
					{
						// The filename comes from the file, or from the instance name with the
						// suffix normalized, so both "city" and "city.h2.db" give "city.h2.db".
						String dbFilename = dbFile != null? dbFile.getName() : (dbInstance.getDatabaseName().replace(".h2.db", "") + ".h2.db");
						
						AppText localUserDbText = AppText.getInstance(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
						boolean isLocalUserDb = localUserDbText != null && !localUserDbText.getText().isEmpty() && Boolean.parseBoolean(localUserDbText.getText());
						// Databases that are not local-user ones can only be edited when a new id
						// is supplied, which is the case when createNewLocalUserDatabase sets the
						// first metadata.
						if(dbUuid != null || isLocalUserDb)
						{
							if(dbUuid != null)
							{
								AppText dbIdText = AppText.getInstance(AppTextFunction.TYPE.DATABASE_ID);
								if(dbIdText == null)
								{
									dbIdText = new AppText(AppTextFunction.TYPE.DATABASE_ID, dbUuid.toString());
								}
								else
								{
									dbIdText.setText(dbUuid.toString());
								}
								
								try
								{
									// The preference mappings are updated only after the
									// DATABASE_ID row saved, so preferences do not point at an id
									// the database lacks.
									dbIdText.save();
									Preferences.DbSubAppMetaData.mapDbIdToDbFilename(dbUuid, dbFilename);
									Preferences.DbSubAppMetaData.mapDbFilenameToDbId(dbFilename, dbUuid);
									Log.i(TAG, "Setting db UUID " + dbUuid + " for database " + dbFilename);
								}
								catch (SQLException e)
								{
									Log.e(TAG, "Error setting db UUID " + dbUuid + " for database " + dbFilename + " successful");
								}	
							}
							
							AppText appName = AppText.getInstance(AppTextFunction.TYPE.APP_NAME); 
							// An APP_NAME row with empty text is replaced by a new row rather than
							// updated.
							if(appName == null || appName.getText().isEmpty())
							{
								appName = new AppText(AppTextFunction.TYPE.APP_NAME, dbAppName);
							}
							else
							{
								appName.setText(dbAppName);
							}
							
							try
							{
								appName.save();
								Preferences.DbSubAppMetaData.mapDbFilenameToAppName(dbFilename, dbAppName);
								Log.i(TAG, "Setting db AppName " + dbAppName + " for database " + dbFilename + " successful");
							}
							catch (SQLException e)
							{
								Log.e(TAG, "Error setting db AppName " + dbAppName + " for database " + dbFilename);
							}
							
							Map<AppBinaryFunction.TYPE, Integer> sizes = new HashMap<AppBinaryFunction.TYPE, Integer>();
							sizes.put(AppBinaryFunction.TYPE.APP_ICON_1024x1024, 1024); 
							sizes.put(AppBinaryFunction.TYPE.APP_ICON_512x512, 512); 
							
							// Height divided by width decides which side is scaled to the target
							// size. For example, a 400x800 icon (ratio 2) at size 512 becomes
							// 256x512, and an 800x400 icon becomes 512x256.
							boolean isHeightLargerThanWidth = dbIcon.getHeight() / ((float) dbIcon.getWidth()) > 1;
							// Both stored icon sizes are rebuilt from the one input bitmap;
							// HashMap iteration gives no fixed order between the 1024 and 512
							// entries.
							for(AppBinaryFunction.TYPE binaryType : sizes.keySet())  
							{
								AppBinary appIcon = AppBinary.getInstance(binaryType); 
								Integer sizeValue = sizes.get(binaryType);
								// An existing icon row is deleted before the new one is saved; a
								// failed delete is logged and the save is still tried.
								if(appIcon != null)
								{
									try
									{
										appIcon.delete();
									}
									catch(Exception e)
									{
										Log.e(TAG, "Error deleting app icon " + sizeValue + " in db " + dbFilename, e);
									}
								}
								// scale the longer side to the icon size and keep the aspect ratio
								Bitmap iconBitmap = Bitmap.createScaledBitmap(dbIcon,
										(int) (sizeValue / (isHeightLargerThanWidth ? (dbIcon.getHeight() / ((float) dbIcon.getWidth())): 1)),
										(int) (sizeValue * (isHeightLargerThanWidth ? 1 : (dbIcon.getHeight() / ((float) dbIcon.getWidth())))),
										false);
								ByteArrayOutputStream outStream = new ByteArrayOutputStream();
								// Compressed as PNG, a lossless format for which the quality value
								// has no effect.
								iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
								byte[] data = outStream.toByteArray();
								
								appIcon = new AppBinary(binaryType, data);
								try
								{
									appIcon.save();
									Log.i(TAG, "Setting app icon " + sizeValue + " in db " + dbFilename + " successful"); 
									// The menu icon cache gets the bitmap whose saved binary
									// equals the APP_ICON_512x512 row read back, so the chooser
									// shows the 512 version.
									if(appIcon.equals(AppBinary.getInstance(AppBinaryFunction.TYPE.APP_ICON_512x512)))
									{
										AndroidTaskProvider.cacheDbAppIcon(dbFilename, iconBitmap);
									}
								}
								catch (Exception e)
								{
									Log.e(TAG, "Error setting app icon " + sizeValue + " in db " + dbFilename, e);
								}
							}
							
							// Writing true marks the database as user-created, whatever the flag
							// held before.
							AppText dbLocalUserCreatedText = AppText.getInstance(AppTextFunction.TYPE.LOCAL_USER_DATABASE);
							String dbLocalUserCreated = Boolean.TRUE.toString();
							if(dbLocalUserCreatedText == null || dbLocalUserCreatedText.getText().isEmpty())
							{
								dbLocalUserCreatedText = new AppText(AppTextFunction.TYPE.LOCAL_USER_DATABASE, dbLocalUserCreated);
							}
							else
							{
								dbLocalUserCreatedText.setText(dbLocalUserCreated);
							}
							
							try
							{
								dbLocalUserCreatedText.save();
								Log.i(TAG, "Setting isLocalUserDb to " + dbLocalUserCreated + " for database " + dbFilename + " successful");
							}
							catch (SQLException e)
							{
								Log.e(TAG, "Error setting isLocalUserDb to " + dbLocalUserCreated + " for database " + dbFilename);
							}
							
							// One commit after all saves makes the id, name, icons and flag
							// durable together.
							dbInstance.commit();
						}
						else
						{
							Log.w(TAG, "Currently opened db " + dbInstance.getDatabaseName() + " is not a local user database and not editable on smarpthone");
						}
					}
					else
					{
						Log.w(TAG, "This should not happen! Currently opened db " + dbInstance.getDatabaseName() + " is not equal to supposedly opened dbFile " + database.getDatabaseName());
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "setDbAppMetaDataInDb: Database not ready.", e);
				}
				finally
				{
					// Closes whichever database this thread opened or adopted and clears the
					// shared instance, so the next open starts clean.
					if(database != null)
					{
						database.shutdown();
						CadmsDB.clearInstance();
					}
				}
			}
		});
		
		// The daemon flag keeps this thread from holding the process open, and join makes the
		// caller wait for the result.
		setDbAppMetaDataInDbThread.setDaemon(true);
		setDbAppMetaDataInDbThread.start();
		
		try
		{
			setDbAppMetaDataInDbThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the DATABASE_ID of the given file, or of the instance already open when the file is
	 * null. A missing or empty id is created from a random UUID, saved and committed, so a
	 * readable database always gets an id. Stored text that is not a UUID makes fromString throw
	 * IllegalArgumentException; the outer catch then logs it and null is returned.
	 */
	public static UUID getCurrentDbUuid(File databaseFile)
	{
		UUID dbId = null;

		CadmsDB database = null;
		if(databaseFile != null)
		{
			database =  ensureCorrectDb(databaseFile);
		}
		try
		{
			if (CadmsDB.isInstanceAvailable())
			{
				CadmsDB dbInstance = CadmsDB.getInstance();
				AppText appText = null;
				try
				{
					appText = AppText.getInstance(AppTextFunction.TYPE.DATABASE_ID);
					if (appText == null || appText.getText().isEmpty())
					{
						appText = new AppText(AppTextFunction.TYPE.DATABASE_ID, UUID.randomUUID().toString());
						appText.save();
						dbInstance.commit();
					}
					dbId = UUID.fromString(appText.getText());
					Log.i(TAG, "Found AppUUID (DATABASE_ID) " + dbId + " for db " + dbInstance.getDatabaseName());
				}
				catch (SQLException e)
				{
					Log.e(TAG, "could not retrieve DATABASE_ID", e);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getCurrentDbUuid: Database not ready.", e);
		}
		finally
		{
			// Closes only what ensureCorrectDb opened for this call; with a null file the open
			// instance is left alone.
			if(databaseFile != null)
			{
				if(database != null)
				{
					database.shutdown();
					CadmsDB.clearInstance();				
				}
			}
		}

		return dbId;
	}

	/**
	 * Makes the shared instance refer to dbFile. Another open database is shut down and cleared
	 * first. Returns the instance only when this call opened it, and null when the right database
	 * was already open or opening failed, which is how callers know whether to close it
	 * afterwards.
	 */
	public static CadmsDB ensureCorrectDb(final File dbFile)
	{
		CadmsDB database = null;
		try
		{
			boolean isCorrectDbOpen = false;
			if (CadmsDB.isInstanceAvailable())
			{
				CadmsDB db = CadmsDB.getInstance();
				File usedDbFile = db.getDatabaseFile();

				if (!dbFile.equals(usedDbFile))
				{
					String msg = "This should not happen! Different database already open. Database to be closed "
							+ usedDbFile + ", database to open " + dbFile;
					Log.e(TAG, msg);
					
					db.shutdown();
					CadmsDB.clearInstance();
				}
				else
				{
					isCorrectDbOpen = true;
				}
			}

			if (!isCorrectDbOpen)
			{
				Log.i(TAG, "Opening database " + dbFile);
				database = CadmsDB.init(dbFile, UUID.randomUUID());
			}

			// Checks after opening that the instance really refers to dbFile; if it does not, that
			// instance is shut down and the caches are cleared.
			if (CadmsDB.isInstanceAvailable())
			{
				File usedFile = CadmsDB.getInstance().getDatabaseFile();
				
				if (!dbFile.equals(usedFile))
				{
					String msg = "This should not happen! " + usedFile + " instead of " + dbFile
							+ " is ready for use. Shutting it down.";
					Log.e(TAG, msg);
					logFile.error(msg);
					CadmsDB.getInstance().shutdown();
					CadmsDB.clearCaches();
				}
				else
				{
					Log.d(TAG, "successfully opened database " + dbFile);				
				}
			}
			else
			{
				Log.e(TAG, "failed to init database " + dbFile);				
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not open database " + dbFile, e);
		}
		return database;
	}

	/**
	 * Called before a batch of database work, so the numbers in the progress messages start again
	 * from 1.
	 */
	public static void copyProgressDialogResetCounter()
	{
		copyCounter = 0;
	}
    
	/**
	 * Dialogs may only be touched on the UI thread, so the dismissal is posted there and may run
	 * after this method returns.
	 */
	private static void copyProgressDialogDismiss()
	{
		AndroidTaskProvider.runOnUiThread(new Runnable()
			{	
				@Override
				public void run()
				{
					if (copyProgress != null && copyProgress.isShowing())
					{
						copyProgress.dismiss();
					}				
				}
			});
	}

	/**
	 * Posted to the UI thread: any visible dialog is dismissed, copyCounter is raised when
	 * progressAddImages is true, and a new non-cancelable indeterminate dialog shows the count.
	 */
	private static void copyProgressDialogShow(final boolean progressAddImages)
	{
		AndroidTaskProvider.runOnUiThread(new Runnable()
		{		
			@Override
			public void run()
			{
				if (copyProgress != null && copyProgress.isShowing())
				{
					try
					{
						copyProgress.dismiss();
					}
					catch(Exception e)
					{
					}
				}
				if(progressAddImages)
				{
					++copyCounter;
				}
				copyProgress = new ProgressDialog(AndroidTaskProvider.getActivityContext());
				copyProgress.setIndeterminate(true);
				copyProgress.setCancelable(false);
				copyProgress.setIcon(AndroidTaskProvider.getAppIconDrawable(AndroidTaskProvider.installedAppPackageName()));	
				copyProgress.setTitle(AndroidTaskProvider.getString(R.string.starting_shortly));
				copyProgress.setMessage(AndroidTaskProvider.getString(R.string.initializing_data) + " " + copyCounter);
				copyProgress.show();
	
			}
		});
	}

	/**
	 * Does nothing unless init started without a name. Otherwise it prepares all database sources
	 * and offers them on a pool thread, so callers on the UI thread are not blocked.
	 */
	private static void showDatabaseChooser()
	{
		if (initialStartWithDefaultDbChooser)
		{
			AndroidTaskProvider.executeWithPoolThread(new Runnable()
			{
				@Override
				public void run()
				{					
					prepareDatabases();	
					takeAvailableDatabases();
				}
			});
		}
	}

	/**
	 * Fills "General" from the backend configuration, then the frontend configuration, so frontend
	 * values win for keys in both. "Additional" comes from the override configuration, and at that
	 * point "General" also gets the internal path, the external paths when external storage is
	 * available, and the app data folder name. forceUpdate reloads both sets even when they exist.
	 */
	public static void initAppProperties(boolean forceUpdate)
	{
		if (forceUpdate == true || PrefsRepository.getPrefs("General") == null)
		{
			Properties props = AndroidConfigReader.getProperties(R.raw.backend_configuration);
			
			Properties fronendProps = AndroidConfigReader.getProperties(R.raw.frontend_configuration);
			props.putAll(fronendProps);
			
			PrefsRepository.putPrefs("General", new Prefs(props));			
		}

		if (forceUpdate == true || PrefsRepository.getPrefs("Additional") == null)
		{
			Properties overrideProperties = AndroidConfigReader.getProperties(R.raw.override_configuration);

			PrefsRepository.putPrefs("Additional", new Prefs(overrideProperties));
			
			Prefs prefs = PrefsRepository.getPrefs("General");

			Context currentContext = AndroidTaskProvider.getActivityContext();
			prefs.put("app_content_path_internal", currentContext.getFilesDir().getAbsolutePath());
			if (AndroidTaskProvider.isExternalStorageAvailable() == true)
			{
				File appContentPathExternal = currentContext.getExternalFilesDir(null);
				// The app's external files folder is stored both as the app content path and as
				// the user data path.
				prefs.put("app_content_path_external", appContentPathExternal.getAbsolutePath());
				prefs.put("user_data_path_external", appContentPathExternal.getAbsolutePath());
			}

			String systemInstallName = AndroidTaskProvider.getAppDataFolderName();
			PrefsRepository.getPrefs("General").put("system_install_name", systemInstallName);
		}		
	}

	/**
	 * Copies one database entry from the main expansion zip into the internal database folder,
	 * deleting other internal files whose names are not entries in the zip. Whatever happens, the
	 * finally block signals the init worker: with the copied file name on success, otherwise with
	 * CANCEL_DB.
	 */
	private static boolean useZipExpansionFileDatabase(String databaseFileName)
	{
		boolean copySuccessfull = false;
		
		File databaseFile = null;
		try
		{
			// Normalizes the name to end with exactly one suffix: "city" and "city.h2.db" both
			// become "city.h2.db".
			databaseFileName = databaseFileName.replace(".h2.db", "") + ".h2.db"; // just to make sure its a .h2.db file
			AndroidTaskProvider.XAPKFile mainExpansionFile = AndroidTaskProvider.getAppMainExpansionFileDetails();
	
			ZipResourceFile expansionZipFile = null;
			ZipResourceFile.ZipEntryRO[] zipEntries = null;
			try
			{
				expansionZipFile = APKExpansionSupport.getAPKExpansionZipFile(AndroidTaskProvider.getActivityContext(),
						                                                           mainExpansionFile.fileVersion, -1);
				if (expansionZipFile != null)
				{
					zipEntries = expansionZipFile.getAllEntries();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			List<String> expansionContentFiles = new ArrayList<String>();
			InputStream dbContentInputStream = null;
			long uncompressedFileLength = -1;
			
			if (zipEntries != null)
			{
				for(int i = 0; i < zipEntries.length; ++i)
				{
					ZipResourceFile.ZipEntryRO entry = zipEntries[i]; 
					String entryFileName = entry.mFileName;
					expansionContentFiles.add(entryFileName);
					
					// Only the first entry with the wanted name is opened; later duplicates are
					// just logged.
					if(entryFileName.equals(databaseFileName))
					{
						if(dbContentInputStream == null)
						{
							Log.d(TAG, "found database file in expansion zip file: " + entryFileName);
							uncompressedFileLength = entry.mUncompressedLength;
							dbContentInputStream = expansionZipFile.getInputStream(entryFileName);						
						}
						else
						{
							Log.w(TAG, "database file in expansion zip file is NOT unique: " + entryFileName);							
						}
					}
				}			
			}

			if(dbContentInputStream != null)
			{
				// delete unnecessary and unwanted internal folder content 
				File databaseSaveFolder = AndroidTaskProvider.getInternalDbSaveFolder();

				// delete not correct database files if existing
				databaseFile = new File(databaseSaveFolder.getAbsolutePath(), databaseFileName);
				
				// Internal files are kept if they are the target database or have the same name as
				// a zip entry; everything else in the folder is deleted.
				for(File child : databaseSaveFolder.listFiles())
				{
					if(!child.equals(databaseFile))
					{
						if(!expansionContentFiles.contains(child.getName()))
						{
							Log.i(TAG, "Deleting app internal file " + child.getName());
							child.delete();
						}
					}
				}
	
				// delete existing outdated database file
				if(databaseFile.exists())
				{
					databaseFile.delete();
				}
	
				String msg = "Copying expansion zip file dataabase " + databaseFileName + " to app internal space db " + databaseFile.getAbsolutePath(); 
				Log.i(TAG, msg);
	
				// The uncompressed entry length drives the free-space check in copyData.
				copySuccessfull = copyData(dbContentInputStream, uncompressedFileLength, databaseFile);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not use Db from apk internal memory", e);
			// delete failed copy and any partially copied files 
			if(databaseFile != null)
			{
				databaseFile.delete();
			}
		}
		finally
		{
			// A successful copy stores the install folder and the file name for the worker; a
			// failed one deletes any partial file and signals a cancelled start.
			if(copySuccessfull && databaseFile.exists())
			{
				File databaseFolder = databaseFile.getParentFile();
				PrefsRepository.getPrefs("General").put("db_install_dir", databaseFolder.getAbsolutePath());
				setDbFileNameToLoad(databaseFile.getName());
			}
			else
			{
				if(databaseFile != null)
				{
					databaseFile.delete();
				}
				setDbFileNameToLoad(CANCEL_DB);
			}
		}
		return copySuccessfull;
	}

	/**
	 * Makes one bundled asset database available internally. The file is copied only if it does
	 * not exist yet, and internal files that are neither the target nor another asset database are
	 * deleted. Success is decided in finally by whether the target file exists, and the worker is
	 * signalled either with that name or with CANCEL_DB.
	 */
	private static boolean useApkAssetDatabase(String databaseFileName)
	{
		File databaseFile = null;
		
		boolean databaseReady = false;
		try
		{
			databaseFileName = databaseFileName.replace(".h2.db", "") + ".h2.db"; // just to make sure its a .h2.db file
			
			// openFd throws for a missing asset; databaseFile then stays null and the finally
			// block signals a cancelled start.
			AssetFileDescriptor databaseAssetFile = AndroidTaskProvider.getActivityContext().getAssets().openFd(INTERNAL_DB_ASSET_FOLDER_PATH + File.separator + databaseFileName);
			if(databaseAssetFile != null)
			{
				File databaseSaveFolder = AndroidTaskProvider.getInternalDbSaveFolder();

				databaseFile = new File(databaseSaveFolder.getAbsolutePath(), databaseFileName);
				List<String> availableAssetDatabaseFileNames = getAvailableApkAssetFileDbFilenames();

				// delete unnecessary and unwanted internal folder content 
				for(File child : databaseSaveFolder.listFiles())
				{
					if(!child.equals(databaseFile))
					{
						if(!availableAssetDatabaseFileNames.contains(child.getName()))
						{
							Log.i(TAG, "Deleting app internal file " + child.getName());
							child.delete();
						}
					}
				}
	
				if (databaseFile.exists() == false)
				{	
					String msg = "Copy (before use) apk internal asset db " + databaseFileName + " to app internal space db " + databaseFile.getAbsolutePath() + " (useApkAssetDatabase)"; 
					Log.i(TAG, msg);
					// The copy result is not checked here; copyData deletes the output when it
					// fails, and the existence check in finally decides.
					copyData(databaseAssetFile, databaseFile);
				}
				else
				{
					Log.i(TAG, "Using existing app internal space db " + databaseFile.getAbsolutePath());
				}	
			}

		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not use Db from apk internal memory", e);
			// delete failed copy and any partially copied files 
			if(databaseFile != null)
			{
				databaseFile.delete();
			}
		}
		finally
		{
			if(databaseFile != null && databaseFile.exists())
			{
				File databaseFolder = databaseFile.getParentFile();
				PrefsRepository.getPrefs("General").put("db_install_dir", databaseFolder.getAbsolutePath());
				setDbFileNameToLoad(databaseFile.getName());
				databaseReady = true;
			}
			else
			{
				if(databaseFile != null)
				{
					databaseFile.delete();
				}
				setDbFileNameToLoad(CANCEL_DB);
			}
		}
		return databaseReady;
	}

	/**
	 * Internal sources are handled first, because that step quarantines external copies of
	 * internal databases before the external and local-user metadata is cached.
	 */
	public static void prepareDatabases()
	{
		Log.d(TAG, "enter prepareDatabases(), is main thread=" + (Looper.myLooper() == Looper.getMainLooper()));

		copyProgressDialogResetCounter();
		prepareInternalDatabases();
		prepareExternalDatabases();
		prepareLocalUserDatabases();
		Log.d(TAG, "leave prepareDatabases()");
	}

	/**
	 * Copies bundled assets, extracts the expansion zip, deletes stale internal files, moves
	 * external or local-user files whose menu items equal an internal one to quarantine, and
	 * finally caches metadata for the remaining internal databases.
	 */
	private static void prepareInternalDatabases()
	{
		copyApkInternalDatabases();
		
		copyZipExpansionFileDatabases();

		deleteUnnecessaryInternalDatabases();

		List<FileMenuItem> internalDatabasesMenuItems = getLaunchableInternalDatabasesMenuItems();
		List<FileMenuItem> externalDatabasesMenuItems = getLaunchableExternalDatabasesMenuItems();
		// Local-user items join the external list, so they are also checked against the internal
		// databases.
		externalDatabasesMenuItems.addAll(getLaunchableLocalUserDatabasesMenuItems());

		List<File> invalidExternalDatabaseFilesToQuarantine = new ArrayList<File>();
		
		for (int i = 0; i < externalDatabasesMenuItems.size(); ++i)
		{
			FileMenuItem menuItem = externalDatabasesMenuItems.get(i);
			if(internalDatabasesMenuItems.contains(menuItem))
			{
				Log.d(TAG, "Found external db " + menuItem.getFile().getName() + " which is also present as internal db");
				invalidExternalDatabaseFilesToQuarantine.add(menuItem.getFile());
			}
		}
		
		if(invalidExternalDatabaseFilesToQuarantine.size() > 0)
		{
			quarantineInvalidExternalDatabases(invalidExternalDatabaseFilesToQuarantine);
		}

		List<File> internalDatabaseFiles = getLaunchableInternalDatabaseFiles();
		prepareDatabasesAppMetaData(internalDatabaseFiles);

	}

	private static void prepareExternalDatabases()
	{
		List<File> externalDatabaseFiles = getLaunchableExternalDatabaseFiles();
		prepareDatabasesAppMetaData(externalDatabaseFiles);
	}
	
	private static void prepareLocalUserDatabases()
	{
		List<File> localUserDatabaseFiles = getLaunchableLocalUserDatabaseFiles();
		prepareDatabasesAppMetaData(localUserDatabaseFiles);
	}
	
	/**
	 * Opens a database only when its app name or its cached icon file is missing, so files already
	 * seen are not opened again. Each file that is opened shows a numbered progress dialog while
	 * its metadata is cached.
	 */
	public static void prepareDatabasesAppMetaData(List<File> databaseFiles)
	{
		for(File databaseFile  : databaseFiles)
		{
			String dbFileName = databaseFile.getName();

			if(!(Preferences.DbSubAppMetaData.getMappedAppName(dbFileName) != null && AndroidTaskProvider.getCachedDbAppIconFile(dbFileName) != null))
			{
				Log.d(TAG, "cache subapp meta data for " + dbFileName);
				
				copyProgressDialogShow(true);
				
				cacheDbAppMetaData(databaseFile);
				
				copyProgressDialogDismiss();
			}
			else
			{
				Log.d(TAG, "subapp meta data already exists for " + dbFileName);				
			}
		}		
	}

	/**
	 * Reads the launcher XML with the configuration's type matcher and format. Any parse or I/O
	 * failure gives null, which callers treat as no configuration.
	 */
	private static LaunchConfiguration.LauncherScreen getSubAppConfiguration(File launchConfiguratinFile)
	{
		LaunchConfiguration.LauncherScreen subAppConfiguration = null;
		Serializer serializer = new Persister(LaunchConfiguration.configTypeMatcher,
				                                     LaunchConfiguration.xmlFormat);
		try
		{
			subAppConfiguration = serializer.read(LaunchConfiguration.LauncherScreen.class, launchConfiguratinFile);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return subAppConfiguration;
	}

	private static void saveSubAppConfiguration(LaunchConfiguration.LauncherScreen subAppConfig, File launchConfigurationFile)
	{
		Serializer serializer = new Persister(LaunchConfiguration.configTypeMatcher,
				                                     LaunchConfiguration.xmlFormat);
		try
		{
			// Any existing file is deleted and recreated, so the configuration is written into an
			// empty file.
			if(launchConfigurationFile.exists())
			{
				launchConfigurationFile.delete();
			}
			launchConfigurationFile.createNewFile();
			serializer.write(subAppConfig, launchConfigurationFile);
		}
		catch (Exception e) 
		{ 
			e.printStackTrace(); 
		}
	}

	private static LaunchConfiguration.LauncherScreen prepareCurrentPredefinedSubAppMetaData()
	{
		File launchConfigXmlFile = LaunchConfiguration.getCurrentPredefinedSubAppConfigurationXmlFile();
		
		currentPredefinedSubAppConfig = getSubAppConfiguration(launchConfigXmlFile);
		return currentPredefinedSubAppConfig;
	}

	/**
	 * Copies every bundled asset database that is missing or empty in the internal folder and
	 * stops after the first exception. Freshly copied files get their cached metadata removed, so
	 * prepareDatabasesAppMetaData reads them again. The result is false only when an exception
	 * happened; a copy that returns false is only logged.
	 */
	private static boolean copyApkInternalDatabases()
	{
		boolean copySuccessfull = true;

		List<String> availableAssetDatabaseFileNames = getAvailableApkAssetFileDbFilenames();
		if(availableAssetDatabaseFileNames.size() > 0)
		{
			for(String availableAssetDatabaseFileName : availableAssetDatabaseFileNames)
			{
				if(!copySuccessfull)
				{
					break;
				}
				
				File databaseFile = null;
				try
				{
					long copyStartTime = System.currentTimeMillis();
					AssetFileDescriptor dbAssetFileDescriptor = AndroidTaskProvider.getActivityContext().getAssets().openFd(INTERNAL_DB_ASSET_FOLDER_PATH + File.separator + availableAssetDatabaseFileName);
					if(dbAssetFileDescriptor != null)
					{
						databaseFile = AndroidTaskProvider.getInternalDbFile(availableAssetDatabaseFileName);
						
						// An existing non-empty file is trusted and not copied again, so an
						// updated asset with the same name is not recopied here.
						if(databaseFile.exists() && databaseFile.length() > 0)
						{
							Log.i(TAG, "Using existing app internal space db " + databaseFile.getAbsolutePath());							
						}
						else
						{
							String msg = "Copying apk internal asset db " + availableAssetDatabaseFileName + " to app internal space db " + databaseFile.getAbsolutePath() + " (copyApkInternalDatabases)"; 
							Log.i(TAG, msg);	
							boolean success = copyData(dbAssetFileDescriptor, databaseFile);
							
							Log.i(TAG, "copy completed successful=" + success + " in " + (System.currentTimeMillis() - copyStartTime) + "ms");
							deleteCachedDbAppMetaData(databaseFile.getName(), null);
						}
						dbAssetFileDescriptor.close();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "Could not use Db from apk internal memory", e);
					// delete failed copy and any partially copied files 
					if(databaseFile != null)
					{
						databaseFile.delete();
					}
					copySuccessfull = false;
				}
			}
		}
		return copySuccessfull;
	}
	

	/**
	 * Reads db_external_dir and writes "dbExternalDefault" back when it is missing. If a plain
	 * file holds the folder name, the file is renamed with a fixed suffix so the path can become a
	 * folder. With createFolderIfNecessary the folder is created; a failure is only logged, and
	 * the File is returned either way.
	 */
	public static File getExternalDbFolder(boolean createFolderIfNecessary)
	{
		// get external folder name
		Prefs prefs = PrefsRepository.getPrefs("General");
		String pathToExternalDbFolder = prefs.get("db_external_dir", null);

		if(pathToExternalDbFolder == null)
		{
			Log.w(TAG, "no config entry for db_external_dir found. Set to 'dbExternalDefault'");				
			pathToExternalDbFolder = "dbExternalDefault";
			prefs.put("db_external_dir", "dbExternalDefault");
		}

		
		File externalFolder = new File(pathToExternalDbFolder);
		if(externalFolder.exists() && !externalFolder.isDirectory())
		{
			// rename name occupying file so that external database folder is accessible
			String alternativeDirName = externalFolder.getName() + "_renamed_from_reserved_beltavio_name";
			if(!externalFolder.renameTo(new File(externalFolder.getParent(), alternativeDirName)))
			{
				Log.e(TAG, "could not rename non-beltavio external folder to alternative name: " + alternativeDirName);
			}
			externalFolder = new File(pathToExternalDbFolder);
		}

		if(createFolderIfNecessary)
		{
			if(!externalFolder.exists() || !externalFolder.isDirectory())
			{
				if(!externalFolder.mkdirs())
				{
					Log.e(TAG, "could not create external directory: " + externalFolder
							+ " exists=" + externalFolder.exists() + " isDirectory=" + externalFolder.isDirectory());
				}
			}
		}

		return externalFolder;
	}

	/**
	 * Synchronized on the class, so concurrent callers do not interleave. Each existing file is
	 * copied into the quarantine subfolder as its name plus "_quarantined-" plus a timestamp. The
	 * cached name and icon are dropped either way, but the original is deleted only if the copy
	 * succeeded.
	 */
	public synchronized static void quarantineInvalidExternalDatabases(List<File> invalidDatabaseFiles)
	{
		if(invalidDatabaseFiles != null && invalidDatabaseFiles.size() > 0)
		{
			File externalFolder = getExternalDbFolder(true);
			
			File quarantineFolder = new File(externalFolder, QUARANTINE_DB_SUBFOLDER_NAME);
			if(!quarantineFolder.exists())
			{
				quarantineFolder.mkdirs();
			}
			for(File invalidDatabasFile : invalidDatabaseFiles)
			{
				if(invalidDatabasFile.exists())
				{
					try
					{		
						String dbFileName = invalidDatabasFile.getName();
						String quarantinedDbFileName = dbFileName + "_quarantined-" + AndroidTaskProvider.getTimeStamp();
						File quarantinedDbFile = new File(quarantineFolder, quarantinedDbFileName);
						if(quarantinedDbFile.exists())
						{
							quarantinedDbFile.delete();
						}
						quarantinedDbFile.createNewFile();
						Log.w(TAG, "Quarantining db " + invalidDatabasFile.getAbsolutePath());
						boolean success = copyData(invalidDatabasFile, quarantinedDbFile);
						Preferences.DbSubAppMetaData.deleteMappedAppName(dbFileName);
						AndroidTaskProvider.deleteCachedDbAppIcon(dbFileName);
						if(success)
						{
							invalidDatabasFile.delete();
						}
					}
					catch (IOException e)
					{
						Log.e(TAG, "could not move file to quarantine folder or delete its cached information: " + invalidDatabasFile, e);
					}
				}
			}
		}
	}
	
	/**
	 * Lock files are always deleted. A ".h2.db" file that is not a bundled asset is kept only if
	 * its name contains an expansion zip's file name, because extracted entries are stored as zip
	 * name plus entry name. For example, with zip "main.3.app.obb", "main.3.app.obbcity.h2.db"
	 * stays and its lock file goes. Other files are left alone.
	 */
	private static void deleteUnnecessaryInternalDatabases()
	{
		File internalDbFolder = AndroidTaskProvider.getInternalDbSaveFolder();
		if (internalDbFolder.exists() == true)
		{
			List<String> availableBinaryAssets = getAvailableApkAssetFileDbFilenames();
			List<File> apkExpansionZipFiles = AndroidTaskProvider.createNeededApkExpansionFiles();
			
			for (File file : internalDbFolder.listFiles())
			{
				String fileName = file.getName();
				boolean isLockDbFile = fileName.endsWith(DB_LOCK_FILE_NAME_SUFFIX);
				boolean isDbFile = fileName.endsWith(".h2.db");
				
				if(isLockDbFile || (isDbFile && !availableBinaryAssets.contains(fileName)))			        	
				{
					boolean required = false;
					for(File apkExpansionZipFile : apkExpansionZipFiles)
					{
						if(fileName.contains(apkExpansionZipFile.getName()))
						{
							required = !isLockDbFile; // lock files are deleted even for expansion file databases
							break;
						}
					}

					if(!required)
					{
						Log.i(TAG, "Deleting unnecessary app internal file " + fileName);
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Built once from the asset listing and then reused for the lifetime of the class.
	 */
	private static synchronized List<String> getAvailableApkAssetFileDbFilenames()
	{
		if(availableAssetDbFolderDbFilenames == null)
		{
			availableAssetDbFolderDbFilenames = new ArrayList<String>();
			for(String relativePath : AndroidTaskProvider.getAssetsPaths(INTERNAL_DB_ASSET_FOLDER_PATH))
			{
				// The suffix test ignores case, but the original spelling is stored, because
				// openFd and the name comparisons need it.
				String potentialDatabaseFileNam = relativePath.toLowerCase();
				if(potentialDatabaseFileNam.endsWith(".h2.db"))
				{
					availableAssetDbFolderDbFilenames.add(relativePath);
				}
			}
		}
		return availableAssetDbFolderDbFilenames;
	}

	/**
	 * Returns null when the main expansion file cannot be opened; the error is logged.
	 */
	private static ZipResourceFile getMainExpansionFileZip()
	{
		ZipResourceFile expansionFileResource = null;
		AndroidTaskProvider.XAPKFile mainExpansionFile = AndroidTaskProvider.getAppMainExpansionFileDetails();
		try
		{
			expansionFileResource = APKExpansionSupport.getAPKExpansionZipFile(AndroidTaskProvider.getActivityContext(),
					                                                                 mainExpansionFile.fileVersion, -1);

		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not get main expansion file", e);
		}

		return expansionFileResource;
	}

	/**
	 * Always returns a list, empty when there is no zip or no entries. A list from Arrays.asList
	 * has a fixed size.
	 */
	private static List<ZipResourceFile.ZipEntryRO> getZipEntryResourceFiles(ZipResourceFile expansionFileResource)
	{
		List<ZipResourceFile.ZipEntryRO> zipEntryResources = new ArrayList<ZipResourceFile.ZipEntryRO>();
		if (expansionFileResource != null)
		{
			ZipResourceFile.ZipEntryRO[] zipEntries = expansionFileResource.getAllEntries();
			if (zipEntries != null)
			{
				zipEntryResources = Arrays.asList(zipEntries);
			}
		}

		return zipEntryResources;
	}
	
	/**
	 * Works only on the first needed expansion file, and does nothing if it was already copied.
	 * Each top-level entry is extracted to the internal folder as zip name plus entry name, and
	 * its cached metadata is cleared. The first IOException deletes the partial file and stops the
	 * loop. Only after a full success is the external zip deleted, and only below API 30.
	 */
	private static boolean copyZipExpansionFileDatabases()
	{
		List<File> expansionZipFiles = AndroidTaskProvider.createNeededApkExpansionFiles();
		boolean callSucessful = true;
		if(expansionZipFiles.isEmpty())
		{
			// nothing to do
		}
		else
		{
			File apkFile = expansionZipFiles.get(0);
			if(AndroidTaskProvider.wasExpansionFileCopiedToInternalAlready(AndroidTaskProvider.getActivityContext(), apkFile.getName()))
			{
				// nothing to do, return as successful
			}
			else
			{
				ZipResourceFile expansionFileResource = getMainExpansionFileZip();
				List<ZipResourceFile.ZipEntryRO> zipEntryResources = getZipEntryResourceFiles(expansionFileResource);
				if(expansionFileResource != null)
				{
					for (int i=0; callSucessful && i < zipEntryResources.size(); i++)
					{
						ZipResourceFile.ZipEntryRO zipEntryRO = zipEntryResources.get(i);
						String fileName = zipEntryRO.mFileName;
						// Internal names are prefixed with the zip file name, so
						// deleteUnnecessaryInternalDatabases and getOpenDbAppFileMenuItem can
						// recognise them by that prefix.
						File internalDbFile = AndroidTaskProvider.getInternalDbFile(apkFile.getName() + fileName);
						try
						{
							// check ignores files in subfolders.
							if (fileName.contains(File.separator) == false)
							{
								InputStream expansionFileContentStream = expansionFileResource.getInputStream(fileName);
								if (expansionFileContentStream != null)
								{
									Log.d(TAG, "start extracting expansion file contained file " + fileName + " to app internal space " + internalDbFile.getAbsolutePath());
									boolean success = copyData(expansionFileContentStream, zipEntryRO.mUncompressedLength, internalDbFile);
									if(success)
									{
										Log.i(TAG, "extracted expansion file content successfully to " + internalDbFile);
									}
									else
									{
										Log.w(TAG, "failed to extract expansion file content to " + internalDbFile);										
									}
									// Cached metadata is cleared even after a failed copy, so a
									// stale name or icon is never shown for the file.
									deleteCachedDbAppMetaData(internalDbFile.getName(), null);
								}
								else
								{
									Log.e(TAG, "could not open zip-inputstream for filename=" + fileName
											+ " to copy expansion file content to internal space: " + internalDbFile.getAbsolutePath());
								}
							}
						}
						catch (IOException e)
						{
							Log.e(TAG, "Extraction failed: file " + fileName + " from expansion file " + apkFile.getName(), e);
							callSucessful = false;
							if(internalDbFile != null && internalDbFile.exists())
							{
								if(!internalDbFile.delete())
								{
									Log.w(TAG, "could not delete partially copied internal expansion file: " + internalDbFile);
								}
							}
						}
					}
					
					if(callSucessful)
					{
						if (Build.VERSION.SDK_INT >= 30)
						{
							// the external main expansion file is kept
						}
						else
						{
							Log.i(TAG, "Deleting external main expansion file " + apkFile);
							if(apkFile.delete())
							{							
								Log.i(TAG, "deleted main expansion file: " + apkFile);
							}
							else
							{
								Log.e(TAG, "failed to delete main expansion file, canWrite=" + apkFile.canWrite() + " " + apkFile);
							}
						}
					}
				}
				else
				{
					Log.d(TAG, "no expansion file to be extracted and copied.");						
				}
			}
		}
		
		return callSucessful;
	}

	/**
	 * Finds the external menu item whose label equals the app's display name. If metadata maps the
	 * given filename to an app name, that name is compared; otherwise the raw argument is. For
	 * example, "manual.h2.db" mapped to "Manual" matches the item labelled "Manual". Returns null
	 * for a null or empty name, or when nothing matches.
	 */
	public static FileMenuItem getAlreadyDownloadedAppDbMenuItem(String predefinedAppFileName, List<FileMenuItem> externalDatabasesMenuItems)
	{
		FileMenuItem downloadedPredefinedAppMenuItem = null;
		if(predefinedAppFileName != null && !predefinedAppFileName.isEmpty())
		{		
			String predefinedAppMappedAppName = Preferences.DbSubAppMetaData.getMappedAppName(predefinedAppFileName);
			if(predefinedAppMappedAppName != null && !predefinedAppMappedAppName.isEmpty())
			{
				predefinedAppFileName = predefinedAppMappedAppName;
			}
			
			for(FileMenuItem databaseAppMenuItem : externalDatabasesMenuItems)
			{
				String menuItemAppName = databaseAppMenuItem.getLabel();
				if(menuItemAppName.equals(predefinedAppFileName))
				{
					downloadedPredefinedAppMenuItem = databaseAppMenuItem;
					break;
				}				
			}
		}
		return downloadedPredefinedAppMenuItem;
	}

	/**
	 * For each automatic or suggested download file, the expected label is the mapped app name, or
	 * else the filename without suffix; the first external item with that label is added. Files
	 * not downloaded yet add nothing.
	 */
	public static List<MenuItem> getAlreadyDownloadedPredefinedAppMenuItems()
	{
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		List<String> predefinedAutomaticDownloadAppFileNames = getPredefinedAutomaticDownloadAppFileNames();
		predefinedAutomaticDownloadAppFileNames.addAll(getPredefinedSuggestedDownloadAppFileNames());
		
		List<FileMenuItem> externalDatabasesMenuItems = getLaunchableExternalDatabasesMenuItems();

		for(String predefinedAppFileName : predefinedAutomaticDownloadAppFileNames)
		{
			String predefinedAppMappedAppName = Preferences.DbSubAppMetaData.getMappedAppName(predefinedAppFileName.replace(".h2.db", "") + ".h2.db");
			if(predefinedAppMappedAppName == null || predefinedAppMappedAppName.isEmpty())
			{
				predefinedAppMappedAppName = predefinedAppFileName.replace(".h2.db", "");
			}

			for(MenuItem menuItem : externalDatabasesMenuItems)
			{
				String menuItemAppName = menuItem.getLabel();
				if(menuItemAppName.equals(predefinedAppMappedAppName))
				{
					menuItems.add(menuItem);
					break;
				}				
			}
		}
		return menuItems;
	}

	/**
	 * Before offering anything, the last used name and db_file_name are set to CANCEL_DB, so
	 * dismissing the chooser without a choice cancels the start. A single item with
	 * allow_internal_db_only_app set is launched at once; one or more items show the dialog; with
	 * none, the worker is signalled straight away and cancels.
	 */
	public static void takeAvailableDatabases()
	{
		if(initialStartWithDefaultDbChooser)
		{
			final List<MenuItem> launchableItems = getLaunchableItems();
			
			int numberOfMenItems = launchableItems.size();
			
			String defaultDbName = CANCEL_DB;
			AndroidTaskProvider.getPreferences().setString(Preferences.Keys.LAST_USED_DATABASE_NAME, defaultDbName);    
			PrefsRepository.getPrefs("General").put("db_file_name", defaultDbName);

			boolean startRightAway = false;
			boolean forceStartIfOnlyOneDatabase = PrefsRepository.getPrefs("General").getBoolean("allow_internal_db_only_app", false);
			// An immediate start needs both the configuration switch and exactly one launchable
			// item; one item without the switch still shows the chooser.
			startRightAway = forceStartIfOnlyOneDatabase && numberOfMenItems == 1;
			
			if(startRightAway)
			{
				// just start the app
				launchableItems.get(0).doPrimaryAction();
			}
			else if(numberOfMenItems >= 1)
			{
				final List<MenuItem> dbItems = new ArrayList<MenuItem>(launchableItems);
				final Preferences prefs = AndroidTaskProvider.getPreferences();
				AndroidTaskProvider.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						TextIconMenuChooserArrayAdapter arrayAdapter = new TextIconMenuChooserArrayAdapter(
								AndroidTaskProvider.getActivityContext(), R.layout.text_icon_menu_row, dbItems);
						AlertDialog.Builder menuBuilder = AndroidTaskProvider.getAlertBuilder(AndroidTaskProvider.getActivityContext());
						menuBuilder.setTitle(R.string.choose_db);
						menuBuilder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int position)
							{
								// position indexes launchableItems directly; dbItems is a copy in
								// the same order, so the adapter rows and this list stay aligned.
								MenuItem menuItem = launchableItems.get(position);
								// Choosing the scanner writes DB_NOT_CHOSEN_YET, so the dismiss
								// listener's setDbFileNameToLoad leaves the worker waiting while
								// the scan and download run.
								if(menuItem.equals(BELTAVIOBackend.getScanQRDownloadButton()))
								{
									prefs.setString(Preferences.Keys.LAST_USED_DATABASE_NAME, BELTAVIOBackend.DB_NOT_CHOSEN_YET);											
								}
								menuItem.doPrimaryAction();
								dialog.dismiss();
							}
						});

						// A chooser that is still showing is dismissed first, which also fires its
						// dismiss listener before the new dialog replaces it.
						if(BELTAVIOBackend.dbChooserAlert != null && BELTAVIOBackend.dbChooserAlert.isShowing())
						{
							BELTAVIOBackend.dbChooserAlert.dismiss();
						}
						BELTAVIOBackend.dbChooserAlert = menuBuilder.create();
						BELTAVIOBackend.dbChooserAlert.setOnShowListener(new DialogInterface.OnShowListener()
						{
							@Override
							public void onShow(DialogInterface dialog)
							{
								BELTAVIOBackend.dbChooserAlert.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
								{
									@Override
									public boolean onItemLongClick(AdapterView<?> arg0,
											View view, int position, long id)
									{
										// A long click also writes DB_NOT_CHOSEN_YET before
										// dismissing, so the worker does not start with the
										// default name while the secondary action, such as a
										// delete, runs.
										prefs.setString(Preferences.Keys.LAST_USED_DATABASE_NAME, BELTAVIOBackend.DB_NOT_CHOSEN_YET);
										BELTAVIOBackend.dbChooserAlert.dismiss();
										launchableItems.get(position).doSecondaryAction();
										return true;
									}
								});
							}
						});
						
						BELTAVIOBackend.dbChooserAlert.setOnDismissListener(new DialogInterface.OnDismissListener()
						{						
							@Override
							public void onDismiss(DialogInterface dialog)
							{	
								// if no choice was made, the last used db will be selected when dismissing
								BELTAVIOBackend.setDbFileNameToLoad();
							}
						});
						BELTAVIOBackend.dbChooserAlert.show();
					}
				});
			}
			else
			{
				setDbFileNameToLoad();
			}
		}
	}
	
	/**
	 * Internal databases come first. Unless allow_internal_db_only_app is set, external ones
	 * follow, the QR button is put at index 0, the downloaded manual database is taken out of the
	 * list and the manual button goes to index 1. For example, internal [A] and external [B,
	 * Manual] give [QR, Manual button, A, B].
	 */
	public static List<MenuItem> getLaunchableItems()
	{
		List<MenuItem> launchableItems = new ArrayList<MenuItem>();

		List<FileMenuItem> internalDbItems = getLaunchableInternalDatabasesMenuItems();

		launchableItems.addAll(internalDbItems);

		boolean allowNoExternalStorageDbChooser = PrefsRepository.getPrefs("General").getBoolean("allow_internal_db_only_app", false);
		if (allowNoExternalStorageDbChooser == false)
		{
			List<FileMenuItem> externalDbItems = getLaunchableExternalDatabasesMenuItems();
			launchableItems.addAll(externalDbItems);
			
			launchableItems.add(0, getScanQRDownloadButton());
			
			FileMenuItem downloadManualDownloadFileApp = getAlreadyDownloadedAppDbMenuItem(getDownloadManualFileName(), externalDbItems);
			if(downloadManualDownloadFileApp != null)
			{
				launchableItems.remove(downloadManualDownloadFileApp);
			}

			MenuItem manualDownloadedFileButton = BELTAVIOBackend.getManualDownloadedButton();
			if(manualDownloadedFileButton != null)
			{
				launchableItems.add(1, manualDownloadedFileButton);
			}
		}
		return launchableItems;
	}
	
	public static LaunchConfiguration.LauncherScreen getPredefinedSubAppConfiguration()
	{
		return currentPredefinedSubAppConfig;
	}
	
	/**
	 * Loads the launcher configuration if it is not cached, then turns each entry that is
	 * available at the current date into a menu item, with the locale-specific label and icon.
	 * Weblinks get a link overlay, app actions need a checked class name, integrated databases
	 * need a known file for their id, and downloadable databases become either an open item or a
	 * download item.
	 */
	public static List<MenuItem> getPredefinedSubAppConfigurationMenuItems()
	{
		List<MenuItem> menuItems = new ArrayList<MenuItem>();

		if(currentPredefinedSubAppConfig == null)
		{
			prepareCurrentPredefinedSubAppMetaData();
		}
		
		if(currentPredefinedSubAppConfig != null)
		{
			List<LaunchConfiguration.ScreenEntry> screenEntries = currentPredefinedSubAppConfig.screenEntries;
			Locale locale = Locale.getDefault();
			Date currentDate = new Date(System.currentTimeMillis());

			for(LaunchConfiguration.ScreenEntry screenEntry : screenEntries)
			{
				if (!screenEntry.checkIsAvailableAtDate(currentDate))
				{
					continue;
				}

				LaunchConfiguration.ItemType localizedScreenEntryData = screenEntry.getLocalizedDataVariant(locale);
				
				if(screenEntry.type == LaunchConfiguration.ScreenEntryType.WEBLINK)
				{
					LaunchConfiguration.WeblinkType weblinkType = (LaunchConfiguration.WeblinkType) localizedScreenEntryData;
					Bitmap menuItemBitmap = screenEntry.getIcon(localizedScreenEntryData, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
					// The external-link tag is drawn over the entry's own icon, so weblinks stand
					// out from database entries.
					menuItemBitmap = AndroidTaskProvider.overlayBitmaps(menuItemBitmap,
							AndroidTaskProvider.getSampledBitmap(R.drawable.external_link_tag_overlay, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE));
					
					MenuItem newMenuItem = getWeblinkMenuItem(weblinkType.label.name, weblinkType.urlType.urlString, menuItemBitmap);
					menuItems.add(newMenuItem);
					Log.d(TAG, "Added app weblink subapp from config " + weblinkType.label.name
							+ " (URL: " + weblinkType.urlType.urlString + ")");
				}
				else if(screenEntry.type == LaunchConfiguration.ScreenEntryType.APP_ACTION)
				{
					LaunchConfiguration.AppActionType appActionType = (LaunchConfiguration.AppActionType) localizedScreenEntryData;
					String msg = "action '" + appActionType.label.name + " (" + appActionType.android + ")"; 
					
					// An app action whose class name did not pass the check is skipped and only
					// logged.
					if(appActionType.android.className.checkedClassName == null)
					{
						Log.d(TAG, "Ignored INVALID action subapp from config " + msg);
					}
					else
					{
						Bitmap menuItemBitmap = screenEntry.getIcon(localizedScreenEntryData, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
						MenuItem newMenuItem = getInternalAppActionMenuItem(appActionType, menuItemBitmap);
						menuItems.add(newMenuItem);
						Log.d(TAG, "Added app action subapp from config " + msg);
					}
				}
				else if (screenEntry.type == LaunchConfiguration.ScreenEntryType.INTEGRATED_DATABASE)
				{
					LaunchConfiguration.IntegratedDatabaseType integratedDatabaseType = (LaunchConfiguration.IntegratedDatabaseType) localizedScreenEntryData;
					UUID dbId = integratedDatabaseType.dbId.uuid;
					String dbFileName = Preferences.DbSubAppMetaData.getMappedDbFilename(dbId);
					if(dbFileName == null || dbFileName.isEmpty())
					{
						Log.d(TAG, "No integrated database subapp from config with DbID " + dbId + " found to use. Will not show this screen entry!");						
					}
					else
					{
						// update name of built-in database
						Preferences.DbSubAppMetaData.mapDbFilenameToAppName(dbFileName, localizedScreenEntryData.label.name);
						
						// Integrated databases live in the internal folder under the filename
						// mapped to their id.
						File dbFile = new File(AndroidTaskProvider.getInternalDbSaveFolder().getAbsolutePath(), dbFileName);
						
						Bitmap menuItemBitmap = screenEntry.getIcon(localizedScreenEntryData, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
						MenuItem newMenuItem = getOpenDbAppFileMenuItem(dbFile, menuItemBitmap, null, dbId);
						menuItems.add(newMenuItem);
						Log.d(TAG, "Added integrated database subapp from config " + dbFileName 
								+ " (DbID " + dbId + ")");
					}
				}
				else if (screenEntry.type == LaunchConfiguration.ScreenEntryType.DOWNLOADABLE_DATABASE)
				{
					LaunchConfiguration.DownloadableDatabaseType dbType = (LaunchConfiguration.DownloadableDatabaseType) localizedScreenEntryData;
					
					UUID dbId = dbType.dbId.uuid;
					LaunchConfiguration.DateTimeGlobalType newerPublishTime = dbType.published; 
					String subAppRelativePath = Preferences.DbSubAppMetaData.getMappedDbFilename(dbId);
					String menuItemLabel = localizedScreenEntryData.label.name;
					Bitmap menuItemImage = screenEntry.getIcon(localizedScreenEntryData, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
					
					// An update is needed when the configured publish time is after the stored
					// one, or when the HTTP checker flagged the id. For example, stored time T1
					// and configured time T2 later than T1 means an update; equal times with no
					// HTTP flag mean none.
					boolean needsUpdate = false;
					Date oldPublishedTime = Preferences.DbSubAppMetaData.getMappedPublishedTime(dbId);
					boolean alreadyDownloaded = oldPublishedTime != null;
					
					if(alreadyDownloaded)
					{
						needsUpdate = newerPublishTime != null && newerPublishTime.after(oldPublishedTime);
						if(!needsUpdate)
						{
							needsUpdate = Preferences.DbSubAppMetaData.getMappedHttpUpdateAvailable(dbId, false);
						}
					}
					
					// The entry opens the local file only if it was downloaded before, needs no
					// update and its filename is known; otherwise it becomes a download item with
					// a download or update overlay.
					if(alreadyDownloaded && !needsUpdate && subAppRelativePath != null)
					{
						File dbFile = new File(getExternalDbFolder(true), subAppRelativePath);

						MenuItem newMenuItem = getOpenDbAppFileMenuItem(dbFile, menuItemImage, null, dbId);
						menuItems.add(newMenuItem);
					}
					else
					{
						int overlayId = R.drawable.download_tag_overlay;
						if(alreadyDownloaded && needsUpdate)
						{
							overlayId = R.drawable.update_available_tag_overlay;
						}
						Bitmap overlay = AndroidTaskProvider.getSampledBitmap(overlayId, DIALOG_ICON_SIZE);
						menuItemImage = AndroidTaskProvider.overlayBitmaps(menuItemImage, overlay);

						String subAppPublishDateString = AndroidTaskProvider.createDbPublishedDateString(newerPublishTime.getDate());
						MenuItem newMenuItem = getDownloadMenuItem(menuItemLabel, dbId, subAppPublishDateString,
								dbType.url.urlString, menuItemImage);
						menuItems.add(newMenuItem);
					}
								
					String msg = "Added downloadable database subapp from config"
							+ ", alreadyDownloaded=" + alreadyDownloaded
							+ ", newFileAvailable=" + needsUpdate
							+ " " + subAppRelativePath
							+ " (DbID " + dbId + ")";
					Log.d(TAG, msg);
				}
			}
		}
		return menuItems;
	}

	/**
	 * The two lists must be parallel, entry i of the names going with link i; a null list or a
	 * size mismatch gives an empty result. For each pair a download item is built, and if an
	 * already-downloaded item equals it, that item is used instead.
	 */
	private static List<MenuItem> getPredefinedDownloadAppDatabasesMenuItems(List<String> predefinedAppDownloadFileNames, List<String> predefinedAppDownloadLinks)
	{
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		if(predefinedAppDownloadFileNames == null || predefinedAppDownloadLinks == null 
				|| predefinedAppDownloadFileNames.size() != predefinedAppDownloadLinks.size())
		{
			Log.e(TAG, "Error: Invalid predefined db data");
		}
		else
		{
			getLaunchableExternalDatabasesMenuItems();
			// find a predefined download app item to match the external item
			List<MenuItem> downloadedPredefinedAppMenuItems = getAlreadyDownloadedPredefinedAppMenuItems();

			for (int i = 0; i < predefinedAppDownloadFileNames.size(); i++)
			{
				String dbRelativePath = predefinedAppDownloadFileNames.get(i);
				dbRelativePath = dbRelativePath.replace(".h2.db", "") + ".h2.db"; // just to make sure its a .h2.db file
				String dbAppName = Preferences.DbSubAppMetaData.getMappedAppName(dbRelativePath);
				if(dbAppName == null || dbAppName.isEmpty())
				{
					dbAppName = dbRelativePath.replace(".h2.db", ""); 				
				}
				String downloadFileLink = predefinedAppDownloadLinks.get(i);

				MenuItem downloadMenuItem = getDownloadMenuItem(dbAppName, downloadFileLink);
				int downloadedPredefinedAppMenuItemIndex = downloadedPredefinedAppMenuItems.indexOf(downloadMenuItem);
				if(downloadedPredefinedAppMenuItemIndex < 0)
				{
					menuItems.add(downloadMenuItem);
				}
				else
				{
					downloadMenuItem = downloadedPredefinedAppMenuItems.get(downloadedPredefinedAppMenuItemIndex);
					menuItems.add(downloadMenuItem);				
				}
			}
		}
		return menuItems;
	}
	
	/**
	 * Arrays.asList results have a fixed size, so the name and link lists are copied before the
	 * suggested entries are appended.
	 */
	public static List<MenuItem> getPredefinedDownloadAppDatabasesMenuItems()
	{
		List<String> predefinedAutomaticDownloadAppFileNames = new ArrayList<String>(getPredefinedAutomaticDownloadAppFileNames());
		predefinedAutomaticDownloadAppFileNames.addAll(getPredefinedSuggestedDownloadAppFileNames());
		List<String> predefinedAutomaticDownloadAppLinks = new ArrayList<String>(getPredefinedAutomaticDownloadAppLinks());
		predefinedAutomaticDownloadAppLinks.addAll(getPredefinedSuggestedDownloadAppLinks());
		return getPredefinedDownloadAppDatabasesMenuItems(predefinedAutomaticDownloadAppFileNames, predefinedAutomaticDownloadAppLinks);
	}
	
	public static List<MenuItem> getPredefinedAutomaticDownloadAppDatabasesMenuItems()
	{
		return  getPredefinedDownloadAppDatabasesMenuItems(new ArrayList<String>(getPredefinedAutomaticDownloadAppFileNames()),
				new ArrayList<String>(getPredefinedAutomaticDownloadAppLinks()));
	}

	public static List<MenuItem> getPredefinedOpenUriLinkMenuItems()
	{
		List<String> predefinedOpenUriLinks = new ArrayList<String>(getPredefinedOpenUriLinks());
		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		for(String uriLink : predefinedOpenUriLinks)
		{
			boolean isHttpLink = uriLink.startsWith("http");
			String menuItemLabel = isHttpLink? uriLink.replace("http://", "").replace("www.", "") :
						uriLink.substring(uriLink.lastIndexOf("/") + 1).replaceAll("\\.", " ");
			int imageResourceId = isHttpLink ? R.drawable.world : R.drawable.watch;

			Bitmap menuItemBitmap = AndroidTaskProvider.getSampledBitmap(imageResourceId, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
			MenuItem menuItem = getUriLinkMenuItem(menuItemLabel, uriLink, menuItemBitmap);
			menuItems.add(menuItem);
		}

		return menuItems;
	}

  
	private static MenuItem getDownloadMenuItem(String dbLabel, String dbDownloadLink)
	{
		return getDownloadMenuItem(dbLabel, null, null, dbDownloadLink, null);
	}
	
	/**
	 * One item per external file. If the file's id has a flagged HTTP update, the primary action
	 * becomes a download from the stored source URL and the icon gets an update overlay, using the
	 * cached icon or the default database icon underneath.
	 */
	public static List<FileMenuItem> getLaunchableExternalDatabasesMenuItems()
	{
		List<FileMenuItem> databaseMenuItems = new ArrayList<FileMenuItem>();
		
		List<File> databaseFiles = getLaunchableExternalDatabaseFiles();
		
		for(File dbFile : databaseFiles)
		{
			String dbFileName = dbFile.getName();
			
			UUID dbId = Preferences.DbSubAppMetaData.getMappedDbId(dbFileName);
			DownloadAction dbDownloadAction = null;
			Bitmap overlay = null;
			if(dbId != null)
			{
				if(Preferences.DbSubAppMetaData.getMappedHttpUpdateAvailable(dbId, false))
				{
					URL httpUpdateSourceUrl = Preferences.DbSubAppMetaData.getMappedHttpSourceUrl(dbId);
					String dbDownloadLabel = Preferences.DbSubAppMetaData.getMappedAppName(dbFileName);
					dbDownloadAction = new DownloadAction(httpUpdateSourceUrl.toExternalForm(), dbId, null, dbDownloadLabel);
					
					Bitmap databaseIcon = AndroidTaskProvider.getCachedDbAppIcon(dbFileName);
					if(databaseIcon == null)
					{
						databaseIcon = AndroidTaskProvider.getSampledBitmap(R.drawable.db_icon, 512);
					}
					overlay = AndroidTaskProvider.overlayBitmaps(databaseIcon,
							AndroidTaskProvider.getSampledBitmap(R.drawable.update_available_tag_overlay, 512));  
				}
			}
	
			FileMenuItem databaseMenuItem = getOpenDbAppFileMenuItem(dbFile, overlay, dbDownloadAction, dbId);
			databaseMenuItems.add(databaseMenuItem);			
		}
		return databaseMenuItems;
	}

	private static List<File> getLaunchableExternalDatabaseFiles()
	{
		File externalDatabaseFolder = getExternalDbFolder(false);
		return getLaunchableDatabaseFiles(externalDatabaseFolder);
	}

	private static List<File> getLaunchableLocalUserDatabaseFiles()
	{
		File externalDatabaseFolder = getLocalUserDatabaseDirectory();
		return getLaunchableDatabaseFiles(externalDatabaseFolder);
	}

	public static File getLocalUserDatabaseDirectory()
	{
		File externalFolder = getExternalDbFolder(false);
		return new File(externalFolder, LOCAL_USER_DB_SUBFOLDER_NAME);
	}

	/**
	 * A missing folder gives an empty list. An existing folder that cannot be listed throws
	 * RuntimeException with its read and write flags. The result is sorted by display name.
	 */
	private static List<File> getLaunchableDatabaseFiles(File folder)
	{
		List<File> listOfFiles = new ArrayList<File>();
		if (folder.exists() == true && folder.isDirectory() == true)
		{
			File[] directoryFiles = folder.listFiles(DB_FILE_FILTER);
			if(directoryFiles == null)
			{
				String msg = "listFile() returns null for existing directory " + folder.getAbsolutePath();
				msg += " (canRead=" + folder.canRead() + ", canWrite=" + folder.canWrite() + ")";
				throw new RuntimeException(msg);
			}
			else
			{			
				listOfFiles.addAll(Arrays.asList(directoryFiles));
			}
		}

		Collections.sort(listOfFiles, CACHED_DB_FILE_ASCENDING_ALPHAPETICAL_COMPARATOR);
		return listOfFiles;
	}
	
	/**
	 * Compares mapped app names without regard to case, and falls back to the filename when no
	 * name is cached, so the chooser order follows what the user sees.
	 */
	private static final Comparator<File> CACHED_DB_FILE_ASCENDING_ALPHAPETICAL_COMPARATOR = new Comparator<File>()
	{			  
		@Override
		public int compare(final File lhs, final File rhs)
		{
			String dbName1 = lhs.getName();
			String dbName2 = rhs.getName();
			
			String mappedDbName1 = Preferences.DbSubAppMetaData.getMappedAppName(dbName1);	    	
			String mappedDbName2 = Preferences.DbSubAppMetaData.getMappedAppName(dbName2);
			
			return String.CASE_INSENSITIVE_ORDER.compare((mappedDbName1 != null? mappedDbName1 : dbName1),
			                                             (mappedDbName2 != null? mappedDbName2 : dbName2));
		}
	};
	
	public static List<FileMenuItem> getLaunchableLocalUserDatabasesMenuItems()
	{
		List<FileMenuItem> databaseMenuItems = new ArrayList<FileMenuItem>();

		List<File> localUserDatabaseFiles = getLaunchableLocalUserDatabaseFiles();
		for(File dbFile : localUserDatabaseFiles)
		{
			FileMenuItem item = getOpenDbAppFileMenuItem(dbFile);
			databaseMenuItems.add(item);
		}

		return databaseMenuItems;
	}

	public static List<String> getPredefinedAutomaticDownloadAppLinks()		
	{
		return Arrays.asList(AndroidTaskProvider.getStringArray(R.array.predefined_apps_automatic_download_links));
	}
	
	public static List<String> getPredefinedAutomaticDownloadAppFileNames()
	{
		return getPredefinedDownloadAppFileNames(getPredefinedAutomaticDownloadAppLinks());
	}
	
	public static List<String> getPredefinedOpenUriLinks()
	{
		return Arrays.asList(AndroidTaskProvider.getStringArray(R.array.predefined_apps_open_uri_links));
	}

	public static List<String> getPredefinedSuggestedDownloadAppLinks()
	{
		return Arrays.asList(AndroidTaskProvider.getStringArray(R.array.predefined_apps_suggested_download_links));
	}

	public static List<String> getPredefinedSuggestedDownloadAppFileNames()
	{
		return getPredefinedDownloadAppFileNames(getPredefinedSuggestedDownloadAppLinks());
	}

	/**
	 * Links that do not yield a file name, because they are blank or malformed, are left out, so
	 * the result can be shorter than the input.
	 */
	public static List<String> getPredefinedDownloadAppFileNames(List<String> downloadLinks)
	{
		List<String> predefinedAppDownloadFileNames = new ArrayList<String>();
		if(downloadLinks != null)
		{
			for(String suggestedAppDownloadUrl : downloadLinks)
			{
				String downloadFileName = getDownloadFileName(suggestedAppDownloadUrl);
				if(downloadFileName != null)
				{
					predefinedAppDownloadFileNames.add(downloadFileName);		
				}
			}
		}
		return predefinedAppDownloadFileNames;
	}

	public static String getDownloadFileName(String downloadLink)
	{
		String downloadFileName = null;
		if(downloadLink != null && !downloadLink.trim().isEmpty())
		{
			try
			{
				URL downloadUrl = new URL(downloadLink);
				String downloadUrlPathWithEncodedChars = downloadUrl.getPath();
				String downloadPathWithUnicodeChars = URLDecoder.decode(downloadUrlPathWithEncodedChars, "UTF-8");
				downloadFileName = downloadPathWithUnicodeChars.substring(downloadPathWithUnicodeChars.lastIndexOf('/') + 1);
				downloadFileName = downloadFileName.trim(); 
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		return downloadFileName;
	}

	public static String getDownloadManualLink()
	{
		return AndroidTaskProvider.getString(R.string.manual_http_download_link);
	}
	
	public static String getDownloadManualFileName()
	{
		return getDownloadFileName(getDownloadManualLink());
	}

	/**
	 * With no configured manual link, or a link without a file name, the result is null. A
	 * downloaded manual opens from the external folder with the help icon; otherwise a download
	 * item for the manual link is returned.
	 */
	public static MenuItem getManualDownloadedButton()
	{
		MenuItem manualDownloadedButton = null;

		String downloadManualFileName = getDownloadManualFileName();
		if(downloadManualFileName != null && !downloadManualFileName.isEmpty())
		{		
			FileMenuItem downloadedManualDownloadedMenuItem = getAlreadyDownloadedAppDbMenuItem(downloadManualFileName, getLaunchableExternalDatabasesMenuItems());
			if(downloadedManualDownloadedMenuItem != null)
			{
				File databaseFolder = getExternalDbFolder(true);
				File databaseManualFile = new File(databaseFolder, downloadManualFileName);				
				manualDownloadedButton = getOpenDbAppFileMenuItem(databaseManualFile, Integer.valueOf(R.drawable.help));
			}
			else
			{
				manualDownloadedButton = getDownloadMenuItem(AndroidTaskProvider.getString(R.string.download_manual), null, null /*gives no publish time to compare*/, 
						AndroidTaskProvider.getString(R.string.manual_http_download_link),
						AndroidTaskProvider.getSampledBitmap(R.drawable.help, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE));
			}
		}
		return manualDownloadedButton;
	}

	/**
	 * Primary action that starts the database downloader with the link, the external folder as
	 * target, the optional database id and publish date, and an optional display label.
	 */
	public static class DownloadAction implements MenuItem.MenuItemAction
	{
		public final UUID dbIdToDownload;
		private final String httpDownloadLink;
		private final String dbPublishDate;
		private final String downloadEntityLabel;
		
		public DownloadAction(String httpDownloadLink,
				UUID dbIdToDownload, String dbPublishDate, String downloadEntityLabel)
		{
			this.dbIdToDownload = dbIdToDownload;
			this.httpDownloadLink = httpDownloadLink;
			this.dbPublishDate = dbPublishDate;
			this.downloadEntityLabel = downloadEntityLabel;
		}

		@Override
		public void run(final MenuItem.MenuItemActionResultListener onFinishListener)
		{
			File folderToSaveDownloadedFile = getExternalDbFolder(true);

			Activity mainActivity = (Activity) AndroidTaskProvider.getActivityContext();
			Intent downloadIntent = new Intent(mainActivity, DbDownloader.class);
			Bundle downloadBundle = new Bundle();
			downloadBundle.putString("download_data_string", httpDownloadLink);
			downloadBundle.putString("save_folder_path", folderToSaveDownloadedFile.getAbsolutePath());
			downloadBundle.putString("dbid_to_download", dbIdToDownload == null ? null : dbIdToDownload.toString());
			downloadBundle.putString("downloaded_dbId_publishDate", dbPublishDate);
			if(downloadEntityLabel != null)
			{
				downloadBundle.putString("download_entity_display_label", downloadEntityLabel);
			}
			downloadIntent.putExtras(downloadBundle);
			
			// The main activity subclass takes a result handler, so the result reaches
			// onActivityResult here; any other activity gets it through its own onActivityResult.
			if(mainActivity instanceof BELTAVIOPositioningLibraryActivity)
			{
				((BELTAVIOPositioningLibraryActivity) mainActivity).startActivityForResult(downloadIntent,
				                                                                               DB_DOWNLOADER_ACTIVITY,
				                                                                               new BELTAVIOBackend());
			}
			else
			{
				mainActivity.startActivityForResult(downloadIntent, DB_DOWNLOADER_ACTIVITY);
			}
		}
		
		@Override
		public UUID getDatabaseId()
		{
			return this.dbIdToDownload;
		}
	}

	/**
	 * Wraps a DownloadAction in a plain menu item with the given icon, or the download drawable
	 * when the icon is null.
	 */
	private static MenuItem getDownloadMenuItem(String label, UUID dbIdToDownload, String dbPublishDate, String downloadLink, Bitmap iconBitmap)
	{
		DownloadAction downloadAction = new DownloadAction(downloadLink, dbIdToDownload, dbPublishDate, label);
		
		int iconResourceId = R.drawable.download;
		Bitmap downloadSymbol = iconBitmap == null ? AndroidTaskProvider.getSampledBitmap(iconResourceId, 512) :  iconBitmap;
		return new MenuItem(downloadAction, null, label, downloadSymbol, DEFAULT_BACKGROUND_COLOR);
	}

	private static FileMenuItem getOpenDbAppFileMenuItem(File absoluteFile)
	{
		return getOpenDbAppFileMenuItem(absoluteFile, null, null, null);
	}

	private static FileMenuItem getOpenDbAppFileMenuItem(File absoluteFile, Integer iconResourceId)
	{
		Bitmap iconBitmap = iconResourceId == null ? null : AndroidTaskProvider.getSampledBitmap(iconResourceId.intValue(), DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
		return getOpenDbAppFileMenuItem(absoluteFile, iconBitmap, null, null);
	}

	/**
	 * The label is the mapped app name, or the filename without suffix and without the expansion
	 * zip name. For example, "main.3.app.obbcity.h2.db" with no cached name becomes "city". An
	 * explicit icon wins; otherwise a cached icon file leaves the bitmap null for the item to
	 * load, or the default icon is used. An update action replaces the open action.
	 */
	private static FileMenuItem getOpenDbAppFileMenuItem(File absoluteFile, Bitmap iconBitmap, DownloadAction updateAction, UUID dbId)
	{
		String dbFileName = absoluteFile.getName();
		
		List<File> expansionZips = AndroidTaskProvider.createNeededApkExpansionFiles();
		String expansionFileWithoutBeltavioVersion = expansionZips.size() > 0? expansionZips.get(0).getName() : "NO_EXPANSION_FILE"; 
				
		UUID menuItemDbId = dbId;
		if(menuItemDbId == null)
		{	
			// Without an explicit id, the update action's id is preferred, then the id cached for
			// the filename.
			menuItemDbId = (updateAction != null && updateAction.dbIdToDownload != null 
					            ? updateAction.dbIdToDownload : Preferences.DbSubAppMetaData.getMappedDbId(dbFileName));
		}
		String menuItemLabel = Preferences.DbSubAppMetaData.getMappedAppName(dbFileName);

		if(menuItemLabel == null || menuItemLabel.isEmpty())
		{
			menuItemLabel = dbFileName.replace(".h2.db", "").replace(expansionFileWithoutBeltavioVersion, "");
		}
		
		File cachedAppIconFile = AndroidTaskProvider.getCachedDbAppIconFile(dbFileName);
		
		Bitmap menuItemIconBitmap = iconBitmap != null ? iconBitmap
				: (cachedAppIconFile != null ? null 
				: AndroidTaskProvider.getSampledBitmap(R.drawable.db_icon, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE));
		
		boolean isExpansionDatabase = dbFileName.contains(expansionFileWithoutBeltavioVersion);
		
		MenuItem.MenuItemAction onPrimaryMenuAction = updateAction == null ? new FileMenuPrimaryAction(absoluteFile, dbFileName, menuItemDbId)
				                                                      : updateAction;
		FileMenuSecondaryAction onSecondaryMenuAction = new FileMenuSecondaryAction(dbFileName, absoluteFile, isExpansionDatabase, menuItemLabel, menuItemDbId);
		return new FileMenuItem(onPrimaryMenuAction, onSecondaryMenuAction,  menuItemLabel, menuItemIconBitmap, cachedAppIconFile, DEFAULT_BACKGROUND_COLOR, absoluteFile, menuItemDbId);
	}

	/**
	 * Opens a database by sending its name to the init worker. The source decides how: an internal
	 * file is used as it is, an asset database is copied first, an expansion-zip database is
	 * extracted first, and anything else is loaded from where it lies.
	 */
	private static class FileMenuPrimaryAction implements MenuItem.MenuItemAction
	{
		private final File dbAppFile;
		private final String dbAppFileName;
		private final UUID dbId;
		
		public FileMenuPrimaryAction(File dbFile, String dbFileName, UUID dbId)
		{
			this.dbAppFile = dbFile;
			this.dbAppFileName = dbFileName;
			this.dbId = dbId;
		}

		@Override
		public void run(MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener)
		{
			boolean isInternalDatabaseFile = getLaunchableInternalDatabaseFiles().contains(dbAppFile);
			boolean isApkAssetDb = isApkAssetDb(dbAppFileName);

			// db_install_dir is set to the file's folder before the name is signalled, because the
			// worker builds the path from both once it wakes.
			PrefsRepository.getPrefs("General").put("db_install_dir", dbAppFile.getParentFile().getAbsolutePath());

			if(isInternalDatabaseFile)
			{
				setDbFileNameToLoad(dbAppFileName);
			}
			else if(isApkAssetDb)
			{
				useApkAssetDatabase(dbAppFileName);
			}
			else
			{
				boolean isZipExpansionDatabase = getLaunchableExpansionFileDatabaseFilenames().contains(dbAppFileName);
				if(isZipExpansionDatabase)
				{
					useZipExpansionFileDatabase(dbAppFileName);
				}
				else
				{
					setDbFileNameToLoad(dbAppFileName);
				}
			}
  
			if (onFinishingMenuItemActionListener != null)
			{
				onFinishingMenuItemActionListener.actionDone();
			}
		}

		@Override
		public UUID getDatabaseId()
		{
			return dbId;
		}
	}

	/**
	 * Secondary action: only external databases that are not from the zip, the assets or the
	 * local-user folder can be deleted, after a confirmation dialog.
	 */
	private static class FileMenuSecondaryAction implements MenuItem.MenuItemAction
	{
		private final String dbAppFileName;
		private final File dbAppFile;
		private final boolean isExpansionFileDb;
		private final String currentMenuItemLabel;
		private final UUID dbId;

		public FileMenuSecondaryAction(String dbFileName, File dbFile, boolean isExpansionFileDb, String currentMenuItemLabel, UUID dbId)
		{
			this.dbAppFileName = dbFileName;
			this.dbAppFile = dbFile;
			this.isExpansionFileDb = isExpansionFileDb;
			this.currentMenuItemLabel = currentMenuItemLabel;
			this.dbId = dbId;
		}

		@Override
		public void run(MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener)
		{
			boolean isApkAssetDb = isApkAssetDb(dbAppFileName);
			boolean isLocalUserDb = isLocalUserDb(dbAppFile);
			
			if(isExpansionFileDb || isApkAssetDb || isLocalUserDb)
			{
				// do nothing
			}
			else
			{
				deleteDbApp(onFinishingMenuItemActionListener, currentMenuItemLabel, dbAppFile, AndroidTaskProvider.getActivityContext());				
			}

			if (onFinishingMenuItemActionListener != null)
			{
				onFinishingMenuItemActionListener.actionDone();
			}
		}

		@Override
		public UUID getDatabaseId()
		{
			return dbId;
		}		
	}

	/**
	 * With a context the user confirms first, and dismissing the dialog either way reopens the
	 * chooser; with a null context deletion starts right away. A worker thread, joined before the
	 * file is removed, deletes the notes folder named by the database UUID, stops update checks
	 * for that id and clears all cached metadata.
	 */
	public static void deleteDbApp(final MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener,
			                       final String currentUIDbAppName,
			                       final File fileToDelete,
			                       Context context)
	{			
		boolean askForDeleteDatabase = context != null;

		final Runnable deleteDbRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				Thread remove = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// the database id names the notes data folder in AndroidTaskProvider.getDataStorePath()
						UUID dbId = getCurrentDbUuid(fileToDelete);
						if(dbId != null)
						{
							try
							{
								String databaseNotesDirectoryPath = AndroidTaskProvider.getDataStorePath() + File.separator
																	+ dbId.toString().toLowerCase();
								File dbDirectory = new File(databaseNotesDirectoryPath);

								File[] dbDirectoryFiles = dbDirectory.listFiles();
								if(dbDirectoryFiles != null)
								{
									// The notes folder is expected to hold one folder per model,
									// each with plain files, and it is deleted from the bottom up.
									for(int i= 0; i < dbDirectoryFiles.length; ++i)
									{
										//model folder
										File modelDir = dbDirectoryFiles[i];
										//Model files
										File[] modelFiles = modelDir.listFiles();
										
										for(int k = 0; k < modelFiles.length; ++k)
										{
											File modelFile = modelFiles[k];
											modelFile.delete();
										}
										
										//Model Directory
										modelDir.delete();
									}
								}
								dbDirectory.delete();
							}
							catch(Exception e)
							{
								Log.e(TAG, "Error deleting notes for app " + currentUIDbAppName + " dbId " + dbId, e);
							}

							
							HttpDbUpdateChecker dbUpdateChecker = AndroidTaskProvider.getHttpUpdateChecker();
							dbUpdateChecker.removeCandidate(dbId);
							deleteAllDbAppMetaData(fileToDelete.getName(), dbId);
						}
					}
				}, "deleteNotesThread");
				remove.setDaemon(true);
				remove.start();
				try
				{
					remove.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// The database file is deleted after the worker has joined, so the id was read
				// from it before it disappears.
				boolean deleteSuccessfull = fileToDelete.delete();
				if(!deleteSuccessfull)
				{
					Log.e(TAG, "could not delete database file: " + fileToDelete);
				}

				if (onFinishingMenuItemActionListener != null)
				{
					onFinishingMenuItemActionListener.actionDone();
				}				
			}
		};		
		
		if(askForDeleteDatabase)
		{
			AlertDialog.Builder deleteBeltavioAppDialogBuilder = AndroidTaskProvider.getAlertBuilder(context); 
			deleteBeltavioAppDialogBuilder.setTitle(R.string.delete_beltavio_app);
			deleteBeltavioAppDialogBuilder.setMessage(AndroidTaskProvider.getString(R.string.do_you_really_want_to_delete_your_beltavio_app) 
					                                                    + ": '" + currentUIDbAppName + "'?");
			deleteBeltavioAppDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					deleteDbRunnable.run();
				}
			});
			deleteBeltavioAppDialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// do nothing, dbChooser will be redrawn automatically due to  dialog.setOnDismissListener(..)
				}
			});
			AlertDialog deleteBeltavioAppDialog = deleteBeltavioAppDialogBuilder.create();
			deleteBeltavioAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					showDatabaseChooser();
				}
			});
			deleteBeltavioAppDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (onFinishingMenuItemActionListener != null)
					{
						onFinishingMenuItemActionListener.actionAborted();
					}
				}
			});
			deleteBeltavioAppDialog.show();					
		}
		else
		{
			deleteDbRunnable.run();
		}
	}

	/**
	 * True when the file is listed in the local-user folder; this rebuilds the listing on each
	 * call.
	 */
	public static boolean isLocalUserDb(File databaseFile)
	{
		return getLaunchableLocalUserDatabaseFiles().contains(databaseFile);
	}

	/**
	 * True when the name is among the bundled asset database names; the comparison is exact and
	 * case-sensitive.
	 */
	public static boolean isApkAssetDb(String databaseFileName)
	{
		return getAvailableApkAssetFileDbFilenames().contains(databaseFileName);
	}

	/**
	 * Builds an item that starts a class in the app's own package with the configured action and
	 * the shared key/value pairs as a map extra. A null icon is replaced by the watch drawable.
	 */
	public static MenuItem getInternalAppActionMenuItem(LaunchConfiguration.AppActionType appAction, Bitmap iconBitmap)
	{
		String menuItemLabel = appAction.label.name;
		final String className = appAction.android.className.checkedClassName;
		final String actionName = appAction.android.actionName;
		Bitmap menuItemBitmap = iconBitmap;
		if(menuItemBitmap == null)
		{
			menuItemBitmap =  AndroidTaskProvider.getSampledBitmap(R.drawable.watch, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE);
		}
		
		final HashMap<String, String> intentExtrasParameters = new HashMap<>();
		for(LaunchConfiguration.KeyValuePairType keyValuePair : appAction.sharedParameters)
		{
			intentExtrasParameters.put(keyValuePair.key, keyValuePair.value);
		}
		
		MenuItem.MenuItemAction intentMenuItemAction = new MenuItem.MenuItemAction()
		{	
			@Override
			public void run(MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener)
			{
				Activity sourceActivity = ((Activity) AndroidTaskProvider.getActivityContext());
				String packageName = sourceActivity.getPackageName();
				Intent intent = new Intent();
				intent.setClassName(packageName, className);
				intent.setAction(actionName);
				intent.putExtra("AppActionType.sharedParametersBundleKey", intentExtrasParameters);
				sourceActivity.startActivity(intent);
			}
			
			@Override
			public UUID getDatabaseId()
			{
				return null;
			}
		};

		MenuItem appActionItem = new MenuItem(intentMenuItemAction, null, menuItemLabel, menuItemBitmap, DEFAULT_BACKGROUND_COLOR);
		return appActionItem;
	}

	public static MenuItem getWeblinkMenuItem(String name, String urlString, Bitmap iconBitmap)
	{
		return getUriLinkMenuItem(name, urlString, iconBitmap);
	}

	/**
	 * Builds an item that asks the system to view the URI; a null icon is replaced by the download
	 * drawable.
	 */
	public static MenuItem getUriLinkMenuItem(String name, final String uriLink, Bitmap iconBitmap)
	{
		MenuItem uriLinkMenuItem = new MenuItem(new MenuItem.MenuItemAction()
		{
			
			@Override
			public void run(MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener)
			{
				AndroidTaskProvider.systemViewUri(uriLink);
			}

			@Override
			public UUID getDatabaseId()
			{
				return null;
			}
		}, null, name, iconBitmap == null ? 
				AndroidTaskProvider.getSampledBitmap(R.drawable.download, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE) :  iconBitmap,
						DEFAULT_BACKGROUND_COLOR);
		return uriLinkMenuItem;
	}

	/**
	 * A new item is built on each call, so the chooser's check against it relies on MenuItem
	 * equality.
	 */
	public static MenuItem getScanQRDownloadButton()
	{
		String menuItemLabel = AndroidTaskProvider.getString(R.string.scan_download_qr_string);
		MenuItem.MenuItemAction qrCodeScanAction = new MenuItem.MenuItemAction()
		{
			@Override
			public void run(MenuItem.MenuItemActionResultListener onFinishingMenuItemActionListener)
			{
				startQrCodeScanner();
			}
			@Override
			public UUID getDatabaseId()
			{
				return null;
			}
		};
		return new MenuItem(qrCodeScanAction , null, menuItemLabel,
				AndroidTaskProvider.getSampledBitmap(R.drawable.scanner_symbol, DIALOG_ICON_SIZE, DIALOG_ICON_SIZE),
				DEFAULT_BACKGROUND_COLOR);
	}

	private static void startQrCodeScanner()
	{
		startQrCodeScanner(null);
	}

	/**
	 * On the main activity subclass, camera permission is requested first; if it is not yet
	 * granted, scanning resumes from onRequestPermissionsResult. The scanner is limited to QR
	 * codes, and an orientation preference is written to the default shared preferences before it
	 * is launched.
	 */
	private static void startQrCodeScanner(String promptMessage)
	{
		Activity mainActivity = (Activity) AndroidTaskProvider.getActivityContext();

		boolean requestScan = true;

		if(mainActivity instanceof BELTAVIOPositioningLibraryActivity)
		{
			BELTAVIOPositioningLibraryActivity activity = (BELTAVIOPositioningLibraryActivity) mainActivity;
			PermissionResultHandler permissionResultHandler = new PermissionResultHandler(){
				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions,
						int[] grantResults)
				{
					BELTAVIOBackend.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			};
			
			String permission = "android.permission.CAMERA";
			requestScan = activity.startPermissionRequest(permission, ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE, permissionResultHandler);
		}
		
		if(requestScan)
		{
			Intent scanIntent = new Intent(mainActivity, CaptureActivity.class);
			scanIntent.setAction("com.google.zxing.client.android.SCAN");
			scanIntent.putExtra("SCAN_FORMATS", BarcodeFormat.QR_CODE.toString());
			
			if (promptMessage != null)
			{
				scanIntent.putExtra("PROMPT_MESSAGE", promptMessage);
			}

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mainActivity).edit();
			editor.putBoolean("preferences_orientation", true);
			editor.commit();
			
			// start activity
			if(mainActivity instanceof BELTAVIOPositioningLibraryActivity)
			{
				((BELTAVIOPositioningLibraryActivity) mainActivity).startActivityForResult(scanIntent, IMAGE_CODE_READER_ACTIVITY, new BELTAVIOBackend());
			}
			else
			{
				mainActivity.startActivityForResult(scanIntent, IMAGE_CODE_READER_ACTIVITY);
			}
		}
	}

	
	/**
	 * Creates an empty file named by a new random UUID in the local-user folder, then, on a joined
	 * daemon thread, copies the data into it, writes id, label, icon and local-user flag into it,
	 * and caches its metadata. Returns null only if creating the file or joining throws; an
	 * IOException inside the thread is printed and the file is still returned.
	 */
	public static File createNewLocalUserDatabase(final InputStream dbData, final String dbLabel, final Bitmap dbIcon)
	{
		File externalDbFolder = getExternalDbFolder(true);
		
		File newDbDirectory = new File(externalDbFolder.getAbsolutePath(), LOCAL_USER_DB_SUBFOLDER_NAME);

		final UUID newDbUuid = UUID.randomUUID();
		String newDbFileName = newDbUuid + ".h2.db";
		File newDbFile = new File(newDbDirectory, newDbFileName);
		
		try
		{
			if(newDbFile.exists())
			{
				newDbFile.delete();
			}
			newDbFile.getParentFile().mkdirs();
			newDbFile.createNewFile();
			
			final File dbFile = newDbFile;
			
			Thread createNewDbThread = new Thread(new Runnable()
			{			
				@Override
				public void run()
				{
					List<File> databaseFiles = new ArrayList<File>();
					databaseFiles.add(dbFile);
					copyProgressDialogResetCounter();
					
					try
					{
						// A length of 0 means the free-space check in copyData passes whenever any
						// free space exists.
						copyData(dbData, 0, dbFile);
						setDbAppMetaDataInDb(dbFile, newDbUuid, dbLabel, dbIcon);
						prepareDatabasesAppMetaData(databaseFiles);
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}				
				}
			});	
			createNewDbThread.setDaemon(true);
			createNewDbThread.start();
			createNewDbThread.join();
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error creating new local user db " + dbLabel);
			newDbFile = null;
		}
		return newDbFile;
	}

	public static List<MenuItem> getLaunchableExpansionFileDatabasesMenuItems()
	{
		List<MenuItem> databaseMenuItems = new ArrayList<MenuItem>();
		
		List<String> apkExpansionFileDatabases = getLaunchableExpansionFileDatabaseFilenames();
		for(String dbFileName : apkExpansionFileDatabases)
		{
			FileMenuItem dbMenuItem = getOpenDbAppFileMenuItem(new File("EXPANSION_ZIP_PATH", dbFileName));
			databaseMenuItems.add(dbMenuItem);
		}
		
		return databaseMenuItems;
	}

	/**
	 * Lists the ".h2.db" entries of the main expansion zip, sorted without regard to case; an
	 * unreadable zip gives an empty list.
	 */
	private  static List<String> getLaunchableExpansionFileDatabaseFilenames()
	{
		List<String> apkExpansionFileDatabases = new ArrayList<String>();
		
		AndroidTaskProvider.XAPKFile mainExpansionFile = AndroidTaskProvider.getAppMainExpansionFileDetails();

		ZipResourceFile.ZipEntryRO[] entries = null;
		try
		{
			ZipResourceFile expansionFileZip = APKExpansionSupport.getAPKExpansionZipFile(AndroidTaskProvider.getActivityContext(),
					                                                                            mainExpansionFile.fileVersion, -1 );
			if(expansionFileZip != null)
			{
				entries = expansionFileZip.getAllEntries();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (entries != null)
		{
			for(int i = 0; i < entries.length; ++i)
			{
				String fileName = entries[i].mFileName; 
				if(fileName.endsWith(".h2.db"))
				{
					apkExpansionFileDatabases.add(fileName);
				}
			}						
		}
		Collections.sort(apkExpansionFileDatabases, String.CASE_INSENSITIVE_ORDER);

		return apkExpansionFileDatabases;
	}
	
	public static List<FileMenuItem> getLaunchableInternalDatabasesMenuItems()
	{
		List<FileMenuItem> databaseMenuItems = new ArrayList<FileMenuItem>();
		
		List<File> availableLocalDatabaseFiles = getLaunchableInternalDatabaseFiles();
		
		for(File chosenLocalDatabaseFile : availableLocalDatabaseFiles)
		{
			FileMenuItem databaseMenuItem = getOpenDbAppFileMenuItem(chosenLocalDatabaseFile);
			databaseMenuItems.add(databaseMenuItem);
		}

		return databaseMenuItems;
	}

	/**
	 * Lists ".h2.db" files in the internal folder, sorted by display name.
	 */
	private static List<File> getLaunchableInternalDatabaseFiles()
	{
		File internalDatabaseFolder = AndroidTaskProvider.getInternalDbSaveFolder();
		return getLaunchableDatabaseFiles(internalDatabaseFolder);
	}

	public static List<MenuItem> getLaunchableApkAssetDatabasesMenuItems()
	{
		List<MenuItem> databaseMenuItems = new ArrayList<MenuItem>();		
		List<String> apkAssetDatabaseFileNames = getAvailableApkAssetFileDbFilenames();
		for(String dbFileName : apkAssetDatabaseFileNames)
		{
			FileMenuItem dbMenuItem = getOpenDbAppFileMenuItem(new File("APK_ASSET_PATH", dbFileName));
			databaseMenuItems.add(dbMenuItem);
		}
		return databaseMenuItems;
	}

	private static void setDbFileNameToLoad()
	{
		setDbFileNameToLoad(null);
	}
	
	/**
	 * A non-null name is stored as the last used database. The stored name is then read back;
	 * unless it equals DB_NOT_CHOSEN_YET, it is written to db_file_name without suffix and the
	 * init worker is woken. For example, "city.h2.db" gives "city", while a null call after a QR
	 * selection wakes nobody.
	 */
	private static void setDbFileNameToLoad(String choosenDbFileName)
	{
		synchronized(DB_CHOOSER_LOCK)
		{
			Preferences preferences = AndroidTaskProvider.getPreferences();
			
			if(choosenDbFileName != null)
			{
				preferences.setString(Preferences.Keys.LAST_USED_DATABASE_NAME, choosenDbFileName);
			}
			
			String defaultDbName = preferences.getString(Preferences.Keys.LAST_USED_DATABASE_NAME, DB_NOT_CHOSEN_YET);
			if(!defaultDbName.equals(DB_NOT_CHOSEN_YET))
			{
				defaultDbName = defaultDbName.replace(".h2.db", "");
				PrefsRepository.getPrefs("General").put("db_file_name", defaultDbName);
	
				dbFileNameSet = true;
				DB_CHOOSER_LOCK.notifyAll();			
			}
		}
	}
	
	/**
	 * Connects only if going online succeeds. An empty address falls back to network_master, which
	 * defaults to the loopback address. Neighbour discovery logging is raised to TRACE before
	 * discovery starts. Returns whether the connection succeeded; IOExceptions are printed and
	 * give false.
	 */
	public static boolean startNetwork(String masterIpAddress)
	{
		NetworkManager nwman = CompCtrl.getNetworkManager();
		boolean connected = false;
		if (nwman.goOnline())
		{
			try
			{
				Prefs prefs = PrefsRepository.getPrefs("General");

				if (masterIpAddress == null || masterIpAddress.isEmpty())
				{
					masterIpAddress = prefs.get("network_master", "127.0.0.1");
				}
				connected = nwman.connectTo(masterIpAddress, NetworkManager.DEFAULT_CONNECT_TIMEOUT, true);
				Logger.getLogger(NeighborDiscovery.class).setLevel(Level.TRACE);

				CompCtrl.getNetworkManager().startDiscovery();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return connected;
	}
	
	/**
	 * Also needs a backend object, so it is false after shutdown even if another thread still sees
	 * old state.
	 */
	public static boolean isInitialized()
	{
		synchronized(INIT_LOCK)
		{
			return initialized && backend != null;
		}
	}

	/**
	 * Blocks under INIT_LOCK until isInitialized is true, then reports whether the start
	 * succeeded; interrupts are ignored.
	 */
	public static boolean waitForInitializationFinished()
	{
		synchronized(INIT_LOCK)
		{
			while(!isInitialized())
			{
				try
				{
					INIT_LOCK.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			return initializedSuccessfully;
		}
	}

	/**
	 * Resets both flags and releases the backend. Nothing is notified, so waiters stay blocked
	 * until a new init releases the lock.
	 */
	public static void shutdown()
	{
		initialized = false;
		initializedSuccessfully = false;
		if(backend != null)
		{
			backend.shutdown();
			backend = null;
		}
	}
   
	/**
	 * Picks the storage permission for the API level: WRITE_EXTERNAL_STORAGE up to API 28;
	 * READ_EXTERNAL_STORAGE on API 29 unless migration is skipped or the target SDK is 33 or
	 * higher; none from API 30. The labelled block exits early when nothing is needed. If the
	 * permission is missing, the request activity starts and false is returned; otherwise true.
	 */
	public static boolean checkBasicPermission(Activity activity, boolean finishOnStoragePermissionDenied)
	{
		boolean permissionGranted = true;
		
		Log.d(TAG, "enter checkPermission(..)");

		String requestingAndroidPermission = null;

		logging:{
		String storagePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
		String readStoragePermission = "android.permission.READ_EXTERNAL_STORAGE";
		
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) // up to 28
		{
			Log.d(TAG, "API <= 28: WRITE_EXTERNAL_STORAGE necessary");
			requestingAndroidPermission = storagePermission;
		}
		else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)  // 29
		{
			if(ScopedStorageMigration.skipMigration(activity, true))
			{
				Log.d(TAG, "API == 29, no storage migration: no permission necessary");
				break logging;
			}
			else if(activity.getApplicationContext().getApplicationInfo().targetSdkVersion >= 33)
			{
				Log.w(TAG, "storage migration probably needs READ_EXTERNAL_STORAGE but this is not longer possible! fail later...");
				break logging;
			}
			else
			{
				Log.d(TAG, "API == 29, with storage migration: READ_EXTERNAL_STORAGE necessary");
				requestingAndroidPermission = readStoragePermission;
			}
		}
		else // 30 and above
		{
			if(ScopedStorageMigration.skipMigration(activity, true))
			{
				Log.d(TAG, "API >= 30, no storage permission possible and not necessary.");
				break logging;
			}
			else
			{
				Log.w(TAG, "API >= 30, no storage permission possible but potentially necessary (read-test data not possible)");
				break logging;
			}
		}
		}
		
		// With no permission to request, the method reports granted, so init goes straight on to
		// the chooser.
		if(requestingAndroidPermission != null)
		{
			permissionGranted = PermissionRequestUtil.isPermissionGranted(activity, requestingAndroidPermission);
			if(!permissionGranted)
			{
				// app is to be finished upon denial
				Intent requestPermissionIntent = PermissionRequestActivity.createIntent(activity, requestingAndroidPermission,
				                                                                         activity.getString(R.string.quit_app_without_storage_permission_info_title),
				                                                                         activity.getString(R.string.quit_app_without_storage_permission_info_message)
				                                                                         , !finishOnStoragePermissionDenied,
				                                                                         activity.getString(R.string.grant_permission),
				                                                                         activity.getString(R.string.quit_app), true);
				
				Log.d(TAG, "checkPermission(..): start requestPermissionIntent for " + requestingAndroidPermission);
				activity.startActivityForResult(requestPermissionIntent, ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE);
			}
		}
		Log.d(TAG, "leave checkPermission(..) permissionGranted=" + permissionGranted);
		return permissionGranted;
	}
    
	/**
	 * A scan result starts the downloader with the scanned text after DbDownloader adjusts it. A
	 * download result updates the published time and cached metadata and reopens the chooser. A
	 * terms result decides success or cancel and releases the blocked init.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == IMAGE_CODE_READER_ACTIVITY)
		{
			if (data != null)
			{					
				String downloadDataString = data.getStringExtra("SCAN_RESULT");
				downloadDataString = DbDownloader.checkAndModifyDownloadInfo(downloadDataString);

				File folderToSaveDownloadedFile = BELTAVIOBackend.getExternalDbFolder(true);

				Activity mainActivity = (Activity) AndroidTaskProvider.getActivityContext();
				Intent downloadIntent = new Intent(mainActivity, DbDownloader.class);
				Bundle downloadBundle = new Bundle();
				downloadBundle.putString("download_data_string", downloadDataString);
				downloadBundle.putString("save_folder_path", folderToSaveDownloadedFile.getAbsolutePath());
				downloadIntent.putExtras(downloadBundle);
				
				if(mainActivity instanceof BELTAVIOPositioningLibraryActivity)
				{
					((BELTAVIOPositioningLibraryActivity) mainActivity).startActivityForResult(downloadIntent,
					                                                                               DB_DOWNLOADER_ACTIVITY,
					                                                                               new BELTAVIOBackend());
				}
				else
				{
					mainActivity.startActivityForResult(downloadIntent, DB_DOWNLOADER_ACTIVITY);
				}
			}
		}
		else if (requestCode == DB_DOWNLOADER_ACTIVITY)
		{
			if (data != null)
			{
				String downloadedFileName = data.getStringExtra("download_filename");	
				
				// The stored published time is dropped before the result code is checked, so a
				// failed download leaves the entry counted as not downloaded.
				UUID dbIdToDownload = StringUtil.parseUuidOrNull(data.getStringExtra("dbid_to_download"));
				if(dbIdToDownload != null)
				{
					Preferences.DbSubAppMetaData.deleteMappedPublishedTime(dbIdToDownload);
				}

				if (resultCode == Activity.RESULT_OK)
				{
					Log.i(TAG, "Download of " + downloadedFileName + " successful");

					if(dbIdToDownload != null)
					{
						String downloadedDbIdPublishDate = data.getStringExtra("downloaded_dbId_publishDate");
						if(downloadedDbIdPublishDate != null)
						{
							Date publishDate = AndroidTaskProvider.parseDbPublishedDate(downloadedDbIdPublishDate);
							Preferences.DbSubAppMetaData.mapDbIdToPublishedTime(dbIdToDownload, publishDate);
						}
					}
					
					// Clearing the cached name and icon makes the next prepareDatabases open the
					// new file again and read its metadata.
					Preferences.DbSubAppMetaData.deleteMappedAppName(downloadedFileName);
					AndroidTaskProvider.deleteCachedDbAppIcon(downloadedFileName);

					String dbIdentification = downloadedFileName.replace(".h2.db", "");
					// The downloaded database becomes the last used name, without suffix, before
					// the chooser is rebuilt.
					AndroidTaskProvider.getPreferences().setString(Preferences.Keys.LAST_USED_DATABASE_NAME, dbIdentification);	
					showDatabaseChooser();
				}
				else
				{
					Log.i(TAG, "Download of " + downloadedFileName	+ " not successful");

					AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.download_not_successful) + ": " + downloadedFileName);
					
					showDatabaseChooser();           		
				}
			}
		}
		else if (requestCode == SHOW_DB_TERMS_SCREEN_REQUEST)
		{ 
			if(resultCode == Activity.RESULT_OK)
			{
				prepareForAppStartGo();
			}
			else
			{
				prepareForAppStartCancel(); 
			}
			
			// Always runs after the terms screen, so the init caller returns whether the user
			// accepted or declined.
			releaseInitLockAndStart();
		}
	}
	
	/**
	 * Camera grant restarts the scan and a refusal reopens the chooser. Granted storage permission
	 * runs init again on a new thread, because init blocks. A refusal marks the start as failed,
	 * tells the user, wakes waiters on the activity and on INIT_LOCK, and finishes the activity.
	 */
	public static void onRequestPermissionsResult(int requestCode,
	                                              String[] permissions,
	                                              int[] grantResults)
	{
		if (requestCode == ASK_SCAN_QR_CAMERA_PERMISSIONS_REQUEST_CODE)
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				startQrCodeScanner();
			}
			else
			{
				showDatabaseChooser();
			}
		}
		else if (requestCode == ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE)
		{
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				new Thread(new Runnable()
				{	
					@Override
					public void run()
					{
						init();
					}
				}).start();
			}
			else
			{
				String permissionListString = StringUtil.concat(Arrays.asList(permissions), ",", 500, "", false, true, false);
				Log.wtf(TAG, "essential permission(s) NOT granted, finish activity (" + permissionListString + ")");
				BELTAVIOBackend.initializedSuccessfully = false;
				AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.quitting_app_without_storage_permission_message));
				BELTAVIOPositioningLibraryActivity activity = BackgroundService.getActivity();
				// Wakes any thread waiting on the activity's monitor before the activity is
				// finished.
				synchronized(activity)
				{
					activity.notifyAll();
				}
				
				releaseInitLockAndStart();
				
				activity.finishActivity();		
			}
		}
	}

	/**
	 * Accepts plain files ending with ".h2.db"; lock files, with their other suffix, and folders
	 * are rejected.
	 */
	public static class DatabaseFileFilter implements FileFilter
	{
		@Override
		public boolean accept(File file)
		{
			return file.isFile() && file.getName().endsWith(".h2.db");
		}
	}

	/**
	 * Uses the asset descriptor's declared length for the free-space check.
	 */
	private static boolean copyData(AssetFileDescriptor input, File outputFile)
			throws IOException
	{
		InputStream inputStream = input.createInputStream();
		long fileLength = input.getLength();
		
		return copyData(inputStream, outputFile, fileLength);
	}

	public static boolean copyData(InputStream input, long fileLength, File outputFile) throws IOException
	{
		return copyData(input, outputFile, fileLength);
	}

	/**
	 * Opens a stream on the source file and passes its length for the space check.
	 */
	private static boolean copyData(File input, File outputFile) throws IOException
	{
		return copyData(new FileInputStream(input), outputFile, input.length());
	}

	/**
	 * The output file is created or truncated before anything else. The copy runs only when the
	 * free space exceeds fileLength. For example, 300 MB needed with 200 MB free reports "100 MB
	 * more needed" and copies nothing. A null stream or too little space deletes the output and
	 * returns false.
	 */
	private static boolean copyData(InputStream inputStream, File outputFile,
			long fileLength) throws IOException
	{
		boolean success = false;

		FileOutputStream outStream = new FileOutputStream(outputFile);
		if(inputStream != null)
		{
			long freeSpace = fileLength - outputFile.getFreeSpace();
			if(freeSpace < 0)
			{
				// show copy progress to user, must be called async
				copyProgressDialogShow(true);
				// Copies in 1 MiB chunks until read returns no more bytes.
				byte readBytes[] = new byte[1024 * 1024]; // read 1 MegaByte chunks
				int bytesRead = 0;
				while((bytesRead = inputStream.read(readBytes)) > 0)
				{
					outStream.write(readBytes, 0, bytesRead);
				}
				inputStream.close();
				outStream.close();		
				success = true;
			}
			else
			{
				String msg = "Not enough internal disk space. " + freeSpace / 1024 / 1024 + " MB more needed to install!";
				Log.e(TAG, msg);
				AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.not_enough_internal_disk_space) + "\n" + freeSpace / 1024 / 1024 + " " + AndroidTaskProvider.getString(R.string.mb_more_needed_to_start));
			}
		}
		
		if(!success)
		{
			outputFile.delete();
		}
		// The progress dialog is dismissed on success and on failure alike, so each successful
		// show is paired with a dismissal.
		copyProgressDialogDismiss();
		Log.d(TAG, "copy data successful=" + success);
		return success;
	}
}
