/*
 * Holds nine sensor readings as doubles, filled either from nine consecutive floats of a byte
 * stream or from a slice of a flat double array, and exposes them under the index constants ACC_X
 * through MAGNET_Z. getValues hands out the backing array itself, so a caller that writes into it
 * changes this element.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class AccGyroMag extends DataElement {

    /**
     * These indices follow the read order in initDataFromBytes and the column order in
     * getValueDescription, so reordering one means reordering the others.
     */
    public static final int ACC_X = 0;
    public static final int ACC_Y = 1;
    public static final int ACC_Z = 2;
    public static final int GYRO_X = 3;
    public static final int GYRO_Y = 4;
    public static final int GYRO_Z = 5;
    public static final int MAGNET_X = 6;
    public static final int MAGNET_Y = 7;
    public static final int MAGNET_Z = 8;

    private static final int FLOAT_VALUES = 9;

    public double[] data = new double[FLOAT_VALUES];

    public AccGyroMag() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.ACC_GYRO_MAG;
    }

    @Override
    public final int doubleValues() {
        return FLOAT_VALUES;
    }

    @Override
    public final void initValues(double[] data, int offset) {
        System.arraycopy(data, offset, this.data, 0, this.data.length);
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput input) {
        for (int i = 0; i < FLOAT_VALUES; i++) {
            data[i] = input.readFloat();
        }
    }

    @Override
    public final double[] getValues() {
        return data;
    }

    @Override
    public final String getValueDescription() {
        return "ACC_X\tACC_Y\tACC_Z\tGYRO_X\tGYRO_Y\tGYRO_Z\tMAGNET_X\tMAGNET_Y\tMAGNET_Z";
    }
}
