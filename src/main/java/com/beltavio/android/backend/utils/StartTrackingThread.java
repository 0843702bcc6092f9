/*
 * Starts sensor tracking through the static run method, which holds a class-wide lock while it
 * creates an instance and runs it. Each run unregisters its position observers, checks that the
 * sensor system is ready and starts tracking with a StartState. It registers the observers again
 * only if isRunning is still set afterwards. abortRunning, also reachable through stopRunning,
 * clears that flag under the StartState monitor, unregisters the observers and drops the static
 * instance. startedSuccessfully keeps the outcome for wasLastStartSuccessful.
 */
package com.beltavio.android.backend.utils;

import android.os.Looper;
import android.util.Log;

import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.backendAccess.SensorPositionObserver;
import com.beltavio.android.backend.sensor.SensorCorrectionHandler;

/**
 * Handles the tracking startup and registers the position observers once tracking runs.
 */
public class StartTrackingThread extends Thread
{
    private static final String TAG = "StartTrackingThread";

    /**
     * The current startup instance, or null when none is active; abortRunning and the static run
     * clear it.
     */
    private static StartTrackingThread startThread;
    /**
     * Outcome of the latest startup: false after an abort or when the sensors were not ready.
     */
    private static boolean startedSuccessfully;

    private static Object lock = new Object();

    private SensorPositionObserver[] positionObserver = null;
    private SensorCorrectionHandler correctHeadingCalculator = null;
    private Coordinate startCoordinate = null;
    private StartState state = new StartState();
    private Region bim;
    /**
     * Passed to startTracking and used as a monitor, so the final isRunning check and observer
     * registration cannot interleave with abortRunning.
     */
    public class StartState{
        public boolean isRunning = true;
    }

    private StartTrackingThread (Coordinate startCoordinate,
                                 SensorCorrectionHandler correctHeadingCalculator,
                                 Region bim,
                                 SensorPositionObserver ... positionObserver) {
        this.positionObserver = positionObserver;
        this.correctHeadingCalculator = correctHeadingCalculator;
        this.startCoordinate = startCoordinate;
        this.bim = bim;
        // The constructor runs on the thread calling the static run, so that thread gets a Looper
        // if it has none.
        if (Looper.myLooper() == null)
            Looper.prepare();
    }

    @Override
    public void run() {
        // Unregister the observers before sensor startup; they are registered again once tracking runs.
        this.registerPositionObservers(false);

        // Check if the hardware is ready for startup.
        if(!BackgroundService.getSensorAccess().isReadyForStartup()) {
            AndroidTaskProvider.informUserShort(
                    AndroidTaskProvider.getString(R.string.sensor_system_not_ready_for_startup));
            startedSuccessfully = false;
        } else { // Go ahead

            // Run the operation that will take some time to finish.
            BackgroundService.getSensorAccess().
                    startTracking(state, correctHeadingCalculator, startCoordinate, bim);

            // Update status and actions.
            synchronized (state) {
                if (state.isRunning) {
                    registerPositionObservers(true);
                    startedSuccessfully = true;
                } else { // abort during execution
                    // The flag was cleared while startTracking ran, so the partial start is undone
                    // here.
                    abortRunning();
                }
            }
        }
    }

    /**
     * Under the StartState monitor it marks the start failed, removes the observers and clears
     * startThread so a later run call can create a new instance.
     */
    public void abortRunning () {
        synchronized (state) {
            startedSuccessfully = false;
            state.isRunning = false;
            registerPositionObservers(false);
            startThread = null; // remove it for the next runner
        }
    }

    /**
     * Does nothing when no observers were given; a null sensor access is only logged.
     */
    private void registerPositionObservers (boolean registerOnline) {
        if (positionObserver != null) {
            BELTAVIOSensorAccess sensorAccess = BackgroundService.getSensorAccess();
            if (sensorAccess != null)
                for (SensorPositionObserver observer : positionObserver){
                    if (registerOnline)
                        sensorAccess.registerLocalPositionObserver(observer);
                    else
                        sensorAccess.unRegisterLocalPositionObserver(observer);
                }
            else
                Log.e(TAG, "registerPositionObservers(" + registerOnline +
                        ") cannot be executed, sensorAccess=null");
        }
    }

    public static void run (Coordinate startCoordinate,
                            SensorCorrectionHandler correctHeadingCalculator,
                            Region bim,
                            SensorPositionObserver ... positionObserver) {
        // Calls from other threads wait on lock until the current startup finishes, and a non-null
        // instance makes a call do nothing.
        synchronized (lock) {
            if (startThread == null) {
                startThread = new StartTrackingThread(
                        startCoordinate, correctHeadingCalculator, bim, positionObserver);
                // run() is invoked directly, so the startup executes on the calling thread while
                // it holds lock. join returns at once because this Thread was never started.
                startThread.run();

                try {
                    startThread.join();
                    startThread = null; // otherwise stopRunning is allowed for an instance
                } catch (Exception e) {
                    if (startThread != null)
                        startThread.abortRunning();
                }
            }
        }
    }
    /**
     * Does not take lock, so another thread can abort a startup while the static run holds it.
     */
    public static void stopRunning () {
        if (startThread != null) startThread.abortRunning();
    }

    /**
     * The static run holds lock for the whole startup, so just acquiring lock already waits for a
     * running startup to end.
     */
    public static void waitForStartupFinished() {
        synchronized (lock) {
            if (startThread != null) try {
                startThread.join();
            } catch (InterruptedException e) {
                startThread.abortRunning();
            }
        }
    }

    public static boolean wasLastStartSuccessful () {
        return startedSuccessfully;
    }
}
