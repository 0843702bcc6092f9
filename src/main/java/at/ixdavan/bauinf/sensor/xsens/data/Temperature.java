/*
 * Holds one temperature, read as a float and widened to double or copied from one slot of a flat
 * double array. It is 0.0 until an init method runs, and getValues returns a new one-element
 * array.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Temperature extends DataElement {

    public double temp;

    public Temperature() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.TEMPERATURE;
    }

    @Override
    public final int doubleValues() {
        return 1;
    }

    @Override
    public final void initValues(double[] data, int offset) {
        this.temp = data[offset];
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        temp = inputData.readFloat();
    }

    @Override
    public final double[] getValues() {
        return new double[]{temp};
    }

    @Override
    public final String getValueDescription() {
        return "TEMPERATURE";
    }
}
