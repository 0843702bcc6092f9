package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.utils.PrefsRepository;

import org.apache.log4j.Logger;

/**
 * A processing strategy specialized to process YeiData.
 */
public class YeiProcessingStrategy extends SampleLogStrategy {

	/**
	 * Amount of samples at start up which are invalidated.
	 */
	public static final int DISCARDED_SAMPLES = 5;

	private static final Logger log = Logger.getLogger(YeiProcessingStrategy.class);

	private double sensorTimeBias = 0.0;

	/**
	 * Difference between timestamps of two subsequent samples.
	 */
	private final double DELTA_T = 0.015;

	/**
	 * Time difference between 2 subsequent samples which is tolerated before a
	 * sample is considered implausible.
	 */
	private final double maxLostSamples;

	/**
	 * Amount of successive implausible samples before a reset takes place.
	 */
	private final int maxImplausibleTicksInSequence;

	private static int TIMESTAMP_DROP_CHECK = 5;

	/**
	 * Offset between system time and sensor time, set on the first processed
	 * sample.
	 */
	private double cycleStartTime = -1;

	/**
	 * Timestamp of the last processed sample, necessary to detect time gaps due to data loss during
	 * sampling.
	 */
	private double lastSampleTime = -1;

	private int sampleIndex = 0;

	private int implausibleCountsInSequence = 0;

	/**
	 * @param strict
	 *            if this flag is set no lost samples are tolerated
	 */
	public YeiProcessingStrategy(boolean strict) {
		if (strict) {
			maxLostSamples = DELTA_T;
			maxImplausibleTicksInSequence = 20;
		} else {
			maxLostSamples = PrefsRepository.getPrefs("General").getInt("max_lost_samples", 20) * DELTA_T;
			maxImplausibleTicksInSequence = PrefsRepository.getPrefs("General").getInt("max_implausible_samples", 5);
		}
	}

	/**
	 * Invalidates the first samples and maps the sensor time of the others to
	 * system time.
	 * 
	 * @param cmd
	 *            {@link Command} to process
	 */
	@Override
	public Command firstProcessing(Command cmd) {

		// The counter is increased on every call, so exactly the first DISCARDED_SAMPLES commands
		// are invalidated and never get their time mapped.
		if (sampleIndex++ < DISCARDED_SAMPLES) {
			cmd.setValid(false);
			log.debug("invalidated sample #" + (sampleIndex - 1));
			return cmd;
		}

		YeiDataCommand dCmd = (YeiDataCommand) cmd;

		YeiDataConfig dConfig = dCmd.getDataConfig();

		double sampleSystemTime = dCmd.data[dConfig.TIME];

		if (this.cycleStartTime < 0) {

			// Start cycle cycleTime with current system time
			double currentSystemTime = System.currentTimeMillis() / 1000d;
			// The first valid sample is stamped with the current system time in seconds. Its
			// offset to sensor time is kept for all later samples.
			this.cycleStartTime = currentSystemTime - sampleSystemTime;

			// New time for cycle-time-synced sensor data
			dCmd.data[dConfig.TIME] = currentSystemTime;
		} else {
			if (lastSampleTime >= 0) {

				// check timestamp
				boolean goodSample = handleDataWithMissingTimeTick(dCmd, lastSampleTime, sampleSystemTime + sensorTimeBias);
				if (goodSample) {
					if (log.isDebugEnabled()) {
						log.debug(createLogString(sampleSystemTime + sensorTimeBias, goodSample));
					}
				} else {
					log.error(createLogString(sampleSystemTime + sensorTimeBias, goodSample));
				}

			}
			// When sensor time drops by at least TIMESTAMP_DROP_CHECK seconds below the last time,
			// the bias is set so the new sample continues from the last time. The bias is kept
			// per instance.
			if (lastSampleTime >= (sampleSystemTime + sensorTimeBias + TIMESTAMP_DROP_CHECK)) {
				sensorTimeBias = lastSampleTime - sampleSystemTime;
			}

			// adapt sample value time
			double currentSystemTime = this.cycleStartTime + sensorTimeBias + sampleSystemTime;
			dCmd.data[dConfig.TIME] = currentSystemTime;

		}

		lastSampleTime = sampleSystemTime + sensorTimeBias;
		return cmd;
	}

	/**
	 * Determines the time span between two subsequent samples and checks if
	 * this span is not longer than permitted. Implausible samples are
	 * invalidated; too many in sequence cause a sample counter reset.
	 * 
	 * @param cmd
	 *            the current arriving {@link YeiDataCommand} instance
	 * @param lastTimeStamp
	 *            the time of the previous sample
	 * @param currentTimeStamp
	 *            the time of the current sample
	 * @return <code>true</code> if the time span does not exceed the tolerated time span or a reset has been triggered, else <code>false</code>
	 */
	private final boolean handleDataWithMissingTimeTick(YeiDataCommand cmd, double lastTimeStamp, double currentTimeStamp) {

		// A timestamp that does not increase is shifted by Float.MAX_VALUE, so it always counts as
		// a gap that is too large.
		double diff = currentTimeStamp <= lastTimeStamp ? currentTimeStamp + Float.MAX_VALUE : currentTimeStamp;
		// Example: with 20 tolerated lost samples and DELTA_T 0.015, gaps up to 0.3 s are
		// accepted. In strict mode any step above one sample period fails.
		boolean goodSample = (diff - lastTimeStamp) <= maxLostSamples;
		if (!goodSample) {
			// The implausible counter is cleared after a reset is triggered and when a good
			// sample arrives.
			if ((++implausibleCountsInSequence) > maxImplausibleTicksInSequence) {
				log.fatal(implausibleCountsInSequence + " implausible sample ticks in sequence, reset...");
				// reset the sample counter and the sequence
				cmd.setResetSampleCounter(true);
				implausibleCountsInSequence = 0;
				// The sample that triggers the reset stays valid and is reported as good, so the
				// transform starts a new integration at it.
				return true;
			} else {
				cmd.setValid(false);
			}

		} else {
			implausibleCountsInSequence = 0;
		}
		return goodSample;
	}

	private String createLogString(double currentTimeStamp, boolean goodSample) {
		String msg = "missing time tick! last=" + lastSampleTime + ", current=" + currentTimeStamp;
		msg += ", plausible=" + goodSample + ", implausibleCounter=" + implausibleCountsInSequence;
		return msg;
	}

	@Override
	protected double[] commandToFileFormat(Command command) {
		return YeiDataCommand.commandToFileFormat((YeiDataCommand) command);
	}
}
