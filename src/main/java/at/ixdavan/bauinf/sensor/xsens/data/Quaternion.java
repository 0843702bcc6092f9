/*
 * Holds four components, read as four consecutive floats from a byte stream or copied from four
 * entries of a flat double array at an offset, and labels them QUAT_0 to QUAT_3.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Quaternion extends DataElement {

    private static final int DOUBLE_VALUES = 4;

    public final double[] data = new double[DOUBLE_VALUES];

    public Quaternion() {
    }

    @Override
    public Type getType() {
        return Type.QUATERNION;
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
        // Returns the backing array itself, so a caller writing into it changes this quaternion.
        return data;
    }

    @Override
    public final String getValueDescription() {
        return "QUAT_0\tQUAT_1\tQUAT_2\tQUAT_3";
    }
}
