package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;

/**
 * Used to log sensor data.
 */
public interface SensorLogger {
    /**
     * Writes the given data to the the log.
     * @param sensor the sensor the data belongs to
     * @param data the data to write
     */
    void write(SensorId sensor, String data);

    /**
     * Tells the logger to not expect any further data from the given sensor
     * @param sensor the sensor
     */
    void closeFor(SensorId sensor);
}
