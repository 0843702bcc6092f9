package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags each sample as movement or rest from component 3, then integrates acceleration twice into
 * positions, only across samples whose surrounding flags indicate movement.
 */
public class IntegrationFIR extends Integration{

	private final double MEAN_THRESHOLD = 2.5;
	private final double STDEV_THRESHOLD = 0.75;
	private final double[] DISTANCE_SCALING = {1.0, -1.0, 1.0};
	
	private ArrayList<double[]> samplesFiltered = new ArrayList<double[]>();
	private Calibration calib;
	
	public IntegrationFIR(Prefs pref){
		super(pref);
		this.calib = new Calibration(false, pref);
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}

	@Override
	public void initCalibration(ArrayList<double[]> initialSamples) {
		// Fixed start values instead of ones derived from initialSamples, which are ignored; only
		// component 3 of the first row is set, to 9.81.
		double[] first = new double[14];
		double[] second = new double[14];
		first[3] = 9.81;
		calib.setStartwerte(new double[][]{first, second});
	}

	@Override
	public boolean calibrationInitialized() {
		return calib.getStartwerte() != null;
	}

	@Override
	public int getNumOfSamplesNeeded() {
		// The sliding window reads offsets 0 to 18, so 19 samples must be present before each
		// step.
		return 19;
	}

	@Override
	public ArrayList<RawPosition> positionFromAcceleration(
			List<double[]> accelerations, List<double[]> additionalData) {

		setupForMainLoop(accelerations, additionalData);
		ArrayList<RawPosition> out = new ArrayList<RawPosition>();
	
		// We compute a per-sample flag to differentiate movement and non-movement.
		// The flag compares the standard deviation of component 3 of the samples
		// over two windows around the current sample against a static threshold;
		// as well as the mean of this component over the same windows against a
		// static threshold.
	
		while (accelerations.size() > 0){
			shiftSamplesAndAddNextFromList(accelerations, samples);
		
			// the sample at offset 9 is the current sample of the sliding window

			double[] sample_9 = samples.get(9); // note, this is a reference
			// Copies time and the three acceleration components; index 4 takes the movement flag,
			// 5 to 7 velocity, 8 to 10 displacement.
			double[] sampleFiltered = new double[]{sample_9[0], sample_9[1], sample_9[2], sample_9[3], 0, 0, 0, 0, 0, 0, 0};

			// compute mean and standard deviation over the samples [0,9] and [9,18]
			double mean_all = computeMean(samples, 3, 0, 10);
			double mean_9 = computeMean(samples, 3, 9, 10);
			double stdev_all = computeStDev(samples, 3, 0, 10, mean_all);
			double stdev_9 = computeStDev(samples, 3, 9, 10, mean_9);
		
			// the standard deviation indicates movement only if it is high in both windows;
			// the mean indicates movement if it is high in either window
			// only if none of these indicate movement, the samples are not flagged as containing (body) movement
			boolean flagStdev = (stdev_all < STDEV_THRESHOLD || stdev_9 < STDEV_THRESHOLD) ? false : true;
			boolean flagMean = (Math.abs(mean_all) < MEAN_THRESHOLD && Math.abs(mean_9) < MEAN_THRESHOLD) ? false : true;
		
			sampleFiltered[4] = (flagStdev || flagMean) ? 1 : 0;
		
			samplesFiltered.add(sampleFiltered);
		}
	

		// formula for finite impulse response filter (FIR, high-pass)
		// computing the three velocities plus the three distance movements for the current sample
	
		while (samplesFiltered.size() > 33){
			double[] sample = samplesFiltered.get(16);
			double[] lastSample = samplesFiltered.get(15);
		
			// controlling variable to decide if we have to apply our filter to the current sample or not
			boolean isMovement = false; 
		
			// non-movement status directly around or at the current sample means
			// that we are not interested in bodily movement and don't apply further filtering
			boolean first_pattern_at = computeFirstPattern(samplesFiltered, 5); 
			// Offset 16 is the current sample; the checks at 5 and 27 sit 11 before and 11 after
			// it.
			boolean first_pattern_9 = computeFirstPattern(samplesFiltered, 16);
			boolean first_pattern_27 = computeFirstPattern(samplesFiltered, 27);
		
			// movement is assumed for the following:
			//
			// - pattern at the current sample N
			// - no pattern at N, but patterns at N-11 and N+11
	
			if(!first_pattern_9 && first_pattern_27 && first_pattern_at || 
					first_pattern_9 ||
					!first_pattern_9 && first_pattern_27 && first_pattern_at && first_pattern_9){
			
				isMovement = true;
			}
		
			// Offset 15 is the previous sample, already integrated in the prior iteration because
			// of the remove(0) at the end of the loop.
			double dt = sample[0]-lastSample[0];
		
			if(isMovement){
				for(int i = 0; i < 3; ++i){
					// v[i][k]=v[i][k-1]+a[i][k]*(t[k]-t[k-1])
				
					sample[5+i] = lastSample[5+i]+sample[1+i]*dt;
				}
			}
			else{
				// non-movement status, no need to compute velocity
				sample[5] = 0;
				sample[6] = 0;
				sample[7] = 0;
			}
		
			// first order numerical integration (displacement)
			double[]coords = new double[]{sample[0], 0, 0, 0};
		
			for(int i = 0; i < 3; ++i){
				// no further branching for movement/non-movement is needed here; the velocity
				// is zero during non-movement, so the summed up displacement components stay constant
			
				sample[8+i] = lastSample[8+i]+sample[5+i]*dt*DISTANCE_SCALING[i];
				coords[i+1] = sample[8+i];
			}
			// Components 1 and 2 are swapped here, so the y coordinate is passed before x.
			out.add(new RawPosition(coords[0], coords[2], coords[1], coords[3]));
			// Removing the head shifts the next sample into offset 16 while the old current sample
			// becomes offset 15.
			samplesFiltered.remove(0); 
		}

		return out;
	}
	
	/**
	 * Needs idx-5 and idx+5 inside the list. The expression reduces to: flag at idx, or flags at
	 * both idx-5 and idx+5.
	 */
	private boolean computeFirstPattern(List<double[]> s, int idx){
		boolean flag_before = s.get(idx - 5)[4] == 1 ? true : false;
		boolean flag_at = s.get(idx)[4] == 1 ? true : false;
		boolean flag_after = s.get(idx + 5)[4] == 1 ? true : false;
		
		return ((!flag_at && flag_after && flag_before) || ( flag_at || ( flag_at || (flag_after && flag_before) && flag_at)))
				? true : false;
	}
	
	private double computeMean(List<double[]> v, int idx, int start, int count){
		double avg = 0;
		
		for(int i = 0; i < count; ++i){
			avg += v.get(start+i)[idx];
		}
		// count of zero gives NaN.
		return avg/count;
	}
	
	/**
	 * Population standard deviation (divides by count, not count-1).
	 */
	private double computeStDev(List<double[]> v, int idx, int start, int count, double avg){
		double diff = 0;
		
		for(int i = 0; i < count; ++i){
			double cur = v.get(start+i)[idx];
			diff += (cur - avg)*(cur - avg);
		}
		return Math.sqrt(diff/count);
	}

	@Override
	public boolean needsPressureOrGPSData() {
		return false;
	}
	
}
