package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class WriteEEPROMvalueChecked extends MicroStrainCommand {

	public static final int COMMAND = 0x29;
	public static final int RESULT_BYTES = 7;
	public final int ADDR_TO_WRITE,
	VALUE_TO_WRITE;

	public WriteEEPROMvalueChecked(int addr, int value) {
		ADDR_TO_WRITE = addr;
		VALUE_TO_WRITE = value;
	}

	/*
	 * (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.microstrain.MicroStrainCommand#getTime()
	 */
	@Override
	public double getTime() {
		throw new RuntimeException("WriteEEPROMvalueChecked command cannot return time value");
	}


	@Override
	public void execute(OutputStream o, InputStream i) {
		setValid(false);

		// The address is sent as a single int in the low byte of its word, with the high byte
		// fixed at zero; the value is sent as its high byte followed by its low byte.
		int[] result = execute(o, i, new int[] {COMMAND, (short)0x71,
				(short)0x00,
				ADDR_TO_WRITE,
				(VALUE_TO_WRITE >> 8) & 0xFF,
				VALUE_TO_WRITE & 0xFF,
				(short)0xAA}, RESULT_BYTES, true);

		if (result != null)
		{
			// Validity needs only the value read back from reply bytes 1 and 2 to match; the
			// address is not checked.
			setValid(VALUE_TO_WRITE == ConversionUtil.readUnsignedShort(result, 1));
		}
	}
	@Override
	public Command getInstance() {
		// Copies the address and value so the new instance can be executed independently.
		return new WriteEEPROMvalueChecked(
				ADDR_TO_WRITE, 
				VALUE_TO_WRITE);
	}
}
