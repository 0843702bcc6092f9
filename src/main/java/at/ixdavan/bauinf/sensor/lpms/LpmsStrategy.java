package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.utils.PrefsRepository;

import org.apache.log4j.Logger;

/**
 * Checks valid and kept sample time counts.
 */
public class LpmsStrategy extends SampleLogStrategy {
	private static final Logger log = Logger.getLogger(LpmsStrategy.class);

	public static final int DISCARDED_SAMPLES = 5;

	/**
	 * Sample period in seconds; the missing-tick check and the lost-sample limit are based on it.
	 */
	private static final double DELTA_T = 0.015;

	private double cycleStartTime = -1;
	private double lastSampleTime = -1;
	private int sampleIndex = 0;
	private final double maxLostSamples;
	private int implausibleCountsInSequence = 0;
	private final int maxImplausibleTicksInSequence;
	
	public LpmsStrategy() {
		// Allowed gap in seconds: e.g. 20 lost samples * 0.015 = 0.3 s.
		maxLostSamples = PrefsRepository.getPrefs("General").getInt("max_lost_samples", 20) * DELTA_T;
		maxImplausibleTicksInSequence = PrefsRepository.getPrefs("General").getInt("max_implausible_samples", 5);
	}

	@Override
	public Command firstProcessing(Command c) {
		// The first five commands are marked invalid and do not set the time base.
		if (sampleIndex++ < DISCARDED_SAMPLES) {
			c.setValid(false);
			log.debug("invalidated sample #" + (sampleIndex - 1));
			return c;
		}

		// local helper references
		LpmsData cmd = (LpmsData) c;
		double[] sample = cmd.data;
		LpmsDataConfig cfg = cmd.getDataConfig();

		double rawNewTime = sample[cfg.TIME];
		if (cycleStartTime < 0) {
			// adjust first sample time
			double currentSystemTimeInSec = (System.currentTimeMillis() / 1000d);

			// Maps sensor time to wall-clock seconds: later samples become cycleStartTime + raw
			// time.
			cycleStartTime = currentSystemTimeInSec - rawNewTime;
			sample[cfg.TIME] = currentSystemTimeInSec;
		} else {
			// last sample time was set and current time is newer or wrapped
			if (lastSampleTime >= 0 && rawNewTime >= lastSampleTime + DELTA_T) {
				// sample time is higher than max time, there was at least one
				// sample lost
				boolean plausible = handleDataWithMissingTimeTick(cmd, lastSampleTime, rawNewTime);

				if (plausible) {
					if (log.isDebugEnabled()) {
						log.debug(createLogString(rawNewTime, plausible));
					}
				} else {
					log.error(createLogString(rawNewTime, plausible));
				}
			} else {
				implausibleCountsInSequence = 0;
			}

			if (lastSampleTime >= rawNewTime) {
				// probable reset of sample time, add the max time
				cycleStartTime += Float.MAX_VALUE;
			}

			// set continuous time values at any time
			sample[cfg.TIME] = cycleStartTime + rawNewTime;
		}

		lastSampleTime = rawNewTime;

		return c;
	}

	private String createLogString(double rawNewTime, boolean plausible) {
		String logStr = "missing time tick! last=" + lastSampleTime + ", current=" + rawNewTime;
		logStr += ", plausible=" + plausible + ", implausibleCounter=" + implausibleCountsInSequence;
		return logStr;
	}

	/**
	 * Checks whether the time gap since the last sample is within the allowed
	 * number of lost samples. An implausible gap invalidates the sample; after
	 * too many implausible gaps in sequence a reset of the sample counter is
	 * requested instead.
	 * 
	 * @param data
	 * @param lastSampleTime
	 * @param rawNewTime
	 * 
	 * @return true if the gap is plausible or a reset of the sample counter has
	 *         been requested, otherwise false
	 */
	private final boolean handleDataWithMissingTimeTick(LpmsData data, double lastSampleTime, double rawNewTime) {
		double currentSampleTime = rawNewTime;
		if (currentSampleTime <= lastSampleTime) {
			// if we have a overrun of extended sample time before, reapply
			currentSampleTime += Float.MAX_VALUE;
		}

		double elapsedTime = currentSampleTime - lastSampleTime;
		
		boolean isPlausible = elapsedTime <= maxLostSamples;
		
		// a not plausible timing interval could be a reset of the sample time
		if(isPlausible == false) {
			// Only the first gaps up to the limit invalidate their samples; the next one asks for
			// a counter reset instead and restarts the count.
			if(++implausibleCountsInSequence > maxImplausibleTicksInSequence) {
				log.fatal(implausibleCountsInSequence + " implausible sample ticks in sequence, reset...");
				data.setResetSampleCounter(true);
				implausibleCountsInSequence = 0;
				return true;
			} else {
				data.setValid(false);
			}
		} else {
			implausibleCountsInSequence = 0;
		}

		// The counter is cleared by a plausible gap, so only implausible gaps in sequence count
		// toward the limit.
		return isPlausible;
	}

	@Override
	protected double[] commandToFileFormat(Command c) {
		return LpmsData.commandToFileFormat((LpmsData) c);
	}
}
