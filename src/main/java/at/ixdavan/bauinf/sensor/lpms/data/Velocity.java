/*
 * Holds three float values described as V_X, V_Y and V_Z, read in order from a byte source or
 * copied from three row entries from startIndex on; getValues returns the live array.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Velocity extends DataElement {
	private static final int DOUBLE_VALUES = 3;
	public final double[] data = new double[DOUBLE_VALUES];

	@Override
	public Type getType() {
		return Type.VELOCITY;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		for(int i = 0; i < data.length; i++) {
			data[i] = dataProvider.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "V_X\tV_Y\tV_Z";
	}

	@Override
	public final void initValues(final double[] output, final int startIndex) {
		System.arraycopy(output, startIndex, data, 0, data.length);
	}

	@Override
	public final int doubleValues() {
		return DOUBLE_VALUES;
	}
}
