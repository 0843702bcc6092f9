/*
 * Holds nine values ordered acceleration, gyroscope, magnetometer (x, y, z each), read as nine
 * floats from a byte source or copied from a double row.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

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
	private static final int FLOAT_VALUES = 9;
	/**
	 * getValues returns this array itself, so callers see later updates.
	 */
	public double data[] = new double[FLOAT_VALUES];

	@Override
	public Type getType() {
		return Type.ACC_GYRO_MAG;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		for(int i = 0; i < FLOAT_VALUES; i++) {
			data[i] = dataProvider.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "ACC_X\tACC_Y\tACC_Z\tGYRO_X\tGYRO_Y\tGYRO_Z\tMAGNET_X\tMAGNET_Y\tMAGNET_Z";
	}

	/**
	 * Copies exactly nine values from startIndex, so the row needs at least startIndex + 9
	 * entries.
	 */
	@Override
	public final void initValues(final double[] output, final int startIndex) {
		System.arraycopy(output, startIndex, data, 0, data.length);
	}

	@Override
	public final int doubleValues() {
		return FLOAT_VALUES;
	}

}
