/*
 * Lazily creates one shared accelerometer converter whose factor scales raw counts into m/s² with
 * no offset, using the linear mapping of its base class.
 */
package at.ixdavan.bauinf.sensor.memsense.converter;

public class BTImuBT05AccDataConverter extends MemSenseDataConverterStrategy {

    /**
     * The factor is negative, so it flips the sign of each reading: a count of 1000 gives about
     * -2.245 m/s².
     */
    private static final double ACC_DIGITAL_SENSITIVITY = -0.0022453128;

    // Instances
    private static MemSenseDataConverterStrategy instance = null;

    /**
     * Private constructor to prevent instantiation
     */
    private BTImuBT05AccDataConverter() {
        super(ACC_DIGITAL_SENSITIVITY, 0.0);
    }

    /**
     * Return instance of object
     *
     * @return the singleton instance
     */
    public static MemSenseDataConverterStrategy getInstance() {
        if (instance != null) {
            return instance;
        }
        return instance = new BTImuBT05AccDataConverter();
    }

    @Override
    public String getPhysicalUnit() {
        return "[m/s2]";
    }

}
