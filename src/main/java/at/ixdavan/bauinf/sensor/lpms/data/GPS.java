/*
 * Holds thirteen GPS and pressure values as doubles, decoded from a byte source in a fixed field
 * order with per-field scaling or copied from a double row. getCoordinate builds a Coordinate from
 * latitude, longitude and altitude.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class GPS extends DataElement {
	public static final int PRESSURE = 0;
	public static final int PRESSURE_STATUS = 1;
	private static final int PRESSURE_SCALE = 2;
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
	private final static double MM_IN_M = 1000.0;
	private final static double LAT_LON_SCALE = 0.0000001;
	private final static double CM_IN_M = 100.0;
	private static final int DOUBLE_VALUES = 13;
	/**
	 * Indexed by the public constants; getValues returns this array itself.
	 */
	public final double[] data = new double[DOUBLE_VALUES];

	public Type getType() {
		return Type.GPS;
	}

	/**
	 * Fields must be read in exactly this order, since each read advances the byte source.
	 */
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		// The raw unsigned 16-bit pressure is doubled.
		data[PRESSURE] = dataProvider.readUnsignedShort() * PRESSURE_SCALE;
		data[PRESSURE_STATUS] = dataProvider.readUnsignedByte();

		// Time of week and altitude are divided by 1000, so 1500 becomes 1.5.
		data[TIME_OF_WEEK] = dataProvider.readUnsignedInt() / MM_IN_M;
		// Latitude and longitude are signed integers scaled by 0.0000001, so 473000000 becomes
		// 47.3.
		data[LATITUDE] = dataProvider.readInt() * LAT_LON_SCALE;
		data[LONGITUDE] = dataProvider.readInt() * LAT_LON_SCALE;
		data[ALTITUDE] = dataProvider.readInt() / MM_IN_M;
		// Velocities and speed accuracy are divided by 100; horizontal and vertical accuracy by
		// 1000.
		data[V_NORTH] = dataProvider.readInt() / CM_IN_M;
		data[V_EAST] = dataProvider.readInt() / CM_IN_M;
		data[V_DOWN] = dataProvider.readInt() / CM_IN_M;
		data[HORIZONTAL_ACCURACY] = dataProvider.readUnsignedInt() / MM_IN_M;
		data[VERTICAL_ACCURACY] = dataProvider.readUnsignedInt() / MM_IN_M;
		data[SPEED_ACCURACY] = dataProvider.readUnsignedInt() / CM_IN_M;
		data[STATUS] = dataProvider.readUnsignedByte();
	}

	public final double[] getValues() {
		return data;
	}

	@Override
	public final String getValueDescription() {
		return "PRESSURE\tPRESSURE_STATUS\tTIME_OF_WEEK\tLATITUDE\tLONGITUDE\tALTITUDE\tV_NORTH\tV_EAST\tV_DOWN\tHORIZONTAL_ACCURACY\tVERTICAL_ACCURACY\tSPEED_ACCURACY\tSTATUS";
	}

	/**
	 * Copies thirteen values from startIndex, in the same order as the index constants.
	 */
	@Override
	public final void initValues(final double[] output, final int startIndex) {
		System.arraycopy(output, startIndex, data, 0, data.length);
	}

	@Override
	public final String toString() {
		return "GPS: pressure: " + data[PRESSURE] + " pressureStatus: " + data[PRESSURE_STATUS] + " timeOfWeek: " +
				data[TIME_OF_WEEK] + " latitude: " + data[LATITUDE] + " longitude: " + data[LONGITUDE] +
				" altitude: " + data[ALTITUDE] + " velocityNorth: " + data[V_NORTH] + " velocityEast: " + data[V_EAST] +
				" velocityDown: " +
				data[V_DOWN] + " horizontalAccuracy: " + data[HORIZONTAL_ACCURACY] + " verticalAccuracy: " +
				data[VERTICAL_ACCURACY] + " speedAccuracy: " +
				data[SPEED_ACCURACY] + " status: " + data[STATUS];
	}

	/**
	 * Passes latitude, longitude and altitude in that order, taken from the decoded array.
	 */
	public final Coordinate getCoordinate() {
		return new Coordinate(data[LATITUDE], data[LONGITUDE], data[ALTITUDE]);
	}

	public final int doubleValues() {
		return DOUBLE_VALUES;
	}
}
