/*
 * Holds a linear mapping from raw counts to values; subclasses fix the factor and offset through
 * the protected constructor and report their unit.
 */
package at.ixdavan.bauinf.sensor.memsense.converter;

public abstract class MemSenseDataConverterStrategy {

    private final double digitalSensitivityFactor;
    private final double additionalShift;

    protected MemSenseDataConverterStrategy(double digitalSensitivityFactor, double additionalShift) {
        this.digitalSensitivityFactor = digitalSensitivityFactor;
        this.additionalShift = additionalShift;
    }

    public abstract String getPhysicalUnit();

    /**
     * Widens the count to double, multiplies it by the factor, then adds the shift.
     */
    public double convertToPhysicalValue(int digitalValue) {
        return (digitalSensitivityFactor * digitalValue + additionalShift);
    }

}
