package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Like IntegrationFIR, but during sustained movement it integrates only where a stable run flag
 * holds, using three passes with growing lag.
 */
public class IntegrationWalkAndRun extends Integration{
	
	private final double MEAN_THRESHOLD = 2.5;
	private final double STDEV_THRESHOLD = 0.75;
	private final double RUN_THRESHOLD = 3.;
	private final double[] DISTANCE_SCALING = {1.0, -1.0, 1.0};
	
	private ArrayList<double[]> samplesWalkAndRun = new ArrayList<double[]>();
	private ArrayList<double[]> samplesWalkAndRun_2 = new ArrayList<double[]>();
	private Calibration calib;
	
	public IntegrationWalkAndRun(Prefs pref){
		super(pref);
		calib = new Calibration(false, pref);
	}

	@Override
	public void initCalibration(ArrayList<double[]> initialSamples) {
		double[] first = new double[14];
		double[] second = new double[14];
		first[3] = 9.81;
		// Fixed start values; initialSamples is not used.
		calib.setStartwerte(new double[][]{first, second});
	}

	@Override
	public boolean calibrationInitialized() {
		return calib.getStartwerte() != null;
	}

	@Override
	public int getNumOfSamplesNeeded() {
		return 19;
	}
	
	@Override
	public ArrayList<RawPosition> positionFromAcceleration(
			List<double[]> accelerations, List<double[]> additionalData) {
		
		setupForMainLoop(accelerations, additionalData);
		ArrayList<RawPosition> out = new ArrayList<RawPosition>();
	

		// In this first loop, we compute, on a per-sample base, if the accelerometer
		// data indicates human activity (or not). The detection is done by looking at
		// two properties (mean against threshold and standard deviation against threshold).
	
		while (accelerations.size() > 0){
			shiftSamplesAndAddNextFromList(accelerations, samples);
		
			// the sample at offset 9 is the current sample of the sliding window
			double[] sample_9 = samples.get(9); // note, this is a reference!

			// Index 4 takes the movement flag, 5 the run flag, 6 the second-pass run flag, 7 to 9
			// velocity, 10 to 12 displacement.
			double[] sampleWalkAndRun = new double[]{sample_9[0], sample_9[1], sample_9[2], sample_9[3], 0, 0, 0, 0, 0, 0, 0, 0, 0};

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
		
			sampleWalkAndRun[4] = (flagStdev || flagMean) ? 1 : 0;
		
			// we additionally flag running if component 3 of any of the five samples around
			// the current sample reaches a certain threshold
		
			flagStdev = (Math.abs(samples.get(7)[3])<RUN_THRESHOLD &&
						Math.abs(samples.get(8)[3])<RUN_THRESHOLD &&
						Math.abs(samples.get(9)[3])<RUN_THRESHOLD &&
						Math.abs(samples.get(10)[3])<RUN_THRESHOLD &&
						Math.abs(samples.get(11)[3])<RUN_THRESHOLD) ? false : true;
		
			sampleWalkAndRun[5] = (flagStdev) ? 1 : 0;
		
			samplesWalkAndRun.add(sampleWalkAndRun);
		}


		// In this second loop, we only determine if the run flag is set for all samples
		// [0,10] of the window around the current sample
	
		while (samplesWalkAndRun.size() > 0 && samplesWalkAndRun.size() > 20){
			double[] sample_9 = samplesWalkAndRun.get(9); // note again, this is a reference
			double[] sampleWalkAndRun_2 = new double[]{sample_9[0], sample_9[1], sample_9[2], sample_9[3], sample_9[4], sample_9[5], 0, 0, 0, 0, 0, 0, 0};
				
			// no transition from running to not running and running at the first sample
			sampleWalkAndRun_2[6] = (	(samplesWalkAndRun.get(0)[5] == 1 && samplesWalkAndRun.get(1)[5] == 0) ||
										(samplesWalkAndRun.get(1)[5] == 1 && samplesWalkAndRun.get(2)[5] == 0) ||
										(samplesWalkAndRun.get(2)[5] == 1 && samplesWalkAndRun.get(3)[5] == 0) ||
										(samplesWalkAndRun.get(3)[5] == 1 && samplesWalkAndRun.get(4)[5] == 0) ||
										(samplesWalkAndRun.get(4)[5] == 1 && samplesWalkAndRun.get(5)[5] == 0) ||
										(samplesWalkAndRun.get(5)[5] == 1 && samplesWalkAndRun.get(6)[5] == 0) ||
										(samplesWalkAndRun.get(6)[5] == 1 && samplesWalkAndRun.get(7)[5] == 0) ||
										(samplesWalkAndRun.get(7)[5] == 1 && samplesWalkAndRun.get(8)[5] == 0) ||
										(samplesWalkAndRun.get(8)[5] == 1 && samplesWalkAndRun.get(9)[5] == 0) ||
										(samplesWalkAndRun.get(9)[5] == 1 && samplesWalkAndRun.get(10)[5] == 0) ||
										samplesWalkAndRun.get(0)[5] == 0) ? 0 : 1;
		
			samplesWalkAndRun_2.add(sampleWalkAndRun_2);
			// Unprocessed samples carry over to the next call, so both lists keep state between
			// calls.
			samplesWalkAndRun.remove(0);
		}
	
		// formula for finite impulse response filter (FIR, high-pass)
	
		while (samplesWalkAndRun_2.size() > 200){
			double[] sample = samplesWalkAndRun_2.get(100);
			double[] lastSample = samplesWalkAndRun_2.get(99);
		
			// controlling variable to decide if we have to apply our filter to the current sample or not
			boolean isMovement = false; 
		
			// check whether the movement flag is set at every tenth sample from 50 to 150
			boolean cond_1 =  (samplesWalkAndRun_2.get(50)[4] != 0 && samplesWalkAndRun_2.get(60)[4] != 0 && 
						samplesWalkAndRun_2.get(70)[4] != 0 && samplesWalkAndRun_2.get(80)[4] != 0 && 
						samplesWalkAndRun_2.get(90)[4] != 0 && samplesWalkAndRun_2.get(100)[4] != 0 && 
						samplesWalkAndRun_2.get(110)[4] != 0 && samplesWalkAndRun_2.get(120)[4] != 0 && 
						samplesWalkAndRun_2.get(130)[4] != 0 && samplesWalkAndRun_2.get(140)[4] != 0 && 
						samplesWalkAndRun_2.get(150)[4] != 0) ? true : false;
		
			if(cond_1){
				// during continuous movement, the current sample is only integrated
				// if the second-pass run flag is set
				if(samplesWalkAndRun_2.get(100)[6] == 1){
					isMovement = true;
				}
			}
			else{
				// same pattern matching as in IntegrationFIR
				boolean first_pattern_at = computeFirstPattern(samplesWalkAndRun_2, 89);
				boolean first_pattern_10 = computeFirstPattern(samplesWalkAndRun_2, 100);
				boolean first_pattern_22 = computeFirstPattern(samplesWalkAndRun_2, 111);
		
				if(!first_pattern_10 && first_pattern_22 && first_pattern_at || 
					first_pattern_10 ||
					!first_pattern_10 && first_pattern_22 && first_pattern_at && first_pattern_10){
	
					isMovement = true;
				}
			}
		
			// dt for 'current' sample at offset 100, i.e. time index k, and 'last' sample at offset 99, i.e. time index k-1
			double dt = sample[0]-lastSample[0];
		
			if(isMovement){
				for(int i = 0; i < 3; ++i){
					// Forward Euler step: velocity at k equals velocity at k-1 plus acceleration
					// at k times dt.
					sample[7+i] = lastSample[7+i]+sample[1+i]*dt;
				}
			}
			else{
				// non-movement status, no need to compute velocity
				sample[7] = 0;
				sample[8] = 0;
				sample[9] = 0;
			}
		
			// first order numerical integration (displacement)
			double[] coords = new double[]{sample[0], 0, 0, 0};
			for(int i = 0; i < 3; ++i){
				// With zero velocity the displacement simply carries over from the previous
				// sample. Component 1 is negated by DISTANCE_SCALING.
				sample[10+i] = lastSample[10+i]+sample[7+i]*dt*DISTANCE_SCALING[i];
				coords[i+1] = sample[10+i];
			}
			// As in IntegrationFIR, x and y are swapped when building the position.
			out.add(new RawPosition(coords[0], coords[2], coords[1], coords[3]));
			samplesWalkAndRun_2.remove(0); 
		}
		
		return out;
	}
	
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
		return avg/count;
	}
	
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

	@Override
	protected Calibration getCalibration() {
		return calib;
	}
	
}
