/*
 * Holds four float components read in order from a byte source, or four doubles copied from a row
 * from a given index. getValues returns the live array, so later reads show through it.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Quaternion extends DataElement {
	private static final int DOUBLE_VALUES = 4;
	public final double[] data = new double[DOUBLE_VALUES];

	@Override
	public Type getType() {
		return Type.QUATERNION;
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
		return "QUAT_0\tQUAT_1\tQUAT_2\tQUAT_3";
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
