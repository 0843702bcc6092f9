package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.math.Quaternion;
import at.ixdavan.bauinf.sensor.memsense.MemsenseCalibration;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemsenseW2Calibration extends MemsenseCalibration {

	/**
	 * logger of this class
	 */
	private static final Logger log = Logger.getLogger(MemsenseW2Calibration.class);

	/**
	 * determine the no-movement thresholds dynamically?
	 */
	private static boolean USE_DYNAMIC_THRESHOLD_DETERMINATION;
		
	private static final int MIN_CALIB_SAMPLES = 200;
	private static final int MAX_CALIB_SAMPLES = 400;
	private static final int MIN_CLEAN_CALIB_SAMPLES = 100;

	/**
	 * fields of the globalized sample that are used in calibration
	 */
	protected static final boolean[] CALIBRATION_MASK = new boolean[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.getLength()];
	static {
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataArrIdx()] = false;

		//acc
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCX.getDataArrIdx()] = true;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCY.getDataArrIdx()] = true;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCZ.getDataArrIdx()] = true;

		//gyro
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROX.getDataArrIdx()] = true;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROY.getDataArrIdx()] = true;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROZ.getDataArrIdx()] = true;

		//magn
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNX.getDataArrIdx()] = false;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNY.getDataArrIdx()] = false;
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNZ.getDataArrIdx()] = false;
		//pressure
		CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.PRESSURE.getDataArrIdx()] = true;
	}

	/**
	 * fields of the raw sample that are used in calibration
	 */
	protected static final boolean[] RAW_CALIBRATION_MASK = new boolean[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.getLength()];
	static {
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.TIME.getDataArrIdx()] = false;

		//acc
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCX.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCY.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.ACCZ.getDataArrIdx()] = true;

		//gyro
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROX.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROY.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.GYROZ.getDataArrIdx()] = true;

		//magn
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNX.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNY.getDataArrIdx()] = true;
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.MAGNZ.getDataArrIdx()] = true;
		//pressure
		RAW_CALIBRATION_MASK[MemsenseW2IMUCmd.MEMSENSE_W2_DATA.PRESSURE.getDataArrIdx()] = false;
	}

	private final double MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1.0;

	private final double GRAVITATIONAL_ACCELERATION = 9.81;

	/**
	 * compute additional values when processing a sample
	 */
	private boolean computeAdditional = false;

	/**
	 * std. dev. multiplier bound used when computing the calibration values
	 */
	private final double MAX_ALLOWED_CALIBRATION_STD_DEV;

	private final boolean DO_CALIBRATION;

	//
	// reused buffers of the sample vectors
	//

	final double[] dxyz_local = new double[3];
	final double[] dxyz_gyro = new double[3];
	final double[] dxyz_magfl = new double[3];

	public MemsenseW2Calibration(final boolean computeAdditional, final Prefs aprefs)
	{
		super(computeAdditional, aprefs);

		//use custom calibration?
		this.DO_CALIBRATION = aprefs.getBoolean("do_custom_calibration", true);
		//util trend calibration constants
		USE_DYNAMIC_THRESHOLD_DETERMINATION = aprefs.getBoolean("calibration_determines_thresholds_dynamically", false);

		// -1 is the default when the preference is absent; it is passed unchanged to
		// computeInitValue.
		this.MAX_ALLOWED_CALIBRATION_STD_DEV = aprefs.getDouble("calibration_max_stdDev_multiplier", -1d);
		// The superclass masks are static and are replaced with this sensor's masks on every
		// construction.
		MemsenseCalibration.CALIBRATION_MASK = CALIBRATION_MASK;
		MemsenseCalibration.RAW_CALIBRATION_MASK = RAW_CALIBRATION_MASK;

		this.computeAdditional = computeAdditional;
		
		allowedTrendInclination_deg = 3;
	}

	/**
	 * @see MemsenseCalibration#getStartwerte()
	 */
	@Override
	protected double[] getStartwerte() {
		return super.getStartwerte();
	}

	/**
	 * @see MemsenseCalibration#setStartwerte(double[][])
	 */
	@Override
	protected void setStartwerte(double[][] _src)
	{
		super.setStartwerte(_src);
	}

	/**
	 * @see MemsenseCalibration#getRawStartwerte()
	 */
	@Override
	protected double[] getRawStartwerte() {
		return super.getRawStartwerte();
	}

	/**
	 * The first call searches for an initial still segment; once that succeeds, later calls refine
	 * the values by trend.
	 */
	@Override
	protected boolean calculateBiasValues(List<double[]> abuffer_in)
	{
		//initial calibration?
		if (!this.initSuccessful) {
			//calibration
			setupInitialValue(abuffer_in);
		}
		else {
			reCalculateBiasValues(abuffer_in);
		}
		return this.initSuccessful;
	}

	/**
	 * calculates and sets calibration bias based on
	 * any sample (packet) aquired from sensor that the user
	 * was not moving (-> stable plane)..
	 * as trend calibration is used, this method can be called multiple times.
	 * @param abuffer_in
	 */
	@Override
	protected void reCalculateBiasValues(final List<double[]> abuffer_in)
	{
		//first of all, add samples
		this.current_calibration_data_in.addAll(abuffer_in);

		// Nothing is evaluated until at least 200 samples have accumulated across calls.
		if (this.current_calibration_data_in.size() < MemsenseW2Calibration.MIN_CALIB_SAMPLES)
			return;

		// insane values? -> notice
		final boolean warning = (!current_calibration_data_in.isEmpty() ?
				current_calibration_data_in.get(0).length  != CALIBRATION_MASK.length : false);

		List<double[]> tmp_samples = null;
		// do clean calibration?
		if (this.DO_CALIBRATION)
		{
			List<double[]> clean_samples = new ArrayList<double[]>();
			int c_index = this.current_calibration_data_in.size()-1;
			int c_start_index = c_index;
			double[] tmp = null;
			// Newest samples are examined first, walking backwards, so the calibration always uses
			// the most recent still segment. At most 400 still samples are gathered per run.
			while ((c_index >= 0) && (clean_samples.size() < MAX_CALIB_SAMPLES)) {
				tmp = this.current_calibration_data_in.get(c_index);
				if (tmp == null) {
					c_index--;
					continue;
				}
				///////////////////////////////////
				if (isNotMovingBasedOnThreshold(tmp, clean_samples, false)) {
					// Inserting at the front keeps clean_samples in chronological order even
					// though the scan runs backwards.
					clean_samples.add(0, tmp);
					c_index--;
				}
				else if (clean_samples.size() < MIN_CALIB_SAMPLES) {
					// Movement hit before 200 still samples were found. If this was the first
					// segment, i.e. the one ending at the newest sample, it is kept in
					// tmp_samples, because it may still be growing and can be completed by the
					// next call.
					if ((tmp_samples == null) && (clean_samples.size() > 0) && (c_start_index == (this.current_calibration_data_in.size()-1))) {
						// clean_samples->tmp_samples
						tmp_samples = new ArrayList<double[]>(clean_samples);
					}
					// reset clean_samples and start-position for next potential segment
					c_start_index = c_index-1;
					clean_samples.clear();
					c_index--;
				}
				else {
					// Movement after at least 200 still samples ends the scan; the segment found
					// so far is used.
					break;
				}
			}
			///////////////////////////////////
			//Initialisierungswerte gefunden?
			///////////////////////////////////
			if (c_start_index == (this.current_calibration_data_in.size() - 1)) {
				// no movement interrupted the newest samples -> keep them for the next run
				tmp_samples = new ArrayList<double[]>(clean_samples);
			}
			else if (clean_samples.size() >= MIN_CALIB_SAMPLES) {
				//Trendweise kalibrierungswerte suchen
				for (int k = 0; k < 5; k++)
					clean_samples.remove(0);

				if (clean_samples.size() > 0) {
					final boolean[] rawCalibrationMask = RAW_CALIBRATION_MASK;
					if (isNotMovingBasedOnTrend(clean_samples, rawCalibrationMask)) {
  						//mean bias
  						final int number_of_samples_used = clean_samples.size();

  						final double trend[][] = this.computeInitValue(clean_samples, clean_samples.size(), CALIBRATION_MASK, this.MAX_ALLOWED_CALIBRATION_STD_DEV, "global");

						/*
						 * TODO sensible selection of defaults
						 */
						final double tmp1_fail_value = 100;
						final double tmp2_fail_value_percentage = 0.0;

  						//safety first!
  						if (trend[2][0] >= tmp1_fail_value && (trend[2][0] >= (number_of_samples_used * tmp2_fail_value_percentage))) {
  							//lock!!
  							synchronized (this) {  		
  								// logging
  	  							log.info("recalibrating with " + number_of_samples_used + " global samples");
  								log.info("recalibrated with " + ((int)trend[2][0]) + " clean global samples samples (Std.Dev. multiplier bound=" + this.MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
  								log.info("set recalibrated values, first sample used " + clean_samples.get(0)[0] + " - last sample used " + clean_samples.get(clean_samples.size()-1)[0]);
  								this.initSuccessful = true;
  								log.info("used No-Movement-Thresholds: " + "Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD +" Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);

  								//store newly set calibration values
  								this.setStartwerte(trend);
  								this.setRawStartwerte(this.computeInitValue(clean_samples, clean_samples.size(), rawCalibrationMask, this.MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw"));

  								// calculate updated static calibration
  			    		        calculateStaticCalibrationRollPitchYawNED();
  			    		        // inform observers
  								informObserversCalibrationChanged();

  		  					}
  		  				}
  						else if (!this.initSuccessful) {
  							resetCalibration(false);
  						}
  					}   
    			}
			}
		} else {
			// With custom calibration off, fixed defaults are installed once: all biases are zero
			// except acc z, which is 9.81 so that subtracting it removes gravity.
			if (!this.initSuccessful) {
				this.initSuccessful = true;
				// setup defaults
				double[] tmp_values_default = new double[CALIBRATION_MASK.length];
				// acc z
				tmp_values_default[3] = this.GRAVITATIONAL_ACCELERATION;
				double[] tmp_pos_d = new double[CALIBRATION_MASK.length];
				double[] tmp_pos_raw_d = new double[RAW_CALIBRATION_MASK.length];
				double[] tmp_pos_raw_g = new double[RAW_CALIBRATION_MASK.length];
				//lock!!
				synchronized (this) {
					this.setStartwerte(new double[][] {tmp_values_default, tmp_pos_d});
					this.setRawStartwerte(new double[][] {tmp_pos_raw_d, tmp_pos_raw_g} );
				}
			}
		}

		//keep the samples that were not used for calibration
		this.current_calibration_data_in.clear();
		if (tmp_samples != null) {
			this.current_calibration_data_in.addAll(tmp_samples);
		}

		// insane values? -> warn user
		if (warning && (current_calibration_data_in.size() > 0) && this.initSuccessful) {
			log.debug("number of fields in sample (" + current_calibration_data_in.get(0).length + ")" +
					"does not match length of calibration mask (" + CALIBRATION_MASK.length + ")");
		}
	}

	
	
	
	/**
	 * Erzeugt den initialen kalibrierungswert mithilfe der ersten stabilen
	 * IMU pakete und setzt die kalibrierungsvariablen
	 * 
	 * we want to provide this method public to provide this functionality
	 * as static plane assumption holds in multiple contexts
	 * 
	 * @param abuffer_in
	 * @return true if the calibration succeeded
	 */
	@Override
	public boolean setupInitialValue(final List<double[]> abuffer_in)
	{
		if (calibrationStartSampleTime==-1 && !abuffer_in.isEmpty()) {
			calibrationStartSampleTime=abuffer_in.get(0)[0];
			log.info("*** calibration start sample time: " + calibrationStartSampleTime);
		}
		
		// insane values? -> notice
		final boolean warning = (!abuffer_in.isEmpty() ?
				abuffer_in.get(0).length  != CALIBRATION_MASK.length : false);

		this.initSuccessful = false;
		//das erste paket! -> initialisieren
		if (this.DO_CALIBRATION)
		{
			if (abuffer_in.size() > MIN_CALIB_SAMPLES)
			{
				ArrayList<double[]> clean_samples = new ArrayList<double[]>();
				int c_index = 0;
				int start_index = 0;
				int end_index = 0;
				double[] tmp=null;	
				// Forward scan from the oldest sample. A restart happens on movement before 200
				// still samples; the scan stops on movement after that, or when 399 samples are
				// collected.
				while ((c_index < abuffer_in.size()) && (clean_samples.size() < MAX_CALIB_SAMPLES - 1)) {
					// update the thresholds only when dynamic threshold determination is wished
					boolean calculate_threshold = true;
					// Dynamic thresholds are re-estimated from the current still segment only
					// while they are not yet valid. If the estimate fails, the sample counts as
					// moving.
					if ((USE_DYNAMIC_THRESHOLD_DETERMINATION && (!this.dynamicAccThresholdValid || !this.dynamicGyroThresholdValid))) {
						calculate_threshold &= updateDynamicAccGyroThresholds(clean_samples, RAW_CALIBRATION_MASK);
					}
					///////////////////////////////////
					if (calculate_threshold) {
						tmp = abuffer_in.get(c_index);
						calculate_threshold &= isNotMovingBasedOnThreshold(tmp, clean_samples, true);
					}
					///////////////////////////////////
					if (calculate_threshold) {
						clean_samples.add(tmp);
						end_index = c_index;
						c_index++;
						continue;
					}
					else if (clean_samples.size() < MIN_CALIB_SAMPLES) {
						// reset clean_samples and start-position for next potential segment
						start_index = c_index + 1;
						clean_samples.clear();
						log.debug("Restart calibration (Acc " + this.foundDynamicAccThresholdCounter + "x | Gyro " + this.foundDynamicGyroThresholdCounter + "x)\n"
								+ "calibration with accThreshold: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\ngyroThreshold: "
								+ GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
						c_index++;
						continue;
					}
					else {
						break;
					}
				}
				///////////////////////////////////
				//Initialisierungswerte gefunden?
				///////////////////////////////////
				if ((clean_samples.size() >= MIN_CALIB_SAMPLES)
						&& ((clean_samples.size() >= MAX_CALIB_SAMPLES) || (end_index != (abuffer_in.size()-1)))) {
					// drop up to 5 samples at the end of the stable segment
					final int last_removed_index = Math.max(0, end_index - 5);
					for (int k = 0; k < end_index - last_removed_index; k++)
						clean_samples.remove(clean_samples.size()-1);
					for (int k = 0; k <= last_removed_index; k++)
						abuffer_in.remove(0);

					final int number_of_samples_used = clean_samples.size();
					final boolean[] rawCalibrationMask = RAW_CALIBRATION_MASK;

					//raw kalibration für weitere kalibrationsschritte
					final double[][] raw_trend = this.computeInitValue(clean_samples, clean_samples.size(), rawCalibrationMask, this.MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
					// Raw start values are stored before the acceptance test, so they stay set
					// even when the test fails and a reset follows.
					this.setRawStartwerte(raw_trend);

					/*
					 * TODO sensible selection of defaults
					 */
					final double tmp1_fail_value = 100;
					final double tmp2_fail_value_percentage = 0.0;

					//safety first!
					if ((raw_trend[2][0] >= tmp1_fail_value) && isNotMovingBasedOnTrend(clean_samples, rawCalibrationMask)
							&& (raw_trend[2][0] >= (number_of_samples_used * tmp2_fail_value_percentage))) {
						// logging
						log.info("calibrating with " + number_of_samples_used + " global samples");
						log.info("calibrated with " + ((int)raw_trend[2][0]) + " clean global samples samples (Std.Dev. multiplier bound=" + this.MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
						log.info("set initial values, first sample used " + clean_samples.get(0)[0] + " - last sample used " + clean_samples.get(clean_samples.size()-1)[0]);
						this.initSuccessful = true;
						log.info("used No-Movement-Thresholds: " + "Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD +" Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
					}
					else {
						log.info("too few clean calibration samples, or user moved too much based on gauss distribution."
								+ " restart");
						resetCalibration(false);
					}
				}
				else {
					// drop the samples before the current segment
					for (int k = 0; k < start_index; k++)
						abuffer_in.remove(0);
				}
			}
		}
		else
		{
			// Same zero/gravity defaults as in reCalculateBiasValues, set without the lock here.
			this.initSuccessful = true;

			//setze defaults
			final double[] tmp_values = new double[CALIBRATION_MASK.length];
			// acc z
			tmp_values[3] = this.GRAVITATIONAL_ACCELERATION;
			final double[] tmp_pos_d = new double[CALIBRATION_MASK.length];
			final double[] tmp_pos_raw_d = new double[RAW_CALIBRATION_MASK.length];
			final double[] tmp_pos_raw_g = new double[RAW_CALIBRATION_MASK.length];

			this.setStartwerte(new double[][] {tmp_values, tmp_pos_d} );
			this.setRawStartwerte(new double[][] {tmp_pos_raw_d, tmp_pos_raw_g} );
		}

		// insane values? -> warn user
		if (warning && (abuffer_in.size() > 0) && this.initSuccessful) {
			log.warn("number of fields in sample (" + abuffer_in.get(0).length + ")" +
					"does not match length of calibration mask (" + CALIBRATION_MASK.length + ")");
		}
		return this.initSuccessful;
	}

	/**
	 * convenience method to switch to NWU for algorithm
	 * @param asample
	 * @return
	 */
	@Override
	protected double[][] getNWURotationMatrixOfSample(double[] asample)
	{
		return super.getNWURotationMatrixOfSample(asample);
	}

	@Override
	protected double[][] getNWURotationMatrixOfCalibration()
	{
		return super.getNWURotationMatrixOfCalibration();
	}

	/**
	 * @see MemsenseW2Calibration#calib_int(List, double[][])
	 * @param abuffer
	 * @return
	 */
	@Override
	protected ArrayList<double[]> calib_int(List<double[]> abuffer)
	{
		return this.calib_int(abuffer, null);
	}

	/**
	 * globalizes the samples of _src (removing them from it) and
	 * subtracts the calibration values
	 * @param _src
	 * @param overrideRotZYX rotation to use instead of the one of each sample, may be null
	 */
	@Override
	public ArrayList<double[]> calib_int(List<double[]> _src, double[][] overrideRotZYX)
	{
		// Without start values there is nothing to subtract. An empty list is returned and _src is
		// left untouched.
		if (super.getStartwerte() == null) {
			log.error("startwerte has to be set before calib_int(..) can be called");
			return new ArrayList<double[]>();
		}
		ArrayList<double[]> abuffer = new ArrayList<double[]>();
		double[] buf, startwerte=null;
		// _src is drained completely; every sample is removed from the caller's list.
		while (_src.size() > 0)
		{
			if (overrideRotZYX != null)
				buf = createGlobalizedAndProcessedSample(_src.remove(0), overrideRotZYX);
			else
				buf = createGlobalizedAndProcessedSample(_src.remove(0));

			// Start values are re-read for every sample, so a recalibration during the loop
			// applies to the samples that follow.
			startwerte = super.getStartwerte();

			for (int i = 0; i < startwerte.length; i++)
			{
				// Only masked fields are corrected: time and magnetometer pass through, while acc,
				// gyro and pressure get the bias subtracted.
				if (CALIBRATION_MASK[i])
					buf[i] -= startwerte[i];
			}

			abuffer.add(buf);
		}
		return abuffer;
	}

	/**
	 * globalizes the sample using its own rotation
	 * @param src
	 */
	@Override
	protected double[] createGlobalizedAndProcessedSample(double[] src)
	{
		return createGlobalizedAndProcessedSample(src, null);
	}

	@Override
	public double[] createGlobalizedAndProcessedSample(double[] src, double[][] overrideRotZYX)
	{
		// get current data vector
		final double[] abuffer = new double[CALIBRATION_MASK.length];

		// The copy is sized to the mask, so any fields beyond src's length stay zero.
		System.arraycopy(src, 0, abuffer, 0, src.length);

		// Index 0 is time; 1-3 acc, 4-6 gyro and 7-9 magnetometer are each rotated as a 3-vector.
		dxyz_local[0] = abuffer[1];
		dxyz_local[1] = abuffer[2];
		dxyz_local[2] = abuffer[3];

		dxyz_gyro[0] = abuffer[4];
		dxyz_gyro[1] = abuffer[5];
		dxyz_gyro[2] = abuffer[6];

		dxyz_magfl[0] = abuffer[7];
		dxyz_magfl[1] = abuffer[8];
		dxyz_magfl[2] = abuffer[9];

		// additional values of the sample
		if (overrideRotZYX == null) {
			double tmp = abuffer[-1];

			if (computeAdditional){
				abuffer[-1] = dxyz_local[2];
				abuffer[-1] = Math.atan2(2*(tmp*tmp+tmp*tmp), 2*(tmp*tmp+tmp*tmp)-1);
			}
		}
		final double[][] rotZYX;
		if (overrideRotZYX == null)
			rotZYX = getNWURotationMatrixOfSample(abuffer);
		else
			rotZYX = overrideRotZYX;

		// acc
		double[] globalized = Quaternion.globalCoord(dxyz_local, rotZYX);
		abuffer[1] = globalized[0];
		abuffer[2] = globalized[1];
		abuffer[3] = globalized[2];

		// gyro
		globalized = Quaternion.globalCoord(dxyz_gyro, rotZYX);
		abuffer[4] = globalized[0];
		abuffer[5] = globalized[1];
		abuffer[6] = globalized[2];

		// magn
		globalized = Quaternion.globalCoord(dxyz_magfl, rotZYX);
		abuffer[7] = globalized[0];
		abuffer[8] = globalized[1];
		abuffer[9] = globalized[2];

		return abuffer;
	}

}
