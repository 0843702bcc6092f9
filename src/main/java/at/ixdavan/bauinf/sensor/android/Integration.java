/*
 * Base for turning calibrated acceleration samples into positions. It keeps a sliding window,
 * samples, of getNumOfSamplesNeeded entries, plus lastResult_inta, the last integrated values
 * after the time stamp. Subclasses call setupForMainLoop at the start of each batch to fill the
 * window, then advance it one sample at a time with shiftSamplesAndAddNextFromList. The
 * stair-reachable flag is set from outside through the sensor interface.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class Integration implements BIMSensorInterface {

	private static final Logger log = Logger.getLogger(Integration.class);
	/**
	 * Holds the time at index 0 followed by three integrated values, all starting at 0 for the
	 * first sample.
	 */
	protected double[] lastResult_inta;

	protected ArrayList<double[]> samples;
	private ArrayList<double[]> tmpInitSamples;
	private boolean stairReachable = false;
	protected Prefs sensorPrefs;

	public Integration(Prefs sensorPrefs) {
		this.sensorPrefs = sensorPrefs;
	}

	/**
	 * The zero entry is returned only on the first call that receives data. Until N-1 samples have
	 * arrived over one or more calls, they are drained from data into tmpInitSamples and the
	 * window stays null. Once full, the window holds a placeholder plus N-1 copies. For example,
	 * with N=9 that is the placeholder plus 8 samples, and the first shift drops the placeholder
	 * and appends the ninth.
	 */
	protected ArrayList<double[]> setupForMainLoop(ArrayList<double[]> data) {
		ArrayList<double[]> pos = new ArrayList<double[]>();

		if (lastResult_inta == null) {
			if (data.size() > 0) {
				lastResult_inta = new double[]{data.get(0)[0], 0, 0, 0};
				pos.add(lastResult_inta);
			}
		}

		if (samples == null) {
			if (tmpInitSamples == null) {tmpInitSamples = new ArrayList<double[]>();}
			while (tmpInitSamples.size() < getNumOfSamplesNeeded() - 1 && data.size() > 0) {
					tmpInitSamples.add(data.remove(0));
			}
			if (tmpInitSamples.size() >= getNumOfSamplesNeeded() - 1) {
				samples = new ArrayList<double[]>();
				// placeholder, removed by the first shift
				samples.add(new double[1]);

				for (int i = 0; i < getNumOfSamplesNeeded() - 1; i++) {
					double[] sample = tmpInitSamples.remove(0);
					double[] tmp = new double[sample.length];
					System.arraycopy(sample, 0, tmp, 0, sample.length);
					samples.add(tmp);
				}
				if (tmpInitSamples.size() != 0) {log.error("tmpInitSamples should be empty, size = " + tmpInitSamples.size());}
				tmpInitSamples = null;
			}
		}
		return pos;
	}

	/**
	 * Requires a non-empty data list and a built window. The window size stays constant because
	 * the oldest entry is dropped and a copy of the next sample is appended.
	 */
	protected void shiftSamplesAndAddNextFromList(ArrayList<double[]> data) {
		// move values
		samples.remove(0);

		double[] tmp = data.remove(0);
		double[] tmp_copy = new double[tmp.length];
		System.arraycopy(tmp, 0, tmp_copy, 0, tmp.length);
		samples.add(tmp_copy);
	}

	public abstract boolean calibrationInitialized();

	protected abstract Calibration getCalibration();

	public abstract void initCalibration(ArrayList<double[]> samples);

	public abstract int getNumOfSamplesNeeded();

	public abstract ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> samples);

	public boolean isStairReachable() {
		return stairReachable;
	}

	@Override
	public void setStairReachable(boolean stairReachable) {
		this.stairReachable = stairReachable;
	}
}
