package at.ixdavan.bauinf.sensor.memsense;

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

public class MemsenseIntegration4GpsImuKalman extends MemsenseBaseIntegration
{
    private static final boolean USE_STRAPDOWN_GLOBALIZATION = true;

    public final boolean DEBUG = false;

    /**
     * Flag if and which StrapdownKalmanFilter-specific gyro globalization method should be used.
     */
    protected final boolean USE_STRAPDOWN_KALMAN_FILTER = true;
    public boolean USE_SENSOR_PROVIDED_ALIGNMENT = false;
    /**
     * Chooses the source of the initial attitude in initializeKalmanStrapdown: the sensor's own
     * calibration rotation when true, otherwise a static coarse alignment. It is forced to true on
     * the first call when MERGE_POSITIONS_WITH_IMU is set.
     */
    public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = false;
    /**
     * When true, each accepted step averages the displacement integrated here with the strapdown
     * filter's position change instead of using the filter's change alone, and the vertical part
     * is further trimmed by the end velocity. analyseAndChangeParameters can switch it off at run
     * time.
     */
    public boolean MERGE_POSITIONS_WITH_IMU = false;

    /**
     * Flag if this integration method should setup its own parameters for the filtering depending on the platform where
     * processing is done in order to get comparable step results across platforms for each configuration.
     */
    protected final boolean AUTOMATIC_PARAMETER_SETTING = false;

    /**
     * Flag if and which input values should be generated for the strapdown processing.
     */
    protected final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;

    /**
     * Flag if and which output files should be written for the StrapdownKalmanFilter.
     */
    protected final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;

    protected static final Logger log = Logger.getLogger(MemsenseIntegration4GpsImuKalman.class);

    /**
     * Time accumulated since the last accepted rest. processNonZUPTstate adds each sample interval
     * to it, and it goes back to 0 after every accepted rest or once it reaches T_STEP_MAX.
     */
    private double dt = 0;

    /**
     * Count of accepted rests. While it is 0 the barometer is re-initialized on every pass and the
     * speed thresholds are not widened by dt.
     */
    private int nstep = 0;
    private int nstepold = 0;
    /**
     * Counts loop passes. Only the first two passes scan the whole window for acceleration
     * outliers; after that only the newest index is checked.
     */
    private int nlook = 0;
    private int nLookAhead = 0;
    /**
     * Six values per look-ahead row: average acceleration norm, angular-rate norm, speed norm,
     * then the three speed components.
     */
    private int nDIM = 6;   // @see fillLookAheadStack()
    /**
     * Holds LOOK_AHEAD rows of nDIM values. New rows enter at the last index, and the oldest row
     * at index 0 is dropped.
     */
    private double[][] lookAheadArr;

    private int nMagAngle = 0;
    private int nAngleDiffKalman = 0;

    /**
     * Displacement of the current step. Trapezoidal integration adds to it while moving, and
     * processZUPTstate replaces it with the filter's position change before emitting positions.
     */
    private double[] dxyz_w = {0.0, 0.0, 0.0};
    /**
     * Displacement of the previous step. It is restored in place of a step whose horizontal length
     * exceeds MAX_WEG.
     */
    private double[] dxyz_old = {0.0, 0.0, 0.0};
    /**
     * Displacement of the latest single sample interval, from trapezoidal integration of velocity.
     */
    private double[] dxyz = {0.0, 0.0, 0.0};

    /**
     * Velocity used in the look-ahead extrapolation. The main loop overwrites it with the
     * integrated velocity after each pass, and look-ahead continues from that value.
     */
    private double[] speed = {0.0, 0.0, 0.0};
    private double[] speed_old = {0.0, 0.0, 0.0};
    /**
     * Extrapolated velocity at the current sample, taken from the newest look-ahead row. It is
     * used for drift, velocity and vertical compensation at a step.
     */
    private double[] speedEnd = {0.0, 0.0, 0.0};
    private double[] speedEnd_old = {0.0, 0.0, 0.0};

    /** This flag checks the direction of the step for the first time when enough GPS data is measured. */
    private boolean startDirectionGPS = false;
    /**
     * Set to false when the GPS window yields a new heading candidate (r12_test). This tells the
     * GPS_RESTART block to update the local rotation once, after which it is set back to true.
     */
    private boolean currentGPSDirection = true;

    /**
     * Number of doGPSprocessing passes that had two GPS fixes. While it is 0, no GPS heading or
     * comparison is computed.
     */
    private int nGPS = 0;
    /**
     * Consecutive steps whose IMU and GPS heading and length agree within GPS_CATCH_ANGLE and
     * GPS_STEP_DIFF. It scales the catch radius and goes back to 0 after any mismatch or snap.
     */
    private int parCounter = 0;
    /**
     * Steps compared with GPS since the last restart. A window-based heading re-estimation needs
     * at least GPS_ANGLES of them.
     */
    private int corrCounter = 0;
    private int moveCounter = 0;
    /**
     * Latitude and longitude of the first GPS fix, used as the origin for every GPS delta.
     */
    private double s0X;
    private double s0Y;
    private double xGPS_old;
    private double yGPS_old;
    private double xGPS_Start = 0.0;
    private double yGPS_Start = 0.0;
    /**
     * Sum of distances between consecutive GPS fixes.
     */
    private double distance = 0.0;
    /**
     * Path length integrated since the last accepted rest, as the sum of per-sample displacement
     * norms.
     */
    private double deltaWeg = 0.0;

    /** Normalized GPS direction in x and y. */
    private double xPosGPS;
    private double yPosGPS;
    /** Normalized IMU direction in x and y. */
    private double xPosIMU;
    private double yPosIMU;

    /** Rotation matrix for step data. */
    private double r11 = 1.0;
    /**
     * Forms the 2D rotation [[r11, r12], [r21, r22]], which is set with r21 = -r12 and r22 = r11.
     * It maps the accumulated step sums dxtot/dytot to xtot/ytot, and printSteps reports acos(r11)
     * in degrees as its angle.
     */
    private double r12 = 0.0;
    private double r21 = 0.0;
    private double r22 = 1.0;
    /** Rotation matrix for loop data. */
    private double r11_loc = 1.0;
    /**
     * Same shape as r11..r22, but applied to each intermediate step piece before it is added to
     * dxtot/dytot, and only when GPS_RESTART and GPS_DATA are both set. Updated from r12_test when
     * the GPS window re-estimates the heading.
     */
    private double r12_loc = 0.0;
    private double r21_loc = 0.0;
    private double r22_loc = 1.0;

    /** GPS position relative to the first GPS fix. */
    private double[] xy_GPS = {0.0, 0.0, 0.0};
    /** GPS position before the Kalman fusion. */
    private double[] xy_GPS_only = {0.0, 0.0, 0.0};
    /** Rotated position from IMU data only. */
    private double[] xy_IMU_only = {0.0, 0.0};

    /**
     * IMU xtot, ytot and GPS x, y of the latest step, in that order, pushed as one row into
     * lastCoordinates.
     */
    private double[] xy = new double[4];
    /**
     * Consecutive steps classed as flat. With barometer fusion, reaching BSTEPMATCHING resets the
     * integrated height to the barometer height.
     */
    private int slopeCounter = 0;
    /**
     * Last accepted pressure reading. A value of 0 means none has been seen yet, which disables
     * every barometer height path.
     */
    private double validBaro = 0;
    /**
     * Created on the first call to positionFromAccelerationPrivate and kept for the life of this
     * object.
     */
    private IMUStrapdownKalman strapDownKalmanFilter = null;
    /**
     * -1 marks that no samples have been processed yet; the first call stores the first raw
     * timestamp here.
     */
    private double integrationStartSampleTime = -1;
    private Double gyroBiasChangeTime = null;
    private Double currentGyroBiasX = null;
    private Double currentGyroBiasY = null;
    /**
     * Set by gyroCalibrationChanged. printZUPT appends the bias values to one row and then clears
     * the three bias fields.
     */
    private Double currentGyroBiasZ = null;
    /**
     * Starts at Double.MAX_VALUE, so the first globalized sample is not later than it and uses the
     * fixed 1/150 s interval instead of a timestamp difference.
     */
    private double lastGlobalizationSampleTime = Double.MAX_VALUE;

    public final double SENSITIVITY;
    public final double SENSITIVITY_FACTOR;
    public final double ACC_FAULT;
    public final boolean KICK_CHECK;
    public final double KICK_THRESHOLD;
    protected final double V_PRECISION;
    protected final double AM_PRECISION;
    protected final double T_STEP_MIN;
    protected final double T_STEP_MAX;
    protected final double MIN_WEG;
    protected final double MAX_WEG;
    protected final double MIN_INT;
    /**
     * Number of consecutive samples averaged for the acceleration criterion at each look-ahead
     * index.
     */
    protected final int ANZ_NULLWERTE;
    /**
     * Number of upcoming samples analyzed to decide whether the current sample is a rest.
     */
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
    // GPS START //////////////////////////////////////////////////////////////
    protected final boolean USE_EXTERNAL_GPS;
    protected final boolean USE_INTERNAL_GPS;
    protected final boolean GPS_ONLY;
    protected final boolean GPS_DATA;
    protected final boolean INIT_GPS_ANGLE;
    protected final boolean GPS_CATCH;
    protected final boolean GPS_RESTART;
    protected final double INIT_ANGLE_DIST;  // [m]
    protected final double GPS_CATCH_RADIUS; // [m]
    protected final double MAX_CATCH_RADIUS; // [m]
    protected final double GPS_QUAL_FUNCT;
    protected final double GPS_CATCH_ANGLE;  // [rad]
    protected final double GPS_MIN_AV_ANGLE; // [rad]
    protected final double GPS_MAX_AV_ANGLE; // [rad]
    protected final double GPS_STAND_DEV;    // [rad]
    protected final double GPS_MIN_HEADING;
    protected final double GPS_MAX_HEAD_DIF; // [rad]
    protected final double GPS_STEP_DIFF;    // [m]
    protected final double GPS_CURV;
    protected final int GPS_ANGLES;
    // GPS END ///////////////////////////////////////////////////////////////
    // Barometer Integration Filter START ///////////////////////
    protected final boolean BARO_AVAILABLE;
    protected final boolean BARO_ONLY;
    protected final boolean BARO_DATA_FUSION;
    protected final int BSTACK;
    protected final int BSTEPSTACK;
    protected final int BSTEPMATCHING;

    // DRIFT_COMP -> Driftkompensation lineare Funktion
    // VELOCITY_COMP -> Geschwindigkeitskompensation lineare Funktion
    protected final boolean DRIFT_COMP;
    protected final boolean VELOCITY_COMP;
    // Barometer Integration Filter END ///////////////////////
    protected final boolean HEADIND_CORR;
    protected final boolean ABSOLUT_CORR;
    protected final double H_LOWER_LIMIT;
    protected final int YAW_ANGLES;
    // Kalman Filter START //////////////////////////////////
    protected final boolean USE_FUSION_KALMAN_FILTER;
    protected final boolean USE_GPS_IN_KALMAN;
    protected final boolean USE_IMU_IN_KALMAN;
    protected final double STD_DEV_SYSTEM_m_s2;
    protected final double STD_DEV_GPS_X_m;
    protected final double STD_DEV_GPS_Y_m;
    protected final double STD_DEV_SPEED_m_s;
    protected final double STD_DEV_COMPASS_deg;
    protected final double SENSOR_ALIGNMENT_THRESHOLD;
    protected final double ANGLE_DIFFERENCE_SLOPE;
    protected final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
    protected final double START_MAGNETIC_YAW_UPDATE_THRESHOLD;
    protected final double UPPER_YAW_UPDATE_THRESHOLD_DEG;
    protected final double LOWER_YAW_UPDATE_THRESHOLD_DEG;
    protected final boolean LOG_POSITIONS_FOR_MATLAB;
    protected final boolean TRY_GYRO_RECALIBRATIONS;
    protected final boolean DYNAMIC_MAGNETIC_YAW_THRESHOLD;
    protected final boolean FORCE_RECALCULATED_GYRO_BIAS;
    /**
     * Compared against timeCounter, which adds one speed value per call, not seconds.
     */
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
     * Stacks with the newest entry at index 0, filled by fillStack and fillCoordStack. Sized by
     * GPS_ANGLES, BSTACK and BSTEPSTACK in the constructor.
     */
    private double[] lastAngles;
    private double[] lastCurvatures;
    private double[][] lastCoordinates;
    private double[] lastBaros;
    private double[] lastHeight;
// magnetic fusion
    private double avMagAngle;
// GPS START //////////////////////////////////////////////////////
    private double xtot;
    private double ytot;
    /**
     * Unrotated sums of step pieces (after the optional local rotation). xtot/ytot are recomputed
     * from them for every piece.
     */
    private double dxtot;
    private double dytot;

    private double xtot_old;
    private double ytot_old;
    private double xtot_Start;
    private double ytot_Start;
    private double xtot_End;
    private double ytot_End;
    // dsIMU length IMU step; dxIMU x component of IMU step; dyIMU y component of IMU step;
    private double dsIMU, dxIMU, dyIMU;
    // offset between GPS and IMU position
    private double dxIMU_GPS, dyIMU_GPS;
    private double ztot;
    private double dztot;
    // distance = Weg seit dem Start; deltaWeg = Weg seit dem letzten Schritt;
    private double dstot;
    private double radIMU_GPS;
    private double angleGPS;
    private double angleIMU;
    private double angleDiff;
    private double stepLengthIMU;
    private double stepLengthGPS;
    private double stepLengthDiff;
    private double height;
    private double curvature;
    private double radD_old;
    private double radi_old;
    private double radDev;
    private double avAccHoriz;
    private double saveAvMagAngle;
// GPS END //////////////////////////////////////////////////////////
    private double yawMemsense;
    private double yawKalman;
    private double yawMag;
    private double startAngleDiffKalman;
    private double avAngleDiffKalman_old;
    private double magneticNoiseControl;
    private double newYawUpdate;
    private double fact;
    private double fact1;
    private double fact2;
    private double r12_test;
    private double factorGPS;
    private double catchGPS;
    private double standDev;
    private boolean currentStepAccepted = false;
    private boolean criteria1;
    private boolean criteria2;
    private boolean criteria3;
    private double factorVelocity;
    private double sumAngleDiffKalman;
    private double relAngleDiffKalman;
    private double verhAngleDiffKalman;
    /**
     * Double.MIN_VALUE is the smallest positive double, so the first positive horizontal
     * acceleration after a reset replaces it.
     */
    private double maxAccHorizontal = Double.MIN_VALUE;
    private double maxMagAngle = Double.MIN_VALUE;
    private double maxAccHorizontalDiff = Double.MIN_VALUE;
    private double xEastKalman_old;
    private double yNorthKalman_old;
    private double zUpKalman_old;
    private double xEastKalman;
    private double yNorthKalman;
    private double zUpKalman;
    private double avAngleDiffKalman;
    private double avLastAngles;
    private double avCurvature;
    private double timeCounter;
    private int nAllStep;
    private double lastSaveAverageAcc;
    private double saveAverageAcc;
    private double saveAAcc;
    private double saveSpeed3D;
    private double saveSpeed3D_old;
    private double speed3D;
    private double maxSpeed3D;
    private double squareAverageAcc;
    private double squareAAcc;
    private double squareSpeed;
    /**
     * Window minima, reset to MAX_VALUE on every pass before
     * lookAheadAndAnalyzeFollowingDataValues fills them.
     */
    private double minAverageAcc = Double.MAX_VALUE;
    private double minAAcc = Double.MAX_VALUE;
    private double minSpeed3D = Double.MAX_VALUE;
    protected static final DecimalFormat commaDecimalFormat;

    /**
     * Builds a format with a comma as decimal separator and up to four fraction digits, so
     * 12.34567 prints as 12,3457.
     */
    static
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        commaDecimalFormat = new DecimalFormat("#.####", symbols);
    }

    private double deltaAngleDiffKalman;
    private double angleDiffKalman;
    private double startBaro;
    private double yawMagStart;

    /**
     * GPS/IMU fusion filter, reconfigured on every call to filter().
     */
    private final KalmanFilter kalmanGPSImuFusionFilter;
// calibration
    private MemsenseCalibration calib;

    /**
     * Reads every tunable from prefs with its default, sizes the stacks from those values, and
     * creates the fusion filter and the calibration. Changing a stack-size preference changes the
     * length over which averages and deviations are taken.
     */
    public MemsenseIntegration4GpsImuKalman(Prefs prefs)
    {
        super(prefs);
        SENSITIVITY = prefs.getDouble("SENSITIVITY", 1.5);
        SENSITIVITY_FACTOR = prefs.getDouble("SENSITIVITY_FACTOR", 0.2);
        ACC_FAULT = prefs.getDouble("ACC_FAULT", 200.0);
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
        SENSOR_ALIGNMENT_THRESHOLD = prefs.getDouble("sensor_alignment_angle_threshold", 3.0);
        ANGLE_DIFFERENCE_SLOPE = prefs.getDouble("average_angle_difference_slope", 2.0);
        MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = prefs.getDouble("manual_clockwise_heading_correction_deg", 0.0);
        START_MAGNETIC_YAW_UPDATE_THRESHOLD = prefs.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 30.0);
        UPPER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.0);
        LOWER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.0);
        LOG_POSITIONS_FOR_MATLAB = prefs.getBoolean("log_positions_for_matlab", false);
        TRY_GYRO_RECALIBRATIONS = prefs.getBoolean("try_gyro_recalibrations", true);
        DYNAMIC_MAGNETIC_YAW_THRESHOLD = prefs.getBoolean("dynamic_magnetic_yaw_threshold", true);
        FORCE_RECALCULATED_GYRO_BIAS = prefs.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);
        TIME_INTERVAL_FOR_ANGLE_TESTS = prefs.getDouble("time_interval_for_angle_test", 5.0);
        INITIAL_ANGLE_TEST_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        INITIAL_MAGNETIC_NOISE_CONTROL = prefs.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0);
        KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = prefs.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);
        WITH_GYRO_ZUPT = prefs.getBoolean("with_gyro_ZUPT", false);
        DO_GYRO_ZUPT_ONLY = prefs.getBoolean("do_gyro_ZUPT_only", false);
        INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.6);
        BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
        ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
        // Reads the same General key as INITIAL_ANGLE_TEST_DISTANCE, so both fields hold the same
        // value.
        START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        lookAheadArr = new double[LOOK_AHEAD][nDIM];
        lastAngles = new double[GPS_ANGLES];
        lastCurvatures = new double[GPS_ANGLES];
        // Four columns per row, matching the layout of xy.
        lastCoordinates = new double[GPS_ANGLES][4];
        lastBaros = new double[BSTACK];
        lastHeight = new double[BSTEPSTACK];
        // The system standard deviation is passed twice, once for each horizontal axis.
        kalmanGPSImuFusionFilter = new KalmanFilterPositionXYSpeedOrientation("FusionPositioning-KalmanFilter",
                STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s,
                STD_DEV_COMPASS_deg);
        calib = new MemsenseCalibration(true, prefs);
    }

    /**
     * Returns the number of samples needed for 3foot iteration.<br>
     * LOOK_AHEAD furtherst sample is used for the actual decision.
     * ANZ_NULLWERTE needed to determine speed for actual decision
     *
     * @return number of samples needed for 3foot iteration
     */
    @Override
    public int getNumOfSamplesNeeded()
    {
        // Look-ahead reads up to index LOOK_AHEAD - 1 + ANZ_NULLWERTE for averaging and index
        // LOOK_AHEAD for the interval. With 20 and 5, the window has 25 samples, indices 0 to 24:
        // i = 19 averages indices 19 to 23, and its interval uses index 20.
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }


    @Override
    protected MemsenseCalibration getCalibration()
    {
        return calib;
    }

    @Override
    public boolean calibrationInitialized()
    {
        // Initialized means the calibration already holds raw start values.
        return calib.getRawStartwerte() != null;
    }

    @Override
    public void initCalibration(ArrayList<double[]> samples)
    {
        // Bias values are computed only once; later calls with new samples are ignored.
        if (!calibrationInitialized()) {
            calib.calculateBiasValues(samples);
        }
    }

    @Override
    public ArrayList<RawPosition> positionFromAcceleration(final List<double[]> samples, final List<double[]> rawSamples)
    {
        return positionFromAccelerationPrivate(samples, rawSamples);
    }

    /**
     * Runs the whole per-sample pipeline on a new batch and returns the positions emitted by the
     * rests accepted during this call. It may return an empty list when no step finished.
     */
    private ArrayList<RawPosition> positionFromAccelerationPrivate(final List<double[]> newSamples, final List<double[]> newRawSamples)
    {
        double timeDiff;
        final List<double[]> processedSamples = new ArrayList<double[]>();
        if (integrationStartSampleTime == -1) {
            integrationStartSampleTime = newRawSamples.get(0)[0];
            log.info("*** start sample sample time: " + integrationStartSampleTime);
        }

        // First-call setup: reset the adaptive yaw threshold and magnetic noise, build the
        // strapdown filter, then globalize the calibration start sample with the filter's initial
        // NWU attitude. This replaces the start values with a bias-removed sample plus a zeroed
        // row of the same length and a one-element row.
        if (strapDownKalmanFilter == null) {
            if (MERGE_POSITIONS_WITH_IMU) {
                USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
            }
            newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
            magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;
            initializeKalmanStrapdown();
            final double[] calibStartNWU = calib.createGlobalizedAndProcessedSample(
                    calib.getRawStartwerte(),
                    strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNWU().getArray()
            );
            // assign globalized and bias value removed first sample
            calib.setStartwerte(new double[][]{calibStartNWU, new double[calibStartNWU.length], new double[1]});
        }

        // Globalization must precede the loop, because the loop condition tests the globalized
        // batch.
        globalizeAllRawSamplesWithKalmanAlignment(processedSamples, newRawSamples);

        List<double[]> lastVelocityResult = setupForMainLoop(processedSamples, newRawSamples);

        ArrayList<RawPosition> result = new ArrayList<RawPosition>();

        // defenition of global direction to the initial position
        if (!INIT_GPS_ANGLE) {
            // Without initial GPS heading estimation, every position is flagged as direction-known
            // from the start.
            startDirectionGPS = true;
        }

        // Runs while the globalized batch still has entries. The batch is rebuilt from
        // newRawSamples at the end of every pass.
        while (processedSamples.size() > 0) {
            shiftSamplesAndAddNextFromList(processedSamples, samples);
            shiftSamplesAndAddNextFromList(newRawSamples, rawSamples);
            // The interval between window indices 0 and 1 is the time step for this pass's
            // velocity integration and dt accumulation.
            timeDiff = samples.get(1)[0] - samples.get(0)[0];
            // loop starts after the first LOOK_AHEAD samples
            int firstIndex = nlook + 1;
            if (nlook > 1) {
                firstIndex = LOOK_AHEAD;
            }
            for (int i = firstIndex; i <= LOOK_AHEAD; i++) {
                double accNorm = Math.sqrt(
                        samples.get(i)[1] * samples.get(i)[1] +
                        samples.get(i)[2] * samples.get(i)[2] +
                        samples.get(i)[3] * samples.get(i)[3]
                );
                // Abfrage eines Ausreisser
                if (accNorm > ACC_FAULT) {
                    // replace the outlier with the previous sample
                    System.arraycopy(samples.get(i - 1), 1, samples.get(i), 1, MemsenseCalibration.CALIBRATION_MASK.length - 1);
                    System.arraycopy(rawSamples.get(i - 1), 1, rawSamples.get(i), 1, MemsenseCalibration.RAW_CALIBRATION_MASK.length - 1);
                }
            }
            nlook++;
            // Minima must start fresh because the look-ahead stack is fully rewritten on every
            // pass.
            minAverageAcc = Double.MAX_VALUE;
            minAAcc = Double.MAX_VALUE;
            minSpeed3D = Double.MAX_VALUE;
            // ALGORITHM START ////////////////////////////////////////////////////////////////////////////////
            lastSaveAverageAcc = saveAverageAcc;
            // Strapdown prediction from raw sample 0: angular rates (columns 4-6) and
            // accelerations (1-3) are converted from NWU to NED and stacked into a 6x1 input, gyro
            // first, with column 0 as the timestamp.
            if (strapDownKalmanFilter != null) {
                logRawSampleData("STRAPDOWN Bewegung raw (NWU): ");
                double[][] angRates = new double[][]{{rawSamples.get(0)[4]}, {rawSamples.get(0)[5]}, {rawSamples.get(0)[6]}};
                final Matrix angularRatesNWU = new Matrix(angRates);
                double[][] acceleration = new double[][]{{rawSamples.get(0)[1]}, {rawSamples.get(0)[2]}, {rawSamples.get(0)[3]}};
                final Matrix accelerationNWU = new Matrix(acceleration);
                Matrix inputVec = new Matrix(6, 1);
                inputVec.setMatrix(0, 2, 0, 0, AlignmentNED.getNEDfromNWUColVec(angularRatesNWU));
                inputVec.setMatrix(3, 5, 0, 0, AlignmentNED.getNEDfromNWUColVec(accelerationNWU));
                this.strapDownKalmanFilter.statePrediction(inputVec, rawSamples.get(0)[0], null);
                Matrix currentRollPitchYaw = this.strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
                // row 2 holds the yaw angle
                yawKalman = currentRollPitchYaw.get(2, 0);
                // Magnetometer heading from calibrated columns 7 and 8. It is summed per pass and
                // averaged over the step.
                yawMag = Math.atan2(samples.get(0)[8], samples.get(0)[7]);
                nMagAngle++;
                avMagAngle += (yawMag);
            }

            // GPS and barometer state is updated on every pass, not only at steps.
            if (GPS_DATA) {
                doGPSprocessing(timeDiff);
            }
            if (BARO_AVAILABLE || BARO_ONLY) {
                doBarometerProcessing();
            }
            lookAheadAndAnalyzeFollowingDataValues();
            // Polynomial in the peak speed of the step. With defaults 0.06, -0.2 and 1.2, a peak
            // of 1 m/s gives 1.06 and 2 m/s gives 0.48 - 0.4 + 1.2 = 1.28.
            factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C;
            // Until the first rest is accepted there is no time widening. After that both
            // thresholds grow with dt: V_PRECISION 0.3, factor 1.06 and dt 0.5 give 0.3 * 1.06 *
            // 1.5 = 0.477.
            double timeSumAveVal = (nstep == 0) ? 0 : dt;
            // Abfrage der Kriterien mit getrennten Werten //
            double velocityPrecisionTotal = V_PRECISION * factorVelocity * (1 + timeSumAveVal);
            double averageAccelerationMinimum = AM_PRECISION * factorVelocity * (1 + timeSumAveVal);
            double diffSpeed3D = Math.abs(saveSpeed3D - minSpeed3D);
            // closure criterion based on acceleration
            double closureCriterion = SENSITIVITY + SENSITIVITY_FACTOR * Math.pow(maxSpeed3D, 4) / 500;
            double horAcc = Math.sqrt(samples.get(0)[1] * samples.get(0)[1] + samples.get(0)[2] * samples.get(0)[2]);
            // Tracks the largest horizontal acceleration since the last rest, together with its
            // jump to the next sample. The kick check in processZUPTstate uses both.
            if (horAcc > maxAccHorizontal) {
                maxAccHorizontal = horAcc;
                maxAccHorizontalDiff = Math.abs(horAcc - Math.sqrt(samples.get(1)[1] * samples.get(1)[1] + samples.get(1)[2] * samples.get(1)[2]));
            }
            /* Criteria decisions */
            boolean criteria_Aver_acc = saveAverageAcc == minAverageAcc && saveAverageAcc < closureCriterion;
            boolean criteria_AbsSpeed = diffSpeed3D < V_PRECISION * factorVelocity;
            boolean criteria_Speed = saveSpeed3D < velocityPrecisionTotal;
            boolean criteriaSlope = lastSaveAverageAcc > saveAverageAcc;
            // Compute criteria
            criteria1 = criteria_Aver_acc && criteria_AbsSpeed && criteria_Speed && criteriaSlope;
            // Criterion 2: the current speed is the window minimum, the average acceleration is
            // below the smaller of both bounds, and the vertical acceleration of sample 1 is
            // small.
            boolean criteria_Speed3D = saveSpeed3D == minSpeed3D;
            boolean criteria_Aver_acc2 = saveAverageAcc < Math.min(averageAccelerationMinimum, closureCriterion);
            boolean criteria_acc_z = Math.abs(samples.get(1)[3]) < AM_PRECISION * averageAccelerationMinimum;
            criteria2 = criteria_Speed3D && criteria_Aver_acc2 && criteria_acc_z;
            //closure verification
            boolean criteria_AAcc = saveAAcc == minAAcc;
            criteria3 = criteria_AAcc && criteria_Speed3D && criteria_Aver_acc2 && criteria_acc_z;
            currentStepAccepted = false;

            if (LOG_ZUPT) {
                // 0.1 marks log rows where the step count rose since the previous log row.
                double timelenght = nstep > nstepold ? 0.1 : 0.0;
                nstepold = nstep;
                printZUPT(nstep,
                    samples.get(1),
                    saveSpeed3D,
                    saveAverageAcc,
                    factorVelocity,
                    minSpeed3D,
                    minAverageAcc,
                    dt,
                    deltaWeg,
                    maxSpeed3D,
                    dxyz_w,
                    dxtot,
                    dytot,
                    dztot,
                    velocityPrecisionTotal,
                    averageAccelerationMinimum,
                    this.isStairReachable(),
                    timelenght,
                    criteria_Aver_acc,
                    criteria_AbsSpeed,
                    criteria_Speed,
                    criteriaSlope,
                    criteria_Speed3D,
                    criteria_Aver_acc2,
                    criteria_acc_z,
                    criteria_AAcc,
                    saveAAcc,
                    speedEnd, speedEnd_old, yawMag, yawMemsense, yawKalman, angleDiffKalman, relAngleDiffKalman, newYawUpdate
                );
            }

            // Selects the rest rule: only criterion 3, any of the three, or criterion 1 or 2 (the
            // default, since both gyro flags default to false).
            if (DO_GYRO_ZUPT_ONLY) {
                /* use gyroZUPT criterium only */
                if (criteria3) {
                    currentStepAccepted = true;
                }
            } else if (WITH_GYRO_ZUPT) {
                if (criteria1 || criteria2 || criteria3) {
                    currentStepAccepted = true;
                }
            } else {
                if (criteria1 || criteria2) {
                    currentStepAccepted = true;
                }
            }

            // do not process steps that are too short
            if (this.dt < T_STEP_MIN) {
                currentStepAccepted = false;
            }

            if (currentStepAccepted) {
                processZUPTstate(result);
            } else {
                processNonZUPTstate(timeDiff);
            }
            // ALGORITHM END //////////////////////////////////////////////////////////////////////////////
            /* push velocities */
            double[] velocityResult = {samples.get(1)[0], 0.0, 0.0, 0.0};
            // calculate velocities
            for (int i = 1; i < 4; i++) {
                double ai = (samples.get(1)[i] + samples.get(0)[i]) / 2.0;
                velocityResult[i] = lastVelocityResult_inta[i] + ai * timeDiff;
                speed[i - 1] = velocityResult[i];
                dxyz[i - 1] = (velocityResult[i] + lastVelocityResult_inta[i]) / 2.0 * timeDiff;
                dxyz_w[i - 1] += dxyz[i - 1];
            }
            deltaWeg += Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);
            lastVelocityResult.add(velocityResult);
            lastVelocityResult_inta = velocityResult;
            if (LOG_PARAMETERS) {
                printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS, MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, BIM_INTERACTION, ANGLE_ESTIMATION, START_DISTANCE, USE_STRAPDOWN_KALMAN_FILTER, USE_SENSOR_PROVIDED_ALIGNMENT, MERGE_POSITIONS_WITH_IMU, TRY_GYRO_RECALIBRATIONS, FORCE_RECALCULATED_GYRO_BIAS, SENSOR_ALIGNMENT_THRESHOLD, INITIAL_MAGNETIC_NOISE_CONTROL, START_MAGNETIC_YAW_UPDATE_THRESHOLD, UPPER_YAW_UPDATE_THRESHOLD_DEG, LOWER_YAW_UPDATE_THRESHOLD_DEG);
            }
            // Cleared after the first pass, so the parameters are printed at most once per object.
            LOG_PARAMETERS = false;
            // process rawsamples
            globalizeAllRawSamplesWithKalmanAlignment(processedSamples, newRawSamples);
        }
        if (LOG_POSITIONS_FOR_MATLAB) {
            logPositionToConsole(result);
        }
        return result;
    }

    /**
     * For each of the first LOOK_AHEAD raw samples: subtract the filter's gyro bias (NED converted
     * to NWU) from the raw rates, propagate the attitude over the time since the previous sample,
     * and calibrate that one sample with the new NWU attitude. The attitude chains from sample to
     * sample, starting from the filter's current attitude.
     */
    private void globalizeAllRawSamplesWithKalmanAlignment(List<double[]> processedSamples, final List<double[]> rawSamples)
    {
        Matrix attitudeNED = this.strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNED();
        processedSamples.clear();
        // make one sample list of exactly one sample for every call
        final List<double[]> smallRawList = new ArrayList<double[]>();
        double[][] gyroBiasCorrection = {{0.0}, {0.0}, {0.0}};
        Matrix gyroBiasColVec = new Matrix(gyroBiasCorrection);
        // calculate aligned values for the raw sample data, at most LOOK_AHEAD samples
        for (int i = 0; i < rawSamples.size() && i < LOOK_AHEAD; i++) {
            final double[] currentRawSample = rawSamples.get(i);
            smallRawList.add(currentRawSample);
            final double timestamp = currentRawSample[0];
            gyroBiasColVec.set(0, 0, currentRawSample[4]);
            gyroBiasColVec.set(1, 0, currentRawSample[5]);
            gyroBiasColVec.set(2, 0, currentRawSample[6]);
            gyroBiasColVec.minusEquals(AlignmentNED.getNWUfromNEDColVec(this.strapDownKalmanFilter.getGyroBiasStateColVecNED()));
            // A timestamp not later than the previous one (the first call, or a repeated or
            // out-of-order sample) uses a fixed step of 1/150 s.
            final double timeSinceLastCaluclation = timestamp > this.lastGlobalizationSampleTime ? timestamp - lastGlobalizationSampleTime : 1.0 / 150.0;
            this.lastGlobalizationSampleTime = timestamp;

            /* *** Here alignment is calculated *** */
            attitudeNED = this.strapDownKalmanFilter.calculateNewAlignment(attitudeNED, timeSinceLastCaluclation, AlignmentNED.getNEDfromNWUColVec(gyroBiasColVec));

            final Matrix newAttitudeNWU = AlignmentNED.getNWURotationMatrixFromNEDRotationMatrix(attitudeNED);

            // Passing a one-element list gives a result for exactly this sample and attitude, and
            // the first entry is taken.
            processedSamples.add(this.calib.calib_int(smallRawList, newAttitudeNWU.getArray()).get(0));

            smallRawList.clear();
        }
    }

    /**
     * Reads roll, pitch and yaw from rows 0-2 of state[0] and converts them to degrees.
     */
    private void outputYaw(String method, Matrix[] state)
    {
        Matrix rpy = state[0];
        double roll = Math.toDegrees(rpy.get(0, 0));
        double pitch = Math.toDegrees(rpy.get(1, 0));
        double yaw = Math.toDegrees(rpy.get(2, 0));
    }

    /**
     * Prints one tab-separated line per position (timestamp, x, y, z) using the comma decimal
     * format.
     */
    private void logPositionToConsole(ArrayList<RawPosition> path)
    {
        for (RawPosition position : path) {
            System.out.println(commaDecimalFormat.format(position.timestamp) + "\t" +
                commaDecimalFormat.format(position.x) + "\t" + commaDecimalFormat.format(position.y) + "\t" +
                commaDecimalFormat.format(position.z));
        }
    }


    /**
     * Initialize the StrapdownKalmanFilter
     */
    private void initializeKalmanStrapdown()
    {
        // Initial roll, pitch and yaw in radians, indexed 0-2, in NED.
        double[] rollPitchYaw;
        // Static Calibration zero velocity IMU initialization
        String header = "";
        if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT) {
            final Matrix currentEnvironmentAlignment = new Matrix(this.calib.getNWURotationMatrixOfCalibration());
            final Matrix rollPitchYawMatrix = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(currentEnvironmentAlignment);
            rollPitchYaw = rollPitchYawMatrix.getColumnPackedCopy();
            header += "*** use Memsense for INITIAL ALIGNMENT ***\n";
        } else {
            rollPitchYaw = this.calib.calculateStaticCalibrationRollPitchYawNED();
            header += "*** use INITIAL COARSE ALGINMENT ***\n";
        }
        // The manual correction is in degrees: 5 adds about 0.0873 rad to the yaw.
        rollPitchYaw[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);

        log.info("\n" + header +
            "\tinitial roll [deg]: " + Math.toDegrees(rollPitchYaw[0]) + "\n" +
            "\tinitial pitch [deg]: " + Math.toDegrees(rollPitchYaw[1]) + "\n" +
            "\tinitial yaw [deg]: " + Math.toDegrees(rollPitchYaw[2]) + "\n"
        );

        final double[] initialEnvironmentPosition = {0, 0, 0};
        final double[] initialEnvironmentVelocity = {0, 0, 0};

        // The gyro bias comes from the mean of the raw calibration rates, already in NED.
        final double[] sensorGyroBias =
            this.calib.getRawGyroscopeCalibrationMeanNED_rad_s();

        log.info("\nSet Gyro Bias [rad/s]\n\t" +
            sensorGyroBias[0] + " | " +
            sensorGyroBias[1] + " | " +
            sensorGyroBias[2]
        );

        // The accelerometer bias is computed in NWU under the initial roll-pitch-yaw rotation; the
        // 1x3 array is transposed into the 3x1 column the rotation builder expects, and the result
        // is converted to NED.
        final double[] sensorAccelerationBias =
            AlignmentNED.getNEDfromNWU(
                this.calib.getRawAccelerometerCalibrationBiasNWU_m_s2(
                    AlignmentNED.getRotationMatrixFromRollPitchYawColVec(new Matrix(new double[][]{rollPitchYaw}).transpose())
                )
            );

        log.info("\nSet Acc Bias [m/s^2]\n\t" +
            sensorAccelerationBias[0] + " | " +
            sensorAccelerationBias[1] + " | " +
            sensorAccelerationBias[2]
        );
        boolean REINITIALIZE_STRAPDOWN = false;
        boolean USE_KEHOE_SAGE_VELOCITY_CHECK = false;
        this.strapDownKalmanFilter = new IMUStrapdownKalman(
            "StrapdownKalmanFilter",
            USE_KEHOE_SAGE_VELOCITY_CHECK,
            REINITIALIZE_STRAPDOWN,
            rollPitchYaw,
            initialEnvironmentPosition,
            initialEnvironmentVelocity,
            sensorGyroBias,
            sensorAccelerationBias,
            KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0 ? KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1.0,
            sensorPrefs
        );
        // Registering the filter as an observer lets calibration changes reach it after creation.
        calib.registerObserver(strapDownKalmanFilter);
    }

    /**
     * Compares the strapdown yaw with the step yaw and keeps a running mean. Once
     * INITIAL_ANGLE_TEST_DISTANCE is reached, it adapts the magnetic yaw update threshold and
     * measurement noise of the filter, and clears the merge and sensor-alignment flags when the
     * differences grow.
     */
    private void analyseAndChangeParameters(
        double currentStepYaw, double currentYawCordZ, double currentSaveSpeed3D)
    {
        yawMemsense = samples.get(0)[-1];
        double angle = Math.abs(Math.toDegrees(currentYawCordZ));
        angleDiffKalman = Math.abs(Math.toDegrees(yawMemsense + currentStepYaw));
        // Folds the difference into 0 to 180 degrees: 350 becomes 10.
        if (angleDiffKalman > 180) {
            angleDiffKalman = 360 - angleDiffKalman;
        }
        // With the default threshold of 3, any difference above 60 degrees drops the sensor
        // alignment at once.
        if (angleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD * 20) {
            MERGE_POSITIONS_WITH_IMU = false;
            USE_SENSOR_PROVIDED_ALIGNMENT = false;
        }
        nAngleDiffKalman++;
        sumAngleDiffKalman = sumAngleDiffKalman + angleDiffKalman;
        avAngleDiffKalman = sumAngleDiffKalman / nAngleDiffKalman;
        double angleMaxMag = Math.abs(Math.toDegrees(saveAvMagAngle));
        // The first accepted step fixes the reference values for later relative comparisons.
        if (nAllStep == 1) {
            yawMagStart = angleMaxMag;
            startAngleDiffKalman = avAngleDiffKalman;
            avAngleDiffKalman_old = avAngleDiffKalman;
        }
        if (dstot >= INITIAL_ANGLE_TEST_DISTANCE) {
            // timeCounter adds one speed value per call. Once it passes
            // TIME_INTERVAL_FOR_ANGLE_TESTS, the change of the mean since the last test becomes
            // the slope, and the counter restarts.
            timeCounter += currentSaveSpeed3D;
            maxMagAngle = Math.max(maxMagAngle, angle);
            if (timeCounter > TIME_INTERVAL_FOR_ANGLE_TESTS) {
                // ANGLE DIFFERENCE SLOPE COMPUTATION
                deltaAngleDiffKalman = avAngleDiffKalman - avAngleDiffKalman_old;
                avAngleDiffKalman_old = avAngleDiffKalman;
                timeCounter = 0;

                // An upper threshold of 0 turns off threshold adaptation. Otherwise a steep slope
                // drops the threshold to the lower bound; with DYNAMIC_MAGNETIC_YAW_THRESHOLD, the
                // current angle becomes the threshold while it is below the upper bound.
                if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0) {
                    if (deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE) {
                        newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
                        strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
                    } else if (DYNAMIC_MAGNETIC_YAW_THRESHOLD && angle < UPPER_YAW_UPDATE_THRESHOLD_DEG) {
                        newYawUpdate = angle;
                        strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
                    }
                }
                maxMagAngle = 0.0;
            }
            // Above 30 degrees the noise rises to at least INITIAL + angle/3 (45 degrees with 10
            // gives 25). Otherwise it falls toward max(angle, INITIAL): noise 25, angle 12 and
            // INITIAL 10 give 12. Starting from INITIAL, it does not drop below INITIAL.
            if (angle > 30) {
                magneticNoiseControl = Math.max(magneticNoiseControl, INITIAL_MAGNETIC_NOISE_CONTROL + angle / 3);
            } else {
                magneticNoiseControl = Math.min(magneticNoiseControl, Math.max(angle, INITIAL_MAGNETIC_NOISE_CONTROL));
            }
            strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);
            relAngleDiffKalman = avAngleDiffKalman - startAngleDiffKalman;

            // The ratio is stored only when it is non-zero.
            if (avAngleDiffKalman / relAngleDiffKalman != 0) {
                verhAngleDiffKalman = Math.abs(avAngleDiffKalman / relAngleDiffKalman);
            }
            // stop using the sensor alignment if the angle differences indicate a wrong initial orientation
            if ((MERGE_POSITIONS_WITH_IMU || USE_SENSOR_PROVIDED_ALIGNMENT) && (relAngleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD && deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 5 || yawMagStart > 150 || verhAngleDiffKalman > 30 && angleMaxMag > 10 && dstot < (INITIAL_ANGLE_TEST_DISTANCE * 2) || angleMaxMag > 90 && deltaAngleDiffKalman > 0.15 || deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 2)) {
                MERGE_POSITIONS_WITH_IMU = false;
                USE_SENSOR_PROVIDED_ALIGNMENT = false;
            }

        }
    }

    /**
     * Look ahead in advance for LOOK_AHEAD values and analyze it.
     */
    private void lookAheadAndAnalyzeFollowingDataValues()
    {
        // Row values in nDIM order, reused for every look-ahead index.
        double[] val = new double[]{0, 0, 0, 0, 0, 0};
        int i, j;
        double dtInta;
        // Stays at LOOK_AHEAD once started; processZUPTstate resets it to 0.
        if (nLookAhead != 0) {
            nLookAhead = LOOK_AHEAD - 1;
        }
        // For each index i: average acceleration over ANZ_NULLWERTE samples from i, angular-rate
        // norm at i, and speed extrapolated from i to i + 1. All LOOK_AHEAD rows are pushed, so
        // each call rewrites the whole stack, with i = 0 ending in row 0.
        for (i = 0; i < LOOK_AHEAD; i++) {

            double[] averageAccelerations = {0, 0, 0};
            for (j = i; j < ANZ_NULLWERTE + i; j++) {
                // average the accelerations over ANZ_NULLWERTE samples
                for (int per = 0; per < 3; per++) {
                    // Each component is divided by ANZ_NULLWERTE as it is added: five samples of
                    // 10 add up to 10.
                    averageAccelerations[per] += samples.get(j)[per + 1] / ANZ_NULLWERTE;
                }
            }
            squareAverageAcc = averageAccelerations[0] * averageAccelerations[0] +
                    averageAccelerations[1] * averageAccelerations[1] +
                    averageAccelerations[2] * averageAccelerations[2];
            val[0] = Math.sqrt(squareAverageAcc);
            squareAAcc = samples.get(i)[4] * samples.get(i)[4] +
                    samples.get(i)[5] * samples.get(i)[5] +
                    samples.get(i)[6] * samples.get(i)[6];
            val[1] = Math.sqrt(squareAAcc);
            dtInta = samples.get(i + 1)[0] - samples.get(i)[0];
            for (int per = 1; per <= 3; per++) {
                double ai = (samples.get(i + 1)[per] + samples.get(i)[per]) / 2.0;
                int speedIndex = per - 1;
                // At i = 0 the extrapolation continues from the velocity the main loop integrated
                // on the previous pass; later indices continue from the previous index. Example:
                // speed 0.2, mean acceleration 1.0 and interval 0.01 give 0.21.
                if (i == 0) {
                    speed[speedIndex] += ai * dtInta;
                } else {
                    speed[speedIndex] = speed_old[speedIndex] + ai * dtInta;
                }
                speed_old[speedIndex] = speed[speedIndex];

                val[2 + per] = speed[speedIndex];
            }
            squareSpeed = speed[0] * speed[0] +
                    speed[1] * speed[1] +
                    speed[2] * speed[2];
            val[2] = Math.sqrt(squareSpeed);
            // Add a new sample entry in each sample to the stack of each sample
            fillLookAheadStack(lookAheadArr, LOOK_AHEAD, nDIM, val);
            // After the shift, the i = 0 entry of this call sits in the last row; it is used as
            // the value for the current sample.
            if (i == 0) {
                saveAverageAcc = lookAheadArr[LOOK_AHEAD - 1][0];
                saveAAcc = lookAheadArr[LOOK_AHEAD - 1][1];
                saveSpeed3D = lookAheadArr[LOOK_AHEAD - 1][2];
                // Peak speed since the last rest. It drives factorVelocity and closureCriterion,
                // and processZUPTstate resets it to 0.
                maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
                for (j = 0; j < 3; j++) {
                    speedEnd[j] = lookAheadArr[LOOK_AHEAD - 1][j + 3];
                }
            }
        }
        nLookAhead++;

        // all the results minimums
        for (i = 0; i < LOOK_AHEAD; i++) {
            minAverageAcc = Math.min(minAverageAcc, lookAheadArr[i][0]);
            minAAcc = Math.min(minAAcc, lookAheadArr[i][1]);
            minSpeed3D = Math.min(minSpeed3D, lookAheadArr[i][2]);
        }
    }

    /**
     * Closes a step: zero-velocity and magnetometer updates on the filter, then the step
     * displacement from the filter's position change. It applies the kick, length and stair checks
     * and barometer height, splits the step into timed pieces, fuses and compares with GPS,
     * adjusts the heading rotations, and appends positions. The per-step accumulators are reset at
     * the end in every case.
     */
    private void processZUPTstate(ArrayList<RawPosition> position)
    {
        double[] attitude;
        RawPosition globalPosition;
        // position update with ZUPT
        if (this.strapDownKalmanFilter != null) {
            logRawSampleData("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");
            // Zero-velocity update at the raw timestamp of window index 0.
            this.strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawSamples.get(0)[0]);
            // Raw magnetometer columns 7-9, converted from NWU to NED for the magnetometer update.
            attitude = AlignmentNED.getNEDfromNWU(new double[]{rawSamples.get(0)[7], rawSamples.get(0)[8], rawSamples.get(0)[9]});
            final Matrix rollPitchYaw = this.strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
            Matrix[] state = this.strapDownKalmanFilter.magnetometerStateUpdate(rawSamples.get(0)[0], attitude[0], attitude[1], attitude[2]);
            double timeStampState = this.strapDownKalmanFilter.getLastTimeStamp();
            double stateEasting = this.strapDownKalmanFilter.getEastPosCoordinate();
            double stateNorthing = this.strapDownKalmanFilter.getNorthPosCoordinate();
            double stateDown = -this.strapDownKalmanFilter.getDownPosCoordinate();
            globalPosition = new RawPosition(timeStampState, stateEasting, stateNorthing, stateDown, startDirectionGPS);
            double[][] acceleration = new double[][]{{rawSamples.get(0)[1]}, {rawSamples.get(0)[2]}, {rawSamples.get(0)[3]}};

            final Matrix processingAcceleration = new Matrix(acceleration);

            // Rotates the current acceleration by the updated roll-pitch-yaw in rows 0-2 of
            // state[0].
            final Matrix globalMyAcceleration = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(state[0].getMatrix(0, 2, 0, 0)).times(
                AlignmentNED.getNEDfromNWUColVec(processingAcceleration)
            );
        }

        // Zeroing the carried velocity restarts both the main-loop integration and the look-ahead
        // extrapolation from rest.
        for (int per = 1; per < 4; per++) {
            lastVelocityResult_inta[per] = 0.0;
            speed_old[per - 1] = 0.0;
        }
        maxSpeed3D = 0;
        nLookAhead = 0;
        nstepold = nstep;
        nstep++;
        // On a negative deltaWeg, the previous end velocity is reused. Above twice V_PRECISION, it
        // is added over dt as horizontal displacement and kept for the next reversal.
        if (deltaWeg < 0) {
            moveCounter++;
            if (moveCounter >= 1) {
                speedEnd[0] = speedEnd_old[0];
                speedEnd[1] = speedEnd_old[1];
                speedEnd[2] = speedEnd_old[2];
                saveSpeed3D = saveSpeed3D_old;
            }
            double saveSpeed3D_thresh = 2.0 * V_PRECISION;
            // compute only the first 2 indexes
            if (saveSpeed3D > saveSpeed3D_thresh) {
                dxyz_w[0] += speedEnd[0] * dt;
                dxyz_w[1] += speedEnd[1] * dt;
                // used for reverse step refinement
                speedEnd_old[0] = speedEnd[0];
                speedEnd_old[1] = speedEnd[1];
                speedEnd_old[2] = speedEnd[2];
                saveSpeed3D_old = saveSpeed3D;
            }
        }
        dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
        // Only steps longer than T_STEP_MIN with at least MIN_WEG horizontal displacement produce
        // positions. Shorter ones only reset state at the end.
        if (dt > T_STEP_MIN && dsIMU >= MIN_WEG) {
            // Running mean of per-step peak horizontal acceleration: a mean of 10 over 4 steps
            // plus a new peak of 20 gives (40 + 20) / 5 = 12.
            double sumAccHoriz = avAccHoriz * nAllStep;
            sumAccHoriz += this.maxAccHorizontal;
            nAllStep++;
            /* Actual - old xyz for curvature and IMU_GPS in curve */
            xtot_old = xtot;
            ytot_old = ytot;
            radi_old = radIMU_GPS;
            radD_old = radDev;
            avAccHoriz = sumAccHoriz / nAllStep;
            // nMagAngle counts loop passes since the last rest, so this is the mean magnetometer
            // heading of the step.
            saveAvMagAngle = avMagAngle / nMagAngle;
            if (moveCounter == 0) {
                // speed drift compensation
                if (DRIFT_COMP) {
                    // Affects the result only when MERGE_POSITIONS_WITH_IMU is set, because
                    // otherwise dxyz_w is replaced by the filter step below.
                    if (this.saveSpeed3D < 1.0) {
                        dxyz_w[0] -= speedEnd[0] * dt / 2.0;
                        dxyz_w[1] -= speedEnd[1] * dt / 2.0;
                    }
                }

                xEastKalman_old = this.xEastKalman;
                yNorthKalman_old = this.yNorthKalman;
                zUpKalman_old = this.zUpKalman;

                // Filter position change since the previous accepted step, in east, north and up.
                xEastKalman = this.strapDownKalmanFilter.getEastPosCoordinate();
                yNorthKalman = this.strapDownKalmanFilter.getNorthPosCoordinate();
                zUpKalman = -this.strapDownKalmanFilter.getDownPosCoordinate();
                double xKalmanStep = this.xEastKalman - this.xEastKalman_old;
                double yKalmanStep = this.yNorthKalman - this.yNorthKalman_old;
                double zKalmanStep = this.zUpKalman - this.zUpKalman_old;
                // Maps the filter step into NWU (x = north, y = -east, z = up). Merging averages
                // it with the integrated step: integrated x 0.7 and north 0.8 give 0.75.
                if (MERGE_POSITIONS_WITH_IMU) {
                    dxyz_w[0] = (dxyz_w[0] + yKalmanStep) / 2.0;
                    dxyz_w[1] = (dxyz_w[1] - xKalmanStep) / 2.0;
                    dxyz_w[2] = (dxyz_w[2] + zKalmanStep) / 2.0;
                } else {
                    dxyz_w[0] = yKalmanStep;
                    dxyz_w[1] = -xKalmanStep;
                    dxyz_w[2] = zKalmanStep;
                }
                dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
                // Kick check: the peak exceeds the step mean by KICK_THRESHOLD, its jump to the
                // next sample is over a third of the peak, and the step is over 3 m or 3 s. The
                // step then becomes 0.01 by 0.01 and all end velocities are cleared. Example: mean
                // 12 and peak 70 against a threshold of 50 gives 58 > 50.
                if (KICK_CHECK && (maxAccHorizontal - avAccHoriz) > KICK_THRESHOLD && maxAccHorizontalDiff > maxAccHorizontal / 3 && (dsIMU > 3 || dt > 3)) {
                    dxyz_w[0] = 0.01;
                    dxyz_w[1] = 0.01;
                    dxyz_w[2] = 0;
                    speedEnd[0] = 0;
                    speedEnd[1] = 0;
                    speedEnd[2] = 0;
                    saveSpeed3D = 0;
                    speedEnd_old[0] = 0;
                    speedEnd_old[1] = 0;
                    speedEnd_old[2] = 0;
                    saveSpeed3D_old = 0;
                    dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
                }
                // velocity compensation
                if (VELOCITY_COMP && this.saveSpeed3D > (1.0 * V_PRECISION)) {
                    dxyz_w[0] += (speedEnd[0] - speedEnd_old[0]) * dt;
                    dxyz_w[1] += (speedEnd[1] - speedEnd_old[1]) * dt;
                }
                speedEnd_old[0] = speedEnd[0];
                speedEnd_old[1] = speedEnd[1];
                speedEnd_old[2] = speedEnd[2];
                saveSpeed3D_old = saveSpeed3D;
                // reject steps that are too long
                if (dsIMU > MAX_WEG) {
                    dxyz_w[0] = dxyz_old[0];
                    dxyz_w[1] = dxyz_old[1];
                    dxyz_w[2] = dxyz_old[2];
                }
            } else {
                // The moveCounter path sets a vertical of 5.0; with IF_TREPPE the stair scaling
                // below turns that into 2 * STUFEN_HOEHE, 0.3 m by default.
                dxyz_w[2] = 5.0;
            }
            dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
            dstot += dsIMU;
            double h_step = Math.abs(dxyz_w[2]);
            // When merging, the vertical is reduced by end vertical velocity times dt, divided by
            // 3 for small heights and by 5 otherwise.
            if (MERGE_POSITIONS_WITH_IMU) {
                // Adjust speed refinement
                double divisor = 5.0;
                if (h_step < T_PRECISION) {
                    divisor = 3.0;
                }
                dxyz_w[2] -= speedEnd[2] * dt / divisor;
                h_step = Math.abs(dxyz_w[2]);
            }
            // Below T_PRECISION the step is flat: 0.08 becomes 0. Otherwise, with IF_TREPPE it
            // becomes plus or minus 2 * STUFEN_HOEHE, so 0.25 becomes 0.3.
            if (h_step < T_PRECISION) {
                dxyz_w[2] = 0.0;  // zUPT in z
                slopeCounter++; // Zaehler fuer Neigungen; wird nur fuer BARO gebraucht
            } else {
                // scale the vertical step to a stair step
                if (IF_TREPPE) {
                    dxyz_w[2] = 2. * STUFEN_HOEHE * (dxyz_w[2] / h_step);
                }
                slopeCounter = 0;
            }
            moveCounter = 0;
            if (validBaro != 0.0) {
                // Pressure below the start value gives positive height: 10 below the start gives
                // 0.8. The result is smoothed over the last BSTEPSTACK step heights.
                height = -(averageValue(lastBaros, BSTACK) - startBaro) * .08;
                fillStack(lastHeight, BSTEPSTACK, height);
                height = averageValue(lastHeight, BSTEPSTACK);
            }
            // Splits the step into floor(dt / MIN_INT) pieces, at least 1. With MIN_INT 5, dt 1.2
            // gives 1 piece and dt 12 gives 2 pieces of 6 s each. Timestamps run from the step
            // start (sample 1 time minus dt) in equal increments.
            int nIntSamples = (int) Math.max(1, dt / MIN_INT);
            double fractionOfDt = dt / nIntSamples;
            /* this time fixes the timestamps in case of intermediate samples */
            double lastSecond = samples.get(1)[0] - dt;
            double[] currentStepSampleSize = {
                dxyz_w[0] / nIntSamples,
                dxyz_w[1] / nIntSamples,
                dxyz_w[2] / nIntSamples
            };
            for (int i = 0; i < nIntSamples; i++) {
                if (GPS_RESTART && GPS_DATA) {
                    // The local rotation turns each piece before it is added, so a later global
                    // rotation r composes with it.
                    double xLoc = this.r11_loc * currentStepSampleSize[0] + this.r12_loc * currentStepSampleSize[1];
                    double yLoc = this.r21_loc * currentStepSampleSize[0] + this.r22_loc * currentStepSampleSize[1];
                    dxtot += xLoc;
                    dytot += yLoc;
                    dxIMU += xLoc;
                    dyIMU += yLoc;
                } else {
                    dxtot += currentStepSampleSize[0];
                    dytot += currentStepSampleSize[1];
                    dxIMU += currentStepSampleSize[0];
                    dyIMU += currentStepSampleSize[1];
                }
                // The position is re-rotated in full from the sums, so a change of r after the GPS
                // heading estimate also moves earlier steps' contribution.
                xtot = r11 * dxtot + r12 * dytot;
                ytot = r21 * dxtot + r22 * dytot;
                xy_IMU_only[0] = r11 * dxIMU + r12 * dyIMU;
                xy_IMU_only[1] = r21 * dxIMU + r22 * dyIMU;
                lastSecond += fractionOfDt;
                dztot += currentStepSampleSize[2];
                // Height source: BARO_ONLY uses the barometer height; without fusion or a valid
                // reading it uses the integrated vertical. With fusion, after BSTEPMATCHING flat
                // steps the integrated height is reset to the barometer height.
                if (BARO_ONLY && validBaro != 0.0) {
                    ztot = height;
                }
                if ((!BARO_DATA_FUSION || validBaro == 0.0) && !BARO_ONLY) {
                    ztot = dztot;
                }
                if (BARO_DATA_FUSION && validBaro != 0.0 && !BARO_ONLY) {
                    if (slopeCounter == BSTEPMATCHING) {
                        ztot = height;
                        dztot = ztot;
                        slopeCounter = 0;
                    } else {
                        ztot = dztot;
                    }
                }
                ztot += INITIAL_HEIGHT;
                // All pieces except the last are emitted here. The last is emitted after the GPS
                // checks below, so any GPS snap applies to it.
                if (!GPS_ONLY && (i != nIntSamples - 1)) {
                    position.add(new RawPosition(lastSecond, -ytot, xtot, ztot, startDirectionGPS));
                }
            }
            // Keeps the GPS position before fusion for the step log.
            xy_GPS_only[0] = xy_GPS[0];
            xy_GPS_only[1] = xy_GPS[1];
            // KALMANFILTER ANFANG
            if (USE_FUSION_KALMAN_FILTER && this.dstot >= INIT_ANGLE_DIST * 2) {
                boolean GPS_DATA = USE_GPS_IN_KALMAN;
                boolean IMU_DATA = USE_IMU_IN_KALMAN;
                double angleMeasurement = Math.atan2(xtot - xtot_old, ytot_old - ytot);
                // velocities
                double vx = (xtot - xtot_old) / dt;
                double vy = (ytot - ytot_old) / dt;
                double v = Math.hypot(vx, vy);
                double[] fused = filter(dt, GPS_DATA, xy_GPS[0], xy_GPS[1], IMU_DATA, -vy, vx, v, angleMeasurement);
                xy_GPS[0] = fused[0];
                xy_GPS[1] = fused[1];
            }
            // KALMANFILTER ENDE
            if (GPS_DATA && nGPS != 0 && this.dstot > INIT_ANGLE_DIST * 2) {
                angleIMU = Math.atan2(xtot - xtot_old, ytot_old - ytot);
                stepLengthIMU = Math.hypot(xtot - xtot_old, ytot_old - ytot);
                angleGPS = Math.atan2(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old);
                stepLengthGPS = Math.hypot(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old);
                angleDiff = Math.abs(angleIMU - angleGPS);
                if (angleDiff > Math.PI) {
                    angleDiff = 2 * Math.PI - angleDiff;
                }
                stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);
                // Offset of the GPS position from the output-frame IMU position (-ytot, xtot).
                dxIMU_GPS = xy_GPS[0] + ytot;
                dyIMU_GPS = xy_GPS[1] - xtot;
                radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
                // First and second differences of the GPS offset per metre of step, used as a
                // curvature measure.
                radDev = (radIMU_GPS - radi_old) / dsIMU;
                curvature = (radDev - radD_old) / dsIMU;
                xy[0] = xtot;
                xy[1] = ytot;
                xy[2] = xy_GPS[0];
                xy[3] = xy_GPS[1];
                corrCounter++;
                fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
                fillStack(lastAngles, GPS_ANGLES, angleDiff);
                // Averages only the newest three heading differences, while the deviation uses all
                // GPS_ANGLES entries.
                avLastAngles = averageValue(lastAngles, 3);
                standDev = standardDeviation(lastAngles, GPS_ANGLES);
                fillStack(lastCurvatures, GPS_ANGLES, curvature);
                avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
                fact = GPS_QUAL_FUNCT;
                // Quality factors go linearly from GPS_QUAL_FUNCT at 0 to 1 at the threshold: 1.3
                // at deviation 0.075 with threshold 0.15 gives 1.3 - 0.3 * 0.5 = 1.15.
                if (standDev <= GPS_STAND_DEV) {
                    fact1 = fact + (1.0 - fact) * standDev / GPS_STAND_DEV;
                } else {
                    fact1 = 1.0;
                }
                if (Math.abs(avCurvature) <= GPS_CURV) {
                    fact2 = fact + (1.0 - fact) * Math.abs(avCurvature) / GPS_CURV;
                } else {
                    fact2 = 1.0;
                }
                xGPS_old = xy_GPS[0];
                yGPS_old = xy_GPS[1];
                if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF) {
                    parCounter++;
                } else {
                    parCounter = 0;
                }
                factorGPS = (double) parCounter;
                // The catch radius grows by GPS_CATCH_RADIUS per agreeing step, capped at
                // MAX_CATCH_RADIUS: 3 steps give 3 m, and 9 steps give 7 m.
                catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);
                // Snap: the position is set to GPS through the inverse of the output mapping (xtot
                // = gpsY, ytot = -gpsX), and the sums are recomputed with the transpose of r so
                // the next re-rotation lands on the snapped position.
                if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS) {
                    parCounter = 0;
                    xtot = xy_GPS[1];
                    ytot = -xy_GPS[0];
                    dxtot = xtot * r11 + ytot * r21;
                    dytot = xtot * r12 + ytot * r22;
                } else if (GPS_RESTART && Math.abs(avCurvature) <= GPS_CURV) {
                    // Window re-estimation: after GPS_ANGLES comparisons, within the
                    // quality-scaled radius, with low deviation and an average heading difference
                    // between the min and max, snap and derive a new heading from the oldest and
                    // newest stored positions.
                    if (corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS * fact1 * fact2 && standDev < GPS_STAND_DEV && (avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE)) {
                        parCounter = 0;
                        corrCounter = 0;
                        xtot = xy_GPS[1];
                        ytot = -xy_GPS[0];
                        dxtot = xtot * r11 + ytot * r21;
                        dytot = xtot * r12 + ytot * r22;
                        // IMU Fensterkoordinaten
                        xtot_Start = lastCoordinates[GPS_ANGLES - 1][0];
                        ytot_Start = lastCoordinates[GPS_ANGLES - 1][1];
                        xGPS_Start = lastCoordinates[GPS_ANGLES - 1][2];
                        yGPS_Start = lastCoordinates[GPS_ANGLES - 1][3];
                        xtot_End = lastCoordinates[0][0];
                        ytot_End = lastCoordinates[0][1];
                        xPosGPS = (xy_GPS[0] - xGPS_Start) / Math.hypot(xy_GPS[0] - xGPS_Start, xy_GPS[1] - yGPS_Start);
                        yPosGPS = (xy_GPS[1] - yGPS_Start) / Math.hypot(xy_GPS[0] - xGPS_Start, xy_GPS[1] - yGPS_Start);
                        xPosIMU = (ytot_Start - ytot_End) / (Math.hypot(xtot_End - xtot_Start, ytot_Start - ytot_End));
                        yPosIMU = (xtot_End - xtot_Start) / (Math.hypot(xtot_End - xtot_Start, ytot_Start - ytot_End));

                        // Solves xG = r11 xI + r12 yI and yG = -r12 xI + r11 yI for r12. IMU (1,
                        // 0) and GPS (0, 1) give r12 = -1 and r11 = 0, which maps (1, 0) onto (0,
                        // 1).
                        r12_test = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                        if (Math.abs(r12_test - r12) - angleDiff < GPS_MAX_HEAD_DIF) {
                            currentGPSDirection = false;
                        }
                    }
                }
            }
            // position update due to GPS correction
            if (!GPS_ONLY) {
                position.add(new RawPosition(lastSecond, -ytot, xtot, ztot, startDirectionGPS));
            } else {
                position.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
            }
            // GPS STEP_TO_GLOBAL
            if (GPS_DATA) {
                if (INIT_GPS_ANGLE) {
                    // Runs on the first step at or past INIT_ANGLE_DIST. It solves r from the
                    // total GPS displacement since the first fix against the total IMU
                    // displacement in output axes (-dytot, dxtot), using the same formula as
                    // r12_test.
                    if (!startDirectionGPS && dstot >= INIT_ANGLE_DIST) {
                        startDirectionGPS = true;
                        if (nGPS != 0) {
                            xPosGPS = xy_GPS[0] / Math.hypot(xy_GPS[0], xy_GPS[1]);
                            yPosGPS = xy_GPS[1] / Math.hypot(xy_GPS[0], xy_GPS[1]);

                            xPosIMU = -dytot / Math.hypot(dxtot, dytot);
                            yPosIMU = dxtot / Math.hypot(dxtot, dytot);

                            r12 = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                            r21 = -r12;
                            r22 = r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
                        }
                    }
                }
                if (GPS_RESTART) {
                    if (!currentGPSDirection) {
                        currentGPSDirection = true;
                        if (nGPS != 0) {
                            // A new heading is taken only if its angle is large enough: r12_test
                            // 0.5 gives 30 degrees, which passes GPS_MIN_HEADING 18 minus an
                            // offset of 2 m. A high average heading difference also lets it
                            // through.
                            if (Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS || avLastAngles > GPS_MAX_AV_ANGLE) {

                                r12_loc = r12_test;
                                r21_loc = -r12_test;
                                r22_loc = r11_loc = (xPosGPS - yPosIMU * r12_test) / xPosIMU;
                            }
                        }
                    }
                }
            }
            // Schrittoutput
            if (LOG_STEP) {
                this.printSteps(
                    samples.get(1)[0],
                    nAllStep,
                    dt,
                    dstot,
                    xtot,
                    ytot,
                    ztot,
                    height,
                    radIMU_GPS,
                    xy_GPS[0],
                    xy_GPS[1],
                    angleIMU,
                    angleGPS,
                    angleDiff,
                    catchGPS,
                    stepLengthIMU, stepLengthGPS,
                    stepLengthDiff,
                    standDev,
                    r11, r11_loc,
                    avCurvature,
                    avLastAngles,
                    MAX_CATCH_RADIUS * fact1 * fact2,
                    xy_GPS_only[0],
                    xy_GPS_only[1],
                    saveAvMagAngle,
                    maxAccHorizontal,
                    maxAccHorizontalDiff,
                    avAccHoriz,
                    yawKalman,
                    yawMemsense
                );
            }
            if (LOG_SETTINGS) {
                // Azimuth of the step displacement, measured from the x axis toward y.
                double derivedAzimuthEN = Math.atan2(dxyz_w[1], dxyz_w[0]);
                this.printSettings(
                    samples.get(1)[0],
                    nAllStep,
                    dt,
                    dstot,
                    xtot,
                    ytot,
                    ztot,
                    height,
                    saveAvMagAngle,
                    maxAccHorizontal,
                    maxAccHorizontalDiff,
                    avAccHoriz,
                    yawKalman,
                    yawMemsense,
                    yawMag,
                    derivedAzimuthEN,
                    avAngleDiffKalman,
                    deltaAngleDiffKalman,
                    relAngleDiffKalman,
                    newYawUpdate,
                    magneticNoiseControl
                );

            }
        }
        // Runs for every accepted rest, including steps skipped by the length gate, so dxyz_old
        // may also hold a short step.
        for (int per = 0; per < 3; per++) {
            dxyz_old[per] = dxyz_w[per];
            dxyz_w[per] = 0.0;
        }
        dt = 0;
        deltaWeg = 0;
        nMagAngle = 0;
        avMagAngle = 0;
        // Peak trackers restart at the smallest positive double for the next step.
        maxAccHorizontal = Double.MIN_VALUE;
        maxAccHorizontalDiff = Double.MIN_VALUE;

    }

    /**
     * Adds the interval while dt is below T_STEP_MAX. Once dt reaches it, the accumulated
     * displacement is dropped and dt restarts at 0 without this interval. Example: with 2.0, dt
     * 2.005 resets.
     */
    private void processNonZUPTstate(double timeDiff)
    {
        if (dt < T_STEP_MAX) {
            dt += timeDiff;
        } else {
            // falsches Signal
            for (int per = 0; per < 3; per++) {
                dxyz_w[per] = 0.0;
            }
            dt = 0;
        }
    }

    private void doBarometerProcessing()
    {
        // Initialisierung fuer Kalibrierung
        // Barometer START //////////////////////////////////////////
        if (nstep == 0) {
            if (secondLastExternalBaroSample > 0.0) {
                startBaro = secondLastExternalBaroSample;
            }
            validBaro = startBaro;
            /* initialize last barometer values */
            for (int i = 0; i < BSTACK; i++) {
                lastBaros[i] = validBaro;
            }
            ztot = INITIAL_HEIGHT;
        }
        // Only readings above 80000 are accepted. The first one also becomes the start value when
        // none is set, and older entries at or below 80000 are replaced with it.
        if (lastExternalBaroSample > 80000.0) {
            if (validBaro == 0) {
                startBaro = lastExternalBaroSample;
            }
            validBaro = lastExternalBaroSample;
            fillStack(lastBaros, BSTACK, validBaro);
            /* replace invalid readings in the stack */
            for (int i = 0; i < BSTACK; i++) {
                if (lastBaros[i] < 80000.0) {
                    lastBaros[i] = validBaro;
                }
            }
        } else {
            // An invalid reading repeats the last valid value, so the stack still advances by one
            // per pass.
            fillStack(lastBaros, BSTACK, validBaro);
        }
        // After BSTACK - 1 steps the start pressure is re-based on the stack average.
        if (nstep == BSTACK - 1) {
            startBaro = averageValue(lastBaros, BSTACK);
        }
    }

    /**
     * Needs GPS enabled and two recent fixes. The first pass with both sets the origin, and later
     * fixes are turned into local deltas from that origin. The GPS position changes only when the
     * last fix moved in both axes, and each pass adds the fix-to-fix distance.
     */
    private void doGPSprocessing(double timeDiff)
    {
        // get GPS fix in last step
        if (!(USE_EXTERNAL_GPS || USE_INTERNAL_GPS) ||
            lastExternalGpsSample0 == null || secondLastExternalGpsSample1 == null) {
            return;
        }
        if (nGPS == 0) {
            // first GPS fix is the reference for all deltas
            s0X = lastExternalGpsSample0.LATITUDE;
            s0Y = lastExternalGpsSample0.LONGITUDE;
        }
        Coordinate distanceBetweenGPS_current = new Coordinate(lastExternalGpsSample0.LATITUDE, lastExternalGpsSample0.LONGITUDE);
        Coordinate distanceBetweenGPS_last = new Coordinate(secondLastExternalGpsSample1.LATITUDE, secondLastExternalGpsSample1.LONGITUDE);
        Vector2D vector2D_old = distanceBetweenGPS_current.getDelta2D(distanceBetweenGPS_last);
        Coordinate distanceBetweenGPS = new Coordinate(s0X, s0Y);
        Vector2D vector2D_new = distanceBetweenGPS.getDelta2D(distanceBetweenGPS_current);
        Vector2D vector2D_last = distanceBetweenGPS.getDelta2D(distanceBetweenGPS_last);
        nGPS++;
        distance += vector2D_old.norm();
        if (vector2D_old.x != 0 && vector2D_old.y != 0) {
            // set GPS result
            xy_GPS[0] = vector2D_new.x;
            xy_GPS[1] = vector2D_new.y;
        }
    }


    /**
     * Stores the latest bias values so the next printZUPT row includes them once.
     */
    public void gyroCalibrationChanged(double currentGyroBiasTimestamp, double currentGyroBiasXtmp, double currentGyroBiasYtmp, double currentGyroBiasZtmp)
    {
        this.gyroBiasChangeTime = currentGyroBiasTimestamp;
        currentGyroBiasX = currentGyroBiasXtmp;
        currentGyroBiasY = currentGyroBiasYtmp;
        currentGyroBiasZ = currentGyroBiasZtmp;
    }

    /**
     * Reconfigures the filter for this step's interval, adapts its measurement noise from the
     * current values, and feeds GPS x/y (enabled by GPS_X) and IMU velocities (enabled by
     * IMU_STEP). Returns rows 0 and 1 of the state.
     */
    private double[] filter(double interval, boolean GPS_X, double gpsX_m, double gpsY_m, boolean IMU_STEP, double imuX_m, double imuY_m, double imuXY_m, double angle)
    {
        kalmanGPSImuFusionFilter.setupFilter(interval, STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2);
        kalmanGPSImuFusionFilter.adjustR(gpsX_m, gpsY_m, imuXY_m, angle);
        kalmanGPSImuFusionFilter.filterNewMeasurement(gpsX_m, GPS_X, gpsY_m, GPS_X, imuX_m, IMU_STEP, imuY_m, IMU_STEP);
        return new double[]{kalmanGPSImuFusionFilter.getX().get(0, 0), kalmanGPSImuFusionFilter.getX().get(1, 0)};
    }


    /**
     * Shifts the entries toward the end, drops the last one, and puts the new value at index 0:
     * [a, b, c] plus d gives [d, a, b].
     */
    private static void fillStack(double stack[], int stackSize, double newValue)
    {
        // push elements back
        int i;
        for (i = stackSize - 1; i >= 1; i--) {
            stack[i] = stack[i - 1];
        }
        // insert new element at the front of the stack
        stack[0] = newValue;
    }

    /**
     * Same shift as fillStack, applied to each of the four columns, so the newest row is at index
     * 0.
     */
    private static void fillCoordStack(double[][] twodimStack, int stackSize, double[] newValue)
    {
        // push elements back
        int i;
        int per;
        for (per = 0; per < 4; per++) {
            for (i = stackSize - 1; i >= 1; i--) {
                twodimStack[i][per] = twodimStack[i - 1][per];
            }
            // insert new element at the front of the stack
            twodimStack[0][per] = newValue[per];
        }
    }

    /**
     * Shifts each column toward index 0, dropping row 0, and writes the new value into the last
     * row.
     */
    private static void fillLookAheadStack(double[][] lookAheadArr, int lookahead, int nDIM, double[] val)
    {
        for (int i = 0; i < nDIM; i++) {
            for (int j = 1; j < lookahead; j++) {
                lookAheadArr[j - 1][i] = lookAheadArr[j][i];
            }
            lookAheadArr[lookahead - 1][i] = val[i];
        }
    }

    /**
     * Sample standard deviation with divisor stackSize - 1: [1, 2, 3] has mean 2, squared sum 2,
     * and gives sqrt(2 / 2) = 1.
     */
    protected static double standardDeviation(double[] dataArray, int stackSize)
    {
        double standardDeviation = 0;
        double average = averageValue(dataArray, stackSize);
        int i;
        for (i = 0; i < stackSize; i++) {
            standardDeviation += Math.pow(dataArray[i] - average, 2);
        }
        return Math.sqrt(standardDeviation / (stackSize - 1));
    }

    /**
     * Mean of the first stackSize entries only, however long the array is.
     */
    protected static double averageValue(double[] dataArray, int stackSize)
    {
        // returs average value of dataArray
        double averageValue = 0;
        int i;
        for (i = 0; i < stackSize; i++) {
            averageValue += dataArray[i];
        }
        return averageValue / stackSize;
    }

    /**
     * Writes one tab-separated Step row. x is printed as -ytot, the rotations as acos of their r11
     * in degrees, and the strapdown yaw negated.
     */
    public void printSteps(
        double startTimeBaseline, int nAllStep, double dt, double dstot,
        double xtot, double ytot, double ztot, double height, double radIMU_GPS,
        double xyGPS0, double xyGPS1,
        double angleIMUStep, double angleGPSStep, double anglediff,
        double catchGPS,
        double stepLengthPCAIMU, double stepLengthGPS1, double SigWPCA0,
        double cosCriteriumStd, double r00, double r00_loc,
        double avCurvature, double aveHeadingDiff, double catchRadiusVorfaktor,
        double xy_noGPS_RawPos0, double xy_noGPS_RawPos1,
        double avMagAngle, double maxAccHorizontal, double maxAccHorizontalDiff, double avAccHoriz, double yawKalman, double yawMemsense)
    {
        print(
            "Step\t" +
                startTimeBaseline + "\t" + nAllStep + "\t" + dt + "\t" + dstot + "\t" + (-ytot) + "\t" + xtot + "\t" + ztot + "\t" + height + "\t" +
                radIMU_GPS + "\t" +
                xy_noGPS_RawPos0 + "\t" + xy_noGPS_RawPos1 + "\t" +
                xyGPS0 + "\t" + xyGPS1 + "\t" +
                Math.toDegrees(angleIMUStep) + "\t" + Math.toDegrees(angleGPSStep) + "\t" +
                anglediff + "\t" +
                catchGPS + "\t" +
                stepLengthPCAIMU + "\t" + stepLengthGPS1 + "\t" + SigWPCA0 + "\t" +
                cosCriteriumStd + "\t" +
                Math.toDegrees(Math.acos(r00)) + "\t" +
                Math.toDegrees(Math.acos(r00_loc)) + "\t" +
                avCurvature + "\t" + aveHeadingDiff + "\t" + catchRadiusVorfaktor + "\t" +
                Math.toDegrees(avMagAngle) + "\t" +
                maxAccHorizontal + "\t" +
                maxAccHorizontalDiff + "\t" +
                avAccHoriz + "\t" +
                -Math.toDegrees(yawKalman) + "\t" +
                Math.toDegrees(yawMemsense)
        );
    }


    /**
     * Writes one tab-separated Settings row with the step state, yaw values in degrees, and the
     * current flags and thresholds.
     */
    private void printSettings(double startTimeBaseline,
                               int nAllStep,
                               double dt,
                               double dstot,
                               double xtot,
                               double ytot,
                               double ztot,
                               double height,
                               double avMagAngle,
                               double maxAccHorizontal,
                               double maxAccHorizontalDiff,
                               double avAccHoriz,
                               double yawKalman,
                               double yawMemsense,
                               double yawMag,
                               double angleOfDirection,
                               double avAngleDiffKalman,
                               double deltaAngleDiffKalman,
                               double relAngleDiffKalman,
                               double newYawUpdate,
                               double magneticNoiseControl)
    {
        print(
            "Settings\t" +
                startTimeBaseline + "\t" +
                nAllStep + "\t" +
                dt + "\t" +
                dstot + "\t" +
                (-ytot) + "\t" +
                xtot + "\t" +
                ztot + "\t" +
                height + "\t" +
                Math.toDegrees(avMagAngle) + "\t" +
                maxAccHorizontal + "\t" +
                maxAccHorizontalDiff + "\t" +
                avAccHoriz + "\t" +
                -Math.toDegrees(yawKalman) + "\t" +
                Math.toDegrees(yawMemsense) + "\t" +
                Math.toDegrees(yawMag) + "\t" +
                Math.toDegrees(angleOfDirection) + "\t" +
                avAngleDiffKalman + "\t" +
                deltaAngleDiffKalman + "\t" +
                relAngleDiffKalman + "\t" +
                USE_GRAVITY_CLEANED_INPUT_VALUES + "\t" +
                USE_STRAPDOWN_KALMAN_FILTER + "\t" +
                this.MERGE_POSITIONS_WITH_IMU + "\t" +
                USE_SENSOR_PROVIDED_ALIGNMENT + "\t" +
                SENSOR_ALIGNMENT_THRESHOLD + "\t" +
                ANGLE_DIFFERENCE_SLOPE + "\t" +
                UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t" +
                LOWER_YAW_UPDATE_THRESHOLD_DEG + "\t" +
                TRY_GYRO_RECALIBRATIONS + "\t" +
                FORCE_RECALCULATED_GYRO_BIAS + "\t" +
                TIME_INTERVAL_FOR_ANGLE_TESTS + "\t" +
                newYawUpdate + "\t" + magneticNoiseControl
        );
    }


    /**
     * Writes one row per loop pass with the window sample, the criteria inputs and results, and
     * the yaw values. Bias values set by gyroCalibrationChanged are appended to the first row
     * only.
     */
    public void printZUPT(int currentstep, double[] current_Raw_Pos, double saveSpeed3D, double saveAverageAcc, double factorVelocity, double minSpeed3D, double minAverageAcc, double dt, double deltaWeg, double maxSpeed3D, double[] dxyz_w, double dxtot, double dytot, double dztot, double velocityPrecisionTotal, double averageAccelerationMinimum, boolean isStairReachable, double timelength, boolean criteria_Aver_acc, boolean criteria_AbsSpeed, boolean criteria_Speed, boolean criteriaSlope, boolean criteria_Speed3D, boolean criteria_Aver_acc2, boolean criteria_acc_z, boolean criteria_acc, double saveAAcc1, double[] speedEnd, double[] speedEnd_old, double yawMag, double yawMemsense, double yawKalman, double angleDiffKalman, double relAngleDiffKalman, double newYawUpdate)
    {
        String currentKalmanBias = "";
        if (currentGyroBiasX != null) {
            currentKalmanBias = "\t" +
                currentGyroBiasX + "\t" +
                currentGyroBiasY + "\t" + currentGyroBiasZ;
            currentGyroBiasX = null;
            currentGyroBiasY = null;
            currentGyroBiasZ = null;
        }
        print(currentstep + "\t" +
            current_Raw_Pos[0] + "\t" +
            current_Raw_Pos[1] + "\t" +
            current_Raw_Pos[2] + "\t" +
            current_Raw_Pos[3] + "\t" +
            current_Raw_Pos[4] + "\t" +
            current_Raw_Pos[5] + "\t" +
            current_Raw_Pos[6] + "\t" +
            current_Raw_Pos[7] + "\t" +
            current_Raw_Pos[8] + "\t" +
            current_Raw_Pos[9] + "\t" +
            saveSpeed3D + "\t" +
            saveAverageAcc + "\t" +
            saveAAcc1 + "\t" +
            factorVelocity + "\t" +
            minSpeed3D + "\t" +
            minAverageAcc + "\t" +
            dt + "\t" +
            deltaWeg + "\t" +
            maxSpeed3D + "\t" +
            dxyz_w[0] + "\t" +
            dxyz_w[1] + "\t" +
            dxyz_w[2] + "\t" +
            dxtot + "\t" +
            dytot + "\t" +
            dztot + "\t" +
            velocityPrecisionTotal + "\t" +
            averageAccelerationMinimum + "\t" +
            isStairReachable + "\t" +
            timelength + "\t" +
            criteria_Aver_acc + "\t" +
            criteria_AbsSpeed + "\t" +
            criteria_Speed + "\t" +
            criteriaSlope + "\t" +
            criteria_Speed3D + "\t" +
            criteria_Aver_acc2 + "\t" +
            criteria_acc_z + "\t" +
            criteria_acc + "\t" +
            speedEnd[0] + "\t" +
            speedEnd[1] + "\t" +
            speedEnd[2] + "\t" +
            speedEnd_old[0] + "\t" +
            speedEnd_old[1] + "\t" +
            speedEnd_old[2] + "\t" +
            Math.toDegrees(yawMag) + "\t" +
            -Math.toDegrees(yawKalman) + "\t" +
            Math.toDegrees(yawMemsense) + "\t" +
            angleDiffKalman + "\t" +
            relAngleDiffKalman + "\t" +
            newYawUpdate +
            currentKalmanBias);
    }

    /**
     * Prints the configuration in five labelled groups of tab-separated name and value pairs.
     */
    private void printParam(double v_precision, double am_precision, double t_step_min, double t_step_max,
                            double min_weg, double min_int, int anzNullWerte, int look_ahead,
                            double speedFactorA, double speedFactorB, double speedFactorC, boolean if_treppe,
                            double stuffenHoehe, double stufenBreite, double t_precision, boolean GPS_ONLY, boolean GPS_DATA, boolean INIT_GPS_ANGLE, boolean GPS_CATCH, boolean GPS_RESTART, double INIT_ANGLE_DIST, double GPS_CATCH_RADIUS, double MAX_CATCH_RADIUS, double GPS_CATCH_ANGLE, double GPS_STAND_DEV, double GPS_MIN_HEADING, double GPS_STEP_DIFF, double GPS_CURV, int GPS_ANGLES, double GPS_MAX_HEAD_DIF, double GPS_MIN_AV_ANGLE, double GPS_MAX_AV_ANGLE, double GPS_QUAL_FUNCT, boolean BARO_ONLY, boolean BARO_DATA_FUSION, int BSTACK, int BSTEPSTACK, double INITIAL_HEIGHT, boolean BIM_INTERACTION, boolean ANGLE_ESTIMATION, double START_DISTANCE, boolean USE_STRAPDOWN_KALMAN_FILTER, boolean USE_MEMSENSE_ALLIGNMENT, boolean MERGE_POSITIONS_WITH_IMU, boolean TRY_GYRO_RECALIBRATIONS, boolean FORCE_RECALCULATED_GYRO_BIAS, double SENSOR_ALIGNMENT_THRESHOLD, double INITIAL_MAGNETIC_NOISE_CONTROL, double START_MAGNETIC_YAW_UPDATE_THRESHOLD, double UPPER_YAW_UPDATE_THRESHOLD_DEG, double LOWER_YAW_UPDATE_THRESHOLD_DEG)
    {
        print("Initial General Parameters\n" +
            "BIM_INTERACTION\t" + BIM_INTERACTION +
            "\tANGLE_ESTIMATION\t" + ANGLE_ESTIMATION +
            "\tSTART_DISTANCE\t" + START_DISTANCE
        );
        print("Integration3Foot Parameters\n" +
            "V_PRECISION\t" + v_precision + "\t" +
            "AM_PRECISION\t" + am_precision + "\t" +
            "T_STEP_MIN\t" + t_step_min + "\t" +
            "T_STEP_MAX\t" + t_step_max + "\t" +
            "MIN_WEG\t" + min_weg + "\t" +
            "MIN_INT\t" + min_int + "\n" +
            "ANZ_NULLWERTE\t" + anzNullWerte + "\t" +
            "LOOK_AHEAD\t" + look_ahead + "\t" +
            "SPEED_FACTOR_A\t" + speedFactorA + "\t" +
            "SPEED_FACTOR_B\t" + speedFactorB + "\t" +
            "SPEED_FACTOR_C\t" + speedFactorC + "\t" +
            "IF_TREPPE\t" + if_treppe + "\n" +
            "STUFEN_HOEHE\t" + stuffenHoehe + "\t" +
            "STUFEN_BREITE\t" + stufenBreite + "\t" +
            "T_PRECISION\t" + t_precision
        );
        print("GPS Fusion Parameters\n" +
            "GPS_ONLY\t" + GPS_ONLY + "\t" +
            "GPS_DATA\t" + GPS_DATA + "\t" +
            "INIT_GPS_ANGLE\t" + INIT_GPS_ANGLE + "\t" +
            "GPS_CATCH\t" + GPS_CATCH + "\t" +
            "GPS_RESTART\t" + GPS_RESTART + "\t" +
            "INIT_ANGLE_DIST\t" + INIT_ANGLE_DIST + "\n" +
            "GPS_CATCH_RADIUS\t" + GPS_CATCH_RADIUS + "\t" +
            "MAX_CATCH_RADIUS\t" + MAX_CATCH_RADIUS + "\t" +
            "GPS_CATCH_ANGLE\t" + GPS_CATCH_ANGLE + "\t" +
            "GPS_STAND_DEV\t" + GPS_STAND_DEV + "\t" +
            "GPS_MIN_HEADING\t" + GPS_MIN_HEADING + "\t" +
            "GPS_STEP_DIFF\t" + GPS_STEP_DIFF + "\n" +
            "GPS_CURV\t" + GPS_CURV + "\t" +
            "GPS_ANGLES\t" + GPS_ANGLES + "\t" +
            "GPS_MAX_HEAD_DIF\t" + GPS_MAX_HEAD_DIF + "\t" +
            "GPS_MIN_AV_ANGLE\t" + GPS_MIN_AV_ANGLE + "\t" +
            "GPS_MIN_AV_ANGLE\t" + GPS_MAX_AV_ANGLE + "\t" +
            "GPS_QUAL_FUNCT\t" + GPS_QUAL_FUNCT
        );
        print("Barometer Fusion Parameters\n" +
            "BARO_ONLY\t" + BARO_ONLY + "\t" +
            "BARO_DATA_FUSION\t" + BARO_DATA_FUSION + "\t" +
            "BSTACK\t" + BSTACK + "\t" +
            "BSTEPSTACK\t" + BSTEPSTACK + "\t" +
            "INITIAL_HEIGHT\t" + INITIAL_HEIGHT
        );
        print("Kalman Filter Strap Down Parameters\n" +
            "USE_STRAPDOWN_KALMAN_FILTER\t" + USE_STRAPDOWN_KALMAN_FILTER + "\t" +
            "USE_MEMSENSE_ALLIGNMENT\t" + USE_MEMSENSE_ALLIGNMENT + "\t" +
            "MERGE_POSITIONS_WITH_IMU\t" + MERGE_POSITIONS_WITH_IMU + "\t" +
            "TRY_GYRO_RECALIBRATIONS\t" + TRY_GYRO_RECALIBRATIONS + "\t" +
            "FORCE_RECALCULATED_GYRO_BIAS\t" + FORCE_RECALCULATED_GYRO_BIAS + "\n" +
            "SENSOR_ALIGNEMENT_THRESHOLD\t" + SENSOR_ALIGNMENT_THRESHOLD + "\t" +
            "INITIAL_MAGNETIC_NOISE_CONTROL\t" + INITIAL_MAGNETIC_NOISE_CONTROL + "\t" +
            "START_MAGNETIC_YAW_UPDATE_THRESHOLD\t" + START_MAGNETIC_YAW_UPDATE_THRESHOLD + "\t" +
            "UPPER_YAW_UPDATE_THRESHOLD_DEG\t" + UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t" +
            "LOWER_YAW_UPDATE_THRESHOLD_DEG\t" + LOWER_YAW_UPDATE_THRESHOLD_DEG
        );
    }

    // raw sample logging is disabled
    private void logRawSampleData(String message)
    {
    }

    /**
     * Returns true whatever the GPS and barometer flags say.
     */
    @Override
    public boolean needsPressureOrGPSData()
    {
        return true;
    }
}
