/*
 * Decodes a GPS record from fixed-width integer fields into thirteen doubles, scaling each to its
 * unit as it is read; it can also be filled from a flat double array. The slot constants fix the
 * read order and also the column order of getValueDescription and toString. getCoordinate picks
 * latitude, longitude and altitude out of the same array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class GPS extends DataElement {

	/**
	 * Multiplier for the raw pressure: a reading of 50000 gives 100000.
	 */
	private static final int PRESSURE_SCALE = 2;
	/**
	 * Divisor for fields given in thousandths: a time of week of 3600500 becomes 3600.5.
	 */
	private static final double MM_IN_M = 1000;
	/**
	 * Raw latitude and longitude are integers scaled by 1e7: 482000000 becomes 48.2.
	 */
	private static final double LAT_LON_SCALE = 1e-7;
	/**
	 * Divisor for fields given in hundredths: a north velocity of 150 becomes 1.5.
	 */
	private static final double CM_IN_M = 100;

	public static final int PRESSURE = 0;
	public static final int PRESSURE_STATUS = 1;
	public static final int TIME_OF_WEEK = 2;
	public static final int LATITUDE = 3;
	public static final int LONGITUDE = 4;
	public static final int ALTITUDE = 5;
	public static final int V_NORTH = 6;
	public static final int V_EAST = 7;
	public static final int V_DOWN = 8;
	public static final int HORIZONTAL_ACCURACY = 9;
	public static final int VERTICAL_ACCURACY = 10;
	public static final int SPEED_ACCURACY = 11;
	public static final int STATUS = 12;

	public final double[] data = new double[getNbrDoubleValues()];
	
	private static final int getNbrDoubleValues(){
		return 13;
	}
	
	@Override
	public Type getType() {
		return Type.GPS;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		// The reads must follow the field order and widths of the incoming record. That is one
		// unsigned short, one unsigned byte, one unsigned int, six signed ints, three unsigned
		// ints and one unsigned byte; reordering them shifts every later field.
		data[PRESSURE] = PRESSURE_SCALE * input.readUnsignedShort();
		data[PRESSURE_STATUS] = input.readUnsignedByte();
		// Dividing by a double constant keeps the fraction, so 3600500 gives 3600.5 rather than
		// 3600.
		data[TIME_OF_WEEK] = input.readUnsignedInt() / MM_IN_M;
		data[LATITUDE] = input.readInt() * LAT_LON_SCALE;
		data[LONGITUDE] = input.readInt() * LAT_LON_SCALE;
		data[ALTITUDE] = input.readInt() / MM_IN_M;
		data[V_NORTH] = input.readInt() / CM_IN_M;
		data[V_EAST] = input.readInt() / CM_IN_M;
		data[V_DOWN] = input.readInt() / CM_IN_M;
		data[HORIZONTAL_ACCURACY] = input.readUnsignedInt() / MM_IN_M;
		data[VERTICAL_ACCURACY] = input.readUnsignedInt() / MM_IN_M;
		data[SPEED_ACCURACY] = input.readUnsignedInt() / CM_IN_M;
		data[STATUS] = input.readUnsignedByte();
	}

	@Override
	public final double[] getValues() {
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "PRESSURE\tPRESSURE_STATUS\tTIME_OF_WEEK\tLATITUDE\tLONGITUDE\tALTITUDE\tV_NORTH\tV_EAST\tV_DOWN\tHORIZONTAL_ACCURACY\tVERTICAL_ACCURACY\tSPEED_ACCURACY\tSTATUS";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		// Copies thirteen values starting at offset. The source must hold at least offset + 13
		// entries, already in scaled units, since no scaling is applied here.
		System.arraycopy(values, offset, data, 0, data.length);
	}
	
	@Override
	public final String toString(){
		return "GPS: "+
				"pressure: "+data[PRESSURE]+
				" pressureStatus: "+data[PRESSURE_STATUS]+
				" timeOfWeek: "+data[TIME_OF_WEEK]+
				" latitude: "+data[LATITUDE]+
				" longitude: "+data[LONGITUDE]+
				" altitude: "+data[ALTITUDE]+
				" velocityNorth: "+data[V_NORTH]+
				" velocityEast: "+data[V_EAST]+
				" velocityDown: "+data[V_DOWN]+
				" horizontalAccuracy: "+data[HORIZONTAL_ACCURACY]+
				" verticalAccuracy: "+data[VERTICAL_ACCURACY]+
				" speedAccuracy: "+data[SPEED_ACCURACY]+
				" status: "+data[STATUS];
	}
	
	public final Coordinate getCoordinate(){
		// Reads from the decoded array, so it reflects only what an init method has stored; before
		// that all three values are 0.0.
		return new Coordinate(data[LATITUDE], data[LONGITUDE], data[ALTITUDE]);
	}

	@Override
	public final int doubleValues() {
		return getNbrDoubleValues();
	}

}
