/*
 * Finds sensor start values (biases and orientation references) from stretches of samples in which
 * the sensor lies still, and removes them from later samples. Incoming raw samples (time,
 * acceleration, angular rate, magnetic field, quaternion) are scanned in windows of 80; a window
 * whose per-column least-squares slope, taken as an angle, stays within
 * allowedTrendInclination_deg is kept, both raw and rotated into world coordinates by
 * createGlobalizedAndProcessedSample. calculateBiasValues runs setupInitialValue until a first
 * calibration succeeds and reCalculateBiasValues after that; both take per-column medians and
 * standard deviations via computeInitValue, store them through setStartwerte and setRawStartwerte,
 * and check the result before setting initSuccessful. calib_int then subtracts the global start
 * values, while the raw getters hand out the stored raw statistics in NWU or NED form. The
 * movement thresholds are static fields, so every instance shares them.
 */
package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.io.TextFileOutput;
import at.ixdavan.bauinf.sensor.CalibrationObserver;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.sensor.math.Quaternion;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RobustQuickCalibration extends Calibration {

    private static final Logger log = Logger.getLogger(RobustQuickCalibration.class);
    private static final boolean DEBUG = false;


    /**
     * The global sample layout has 22 entries; the first 14 (22 - 8) are copied from the raw
     * sample, and the 8 extra slots from index 14 on hold derived values such as local Z
     * acceleration and yaw.
     */
    public static final int ADDITIONAL_VALUES_IN_SAMPLE = 8;
    private static final double MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL = 1;
    /**
     * Recalibration drops this many samples from the front of its still set, initial calibration
     * drops up to this many from the end.
     */
    public static final int CALIB_SAMPLES_TO_DISCARD = 5;
    private static final long CALIBRATION_RETRY_DELAY_MS = 60000L;
    /**
     * Collection stops once the usable list reaches 1199 entries, but a whole 80-sample window is
     * added at once, so the list can end up larger, e.g. 1190 + 80 = 1270. Initial calibration
     * also only starts scanning with more than this many inputs.
     */
    private static final int MAX_CALIB_SAMPLES = 1200;
    /**
     * A calibration attempt needs at least this many still samples; with fewer, setupInitialValue
     * drops old inputs and waits, and reCalculateBiasValues does nothing with them.
     */
    private static final int MIN_CALIB_SAMPLES = 400;
    /**
     * Compared against the third row returned by computeInitValue, i.e. the number of samples that
     * survived the standard-deviation cleaning.
     */
    private static final int MIN_CLEAN_CALIB_SAMPLES = 200;

    // threshold values for motion
    protected static double ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD;
    /**
     * Lower and upper bounds of the band that |‖acc‖ - g| (and ‖gyro‖ for the gyro pair) must fall
     * into; they are static, written by the constructor and by updateDynamicAccGyroThresholds, so
     * the last writer wins for all instances.
     */
    protected static double ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0.0d;
    protected static double GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD;
    protected static double GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = 0.0d;
    private static boolean USE_DYNAMIC_THRESHOLD_DETERMINATION;

    /**
     * Columns of the 22-entry global layout that the statistics process; a false column gets
     * median, mean and stdDev 0, so calib_int leaves such values unchanged. Set columns:
     * acceleration, angular rate, local Z acceleration and pressure.
     */
    protected static boolean[] CALIBRATION_MASK = new boolean[]{
            false,  //time
            true, true, true,   //acc
            true, true, true,   //gyro
            false, false, false,  //magn
            false, false, false, false,  //quat
            true,   //local_accZ
            false, false,   //yaw gyro & magn
            false,  //gps
            false, false,  //gps
            true, false    //press
    };
    /**
     * Column names by index of the global layout, used only for the debug log and CSV output.
     */
    private static final String[] CALIBRATION_HEADER = new String[] {
            "time",
            "accX", "accY", "accZ",
            "gyroX", "gyroY", "gyroZ",
            "magnX", "magnY", "magnZ",
            "quatW", "quatX", "quatY", "quatZ",
            "localAccZ",
            "yawGyro", "yawMagn",
            "GPSValid",
            "GPSxLat", "GPSyLat",
            "Pressure", "PressureValid"
    };
    /**
     * Mask over the 14-field raw sample: all sensor columns including the quaternion, only time
     * excluded. It is the mask used for every trend test in this class's calibration paths.
     */
    protected static boolean[] RAW_CALIBRATION_MASK = new boolean[]{
            false,  //time
            true, true, true,   //acc
            true, true, true,   //gyro
            true, true, true,   //magn
            true, true, true, true  //quat
    };
    private final static double[] START_THRESHOLD_VALUES = new double[CALIBRATION_MASK.length];
    static {
        START_THRESHOLD_VALUES[1] = 10;
        START_THRESHOLD_VALUES[2] = 10;
        START_THRESHOLD_VALUES[3] = 10;
        START_THRESHOLD_VALUES[4] = 10;
        START_THRESHOLD_VALUES[5] = 10;
        START_THRESHOLD_VALUES[6] = 10;
    }

    private static final String PATH = "output/calibration/";
    private static final String SEPARATOR = "\t";

    /**
     * Rows taken from computeInitValue on raw still samples: index 0 holds per-column medians, the
     * other the standard deviation around them; read directly by the raw getters below.
     */
    private double[] rawStartwerte, rawStartwerteStdDev;    // start values (uncalibrated)
    /**
     * Medians of the globalized still samples; calib_int subtracts them element by element from
     * every processed sample.
     */
    protected double[] startwerte;  // start values (for in-sensor calibration)
    private double[] startwerteStdDev;
    /**
     * Largest per-column trend angle, in degrees, a window may show and still count as not moving;
     * isNotMovingBasedOnTrend narrows and widens it once initSuccessful is true.
     */
    protected double allowedTrendInclination_deg = 2d;
    private double[] usedCalibrationTrendInclinations = null;
    /**
     * Steepest trend angle found by a passing trend test before the first successful calibration;
     * after that it caps allowedTrendInclination_deg.
     */
    protected double maxCalibrationTrendInclination = 2d;
    /**
     * the number of sensor samples used for one trend/gradient test
     */
    private final int NO_MOTION_TEST_SAMPLES_COUNT = 80;

    /**
     * Set by isNotMovingBasedOnThreshold and updateDynamicAccGyroThresholds; while false, the
     * dynamic method may derive a new band, and with too few samples it opens the band wide.
     */
    protected boolean dynamicAccThresholdValid = false, dynamicGyroThresholdValid = false;
    /**
     * Each derived band adds counter * stdDev/5 on both sides, so every new derivation widens the
     * band a little.
     */
    protected int foundDynamicAccThresholdCounter = 0, foundDynamicGyroThresholdCounter = 0;
    private double[] dynamicThresholdSamplesMean = null, dynamicThresholdSamplesStdDev = null;

    /**
     * When false, calcMedian skips its work and returns all zeros.
     */
    final boolean USE_MEDIAN = true;

    ////////////////////////////////////////////////////////////////////
    // legacy values
    protected boolean initSuccessful = false;
    private final List<double[]> calibration_data_in = new ArrayList<>();  // collect into speicher samples
    /**
     * Buffer that reCalculateBiasValues fills across calls; it is cleared after each evaluation
     * and may be refilled with the still samples kept for reuse.
     */
    protected final List<double[]> current_calibration_data_in = new ArrayList<>();
    ////////////////////////////////////////////////////////////////////

    private double[] calibrationRollPitchYawNEDFromCoarseAlignment_rad = null;
    private long lastCalibrationTime = -1L;

    /**
     * the time of the first sample passed to the initial calibration, -1 until it has been set
     */
    protected double calibrationStartSampleTime = -1;
    /**
     * Registration list; registerObserver keeps it free of null and of equal duplicates.
     */
    private final List<CalibrationObserver> observers = new ArrayList<>();
    /**
     * Used both in the movement check, which compares ‖acc‖ against it, and as the fixed Z start
     * value when custom calibration is off.
     */
    private final double GRAVITATIONAL_ACCELERATION = 9.81;
    boolean        computeAdditional = true;


    /**
     * When false, both calibration paths skip the still search and set start values of 0 except
     * 9.81 at index 3.
     */
    private final boolean DO_CALIBRATION;
    /** e.g. 1.5 stands for 1.5 * stdDev
     *  values <= 0: do no discrimination, use stats of all samples
     **/
    private final double MAX_ALLOWED_CALIBRATION_STD_DEV;
    /***
     * If true, it will not calibrate during movement based on measured acceleration
     */
    private final boolean DISCARD_MOVEMENT_BASED_ON_ACCELERATION;
    /***
     * If true, it will not calibrate during movement based on measured angular velocity
     */
    private final boolean DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY;

    /**
     * Reads the calibration options from the preferences, with defaults: calibration on, no
     * std-dev cleaning (-1), acceleration check on, angular-rate check off, static thresholds.
     */
    public RobustQuickCalibration(boolean computeAdditional, Prefs properties) {
        super(computeAdditional, properties);

        DO_CALIBRATION = properties.getBoolean("do_custom_calibration", true);
        MAX_ALLOWED_CALIBRATION_STD_DEV = properties.getDouble("calibration_max_stdDev_multiplier", -1.0);
        DISCARD_MOVEMENT_BASED_ON_ACCELERATION = properties.getBoolean("calibration_discards_movement_samples_based_on_acceleration", true);
        DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY = properties.getBoolean("calibration_discards_movement_samples_based_on_angularVelocity", false);
        // A per-axis limit a is turned into a vector-norm limit a·√3, e.g. 0.25 m/s² gives
        // √(3·0.0625) ≈ 0.433 and 0.02 rad/s gives ≈ 0.0346.
        ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt(3 * Math.pow(properties.getDouble("no_movement_acceleration_threshold_m_s2", 0.25), 2));
        GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Math.sqrt(3 * Math.pow(properties.getDouble("no_movement_angularVelocity_threshold_rad_s", 0.02), 2));
        USE_DYNAMIC_THRESHOLD_DETERMINATION = properties.getBoolean("calibration_determines_thresholds_dynamically", false);
        this.computeAdditional = computeAdditional;

        throw new RuntimeException("this class contains errors, its behaviour depends on the number of samples passed with one call to its method");
    }

    @Override
    protected synchronized void setStartwerte(double[][] startwerte) {
        this.startwerte = startwerte[0];
        this.startwerteStdDev = (startwerte.length > 1) ? startwerte[1] : new double[this.startwerte.length];
    }

    @Override
    protected synchronized void setRawStartwerte(double[][] rawStartwerte) {
        this.rawStartwerte = rawStartwerte[0];
        this.rawStartwerteStdDev = (rawStartwerte.length > 1) ? rawStartwerte[1] : new double[this.rawStartwerte.length];
    }

    @Override
    protected double[] getStartwerte() {
        return (initSuccessful ? startwerte : null);
    }

    @Override
    protected double[] getRawStartwerte() {
        return (initSuccessful ? rawStartwerte : null);
    }


    /**
     * Builds three tab-separated lines: column names (as far as the header reaches), formatted
     * means and formatted stdDevs, then the sample count taken from element 0 of the last array,
     * or 0 when it is null.
     */
    private void outputStartwerte(String calibrationDescription, double[] startwerte, double[] startwerteStd, double[] countValidCalibrationValuesUsed) {
        String logText = "\n"+calibrationDescription+"\t\t",
                meanS = " mean: \t",
                deviationS = " stdDev: \t";
        for(int i = 0; i < startwerte.length; i++) {
            if(i < CALIBRATION_HEADER.length)
                logText += CALIBRATION_HEADER[i] + "\t";
            if(i < startwerte.length)
                meanS += TextFileOutput.getFormattedValueString(startwerte[i]) + "\t";
            if(startwerteStd != null && i < startwerteStd.length)
                deviationS += TextFileOutput.getFormattedValueString(startwerteStd[i]) + "\t";
        }
        logText +=	meanS +	deviationS +
                "\n" + "(gathered from " + ((countValidCalibrationValuesUsed != null) ? countValidCalibrationValuesUsed[0] : 0) + " calibration samples)\t";
        log.info(logText);
    }


    /**
     * globalizes the given samples, subtracts the start values and returns them
     */
    @Override
    protected ArrayList<double[]> calib_int(List<double[]> current_calibration_data_in) {

        if (startwerte == null) {
            log.error("startwerte has to be set before calib_int(..) can be called");
            return new ArrayList<double[]>();
        }

            //
            // apply the offset and return list of samples
            //
        ArrayList<double[]> ret;
        ret = new ArrayList<double[]>();
        // Takes samples from the front until the caller's list is empty, so the list passed in is
        // drained as a side effect.
        while (current_calibration_data_in.size() > 0) {
            double[] sample_in;
            sample_in = createGlobalizedAndProcessedSample(current_calibration_data_in.remove(0));

                // Masked-out columns have start value 0 and pass unchanged; with custom
                // calibration off only index 3 changes, e.g. an accZ of 9.80 becomes -0.01.
                for (int j = 0; j < startwerte.length; j++) {
                    sample_in[j] -= startwerte[j];
                }
            ret.add(sample_in);
        }

        return ret;

    }


    @Override
    protected boolean calculateBiasValues(List<double[]> incomingSampleBatch) {
        if (initSuccessful) {
            reCalculateBiasValues(incomingSampleBatch);
        } else {
            setupInitialValue(incomingSampleBatch);
        }
        return initSuccessful;
    }
    @Override
    protected void reCalculateBiasValues(List<double[]> incomingSampleBatch) {
        if (incomingSampleBatch.size() > 0) {
            this.current_calibration_data_in.addAll(incomingSampleBatch);
        }

        // Returns without evaluating while fewer than 5 windows (400 samples) are buffered.
        if (current_calibration_data_in.size() < NO_MOTION_TEST_SAMPLES_COUNT * 5) {
            // ask for the next sample(s)
            return;
        }


        int latestStartOfMovement;
        List<double[]> calibrationSamplesToReUse = null;

        if (DO_CALIBRATION) {
            List<double[]> usableCalibrationSamples, noMotionCalibrationSamplesWithoutAdditionalData, samplesToRemove;
            double[][] tempStartwerte;
            usableCalibrationSamples = new ArrayList<double[]>();
            noMotionCalibrationSamplesWithoutAdditionalData = new ArrayList<>();
            samplesToRemove = new ArrayList<>();

            latestStartOfMovement = 0;

            if (this.current_calibration_data_in.size() > (NO_MOTION_TEST_SAMPLES_COUNT * 5)) {

                // collect samples which should be used for calibration
                for (int sampleIndex = 0; sampleIndex < this.current_calibration_data_in.size() && usableCalibrationSamples.size() < MAX_CALIB_SAMPLES - 1; sampleIndex++) {
                    // filter all calibration_data_in that have been moved

                    // current sample is tested for being not-moving
                    double[] currentSample = this.current_calibration_data_in.get(sampleIndex);

                    // when samples have already been tested for not-moving point to after those samples next:
                    if (samplesToRemove.size() == 0) {
                        // add next n samples
                        for(int i = sampleIndex; i < sampleIndex + NO_MOTION_TEST_SAMPLES_COUNT && i < this.current_calibration_data_in.size(); i++) {
                            // A fresh window takes up to the next 80 samples starting at the
                            // current index.
                            samplesToRemove.add(this.current_calibration_data_in.get(i));
                        }
                        // Moves the index past the samples just placed in the window, so they are
                        // not also added one by one.
                        sampleIndex += samplesToRemove.size();
                    } else {
                        // remove first one, add next one
                        while(samplesToRemove.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                            // Sliding step: drop the oldest samples until room is left, then
                            // append the current one, keeping the window at 80.
                            samplesToRemove.remove(0);
                        }
                        samplesToRemove.add(currentSample);
                    }

                    // if there are enough samples available for the check
                    boolean isNotMoving = false;
                    // A window is only tested once it is full; shorter ones count as moving.
                    if (samplesToRemove.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                        //test samples for beeing not-moving
                        isNotMoving = isNotMovingBasedOnTrend(samplesToRemove, RAW_CALIBRATION_MASK);
                    }
                    // add these samples to the samples used for calibration
                    if (isNotMoving) {
                        // Each sample of a still window is stored twice: globalized for the global
                        // start values and raw for the raw ones, in the same order.
                        for(double[] sample : samplesToRemove) {
                            usableCalibrationSamples.add(createGlobalizedAndProcessedSample(sample));
                            noMotionCalibrationSamplesWithoutAdditionalData.add(sample);
                        }
                        // clear the tested samples and point behind this last no-movement range
                        samplesToRemove.clear();
                        // Remembers the buffer index just past the last still window; compared
                        // below with the last buffer index.
                        latestStartOfMovement = sampleIndex;
                    }
                }
            }

            if(usableCalibrationSamples.size() < MIN_CALIB_SAMPLES && noMotionCalibrationSamplesWithoutAdditionalData.size() > 0 && latestStartOfMovement == this.current_calibration_data_in.size()-1) {
                // there are not enough samples found -> re-use the last samples
                calibrationSamplesToReUse = new ArrayList<>(noMotionCalibrationSamplesWithoutAdditionalData);
            }

            // When the last still window ended at the end of the buffer, the still samples are
            // kept and re-added after the clear, so the stretch can grow with the next batch
            // instead of being cut off.
            if(latestStartOfMovement == this.current_calibration_data_in.size()-1) {
                // keep the no-movement samples for the next call
                calibrationSamplesToReUse = new ArrayList<>(noMotionCalibrationSamplesWithoutAdditionalData);
            } else if (usableCalibrationSamples.size() >= MIN_CALIB_SAMPLES) {
                // The label lets a failed check leave the block with break, skipping the success
                // logging.
                notMoving:
                {
                    // discard the first samples
                    for (int j = 0; j < CALIB_SAMPLES_TO_DISCARD; j++) {
                        // Removes the first 5 entries from both lists so they stay aligned index
                        // by index.
                        usableCalibrationSamples.remove(0);
                        noMotionCalibrationSamplesWithoutAdditionalData.remove(0);
                    }

                    // perform recalibration with the samples
                    if (usableCalibrationSamples.size() > 0) {
                        // Tests the union of all kept windows as one series; separate still
                        // windows with different levels can fail here even though each passed
                        // alone.
                        boolean notMoving = isNotMovingBasedOnTrend(noMotionCalibrationSamplesWithoutAdditionalData, RAW_CALIBRATION_MASK);

                        final int movementFreeSamplesUsed = usableCalibrationSamples.size();

                        if (notMoving) {
                            // Stores global medians before the check; if the check fails,
                            // resetCalibration clears them again.
                            tempStartwerte = computeInitValue(usableCalibrationSamples, usableCalibrationSamples.size(), CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");
                            setStartwerte(tempStartwerte);
                            double[][] tempRawStartwerte = computeInitValue(noMotionCalibrationSamplesWithoutAdditionalData, noMotionCalibrationSamplesWithoutAdditionalData.size(), RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
                            setRawStartwerte(tempRawStartwerte);

                            // Row 2 of computeInitValue holds the number of samples that survived
                            // cleaning, or the full count when no cleaning is set.
                            double countValidCalibrationSamplesUsed = tempStartwerte[2][0];

                            // Needs at least 200 clean samples and a repeated trend test over all
                            // raw still samples; otherwise the start values just stored are
                            // discarded.
                            if (!(countValidCalibrationSamplesUsed >= MIN_CLEAN_CALIB_SAMPLES) || !isNotMovingBasedOnTrend(noMotionCalibrationSamplesWithoutAdditionalData, RAW_CALIBRATION_MASK) || countValidCalibrationSamplesUsed < movementFreeSamplesUsed * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)) {
                                log.debug("too few clean recalibration samples, or user moved too much based on gauss distribution. restart");
                                // Passes false, so the dynamic threshold flags and counters
                                // survive the reset.
                                resetCalibration(false);
                                break notMoving;
                            } else {
                                log.info("recalibrating with " + movementFreeSamplesUsed + " global samples");
                                log.info("recalibrated with " + (int) countValidCalibrationSamplesUsed + " clean global samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
                                log.info("set recalibration values, first sample used " + usableCalibrationSamples.get(0)[0] + " - last sample used " + usableCalibrationSamples.get(usableCalibrationSamples.size() - 1)[0]);

                                // Only here does recalibration mark the start values as usable.
                                initSuccessful = true;
                                log.info("used No-Movement-Thresholds: Acceleration [m/s2]: " + (DISCARD_MOVEMENT_BASED_ON_ACCELERATION ? (ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) : "Acc Threshold not used") + " Angular Velocity [rad/s]: " + (DISCARD_MOVEMENT_BASED_ON_ACCELERATION ? (GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) : "Acc Threshold not used"));
                            }

                            if (DEBUG) {
                                outputStartwerte("valid calibration samples used", startwerte, startwerteStdDev, tempStartwerte[2]);
                            }
                        }
                    }
                }
            }
        } else {
            // Custom Calibration is disabled, so just finish the calibration with zero values

            initSuccessful = true;

            // Fixed start values: all zeros except gravity at the accZ index, with zero stdDev.
            double[] startwerteCalib = new double[CALIBRATION_MASK.length];
            startwerteCalib[3] = GRAVITATIONAL_ACCELERATION;
            double[] stdDevCalib = new double[CALIBRATION_MASK.length];
            double[][] locStartwerte = { startwerteCalib, stdDevCalib };
            setStartwerte(locStartwerte);

            double[] rawStartwerteCalib = new double[RAW_CALIBRATION_MASK.length];
            double[] rawStdDevCalib = new double[RAW_CALIBRATION_MASK.length];
            double[][] rawStartwerte = { rawStartwerteCalib, rawStdDevCalib };
            setRawStartwerte(rawStartwerte);
        }

        // Every evaluation empties the buffer; only samples picked for reuse above go back in.
        this.current_calibration_data_in.clear();

        // re-use the kept no-movement samples for the next recalibration
        if (calibrationSamplesToReUse != null) {
            this.current_calibration_data_in.addAll(calibrationSamplesToReUse);
        }
    }

    /**
     * Determines the initial calibration values from the no-movement ranges of the given samples.
     * @param calibrationInputs users static traces for initialization
     */
    @Override
    public boolean setupInitialValue(List<double[]> calibrationInputs) {

        // The first call records the time of the first sample; an empty list on that first call
        // makes get(0) throw IndexOutOfBoundsException.
        if (calibrationStartSampleTime == -1d) {
            calibrationStartSampleTime = calibrationInputs.get(0)[0];
            log.debug("*** calibration start sample time: " + calibrationStartSampleTime);
        }


        boolean potentialError = false;
        // The check is made on the first sample before the list is trimmed; the warning it leads
        // to is only logged later if calibration succeeds and samples remain.
        if(calibrationInputs.isEmpty() == false && calibrationInputs.get(0).length != CALIBRATION_MASK.length) {
            potentialError = true;
        }

        // Clearing the flag first puts isNotMovingBasedOnTrend into its pre-calibration mode, in
        // which it records maxCalibrationTrendInclination.
        initSuccessful = false;
        int lastStartOfMovement = 0;

        if (DO_CALIBRATION) {
            double[][] locStartwerte;
            List<double[]> usedSamples = new ArrayList<>();
            List<double[]> usedRawSamples = new ArrayList<>();
            List<double[]> samplesToRemove = new ArrayList<>();

            // Scanning only starts once more than 1200 inputs are available; with fewer,
            // usedSamples stays empty and the else branch below runs.
            if (calibrationInputs.size() > MAX_CALIB_SAMPLES) {

                // collect samples which should be used for calibration
                for (int i = 0; i < calibrationInputs.size() && usedSamples.size() < MAX_CALIB_SAMPLES - 1; i++) {
                    // filter all calibration_data_in that have been moved

                    // current sample is tested for being not-moving
                    double[] currentSample = calibrationInputs.get(i);

                    // when samples have already been tested for not-moving point to after those samples next:
                    if (samplesToRemove.size() == 0) {
                        // add next n samples
                        for(int j = i; j < i + NO_MOTION_TEST_SAMPLES_COUNT && j < calibrationInputs.size(); j++) {
                            // Same window scheme as in reCalculateBiasValues: fill up to 80
                            // samples starting at index i.
                            samplesToRemove.add(calibrationInputs.get(j));
                        }
                        // Skips the index past the window just filled.
                        i += samplesToRemove.size();
                    } else {
                        // remove first one, add next one
                        while(samplesToRemove.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                            // Keeps the window at 80 samples by dropping the oldest before adding
                            // the current one.
                            samplesToRemove.remove(0);
                        }
                        samplesToRemove.add(currentSample);
                    }

                    // if there are enough samples available for the check
                    boolean isNotMoving = false;
                    if (samplesToRemove.size() >= NO_MOTION_TEST_SAMPLES_COUNT) {
                        //test samples for beeing not-moving
                        isNotMoving = isNotMovingBasedOnTrend(samplesToRemove, RAW_CALIBRATION_MASK);
                    }
                    // add these samples to the samples used for calibration
                    if (isNotMoving) {
                        for(double[] sample : samplesToRemove) {
                            usedSamples.add(createGlobalizedAndProcessedSample(sample));
                            usedRawSamples.add(sample);
                        }
                        // clear the tested samples and point behind this last no-movement range
                        samplesToRemove.clear();
                        // Index just past the last still window; it decides below how much input
                        // to drop.
                        lastStartOfMovement = i;
                    }
                }
            }

            // Proceeds with at least 400 still samples unless the last still window reached the
            // input's end while fewer than 1200 were found, in which case more input may extend
            // the stretch; e.g. 880 samples ending at the last index wait, 1250 do not.
            if (usedSamples.size() >= MIN_CALIB_SAMPLES && !(usedSamples.size() < MAX_CALIB_SAMPLES && lastStartOfMovement == calibrationInputs.size() - 1)) {

                // discard the last samples and remove the used input samples
                int calibrationSamplesToRemoveOffset = Math.max(0, lastStartOfMovement - CALIB_SAMPLES_TO_DISCARD);
                // Drops up to 5 samples from the end of both lists; e.g. lastStartOfMovement 900
                // gives offset 895, so 5 are removed, and with 3 the offset is 0 and 3 are
                // removed.
                for (int j = 0; j < lastStartOfMovement - calibrationSamplesToRemoveOffset; j++) {
                    usedSamples.remove(usedSamples.size() - 1);
                    usedRawSamples.remove(usedRawSamples.size() - 1);
                }
                // Removes offset + 1 samples from the front of the caller's list, e.g. 896 for an
                // offset of 895.
                for (int j = 0; j <= calibrationSamplesToRemoveOffset; j++) {
                    calibrationInputs.remove(0);
                }

                final int movementFreeSamplesUsed = usedSamples.size();

                // Global and raw start values are stored before the check so the checks and log
                // lines can read them; a failed check clears them via resetCalibration.
                locStartwerte = computeInitValue(usedSamples, usedSamples.size(), CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "global");
                setStartwerte(locStartwerte);
                double[][] rawStartwerte = computeInitValue(usedRawSamples, usedRawSamples.size(), RAW_CALIBRATION_MASK, MAX_ALLOWED_CALIBRATION_STD_DEV, "localRaw");
                setRawStartwerte(rawStartwerte);

                // Number of samples left after cleaning, from row 2 of the result.
                double countValidCalibrationSamplesUsed = locStartwerte[2][0];

                // Success needs at least 200 clean samples and a passing trend test over all raw
                // still samples taken together.
                if ((countValidCalibrationSamplesUsed >= MIN_CLEAN_CALIB_SAMPLES) && isNotMovingBasedOnTrend(usedRawSamples, RAW_CALIBRATION_MASK) && countValidCalibrationSamplesUsed >= movementFreeSamplesUsed * (1 - MAX_ALLOWED_NO_MOTION_SAMPLES_OUTSIDE_TO_ALL)) {
                    log.info("calibrating with " + movementFreeSamplesUsed + " global samples");
                    log.info("calibrated with " + (int) countValidCalibrationSamplesUsed + " clean global samples samples (Std.Dev. multiplier bound=" + MAX_ALLOWED_CALIBRATION_STD_DEV + ")");
                    log.info("set initial values, first sample used " + usedSamples.get(0)[0] + " - last sample used " + usedSamples.get(usedSamples.size() - 1)[0]);

                    initSuccessful = true;
                    log.info("used No-Movement-Thresholds: Acceleration [m/s2]: " + (DISCARD_MOVEMENT_BASED_ON_ACCELERATION ? (ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) : "Acc Threshold not used") + " Angular Velocity [rad/s]: " + (DISCARD_MOVEMENT_BASED_ON_ACCELERATION ? (GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD) : "Acc Threshold not used"));

                    if (DEBUG) {
                        outputStartwerte("startwerte", startwerte, startwerteStdDev, locStartwerte[2]);
                    }
                } else {
                    log.debug("too few clean calibration samples, or user moved too much based on gauss distribution. restart");
                    // Clears the stored start values but keeps the dynamic threshold state.
                    resetCalibration(false);
                }
            } else {
                // remove input samples until last startOfMovementIndex to discard to old samples.
                for (int i = 0; i < lastStartOfMovement; i++) {
                    // Drops the inputs before the last still window, so the next call scans from
                    // there; with no still window found lastStartOfMovement is 0 and nothing is
                    // removed.
                    calibrationInputs.remove(0);
                }
            }
        } else {
            // Custom Calibration is disabled, so just finish the calibration with zero values

            initSuccessful = true;

            // Same fixed defaults as in reCalculateBiasValues: zeros, gravity at index 3, zero
            // stdDev.
            double[] startwerteCalib = new double[CALIBRATION_MASK.length];
            startwerteCalib[3] = GRAVITATIONAL_ACCELERATION;
            double[] stdDevCalib = new double[CALIBRATION_MASK.length];
            double[][] locStartwerte = { startwerteCalib, stdDevCalib };
            setStartwerte(locStartwerte);

            double[] rawStartwerteCalib = new double[RAW_CALIBRATION_MASK.length];
            double[] rawStdDevCalib = new double[RAW_CALIBRATION_MASK.length];
            double[][] rawStartwerte = { rawStartwerteCalib, rawStdDevCalib };
            setRawStartwerte(rawStartwerte);
        }


        // Logged only after a success with inputs left, using the first remaining sample's length.
        if(potentialError && calibrationInputs.size() > 0 && initSuccessful) {
            log.warn("number of fields in sample (" + calibrationInputs.get(0).length+")" + "does not match length of calibration mask (" + CALIBRATION_MASK.length+")");
        }

        return initSuccessful;
    }

    @Override
    protected void resetCalibration(boolean resetDynamicValues) {
        initSuccessful = false;
        startwerte = null;
        startwerteStdDev = null;
        rawStartwerte = null;
        rawStartwerteStdDev = null;
        if(resetDynamicValues) {
            foundDynamicAccThresholdCounter = 0;
            foundDynamicGyroThresholdCounter = 0;
            dynamicGyroThresholdValid = false;
            dynamicAccThresholdValid = false;
        }
    }

    @Override
    protected boolean isNotMovingBasedOnThreshold(double[] sample, List<double[]> inputListOfSamplesForTrendTest, boolean updateThresholds) {
        boolean inputSampleDataIsNoMotion = true;
        boolean runTrendTest = false;

        if(DISCARD_MOVEMENT_BASED_ON_ACCELERATION) { // check thresholds on acceleration data
            // E.g. acc (0, 0, 9.5) gives norm 9.5 and |9.5 - 9.81| = 0.31, inside the default band
            // 0..0.433, so the sample counts as still.
            double accNorm = Math.sqrt(Math.pow(sample[1], 2) + Math.pow(sample[2], 2) + Math.pow(sample[3], 2));
            accNorm = Math.abs(accNorm - GRAVITATIONAL_ACCELERATION);

            if (!(accNorm <= ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD && accNorm >= ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD)) {
                inputSampleDataIsNoMotion = false;

                if (updateThresholds) {
                    // The trend test needs a full window of 80 samples; with fewer, the flag below
                    // becomes false.
                    runTrendTest = (inputListOfSamplesForTrendTest.size() >= NO_MOTION_TEST_SAMPLES_COUNT);
                    if(runTrendTest) {
                        runTrendTest = isNotMovingBasedOnTrend( inputListOfSamplesForTrendTest, RAW_CALIBRATION_MASK );
                    }
                    dynamicAccThresholdValid = runTrendTest;
                }
            }
        }

        if(DISCARD_MOVEMENT_BASED_ON_ANGLULAR_VELOCITY) { // check thresholds on angular velocity data from gyro sensor
            // No gravity is subtracted here, since a resting gyro reads about zero.
            double omegaNorm = Math.sqrt(Math.pow(sample[4], 2) + Math.pow(sample[5], 2) + Math.pow(sample[6], 2));

            if (!(omegaNorm <= GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD && omegaNorm >= GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD)) {
                inputSampleDataIsNoMotion = false;

                if (updateThresholds) {
                    if (!runTrendTest) {
                        runTrendTest = (inputListOfSamplesForTrendTest.size() >= NO_MOTION_TEST_SAMPLES_COUNT);
                        if(runTrendTest) {
                            runTrendTest = isNotMovingBasedOnTrend( inputListOfSamplesForTrendTest, RAW_CALIBRATION_MASK );
                        }
                    }
                    // Reuses the acceleration branch's trend result when it already ran and
                    // passed; with fewer than 80 samples the flag is false.
                    dynamicGyroThresholdValid = (inputListOfSamplesForTrendTest.size() >= NO_MOTION_TEST_SAMPLES_COUNT) ? runTrendTest : false;
                }

                // Returns the same value as the final return; with both checks on, a sample counts
                // as still only if it is inside both bands.
                return inputSampleDataIsNoMotion;
            }
        }

        return inputSampleDataIsNoMotion;
    }

    /**
     * Derives new movement bands from a list of samples: with fewer than 80 samples, any band not
     * yet valid is opened wide; otherwise, if the trend test passes, the band is centred on the
     * median's magnitude and widened by its stdDev. Returns the trend result, or true for a short
     * list.
     */
    protected boolean updateDynamicAccGyroThresholds(List<double[]> inputListOfSamplesForTrendTest, boolean[] maskToApplyOnInputListOfSample) {

        boolean inputSampleDataIsNoMotion = true;
        int listSize = inputListOfSamplesForTrendTest.size();

        if (listSize < NO_MOTION_TEST_SAMPLES_COUNT) {
            // reset to values which detect no-movement
            if (!dynamicAccThresholdValid) {
                // ±Integer.MAX_VALUE puts every sample inside the band, so all samples count as
                // still until a band is derived.
                ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
                ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = -Integer.MAX_VALUE;
            }
            if (!dynamicGyroThresholdValid) {
                GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = Integer.MAX_VALUE;
                GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = -Integer.MAX_VALUE;
            }
        } else {
            log.debug("searching for dynamic not-moving-threshold:");
            // The median is the centre of the band and also the reference for the stdDev below.
            double[] dynamicThresholdSamplesMedian = calcMedian(inputListOfSamplesForTrendTest, listSize, maskToApplyOnInputListOfSample, false, "dynamicThresholds");
            dynamicThresholdSamplesMean = calcMean(inputListOfSamplesForTrendTest, listSize, maskToApplyOnInputListOfSample, false, "dynamicThresholds");
            dynamicThresholdSamplesStdDev = calcStdDev(inputListOfSamplesForTrendTest, listSize, maskToApplyOnInputListOfSample, dynamicThresholdSamplesMedian);

            inputSampleDataIsNoMotion = isNotMovingBasedOnTrend(inputListOfSamplesForTrendTest, maskToApplyOnInputListOfSample);
            log.debug("++++++ No Movement: " + inputSampleDataIsNoMotion);
            // A band is derived only while none is valid and the samples pass the trend test;
            // later calls keep it until the flag is cleared.
            if (!dynamicAccThresholdValid && inputSampleDataIsNoMotion) {
                foundDynamicAccThresholdCounter++;

                // calculate norm of median as threshold
                double accMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMedian[1], 2) + Math.pow(dynamicThresholdSamplesMedian[2], 2) + Math.pow(dynamicThresholdSamplesMedian[3], 2));
                accMagnitude = Math.abs(accMagnitude - GRAVITATIONAL_ACCELERATION);
                // calculate norm of stdDev
                double accStdMagnitude = Math.abs(Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[1], 2) + Math.pow(dynamicThresholdSamplesStdDev[2], 2) + Math.pow(dynamicThresholdSamplesStdDev[3], 2)));

                // Band = magnitude ± (2 + counter/5)·stdMagnitude; e.g. magnitude 0.05,
                // stdMagnitude 0.1, counter 1 gives -0.17 .. 0.27, and counter 3 gives -0.21 ..
                // 0.31.
                ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = accMagnitude - 2 * accStdMagnitude - this.foundDynamicAccThresholdCounter * (accStdMagnitude / 5);
                ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = accMagnitude + 2 * accStdMagnitude + this.foundDynamicAccThresholdCounter * (accStdMagnitude / 5);
                dynamicAccThresholdValid = true;
            }
            log.debug("dynamic acc threshold: " + ACC_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + ACC_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\nincrease-counter: " + this.foundDynamicAccThresholdCounter);

            // Same derivation for angular rate, without subtracting gravity from the magnitude.
            if (!dynamicGyroThresholdValid && inputSampleDataIsNoMotion) {
                foundDynamicGyroThresholdCounter++;

                // calculate norm of median as threshold
                double gyroMagnitude = Math.sqrt(Math.pow(dynamicThresholdSamplesMedian[4], 2) + Math.pow(dynamicThresholdSamplesMedian[5], 2) + Math.pow(dynamicThresholdSamplesMedian[6], 2));
                // calculate norm of stdDev
                double gyroStdMagnitude = Math.abs(Math.sqrt(Math.pow(dynamicThresholdSamplesStdDev[4], 2) + Math.pow(dynamicThresholdSamplesStdDev[5], 2) + Math.pow(dynamicThresholdSamplesStdDev[6], 2)));

                GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD = gyroMagnitude - 2 * gyroStdMagnitude - this.foundDynamicGyroThresholdCounter * (gyroStdMagnitude / 5);
                GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD = gyroMagnitude + 2 * gyroStdMagnitude + this.foundDynamicGyroThresholdCounter * (gyroStdMagnitude / 5);
                dynamicGyroThresholdValid = true;
            }
            log.debug("dynamic gyro threshold: " + GYRO_NO_MOVEMENT_XYZ_LOWER_THRESHOLD + "-" + GYRO_NO_MOVEMENT_XYZ_UPPER_THRESHOLD + "\nincrease-counter: " + this.foundDynamicGyroThresholdCounter);
        }


        return inputSampleDataIsNoMotion;
    }

    @Override
    protected boolean isNotMovingBasedOnTrend(List<double[]> inputListOfSamplesForTrendTest, boolean[] maskToApplyOnInputListOfSample) {
        boolean inputSampleDataIsNoMotion = true;
        //NOTE: maybe use linear regressor method instead of arctan based trend inclination
        // find no motion-trend-inclination from static samples of observation data for each data column
        // these values will be checked for against the gradient/trend of later data
        double[] samplesTrendInclinationDegrees = getSamplesTrendInclination_deg(inputListOfSamplesForTrendTest, maskToApplyOnInputListOfSample);

        // Adjustment/update to ensure that during re-calibration, the already determined no-movement trend is guaranteed
        if(maxCalibrationTrendInclination < allowedTrendInclination_deg && initSuccessful == true) {
            // decrease the allowed inclination to the calibration's max inclination, but to at most 1 degree
            allowedTrendInclination_deg = Math.min(maxCalibrationTrendInclination, 1d);
        }

        // Double.MIN_VALUE is the smallest positive double, so any non-zero angle replaces it.
        double maxTrendInclinationFound = Double.MIN_VALUE;
        for (double trendInclination : samplesTrendInclinationDegrees) {
            final double trendInclinationMagnitude = Math.abs(trendInclination);
            // A NaN angle compares false and marks the list as moving; the loop stops at the first
            // failing column.
            inputSampleDataIsNoMotion &= (trendInclinationMagnitude <= allowedTrendInclination_deg);
            if(inputSampleDataIsNoMotion == false) {
                break;
            } else {
                if(trendInclinationMagnitude > maxTrendInclinationFound) {
                    maxTrendInclinationFound = trendInclinationMagnitude;
                }
            }
        }

        // automatically use the so far steepest found trend inclination as allowed inclination
        if(inputSampleDataIsNoMotion) {
            // Before the first calibration the steepest passing angle is stored as the later cap;
            // afterwards the limit may only grow to the steepest angle seen.
            if (!initSuccessful) {
                // use these trend inclinations as max trend/gradient of inclination which won't cause a recalibration when found by the
                // trend test
                usedCalibrationTrendInclinations = samplesTrendInclinationDegrees;
                maxCalibrationTrendInclination = maxTrendInclinationFound;
            } else {
                if(allowedTrendInclination_deg < maxTrendInclinationFound) {
                    allowedTrendInclination_deg = maxTrendInclinationFound;
                }
            }
        }

        return inputSampleDataIsNoMotion;
    }

    /**
     * Convenience overload without cleaning: a multiplier of -1 skips the std-dev filter.
     */
    private double[][] computeInitValue(List<double[]> samplesInput, int countValidCalibrationSamplesUsed, boolean[] maskToApplyToData) {
        return computeInitValue(samplesInput, countValidCalibrationSamplesUsed, maskToApplyToData, -1, "");
    }
    @Override
    protected double[][] computeInitValue(List<double[]> samplesInput, int countValidCalibrationSamplesUsed, boolean[] maskToApplyToData, double stdDevMultiplier, String debugDescription) {
        // Without cleaning the count is the value passed in, not recounted.
        double[] validCalibrationValuesUsed = { countValidCalibrationSamplesUsed };
        double[] values_avg = calcMedian(samplesInput, samplesInput.size(), maskToApplyToData, false, debugDescription);
        double[] startervalues_avg_using_mean = calcMean(samplesInput, samplesInput.size(), maskToApplyToData, false, debugDescription);

        // The spread is measured around the median, not the mean.
        double[] startervalues_stdDev = calcStdDev(samplesInput, samplesInput.size(), maskToApplyToData, values_avg);

        /**
         * cleaning out every sample that is more than stdDevMultiplier times the standard deviation away from the mean
         */
        if (stdDevMultiplier > 0) {
            // Collects the samples kept by the filter; only their count, mean and stdDev are used
            // afterwards.
            List<double[]> cleanedSampleList_for_debugging = new ArrayList<double[]>();

            stdDevMultiplier = Math.abs(stdDevMultiplier);
            // remove samples whose values are too much moved from the means
            for (int i = 0; i < countValidCalibrationSamplesUsed; i++) {
                // One masked column outside its band is enough to drop the whole sample.
                boolean keepValue = true;
                double[] current_sample = samplesInput.get(i);

                for (int maskIndex = 0; maskIndex < startervalues_avg_using_mean.length; maskIndex++) {
                    // skip masked values
                    if (maskToApplyToData[maskIndex] == false) {
                        continue;
                    }

                    final double calc_mean = startervalues_avg_using_mean[maskIndex];
                    final double current_value = current_sample[maskIndex];
                    final double current_stdDev = startervalues_stdDev[maskIndex];
                    final double max_allowedVariance = current_stdDev * stdDevMultiplier;

                    // E.g. mean 0.1, stdDev 0.02 and multiplier 1.5 give a band of 0.07 .. 0.13; a
                    // value of 0.14 drops the sample.
                    if (current_value < calc_mean - max_allowedVariance || current_value > calc_mean + max_allowedVariance) {
                        log.debug("discarded sample " + current_sample[0]);
                        keepValue = false; // complete line of data is discarded/considered to be invalid
                    }
                }

                // only use this kind of sample for calculating the "clean" avg values and std deviations
                if (keepValue) {
                    cleanedSampleList_for_debugging.add(current_sample);
                }
            }

            // re-calculating average values and stdDev after data cleanup
            validCalibrationValuesUsed = new double[1];
            // If every sample was dropped the count is 0, and the recomputed mean becomes NaN
            // through division by zero.
            validCalibrationValuesUsed[0] = cleanedSampleList_for_debugging.size();
            startervalues_avg_using_mean = calcMean(cleanedSampleList_for_debugging, (int) validCalibrationValuesUsed[0], maskToApplyToData, false, "clean");
            startervalues_stdDev = calcStdDev(cleanedSampleList_for_debugging, (int) validCalibrationValuesUsed[0], maskToApplyToData, startervalues_avg_using_mean);
        } else {
            log.debug("calibrating with all " + (int)validCalibrationValuesUsed[0] + " " + debugDescription + " samples");
        }

        // Row 0 is the median, not the mean computed above.
        double[][] ret ={ values_avg , startervalues_stdDev, validCalibrationValuesUsed };
        return ret;
    }

    /**
     * Per masked column, sorts the first nsamples values and takes the element at index size/2;
     * unmasked columns get 0. Optionally writes the masked values to a CSV file for debugging.
     */
    private double[] calcMedian(List<double[]> samples_in, int nsamples, boolean[] maskToApplyToData, boolean debugShouldWriteToCSVFile, String debugDescription)  {
        double[] median = new double[maskToApplyToData.length];
        double[] values;
        List<List<Double>> columnsAsRows = new ArrayList<>();
        String filename = debugDescription + "_startwerteWithMedian.txt";

        if(debugShouldWriteToCSVFile) {
            TextFileOutput.generateCSVFileFromTextRows(CALIBRATION_HEADER, new ArrayList<String>(), PATH, filename);
        }

        if(USE_MEDIAN) {
            if(debugShouldWriteToCSVFile) {
                for (int i = 0; i < nsamples; i++) {
                    values = samples_in.get(i);
                    String debugSampleString = TextFileOutput.getFormattedValueString(values[0]) + "; ";
                    for (int j = 0; j < maskToApplyToData.length; j++) {
                        if (maskToApplyToData[j]) {
                            debugSampleString += TextFileOutput.getFormattedValueString(values[j]) + ";  ";
                        }
                    }
                    TextFileOutput.appendTextToFile(CALIBRATION_HEADER, debugSampleString + "\n", PATH, filename);
                }
                TextFileOutput.closeWriter(PATH, filename);
            }
            for (int i = 0; i < nsamples; i++) {
                values = samples_in.get(i);
                for (int j = 0; j < maskToApplyToData.length; j++) {
                    // A list is created for every column, masked or not, so the loop below can
                    // fetch each index.
                    if (columnsAsRows.size() <= j) {
                        columnsAsRows.add(new ArrayList<>());
                    }
                    if (maskToApplyToData[j]) {
                        columnsAsRows.get(j).add(values[j]);
                    }
                }
            }
            for(int k = 0; k < median.length; k++) {
                List<Double> list = columnsAsRows.get(k);
                Collections.sort(list);
                if(maskToApplyToData[k]) {
                    // Takes the upper middle for even counts: sorted [1, 2, 3, 4] gives 3, sorted
                    // [1, 2, 3] gives 2.
                    median[k] = list.get(list.size() / 2);
                } else {
                    median[k] = 0d;
                }
            }
        }
        return median;
    }

    /**
     * Sums the first nsamples entries per masked column and divides by nsamples; unmasked columns
     * stay 0.
     */
    private double[] calcMean(List<double[]> samples_in, int nsamples, boolean[] maskToApplyToData, boolean debugShouldWriteToCSVFile, String debugDescription) {
        double[] mean = new double[maskToApplyToData.length];
        double[] values;
        String filename = debugDescription + "_startwerte.txt";

        // debug output of startervalues
        if(debugShouldWriteToCSVFile) {
            TextFileOutput.generateCSVFileFromTextRows(CALIBRATION_HEADER, new ArrayList<String>(), PATH, filename);
        }

        for(int i = 0; i < nsamples; i++) {
            values = samples_in.get(i);
            String debugSampleString = TextFileOutput.getFormattedValueString(values[0]) + "; ";
            for(int j = 0; j < maskToApplyToData.length; j++) {
                // only search for valid/present values, for others use mean of 0
                if(maskToApplyToData[j]) {
                    mean[j] += values[j];
                    debugSampleString += TextFileOutput.getFormattedValueString(values[j]) + ";  ";
                }
            }
            if(debugShouldWriteToCSVFile) {
                TextFileOutput.appendTextToFile(CALIBRATION_HEADER, debugSampleString + "\n", PATH, filename);
            }
        }
        if(debugShouldWriteToCSVFile) {
            TextFileOutput.closeWriter(PATH, filename);
        }
        for(int k = 0; k < mean.length; k++) {
            // only search for valid/present values, for others use mean of 0
            if(maskToApplyToData[k]) {
                // With nsamples 0 this is 0/0, so masked columns become NaN.
                mean[k] /= nsamples;
            }
        }
        return mean;
    }

    /**
     * Sample standard deviation with n - 1 in the denominator, measured around the given reference
     * values, which may be medians.
     */
    private double[] calcStdDev(List<double[]> samples_in, int nsamples, boolean[] maskToApplyToData, double[] mean) {
        double[] stdDev = new double[maskToApplyToData.length];
        double[] values;
        // find standard deviation for data column
        for(int i = 0; i < nsamples; i++) {
            values = samples_in.get(i);
            for(int j = 0; j < mean.length; j++) {
                // only search for valid/present values, for others use mean of 0
                if(maskToApplyToData[j]) {
                    double help_square = Math.pow(values[j] - mean[j], 2);
                    stdDev[j] += help_square;
                }
            }
        }
        for(int k = 0; k < mean.length; k++) {
            // only search for valid/present values, for others use mean of 0
            if(maskToApplyToData[k]) {
                // With a single sample this is 0/0 and gives NaN.
                double help_wurzel = Math.sqrt(stdDev[k] / (nsamples - 1));
                stdDev[k] = help_wurzel;
            }
        }
        return stdDev;
    }

    /**
     * Per masked column, fits a least-squares line of value against time since the first sample
     * and returns its slope as an angle in degrees; unmasked columns get 0.
     */
    private double[] getSamplesTrendInclination_deg(List<double[]> samples, boolean[] maskToApplyToData) {
        // Returns null for a null or empty list.
        if(samples == null || samples.size() == 0) { // cant handle empty lists
            return null;
        }
        final int nsamples = samples.size();
        final int sampleLineLength = maskToApplyToData.length;

        // find no motion-trend-inclination from static samples of observation data for each data column
        // these values will be checked for against the gradient/trend of later data

        // create time-offset values list from times
        List<double[]> sampleTimeAsXOffsetList = new ArrayList<>();
        // Time sits at index 0; times are made relative to the first sample.
        final double timeStartOffset = samples.get(0)[0];
        for(double[] sample : samples) {
            double[] sampleLine = new double[sampleLineLength];

            // x = t - t0

            final double valueOfX = sample[0] - timeStartOffset; // t is written at index 0

            // use same value for all data column entries
            for(int i = 0; i < sampleLineLength; i++) {
                // Every column gets the same time offset, so calcMean can average it per column
                // with the same mask.
                sampleLine[i] = valueOfX;
            }

            sampleTimeAsXOffsetList.add(sampleLine);
        }

        double[] xAvgVectors = calcMean(sampleTimeAsXOffsetList, nsamples, maskToApplyToData, false, "trendXAvg");
        double[] yAvgVectors = calcMean(samples, nsamples, maskToApplyToData, false, "trendYAvg");
        double[] trendInclinations_deg = new double[sampleLineLength];

        /**
         * per data column:
         * 	slope = sum((x - x_avg) * (y - y_avg)) / sum((x - x_avg)^2)
         * 	trend = atan(slope) in degrees
         */
        double[] trendSum_i = new double[sampleLineLength];
        double[] trendSum_j = new double[sampleLineLength];
        // Accumulates Σ(x - x̄)(y - ȳ) and Σ(x - x̄)² per masked column.
        for(int j = 0; j < nsamples; j++) {
            for(int colIndex = 0; colIndex < sampleLineLength; colIndex++) {
                if(maskToApplyToData[colIndex]) {

                    final double x_j = sampleTimeAsXOffsetList.get(j)[colIndex];
                    final double x_avg = xAvgVectors[colIndex];
                    final double y_ij = samples.get(j)[colIndex];
                    final double y_avg = yAvgVectors[colIndex];

                    trendSum_i[colIndex] += (x_j - x_avg) * (y_ij - y_avg);
                    trendSum_j[colIndex] += Math.pow(x_j - x_avg, 2);
                }
            }
        }

        for(int i = 0; i < sampleLineLength; i++) {
            if(maskToApplyToData[i]) {
                // E.g. times 0, 1, 2 with values 5.0, 5.1, 5.2: x̄ = 1, Σxy = 0.2, Σxx = 2, slope
                // 0.1, angle ≈ 5.71°, above the default 2°. With identical times Σxx is 0 and the
                // angle is NaN.
                trendInclinations_deg[i] = Math.toDegrees(Math.atan(trendSum_i[i]/ trendSum_j[i]));
            }
        }

        return trendInclinations_deg;
    }

    /**
     * local orientation data (acc, gyro, magn - oriented in sensor coordinates)
     * converted to world coordinates (att data in WORLD coordiantes)
     * also, useful additional output data is computed from quaternation (yaw..)
     * @param sample
     * @return
     */
    private final double[] createGlobalizedAndProcessedSample(double[] sample) {
        // Builds a 22-entry sample from the raw one, rotates its three vectors and, when
        // computeAdditional is set, fills in local Z acceleration and yaw.
        double[] sampleGlobal = new double[CALIBRATION_MASK.length];
        // Copies at most 14 fields (time, acc, gyro, magn, quaternion); entries from 14 on start
        // at 0.
        System.arraycopy(sample, 0, sampleGlobal, 0, Math.min(sample.length, sampleGlobal.length-ADDITIONAL_VALUES_IN_SAMPLE));

            //
            // correction of local data to world coordinates (acc, gyro, magn)
            //
            double[] AccLocal = new double[] { sampleGlobal[1], sampleGlobal[2], sampleGlobal[3] };
            double[] GyroLocal = new double[] { sampleGlobal[4], sampleGlobal[5], sampleGlobal[6] };
            double[] MagnLocal = new double[] { sampleGlobal[7], sampleGlobal[8], sampleGlobal[9] };

            double qW = sampleGlobal[10];
            double qX = sampleGlobal[11];
            double qY = sampleGlobal[12];
            double qZ = sampleGlobal[13];
            // The rotation matrix is built from the sample's own quaternion at indices 10 to 13.
            double[][] nwuRotationMatrixOfSample = getNWURotationMatrixOfSample(sampleGlobal);

            // Acceleration, angular rate and magnetic field are each passed with that matrix to
            // Quaternion.globalCoord, and the results replace the local values in place.
            double[] AccGlobal = Quaternion.globalCoord(AccLocal, nwuRotationMatrixOfSample);
            sampleGlobal[1] = AccGlobal[0];
            sampleGlobal[2] = AccGlobal[1];
            sampleGlobal[3] = AccGlobal[2];
            double[] GyroGlobal = Quaternion.globalCoord(GyroLocal, nwuRotationMatrixOfSample);
            sampleGlobal[4] = GyroGlobal[0];
            sampleGlobal[5] = GyroGlobal[1];
            sampleGlobal[6] = GyroGlobal[2];
            double[] MagnGlobal = Quaternion.globalCoord(MagnLocal, nwuRotationMatrixOfSample);
            sampleGlobal[7] = MagnGlobal[0];
            sampleGlobal[8] = MagnGlobal[1];
            sampleGlobal[9] = MagnGlobal[2];


            if (computeAdditional) {
                //
                // useful additional output data is computed from quaternation (yaw..)
                //
                sampleGlobal[CALIBRATION_MASK.length - ADDITIONAL_VALUES_IN_SAMPLE + 1-1] = AccLocal[2];
                // Index 15 is yaw; for a unit quaternion 2(w² + x²) - 1 equals 1 - 2(y² + z²).
                // E.g. the identity quaternion gives 0, and w = z = √0.5 gives atan2(1, 0) = π/2.
                sampleGlobal[CALIBRATION_MASK.length - ADDITIONAL_VALUES_IN_SAMPLE + 2-1] = Math.atan2(2 * (qW * qZ + qX * qY), (qW * qW + qX * qX) * 2 - 1);
            }
        return sampleGlobal;
    }

    @Override
    protected double[][] getNWURotationMatrixOfSample(double[] sample) {
        // Builds the rotation matrix from the quaternion fields at indices 10 to 13.
        return Quaternion.quatMatrix(sample[10], sample[11], sample[12], sample[13]);
    }

    @Override
    protected double[][] getNWURotationMatrixOfCalibration() {
        // Uses the per-column medians of the quaternion fields from the raw still samples; raw
        // start values must be set before this is called.
        return Quaternion.quatMatrix(rawStartwerte[10], rawStartwerte[11], rawStartwerte[12], rawStartwerte[13]);
    }

    @Override
    protected double[] getRawGyroscopeCalibrationMeanNWU_rad_s() {
        // Indices 4 to 6 of the raw medians; the raw getters read the fields directly, so they
        // need raw start values to be set.
        return new double[] { rawStartwerte[4], rawStartwerte[5], rawStartwerte[6] };
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationMeanNED_rad_s() {
        // NED form of the raw gyroscope medians, converted by AlignmentNED.
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationMeanNWU_rad_s());
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationStdDevNWU_rad_s() {
        return new double[] { rawStartwerteStdDev[4], rawStartwerteStdDev[5], rawStartwerteStdDev[6] };
    }

    @Override
    public synchronized double[] getRawGyroscopeCalibrationStdDevNED_rad_s() {
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationStdDevNWU_rad_s());
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationMeanNWU_gauss() {
        return new double[] { rawStartwerte[7], rawStartwerte[8], rawStartwerte[9] };
    }

    @Override
    public double[] getRawMagnetometerCalibrationMeanNED_gauss() {
        return AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationMeanNWU_gauss());
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationStdDevNWU_gauss() {
        return new double[] { rawStartwerteStdDev[7], rawStartwerteStdDev[8], rawStartwerteStdDev[9] };
    }

    @Override
    public synchronized double[] getRawMagnetometerCalibrationStdDevNED_gauss() {
        return AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationStdDevNWU_gauss());
    }

    /**
     * returns the gyroscopes bias (= mean)
     * @return
     */
    @Override
    public synchronized double[] getRawGyroscopeCalibrationBiasNWU_rad_s() {
        // The bias is taken to be the raw mean, here the raw median values.
        return getRawGyroscopeCalibrationMeanNWU_rad_s();
    }

    @Override
    public double[] getRawGyroscopeCalibrationBiasNED_rad_s() {
        return AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationBiasNWU_rad_s());
    }

    /**
     * Returns the raw uncalibrated accelerometer mean (NWU)
     */
    @Override
    public synchronized double[] getRawAccelerometerCalibrationMeanNWU_m_s2() {
        return new double[] { rawStartwerte[1], rawStartwerte[2], rawStartwerte[3] };
    }

    /**
     * returns the accelerometers bias: the NED mean plus the gravity rotated by the transposed given matrix, converted to NWU
     * @param NEDtoMeanRotationTransposed
     * @return
     */
    @Override
    public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2(Matrix NEDtoMeanRotationTransposed) {
        // Gravity as a column vector in NED, pointing down with 9.81.
        double[][] gravity = { { 0 }, { 0 }, { GRAVITATIONAL_ACCELERATION } };

        Matrix matrix = (new Matrix(new double[][]{AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationMeanNWU_m_s2())})).transpose();
        // Adds the transpose of the given matrix times gravity to the NED mean; with an identity
        // matrix only the third component changes, e.g. -9.79 becomes 0.02.
        matrix = matrix.plus(NEDtoMeanRotationTransposed.transpose().times(new Matrix(gravity)));

        // Converts the NED column vector back to NWU and flattens it to a plain array.
        return AlignmentNED.getNWUfromNEDColVec(matrix).getColumnPackedCopy();
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationBiasNWU_m_s2() {
        // Null until calculateStaticCalibrationRollPitchYawNED has stored roll, pitch and yaw; the
        // rotation built from them is passed on untransposed.
        if(calibrationRollPitchYawNEDFromCoarseAlignment_rad != null) {
            double[][] rpyCoarseAlignment_rad = { calibrationRollPitchYawNEDFromCoarseAlignment_rad };
            Matrix NEDtoMeanRotation = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(new Matrix(rpyCoarseAlignment_rad).transpose());
            return getRawAccelerometerCalibrationBiasNWU_m_s2(NEDtoMeanRotation);
        }
        return null;
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationBiasNED_m_s2() {
        double[] rawAccelerometerCalibrationBiasNWU_m_s2 = getRawAccelerometerCalibrationBiasNWU_m_s2();
        return (rawAccelerometerCalibrationBiasNWU_m_s2 != null) ? AlignmentNED.getNEDfromNWU(rawAccelerometerCalibrationBiasNWU_m_s2) : null;
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationStdDevNWU_m_s2() {
        return new double[] { rawStartwerteStdDev[1], rawStartwerteStdDev[2], rawStartwerteStdDev[3] };
    }

    @Override
    public synchronized double[] getRawAccelerometerCalibrationStdDevNED_m_s2() {
        return AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationStdDevNWU_m_s2());
    }

    @Override
    public synchronized double[] calculateStaticCalibrationRollPitchYawNED() {
        // Needs raw start values; it converts the acc, gyro and magn medians to NED before the
        // alignment.
        double[] meanOfRawAccelerometerCalibrationNED_m_s2 = AlignmentNED.getNEDfromNWU(getRawAccelerometerCalibrationMeanNWU_m_s2());
        double[] meanOfRawGyroscopeCalibrationNED_rad_s = AlignmentNED.getNEDfromNWU(getRawGyroscopeCalibrationMeanNWU_rad_s());
        double[] meanOfRawMagnetometerCalibrationNED_gauss = AlignmentNED.getNEDfromNWU(getRawMagnetometerCalibrationMeanNWU_gauss());

        // The result is stored, and the accelerometer bias getters depend on it.
        calibrationRollPitchYawNEDFromCoarseAlignment_rad = AlignmentNED.getRollPitchYawFromStaticData(new double[] {
                // acceleration
                meanOfRawAccelerometerCalibrationNED_m_s2[0], meanOfRawAccelerometerCalibrationNED_m_s2[1], meanOfRawAccelerometerCalibrationNED_m_s2[2],
                // gyroscope
                meanOfRawGyroscopeCalibrationNED_rad_s[0], meanOfRawGyroscopeCalibrationNED_rad_s[1], meanOfRawGyroscopeCalibrationNED_rad_s[2],
                // magnetometer
                meanOfRawMagnetometerCalibrationNED_gauss[0], meanOfRawMagnetometerCalibrationNED_gauss[1], meanOfRawMagnetometerCalibrationNED_gauss[2] });
        return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
    }

    @Override
    public synchronized double[] getCalibrationRollPitchYawNED() {
        // Null until calculateStaticCalibrationRollPitchYawNED has run.
        return calibrationRollPitchYawNEDFromCoarseAlignment_rad;
    }

    @Override
    public synchronized void registerObserver(CalibrationObserver observer) {
        // Null and already registered (equal) observers are ignored.
        if(observer != null && observers.contains(observer) == false) {
            observers.add(observer);
        }
    }

    /**
     * calls the methods of the observers
     */
    @Override
    protected synchronized void informObserversCalibrationChanged() {
        // Notifies the observers in registration order, passing this calibration.
        for(CalibrationObserver observer : observers) {
            observer.calibrationChanged(this);
        }
    }
}
