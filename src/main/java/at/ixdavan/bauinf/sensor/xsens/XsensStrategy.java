/*
 * Prepares each incoming Xsens command in order through firstProcessing. The first samples are
 * invalidated. The 16-bit sample counter, at 100 ticks per second, becomes absolute seconds
 * anchored at the wall-clock time of the first kept sample. Counter gaps are checked against the
 * preference limits, and too many implausible samples in a row request a counter reset. The
 * counter state lives in fields, so one instance must see a single ordered stream.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.PrefsRepository;

import org.apache.log4j.Logger;

/**
 * Sample log strategy for incoming xsens data: discards the first samples and
 * converts the wrapping sample counter into timestamps, checking for missing ticks.
 */
public class XsensStrategy extends SampleLogStrategy {

	/* ===== Fields ===== */
	private static final Logger log = Logger.getLogger(XsensStrategy.class);
	public static final int DISCARDED_SAMPLES_DEFAULT = 5;
	private final int samplesToDiscardAtBegin;
	
	/**
	 * cycleStartTime and lastSampleCount start at -1 to mark that no sample has been kept yet.
	 */
	private double cycleStartTime = -1;
	private int lastSampleCount = -1;
	private int sampleIndex = 0;
	private int implausibleCountsInSequence = 0;

	private final int maxLostSamples;
	private final int maxImplausibleTicksInSequence;

	/* ===== Constructor ===== */

	public XsensStrategy(boolean fromPreferences) {
		this(fromPreferences, DISCARDED_SAMPLES_DEFAULT);
	}

	public XsensStrategy(boolean fromPreferences, int discardedSamplesDefault) {
		this.samplesToDiscardAtBegin = discardedSamplesDefault;
		// Prefs give defaults of 20 lost and 5 implausible. Without prefs, any irregular count
		// counts as implausible, and more than 20 in a row are tolerated before a reset.
		if(fromPreferences)
		{
			maxLostSamples = PrefsRepository.getPrefs("General").getInt("max_lost_samples", 20);
			this.maxImplausibleTicksInSequence = PrefsRepository.getPrefs("General").getInt("max_implausible_samples", 5);
		}
		else
		{
			maxLostSamples = 0;
			this.maxImplausibleTicksInSequence = 20;
		}
	}

	/* ===== Methods ===== */

	@Override
	protected double[] commandToFileFormat(Command command) {
		
		return MTData.commandToFileFormat((MTData)command);
	}
	
	@Override
	public Command firstProcessing(Command command) {
		// Post-increment into a local, so the first samplesToDiscardAtBegin calls, indices 0 to 4
		// by default, are invalidated.
		int sampleIndex = this.sampleIndex++;
		if (sampleIndex < samplesToDiscardAtBegin)
		{
			command.setValid(false);
			log.debug("invalidated sample #" + sampleIndex);
			return command;
		}
		
		boolean plausible = true;
		MTData data = (MTData) command;
		DataConfig dataConfig = data.getDataConfig();
		
		int currentCount = (int) Math.round(data.data[dataConfig.TIME]);
		// Counter ticks to seconds; for example, count 250 gives 2.5 s.
		double currentSampleTime = (double) currentCount / 100; // in seconds


		// the first processed sample defines the start of the counter cycle
		if(cycleStartTime < 0)
		{
			// The cycle start is set so that this count maps to the current time, and later counts
			// map to now plus the elapsed ticks.
			double now = System.currentTimeMillis() / 1000.0;
			cycleStartTime = now - (currentSampleTime);
			data.data[dataConfig.TIME] = now;
		}
		else
		{
			// The expected next count wraps at 16 bits, so 0 is expected after 65535.
			if(lastSampleCount >= 0 
					&& currentCount != ((lastSampleCount + 1) & 0xFFFF))
			{				
				plausible = this.handleDataWithMissingTimeTick(data, lastSampleCount, currentCount);
				
				if(plausible && log.isDebugEnabled()) {
					log.debug(this.createLogString(currentCount, plausible));
				}
				else if(!plausible) {
					log.error(this.createLogString(currentCount, plausible));
				}
			}
			// A count not greater than the last one means the counter wrapped, so the cycle start
			// moves on by 65536 ticks, 655.36 s; for example, last 65535 and current 0.
			if(lastSampleCount >= currentCount && plausible)
			{
				cycleStartTime += 65536 / 100.0;
			}

			currentSampleTime = cycleStartTime + currentSampleTime;

			data.data[dataConfig.TIME] = currentSampleTime;
		}

		// Only plausible samples become the reference, so the next gap is measured from the last
		// good count.
		if(plausible)
		{
			implausibleCountsInSequence = 0;
			lastSampleCount = currentCount;
		}
		return command;
	}

	private String createLogString(int current, boolean plausible) {
		String retVal = "missing time tick! last=" + this.lastSampleCount + ", current=" + current;
		retVal += ", plausible=" + plausible + ", implausibleCounter=" + implausibleCountsInSequence;

		return retVal;
	}

	/**
	 * Gap is current minus last, plus 65536 when current is not greater; for example, last 65530
	 * and current 4 gives 10. A gap within maxLostSamples is tolerated. A larger gap invalidates
	 * the sample, unless it pushes the run of implausible samples past its limit. In that case the
	 * sample is flagged for a counter reset and accepted as the new reference.
	 */
	private final boolean handleDataWithMissingTimeTick(MTData data, int last, int current)
	{
		boolean min_one_tick_missing = true;
		int missingTicks = current;
		if(missingTicks <= last)
		{
			// due to sample counter wrap-around inbetween
			missingTicks += 65536;
		}
		missingTicks -= last;

		if(missingTicks > maxLostSamples)
		{
			min_one_tick_missing = false;
			if (++implausibleCountsInSequence > maxImplausibleTicksInSequence)
			{
				log.fatal(implausibleCountsInSequence + " implausible sample ticks in sequence, reset...");
				data.setResetSampleCounter(true);
				implausibleCountsInSequence = 0;
				return true;
			}
			else
			{
				data.setValid(false);
			}
		}
		return min_one_tick_missing;
	}
}
