package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Converts raw gyroscope digits to angular rate in rad/s.
 */
public class BTImu0600F050GyroDataConverter extends MemSenseDataConverterStrategy {

    // converted to rad/s in the constructor: 0.027465 °/s per digit * PI/180 rad/°
    private static final double GYRO_DIGITAL_SENSITIVITY = 0.0274650; // °/s

    // Instances
    private static MemSenseDataConverterStrategy instance = null;

    /**
     * Private constructor to prevent instantiation
     */
    private BTImu0600F050GyroDataConverter() {
        // 0.027465 * PI / 180 = 0.000479354679..., so a raw value of 1000 gives about 0.479 rad/s.
        super(0.00047935467906024253, 0.0); // GYRO_DIGITAL_SENSITIVITY in rad/s
    }

    /**
     * Return instance of object
     *
     * @return the singleton instance
     */
    public static MemSenseDataConverterStrategy getInstance() {
        // Lazy singleton without synchronization; concurrent first calls may each build an
        // instance.
        if (instance != null) {
            return instance;
        }
        return instance = new BTImu0600F050GyroDataConverter();
    }

    @Override
    public String getPhysicalUnit() {
        return "[rad/s]";
    }

}
