/*
 * Holds a single pressure value, read as an unsigned short from the byte stream or taken from one
 * slot of a flat double array; getValues wraps it in a fresh one-element array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Pressure extends DataElement {
	
	public final static int PRESSURE = 0;
	
	/**
	 * Stays -1 until one of the init methods sets it.
	 */
	private double pressure = -1;

	@Override
	public Type getType() {
		return Type.PRESSURE;
	}
	
	@Override
	public void initDataFromBytes(final ArrayDataInput input) {
		// Stored unscaled, unlike the GPS pressure, which is multiplied by two.
		pressure = input.readUnsignedShort();
	}

	@Override
	/**
	 * sets latest pressure value
	 */
	public void initValues(final double[] values, final int offset) {
		pressure = values[offset];
	}

	@Override
	public double[] getValues() {
		return new double[]{pressure};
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
