/*
 * Singleton entry point that configures and starts position sensors through a sensor package
 * proxy, or Android GPS and network location updates instead, and passes each accepted position to
 * registered SensorPositionObserver instances. Positions arrive on two paths: update() from the
 * proxy once tracking has started, and an anonymous LocationListener while network positioning
 * runs. Both paths set lastSensorPosition, append the global coordinate to
 * receivedSensorLocationList and notify observers with POSITION_CHANGED. The usual order is
 * configureSensor, then startTracking, which blocks until the sensors initialize or the start
 * ends, and stopAll to reset. finish() drops the static instance, so the next getInstance() builds
 * a fresh one with a new proxy.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.position.TrackRepositoryListener;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.sensor.BELTAVIOSensorPackageProxy;
import com.beltavio.android.backend.sensor.AndroidLocationWithTimestamp;
import com.beltavio.android.backend.sensor.BluetoothSensorChooser;
import com.beltavio.android.backend.sensor.SensorCorrectionHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.StartTrackingThread;

import java.util.ArrayList;
import java.util.List;

public class BELTAVIOSensorAccess implements PositionConsumer {
    private static final String TAG = BELTAVIOSensorAccess.class.getSimpleName();
    /**
     * Created lazily by getInstance and set back to null by finish; the location listener reads it
     * as the source it passes to observers.
     */
    private static BELTAVIOSensorAccess instance;
    /**
     * startTracking's wait loop rereads this field on every pass and checks it for null.
     */
    private volatile BELTAVIOSensorPackageProxy sensorProxy = null; // nullable!

    /**
     * ListenerNotificator expects the notifyAll arguments in the order event, source, coordinate.
     */
    private ObserverManager2<SensorPositionObserver>  positionObserverManager = new ObserverManager2<SensorPositionObserver>(new ListenerNotificator());

    /**
     * Holds the first non-null coordinate given to setSensorPositionManually; update() ignores
     * proxy positions while it is null, and stopAll clears it.
     */
    private Coordinate initialSensorCoordinate = null;
    /**
     * Timestamps are in seconds on every path that sets this field.
     */
    private TimestampedPosition lastSensorPosition = null;
    /**
     * Grows with each accepted position until cleanReceivedSensorLocationList is called; stopAll
     * does not clear it.
     */
    private List<Coordinate> receivedSensorLocationList = new ArrayList<Coordinate>();


    /**
     * Non-null only between startGpsNetworkPositions and stopGpsNetworkPositions;
     * isGpsNetworkPositioningStarted also uses it as a started flag.
     */
    private LocationListener googleLocationListener = null;

    private BELTAVIOSensorAccess(){
        Log.d(TAG, "BELTAVIODatabaseAccess() new sensorAccess");
        sensorProxy = new BELTAVIOSensorPackageProxy(CompCtrl.getSensorManager());
    }

    /**
     * A call after finish() creates a new instance, and that instance builds its own proxy from
     * CompCtrl's sensor manager.
     */
    public static BELTAVIOSensorAccess getInstance() {
        if (instance == null) {
            instance = new BELTAVIOSensorAccess();
        }
        return instance;
    }

    public void registerLocalPositionObserver(SensorPositionObserver observer) {
        positionObserverManager.add(observer);
    }

    public void unRegisterLocalPositionObserver(SensorPositionObserver observer) {
        positionObserverManager.remove(observer);
    }

    /**
     * Does nothing when CompCtrl has no track repository; the same holds for unregistering.
     */
    public void registerTrackRepositoryObserver(TrackRepositoryListener observer) {
        TrackRepository trackRepo = CompCtrl.getTrackRepository();

        if (trackRepo != null) {
            trackRepo.addListener(observer);
        }
    }

    public void unRegisterTrackRepositoryObserver(TrackRepositoryListener observer) {
        TrackRepository trackRepo = CompCtrl.getTrackRepository();

        if (trackRepo != null) {
            trackRepo.removeListener(observer);
        }
    }

    /**
     * Sample logging defaults to off and the internal barometer defaults to on. The barometer is
     * configured in addition to the chosen sensor for every type except NETWORK_POSITIONS, which
     * starts Android location updates instead of a proxy sensor. Bluetooth types pass
     * sensorAddress, while ANDROID ignores it.
     */
    public void configureSensor(SensorType sensor, String sensorAddress) {
        boolean logSamples = PrefsRepository.getPrefs("General").getBoolean("log_samples_to_file", false);
        boolean useInternalBarometer = PrefsRepository.getPrefs("General").getBoolean("use_internal_barometer_data", true);

        if (useInternalBarometer && sensor != SensorType.NETWORK_POSITIONS) {
            sensorProxy.configureSensor(logSamples, "Internal Barometer", SensorType.BAROMETER);
        }

        switch (sensor) {
        case MEMSENSE:
            sensorProxy.configureSensor(logSamples, "MemSense BT IMU", SensorType.MEMSENSE, sensorAddress);
            break;

        case MEMSENSE_W2:
            sensorProxy.configureSensor(logSamples, "MemSense W2 BT IMU", SensorType.MEMSENSE_W2, sensorAddress);
            break;

        case ANDROID:
            sensorProxy.configureSensor(logSamples, "Android Internal IMU", SensorType.ANDROID);
            break;

        case LPMS_B_BT:
            sensorProxy.configureSensor(logSamples, "LPMS BT IMU", SensorType.LPMS_B_BT, sensorAddress);
            break;

        case YEI_3SPACE_BT:
            sensorProxy.configureSensor(logSamples, "YEI BT IMU", SensorType.YEI_3SPACE_BT, sensorAddress);
            break;
        case NETWORK_POSITIONS:
            startGpsNetworkPositions();
            break;
        case BELTAVIO_ISU_BLE:
            // This sensor is always configured with sample logging off, whatever the preference
            // says.
            sensorProxy.configureSensor(false, "BELTAVIO BLE ISU", SensorType.BELTAVIO_ISU_BLE, sensorAddress);
            break;
        // Any other type configures nothing beyond the optional barometer.
        default:
            break;
        }
    }

    private synchronized void startGpsNetworkPositions() {

        // Removing the old listener first keeps at most one listener registered with the
        // LocationManager.
        stopGpsNetworkPositions();

        LocationManager locationManager = AndroidTaskProvider.getLocationManager();

        if (locationManager != null) {
            // When the GPS provider is off this asks for network and GPS locations to be enabled,
            // and updates are requested either way.
            if (!AndroidTaskProvider.isGpsLocationProviderEnabled()) {
                AndroidTaskProvider.enableNetworkGpsLocations();
            }

            this.googleLocationListener = new LocationListener() {
                // These holders are reused: newLocation is overwritten on each callback, and
                // currentBestLocation keeps the best fix so far, as judged by
                // updateWithBetterLocation.
                private AndroidLocationWithTimestamp newLocation = new AndroidLocationWithTimestamp(null, 0L);
                private AndroidLocationWithTimestamp currentBestLocation = new AndroidLocationWithTimestamp(null, 0L);

                @Override
                public void onLocationChanged(Location location) {
                    newLocation.setLocation(location);
                    newLocation.setTimestamp(System.currentTimeMillis());

                    Log.d(TAG, "location received: Lat: " + location.getLatitude() + ", Long: " + location.getLongitude() +
                               ", Alt: " + location.getAltitude() + "Acc: " + location.getAccuracy() + ", Provider: " + location.getProvider());

                    // Only fixes judged better than the current best are published; the rest are
                    // logged and dropped.
                    if (currentBestLocation.updateWithBetterLocation(newLocation)) {
                        Log.d(TAG, "update with new location: Lat: " + location.getLatitude() + ", Long: " + location.getLongitude() +
                                ", Alt: " + location.getAltitude() + "Acc: " + location.getAccuracy() + ", Provider: " + location.getProvider());

                        Coordinate coordinate = new Coordinate(location.getLatitude(), location.getLongitude(), location.getAltitude());
                        // The fix is converted to local map coordinates through CompCtrl's
                        // mapping, so observers receive the same kind of position as from
                        // update().
                        Vector3D localPosition = CompCtrl.getMapping().toLocal(coordinate);
                        // Timestamp in seconds, matching setSensorPositionManually.
                        lastSensorPosition = new TimestampedPosition(newLocation.getTimestamp() / 1000.0, localPosition);
                        lastSensorPosition.setGlobal(new Coordinate(coordinate));
                        receivedSensorLocationList.add(lastSensorPosition.getGlobal());
                        // The static instance is passed as the source here, not this.
                        positionObserverManager.notifyAll(SensorStatusEvent.POSITION_CHANGED, BELTAVIOSensorAccess.instance, lastSensorPosition.getGlobal());
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {}

                @Override
                public void onProviderEnabled(String provider) {}

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
            AndroidTaskProvider.informUserShort("Start sensors calibration...");
            try {
                // Both providers share one listener. Each sends an update at most every 10000 ms
                // and after 5 m of movement, and fixes from either one pass the same best-location
                // filter.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        10000L, 5.0F, googleLocationListener);

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        10000L, 5.0F, googleLocationListener);

            } catch (SecurityException ex) {
                // The listener field stays set in this case, and the sensor name below is still
                // stored.
                Log.e(TAG, "failed to request location updates", ex);
                AndroidTaskProvider.informUserLong("Failed to request location updates");
            }

            Preferences prefs = AndroidTaskProvider.getPreferences();
            // Records network positioning as the started sensor in the app preferences.
            prefs.setString(Preferences.Keys.STARTED_SENSOR_NAME, AndroidTaskProvider.getString(R.string.google_network_positions));
        }
    }


    public synchronized void stopGpsNetworkPositions() {
        if (googleLocationListener != null) {
            // Looks up the LocationManager through the activity context; when no listener is
            // registered the method does nothing.
            LocationManager locManager = (LocationManager) AndroidTaskProvider.getActivityContext().getSystemService(Context.LOCATION_SERVICE);

            locManager.removeUpdates(googleLocationListener);
            googleLocationListener = null;
        }
    }

    public boolean isGpsNetworkPositioningStarted() {
        // True only when a listener is registered and at least one of the GPS or network providers
        // is currently enabled.
        return ((googleLocationListener != null) && (AndroidTaskProvider.isGpsLocationProviderEnabled() || AndroidTaskProvider.isNetworkLocationProviderEnabled()));
    }

    public synchronized void reConfigureSensors() {
        sensorProxy.reConfigureSensors();
    }

    public void setReadyForStartup(boolean readyForStartup) {
        sensorProxy.setReadyForStartup(readyForStartup);

        synchronized (this) {
            // Wakes threads waiting on this instance's monitor after the proxy's ready flag
            // changes.
            notifyAll();
        }
    }

    public TimestampedPosition getLastSensorPosition() {
        return lastSensorPosition;
    }

    /**
     * Null input is ignored. Later calls keep the first initial coordinate but still replace
     * lastSensorPosition. A coordinate without a valid altitude has 0.0 written into the caller's
     * own object before conversion. Unlike update(), this adds nothing to the received list and
     * notifies no observers.
     */
    public void setSensorPositionManually(Coordinate initialSensorCoordinate) {
        if (initialSensorCoordinate == null) {
            return;
        }

        if (this.initialSensorCoordinate == null) {
            this.initialSensorCoordinate = initialSensorCoordinate;
            Log.d(TAG, "set initial Position: E" + initialSensorCoordinate.getEasting() + ", " + "N" + initialSensorCoordinate.getNorthing());
        }

        if (!initialSensorCoordinate.isAltitudeValid()) {
            initialSensorCoordinate.setAltitude(0.0);
        }

        Vector3D localPosition = CompCtrl.getMapping().toLocal(initialSensorCoordinate);
        this.lastSensorPosition = new TimestampedPosition(System.currentTimeMillis()/1000.0, localPosition);
        lastSensorPosition.setGlobal(new Coordinate(initialSensorCoordinate));
    }

    /**
     * Stops the proxy sensors and Android updates, clears the ready flag (which wakes waiters),
     * forgets the initial and last positions and stops the start thread.
     */
    public void stopAll() {
        sensorProxy.stopAll();
        setReadyForStartup(false);
        stopGpsNetworkPositions();
        initialSensorCoordinate = null;
        lastSensorPosition = null;

        StartTrackingThread.stopRunning();
    }

    /**
     * Blocks the calling thread. stateObj.isRunning ends false if the proxy cannot start the
     * configured sensors, if the wait ends without initialization, or on interrupt. It ends true
     * only when sensorsInitialized holds after the wait. Passing this as consumer routes proxy
     * positions to update().
     */
    public void startTracking(StartTrackingThread.StartState stateObj, SensorCorrectionHandler sensorCorrectionHandler, Coordinate initialSensorCoordinate, Region region) {
        try {
            if (!sensorProxy.startConfiguredSensors(this, region)) {
                stateObj.isRunning = false;
                return;
            }

            // Once proxy sensors start, GPS and network updates stop, so positions come only
            // through update().
            stopGpsNetworkPositions();

            setSensorPositionManually(initialSensorCoordinate);
            // With a handler, user heading correction starts; update() drops positions while it is
            // ongoing.
            if (sensorCorrectionHandler != null) {
                Log.d(TAG,"startExtensiveCorrection");
                sensorProxy.getUserSensorInteraction().startUserHeadingCorrection(initialSensorCoordinate, sensorCorrectionHandler);
            }

            AndroidTaskProvider.informUserShort("Start sensors calibration...");
            // wait until the sensors are initialized, the start is cancelled or the sensors stop running
            int dots = 0;
            // Polls about once a second and ends when the sensors initialize, when isRunning is
            // cleared elsewhere, or when the proxy reports its sensors stopped after a sleep.
            while (sensorProxy != null &&
                    !sensorProxy.sensorsInitialized() &&
                    stateObj.isRunning) {
                String infoString = "";
                for (int i = 0; i < dots; i++) {
                    infoString += ".";
                }
                Thread.sleep(1000);
                dots++;
                // Keeps dots between 0 and 3: after the fourth pass 3+1 = 4 wraps to 0.
                dots = dots % 4;

                if (!sensorProxy.isSensorRunning()) {
                    break;
                }
            }

            Thread.sleep(100);
            // This check alone decides the outcome, so a loop that ended because of a stopped
            // sensor or cancellation reports the start as stopped.
            if (sensorProxy != null && sensorProxy.sensorsInitialized()) {
                AndroidTaskProvider.informUserShort("Sensors calibrated. System ready. Go.");

                stateObj.isRunning = true;
            } else {
                AndroidTaskProvider.informUserShort("Sensors system-start stopped.");
                stateObj.isRunning = false;
            }
        } catch (InterruptedException ex) {
            // An interrupt during either sleep aborts the start.
            AndroidTaskProvider.informUserShort("Sensors system-start aborted.");
            stateObj.isRunning = false;
        }
    }

    /**
     * Proxy positions are dropped until an initial coordinate exists and while user heading
     * correction runs. Accepted ones are stored, added to the list and sent to observers with this
     * as the source.
     */
    @Override
    public void update(PositionProvider provider, TimestampedPosition position) {
        if (initialSensorCoordinate == null) {
            return;
        }

        if (sensorProxy.getUserSensorInteraction().isUserHeadingCorrectionOngoing()) {
            return;
        }

        lastSensorPosition = position;
        Coordinate coordinate = position.getGlobal();
        receivedSensorLocationList.add(coordinate);

        Log.d(TAG, "New Position arrived in BeltavioSensorAccess " + position.toString() + " from " + provider.getName());

        positionObserverManager.notifyAll(SensorStatusEvent.POSITION_CHANGED, this, coordinate);
    }

    /**
     * Returns the internal list itself, so callers see later additions and clearing.
     */
    public List<Coordinate> getReceivedSensorLocationList() {
        return receivedSensorLocationList;
    }

    public void cleanReceivedSensorLocationList(){
        receivedSensorLocationList.clear();
    }

    public boolean hasReceivedSensorLocations() {
        return (receivedSensorLocationList != null) && (receivedSensorLocationList.size() > 0);
    }

    public BELTAVIOSensorPackageProxy getSensorProxy() {
        return sensorProxy;
    }

    /**
     * The value is in degrees; it is applied before the correction is finished.
     */
    public void changeHeadingCorrectionAndFinishAction(double value) {
        Log.d(TAG, "Changed Heading Finished: " + value + " deg.");
        sensorProxy.getUserSensorInteraction().changeHeadingCorrection(value);
        finishSetHeadingCorrection();
    }

    public void finishSetHeadingCorrection() {
        sensorProxy.getUserSensorInteraction().finishSetHeadingCorrection();
    }

    /**
     * Restarts heading correction at the given position; update() ignores proxy positions while it
     * is ongoing.
     */
    public void resetSensorConditions(Coordinate position, SensorCorrectionHandler headingCorrection) {
        sensorProxy.getUserSensorInteraction().startUserHeadingCorrection(position, headingCorrection);
    }

    public boolean isReadyForStartup() {
        return sensorProxy.isReadyForStartup();
    }

    /**
     * Only clears the static reference and stops no sensors; the next getInstance creates a new
     * instance and proxy.
     */
    public void finish() {
        Log.d(TAG, "BELTAVIOService stopRunning, sensorAccess finished");
        instance = null;
    }

    public void getChooseSensorAlert() {
        BluetoothSensorChooser sensorChooser = new BluetoothSensorChooser(AndroidTaskProvider.getActivityContext());
        sensorChooser.show();
    }

    private static class ListenerNotificator implements ObserverNotificator<SensorPositionObserver> {
        @Override
        public void notify(SensorPositionObserver observer, Object... args) {
            // The casts rely on the argument order used by both notifyAll calls: event, source,
            // coordinate.
            SensorStatusEvent event = (SensorStatusEvent)args[0];
            BELTAVIOSensorAccess beltavioSensorAccess = (BELTAVIOSensorAccess)args[1];
            Coordinate position = (Coordinate)args[2];

            switch (event) {
            case POSITION_CHANGED:
                observer.positionChanged(beltavioSensorAccess, position);
                break;

            default:
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The only event that ListenerNotificator dispatches.
     */
    protected static enum SensorStatusEvent {
        POSITION_CHANGED,
    }
}
