/*
 * Turns calibrated acceleration samples into x/y displacement in two stages. integral_inta smooths
 * each new sample with the configured FIR coefficient table and derives per-step changes. It then
 * integrates the smoothed values into velocities, zeroing them when nearby motion is too small.
 * integral_intv integrates those velocities into running distances. Both stages keep state between
 * calls (the filtered backlog, the last velocity, the last distance), so calls must arrive in time
 * order for one continuous stream.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class IntegrationFIR extends Integration {

	private static final Logger log = Logger
			.getLogger(IntegrationFIR.class);

	/**
	 * Last distance row and last velocity row of integral_intv; both start null and are seeded by
	 * its first call.
	 */
	private double[] lastResult_v;
	private double[] lastSample_v;

	private final double ACC_X_THRESHOLD = 0.4;
	private final double ACC_Y_THRESHOLD = 0.4;
	private final double X_V_TO_D_FACTOR = 2.4;
	private final double Y_V_TO_D_FACTOR = 2.4;

	/**
	 * Backlog of filtered rows; after each integral_inta call at most 30 remain for the next
	 * call's windows.
	 */
	private ArrayList<double[]> samplesFiltered = new ArrayList<double[]>();	
	private Calibration calib = new Calibration(1);
	private final double[] FIR_FILTER;

	public IntegrationFIR(final Prefs prefs) {
		super(prefs);
		// Coefficient table chosen by the fir_filter preference, FIR_151 when unset; its length is
		// also what getNumOfSamplesNeeded reports.
		FIR_FILTER = FIR_Constants.get(prefs.get("fir_filter", "FIR_151"));	
	}
	
	@Override
	public int getNumOfSamplesNeeded() {
		int returnVal = FIR_FILTER.length;
		return returnVal;
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}

	@Override
	public ArrayList<double[]> positionFromAcceleration(
			final ArrayList<double[]> samples) {
		ArrayList<double[]> emptyList = new ArrayList<double[]>();
		ArrayList<double[]> velocities = integral_inta(samples);
		ArrayList<double[]> distances = new ArrayList<double[]>();
		if (velocities.size() > 0) {
			distances = integral_intv(velocities);
		} else {
			return emptyList;
		}
		return distances;
	}

	
	public ArrayList<double[]> integral_inta(final ArrayList<double[]> newSamples) {
		setupForMainLoop(newSamples);

		while (newSamples.size() > 0) {
			shiftSamplesAndAddNextFromList(newSamples);
			
			// Row layout: 0 time, 1 step time since the previous sample, 2-4 FIR-weighted sums of
			// sample columns 1-3, 5-7 change of those sums since the previous row divided by step
			// time times 100.
			double[] sFiltered = new double[8];
			sFiltered[0] = samples.get(samples.size()-1)[0];
			sFiltered[1] = 0d;
			sFiltered[2] = 0d;
			sFiltered[3] = 0d;
			sFiltered[4] = 0d;
			sFiltered[5] = 0d;
			sFiltered[6] = 0d;
			sFiltered[7] = 0d;
			
			sFiltered[1] = sFiltered[0] - samples.get(samples.size()-2)[0];
			
			//FIR Filter
			for (int i = 0; i < FIR_FILTER.length; i++) {
				double[] tmpSamples;
				tmpSamples=samples.get(i);
				for (int s=2; s<5; s++) {
					sFiltered[s] = sFiltered[s] + tmpSamples[s-1]*FIR_FILTER[i];
				}
			}
			
			// The very first filtered row has no predecessor, so its columns 5-7 stay zero.
			if (!samplesFiltered.isEmpty()) {
				double[] lastSampleFiltered = samplesFiltered.get(samplesFiltered.size()-1);
				
				//for acc-y / acc-x / acc-z
				for (int i = 0; i < 3; i++) {
					sFiltered[i+5] = sFiltered[i+2] - lastSampleFiltered[i+2];
					sFiltered[i+5] = sFiltered[i+5]/(sFiltered[1]*100);
				}

			}
			samplesFiltered.add(sFiltered);
		}


		double tmp_v1=0;
		double tmp_v2=0;
		double v_tmp [];
		ArrayList<double[]> returnArray = new ArrayList<double[]>();
		
		// Each pass emits the row at index 14 only while more than 30 rows exist, so windows
		// before and after it are full; e.g. 35 buffered rows give 5 outputs and leave 30.
		while (samplesFiltered.size() > 30) {
			double[] sFiltered = samplesFiltered.get(14);
		    double v=0d;

			// The movement test reads only column 7: mean absolute value over rows 0-14, then over
			// rows 14-28.
			for (int i=0; i<15; i++) {
				v=v+Math.abs(samplesFiltered.get(i)[7]);
			}
			v=v/15;
			
			double w=0d;
			for (int i=14; i<29; i++) {
				w=w+Math.abs(samplesFiltered.get(i)[7]);
			}
			w=w/15;
			
			v_tmp = new double[4];
			v_tmp[0] = sFiltered[0];
			
			// velocity is reset to zero when either averaged window is below the threshold
			boolean setStartValuesToZero = v<ACC_X_THRESHOLD || w<ACC_X_THRESHOLD;
			// Otherwise rectangle integration: previous velocity plus step time times the filtered
			// value.
			tmp_v1 = setStartValuesToZero?0:lastResult_inta[1]+sFiltered[1]*sFiltered[2];
			tmp_v2 = setStartValuesToZero?0:lastResult_inta[2]+sFiltered[1]*sFiltered[3];
			v_tmp[1] = tmp_v1;
			v_tmp[2] = tmp_v2;
	
			returnArray.add(v_tmp);
			samplesFiltered.remove(0);
			lastResult_inta = v_tmp;
		}
		return returnArray;
	}

	/**
	 * Removes rows from the passed list; on the first call the first row only seeds lastSample_v
	 * and yields no output. Example: step 0.01 s with column 2 = 0.5 adds 0.5 * 0.01 * 2.4 = 0.012
	 * to x.
	 */
	public ArrayList<double[]> integral_intv(final ArrayList<double[]> velocities) {
		ArrayList<double[]> returnList = new ArrayList<double[]>();
		double tmp_v1;
		double tmp_v2;
		if (lastResult_v == null) {
			lastResult_v = new double[4];
			lastResult_v[0] = velocities.get(0)[0];
			lastResult_v[1] = 0;
			lastResult_v[2] = 0;
			lastResult_v[3] = 0;
			
		}
		if (lastSample_v == null) {
			lastSample_v = velocities.remove(0);
		}
		
		while (velocities.size() > 0) {
			double[] samp_v = velocities.remove(0);
			double[] tmp = new double[4];
			tmp[0] = samp_v[0];
			tmp[1] = 0;
			tmp[2] = 0;
			tmp[3] = 0;
			double d_time_v = samp_v[0] - lastSample_v[0];
			tmp_v1 = samp_v[2] * d_time_v * X_V_TO_D_FACTOR;
			tmp_v2 = samp_v[1] * d_time_v * Y_V_TO_D_FACTOR;
			tmp[1] = tmp_v1 + lastResult_v[1];
			tmp[2] = tmp_v2 + lastResult_v[2];
			
			returnList.add(tmp);
			lastResult_v = tmp;
			lastSample_v = samp_v;
		}
		return returnList;
	}
}
