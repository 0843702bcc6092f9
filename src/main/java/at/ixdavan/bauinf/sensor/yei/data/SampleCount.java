/*
 * Holds one sample counter, read as an unsigned short or taken from a flat double array, and
 * reports it as a single value.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class SampleCount extends DataElement {

	/**
	 * Stays -1 until one of the init methods sets it.
	 */
	public double counter = -1;

	@Override
	public Type getType() {
		return Type.SAMPLE_COUNT;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		counter = input.readUnsignedShort();
	}

	@Override
	public final double[] getValues() {
		return new double[] { counter };
	}

	@Override
	public final String getValueDescription() {
		return "SAMPLE_COUNT_TIME";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		counter = values[offset];
	}
	
	@Override
	public final int doubleValues(){
		return 1;
	}

}
