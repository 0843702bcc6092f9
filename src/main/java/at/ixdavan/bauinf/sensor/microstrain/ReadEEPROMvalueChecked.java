/*
 * Polled request for one 16-bit value at a device memory address: sends 0x28, 0x00 and the
 * address, expects a 7-byte checksummed reply, and stores the unsigned value from reply bytes 1-2
 * in value.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ReadEEPROMvalueChecked extends MicroStrainCommand {

	public static final int COMMAND = 0x28;

	public static final int RESULT_BYTES = 7;

	public static final int ACCEL_GAIN_SCALE_ADDR = 0xE6;
	public static final int GYRO_GAIN_SCALE_ADDR = 0x82;
	public static final int MAG_GAIN_SCALE_ADDR = 0xE8;

	public static final int TIME_TICK_ADDR_1 = 0xEE;
	public static final int TIME_TICK_ADDR_2 = 0xF0;
	public static final int TIME_TICK_ADDR_3 = 0xF2;
	public static final int TIME_TICK_ADDR_4 = 0xF6;

	public int value;
	public final int ADDR_TO_READ;

	public ReadEEPROMvalueChecked(int addr) {
		ADDR_TO_READ = addr;
	}

	@Override
	public void execute(final OutputStream os, final InputStream is) {
		setValid(false);

		// Always polled so the full three-byte request is sent; a checksum mismatch yields null
		// and leaves the command invalid.
		int[] result = super.execute(os, is, new int[] { COMMAND, 0x00, ADDR_TO_READ }, RESULT_BYTES, true);

		if (result != null) {

			value = ConversionUtil.readUnsignedShort(result, 1);

			setValid(true);
		}

	}

	/**
	 * Copies keep the same address.
	 */
	@Override
	public Command getInstance() {
		return new ReadEEPROMvalueChecked(ADDR_TO_READ);
	}

	@Override
	public double getTime() {
		// This reply carries no timestamp.
		throw new RuntimeException("ReadEEPROMvalueChecked command cannot return time value");
	}

}
