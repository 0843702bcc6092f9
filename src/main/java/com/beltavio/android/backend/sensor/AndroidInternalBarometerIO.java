/*
 * Reads the device's pressure sensor through Android's SensorManager for the sensor framework. The
 * constructor fetches the sensor service and at once registers the pressure listener of an
 * AndroidInternalBaroReader. Later, execute copies that reader's latest value into a BaroCommand.
 * Registration state lives in minimumSensorsRegistered and two parallel lists of sensors and
 * listeners. registerSensors fills them and unRegisterSensors, also called by close, empties them,
 * so the listener can be dropped and registered again.
 */
package com.beltavio.android.backend.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.barometer.BaroCommand;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * SensorIO implementation that opens a connection on construction to the internal barometer and listens for data
 */
public class AndroidInternalBarometerIO implements SensorIO {

    private static final String TAG = AndroidInternalBarometerIO.class.getSimpleName();
    /**
     * Owns the listener that receives pressure events; execute reads its current value through
     * getBaroValue.
     */
    protected final AndroidInternalBaroReader internalBaroReader = new AndroidInternalBaroReader();

    private SensorManager internalSensorManager;
    /**
     * Passed as the rate to registerListener; nothing in this class changes it.
     */
    private int mChosenSensorRate = 0;
    /**
     * True only while the pressure listener is registered; visible to subclasses, which can check
     * it before registering again.
     */
    protected boolean minimumSensorsRegistered = false;
    private List<Sensor> registeredSensors = new ArrayList<>();
    private List<SensorEventListener> registeredSensorListeners = new ArrayList<>();

    public AndroidInternalBarometerIO() {
        // If the service lookup yields null, registerSensors does nothing and
        // registeredMinimumSensorsSuccessfully stays false.
        internalSensorManager = (SensorManager) AndroidTaskProvider.getActivityContext().getSystemService(Context.SENSOR_SERVICE);

        registerSensors();
    }

    /**
     * try registering the pressure sensor
     */
    protected void registerSensors() {
        // Unregistering first clears the lists and the flag, so a repeated call replaces the old
        // registration instead of adding a second listener entry.
        unRegisterSensors();

        if (internalSensorManager != null && !minimumSensorsRegistered) {
            boolean tempMinSensorsRegistered = false;

            Sensor currentSensor = null;
            boolean currentSensorRegistered = false;

            currentSensor = internalSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (currentSensor != null) {
                // registerListener reports failure by returning false; then nothing is recorded
                // and the flag stays false.
                currentSensorRegistered = internalSensorManager.registerListener(internalBaroReader.pressureReader, currentSensor, mChosenSensorRate);
                Log.d(TAG, "registerSensors(): Sensor " + currentSensor.getName() + (currentSensorRegistered ? " " : " not ") + "registered.");
                tempMinSensorsRegistered = currentSensorRegistered;
            }

            if (currentSensorRegistered) {
                registeredSensors.add(currentSensor);
                registeredSensorListeners.add(internalBaroReader.pressureReader);
            }
            minimumSensorsRegistered = tempMinSensorsRegistered;
        }
    }

    /**
     * unregister all sensors and clear internal lists,
     * if no sensor was registered or the sensor manager was not set, nothing will be done
     */
    public synchronized void unRegisterSensors() {
        // Listeners are only unregistered while the flag is set, but the lists are cleared either
        // way.
        if (internalSensorManager != null && minimumSensorsRegistered) {
            for (SensorEventListener currentSensor : registeredSensorListeners) {
                internalSensorManager.unregisterListener(currentSensor);
            }
        }

        registeredSensors.clear();
        registeredSensorListeners.clear();
        Log.d(TAG, "unregisterSensors() completed");
        minimumSensorsRegistered = false;
    }

    public boolean registeredMinimumSensorsSuccessfully() {
        return minimumSensorsRegistered;
    }

    @Override
    public boolean execute(Command command) {

        double[] baroValue = internalBaroReader.getBaroValue();
        if (baroValue != null) {
            // The cast requires a BaroCommand; any other Command type throws ClassCastException.
            // When the reader has no value yet (null), the command is left as it was and its own
            // isValid decides the result.
            BaroCommand cmd = (BaroCommand) command;
            cmd.setBaroValue(baroValue);
        }
        return command.isValid();
    }

    @Override
    public synchronized void close() {
        // unregister and close listeners for internal sensors
        unRegisterSensors();
    }

}
