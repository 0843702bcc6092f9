/*
 * Holds one temperature, read as a float from the byte stream or taken from a flat double array,
 * and reports it as a single value.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Temperature extends DataElement {

	/**
	 * Stays 0.0 until one of the init methods sets it.
	 */
	public double temp;

	@Override
	public Type getType() {
		return Type.TEMPERATURE;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		temp = input.readFloat();
	}

	@Override
	public final double[] getValues() {
		return new double[] { temp };
	}

	@Override
	public final String getValueDescription() {
		return "TEMPERATURE";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		temp = values[offset];
	}
	
	@Override
	public final int doubleValues(){
		return 1;
	}

}
