/*
 * Collects readings from the device's built-in motion sensors for the sensor framework. The
 * constructor takes the Android sensor service, tells the shared AndroidInternalSensorsReader
 * whether to queue samples, and then registers that reader's listeners. These are linear
 * acceleration, or raw acceleration when no linear sensor exists, plus orientation.
 * minimumSensorsRegistered is true only when both an acceleration listener and the orientation
 * listener registered, and the two lists record exactly what must later be unregistered. execute
 * hands the reader's next queued sample to an AndroidData command; close and unRegisterSensors
 * stop delivery, and registerSensors can be called again to resume.
 */
package com.beltavio.android.backend.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.android.AndroidData;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SensorIO implementation that opens a connection on construction to the internal sensors and listens for data
 */
public class AndroidInternalSensorIO implements SensorIO {
    private static final String TAG = AndroidInternalSensorIO.class.getSimpleName();

    //sensor rate and accuracy names mapped to the SensorManager constants and vice versa
    private static final Map<String, Integer> sensRateMap = new HashMap<String, Integer>();
    /**
     * Inverse of sensRateMap, built from its entries in the static block.
     */
    private static final Map<Integer, String> sensRateStringMap = new HashMap<Integer, String>();
    private static final Map<Integer, String> sensRateHzMap = new HashMap<Integer, String>();
    private static final Map<Integer, String> sensAccStringMap = new HashMap<Integer, String>();

    /**
     * Shared by all listeners registered below; it holds the latest values and the sample queue
     * that execute drains.
     */
    protected final AndroidInternalSensorsReader internalSensorsReader = new AndroidInternalSensorsReader();

    private SensorManager internalSensorManager;
    /**
     * Passed as the rate to every registerListener call; nothing in this class changes it.
     */
    private int mChosenSensorRate = 0;
    protected boolean minimumSensorsRegistered = false;
    private List<Sensor> registeredSensors = new ArrayList<>();
    private List<SensorEventListener> registeredSensorListeners = new ArrayList<>();

    static { // static, use single Map instances
        // Filled once when the class loads; every instance shares these maps.
        sensRateMap.put("SENSOR_DELAY_FASTEST", SensorManager.SENSOR_DELAY_FASTEST);
        sensRateMap.put("SENSOR_DELAY_GAME", SensorManager.SENSOR_DELAY_GAME);
        sensRateMap.put("SENSOR_DELAY_UI", SensorManager.SENSOR_DELAY_UI);

        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_FASTEST"), "SENSOR_DELAY_FASTEST");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_GAME"), "SENSOR_DELAY_GAME");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_UI"), "SENSOR_DELAY_UI");
        sensRateStringMap.put(sensRateMap.get("SENSOR_DELAY_NORMAL"), "SENSOR_DELAY_NORMAL");

        sensRateHzMap.put(0, "ca. 50Hz");
        sensRateHzMap.put(1, "ca. 25Hz");
        sensRateHzMap.put(2, "ca. ? Hz");
        sensRateHzMap.put(3, "ca. 5Hz");

        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, "ACCURACY_HIGH");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, "ACCURACY_MEDIUM");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_ACCURACY_LOW, "ACCURACY_LOW");
        sensAccStringMap.put(SensorManager.SENSOR_STATUS_UNRELIABLE, "ACCURACY_UNRELIABLE");
    }

    /**
     * enableSensors only controls whether the reader queues samples; the listeners are registered
     * either way.
     */
    public AndroidInternalSensorIO(boolean enableSensors) {
        this.internalSensorManager = (SensorManager) AndroidTaskProvider.getActivityContext().getSystemService(Context.SENSOR_SERVICE);

        // Set before registration so the flag is in place before the first event reaches the
        // reader.
        useForBELTAVIO(enableSensors);
        registerSensors();
    }

    /**
     * try registering required sensors in required order:
     * linear acceleration (or acceleration as fallback), then orientation
     */
    protected void registerSensors() {
        // Unregistering first clears the lists and the flag, so a repeated call replaces the old
        // listeners instead of recording them twice.
        unRegisterSensors();

        if (internalSensorManager != null && !minimumSensorsRegistered) {
            boolean tempMinSensorsRegistered = false;

            Sensor currentSensor = null;
            SensorEventListener currentListener = null;
            boolean currentSensorRegistered = false;

            //if lin accel sensor is supported: use it. else: use acceleration sensor
            currentSensor = internalSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // The accelerometer is the fallback only when no linear acceleration sensor exists; if
            // a linear sensor exists but fails to register, no fallback is tried.
            if (currentSensor != null) {
                currentListener = internalSensorsReader.linAccReader;
                currentSensorRegistered = internalSensorManager.registerListener(currentListener, currentSensor, mChosenSensorRate);
                Log.d(TAG, "registerSensors(): Sensor " + currentSensor.getName() + (currentSensorRegistered ? " " : " not ")
                        + "registered.");
            } else {
                currentSensor = internalSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (currentSensor != null) {
                    currentListener = internalSensorsReader.accReader;
                    currentSensorRegistered = internalSensorManager.registerListener(currentListener, currentSensor, mChosenSensorRate);
                    Log.d(TAG, "registerSensors(): Sensor " + currentSensor.getName() + (currentSensorRegistered ? " " : " not ")
                            + "registered.");
                }
            }

            // Only successful registrations are recorded, so unRegisterSensors only touches
            // listeners that were actually added.
            if (currentSensorRegistered) {
                registeredSensors.add(currentSensor);
                registeredSensorListeners.add(currentListener);
            }

            // minimum requires both the acceleration and the orientation sensor
            boolean accSensorRegistered = currentSensorRegistered;
            currentSensor = internalSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION); // deprecated sensor type
            if (currentSensor != null) {
                currentListener = internalSensorsReader.orientReader;
                currentSensorRegistered = internalSensorManager.registerListener(currentListener, currentSensor, mChosenSensorRate);
                // Example: linear acceleration registered (true) but orientation refused (false)
                // gives false, yet the acceleration listener stays registered and recorded.
                tempMinSensorsRegistered = accSensorRegistered & currentSensorRegistered;
                Log.d(TAG, "registerSensors(): Sensor " + currentSensor.getName() + (currentSensorRegistered ? " " : " not ")
                        + "registered.");
                if (currentSensorRegistered) {
                    registeredSensors.add(currentSensor);
                    registeredSensorListeners.add(currentListener);
                }
            } else {
                // The minimum then stays false, since tempMinSensorsRegistered is only set in the
                // branch above.
                Log.e(TAG, "registerSensors(), Sensor " + Sensor.TYPE_ORIENTATION + " was not found.");
            }

            minimumSensorsRegistered = tempMinSensorsRegistered;
        }
    }

    /**
     * unregister all sensors and clear internal lists,
     * if no sensor was registered or the sensor manager was not set, nothing will be done
     */
    public synchronized void unRegisterSensors() {
        // Every recorded listener is unregistered, whether or not the minimum was reached.
        if (internalSensorManager != null) {
            for (SensorEventListener currentSensor : registeredSensorListeners) {
                internalSensorManager.unregisterListener(currentSensor);
            }
        }

        registeredSensors.clear();
        registeredSensorListeners.clear();
        Log.d(TAG, "unregisterSensors(): Sensors unregistered.");
        minimumSensorsRegistered = false;
    }

    public boolean registeredMinimumSensorsSuccessfully() {
        return minimumSensorsRegistered;
    }

    @Override
    public boolean execute(Command command) {
        AndroidData cmd = (AndroidData) command;
        // Blocks until the reader has queued a sample, which only happens while queueing is
        // enabled through useForBELTAVIO. If the wait is interrupted, the reader returns null and
        // that null is passed to setData. The cast requires an AndroidData command.
        cmd.setData(internalSensorsReader.getNextSensorDataSample());

        return command.isValid();
    }

    @Override
    public synchronized void close() {
        // unregister and close listeners for internal sensors
        unRegisterSensors();
    }

    public void useForBELTAVIO(boolean enableSensors) {
        // Decides whether later sensor events add samples to the reader's queue; it can be changed
        // while listeners stay registered.
        internalSensorsReader.useSensorsForAIONAVpositioning(enableSensors);
    }
}
