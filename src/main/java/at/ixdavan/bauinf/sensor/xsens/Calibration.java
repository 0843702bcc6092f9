package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.io.TextFileOutput;
import at.ixdavan.bauinf.sensor.CalibrationObserver;
import at.ixdavan.bauinf.sensor.ObservableCalibration;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.sensor.math.Quaternion;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Collects samples while the sensor rests and derives start values (means and standard deviations)
 * from them. Later samples are rotated into the global frame and have these start values
 * subtracted. It recalibrates on later rest periods and notifies the registered observers.
 */
public class Calibration implements ObservableCalibration
{
	private static final String SEPARATOR = "\t";

	private static final String PATH = "output/calibration/";

	public static final int ADDITIONAL_VALUES_IN_SAMPLE = 8;


	private static final int MIN_CALIB_SAMPLES = 200;

	private static final int MAX_CALIB_SAMPLES = 230;

	public static final int CALIB_SAMPLES_TO_DISCARD = 5;

	private static final int MIN_CLEAN_CALIB_SAMPLES = 30;

	private static final double MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1;

	private static final long CALIBRATION_RETRY_DELAY_MS = 60000;

	private static final Logger log = Logger.getLogger(Calibration.class);

	private static final boolean DEBUG = false;

	/**
	 * Thresholds for determining when an object is not moving (based on Calibration Values): the value of the magnitude
	 * of all accelerations (XYZ) has to be between LOWER_THRESHOLD and UPPER_THRESHOLD.
	 */
	protected static double ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0.0;

	/**
	 * Thresholds for determining when an object is not moving (based on Calibration Values): the value of the magnitude
	 * of all ACCs (XYZ) has to be between LOWER_THRESHOLD and UPPER_THRESHOLD.
	 */
	protected static double ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD;

	/**
	 * Thresholds for determining when an object is not moving (based on Calibration Values): the value of the magnitude
	 * of all Gyroscopes (XYZ) has to be between LOWER_THRESHOLD and UPPER_THRESHOLD.
	 */
	protected static double GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0.0;

	/**
	 * Thresholds for determining when an object is not moving (based on Calibration Values): the value of the magnitude
	 * of all Gyroscopes (XYZ) has to be between LOWER_THRESHOLD and UPPER_THRESHOLD.
	 */
	protected static double GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD;

	/**
	 * if this is true, the algorithm no longer uses the static pre-defined no-movement thresholds, but tries to
	 * determine them based on the received samples. these thresholds are used then as calibration values.
	 */
	private static boolean USE_DYNAMIC_THRESHOLD_DETERMINATION = false;

	/**
	 * Columns whose mean and deviation enter the global start values: acceleration 1-3, angular
	 * velocity 4-6, localAccZ (14) and Pressure (20). Its length of 22 fixes the length of every
	 * processed sample.
	 */
	protected static boolean[] CALIBRATION_MASK = { false, true, true, true, true, true, true, false, false, false,
			false, false, false, false, true, false, false, false, false, false, true, false };

	private static final String[] CALIBRATION_HEADER = { "time", "accX", "accY", "accZ", "gyroX", "gyroY", "gyroZ",
			"magnX", "magnY", "magnZ", "quatW", "quatX", "quatY", "quatZ", "localAccZ", "yawGyro", "yawMagn",
			"GPSValid", "GPSxLat", "GPSyLat", "Pressure", "PressureValid" };

	/**
	 * Columns used for the raw local start values: acceleration, angular velocity, magnetometer
	 * and the quaternion (1-13). The time column 0 is excluded.
	 */
	protected static boolean[] RAW_CALIBRATION_MASK = { false, true, true, true, true, true, true, true, true, true,
			true, true, true, true };

	private static final boolean[] OWN_CALIBRATION_MASK = CALIBRATION_MASK, OWN_RAW_CALIBRATION_MASK = RAW_CALIBRATION_MASK;

	private static final double[] START_THRESHOLD_VALUES = new double[CALIBRATION_MASK.length];
	static {
		// Indices 1-3 are the acceleration axes and 4-6 the angular velocity axes, matching
		// CALIBRATION_HEADER.
		START_THRESHOLD_VALUES[3] = 10;  // acceleration
		START_THRESHOLD_VALUES[2] = 10;
		START_THRESHOLD_VALUES[1] = 10;
		START_THRESHOLD_VALUES[6] = 10;  // angular velocity
		START_THRESHOLD_VALUES[5] = 10;
		START_THRESHOLD_VALUES[4] = 10;
	}

	// inclination from horizontal orientation
	protected double allowedTrendInclination_deg = 2;

	private double[] usedCalibrationTrendInclinations = null;

	protected double maxCalibrationTrendInclination = 2;

	private final int NO_MOTION_TEST_SAMPLES_COUNT = 40;

	protected boolean dynamicAccThresholdValid;

	protected boolean dynamicGyroThresholdValid;

	protected int foundDynamicAccThresholdCounter = 0;

	protected int foundDynamicGyroThresholdCounter = 0;

	private double[] dynamicThresholdSamplesMean = null;

	private double[] dynamicThresholdSamplesStdDev = null;

	/**
	 * set to true once the calibration has been initialized successfully.
	 */
	protected boolean initSuccessful = false;

	/**
	 * buffer im Kalibrationsmodus
	 */
	private final List<double[]> calibration_data_in = new ArrayList<double[]>();

	protected final List<double[]> current_calibration_data_in = new ArrayList<double[]>();

	/**
	 * mean values from static calibration
	 */
	protected double[] startwerte;
	private double[] rawStartwerte;
	private double[] rawStartwerteStdDev;
	private double[] startwerteStdDev;

	private double[] calibrationRollPitchYawNEDFromCoarseAlignment_rad = null;

	private long lastCalibrationTime = -1;

	/**
	 * set to the time stamp of the first sample received for calibration
	 */
	protected double calibrationStartSampleTime = -1;

	private final List<CalibrationObserver> observers = new ArrayList<CalibrationObserver>();

	private final double GRAVITATIONAL_ACCELERATION = 9.81;

	/**
	 * compute the following additional values gravity, related rotation around z axis
	 */
	boolean computeAdditional = true;

	/**
	 * if this is false, no calibration is done and zero start values (apart from gravity) are used.
	 */
	private final boolean DO_CALIBRATION;

	private final double MAX_ALLOWED_CALIBRATION_STD_DEV;

	private final boolean DISCARD_MOVEMENT_BASED_ON_ACCELERATION;

	private final boolean DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY;

	/**
	 * @param computeAdditional
	 *            compute additional values (local z acceleration, yaw) for each sample
	 * @param prefs
	 *            preferences providing the calibration settings
	 */
	public Calibration(boolean computeAdditional, Prefs prefs)
	{
		this.DO_CALIBRATION = prefs.getBoolean("do_custom_calibration", true);
		this.MAX_ALLOWED_CALIBRATION_STD_DEV = prefs.getDouble("calibration_max_stdDev_multiplier", -1d);
		this.DISCARD_MOVEMENT_BASED_ON_ACCELERATION = prefs.getBoolean("calibration_discards_movement_samples_based_on_acceleration", true);
		this.DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY = prefs.getBoolean("calibration_discards_movement_samples_based_on_angularVelocity", false);

		// the per-axis threshold is converted to a threshold for the magnitude of all three axes
		double threshold = prefs.getDouble("no_movement_acceleration_threshold_m_s2", 0.25);
		// Converts the per-axis limit to a limit on the three-axis magnitude, i.e. threshold *
		// sqrt(3). For example 0.25 m/s2 per axis gives about 0.433 m/s2.
		ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt(3 * Math.pow(threshold, 2d));
		threshold = prefs.getDouble("no_movement_angularVelocity_threshold_rad_s", 0.02);
		// For example 0.02 rad/s per axis gives about 0.0346 rad/s for the magnitude.
		GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt(3 * Math.pow(threshold, 2d));

		// This writes a static field, so the last constructed instance sets the value for all
		// instances.
		USE_DYNAMIC_THRESHOLD_DETERMINATION = prefs
				.getBoolean("calibration_determines_thresholds_dynamically", false);

		this.computeAdditional = computeAdditional;
		// a MemSense calibration puts its own masks here after this, others take these back
		CALIBRATION_MASK = OWN_CALIBRATION_MASK;
		RAW_CALIBRATION_MASK = OWN_RAW_CALIBRATION_MASK;
	}

	protected synchronized void setStartwerte(double[][] values)
	{
		startwerte = values[0];
		// Without a deviation row, the deviations default to zeros of matching length.
		startwerteStdDev = values.length > 1 ? values[1] : new double[startwerte.length];
	}

	protected synchronized void setRawStartwerte(double[][] values)
	{
		rawStartwerte = values[0];
		rawStartwerteStdDev = values.length > 1 ? values[1] : new double[rawStartwerte.length];
	}

	protected double[] getStartwerte()
	{
		// Callers get null until a calibration has succeeded, even if start values were already
		// set.
		if (!initSuccessful)
			return null;
		return startwerte;
	}

	protected double[] getRawStartwerte()
	{
		if (!initSuccessful)
			return null;
		return rawStartwerte;
	}

	private void outputStartwerte(final String name, final double[] startwerte, final double[] startwerteStdDev,
			final double[] startSamplesUsedNumber)
	{
		StringBuilder valueNames = new StringBuilder("\n");
		valueNames.append(name);
		valueNames.append("\t\t");
		StringBuilder values = new StringBuilder(" mean: \t");
		StringBuilder stdDevs = new StringBuilder(" stdDev: \t");
		for (int i = 0; i < startwerte.length; i++)
		{
			if (i < CALIBRATION_HEADER.length)
				valueNames.append(CALIBRATION_HEADER[i]).append("\t");
			if (i < startwerte.length)
				values.append(TextFileOutput.getFormattedValueString(startwerte[i])).append("\t");
			if ((startwerteStdDev != null) && (i < startwerteStdDev.length))
				stdDevs.append(TextFileOutput.getFormattedValueString(startwerteStdDev[i])).append("\t");
		}

		final StringBuilder output = new StringBuilder(valueNames);
		output.append(values);
		output.append(stdDevs);
		output.append("\n(gathered from ").append(startSamplesUsedNumber != null ? startSamplesUsedNumber[0] : 0)
				.append(" calibration samples)").append("\t");
		log.debug(output.toString());
	}

	/**
	 * sample die bestimmte anzahl eingelesen wurde, wird auf die coord rotiert und der startwert abgezogen.
	 *
	 * @param values
	 *            the samples are removed from this list
	 * @return new calibrated samples
	 */
	protected ArrayList<double[]> calib_int(final List<double[]> values)
	{
		if (startwerte == null)
		{
			log.error("startwerte has to be set before calib_int(..) can be called");
			return new ArrayList<double[]>();
		}

		final ArrayList<double[]> valuesCalibrated = new ArrayList<double[]>();

		while (values.size() > 0)
		{
			// Consumes the input list from the front, so the caller's list is empty afterwards.
			double[] value = values.remove(0);
			double[] newVal = createGlobalizedAndProcessedSample(value);

			// Only the first startwerte.length columns are corrected. The header columns without a
			// mask entry subtract their start value of 0.
			for (int i = 0; i < startwerte.length; i++)
				newVal[i] -= startwerte[i];

			valuesCalibrated.add(newVal);
		}
		return valuesCalibrated;
	}

	/**
	 * sets up the start values, or re-calculates them if the calibration was already initialized. is called
	 * iteratively.
	 *
	 * @param samples
	 *            the newly received samples
	 * @return whether the calibration is initialized
	 */
	protected boolean calculateBiasValues(final List<double[]> samples)
	{
		if (initSuccessful)
			reCalculateBiasValues(samples);
		else
			setupInitialValue(samples);
		return initSuccessful;
	}

	/**
	 * re-calculates the start values from the most recent not-moving samples of the calibration buffer.
	 *
	 * @param samples
	 *            samples that are appended to the calibration buffer
	 */
	protected void reCalculateBiasValues(final List<double[]> samples)
	{
		if (samples.size() > 0)
			current_calibration_data_in.addAll(samples);

		// Waits until at least 200 samples are buffered. New samples keep being appended until
		// then.
		if (current_calibration_data_in.size() < MIN_CALIB_SAMPLES)
			return;

		// check whether the sample length equals the length of the calibration mask
		boolean lengthsWrong = (!current_calibration_data_in.isEmpty())
				&& (current_calibration_data_in.get(0).length != CALIBRATION_MASK.length);

		// Collects the not-moving samples to carry into the buffer for the next call. Everything
		// else is dropped at the end.
		List<double[]> samplesToRepeat = null;

		if (DO_CALIBRATION == false)
		{
			if (!initSuccessful)
			{
				initSuccessful = true;
				double[] startwerte = new double[CALIBRATION_MASK.length];
				startwerte[3] = GRAVITATIONAL_ACCELERATION;
				double[] startwerteStdDev = new double[CALIBRATION_MASK.length];
				double[] rawStartwerte = new double[RAW_CALIBRATION_MASK.length];
				double[] rawStartwerteStdDev = new double[RAW_CALIBRATION_MASK.length];
				synchronized (this)
				{
					setStartwerte(new double[][] { startwerte, startwerteStdDev });
					setRawStartwerte(new double[][] { rawStartwerte, rawStartwerteStdDev });
				}
			}
		}
		else
		{
			ArrayList<double[]> calibValues = new ArrayList<double[]>();
			ArrayList<double[]> rawCalibValues = new ArrayList<double[]>();
			final int currentcalibrationdata_length = current_calibration_data_in.size();

			// consider the samples from the end of the available samples list until you can find a break
			int index = currentcalibrationdata_length - 1;
			int startIndex = index;
			// Scans backwards from the newest sample, so the rest period closest to now is used.
			// The scan stops after 230 collected samples.
			for (; (index >= 0) && (calibValues.size() < MAX_CALIB_SAMPLES); index--)
			{
				double[] value = current_calibration_data_in.get(index);

				if (value == null)
					continue;

				double[] newVal = createGlobalizedAndProcessedSample(value);

				// Uses the raw sample, not the globalized one, for the magnitude test, so the
				// gravity comparison works in any orientation.
				if (isNotMovingBasedOnThreshold(value, rawCalibValues, false))
				{
					// dont forget to add to the beginning of list..
					calibValues.add(0, newVal);
					rawCalibValues.add(0, value);
				}
				else if (calibValues.size() < MIN_CALIB_SAMPLES)
				{
					// keep the not-moving samples after the most recent movement for the next attempt
					if ((samplesToRepeat == null) && (rawCalibValues.size() > 0)
							&& (startIndex == currentcalibrationdata_length - 1))
						samplesToRepeat = new ArrayList<double[]>(rawCalibValues);
					// Restarts the collection just before this moving sample, since fewer than 200
					// quiet samples followed it.
					startIndex = index - 1;
					calibValues.clear();
					rawCalibValues.clear();
				}
				else
					break;
			}

			// startIndex unchanged means no movement was found in the whole buffer. Nothing is
			// recalculated and the quiet samples are kept for later.
			if (startIndex == currentcalibrationdata_length - 1)
			{
				// no movement found: keep samples but do nothing
				samplesToRepeat = new ArrayList<double[]>(rawCalibValues);
			}
			else if (calibValues.size() >= MIN_CALIB_SAMPLES)
			{
				// discard the first samples after the movement
				for (int i = 0; i < CALIB_SAMPLES_TO_DISCARD; i++)
				{
					calibValues.remove(0);
					rawCalibValues.remove(0);
				}

				if ((calibValues.size() > 0) && isNotMovingBasedOnTrend(rawCalibValues, RAW_CALIBRATION_MASK))
				{
					final int count = calibValues.size();

					// Mean values are stored here:
					double[][] values = computeInitValue(calibValues, calibValues.size(),
							CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");

					// With MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1, the second condition
					// reduces to values[2][0] >= 0, so only the 30 clean-sample minimum is
					// effective.
					if ((values[2][0] >= MIN_CLEAN_CALIB_SAMPLES)
							&& (values[2][0] >= count * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)))
					{
						// Global and raw start values, orientation and the observer notification
						// are updated under one lock. Synchronized readers therefore never see a
						// mix of old and new values.
						synchronized (this)
						{
							log.debug("recalibrating with " + count + " global samples");
							log.debug("recalibrated with " + (int) values[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
							log.debug("set recalibrated values, first sample used " + calibValues.get(0)[0] + " - last sample used " + calibValues.get(calibValues.size() - 1)[0]);
							initSuccessful = true;
							log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + " Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
							setStartwerte(values);

							// Calculate values in Raw local frame from raw sensor values
							values = computeInitValue(rawCalibValues, rawCalibValues.size(),
									RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV,
									"localRaw");
							setRawStartwerte(values);

							// Must run after setRawStartwerte, because it reads the raw means.
							calculateStaticCalibrationRollPitchYawNED();

							informObserversCalibrationChanged();
						}
					}
					else if (!initSuccessful)
						resetCalibration(false);
				}
			}
		}

		// The buffer keeps only samplesToRepeat, so samples older than the last detected movement
		// are discarded.
		current_calibration_data_in.clear();
		if (samplesToRepeat != null)
			current_calibration_data_in.addAll(samplesToRepeat);

		if ((lengthsWrong) && (current_calibration_data_in.size() > 0) && initSuccessful)
		{
			String errorMsg = "number of fields in sample (" + current_calibration_data_in.get(0).length + ")";
			errorMsg += "does not match length of calibration mask (" + CALIBRATION_MASK.length + ")";

			log.debug(errorMsg);
		}
	}

	/**
	 * computes the start values from at least MIN_CALIB_SAMPLES consecutive not-moving samples.
	 *
	 * @param samples
	 *            the array of samples to consider for initial value. values that have been taken for initial value are
	 *            removed from the array, except if not enough good values were received (then only the buffer is
	 *            thrown out)
	 * @return whether initialization was successful
	 */
	public boolean setupInitialValue(final List<double[]> samples)
	{
		// The first call needs a non-empty list, because the time stamp of its first sample is
		// recorded.
		if (calibrationStartSampleTime == -1)
		{
			calibrationStartSampleTime = samples.get(0)[0];
			log.debug("*** calibration start sample time: " + calibrationStartSampleTime);
		}

		// check whether the sample length equals the length of the calibration mask
		boolean lengthsWrong = (!samples.isEmpty()) && (samples.get(0).length != CALIBRATION_MASK.length);

		// Cleared up front so the result reflects only this attempt.
		initSuccessful = false;
		if (DO_CALIBRATION == false)
		{
			initSuccessful = true;
			double[] startwerte = new double[CALIBRATION_MASK.length];
			startwerte[3] = GRAVITATIONAL_ACCELERATION;
			double[] startwerteStdDev = new double[CALIBRATION_MASK.length];
			double[] rawStartwerte = new double[RAW_CALIBRATION_MASK.length];
			double[] rawStartwerteStdDev = new double[RAW_CALIBRATION_MASK.length];
			setStartwerte(new double[][] { startwerte, startwerteStdDev });
			setRawStartwerte(new double[][] { rawStartwerte, rawStartwerteStdDev });
		}
		else
		{
			ArrayList<double[]> calibValues = new ArrayList<double[]>();
			ArrayList<double[]> rawCalibValues = new ArrayList<double[]>();
			int startIndex = 0, endIndex = 0;
			double[] value = null;

			// Stops at 229 collected samples.
			for (int index = 0; (index < samples.size()) && (calibValues.size() < MAX_CALIB_SAMPLES - 1); index++)
			{
				boolean isStaticSituation = true;
				// if dynamic threshold search -> check if the threshold is valid or calculate it
				if (USE_DYNAMIC_THRESHOLD_DETERMINATION
						&& (!dynamicAccThresholdValid || !dynamicGyroThresholdValid))
				{
					isStaticSituation = updateDynamicAccGyroThresholds(rawCalibValues, RAW_CALIBRATION_MASK);
				}
				if (isStaticSituation)
				{
					value = samples.get(index);
					isStaticSituation &= isNotMovingBasedOnThreshold(value, rawCalibValues, true);
				}
				if (isStaticSituation)
				{
					calibValues.add(createGlobalizedAndProcessedSample(value));
					rawCalibValues.add(value);
					endIndex = index;
				}
				else if (calibValues.size() < MIN_CALIB_SAMPLES)
				{
					// Restarts the window after this moving sample. Too few quiet samples preceded
					// it.
					startIndex = index + 1;
					calibValues.clear();
					rawCalibValues.clear();
					log.debug("Restart calibration (Acc " + foundDynamicAccThresholdCounter + "x | Gyro "
							+ foundDynamicGyroThresholdCounter + "x)\ncalibration with accThreshold: "
							+ ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD
							+ "\ngyroThreshold: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-"
							+ GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
				}
				else
				{
					// enough samples found -> break out
					break;
				}
			}

			// Enough quiet samples, and either the cap was reached or a later sample broke the
			// rest. If the rest period runs to the end of the list, the code waits for more
			// samples.
			if ((calibValues.size() >= MIN_CALIB_SAMPLES)
					&& ((calibValues.size() >= MAX_CALIB_SAMPLES) || (endIndex != samples.size() - 1)))
			{
				// Example: endIndex 220 gives dropIndex 215. The last 5 quiet samples before the
				// movement are removed, and samples 0-215 are cleared from the input.
				int dropIndex = Math.max(0, endIndex - CALIB_SAMPLES_TO_DISCARD);

				// discard the last samples before the movement
				for (int i = 0; i < endIndex - dropIndex; i++)
				{
					calibValues.remove(calibValues.size() - 1);
					rawCalibValues.remove(rawCalibValues.size() - 1);
				}

				// erase used-up buffer
				samples.subList(0, dropIndex + 1).clear();

				final int count = calibValues.size();

				// Mean values are stored here:
				double[][] values = computeInitValue(calibValues, calibValues.size(),
						CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");

				// Set startwerte values needed for calibration
				setStartwerte(values);

				// Calculate values in Raw local frame from raw sensor values
				setRawStartwerte(computeInitValue(rawCalibValues, rawCalibValues.size(),
						RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw"));

				if ((values[2][0] >= MIN_CLEAN_CALIB_SAMPLES)
						&& isNotMovingBasedOnTrend(rawCalibValues, RAW_CALIBRATION_MASK)
						&& (values[2][0] >= count * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)))
				{
					log.debug("calibrating with " + count + " global samples");
					log.debug("calibrated with " + (int) values[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
					log.debug("set initial values, first sample used " + calibValues.get(0)[0] + " - last sample used "
							+ calibValues.get(calibValues.size() - 1)[0]);
					initSuccessful = true;
					log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + " Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
				}
				else
				{
					log.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");

					resetCalibration(false);

					// Retries on whatever is left of the input. Each pass removes at least
					// dropIndex + 1 samples, so the recursion ends.
					if (samples.size() > 0)
						setupInitialValue(samples);
				}
			}
			else
			{
				// drop the samples before the last movement
				samples.subList(0, startIndex).clear();
			}
		}

		if ((lengthsWrong) && (samples.size() > 0) && initSuccessful)
		{
			String errorMsg = "number of fields in sample (" + samples.get(0).length + ")";
			errorMsg += "does not match length of calibration mask (" + CALIBRATION_MASK.length + ")";

			log.warn(errorMsg);
		}

		return initSuccessful;
	}

	/**
	 * resets the calibration values and, if requested, the dynamic threshold search
	 */
	protected void resetCalibration(boolean withDynamicThresholdSearch)
	{
		// The observer list and the no-movement thresholds are kept. The dynamic threshold state
		// is reset only on request.
		initSuccessful = false;
		startwerte = null;
		startwerteStdDev = null;
		rawStartwerte = null;
		rawStartwerteStdDev = null;
		if (withDynamicThresholdSearch)
		{
			foundDynamicAccThresholdCounter = 0;
			foundDynamicGyroThresholdCounter = 0;
			dynamicGyroThresholdValid = false;
			dynamicAccThresholdValid = false;
		}
	}

	/**
	 * check if it is static, based on the no-movement thresholds
	 */
	protected boolean isNotMovingBasedOnThreshold(double[] checkSample, List<double[]> checkSamples,
			boolean usedForCalibration)
	{
		double gyroVector, staticAccVector;

		boolean accNotMoving = true;
		boolean trendNotMoving = false;
		boolean trendChecked = false;

		if (DISCARD_MOVEMENT_BASED_ON_ACCELERATION)
		{
			// XYZ acceleration: 1 2 3
			staticAccVector = Math.sqrt(Math.pow(checkSample[1], 2d) + Math.pow(checkSample[2], 2d)
					+ Math.pow(checkSample[3], 2d));
			// Compares the distance from gravity (9.81 m/s2), so a sensor at rest in any
			// orientation gives about 0.
			staticAccVector = Math.abs(staticAccVector - GRAVITATIONAL_ACCELERATION);
			// check if magnitude of the new sample is in the defined range
			accNotMoving = ((staticAccVector <= ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) && (staticAccVector >= ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD));
			// On a failed acceleration check during calibration, the dynamic acceleration
			// threshold stays valid only if the last 40 or more samples show no trend. Otherwise
			// it is recomputed.
			if (!accNotMoving && usedForCalibration)
			{
				// Acc-Threshold check failed
				if (checkSamples.size() >= NO_MOTION_TEST_SAMPLES_COUNT)
				{
					trendNotMoving = isNotMovingBasedOnTrend(checkSamples, RAW_CALIBRATION_MASK);
					trendChecked = true;
				}
				dynamicAccThresholdValid = trendChecked && trendNotMoving;
			}
		}

		if (DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY)
		{
			// XYZ angular velocity: 4 5 6
			gyroVector = Math.sqrt(Math.pow(checkSample[4], 2d) + Math.pow(checkSample[5], 2d)
					+ Math.pow(checkSample[6], 2d));
			// check if magnitude of the new sample is in the defined range
			boolean gyroNotMoving = ((gyroVector <= GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) && (gyroVector >= GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD));
			// A gyro failure returns false even when the acceleration check passed.
			if (!gyroNotMoving)
			{
				if (usedForCalibration)
				{
					if (!trendChecked && (checkSamples.size() >= NO_MOTION_TEST_SAMPLES_COUNT))
						trendNotMoving = isNotMovingBasedOnTrend(checkSamples, RAW_CALIBRATION_MASK);
					// Fewer than 40 samples always invalidates the dynamic gyro threshold.
					dynamicGyroThresholdValid = (checkSamples.size() < NO_MOTION_TEST_SAMPLES_COUNT) ? false : trendNotMoving;
				}
				return false;
			}
		}

		return accNotMoving;
	}

	/**
	 * will do dynamicThreshold search if there are enough samples and set the dynamic no-movement thresholds.
	 * if there are too few samples, the thresholds that are not yet valid are opened to the maximum range.
	 *
	 * @return whether there is no motion based on the trend of the samples
	 */
	protected boolean updateDynamicAccGyroThresholds(ArrayList<double[]> rawCalibValues, boolean[] MASK)
	{
		int samplesLength = rawCalibValues.size();

		boolean noMotion = true;
		if (samplesLength < NO_MOTION_TEST_SAMPLES_COUNT)
		{
			if (!dynamicAccThresholdValid)
			{
				// Opens the range to the whole int span, so every sample counts as not moving
				// until 40 samples exist to measure the spread.
				ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
				ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = Integer.MIN_VALUE;
			}
			if (!dynamicGyroThresholdValid)
			{
				GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
				GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = Integer.MIN_VALUE;
			}
			return noMotion;
		}

		log.debug("searching for dynamic not-moving-threshold:");

		// Calculate the dynamic No-Movement-Thresholds for the current calibrationSamples with Std-deviation
		dynamicThresholdSamplesMean = calcMean(rawCalibValues, samplesLength, MASK, false,
				"dynamicThresholds");
		dynamicThresholdSamplesStdDev = calcStdDev(rawCalibValues, samplesLength, MASK,
				dynamicThresholdSamplesMean);

		// check if there are motions (based on trend)
		noMotion = isNotMovingBasedOnTrend(rawCalibValues, MASK);
		log.debug("++++++ No Movement: " + noMotion);

		double magnitude, avg, stdDev;

		if ((!dynamicAccThresholdValid) && noMotion)
		{
			// Calculate borders of the threshold
			foundDynamicAccThresholdCounter++;

			magnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMean[1], 2d)
					+ Math.pow(dynamicThresholdSamplesMean[2], 2d)
					+ Math.pow(dynamicThresholdSamplesMean[3], 2d));
			magnitude = Math.abs(magnitude - GRAVITATIONAL_ACCELERATION);
			avg = Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[1], 2d)
					+ Math.pow(dynamicThresholdSamplesStdDev[2], 2d)
					+ Math.pow(dynamicThresholdSamplesStdDev[3], 2d));
			avg = Math.abs(avg);

			// The acceleration range is the mean magnitude ± 2·σ plus counter·σ/5. For example σ =
			// 0.05 on the first find: ± (0.1 + 0.01) = ± 0.11.
			stdDev = 2 * avg;
			// the range is widened each time a threshold is determined
			double stdDevBorder = avg / 5;
			// The lower bound may go negative. Since the tested value is an absolute difference,
			// it is then effectively 0.
			ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = magnitude - 1 * stdDev - foundDynamicAccThresholdCounter
					* stdDevBorder;
			ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = magnitude + 1 * stdDev + foundDynamicAccThresholdCounter
					* stdDevBorder;
			dynamicAccThresholdValid = true;
		}

		log.debug("dynamic acc threshold: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-"
				+ ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\n" + "increase-counter: "
				+ foundDynamicAccThresholdCounter);

		if ((!dynamicGyroThresholdValid) && noMotion)
		{
			// Calculate borders of the threshold
			foundDynamicGyroThresholdCounter++;

			// Gravity is not subtracted here, because the angular velocity at rest is near 0.
			magnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMean[4], 2d)
					+ Math.pow(dynamicThresholdSamplesMean[5], 2d)
					+ Math.pow(dynamicThresholdSamplesMean[6], 2d));
			avg = Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[4], 2d)
					+ Math.pow(dynamicThresholdSamplesStdDev[5], 2d)
					+ Math.pow(dynamicThresholdSamplesStdDev[6], 2d));
			avg = Math.abs(avg);
			double stdDevBorder = avg / 5;
			GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = magnitude - 2 * avg - foundDynamicGyroThresholdCounter
					* stdDevBorder;
			GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = magnitude + 2 * avg + foundDynamicGyroThresholdCounter
					* stdDevBorder;
			dynamicGyroThresholdValid = true;
		}

		log.debug("dynamic gyro threshold: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-"
				+ GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\n" + "increase-counter: "
				+ foundDynamicGyroThresholdCounter);
		return noMotion;
	}

	/**
	 * this only checks whether exactly the input samples point to a no-movement motion.
	 *
	 * @param checkSamples
	 *            try for these samples whether they represent a motion
	 * @param MASK
	 *            the values of the samples to check
	 * @return whether the trend inclination of all checked values is within the allowed inclination
	 */
	protected boolean isNotMovingBasedOnTrend(List<double[]> checkSamples, boolean[] MASK)
	{
		boolean noMovement = true;

		// Calculate inclination from the horizontal (using "linear regression")
		double[] currentTrendInclinations_deg = getSamplesTrendInclination_deg(checkSamples, MASK);

		// Double.MIN_VALUE is the smallest positive double, not the most negative one. The
		// variable ends up holding the largest absolute inclination seen.
		double minInclination = Double.MIN_VALUE;
		double standardTrend = allowedTrendInclination_deg;

		// After a successful calibration, a flatter calibration trend tightens the allowed
		// inclination to at most 1 degree. The change persists in the field.
		if ((maxCalibrationTrendInclination < standardTrend) && initSuccessful)
		{
			// the calibration trend was flatter: restrict the allowed inclination to at most 1 degree
			allowedTrendInclination_deg = Math.min(maxCalibrationTrendInclination, 1);
			standardTrend = allowedTrendInclination_deg;
		}

		for (double trend : currentTrendInclinations_deg)
		{
			trend = Math.abs(trend);
			// Checking stops at the first axis that is too steep. Columns outside the mask have an
			// angle of 0 and always pass.
			noMovement &= trend <= standardTrend;

			if (noMovement == false)
				break;

			if (trend > minInclination)
				minInclination = trend;
		}

		if (noMovement)
		{
			if (initSuccessful == true)
			{
				// Calibration was complete & no movement detected:
				// the steepest trend found lies within the allowed deviation and does not lower it
				if (standardTrend < minInclination)
					allowedTrendInclination_deg = minInclination;
			}
			else
			{
				// Before initialization, the trends and the steepest passing angle are recorded.
				// The next test after success compares against them.
				usedCalibrationTrendInclinations = currentTrendInclinations_deg;
				maxCalibrationTrendInclination = minInclination;
			}
		}
		return noMovement;
	}

	/**
	 * computes mean, standard deviation and sample count without removing outliers.
	 *
	 * @param initialValueSamples
	 *            use-able sample list
	 * @param samplesAmount
	 *            number of samples used
	 * @param mask
	 *            the values to compute
	 */
	private double[][] computeInitValue(List<double[]> initialValueSamples, int samplesAmount,
			boolean[] mask)
	{
		// A multiplier of -1 disables outlier removal.
		return computeInitValue(initialValueSamples, samplesAmount, mask, -1, "");
	}

	/**
	 * computes mean, standard deviation and sample count. if filterStdMulti is positive, samples outside of
	 * mean +- filterStdMulti * stdDev are removed and the values are computed again from the clean samples.
	 *
	 * @param initialValueSamples
	 *            use-able sample list
	 * @param samplesAmount
	 *            number of samples used
	 * @return mean, standard deviation and the number of samples used
	 */
	protected double[][] computeInitValue(List<double[]> initialValueSamples, int samplesAmount,
			boolean[] MASK, double filterStdMulti, String debugOutCode)
	{
		// Calculate mean, stdDev and number of samples for the calibration with each sensor
		double[] mean = calcMean(initialValueSamples, initialValueSamples.size(), MASK, false, debugOutCode);
		double[] stdDev = calcStdDev(initialValueSamples, initialValueSamples.size(), MASK, mean);
		// This is the count passed in, not the list size. Filtering replaces it with the clean
		// count.
		double[] sampleCount = new double[] { samplesAmount };

		// Re-Calculate Mean and StdDev if wanted
		if (filterStdMulti > 0)
		{
			List<double[]> cleanStatData = new ArrayList<double[]>();

			// filterMultiplier can be used to adjust the removal of statistical outliers
			// the bigger the filterStdMulti the fewer samples are thrown away as statistical outliers.
			double stdDevMulti = Math.abs(filterStdMulti);

			// A sample is dropped if any masked column lies outside mean ± multiplier·σ. For
			// example mean 9.8, σ 0.1, multiplier 2 keeps 9.6 to 10.0.
			for (int k = 0; k < samplesAmount; k++)
			{
				double[] sample = initialValueSamples.get(k);
				boolean isClean = true;

				for (int i = 0; i < mean.length; i++)
				{
					if (MASK[i])
					{
						if ((sample[i] < mean[i] - stdDevMulti * stdDev[i])
								|| (sample[i] > mean[i] + stdDev[i] * stdDevMulti))
						{
							log.debug("discarded sample " + sample[0]);
							isClean = false;
						}
					}
				}
				if (isClean)
					cleanStatData.add(sample);
			}

			// Correct sample count
			sampleCount = new double[] { cleanStatData.size() };
			// Recomputed from the clean samples only. If every sample was discarded, the mean is
			// 0/0 = NaN.
			mean = calcMean(cleanStatData, cleanStatData.size(), MASK, false, "clean");
			stdDev = calcStdDev(cleanStatData, cleanStatData.size(), MASK, mean);
		}
		else
		{
			log.debug("calibrating with all " + (int) sampleCount[0] + " " + debugOutCode + " samples");
		}

		return new double[][] { mean, stdDev, sampleCount };
	}

	private double[] calcMean(List<double[]> samples, int sampleAmount, boolean[] testmask, boolean writeFiles,
			String rangeName)
	{
		double[] values = new double[testmask.length];
		rangeName += "_startwerte.txt";
		// All file output is skipped unless writeFiles is true, so rangeName then only builds a
		// string.
		if (writeFiles)
			TextFileOutput.generateCSVFileFromTextRows(CALIBRATION_HEADER, new ArrayList<>(), PATH, rangeName);
		for (int i = 0; i < sampleAmount; i++)
		{
			double[] sample = samples.get(i);
			String output = TextFileOutput.getFormattedValueString(sample[0]) + "; ";
			for (int j = 0; j < values.length; j++)
			{

				if (testmask[j])
				{
					values[j] = values[j] + sample[j];
					String numberAsString = TextFileOutput.getFormattedValueString(sample[j]);
					output = output + numberAsString + ";  ";
				}
			}

			if (writeFiles)
				TextFileOutput.appendTextToFile(CALIBRATION_HEADER, output + "\n", PATH, rangeName);
		}
		if (writeFiles)
			TextFileOutput.closeWriter(PATH, rangeName);
		for (int j = 0; j < values.length; j++)
		{
			if (testmask[j])
			{
				// Unmasked columns stay 0. Zero samples give NaN for masked columns.
				values[j] = values[j] / sampleAmount;
			}
		}
		return values;
	}

	private double[] calcStdDev(List<double[]> samples, int sampleAmount, boolean[] MASK, double[] mean)
	{
		double[] values = new double[MASK.length];

		for (int i = 0; i < sampleAmount; i++)
		{
			double[] sample = samples.get(i);
			for (int k = 0; k < mean.length; k++)
			{
				if (MASK[k])
				{
					values[k] = values[k] + Math.pow(sample[k] - mean[k], 2d);
				}
			}
		}

		for (int k = 0; k < mean.length; k++)
		{
			if (MASK[k])
			{
				// The sample standard deviation divides by n - 1. A single sample gives 0/0 = NaN.
				values[k] = Math.sqrt(values[k] / (sampleAmount - 1));
			}
		}

		return values;
	}

	/**
	 * returns a trend-desc-angle in degree, 0 is horizontal, 90° is vertical
	 */
	private double[] getSamplesTrendInclination_deg(List<double[]> samples, boolean[] MASK)
	{
		// Callers get null for an empty or null list.
		if ((samples == null) || (samples.size() == 0))
			return null;

		final int sampleCount = samples.size();
		double tangent_fraction;
		final int maskLength = MASK.length;
		double[] t = null;
		List<double[]> tSamples = new ArrayList<double[]>();
		double firstTstamp = samples.get(0)[0];

		for (double[] sample : samples)
		{
			// create the x value (the time stamp relative to the first sample) as a double[] sample list
			t = new double[maskLength];
			// Time is relative to the first sample, which keeps the regression sums small.
			double samplesTStamp = sample[0] - firstTstamp;
			for (int axis = 0; axis < maskLength; ++axis)
			{
				t[axis] = samplesTStamp;
			}
			tSamples.add(t);
		}

		String trendName = "trend";
		double[] tAvg = calcMean(tSamples, sampleCount, MASK, false, trendName + "XAvg");
		double[] samplesAvg = calcMean(samples, sampleCount, MASK, false, trendName + "YAvg");

		final double[] angleInDeg = new double[maskLength];
		final double[] trend = new double[maskLength];
		final double[] tStd = new double[maskLength];

		for (int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex)
		{
			for (int axis = 0; axis < maskLength; ++axis)
			{
				if (MASK[axis] == false)
					continue;
				double[] sampleX = tSamples.get(sampleIndex);
				double samplesXAvg = tAvg[axis];
				double x = sampleX[axis] - samplesXAvg;
				double y = samples.get(sampleIndex)[axis] - samplesAvg[axis];
				trend[axis] += (x) * (y);
				tStd[axis] += Math.pow(x, 2d);
			}
		}

		// angle of the regression line (regression coefficient)
		for (int axis = 0; axis < maskLength; ++axis)
		{
			if (MASK[axis] == false)
				continue;

			// The slope is cov(t, y) / var(t), in sample units per time unit. If all time stamps
			// are equal, var(t) is 0 and the angle becomes NaN or ±90.
			tangent_fraction = trend[axis] / tStd[axis];
			// The slope becomes an angle: a slope of 1 gives 45 degrees and 0 gives 0 degrees.
			angleInDeg[axis] = Math.toDegrees(Math.atan(tangent_fraction));
		}

		return angleInDeg;
	}

	/**
	 * rotates the sample into the global NWU frame and provides some additional values for the regression filter
	 */
	private final double[] createGlobalizedAndProcessedSample(final double[] values)
	{
		// The processed sample has 22 columns. Only the first 14 (22 - 8) are copied, and the last
		// 8 hold derived values.
		final double[] newVal = new double[CALIBRATION_MASK.length];

		// copy first available values, leave space for additional values that should be calculated:
		System.arraycopy(values, 0, newVal, 0, Math.min(values.length, newVal.length - ADDITIONAL_VALUES_IN_SAMPLE));

		// The local vectors are captured before the columns are overwritten with their global
		// versions. Column 14 below still needs the local z acceleration.
		final double[] accelerationVector = { newVal[1], newVal[2], newVal[3] };
		final double[] angularVelocityVector = { newVal[4], newVal[5], newVal[6] };
		final double[] magnetometerVector = { newVal[7], newVal[8], newVal[9] };

		final double qw = newVal[10];
		final double qx = newVal[11];
		final double qy = newVal[12];
		final double qz = newVal[13];

		// calculate rotation matrix R of the sample-orientation in NWU frame
		final double[][] R = getNWURotationMatrixOfSample(newVal);

		// acc from sample to global NWU coord system:
		final double[] linearNWUAccelerationVector = Quaternion.globalCoord(accelerationVector, R);

		newVal[1] = linearNWUAccelerationVector[0];
		newVal[2] = linearNWUAccelerationVector[1];
		newVal[3] = linearNWUAccelerationVector[2];

		// convert rotation vector to a rotation vector in NWU-global frame
		final double[] globalAngularVelocity = Quaternion.globalCoord(angularVelocityVector, R);
		newVal[4] = globalAngularVelocity[0];
		newVal[5] = globalAngularVelocity[1];
		newVal[6] = globalAngularVelocity[2];

		// convert magneto vector to vector in NWU-global frame
		final double[] globalMagnetometerVector = Quaternion.globalCoord(magnetometerVector, R);
		newVal[7] = globalMagnetometerVector[0];
		newVal[8] = globalMagnetometerVector[1];
		newVal[9] = globalMagnetometerVector[2];

		if (computeAdditional)
		{
			// localAccZ
			newVal[14] = accelerationVector[2];

			// yawGyro: yaw angle of the sample quaternion
			final double roll = Math.atan2(2 * (qz * qw + qy * qx), (qw * qw + qx * qx) * 2 - 1);
			newVal[15] = roll;
		}
		return newVal;
	}

	/**
	 * @param values
	 *            contains the quaternions of the sample orientation
	 * @return rotation matrix for the orientation of a sample in NWU frame
	 */
	protected double[][] getNWURotationMatrixOfSample(final double[] values)
	{
		return Quaternion.quatMatrix(values[10], values[11], values[12], values[13]);
	}

	/**
	 * @return rotation matrix using the averaged quaternions from calibration, in NWU frame.
	 */
	protected double[][] getNWURotationMatrixOfCalibration()
	{
		// Needs rawStartwerte. This throws before a successful calibration, while the field is
		// null.
		return Quaternion.quatMatrix(rawStartwerte[10], rawStartwerte[11], rawStartwerte[12], rawStartwerte[13]);
	}

	protected double[] getRawGyroscopeCalibrationMeanNWU_rad_s()
	{
		return new double[] { rawStartwerte[4], rawStartwerte[5], rawStartwerte[6] };
	}

	/**
	 * converts the raw gyroscope calibration mean from NWU to NED frame.
	 */
	public synchronized double[] getRawGyroscopeCalibrationMeanNED_rad_s()
	{
		final double[] nwuAngularVelocity = getRawGyroscopeCalibrationMeanNWU_rad_s();
		return AlignmentNED.getNEDfromNWU(nwuAngularVelocity);
	}

	@Override
	public synchronized double[] getRawGyroscopeCalibrationStdDevNWU_rad_s()
	{
		return new double[] { rawStartwerteStdDev[4], rawStartwerteStdDev[5], rawStartwerteStdDev[6] };
	}

	@Override
	public synchronized double[] getRawGyroscopeCalibrationStdDevNED_rad_s()
	{
		final double[] nwuAngularVelocity = getRawGyroscopeCalibrationStdDevNWU_rad_s();
		return AlignmentNED.getNEDfromNWU(nwuAngularVelocity);
	}

	@Override
	public synchronized double[] getRawMagnetometerCalibrationMeanNWU_gauss()
	{
		return new double[] { rawStartwerte[7], rawStartwerte[8], rawStartwerte[9] };
	}

	@Override
	public double[] getRawMagnetometerCalibrationMeanNED_gauss()
	{
		final double[] nwuMagnetometer = getRawMagnetometerCalibrationMeanNWU_gauss();
		return AlignmentNED.getNEDfromNWU(nwuMagnetometer);
	}

	@Override
	public synchronized double[] getRawMagnetometerCalibrationStdDevNWU_gauss()
	{
		return new double[] { rawStartwerteStdDev[7], rawStartwerteStdDev[8], rawStartwerteStdDev[9] };
	}

	@Override
	public synchronized double[] getRawMagnetometerCalibrationStdDevNED_gauss()
	{
		final double[] nwuVector = getRawMagnetometerCalibrationStdDevNWU_gauss();
		return AlignmentNED.getNEDfromNWU(nwuVector);
	}

	/**
	 * returns the N-W-U angular velocity vector based on the assumption that the angular velocity measured in static
	 * calibration position is the <b>bias</b> of the gyroscopes. This returns the raw (original) bias (!) of the
	 * angular velocity [rad / s].
	 *
	 * @return NWU vector for angular vel. in [rad / s]
	 */
	@Override
	public synchronized double[] getRawGyroscopeCalibrationBiasNWU_rad_s()
	{
		return getRawGyroscopeCalibrationMeanNWU_rad_s();
	}

	/**
	 * Returns the N-E-D angular velocity vector based on the assumption that the angular velocity measured in static
	 * calibration position is the <b>bias</b> of the gyroscopes. This returns the raw (original) bias (!) of the
	 * angular velocity [rad / s].
	 */
	@Override
	public double[] getRawGyroscopeCalibrationBiasNED_rad_s()
	{
		final double[] nwuAngularVelocityBias = getRawGyroscopeCalibrationBiasNWU_rad_s();
		return AlignmentNED.getNEDfromNWU(nwuAngularVelocityBias);
	}

	/**
	 * returns the accelerometer calibration in meter per second^2 including the gravitational acceleration as measured
	 * by the sensor.
	 *
	 * @return NWU vector for acceleration in [ m / s^2 ] based on the static calibration position
	 */
	public synchronized double[] getRawAccelerometerCalibrationMeanNWU_m_s2()
	{
		return new double[] { rawStartwerte[1], rawStartwerte[2], rawStartwerte[3] };
	}

	/**
	 * returns the accelerometer calibration corrected by the gravity acting in the given orientation.
	 *
	 * @param rotationMatFromStartOrientation_to_newEstimate
	 *            rotation matrix describing the orientation used to correct the gravity
	 * @return the corrected raw NWU-acceleration vector
	 */
	public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2(
			final Matrix rotationMatFromStartOrientation_to_newEstimate)
	{
		// Adds the NED gravity (0, 0, 9.81), rotated by the transposed matrix, to the measured
		// mean in NED. The result is converted back to NWU.
		final double[][] nwuAcceleration = { getRawAccelerometerCalibrationMeanNWU_m_s2() };
		final double[][] nedAcceleration = { AlignmentNED.getNEDfromNWU(nwuAcceleration[0]) };
		final Matrix nedAccelerationMat = new Matrix(nedAcceleration).transpose();
		final double[][] nedGravity = new double[][] { { 0 }, { 0 }, { GRAVITATIONAL_ACCELERATION } };
		final Matrix nedGravityMat = new Matrix(nedGravity);

		final Matrix correctedNedAcceleration = nedAccelerationMat.plus(rotationMatFromStartOrientation_to_newEstimate
				.transpose().times(nedGravityMat));

		return AlignmentNED.getNWUfromNEDColVec(correctedNedAcceleration).getColumnPackedCopy();
	}

	/**
	 * returns the bias for the linear acceleration (without gravity) measured by the sensor, corrected with the
	 * roll/pitch/yaw of the coarse alignment.
	 *
	 * @return the corrected acceleration vector [ m / s^2 ], or null if no coarse alignment was calculated yet
	 */
	@Override
	public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2()
	{
		// Returns null until calculateStaticCalibrationRollPitchYawNED has run.
		if (calibrationRollPitchYawNEDFromCoarseAlignment_rad != null)
		{
			final double[][] roll_pitch_yaw_rad = new double[][] { calibrationRollPitchYawNEDFromCoarseAlignment_rad };
			final Matrix roll_pitch_MatFromRawCalib = new Matrix(roll_pitch_yaw_rad).transpose();

			final Matrix rotFromStartOrientationToNewEsimate = AlignmentNED
					.getRotationMatrixFromRollPitchYawColVec(roll_pitch_MatFromRawCalib);
			final double[] correctedAcceleration = getRawAccelerometerCalibrationBiasNWU_m_s2(rotFromStartOrientationToNewEsimate);
			return correctedAcceleration;
		}
		else
			return null;
	}

	/**
	 * returns the bias for the linear acceleration (without gravity) measured by the sensor in NED frame.
	 *
	 * @return NED vector for acceleration [ m / s^2 ], or null if no coarse alignment was calculated yet
	 */
	@Override
	public synchronized double[] getRawAccelerometerCalibrationBiasNED_m_s2()
	{
		final double[] nwuBias = getRawAccelerometerCalibrationBiasNWU_m_s2();
		if (nwuBias != null)
			return AlignmentNED.getNEDfromNWU(nwuBias);
		else
			return null;
	}

	@Override
	public synchronized double[] getRawAccelerometerCalibrationStdDevNWU_m_s2()
	{
		return new double[] { rawStartwerteStdDev[1], rawStartwerteStdDev[2], rawStartwerteStdDev[3] };
	}

	@Override
	public synchronized double[] getRawAccelerometerCalibrationStdDevNED_m_s2()
	{
		final double[] nwuVector = getRawAccelerometerCalibrationStdDevNWU_m_s2();
		return AlignmentNED.getNEDfromNWU(nwuVector);
	}

	/**
	 * @return roll, pitch and yaw in NED frame estimated from the static calibration values
	 */
	public synchronized double[] calculateStaticCalibrationRollPitchYawNED()
	{
		// The static orientation is derived from the raw acceleration, gyro and magnetometer means
		// converted to NED, in that order of the nine values.
		double[] accAtCalibration_mean_m_s2 = AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationMeanNWU_m_s2());
		double[] angularVelocityAtCalibration_mean_rad_s = AlignmentNED
				.getNEDfromNWU(getRawGyroscopeCalibrationMeanNWU_rad_s());
		double[] magnetometerAtCalibration_mean_gauss = AlignmentNED
				.getNEDfromNWU(getRawMagnetometerCalibrationMeanNWU_gauss());

		double[] nedAccelerations = new double[] { accAtCalibration_mean_m_s2[0], accAtCalibration_mean_m_s2[1],
				accAtCalibration_mean_m_s2[2], angularVelocityAtCalibration_mean_rad_s[0],
				angularVelocityAtCalibration_mean_rad_s[1], angularVelocityAtCalibration_mean_rad_s[2],
				magnetometerAtCalibration_mean_gauss[0], magnetometerAtCalibration_mean_gauss[1],
				magnetometerAtCalibration_mean_gauss[2] };

		calibrationRollPitchYawNEDFromCoarseAlignment_rad = AlignmentNED.getRollPitchYawFromStaticData(nedAccelerations);

		return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
	}

	/**
	 * @return the roll / pitch / yaw orientation estimated from the static calibration, or null if not calculated yet
	 */
	@Override
	public synchronized double[] getCalibrationRollPitchYawNED()
	{
		return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
	}

	@Override
	public synchronized void registerObserver(CalibrationObserver calibrationObserver)
	{
		if (calibrationObserver != null)
		{
			// Ignores null and duplicates, so each observer is notified once per change.
			if (!observers.contains(calibrationObserver))
				observers.add(calibrationObserver);
		}
	}

	/**
	 * informs all registered observers that the calibration has changed
	 */
	protected synchronized void informObserversCalibrationChanged()
	{
		for (CalibrationObserver observer : observers)
		{
			// Observers are called while this instance's lock is held.
			observer.calibrationChanged(this);
		}
	}
}
