/*
 * Decodes a status byte into three flags and rebuilds the byte from them for getValues. A value
 * produced by getValues and passed back to initValues therefore gives the same flags, while bits
 * outside the three flags are dropped. hasGPSFix tests the fix bit directly in a command's flat
 * data array.
 */
package at.ixdavan.bauinf.sensor.yei.data;

import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Status extends DataElement {

	public static final int SELF_TEST_FLAG = 0x01;
	public static final int XKV_VALID_FLAG = 0x02;
	public static final int GPS_FIX_FLAG = 0x04;

	public boolean selfTestOk;
	public boolean XKFValid;
	public boolean GPSFix;

	@Override
	public Type getType() {
		return Type.STATUS;
	}

	@Override
	public final void initDataFromBytes(final ArrayDataInput input) {
		final int status = input.readUnsignedByte() & 0xFF;
		initFromByte(status);
	}

	@Override
	public final double[] getValues() {
		// The flags are added as separate bits: self test ok plus GPS fix gives 1 + 4 = 5.
		final double status = (selfTestOk ? SELF_TEST_FLAG : 0)
				+ (XKFValid ? XKV_VALID_FLAG : 0) + (GPSFix ? GPS_FIX_FLAG : 0);
		return new double[] { status };
	}

	@Override
	public final String getValueDescription() {
		return "STATUS";
	}

	@Override
	public final void initValues(final double[] values, final int offset) {
		// Rounding before the cast keeps a stored 4.9999 from truncating to 4, which would lose
		// both the self-test and fix bits.
		initFromByte((int) Math.round(values[offset]));
	}

	private final void initFromByte(final int status) {
		selfTestOk = (status & SELF_TEST_FLAG) != 0;
		XKFValid = (status & XKV_VALID_FLAG) != 0;
		GPSFix = (status & GPS_FIX_FLAG) != 0;
	}
	
    public static final boolean hasGPSFix(final YeiDataCommand cmd) {
    	// Finds the status slot through the command's data config and tests bit 0x04 there, so a
    	// stored 5 reports a fix.
    	final int status = (int) Math.round(cmd.data[cmd.getDataConfig().STATUS]);
    	return (status & GPS_FIX_FLAG) != 0;
    }
	
	@Override
	public final int doubleValues(){
		return 1;
	}

}
