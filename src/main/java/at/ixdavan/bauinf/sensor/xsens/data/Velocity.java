/*
 * Holds three components, V_X, V_Y and V_Z, read as three consecutive floats or copied from a flat
 * double array at an offset that must have at least three entries from there on.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Velocity extends DataElement {

    private static final int DOUBLE_VALUES = 3;

    public final double[] data = new double[DOUBLE_VALUES];

    public Velocity() {
    }

    @Override
    public Type getType() {
        return Type.VELOCITY;
    }

    @Override
    public final int doubleValues() {
        return DOUBLE_VALUES;
    }

    @Override
    public final void initValues(double[] data, int offset) {
        System.arraycopy(data, offset, this.data, 0, this.data.length);
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        for (int i = 0; i < data.length; i++) {
            data[i] = inputData.readFloat();
        }
    }

    @Override
    public final double[] getValues() {
        // Returns the backing array, not a copy, so writes by the caller change this element.
        return data;
    }

    @Override
    public final String getValueDescription() {
        return "V_X\tV_Y\tV_Z";
    }
}
