/*
 * Runs the app's launch sequence: it shows the splash screen, checks the basic permission, makes
 * sure the terms of use are accepted, and then starts the app. onResume calls
 * checkPermissionAndPrepareStart, which calls prepareStart. That step either opens the terms
 * screen, whose result comes back through onActivityResult before the next onResume retries, or
 * calls proceedWithOfflineAppStart. On a pool thread, that method moves legacy storage and
 * prepares the databases. After a minimum splash time it posts the start of the next activity back
 * to the UI thread, and this activity then finishes. The field permissionRequestStarted counts
 * attempts, and offlineAppStartInProgress stops a second start.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;

import androidx.core.splashscreen.SplashScreen;

import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.AppTermsOfUseActivity;
import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.ScopedStorageMigration;
import com.beltavio.android.lbs.R;
import com.beltavio.android.lbs.activities.generic.GenericLbsApp;
import com.beltavio.android.permission.PermissionRequestActivity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LaunchSplashscreen
    extends Activity
    implements ActivityCompat.OnRequestPermissionsResultCallback {

	public static final String TAG = LaunchSplashscreen.class.getSimpleName();
	/**
	 * Identifies the terms-of-use screen's result in onActivityResult.
	 */
	public static final int SHOW_APP_TERMS_SCREEN_REQUEST = AndroidTaskProvider.getUniqueActivityRequestCode();
	/**
	 * Minimum time the splash stays visible; background preparation time is subtracted from it.
	 */
	private static int MINIMAL_SPLASH_SCREEN_TIME_OUT_ms = 600;

@Override
protected void onCreate(Bundle savedInstanceState) {
	
    Log.d(TAG, "enter onCreate(..)");
    // Window features must be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    // Installed before super.onCreate, as the splash screen compat library requires.
    SplashScreen.installSplashScreen(this);
    
	super.onCreate(savedInstanceState);

	// Both branches only log the launching intent's data URI, noting whether this activity is the
	// root of its task.
	if (!isTaskRoot()) {
		Intent intent = getIntent();
		String requestCode_getAction = intent.getAction();
		Uri requestCode_getData = intent.getData();
		Log.i(TAG, "task NOT root intent URI: " + requestCode_getData);
	} else {
		Intent intent = getIntent();
		String requestCode_getAction = intent.getAction();
		Uri requestCode_getData = intent.getData();
		Log.i(TAG, "task IS root intent URI: " + requestCode_getData);
	}

	setContentView(R.layout.beltavio_appyourpassion_launch_splash);

	// Configured in onCreate, before onResume begins the start sequence that calls
	// AndroidTaskProvider.
	AndroidTaskProvider.setupAppData(this,
			getString(R.string.spot_app_name),
			getString(R.string.spot_app_data_folder_name),
			getString(R.string.app_base64_key),
			getString(R.string.app_expansion_file_1_app_version),
			getString(R.string.app_expansion_file_1_size_bytes),
			getString(R.string.app_expansion_file_2_app_version),
			getString(R.string.app_expansion_file_2_size_bytes));
	
    Log.d(TAG, "leave onCreate(..)");
}

@Override
protected void onResume() {
    Log.d(TAG, "enter onResume(..)");
	 
	super.onResume();

    // Once the background start has begun, later resumes must not check again or launch a second
    // preparation.
    if (!offlineAppStartInProgress) {
        checkPermissionAndPrepareStart();
    }

    Log.d(TAG, "leave onResume(..)");
}

/**
 * Number of permission checks so far; 1 means the first attempt, and onActivityResult treats a
 * count above 1 as a repeated request.
 */
private int permissionRequestStarted = 0;
private boolean userAlreadySentToPermissionSettings = false;
private boolean offlineAppStartInProgress = false;

private void checkPermissionAndPrepareStart() {
    Log.d(TAG, "enter checkPermissionAndPrepareStart(..)");

    ++permissionRequestStarted;

    // The second argument is true only on the first call; when permission is not yet granted
    // nothing else happens here, and a later onResume tries again.
    boolean permissionGranted = BELTAVIOBackend.checkBasicPermission(this, permissionRequestStarted == 1);
    if (permissionGranted) {
        prepareStart();
    }

    Log.d(TAG, "leave checkPermissionAndPrepareStart(..) permissionGranted=" + permissionGranted);
}

private void prepareStart() {
    Log.d(TAG, "enter prepareStart(..)");

	BELTAVIOBackend.initLog4j();

    String appTermsOfUseFilename = AndroidTaskProvider.getString(R.string.app_terms_of_use_asset_filename);
    // A null or empty asset filename means no terms screen is configured, so acceptance is not
    // required.
    boolean termsOfUseFileConfigured = appTermsOfUseFilename != null && !appTermsOfUseFilename.isEmpty();

    Preferences pref = AndroidTaskProvider.getPreferences();
    boolean alreadyAccepted = pref.getBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, Boolean.valueOf(false));
    // A stored acceptance of false, or no entry, shows the terms screen again on each start.
    if (termsOfUseFileConfigured && !alreadyAccepted) {
        Intent showAppTermsIntent = new Intent(AndroidTaskProvider.getActivityContext(), AppTermsOfUseActivity.class);
        showAppTermsIntent.putExtra("terms_asset_filename_intent_extra_key", appTermsOfUseFilename);
        startActivityForResult(showAppTermsIntent, SHOW_APP_TERMS_SCREEN_REQUEST);
    } else {
        // show the splash screen a minimum amount of time to avoid flickering
        proceedWithOfflineAppStart();
    }

    Log.d(TAG, "leave prepareStart(..)");
}

private void proceedWithOfflineAppStart() {
    Log.d(TAG, "enter proceedWithOfflineAppStart(..)");

    // Set before the background work is queued so an onResume arriving meanwhile skips the start
    // sequence.
    offlineAppStartInProgress = true;

    final long splashScreenStartTime = System.currentTimeMillis();
    // Created on the UI thread, so the delayed runnable below runs there even though it is posted
    // from a pool thread.
    final Handler uiHandler = new Handler();

    AndroidTaskProvider.executeWithPoolThread(new Runnable() {
        @Override
        public void run() {
            if (!ScopedStorageMigration.skipMigration(LaunchSplashscreen.this, true)) {
                performScopedStorageMigration();
            }
            BELTAVIOBackend.prepareDatabases();
            // Read on the pool thread and captured as finals for the UI runnable.
            final int launchableInternalDbsCount = BELTAVIOBackend.getLaunchableInternalDatabasesMenuItems().size();
            final boolean ALLOW_INTERNAL_DB_ONLY_APP = PrefsRepository.getPrefs("General").getBoolean("allow_internal_db_only_app", false);

            long time_spent = System.currentTimeMillis() - splashScreenStartTime;
            long remainingTime = MINIMAL_SPLASH_SCREEN_TIME_OUT_ms - time_spent;
            // Clamped so slow preparation posts at once: 250 ms spent gives 350 ms remaining; 900
            // ms spent gives -300, so 0.
            remainingTime = Math.max(0, remainingTime);

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With the flag set, 0 or 1 launchable internal databases open GenericLbsApp
                    // directly; 2 or more, or the flag unset, open the launcher.
                    if (ALLOW_INTERNAL_DB_ONLY_APP && launchableInternalDbsCount <= 1)
                        startLbsApp();
                    else {
                        startAppLauncher();
                    }
                    // Removes the splash from the back stack once the next activity is started.
                    finish();
                }
            }, remainingTime);
        }
    });

    Log.d(TAG, "leave proceedWithOfflineAppStart(..)");
}

/**
 * Runs on the pool thread and catches every Throwable, so a failed migration is only logged and
 * startup continues. The skip flag is set after any completed migration attempt, including one
 * where a move failed, and after a check that finds no legacy data. It is not set when init fails,
 * so the next launch tries again.
 */
private void performScopedStorageMigration() throws IllegalStateException {
    ScopedStorageMigration.AlertDialogWrapper dlgWrapper = null;
    try {
        ScopedStorageMigration scopedStorageMigration = new ScopedStorageMigration();
        boolean initSuccess = scopedStorageMigration.init(this);
        if (initSuccess) {
            if (scopedStorageMigration.legacyDataExists()) {
                long startTime = System.currentTimeMillis();
                boolean movedDataStore = false;
                boolean movedDatabases = false;

                File legacyDataRoot = scopedStorageMigration.getLegacyRoot();
                long legacyDataSize = ScopedStorageMigration.getByteCount(legacyDataRoot);
                // An empty legacy root counts as fully moved, so it is simply deleted below.
                if (legacyDataSize > 0) {
                    Log.i(TAG, "start legacy data migration");

                    dlgWrapper = new ScopedStorageMigration.AlertDialogWrapper(this);
                    dlgWrapper.showDialog(legacyDataSize);

                    scopedStorageMigration.deleteLogFiles();

                    movedDataStore = scopedStorageMigration.moveDataStore();
                    movedDatabases = scopedStorageMigration.moveDatabases();

                    ScopedStorageMigration.setSkipMigration();
                } else {
                    movedDataStore = true;
                    movedDatabases = true;
                    ScopedStorageMigration.setSkipMigration();
                }

                // The legacy root is deleted only when both moves report success; otherwise the
                // old data stays in place.
                if (movedDataStore && movedDatabases) {
                    try {
                        FileUtils.deleteDirectory(legacyDataRoot);
                    } catch (IOException e) {
                        Log.e(TAG, "could not delete legacy data root after data migration: " + legacyDataRoot);
                    }
                }

                long endTime = System.currentTimeMillis();
                Log.i(TAG, "data migrated in " + (endTime - startTime) + "ms");
            } else {
                ScopedStorageMigration.setSkipMigration();
                Log.i(TAG, "no legacy data exists");
            }
        } else {
            Log.e(TAG, "ScopedStorageMigration init failed");
        }
    } catch (Throwable t) {
        Log.e(TAG,"error while moving data to new storage location",t);
    } finally {
        // The progress dialog is dismissed in every outcome, including exceptions.
        if (dlgWrapper != null) {
            dlgWrapper.dismissDialog();
        }
    }
}

private void startAppLauncher() {
    Intent startAppLauncher = new Intent(getApplicationContext(), BELTAVIOLbsAppLauncher.class);
    Intent callingIntent = getIntent();
    Uri intentUri = callingIntent.getData();
    Log.d(TAG, "intentUri=" + intentUri);
    // Only a URI recognised as a policy QR code is forwarded to the launcher, as a string extra.
    if (intentUri != null && InsurancePolicyErvAt.isPolicyQrCode(intentUri.toString())) {
        startAppLauncher.putExtra("InsurancePolicyErvAt.data_import_url", intentUri.toString());
    }
    startActivity(startAppLauncher);
}

private void startLbsApp() {
    Intent startLbsApp = new Intent(getApplicationContext(), GenericLbsApp.class);
    startActivity(startLbsApp);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.d(TAG, "enter onActivityResult(..)");

	if (requestCode == SHOW_APP_TERMS_SCREEN_REQUEST) {
        // A decline is stored as false too, so the terms screen appears again on the next launch.
        boolean acceptedByUser = resultCode == Activity.RESULT_OK;
        Preferences preferences = AndroidTaskProvider.getPreferences();
        preferences.setBoolean(Preferences.Keys.TERMS_OF_USE_ACCEPTED_BY_USER, acceptedByUser);
        // On acceptance nothing more is needed here: onResume follows this callback, and
        // prepareStart then sees the stored acceptance.
        if (acceptedByUser) {
            Log.i(TAG, "terms of use accepted, resume app");
        } else {
            Log.i(TAG, "terms of use not accepted, close app");
            AndroidTaskProvider.informUserLong(getString(R.string.quitting_app_terms_denied_message));
            finish();
        }
    } else if (requestCode == AndroidTaskProvider.ANDROID_APPLICATION_DETAILS_SETTINGS_ACTIVITY) {
        // The following onResume repeats the permission check.
        Log.i(TAG, "return from app settings, resume app");
	} else if (requestCode == BELTAVIOBackend.ASK_ESSENTIAL_PERMISSIONS_REQUEST_CODE) {
        // Starts as true, so a cancelled result closes the app.
        boolean closeApp = true;
        if (resultCode == Activity.RESULT_OK) {
            boolean permissionGranted = data.getBooleanExtra(PermissionRequestActivity.Extra.PERMISSION_GRANTED.name, false);
            boolean rationalPresented = data.getBooleanExtra(PermissionRequestActivity.Extra.RATIONAL_PRESENTED.name, false);
            // Denied, no rationale shown, first attempt (count 1): closeApp is false and the next
            // onResume asks again. Denied on the second attempt: the app closes.
            closeApp = !permissionGranted && (rationalPresented || permissionRequestStarted > 1);
            Log.d(TAG, "permissionGranted=" + permissionGranted + ", closeApp=" + closeApp);
        }
        if (closeApp) {
            AndroidTaskProvider.informUserLong(getString(R.string.quitting_app_without_storage_permission_message));
            finish();
        }
	} else {
        Log.w(TAG, "unknown requestCode in onActivityResult: " + requestCode);
    }

    Log.d(TAG, "leave onActivityResult(..)");
}

}
