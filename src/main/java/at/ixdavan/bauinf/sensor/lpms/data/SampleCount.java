/*
 * Keeps one sample counter, read as an unsigned 16-bit value (0 to 65535) or copied from a row;
 * -1.0 means not yet set.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class SampleCount extends DataElement {
	public double counter = -1.0;

	@Override
	public Type getType() {
		return Type.SAMPLE_COUNT;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		counter = dataProvider.readUnsignedShort();
	}

	@Override
	public final double[] getValues() {
		return new double[]{ counter };
	}

	@Override
	public final String getValueDescription() {
		return "SAMPLE_COUNT_TIME";
	}

	@Override
	public final void initValues(final double[] output, final int startIndex) {
		counter = output[startIndex];
	}

	@Override
	public final int doubleValues() {
		return 1;
	}
}
