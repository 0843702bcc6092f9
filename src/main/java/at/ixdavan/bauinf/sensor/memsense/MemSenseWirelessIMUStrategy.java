/*
 * Drops the first DISCARDED_SAMPLES packets and rewrites each later packet's time field from the
 * sensor's wrapping tick count into an absolute time in seconds. The first kept packet anchors the
 * cycle start to the system clock; later packets add CYCLE_TIME to it whenever the count does not
 * increase.
 */
package at.ixdavan.bauinf.sensor.memsense;

import static at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.CYCLE_TIME;
import static at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.SAMPLE_COUNT_SCALE;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;

import org.apache.log4j.Logger;

public class MemSenseWirelessIMUStrategy extends SampleLogStrategy {

	public static final int DISCARDED_SAMPLES = 5;

	private static final Logger log = Logger.getLogger(MemSenseWirelessIMUStrategy.class);

	private double cycleStartTime = -1.0;
	private int lastSampleCount = -1;
	private int sampleIndex = 0;
	private double currentCycleTime = 0.0;
	private double lastSampleTimerCount = 0.0;

	public MemSenseWirelessIMUStrategy() {
		super();
	}

	@Override
	public Command firstProcessing(Command data) {
		// sampleIndex counts every call, so calls 0 to 4 are marked invalid and returned
		// unchanged.
		if (sampleIndex++ < DISCARDED_SAMPLES) {
			data.setValid(false);
			log.debug("invalidated sample #" + (sampleIndex - 1));
			return data;
		}

		MemSenseWirelessIMUCmd interpretedData = (MemSenseWirelessIMUCmd) data;

		int rawSignedUnprocessedSampleCount = (int) Math.round(interpretedData.data[MEMSENSE_DATA.TIME.getDataArrIdx()]);

		double planedTimeCount = rawSignedUnprocessedSampleCount * SAMPLE_COUNT_SCALE;

		if (cycleStartTime < 0.0) {
			// first call
			double getCurrentTime = System.currentTimeMillis() / 1000.0;
			cycleStartTime = getCurrentTime - planedTimeCount;
			interpretedData.data[MEMSENSE_DATA.TIME.getDataArrIdx()] = getCurrentTime;

		} else {

			// An equal or smaller count is taken as a counter wrap. Example: counts 40000 then 500
			// move the start forward by 2.000027648 s and stamp the packet 500 × 3.0518e-05 =
			// 0.015259 s after it.
			if (lastSampleCount >= rawSignedUnprocessedSampleCount) {
				// next cycle
				cycleStartTime += CYCLE_TIME;
			}

			double getCurrentTime = cycleStartTime + planedTimeCount;
			interpretedData.data[MEMSENSE_DATA.TIME.getDataArrIdx()] = getCurrentTime;
		}
		lastSampleCount = rawSignedUnprocessedSampleCount;

		return data;
	}

	@Override
	protected double[] commandToFileFormat(Command cmd) {
		return MemSenseWirelessIMUCmd.commandToFileFormat((MemSenseWirelessIMUCmd) cmd);
	}
}
