/*
 * Asks the device for its serial number with command 0xF1 and a 5-byte reply, storing the number
 * in serialNr.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the serial number of the device.
 */
public class GetSerialNr extends MicroStrainCommand {

	public static final int COMMAND = 0xf1;
	public static final int RESULT_BYTES = 2 * 2 + 1;
	public int serialNr;

	public GetSerialNr() {}
	
	@Override
	public GetSerialNr getInstance() {
		return new GetSerialNr();
	}
	
	@Override
	public double getTime() {
		throw new RuntimeException("GetSerialNr command cannot return time value");
	}
	
	@Override
	public void execute(OutputStream out, InputStream in) {
		// Marked invalid first, so a failed exchange that returns null leaves the command invalid
		// and serialNr unchanged.
		setValid(false);
		int result[] = execute(out, in, new int[]{ COMMAND }, RESULT_BYTES, true);
		if (result != null) {
			// Read as an unsigned 16-bit value starting at index 1 of the reply.
			serialNr = ConversionUtil.readUnsignedShort(result, 1);
			setValid(true);
		}
	}
}
