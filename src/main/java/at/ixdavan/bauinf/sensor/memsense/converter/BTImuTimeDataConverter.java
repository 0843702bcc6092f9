package at.ixdavan.bauinf.sensor.memsense.converter;

/**
 * Identity conversion: the raw time value is passed through unchanged and reported in seconds.
 */
public class BTImuTimeDataConverter extends MemSenseDataConverterStrategy {

    // Instances
    private static MemSenseDataConverterStrategy instance = null;

    /**
     * Private constructor to prevent instantiation
     */
    private BTImuTimeDataConverter() {
        // Factor 1 with no shift, so raw 5 returns 5.0.
        super(1.0, 0.0);
    }

    /**
     * Return instance of object
     *
     * @return the singleton instance
     */
    public static MemSenseDataConverterStrategy getInstance() {
        // Lazy singleton, unsynchronized; racing first calls may create duplicates.
        if (instance != null) {
            return instance;
        }
        return instance = new BTImuTimeDataConverter();
    }

    @Override
    public String getPhysicalUnit() {
        return "[s]";
    }

}
