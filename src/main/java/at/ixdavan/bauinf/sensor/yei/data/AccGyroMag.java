/*
 * Holds one nine-value sample of accelerometer, gyroscope and magnetometer readings. It is filled
 * either from a byte stream as nine consecutive floats or from a slice of a flat double array, and
 * it exposes that same array. The index constants give each reading's slot, in the order the bytes
 * are read and the description names them.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class AccGyroMag extends DataElement {

	public static final int ACC_X = 0;
	public static final int ACC_Y = 1;
	public static final int ACC_Z = 2;
	public static final int GYRO_X = 3;
	public static final int GYRO_Y = 4;
	public static final int GYRO_Z = 5;
	public static final int MAGNET_X = 6;
	public static final int MAGNET_Y = 7;
	public static final int MAGNET_Z = 8;
	
	public double[] data = new double[getNbrDoubleValues()];

	private static final int getNbrDoubleValues() {
		return 9;
	}

	@Override
	public Type getType() {
		return Type.ACC_GYRO_MAG;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		for (int i = 0; i < getNbrDoubleValues(); i++) {
			// Each float is widened to double, and the reads consume the readings in ACC, GYRO,
			// MAGNET order, x to z.
			data[i] = input.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		// Returns the live array rather than a copy, so a caller's writes change this element.
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "ACC_X\tACC_Y\tACC_Z\tGYRO_X\tGYRO_Y\tGYRO_Z\tMAGNET_X\tMAGNET_Y\tMAGNET_Z";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		// Copies nine doubles starting at offset; if fewer entries remain, arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(values, offset, data, 0, data.length);
	}
	
	@Override
	public final int doubleValues() {
		return getNbrDoubleValues();
	}

}
