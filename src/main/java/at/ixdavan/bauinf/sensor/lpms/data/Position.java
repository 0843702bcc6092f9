/*
 * Holds three float values described as latitude, longitude and altitude. It builds Coordinate
 * objects either from its own values or straight from an LpmsData array at the config's POSITION
 * index.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

public class Position extends DataElement {
	private static final int DOUBLE_VALUES = 3;

	public final double[] data = new double[DOUBLE_VALUES];

	@Override
	public Type getType() {
		return Type.POSITION;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		for(int i = 0; i < data.length; i++) {
			data[i] = dataProvider.readFloat();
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

	/**
	 * Copies three values from startIndex onward, so the row needs startIndex + 3 entries.
	 */
	@Override
	public final void initValues(final double[] output, final int startIndex) {
		System.arraycopy(output, startIndex, data, 0, data.length);
	}

	@Override
	public final int doubleValues() {
		return DOUBLE_VALUES;
	}

	public final Coordinate getCoordinate() {
		return new Coordinate(data[0], data[1], data[2]);
	}

	/**
	 * Reads three consecutive doubles from the command's data; this needs a config with POSITION
	 * >= 0 and data set, or indexing fails.
	 */
	public final static Coordinate getCoordinate(final LpmsData lpmsData) {
		final int startIndex = lpmsData.getDataConfig().POSITION;
		return new Coordinate(lpmsData.data[startIndex], lpmsData.data[startIndex + 1], lpmsData.data[startIndex + 2]);
	}
}
