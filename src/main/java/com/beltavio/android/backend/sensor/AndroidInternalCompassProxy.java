package com.beltavio.android.backend.sensor;

import at.ixdavan.bauinf.sensor.math.AverageFilter;

public class AndroidInternalCompassProxy extends AndroidInternalSensorIO {
    private final int AVERAGE_ELEMENTS_COUNT = 15;
    private final AverageFilter filteredOrientationSensorZ;

    public AndroidInternalCompassProxy() {
        // Passing false keeps readings out of the positioning sample queue; this proxy only reads
        // the latest azimuth.
        super(false);

        // Averages the last 15 azimuth readings.
        filteredOrientationSensorZ = new AverageFilter(AVERAGE_ELEMENTS_COUNT);

        //powerSave() during startup
        this.stop();
    }

    /**
    * Unregisters sensor listeners and thus stops the proxy. Stopped proxies can be resumed by calling {@link #getSmoothedCompassValue()}
     */
    public void stop() {
        this.unRegisterSensors();
    }

    public double getSmoothedCompassValue() {
        // The first call after stop() registers the sensors again and then returns a value based
        // on whatever azimuth was last stored, which can be stale.
        if(!this.minimumSensorsRegistered) {
            //internal AndroidInternalSensorsReader is currently deactivated (powerSaving mode) --> reactivate sensors
            this.registerSensors();
        }
        //smooth the latest azimuth value delivered by AndroidInternalSensorsReader
        return filteredOrientationSensorZ.addElement(internalSensorsReader.orientSensorZ);
    }
}
