/*
 * Estimates sensor offsets from periods in which the device lies still and removes them from later
 * samples. Callers feed batches through calculateBiasValues. Until a first calibration succeeds,
 * setupInitialValue scans forward for a long enough still run; afterwards reCalculateBiasValues
 * buffers samples and scans backward for a recent, finished still run. Stillness is judged per
 * sample by bands on the acceleration and angular-rate magnitudes, which can be learned
 * dynamically, and per run by a linear-trend slope test. The accepted run is averaged, with
 * optional outlier rejection, into startwerte (globalized samples) and rawStartwerte (unrotated
 * samples). calib_int rotates samples with the subclass's rotation matrices and subtracts
 * startwerte, getters expose raw means, deviations, biases and coarse roll/pitch/yaw, and
 * registered observers are told of each recalibration.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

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
 * Provides calibration for sensor-data.
 */
public abstract class CalibrationBase extends AlgorithmFeatureBase implements ObservableCalibration {

    /**
     * Number of samples cut from each still run: the oldest five in recalibration, and up to five
     * at the run's end in initial calibration. It must stay below MIN_CALIB_SAMPLES, which the
     * constructor enforces.
     */
    public static final int CALIB_SAMPLES_TO_DISCARD = 5;
    /**
     * Directory into which calcMean writes its debug CSV files, named "<label>_startwerte.txt".
     */
    private static final String PATH = "output/calibration/";

    @SuppressWarnings("unused")
    private static final String SEPARATOR = "\t";
    private static final boolean DEBUG = false;
    /**
     * Fraction of a run allowed to fall outside the standard-deviation band. With 1, the term
     * nrOfSamplesEntered * (1 - 1) is zero, so the acceptance checks reduce to the
     * MIN_CLEAN_CALIB_SAMPLES minimum.
     */
    private static final double MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1;
    private static final Logger log = Logger.getLogger(CalibrationBase.class);
    /**
     * Column names used as the debug header; outputStartwerte names only as many columns as this
     * array holds, 22.
     */
    private static final String[] CALIBRATION_HEADER = {"time", "accX", "accY", "accZ", "gyroX", "gyroY", "gyroZ", "magnX", "magnY", "magnZ", "quatW", "quatX",
            "quatY", "quatZ", "localAccZ", "yawGyro", "yawMagn", "GPSValid", "GPSxLat", "GPSyLat", "Pressure", "PressureValid"};
    protected static double[] START_THRESHOLD_VALUES;
    public static int ADDITIONAL_VALUES_IN_SAMPLE = 0;
    /**
     * Lower end of the band for |acceleration magnitude − 9.81|. It is static, so every instance
     * reads and writes the same value, and updateDynamicAccGyroThresholds replaces it.
     */
    private static double ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0; //abs-range for Acc no motion +9.81
    /**
     * Lower end of the gyro magnitude band, static and shared like the acceleration one. Its
     * default of 0 lets any magnitude up to the upper bound count as still.
     */
    private static double GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0; //lower threshold for gyro-vector-magnitude
    /**
     * Minimum number of samples that must remain after standard-deviation filtering for a
     * calibration to be accepted.
     */
    protected static int MIN_CLEAN_CALIB_SAMPLES = 100 * 1;
    /**
     * Length a still run must reach before it is averaged; shorter runs interrupted by movement
     * are thrown away and gathering restarts.
     */
    protected static int MIN_CALIB_SAMPLES = 100 * 2;
    /**
     * Cap on the run length collected: initial gathering stops at MAX_CALIB_SAMPLES - 1 globalized
     * samples, recalibration stops at this count.
     */
    protected static int MAX_CALIB_SAMPLES = 400;
    /**
     * Per-field mean of the unrotated still samples; null before a calibration and after
     * resetCalibration.
     */
    protected double[] rawStartwerte;
    private double[] rawStartwerteStdDev;
    /**
     * Per-field mean of the globalized still samples, which calib_int subtracts on masked fields.
     */
    private double[] startwerte;
    private double[] startwerteStdDev;
    /**
     * Largest per-axis trend slope, in degrees, that isNotMovingBasedOnTrend accepts. After
     * calibration it may be lowered to the calibration's own largest slope, capped at 1.
     */
    private double allowedTrendInclination_deg = 1.5;
    /**
     * Per-axis slopes of the last run that passed the trend test before calibration succeeded.
     */
    private double[] usedCalibrationTrendInclinations = null;
    /**
     * Largest absolute slope of that run. It starts at 1.5, so the bound is not lowered until a
     * run has been recorded.
     */
    private double maxCalibrationTrendInclination = 1.5;
    /**
     * Minimum number of gathered still samples before trend tests or dynamic thresholds are used.
     * It is computed per instance from the static value: 200 / 5 = 40 with the defaults.
     */
    private final int NO_MOTION_TEST_SAMPLES_COUNT = (MIN_CALIB_SAMPLES / 5);
    /**
     * Whether the current band came from a dynamic estimate that still holds; while false,
     * updateDynamicAccGyroThresholds recomputes it.
     */
    private boolean dynamicAccThresholdValid = false;
    private boolean dynamicGyroThresholdValid = false;
    /**
     * Number of times a dynamic band was computed; each count widens the next band by a fifth of
     * the standard-deviation magnitude.
     */
    private int foundDynamicAccThresholdCounter = 0;
    private int foundDynamicGyroThresholdCounter = 0;
    /**
     * Per-field mean and standard deviation of the samples last used to derive dynamic thresholds.
     */
    private double[] dynamicThresholdSamplesMean = null;
    private double[] dynamicThresholdSamplesStdDev = null;
    /**
     * Set once a calibration is accepted. It gates the getters and chooses between initial
     * calibration and recalibration.
     */
    private boolean initSuccessful = false;
    /**
     * Samples buffered between recalibration attempts. It is cleared after each attempt and
     * refilled only with the still run that reaches the newest sample.
     */
    private final List<double[]> current_calibration_data_in = new ArrayList<>();
    /**
     * Notified in registration order after each accepted recalibration.
     */
    private final List<CalibrationObserver> observers = new ArrayList<>();
    /**
     * a flag indicating whether the additional fields should be calculated/added.
     */
    public boolean computeAdditional = true;
    /**
     * Roll, pitch and yaw from coarse alignment of the raw means. It stays null until
     * calculateStaticCalibrationRollPitchYawNED runs, and until then the gravity-removed
     * accelerometer bias is null as well.
     */
    private double[] calibrationRollPitchYawNEDFromCoarseAlignment_rad = null;
    /**
     * Scratch vectors holding the local acceleration, angular rate and magnetic field of the
     * sample being globalized; every call to createGlobalizedAndProcessedSample overwrites them.
     */
    final double[] dxyz_local = new double[3];
    final double[] dxyz_gyro = new double[3];
    final double[] dxyz_magfl = new double[3];

    /**
     * When false, the still-run search is skipped and fixed offsets are installed instead.
     */
    private final boolean DO_CALIBRATION;
    /**
     * A value not above zero keeps every sample when averaging. Otherwise, samples with any masked
     * field outside mean ± this multiple of the standard deviation are dropped.
     */
    private final double MAX_ALLOWED_CALIBRATION_STD_DEV;
    private final boolean DISCARD_MOVEMENT_BASED_ON_ACCELERATION;
    private final boolean DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY;
    private double ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD; //abs-range for Acc no motion +9.81
    private double GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD; //upper threshold for gyro-vector-magnitude
    private boolean USE_DYNAMIC_THRESHOLD_DETERMINATION; //enables dynamically determine dynamic thresholds at the beginning of the test

    /**
     * Marks which fields of a globalized sample are averaged and offset; its length also fixes the
     * size of every globalized sample.
     */
    protected boolean[] CALIBRATION_MASK;
    /**
     * Marks which fields of an unrotated sample enter the raw means and the trend tests.
     */
    protected boolean[] RAW_CALIBRATION_MASK;

    /**
     * Reads the calibration settings and turns the per-axis no-motion limits into limits on vector
     * magnitude.
     */
    public CalibrationBase(AlgorithmVariables algorithmVariables, boolean computeAdditional, Prefs prefs) {
        super(algorithmVariables);

        DO_CALIBRATION = prefs.getBoolean("do_custom_calibration", true);
        // The default of -1 means no standard-deviation filtering, because computeInitValue
        // filters only for values above zero.
        MAX_ALLOWED_CALIBRATION_STD_DEV = prefs.getDouble("calibration_max_stdDev_multiplier", -1);
        DISCARD_MOVEMENT_BASED_ON_ACCELERATION = prefs.getBoolean("calibration_discards_movement_samples_based_on_acceleration", true);
        DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY = prefs.getBoolean("calibration_discards_movement_samples_based_on_angularVelocity", false);

        /****thresholds automatically converted to vector magnitude, no offset is considered*****/
        final double acc_noMovment_threshold = prefs.getDouble("no_movement_acceleration_threshold_m_s2", 0.25); // abs-range for Acc no motion 9.81
        final double gyro_noMovment_threshold = prefs.getDouble("no_movement_angularVelocity_threshold_rad_s", 2d / 100d); // upper threshold for gyro-vector-magnitude

        // magnitude/length of 3d-vector
        ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt((Math.pow(acc_noMovment_threshold, 2) * 3));
        GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt((Math.pow(gyro_noMovment_threshold, 2) * 3));
        /***************/

        USE_DYNAMIC_THRESHOLD_DETERMINATION = prefs.getBoolean("calibration_determines_thresholds_dynamically", false);

        // One-element placeholders. createGlobalizedAndProcessedSample sizes its output by
        // CALIBRATION_MASK.length and writes the acceleration, gyro and quaternion fields, so
        // full-length masks have to be assigned before samples are processed.
        CALIBRATION_MASK = new boolean[]{false};
        RAW_CALIBRATION_MASK = new boolean[]{false};
        // Discarding must leave part of a minimum-length run; with the defaults, 5 < 200 holds.
        if (CALIB_SAMPLES_TO_DISCARD >= MIN_CALIB_SAMPLES)
            throw new RuntimeException("CALIB_SAMPLES_TO_DISCARD must be smaller than MIN_CALIB_SAMPLES");
        this.computeAdditional = computeAdditional;
    }

    /**
     * set startwerte (calibration)
     *
     * @param values new values for the CALIBRATION_MASK
     */
    public synchronized void setStartwerte(double[][] values) {
        // values[0] is the mean row, and a missing second row gives zero deviations of the same
        // length. The third row from computeInitValue, the sample count, is ignored here.
        startwerte = values[0];
        startwerteStdDev = (values.length > 1) ? values[1] : new double[startwerte.length];
    }

    /**
     * set rawStartwerte (calibration)
     *
     * @param values new values for the RAW_CALIBRATION_MASK
     */
    protected synchronized void setRawStartwerte(double[][] values) {
        // Same layout as setStartwerte: a mean row and an optional deviation row.
        rawStartwerte = values[0];
        rawStartwerteStdDev = (values.length > 1) ? values[1] : new double[rawStartwerte.length];
    }

    /**
     * get startwerte values.
     *
     * @return startwerte as double[], or null if calibration is not yet finished
     */
    public double[] getStartwerte() {
        // Returns null until a calibration has been accepted, even if values were already set
        // through setStartwerte.
        return initSuccessful ? startwerte : null;
    }

    /**
     * get rawStartwerte values.
     *
     * @return rawStartwerte as double[], or null if calibration is not yet finished
     */
    public double[] getRawStartwerte() {
        return initSuccessful ? rawStartwerte : null;
    }

    /**
     * Formatted output of a (startwerte) calibration sample to the logger.
     */
    private void outputStartwerte(String title, double[] mean, double[] stdDev, double[] validSamplesCount) {
        // Builds three tab-separated lines: column names from CALIBRATION_HEADER (only the first
        // 22 fields get a name), means, and deviations when given. The count comes from
        // validSamplesCount[0], or 0 when that array is null.
        String head = "\n" + title + "\t\t", meanS = " mean: \t", deviationS = " stdDev: \t";
        for (int i = 0; i < mean.length; i++) {
            if (i < CALIBRATION_HEADER.length) head += CALIBRATION_HEADER[i] + "\t";
            if (i < mean.length) meanS += TextFileOutput.getFormattedValueString(mean[i]) + "\t";
            if (stdDev != null && i < stdDev.length)
                deviationS += TextFileOutput.getFormattedValueString(stdDev[i]) + "\t";
        }
        String output = head + meanS + deviationS;
        output += "\n(gathered from " + (validSamplesCount != null ? validSamplesCount[0] : 0) + " calibration samples)\t";
        log.debug(output);
    }

    /**
     * Rotates the given samples into global coordinates and subtracts the calibrated offsets (startwerte).
     * The samples are removed from the passed list.
     *
     * @param valueHeaps list of sensor samples
     * @return compensatedReturnValues an ArrayList of the compensated sensor-values
     */
    public ArrayList<double[]> calib_int(List<double[]> valueHeaps) {
        // A null matrix makes each sample rotate with the matrix derived from its own quaternion.
        return calib_int(valueHeaps, null);
    }

    /**
     * Rotates the given samples into global coordinates and subtracts the calibrated offsets (startwerte).
     * The samples are removed from the passed list.
     *
     * @param valueHeaps     list of sensor samples
     * @param rotationMatrix the rotation-matrix to rotate with, or null to use the rotation of each sample
     * @return compensatedReturnValues an ArrayList of the compensated sensor-values
     */
    public ArrayList<double[]> calib_int(List<double[]> valueHeaps, double[][] rotationMatrix) {
        // Without offsets nothing is consumed: an empty list is returned and valueHeaps keeps all
        // its samples.
        if (startwerte == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");
            return new ArrayList<>();
        }

        double[] localizedSample;
        ArrayList<double[]> compensatedReturnValues = new ArrayList<>();
        // Samples are removed from the front, so the caller's list is empty afterwards and the
        // output keeps the input order.
        while (valueHeaps.size() > 0) {
            if (rotationMatrix != null) {
                localizedSample = createGlobalizedAndProcessedSample(valueHeaps.remove(0), rotationMatrix);
            } else {
                localizedSample = createGlobalizedAndProcessedSample(valueHeaps.remove(0));
            }

            // apply calibrated offset to samples
            for (int i = 0; i < startwerte.length; i++) {
                if (CALIBRATION_MASK[i]) {
                    localizedSample[i] = localizedSample[i] - startwerte[i];
                }
            }
            compensatedReturnValues.add(localizedSample);
        }
        return compensatedReturnValues;
    }

    /**
     * Calculate bias values based on sensor measurements if there is no movement while device is resting.
     *
     * @param valuesHeap list of sensor samples
     * @return whether a calibration is available
     */
    public boolean calculateBiasValues(List<double[]> valuesHeap) {
        // initial calibration first, recalibration afterwards
        if (initSuccessful) {
            // Once calibrated, new samples are only buffered for recalibration, and a rejected
            // recalibration attempt leaves the result true.
            reCalculateBiasValues(valuesHeap);
        } else {
            // Until then, each call retries the initial search on the caller's list, which
            // setupInitialValue trims.
            setupInitialValue(valuesHeap);
        }
        return initSuccessful;
    }

    /**
     * Re-calculates Bias-Values for all sensors after initial calibration-phase is done,
     * using the most recent no-movement samples.
     * The first CALIB_SAMPLES_TO_DISCARD of these samples won't be included.
     *
     * @param valuesHeap list of sensor samples
     */
    private void reCalculateBiasValues(List<double[]> valuesHeap) {
        // Samples build up across calls until at least MIN_CALIB_SAMPLES (200) are buffered; below
        // that the method returns and keeps the buffer.
        if (valuesHeap.size() > 0) {
            current_calibration_data_in.addAll(valuesHeap);
        }

        if (current_calibration_data_in.size() < MIN_CALIB_SAMPLES) { //do not do anything if number of init-samples has not been reached yet
            return;
        } else {
            boolean samplesNotConsistent = false;
            double[] globalizedSample;
            // Only the first buffered sample's length is checked, and a mismatch is logged after
            // the attempt.
            if (!current_calibration_data_in.isEmpty() && current_calibration_data_in.get(0).length != CALIBRATION_MASK.length) {
                samplesNotConsistent = true;
            }

            /***at the end of the loop this field will be populated with some calibration samples that can be recycled*/
            ArrayList<double[]> initSeedCalibrationSamples = null;
            if (DO_CALIBRATION) {
                /****** after we have initSuccessful, we should start recalibrating with recent noMovement-data*/
                int previousNoMoveStart, samplePos;
                final ArrayList<double[]> rotatedLocalizedCalibrationSamples = new ArrayList<>();
                final ArrayList<double[]> unmodifiedCalibrationVectors = new ArrayList<>();

                // Scans from the newest sample backwards, so the run found is the most recent one.
                // Samples are inserted at index 0 to keep them in time order.
                samplePos = current_calibration_data_in.size() - 1;
                previousNoMoveStart = samplePos;

                while (samplePos >= 0 && rotatedLocalizedCalibrationSamples.size() < MAX_CALIB_SAMPLES) {
                    double[] sampleOne = current_calibration_data_in.get(samplePos);

                    // skip missing samples
                    if (sampleOne == null) {
                        samplePos--;
                        continue;
                    }

                    // Globalized before the test: the test reads the raw sample, while the
                    // globalized copy is what feeds startwerte.
                    globalizedSample = createGlobalizedAndProcessedSample(sampleOne);
                    // With updateDynamics false, recalibration uses the current bands and leaves
                    // the dynamic-threshold state alone.
                    if (isNotMovingBasedOnThreshold(sampleOne, unmodifiedCalibrationVectors, false)) {
                        rotatedLocalizedCalibrationSamples.add(0, globalizedSample);
                        unmodifiedCalibrationVectors.add(0, sampleOne);
                    } else { // user moved
                        // not enough init samples gathered => restart init sample gathering
                        if (rotatedLocalizedCalibrationSamples.size() < MIN_CALIB_SAMPLES) {
                            // A run cut short that started at the newest sample is still in
                            // progress. A copy is kept as a seed so the run can continue with the
                            // next batch instead of being lost when the buffer is cleared.
                            if (initSeedCalibrationSamples == null && unmodifiedCalibrationVectors.size() > 0 && previousNoMoveStart == current_calibration_data_in.size() - 1) {
                                initSeedCalibrationSamples = new ArrayList<>(unmodifiedCalibrationVectors);
                            }
                            // The next candidate run starts below the moving sample. Moving
                            // previousNoMoveStart off the newest index marks that the run now
                            // being gathered is closed by movement on its newer side.
                            previousNoMoveStart = samplePos - 1;
                            rotatedLocalizedCalibrationSamples.clear();
                            unmodifiedCalibrationVectors.clear();
                        } else {
                            // A run of at least MIN_CALIB_SAMPLES that ends in older movement is
                            // complete, so scanning stops.
                            break;
                        }
                    }
                    samplePos--;
                }

                // previousNoMoveStart still at the newest index means the scan never restarted, so
                // the gathered run reaches the newest end of the buffer. That run is treated as
                // unfinished and only kept for the next call. For example, 250 buffered still
                // samples with no movement are all kept as a seed and none are used yet.
                if (previousNoMoveStart == current_calibration_data_in.size() - 1) {
                    initSeedCalibrationSamples = new ArrayList<>(unmodifiedCalibrationVectors);
                    // no need to check for enough noMovmentSamples
                } else if (rotatedLocalizedCalibrationSamples.size() >= MIN_CALIB_SAMPLES) {
                    // Drops the oldest CALIB_SAMPLES_TO_DISCARD samples of the run, the ones right
                    // after the movement, from both lists in step.
                    for (int i = 0; i < CALIB_SAMPLES_TO_DISCARD; i++) {
                        rotatedLocalizedCalibrationSamples.remove(0);
                        unmodifiedCalibrationVectors.remove(0);
                    }
                    // The trend test uses the unrotated samples and the raw mask, and it may also
                    // tighten allowedTrendInclination_deg.
                    if (rotatedLocalizedCalibrationSamples.size() > 0 && isNotMovingBasedOnTrend(unmodifiedCalibrationVectors, RAW_CALIBRATION_MASK)) {

                        double[][] meanAndStdDev;
                        int nrOfSamplesEntered = rotatedLocalizedCalibrationSamples.size();
                        // Returns {means, deviations, {clean count}}; the clean count is checked
                        // below.
                        meanAndStdDev = computeInitValue(rotatedLocalizedCalibrationSamples, rotatedLocalizedCalibrationSamples.size(), CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");

                        // Example with the defaults: a 300-sample run, 295 after discarding, needs
                        // at least 100 samples left after filtering, and the ratio term is 295 · 0
                        // = 0.
                        if (meanAndStdDev[2][0] >= MIN_CLEAN_CALIB_SAMPLES && (meanAndStdDev[2][0] >= nrOfSamplesEntered * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL))) {
                            // Offsets, raw offsets and alignment angles are replaced together
                            // under the instance lock that the synchronized setters and getters
                            // also take.
                            synchronized (this) {
                                log.info("recalibrating with " + nrOfSamplesEntered + " global samples");
                                log.debug("recalibrated with " + (int) meanAndStdDev[2][0] + " clean global samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
                                log.debug("set recalibrated values, first sample used " + rotatedLocalizedCalibrationSamples.get(0)[v.TIME] + " - last sample used " + rotatedLocalizedCalibrationSamples.get(rotatedLocalizedCalibrationSamples.size() - 1)[v.TIME]);
                                initSuccessful = true;
                                log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + " Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);

                                setStartwerte(meanAndStdDev);
                                // The raw offsets come from the same run, but unrotated and
                                // filtered separately under RAW_CALIBRATION_MASK.
                                meanAndStdDev = computeInitValue(unmodifiedCalibrationVectors, unmodifiedCalibrationVectors.size(), RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
                                setRawStartwerte(meanAndStdDev);
                                // Recomputes the coarse roll/pitch/yaw from the new raw means,
                                // which is what makes the gravity-removed accelerometer bias
                                // available.
                                calculateStaticCalibrationRollPitchYawNED();
                                informObserversCalibrationChanged();
                            }
                        } else if (!initSuccessful) {
                            resetCalibration(false);
                        }
                    }
                }
            } else {
                // With custom calibration disabled, the first full buffer installs fixed offsets:
                // zero everywhere except 9.81 at ACC_Z for globalized samples, and zeros for raw
                // ones.
                if (!initSuccessful) {
                    initSuccessful = true;
                    double[] mean = new double[CALIBRATION_MASK.length];
                    mean[v.ACC_Z] = 9.81;
                    double[] stdDev = new double[CALIBRATION_MASK.length];

                    double[] rawMean = new double[RAW_CALIBRATION_MASK.length];
                    double[] rawStdDev = new double[RAW_CALIBRATION_MASK.length];

                    synchronized (this) {
                        setStartwerte(new double[][]{mean, stdDev});
                        setRawStartwerte(new double[][]{rawMean, rawStdDev});
                    }
                }
            }

            // The buffer is emptied after every attempt, and only the seed run survives, so older
            // samples are not examined twice.
            current_calibration_data_in.clear();
            if (initSeedCalibrationSamples != null) {
                current_calibration_data_in.addAll(initSeedCalibrationSamples);
            }

            // Logged only when a calibration exists.
            if (samplesNotConsistent && current_calibration_data_in.size() > 0 && initSuccessful) {
                String logmsg = ("number of fields in sample (" + current_calibration_data_in.get(0).length + ")");
                logmsg += ("does not match length of calibration mask (" + CALIBRATION_MASK.length + ")");
                log.debug(logmsg);
            }
        }
    }

    /**
     * set up initial sensor values in startwerte[], calculates mean value from the first MIN_CALIB_SAMPLES to MAX_CALIB_SAMPLES values of sensors,
     * which are considered to be not moving (using thresholds)
     *
     * @param valuesHeap list of sensor samples
     * @return whether the initial calibration succeeded
     */
    public boolean setupInitialValue(List<double[]> valuesHeap) {
        // Only the first sample's length is compared with CALIBRATION_MASK, and a mismatch only
        // produces a warning at the end.
        boolean samplesNotConsistent = false;
        if (!valuesHeap.isEmpty() && valuesHeap.get(0).length != CALIBRATION_MASK.length) {
            samplesNotConsistent = true;
        }

        // Cleared up front, so any attempt that does not succeed leaves getStartwerte and
        // getRawStartwerte returning null.
        initSuccessful = false;

        if (DO_CALIBRATION) {
            // previousNoMoveStart is the index where the current still run began;
            // previousNoMoveEnd is the index of its latest still sample.
            int previousNoMoveStart = 0;
            int previousNoMoveEnd = 0;
            int samplePos;
            final ArrayList<double[]> rotatedLocalizedCalibrationSamples = new ArrayList<>();
            final ArrayList<double[]> unmodifiedCalibrationVectors = new ArrayList<>();
            samplePos = 0;

            //search for no-motion-data
            while (samplePos < valuesHeap.size() && (rotatedLocalizedCalibrationSamples.size() < MAX_CALIB_SAMPLES - 1)) {
                double[] sampleOne = null;
                boolean noMovement = true;

                //start calibration, if no dynamic thresholds found
                if (USE_DYNAMIC_THRESHOLD_DETERMINATION && (!dynamicAccThresholdValid || !dynamicGyroThresholdValid)) {
                    noMovement = updateDynamicAccGyroThresholds(unmodifiedCalibrationVectors, RAW_CALIBRATION_MASK);
                }

                //check thresholds
                if (noMovement) {
                    sampleOne = valuesHeap.get(samplePos);
                    // With updateDynamics true, a sample outside the bands may mark a dynamic band
                    // invalid again, so that band is re-estimated on the next iteration.
                    noMovement &= isNotMovingBasedOnThreshold(sampleOne, unmodifiedCalibrationVectors, true);
                }

                if (noMovement) { //user isn't moving in this sample
                    // Globalized copies are collected only without USE_STRAPDOWN_GLOBALIZATION;
                    // with it set, only the raw offsets are computed below.
                    if (!v.USE_STRAPDOWN_GLOBALIZATION) rotatedLocalizedCalibrationSamples.add(createGlobalizedAndProcessedSample(sampleOne));
                    unmodifiedCalibrationVectors.add(sampleOne);
                    previousNoMoveEnd = samplePos;
                    samplePos++;

                } else { // user moving equals not calibrating
                    // A run shorter than MIN_CALIB_SAMPLES is dropped and gathering restarts after
                    // the moving sample; a longer run ends the scan.
                    if (unmodifiedCalibrationVectors.size() < MIN_CALIB_SAMPLES){
                        previousNoMoveStart = samplePos + 1;
                        if (!v.USE_STRAPDOWN_GLOBALIZATION) rotatedLocalizedCalibrationSamples.clear();
                        unmodifiedCalibrationVectors.clear();
                        //show thresholds
                        log.debug("Restart calibration (Acc " + foundDynamicAccThresholdCounter + "x | Gyro " + foundDynamicGyroThresholdCounter + "x)\n" +
                                "calibration with accThreshold: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\n" +
                                "gyroThreshold: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
                        samplePos++;
                    } else {
                        break;
                    }
                }
            }

            //enough no-motion samples found, compute the mean values
            if (unmodifiedCalibrationVectors.size() >= MIN_CALIB_SAMPLES && (unmodifiedCalibrationVectors.size() >= MAX_CALIB_SAMPLES || previousNoMoveEnd != valuesHeap.size() - 1)) {
                //discard the last CALIB_SAMPLES_TO_DISCARD samples, if they are already the begin of motion
                int tempLastNoMotionIndex = previousNoMoveEnd;
                // Example: a run ending at index 250 gives tempStartIndex 245, so the last 5
                // samples are dropped. Near the start of the list, an end index of 3 drops only 3.
                int tempStartIndex = Math.max(0, tempLastNoMotionIndex - CALIB_SAMPLES_TO_DISCARD);
                int discardableLastSamplesCount = tempLastNoMotionIndex - tempStartIndex;
                for (int i = 0; i < discardableLastSamplesCount; i++) {
                    if (!v.USE_STRAPDOWN_GLOBALIZATION) rotatedLocalizedCalibrationSamples.remove(rotatedLocalizedCalibrationSamples.size() - 1);
                    unmodifiedCalibrationVectors.remove(unmodifiedCalibrationVectors.size() - 1);
                }
                double[][] meanAndStdDev;
                int nrOfSamplesEntered = unmodifiedCalibrationVectors.size();
                // Removes the first tempStartIndex + 1 samples from the caller's list (246 for end
                // index 250), so those samples are not fed in again.
                for (int i = 0; i <= tempStartIndex; i++) {
                    valuesHeap.remove(0);
                }
                if (!v.USE_STRAPDOWN_GLOBALIZATION) {
                    meanAndStdDev = computeInitValue(rotatedLocalizedCalibrationSamples, rotatedLocalizedCalibrationSamples.size(), CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");
                    setStartwerte(meanAndStdDev);
                }
                meanAndStdDev = computeInitValue(unmodifiedCalibrationVectors, unmodifiedCalibrationVectors.size(), RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
                // Raw offsets are stored before the checks below, and a failed check clears them
                // again through resetCalibration.
                setRawStartwerte(meanAndStdDev);


                // Acceptance uses the clean count of the raw samples, from the last
                // computeInitValue result, plus the trend test on the raw run. Before success, a
                // passing trend test also records the run's slopes as calibration slopes.
                if (meanAndStdDev[2][0] >= MIN_CLEAN_CALIB_SAMPLES && (meanAndStdDev[2][0] >= nrOfSamplesEntered * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL))
                        && isNotMovingBasedOnTrend(unmodifiedCalibrationVectors, RAW_CALIBRATION_MASK)) {
                    log.debug("calibrating with " + nrOfSamplesEntered + " raw samples");
                    log.debug("calibrated with " + (int) meanAndStdDev[2][0] + " clean raw samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
                    log.debug("set initial values, first sample used " + unmodifiedCalibrationVectors.get(0)[v.TIME] + " - last sample used " + unmodifiedCalibrationVectors.get(unmodifiedCalibrationVectors.size() - 1)[v.TIME]);
                    initSuccessful = true;
                    log.debug("used No-Movement-Thresholds: Acceleration [m/s2]: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + " Angular Velocity [rad/s]: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD);
                } else {
                    log.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
                    // false keeps the dynamic bands and their widening counters.
                    resetCalibration(false);
                }
            } else {
                //calibration failed. remove the samples before the last no-motion start from valuesHeap and repeat with the next call
                for (int i = 0; i < previousNoMoveStart; i++) {
                    valuesHeap.remove(0);
                }
            }
        } else {
            // With custom calibration disabled, fixed offsets are installed at once: 9.81 at ACC_Z
            // of the globalized means, zeros elsewhere and for all raw values. The caller's list
            // is left untouched.
            initSuccessful = true;
            double[] mean = new double[CALIBRATION_MASK.length];
            mean[v.ACC_Z] = 9.81;
            double[] stdDev = new double[CALIBRATION_MASK.length];

            double[] rawMean = new double[RAW_CALIBRATION_MASK.length];
            double[] rawStdDev = new double[RAW_CALIBRATION_MASK.length];
            setStartwerte(new double[][]{mean, stdDev});

            setRawStartwerte(new double[][]{rawMean, rawStdDev});
        }

        if (samplesNotConsistent && valuesHeap.size() > 0 && initSuccessful) {
            String logmsg = ("number of fields in sample (" + valuesHeap.get(0).length + ")");
            logmsg += ("does not match length of calibration mask (" + CALIBRATION_MASK.length + ")");
            log.warn(logmsg);
        }

        return initSuccessful;
    }

    /**
     * Clears the offsets and the success flag. With resetThresholds it also marks both dynamic
     * bands invalid and zeroes their counters, so the next bands are computed without extra
     * widening.
     */
    private void resetCalibration(boolean resetThresholds) {
        initSuccessful = false;
        startwerte = null;
        startwerteStdDev = null;
        rawStartwerte = null;
        rawStartwerteStdDev = null;
        if (resetThresholds) {
            foundDynamicAccThresholdCounter = 0;
            foundDynamicGyroThresholdCounter = 0;
            dynamicGyroThresholdValid = false;
            dynamicAccThresholdValid = false;
        }
    }

    /**
     * checks if a sensor-value lies within the no-movement thresholds.
     *
     * @param sampleInput       single sensor sample
     * @param alreadyValidInits samples already considered as not moving, used for the trend test
     * @param updateDynamics    whether the validity of the dynamic thresholds should be updated
     * @return a boolean indicating whether user is moving (false) or not moving (true)
     */
    private boolean isNotMovingBasedOnThreshold(double[] sampleInput, List<double[]> alreadyValidInits, boolean updateDynamics) {
        boolean noMovement = true;
        boolean trendUsed = false;
        boolean trendIsValid = false;

        //check acceleration threshold
        if (DISCARD_MOVEMENT_BASED_ON_ACCELERATION) {
            //use magnitude
            double G = Math.sqrt(Math.pow(sampleInput[v.ACC_X], 2d) + Math.pow(sampleInput[v.ACC_Y], 2d) + Math.pow(sampleInput[v.ACC_Z], 2d));
            // Distance of the acceleration magnitude from gravity. For example, (0, 0.3, 9.7)
            // gives G ≈ 9.705 and an error of about 0.105, inside the default band 0–0.433.
            double accError = Math.abs((G) - 9.81);

            // With the default lower bound 0, any error up to the upper bound passes; a dynamic
            // band can also reject errors that are too small.
            if (!(accError <= ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD && accError >= ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD)) {
                noMovement = false;
                //if a significant error is found, check the trend
                if (updateDynamics) {
                    // With at least NO_MOTION_TEST_SAMPLES_COUNT (40) earlier still samples, their
                    // trend decides whether this outlier reflects real motion.
                    if (alreadyValidInits.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                        trendIsValid = isNotMovingBasedOnTrend(alreadyValidInits, RAW_CALIBRATION_MASK);
                        trendUsed = true;
                    }
                    //only if a trend is available and it shows movement, the dynamic threshold is kept
                    dynamicAccThresholdValid = trendUsed && !trendIsValid;
                }
            }
        }
        //check gyro threshold
        if (DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY) {
            //use magnitude
            double G = Math.sqrt(Math.pow(sampleInput[v.GYRO_X], 2d) + Math.pow(sampleInput[v.GYRO_Y], 2d) + Math.pow(sampleInput[v.GYRO_Z], 2d));
            // The gyro magnitude is compared directly, with no offset. For example, 0.02 rad/s on
            // each axis gives about 0.0346, right at the default upper bound.
            boolean overThreshold = !(G <= GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD && G >= GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD);

            if (overThreshold) {
                if (updateDynamics) {
                    // Reuses the acceleration branch's trend result when that branch already ran
                    // the test.
                    if (!trendUsed && alreadyValidInits.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                        trendIsValid = isNotMovingBasedOnTrend(alreadyValidInits, RAW_CALIBRATION_MASK);
                    }
                    // The gyro band follows the same rule as the acceleration band: it is kept
                    // only if enough samples exist and their trend shows motion.
                    dynamicGyroThresholdValid = alreadyValidInits.size() >= NO_MOTION_TEST_SAMPLES_COUNT && !trendIsValid;
                }
                // Gyro movement ends the check at once, while acceleration movement only sets the
                // result, so both bands still get their dynamic update.
                return false;
            }
        }

        return noMovement;
    }

    /**
     * Returns whether the gathered run is still according to the trend test; fewer than 40 samples
     * counts as still.
     */
    private boolean updateDynamicAccGyroThresholds(ArrayList<double[]> valueVectorsList, boolean[] mask) {
        boolean noMovement = true;

        // Until 40 still samples exist, any band not yet valid is opened to the full int range, so
        // every sample is accepted while the first estimate is gathered.
        if (valueVectorsList.size() < NO_MOTION_TEST_SAMPLES_COUNT) {
            if (!dynamicAccThresholdValid) {
                ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = Integer.MIN_VALUE;
                ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
            }
            if (!dynamicGyroThresholdValid) {
                GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
                GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = Integer.MIN_VALUE;
            }
        } else {
            log.debug("searching for dynamic not-moving-threshold:");
            int sampleCountForTest = valueVectorsList.size();
            // Mean and standard deviation of the raw gathered samples give the centre and width of
            // the new bands.
            dynamicThresholdSamplesMean = calcMean(valueVectorsList, sampleCountForTest, mask, false, "dynamicThresholds");
            dynamicThresholdSamplesStdDev = calcStdDev(valueVectorsList, sampleCountForTest, mask, dynamicThresholdSamplesMean);
            noMovement = isNotMovingBasedOnTrend(valueVectorsList, mask);
            log.debug("++++++ No Movement: " + noMovement);

            // Bands are recomputed only when the trend shows no movement; otherwise the previous
            // band stays and the caller restarts gathering.
            if (!dynamicAccThresholdValid && noMovement) {
                foundDynamicAccThresholdCounter++;
                // The acceleration band centre is the distance of the mean magnitude from 9.81,
                // and the width is twice the magnitude of the per-axis deviations plus counter ·
                // deviation/5. Example: mean (0, 0, 9.85) and deviations (0.01, 0.01, 0.02) give
                // centre 0.04 and deviation magnitude ≈ 0.0245. On the first pass the band runs
                // from about −0.0139 to 0.0939.
                double signalMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMean[v.ACC_X], 2.0) + Math.pow(dynamicThresholdSamplesMean[v.ACC_Y], 2.0) + Math.pow(dynamicThresholdSamplesMean[v.ACC_Z], 2.0)) - 9.81;
                signalMagnitude = Math.abs(signalMagnitude);
                double signalStdDevMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[v.ACC_X], 2.0) + Math.pow(dynamicThresholdSamplesStdDev[v.ACC_Y], 2.0) + Math.pow(dynamicThresholdSamplesStdDev[v.ACC_Z], 2.0));
                signalStdDevMagnitude = Math.abs(signalStdDevMagnitude);
                double marginFactor = 2.0;
                double liftFactor = signalStdDevMagnitude / 5.0;
                ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = (signalMagnitude - signalStdDevMagnitude * marginFactor) - (foundDynamicAccThresholdCounter * liftFactor);
                ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = (signalMagnitude + signalStdDevMagnitude * marginFactor) + (foundDynamicAccThresholdCounter * liftFactor);
                dynamicAccThresholdValid = true;
            }
            log.debug("dynamic acc threshold: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\n" +
                    "increase-counter: " + foundDynamicAccThresholdCounter);

            if (!dynamicGyroThresholdValid && noMovement) {
                foundDynamicGyroThresholdCounter++;
                // The gyro centre is the mean rate magnitude itself, with no gravity offset, and
                // the band follows the same 2σ-plus-counter rule.
                double signalMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMean[v.GYRO_X], 2.0) + Math.pow(dynamicThresholdSamplesMean[v.GYRO_Y], 2.0) + Math.pow(dynamicThresholdSamplesMean[v.GYRO_Z], 2.0));
                double signalStdDevMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[v.GYRO_X], 2.0) + Math.pow(dynamicThresholdSamplesStdDev[v.GYRO_Y], 2.0) + Math.pow(dynamicThresholdSamplesStdDev[v.GYRO_Z], 2.0));
                signalStdDevMagnitude = Math.abs(signalStdDevMagnitude);
                double liftFactor = signalStdDevMagnitude / 5.0;
                double marginFactor = 2.0;
                GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = ((signalMagnitude - signalStdDevMagnitude * marginFactor) - (foundDynamicGyroThresholdCounter * liftFactor));
                GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = ((signalMagnitude + signalStdDevMagnitude * marginFactor) + (foundDynamicGyroThresholdCounter * liftFactor));
                dynamicGyroThresholdValid = true;
            }
            log.debug("dynamic gyro threshold: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\n" +
                    "increase-counter: " + foundDynamicGyroThresholdCounter);
        }

        return noMovement;
    }

    private boolean isNotMovingBasedOnTrend(List<double[]> alreadyValidInits, boolean[] mask) {
        boolean returnValue = true;
        double maxAllowedError = 1;
        // One slope per field; this is null for an empty list, so callers pass a non-empty one.
        double[] meanTrendInclinations = getSamplesTrendInclination_deg(alreadyValidInits, mask);

        //reset allowedTrendInclination_deg, because maxCalibrationTrendInclination is not set to higher value when recalibrating and recalibration is happening with less samples for the trend-test
        if (maxCalibrationTrendInclination < allowedTrendInclination_deg && initSuccessful) {
            // Example: a calibration whose largest slope is 0.8° tightens the bound from 1.5° to
            // 0.8°; a largest slope of 1.2° gives min(1.2, 1) = 1°.
            allowedTrendInclination_deg = Math.min(maxCalibrationTrendInclination, maxAllowedError);
        }

        //check whether all trends stay within the allowed inclination
        double maxCurrentTrendInclination = Double.MIN_VALUE;
        // The maximum starts at Double.MIN_VALUE, the smallest positive double. The loop stops at
        // the first axis over the bound, so on failure the maximum covers only the axes before it.
        // Unmasked axes have slope 0 and pass, and NaN slopes fail the comparison.
        for (double inclination : meanTrendInclinations) {
            inclination = Math.abs(inclination);
            returnValue &= inclination <= allowedTrendInclination_deg;
            if (!returnValue) break;
            else if (inclination > maxCurrentTrendInclination) {
                maxCurrentTrendInclination = inclination;
            }
        }
        if (returnValue) {
            if (initSuccessful) {
                // After calibration, a passing set's steepest slope lies within the allowed slope and
                // does not lower it, so the bound from the calibration stays.
                if (allowedTrendInclination_deg < maxCurrentTrendInclination) {
                    allowedTrendInclination_deg = maxCurrentTrendInclination;
                }
            } else {
                // Before calibration, each passing run overwrites the recorded slopes, so the
                // values kept come from the last passing run.
                usedCalibrationTrendInclinations = meanTrendInclinations;
                maxCalibrationTrendInclination = maxCurrentTrendInclination;
            }
            System.out.println("maxCurrentTrendInclination: " + maxCurrentTrendInclination);
        }

        System.out.println("no movement on trend: " + returnValue + " with max " + maxCurrentTrendInclination);

        return returnValue;
    }

    /**
     * This method creates a (static) mean sample-value for the current sensor-list.
     *
     * @param sampleValuesHeapsAll all filtered sensor values heaps contained in a List to calculate the mean value from.
     * @return mean values, standard deviations and the number of used samples
     */
    private double[][] computeInitValue(List<double[]> sampleValuesHeapsAll, int sampleCount, boolean[] mask) {
        // Keeps all samples and uses an empty log label.
        return computeInitValue(sampleValuesHeapsAll, sampleCount, mask, -1, "");
    }

    /**
     * This method creates a (static) mean sample-value for the current sensor-list.
     *
     * @param sampleValuesHeapsAll all filtered sensor values heaps contained in a List to calculate the mean value from.
     * @param stdDevMultiplier     multiplier of the standard deviation outside of which samples are discarded; not positive to keep all samples
     * @param typeName             name of the sample type, used for the log output
     * @return mean values, standard deviations and the number of used samples
     */
    private double[][] computeInitValue(List<double[]> sampleValuesHeapsAll, int sampleCount, boolean[] mask, double stdDevMultiplier, String typeName) {
        // The first pass covers the whole list, while the filter below walks sampleCount samples;
        // every caller here passes the list size.
        double[] tempRetMean = calcMean(sampleValuesHeapsAll, sampleValuesHeapsAll.size(), mask, false, typeName);
        double[] tempRetStdDev = calcStdDev(sampleValuesHeapsAll, sampleValuesHeapsAll.size(), mask, tempRetMean);
        // Without filtering, the reported count is sampleCount as given.
        double[] validSamplesCount = {sampleCount};

        if (stdDevMultiplier > 0) {
            List<double[]> filteredNoMovementSamples = new ArrayList<>();
            boolean belongsToCleanSamples;

            double positiveStdDevMultiplier = Math.abs(stdDevMultiplier);
            //discard samples which have an axis outside of the allowed standard deviation band
            for (int i = 0; i < sampleCount; i++) {
                belongsToCleanSamples = true;
                double[] sampleValues = sampleValuesHeapsAll.get(i);

                //each axis for this sample
                for (int axis = 0; axis < tempRetMean.length; axis++) {
                    if (mask[axis]) {
                        double sampleValue = sampleValues[axis];
                        double mean = tempRetMean[axis];
                        double stdDev = tempRetStdDev[axis];

                        // A sample is dropped when any masked field lies outside mean ± k·σ.
                        // Example: k = 3, mean 9.80 and σ 0.02 give a band of 9.74 to 9.86, so a
                        // value of 9.90 drops the whole sample.
                        if (sampleValue < mean - positiveStdDevMultiplier * stdDev || sampleValue > mean + (stdDev) * positiveStdDevMultiplier) {
                            belongsToCleanSamples = false;
                            log.debug("discarded sample " + sampleValues[v.TIME]);
                        }
                    }
                }

                if (belongsToCleanSamples) {
                    filteredNoMovementSamples.add(sampleValues);
                }
            }

            validSamplesCount = new double[1];
            validSamplesCount[0] = filteredNoMovementSamples.size();
            // Mean and deviation are recomputed over the clean subset only; an empty subset makes
            // calcMean divide by zero and yields NaN means.
            tempRetMean = calcMean(filteredNoMovementSamples, (int) validSamplesCount[0], mask, false, "clean");
            tempRetStdDev = calcStdDev(filteredNoMovementSamples, (int) validSamplesCount[0], mask, tempRetMean);
        } else {
            log.debug("calibrating with all " + (int) validSamplesCount[0] + " " + typeName + " samples");
        }

        return new double[][]{tempRetMean, tempRetStdDev, validSamplesCount};
    }

    /**
     * Calculates the average (mean) value.
     *
     * @param sampleValuesHeapsAll sensor values for which the mean value should be calculated
     * @param sampleCount          number of samples to use
     * @param mask                 the fields to calculate the mean for
     * @return the mean value of each masked field
     */
    private double[] calcMean(List<double[]> sampleValuesHeapsAll, int sampleCount, boolean[] mask, boolean debug, String label) {
        // Sums each masked column over the first sampleCount samples and divides by sampleCount;
        // unmasked columns stay 0. The mask length sets the result length, so every sample needs
        // at least that many fields.
        double colData;
        int tempSensorCols = mask.length;
        double[] retMean = new double[tempSensorCols];

        String startwerteFName = label + "_startwerte.txt";
        // When debug is set, a CSV with CALIBRATION_HEADER is created under PATH, each sample's
        // time and masked values are appended, and the writer is closed afterwards.
        if (debug) {
            //write, if debug-output is activated, calibration-samples to file
            TextFileOutput.generateCSVFileFromTextRows(CALIBRATION_HEADER, new ArrayList<String>(), PATH, startwerteFName);
        }

        for (int i = 0; i < sampleCount; i++) {
            final double[] dataToAdd = sampleValuesHeapsAll.get(i);
            String debugSampleString = TextFileOutput.getFormattedValueString(dataToAdd[v.TIME]) + "; ";
            for (int col = 0; col < tempSensorCols; col++) {
                //check if column will be contained in result
                if (mask[col]) {
                    colData = dataToAdd[col];
                    retMean[col] += colData;
                    debugSampleString += TextFileOutput.getFormattedValueString(colData) + ";  ";
                }
            }
            if (debug) {
                //write, if debug-output is activated, calibration-samples to file
                TextFileOutput.appendTextToFile(CALIBRATION_HEADER, debugSampleString + "\n", PATH, startwerteFName);
            }
        }

        if (debug) {
            //write, if debug-output is activated, calibration-samples to file
            TextFileOutput.closeWriter(PATH, startwerteFName);
        }

        for (int i = 0; i < tempSensorCols; i++) {
            // A sampleCount of 0 makes the masked means NaN (0/0).
            retMean[i] = (mask[i]) ? retMean[i] / sampleCount : retMean[i];
        }
        return retMean;
    }

    /**
     * Sample standard deviation, sqrt(Σ(x − mean)² / (n − 1)), per masked field; other fields are
     * 0. Example: 9.79, 9.81 and 9.80 with mean 9.80 give sqrt(0.0002 / 2) = 0.01. A single sample
     * divides 0 by 0 and yields NaN.
     */
    private double[] calcStdDev(List<double[]> sampleValuesHeapsAll, int samples_in_ret, boolean[] mask, double[] mean) {
        double[] retStdDev = new double[mask.length];

        for (int s = 0; s < samples_in_ret; s++) {
            final double[] sample = sampleValuesHeapsAll.get(s);
            for (int axis = 0; axis < mean.length; axis++) {
                if (mask[axis]) {
                    retStdDev[axis] += Math.pow((sample[axis] - mean[axis]), 2);
                }
            }
        }
        for (int i = 0; i < mean.length; i++) {
            retStdDev[i] = (mask[i]) ? Math.sqrt(retStdDev[i] / (samples_in_ret - 1)) : retStdDev[i];
        }
        return retStdDev;
    }

    /**
     * Least-squares slope of each masked field against elapsed time, returned as an angle in
     * degrees; null for null or empty input.
     */
    private double[] getSamplesTrendInclination_deg(List<double[]> alreadyValidInits, boolean[] mask) {
        if (alreadyValidInits == null || alreadyValidInits.size() == 0) {
            return null;
        }

        //get time-deltas
        int arrayLength = alreadyValidInits.size();
        int dimensions = mask.length;
        List<double[]> timeDeltas = new ArrayList<>();
        double firstTime = alreadyValidInits.get(0)[v.TIME];
        // Each time row repeats the elapsed time in every column, so calcMean can average it with
        // the same mask as the values.
        for (double[] sample : alreadyValidInits) {
            double[] delta = new double[dimensions];
            double time = sample[v.TIME];
            time -= firstTime;
            for (int i = 0; i < dimensions; i++) {
                delta[i] = time;
            }
            timeDeltas.add(delta);
        }
        double[] timeDeltaMean = calcMean(timeDeltas, arrayLength, mask, false, "trendXAvg");
        double[] valuesMean = calcMean(alreadyValidInits, arrayLength, mask, false, "trendYAvg");

        /***
         *  b = sum((x - mean(x)) * (y - mean(y))) / sum((x - mean(x))^2)
         *  inclination = atan(b)
         */
        double[] inclination_deg = new double[dimensions];
        double[] xyAddValues = new double[dimensions];
        double[] xTimesXOperator1 = new double[dimensions];//: sum((x - mean(x))^2)
        for (int s = 0; s < arrayLength; s++) {
            for (int axis = 0; axis < dimensions; axis++) {
                if (mask[axis]) {
                    double xAxisDelta = (timeDeltas.get(s)[axis] - timeDeltaMean[axis]);
                    double yAxisDelta = (alreadyValidInits.get(s)[axis] - valuesMean[axis]);
                    xyAddValues[axis] += xAxisDelta * yAxisDelta;// sum(deltaX*deltaY)
                    xTimesXOperator1[axis] += Math.pow(xAxisDelta, 2); // sum(deltaX^2)
                }
            }
        }
        // Example: a field rising 0.01 per time unit gives atan(0.01) ≈ 0.57°, so the angle
        // depends on the sample's time and value units. If all time stamps are equal, both sums
        // are 0 and the angle is NaN.
        for (int axis = 0; axis < dimensions; axis++) {
            if (mask[axis]) {
                inclination_deg[axis] = Math.toDegrees(Math.atan(xyAddValues[axis] / xTimesXOperator1[axis]));
            }
        }
        return inclination_deg;
    }

    protected final double[] createGlobalizedAndProcessedSample(double[] sample) {
        return createGlobalizedAndProcessedSample(sample, null);
    }


    /**
     * Returns a new array of CALIBRATION_MASK length and leaves the input sample unchanged.
     */
    public final double[] createGlobalizedAndProcessedSample(double[] sample, double[][] rotMatrix) {
        double qw, qx, qy, qz;
        double[] globalizedSample;

        globalizedSample = new double[CALIBRATION_MASK.length];
        // The last ADDITIONAL_VALUES_IN_SAMPLE slots are not copied, leaving room for computed
        // extras; for example, a mask of 25 fields with 3 additional values copies at most 22. A
        // shorter sample leaves trailing zeros.
        System.arraycopy(sample, 0, globalizedSample, 0, Math.min(sample.length, globalizedSample.length - ADDITIONAL_VALUES_IN_SAMPLE));

        // extract data from the different streams
        dxyz_local[0] = globalizedSample[v.ACC_X];
        dxyz_local[1] = globalizedSample[v.ACC_Y];
        dxyz_local[2] = globalizedSample[v.ACC_Z];
        dxyz_gyro[0] = globalizedSample[v.GYRO_X];
        dxyz_gyro[1] = globalizedSample[v.GYRO_Y];
        dxyz_gyro[2] = globalizedSample[v.GYRO_Z];
        dxyz_magfl[0] = globalizedSample[v.MAGN_X];
        dxyz_magfl[1] = globalizedSample[v.MAGN_Y];
        dxyz_magfl[2] = globalizedSample[v.MAGN_Z];

        // The extra fields are derived only when the sample's own quaternion is used.
        if (rotMatrix == null) {
            qw = globalizedSample[v.QUAT_W];
            qx = globalizedSample[v.QUAT_X];
            qy = globalizedSample[v.QUAT_Y];
            qz = globalizedSample[v.QUAT_Z];

            if (computeAdditional) {
                globalizedSample[v.ADDITIONAL_1_LOCAL_ACCZ] = dxyz_local[2];

                // Yaw from the quaternion (w, x, y, z); for a unit quaternion the second argument
                // equals 1 − 2(y² + z²). Example: the identity gives 0, and a 90° turn about z (w
                // = z ≈ 0.7071) gives atan2(1, 0) = π/2.
                double yaw = Math.atan2(2.0 * (qw * qz + qx * qy), 2.0 * (qw * qw + qx * qx) - 1);
                globalizedSample[v.ADDITIONAL_2_YAW_GYRO] = yaw;
            }
        }

        // The rotation comes from the subclass for this sample unless a matrix is given; only the
        // acceleration and gyro fields are rotated, and magnetometer fields keep their
        // sample-frame values.
        double[][] rotationMatrixNWUOfThisSample = (rotMatrix == null) ? getNWURotationMatrixOfSample(globalizedSample) : rotMatrix;
        double[] acceleration_global = Quaternion.globalCoord(dxyz_local, rotationMatrixNWUOfThisSample);
        globalizedSample[v.ACC_X] = acceleration_global[0];
        globalizedSample[v.ACC_Y] = acceleration_global[1];
        globalizedSample[v.ACC_Z] = acceleration_global[2];

        double[] angularRate = Quaternion.globalCoord(dxyz_gyro, rotationMatrixNWUOfThisSample);
        globalizedSample[v.GYRO_X] = angularRate[0];
        globalizedSample[v.GYRO_Y] = angularRate[1];
        globalizedSample[v.GYRO_Z] = angularRate[2];
        return globalizedSample;
    }

    /**
     * Reads rawStartwerte directly without checking initSuccessful, so it needs a calibration: the
     * array is null before one and after a reset.
     */
    public double[] getRawGyroscopeCalibrationMeanNWU_rad_s() {
        return new double[]{rawStartwerte[v.GYRO_X], rawStartwerte[v.GYRO_Y], rawStartwerte[v.GYRO_Z]};
    }

    public synchronized double[] getRawGyroscopeCalibrationMeanNED_rad_s() {
        // The NED variants convert the NWU vector through AlignmentNED.
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationMeanNWU_rad_s());
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationStdDevNWU_rad_s() {
        // Same precondition, on rawStartwerteStdDev.
        return new double[]{rawStartwerteStdDev[v.GYRO_X], rawStartwerteStdDev[v.GYRO_Y], rawStartwerteStdDev[v.GYRO_Z]};
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationStdDevNED_rad_s() {
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationStdDevNWU_rad_s());
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationMeanNWU_gauss() {
        return new double[]{rawStartwerte[v.MAGN_X], rawStartwerte[v.MAGN_Y], rawStartwerte[v.MAGN_Z]};
    }

    @Override
    public double[] getRawMagnetometerCalibrationMeanNED_gauss() {
        return AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationMeanNWU_gauss());
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationStdDevNWU_gauss() {
        return new double[]{rawStartwerteStdDev[v.MAGN_X], rawStartwerteStdDev[v.MAGN_Y], rawStartwerteStdDev[v.MAGN_Z]};
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationStdDevNED_gauss() {
        return AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationStdDevNWU_gauss());
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationBiasNWU_rad_s() {
        // The gyroscope bias is taken to be the raw still-phase mean.
        return getRawGyroscopeCalibrationMeanNWU_rad_s();
    }

    @Override
    public double[] getRawGyroscopeCalibrationBiasNED_rad_s() {
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationBiasNWU_rad_s());
    }

    public synchronized double[] getRawAccelerometerCalibrationMeanNWU_m_s2() {
        return new double[]{rawStartwerte[v.ACC_X], rawStartwerte[v.ACC_Y], rawStartwerte[v.ACC_Z]};
    }

    /**
     * Computes mean_NED + Rᵀ·(0, 0, 9.81) and converts the result back to NWU as a flat array.
     * Example: with R the identity and a NED mean of (0.02, −0.01, −9.79), the sum before
     * conversion is (0.02, −0.01, 0.02).
     */
    public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2(Matrix rotationMatrix) {
        double[][] calibrationAverageNED = new double[][]{AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationMeanNWU_m_s2())};

        Matrix calibrationAverageColVecNED = new Matrix(calibrationAverageNED).transpose();
        double[][] gravNED = new double[][]{{0}, {0}, {9.81}};
        Matrix gravNEDMat = new Matrix(gravNED);

        return AlignmentNED.getNWUfromNEDColVec(calibrationAverageColVecNED.plus((rotationMatrix.transpose().times(gravNEDMat)))).getColumnPackedCopy();
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2() {
        // Null while no coarse-alignment angles exist; otherwise it builds R from those angles and
        // delegates.
        double[] accBiasNWU_m_s2_grav_removed = null;
        if (calibrationRollPitchYawNEDFromCoarseAlignment_rad != null) {
            double[][] temp = new double[][]{calibrationRollPitchYawNEDFromCoarseAlignment_rad};
            Matrix calibrationRollPitchYawColVectorNED = new Matrix(temp).transpose();
            Matrix rotationMatrix = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(calibrationRollPitchYawColVectorNED);
            accBiasNWU_m_s2_grav_removed = getRawAccelerometerCalibrationBiasNWU_m_s2(rotationMatrix);
        }
        return accBiasNWU_m_s2_grav_removed;
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationBiasNED_m_s2() {
        double[] accelerometerCalibrationBiasNWU = getRawAccelerometerCalibrationBiasNWU_m_s2();
        // Passes the null on when no alignment angles exist yet.
        double[] accelerometerCalibrationBiasNED = (accelerometerCalibrationBiasNWU != null) ? AlignmentNED.getNEDfromNWU(accelerometerCalibrationBiasNWU) : null;
        return accelerometerCalibrationBiasNED;
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationStdDevNWU_m_s2() {
        return new double[]{rawStartwerteStdDev[v.ACC_X], rawStartwerteStdDev[v.ACC_Y], rawStartwerteStdDev[v.ACC_Z]};
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationStdDevNED_m_s2() {
        return AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationStdDevNWU_m_s2());
    }

    /**
     * Packs the NED means of the accelerometer, gyroscope and magnetometer, in that order, into
     * nine values for AlignmentNED, then stores and returns the angles. Requires rawStartwerte.
     */
    public synchronized double[] calculateStaticCalibrationRollPitchYawNED() {
        double[] accelerometerCalibrationMeanNED_m_s2 = AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationMeanNWU_m_s2());
        double[] gyroscopeCalibrationMeanNED_rad_s = AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationMeanNWU_rad_s());
        double[] magnetometerCalibrationMeanNED_gauss = AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationMeanNWU_gauss());

        double[] staticData = new double[9];
        staticData[0] = accelerometerCalibrationMeanNED_m_s2[0];
        staticData[1] = accelerometerCalibrationMeanNED_m_s2[1];
        staticData[2] = accelerometerCalibrationMeanNED_m_s2[2];

        staticData[3] = gyroscopeCalibrationMeanNED_rad_s[0];
        staticData[4] = gyroscopeCalibrationMeanNED_rad_s[1];
        staticData[5] = gyroscopeCalibrationMeanNED_rad_s[2];

        staticData[6] = magnetometerCalibrationMeanNED_gauss[0];
        staticData[7] = magnetometerCalibrationMeanNED_gauss[1];
        staticData[8] = magnetometerCalibrationMeanNED_gauss[2];

        calibrationRollPitchYawNEDFromCoarseAlignment_rad = AlignmentNED.getRollPitchYawFromStaticData(staticData);
        return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
    }

    @Override
    public synchronized double[] getCalibrationRollPitchYawNED() {
        // Null until the first alignment has been computed.
        return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
    }

    /**
     * gets a rotation-matrix computed from this calibration
     *
     * @return a 3x3 rotation-matrix
     */
    public abstract double[][] getNWURotationMatrixOfCalibration();

    /**
     * gets a rotation-matrix computed from the given sample
     *
     * @param sample the sample, containing quaternions
     * @return a 3x3 rotation-matrix
     */
    public abstract double[][] getNWURotationMatrixOfSample(double[] sample);

    @Override
    public synchronized void registerObserver(CalibrationObserver observer) {
        // Null and already-registered observers are ignored, so each observer is notified once per
        // change.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * Called while recalibration holds the instance lock, so observers run under that lock.
     */
    private synchronized void informObserversCalibrationChanged() {
        for (CalibrationObserver observer : observers) {
            observer.calibrationChanged(this);
        }
    }
}
