/*
 * Brings up a Memsense W2 IMU over Bluetooth in two separate connections. The constructor first
 * opens a connection, hands its streams to the base class configuration, closes the socket and
 * waits for the sensor to settle. It then opens a second connection, wraps its socket in an
 * AndroidBTSensorIO and starts the sensor system through the base class. The result of the
 * configuration step is not checked, so the start runs either way; only the start outcome is kept
 * for isSensorStartedSuccessfully.
 */
package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2InitializerBase;

import com.beltavio.android.backend.utils.bluetooth.BluetoothConnector;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Android Memsense W2 IMU initializer
 */
public class AndroidMemSenseW2Initializer extends MemsenseW2InitializerBase
{
    private static final Logger log = Logger.getLogger(AndroidMemSenseW2Initializer.class);
    /**
     * Becomes true only after super.startSensorSystem returns without an IOException; it stays
     * false when no socket could be opened.
     */
    private boolean sensorStartedSuccessfully = false;
    
    /**
     * Opens its own connection instead of reusing the one from configureImu, because that socket
     * has already been closed.
     */
    protected void startSensorSystem(String sensorUrl, boolean pairing)
    {
        AndroidBTSensorIO androidBTSensorIO = null;
        
        BluetoothConnector bluetoothconnector = new BluetoothConnector(sensorUrl,pairing);
        
        if (bluetoothconnector.mBtSck != null)
            androidBTSensorIO = new AndroidBTSensorIO(bluetoothconnector.mBtSck);
        
        // no socket: the sensor system cannot be started
        if (androidBTSensorIO == null)
            return;
        
        try
        {
            // The wrapper and the raw streams come from the same socket, so the base class reads
            // and writes over that single connection.
            super.startSensorSystem(androidBTSensorIO, androidBTSensorIO.bTSocket.getOutputStream(), androidBTSensorIO.bTSocket.getInputStream(), "MemsenseW2BT");
            sensorStartedSuccessfully = true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Configures the IMU over a short-lived connection and returns whether the base class
     * configuration succeeded; the socket is closed afterwards so that the later start can connect
     * again.
     */
    private boolean configureImu(String sensorUrl, boolean pairing)
    {
        boolean imuConfigurationSuccessful = false;
        
        BluetoothConnector bluetoothconnector = new BluetoothConnector(sensorUrl,pairing);
        
        if (bluetoothconnector.mBtSck != null)
        {
            try
            {
                imuConfigurationSuccessful = configureImu(bluetoothconnector.mBtSck.getOutputStream(), bluetoothconnector.mBtSck.getInputStream());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        try
        {
            bluetoothconnector.mBtSck.close();
            // Runs only if close did not throw, giving the sensor time before the second
            // connection is made.
            waitForSensorToSettle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return imuConfigurationSuccessful;
    }

    public AndroidMemSenseW2Initializer(String blueToothURL, boolean pairing)
    {
        // Configuration must come before the start, because the start step opens the connection
        // that stays in use.
        configureImu(blueToothURL,pairing);
        startSensorSystem(blueToothURL, pairing);
    }

    public boolean isSensorStartedSuccessfully() {
        return sensorStartedSuccessfully;
    }
}
