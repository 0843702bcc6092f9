/*
 * Holds a three-axis velocity, read as three consecutive floats or copied from three doubles of a
 * flat array at an offset, and exposed in V_X, V_Y, V_Z order.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Velocity extends DataElement {

	public final double[] data = new double[getNbrDoubleValues()];
	
	private static final int getNbrDoubleValues(){
		return 3;
	}
	
	@Override
	public Type getType() {
		return Type.VELOCITY;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		for (int i = 0; i < data.length; i++) {
			data[i] = input.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		// Returns the stored array rather than a copy, so callers share it with this element.
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "V_X\tV_Y\tV_Z";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		// Needs at least offset + 3 entries in values. No scaling is applied here, unlike the GPS
		// velocities, which are divided by 100 when read.
		System.arraycopy(values, offset, data, 0, data.length);
	}

	@Override
	public final int doubleValues() {
		return getNbrDoubleValues();
	}

}
