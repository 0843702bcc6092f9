/*
 * Holds a four-component quaternion, read as four consecutive floats or copied from four doubles
 * of a flat array starting at an offset, and exposed as QUAT_0 to QUAT_3.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Quaternion extends DataElement {

	public final double[] data = new double[getNbrDoubleValues()];

	private static final int getNbrDoubleValues() {
		return 4;
	}

	@Override
	public Type getType() {
		return Type.QUATERNION;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		for (int i = 0; i < data.length; i++) {
			data[i] = input.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		// Returns the stored array itself, so writing into it changes this quaternion.
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "QUAT_0\tQUAT_1\tQUAT_2\tQUAT_3";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		// Needs values.length of at least offset + 4, otherwise arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(values, offset, data, 0, data.length);
	}

	@Override
	public final int doubleValues() {
		return getNbrDoubleValues();
	}

}
