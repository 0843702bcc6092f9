package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

/**
 * Base of all element types; each subclass reports its value count so elements can share one flat
 * double array.
 */
public abstract class DataElement {

    public abstract Type getType();

    /**
     * Calculates the number of values of this element.
     *
     * @return Number of values of this DataElement.
     */
    public abstract int doubleValues();

    /**
     * Initializes this DataElement from a set of double-values.
     *
     * @param data        Reference of an array of doubles.
     * @param startOffset Index of the first value of this element within the data array.
     */
    public abstract void initValues(double[] data, int startOffset);

    /**
     * Initializes this Data element from an according set of bytes.
     *
     * @param input ArrayDataInput used for data reading.
     */
    public abstract void initDataFromBytes(ArrayDataInput input);

    /**
     * @return An array of doubles representing this data element.
     */
    public abstract double[] getValues();

    /**
     * Simple name of this data element class.
     *
     * @return String with the simple element class name, e.g. "AccGyroMag".
     */
    public String getName() {
        // Uses the full class name and strips the package; for a class without a package
        // lastIndexOf returns -1 and the whole name is kept.
        String clsName = this.getClass().getName();
        return clsName.substring(clsName.lastIndexOf(".") + 1);
    }

    public abstract String getValueDescription();

    /**
     * Maps each element kind to its implementing class so instances can be looked up or created
     * per type.
     */
    public enum Type {
        SAMPLE_COUNT(SampleCount.class), ACC_GYRO_MAG(AccGyroMag.class), QUATERNION(Quaternion.class),
        STATUS(Status.class), GPS(GPS.class), POSITION(Position.class), TEMPERATURE(Temperature.class),
        VELOCITY(Velocity.class), PRESSURE(Pressure.class);

        private final Class<? extends DataElement> elementClass;


        Type(Class<? extends DataElement> cls) {
            this.elementClass = cls;
        }

        public Class<? extends DataElement> getElementClass() {
            return elementClass;
        }
    }
}
