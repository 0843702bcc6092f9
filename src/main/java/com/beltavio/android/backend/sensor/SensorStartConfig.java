/*
 * Holds the start parameters of one sensor (type, info string, logging flag, address and SensorIO)
 * and answers whether that sensor system is ready for use. The readiness check depends on the
 * sensor type and on two collaborators set after construction: the ISU proxy for the ISU sensor
 * and the data transformation for all other types. Until these setters have been called, those
 * types report not initialized.
 */
package com.beltavio.android.backend.sensor;

import android.util.Log;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorType;

import com.beltavio.android.backend.comm.ruag.ble.IsuProxy;
import com.beltavio.android.backend.comm.ruag.ble.LibState;

public class SensorStartConfig
{
    private static final String TAG = SensorStartConfig.class.getSimpleName();

    private SensorType type;
    private String sensorInfo;
    private boolean logToFile;
    /**
     * Returned by getSensorAddress; the constructor without an id stores an empty string.
     */
    private String id;
    private SensorIO io;

    private AbstractDataTransformation dataTransformInCharge = null;
    /**
     * Must be set through setSensorIsuProxy before an ISU sensor can report ready.
     */
    private IsuProxy isuProxy = null;

    public SensorStartConfig(boolean logToFile, String sensorInfo, SensorType type, String id, SensorIO io)
    {
        super();
        this.type = type;
        this.sensorInfo = sensorInfo;
        this.logToFile = logToFile;
        this.id = id;
        this.io = io;
    }

    public SensorStartConfig(boolean logToFile, String sensorInfo, SensorType type, SensorIO io)
    {
        this(logToFile, sensorInfo, type, "", io);
    }

    public SensorType getType()
    {
        return type;
    }

    public boolean isLogToFile()
    {
        return logToFile;
    }

    public String getSensorInfo()
    {
        return sensorInfo;
    }

    public String getSensorAddress()
    {
        return id;
    }

    /**
     * returns true for sensor, which lack an explicit calibration phase or are in charge of the data transformation
     * 
     * @param waitUntilStable also require the data transformation to be up to speed
     * @return true if the sensor system is ready to be used
     */
    public boolean isSystemInitialized(boolean waitUntilStable)
    {
        boolean isInitialized = false;
        // waitUntilStable only matters in the default branch; the barometer and ISU ignore it.
        switch (type)
        {
            case BAROMETER:
                // atm we assume the barometer is always ready to be used
                isInitialized = true;
                break;
            case BELTAVIO_ISU_BLE:
                if (isuProxy != null)
                {
                    LibState currentState = isuProxy.getLibState();
                    // Any ISU state other than calibrating or IMU warm-up counts as ready.
                    if (currentState.equals(LibState.CALIBRATING)
                            || currentState.equals(LibState.IMU_WARMUP))
                    {
                        isInitialized = false;
                    }
                    else
                    {
                        isInitialized = true;
                    }
                    Log.i(TAG, "BELTAVIO ISU Sensor is" + (isInitialized ? " " : " not ") + "ready to go with state " + currentState.toString());
                }
                else
                {
                    // With no proxy the result stays false and only a hint is logged.
                    Log.i(TAG, "IsuProxy has to be set in SensorStartConfig for BELTAVIO ISU Sensor to work (Please use setSensorIsuProxy(IsuProxy isuProxy))");
                }
                break;
            default:
                // Example: a transform that has finished calibration but is not yet up to speed
                // gives true when waitUntilStable is false and false when it is true; with no
                // transform set the result is always false.
                if (dataTransformInCharge != null && dataTransformInCharge.isCalibrationFinished())
                {
                    if (!waitUntilStable || dataTransformInCharge.isSystemUpToSpeed())
                    {
                        isInitialized = true;
                    }
                }
                break;
        }
        return isInitialized;
    }

    public void setDataTransformInCharge(AbstractDataTransformation transform)
    {
        dataTransformInCharge = transform;
    }

    public void setSensorIsuProxy(IsuProxy isuProxy) {
        this.isuProxy = isuProxy;
    }

    public SensorIO getSensorIo()
    {
        return io;
    }
}
