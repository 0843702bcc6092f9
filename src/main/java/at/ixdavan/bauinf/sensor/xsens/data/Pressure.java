/*
 * Holds one pressure value, read as an unsigned 16-bit integer without scaling or copied from one
 * slot of a flat double array. getValues returns a fresh one-element array on each call.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Pressure extends DataElement {

    public static final int PRESSURE = 0;

    /**
     * -1 marks a value not yet set, since unsigned reads give only 0 to 65535.
     */
    private double pressure = -1;

    public Pressure() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.PRESSURE;
    }

    @Override
    public void initDataFromBytes(ArrayDataInput inputData) {
        pressure = inputData.readUnsignedShort();
    }

    @Override
    public void initValues(double[] data, int offset) {
        pressure = data[offset];
    }

    @Override
    public double[] getValues() {
        return new double[]{this.pressure};
    }

    @Override
    public String getValueDescription() {
        return "PRESSURE";
    }

    @Override
    public int doubleValues() {
        return 1;
    }
}
