/*
 * Holds three values, read as consecutive floats or copied from a flat double array, and turns
 * them into a Coordinate. A static variant reads the same three values straight out of an MTData's
 * flat array without building a Position.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class Position extends DataElement {

    private static final int DOUBLE_VALUES = 3;

    public final double[] data = new double[DOUBLE_VALUES];

    public Position() {
    }

    @Override
    public Type getType() {
        return Type.POSITION;
    }

    @Override
    public final int doubleValues() {
        return DOUBLE_VALUES;
    }

    @Override
    public final void initValues(double[] allData, int offset) {
        System.arraycopy(allData, offset, this.data, 0, this.data.length);
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        for (int i = 0; i < data.length; i++) {
            data[i] = inputData.readFloat();
        }
    }

    @Override
    public final double[] getValues() {
        return data;
    }

    @Override
    public final String getValueDescription() {
        return "LATITUDE\tLONGITUDE\tALTITUDE";
    }

    public final Coordinate getCoordinate() {
        return new Coordinate(data[0], data[1], data[2]);
    }


    /**
     * Reads three consecutive entries of data.data starting at the index the data configuration
     * gives for position, in the same order as the instance getCoordinate.
     */
    public static final Coordinate getCoordinate(MTData data) {
        int pos = data.getDataConfig().POSITION;
        return new Coordinate(data.data[pos], data.data[pos + 1], data.data[pos + 2]);
    }
}
