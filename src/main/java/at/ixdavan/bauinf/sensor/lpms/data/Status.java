/*
 * Unpacks a status byte into three flags and packs them back into a double with the same bit
 * positions, so a row value round-trips through initValues and getValues.
 */
package at.ixdavan.bauinf.sensor.lpms.data;

import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Status extends DataElement {
	public static final int SELF_TEST_FLAG = 1; // self test failed if 0
	public static final int XKV_VALID_FLAG = 1 << 1;
	public static final int GPS_FIX_FLAG = 1 << 2;
	public boolean selfTestOk;
	public boolean XKFValid;
	public boolean GPSFix;

	@Override
	public Type getType() {
		return Type.STATUS;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput dataProvider) {
		final int state = 0xFF & dataProvider.readUnsignedByte();
		initFromByte(state);
	}

	@Override
	public final double[] getValues() {
		// Example: self test ok and GPS fix with XKF invalid gives 1 + 4 = 5.
		final double val = (selfTestOk ? 1 : 0) + (XKFValid ? XKV_VALID_FLAG : 0) +
				(GPSFix ? GPS_FIX_FLAG : 0);
		return new double[]{ val };
	}

	@Override
	public final String getValueDescription() {
		return "STATUS";
	}

	@Override
	public final void initValues(final double[] output, final int startIndex) {
		// Rounding maps values stored as doubles, such as 4.9999, back to 5 before the bit tests.
		initFromByte((int) Math.round(output[startIndex]));
	}

	/**
	 * Reads the status slot of the command's data directly; needs a config with STATUS >= 0.
	 */
	public final static boolean hasGPSFix(final LpmsData lpmsData) {
		return (((int) Math.round(lpmsData.data[lpmsData.getDataConfig().STATUS])) & GPS_FIX_FLAG) != 0;
	}

	/**
	 * Bits above bit 2 are ignored.
	 */
	private final void initFromByte(final int state) {
		selfTestOk = (state & SELF_TEST_FLAG) != 0;
		XKFValid = (state & XKV_VALID_FLAG) != 0;
		GPSFix = (state & GPS_FIX_FLAG) != 0;
	}

	@Override
	public final int doubleValues() {
		return 1;
	}
}
