/*
 * Holds a single temperature read as one float from a byte source or copied from a row; getValues
 * wraps it in a new one-element array.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Temperature extends DataElement {
	public double temp;

	@Override
	public Type getType() {
		return Type.TEMPERATURE;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		temp = dataProvider.readFloat();
	}

	@Override
	public final double[] getValues() {
		return new double[]{ temp };
	}

	@Override
	public final String getValueDescription() {
		return "TEMPERATURE";
	}

	@Override
	public final void initValues(final double[] output, final int startIndex) {
		temp = output[startIndex];
	}

	@Override
	public final int doubleValues() {
		return 1;
	}
}
