package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.barometer.BaroDataTransform;
import at.ixdavan.bauinf.sensor.honeywell.HoneywellDataTransform;
import at.ixdavan.bauinf.sensor.lpms.LpmsBaseIntegration;
import at.ixdavan.bauinf.sensor.lpms.LpmsDataTransform;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUDataTransform;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.nmeagps.NMEADataTransform;
import at.ixdavan.bauinf.sensor.ublox.UbloxDataTransform;
import at.ixdavan.bauinf.sensor.xsens.Integration;
import at.ixdavan.bauinf.sensor.xsens.XsensDataTransform;
import at.ixdavan.bauinf.sensor.yei.YeiBaseIntegration;
import at.ixdavan.bauinf.sensor.yei.YeiDataTransform;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Basic implementation for position data reception and generation.
 */
public class PositionProducerManager {

    private static final Logger log = Logger.getLogger(PositionProducerManager.class);

    private final ObserverManager2<ProducerManagerListener> listeners;
    private final Vector<PositionProducer> producers;

    /**
     * Default constructor.
     */
    public PositionProducerManager() {

        // Listeners are notified through ListenerNotificator, which expects the new producer as
        // the first notification argument.
        listeners = new ObserverManager2<ProducerManagerListener>(new ListenerNotificator());
        producers = new Vector<PositionProducer>();
    }

    /**
     * Adds the specified data producer to the underlying list and notifies all listeners about this object.
     * @param producer The producer to be added to the underlying list.
     */
    public void addProducer(final PositionProducer producer) {

        // The producer is stored before listeners hear about it, so a listener that calls
        // getProducers() from producerAdded already sees it.
        producers.add(producer);
        // Every registered listener gets producerAdded for each added producer, and duplicates are
        // not filtered.
        listeners.notifyAll(producer);
    }

    /**
     * Removes the specified producer from the underlying list.
     * @param producer The producer to be removed from the underlying list.
     * @return {@code true} if the producer has been removed, {@code false} otherwise.
     */
    public boolean removeProducer(final PositionProducer producer) {

        // Removal does not stop the producer or notify listeners; callers must stop it themselves
        // if needed.
        boolean ret = producers.remove(producer);
        return ret;
    }

    /**
     * Gets a list of producers whose data can be received by this object.
     * @return A list of producers whose data can be received by this object.
     */
    public List<PositionProducer> getProducers() {

        // Returns a snapshot copy, so callers may iterate or modify it without affecting or being
        // affected by concurrent adds and removes.
        return new ArrayList<PositionProducer>(producers);
    }

    /**
     * Stops all producers whose data can be received by this manager.
     */
    public void stopAll() {
        // Iterates over a snapshot, so a producer's stop() may add or remove producers without a
        // ConcurrentModificationException.
        for(PositionProducer p: getProducers()) {
            p.stop();
        }
    }

    /**
     * Performs shutdown by removing all entities created by this manager and removes all registered listeners.
     */
    public void shutdown() {

        // Producers are stopped before the list is cleared; after clear() this manager can no
        // longer reach them to stop them.
        stopAll();
        producers.clear();
        // Listeners are dropped last, and later addProducer calls notify nobody until new
        // listeners register.
        listeners.removeAll();
    }

    /**
     * Adds the specified listener.
     * @param listener The listener to be added.
     * @return {@code true} if the listener has been added, {@code false} otherwise.
     */
    public boolean addListener(final ProducerManagerListener listener) {

        return listeners.add(listener);
    }

    /**
     * Removes the specified listener.
     * @param listener The listener to be removed.
     * @return {@code true} if the listener has been removed, {@code false} otherwise.
     */
    public boolean removeListener(final ProducerManagerListener listener) {

        return listeners.remove(listener);
    }

    /**
     * Starts listening for and delivering Xsens sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startXsensSensor(SensorDataProvider sdp, Integration integration) {
        XsensDataTransform xsensDataTransform = new XsensDataTransform(sdp, integration);
        // Registered before its thread starts, so listeners learn of the producer before it
        // delivers any data.
        addProducer(xsensDataTransform);
        startProducerThread(xsensDataTransform);

        return xsensDataTransform;
    }

    /**
     * Starts listening for and delivering LPMS sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startLPMS(SensorDataProvider sdp, LpmsBaseIntegration integration) {
        LpmsDataTransform lpmsDataTransform = new LpmsDataTransform(sdp, integration);
        addProducer(lpmsDataTransform);
        startProducerThread(lpmsDataTransform);

        return lpmsDataTransform;
    }

    /**
     * Starts listening for and delivering YEI sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startYei(SensorDataProvider sdp, YeiBaseIntegration integration) {
        YeiDataTransform yeiDataTransform = new YeiDataTransform(sdp, integration);
        addProducer(yeiDataTransform);
        startProducerThread(yeiDataTransform);

        return yeiDataTransform;
    }

    /**
     * Starts listening for and delivering Honeywell DRM4000 sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startDRM4000(SensorDataProvider sdp) {
        // Unlike the IMU variants, this producer is built from the data provider alone, with no
        // integration argument.
        HoneywellDataTransform transform = new HoneywellDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);
        return transform;
    }

    /**
     * Starts listening for and delivering NMEA GPS sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startNMEAgps(SensorDataProvider sdp) {
        NMEADataTransform transform = new NMEADataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);

        return transform;
    }

    /**
     * Starts listening for and delivering U-blox MAX-7 GPS data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startUbloxGps(SensorDataProvider sdp) {
        UbloxDataTransform transform = new UbloxDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);

        return transform;
    }

    /**
     * Starts listening for and delivering Barometer sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startAndroidInternalBarometer(SensorDataProvider sdp) {
        BaroDataTransform transform = new BaroDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);

        return transform;
    }

    /**
     * Starts listening for and delivering YEI sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startYeiSensor(SensorDataProvider sdp, YeiBaseIntegration integration) {
        YeiDataTransform yeiDataTransform = new YeiDataTransform(sdp, integration);
        addProducer(yeiDataTransform);
        startProducerThread(yeiDataTransform);

        return yeiDataTransform;
    }

    /**
     * Starts listening for and delivering Memsense wireless IMU sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startMemSense(SensorDataProvider sdp){
        MemSenseWirelessIMUDataTransform transform = new MemSenseWirelessIMUDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);
        return transform;
    }

    /**
     * Starts listening for and delivering Memsense W2 data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startMemsenseW2(SensorDataProvider sdp){
        MemsenseW2IMUDataTransform transform = new MemsenseW2IMUDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);
        return transform;
    }

    /**
     * Starts listening for and delivering Android internal sensor data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startAndroidInternal(SensorDataProvider sdp) {
        AndroidDataTransform transform = new AndroidDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);

        return transform;
    }

    /**
     * Starts listening for and delivering Microstrain motion data.
     *
     * @param sdp The sensor data provider to deliver sensor data.
     */
    public PositionProducer startMicroStrain(SensorDataProvider sdp) {

        // Registered with this instance before its thread starts, so listeners learn of the
        // producer before it delivers any data.
        MicroStrainDataTransform transform = new MicroStrainDataTransform(sdp);
        addProducer(transform);
        startProducerThread(transform);

        return transform;
    }

    /**
     * convenience method for starting all specified SensorDataProviders as PositionProducer
     *
     * @param sdps the {@link SensorDataProvider}s to start
     * @return {@link PositionProducer}s, which have now started
     */
    public List<PositionProducer> startTransformation(SensorDataProvider... sdps) {
        // Results follow the order of the given providers; an empty argument list yields an empty
        // list.
        List<PositionProducer> pps = new ArrayList<PositionProducer>();
        for (SensorDataProvider sdp : sdps) {
            // An unrecognized sensor type adds null at that position, so callers must check each
            // element.
            pps.add(startTransformationInternal(sdp));
        }
        return pps;
    }

    /**
     * convenience method for starting a sensor from an {@link SensorDataProvider}
     *
     * @param sdp the {@link SensorDataProvider} to start
     * @return the corresponding {@link PositionProducer}
     */
    private PositionProducer startTransformationInternal(SensorDataProvider sdp) {
        // Stays null for unknown sensor types; only the default branch leaves it unset.
        PositionProducer pp = null;
        // look what device it is...
        switch (sdp.getId().type) {
            case UBLOX_MAX7:
                pp = startUbloxGps(sdp);
                break;
            case MEMSENSE_W2:
                pp = startMemsenseW2(sdp);
                break;
            case MEMSENSE:
                pp = startMemSense(sdp);
                break;
            // These three device types are all handled by the generic NMEA transform.
            case EKING_MI15_GPS:
            case VILIV_GPS:
            case GT750GPS:
                pp = startNMEAgps(sdp);
                break;
            case BAROMETER:
                pp = startAndroidInternalBarometer(sdp);
                break;
            case ANDROID:
                pp = startAndroidInternal(sdp);
                break;
            case YEI_3SPACE_BT:
                // Called with a null integration; the transform receives it as given.
                pp = startYeiSensor(sdp, null);
                break;
            // All listed Xsens models share one transform and are likewise started with a null
            // integration.
            case XSENS_MTI:
            case XSENS_MTG:
            case XSENS_MTI300:
            case XSENS_MTW:
                pp = startXsensSensor(sdp, null);
                break;
            case LPMS_B_BT:
                pp = startLPMS(sdp, null);
                break;
            case MICROSTRAIN:
                pp = startMicroStrain(sdp);
                break;
            default:
                // Logs and returns null instead of throwing, so one unknown provider does not
                // abort startTransformation.
                log.error("unknown sensor: "+sdp.getId().type);
                break;
        }
        return pp;
    }

    /**
     * Starts the data producer in a new thread.
     * @param runnable The data producer to start.
     */
    private static void startProducerThread(final Runnable runnable) {

        // Each producer runs on its own thread, and all threads share this name.
        Thread t = new Thread(runnable, "Data Transformation Thread");
        // Daemon threads do not keep the JVM alive once all non-daemon threads have finished.
        t.setDaemon(true);
        t.start();
    }

    private class ListenerNotificator implements ObserverNotificator<ProducerManagerListener> {

        @Override
        public void notify(ProducerManagerListener listener, Object... args) {

            // Relies on notifyAll(producer) passing exactly one argument, the added producer; any
            // other argument causes a ClassCastException.
            PositionProducer src = (PositionProducer) args[0];
            listener.producerAdded(PositionProducerManager.this, src);
        }
    }
}
