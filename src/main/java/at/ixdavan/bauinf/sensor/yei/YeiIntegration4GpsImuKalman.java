/*
 * Turns buffered inertial samples, together with magnetometer, GPS and barometer readings, into a
 * trajectory of RawPosition points. It detects zero-velocity moments and sums the displacement
 * integrated between them. For each sample, positionFromAccelerationPrivate smooths magnetometer
 * jumps and, when enabled, drives an IMUStrapdownKalman filter through prediction, sensor
 * alignment and adaptive magnetic thresholds. It also updates xy_GPS and the barometer stack,
 * refills the look-ahead window and tests the step criteria. A detected step goes to
 * processZUPTstate, which corrects the step vector, rotates it by GPS-estimated heading matrices,
 * fuses it with GPS and may snap the track onto GPS; otherwise processNonZUPTstate only
 * accumulates time. All state lives in fields that persist between calls, so successive calls
 * continue one track.
 */
package at.ixdavan.bauinf.sensor.yei;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Every field below carries over from one call of positionFromAcceleration to the next, so results
 * depend on the order in which sample batches arrive and one instance should follow one recording.
 */
public class YeiIntegration4GpsImuKalman extends YeiBaseIntegration
{
    protected static final Logger log = Logger.getLogger( YeiIntegration4GpsImuKalman.class );

    private Yei3SpaceSensorCalibration calib;
    /**
     * Prints with a comma decimal separator and at most four fraction digits, so 1.23456 becomes
     * "1,2346"; the pattern has no grouping, so the grouping symbol never shows.
     */
    protected static final DecimalFormat commaDecimalFormat;

    static {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator('.');
        commaDecimalFormat = new DecimalFormat("#.####",otherSymbols);
    }

    /**
     * Absolute angle between the IMU and GPS step headings, folded into the range 0 to π; pushed
     * into lastAngles on each compared step.
     */
    private double angleDiff;
    /**
     * Degrees between the sensor's own yaw and the strapdown yaw, formed from their sum and folded
     * into 0 to 180.
     */
    private double angleDiffKalman;
    private double angleGPS;
    private double angleIMU;
    private double avAccHoriz;
    private double avAngleDiffKalman;
    private double avAngleDiffKalman_old;
    private double avCurvature;
    private double avLastAngles;
    private double avMagAngle;
    private double catchGPS;
    private boolean criteria1;
    private boolean criteria2;
    private boolean criteria3;
    private double curvature;
    private double deltaAngleDiffKalman;
    /**
     * Horizontal length of the current step vector, recomputed after each correction of dxyz_w.
     */
    private double dsIMU;
    /**
     * Sum of accepted step lengths; it gates the parameter analysis, the fusion filter, the GPS
     * comparison and the initial heading estimate.
     */
    private double dstot;
    private double dxIMU;
    private double dxIMU_GPS;
    /**
     * dxtot, dytot and dztot accumulate step increments before the global rotation r11..r22 is
     * applied; xtot and ytot are those sums rotated.
     */
    private double dxtot;
    private double dyIMU;
    private double dyIMU_GPS;
    private double dytot;
    private double dztot;
    private double fact;
    private double fact1;
    private double fact2;
    private double factorGPS;
    private double factorVelocity;
    private double height;
    private double lastSaveAverageAcc;
    private double magneticNoiseControl;
    private double maxSpeed3D;
    /**
     * Number of accepted steps; it also weights the running mean avAccHoriz, and the value 1 marks
     * the first step for the baselines in analyseAndChangeParameters.
     */
    private int nAllStep;
    private double newYawUpdate;
    private double r12_test;
    private double radD_old;
    private double radDev;
    /**
     * Distance between the GPS point and the emitted IMU point; the catch and restart tests
     * compare it against radii.
     */
    private double radIMU_GPS;
    private double radi_old;
    private double relAngleDiffKalman;
    private double s0X;
    private double s0Y;
    private double saveAAcc;
    private double saveAvMagAngle;
    private double saveAverageAcc;
    private double saveSpeed3D;
    private double saveSpeed3D_old;
    private double speed3D;
    private double squareAAcc;
    private double squareAverageAcc;
    private double squareSpeed;
    private double standDev;
    private double startAngleDiffKalman;
    private double startBaro;
    private boolean step;
    private double stepLengthDiff;
    private double stepLengthGPS;
    private double stepLengthIMU;
    private double sumAngleDiffKalman;
    /**
     * Sample time accumulated since the last angle test; it is reset whenever it passes
     * TIME_INTERVAL_FOR_ANGLE_TESTS.
     */
    private double timeCounter;
    private double verhAngleDiffKalman;
    private double xEastKalman;
    private double xEastKalman_old;
    private double xGPS_old;
    private double xPosGPS;
    private double xPosIMU;
    /**
     * Points are written as (-ytot, xtot), so every GPS comparison pairs xy_GPS[0] with -ytot and
     * xy_GPS[1] with xtot.
     */
    private double xtot;
    private double xtot_End;
    private double xtot_Start;
    private double xtot_old;
    private double yGPS_old;
    private double yNorthKalman;
    private double yNorthKalman_old;
    private double yPosGPS;
    private double yPosIMU;
    private double yawKalman;
    private double yawMag;
    private double yawMagStart;
    private double yawYei;
    private double ytot;
    private double ytot_End;
    private double ytot_Start;
    private double ytot_old;
    private double zUpKalman;
    private double zUpKalman_old;
    private double ztot;

    public final boolean DEBUG = false;
    protected final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
    protected final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;

    /**
     * Time since the last ZUPT, grown by processNonZUPTstate and cleared at the end of every
     * processZUPTstate call.
     */
    private double dt = 0.0;
    /**
     * Counts every ZUPT detection, including those later rejected for being too short; zero means
     * no step yet, which switches on first-step seeding in several places.
     */
    private int nstep = 0;
    private int nstepold = 0;
    /**
     * Counts passes after the first ZUPT; from its third such pass on, magnetometer smoothing
     * checks only the newest window entry.
     */
    private int nlook = 0;
    private int nLookAhead = 0;
    /**
     * Column count of lookAheadArr: averaged acceleration magnitude, raw magnitude of columns 4 to
     * 6, speed magnitude and three speed components.
     */
    private int nDIM = 6;
    private int nMagAngle = 0;
    private int nAngleDiffKalman = 0;
    /**
     * Step vector integrated since the last ZUPT; processZUPTstate corrects and emits it and then
     * zeroes it, and processNonZUPTstate zeroes it after T_STEP_MAX without a step.
     */
    private double[] dxyz_w = {0.0,0.0,0.0};
    /**
     * Copy of dxyz_w taken at the end of each ZUPT; it replaces a step that exceeds MAX_WEG.
     */
    private double[] dxyz_old = {0.0,0.0,0.0};
    private double[] dxyz = {0.0,0.0,0.0};
    /**
     * Velocity integrated from the filtered samples; lookAheadAndAnalyzeFollowingDataValues
     * extrapolates it across the window, and the main loop then overwrites it with the real
     * velocity.
     */
    private double[] speed = {0.0,0.0,0.0};
    private double[] speed_old = {0.0,0.0,0.0};
    /**
     * Window-start velocity captured from lookAheadArr; used for drift, velocity and vertical
     * compensation when a step is accepted.
     */
    private double[] speedEnd = {0.0,0.0,0.0};
    private double[] speedEnd_old = {0.0,0.0,0.0};
    private double[] corrAcc = {0.0,0.0,0.0,0.0};
    /**
     * Copied into every RawPosition; it becomes true once the initial GPS heading has been
     * attempted, or at once when INIT_GPS_ANGLE is off.
     */
    private boolean startDirectionGPS = false;
    /**
     * Set to false by the restart test as a pending request; the GPS_RESTART block of the same
     * step consumes it and sets it back to true.
     */
    private boolean currentGPSDirection = true;
    private int nGPS = 0;
    /**
     * Number of consecutive compared steps whose heading and length agree with GPS; the catch
     * radius grows with it.
     */
    private int parCounter = 0;
    /**
     * Compared steps since the last restart; a restart needs at least GPS_ANGLES of them so that
     * the stacks are full of fresh values.
     */
    private int corrCounter = 0;
    private int moveCounter = 0;
    private double xGPS_Start = 0.0;
    private double yGPS_Start = 0.0;
    private double distance = 0.0;
    private double deltaWeg = 0.0;
    /**
     * Global rotation from accumulated increments to output axes, identity until the initial GPS
     * heading is estimated; r21 is kept at -r12 and r22 at r11.
     */
    private double r11 = 1.0;
    private double r12 = 0.0;
    private double r21 = 0.0;
    private double r22 = 1.0;
    /**
     * Local rotation applied to each step increment when GPS_RESTART and GPS_DATA are on; it is
     * replaced after a successful restart test.
     */
    private double r11_loc = 1.0;
    private double r12_loc = 0.0;
    private double r21_loc = 0.0;
    private double r22_loc = 1.0;
    /**
     * Current GPS position relative to the first fix, later overwritten by the fusion filter
     * output once that filter is active.
     */
    private double[] xy_GPS = {0.0,0.0,0.0};
    private double[] xy_GPS_only = {0.0,0.0,0.0};
    /**
     * IMU-only totals rotated by the global matrix; they are kept apart from xtot and ytot, which
     * GPS catching may overwrite.
     */
    private double[] xy_IMU_only = {0.0,0.0};
    private double[] xy = new double[4];
    /**
     * Counts consecutive flat steps; barometer matching happens when it equals BSTEPMATCHING, and
     * any stair step resets it.
     */
    private int slopeCounter = 0;
    /**
     * Last accepted barometer reading; zero means none yet, which disables every barometer height
     * use.
     */
    private double validBaro = 0.0;
    private IMUStrapdownKalman strapDownKalmanFilter = null;
    /**
     * The value -1 means no batch has been processed yet; the first call stores the time column of
     * its first sample here.
     */
    private double integrationStartSampleTime = -1.0;

    public final double SENSITIVITY;
    public final double SENSITIVITY_FACTOR;
    public final double MAG_FAULT;
    public final boolean KICK_CHECK;
    public final double KICK_THRESHOLD;
    protected final double V_PRECISION;
    protected final double AM_PRECISION;
    protected final double T_STEP_MIN;
    protected final double T_STEP_MAX;
    protected final double MIN_WEG;
    protected final double MAX_WEG;
    protected final double MIN_INT;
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
    protected final double GPS_QUAL_FUNCT;
    protected final double GPS_CATCH_ANGLE;
    protected final double GPS_MIN_AV_ANGLE;
    protected final double GPS_MAX_AV_ANGLE;
    protected final double GPS_STAND_DEV;
    protected final double GPS_MIN_HEADING;
    protected final double GPS_MAX_HEAD_DIF;
    protected final double GPS_STEP_DIFF;
    protected final double GPS_CURV;
    protected final int GPS_ANGLES;
    protected final boolean BARO_AVAILABLE;
    protected final boolean BARO_ONLY;
    protected final boolean BARO_DATA_FUSION;
    protected final int BSTACK;
    protected final int BSTEPSTACK;
    protected final int BSTEPMATCHING;
    protected final boolean DRIFT_COMP;
    protected final boolean VELOCITY_COMP;
    protected final boolean HEADIND_CORR;
    protected final boolean ABSOLUT_CORR;
    protected final double H_LOWER_LIMIT;
    protected final int YAW_ANGLES;
    protected final boolean USE_FUSION_KALMAN_FILTER;
    protected final boolean USE_GPS_IN_KALMAN;
    protected final boolean USE_IMU_IN_KALMAN;
    protected final double STD_DEV_SYSTEM_m_s2;
    protected final double STD_DEV_GPS_X_m;
    protected final double STD_DEV_GPS_Y_m;
    protected final double STD_DEV_SPEED_m_s;
    protected final double STD_DEV_COMPASS_deg;
    protected final boolean USE_STRAPDOWN_KALMAN_FILTER;
    public boolean USE_SENSOR_PROVIDED_ALIGNMENT;
    public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT;
    protected final double SENSOR_ALIGNMENT_THRESHOLD;
    protected final double ANGLE_DIFFERENCE_SLOPE;
    protected final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
    protected final double START_MAGNETIC_YAW_UPDATE_THRESHOLD;
    protected final double UPPER_YAW_UPDATE_THRESHOLD_DEG;
    protected final double LOWER_YAW_UPDATE_THRESHOLD_DEG;
    protected final boolean LOG_POSITIONS_FOR_MATLAB;
    public boolean MERGE_POSITIONS_WITH_IMU;
    protected final boolean TRY_GYRO_RECALIBRATIONS;
    protected final boolean DYNAMIC_MAGNETIC_YAW_THRESHOLD;
    protected final boolean FORCE_RECALCULATED_GYRO_BIAS;
    protected final boolean AUTOMATIC_PARAMETER_SETTING;
    protected final double TIME_INTERVAL_FOR_ANGLE_TESTS;
    protected final double INITIAL_ANGLE_TEST_DISTANCE;
    protected final double INITIAL_MAGNETIC_NOISE_CONTROL;
    protected final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
    protected final boolean WITH_GYRO_ZUPT;
    protected final boolean DO_GYRO_ZUPT_ONLY;
    protected final double INITIAL_HEIGHT;
    protected final boolean BIM_INTERACTION;
    protected final boolean ANGLE_ESTIMATION;
    protected final double START_DISTANCE;

    /**
     * These minima are reset to MAX_VALUE on each sample, so the window scan in
     * lookAheadAndAnalyzeFollowingDataValues always replaces them.
     */
    private double minAverageAcc = Double.MAX_VALUE;
    private double minAAcc = Double.MAX_VALUE;
    private double minSpeed3D = Double.MAX_VALUE;
    /**
     * Double.MIN_VALUE is the smallest positive double, so the first positive magnitude replaces
     * it; processZUPTstate resets the horizontal peaks after each step.
     */
    private double maxAccHorizontal = Double.MIN_VALUE;
    private double maxAccHorizontalDiff = Double.MIN_VALUE;
    private double maxMagAngle = Double.MIN_VALUE;

    /**
     * Reads every tunable from prefs with a default, and some keys differ from the field names,
     * for example IF_TREPPE comes from "IF_STAIRS". It then allocates the stacks and builds the
     * fusion filter and the calibration.
     */
    public YeiIntegration4GpsImuKalman( Prefs prefs )
    {
        super(prefs);

        SENSITIVITY = prefs.getDouble("SENSITIVITY", 1.5);
        SENSITIVITY_FACTOR = prefs.getDouble("SENSITIVITY_FACTOR", 0.2);
        MAG_FAULT = prefs.getDouble("MAG_FAULT", 0.2);
        KICK_CHECK = prefs.getBoolean("KICK_CHECK", true);
        KICK_THRESHOLD = prefs.getDouble("KICK_THRESHOLD", 50.0);
        V_PRECISION = prefs.getDouble("V_PRECISION", 0.3);
        AM_PRECISION = prefs.getDouble("AM_PRECISION", 0.5);
        T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.5);
        T_STEP_MAX = prefs.getDouble("T_STEP_MAX", 2.0);
        MIN_WEG = prefs.getDouble("MIN_WEG", 0.3);
        MAX_WEG = prefs.getDouble("MAX_WEG", 5.0);
        MIN_INT = prefs.getDouble("MIN_INT", 5.0);
        ANZ_NULLWERTE = prefs.getInt("ANZ_NULLWERTE", 5);
        LOOK_AHEAD = prefs.getInt("LOOK_AHEAD", 20);
        SPEED_FACTOR_A = prefs.getDouble("SPEED_FACTOR_A", 0.06);
        SPEED_FACTOR_B = prefs.getDouble("SPEED_FACTOR_B", -0.2);
        SPEED_FACTOR_C = prefs.getDouble("SPEED_FACTOR_C", 1.2);
        IF_TREPPE = prefs.getBoolean("IF_STAIRS", true);
        STUFEN_HOEHE = prefs.getDouble("STEP_HEIGHT", 0.15);
        STUFEN_BREITE = prefs.getDouble("STUFEN_BREITE", 0.3);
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
        GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold", 0.15);
        GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18.0);
        GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05);
        GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 0.55);
        GPS_CURV = prefs.getDouble("curvature_threshold_for_GPS", 0.02);
        GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations", 5);
        BARO_AVAILABLE = prefs.getBoolean("baro_data_are_available", true);
        BARO_ONLY = prefs.getBoolean("store_only_baro_data", false);
        BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", true);
        BSTACK = prefs.getInt("size_of_barometer_stack", 5);
        BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
        BSTEPMATCHING = prefs.getInt("number_of_steps_for_baro_update", 1);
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
        // Both alignment flags start equal; positionFromAccelerationPrivate may later force the
        // initial one to true, and analyseAndChangeParameters may clear the ongoing one.
        USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = USE_SENSOR_PROVIDED_ALIGNMENT = prefs.getBoolean("use_sensor_internal_alignment", true);
        SENSOR_ALIGNMENT_THRESHOLD = prefs.getDouble("sensor_alignment_angle_threshold", 3.0);
        ANGLE_DIFFERENCE_SLOPE = prefs.getDouble("average_angle_difference_slope", 2.0);
        MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = prefs.getDouble("manual_clockwise_heading_correction_deg", 0.0);
        START_MAGNETIC_YAW_UPDATE_THRESHOLD = prefs.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 30.0);
        UPPER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.0);
        LOWER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.0);
        LOG_POSITIONS_FOR_MATLAB = prefs.getBoolean("log_positions_for_matlab", false);
        MERGE_POSITIONS_WITH_IMU = prefs.getBoolean("merge_positions_with_IMU", true);
        TRY_GYRO_RECALIBRATIONS = prefs.getBoolean("try_gyro_recalibrations", true);
        DYNAMIC_MAGNETIC_YAW_THRESHOLD = prefs.getBoolean("dynamic_magnetic_yaw_threshold", true);
        FORCE_RECALCULATED_GYRO_BIAS = prefs.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);
        AUTOMATIC_PARAMETER_SETTING = prefs.getBoolean("automatic_parameter_setting", true);
        TIME_INTERVAL_FOR_ANGLE_TESTS = prefs.getDouble("time_interval_for_angle_test", 5.0);
        // Read from the "General" preferences rather than this sensor's prefs; START_DISTANCE
        // reads the same key and default, so the two always hold the same value.
        INITIAL_ANGLE_TEST_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        INITIAL_MAGNETIC_NOISE_CONTROL = prefs.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0);
        // The default -1 and any other non-positive value reach the strapdown filter as -1.0.
        KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = prefs.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);
        WITH_GYRO_ZUPT = prefs.getBoolean("with_gyro_ZUPT", false);
        DO_GYRO_ZUPT_ONLY = prefs.getBoolean("do_gyro_ZUPT_only", false);
        INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.6);
        BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
        ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
        START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);

        // Buffer sizes are fixed here; averageValue and standardDeviation are called with these
        // same sizes, and averageValue(lastAngles, 3) needs GPS_ANGLES to be at least 3.
        lookAheadArr = new double[LOOK_AHEAD][nDIM];
        lastAngles = new double[GPS_ANGLES];
        lastCurvatures = new double[GPS_ANGLES];
        lastCoordinates = new double [GPS_ANGLES] [4];
        lastBaros = new double[BSTACK];
        lastHeight = new double[BSTEPSTACK];

        // Both system noise arguments get STD_DEV_SYSTEM_m_s2; filter() reuses that value each
        // time it rebuilds the filter for a new dt.
        kalmanGPSImuFusionFilter = new KalmanFilterPositionXYSpeedOrientation("BELTAVIO-KalmanFilter", STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg );

        // The same calibration object later feeds the strapdown filter's initial attitude and
        // biases, and that filter registers with it as an observer.
        calib = new Yei3SpaceSensorCalibration(true, prefs);
    }

    /**
     * Size of the sample window that the loop reads: the look-ahead reads rows up to
     * LOOK_AHEAD+ANZ_NULLWERTE-2, so the defaults give 25, and the highest row read is 23.
     */
    public int getNumOfSamplesNeeded()
    {
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }

    @Override
    protected Yei3SpaceSensorCalibration getCalibration()
    {
        return calib;
    }


    /**
     * True once the calibration holds start values, which initCalibration provides.
     */
    public boolean calibrationInitialized()
    {
        return calib.getStartWerte() != null;
    }

    /**
     * Only the first successful call computes biases; later calls leave the calibration untouched
     * even with different samples.
     */
    public void initCalibration(ArrayList<double[]> samplesForOffset)
    {
        if (!calibrationInitialized())
        {
            calib.calculateBiasValues(samplesForOffset);
        }
    }

    private void outputYaw(String string, Matrix[] systemState) {
        double roll = Math.toDegrees(systemState[0].get(0, 0));
        double pitch = Math.toDegrees(systemState[0].get(1, 0));
        double imuYaw = Math.toDegrees(systemState[0].get(2, 0));
    }

    /**
     * Writes one tab-separated line per position (timestamp, x, y, z) to standard output in the
     * comma-decimal format.
     */
    private void logPositionToConsole(ArrayList<RawPosition> chartResults) {
        for(RawPosition pos: chartResults) {
            System.out.println(commaDecimalFormat.format(pos.timestamp)+"\t"
                    +commaDecimalFormat.format(pos.x)+"\t"
                    +commaDecimalFormat.format(pos.y)+"\t"
                    +commaDecimalFormat.format(pos.z));
        }
    }

    /**
     * Builds the strapdown filter from the calibration. Initial attitude comes from the sensor's
     * calibration rotation when USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT is set, otherwise from a
     * static coarse alignment. Speed and position start at zero, and the biases are taken from
     * calibration means.
     */
    private void initializeKalmanStrapdown() {
        double[] initialRollPitchYawNED;
        String logString;
        if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT) {
            initialRollPitchYawNED = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(calib.getNWURotationMatrixOfCalibration())).getColumnPackedCopy();
            logString = "*** use Yei for INITIAL ALIGNMENT ***\n";
        } else {
            initialRollPitchYawNED = calib.calculateStaticCalibrationRollPitchYawNED();
            logString = "*** use INITIAL COARSE ALGINMENT ***\n";
        }
        // Adds the manual correction to the yaw entry; for example 5 degrees adds about 0.0873 rad
        // before the filter is built.
        initialRollPitchYawNED[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
        logString = logString
                + "\tinitial roll [deg]: " + Math.toDegrees(initialRollPitchYawNED[0]) +"\n"
                + "\tinitial pitch [deg]: " + Math.toDegrees(initialRollPitchYawNED[1]) +"\n"
                + "\tinitial yaw [deg]: " + Math.toDegrees(initialRollPitchYawNED[2]) +"\n";
        log.info("\n" + logString);
        // Velocity and position start at the origin, so filter positions are offsets from the
        // start point.
        double[] initialNavigationFrameSpeedNED = new double[3];
        double[] initialEarthFixedPosition = new double[3];
        double[] initialGyroBiasNED_rad_s = calib.getRawGyroscopeCalibrationMeanNED_rad_s();
        logString = "\nSet Gyro Bias [rad/s]\n\t"
                + initialGyroBiasNED_rad_s[0] + " | "
                + initialGyroBiasNED_rad_s[1] + " | "
                + initialGyroBiasNED_rad_s[2];
        log.info(logString);
        // The accelerometer bias is computed in NWU using the rotation built from the corrected
        // initial attitude and is then converted to NED for the filter.
        double[] initialLinAccelBiasNED_m_s2 = AlignmentNED.getNEDfromNWU(calib.getRawAccelerometerCalibrationBiasNWU_m_s2
                (AlignmentNED.getRotationMatrixFromRollPitchYawColVec(new Matrix(new double[][] {initialRollPitchYawNED}).transpose())));
        logString = "\nSet Acc Bias [m/s^2]\n\t"
                + initialLinAccelBiasNED_m_s2[0] + " | "
                + initialLinAccelBiasNED_m_s2[1] + " | "
                + initialLinAccelBiasNED_m_s2[2];
        log.info(logString);
        // The two boolean arguments are fixed at false; the rate argument falls back to -1.0 when
        // no positive processing frequency is configured.
        strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter",
                false,
                false,
                initialRollPitchYawNED,
                initialNavigationFrameSpeedNED,
                initialEarthFixedPosition,
                initialGyroBiasNED_rad_s,
                initialLinAccelBiasNED_m_s2,
                KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0 ? KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1.0,
                sensorPrefs);
        // Registration lets later calibration changes reach the filter.
        calib.registerObserver(strapDownKalmanFilter);
    }

    public ArrayList<RawPosition> positionFromAcceleration(List<double[]> samples, List<double[]> rawSamples)
    {
        return positionFromAccelerationPrivate(samples, rawSamples);
    }

    /**
     * Main loop: consumes the caller's samples one at a time, updates every estimator and returns
     * the positions emitted during this call only. Velocity rows are appended to the list returned
     * by setupForMainLoop.
     */
    private ArrayList<RawPosition> positionFromAccelerationPrivate(List<double[]> samples, List<double[]> rawSamples) {
        // Records the time of the very first sample once per instance; later calls keep it.
        if (integrationStartSampleTime == -1) {
            integrationStartSampleTime = samples.get(0)[0];
            log.info("*** start sample sample time: " + integrationStartSampleTime);
        }
        ArrayList<double[]> velocityResults = setupForMainLoop(samples, rawSamples);
        ArrayList<RawPosition> result = new ArrayList<RawPosition>();
        // The strapdown filter is created lazily, on the first call whose raw buffer has more than
        // one entry, and never rebuilt after that.
        if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter == null) {
            if (this.rawSamples != null && this.rawSamples.size() > 1) {
                // With position merging on, the initial attitude is forced to come from the
                // sensor's own alignment.
                if (MERGE_POSITIONS_WITH_IMU) {
                    USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
                }
                // Thresholds and noise start from their configured values before the filter
                // exists; analyseAndChangeParameters adapts them later.
                newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
                magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;
                initializeKalmanStrapdown();
            }
        }

        // Without initial GPS heading estimation the track counts as directed from the first
        // point.
        if (!INIT_GPS_ANGLE) {
            startDirectionGPS = true;
        }

        // Ends only when the caller's list is empty, so each shift must take one entry from it.
        while (samples.size() > 0)
        {
            shiftSamplesAndAddNextFromList(samples, this.samples);
            shiftSamplesAndAddNextFromList(rawSamples, this.rawSamples);

            // Time step between the current row (index 0) and the next row (index 1); used for
            // integration, GPS extrapolation and step timing.
            double sampleDt = this.samples.get(1)[0] -this.samples.get(0)[0];

            // smooth magnetometer outliers in the look ahead window, only after the first step
            if(nstep > 0)
            {
                // On the first two passes after the first ZUPT the whole window from nlook+1 is
                // scanned, for example rows 1 to 20 and then 2 to 20; after that only the newest
                // row, LOOK_AHEAD, is checked because older rows were checked before shifting.
                int startIndex = (nlook > 1) ? LOOK_AHEAD : (nlook + 1);
                for (int i = startIndex; i <= LOOK_AHEAD; i++)
                {
                    // A jump larger than MAG_FAULT in any magnetometer column (7 to 9) against the
                    // previous row marks the row as an outlier.
                    if ( Math.abs(this.samples.get(i)[7] - this.samples.get(i-1)[7]) > MAG_FAULT || Math.abs(this.samples.get(i)[8] - this.samples.get(i-1)[8]) > MAG_FAULT || Math.abs(this.samples.get(i)[9] - this.samples.get(i-1)[9]) > MAG_FAULT)
                    {
                        // Replaces columns 1 to 13 in both buffers with the mean of their
                        // neighbours; for example column 7 values 0.1, 0.9 and 0.2 make the middle
                        // value 0.15. The read of row i+1 needs the buffers to extend one row past
                        // LOOK_AHEAD.
                        for (int j=1; j<=13; j++)
                        {
                            this.samples.get(i)[j]    = (this.samples.get(i-1)[j]    + this.samples.get(i+1)[j]   ) / 2;
                            this.rawSamples.get(i)[j] =  (this.rawSamples.get(i-1)[j] + this.rawSamples.get(i+1)[j])/2;
                        }
                    }
                }

                nlook++;
            }	//  Ende der look ahead correction

            //  current data is loaded in samples[0]
            //  next data is loaded in samples[1]
            // minimum values are reset for every step loop

            minAverageAcc		= Double.MAX_VALUE;
            // Window minima must start high on each sample because the look-ahead scan only lowers
            // them.
            minAAcc				= Double.MAX_VALUE;
            minSpeed3D			= Double.MAX_VALUE;

            //  remember old minimum value of step detection
            lastSaveAverageAcc	= saveAverageAcc;


            // Strapdown pass for the current raw row. Prediction gets acceleration from columns 4
            // to 6 and angular rate from columns 1 to 3, both converted from NWU to NED and
            // stacked into one 6x1 vector.
            if(USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
                String logString = "STRAPDOWN Bewegung raw (NWU): ";
                logRawSampleData(logString);


                // prediction step
                double[][] accelerationDiffNWU_m_s2 = new double[][] {{this.rawSamples.get(0)[4]},{this.rawSamples.get(0)[5]},{this.rawSamples.get(0)[6]}};
                Matrix originalNWUDiff = new Matrix(accelerationDiffNWU_m_s2);

                double[][] angularRateNWU_rad_s = new double[][] {{this.rawSamples.get(0)[1]},{this.rawSamples.get(0)[2]},{this.rawSamples.get(0)[3]}};
                Matrix originalNWU = new Matrix(angularRateNWU_rad_s);

                Matrix initialPositionNEDDiff_m_s2 = AlignmentNED.getNEDfromNWUColVec(originalNWUDiff);
                Matrix initialOrientationNED_rad_s = AlignmentNED.getNEDfromNWUColVec(originalNWU);

                Matrix linearVelocityEarthFixedNEDPredictionStateColVec = new Matrix(6,1);
                linearVelocityEarthFixedNEDPredictionStateColVec.setMatrix(0, 2,0,0,initialPositionNEDDiff_m_s2);
                linearVelocityEarthFixedNEDPredictionStateColVec.setMatrix(3, 5,0,0,initialOrientationNED_rad_s);
                strapDownKalmanFilter.statePrediction(linearVelocityEarthFixedNEDPredictionStateColVec, this.rawSamples.get(0)[0], null);

                // kalman filter state update, using yei's alignment status
                double[][] rotationNWUOfSample = calib.getNWURotationMatrixOfSample(this.rawSamples.get(0));
                // The sensor's own attitude for this sample, in NED roll-pitch-yaw, is used for
                // the optional alignment updates below.
                Matrix rollPitchYawAlignmentColVecConvertedToNED = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(rotationNWUOfSample));

                Matrix systemState =  strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
                yawKalman = systemState.get(2, 0);
                // Magnetic heading from the filtered magnetometer columns 8 and 7. Its sum and
                // count here are averaged per step into saveAvMagAngle and cleared after each
                // ZUPT.
                yawMag = Math.atan2(this.samples.get(0)[8], this.samples.get(0)[7]);
                nMagAngle++;
                avMagAngle = avMagAngle + yawMag;
                // Runs before the alignment updates, so a flag cleared here already stops this
                // sample's sensor updates.
                if (AUTOMATIC_PARAMETER_SETTING) {
                    analyseAndChangeParameters(yawKalman, yawMag, sampleDt);
                }

                // Once analyseAndChangeParameters clears this flag, nothing in this class sets it
                // again, so the sensor yaw and roll-pitch updates stop for the rest of the run.
                if (this.USE_SENSOR_PROVIDED_ALIGNMENT) {
                    // yaw state update
                    strapDownKalmanFilter.yawStateUpdateSensor(this.rawSamples.get(0)[0], rollPitchYawAlignmentColVecConvertedToNED.get(2,0));

                    // roll-pitch state update
                    strapDownKalmanFilter.sensorMeasuredRollPitchUpdate(this.rawSamples.get(0)[0], rollPitchYawAlignmentColVecConvertedToNED.getMatrix(0,1,0, 0).getColumnPackedCopy());
                }
            }


            // GPS runs before the step logic, so a step accepted on this sample compares against
            // the current xy_GPS.
            if (GPS_DATA) {
                // STEP 2: GPS PROCESSING
                // GPS processing and translatory correction
                doGPSprocessing(sampleDt);
            }

            // Baro processing
            // value averaging for the baro altitude and the vertical displacement
            if (BARO_AVAILABLE || BARO_ONLY)
            {
                doBarometerProcessing();
            }

            // multiple look forward loop over LOOK_AHEAD steps, starting with this.samples[0]
            lookAheadAndAnalyzeFollowingDataValues();

            // Cubic in the peak speed since the last step; with the defaults a peak of 2 gives
            // 0.48-0.4+1.2=1.28, and a peak of 0 gives 1.2. The look-ahead call just before has
            // refreshed maxSpeed3D and the minima used here.
            factorVelocity		= (SPEED_FACTOR_A* Math.pow(maxSpeed3D, 3.0) + SPEED_FACTOR_B*maxSpeed3D + SPEED_FACTOR_C);
            // Before the first step the elapsed time is ignored so that the thresholds start at
            // their base values.
            double stepDt	= (nstep == 0) ? 0 : dt;

            // Thresholds widen with time since the last step; with factor 1.2 and dt 1 s, cVel is
            // 0.3*1.2*2 = 0.72.
            double cVel		= V_PRECISION * factorVelocity 	* (1 + stepDt);
            double cA		= AM_PRECISION * factorVelocity 	* (1 + stepDt);
            // Gap between the current speed and the window's lowest speed; it is small when the
            // current sample sits at the speed minimum.
            double h2		= Math.abs(saveSpeed3D - minSpeed3D);
            // Sensitivity rises steeply with the peak speed; a peak of 2 gives 1.5+0.2*16/500 =
            // 1.5064.
            double sen_x	= SENSITIVITY + SENSITIVITY_FACTOR*Math.pow(maxSpeed3D,4.0)/500;
            // Horizontal magnitude from columns 1 and 2 of the current sample; its peak since the
            // last step feeds the kick check.
            double a_h		= Math.sqrt(this.samples.get(0)[1]*this.samples.get(0)[1] + this.samples.get(0)[2]*this.samples.get(0)[2]);

            // The drop to the next sample is stored only at a new peak, so maxAccHorizontalDiff
            // always belongs to the current maximum.
            if (a_h > maxAccHorizontal) {
                maxAccHorizontal = a_h;
                maxAccHorizontalDiff = Math.abs(a_h - Math.sqrt(this.samples.get(1)[1]*this.samples.get(1)[1] + this.samples.get(1)[2]*this.samples.get(1)[2]));
            }

            // First test: averaged acceleration is the window minimum and below sensitivity, speed
            // is near its minimum and below cVel, and averaged acceleration is falling since the
            // previous sample.
            boolean criteria11	= (saveAverageAcc == minAverageAcc && saveAverageAcc < sen_x );	// Kriteria 1
            boolean criteria12	= (h2 < V_PRECISION*factorVelocity);
            boolean criteria13	= (saveSpeed3D < cVel);
            boolean criteria14	= (lastSaveAverageAcc > saveAverageAcc);

            criteria1			= (criteria11 && criteria12 && criteria13 && criteria14);

            // Second test: speed is the window minimum, averaged acceleration is under both cA and
            // sen_x, and the next sample's column 3 is small.
            boolean criteria21 = (saveSpeed3D == minSpeed3D);
            boolean criteria22 = (saveAverageAcc < Math.min(cA, sen_x));
            boolean criteria23 = (Math.abs(this.samples.get(1)[3])<AM_PRECISION*cA);

            criteria2          = (criteria21 && criteria22 && criteria23);

            // Third test: the raw magnitude of columns 4 to 6 is the window minimum and under a
            // third of sen_x, while averaged acceleration stays under sen_x.
            boolean criteria31    = (saveAAcc == minAAcc && saveAAcc < sen_x/3 && saveAverageAcc < sen_x);
            criteria3             = criteria31;
            step=false;


            if(LOG_ZUPT){
                double step_test=0.0;

                // step_test is 0.1 in the logged row when nstep advanced since the last log,
                // marking rows right after a ZUPT.
                int step_diff = nstep - nstepold;
                if (step_diff > 0){
                    step_test=0.1;
                }
                nstepold = nstep;

                printZUPT(nstep, this.samples.get(1), saveSpeed3D, saveAverageAcc, factorVelocity, minSpeed3D, minAverageAcc, dt, deltaWeg, maxSpeed3D,
                        dxyz_w, dxtot, dytot, dztot, cVel, cA, isStairReachable(), step_test,
                        criteria11,criteria12,criteria13,criteria14,
                        criteria21,criteria22,criteria23,
                        criteria31,saveAAcc,speedEnd,speedEnd_old, yawMag, yawYei, yawKalman, angleDiffKalman, relAngleDiffKalman, newYawUpdate);
            }

            // Gyro-only mode uses the third test alone; WITH_GYRO_ZUPT accepts any of the three
            // tests; otherwise only the first two count.
            if (DO_GYRO_ZUPT_ONLY) {
                if (criteria3) {
                    step=true;
                }
            } else if (WITH_GYRO_ZUPT) {
                if (criteria1 || criteria2 || criteria3) {
                    step=true;
                }
            } else {
                if (criteria1 || criteria2) {
                    step=true;
                }
            }

            // Steps closer than T_STEP_MIN after the last ZUPT are suppressed; before the first
            // ZUPT dt is the accumulated time from the start.
            if (dt < T_STEP_MIN) {
                step=false;	// step duration below T_STEP_MIN
            }


            // processZUPTstate runs before this sample's velocity integration, so integration
            // restarts from zero velocity right at the step.
            if(step){	// ZUPT detected, the step vector is calculated
                processZUPTstate(result);

            }else
            {
                // --------------- Phase without ZUPT-STEP ---------------
                processNonZUPTstate(sampleDt);
            }

            //------------------- End Phase without Zupt-Step --------------------------

            double[] vel = new double[] { this.samples.get(1)[0], 0.0, 0.0, 0.0 };
            // Trapezoid integration per axis: velocity grows by the mean of the current and next
            // acceleration times sampleDt, for example (1+3)/2*0.01 = 0.02, and displacement grows
            // by the mean of the old and new velocity times sampleDt.
            for (int k = 1; k <= 3; k++)
            {
                double aktuelleBeschl = (this.samples.get(1)[k] + this.samples.get(0)[k])/2;

                vel[k]		      = lastVelocityResult_inta[k] + aktuelleBeschl*sampleDt;
                this.speed[k-1]	  = vel[k];
                this.dxyz[k-1]	  = ( (vel[k] + lastVelocityResult_inta[k])/2 )*sampleDt;
                this.dxyz_w[k-1]  = this.dxyz_w[k-1] + this.dxyz[k-1];
            }
            // Path length since the last step, summed from the 3D increments; processZUPTstate
            // clears it.
            this.deltaWeg = this.deltaWeg + Math.sqrt(this.dxyz[0]*this.dxyz[0] + this.dxyz[1]*this.dxyz[1] + this.dxyz[2]*this.dxyz[2]);
            velocityResults.add(vel);
            lastVelocityResult_inta = vel;

            if (LOG_PARAMETERS) {
                printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD,
                        SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE,
                        STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE,	GPS_CATCH,
                        GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS, MAX_CATCH_RADIUS,
                        GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF,  GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF,
                        GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT,	BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT,
                        BIM_INTERACTION, ANGLE_ESTIMATION, START_DISTANCE, USE_STRAPDOWN_KALMAN_FILTER, USE_SENSOR_PROVIDED_ALIGNMENT, MERGE_POSITIONS_WITH_IMU,
                        TRY_GYRO_RECALIBRATIONS, FORCE_RECALCULATED_GYRO_BIAS, SENSOR_ALIGNMENT_THRESHOLD, INITIAL_MAGNETIC_NOISE_CONTROL, START_MAGNETIC_YAW_UPDATE_THRESHOLD, UPPER_YAW_UPDATE_THRESHOLD_DEG,
                        LOWER_YAW_UPDATE_THRESHOLD_DEG );
            }
            // Cleared after the first pass, so the parameter block is printed once per instance.
            LOG_PARAMETERS=false;

        }//  Ende the while (get next sample), no more samples

        // Positions go to the console only for this call's results.
        if (LOG_POSITIONS_FOR_MATLAB) {
            logPositionToConsole(result);
        }

        return result;
    }

    /**
     * Watches how the strapdown yaw drifts from the sensor's yaw and from the magnetometer. From
     * that it tunes the filter's magnetic yaw threshold and noise, and it may switch off position
     * merging and sensor alignment for good. It reads step state (dstot, nAllStep, saveAvMagAngle)
     * that processZUPTstate keeps, so its effect depends on steps being accepted.
     */
    private void analyseAndChangeParameters(double yawKalman, double yawMag, double dt) {
        // Column 15 of the current sample is the sensor's own yaw in radians.
        yawYei 	= this.samples.get(0)[15];
        double saveMagAngle = Math.abs(Math.toDegrees(yawMag));
        // For example, yawYei 1.0 and yawKalman -0.9 give about 5.73 degrees; a raw 200 degrees
        // folds to 160.
        angleDiffKalman	  	=  Math.abs(Math.toDegrees(yawYei + yawKalman));
        if (angleDiffKalman > 180) {
            angleDiffKalman = 360 - angleDiffKalman;
        }
        // With the default threshold of 3, a difference above 60 degrees disables merging and
        // sensor alignment immediately.
        if (angleDiffKalman > 20*SENSOR_ALIGNMENT_THRESHOLD) {
            MERGE_POSITIONS_WITH_IMU = false;
            USE_SENSOR_PROVIDED_ALIGNMENT = false;
        }
        // Running mean of the difference over every analysed sample since the start, not per step.
        nAngleDiffKalman++;
        sumAngleDiffKalman = sumAngleDiffKalman + angleDiffKalman;
        avAngleDiffKalman = sumAngleDiffKalman/nAngleDiffKalman;
        double saveAvMagAngle = Math.abs(Math.toDegrees(this.saveAvMagAngle));

        // The first accepted step fixes the baselines that relAngleDiffKalman and the yawMagStart
        // test compare against.
        if ( nAllStep == 1) {
            yawMagStart = saveAvMagAngle;
            avAngleDiffKalman_old = avAngleDiffKalman;
            startAngleDiffKalman = avAngleDiffKalman;
        }

        // Nothing below runs until the walked distance reaches the test distance, so early samples
        // only feed the running mean.
        if (dstot >=INITIAL_ANGLE_TEST_DISTANCE) {
            timeCounter = timeCounter + dt;
            maxMagAngle = Math.max(maxMagAngle, saveMagAngle);
            // Every TIME_INTERVAL_FOR_ANGLE_TESTS seconds of sample time, the growth of the mean
            // difference over the interval is measured.
            if (timeCounter > TIME_INTERVAL_FOR_ANGLE_TESTS) {
                deltaAngleDiffKalman = avAngleDiffKalman - avAngleDiffKalman_old;
                avAngleDiffKalman_old = avAngleDiffKalman;
                timeCounter = 0.0;
                // An upper threshold of 0 turns off all threshold changes.
                if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0.0) {
                    // If the mean grew faster than ANGLE_DIFFERENCE_SLOPE, the threshold drops to
                    // the lower limit; otherwise a dynamic threshold follows the current magnetic
                    // angle while it stays under the upper limit.
                    if (deltaAngleDiffKalman> ANGLE_DIFFERENCE_SLOPE) {
                        newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
                        strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
                    } else if (DYNAMIC_MAGNETIC_YAW_THRESHOLD && (saveMagAngle < UPPER_YAW_UPDATE_THRESHOLD_DEG)){
                        newYawUpdate = saveMagAngle;
                        strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
                    }
                }
                maxMagAngle = 0.0;
            }
            // set measurementNoiseControl
            if (saveMagAngle > 30) {
                // Noise only rises above 30 degrees, for example 45 degrees gives at least 10+15 =
                // 25; below 30 it only falls, to no less than the initial value, for example from
                // 25 with 12 degrees it becomes 12, and with 5 degrees it becomes 10.
                magneticNoiseControl = Math.max(magneticNoiseControl, INITIAL_MAGNETIC_NOISE_CONTROL + saveMagAngle/3);
            } else {
                magneticNoiseControl = Math.min(magneticNoiseControl, Math.max(saveMagAngle, INITIAL_MAGNETIC_NOISE_CONTROL));
            }
            strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);
            // Change of the mean difference since the first step; the ratio below is large while
            // that change stays small against the mean.
            relAngleDiffKalman = avAngleDiffKalman - startAngleDiffKalman;
            if (avAngleDiffKalman/relAngleDiffKalman != 0.0) {
                verhAngleDiffKalman = Math.abs(avAngleDiffKalman/relAngleDiffKalman);
            }
            // Any one of these conditions disables both flags for the rest of the run; && binds
            // tighter than ||, so the third line is a single combined condition.
            if (MERGE_POSITIONS_WITH_IMU || USE_SENSOR_PROVIDED_ALIGNMENT) {
                if ((relAngleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD && deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 5.0)
                        || yawMagStart > 150
                        || verhAngleDiffKalman > 30 && saveAvMagAngle > 10 &&  dstot < 2 * INITIAL_ANGLE_TEST_DISTANCE
                        || saveAvMagAngle > 90 && deltaAngleDiffKalman > 0.15
                        || deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 2.0) {
                    MERGE_POSITIONS_WITH_IMU = false;
                    USE_SENSOR_PROVIDED_ALIGNMENT = false;
                }
            }

        }
    }

    /**
     * Refills the whole look-ahead table for the window starting at the current row. Each row
     * holds averaged acceleration, raw magnitude and speed extrapolated forward. The method then
     * takes the minima over the table that the step tests compare against.
     */
    private void lookAheadAndAnalyzeFollowingDataValues() {
        double[] lookAheadArrLocal = {0.0,0.0,0.0,0.0,0.0,0.0};

        nLookAhead = (nLookAhead != 0 ) ? LOOK_AHEAD-1 : nLookAhead;
        // The LOOK_AHEAD appends in one call shift out every row of the previous call, so
        // afterwards row j describes window position j.
        for (int i = 0; i< LOOK_AHEAD; i++) {
            double[] accAverages = {0.0,0.0,0.0};

            // Mean over ANZ_NULLWERTE rows starting at i, for example rows 0 to 4 for i=0 with the
            // default 5.
            for (int k = i; k<i+ANZ_NULLWERTE; k++) {
                for (int l=0; l<3; l++) {
                    accAverages[l]= accAverages[l] + samples.get(k)[l+1]/ANZ_NULLWERTE;	// Mittelwert über ANZ_NULLWERTE Werte
                }
            }
            // accAverages : average from the next ANZ_NULLWERTE rows from x,y,z

            squareAverageAcc = (accAverages[0]*accAverages[0] + accAverages[1]*accAverages[1] + accAverages[2]*accAverages[2]);
            lookAheadArrLocal[0] = Math.sqrt(squareAverageAcc);

            squareAAcc = (samples.get(i)[4]*samples.get(i)[4]+samples.get(i)[5]*samples.get(i)[5]+samples.get(i)[6]*samples.get(i)[6]);
            lookAheadArrLocal[1] = Math.sqrt(squareAAcc);
            double dt_step= samples.get(i+1)[0] -samples.get(i)[0];

            // Position 0 continues from the integrated velocity in speed; later positions continue
            // from speed_old, which processZUPTstate zeroes, so the extrapolation restarts from
            // rest after a step.
            for (int j=1; j<=3; j++)
            {
                double aktuelleBeschl = ( samples.get(i + 1)[j] + samples.get(i)[j] )/2;
                if (i==0) {
                    speed[j-1] = speed[j-1] + aktuelleBeschl*dt_step;
                }else{
                    speed[j-1] = speed_old[j-1] + aktuelleBeschl*dt_step;
                }
                speed_old[j-1]=speed[j-1];
                lookAheadArrLocal[2+j] = speed[j-1];
            }
            squareSpeed = (speed[0]*speed[0] + speed[1]*speed[1] + speed[2]*speed[2]);
            lookAheadArrLocal[2] = Math.sqrt(squareSpeed);

            // fill lookAheadBuffer
            fillLookAheadStack(lookAheadArr, LOOK_AHEAD, nDIM, lookAheadArrLocal);

            // Right after the append, the i = 0 entry of this call sits in the last row; it describes
            // the current sample, and those values feed the step criteria.
            if (i == 0) {
                // These values describe the current sample and feed the step tests in the main
                // loop.
                saveAverageAcc	 = lookAheadArr[LOOK_AHEAD-1][0] ;
                saveAAcc		 = lookAheadArr[LOOK_AHEAD-1][1] ;
                saveSpeed3D		 = lookAheadArr[LOOK_AHEAD-1][2] ;
                // Peak speed since the last step; processZUPTstate resets it to 0.
                maxSpeed3D		 = Math.max(maxSpeed3D, saveSpeed3D);
                for (int j=0; j <3; j++) {
                    speedEnd[j]  = lookAheadArr[LOOK_AHEAD-1][3+j] ;
                }
            }
        }

        nLookAhead ++;

        //   Minima suchen, looking for minima until LOOK_AHEAD
        for(int j=0; j<LOOK_AHEAD; j++){
            // Minima include the current row, so a test like saveAverageAcc == minAverageAcc means
            // the current sample is the lowest in the window.
            minAverageAcc = Math.min(minAverageAcc, lookAheadArr[j][0]);
            minAAcc = 	Math.min(minAAcc, lookAheadArr[j][1]);
            minSpeed3D = Math.min(minSpeed3D, lookAheadArr[j][2]);
        }
    }

    /**
     * Handles a detected ZUPT. It feeds ZUPT and magnetometer updates to the strapdown filter and
     * restarts velocity integration. When the elapsed time and the length allow, it turns dxyz_w
     * into an accepted step: corrections, rotation, barometer height, output points, fusion filter
     * and GPS catch or restart. It always ends by storing and clearing the per-step accumulators.
     */
    private void processZUPTstate(ArrayList<RawPosition> result) {
        // The strapdown filter receives a zero-velocity update and a magnetometer update from raw
        // columns 7 to 9, converted from NWU to NED, at the raw sample time.
        if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
            String logString = "++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++";
            logRawSampleData(logString);
            // velocity measurement update (ZUPT)
            strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawSamples.get(0)[0]);

            // magnetic update

            double[] magVectorCalibratedNWU = new double[] {rawSamples.get(0)[7],rawSamples.get(0)[8],rawSamples.get(0)[9]};
            double[] nedVecCol = AlignmentNED.getNEDfromNWU(magVectorCalibratedNWU);

            strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
            Matrix[] systemState = strapDownKalmanFilter.magnetometerStateUpdate(rawSamples.get(0)[0], nedVecCol[0], nedVecCol[1], nedVecCol[2]);

            double timeStamp = strapDownKalmanFilter.getLastTimeStamp();
            double estimatedXPosition = strapDownKalmanFilter.getEastPosCoordinate();
            double estimatedYPosition = strapDownKalmanFilter.getNorthPosCoordinate();
            double estimatedZPosition = - strapDownKalmanFilter.getDownPosCoordinate();
            RawPosition newPosition = new RawPosition(timeStamp, estimatedXPosition, estimatedYPosition, estimatedZPosition, startDirectionGPS);

            //test transformation matrix
            Matrix originalNWULinAccelDiff = new Matrix(new double[][] {{rawSamples.get(0)[1]},{rawSamples.get(0)[2]},{rawSamples.get(0)[3]}});
            Matrix originalNEDLinAccelDiff = AlignmentNED.getNEDfromNWUColVec(originalNWULinAccelDiff);

            Matrix accReflect = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(systemState[0].getMatrix(0, 2, 0, 0));
            Matrix accProjected = accReflect.times(originalNEDLinAccelDiff);
        }

        // Integration restarts from rest, which keeps velocity drift confined to one step.
        for (int k=1; k <= 3; k++) {
            lastVelocityResult_inta[k] = 0.0;	speed_old[k-1] = 0.0;
        }
        maxSpeed3D		= 0.0;		nLookAhead		= 0;
        nstepold = nstep;
        // Counted before the acceptance test, so rejected ZUPTs also advance nstep.
        nstep++; // due to ZUPT-Phase

        //--------------------------- Anfang Step Detection ----------------------------
        if (deltaWeg < 0.0) {
            moveCounter++;
            if (moveCounter >= 1) {
                speedEnd[0] 	= speedEnd_old[0];
                speedEnd[1] 	= speedEnd_old[1];
                speedEnd[2] 	= speedEnd_old[2];
                saveSpeed3D		= saveSpeed3D_old;
            }
            if (saveSpeed3D > V_PRECISION*2.0) {
                dxyz_w[0]	=  dxyz_w[0] + speedEnd[0]*dt ;
                dxyz_w[1]	=  dxyz_w[1] + speedEnd[1]*dt ;
                speedEnd_old[0] = speedEnd[0];
                speedEnd_old[1] = speedEnd[1];
                speedEnd_old[2] = speedEnd[2];
                saveSpeed3D_old	= saveSpeed3D;
            }
        }
        // Length used for the acceptance test before any correction.
        dsIMU		=  Math.hypot(dxyz_w[0], dxyz_w[1]);
        // Too short in time or length, the step is rejected; the clearing at the end still
        // discards its displacement.
        if ((dt > T_STEP_MIN) && (dsIMU >= MIN_WEG)) {
            // Running mean of per-step peaks; a mean of 10 over 3 steps with a new peak of 14
            // gives (30+14)/4 = 11.
            double acc = avAccHoriz*nAllStep+maxAccHorizontal;
            nAllStep++;
            avAccHoriz =  acc/nAllStep;
            xtot_old=xtot;
            ytot_old=ytot;
            radi_old=radIMU_GPS;
            radD_old=radDev;
            // Mean magnetic heading over the samples of this step; the sum and count are cleared
            // at the end of this method.
            saveAvMagAngle = avMagAngle/nMagAngle;
            if (moveCounter == 0) {
                // Subtracts half the window-start velocity times the step time; for example 0.2
                // m/s over 1 s removes 0.1 m, and only when the speed is below 1.0.
                if (DRIFT_COMP && (saveSpeed3D < 1.0)) {	//Driftkomp wird nur gemacht wenn speed3D sehr niedrig sind
                    dxyz_w[0]= dxyz_w[0] - speedEnd[0]*dt/2; // Driftkompensation mit Hilfe von speedEnd
                    dxyz_w[1]= dxyz_w[1] - speedEnd[1]*dt/2;
                }
                // The filter's position change since the last accepted step is mapped to this
                // frame as x = north and y = -east, with up as z.
                if (USE_STRAPDOWN_KALMAN_FILTER) {
                    xEastKalman_old = xEastKalman;
                    yNorthKalman_old = yNorthKalman;
                    zUpKalman_old = zUpKalman;
                    xEastKalman = strapDownKalmanFilter.getEastPosCoordinate();
                    yNorthKalman = strapDownKalmanFilter.getNorthPosCoordinate();
                    zUpKalman = -strapDownKalmanFilter.getDownPosCoordinate();
                    double deltaXEastKalman = xEastKalman - xEastKalman_old;
                    double deltaYNorthKalman = yNorthKalman - yNorthKalman_old;
                    double deltaZUpKalman = zUpKalman - zUpKalman_old;
                    // benutze Kalman dxyz_w rechnen
                    if (MERGE_POSITIONS_WITH_IMU) {
                        // Merging averages the integrated and filtered step; without merging the
                        // filter's step replaces it.
                        dxyz_w[0] = (dxyz_w[0] + deltaYNorthKalman)/2;
                        dxyz_w[1] = (dxyz_w[1] - deltaXEastKalman)/2;
                        dxyz_w[2] = (dxyz_w[2] + deltaZUpKalman)/2;
                    } else {
                        dxyz_w[0] = deltaYNorthKalman;
                        dxyz_w[1] = - deltaXEastKalman;
                        dxyz_w[2] = deltaZUpKalman;
                    }
                }
                dsIMU		=  Math.hypot(dxyz_w[0], dxyz_w[1]);
                // A step is treated as a kick when the peak exceeds the running mean by
                // KICK_THRESHOLD, the drop at the peak is over a third of it, and the step is
                // longer than 3 m or lasted over 3 s. For example a mean of 20, a peak of 75, a
                // drop of 30 and 3.5 m qualify, and the step shrinks to 0.01 by 0.01 with all end
                // speeds cleared.
                if (KICK_CHECK) {
                    if ((maxAccHorizontal - avAccHoriz > KICK_THRESHOLD) && (maxAccHorizontalDiff > maxAccHorizontal/3)
                            && (dsIMU > 3.0 || dt > 3.0)) {
                        dxyz_w[0] = 0.01;
                        dxyz_w[1] = 0.01;
                        dxyz_w[2] = 0.0;
                        speedEnd[0] 	= 0.0;
                        speedEnd[1] 	= 0.0;
                        speedEnd[2] 	= 0.0;
                        saveSpeed3D		= 0.0;

                        speedEnd_old[0]   = 0.0;
                        speedEnd_old[1]	= 0.0;
                        speedEnd_old[2]	= 0.0;
                        saveSpeed3D_old	= 0.0;
                        dsIMU		=  Math.hypot(dxyz_w[0], dxyz_w[1]);
                    }
                }
                // Adds the change of window-start velocity since the last step times the step
                // time.
                if (VELOCITY_COMP && (saveSpeed3D > V_PRECISION*1.0)) {	// Velocitykomp
                    dxyz_w[0]= dxyz_w[0] + (speedEnd[0]-speedEnd_old[0])*dt;
                    dxyz_w[1]= dxyz_w[1] + (speedEnd[1]-speedEnd_old[1])*dt;
                }
                speedEnd_old[0] = speedEnd[0];
                speedEnd_old[1] = speedEnd[1];
                speedEnd_old[2] = speedEnd[2];
                saveSpeed3D_old = saveSpeed3D;
                // An over-long step is replaced by the vector kept from the previous ZUPT.
                if (dsIMU > MAX_WEG) {
                    dxyz_w[0] = dxyz_old[0];
                    dxyz_w[1] = dxyz_old[1];
                    dxyz_w[2] = dxyz_old[2];
                }
            }else{
                 dxyz_w[2] = 5;
            }

            dsIMU		=  Math.hypot(dxyz_w[0], dxyz_w[1]);
            // Distance is counted before the vertical handling, so stairs do not add to dstot.
            dstot += dsIMU;



            // Schrittlänge in dstot aufsummieren

            double h_step = Math.abs(dxyz_w[2]);
            if (MERGE_POSITIONS_WITH_IMU) {
                // With merging, part of the vertical end speed is removed: a third of it times dt
                // for small heights and a fifth for larger ones.
                double z_z = h_step < T_PRECISION ? 3 : 5;
                dxyz_w[2] = dxyz_w[2] - speedEnd[2]*dt/z_z;
                h_step = Math.abs(dxyz_w[2]);
            }

            // Heights under T_PRECISION count as flat and advance slopeCounter for barometer
            // matching.
            if (h_step < T_PRECISION) {
                this.dxyz_w[2] = 0.0;	   	slopeCounter++;		    // Phase ohne Treppe
            }else{
                // Stair steps are forced to twice STUFEN_HOEHE with the measured sign; with the
                // default 0.15, 0.25 becomes 0.30 and -0.4 becomes -0.30.
                if (IF_TREPPE) {dxyz_w[2]= ( (dxyz_w[2]/h_step)*2)*STUFEN_HOEHE;}
                slopeCounter = 0;
            }	// End for slopeCounter-block
            moveCounter = 0;

            // Height is the barometer stack mean relative to startBaro, scaled by -0.08 and
            // averaged over the last BSTEPSTACK steps; a stack mean 12.5 below startBaro gives 1.0
            // before that averaging.
            if (validBaro!= 0) {	// mittelt die Barometerwerte über die letzen BSTACK Messpunkte,
                // re-center barometer
                height = -(averageValue(lastBaros, BSTACK) - startBaro)*0.08 ;
                fillStack(lastHeight, BSTEPSTACK, height);
                height = averageValue(lastHeight, BSTEPSTACK);
            }
            // STEP 7: ENTER THE MEASUREMENT POINTS INTO THE TRAJECTORY
            int slengt =(int) Math.max(1.0, dt/MIN_INT);
            // The step is split into max(1, dt/MIN_INT) segments, truncated; dt 12 with MIN_INT 5
            // gives 2 segments of 6 s, and dt 3 gives one.
            double dt2 = dt/slengt; // MIN_INT vom Benutzer gewählt
            // Points start at the step's start time, next sample time minus dt, and advance by dt2
            // per segment.
            double timeStamp = samples.get(1)[0]-dt;	// neue Zeit
            double dx_red = dxyz_w[0]/slengt;
            double dy_red = dxyz_w[1]/slengt;
            double dz_red = dxyz_w[2]/slengt;

            for (int k=0; k<slengt; k++){
                // Hier rechnet das Programm jeden einzelnen Punkt aus.
                if(GPS_RESTART && GPS_DATA)
                {
                    // Increments pass through the local rotation before being summed, so a restart
                    // changes only the direction of later steps.
                    double dx_g = r11_loc*dx_red + r12_loc*dy_red;
                    double dy_g = r21_loc*dx_red + r22_loc*dy_red;

                    dxtot = dxtot+dx_g;
                    dytot = dytot+dy_g;

                    dxIMU = dxIMU+dx_g;
                    dyIMU = dyIMU+dy_g;
                }else
                {
                    dxtot = dxtot+dx_red;
                    dytot = dytot+dy_red;

                    dxIMU = dxIMU+dx_red;
                    dyIMU = dyIMU+dy_red;

                }

                // The global rotation is reapplied to the full totals, so a change of r turns the
                // whole accumulated track.
                xtot=r11*dxtot + r12*dytot;
                ytot=r21*dxtot + r22*dytot;

                xy_IMU_only[0]=r11*dxIMU + r12*dyIMU;
                xy_IMU_only[1]=r21*dxIMU + r22*dyIMU;

                dztot=dztot + dz_red;
                timeStamp+=dt2;

                // Height source: barometer alone when BARO_ONLY, pure integration when no
                // barometer use, or fusion that snaps to barometer height once BSTEPMATCHING flat
                // steps in a row have been counted.
                if (BARO_ONLY && (validBaro != 0)) {
                    ztot = height; //Barometer is only plotted
                }
                if (!BARO_DATA_FUSION && !BARO_ONLY) {
                    ztot = dztot;	 //Baro is not used
                }
                if (BARO_DATA_FUSION && (validBaro != 0)) {
                    if (!BARO_ONLY) {
                        if (slopeCounter == BSTEPMATCHING) {
                            ztot = height;	//Match with Barometer height after BSTEPMATCHING steps
                            dztot = ztot;
                            slopeCounter = 0;	// Reset slopeCounter
                        }else{ztot = dztot;}
                    }
                }
                // Added after the source choice, so barometer heights and integrated heights are
                // both offset by the start height.
                ztot += INITIAL_HEIGHT;		// add start height

                // point where Position X-Y is written to the buffer
                if(!GPS_ONLY && (k !=slengt-1)){
                    // Only intermediate segment points go out here; the final point of the step is
                    // written after the GPS block so that it can include a catch.
                    result.add(new RawPosition(timeStamp,-ytot,xtot,ztot, startDirectionGPS));
                }

            }
            xy_GPS_only[0]=xy_GPS[0];
            xy_GPS_only[1]=xy_GPS[1];

            // The fusion filter starts only after twice INIT_ANGLE_DIST. IMU heading and speed
            // come from the change of xtot and ytot, and velocities are passed as (-vy, vx) to
            // match the output axes. The filtered pair then replaces xy_GPS.
            if (USE_FUSION_KALMAN_FILTER && dstot >= 2*INIT_ANGLE_DIST) {
                boolean useGps = USE_GPS_IN_KALMAN;
                boolean useImu = USE_IMU_IN_KALMAN;
                double imuThetaMeasurement = Math.atan2(xtot - xtot_old, ytot_old - ytot);
                double imuVelocityX = (xtot - xtot_old) / dt;
                double imuVelocityY = (ytot - ytot_old) / dt;
                double imuVelocityMeasurement = Math.hypot(imuVelocityX, imuVelocityY);
                double[] filtered = filter(dt, useGps, xy_GPS[0], xy_GPS[1], useImu, -imuVelocityY, imuVelocityX, imuVelocityMeasurement, imuThetaMeasurement);
                xy_GPS[0] = filtered[0];
                xy_GPS[1] = filtered[1];
            }

            //--------------- Saving all values of step detection and correction --------------------------
            if(GPS_DATA && nGPS!=0 && dstot > (2.0*INIT_ANGLE_DIST))
            {
                // IMU step heading and length in output axes, to compare with the GPS step from
                // the previous stored GPS point.
                angleIMU			= Math.atan2((xtot-xtot_old),(ytot_old-ytot));
                stepLengthIMU		= Math.hypot((xtot-xtot_old), (ytot_old-ytot));

                angleGPS			= Math.atan2((xy_GPS[1]-yGPS_old), (xy_GPS[0]-xGPS_old));
                stepLengthGPS		= Math.hypot((xy_GPS[1]-yGPS_old), (xy_GPS[0]-xGPS_old));

                // Folded so that headings near ±π compare as close, for example 3.0 and -3.0 give
                // about 0.28.
                angleDiff		= Math.abs(angleIMU - angleGPS);
                if (angleDiff > Math.PI) {
                    angleDiff = 2*Math.PI - angleDiff;
                }
                stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);

                // Offset between the GPS point and the emitted point (-ytot, xtot).
                dxIMU_GPS		= xy_GPS[0] + ytot;
                dyIMU_GPS		= xy_GPS[1] - xtot;

                radIMU_GPS		= Math.hypot(dxIMU_GPS,dyIMU_GPS); // Abweichung von den aktuellen Werten

                // Change of that offset per metre walked, and the change of this rate per metre,
                // as a curvature measure.
                radDev			= (radIMU_GPS - radi_old)/dsIMU;
                curvature		= (radDev-radD_old)/dsIMU;


                xy[0]           = xtot;
                xy[1]           = ytot;
                xy[2]           = xy_GPS[0];
                xy[3]           = xy_GPS[1];


                // Each stack keeps its newest value at index 0.
                corrCounter++;
                // add values to stacks
                fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
                fillStack(lastAngles, GPS_ANGLES, angleDiff);
                // The three newest angle differences, given that fillStack puts the newest first.
                avLastAngles = averageValue(lastAngles, 3); // nehme die letzen drei werte
                // Sample standard deviation over all GPS_ANGLES stored differences.
                standDev = standardDeviation(lastAngles, GPS_ANGLES);	// standard deviation über die letzen GPS_ANGLES Werte
                fillStack(lastCurvatures, GPS_ANGLES, curvature);
                avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
                // fact1 falls linearly from GPS_QUAL_FUNCT at zero spread to 1 at GPS_STAND_DEV
                // and is 1 above it; with the defaults a spread of 0.075 gives 1.15.
                fact = GPS_QUAL_FUNCT;
                // Qualitätsmaße der Position werden berechnet
                fact1 = (standDev <= GPS_STAND_DEV) ? fact + (1 - GPS_QUAL_FUNCT)*standDev/GPS_STAND_DEV : 1;
                // fact2 applies the same scaling to the mean curvature against GPS_CURV; the
                // product widens the restart radius for steady tracks.
                fact2 = (Math.abs(avCurvature) <= GPS_CURV) ? fact + (1 - fact)*Math.abs(avCurvature)/GPS_CURV : 1;

                xGPS_old=xy_GPS[0];
                yGPS_old=xy_GPS[1];

                // Steps agreeing in heading and length extend the run; any other step resets it.
                if( (angleDiff <= GPS_CATCH_ANGLE) && (stepLengthDiff < GPS_STEP_DIFF))
                {
                    parCounter=parCounter+1;
                }else{
                    parCounter=0;
                }
                // The catch radius grows by GPS_CATCH_RADIUS per agreeing step up to
                // MAX_CATCH_RADIUS; with the defaults 3 steps give 3 m and 10 give 7 m.
                factorGPS = parCounter;
                catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS*factorGPS);

                // -------------- GPS_Katch ---------------------------------
                // Hier geschieht der Überlapp zwischen den Trajektorien, wenn GPS_CATCH_ANGLE und Fangradius erfüllt sind

                if ( (GPS_CATCH) && (angleDiff <= GPS_CATCH_ANGLE) && (radIMU_GPS <= catchGPS))	// einfache GPS_Korrektur
                {
                    // Snaps the emitted point onto GPS, since (-ytot, xtot) becomes (xy_GPS[0],
                    // xy_GPS[1]). The unrotated sums are rebuilt through the transpose of r so
                    // that later steps continue from the GPS point.
                    parCounter=0;
                    xtot=xy_GPS[1];
                    ytot=-xy_GPS[0];
                    dxtot=r11*xtot+r21*ytot;
                    dytot=r12*xtot+r22*ytot;
                } else if ( (GPS_RESTART) && (Math.abs(avCurvature) <= GPS_CURV) && (corrCounter >= GPS_ANGLES) && (radIMU_GPS < (MAX_CATCH_RADIUS*fact1*fact2)) && (standDev < GPS_STAND_DEV) ) {
                    if ( (avLastAngles < GPS_MAX_AV_ANGLE) && (avLastAngles > GPS_MIN_AV_ANGLE) ) {
                        parCounter=0;
                        corrCounter=0;

                        xtot=xy_GPS[1];
                        ytot=-xy_GPS[0];
                        dxtot=r11*xtot+r21*ytot;
                        dytot=r12*xtot+r22*ytot;

                        // The stack's last row is the oldest of the window and row 0 the newest,
                        // so the span runs from oldest to newest.
                        xtot_Start				= lastCoordinates[GPS_ANGLES-1][0];	// letzte Stelle
                        ytot_Start				= lastCoordinates[GPS_ANGLES-1][1];
                        xGPS_Start				= lastCoordinates[GPS_ANGLES-1][2];
                        yGPS_Start				= lastCoordinates[GPS_ANGLES-1][3];

                        xtot_End				= lastCoordinates[0][0];		// erste Stelle
                        ytot_End				= lastCoordinates[0][1];


                        // Unit directions of the GPS and IMU movement over the window, with the
                        // IMU direction written in the same axes as GPS.
                        xPosGPS=((xy_GPS[0]-xGPS_Start)/Math.hypot( (xy_GPS[0]-xGPS_Start) , (xy_GPS[1]-yGPS_Start) ));
                        yPosGPS=((xy_GPS[1]-yGPS_Start)/Math.hypot( (xy_GPS[0]-xGPS_Start) , (xy_GPS[1]-yGPS_Start) ));

                        xPosIMU=((ytot_Start-ytot_End)/Math.hypot( (xtot_End-xtot_Start) , (ytot_Start-ytot_End) ));
                        yPosIMU=((xtot_End-xtot_Start)/Math.hypot( (xtot_End-xtot_Start) , (ytot_Start-ytot_End) ));

                        // Solves xG = r11*xI + r12*yI and yG = -r12*xI + r11*yI for r12; for
                        // example IMU (1,0) and GPS (0,1) give r12 = -1 and r11 = 0.
                        r12_test =-(yPosGPS-(xPosGPS*yPosIMU)/xPosIMU )/(xPosIMU+(yPosIMU*yPosIMU)/xPosIMU);
                        // The candidate is accepted when its difference from r12 minus the angle
                        // error is below GPS_MAX_HEAD_DIF; the request is then handled in the
                        // GPS_RESTART block below.
                        if ( (Math.abs(r12_test -r12)-angleDiff) < GPS_MAX_HEAD_DIF) {
                            currentGPSDirection=false;
                        }
                    }
                }
            }  // Ende vom GPS-Block

            //End GPS_Katch
            //--------------------------------------------------------------
            // Absolut values orientation of xy coordinates
            if (!GPS_ONLY){
                // Final point of the step, including any GPS catch.
                result.add(new RawPosition(timeStamp,-ytot,xtot,ztot, startDirectionGPS));
            }else{
                // In GPS-only mode the point is the GPS position at the next sample time.
                result.add(new RawPosition(samples.get(1)[0],xy_GPS[0],xy_GPS[1],ztot, startDirectionGPS));
            }
            //--------------------------------------------------------------

            if(GPS_DATA)
            {
                // Startrichtung der GPS_Trajektorie bestimmen
                if (INIT_GPS_ANGLE && (!startDirectionGPS) && dstot >= INIT_ANGLE_DIST ) {

                    // Runs once, after INIT_ANGLE_DIST of walking; without any GPS fix the
                    // rotation stays identity but the track still counts as directed.
                    startDirectionGPS = true;
                    if(nGPS!=0)		{
                        // Startrichtung bestimmt und wird in die Rotationsmatrix übernommen

                        xPosGPS=xy_GPS[0]/Math.hypot((xy_GPS[0]),(xy_GPS[1]));
                        // GPS direction from the first fix to now, and IMU direction from the
                        // unrotated totals in the same axes.
                        yPosGPS=xy_GPS[1]/Math.hypot((xy_GPS[0]),(xy_GPS[1]));

                        xPosIMU=-dytot/Math.hypot(dxtot,dytot);
                        yPosIMU=dxtot/Math.hypot(dxtot,dytot);

                        // Same two-equation solution as the restart candidate, applied to the
                        // global matrix so that the whole track turns.
                        r12=-(yPosGPS-  (xPosGPS*yPosIMU)/xPosIMU    )/(xPosIMU+(yPosIMU*yPosIMU)/xPosIMU);
                        r21=-r12;
                        r22=r11=(xPosGPS-yPosIMU*r12)/xPosIMU;
                    }// ends block Startrichtung bestimmen

                }
                // A pending request from the restart test is consumed here whether or not the
                // local rotation changes.
                if(GPS_RESTART)
                {
                    if( (!currentGPSDirection) )
                    {	//Hier soll nur die beste Richtung raus
                        currentGPSDirection=true;

                        // The local rotation takes the candidate when its heading in degrees
                        // reaches GPS_MIN_HEADING reduced by the current offset, or when the
                        // average angle error is above the upper limit.
                        if( (nGPS!=0) && ( ( (Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING-radIMU_GPS) || avLastAngles >GPS_MAX_AV_ANGLE )))
                        {
                            r12_loc=r12_test;  //neue Ausrichtung
                            r21_loc=-r12_loc;
                            r22_loc=r11_loc=(xPosGPS-yPosIMU*r12_loc)/xPosIMU;
                        }

                    }
                }
            }


            // One tab-separated line per accepted step.
            if(LOG_STEP){
                printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, radIMU_GPS, xy_GPS[0], xy_GPS[1], angleIMU, angleGPS,
                        angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev,
                        r11, r11_loc, avCurvature, avLastAngles, MAX_CATCH_RADIUS*fact1*fact2, xy_GPS_only[0], xy_GPS_only[1], saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawYei);
            }

            // One tab-separated line per accepted step with the alignment and threshold state.
            if(LOG_SETTINGS){
                double dxyzwAngle = Math.atan2(dxyz_w[1], dxyz_w[0]);
                printSettings(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff,
                        avAccHoriz, yawKalman, yawYei, yawMag, dxyzwAngle, avAngleDiffKalman, deltaAngleDiffKalman,
                        relAngleDiffKalman, newYawUpdate, magneticNoiseControl);
            }

        }
        // Runs for every ZUPT, accepted or not: the vector is kept for the MAX_WEG fallback, and
        // all per-step sums restart.
        for (int k = 0; k < 3; k++) {
            dxyz_old[k]=dxyz_w[k];
            dxyz_w[k]=0.0;
        }
        dt=0.0;
        deltaWeg = 0.0;
        nMagAngle = 0;
        avMagAngle = 0.0;
        // Peaks return to the smallest positive double so that the next step's first magnitude
        // replaces them.
        maxAccHorizontal = Double.MIN_VALUE;
        maxAccHorizontalDiff = Double.MIN_VALUE;

        //---------------------------- Ende Step Detection -----------------------------------
    }


    /**
     * Between steps, adds the sample interval to the elapsed time; once T_STEP_MAX is reached
     * without a step, the accumulated displacement is dropped and timing restarts. With 2 s and
     * 0.01 s samples this happens after 200 samples. The parameter dt is the sample interval, not
     * the field.
     */
    private void processNonZUPTstate(double dt) {
        if( this.dt < T_STEP_MAX) {
            this.dt = this.dt + dt ;
        } else {
            for (int i = 0; i < 3; i++) {
                dxyz_w[i] =0.0;
            }

            this.dt=0.0;
        }
    }

    private void doBarometerProcessing() {
        // Before the first ZUPT the stack is seeded with startBaro, which takes the second-last
        // external reading when that reading is positive, and ztot starts at the initial height.
        if (nstep == 0) {
            if (secondLastExternalBaroSample > 0) {
                this.startBaro = secondLastExternalBaroSample;
            }
            validBaro = startBaro;
            for (int ik=0; ik<BSTACK;ik++ ) {
                this.lastBaros[ik] = validBaro;
            }
            this.ztot = INITIAL_HEIGHT;
        }

        // Readings above 80000 are taken as valid. The first one also sets startBaro when none was
        // valid, and stack entries not above 80000 are overwritten with the latest valid reading.
        if (lastExternalBaroSample > 80000) {
            if (validBaro == 0.0) this.startBaro = lastExternalBaroSample;
            validBaro = lastExternalBaroSample;
            fillStack(lastBaros, BSTACK, lastExternalBaroSample);
            for (int ik=0; ik<BSTACK;ik++ ) {
                if (this.lastBaros[ik] < 80000) {
                    this.lastBaros[ik] = validBaro;
                }
            }
        } else {
            // Otherwise the last valid reading is pushed again, so the stack keeps moving once per
            // sample.
            fillStack(lastBaros, BSTACK, validBaro);
        }

        // While nstep equals BSTACK-1, startBaro is reset to the stack mean on every sample, which
        // re-bases the reference after the first few steps.
        if (nstep == BSTACK-1) {
            this.startBaro = averageValue(lastBaros, BSTACK);
        }
    }

    /**
     * Updates xy_GPS from one of two sources: GPS columns in the samples, used when neither
     * external nor internal GPS is selected, or the last external fixes. Positions are offsets
     * from the first fix seen.
     */
    private void doGPSprocessing(double dt) {
        double[] samples0 = samples.get(0);
        double[] samples1 = samples.get(1);

        // Column 17 must be non-zero in both the current and the next row; columns 18 and 19 hold
        // the coordinates.
        if (!USE_EXTERNAL_GPS && !USE_INTERNAL_GPS && samples0[17] != 0 && samples1[17] != 0)
        {
            if (nGPS == 0)
            {
                s0X=samples0[18];  	  s0Y=samples0[19];
            }
            // Umrechnung von s0- und s0+ in die Koordinaten
            Coordinate ms0Plus = new Coordinate(samples0[18], samples0[19]);
            // vecX is the move between the current and next fix; vecY and vecZ are the current and
            // next fixes relative to the origin fix stored in s0X and s0Y.
            Coordinate msMinus = new Coordinate(samples1[18], samples1[19]);
            Vector2D vecX = ms0Plus.getDelta2D(msMinus);

            Coordinate gpsXn = new Coordinate(s0X, s0Y);
            Vector2D vecY = gpsXn.getDelta2D(ms0Plus);
            Vector2D vecZ = gpsXn.getDelta2D(msMinus);

            // Every usable sample counts, and distance sums the per-sample moves.
            nGPS++;
            distance = distance + vecX.norm();

            // Updated only when both components of the move are non-zero, so a move along one axis
            // alone leaves the last position in place.
            if((vecX.x !=0)&&(vecX.y !=0))
            {
                // Since dt here equals the time between the two rows, the factor is 1 and the
                // result is 2*vecZ - vecY; for example 1.0 and 1.5 give 2.0.
                xy_GPS[0]=vecZ.x + (vecZ.x - vecY.x)*(samples.get(1)[0]-samples0[0])/dt;
                xy_GPS[1]=vecZ.y + (vecZ.y - vecY.y)*(samples.get(1)[0]-samples0[0])/dt;
            }
        } else if ((USE_EXTERNAL_GPS || USE_INTERNAL_GPS) && lastExternalGpsSample0 != null && secondLastExternalGpsSample1 != null) {
            if (nGPS == 0)
            {
                s0X=lastExternalGpsSample0.LATITUDE;  	  s0Y=lastExternalGpsSample0.LONGITUDE;
            }
            // Umrechnung von s0- und s0+ in die Koordinaten
            Coordinate ms0Plus = new Coordinate(lastExternalGpsSample0.LATITUDE, lastExternalGpsSample0.LONGITUDE);
            Coordinate msMinus = new Coordinate(secondLastExternalGpsSample1.LATITUDE, secondLastExternalGpsSample1.LONGITUDE);
            Vector2D vecX = ms0Plus.getDelta2D(msMinus);

            Coordinate gpsXn = new Coordinate(s0X, s0Y);
            Vector2D vecY = gpsXn.getDelta2D(ms0Plus);
            gpsXn.getDelta2D(msMinus);

            nGPS++;
            distance = distance + vecX.norm();

            // Same update rule as above, but the position is the current fix relative to the
            // origin, without extrapolation.
            if((vecX.x !=0)&&(vecX.y !=0))
            {
                xy_GPS[0]=vecY.x;
                xy_GPS[1]=vecY.y;
            }
        }
    }

    /**
     * Latest gyro bias reported by the calibration; printZUPT appends the components once and then
     * clears them to null.
     */
    private Double gyroBiasChangeTime = null;
    private Double currentGyroBiasX = null;
    private Double currentGyroBiasY = null;
    private Double currentGyroBiasZ = null;

    /**
     * Only stores the new bias; nothing here changes the integration or the filters.
     */
    public void gyroCalibrationChanged(double timeStamp, double x, double y, double z)
    {
        gyroBiasChangeTime = timeStamp;
        currentGyroBiasX = x;
        currentGyroBiasY = y;
        currentGyroBiasZ = z;
    }

    /**
     * Rebuilds the filter's model for this step's dt, adjusts its measurement noise from the
     * current position, speed and heading, and feeds GPS x and y (gated by useGPSX) with IMU
     * speeds (gated by useImu). It returns the first two state entries as the filtered position.
     */
    private double[] filter(double dt, boolean useGPSX, double xCurrent, double yCurrent, boolean useImu, double xSpeed, double ySpeed, double speed, double angle){
        kalmanGPSImuFusionFilter.setupFilter(dt, STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2);
        kalmanGPSImuFusionFilter.adjustR(xCurrent, yCurrent, speed, angle);
        kalmanGPSImuFusionFilter.filterNewMeasurement(xCurrent, (useGPSX), yCurrent, (useGPSX), xSpeed, (useImu), ySpeed, (useImu));
        double[] filteredCoordinates = new double[] {kalmanGPSImuFusionFilter.getX().get(0,0), kalmanGPSImuFusionFilter.getX().get(1,0)};
        return filteredCoordinates;
    }

    /**
     * Rewritten row by row on each sample; row j holds window position j after the refill.
     */
    private double[][] lookAheadArr;
    /**
     * Newest value first; every stack here holds exactly its configured size.
     */
    private double[] lastAngles, lastCurvatures;
    private double[][] lastCoordinates;
    private double[] lastBaros, lastHeight;
    /**
     * Carries the GPS/IMU fusion state across steps; only filter() reads or updates it.
     */
    private final KalmanFilter kalmanGPSImuFusionFilter;

    /**
     * Pushes val in at index 0 and drops the last entry; [a, b, c] with d becomes [d, a, b].
     */
    private static void fillStack(double[] stack , int stackMaxVal, double val) {
        for (int i=stackMaxVal-1;i >= 1;i--) {
            stack[i] = stack[i-1];
        }
        stack[0] = val;
    }

    /**
     * Same push as fillStack for the four columns of each row, with the newest row at index 0.
     */
    private static void fillCoordStack(double[][] stack , int stackMaxVal, double[] val) {
        for (int j=0; j<4;j++) {
            for (int i=stackMaxVal-1;i >= 1;i--) {
                stack[i][j] = stack[i-1][j];
            }
            stack[0][j] = val[j];
        }
    }

    /**
     * Opposite direction to fillStack: row 0 drops out and val becomes the last row;
     * lookAheadMaxVal is the column count, not the row count.
     */
    private static void fillLookAheadStack(double[][] stack , int stackMaxVal, int lookAheadMaxVal, double[] val) {
        for (int j=0;j<lookAheadMaxVal;j++) {
            for (int i=1;i<stackMaxVal;i++) {
                stack[i-1][j] = stack[i][j];
            }
            stack[stackMaxVal-1][j] = val[j];
        }
    }

    /**
     * Sample standard deviation, dividing by num-1, over the first num entries; [1, 2, 3] gives
     * sqrt(2/2) = 1.
     */
    protected static double standardDeviation(double[] arr, int num) {
        double av = averageValue(arr, num);
        double sq = 0.0;

        for (int i=0; i<num;i++) {
            sq = sq + Math.pow(arr[i]-av, 2);
        }
        return Math.sqrt(sq/(num-1));
    }

    /**
     * Mean of the first num entries only, so the newest-first stacks let a small num average the
     * newest values.
     */
    protected static double averageValue(double[] arr, int num) {
        double av = 0.0;

        for (int i=0; i<num;i++) {
            av = av + arr[i];
        }
        return av/num;
    }

    /**
     * Emits one "Step" line, with positions in output axes (-ytot, xtot), angles in degrees and
     * the rotations as the arccosine of their diagonal.
     */
    public void printSteps(double timeStamp, int nAllStep, double dt, double dstot,
            double xtot, double ytot, double ztot, double height, double radIMU_GPS,
            double xtotGPS, double ytotGPS, double angleIMU, double angleGPS,
            double angleDiff, double catchGPS, double stepLengthIMU,
            double stepLengthGPS, double stepLengthDiff, double standDev, double r11,
            double r11_loc, double avCurvature, double avLastAngles, double catchGPS2,
            double xtotGPS2, double ytotGPS2, double saveAvMagAngle2, double maxAccHorizontal2,
            double maxAccHorizontalDiff2, double avAccHoriz2, double yawKalman2, double yawYei2) {
        print(	"Step\t" +
                timeStamp + "\t" +
                nAllStep+ "\t" +
                dt + "\t" +
                dstot + "\t" +
                -ytot + "\t" +
                +xtot + "\t" +
                ztot + "\t" +
                height + "\t" +
                radIMU_GPS + "\t" +
                +xtotGPS2 + "\t" +
                +ytotGPS2 + "\t" +
                +xtotGPS + "\t" +
                +ytotGPS + "\t" +
                Math.toDegrees(angleIMU) + "\t" +
                Math.toDegrees(angleGPS) + "\t" +
                angleDiff + "\t" +
                catchGPS + "\t" +
                stepLengthIMU + "\t" +
                stepLengthGPS + "\t" +
                stepLengthDiff + "\t" +
                standDev + "\t" +
                Math.toDegrees(Math.acos(r11)) + "\t" +
                Math.toDegrees(Math.acos(r11_loc)) + "\t" +
                avCurvature + "\t" +
                avLastAngles + "\t" +
                catchGPS2 +  "\t" +
                Math.toDegrees(saveAvMagAngle2) + "\t" +
                maxAccHorizontal2 + "\t" +
                maxAccHorizontalDiff2 + "\t" +
                avAccHoriz2 + "\t" +
                -Math.toDegrees(yawKalman2) + "\t" +
                Math.toDegrees(yawYei)
        );
    }

    /**
     * Emits one "Settings" line with positions, heading estimates in degrees, the adaptive
     * threshold and noise, and the strapdown configuration flags.
     */
    private void printSettings(double timeStamp, int nAllStep, double dt, double dstot,
            double xtot, double ytot, double ztot, double height, double saveAvMagAngle,
            double maxAccHorizontal, double maxAccHorizontalDiff, double avAccHoriz,
            double yawKalman, double yawYei, double yawMag, double dxyzwAngle, double avAngleDiffKalman,
            double deltaAngleDiffKalman, double relAngleDiffKalman, double newYawUpdate, double magneticNoiseControl) {
        print(	"Settings\t" +
                timeStamp + "\t" +
                nAllStep + "\t" +
                dt + "\t" +
                dstot + "\t" +
                -ytot + "\t" +
                +xtot + "\t" +
                ztot + "\t" +
                height + "\t" +
                Math.toDegrees(saveAvMagAngle) + "\t" +
                maxAccHorizontal + "\t" +
                maxAccHorizontalDiff + "\t" +
                avAccHoriz + "\t" +
                -Math.toDegrees(yawKalman) + "\t" +
                Math.toDegrees(yawYei) + "\t" +
                Math.toDegrees(yawMag) + "\t" +
                Math.toDegrees(dxyzwAngle) + "\t" +
                avAngleDiffKalman + "\t" +
                deltaAngleDiffKalman + "\t" +
                relAngleDiffKalman + "\t" +
                AUTOMATIC_PARAMETER_SETTING + "\t" +
                USE_STRAPDOWN_KALMAN_FILTER  + "\t" +
                MERGE_POSITIONS_WITH_IMU  + "\t" +
                USE_SENSOR_PROVIDED_ALIGNMENT  + "\t" +
                SENSOR_ALIGNMENT_THRESHOLD  + "\t" +
                ANGLE_DIFFERENCE_SLOPE  + "\t" +
                UPPER_YAW_UPDATE_THRESHOLD_DEG  + "\t" +
                LOWER_YAW_UPDATE_THRESHOLD_DEG  + "\t" +
                TRY_GYRO_RECALIBRATIONS  + "\t" +
                FORCE_RECALCULATED_GYRO_BIAS  + "\t" +
                TIME_INTERVAL_FOR_ANGLE_TESTS  + "\t" +
                newYawUpdate  + "\t" +
                magneticNoiseControl
        );
    }

    /**
     * Emits one row per sample with the step-test inputs and outcomes, followed by a pending gyro
     * bias when gyroCalibrationChanged has stored one.
     */
    public void printZUPT(int nstep, double[] samples1,
                          double saveSpeed3D, double saveAverageAcc,
                          double factor_velocity, double minSpeed3D, double minAverageAcc,
                          double dt, double deltaWeg, double maxSpeed3D, double[] dxyz_w,
                          double dxtot, double dytot, double dztot, double cVel, double cA,
                          boolean isStairReachable, double step_test, boolean criteria11, boolean criteria12,
                          boolean criteria13, boolean criteria14, boolean criteria21, boolean criteria22,
                          boolean criteria23, boolean criteria31, double saveAAcc, double[] speedEnd,
                          double[] speedEnd_old, double yawMag, double yawYei, double yawKalman, double angleDiffKalman,
                          double relAngleDiffKalman, double newYawUpdate) {
        String gpstring = "";

        // The bias is appended and cleared at once, so each reported change shows on exactly one
        // row.
        if (currentGyroBiasX != null) { // gyro update
            System.out.println("gyroupdate");
            gpstring = "\t" + currentGyroBiasX + "\t" + currentGyroBiasY + "\t" + currentGyroBiasZ;
            currentGyroBiasX = null;
            currentGyroBiasY = null;
            currentGyroBiasZ = null;
        }
        print(	nstep + "\t" + samples1[0] + "\t" + samples1[1] + "\t" + samples1[2] + "\t" + samples1[3] + "\t" +
                samples1[4] + "\t" + samples1[5] + "\t" + samples1[6] + "\t" +
                samples1[7] + "\t" + samples1[8] + "\t" + samples1[9] + "\t" +
                        saveSpeed3D + "\t" + saveAverageAcc + "\t" + saveAAcc + "\t" +
                        factor_velocity + "\t" +
                        minSpeed3D + "\t" + minAverageAcc + "\t" + dt + "\t" + deltaWeg + "\t" +
                        maxSpeed3D + "\t" +
                        dxyz_w[0] +"\t" + dxyz_w[1] +"\t" + dxyz_w[2] + "\t" +
                        dxtot+ "\t" + dytot + "\t" + dztot + "\t" +
                        cVel + "\t" +
                        cA + "\t" +
                        isStairReachable + "\t" +
                        step_test +	"\t" +
                        criteria11 + "\t" +	criteria12 + "\t" +	criteria13 + "\t" +	criteria14 + "\t" +	criteria21 + "\t" +
                        criteria22 + "\t" +	criteria23 + "\t" +	criteria31 + "\t" +
                        speedEnd[0] +"\t" +	speedEnd[1] +"\t" +	speedEnd[2] +"\t" +
                        speedEnd_old[0] +"\t" +	speedEnd_old[1] +"\t" +	speedEnd_old[2] +"\t" +
                        Math.toDegrees(yawMag) + "\t" + (-Math.toDegrees(yawKalman)) + "\t" +
                        Math.toDegrees(yawYei) + "\t" + angleDiffKalman + "\t" +
                        relAngleDiffKalman + "\t" + newYawUpdate
                        + gpstring
        );
    }

    /**
     * Prints the configuration in four labelled blocks; the main loop calls it only on the first
     * sample of an instance.
     */
    private void printParam(double vPrecision,double amPrecision,double tStepMin,double tStepMax,double minWeight,
                            double minIntegr,int anzNullwert,int lookAhead, double sfA, double sfB, double sfC,
                            boolean ifStair, double stairHeight, double stairLength, double tPrecision, boolean gpsOnly,
                            boolean gpsData,boolean initGPSAngle,boolean catchGPS,boolean permaGPSAngleEstim,
                            double initAngleDistGPS,double catchRadiusGPS,double maxCatchRadGPS,double catchAngleGPS,
                            double gpsStandevThreshold, double gpsMinAngleDiff, double gpsMaxStepLenDiff,double gpsCurvatureThreshold,
                            int gpsAnglesDiffCnt, double gpsHeadingDiffThreshold, double gpsAvgAnglesThreshLow, double gpsAvgAnglesThreshHigh,
                            double gpsQualityParam, boolean barOnly, boolean barDataFusion, int barStack,
                            int barStepStack, double initialHeight, boolean bimInteraction, boolean angleEstimation, double startDistance,
                            boolean useStrapdownKalman, boolean useYEIalignemet, boolean mergePositionsWithIMU, boolean tryGyroRecalibrations,
                            boolean forceRecalculatedGyroBias, double sensorAlignmentThreshold,
                            double initialMagneticNoiseControl, double startMagneticYawUpdateThreshold,
                            double upperYawUpdateThreshold, double lowerYawUpdateThresholdDeg) {
        print(
                "Initial General Parameters\n"+
                        "BIM_INTERACTION\t"+ bimInteraction +
                        "\tANGLE_ESTIMATION\t"+ angleEstimation +
                        "\tSTART_DISTANCE\t"+ startDistance
        );
        print(
                "Integration3Foot Parameters\n"+
                        "V_PRECISION\t"+ vPrecision +
                        "\tAM_PRECISION\t"+ amPrecision +
                        "\tT_STEP_MIN\t"+ tStepMin +
                        "\tT_STEP_MAX\t"+ tStepMax +
                        "\tMIN_WEG\t"+ minWeight +
                        "\tMIN_INT\t"+ minIntegr +
                        "\n"+
                        "ANZ_NULLWERTE\t"+ anzNullwert +
                        "\tLOOK_AHEAD\t"+ lookAhead+
                        "\tSPEED_FACTOR_A\t"+sfA +
                        "\tSPEED_FACTOR_B\t"+sfB +
                        "\tSPEED_FACTOR_C\t"+sfC +
                        "\tIF_TREPPE\t"+ ifStair +
                        "\n"+
                        "STUFEN_HOEHE\t"+ stairHeight +
                        "\tSTUFEN_BREITE\t"+ stairLength +
                        "\tT_PRECISION\t"+ tPrecision);
        print(
                "GPS Fusion Parameters\n"+
                        "GPS_ONLY\t"+ gpsOnly +
                        "\tGPS_DATA\t"+ gpsData +
                        "\tINIT_GPS_ANGLE\t"+ initGPSAngle +
                        "\tGPS_CATCH\t"+ catchGPS +
                        "\tGPS_RESTART\t"+ permaGPSAngleEstim +
                        "\tINIT_ANGLE_DIST\t"+ initAngleDistGPS +
                        "\n"+
                        "GPS_CATCH_RADIUS\t"+ catchRadiusGPS +
                        "\tMAX_CATCH_RADIUS\t"+ maxCatchRadGPS +
                        "\tGPS_CATCH_ANGLE\t"+ catchAngleGPS +
                        "\tGPS_STAND_DEV\t"+ gpsStandevThreshold +
                        "\tGPS_MIN_HEADING\t"+ gpsMinAngleDiff +
                        "\tGPS_STEP_DIFF\t"+ gpsMaxStepLenDiff +
                        "\n"+
                        "GPS_CURV\t"+ gpsCurvatureThreshold +
                        "\tGPS_ANGLES\t"+ gpsAnglesDiffCnt +
                        "\tGPS_MAX_HEAD_DIF\t"+ gpsHeadingDiffThreshold +
                        "\tGPS_MIN_AV_ANGLE\t"+ gpsAvgAnglesThreshLow +
                        "\tGPS_MIN_AV_ANGLE\t"+ gpsAvgAnglesThreshHigh +
                        "\tGPS_QUAL_FUNCT\t"+ gpsQualityParam);
        print(
                "Barometer Fusion Parameters\n"+
                        "BARO_ONLY\t"+ barOnly +
                        "\tBARO_DATA_FUSION\t"+ barDataFusion +
                        "\tBSTACK\t"+ barStack +
                        "\tBSTEPSTACK\t"+ barStepStack +
                        "\tINITIAL_HEIGHT\t"+ initialHeight);
        print(
                "Kalman Filter Strap Down Parameters\n"+
                        "USE_STRAPDOWN_KALMAN_FILTER\t"+ useStrapdownKalman +
                        "\tUSE_YEI_ALLIGNMENT\t"+ useYEIalignemet +
                        "\tMERGE_POSITIONS_WITH_IMU\t"+ mergePositionsWithIMU +
                        "\tTRY_GYRO_RECALIBRATIONS\t"+ tryGyroRecalibrations  +
                        "\tFORCE_RECALCULATED_GYRO_BIAS\t"+ forceRecalculatedGyroBias+
                        "\n"+
                        "SENSOR_ALIGNEMENT_THRESHOLD\t"+ sensorAlignmentThreshold +
                        "\tINITIAL_MAGNETIC_NOISE_CONTROL\t"+ initialMagneticNoiseControl+
                        "\tSTART_MAGNETIC_YAW_UPDATE_THRESHOLD\t"+ startMagneticYawUpdateThreshold +
                        "\tUPPER_YAW_UPDATE_THRESHOLD_DEG\t"+ upperYawUpdateThreshold +
                        "\tLOWER_YAW_UPDATE_THRESHOLD_DEG\t"+ lowerYawUpdateThresholdDeg);
    }

    private void logRawSampleData(String logString) {
    }

    /**
     * Always true for this integration.
     */
    @Override
    public boolean needsPressureOrGPSData() {
        return true;
    }
}
