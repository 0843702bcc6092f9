package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Converts raw magnetometer digits to gauss with no offset.
 */
public class BTImuMagnetometerDataConverter extends MemSenseDataConverterStrategy {

    /**
     * Example: a raw value of 10000 gives 0.86975 gauss.
     */
    private static final double MAGN_DIGITAL_SENSITIVITY = 0.000086975; // [gauss] per digit

    // Instances
    private static MemSenseDataConverterStrategy instance = null;

    /**
     * Private constructor to prevent instantiation
     */
    private BTImuMagnetometerDataConverter() {
        super(MAGN_DIGITAL_SENSITIVITY, 0.0);
    }

    /**
     * Return instance of object
     *
     * @return the singleton instance
     */
    public static MemSenseDataConverterStrategy getInstance() {
        // Lazy singleton, unsynchronized; racing first calls can create duplicate instances.
        if (instance != null) {
            return instance;
        }
        return instance = new BTImuMagnetometerDataConverter();
    }

    @Override
    public String getPhysicalUnit() {
        return "[gauss]";
    }

}
