/*
 * Holds one counter value, read as an unsigned 16-bit integer (0 to 65535) or copied from one slot
 * of a flat double array. It stays -1 until either init method runs.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class SampleCount extends DataElement {

    public double counter = -1;

    public SampleCount() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.SAMPLE_COUNT;
    }

    @Override
    public final int doubleValues() {
        return 1;
    }


    @Override
    public final void initValues(double[] data, int offset) {
        this.counter = data[offset];
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        counter = inputData.readUnsignedShort();
    }

    @Override
    public final double[] getValues() {
        // Builds a new one-element array per call, so editing it leaves counter unchanged.
        return new double[]{counter};
    }

    @Override
    public final String getValueDescription() {
        return "SAMPLE_COUNT_TIME";
    }
}
