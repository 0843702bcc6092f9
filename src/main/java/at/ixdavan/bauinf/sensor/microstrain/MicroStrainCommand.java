package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class MicroStrainCommand extends Command {

	private static final Logger log = Logger.getLogger(MicroStrainCommand.class);

	public static final int CHECKSUM_MASK = 0xFFFF;

	/** max timer tick value (16 bit) */
	public static final int MAX_TIMER_TICKS = 0xFFFF;

	/** duration between two timer ticks */
	public static final double TIMER_TICK_DURATION = 0.0065536;

	/** duration between two counter resets */
	public static final double CYCLE_TIME = 429.49017599999996;

	public static final long MAX_CALCULATION_CYCLE_MS = 20;

	protected int[] execute(final OutputStream os, final InputStream is, final int[] cmdBytes, final int numResultBytes,
			final boolean poll) {
		int[] result;
		if (poll) {
			result = super.executePoll(os, is, cmdBytes, numResultBytes);
		} else {
			int[] cmd = new int[1];
			cmd[0] = cmdBytes[0];
			result = super.executeContinous(is, cmd, numResultBytes);
		}
		
		// A null result (no reply) passes through without changing the valid flag; only a wrong
		// checksum clears it.
		if (result != null && !isCheckSumOk(result)) {
			setValid(false);
			log.info("checksum not matched");
			result = null;
		}
		return result;
	}
	
	/**
	 * sums the command byte and every 16 bit value of the result (without the last 2 checksum bytes) and compares 
	 * with the checksum
	 */
	private final boolean isCheckSumOk(final int[] result) {
		int sum = result[0] & 0xFF;
		for (int i = 1; i < result.length - 2; i += 2) {
            sum += ConversionUtil.readUnsignedShort(result, i);
        }
        return ConversionUtil.readUnsignedShort(result, result.length - 2) == (sum & CHECKSUM_MASK);
	}

}
