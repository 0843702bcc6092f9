/*
 * An abstract Android activity base that starts a background service and asks it to load the
 * database named in the launching intent. Once the service reports that it is running, the
 * activity registers itself as a position observer, and it tears the sensor, database and service
 * down in onDestroy. Position updates arrive through positionChanged and go to setSensorPosition,
 * which stores the start and current coordinates, starts tracking or keeps a manual position, and
 * asks the subclass to redraw. Subclasses supply the GUI steps, and the options menu drives
 * stopping or re-positioning. Re-positioning spawns a thread that waits on this activity's monitor
 * until setSensorPosition delivers a new anchored start position. The class also pauses and
 * resumes a high-resolution image sync according to preferences, and routes activity and
 * permission results to handlers registered by request code.
 */
package com.beltavio.android.backend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.TrackRepositoryListener;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.SensorPositionObserver;
import com.beltavio.android.backend.sensor.SensorCorrectionHandler;
import com.beltavio.android.backend.sync.HighResImageSyncHandler;
import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.StartTrackingThread;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.permission.PermissionRequestUtil;
import com.beltavio.android.permission.PermissionResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Position fields are read and written both from the UI thread and from worker threads created
 * here; only setSensorPosition and startSensorRePositionProcedure lock this instance, and the
 * waiting threads use its monitor.
 */
public abstract class BELTAVIOPositioningLibraryActivity extends Activity implements
        SensorPositionObserver, TrackRepositoryListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * {@link Intent} extra key identifying the database to load
     */
    public static final String EXTERNAL_DB_TO_LOAD_INTENT_EXTRA_KEY = "DbToLoadName";

    private static final String TAG = BELTAVIOPositioningLibraryActivity.class
            .getSimpleName();

    // ids of menu options
    protected static int ID_MENU_POSITIONING = AndroidTaskProvider.getUniqueOptionsMenuIdCode();

    /**
     * holds ids of menu options which should be hidden (non visible)
     */
    protected final Set<Integer> OPTION_IDS_TO_HIDE = new HashSet<>();

    // unique codes for intents of activity
    public static final int BT_DEVICE_DISCOVERY_ACTIVITY_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();
    /**
     * code used for location permission requests
     */
    public static final int ASK_FOR_LOCATION_PERMISSION_REQUEST_CODE = AndroidTaskProvider.getUniqueActivityRequestCode();

    /**
     * Filled by the three-argument startActivityForResult and read in onActivityResult; entries
     * are never removed, so reusing a request code replaces the earlier handler.
     */
    private final Map<Integer, ActivityReturnHandler> activityReturnHandlerRequestCodeMap = new HashMap<Integer, ActivityReturnHandler>();
    /**
     * Receives a handler only when startPermissionRequest actually has to ask; the location
     * request code is answered inline in onRequestPermissionsResult and is never looked up here.
     */
    private final Map<Integer, PermissionResultHandler> permissionRequestHandlerRequestCodeMap
            = new HashMap<Integer, PermissionResultHandler>();

    /**
     * Replaced by a fresh SensorCorrectionHandler on every sensor start and every re-positioning;
     * while it is still null, setHeading and cancelSetHeading do nothing.
     */
    private SensorCorrectionHandler correctHeadingCalculator = null;

    /**
     * sensorStartPosition is where tracking was anchored and sensorPosition is the latest fix;
     * oldSensorPosition keeps the last fix during re-positioning so getSensorGlobalPosition still
     * has something to return.
     */
    protected Coordinate sensorStartPosition = null, sensorPosition = null,
            oldSensorPosition = null;

    /**
     * Set when the sensor is not ready at the moment a start position arrives; while non-null it
     * follows every new sensorPosition, and stopping the sensor sets it to the last global
     * position.
     */
    protected Coordinate manualPosition = null;

    /**
     * Called directly from the worker threads in startSensor as well as from other paths, so an
     * implementation cannot assume it runs on the UI thread.
     */
    abstract public void drawViews();

    abstract public void startSetPosition();

    /**
     * Invoked through runOnUiThread with the start coordinate, before the sensor start or
     * re-positioning has completed.
     */
    abstract protected void startSetHeadingGui(Coordinate startPosition);

    /**
     * stopSensorProcedure calls this on the activity that BackgroundService currently holds, not
     * necessarily on this instance.
     */
    abstract public void finishHeadingCorrectionInGui();

    /**
     * Read on the sensor start thread and passed to StartTrackingThread.run.
     */
    abstract protected Region getRegion();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is published to the service before it starts, so the service and the
        // onStart polling thread can find it.
        BackgroundService.setActivity(this);

        // read db to load
        final String dbToLoadName = getIntent().getStringExtra(
                EXTERNAL_DB_TO_LOAD_INTENT_EXTRA_KEY);
        // The extra is null when the intent lacks it, and it is passed on unchanged.
        startServices(dbToLoadName);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // wait for background service to finish starting in background thread and register as position observer
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // wait for background service to finish starting
                while (BackgroundService.isRunning() == false && BackgroundService.getActivity() != null) {
                    // The loop exits once the service is running, or once onDestroy has cleared
                    // the activity. wait(1000) wakes every second on its own, and the notifyAll in
                    // setSensorPosition can wake it earlier.
                    final BELTAVIOPositioningLibraryActivity activity = BackgroundService.getActivity();
                    if (activity != null) {
                        // wait requires owning the monitor of the object waited on, hence the
                        // lock.
                        synchronized (activity) {
                            try {
                                activity.wait(1000);
                            } catch (final InterruptedException e) {
                                Log.d(TAG, "interrupted while wating for background service to be running", e);
                            }
                        }
                    } else {
                        Log.w(TAG, "BackgroundService.getActivity() returned null - already being destroyed?");
                    }
                }

                // If the loop ended because the activity was cleared, the service is still not
                // running and no observer is registered.
                if (BackgroundService.isRunning()) {
                    BackgroundService.getSensorAccess()
                            .registerLocalPositionObserver(BELTAVIOPositioningLibraryActivity.this);
                    Log.d(TAG,
                            "registered BELTAVIOPositioningLibraryActivity instance as PositionObserver");
                } else {
                    Log.w(TAG, "background service not running. No position observer registered.");
                }
            }
        });
        t.start();
    }

    @Override
    protected void onPause() {
        // The flag stored here is what onResume checks in ask-only-at-startup mode to decide
        // whether to restart the sync.
        if (BackgroundService.getDatabaseAccess() != null) {

            final HighResImageSyncHandler highResolutionImageSyncHandler = BackgroundService.getDatabaseAccess()
                    .getHighResolutionImageSyncHandler();

            final Preferences prefs = AndroidTaskProvider.getPreferences();
            final boolean isSyncOngoing = highResolutionImageSyncHandler.isSyncOngoing();
            prefs.setBoolean(
                    Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE,
                    isSyncOngoing);

            // Example: sync running and the only-at-startup preference false means the sync is
            // shut down now and restarted unconditionally in onResume; with the preference true,
            // the sync keeps running and onResume handles it.
            if (isSyncOngoing && (prefs.getBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, false) == false)) {
                // user is not asked for resuming sync so pause it here
                highResolutionImageSyncHandler.shutdown();
                AndroidTaskProvider.informUserShort(AndroidTaskProvider
                        .getString(R.string.high_res_image_sync_paused));
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (BackgroundService.getDatabaseAccess() != null) {
            final HighResImageSyncHandler highResolutionImageSyncHandler = BackgroundService
                    .getDatabaseAccess().getHighResolutionImageSyncHandler();

            final Preferences prefs = AndroidTaskProvider.getPreferences();

            // In normal mode the sync is restarted on each resume, passing true so the handler may
            // ask the user about continuing.
            if (prefs.getBoolean(Preferences.Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, false) == false) {
                // in this case the sync is activated normally (ask for
                // continue if downloads are large and WiFi later on)
                highResolutionImageSyncHandler.startSyncIfNecessary(true);
            } else {
                // user is asked for resuming sync at resume so do the sync if
                // it was running at pause
                if (prefs.getBoolean(
                        Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_RUNNING_AT_PAUSE, false)) {
                    // re-start sync but ask for continuing if sync is still
                    // running and WiFi availability changed
                    final boolean askUserForResumingDownloads = prefs.getBoolean(
                            Preferences.Keys.HIGH_RES_IMAGE_SYNC_WAS_WIFI_WHEN_STARTED, false);
                    // The user is asked only if the sync was started on WiFi and WiFi is no longer
                    // available; otherwise it resumes silently.
                    highResolutionImageSyncHandler.startSyncIfNecessary(askUserForResumingDownloads
                            && !highResolutionImageSyncHandler.isWifi());
                }
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unlike onPause, this shuts an ongoing sync down whatever the preference says.
        if ((BackgroundService.getDatabaseAccess() != null)
                && BackgroundService.getDatabaseAccess().getHighResolutionImageSyncHandler()
                .isSyncOngoing()) {
            BackgroundService.getDatabaseAccess().getHighResolutionImageSyncHandler().shutdown();
            AndroidTaskProvider.informUserShort(AndroidTaskProvider
                    .getString(R.string.high_res_image_sync_paused));
        }

        if (BackgroundService.getSensorAccess() != null) {
            // also remove this instance as position observer (it is registered within onStart())
            BackgroundService.getSensorAccess().unRegisterLocalPositionObserver(this);
            Log.d(TAG, TAG + " unregistered as PositionObserver");
        }
    }

    /**
     * @param dbToLoadNameParam identifier of the database to load
     */
    private void startServices(final String dbToLoadNameParam) {
        // The activity reference is refreshed even when the service is already running.
        BackgroundService.setActivity(this);

        // This guard keeps a second onCreate from launching the service again while it is still
        // being created or is already running.
        if (!BackgroundService.isRunning() && !BackgroundService.isCreating()) {

            Log.d(TAG, "Starting Service");

            // start the service
            final Intent serviceIntent = new Intent(
                    BELTAVIOPositioningLibraryActivity.this,
                    BackgroundService.class);
            serviceIntent.putExtra(EXTERNAL_DB_TO_LOAD_INTENT_EXTRA_KEY,
                    dbToLoadNameParam);
            startService(serviceIntent);
        }
    }

    /**
     * stops the service
     */
    private void stopServices() {
        Log.d(TAG, "Stopping background service");
        // The service's running flag is cleared before the platform is told to stop it.
        BackgroundService.stopRunning();
        stopService(new Intent(BELTAVIOPositioningLibraryActivity.this, BackgroundService.class));
    }

    /**
     * finishes this activity (necessary so subclass has access)
     */
    public void finishActivity() {
        finish();
    }

    /**
     * stops the sensor, rolls back and closes the current db and stops the background service
     */
    private void finishActivityTasks() {
        // The steps run in order: clear the manual sensor position, stop the sensor, roll back and
        // close the database, exit the application, then stop the service. Any exception skips the
        // remaining steps and is logged without its stack trace.
        try {
            // kills currently running sensorAccess if any
            if (BackgroundService.getSensorAccess() != null)
                BackgroundService.getSensorAccess().setSensorPositionManually(null);

            if (BackgroundService.getSensorAccess() != null)
                BackgroundService.getSensorAccess().stopAll();

            if (BackgroundService.getDatabaseAccess() != null) {
                BackgroundService.getDatabaseAccess().rollback();
                BackgroundService.getDatabaseAccess().finish();
            }

            AndroidTaskProvider.exitApplication();
            stopServices();
        } catch (final Exception e) {
            Log.e(TAG, "Error in finishActivityTasks()");
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the activity after the tasks also lets a still-waiting onStart polling thread
        // leave its loop.
        Log.e(TAG, "enter onDestroy()");
        finishActivityTasks();
        BackgroundService.setActivity(null);
        super.onDestroy();
    }

    /**
     * starts a new thread that waits until tracking is possible to start.
     */
    private void startSensor(final Coordinate sensorStartPosition) {
        // An outer worker thread starts two threads: one that blocks in StartTrackingThread.run,
        // and one that joins it and anchors the position on success. Meanwhile it shows the
        // heading GUI on the UI thread.
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Gives this worker thread a Looper; Looper.loop is never called here.
                Looper.prepare();
                final Thread startThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The new correction handler is stored in the field as it is passed, so
                        // setHeading from the GUI acts on the same handler the tracking start
                        // uses.
                        StartTrackingThread.run(
                                sensorStartPosition,
                                correctHeadingCalculator = new SensorCorrectionHandler(),
                                getRegion(),
                                BELTAVIOPositioningLibraryActivity.this);
                        // On failure the heading GUI already shown is cancelled, both positions
                        // are cleared so the next setSensorPosition treats its coordinate as a new
                        // start, and the user is informed.
                        if (!StartTrackingThread.wasLastStartSuccessful()) {
                            // cancel set heading if connection failed
                            cancelSetHeading();
                            sensorPosition = null;
                            BELTAVIOPositioningLibraryActivity.this.sensorStartPosition = null;
                            AndroidTaskProvider.informUserShort(AndroidTaskProvider.getString(R.string.could_not_connect_to_sensor));
                            drawViews();
                        }
                    }
                });

                // The heading GUI appears right away rather than after the start completes; a
                // failed start undoes it via cancelSetHeading.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startSetHeadingGui(sensorStartPosition);
                    }
                });
                startThread.start();

                // Thread to reset sensorConditions as soon as tracking
                // successfully started
                final Thread resetSensorConditionsThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // An interrupt is ignored and falls through to the success check, which
                        // may then see the result of an unfinished start.
                        try {
                            // waits until start of sensor if running
                            startThread.join();
                        } catch (final InterruptedException e) {
                        }
                        if (StartTrackingThread.wasLastStartSuccessful()) {
                            final BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
                            if (sensorAccess != null) {
                                // On success the start coordinate given to startSensor is pushed
                                // to the sensor access as a manual position.
                                sensorAccess.setSensorPositionManually(sensorStartPosition);
                            } else {
                                Log.w(TAG, "sensorAccess == null when startSensor(..) is completing");
                            }
                        }
                    }
                });
                resetSensorConditionsThread.start();

                // This redraw does not wait for either thread, so it shows the state before
                // tracking has started.
                drawViews();
            }
        });

        t.start();
    }

    /**
     * sets correction of heading calculation according to manual interaction of
     * user
     *
     * @param start
     * @param end
     */
    public void setHeading(final Coordinate start, final Coordinate end) {
        if (correctHeadingCalculator != null) {
            // The start and end coordinates come from the user's manual heading gesture in the
            // GUI.
            correctHeadingCalculator.setHeadingCorrectionGuideline(start, end);
        }
    }

    public void cancelSetHeading() {
        if (correctHeadingCalculator != null) {
            try {
                // Any exception from cancelling is swallowed, so this can be called after a failed
                // start without further checks.
                correctHeadingCalculator.cancelCorrection();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null position is ignored. Example: the first call with no start position stores the
     * coordinate as the start, then starts the sensor if the sensor access is ready, or else keeps
     * it as manualPosition. Later non-anchored calls only update sensorPosition. An anchored call
     * always re-anchors, and it also wakes threads waiting on this monitor.
     */
    public synchronized void setSensorPosition(
            final Coordinate sensorPosition, final boolean anchor) {
        if (sensorPosition == null) {
            return;
        }

        // if sensor start was called new coordinate
        if (this.sensorStartPosition == null || anchor) {
            this.sensorStartPosition = new Coordinate(sensorPosition);

            // This assumes the sensor access exists, since it is dereferenced without a check.
            if (BackgroundService.getSensorAccess().isReadyForStartup())
                startSensor(this.sensorStartPosition);
            else
                manualPosition = this.sensorStartPosition;

            // The sensor proxy's user interaction is told about the new start so its current
            // position matches.
            BackgroundService.getSensorAccess().getSensorProxy().getUserSensorInteraction()
                    .setCurrentPosition(this.sensorStartPosition);

            // The local 2D position is computed only for the log line.
            final Vector2D localPos = CompCtrl.getMapping().toLocal2D(this.sensorStartPosition);
            Log.d(TAG, "Received new start Position " + this.sensorStartPosition + " (" + localPos
                    + ")");
        }
        this.sensorPosition = new Coordinate(sensorPosition);

        // A manual position, once set, tracks each new fix until it is cleared or replaced.
        if (manualPosition != null) {
            manualPosition = this.sensorPosition;
        }

        if (anchor) {
            // This wakes the re-positioning thread, which waits without a timeout, and the onStart
            // polling thread; since the method is already synchronized, the lock is re-entered.
            synchronized (this) {
                notifyAll();
            }
        }
        drawViews();
    }

    /**
     * Resets position, movements and other current sensor conditions.
     */
    public void clearSensorConditions() {
        // Unlike setSensorPosition this is not synchronized. It also empties whatever list
        // getSensorLocationList returns.
        this.sensorStartPosition = null;
        this.sensorPosition = null;
        this.oldSensorPosition = null;
        this.manualPosition = null;
        this.getSensorLocationList().clear();
        drawViews();
    }

    @Override
    public void positionChanged(final BELTAVIOSensorAccess sensorAccess,
                                final Coordinate sensorPosition) {
        // Example: with a start position set but no current fix, the update is dropped and only a
        // redraw happens; with neither set, the update becomes the new start.
        if (isReadyForSensorPosition()) {
            setSensorPosition(sensorPosition, false);
        } else {
            drawViews();
        }
    }

    private boolean isReadyForSensorPosition() {
        // not ready if we have a start position but no
        // corresponding global position:
        return sensorStartPosition == null || sensorPosition != null;
    }

    public List<Coordinate> getSensorLocationList() {
        // This assumes the background service's sensor access is non-null.
        return BackgroundService.getSensorAccess().getReceivedSensorLocationList();
    }

    public Coordinate getSensorGlobalPosition() {
        // During re-positioning sensorPosition is null, so the position held before re-positioning
        // is returned instead.
        return sensorPosition == null ? oldSensorPosition : sensorPosition;
    }

    private void stopSensorProcedure() {
        // The last known position is kept as the manual position before tracking stops, so the
        // view still has a location.
        manualPosition = getSensorGlobalPosition();
        sensorStartPosition = null;
        // This stops through the singleton instance rather than BackgroundService.getSensorAccess,
        // which the rest of the class uses.
        BELTAVIOSensorAccess.getInstance().stopAll();
        BackgroundService.getActivity()
                .finishHeadingCorrectionInGui();
    }

    /**
     * Is used for online/offline sensor selection
     */
    protected void startSensorStartProcedure() {
        // Called only for its side effect of presenting sensor selection; the returned value is
        // discarded. onRequestPermissionsResult calls the same method once location permission is
        // granted.
        BackgroundService.getSensorAccess()
                .getChooseSensorAlert();
    }

    /**
     * The current fix moves to oldSensorPosition and both positions are cleared, so the next
     * setSensorPosition call becomes the new start. The waiting thread cannot enter its
     * synchronized block until this synchronized method returns.
     */
    public synchronized void startSensorRePositionProcedure() {
        oldSensorPosition = sensorPosition;
        sensorPosition = null;
        final Coordinate sensorStartPositionBefore = sensorStartPosition;
        sensorStartPosition = null;
        startSetPosition();
        if (isSensorRunning()) {
            final Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    synchronized (BELTAVIOPositioningLibraryActivity.this) {
                        // Loops until setSensorPosition stores a start position different from the
                        // one held before repositioning; the notifyAll there runs only for
                        // anchored positions, so a non-anchored position never wakes this wait.
                        // A null sensorStartPositionBefore counts as different from any new position.
                        while (sensorStartPosition == null || (sensorStartPositionBefore != null
                                && sensorStartPositionBefore.equals(sensorStartPosition))) {
                            try {
                                Log.d(TAG, "Waiting for manual sensor position");
                                BELTAVIOPositioningLibraryActivity.this.wait();
                            } catch (final InterruptedException e) {

                                // ignore
                            }
                        }
                    }
                    // From here on the thread runs outside the lock and reads the new start
                    // position unguarded.
                    oldSensorPosition = null;
                    final Coordinate manualSensorPosition = new Coordinate(sensorStartPosition);
                    // The sensor is reset to the newly anchored position with a fresh correction
                    // handler, and the heading GUI is then opened for it.
                    BackgroundService
                            .getSensorAccess()
                            .resetSensorConditions(
                                    manualSensorPosition,
                                    correctHeadingCalculator = new SensorCorrectionHandler());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startSetHeadingGui(manualSensorPosition);
                        }
                    });
                }
            });
            t.start();
        }
    }

    /**
     * shows a menu that allows user to start, stop or re-position the sensor
     */
    public void showPositioningMenu() {
        // maps option name to its action
        final Map<String, Runnable> menuOptionNameToRunnableMap;
        menuOptionNameToRunnableMap = new HashMap<String, Runnable>();

        // maps option name to its icon
        final Map<String, Bitmap> optionBitmaps;
        optionBitmaps = new HashMap<String, Bitmap>();

        final Map<String, Integer> optionStyles;
        optionStyles = new HashMap<String, Integer>();

        // maps number to runnable name
        final List<String> positioningMenuOptions = new ArrayList<String>();

        // if loading was successfull
        if (CompCtrl.getMapping() != null) {

            String option;

            // Network positioning counts as running too, but it gets only the stop option.
            boolean isNetworkPositioningStarted = BELTAVIOSensorAccess.getInstance().isGpsNetworkPositioningStarted();
            if (isNetworkPositioningStarted || isSensorRunning())// if sensor is
                // running offer
                // to re set
                // or disconnect
                // sensor
            {

                // build menu option name
                option = AndroidTaskProvider.getString(R.string.positioning_stop)
                        + "\n" + AndroidTaskProvider.getPreferences().getString(Preferences.Keys.STARTED_SENSOR_NAME, null);
                positioningMenuOptions.add(option);
                menuOptionNameToRunnableMap.put(option, new Runnable() {

                    @Override
                    public void run() {
                        stopSensorProcedure();
                    }
                });
                // Icons are sampled to 100 by 100 and every option uses style 0.
                final Bitmap stopIc = AndroidTaskProvider.getSampledBitmap(R.drawable.stop_positioning, 100, 100);
                optionBitmaps.put(option, stopIc);
                optionStyles.put(option, 0);

                // Re-positioning is offered only for a sensor, not for network positioning.
                if (!isNetworkPositioningStarted) {
                    option = AndroidTaskProvider.getString(R.string.positioning_reset);
                    positioningMenuOptions.add(option);

                    menuOptionNameToRunnableMap.put(option, new Runnable() {

                        @Override
                        public void run() {
                            startSensorRePositionProcedure();
                        }
                    });
                    final Bitmap resetIc = AndroidTaskProvider.getSampledBitmap(R.drawable.finger_sensors, 100, 100);
                    optionBitmaps.put(option, resetIc);
                    optionStyles.put(option, 0);
                }
            } else {
                // With nothing running there is no dialog; sensor selection starts on the UI
                // thread instead.
                AndroidTaskProvider.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        startSensorStartProcedure();
                    }
                });
                return;
            }

            // The order of positioningMenuOptions decides each row's index. Example: with a sensor
            // running, row 0 is stop and row 1 is reset.
            final TextIconMenuChooserArrayAdapter posMenuArrayAdapter = new TextIconMenuChooserArrayAdapter(
                    AndroidTaskProvider.getActivityContext(),
                    R.layout.text_icon_menu_row, positioningMenuOptions,
                    optionBitmaps, optionStyles);

            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    AndroidTaskProvider.getActivityContext());
            final String title = AndroidTaskProvider
                    .getString(R.string.positioning_options);
            builder.setTitle(title);

            // set action to execute when button is tapped:
            builder.setSingleChoiceItems(posMenuArrayAdapter, -1,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog,
                                            final int which) {

                            // run the action of the chosen option
                            runOnUiThread(menuOptionNameToRunnableMap
                                    .get(positioningMenuOptions.get(which)));

                            dialog.dismiss();
                        }
                    });

            // show positioning menu
            builder.show();
        } else {
            AndroidTaskProvider.informUserLong(AndroidTaskProvider
                    .getString(R.string.choose_db));
        }
    }

    public boolean isSensorRunning() {
        // This assumes the sensor access and its proxy exist.
        return BackgroundService.getSensorAccess().getSensorProxy().isSensorRunning();
    }

    public void startActivityForResult(final Intent intent,
                                       final int requestCode, final ActivityReturnHandler returnHandler) {

        // The handler is stored before the launch so that onActivityResult can find it by request
        // code.
        activityReturnHandlerRequestCodeMap.put(requestCode, returnHandler);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final ActivityReturnHandler handler = activityReturnHandlerRequestCodeMap
                .get(requestCode);
        // Results for request codes without a registered handler are ignored.
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean startPermissionRequest(final String permission,
                                          final int requestCode, final PermissionResultHandler returnHandler) {
        // Returns true at once when the permission is already held. Otherwise the handler is
        // stored and false is normally returned, with the answer arriving later through
        // onRequestPermissionsResult.
        boolean granted = PermissionRequestUtil.isPermissionGranted(
                this, permission);
        if (!granted) {
            permissionRequestHandlerRequestCodeMap.put(requestCode,
                    returnHandler);
            granted = PermissionRequestUtil
                    .askForPermission(this, permission, requestCode);
            // A true result from askForPermission is still returned as granted, only with a
            // warning logged.
            if (granted) {
                // this even counts as granted = successful
                Log.w(TAG, "thread synchronization problem when requesting permission: " + permission);
            }
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        if (requestCode == ASK_FOR_LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result array, which occurs when the request is interrupted, is treated as a
            // denial, and sensor start-up then does not continue.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                // continue with sensor start-up, which has asked for
                // permission
                BELTAVIOSensorAccess.getInstance().getChooseSensorAlert();
            }
        } else {
            final PermissionResultHandler permissionHandler = permissionRequestHandlerRequestCodeMap.get(requestCode);
            if (permissionHandler != null) {
                permissionHandler.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // The menu is rebuilt from scratch each time it is prepared, so visibility changes take
        // effect at the next opening.
        menu.clear();
        boolean returnValue = false;
        if (isOptionVisible(ID_MENU_POSITIONING)) {
            menu.add(0, ID_MENU_POSITIONING, 0,
                    R.string.positioning);
            // Returning false when the positioning option is hidden keeps Android from showing the
            // menu at all.
            returnValue = true;
        }
        return returnValue;
    }

    // handles the selected menu option
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        if (item.getItemId() == ID_MENU_POSITIONING) {
            showPositioningMenu();
        } else {
            // Any other id returns false, so a subclass override can handle it after calling this
            // method.
            result = false;
        }
        return result;
    }

    /**
     * used to allow or disallow an option to be set
     *
     * @param optionId
     *            id of the option that should be made (in)visible
     * @param makeVisible
     *            true if option should be visible
     */
    protected void allowVisibleOption(final int optionId,
                                      final Boolean makeVisible) {
        // A null visibility flag is treated the same as false, which hides the option.
        if (makeVisible == null || !makeVisible) {
            OPTION_IDS_TO_HIDE.add(optionId);
        } else {
            OPTION_IDS_TO_HIDE.remove(optionId);
        }
    }

    /**
     *
     * @param optionId
     *            id of the option in question
     * @return true if option should be visible
     */
    protected boolean isOptionVisible(final int optionId) {
        // An option is visible unless its id has been added to the hide set; ids never passed to
        // allowVisibleOption count as visible.
        return !OPTION_IDS_TO_HIDE.contains(optionId);
    }
}
