/*
 * Holds one pressure value, read as a raw unsigned 16-bit number without scaling or copied from a
 * row.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Pressure extends DataElement {
	public static final int PRESSURE = 0;
	public static final double HPASCAL_TO_PASCAL = 100.0;
	/**
	 * -1.0 marks a value not yet set.
	 */
	private double pressure = -1.0;

	@Override
	public Type getType() {
		return Type.PRESSURE;
	}

	@Override
	public void initDataFromBytes(final ArrayDataInput dataProvider) {
		pressure = dataProvider.readUnsignedShort();
	}

	@Override
	public void initValues(final double[] output, final int startIndex) {
		pressure = output[startIndex];
	}

	/**
	 * Returns a new one-element array on each call, so writing into it leaves the field unchanged.
	 */
	@Override
	public double[] getValues() {
		return new double[]{ pressure };
	}

	@Override
	public String getValueDescription() {
		return "PRESSURE";
	}

	@Override
	public int doubleValues() {
		return 1;
	}
}
