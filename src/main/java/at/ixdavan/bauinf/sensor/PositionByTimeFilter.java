/*
 * Thins positions to a target frequency by comparing each timestamp with that of the last kept
 * position. A gap shorter than the allowed window drops the position. A longer gap keeps the
 * position, logs a warning and sets a frequencyProblem flag that stays set until
 * resetFrequencyProblem is called. The last kept position carries over between calls.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionByTimeFilter extends PositionFilter {
	
	public static final double DEFAULT_TOLERANCE_FACTOR = 0.1;

	public static final double DOUBLE_TOLERANCE = 0.000001;

	private static final Logger log = Logger.getLogger(PositionByTimeFilter.class);
	
	private boolean frequencyProblem = false;

	private RawPosition lastPassedPosition = null;

	private final double frequency;
	
	private final double tolerance;
	
	private final double frequencyTimeDelta;

	private final double maxTimeVariance;
	
	public PositionByTimeFilter(double frequency, double tolerance) {
    	this.frequency = frequency;
		this.tolerance = tolerance;

		// With frequency 1 and tolerance 0.1, the expected gap is 1 and the allowed variance is
		// 0.1 plus DOUBLE_TOLERANCE, which gives a window of about [0.9, 1.1] in timestamp units.
		// The small extra term widens the window slightly, so rounding in the timestamps does not
		// push a gap that sits on a bound outside it.
		this.frequencyTimeDelta = 1/frequency;
		this.maxTimeVariance = frequencyTimeDelta * tolerance + DOUBLE_TOLERANCE;
    }
    
    public PositionByTimeFilter() {
	    // Frequency and tolerance factor come from the General preferences, with defaults 1 and
	    // DEFAULT_TOLERANCE_FACTOR.
	    this(PrefsRepository.getPrefs("General").getDouble(
	    		"position_filter_frequency", 1),
	        	PrefsRepository.getPrefs("General").getDouble(
	        			"position_filter_frequency_tolerance_factor",
	        			DEFAULT_TOLERANCE_FACTOR));
    }
	
	public double getFrequencyTolerance() {
		return tolerance;
	}
	
	public double getFrequency() {
		return frequency;
	}

	@Override
    public List<RawPosition> filterPositions(List<RawPosition> positions) {
		List<RawPosition> filteredPositions = new ArrayList<RawPosition>();
		
		for(RawPosition position : positions) {
			assertCorrectAlgorithmId(position);
			
			if(lastPassedPosition != null) {
				double timeDelta = position.timestamp -
						lastPassedPosition.timestamp;
				if(timeDelta < frequencyTimeDelta - maxTimeVariance) {
					position = null;
				} else if(timeDelta > frequencyTimeDelta + maxTimeVariance) {
					frequencyProblem = true;
					String msg = "Positions cannot be provided with the " +
							"necessary frequency (" + frequency + "). Time " +
							"delta: " + timeDelta;
					msg += ", allowed time delta: [" +
							(frequencyTimeDelta - maxTimeVariance);
					msg += " , " + (frequencyTimeDelta + maxTimeVariance) + "]";
					log.warn(msg);
				}
			}
			
			// Only the very first position is kept unconditionally; each later one is kept unless
			// it was set to null above.
			if(position != null || lastPassedPosition == null) {
				filteredPositions.add(position);
				lastPassedPosition = position;
			}
		}
		
		int filteredOutCount = positions.size() - filteredPositions.size();
	    log.debug("positions passed-through/filtered-out: " +
	    		filteredPositions.size() + "/" + filteredOutCount);

	    return filteredPositions;
    }
	
	public boolean hadFrequencyProblem() {
		return frequencyProblem;
	}
	
	public void resetFrequencyProblem() {
		frequencyProblem = false;
	}
}
