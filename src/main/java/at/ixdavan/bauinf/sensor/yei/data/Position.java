/*
 * Holds a position as three floats read from a byte stream or copied from a flat double array, in
 * latitude, longitude, altitude order. Besides the instance accessor, a static getCoordinate reads
 * the same three values straight out of a YeiDataCommand's flat data array without building a
 * Position.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class Position extends DataElement {

	public final double[] data = new double[getNbrDoubleValues()];
	
	private static final int getNbrDoubleValues(){
		return 3;
	}
	
	@Override
	public Type getType() {
		return Type.POSITION;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		for (int i = 0; i < data.length; i++) {
			data[i] = input.readFloat();
		}
	}

	@Override
	public final double[] getValues() {
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "LATITUDE\tLONGITUDE\tALTITUDE";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		System.arraycopy(values, offset, data, 0, data.length);
	}
	
	public final Coordinate getCoordinate(){
		// Indices 0 to 2 follow the order given in getValueDescription.
		return new Coordinate(data[0], data[1], data[2]);
	}
	
	/**
	 * return position of given sensor, data must contain a Position element
	 */
	public static final Coordinate getCoordinate(final YeiDataCommand cmd){
		// The command's data config gives the index where the position's three values begin; they
		// are taken as latitude, longitude and altitude from that index onward.
		final int offset = cmd.getDataConfig().POSITION;
		return new Coordinate(cmd.data[offset], cmd.data[offset+1], cmd.data[offset+2]);
	}

	@Override
	public final int doubleValues() {
		return getNbrDoubleValues();
	}

}
