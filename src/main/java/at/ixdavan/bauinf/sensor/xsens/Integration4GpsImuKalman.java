/*
 * Turns batches of calibrated and raw inertial samples into pedestrian dead-reckoning positions,
 * optionally corrected by a strapdown Kalman filter, GPS and a barometer.
 * positionFromAccelerationPrivate pushes each new sample into a sliding window, predicts the
 * strapdown filter, prepares GPS and barometer data and runs
 * lookAheadAndAnalyzeFollowingDataValues, then decides from three zero-velocity criteria whether
 * the current sample is a ZUPT. A ZUPT goes to processZUPTstate, which closes the step, rotates it
 * with the 2D heading matrix r11..r22, fuses height and GPS and appends positions; any other
 * sample goes to processNonZUPTstate, which mainly accumulates step time. Nearly all state lives
 * in fields kept across calls: the displacement since the last ZUPT (dxyz_w), the step time dt,
 * running totals, look-ahead rows and stacks. Internally x points north and y west (minus east),
 * and emitted positions are converted to east, north, up.
 */
package at.ixdavan.bauinf.sensor.xsens;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.sensor.ublox.NavPosLLHCmd;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Integration4GpsImuKalman extends Integration {
    protected static final Logger log = Logger.getLogger(Integration4GpsImuKalman.class);

    /**
     * Shared formatter for logPositionToConsole: comma as decimal separator, dot for grouping, at
     * most four fraction digits.
     */
    protected static final DecimalFormat commaDecimalFormat;

    static {
        // The symbols start from the default locale and the two separators are then forced, so
        // console output looks the same whatever the locale is.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');

        // With the pattern "#.####" a timestamp 12.34567 prints as "12,3457", and trailing zeros
        // are dropped, so 2.5 prints as "2,5".
        commaDecimalFormat = new DecimalFormat("#.####", otherSymbols);
    }

    /**
     * 	Debug
     */
    public final boolean DEBUG = false;

    protected final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
    
    /** write out message files when a StrapdownFilter is running */
    protected final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;

    /**
     * dt is the time accumulated since the last ZUPT sample; processNonZUPTstate adds to it, and
     * processZUPTstate uses it as the step duration and clears it.
     */
    private double dt = 0.0, lastDt;
    /**
     * startDirectionGPS is copied into every emitted RawPosition; it becomes true when
     * INIT_GPS_ANGLE is off or when the heading is aligned to the GPS track. step holds the ZUPT
     * decision of the current sample.
     */
    private boolean startDirectionGPS = false, step;
    private boolean external_Position_Change = false;

    /**
     * nstep counts ZUPT samples, not accepted steps; nlook counts loop passes for the start-up
     * fault check; nLookAhead is zero right after a ZUPT, which makes the next look-ahead pass
     * rebuild every window row; nDIM is the column count of a look-ahead row.
     */
    private int nstep = 0, nstepold = 0, nlook = 0, nLookAhead = 0, nDIM = 7, nMagAngle = 0, nAngleDiffKalman = 0;
    /**
     * Number of accepted steps, i.e. ZUPT intervals longer than T_STEP_MIN that moved at least
     * MIN_WEG; it weights the running average avAccHoriz and sets the baselines in
     * analyseAndChangeParameters.
     */
    private int nAllStep;
    private double fact, fact1, fact2, factorGPS, factorVelocity, dxtot, dytot, dztot, dstot, stepLengthIMU, stepLengthGPS, s0X, s0Y;
    private double saveAverageAcc, squareAAcc, squareSpeed, saveAAcc, saveSpeed3D, saveVpAA, lastSaveAverageAcc;
    private double maxAccHorizontal, horizAccGPS = 0.0, horizAccGPS_old = 1000.0;
    /**
     * r11, r12, r21, r22 form the 2D heading rotation applied to each step; every update keeps r21
     * = -r12 and r22 = r11, starting from the identity.
     */
    private double angleIMU, angleGPS, angleDiff, radIMU_GPS, radIMU_GPS_old, radDev, radDev_old, r11 = 1.0, r12 = 0.0, r21 = 0.0, r22 = 1.0;
    /**
     * xtot and ytot are the north and west totals after the last accepted step; the _old copies
     * hold the totals one step earlier and give the step vector for GPS comparisons.
     */
    private double xtot, ytot, xtot_old = 0.0, ytot_old = 0.0, delta_old, maxMagAngle;
    private double xGPS_Start, yGPS_Start, xtot_Start, ytot_Start, xtot_End, ytot_End, xPosGPS, yPosGPS, xPosIMU, yPosIMU, r12_GPS, ztot;
    private double stepLengthDiff, height, startBaro;
    private double standDev, avAccHoriz, dsIMU, validBaro = 0.0, dtKorr, catchGPS, avLastAngles, avCurvature, verhAngleDiffKalman, angleDiffKalman, relAngleDiffKalman, startAngleDiffKalman, newYawUpdate;
    private double magneticNoiseControl;
    private double sumAngleDiffKalman, avAngleDiffKalman, avAngleDiffKalman_old, deltaAngleDiffKalman, timeCounter, yawMag, yawMagStart;
    private double yawKalman, yawXsens, avMagAngle, saveAvMagAngle;
    private double squareAverageAcc, maxAccHorizontalDiff;
    private double dTimeSinceStep; // time since the last step

    /**
     * Strapdown filter position (east, north, up) at the last accepted step; the difference to the
     * previous values becomes the step displacement.
     */
    private double xEastKalman, yNorthKalman, zUpKalman, xEastKalman_old, yNorthKalman_old, zUpKalman_old;
    /**
     * dxyz_w accumulates north, west and up displacement since the last ZUPT and is cleared after
     * each ZUPT; dxyz holds only the displacement of the current sample.
     */
    private double[] dxyz_w = {0.0, 0.0, 0.0}, dxyzStart = {0.0, 0.0, 0.0}, dxyz_old = {0.0, 0.0, 0.0}, dxyz = {0.0, 0.0, 0.0};
    /**
     * speed is the velocity integrated inside the look-ahead window; speedEnd is the velocity of
     * the window's oldest row, which drift compensation subtracts at the next accepted step.
     */
    private double[] speed = {0.0, 0.0, 0.0}, speed_old = {0.0, 0.0, 0.0}, speedEnd = {0.0, 0.0, 0.0}, speedEnd_old = {0.0, 0.0, 0.0};
    /**
     * Five-entry stack of changes of the horizontal per-sample displacement; its mean avMove feeds
     * the ZUPT conditions.
     */
    private double[] lastMove = {0.0, 0.0, 0.0, 0.0, 0.0};

    private boolean external_Heading_Change = false, internal_Heading_Change = false;

    /**
     * initBaro counts accepted pressure readings; corrIMU counts global GPS corrections;
     * accCounter counts hard-coupling steps since the last global correction.
     */
    private int initBaro = 0, corrIMU = 0, accCounter = 0;
    /**
     * deltaWeg is the path length integrated since the last ZUPT; vorz is the sign of the
     * automatic heading correction and is fixed at its first use.
     */
    private double distance = 0, deltaWeg = 0, avMove, vorz = 0.0;

    private final KalmanFilter kalmanGPSImuFusionFilter;

    /**
     * parCounter counts consecutive steps whose IMU and GPS headings and lengths match;
     * corrCounter counts GPS-compared steps since the last soft coupling.
     */
    private int parCounter = 0, corrCounter = 0;

    /**
     * Created lazily in positionFromAccelerationPrivate once the filter is enabled and the raw
     * window holds at least two samples; it stays null otherwise.
     */
    private IMUStrapdownKalman strapDownKalmanFilter = null;

    /** sample time of the first integrated sample */
    private double integrationStartSampleTime = -1;

    /**
     * Latest gyro bias change, reported by gyroCalibrationChanged()
     */
    private Double gyroBiasChangeTime = null;
    /**
     * Filled by gyroCalibrationChanged; printZUPT appends the three bias values to its next output
     * line and sets them back to null, so each change is logged once.
     */
    private Double currentGyroBiasX = null;
    private Double currentGyroBiasY = null;
    private Double currentGyroBiasZ = null;

    /* All parameters needed for integration */
    public final double SENSITIVITY;
    public final double SENSITIVITY_FACTOR;
    public final double STEP_LENGTH_FACTOR;
    public final double ACC_FAULT;
    /**
     * KICK_CHECK enables, and KICK_THRESHOLD scales, the test in processZUPTstate that discards a
     * step whose peak horizontal acceleration exceeds the running per-step average by more than
     * this value.
     */
    public final boolean KICK_CHECK;
    public final double KICK_THRESHOLD;
    protected final double V_PRECISION;
    protected final double AM_PRECISION;
    /**
     * T_STEP_MIN is the shortest step duration that is accepted; T_STEP_MAX caps the motion time
     * accumulated without a ZUPT and gates the automatic heading correction.
     */
    protected final double T_STEP_MIN;
    protected final double T_STEP_MAX;
    protected final double MIN_WEG;
    protected final double MAX_WEG;
    protected final double MIN_INT;
    /**
     * ANZ_NULLWERTE is the number of samples averaged for one look-ahead row; LOOK_AHEAD is the
     * number of rows in the window.
     */
    protected final int ANZ_NULLWERTE;
    protected final int LOOK_AHEAD;
    protected final double SPEED_FACTOR_A;
    protected final double SPEED_FACTOR_B;
    protected final double SPEED_FACTOR_C;
    protected final boolean IF_TREPPE;
    protected final double STUFEN_HOEHE;
    protected final double STUFEN_BREITE;
    protected final double T_PRECISION;
    protected final boolean LOG_ZUPT;
    protected final boolean LOG_STEP;
    protected boolean LOG_SETTINGS;
    protected boolean LOG_PARAMETERS;
    protected final boolean USE_EXTERNAL_GPS;
    protected final boolean USE_INTERNAL_GPS;
    protected final boolean GPS_ONLY;
    protected final boolean GPS_DATA;
    protected final boolean INIT_GPS_ANGLE;
    protected final boolean GPS_CATCH;
    protected final boolean GPS_RESTART;
    protected final double INIT_ANGLE_DIST;
    protected final double GPS_CATCH_RADIUS;
    protected final double MAX_CATCH_RADIUS;
    protected final double GPS_QUAL_FUNCT, GPS_CATCH_ANGLE, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING;
    protected final double GPS_MAX_HEAD_DIF, GPS_STEP_DIFF, GPS_CURV;
    protected final int GPS_ANGLES;
    protected final double GPS_ACC_GLOBAL;
    protected final double GPS_ACC_LOCAL;
    protected final int ACC_COUNTER_START; // start-counter for global correction
    protected final int ACC_COUNTER_LIMIT; // limit for global correction
    /**
     * Chooses, for steps compared with GPS, between soft coupling (quality-weighted catch radius
     * and local heading fix-up) and hard coupling (global track rotation after accuracy checks).
     */
    protected final boolean SOFT_GPS;
    protected final boolean BARO_AVAILABLE, BARO_ONLY, BARO_DATA_FUSION;
    protected final int BSTACK, BSTEPSTACK;
    protected final boolean DRIFT_COMP, VELOCITY_COMP;
    protected final boolean HEADIND_CORR, ABSOLUT_CORR;
    protected final double H_LOWER_LIMIT;
    protected final int YAW_ANGLES;
    protected final boolean  USE_FUSION_KALMAN_FILTER;
    protected final boolean USE_GPS_IN_KALMAN;
    protected final boolean USE_IMU_IN_KALMAN;
    protected final double  STD_DEV_SYSTEM_m_s2;
    protected final double  STD_DEV_GPS_X_m;
    protected final double  STD_DEV_GPS_Y_m;
    protected final double  STD_DEV_SPEED_m_s;
    protected final double  STD_DEV_COMPASS_deg;

    protected final boolean  USE_STRAPDOWN_KALMAN_FILTER;
    /**
     * Use Xsens Sensor provided orientation
     * to initialise the Strapdown Filter
     */
    public boolean  USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT;
    /**
     * Use Xsens Sensor provided orientation
     * in the Strapdown Filter
     */
    public boolean  USE_SENSOR_PROVIDED_ALIGNMENT;
    /**
     * In analyseAndChangeParameters a gap between Kalman yaw and sensor yaw above 20 times this
     * value (60 degrees by default) disables merging and sensor alignment, and relative drift
     * above it is one of the disabling conditions.
     */
    protected final double  SENSOR_ALIGNMENT_THRESHOLD;
    /**
     * a manual correction of the estimated heading
     */
    protected final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
    /**
     * Threshold for the change of the average angle difference
     * between sensor yaw and Kalman yaw
     */
    protected final double ANGLE_DIFFERENCE_SLOPE;
    /**
     * Magnetic heading corrections in SD-KF
     */
    protected final double  START_MAGNETIC_YAW_UPDATE_THRESHOLD;
    /**
     * Upper bound for the dynamic magnetic yaw update threshold; a value of 0 switches the
     * threshold adjustment off.
     */
    protected final double  UPPER_YAW_UPDATE_THRESHOLD_DEG;
    /**
     * Dynamic GViM thresholds should not be below LOWER_YAW_UPDATE_THRESHOLD_DEG
     */
    protected final double  LOWER_YAW_UPDATE_THRESHOLD_DEG;

    /**
     * Writes positions for consumption for Matlab visualizer
     */
    protected final boolean LOG_POSITIONS_FOR_MATLAB;

    /**
     * initiate MERGE_POSITIONS_WITH_IMU from preferences
     */
    public static boolean MERGE_POSITIONS_WITH_IMU;

    /**
     * Automatically recalibrate gyro
     */
    protected final boolean TRY_GYRO_RECALIBRATIONS;
    /**
     * Adjust the magnetic yaw update threshold between
     * LOWER_YAW_UPDATE_THRESHOLD_DEG and
     * UPPER_YAW_UPDATE_THRESHOLD_DEG depending on the magnetic yaw angle
     */
    protected final boolean DYNAMIC_MAGNETIC_YAW_THRESHOLD;
    /**
     * Force gyro recalibration in Kalman filter
     */
    protected final boolean FORCE_RECALCULATED_GYRO_BIAS;
    /**
     * Adjust important parameters automatically
     */
    protected final boolean AUTOMATIC_PARAMETER_SETTING;
    /**
     *  Time interval for automatic GViM settings
     */
    protected final double TIME_INTERVAL_FOR_ANGLE_TESTS;
    /**
     *  Initial distance for automatic GViM settings
     */
    protected final double INITIAL_ANGLE_TEST_DISTANCE;
    /**
     * Initial magnetic yaw measurement noise value
     */
    protected final double INITIAL_MAGNETIC_NOISE_CONTROL;

    /**
     * Processing frequency in [Hz] for SD-KF
     */
    protected final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;

    /**
     * Use gyro ZUPT while walking
     */
    protected final boolean WITH_GYRO_ZUPT;
    /**
     * When set, criteria3 alone decides whether a sample is a ZUPT.
     */
    protected final boolean DO_GYRO_ZUPT_ONLY;

    /**
     * minimum interval between logged positions
     */
    protected final double  POS_INTERVAL;

    /**
     * Also emit positions between detected steps
     */
    protected final boolean CONTINUOUS_POSITIONING;

    /**
     * In this class BIM_INTERACTION, ANGLE_ESTIMATION and START_DISTANCE are only written to the
     * parameter log.
     */
    protected final boolean BIM_INTERACTION;
    
    protected final boolean  ANGLE_ESTIMATION;
    protected final double  START_DISTANCE;

    /**
     * LOOK_AHEAD rows by nDIM columns: norm of the averaged columns 1 to 3, norm of columns 4 to
     * 6, speed norm, the three speed components, and the sum of the second and third values; row 0
     * is the oldest.
     */
    private double[][] lookAheadArr;
    /**
     * Newest-first stacks: per-step heading differences and curvatures (GPS_ANGLES long),
     * barometric readings (BSTACK) and step heights (BSTEPSTACK).
     */
    private double[] lastAngles, lastCurvatures, lastBaros, lastHeight;
    private LastCoordStacks lastCoordinates;
    /**
     * xy_GPS is the current GPS position as east and north relative to the origin; xy_GPS_old is
     * the last position that moved; xy_IMU_start is the start of the IMU track used for the global
     * heading correction.
     */
    private double[] xy_GPS = {0.0, 0.0}, xy_GPS_old = {0.0, 0.0}, xy_GPS_start = {0.0, 0.0}, xy_IMU_start = {0.0, 0.0};
    private double[] xy_GPS_only = {0.0, 0.0}, xy_IMU_only = {0.0, 0.0};

    /**
     * The minima are reset before each look-ahead pass and taken over all rows; maxSpeed3D is the
     * largest head-row speed since the last ZUPT.
     */
    private double minAverageAcc, minAAcc, minSpeed3D, minVpAA, maxSpeed3D;
    private boolean criteria1, criteria2, criteria3;

    private Calibration calib;

    /**
     * True once a GPS origin s0X, s0Y exists; before that no step is compared with GPS.
     */
    private boolean gpsAlgoDataInitialized = false;

    /**
     * Reads every tuning value from the given preferences with the shown defaults, then sizes the
     * windows and stacks from LOOK_AHEAD, GPS_ANGLES, BSTACK and BSTEPSTACK, so these sizes stay
     * fixed for the object's life.
     */
    public Integration4GpsImuKalman(Prefs prefs) {
        super(prefs);
        Prefs generalPrefs = PrefsRepository.getPrefs("General");

        SENSITIVITY = prefs.getDouble("SENSITIVITY", 0.5);
        SENSITIVITY_FACTOR = prefs.getDouble("SENSITIVITY_FACTOR", 1.0);
        STEP_LENGTH_FACTOR = prefs.getDouble("STEP_LENGTH_FACTOR", 1.04);
        ACC_FAULT = prefs.getDouble("ACC_FAULT", 200.0);
        KICK_CHECK = prefs.getBoolean("KICK_CHECK", true);
        KICK_THRESHOLD = prefs.getDouble("KICK_THRESHOLD", 50.0);
        V_PRECISION = prefs.getDouble("V_PRECISION", 0.3);
        AM_PRECISION = prefs.getDouble("AM_PRECISION", 0.5);
        T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.2);
        T_STEP_MAX = prefs.getDouble("T_STEP_MAX", 30.0);
        MIN_WEG = prefs.getDouble("MIN_WEG", 0.3);
        MAX_WEG = prefs.getDouble("MAX_WEG", 25);
        MIN_INT = prefs.getDouble("MIN_INT", 5.0);
        ANZ_NULLWERTE = prefs.getInt("ANZ_NULLWERTE", 5);
        LOOK_AHEAD = prefs.getInt("LOOK_AHEAD", 20);
        SPEED_FACTOR_A = prefs.getDouble("SPEED_FACTOR_A", 0.06);
        SPEED_FACTOR_B = prefs.getDouble("SPEED_FACTOR_B", -0.2);
        SPEED_FACTOR_C = prefs.getDouble("SPEED_FACTOR_C", 1.2);
        IF_TREPPE = prefs.getBoolean("IF_STAIRS", true);
        STUFEN_HOEHE = prefs.getDouble("STEP_HEIGHT", 0.15);
        STUFEN_BREITE = prefs.getDouble("STUFEN_BREITE", 0.30);
        T_PRECISION = prefs.getDouble("T_PRECISION", 0.12);
        LOG_ZUPT = prefs.getBoolean("LOG_ZUPT", false);
        LOG_STEP = prefs.getBoolean("LOG_STEP", false);
        LOG_SETTINGS = prefs.getBoolean("LOG_SETTINGS", true);
        LOG_PARAMETERS = prefs.getBoolean("LOG_PARAMETERS", true);
        USE_EXTERNAL_GPS = prefs.getBoolean("use_external_GPS_data_for_integration", false);
        USE_INTERNAL_GPS = prefs.getBoolean("use_internal_GPS_data_for_integration", false);
        GPS_ONLY = prefs.getBoolean("store_only_GPS_data", false);
        GPS_DATA = prefs.getBoolean("GPS_data_are_available", true);
        INIT_GPS_ANGLE = prefs.getBoolean("GPS_initial_angle_estimation", true);
        GPS_CATCH = prefs.getBoolean("GPS_position_catching", true);
        GPS_RESTART = prefs.getBoolean("GPS_permanent_angle_estimation", true);
        INIT_ANGLE_DIST = prefs.getDouble("initial_angle_GPS_distance", 5.0);
        GPS_CATCH_RADIUS = prefs.getDouble("catch_radius_for_GPS", 1.0);
        MAX_CATCH_RADIUS = prefs.getDouble("maximum_catch_for_GPS", 7.0);
        GPS_QUAL_FUNCT = prefs.getDouble("GPS_quality_parameter", 1.3);
        GPS_CATCH_ANGLE = prefs.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
        GPS_MIN_AV_ANGLE = prefs.getDouble("minimum_average_angles", 0.14);
        GPS_MAX_AV_ANGLE = prefs.getDouble("maximum_average_angles", 0.25);
        GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold", 0.1);
        GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18.0);
        GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05);
        GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 2.0);
        GPS_CURV = prefs.getDouble("curvature_threshold_for_GPS", 0.02);
        GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations", 5);
        GPS_ACC_GLOBAL = prefs.getDouble("GPS_accuracy_global", 11.0);
        GPS_ACC_LOCAL = prefs.getDouble("GPS_accuracy_local", 14.0);
        ACC_COUNTER_START = prefs.getInt("minimum_start_steps_for_global_GPS_correction", 10);
        ACC_COUNTER_LIMIT = prefs.getInt("minimum_steps_for_global_GPS_correction", 30);
        SOFT_GPS = prefs.getBoolean("soft_GPS", true);
        BARO_AVAILABLE = prefs.getBoolean("baro_data_are_available", true);
        BARO_ONLY = prefs.getBoolean("store_only_baro_data", false);
        BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", true);
        BSTACK = prefs.getInt("size_of_barometer_stack", 5);
        BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
        DRIFT_COMP = prefs.getBoolean("DRIFT_COMPENSATION", true);
        VELOCITY_COMP = prefs.getBoolean("VELOCITY_COMPENSATION", false);
        HEADIND_CORR = prefs.getBoolean("do_heading_correction", true);
        ABSOLUT_CORR = prefs.getBoolean("do_absolut_correction", true);
        H_LOWER_LIMIT = prefs.getDouble("heading_lower_limit", 0.4);
        YAW_ANGLES = prefs.getInt("number_of_values_for_yaw_calibrations", 5);
        USE_FUSION_KALMAN_FILTER = prefs.getBoolean("use_kalman_filter", true);
        USE_GPS_IN_KALMAN = prefs.getBoolean("use_GPS_in_kalman", true);
        USE_IMU_IN_KALMAN = prefs.getBoolean("use_IMU_in_kalman", true);

        STD_DEV_SYSTEM_m_s2 = prefs.getDouble("system_m_s2", 1.01);
        STD_DEV_GPS_X_m = prefs.getDouble("GPS_X_m", 5.1);
        STD_DEV_GPS_Y_m = prefs.getDouble("GPS_Y_m", 5.1);
        STD_DEV_SPEED_m_s = prefs.getDouble("speed_m_s", 2.11);
        STD_DEV_COMPASS_deg = prefs.getDouble("compass_deg", 0.2);

        USE_STRAPDOWN_KALMAN_FILTER = prefs.getBoolean("use_strapdown_Kalman_filter", true);

        // One preference sets both the initial and the ongoing sensor alignment flag;
        // positionFromAccelerationPrivate and analyseAndChangeParameters change them later.
        USE_SENSOR_PROVIDED_ALIGNMENT =
                USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT =
                        prefs.getBoolean("use_sensor_internal_alignment", true);

        SENSOR_ALIGNMENT_THRESHOLD =
                prefs.getDouble("sensor_alignment_angle_threshold", 3.0);

        ANGLE_DIFFERENCE_SLOPE =
                prefs.getDouble("average_angle_difference_slope", 2.0);

        // a manual correction of the estimated heading
        MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = prefs.getDouble("manual_clockwise_heading_correction_deg", 0.0);

        START_MAGNETIC_YAW_UPDATE_THRESHOLD = prefs.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 2.0);
        UPPER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 2.0);
        LOWER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 2.0);

        LOG_POSITIONS_FOR_MATLAB = prefs.getBoolean("log_positions_for_matlab", false);

        MERGE_POSITIONS_WITH_IMU = prefs.getBoolean("merge_positions_with_IMU", true);

        TRY_GYRO_RECALIBRATIONS = prefs.getBoolean("try_gyro_recalibrations", true);
        DYNAMIC_MAGNETIC_YAW_THRESHOLD = prefs.getBoolean("dynamic_magnetic_yaw_threshold", true);
        FORCE_RECALCULATED_GYRO_BIAS = prefs.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);

        AUTOMATIC_PARAMETER_SETTING = prefs.getBoolean("automatic_parameter_setting", true);
        TIME_INTERVAL_FOR_ANGLE_TESTS = prefs.getDouble("time_interval_for_angle_test", 5.0);
        // Read from the "General" preferences with the same key and default as START_DISTANCE.
        INITIAL_ANGLE_TEST_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        INITIAL_MAGNETIC_NOISE_CONTROL = prefs.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 2.0);

        // A value of zero or less is passed on to the strapdown filter as -1.0.
        KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = prefs.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);

        WITH_GYRO_ZUPT = prefs.getBoolean("with_gyro_ZUPT", true);
        DO_GYRO_ZUPT_ONLY = prefs.getBoolean("do_gyro_ZUPT_only", false);

        POS_INTERVAL = prefs.getDouble("position_filter_minimal_distance", 0.5);

        CONTINUOUS_POSITIONING = generalPrefs.getBoolean("continuous_positioning", false);

        BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
        
        ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
        START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        
        lookAheadArr = new double[LOOK_AHEAD][nDIM];

        lastAngles = new double[GPS_ANGLES];
        lastCurvatures = new double[GPS_ANGLES];
        lastCoordinates = new LastCoordStacks(GPS_ANGLES);
        lastBaros = new double[BSTACK];
        lastHeight = new double[BSTEPSTACK];

        // The system noise is passed for both axes here, and filter() passes it again on each
        // call.
        kalmanGPSImuFusionFilter = new KalmanFilterPositionXYSpeedOrientation("Fusion-KalmanFilter",
                STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2,
                STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg);

        calib = new Calibration(true, prefs);

        // Minima start at the largest double so the first Math.min takes the first real value.
        minAverageAcc = Double.MAX_VALUE;
        minAAcc = Double.MAX_VALUE;
        minSpeed3D = Double.MAX_VALUE;
        minVpAA = Double.MAX_VALUE;

        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so these
        // maxima start just above zero and any positive reading replaces them.
        maxAccHorizontal = Double.MIN_VALUE;
        maxAccHorizontalDiff = Double.MIN_VALUE;
        maxMagAngle = Double.MIN_VALUE;
    }

    @Override
    public int getNumOfSamplesNeeded() {
        // The window must hold LOOK_AHEAD + ANZ_NULLWERTE samples, 25 with defaults: the fault
        // check reads index LOOK_AHEAD and the averaging in lookAheadAndAnalyzeFollowingDataValues
        // reaches index LOOK_AHEAD + ANZ_NULLWERTE - 2.
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }

    @Override
    protected Calibration getCalibration() {
        return calib;
    }

    @Override
    public boolean calibrationInitialized(){
        // The calibration counts as ready once it holds start values.
        return calib.getStartwerte() != null;
    }

    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        // Bias values are computed only from the first batch; later calls leave the calibration
        // unchanged.
        if (!calibrationInitialized()){
            calib.calculateBiasValues(samples);
        }
    }

    @Override
    public ArrayList<RawPosition> positionFromAcceleration(List<double[]> samples, List<double[]> rawSamples) {
        return positionFromAccelerationPrivate(samples, rawSamples);
    }

    /**
     * Rotates the heading of the IMU coordinate system
     * @param dxPosMM
     * @param dyPosMM
     * @return
     */
    public boolean externalHeadingAngleChange(double dxPosMM, double dyPosMM) {
        // Composes the current heading matrix with the rotation whose cosine and sine parts are
        // the two arguments, so they should form a unit vector; from the identity, (0, 1) gives
        // r11 = 0 and r12 = -1, after which a north step d is added as (0, d) and a west step e as
        // (-e, 0). delta0 holds the new r11 because the new r12 still needs the old one.
        double delta0 = r11 * dxPosMM + r12 * dyPosMM;
        r12 = -r11 * dyPosMM + r12 * dxPosMM;
        r11 = delta0;
        r21 = -r12;
        r22 = r11;
        // The flag makes every later step pass through the heading matrix, even without GPS data.
        external_Heading_Change = true;
        return true;
    }

    /**
     * Sets the IMU position from outside
     * @param deltaEastMM
     * @param deltaNorthMM
     * @return
     */
    public boolean externalPositionChange(double deltaEastMM, double deltaNorthMM) {
        // The internal frame is north and minus east, so east 3, north 4 becomes dxtot = 4 and
        // dytot = -3; the _old totals are set too, so the next step vector starts from the new
        // place.
        this.dxtot = deltaNorthMM;
        this.dytot = -deltaEastMM;
        this.xtot_old = deltaNorthMM;
        this.ytot_old = -deltaEastMM;
        // Only during the first three accepted steps does the position also become the start of
        // the IMU track for the global GPS correction, stored as east and north.
        if (nAllStep < 3) {
            xy_IMU_start[0] = deltaEastMM;
            xy_IMU_start[1] = deltaNorthMM;
        }
        // Keeps the first GPS reading in doGPSprocessing from moving the IMU totals to the GPS
        // origin.
        external_Position_Change = true;
        return true;
    }

    /**
     * The method computes the 3D position for each individual time instant starting from the information of the
     * IMU
     */
    private ArrayList<RawPosition> positionFromAccelerationPrivate(List<double[]> sampleList, List<double[]> rawSampleList) {
        // Set only once, on the first batch.
        if (integrationStartSampleTime == -1) {
            integrationStartSampleTime = sampleList.get(0)[0];
            log.info("*** start sample sample time: " + integrationStartSampleTime);
        }

        ArrayList<double[]> vl = setupForMainLoop(sampleList, rawSampleList);

        ArrayList<RawPosition> ret = new ArrayList<RawPosition>();

        // initialize Kalman Strapdown Filter
        if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter == null && rawSamples != null && rawSamples.size() > 1) {

            // The merge preference also forces the sensor-provided initial alignment for the
            // filter.
            if (MERGE_POSITIONS_WITH_IMU) {
                /*
                 *  use this preference setting also for
                 *  Strapdown Filter initial orientation
                 */
                USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
            }
            // Start values for the magnetic yaw threshold and noise that
            // analyseAndChangeParameters adjusts later.
            newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
            magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;

            initializeKalmanStrapdown();

        }

        // without initial GPS angle estimation the direction counts as already set
        if (!INIT_GPS_ANGLE) {
            startDirectionGPS = true;
        }

        // Runs until sampleList is empty; each pass shifts the calibrated and the raw window by
        // one sample taken from their lists.
        while (sampleList.size() > 0) {
            /**
             * Read all traces from shift register
             */
            shiftSamplesAndAddNextFromList(sampleList, samples);
            shiftSamplesAndAddNextFromList(rawSampleList, rawSamples);

            // Interval between window positions 0 and 1; it feeds the step timer, the velocity
            // integration and the GPS extrapolation.
            double sampleDt = samples.get(1)[0] - samples.get(0)[0];
            // Time since the last accepted step, cleared in processZUPTstate and tested by the
            // automatic heading correction.
            dTimeSinceStep += sampleDt;

            /**
             * At the start, the first data lines must first be copied
             */
            int ii = nlook + 1;
            if (nlook > 1) {
                ii = LOOK_AHEAD;
            }
            /**
             * The values that are higher than ACC_FAULT in the data set will
             * be replaced by the values of the previous index
             */
            for (int i = ii; i <= LOOK_AHEAD; i++) {
                // A sample whose norm over columns 1 to 3 exceeds ACC_FAULT (200 by default) gets
                // its columns from index 1 on, as many as the calibration masks list, copied from
                // its predecessor in both the calibrated and the raw window; the timestamp stays.
                if (Math.sqrt(
                        samples.get(i)[1] * samples.get(i)[1] + samples.get(i)[2] * samples.get(i)[2] +
                                samples.get(i)[3] * samples.get(i)[3]
                ) > ACC_FAULT) {
                    System.arraycopy(samples.get(i - 1), 1,
                            samples.get(i), 1, Calibration.CALIBRATION_MASK.length - 1);
                    System.arraycopy(rawSamples.get(i - 1), 1,
                            rawSamples.get(i), 1, Calibration.RAW_CALIBRATION_MASK.length - 1);

                }
            }
            nlook++;

            /**
             * The following values are reset
             */
            minAverageAcc = Double.MAX_VALUE;
            minAAcc = Double.MAX_VALUE;
            minSpeed3D = Double.MAX_VALUE;
            minVpAA = Double.MAX_VALUE;

            // The previous head average is kept so gyroAccCond can test whether it is falling.
            lastSaveAverageAcc = saveAverageAcc;

            // Each sample predicts the strapdown filter with raw acceleration (columns 4 to 6) and
            // angular rate (columns 1 to 3), both turned from NWU to NED and stacked into a 6x1
            // input with acceleration first.
            if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {

                logRawSampleData("STRAPDOWN Bewegung raw (NWU): ");

                Matrix accNEDColVec = new Matrix(new double[][]{{rawSamples.get(0)[4]},{rawSamples.get(0)[5]}, {rawSamples.get(0)[6]}});
                Matrix angVelColVec = new Matrix(new double[][]{{rawSamples.get(0)[1]},{rawSamples.get(0)[2]},{rawSamples.get(0)[3]}});
                Matrix u = new Matrix(6, 1);
                u.setMatrix(0, 2, 0, 0, AlignmentNED.getNEDfromNWUColVec(accNEDColVec));
                u.setMatrix(3, 5, 0, 0, AlignmentNED.getNEDfromNWUColVec(angVelColVec));
                strapDownKalmanFilter.statePrediction(u, rawSamples.get(0)[0], null);

                double[][] oriNWU;
                oriNWU = calib.getNWURotationMatrixOfSample(rawSamples.get(0));
                Matrix oriNEDColVec = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(oriNWU));
                Matrix rollPitchYawStatePlain = strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
                // row 2 holds the yaw angle
                yawKalman = rollPitchYawStatePlain.get(2, 0);
                
                // Magnetic yaw from columns 7 and 8 of the calibrated sample; it is summed per
                // step so processZUPTstate can average it.
                yawMag = Math.atan2(samples.get(0)[8], samples.get(0)[7]);
                nMagAngle++;
                avMagAngle += yawMag;
                // Tunes the magnetic thresholds and may switch off the merge and alignment flags
                // read just below.
                if (AUTOMATIC_PARAMETER_SETTING) {
                    analyseAndChangeParameters(yawKalman, yawMag, sampleDt);
                }

                // While the flag holds, each sample also feeds the sensor's own yaw and roll/pitch
                // into the filter as measurements.
                if (USE_SENSOR_PROVIDED_ALIGNMENT) {
                    // sets the absolute yaw angle and roll/pitch from the sensor orientation
                    double yaw = oriNEDColVec.get(2, 0);
                    strapDownKalmanFilter.yawStateUpdateSensor(rawSamples.get(0)[0], yaw);
                    strapDownKalmanFilter.sensorMeasuredRollPitchUpdate(rawSamples.get(0)[0], oriNEDColVec.getMatrix(0,1,0,0).getColumnPackedCopy());
                }
            }

            /**
             * The GPS data will be prepared/converted
             */
            if (GPS_DATA) {
                doGPSprocessing(sampleDt);
            }

            if (BARO_AVAILABLE || BARO_ONLY) {
                doBarometerProcessing();
            }

            // Fills saveAverageAcc, saveAAcc, saveSpeed3D, saveVpAA, speedEnd and the window
            // minima that the criteria below compare.
            lookAheadAndAnalyzeFollowingDataValues();

            /**
             * The speed criteria is then formed
             */
            factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3.0) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C;
            // The tolerances widen with the elapsed step time, except before the first ZUPT; e.g.
            // V_PRECISION 0.3, AM_PRECISION 0.5, factor 1.06 and dt 0.5 give speedTol 0.477 and
            // accTol 0.795.
            double dFactor = dt;
            if (nstep == 0) dFactor = 0;
            double speedTol = V_PRECISION * factorVelocity * (1 + dFactor);
            double accTol = (AM_PRECISION * factorVelocity) * (1 + dFactor);
            double speedStartEnd = Math.abs(saveSpeed3D - minSpeed3D);
            double relBegAcc = Math.pow(maxSpeed3D, 4);

            /**
             * Reach max values
             */
            dtKorr += sampleDt;
            // Tracks the largest horizontal acceleration since the last ZUPT and, whenever it
            // rises, its difference to the sample at index 1; both feed the kick check in
            // processZUPTstate.
            double accHorizontal = Math.sqrt(samples.get(0)[1] * samples.get(0)[1] + samples.get(0)[2] * samples.get(0)[2]);
            if (accHorizontal > maxAccHorizontal) {
                maxAccHorizontal = accHorizontal;
                double accHorizontalPrev = Math.sqrt(samples.get(1)[1] * samples.get(1)[1] + samples.get(1)[2] * samples.get(1)[2]);
                maxAccHorizontalDiff = Math.abs(maxAccHorizontal - accHorizontalPrev);
            }
            /**
             * ZUPT cases
             */
            boolean avMoveCond = false;
            if (saveAverageAcc == minAverageAcc && avMove < 0.001 && saveSpeed3D < 2.0) {
                avMoveCond = true;
            }
            boolean speedDiffCond = false;
            if (speedStartEnd < V_PRECISION * factorVelocity) {
                speedDiffCond = true;
            }
            boolean maxSpeed3DACond = false;
            if (saveSpeed3D < speedTol) {
                maxSpeed3DACond = true;
            }
            boolean gyroAccCond = false;
            if (lastSaveAverageAcc > saveAverageAcc) {
                gyroAccCond = true;
            }
            criteria1 = false;
            if (avMoveCond && speedDiffCond && maxSpeed3DACond && gyroAccCond) {
                criteria1 = true;
            }

            // criteria2: the head row has the window's lowest speed, its averaged acceleration is
            // below both accTol and SENSITIVITY, and column 3 of the sample at index 1 is small.
            boolean minSpeed3DCond = false;
            if (saveSpeed3D == minSpeed3D) {
                minSpeed3DCond = true;
            }
            boolean accCond = false;
            if (saveAverageAcc < Math.min(accTol, SENSITIVITY)) {
                accCond = true;
            }
            boolean vibCond = false;
            if (Math.abs(samples.get(1)[3]) < accTol * AM_PRECISION) {
                vibCond = true;
            }
            criteria2 = false;
            if (minSpeed3DCond && accCond && vibCond) {
                criteria2 = true;
            }

            // criteria3: the head row has the window's lowest norm of columns 4 to 6, that norm
            // times avMove is under 0.6e-3, the norm is under 2, the averaged acceleration is
            // under 0.5, and the head speed is above 2.
            boolean avCond = false;
            if (saveAAcc == minAAcc && avMove * saveAAcc < 0.6e-3 && saveAAcc < 2.0 && saveAverageAcc < 0.5) {
                avCond = true;
            }
            boolean maxSpeed3DCondCorr = false;
            if (avMove * saveAAcc < 0.6e-3 && saveSpeed3D > 2.0 && saveAverageAcc < 30 && saveAverageAcc / accTol < 5.0) {
                maxSpeed3DCondCorr = true;
            }
            criteria3 = false;
            if (avCond && maxSpeed3DCondCorr) {
                criteria3 = true;
            }

            // With WITH_GYRO_ZUPT off, criteria3 is always true, so every sample takes the ZUPT
            // branch below.
            if (!WITH_GYRO_ZUPT) {
                criteria3 = true;
            }

            // Fallback when no criterion holds: a step lasting over 0.1 s that moved over 0.2 m,
            // with the head at the acceleration minimum and low speed, still counts as criteria2.
            if (!criteria1 && !criteria2 && !criteria3) {
                if (saveAverageAcc < 80.0 && dt > 0.1 && saveAverageAcc == minAverageAcc && speedDiffCond
                        && maxSpeed3DACond && saveAverageAcc < 5 && saveSpeed3D < 2.0 && deltaWeg > 0.2) {
                    criteria2 = true;
                }
            }

            step = false;
            if (LOG_ZUPT) {
                double nLook_offset = 0.0;
                // The 0.1 offset marks output where a ZUPT occurred since the previous sample.
                if (nstep > nstepold) {
                    nLook_offset = 0.1;
                }
                nstepold = nstep;

                double eastPosKalman = strapDownKalmanFilter.getEastPosCoordinate();
                double northPosKalman = strapDownKalmanFilter.getNorthPosCoordinate();
                double upPosKalman = -strapDownKalmanFilter.getDownPosCoordinate();

                printZUPT(nAllStep, samples.get(1), saveSpeed3D, saveAverageAcc, saveAAcc, saveVpAA, factorVelocity, minSpeed3D,
                        minAverageAcc, minAAcc, minVpAA, dt, lastDt, deltaWeg, maxSpeed3D, dxyz_w, dxtot, dytot, dztot, avMove * 1000, speedTol,
                        accTol, isStairReachable(), nLook_offset, avMoveCond, speedDiffCond, maxSpeed3DACond, gyroAccCond,
                        minSpeed3DCond, accCond, vibCond, avCond, maxSpeed3DCondCorr,
                        speedEnd, speedEnd_old,
                        yawMag, yawXsens, yawKalman, angleDiffKalman, relAngleDiffKalman, newYawUpdate, criteria1, criteria2, criteria3,
                        eastPosKalman, northPosKalman, upPosKalman);
            }

            if (DO_GYRO_ZUPT_ONLY) {
                step = criteria3;
            } else {
                step = criteria1 || criteria2 || criteria3;
            }

            if (step) {
                processZUPTstate(ret);
            } else {
                processNonZUPTstate(sampleDt, ret);
            }

            // Velocity row for the sample at index 1, by trapezoidal integration from the previous
            // row, which processZUPTstate zeroes; e.g. previous 0.5 m/s, accelerations 1 and 3
            // m/s² and interval 0.01 s give 0.52 m/s and a displacement of 0.0051 m.
            double[] speedTmp = new double[]{samples.get(1)[0], 0.0, 0.0, 0.0};
            /**
             * Calculating velocities and positions for x,y and z
             */
            double aveValue;
            double fac = sampleDt;

            for (int i = 1; i <= 3; i++) {
                aveValue = (samples.get(1)[i] + samples.get(0)[i]) / 2.0;
                speedTmp[i] = lastVelocityResult_inta[i] + aveValue * fac;
                speed[i - 1] = speedTmp[i];
                aveValue = (speedTmp[i] + lastVelocityResult_inta[i]) / 2.0;
                dxyz[i - 1] = aveValue * fac;
                dxyz_w[i - 1] += dxyz[i - 1];
            }

            /**
             * Sum up the path and build the moving average of the horizontal movement
             */
            deltaWeg += Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);
            double dx = Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1]);
            // The previous row's x velocity is zero right after a ZUPT, so that sample's jump in
            // displacement is kept out of the movement stack.
            if (lastVelocityResult_inta[1] != 0) {
                fillStack(lastMove, 5, Math.abs(dx - delta_old));
            }
            avMove = averageValue(lastMove, 5);
            delta_old = dx;

            vl.add(speedTmp);
            // The new row becomes the base for the next sample's integration.
            lastVelocityResult_inta = speedTmp;

            if (LOG_PARAMETERS) {
                printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD,
                        SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION,
                        GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS,
                        MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES,
                        GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, GPS_ACC_GLOBAL, GPS_ACC_LOCAL,
                        ACC_COUNTER_START, ACC_COUNTER_LIMIT, BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, POS_INTERVAL, BIM_INTERACTION, ANGLE_ESTIMATION,
                        START_DISTANCE, USE_STRAPDOWN_KALMAN_FILTER, USE_SENSOR_PROVIDED_ALIGNMENT,
                        MERGE_POSITIONS_WITH_IMU, TRY_GYRO_RECALIBRATIONS, FORCE_RECALCULATED_GYRO_BIAS,
                        DYNAMIC_MAGNETIC_YAW_THRESHOLD, SENSOR_ALIGNMENT_THRESHOLD, INITIAL_MAGNETIC_NOISE_CONTROL,
                        START_MAGNETIC_YAW_UPDATE_THRESHOLD, UPPER_YAW_UPDATE_THRESHOLD_DEG,
                        LOWER_YAW_UPDATE_THRESHOLD_DEG);
            }
            // Clearing the flag logs the parameters once per object, on the first sample.
            LOG_PARAMETERS = false;
        } // END WHILE-LOOP

        if (LOG_POSITIONS_FOR_MATLAB) {
	        logPositionToConsole(ret);
        }

        return ret;
    }

    private void outputYaw(String s, Matrix[] rollPitchYawStatePlain) {
        double yaw = Math.toDegrees(rollPitchYawStatePlain[0].get(0, 0));
        double rp = Math.toDegrees(rollPitchYawStatePlain[0].get(1, 0));
        double rr = Math.toDegrees(rollPitchYawStatePlain[0].get(2, 0));
    }

    /**
     * writes to console/stdout only
     */
    private void logPositionToConsole(ArrayList<RawPosition> ret) {
        // One tab-separated output line per position: timestamp, x, y, z, each with a comma
        // decimal separator.
        for (RawPosition rawPosition : ret) {
        	System.out.println(
        			commaDecimalFormat.format(rawPosition.timestamp) + "\t" +
		            commaDecimalFormat.format(rawPosition.x) + "\t" +
		            commaDecimalFormat.format(rawPosition.y) + "\t" +
		            commaDecimalFormat.format(rawPosition.z));
		}
	}

    /**
     * Takes initial roll, pitch and yaw either from the sensor's own orientation at calibration or
     * from the static coarse alignment in calib, then builds the strapdown filter with zero
     * position and velocity and the calibrated gyro and accelerometer biases.
     */
    private void initializeKalmanStrapdown() {

        // get the initial roll, pitch and yaw
        double[] staticRollPitchYawNED;

        String initialOrientationStrategy="";
        if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT) {
            staticRollPitchYawNED = AlignmentNED
                    .getRollPitchYawNEDColVecFromNWURotationMatrix(
                            new Matrix(calib.getNWURotationMatrixOfCalibration())).getColumnPackedCopy();
            initialOrientationStrategy = "*** use Xsens for INITIAL ALIGNMENT ***\n";
        } else {
            staticRollPitchYawNED = calib.calculateStaticCalibrationRollPitchYawNED();
            initialOrientationStrategy = "*** use INITIAL COARSE ALGINMENT ***\n";
        }

        // The manual correction is added to the NED yaw in radians; NED yaw grows clockwise seen
        // from above, so a positive value turns the heading clockwise.
        staticRollPitchYawNED[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
        log.info("\n" + initialOrientationStrategy
                + "\tinitial roll [deg]: " + Math.toDegrees(staticRollPitchYawNED[0])
                + "\n\tinitial pitch [deg]: " + Math.toDegrees(staticRollPitchYawNED[1])
                + "\n\tinitial yaw [deg]: " + Math.toDegrees(staticRollPitchYawNED[2])
                + "\n");

        double[] biasOmegaNED = calib.getRawGyroscopeCalibrationMeanNED_rad_s();
        log.info("\nSet Gyro Bias [rad/s]\n\t"
                + biasOmegaNED[0] + " | " +
                biasOmegaNED[1] + " | " +
                biasOmegaNED[2]);
        // The accelerometer bias is computed in NWU with the rotation of the initial attitude and
        // then turned to NED, so it depends on the yaw correction applied above.
        double[] biasAccNED = AlignmentNED.getNEDfromNWU(calib.getRawAccelerometerCalibrationBiasNWU_m_s2(AlignmentNED.getRotationMatrixFromRollPitchYawColVec(new Matrix(new double[][]{staticRollPitchYawNED}).transpose())));
        log.info("\nSet Acc Bias [m/s^2]\n\t"
                + biasAccNED[0] + " | " +
                biasAccNED[1] + " | " +
                biasAccNED[2]);

        // Zero start position and velocity; a frequency preference of zero or less is passed as
        // -1.0.
        this.strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter",
                false, false,
                staticRollPitchYawNED, new double[]{0.0, 0.0, 0.0}, new double[]{0.0, 0.0, 0.0},
                biasOmegaNED, biasAccNED,
                KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0 ? KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1.0,
                sensorPrefs);

        // let the Calibration Class call me whenever a new gyro bias value is set
        this.calib.registerObserver(strapDownKalmanFilter);
    }

    /**
     * Called per sample with Kalman yaw, magnetic yaw and the sample interval; compares the filter
     * yaw with the sensor yaw in column 15 to tune the magnetic yaw threshold and noise, and
     * switches off merging and sensor alignment when the two diverge.
     */
    private void analyseAndChangeParameters(double yawKalman, double yawMag2, double dt) {
        yawXsens = samples.get(0)[15];
    	double yawAngle = Math.abs(Math.toDegrees(yawMag2));
    	// The two yaws are added and folded into 0 to 180 degrees; e.g. 0.1 rad and -0.05 rad give
    	// about 2.9 degrees, and a result of 200 becomes 160.
    	angleDiffKalman = Math.abs(Math.toDegrees(yawXsens+yawKalman));
    	if (angleDiffKalman > 180) {
    		angleDiffKalman = 360 - angleDiffKalman;
    	}
    	// A gap above 20 times SENSOR_ALIGNMENT_THRESHOLD clears both flags at once; nothing in
    	// this class sets them back.
    	if (angleDiffKalman > (20 * SENSOR_ALIGNMENT_THRESHOLD)) {
    		MERGE_POSITIONS_WITH_IMU = false;
			USE_SENSOR_PROVIDED_ALIGNMENT = false;
    	}
        // Running mean of the gap over every analysed sample since start.
        nAngleDiffKalman++;
    	sumAngleDiffKalman += angleDiffKalman;
    	avAngleDiffKalman = sumAngleDiffKalman / nAngleDiffKalman;
    	double selfAverage = Math.abs(Math.toDegrees(saveAvMagAngle));
    	// While exactly one step is accepted, every sample refreshes these baselines, so they end
    	// up as the values just before the second step.
    	if (nAllStep == 1) {
    		yawMagStart = selfAverage;
    		startAngleDiffKalman = avAngleDiffKalman;
    		avAngleDiffKalman_old = startAngleDiffKalman;
    	}
    	
    	// The tests start only after the accepted steps add up to INITIAL_ANGLE_TEST_DISTANCE, 3 m
    	// by default.
    	if (dstot >= INITIAL_ANGLE_TEST_DISTANCE) {
    		timeCounter += dt;

    		maxMagAngle = Math.max(maxMagAngle, yawAngle);
    		// Every TIME_INTERVAL_FOR_ANGLE_TESTS seconds the growth of the mean gap since the
    		// previous test becomes deltaAngleDiffKalman.
    		if (timeCounter > TIME_INTERVAL_FOR_ANGLE_TESTS) {
    			deltaAngleDiffKalman = avAngleDiffKalman - avAngleDiffKalman_old;
    			avAngleDiffKalman_old = avAngleDiffKalman;
    			timeCounter = 0;
    			
    	    	// A gap growing faster than ANGLE_DIFFERENCE_SLOPE drops the threshold to its
    	    	// lower bound; otherwise, in dynamic mode, a magnetic yaw below the upper bound
    	    	// becomes the threshold, floored at the lower bound: with bounds 2 and 10, a yaw
    	    	// of 5 degrees gives 5 and one of 1 degree gives 2.
    	    	if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0) {
	    			if (deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE) {
	    				newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
	    				strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
	    			} else if (DYNAMIC_MAGNETIC_YAW_THRESHOLD && yawAngle < UPPER_YAW_UPDATE_THRESHOLD_DEG) {
		    			newYawUpdate = Math.max(yawAngle, LOWER_YAW_UPDATE_THRESHOLD_DEG);
			    		strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
		    		}
    			}
                maxMagAngle = 0.0;
    		}
            // Above 30 degrees of magnetic yaw the noise only rises, to at least the initial value
            // plus a third of the yaw (initial 2 and yaw 45 give 17); below that it only falls,
            // never under max(yaw, initial). The value is pushed to the filter on every call.
            if(yawAngle > 30.0) {
                magneticNoiseControl = Math.max(magneticNoiseControl, INITIAL_MAGNETIC_NOISE_CONTROL + yawAngle / 3);
            } else {
                magneticNoiseControl = Math.min(magneticNoiseControl, Math.max(yawAngle,INITIAL_MAGNETIC_NOISE_CONTROL));
            }
            strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);

    		// Drift of the mean gap since the baseline; verhAngleDiffKalman keeps its last value
    		// when the ratio is zero.
    		relAngleDiffKalman = avAngleDiffKalman - startAngleDiffKalman;
    		if ((avAngleDiffKalman / relAngleDiffKalman) != 0) {
    			verhAngleDiffKalman = Math.abs(avAngleDiffKalman / relAngleDiffKalman);
    		}
		    // Either flag still set is cleared when any listed sign of divergence appears: steady
		    // drift with a rising slope, a start yaw above 150 degrees, a large ratio early in the
		    // walk, a large average yaw with a rising slope, or a slope above half of
		    // ANGLE_DIFFERENCE_SLOPE.
		    if ((MERGE_POSITIONS_WITH_IMU || USE_SENSOR_PROVIDED_ALIGNMENT) && (
		    		(relAngleDiffKalman > (SENSOR_ALIGNMENT_THRESHOLD) && deltaAngleDiffKalman > (ANGLE_DIFFERENCE_SLOPE/5)) 
		    		|| yawMagStart > 150 
		    		|| (verhAngleDiffKalman > 30 && selfAverage > 10 && dstot < 2 * INITIAL_ANGLE_TEST_DISTANCE) 
		    		|| (selfAverage > 90 && deltaAngleDiffKalman > 0.15)
		    		|| (deltaAngleDiffKalman > (ANGLE_DIFFERENCE_SLOPE/2))
		    	)) {
		    	MERGE_POSITIONS_WITH_IMU = false;
        		USE_SENSOR_PROVIDED_ALIGNMENT = false;
		    }
    	}
    }

    /**
     * Builds the look-ahead rows and their minima; right after a ZUPT (nLookAhead 0) all
     * LOOK_AHEAD rows are recomputed from index 0, otherwise only the row for the newest window
     * position is added, because the older rows came from earlier passes.
     */
    private void lookAheadAndAnalyzeFollowingDataValues() {
        double[] rng = {0, 0, 0, 0, 0, 0, 0};
        int k0 = 0;
        if (nLookAhead != 0) {
            k0 = LOOK_AHEAD - 1;
        }
        for (int k = k0; k < LOOK_AHEAD; k++) {
            double[] avg_a_Values = {0, 0, 0};
            /**
             * First, the mean MEMS and the mean MEMS energy over ANZ_NULLWERTE values are determined
             */
            for (int i = k; i < (k + ANZ_NULLWERTE); i++) {
                for (int j = 0; j < 3; j++) {
                    // Each row's first value is the norm of columns 1 to 3 averaged over
                    // ANZ_NULLWERTE samples starting at k.
                    avg_a_Values[j] = avg_a_Values[j] + samples.get(i)[j + 1] / ANZ_NULLWERTE;
                }
            }
            squareAverageAcc = (avg_a_Values[0] * avg_a_Values[0]) + (avg_a_Values[1] * avg_a_Values[1]) + (avg_a_Values[2] * avg_a_Values[2]);
            rng[0] = Math.sqrt(squareAverageAcc);
            /**
             * Calculation of MEMS energy
             */
            squareAAcc = ((samples.get(k)[4] * samples.get(k)[4]) + (samples.get(k)[5] * samples.get(k)[5]) + (samples.get(k)[6] * samples.get(k)[6]));
            rng[1] = Math.sqrt(squareAAcc);
            /**
             * dt of next line
             */
            double dLook = samples.get(k + 1)[0] - samples.get(k)[0];
            /**
             * integrate the speed
             */
            for (int i = 1; i <= 3; i++) {
                double avgValue = 0.5 * (samples.get(k + 1)[i] + samples.get(k)[i]);
                int j = i - 1;
                // Row 0 continues from speed, which the main loop leaves at the latest integrated
                // velocity; every later row continues from speed_old, the velocity of the row
                // before it.
                if (k == 0) {
                    speed[j] = speed[j] + avgValue * dLook;
                } else {
                    speed[j] = speed_old[j] + avgValue * dLook;
                }
                speed_old[j] = speed[j];
                rng[i + 2] = speed[j];
            }
            squareSpeed = (speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2]);
            rng[2] = Math.sqrt(squareSpeed);
            rng[6] = rng[1] + rng[2];
            // The new row goes to the bottom and the oldest row drops off the top.
            fillLookAheadStack(lookAheadArr, LOOK_AHEAD, nDIM, rng);
            // At the first computed row the head values are read from row 0, the oldest window
            // entry, and the peak speed since the last ZUPT is updated from it.
            if (k == k0) {
                saveAverageAcc = lookAheadArr[0][0];
                saveAAcc = lookAheadArr[0][1];
                saveSpeed3D = lookAheadArr[0][2];
                saveVpAA = lookAheadArr[0][6];
                maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
                for (int i = 0; i < 3; i++) {
                    speedEnd[i] = lookAheadArr[0][3 + i];
                }
            }
        }
        // After the first pass since a ZUPT, the following passes compute only one row.
        nLookAhead++;

        // Minima over every row, compared in the main loop with the head values.
        for (int j = 0; j < LOOK_AHEAD; j++) {
            minAverageAcc = Math.min(minAverageAcc, lookAheadArr[j][0]);
            minAAcc = Math.min(minAAcc, lookAheadArr[j][1]);
            minSpeed3D = Math.min(minSpeed3D, lookAheadArr[j][2]);
            minVpAA = Math.min(minVpAA, lookAheadArr[j][6]);
        }
    }

    /**
     * Handles a ZUPT sample: corrects the strapdown filter, restarts velocity integration and,
     * when the interval since the previous ZUPT is long enough in time and distance, turns it into
     * output positions with drift, heading, kick, height and GPS corrections before clearing the
     * per-step accumulators.
     */
    private void processZUPTstate(ArrayList<RawPosition> ret) {
        /*
         * ZUPT and magnetometer update of the Strapdown Filter
         */
        if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
            logRawSampleData("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");

            // A zero-velocity measurement and a magnetometer measurement from raw columns 7 to 9,
            // turned from NWU to NED, correct the filter at this sample.
            strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawSamples.get(0)[0]);

            double[] magneticDeflectionFree = AlignmentNED.getNEDfromNWU(
                    new double[]{rawSamples.get(0)[7], rawSamples.get(0)[8], rawSamples.get(0)[9]});
            strapDownKalmanFilter.magnetometerStateUpdate(rawSamples.get(0)[0],
                    magneticDeflectionFree[0], magneticDeflectionFree[1], magneticDeflectionFree[2]);
        }

        // Velocity integration restarts from zero; the end velocity is kept in speedEnd_old.
        for (int i = 1; i < 4; i++) {
            lastVelocityResult_inta[i] = 0.0;
            speed_old[i - 1] = 0.0;
            speedEnd_old[i - 1] = speedEnd[i - 1];
        }
        // nLookAhead 0 makes the next look-ahead pass rebuild all rows from the zero velocity.
        maxSpeed3D = 0.0;
        nLookAhead = 0;

        nstepold = nstep;
        nstep++;

        // Horizontal length of the displacement since the last ZUPT, tested against MIN_WEG.
        dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

        /**
         * Only steps that took longer than T_STEP_MIN and are at least MIN_WEG long are processed
         */

        if (dt > T_STEP_MIN && dsIMU >= MIN_WEG) {
            // Running mean of the per-step peak horizontal acceleration; e.g. a mean of 10 over 4
            // steps and a new peak of 20 give (40 + 20) / 5 = 12.
            avAccHoriz = (avAccHoriz * nAllStep + maxAccHorizontal) / (nAllStep + 1);
            nAllStep++;
            // Totals before this step, used for the step vector and the heading comparisons below.
            xtot_old = xtot;
            ytot_old = ytot;

            radIMU_GPS_old = radIMU_GPS;
            radDev_old = radDev;

            // Mean magnetic yaw over the samples since the last ZUPT.
            saveAvMagAngle = avMagAngle / nMagAngle;
            // Steps with a head speed up to 10 lose half of the end velocity times the step time;
            // e.g. 0.1 m/s over 1 s removes 0.05 m.
            if (DRIFT_COMP && saveSpeed3D <= 10.0) {
                dxyz_w[0] -= speedEnd[0] * dt / 2;
                dxyz_w[1] -= speedEnd[1] * dt / 2;
            }

            // The filter's position change since the last accepted step, turned to north, west and
            // up, replaces the integrated step or is averaged with it when merging; the result is
            // scaled by STEP_LENGTH_FACTOR, 1.04 by default.
            if(USE_STRAPDOWN_KALMAN_FILTER) {
                xEastKalman_old = xEastKalman;
                yNorthKalman_old = yNorthKalman;
                zUpKalman_old = zUpKalman;

                xEastKalman = strapDownKalmanFilter.getEastPosCoordinate();
                yNorthKalman = strapDownKalmanFilter.getNorthPosCoordinate();
                zUpKalman = -strapDownKalmanFilter.getDownPosCoordinate();

                double diffEast = xEastKalman - xEastKalman_old;
                double diffNorth = yNorthKalman - yNorthKalman_old;
                double diffUp = zUpKalman - zUpKalman_old;

                if (MERGE_POSITIONS_WITH_IMU) {
                    dxyz_w[0] = (diffNorth + dxyz_w[0]) / 2.0;
                    dxyz_w[1] = (-diffEast + dxyz_w[1]) / 2.0;
                    dxyz_w[2] = (diffUp + dxyz_w[2]) / 2.0;
                } else {
                    dxyz_w[0] = diffNorth;
                    dxyz_w[1] = -diffEast;
                    dxyz_w[2] = diffUp;
                }
                dxyz_w[0] *= STEP_LENGTH_FACTOR;
                dxyz_w[1] *= STEP_LENGTH_FACTOR;
                dxyz_w[2] *= STEP_LENGTH_FACTOR;
            }


            if (DRIFT_COMP && saveSpeed3D > 10.0) {
                dxyz_w[0] -= speedEnd[0] * lastDt / 2;
                dxyz_w[1] -= speedEnd[1] * lastDt / 2;
            }
            // Only the horizontal end velocity is cleared; the vertical part is used once more in
            // the height correction below.
            speedEnd[0] = 0.0;
            speedEnd[1] = 0.0;
            lastDt = 0.0;

            /**
             * IMU steps are summed up
             */
            for (int j = 0; j < 3; j++) {
                dxyzStart[j] += dxyz_w[j];
            }
            dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

            /** When the error angle has been determined, it is also taken
             * into account in the coordinate system */
            if (AUTOMATIC_PARAMETER_SETTING) {
                // After more than T_STEP_MAX since the previous accepted step, a drift between 3
                // and 25 degrees is taken out by turning the heading matrix; e.g. from the
                // identity and 10 degrees, r11 becomes 0.985 and r12 0.174.
                if (dTimeSinceStep > T_STEP_MAX && relAngleDiffKalman > 3.0 && relAngleDiffKalman < 25.0) {
                	if (vorz == 0) {
                    	// The sign is fixed at the first correction and reused for all later ones.
                    	vorz = (yawXsens+yawKalman) / Math.abs(yawXsens+yawKalman);  // if turned counter-clockwise then the angle difference to be taken in account is negative
                	}

                    double angle = vorz * Math.toRadians(relAngleDiffKalman);
                    double a = Math.cos(angle);
                    double b = Math.sin(angle);
                    double newr11 = r11 * a - r12 * b;
                    r12 = r11 * b + r12 * a;
                    r11 = newr11;
                    r21 = -r12;
                    r22 = r11;

                    internalHeadingAngleChange(a, b);
                    internal_Heading_Change = true;
                }
            }
            // Restarts the time measured since an accepted step.
            dTimeSinceStep = 0;

            /**
             * Attempts to resolve paths with wrong position using kick check
             */
            if (KICK_CHECK && (maxAccHorizontal - avAccHoriz > KICK_THRESHOLD) && (maxAccHorizontalDiff > maxAccHorizontal / 3) && (dsIMU > 3 || dt > 3)) {
	    		// A kick (peak well above the step average, a jump of over a third of the peak,
	    		// and a step over 3 m or 3 s) discards the step: it shrinks to 0.01 m north and
	    		// west and all end velocities are cleared.
	    		dxyz_w[0] = 0.01;
	    		dxyz_w[1] = 0.01;
	    		dxyz_w[2] = 0;
                speedEnd[0] = 0.0;
                speedEnd[1] = 0.0;
                speedEnd[2] = 0.0;
	    		saveSpeed3D = 0.0;
	    		speedEnd_old[0] = 0.0;
	    		speedEnd_old[1] = 0.0;
	    		speedEnd_old[2] = 0.0;
                dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
            }

            dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
            // dstot, the distance of all accepted steps, gates the GPS comparison, the fusion
            // filter and the automatic angle tests.
            dstot = dstot + dsIMU;
            double zUpDeriv = Math.abs(dxyz_w[2]);
            // When merging, part of the vertical end velocity is taken off the height change: a
            // third of it times the step time for changes under T_PRECISION, a fifth otherwise;
            // dxyz_w[2] is changed in place inside Math.abs.
            if(MERGE_POSITIONS_WITH_IMU) {
                if (zUpDeriv < T_PRECISION) {
                    zUpDeriv = Math.abs(dxyz_w[2] -= speedEnd[2] * dt / 3.0);
                } else {
                    zUpDeriv = Math.abs(dxyz_w[2] -= speedEnd[2] * dt / 5.0);
                }
            }
            /**
             * Smooth the barometer height over the last steps
             */
            if (validBaro != 0.0) {
                fillStack(lastHeight, BSTEPSTACK, height);
                height = averageValue(lastHeight, BSTEPSTACK);
            }
            /**
             * supporting points in output data are generated
             */

            int nstep = (int) Math.max(1.0, (dt / MIN_INT));
            int kstep = 0;
            double tstep = dt / (1.0 * nstep);
            // Part timestamps start at the step's beginning and end at the time of the sample at
            // index 1.
            double tstart = samples.get(1)[0] - dt;
            double dstep = dxyz_w[0] / nstep;
            double estep = dxyz_w[1] / nstep;
            double hstep = dxyz_w[2] / nstep;
            while (kstep < nstep) {
                // Without GPS data or a heading change, the heading matrix is skipped and the step
                // is added unrotated.
                if (!GPS_DATA && !external_Heading_Change && !internal_Heading_Change) {
                    dxtot = dxtot + dstep;
                    dytot = dytot + estep;
                } else {
                    double delta0 = r11 * dstep + r12 * estep;
                    double delta1 = r21 * dstep + r22 * estep;
                    dxtot = dxtot + delta0;
                    dytot = dytot + delta1;
                }
                xtot = dxtot;
                ytot = dytot;
                xy_IMU_only[0] += dstep;
                xy_IMU_only[1] += estep;
                dztot = dztot + hstep;
                tstart += tstep;
                // Height is the barometer only, the integration only, or the mean of integrated
                // and barometric height, written back so the next part starts from the fused
                // value; e.g. 1.0 and 0.6 give 0.8.
                if (BARO_ONLY) {
                    if (validBaro != 0.0) {
                        dztot = ztot = height;
                    }
                } else if (!BARO_DATA_FUSION) {
                    ztot = dztot;
                } else {
                    if (validBaro != 0.0) {
                        dztot = ztot = (dztot + height) / 2;
                    }
                }

                kstep++;
                // Intermediate points are emitted here; the last part's point is emitted after the
                // GPS corrections below.
                if (!GPS_ONLY && kstep != nstep) {
                    ret.add(new RawPosition(tstart, -ytot, xtot, ztot, startDirectionGPS));
                }

            }
            xy_GPS_only[0] = xy_GPS[0];
            xy_GPS_only[1] = xy_GPS[1];

            if (USE_FUSION_KALMAN_FILTER && dstot >= INIT_ANGLE_DIST * 2.0) {

                boolean flagGPS = USE_GPS_IN_KALMAN;
                boolean flagPDR = USE_IMU_IN_KALMAN;

                double pdrTheta = Math.atan2((xtot - xtot_old) ,
                        (ytot_old - ytot));
                double pdrEast = (xtot - xtot_old) / dt;
                double pdrNorth = (ytot - ytot_old) / dt;
                double pdrSpeed = Math.hypot(pdrEast, pdrNorth);

                double[] pos = filter(dt, flagGPS, xy_GPS[0], xy_GPS[1], flagPDR, -pdrNorth, pdrEast, pdrSpeed, pdrTheta);
                xy_GPS[0] = pos[0];
                xy_GPS[1] = pos[1];
                throw new RuntimeException("not for acme");
            }

            // Distance required before the hard-coupling global correction: twice INIT_ANGLE_DIST,
            // or 5 times ACC_COUNTER_LIMIT (150 m by default) after an external heading change.
            double initAngleDist = INIT_ANGLE_DIST * 2.0;

            /** As soon as external GPS data is available, a parameter record is started in the corresponding form. The angular
             * difference and the radius are then calculated during each step and then the corresponding parameters are stored.
             * When the limits are reached, the next step checks the success and, if necessary, determines the catch-point by
             * comparing the corresponding points to then
             * correct the position calculation of the IMU */

            if (external_Heading_Change) {
                initAngleDist = ACC_COUNTER_LIMIT * 5;
            }
            // Both angles below are measured from east toward north: the IMU step uses north xtot
            // and east -ytot, the GPS step uses xy_GPS as east and north.
            if (GPS_DATA && gpsAlgoDataInitialized && dstot > INIT_ANGLE_DIST) {
                stepLengthIMU = Math.hypot((xtot - xtot_old), (ytot_old - ytot));
                angleIMU = Math.atan2((xtot - xtot_old), (ytot_old - ytot));
                stepLengthGPS = Math.hypot((xy_GPS[1] - xy_GPS_old[1]), (xy_GPS[0] - xy_GPS_old[0]));
                // The GPS heading is refreshed only when the GPS position moved more than 1e-6.
                if (stepLengthGPS > 1e-6) {
                    angleGPS = Math.atan2((xy_GPS[1] - xy_GPS_old[1]), (xy_GPS[0] - xy_GPS_old[0]));
                    xy_GPS_old[0] = xy_GPS[0];
                    xy_GPS_old[1] = xy_GPS[1];
                } // otherwise the GPS angle is not renewed
                // Folds the difference into 0 to pi; e.g. headings 3.0 and -3.0 give 6.0, folded
                // to 0.283.
                angleDiff = Math.abs(angleIMU - angleGPS);
                if (angleDiff > Math.PI) {
                    angleDiff = 2.0 * Math.PI - angleDiff;
                }
                stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);
                /** Distance between the GPS position and the IMU position */
                radIMU_GPS = Math.hypot((xy_GPS[0] + ytot), (xy_GPS[1] - xtot));
                // radIMU_GPS is the distance between GPS and IMU position; radDev is its change
                // per metre walked and curvature the change of radDev per metre; e.g. a distance
                // rising from 1.0 to 1.5 over a 0.75 m step gives radDev 0.667.
                radDev = (radIMU_GPS - radIMU_GPS_old) / dsIMU;
                double curvature = (radDev - radDev_old) / dsIMU;
                corrCounter++;
                /** Update the stacks of the last values */
                if (stepLengthGPS > 1e-6) {
                    // The four coordinate stacks, heading differences and curvatures advance
                    // together and only when GPS moved, so equal indices belong to the same step,
                    // newest at 0.
                    fillStack(lastCoordinates.xtot_Stack, GPS_ANGLES, xtot);
                    fillStack(lastCoordinates.ytot_Stack, GPS_ANGLES, ytot);
                    fillStack(lastCoordinates.xGPS_Stack, GPS_ANGLES, xy_GPS[0]);
                    fillStack(lastCoordinates.yGPS_Stack, GPS_ANGLES, xy_GPS[1]);
                    fillStack(lastAngles, GPS_ANGLES, angleDiff);
                    avLastAngles = averageValue(lastAngles, GPS_ANGLES);
                    standDev = standardDeviation(lastAngles, GPS_ANGLES);
                    fillStack(lastCurvatures, GPS_ANGLES, curvature);
                    avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
                }
                // parCounter counts consecutive steps whose heading difference is at most
                // GPS_CATCH_ANGLE and whose length difference is below GPS_STEP_DIFF.
                if (!(angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF)) {
                    parCounter = 0;
                } else {
                    parCounter++;
                }
                if (SOFT_GPS) {
                    /**  set the quality functions in term of their ratio to maximum drift */
                    fact = GPS_QUAL_FUNCT;
                    // The quality factors fall linearly from GPS_QUAL_FUNCT to 1 as the spread
                    // grows to GPS_STAND_DEV; e.g. 1.3 with a spread of 0.05 against 0.1 gives
                    // 1.15. fact2 does the same for curvature, and their product widens the
                    // coupling radius, up to 7 * 1.69 = 11.83 m with defaults.
                    if (standDev <= GPS_STAND_DEV) {
                        fact1 = GPS_QUAL_FUNCT + (1.0 - GPS_QUAL_FUNCT) * standDev / GPS_STAND_DEV;
                    } else {
                        fact1 = 1.0;
                    }
                    if (Math.abs(avCurvature) <= GPS_CURV) {
                        fact2 = GPS_QUAL_FUNCT + (1.0 - GPS_QUAL_FUNCT) * Math.abs(avCurvature) / GPS_CURV;
                    } else {
                        fact2 = 1.0;
                    }
                    // parCounter was already updated above, so a matching step adds 2 in all and a
                    // mismatch leaves 1; the catch radius, GPS_CATCH_RADIUS times that count, is
                    // capped at MAX_CATCH_RADIUS, e.g. 1, 3, 5, then 7 m.
                    if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF) {
                        parCounter++;
                    } else {
                        parCounter = 1;
                    }
                    factorGPS = parCounter;
                    catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);
                    /** If all conditions are given, then an IMU GPS coupling is possible */
                    if (GPS_RESTART && (Math.abs(avCurvature) <= GPS_CURV && corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS * fact1 * fact2
                            && standDev < GPS_STAND_DEV && avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE)) {
                        // Soft coupling needs low curvature, at least GPS_ANGLES compared steps, a
                        // small IMU-GPS distance, a small spread and a mean heading difference
                        // between its bounds; both counters then restart.
                        parCounter = 0;
                        corrCounter = 0;
                        /** The parameter counter is reset and the last points (arr-definitions) are determined.
                         * These serve as input for updating the IMU variables */
                        xtot_Start = lastCoordinates.xtot_Stack[GPS_ANGLES - 1];
                        // The oldest stack entries are the track starts and the newest IMU entry
                        // its end; the GPS track ends at the current GPS position.
                        ytot_Start = lastCoordinates.ytot_Stack[GPS_ANGLES - 1];
                        xGPS_Start = lastCoordinates.xGPS_Stack[GPS_ANGLES - 1];
                        yGPS_Start = lastCoordinates.yGPS_Stack[GPS_ANGLES - 1];

                        xtot_End = lastCoordinates.xtot_Stack[0];
                        ytot_End = lastCoordinates.ytot_Stack[0];
                        /**
                         * Direction vectors of the GPS and the IMU track
                         */
                        xPosGPS = (xy_GPS[0] - xGPS_Start) / Math.hypot((xy_GPS[0] - xGPS_Start), (xy_GPS[1] - yGPS_Start));
                        // Unit direction vectors of the two tracks, both as east and north.
                        yPosGPS = (xy_GPS[1] - yGPS_Start) / Math.hypot((xy_GPS[0] - xGPS_Start), (xy_GPS[1] - yGPS_Start));
                        xPosIMU = (ytot_Start - ytot_End) / Math.hypot((xtot_End - xtot_Start), (ytot_Start - ytot_End));
                        yPosIMU = (xtot_End - xtot_Start) / Math.hypot((xtot_End - xtot_Start), (ytot_Start - ytot_End));
                        /**
                         * Compute heading-error angle
                         */
                        r12_GPS = -(yPosGPS - xPosGPS * yPosIMU / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                        // The rotation (a, b) solves GPS = [[a, b], [-b, a]] * IMU for the two
                        // unit vectors; it is applied only if |b| stays under GPS_MAX_HEAD_DIF,
                        // 0.05 by default.
                        if (Math.abs(r12_GPS) < GPS_MAX_HEAD_DIF) {
                            double a = (xPosGPS - yPosIMU * r12_GPS) / xPosIMU;     /** rotation matrix components for global index system rotation */
                            double b = r12_GPS;
                            double delta0 = r11 * a - r12 * b;
                            r12 = r11 * b + r12 * a;
                            r11 = delta0;
                            r21 = -r12;
                            r22 = r11;
                            internalHeadingAngleChange(a, b);
                        }
                        /**
                         * Absolute catching for GPS/IMU
                         */
                        if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS && horizAccGPS < GPS_ACC_LOCAL) {
                            // Absolute catch: with a matching heading, a distance inside the catch
                            // radius and a horizontal accuracy below GPS_ACC_LOCAL, the IMU totals
                            // jump to the GPS position as north and minus east.
                            internalPositionChange(xy_GPS[1] - xtot, -(xy_GPS[0] + ytot));
                            xtot = xy_GPS[1];
                            ytot = -xy_GPS[0];
                            dxtot = xtot;
                            dytot = ytot;
                        }
                    }
                } else {    /** hard coupling */
                    // In hard coupling the catch radius never falls below MAX_CATCH_RADIUS.
                    catchGPS = Math.max(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS + parCounter);
                    // After the first global correction, the stricter ACC_COUNTER_LIMIT replaces
                    // ACC_COUNTER_START as the number of steps to wait.
                    int initAcc = ACC_COUNTER_START;
                    if (corrIMU > 0) {
                        initAcc = ACC_COUNTER_LIMIT;
                    }
                    accCounter++;
                    /**  Global heading and position correction against the GPS track */
                    if (dstot > initAngleDist
                            && (horizAccGPS < GPS_ACC_GLOBAL
                            || (accCounter > ACC_COUNTER_LIMIT && horizAccGPS < GPS_ACC_LOCAL * 2
                            && angleDiff < GPS_CATCH_ANGLE && stepLengthDiff <= GPS_STEP_DIFF))) {
                        // The best horizontal accuracy is kept; once it worsens, the correction
                        // either waits (resetting the best value to 1000 during the first initAcc
                        // steps) or rotates the whole track since xy_IMU_start onto the GPS
                        // direction and moves the totals to the GPS position.
                        if (horizAccGPS <= horizAccGPS_old) {
                            horizAccGPS_old = horizAccGPS;
                        } else {
                            if (accCounter <= initAcc) {
                                horizAccGPS_old = 1000.0;
                            } else {
                                accCounter = 0;
                                parCounter = 0;
                                horizAccGPS_old = 100.0;
                                corrIMU++;
                                double xStartIMU = xy_IMU_start[0];
                                double yStartIMU = xy_IMU_start[1];
                                // IMU end position as east and north, matching xy_IMU_start.
                                double xEndIMU = -ytot;
                                double yEndIMU = xtot;
                                xPosGPS = (xy_GPS[0] - xStartIMU) / Math.hypot((xy_GPS[0] - xStartIMU), (xy_GPS[1] - yStartIMU));
                                yPosGPS = (xy_GPS[1] - yStartIMU) / Math.hypot((xy_GPS[0] - xStartIMU), (xy_GPS[1] - yStartIMU));
                                xPosIMU = (xEndIMU - xStartIMU) / Math.hypot((xEndIMU - xStartIMU), (yEndIMU - yStartIMU));
                                yPosIMU = (yEndIMU - yStartIMU) / Math.hypot((xEndIMU - xStartIMU), (yEndIMU - yStartIMU));
                                double b = -(yPosGPS - xPosGPS * yPosIMU / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                                double a = (xPosGPS - yPosIMU * b) / xPosIMU;
                                double delta0 = r11 * a - r12 * b;
                                r12 = r11 * b + r12 * a;
                                r11 = delta0;
                                r21 = -r12;
                                r22 = r11;
                                internalHeadingAngleChange(a, b);
                                internalPositionChange(xy_GPS[1] - xtot, -(xy_GPS[0] + ytot));
                                xtot = xy_GPS[1];
                                ytot = -xy_GPS[0];
                                dxtot = xtot;
                                dytot = ytot;
                                // The corrected position becomes the start of the next global
                                // correction's track.
                                xy_IMU_start[0] = xy_GPS[0];
                                xy_IMU_start[1] = xy_GPS[1];
                                startDirectionGPS = true;
                            }
                        }
                    }
                    /** If all conditions are given, then an IMU GPS coupling is possible */
                    if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS) {
                        // Local position catching is allowed only after at least one global
                        // correction.
                        if (corrIMU >= 1 && horizAccGPS < GPS_ACC_LOCAL) {
                            parCounter = 0;
                            internalPositionChange(xy_GPS[1] - xtot, -(xy_GPS[0] + ytot));
                            xtot = xy_GPS[1];
                            ytot = -xy_GPS[0];
                            dxtot = xtot;
                            dytot = ytot;
                        }
                    }
                }
            }
            /** The PDR position is provided */
            if (!GPS_ONLY) {
                // Final point of the step at its end time; with GPS_ONLY the GPS position is
                // emitted at the sample time instead.
                ret.add(new RawPosition(tstart, -ytot, xtot, ztot, startDirectionGPS));
            } else {
                ret.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
            }

            if (GPS_DATA && INIT_GPS_ANGLE && !startDirectionGPS && dstot >= INIT_ANGLE_DIST) {
                if (gpsAlgoDataInitialized) {
                    xPosGPS = xy_GPS[0] / Math.hypot(xy_GPS[0], xy_GPS[1]);
                    yPosGPS = xy_GPS[1] / Math.hypot(xy_GPS[0], xy_GPS[1]);
                    xPosIMU = -dytot / Math.hypot(dxtot, dytot);
                    yPosIMU = dxtot / Math.hypot(dxtot, dytot);
                    r12 = -(yPosGPS - xPosGPS * yPosIMU / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                    r21 = -r12;
                    r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
                    r22 = r11;
                    startDirectionGPS = true;
                }
                throw new RuntimeException("not for acme");
            }

            if (LOG_STEP) {
            	printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, radIMU_GPS, xy_GPS[0], xy_GPS[1],
                        angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev,
                        r11, avCurvature, avLastAngles, MAX_CATCH_RADIUS, xy_IMU_only[0], xy_IMU_only[1], saveAvMagAngle,
                        maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawXsens, horizAccGPS, horizAccGPS_old,
                        dxyz_w[0], dxyz_w[1], dxyz_w[2]);
            }

            if (LOG_SETTINGS) {
				double yawIMU = Math.atan2(dxyz_w[1], dxyz_w[0]);
				printSettings(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, saveAvMagAngle, maxAccHorizontal,
                        maxAccHorizontalDiff, avAccHoriz, yawKalman, yawXsens, yawMag, yawIMU, avAngleDiffKalman,
                        deltaAngleDiffKalman, relAngleDiffKalman, newYawUpdate, magneticNoiseControl);
			}
        } // if(dt > T .. && dsIMU >= MIN_WEG)

        // Runs for every ZUPT sample, accepted or not, so the displacement of an interval too
        // short in time or length is discarded.
        for (int i = 0; i < 3; i++) {
            dxyz_old[i] = dxyz_w[i];
            dxyz_w[i] = 0.0;
        }
        dt = 0;
        deltaWeg = 0;

        nMagAngle = 0;
        avMagAngle = 0;
        // The peaks restart at the smallest positive double for the next step.
        maxAccHorizontal = Double.MIN_VALUE;
        maxAccHorizontalDiff = Double.MIN_VALUE;

    }

    /**
     * Handles a moving sample: optionally emits an interim position (last totals plus the
     * displacement so far, as east, north, up) and adds the interval to the step time.
     */
    private void processNonZUPTstate(double dt, ArrayList<RawPosition> ret) {
        /** The PDR position is provided
         * */

        if (CONTINUOUS_POSITIONING) {
            if (!GPS_ONLY) {
                ret.add(new RawPosition(samples.get(1)[0], -(ytot + dxyz_w[1]), xtot + dxyz_w[0], ztot + dxyz_w[2], startDirectionGPS));
            } else {
                ret.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
            }
        }

        // The parameter dt is the sample interval and this.dt the step time; when the step time
        // already reached T_STEP_MAX (30 s by default), this sample drops the displacement since
        // the last ZUPT and restarts the timer instead of adding.
        if (this.dt < T_STEP_MAX) {
            this.dt += dt;
        } else {
            for (int i = 0; i < 3; ++i)
                dxyz_w[i] = 0;
            this.dt = 0;
        }
    }

    /**
     * Barometer processing - if this is available
     * */

    private void doBarometerProcessing() {
        // Column 20 holds pressure; until the first accepted reading the start pressure is taken
        // from the window head when non-zero, and the stack is filled with it.
        if (initBaro == 0) {
            if (samples.get(0)[20] != 0.0) {
                startBaro = samples.get(0)[20];
            }
            for (int i = 0; i < BSTACK; i++) {
                lastBaros[i] = startBaro;
            }
            ztot = 0;
        }
        // Only readings above 80000 Pa are used; a jump of more than 5000 Pa from the sample at
        // index 0 is replaced by that sample's value.
        if (samples.get(1)[20] > 80000) { /* corrected pressure given in PA */
            /* suppress pressure jumps */
            if (Math.abs(samples.get(1)[20] - samples.get(0)[20]) > 5000) {
                samples.get(1)[20] = samples.get(0)[20];
            }
            initBaro++;
            // The first BSTACK readings are stored as pressures, later ones as heights relative to
            // the start pressure.
            if (initBaro <= BSTACK) {
                /** fill the barometer stack */
                fillStack(lastBaros, BSTACK, samples.get(1)[20]);
            } else {
                fillStack(lastBaros, BSTACK, -(samples.get(1)[20] - startBaro) * 0.08);
            }
        }
        // When exactly BSTACK readings exist, their mean becomes the start pressure and the stack
        // is converted to heights at 0.08 m per Pa; e.g. 12 Pa below the start gives 0.96 m.
        if (initBaro == BSTACK) {
            startBaro = averageValue(lastBaros, BSTACK);
            for (int i = 0; i < BSTACK; i++) {
                lastBaros[i] = -(lastBaros[i] - startBaro) * 0.08;
            }
        }

        // From then on the height is the mean of the stack.
        if (initBaro >= BSTACK) {
            validBaro = averageValue(lastBaros, BSTACK);
            height = validBaro;     /* whereby a value of zero is interpreted as invalid */
        }
    }

    /**
     * Sensor processing if external or internal GPS data exists for X/Y-Coordinates
     *
     * @param dt
     */
    private void doGPSprocessing(double dt) {

        double[] gpsValuesLastLine = samples.get(0);
        double[] gpsValuesSecondLastLine = samples.get(1);

        // set first GPS Coordinates as 'Origin' for all computations
        if (!USE_EXTERNAL_GPS && !USE_INTERNAL_GPS && (gpsValuesLastLine[17] != 0.0) && (gpsValuesSecondLastLine[17] != 0.0)) {
            if (!gpsAlgoDataInitialized) {
                s0X = gpsValuesLastLine[18];
                s0Y = gpsValuesLastLine[19];
            }

            Coordinate lastGpsCoordinate = new Coordinate(gpsValuesLastLine[18], gpsValuesLastLine[19]);
            Coordinate secondLastGpsCoordinate = new Coordinate(gpsValuesSecondLastLine[18], gpsValuesSecondLastLine[19]);
            Vector2D dwegk = lastGpsCoordinate.getDelta2D(secondLastGpsCoordinate);

            Coordinate startGpsCoordinte = new Coordinate(s0X, s0Y);
            Vector2D lastDwegStart = startGpsCoordinte.getDelta2D(lastGpsCoordinate);
            Vector2D secondLastDwegStart = startGpsCoordinte.getDelta2D(secondLastGpsCoordinate);

            gpsAlgoDataInitialized = true;

            distance += dwegk.norm();

            if (dwegk.x != 0.0 && dwegk.y != 0.0) {
                xy_GPS[0] = secondLastDwegStart.x + (secondLastDwegStart.x - lastDwegStart.x) *
                        (samples.get(1)[0] - gpsValuesLastLine[0]) / dt;
                xy_GPS[1] = secondLastDwegStart.y + (secondLastDwegStart.y - lastDwegStart.y) *
                        (samples.get(1)[0] - gpsValuesLastLine[0]) / dt;
            }
            throw new RuntimeException("not for acme");
        }

        // External or internal GPS needs both the last and the second-last GPS sample.
        if ((USE_EXTERNAL_GPS || USE_INTERNAL_GPS) && (lastExternalGpsSample0 != null && secondLastExternalGpsSample1 != null)) {
            // On the first usable pair the second-last reading becomes the origin in easting and
            // northing.
            if (!gpsAlgoDataInitialized) {
                Coordinate firstKarthesianCoor = new Coordinate(secondLastExternalGpsSample1.getLatitude(), secondLastExternalGpsSample1.getLongitude());
                s0X = firstKarthesianCoor.getEasting();
                s0Y = firstKarthesianCoor.getNorthing();
            }

            // propagate accuracy
            horizAccGPS = ((NavPosLLHCmd) lastExternalGpsSample0).getHorizontalAccuracy();
            Coordinate globalLastGPSpos = new Coordinate(lastExternalGpsSample0.getLatitude(), lastExternalGpsSample0.getLongitude());
            Coordinate globalSecondLastGPSpos = new Coordinate(secondLastExternalGpsSample1.getLatitude(), secondLastExternalGpsSample1.getLongitude());
            Vector2D dwegk = globalLastGPSpos.getDelta2D(globalSecondLastGPSpos);
            distance += dwegk.norm();
            // Positions are updated only when the reading moved in both axes; a move purely along
            // easting or northing leaves xy_GPS unchanged.
            if (dwegk.x != 0.0 && dwegk.y != 0.0) {
                Vector2D globalRefVec = new Vector2D(s0X, s0Y);
                Vector2D globalLastECCoorRelToRefVec = new Vector2D(globalLastGPSpos.getEasting(), globalLastGPSpos.getNorthing());
                globalLastECCoorRelToRefVec.subtract(globalRefVec);
                Vector2D globalSecondLastECCoorRelToRefVec = new Vector2D(globalSecondLastGPSpos.getEasting(), globalSecondLastGPSpos.getNorthing());
                globalSecondLastECCoorRelToRefVec.subtract(globalRefVec);

                // Normally the position is the second-last reading relative to the origin, offset
                // by xy_GPS_start.
                xy_GPS[0] = xy_GPS_start[0] + globalSecondLastECCoorRelToRefVec.x;
                xy_GPS[1] = xy_GPS_start[1] + globalSecondLastECCoorRelToRefVec.y;

                if (!gpsAlgoDataInitialized) {
                    xy_GPS[0] = s0X + globalLastECCoorRelToRefVec.x;
                    xy_GPS[1] = globalLastECCoorRelToRefVec.y - s0Y;
                    xy_GPS_start[0] = s0X;
                    xy_GPS_start[1] = s0Y;

                    // Unless the position was set from outside, the IMU totals start at the
                    // origin, as north s0Y and minus east s0X.
                    if (!external_Position_Change) {
                        xtot = s0Y;
                        ytot = -s0X;
                        dxtot = s0Y;
                        dytot = -s0X;
                        xy_IMU_only[0] = s0X;
                        xy_IMU_only[1] = s0Y;
                    }
                    gpsAlgoDataInitialized = true;
                }
            }
        }
    }

    /**
     * Stores the latest gyro bias change; printZUPT logs the three values once and clears them,
     * while the time stays.
     */
    public void gyroCalibrationChanged(double time, double x, double y, double z) {
        gyroBiasChangeTime = time;
        currentGyroBiasX = x;
        currentGyroBiasY = y;
        currentGyroBiasZ = z;
    }

    /**
     * Reconfigures the fusion filter for the interval, adapts its measurement noise to the inputs,
     * feeds GPS and PDR measurements each enabled by its flag, and returns the first two state
     * entries.
     */
    private double[] filter(double dt, boolean flagGPS, double xk, double yk, boolean flagPDR, double northk, double eastk, double m, double alpha) {
        kalmanGPSImuFusionFilter.setupFilter(dt , STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2);
        kalmanGPSImuFusionFilter.adjustR(xk, yk, m, alpha);
        kalmanGPSImuFusionFilter.filterNewMeasurement(xk, flagGPS, yk, flagGPS, northk, flagPDR, eastk, flagPDR);
        return new double[]{kalmanGPSImuFusionFilter.getX().get(0, 0), kalmanGPSImuFusionFilter.getX().get(1, 0)};

    }

    /**
     * Pushes value at index 0 and drops the last of len entries, so index 0 is newest and len - 1
     * oldest; e.g. {3, 2, 1} with 4 becomes {4, 3, 2}.
     */
    private static void fillStack(double[] array, int len, double value) {
        for (int i = len - 1; i >= 1; i--) {
            array[i] = array[i - 1];
        }
        array[0] = value;
    }

    /**
     * For every column, shifts the rows up by one, dropping row 0, and writes rng into the last
     * row; rng needs at least cols entries.
     */
    private static void fillLookAheadStack(double[][] arr, int rows, int cols, double[] rng) {
        for (int k = 0; k < cols; k++) {
            for (int i = 1; i < rows; i++) {
                arr[i - 1][k] = arr[i][k];
            }
            arr[rows - 1][k] = rng[k];
        }
    }

    /**
     * This method calculates the standard deviation of the values in the array
     */
    protected static double standardDeviation(double[] arr, int len) {
        // Sample standard deviation with divisor len - 1; e.g. {1, 2, 3} gives mean 2, squared sum
        // 2 and result 1.
        double avg = averageValue(arr, len);
        double sumsqdd = 0.0;
        for (int i = 0; i < len; i++) {
            sumsqdd += Math.pow((arr[i] - avg), 2.0);
        }
        return Math.sqrt(sumsqdd / (len - 1));
    }

    /**
     * Mean value of the len-entries of the array
     */
    protected static double averageValue(double[] arr, int len) {
        // Mean of the first len entries; e.g. {2, 4, 9} with len 2 gives 3.
        double sumans = 0.0;
        for (int i = 0; i < len; i++) sumans += arr[i];
        return sumans / (1.0 * len);
    }

    public void printSteps(double t, int nstep, double dt, double dstot, double xtot, double ytot, double ztot,
                           double height, double radIMUGPS, double xk, double yk, double alpha, double angle_GPS,
                           double alphaDiff, double catchGPS, double lengthIMU, double lengthGPS, double deltaLength,
                           double standDev, double lastRotationCoeff, double avCurvature, double avLastAngles,
                           double MAX_CATCH_RADIUS, double xIMU, double yIMU, double avMagAngle, double maxAccHorizontal,
                           double maxAccHorizontalDiff, double avAccHoriz, double yawKalman, double yawXsens,
                           double horAccGPS, double horAccGPS_old, double dx, double dy, double dz) {

        // East is printed as -ytot and north as xtot; r11 is printed as its acos in degrees, e.g.
        // 0.985 gives about 9.9, and acos yields 0 to 180 so the turn's direction is not shown.
        print("Step" + "\t" + t + "\t" + nstep + "\t" + dt + "\t" + dstot + "\t" + -ytot + "\t" + xtot + "\t" + ztot
                + "\t" + height + "\t" + radIMUGPS + "\t" + xIMU + "\t" + yIMU + "\t" + xk + "\t" + yk
                + "\t" + Math.toDegrees(alpha) + "\t" + Math.toDegrees(angle_GPS) + "\t" + alphaDiff + "\t"
                + catchGPS + "\t" + lengthIMU + "\t" + lengthGPS + "\t" + deltaLength + "\t" + standDev + "\t"
                + Math.toDegrees(Math.acos(lastRotationCoeff)) + "\t" + avCurvature + "\t"
                + avLastAngles + "\t" + MAX_CATCH_RADIUS + "\t"
                + Math.toDegrees(avMagAngle) + "\t" + maxAccHorizontal + "\t" + maxAccHorizontalDiff
                + "\t" + avAccHoriz + "\t" + -Math.toDegrees(yawKalman) + "\t" + Math.toDegrees(yawXsens) + "\t"
                + horAccGPS + "\t" + horAccGPS_old + "\t" + dx + "\t" + dy + "\t" + dz);
    }

    private void printSettings(double timeStamp2, int nAllStep2, double dt2, double dstot2, double xtot2, double ytot2,
			double ztot2, double height2, double avMagAngle2, double maxAccHorizontal2, double maxAccHorizontalDiff2,
			double avAccHoriz2, double yawKalman2, double yawXsens2, double yawMag2, double yawIMU, double avAngleDiffKalman2,
            double deltaAngleDiffKalman2, double relAngleDiffKalman2, double newYawUpdate, double magneticYawMeasurementNoise_deg2) {
		// One tab-separated "Settings" output line per accepted step, angles in degrees and east
		// as -ytot.
		print("Settings" + "\t" + timeStamp2 + "\t" + nAllStep2 + "\t" + dt2 + "\t" + dstot2 + "\t" + -ytot2 + "\t" + xtot2 + "\t" + ztot2
                + "\t" + height2 + "\t" + Math.toDegrees(avMagAngle2) + "\t" + maxAccHorizontal2 + "\t" + maxAccHorizontalDiff2
                + "\t" + avAccHoriz2 + "\t" + -Math.toDegrees(yawKalman2) + "\t" + Math.toDegrees(yawXsens2)
                + "\t" + Math.toDegrees(yawMag2) + "\t" + Math.toDegrees(yawIMU) + "\t" + avAngleDiffKalman2 + "\t" + deltaAngleDiffKalman2 + "\t" + relAngleDiffKalman2
                + "\t" + AUTOMATIC_PARAMETER_SETTING + "\t" + USE_STRAPDOWN_KALMAN_FILTER + "\t" + MERGE_POSITIONS_WITH_IMU + "\t" + USE_SENSOR_PROVIDED_ALIGNMENT + "\t" + SENSOR_ALIGNMENT_THRESHOLD 
                + "\t" + ANGLE_DIFFERENCE_SLOPE +  "\t" + UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t" + LOWER_YAW_UPDATE_THRESHOLD_DEG + "\t" + TRY_GYRO_RECALIBRATIONS + "\t" + FORCE_RECALCULATED_GYRO_BIAS + "\t" +  TIME_INTERVAL_FOR_ANGLE_TESTS + "\t" + newYawUpdate + "\t" + magneticYawMeasurementNoise_deg2);
	}

	public void printZUPT(int nstep, double[] vl, double saveSpeed3D, double saveAverageAcc, double saveAAcc,
                          double saveVpAA, double factorVelocity, double minSpeed3D, double minAverageAcc, double minAAcc,
                          double minVpAA, double dt, double lastDt, double deltaWeg, double maxSpeed3D, double[] dxyz_w,
                          double dxtot, double dytot, double dztot, double avMove, double speedTol, double accTol,
                          boolean isStairReachable, double nLook_offset, boolean avMoveCond, boolean speedDiffCond,
                          boolean maxSpeed3DACond, boolean gyroAccCond, boolean minSpeed3DCond, boolean accCond,
                          boolean vibCond, boolean avCond, boolean maxSpeed3DCondCorr, double[] speedEnd,
                          double[] speedEnd_old, double yawMag2, double yawXsens2, double yawKalman, double angleDiffKalman2,
                          double relAngleDiffKalman2, double newYawUpdate, boolean criteria1, boolean criteria2,
                          boolean criteria3, double eastKalman, double northKalman, double upKalman) {
		// vl is read at indices 0 to 6, so the row passed needs at least seven columns; pending
		// gyro biases are appended once and cleared, with "gyroupdate" written to standard output.
		String curBiases = "";
		if(currentGyroBiasX != null) {
        	System.out.println("gyroupdate");
        	curBiases = "\t"+currentGyroBiasX+"\t"+currentGyroBiasY+"\t"+currentGyroBiasZ;
        	currentGyroBiasX = null;
        	currentGyroBiasY = null;
        	currentGyroBiasZ = null;
        }
        print(nstep + "\t" + vl[0] + "\t" + vl[1] + "\t" + vl[2] + "\t" + vl[3] + "\t" + vl[4] + "\t" + vl[5]
                + "\t" + vl[6] + "\t" + eastKalman + "\t" + northKalman + "\t" + upKalman + "\t" + saveSpeed3D + "\t"
                + saveAverageAcc + "\t" + saveAAcc + "\t" + saveVpAA + "\t" + factorVelocity + "\t" + minSpeed3D + "\t"
                + minAverageAcc + "\t" + minAAcc + "\t" + minVpAA + "\t" + dt + "\t" + lastDt + "\t" + deltaWeg + "\t"
                + maxSpeed3D + "\t" + dxyz_w[0] + "\t" + dxyz_w[1] + "\t" + dxyz_w[2] + "\t" + dxtot + "\t" + dytot + "\t"
                + dztot + "\t" + avMove + "\t" + speedTol + "\t" + accTol + "\t" + isStairReachable + "\t" + nLook_offset + "\t" + avMoveCond + "\t"
                + speedDiffCond + "\t" + maxSpeed3DACond + "\t" + gyroAccCond + "\t" + minSpeed3DCond + "\t" + accCond
                + "\t" + vibCond + "\t" + avCond + "\t" + maxSpeed3DCondCorr + "\t" + criteria1 + "\t" + criteria2 + "\t" + criteria3
                + "\t" + speedEnd[0] + "\t" + speedEnd[1] + "\t" + speedEnd[2] + "\t" + speedEnd_old[0] + "\t" + speedEnd_old[1]
                + "\t" + speedEnd_old[2] + "\t" + Math.toDegrees(yawMag2) + "\t" + -Math.toDegrees(yawKalman) + "\t" + Math.toDegrees(yawXsens2) + "\t" + angleDiffKalman2 + "\t" + relAngleDiffKalman2 + "\t" + newYawUpdate
                + curBiases);
    }

    /**
     * Prints parameters to output.
     * You can use a "diff"-tool - put the results in two files and compare them.
     */
    private void printParam(double vPrecision, double amPrecision, double tStepMin, double tStepMax, double minWeg,
                            double minInt, int anzNullwerte, int lookAhead, double SPEED_FACTOR_A, double SPEED_FACTOR_B,
                            double SPEED_FACTOR_C, boolean ifTreppe, double sHeight, double sWidth, double tPrecision,
                            boolean gpsOnly, boolean gpsData, boolean initgpsAngle, boolean gpsCatch, boolean gpsRestart,
                            double initAngledist, double gpsCatchRadius, double maxCatchRadius, double gpsCatchAngle,
                            double gpsStandDev, double gpsMinHeading, double gpsStepDiff, double gpsCurv, int gpsAngles, double gpsMaxHeadDif,
                            double gpsMinAngle, double gpsMaxAngle, double gpsQualFunct, double gpsAccGlobal,
                            double gpsAccLocal, int accCounterStart, int accCounterLimit, boolean baroOnly,
                            boolean baroDataFusion, int bstack, int bstepstack, double POS_INTERVAL, boolean BIM_INTERACTION, boolean ANGLE_ESTIMATION, double START_DISTANCE,
                            boolean useStrapdown, boolean useXsensAlignment, boolean mergePositions,
                            boolean tryGyroRecal, boolean forceGyroBias,
                            boolean dynamicYawThreshold, double sensorAlignmentThreshold,
                            double initialMagneticNoise, double startMagneticYaw,
                            double upperYawThreshold, double lowerYawThreshold
    ) {

        // Five blocks, each a header followed by tab-separated name/value pairs, so two runs can
        // be compared text for text.
        print("Initial General Parameters\n" +
                "POS_INTERVAL\t" + POS_INTERVAL + "\t" +
                "BIM_INTERACTION\t" + BIM_INTERACTION + "\t" +
                "ANGLE_ESTIMATION\t" + ANGLE_ESTIMATION + "\t" +
                "START_DISTANCE\t" + START_DISTANCE);
        print("Integration3Foot Parameters\n" +
                "V_PRECISION\t" + vPrecision + "\t" +
                "AM_PRECISION\t" + amPrecision + "\t" +
                "T_STEP_MIN\t" + tStepMin + "\t" +
                "T_STEP_MAX\t" + tStepMax + "\t" +
                "MIN_WEG\t" + minWeg + "\t" +
                "MIN_INT\t" + minInt + "\n" +
                "ANZ_NULLWERTE\t" + anzNullwerte + "\t" +
                "LOOK_AHEAD\t" + lookAhead + "\t" +
                "SPEED_FACTOR_A\t" + SPEED_FACTOR_A + "\t" +
                "SPEED_FACTOR_B\t" + SPEED_FACTOR_B + "\t" +
                "SPEED_FACTOR_C\t" + SPEED_FACTOR_C + "\t" +
                "IF_TREPPE\t" + ifTreppe + "\n" +
                "STUFEN_HOEHE\t" + sHeight + "\t" + "STUFEN_BREITE\t" + sWidth + "\t" + "T_PRECISION\t" + tPrecision);
        print("GPS Fusion Parameters\n" +
                "GPS_ONLY\t" + gpsOnly + "\t" +
                "GPS_DATA\t" + gpsData + "\t" +
                "INIT_GPS_ANGLE\t" + initgpsAngle + "\t" +
                "GPS_CATCH\t" + gpsCatch + "\t" +
                "GPS_RESTART\t" + gpsRestart + "\t" +
                "INIT_ANGLE_DIST\t" + initAngledist + "\n" +
                "GPS_CATCH_RADIUS\t" + gpsCatchRadius + "\t" +
                "MAX_CATCH_RADIUS\t" + maxCatchRadius + "\t" +
                "GPS_CATCH_ANGLE\t" + gpsCatchAngle + "\t" +
                "GPS_STAND_DEV\t" + gpsStandDev + "\t" +
                "GPS_MIN_HEADING\t" + gpsMinHeading + "\t" +
				"GPS_STEP_DIFF\t" + gpsStepDiff + "\n" +
                
                "GPS_CURV\t" + gpsCurv + "\t" +
                "GPS_ANGLES\t" + gpsAngles + "\t" +
                "GPS_MAX_HEAD_DIF\t" + gpsMaxHeadDif + "\t" +
                "GPS_MIN_AV_ANGLE\t" + gpsMinAngle + "\t" +
                "GPS_MAX_AV_ANGLE\t" + gpsMaxAngle + "\t" +
                "GPS_QUAL_FUNCT\t" + gpsQualFunct + "\n" +
                "GPS_ACC_GLOBAL\t" + gpsAccGlobal + "\t" +
                "GPS_ACC_LOCAL\t" + gpsAccLocal + "\t" +
                "GPS_ACC_COUNTER_START\t" + accCounterStart + "\t" +
                "GPS_ACC_COUNTER_LIMIT\t" + accCounterLimit);
        print("Barometer Fusion Parameters\n" +
                "BARO_ONLY\t" + baroOnly + "\t" +
                "BARO_DATA_FUSION\t" + baroDataFusion + "\t" +
                "BSTACK\t" + bstack + "\t" +
                "BSTEPSTACK\t" + bstepstack);
        print("Kalman Filter Strap Down Parameters\n" +
                "USE_STRAPDOWN_KALMAN_FILTER\t" + useStrapdown + "\t" +
                "USE_XSENS_ALLIGNMENT\t" + useXsensAlignment + "\t" +
                "MERGE_POSITIONS_WITH_IMU\t" + mergePositions + "\t" +
                "TRY_GYRO_RECALIBRATIONS\t" + tryGyroRecal + "\t" +
                "FORCE_RECALCULATED_GYRO_BIAS\t" + forceGyroBias + "\t" +
                "DYNAMIC_MAGNETIC_YAW_THRESHOLD\t" + dynamicYawThreshold + "\n" +
                "SENSOR_ALIGNEMENT_THRESHOLD\t" + sensorAlignmentThreshold + "\t" +
                "INITIAL_MAGNETIC_NOISE_CONTROL\t" + initialMagneticNoise + "\t" +
                "START_MAGNETIC_YAW_UPDATE_THRESHOLD\t" + startMagneticYaw + "\t" +
                "UPPER_YAW_UPDATE_THRESHOLD_DEG\t" + upperYawThreshold + "\t" +
                "LOWER_YAW_UPDATE_THRESHOLD_DEG\t" + lowerYawThreshold);
    }

    private boolean internalHeadingAngleChange(double a, double b) {
        return false;
    }

    private boolean internalPositionChange(double deltaNorth, double deltaEast) {
        return false;
    }

    private void logRawSampleData(String s) {}

    /**
     * Four parallel newest-first stacks of IMU and GPS coordinates, all pushed together so equal
     * indices belong to the same step.
     */
    private static class LastCoordStacks {
        public final double[] xtot_Stack;
        public final double[] ytot_Stack;
        public final double[] xGPS_Stack;
        public final double[] yGPS_Stack;

        public LastCoordStacks(int stackSize) {
            xtot_Stack = new double[stackSize];
            ytot_Stack = new double[stackSize];
            xGPS_Stack = new double[stackSize];
            yGPS_Stack = new double[stackSize];
        }
    }

    @Override
    public boolean needsPressureOrGPSData(){
        // Always asks for pressure or GPS data.
        return true;
    }
}
