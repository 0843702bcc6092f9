/*
 * Lazily creates one shared converter that maps raw temperature counts to degrees Celsius using
 * the base class's linear factor and offset.
 */
package at.ixdavan.bauinf.sensor.memsense.converter;

public class BTImuTemperatureDataConverter extends MemSenseDataConverterStrategy {

    private static final double TEMP_DIGITAL_SENSITIVITY_FACTOR = 0.018165; // °C/digit
    /**
     * The offset is added after scaling, so a count of 0 reads 25 °C and a count of 100 reads
     * 0.018165 * 100 + 25 = 26.8165 °C.
     */
    private static final double TEMP_SHIFT = 25.0; // °C

    // Instances
    private static MemSenseDataConverterStrategy instance = null;

    /**
     * Private constructor to prevent instantiation
     */
    private BTImuTemperatureDataConverter() {
        super(TEMP_DIGITAL_SENSITIVITY_FACTOR, TEMP_SHIFT);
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
        return instance = new BTImuTemperatureDataConverter();
    }

    @Override
    public String getPhysicalUnit() {
        return "[degC]";
    }

}
