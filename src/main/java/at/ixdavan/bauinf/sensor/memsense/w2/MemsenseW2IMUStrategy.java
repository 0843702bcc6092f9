/*
 * Processes each incoming W2 command before logging. The first DISCARDED_SAMPLES commands are
 * marked invalid. For later commands, the tick count in the TIME slot is replaced by an absolute
 * time in seconds: the wall clock anchors the first kept sample, and later ones are placed
 * relative to that anchor.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;

import org.apache.log4j.Logger;

public class MemsenseW2IMUStrategy extends SampleLogStrategy {

	private static final Logger log = Logger.getLogger(MemsenseW2IMUStrategy.class);

	public static final int DISCARDED_SAMPLES = 5;

	private double cycleStartTime = -1;
	private int lastSampleCount = -1;

	private int sampleIndex = 0;
	private double currentCycleTime = 0;
	private double lastSampleTimerCount = 0;

	@Override
	public Command firstProcessing(Command cmd) {
		// The post-increment means calls with index 0 to 4 are invalidated and the sixth call, at
		// index 5, is the first to pass.
		if (sampleIndex++ < DISCARDED_SAMPLES) {
			cmd.setValid(false);

			if (log.isDebugEnabled()) {
				log.debug("invalidated sample #" + (sampleIndex - 1));
			}

			return cmd;
		}

		MemsenseW2IMUCmd imuCmd = (MemsenseW2IMUCmd) cmd;
		int sampleCount = (int) Math.round(imuCmd.data[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataArrIdx()]);
		// At SAMPLING_RATE 100, a count of 250 gives a sampleTime of 2.5 s.
		double sampleTime = MemsenseW2IMUCmd.SAMPLE_COUNT_SCALE * sampleCount;

		if (cycleStartTime < 0) {
			// first packet
			double currentTime = System.currentTimeMillis() / 1000.0;
			// The anchor is chosen so that cycleStartTime + sampleTime equals the current time for
			// this sample.
			cycleStartTime = currentTime - sampleTime;
			imuCmd.data[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataArrIdx()] = currentTime;
		} else {
			// timer counter wrapped around, a new cycle has started
			if (lastSampleCount >= sampleCount) {
				cycleStartTime += MemsenseW2IMUCmd.CYCLE_TIME;
			}
			double time = cycleStartTime + sampleTime;
			imuCmd.data[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataArrIdx()] = time;
		}

		lastSampleCount = sampleCount;

		return imuCmd;
	}

	@Override
	protected double[] commandToFileFormat(Command cmd) {
		return MemsenseW2IMUCmd.commandToFileFormat((MemsenseW2IMUCmd) cmd);
	}

}
