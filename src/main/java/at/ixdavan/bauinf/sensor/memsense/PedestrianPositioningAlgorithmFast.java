/*
 * Turns batches of inertial samples into timestamped pedestrian track positions by finding the
 * moments the measured motion comes to rest (ZUPTs) and integrating the motion between them.
 * positionFromAcceleration can propagate a strapdown Kalman attitude over each raw sample and
 * rotate it into the global frame through the calibration object. It then slides a look-ahead
 * window over the result, keeping minima of averaged acceleration, gyro rate and integrated speed
 * in fixed-capacity queues. When those minima and speed-dependent thresholds agree, a ZUPT zeroes
 * the velocity, updates the filter and, for long enough steps, turns the step displacement into
 * drift-, height- and heading-corrected RawPosition entries. Track totals, velocities, queues and
 * the filter live in fields that carry over between calls, and the filter is built on the first
 * call from calibration start values supplied through initCalibration.
 */
package at.ixdavan.bauinf.sensor.memsense;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.algorithmFeatures.CalibrationBase;
import at.ixdavan.bauinf.sensor.algorithmFeatures.IntegrationBase;
import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.sensor.math.AverageFilter;
import at.ixdavan.bauinf.sensor.memsense.algorithmFeatures.MemSenseAlgorithmVariables;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Main processing class to calculate a 3D trajectory from the measured and pre-processed 3D
 * inertial sensor data.
 */
public class PedestrianPositioningAlgorithmFast extends IntegrationBase {
    private static final String NOT_SET = "algorithm path not set";
    /**
     * Sentinel for a data-array column the sensor does not deliver. Every column index field
     * starts at it, and the constructor replaces only the time, accelerometer, gyroscope and
     * magnetometer indices, so the quaternion, additional, GPS and pressure indices keep it unless
     * they are set from outside.
     */
    private static final int NOT_SUPPORTED_BY_SENSOR = -1;
    protected static final Logger log = Logger.getLogger(PedestrianPositioningAlgorithmFast.class);
    /**
     * Logger selected by a fixed name instead of the class. print() sends every step, settings and
     * ZUPT line to it at trace level, so those lines only appear where that logger is enabled for
     * trace.
     */
    private static final Logger algorithmDetails = Logger.getLogger("SPECIAL_ALGORITHM_LOGGER");
    /**
     * Formatter shared by outputYaw and logPositionToConsole. The static block gives it a comma as
     * decimal separator and at most four fraction digits, so 3.14159 prints as 3,1416; the pattern
     * has no grouping, so the dot grouping separator never shows.
     */
    public static final DecimalFormat commaDecimalFormat;

    /**
     * Axis conventions a sensor may use; through convertFromNWUtoNED the chosen one decides
     * whether gyro, accelerometer and magnetometer vectors are turned from NWU into NED before
     * they reach the strapdown filter.
     */
    public static enum SensorCoordinateSystem {
        xNORTH_yEAST_zDOWN, xNORTH_yWEST_zUP
    }

    static {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator(',');
        dfs.setGroupingSeparator('.');
        commaDecimalFormat = new DecimalFormat("#.####", dfs);
    }

    public double AAcc       ;
    public double AAccLim    ;
    public double IMUCurvature    ;
    public double angleGPS;
    public double angleIMU   ;
    public double angleIMUDiffGPS   ;
    public double avMagAngle    ;
    public double averageAcc   ;
    public double avgCurvature    ;
    public double avgIMUCurvature    ;
    public double avgLastIMUDiffGPSAngles;
    public double avgStepYawAngleDiffs  ;
    public boolean criteria1   ;
    public boolean criteria2   ;
    public boolean criteria3   ;
    private double currentTime;
    public double curvature ;
    private double dh;
    public double dsStepIMU;
    public double dsTrack_tot;
    public double dxIMU;
    public double dxIMU_GPS;
    public double dxTrackLocal_tot;
    private double dxn;
    public double dyIMU;
    public double dyIMU_GPS;
    public double dyTrackLocal_tot;
    private double elapsedTime;
    public double dzTrack_tot;
    public double fact;
    public double fact2_fromCurvature;
    public double factorGPS;
    public double factorVelocity;
    public double fact1_fromAngleDiffStdDev;
    public double hFact;
    public double height;
    public double xEastKalman;
    public double xGPS_old;
    public double xPosGPS;
    public double xPosIMU;
    public double xTrackGlobal_tot;
    public double xtot_End;
    public double xtot_old;
    public double xtot_Start;
    public double yGPS_old;
    public double yNorthKalman;
    public double yPosGPS;
    public double yPosIMU;
    public double yTrackGlobal_tot;
    public double ytot_End;
    public double ytot_old;
    public double ytot_Start;
    public double magYawAngle;
    public double lastSaveAverageAcc;
    public double magYawAngle_old;
    public double maxCatchGPSRadius;
    public double maxSpeed3D;
    private double magneticNoiseControl;
    private double newYawUpdate;
    public double yawAngle_new;
    public double yawKalman;
    public double yawMag;
    public double zUpKalman;
    public double ztot;
    private double nextYawMag;
    /**
     * Number of accepted steps: ZUPTs whose preceding interval lasted longer than T_STEP_MIN and
     * covered more than MIN_WEG. It divides AAccSum and is passed to the step logs, while nstep
     * counts every ZUPT.
     */
    public int nAllStep;
    public double s0X;
    public double s0Y;
    public double saveAAcc   ;
    public double saveAvMagAngle   ;
    public double saveAverageAcc   ;
    public double saveSpeed3D   ;
    public double speed3D   ;
    public double squareAAcc   ;
    public double squareAverageAcc   ;
    public double squareSpeed   ;
    public double startBaro   ;
    public double stdDevIMUCurvature   ;
    public double stdDevLastIMUDiffGPSAngles   ;
    public double stdDevStepYawAngleDiffs   ;
    public double stepLengthIMUDiffGPS;
    public double stepLengthIMU   ;
    public double stepLengthGPS   ;
    public double xEastKalman_old;
    public double yNorthKalman_old;
    public double zUpKalman_old;
    private double dxEastKalman;
    private double dyNorthKalman;
    public double timeCounter;
    public double r12_test;
    public double radiusIMU_GPS;
    public double radiusIMU_GPSDev;
    public double radiusIMU_GPS_old;
    public double radiusIMU_GPSDev_old;
    private double yawMagStart;
    public double yawAngleAtLastZUPT_old;
    public final boolean DEBUG = false;
    public SensorCoordinateSystem sensorCoordinateSystem = SensorCoordinateSystem.xNORTH_yWEST_zUP;
    public int TIME = NOT_SUPPORTED_BY_SENSOR;
    public int ACC_X = NOT_SUPPORTED_BY_SENSOR;
    public int ACC_Y = NOT_SUPPORTED_BY_SENSOR;
    public int ACC_Z = NOT_SUPPORTED_BY_SENSOR;
    public int GYRO_X = NOT_SUPPORTED_BY_SENSOR;
    public int GYRO_Y = NOT_SUPPORTED_BY_SENSOR;
    public int GYRO_Z = NOT_SUPPORTED_BY_SENSOR;
    public int MAGN_X = NOT_SUPPORTED_BY_SENSOR;
    public int MAGN_Y = NOT_SUPPORTED_BY_SENSOR;
    public int MAGN_Z = NOT_SUPPORTED_BY_SENSOR;
    public int QUAT_W = NOT_SUPPORTED_BY_SENSOR;
    public int QUAT_X = NOT_SUPPORTED_BY_SENSOR;
    public int QUAT_Y = NOT_SUPPORTED_BY_SENSOR;
    public int QUAT_Z = NOT_SUPPORTED_BY_SENSOR;
    public int ADDITIONAL_1_LOCAL_ACCZ = NOT_SUPPORTED_BY_SENSOR;
    public int ADDITIONAL_2_YAW_GYRO = NOT_SUPPORTED_BY_SENSOR;
    public int ADDITIONAL_3_YAW_MAGN = NOT_SUPPORTED_BY_SENSOR;
    public int GPS_VALID = NOT_SUPPORTED_BY_SENSOR;
    public int GPS_X_LAT = NOT_SUPPORTED_BY_SENSOR;
    public int GPS_Y_LONG = NOT_SUPPORTED_BY_SENSOR;
    public int PRESSURE = NOT_SUPPORTED_BY_SENSOR;
    public int PRESSURE_VALID = NOT_SUPPORTED_BY_SENSOR;
    public final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
    public final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;
    public boolean USE_STRAPDOWN_GLOBALIZATION = false;
    /**
     * Time accumulated since the last ZUPT. It grows by one sample interval per pass until it
     * reaches T_STEP_MAX, is reset at every ZUPT, and scales the drift removal, the ZUPT
     * thresholds and the interval split of a step.
     */
    public double dtimeCurrentStep = 0;
    /**
     * Count of every ZUPT found, accepted or not. While it is 0 the step time is left out of
     * V_fact and AM_fact, and the parameter dump is printed while it equals 1.
     */
    public int nstep = 0;
    public int nstepold = 0;
    public int nMagAngle = 0;
    public double[] dxyz_wCurrentStep = { 0, 0, 0 };
    public double[] dxyz_lastSample = { 0, 0, 0 };
    public double[] speed = { 0, 0, 0 };
    public double[] speedEnd = { 0, 0, 0 };
    public double[] AAccSave = { 0, 0,0};
    public boolean startDirectionGPS = false;
    public boolean currentGPSDirection = true;
    public int nGPS = 0;
    public int parCounter = 0;
    public int corrCounter = 0;
    public double xGPS_Start = 0;
    public double yGPS_Start = 0;
    public double distance = 0;
    /**
     * Compared with MIN_WEG at each ZUPT and reset there; it is not reset when the step time
     * reaches T_STEP_MAX.
     */
    public double deltaWeg = 0;
    /**
     * Global rotation entries, starting as identity. Each track total is mapped as x = r11·dx +
     * r12·dy and y = r21·dx + r22·dy, so while they stay at 1, 0, 0, 1 the local totals pass
     * through unchanged.
     */
    public double r11_glob = 1;
    public double r12_glob = 0;
    public double r21_glob = 0;
    public double r22_glob = 1;
    /**
     * Local rotation applied to each interval increment when GPS_RESTART and GPS_DATA are both
     * set, before the global rotation; positionFromAcceleration never changes these entries, so at
     * identity they leave increments as they are.
     */
    public double r11_loc = 1;
    public double r12_loc = 0;
    public double r21_loc = 0;
    public double r22_loc = 1;
    public double[] xy_GPS = { 0, 0, 0 };
    public double[] xy_GPS_only = { 0, 0, 0 };
    public double[] xy_IMU_only = { 0, 0 };
    public double[] xy = { 0, 0, 0, 0 };
    public int slopeCounter = 0;
    public double validBaro = 0;
    public double AAccAv = 0;
    public double AAccSum = 0;
    /**
     * Heading correction angle summed over the corrected steps; the whole sum rotates each step
     * whose z rate exceeds H_LOWER_LIMIT.
     */
    public double corrAngleZ = 0;
    public IMUStrapdownKalman strapDownKalmanFilter = null;
    public List<Double> lastMagneticYawValuesOnZUPT = new ArrayList<Double>();
    public AverageFilter magneticYawValuesOnZUPT = new AverageFilter(10);
    public ArrayList<RawPosition> data_p = null;
    public ArrayList<double[]> data_v = null;
    /**
     * Time between the current sample and the next one in the window. It is the trapezoid width of
     * the per-sample integration and is added to dtimeCurrentStep and to the automatic-setting
     * timers.
     */
    public double dtimeLastSample = 0;
    /**
     * Timestamp of the last globalized sample, kept across calls so the first sample of a new
     * batch gets its true interval. The −1 start value, like any value not above 0, makes that
     * first interval fall back to 0.01 s.
     */
    private double lastGlobalizationSampleTime = -1;
    /**
     * Size of the acceleration queue at the start of the current pass, before its oldest value is
     * dropped. The first pass sees 0 and fills the whole look-ahead, so isSystemUpToSpeed reports
     * true from the second pass on.
     */
    private int currentLookAheadListSize = 0;
    /**
     * Size of the speed queue at the start of the pass. It drops to 0 after every ZUPT clears that
     * queue, which makes the next pass integrate the speed over the whole look-ahead again.
     */
    private int currentSpeedLookAheadListSize = 0;
    /**
     * Magnitudes of the acceleration averaged over ANZ_NULLWERTE samples, one per look-ahead
     * position, oldest at the head. The capacity is exactly LOOK_AHEAD, so the oldest value has to
     * be removed before each new one is offered, or offer would return false and drop it.
     */
    private final Queue<Double> accAbsLookAheadSamples;
    /**
     * Set when the value dropped from the acceleration queue equaled the running minimum; the
     * minimum is then rebuilt with Collections.min instead of being updated incrementally. It
     * starts true, so while the queue is still filling the minimum is rebuilt every pass.
     */
    private boolean recalculateMinAccAbsLookAheadSample = true;
    /**
     * Gyro-rate magnitudes of the look-ahead samples, kept in step with the acceleration queue:
     * both get one removal and one insertion per pass.
     */
    private final Queue<Double> gyroAbsLookAheadSamples;
    private boolean recalculateMinGyroAbsLookAheadSamples = true;
    /**
     * Horizontal speed magnitudes integrated over the look-ahead; cleared at every ZUPT so the
     * speed is integrated afresh from the velocity after the reset.
     */
    private final Queue<Double> speedAbsLookAheadSamples;
    private boolean recalculateMinSpeedAbsLookAheadSample = true;
    /**
     * Speed vectors matching speedAbsLookAheadSamples one for one; its head supplies speedEnd, the
     * velocity used to remove drift from an accepted step.
     */
    private final Queue<double[]> speedLookAheadSamples;
    /**
     * Pool of LOOK_AHEAD reusable three-element arrays. Arrays move from here into
     * speedLookAheadSamples and back, so the two queues together hold LOOK_AHEAD arrays, and the
     * remove() in the speed integration, which throws on an empty queue, always finds one.
     */
    private final Queue<double[]> speedLookAheadReuseSamples;
    /**
     * While true only the x and y speed enter speed3D, so vertical velocity has no effect on
     * criteria c2, c3 and c5.
     */
    private final boolean IGNORE_Z_SPEED_IN_ZUPT_DETECTION = true;
    private double[] tmpAverageAcc = { 0, 0, 0 };
    private double[] tmpSpeed = { 0, 0, 0 };
    private double[] lastSpeed = { 0, 0, 0 };
    private double[] counter4Sample = null;
    private double[] lookaheadIdxSample = null;
    private double[] lookaheadIdxPlusOneSample = null;
    /**
     * Six-row input to statePrediction: rows 0 to 2 hold the gyro vector and rows 3 to 5 the
     * accelerometer vector, both in NED when convertFromNWUtoNED is true.
     */
    private final Matrix currentGyroAccColVec = new Matrix(6, 1);
    private double[] newSampleV = null;
    private double dacc2 = 0;
    private double dacc3_v = 0;
    private double dx_loc = 0;
    private double dy_loc = 0;
    private double dtim2 = 0;
    private boolean c1 = false;
    private boolean c2 = false;
    private boolean c3 = false;
    private boolean c4 = false;
    private boolean c5 = false;
    private boolean c6 = false;
    private boolean c7 = false;
    private boolean c8 = false;
    private double dtFact = 0;
    private double V_fact = 0;
    private double AM_fact = 0;
    private double speedDiff = 0;
    private double[] currentRawSampleNWU = null;
    /**
     * Holds exactly one raw sample while it is globalized; it is cleared after each calib_int call
     * so the next call sees only the next sample.
     */
    private final List<double[]> sampleToGlobalizeList = new ArrayList<double[]>();
    private List<double[]> currentGlobalSample = null;
    private double[] currentSample = null;
    private double[] currentSamplePlusOneSample = null;
    private double[] currentRawSample = null;
    private boolean step = false;
    private boolean foundZUPT = false;
    private int intervals = 0;
    private double dtimeStepInterval = 0;
    private double dts_stepStartTime = 0;
    private double dx_stepInterval = 0;
    private double dy_stepInterval = 0;
    private double dz_stepInterval = 0;
    /**
     * Evaluated once, as a field initializer that runs before the constructor body, from the
     * initial xNORTH_yWEST_zUP value, so it is true; later changes to sensorCoordinateSystem,
     * including the assignment in the constructor, do not alter it.
     */
    final boolean convertFromNWUtoNED = sensorCoordinateSystem
            .equals(SensorCoordinateSystem.xNORTH_yWEST_zUP);
    private final Matrix updateGyroColVecNWU = new Matrix(new double[][] { { 0.0 }, { 0.0 },
            { 0.0 } });
    private final Matrix currentGyroNWUColVec = new Matrix(new double[][] { { 0.0 }, { 0.0 },
            { 0.0 } });
    private final Matrix currentAccNWUColVec = new Matrix(new double[][] { { 0.0 }, { 0.0 },
            { 0.0 } });
    private Matrix[] x_P_Phi = null;
    private double[] magnetometerNED = { 0, 0, 0 };
    private double dyn = 0;
    private double yawAngleDiff = 0;
    private double magYawAngleDiff = 0;
    private double dzUpKalman = 0;
    private double slopeFactor = 0;
    private double dTime = 0;
    private int lastZUPTSampleDifferenceCounter = 0;
    /**
     * Number of passes after a ZUPT during which no new ZUPT is tested. The counter is reset to 0
     * and compared before its post-increment, so counts 0 to 10 are skipped and the twelfth pass
     * after a ZUPT is the first one tested.
     */
    private int MIN_ZUPT_TO_ZUPT_SAMPLE_DIFFERENCE = 10;
    public double SENSITIVITY;
    public double SENSITIVITY_FACTOR;
    public double V_PRECISION;
    public double AM_PRECISION;
    public double T_STEP_MIN;
    public double T_STEP_MAX;
    public double MIN_WEG;
    public double MIN_INT;
    public int ANZ_NULLWERTE;
    public int LOOK_AHEAD;
    public double SPEED_FACTOR_A;
    public double SPEED_FACTOR_B;
    public double SPEED_FACTOR_C;
    public boolean IF_TREPPE;
    public double STUFEN_HOEHE;
    public double STUFEN_BREITE;
    public double T_PRECISION;
    public boolean LOG_ZUPT;
    public boolean LOG_STEP;
    protected boolean LOG_SETTINGS;
    public boolean LOG_PARAMETERS;
    public boolean LOG_DRIFT;
    public final boolean USE_EXTERNAL_GPS;
    public final boolean USE_INTERNAL_GPS;
    public final boolean GPS_ONLY;
    public final boolean GPS_DATA;
    public final boolean INIT_GPS_ANGLE;
    public final boolean GPS_CATCH;
    public final boolean GPS_RESTART;
    public final double INIT_ANGLE_DIST;
    public final double GPS_CATCH_RADIUS;
    public final double MAX_CATCH_RADIUS;
    public final double GPS_QUAL_FUNCT;
    public final double GPS_CATCH_ANGLE;
    public final double GPS_MIN_AV_ANGLE;
    public final double GPS_MAX_AV_ANGLE;
    public final double GPS_STAND_DEV;
    public final double GPS_MIN_HEADING;
    public final double GPS_MAX_HEAD_DIF;
    public final double GPS_STEP_DIFF;
    public final double GPS_CURV;
    public final int GPS_ANGLES;
    public final boolean BARO_AVAILABLE;
    public final boolean BARO_ONLY;
    public final boolean BARO_DATA_FUSION;
    public final int BSTACK;
    public final int BSTEPSTACK;
    public final int BSTEPMATCHING;
    public final boolean HEADING_CORR;
    public final boolean ABSOLUT_CORR;
    public final double H_LOWER_LIMIT;
    public final int YAW_ANGLES;
    public final boolean USE_FUSION_KALMAN_FILTER;
    public final boolean USE_GPS_IN_KALMAN;
    public final boolean USE_IMU_IN_KALMAN;
    public final double STD_DEV_SYSTEM_m_s2;
    public final double STD_DEV_GPS_X_m;
    public final double STD_DEV_GPS_Y_m;
    public final double STD_DEV_SPEED_m_s;
    public final double STD_DEV_COMPASS_deg;
    public final boolean USE_STRAPDOWN_KALMAN_FILTER;
    public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT;
    boolean USE_SENSOR_PROVIDED_ALIGNMENT;
    protected final boolean AUTOMATIC_PARAMETER_SETTING;
    protected final double INITIAL_ANGLE_TEST_DISTANCE;
    protected final double TIME_INTERVAL_FOR_ANGLE_TESTS;
    protected final double UPPER_YAW_UPDATE_THRESHOLD_DEG;
    protected final double LOWER_YAW_UPDATE_THRESHOLD_DEG;
    protected final double INITIAL_MAGNETIC_NOISE_CONTROL;
    public final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
    public final boolean LOG_POSITIONS_FOR_MATLAB;
    public boolean MERGE_POSITIONS_WITH_IMU;
    public final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
    public final boolean WITH_GYRO_ZUPT;
    public final boolean DO_GYRO_ZUPT_ONLY;
    public final double INITIAL_HEIGHT;
    public final boolean BIM_INTERACTION;
    public final boolean ANGLE_ESTIMATION;
    public final double START_DISTANCE;
    public double[] lastIMUDiffGPSAngles;
    public double[] lastCurvatures;
    public double[][] lastCoordinates; // for IMU and GPS coordinates
    public double[] lastBaros;
    public double[] lastHeight;
    /**
     * Stacks of the last YAW_ANGLES per-step yaw differences and yaw-per-metre values, newest at
     * index 0. They start as zeros, so the first averages are pulled toward zero: with length 5 a
     * single value of 2.0 averages to 0.4.
     */
    public double[] lastStepYawAngleDiffs;
    public double[] lastImuCurvatures;
    public final KalmanFilter kalmanGPSImuFusionFilter;
    public CalibrationBase calib = null;
    /**
     * Running minima over the look-ahead queues; MAX_VALUE at start makes any first value smaller.
     */
    public double minAverageAcc;
    public double minAAcc;
    public double minSpeed3D;

    /**
     * Reads every tunable from prefs with the given defaults, then sizes the queues and stacks
     * from those values. LOOK_AHEAD must be positive, since ArrayBlockingQueue refuses a capacity
     * below 1. Several preferences are overridden afterwards, so merging, sensor-provided
     * alignment and the coordinate system come out the same whatever prefs holds.
     */
    public PedestrianPositioningAlgorithmFast(Prefs prefs) {
        super(prefs);
        SENSITIVITY = prefs.getDouble("SENSITIVITY", 1.5);
        SENSITIVITY_FACTOR = prefs.getDouble("SENSITIVITY_FACTOR", 0.2);
        V_PRECISION = prefs.getDouble("V_PRECISION", 0.3);
        AM_PRECISION = prefs.getDouble("AM_PRECISION", 0.5);
        T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.5);
        T_STEP_MAX = prefs.getDouble("T_STEP_MAX", 2.0);
        MIN_WEG = prefs.getDouble("MIN_WEG", 0.3);
        MIN_INT = prefs.getDouble("MIN_INT", 5);
        ANZ_NULLWERTE = prefs.getInt("ANZ_NULLWERTE", 5);
        LOOK_AHEAD = prefs.getInt("LOOK_AHEAD", 20);
        SPEED_FACTOR_A = prefs.getDouble("SPEED_FACTOR_A", 6e-2);
        SPEED_FACTOR_B = prefs.getDouble("SPEED_FACTOR_B", -0.2);
        SPEED_FACTOR_C = prefs.getDouble("SPEED_FACTOR_C", 1.2);
        IF_TREPPE = prefs.getBoolean("IF_STAIRS", true);
        STUFEN_HOEHE = prefs.getDouble("STEP_HEIGHT", 0.15);
        STUFEN_BREITE = prefs.getDouble("STUFEN_BREITE", 0.3);
        T_PRECISION = prefs.getDouble("T_PRECISION", 0.12);
        LOG_ZUPT = prefs.getBoolean("LOG_ZUPT", false);
        LOG_STEP = prefs.getBoolean("LOG_STEP", false);
        LOG_SETTINGS = prefs.getBoolean("LOG_SETTINGS", false);
        LOG_PARAMETERS = prefs.getBoolean("LOG_PARAMETERS", true);
        LOG_DRIFT = prefs.getBoolean("LOG_DRIFT", false);
        USE_EXTERNAL_GPS = prefs.getBoolean("use_external_GPS_data_for_integration", false);
        USE_INTERNAL_GPS = prefs.getBoolean("use_internal_GPS_data_for_integration", false);
        GPS_ONLY = prefs.getBoolean("store_only_GPS_data", false);
        GPS_DATA = prefs.getBoolean("GPS_data_are_available", true);
        INIT_GPS_ANGLE = prefs.getBoolean("GPS_initial_angle_estimation", true);
        GPS_CATCH = prefs.getBoolean("GPS_position_catching", true);
        GPS_RESTART = prefs.getBoolean("GPS_permanent_angle_estimation", true);
        INIT_ANGLE_DIST = prefs.getDouble("initial_angle_GPS_distance", 5.0d);
        GPS_CATCH_RADIUS = prefs.getDouble("catch_radius_for_GPS", 1.0d);
        MAX_CATCH_RADIUS = prefs.getDouble("maximum_catch_for_GPS", 7.0d);
        GPS_QUAL_FUNCT = prefs.getDouble("GPS_quality_parameter", 1.3d);
        GPS_CATCH_ANGLE = prefs.getDouble("angle_matching_between_IMU_and_GPS", 0.150d);
        GPS_MIN_AV_ANGLE = prefs.getDouble("minimum_average_angles", 0.14d);
        GPS_MAX_AV_ANGLE = prefs.getDouble("maximum_average_angles", 0.25d);
        GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold", 0.15);
        GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18d);
        GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05d);
        GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 0.55d);
        GPS_CURV = prefs.getDouble("curvature_threshold_for_GPS", 0.02d);
        GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations", 5);
        BARO_AVAILABLE = prefs.getBoolean("baro_data_are_available", true);
        BARO_ONLY = prefs.getBoolean("store_only_baro_data", false);
        BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", true);
        BSTACK = prefs.getInt("size_of_barometer_stack", 5);
        BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
        BSTEPMATCHING = prefs.getInt("number_of_steps_for_baro_update", 1);
        HEADING_CORR = prefs.getBoolean("do_heading_correction", true);
        ABSOLUT_CORR = prefs.getBoolean("do_absolut_correction", true);
        H_LOWER_LIMIT = prefs.getDouble("heading_lower_limit", 0.400d);
        YAW_ANGLES = prefs.getInt("number_of_values_for_yaw_calibrations", 5);
        USE_FUSION_KALMAN_FILTER = prefs.getBoolean("use_kalman_filter", true);
        USE_GPS_IN_KALMAN = prefs.getBoolean("use_GPS_in_kalman", true);
        USE_IMU_IN_KALMAN = prefs.getBoolean("use_IMU_in_kalman", true);
        STD_DEV_SYSTEM_m_s2 = prefs.getDouble("system_m_s2", 1.010d);
        STD_DEV_GPS_X_m = prefs.getDouble("GPS_X_m", 5.1);
        STD_DEV_GPS_Y_m = prefs.getDouble("GPS_Y_m", 5.1);
        STD_DEV_SPEED_m_s = prefs.getDouble("speed_m_s", 2.11);
        STD_DEV_COMPASS_deg = prefs.getDouble("compass_deg", 0.2);
        USE_STRAPDOWN_KALMAN_FILTER = prefs.getBoolean("use_strapdown_Kalman_filter", true);
        USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = prefs.getBoolean("use_sensor_internal_alignment", true);
        USE_SENSOR_PROVIDED_ALIGNMENT = prefs.getBoolean("use_sensor_internal_alignment", false);
        AUTOMATIC_PARAMETER_SETTING = prefs.getBoolean("automatic_parameter_setting", true);
        // Read from the shared General preferences, not from the passed prefs; START_DISTANCE
        // reads the same key with the same default, so both hold the same value.
        INITIAL_ANGLE_TEST_DISTANCE = PrefsRepository.getPrefs("General")
                .getDouble("initial_angle_test_distance", 3.0);
        TIME_INTERVAL_FOR_ANGLE_TESTS = prefs.getDouble("time_interval_for_angle_test", 5.0d);
        UPPER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble(
                "strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.0d);
        LOWER_YAW_UPDATE_THRESHOLD_DEG = prefs.getDouble(
                "strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.0d);
        INITIAL_MAGNETIC_NOISE_CONTROL = prefs.getDouble(
                "strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0d);
        MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = prefs.getDouble(
                "manual_clockwise_heading_correction_deg", 0.0d);
        LOG_POSITIONS_FOR_MATLAB = prefs.getBoolean("log_positions_for_matlab", false);
        MERGE_POSITIONS_WITH_IMU = prefs.getBoolean("merge_positions_with_IMU", true);
        KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = prefs.getInt(
                "strapdown_kalman_filter_processing_frequency_Hz", -1);
        WITH_GYRO_ZUPT = prefs.getBoolean("with_gyro_ZUPT", false);
        DO_GYRO_ZUPT_ONLY = prefs.getBoolean("do_gyro_ZUPT_only", false);
        INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.6);
        BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
        ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
        START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
        // the look-ahead queues are sized once LOOK_AHEAD has been read
        accAbsLookAheadSamples = new ArrayBlockingQueue<Double>(LOOK_AHEAD);
        gyroAbsLookAheadSamples = new ArrayBlockingQueue<Double>(LOOK_AHEAD);
        speedAbsLookAheadSamples = new ArrayBlockingQueue<Double>(LOOK_AHEAD);
        speedLookAheadSamples = new ArrayBlockingQueue<double[]>(LOOK_AHEAD);
        speedLookAheadReuseSamples = new ArrayBlockingQueue<double[]>(LOOK_AHEAD);
        // Fixed-length history stacks sized from GPS_ANGLES, BSTACK, BSTEPSTACK and YAW_ANGLES;
        // fillStack and the statistics helpers have to be called with the matching length.
        lastIMUDiffGPSAngles = new double[GPS_ANGLES];
        lastCurvatures = new double[GPS_ANGLES];
        lastCoordinates = new double[GPS_ANGLES][4];
        lastBaros = new double[BSTACK];
        lastHeight = new double[BSTEPSTACK];
        lastStepYawAngleDiffs = new double[YAW_ANGLES];
        lastImuCurvatures = new double[YAW_ANGLES];
        // Fusion filter configured with the system standard deviation for both axes and the GPS,
        // speed and compass standard deviations read above.
        kalmanGPSImuFusionFilter = new KalmanFilterPositionXYSpeedOrientation(
                "BELTAVIO-KalmanFilter", STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m,
                STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg);
        // Column indices come from the MemSense data layout; they are read into locals and copied
        // into the fields, which replaces the −1 sentinel only for these ten columns.
        final int TIME = MemSenseWirelessIMUCmd.MEMSENSE_DATA.TIME.getDataArrIdx();
        final int ACC_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCX.getDataArrIdx();
        final int ACC_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCY.getDataArrIdx();
        final int ACC_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.ACCZ.getDataArrIdx();
        final int GYRO_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROX.getDataArrIdx();
        final int GYRO_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROY.getDataArrIdx();
        final int GYRO_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.GYROZ.getDataArrIdx();
        final int MAGN_X = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNX.getDataArrIdx();
        final int MAGN_Y = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNY.getDataArrIdx();
        final int MAGN_Z = MemSenseWirelessIMUCmd.MEMSENSE_DATA.MAGNZ.getDataArrIdx();
        this.TIME = TIME;
        this.ACC_X = ACC_X;
        this.ACC_Y = ACC_Y;
        this.ACC_Z = ACC_Z;
        this.GYRO_X = GYRO_X;
        this.GYRO_Y = GYRO_Y;
        this.GYRO_Z = GYRO_Z;
        this.MAGN_X = MAGN_X;
        this.MAGN_Y = MAGN_Y;
        this.MAGN_Z = MAGN_Z;
        // These assignments override values read from prefs above: step vectors come from the
        // Kalman filter alone, the initial attitude comes from the static calibration, and samples
        // are globalized through the strapdown attitude whenever the strapdown filter is enabled.
        MERGE_POSITIONS_WITH_IMU = false;
        USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = false;
        USE_SENSOR_PROVIDED_ALIGNMENT = false;
        USE_STRAPDOWN_GLOBALIZATION = true;
        sensorCoordinateSystem = SensorCoordinateSystem.xNORTH_yWEST_zUP;
        // The calibration object supplies start values, attitude matrices and biases for the
        // strapdown filter and rotates raw samples into the global frame.
        calib = new MemSenseCalibrationPedestrianAlgorithm(new MemSenseAlgorithmVariables(prefs),
                false, prefs);
        // Fills the pool with LOOK_AHEAD arrays, the number the first pass takes out when it
        // integrates the whole look-ahead.
        for (int i = 0; i < LOOK_AHEAD; i++) {
            speedLookAheadReuseSamples.offer(new double[3]);
        }
        minAverageAcc = Double.MAX_VALUE;
        minAAcc = Double.MAX_VALUE;
        minSpeed3D = Double.MAX_VALUE;
    }

    /**
     * Processes one batch: new raw samples are optionally globalized, then each sample is pushed
     * through the look-ahead window, the ZUPT test and the step integration. It returns only the
     * positions produced during this call, while track totals, velocities and filter state carry
     * over to the next call.
     */
    @Override
    public ArrayList<RawPosition> positionFromAcceleration(
            List<double[]> processedSamples,
            List<double[]> newRawSamples) {
        // With globalization off, the caller's processedSamples list itself is consumed by the
        // main loop; with it on, a fresh list is built from newRawSamples.
        List<double[]> updateSamples = USE_STRAPDOWN_GLOBALIZATION ? new ArrayList<double[]>()
                : processedSamples;
        // The strapdown filter is built on the first call only. Setting MERGE_POSITIONS_WITH_IMU
        // also switches the initial attitude to the sensor-provided one, because
        // initializeKalmanStrapdown reads that flag.
        if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter == null) {
            if (MERGE_POSITIONS_WITH_IMU) {
                USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
            }
            // Both automatic settings start from their configured values: the upper yaw-update
            // threshold, until the angle-test timer expires, and the initial magnetic noise.
            newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
            magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;
            initializeKalmanStrapdown();
            // The stored start values are recomputed in the global frame with the filter's initial
            // attitude, so they match the globalized samples that follow; the second and third
            // rows are replaced by zero arrays.
            if (USE_STRAPDOWN_GLOBALIZATION) {
                double[] stableRawStartwerte = calib.createGlobalizedAndProcessedSample(
                        calib.getRawStartwerte(),
                        strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNWU().getArray());
                calib.setStartwerte(new double[][] { stableRawStartwerte,
                        new double[stableRawStartwerte.length], new double[1] });
            }
        }
        // Each raw sample is rotated with an attitude propagated from the filter's current
        // attitude by the bias-corrected gyro rates, giving one globalized sample per raw sample.
        if (USE_STRAPDOWN_GLOBALIZATION && USE_STRAPDOWN_KALMAN_FILTER) {
            Matrix baseAttitudeRMBase = strapDownKalmanFilter
                    .getCurrentAttitudeRotationMatrixNED();
            // dTime starts at 0.01 s; the sample loop recomputes it before use.
            currentTime = 0; // in [s]
            dTime = 0.01;
            updateSamples.clear();
            for (int sampleIndex = 0; sampleIndex < newRawSamples.size(); sampleIndex++) {
                currentRawSampleNWU = newRawSamples.get(sampleIndex);
                sampleToGlobalizeList.add(currentRawSampleNWU);
                currentTime = currentRawSampleNWU[TIME];
                updateGyroColVecNWU.set(0, 0, currentRawSampleNWU[GYRO_X]);
                updateGyroColVecNWU.set(1, 0, currentRawSampleNWU[GYRO_Y]);
                updateGyroColVecNWU.set(2, 0, currentRawSampleNWU[GYRO_Z]);
                // The filter keeps the gyro bias in NED; it is turned into NWU before being
                // subtracted from the NWU gyro reading.
                updateGyroColVecNWU.minusEquals(AlignmentNED
                        .getNWUfromNEDColVec(strapDownKalmanFilter.getGyroBiasStateColVecNED()));
                // The interval is taken from the previous sample, also across calls: samples at
                // 4.20 s and 4.21 s give 0.01 s. Only a first sample with no earlier timestamp
                // above zero uses the fixed 0.01 s guess.
                if (sampleIndex > 0) {
                    dTime = currentTime - lastGlobalizationSampleTime;
                } else {
                    if (lastGlobalizationSampleTime > 0) {
                        dTime = currentTime - lastGlobalizationSampleTime;
                    } else {
                        dTime = 0.01; // initial guess
                    }
                }
                // only NED, as input and output is always NED
                baseAttitudeRMBase = strapDownKalmanFilter.calculateNewAlignment(baseAttitudeRMBase,
                        dTime, AlignmentNED.getNEDfromNWUColVec(updateGyroColVecNWU));
                // calib_int gets the one-sample list and the propagated attitude converted back to
                // an NWU rotation matrix, matching the NWU raw data.
                currentGlobalSample = calib.calib_int(sampleToGlobalizeList, AlignmentNED
                        .getNWURotationMatrixFromNEDRotationMatrix(baseAttitudeRMBase).getArray());
                // Only the first returned sample is kept, so updateSamples grows by one entry per
                // raw sample and stays aligned with newRawSamples.
                updateSamples.add(currentGlobalSample.get(0));
                lastGlobalizationSampleTime = currentTime;
                sampleToGlobalizeList.clear();
            }
        }
        // A fresh position list for each call; data_v is prepared by the base class and collects
        // one velocity row per processed sample.
        data_p = new ArrayList<RawPosition>();
        data_v = setupForMainLoop(updateSamples, newRawSamples);
        // The loop ends when updateSamples is empty, so it relies on the shift call taking one
        // entry from that list per pass. After the shift, index 0 of samples is the current sample
        // and index 1 the next one.
        while (updateSamples.size() > 0) {
            shiftSamplesAndAddNextFromList(updateSamples, samples);
            shiftSamplesAndAddNextFromList(newRawSamples, rawSamples);
            currentSample = samples.get(0);
            currentSamplePlusOneSample = samples.get(1);
            currentRawSample = rawSamples.get(0);
            // Interval to the next sample, e.g. 0.01 s for samples at 2.50 s and 2.51 s.
            dtimeLastSample = currentSamplePlusOneSample[TIME] - currentSample[TIME];
            // Keeps the previous pass's averaged acceleration for criterion c4 before
            // saveAverageAcc is overwritten from the queue.
            lastSaveAverageAcc = saveAverageAcc;
            // Each raw sample drives one prediction step of the strapdown filter, using raw, not
            // globalized, gyro and accelerometer values.
            if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
                currentGyroNWUColVec.set(0, 0, currentRawSample[GYRO_X]);
                currentGyroNWUColVec.set(1, 0, currentRawSample[GYRO_Y]);
                currentGyroNWUColVec.set(2, 0, currentRawSample[GYRO_Z]);
                currentAccNWUColVec.set(0, 0, currentRawSample[ACC_X]);
                currentAccNWUColVec.set(1, 0, currentRawSample[ACC_Y]);
                currentAccNWUColVec.set(2, 0, currentRawSample[ACC_Z]);
                if (convertFromNWUtoNED) {
                    currentGyroAccColVec.setMatrix(0, 2, 0, 0,
                            AlignmentNED.getNEDfromNWUColVec(currentGyroNWUColVec));
                    currentGyroAccColVec.setMatrix(3, 5, 0, 0,
                            AlignmentNED.getNEDfromNWUColVec(currentAccNWUColVec));
                } else {
                    currentGyroAccColVec.setMatrix(0, 2, 0, 0, currentGyroNWUColVec);
                    currentGyroAccColVec.setMatrix(3, 5, 0, 0, currentAccNWUColVec);
                }
                // With USE_SENSOR_PROVIDED_ALIGNMENT the sensor's own rotation matrix for this
                // sample is passed along in NED; otherwise null is passed.
                x_P_Phi = strapDownKalmanFilter.statePrediction(currentGyroAccColVec,
                        currentRawSample[TIME],
                        USE_SENSOR_PROVIDED_ALIGNMENT ? AlignmentNED
                                .getNEDRotationMatrixFromNWURotationMatrix(new Matrix(calib
                                        .getNWURotationMatrixOfSample(currentRawSample)))
                                : null);
                // orientation values are already bias subtracted internally
                Matrix rollPitchYawStateNEDColVec = strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
                // Yaw is row 2 of the roll-pitch-yaw state vector, in radians; here it only feeds
                // the logs.
                yawKalman = rollPitchYawStateNEDColVec.get(2, 0);
                // Heading from the magnetometer columns of the current processed sample.
                // avMagAngle and nMagAngle accumulate it every pass and this method never resets
                // them, so saveAvMagAngle is a mean over the whole run.
                yawMag = Math.atan2(samples.get(0)[MAGN_Y], samples.get(0)[MAGN_X]);
                avMagAngle += yawMag;
                nMagAngle++;
                // Automatic tuning of the filter's magnetic yaw handling. nextYawMag read here
                // still holds the value from the previous pass, since it is recomputed further
                // down.
                if (AUTOMATIC_PARAMETER_SETTING) {
                    double overallmagyaw = Math.toDegrees(Math.abs(yawMag));
                    elapsedTime += dtimeLastSample;
                    double temp_yawAngle = Math.abs(Math.toDegrees(saveAvMagAngle));
                    // yawMagStart is refreshed on every pass while exactly one step has been
                    // accepted.
                    if (nAllStep == 1) {
                        yawMagStart = temp_yawAngle;
                    }
                    // Nothing is tuned until the track is at least INITIAL_ANGLE_TEST_DISTANCE
                    // long, 3 m by default.
                    if (dsTrack_tot >= INITIAL_ANGLE_TEST_DISTANCE) {
                        timeCounter += dtimeLastSample;
                        // Each time more than TIME_INTERVAL_FOR_ANGLE_TESTS seconds pass beyond
                        // that distance, the yaw update threshold is set to the lower value and
                        // the timer restarts; an upper threshold of zero leaves the threshold
                        // untouched.
                        if (timeCounter > TIME_INTERVAL_FOR_ANGLE_TESTS) {
                            timeCounter = 0.0d;
                            if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0) {
                                newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
                                strapDownKalmanFilter
                                        .setMagneticYawUpdateThreshold_deg(newYawUpdate);
                            }
                        }
                        // A large mean magnetic heading raises the noise: with the default 10°
                        // base and nextYawMag 90°, the noise becomes at least 10 + 9 = 19°, and
                        // the max keeps it from falling below its current value. Headings up to
                        // 30° reset it to the base first.
                        if (nextYawMag > 30.0) {
                            magneticNoiseControl = Math.max(
                                    magneticNoiseControl,
                                    (INITIAL_MAGNETIC_NOISE_CONTROL + (nextYawMag / 10.0)));
                        } else {
                            magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;
                        }
                        // Small headings lower it: for nextYawMag 4° the bound is max(4, 5) = 5°,
                        // so the noise becomes min(10, 5) = 5°; half the base is the floor, and at
                        // 8° the noise becomes 8°.
                        if (nextYawMag < 10.0) {
                            magneticNoiseControl = Math.min(
                                    magneticNoiseControl,
                                    Math.max(nextYawMag,
                                            (INITIAL_MAGNETIC_NOISE_CONTROL / 2.0d)));
                        }
                        // The chosen noise is handed to the filter on every pass once the distance
                        // test is met, not only when it changes.
                        strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);
                    }
                }
            }
            step = false;
            this.currentLookAheadListSize = accAbsLookAheadSamples.size();
            currentSpeedLookAheadListSize = speedAbsLookAheadSamples.size();
            // Once the window is full, the oldest values leave before new ones are added, which
            // keeps each queue within its LOOK_AHEAD capacity.
            if (currentLookAheadListSize >= LOOK_AHEAD) {
                // oldest element is at the head of the queue
                Double oldestAcc = accAbsLookAheadSamples.remove();
                // Double.equals compares the exact value, so the minimum is rebuilt only when the
                // removed value is the minimum itself.
                recalculateMinAccAbsLookAheadSample = oldestAcc.equals(minAverageAcc);
                Double oldestGyroAcc = gyroAbsLookAheadSamples.remove();
                recalculateMinGyroAbsLookAheadSamples = oldestGyroAcc.equals(minAAcc);
                // The speed queue loses its oldest entry only when it is as full as the
                // acceleration queue; right after a ZUPT it has been cleared and is refilled
                // instead. The removed array goes back to the pool.
                if (currentLookAheadListSize == currentSpeedLookAheadListSize) {
                    Double oldestSpeedAbsSample = speedAbsLookAheadSamples.remove();
                    recalculateMinSpeedAbsLookAheadSample = oldestSpeedAbsSample
                            .equals(minSpeed3D);
                    speedLookAheadReuseSamples.offer(speedLookAheadSamples.remove());
                }
            }
            // Start index of the look-ahead loop: with both queues full only the newest position,
            // LOOK_AHEAD − 1, needs work; otherwise the loop starts at 0 and visits the whole
            // window.
            int calcLookAhead = currentSpeedLookAheadListSize >= LOOK_AHEAD
                    && currentLookAheadListSize >= LOOK_AHEAD ? LOOK_AHEAD - 1 : 0;
            for (int lookAheadIndex = calcLookAhead; lookAheadIndex < LOOK_AHEAD; lookAheadIndex++) {
                lookaheadIdxSample = samples.get(lookAheadIndex);
                lookaheadIdxPlusOneSample = samples.get(lookAheadIndex + 1);
                if (lookAheadIndex == LOOK_AHEAD - 1 || // only the newest look-ahead sample is new
                        currentLookAheadListSize < LOOK_AHEAD // initial filling of the look-ahead
                ) {
                    tmpAverageAcc[0] = 0;
                    tmpAverageAcc[1] = 0;
                    tmpAverageAcc[2] = 0;
                    // Averages ANZ_NULLWERTE consecutive samples from the look-ahead index: with
                    // defaults 5 and 20 the newest position reads samples 19 to 23.
                    for (int i = lookAheadIndex; i < lookAheadIndex + ANZ_NULLWERTE; i++) {
                        counter4Sample = samples.get(i);
                        tmpAverageAcc[0] += counter4Sample[ACC_X] / ANZ_NULLWERTE;
                        tmpAverageAcc[1] += counter4Sample[ACC_Y] / ANZ_NULLWERTE;
                        tmpAverageAcc[2] += counter4Sample[ACC_Z] / ANZ_NULLWERTE;
                    }
                    // The queue stores the magnitude of the averaged vector, not an average of
                    // magnitudes.
                    squareAverageAcc = tmpAverageAcc[0] * tmpAverageAcc[0] + tmpAverageAcc[1]
                            * tmpAverageAcc[1] + tmpAverageAcc[2] * tmpAverageAcc[2];
                    averageAcc = Math.sqrt(squareAverageAcc);
                    accAbsLookAheadSamples.offer(averageAcc);
                    // Incremental minimum update, done only when no rebuild is pending; a pending
                    // rebuild further down takes the new value into account anyway.
                    if (!recalculateMinAccAbsLookAheadSample && minAverageAcc > averageAcc) {
                        minAverageAcc = averageAcc;
                    }
                    // AAcc is computed from the gyro components: the rate magnitude of the
                    // look-ahead sample, queued for criterion c8.
                    squareAAcc = lookaheadIdxSample[GYRO_X] * lookaheadIdxSample[GYRO_X]
                            + lookaheadIdxSample[GYRO_Y] * lookaheadIdxSample[GYRO_Y]
                            + lookaheadIdxSample[GYRO_Z] * lookaheadIdxSample[GYRO_Z];
                    AAcc = Math.sqrt(squareAAcc);
                    gyroAbsLookAheadSamples.offer(AAcc);
                    if (!recalculateMinGyroAbsLookAheadSamples && minAAcc > AAcc) {
                        minAAcc = AAcc;
                    }
                }
                // speeds are integrated over the whole look-ahead initially and after each ZUPT,
                // otherwise only for the newest sample
                if (currentSpeedLookAheadListSize < LOOK_AHEAD || lookAheadIndex == LOOK_AHEAD - 1) {
                    // Borrows an array from the pool instead of allocating one per sample; it is
                    // filled below and queued.
                    tmpSpeed = speedLookAheadReuseSamples.remove();
                    // At index 0 the integration restarts from the current velocity in speed, and
                    // the speed minimum is reset so it is taken over this refill only.
                    if (lookAheadIndex == 0) {
                        minSpeed3D = Double.MAX_VALUE;
                        lastSpeed[0] = speed[0];
                        lastSpeed[1] = speed[1];
                        lastSpeed[2] = speed[2];
                    }
                    // Trapezoid rule per axis: v_new = v_old + (a_i + a_i+1) / 2 · dt.
                    // Accelerations of 0.2 and 0.4 m/s² over 0.01 s add 0.003 m/s.
                    dtim2 = lookaheadIdxPlusOneSample[TIME] - lookaheadIdxSample[TIME];
                    dacc2 = (lookaheadIdxPlusOneSample[ACC_X] + lookaheadIdxSample[ACC_X]) / 2;
                    speed[0] = lastSpeed[0] + dacc2 * dtim2;
                    lastSpeed[0] = speed[0];
                    tmpSpeed[0] = speed[0];
                    dacc2 = (lookaheadIdxPlusOneSample[ACC_Y] + lookaheadIdxSample[ACC_Y]) / 2;
                    speed[1] = lastSpeed[1] + dacc2 * dtim2;
                    lastSpeed[1] = speed[1];
                    tmpSpeed[1] = speed[1];
                    dacc2 = (lookaheadIdxPlusOneSample[ACC_Z] + lookaheadIdxSample[ACC_Z]) / 2;
                    speed[2] = lastSpeed[2] + dacc2 * dtim2;
                    lastSpeed[2] = speed[2];
                    tmpSpeed[2] = speed[2];
                    speedLookAheadSamples.offer(tmpSpeed);
                    squareSpeed = speed[0] * speed[0] + speed[1] * speed[1]
                            + (IGNORE_Z_SPEED_IN_ZUPT_DETECTION ? 0 : speed[2] * speed[2]);
                    // Horizontal speed only while the z term is dropped: speeds (0.3, 0.4, 1.0)
                    // give 0.5.
                    speed3D = Math.sqrt(squareSpeed);
                    speedAbsLookAheadSamples.offer(speed3D);
                    // During a refill every new speed competes for the minimum; in steady state
                    // only when no rebuild is pending.
                    if ((currentSpeedLookAheadListSize < LOOK_AHEAD
                            || !recalculateMinSpeedAbsLookAheadSample) && minSpeed3D > speed3D) {
                        minSpeed3D = speed3D;
                    }
                    // The speed at the first look-ahead position is that of the current sample;
                    // during a refill it sets speedEnd and saveSpeed3D.
                    if (lookAheadIndex == 0) {
                        speedEnd[0] = speed[0];
                        speedEnd[1] = speed[1];
                        speedEnd[2] = speed[2];

                        saveSpeed3D = speed3D;
                    }
                }
            }
            // With a full speed queue the values for the current sample come from the head.
            // speedEnd then refers to a queued array, not a copy, and that array keeps its values
            // until it is taken from the pool again in a later pass, which is after the ZUPT block
            // reads it.
            if (currentSpeedLookAheadListSize >= LOOK_AHEAD) {
                if (recalculateMinSpeedAbsLookAheadSample) {
                    minSpeed3D = Collections.min(speedAbsLookAheadSamples);
                }
                // oldest sample of the look-ahead
                saveSpeed3D = speedAbsLookAheadSamples.peek();
                speedEnd = speedLookAheadSamples.peek();
            }
            // Peak speed since the last ZUPT, reset to 0 there; it scales all speed-dependent
            // thresholds.
            maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
            // Head values belong to the current sample, the oldest of the look-ahead; the tests
            // compare them with minima over the whole window, so a ZUPT is only found where the
            // current sample holds the window minimum.
            saveAverageAcc = accAbsLookAheadSamples.peek();
            saveAAcc = gyroAbsLookAheadSamples.peek();
            if (recalculateMinAccAbsLookAheadSample) {
                minAverageAcc = Collections.min(accAbsLookAheadSamples);
            }
            if (recalculateMinGyroAbsLookAheadSamples) {
                minAAcc = Collections.min(gyroAbsLookAheadSamples);
            }
            if (this.calib.computeAdditional) {
                yawAngle_new = currentSample[ADDITIONAL_2_YAW_GYRO];
            }
            // Mean absolute magnetic heading of the current and next sample in degrees: 10° and
            // 20° give |30°| / 2 = 15°. The sum is taken before the absolute value.
            nextYawMag = 0;
            for (int i = 0; i < 2; i++) {
                nextYawMag += Math.atan2(samples.get(i)[MAGN_Y], samples.get(i)[MAGN_X]);
            }
            nextYawMag = Math.abs(Math.toDegrees(nextYawMag)) / 2.0d; // average of 2 samples
            foundZUPT = false;
            // The ZUPT test runs only when enough passes have gone by since the last ZUPT;
            // otherwise foundZUPT stays false.
            if (lastZUPTSampleDifferenceCounter++ > MIN_ZUPT_TO_ZUPT_SAMPLE_DIFFERENCE) {
                // Speed factor A·v³ + B·v + C from the peak speed: with defaults and v = 1 m/s it
                // is 0.06 − 0.2 + 1.2 = 1.06, and at v = 0 it is 1.2.
                factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3);
                factorVelocity += SPEED_FACTOR_B * maxSpeed3D;
                factorVelocity += SPEED_FACTOR_C;
                // The step time widens the thresholds by (1 + dtFact), except before the first
                // ZUPT.
                dtFact = dtimeCurrentStep;
                if (nstep == 0) {
                    dtFact = 0;
                }
                // With defaults, v = 0 and dtFact = 0.5: V_fact = 0.3 · 1.2 · 1.5 = 0.54 and
                // AM_fact = 0.5 · 1.2 · 1.5 = 0.9.
                V_fact = V_PRECISION * factorVelocity * (1.0 + dtFact);
                AM_fact = AM_PRECISION * factorVelocity * (1.0 + dtFact);
                speedDiff = Math.abs(saveSpeed3D - minSpeed3D);
                // c1: averaged acceleration is the look-ahead minimum and below the sensitivity
                c1 = false;
                // Sensitivity grows with the fourth power of peak speed: at 2 m/s it is 1.5 + 0.2
                // · 16 / 500 = 1.5064.
                double sensitivity = SENSITIVITY + SENSITIVITY_FACTOR
                        * Math.pow(maxSpeed3D, 4) / 500.0;
                // Exact equality: the current averaged acceleration has to be the very value that
                // is the window minimum.
                if (saveAverageAcc == minAverageAcc && saveAverageAcc < sensitivity) {
                    c1 = true;
                }
                // c2: speed hardly differs from the look-ahead minimum
                c2 = false;
                // Unlike c3 this bound has no (1 + dtFact) term: with factor 1.2 the speed must
                // lie within 0.36 of the window minimum.
                if (speedDiff < V_PRECISION * factorVelocity) {
                    c2 = true;
                }
                // c3: speed is small
                c3 = false;
                if (saveSpeed3D < V_fact) {
                    c3 = true;
                }
                // c4: averaged acceleration is decreasing
                c4 = false;
                if (lastSaveAverageAcc > saveAverageAcc) {
                    c4 = true;
                }
                criteria1 = false;
                if (c1 && c2 && c3 && c4) {
                    criteria1 = true;
                }
                // c5: speed is the look-ahead minimum
                c5 = false;
                if (saveSpeed3D == minSpeed3D) {
                    c5 = true;
                }
                // c6: averaged acceleration is small
                c6 = false;
                if (saveAverageAcc < Math.min(AM_fact, sensitivity)) {
                    c6 = true;
                }
                // c7: vertical acceleration near zero
                c7 = false;
                // Uses the next sample's z acceleration against AM_PRECISION · AM_fact, so
                // AM_PRECISION enters twice: with the default 0.5 and AM_fact 0.6 the bound is
                // 0.3.
                if (Math.abs(currentSamplePlusOneSample[ACC_Z]) < AM_PRECISION * AM_fact) {
                    c7 = true;
                }
                criteria2 = false;
                if (c5 && c6 && c7) {
                    criteria2 = true;
                }
                // c8: angular rate is the look-ahead minimum
                c8 = false;
                if (saveAAcc == minAAcc) {
                    c8 = true;
                }
                // criteria3 is criteria2 with c8 added, so whenever criteria3 holds, criteria2
                // holds as well.
                criteria3 = false;
                if (c8 && c5 && c6 && c7) {
                    criteria3 = true;
                }
                // Which criteria may signal a ZUPT: DO_GYRO_ZUPT_ONLY takes precedence and uses
                // criteria3 alone; otherwise WITH_GYRO_ZUPT accepts any of the three and the
                // default accepts criteria1 or criteria2.
                step = false;
                if (DO_GYRO_ZUPT_ONLY) {
                    if (criteria3) {
                        step = true;
                    }
                } else if (WITH_GYRO_ZUPT) {
                    if (criteria1 || criteria2 || criteria3) {
                        step = true;
                    }
                } else {
                    if (criteria1 || criteria2) {
                        step = true;
                    }
                }

                foundZUPT = step;
            }
            // A ZUPT ends the current step: the filter is corrected, velocities are zeroed, the
            // step may become positions, and the step accumulators are reset.
            if (foundZUPT) {
                lastZUPTSampleDifferenceCounter = 0;
                if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
                    // order: first velocity then magnetometer
                    x_P_Phi = strapDownKalmanFilter
                            .velocityStateUpdateWithZUPT(currentRawSample[TIME]);
                    // The magnetometer update uses the raw sample, converted to NED when
                    // convertFromNWUtoNED is set.
                    magnetometerNED[0] = currentRawSample[MAGN_X];
                    magnetometerNED[1] = currentRawSample[MAGN_Y];
                    magnetometerNED[2] = currentRawSample[MAGN_Z];
                    if (convertFromNWUtoNED) {
                        magnetometerNED = AlignmentNED.getNEDfromNWU(magnetometerNED);
                    }
                    x_P_Phi = strapDownKalmanFilter.magnetometerStateUpdate(
                            currentRawSample[TIME], magnetometerNED[0], magnetometerNED[1],
                            magnetometerNED[2]);
                }
                // Zeroing the last velocity row makes the per-sample integration below start from
                // rest; index 0 holds the time and is left alone.
                lastVelocityResult_inta[1] = 0;
                lastVelocityResult_inta[2] = 0;
                lastVelocityResult_inta[3] = 0;
                // The whole speed look-ahead is discarded and its arrays returned to the pool, so
                // the next pass re-integrates speed from the reset velocity over the full window.
                speedAbsLookAheadSamples.clear();
                speedLookAheadReuseSamples.addAll(speedLookAheadSamples);
                speedLookAheadSamples.clear();
                maxSpeed3D = 0;
                nstep = nstep + 1;
                nstepold = nstep - 1;
                // Only intervals longer than T_STEP_MIN that covered more than MIN_WEG count as
                // steps, 0.5 s and 0.3 m by default. A shorter interval still resets the step
                // state below but adds no position.
                if (dtimeCurrentStep > T_STEP_MIN && deltaWeg > MIN_WEG) {
                    nAllStep++;
                    xtot_old = xTrackGlobal_tot;
                    ytot_old = yTrackGlobal_tot;
                    radiusIMU_GPS_old = radiusIMU_GPS;
                    radiusIMU_GPSDev_old = radiusIMU_GPSDev;
                    magYawAngle_old = magYawAngle;
                    // Mean of every magnetic heading since start, refreshed once per accepted
                    // step.
                    saveAvMagAngle = avMagAngle / nMagAngle;
                    // Drift removal: if the residual end velocity speedEnd grew linearly from zero
                    // during the step, its integrated error is speedEnd · dt / 2; 0.1 m/s over 1.2
                    // s removes 0.06 m.
                    dxyz_wCurrentStep[0] -= speedEnd[0] * dtimeCurrentStep / 2;
                    dxyz_wCurrentStep[1] -= speedEnd[1] * dtimeCurrentStep / 2;
                    // With the strapdown filter enabled the step vector is taken from the change
                    // of the filter's position since the last accepted step; the integrated vector
                    // above only enters through the averaging branch.
                    if (USE_STRAPDOWN_KALMAN_FILTER) {
                        // update from Kalman filter
                        xEastKalman_old = xEastKalman;
                        yNorthKalman_old = yNorthKalman;
                        zUpKalman_old = zUpKalman;
                        xEastKalman = strapDownKalmanFilter.getEastPosCoordinate();
                        yNorthKalman = strapDownKalmanFilter.getNorthPosCoordinate();
                        zUpKalman = -strapDownKalmanFilter.getDownPosCoordinate();
                        dxEastKalman = xEastKalman - xEastKalman_old;
                        dyNorthKalman = yNorthKalman - yNorthKalman_old;
                        dzUpKalman = zUpKalman - zUpKalman_old;
                        if (MERGE_POSITIONS_WITH_IMU) {
                            dxyz_wCurrentStep[0] = (dxyz_wCurrentStep[0] + dyNorthKalman) / 2;
                            dxyz_wCurrentStep[1] = (dxyz_wCurrentStep[1] - dxEastKalman) / 2;
                            dxyz_wCurrentStep[2] = (dxyz_wCurrentStep[2] + dzUpKalman) / 2;
                        } else {
                            // Filter east, north and down deltas are reordered to north, west and
                            // up: 1 m east becomes (0, −1, 0), and the position output negates y
                            // back, giving 1 m in its first coordinate.
                            dxyz_wCurrentStep[0] = dyNorthKalman;
                            dxyz_wCurrentStep[1] = -dxEastKalman;
                            dxyz_wCurrentStep[2] = dzUpKalman;
                        }
                    }
                    // Horizontal step length only; dsTrack_tot adds these per accepted step and
                    // gates the heading correction and the automatic filter tuning.
                    dsStepIMU = Math.hypot(dxyz_wCurrentStep[0], dxyz_wCurrentStep[1]);
                    dsTrack_tot += dsStepIMU;
                    // -----------------------------
                    // dh correction for slopes
                    // -----------------------------
                    dh = Math.abs(dxyz_wCurrentStep[2]);
                    // Vertical drift is removed with a smaller divisor when the height change is
                    // already below T_PRECISION: speedEnd[2] · dt / 3 instead of / 5.
                    slopeFactor = 5;
                    if (dh < T_PRECISION) {
                        slopeFactor = 3;
                    }
                    dxyz_wCurrentStep[2] -= speedEnd[2] * dtimeCurrentStep / slopeFactor;
                    dh = Math.abs(dxyz_wCurrentStep[2]);

                    // Height changes still below T_PRECISION are set to zero, and slopeCounter
                    // counts how many accepted steps in a row were level.
                    if (dh < T_PRECISION) {
                        dxyz_wCurrentStep[2] = 0;
                        slopeCounter += 1;
                    } else {
                        // With IF_TREPPE each non-level step is snapped to ±2 · STUFEN_HOEHE,
                        // keeping its sign: with the default 0.15 a change of 0.22 m becomes 0.3 m
                        // and −0.4 m becomes −0.3 m.
                        if (IF_TREPPE) {
                            dxyz_wCurrentStep[2] = dxyz_wCurrentStep[2] / dh * 2.0 * STUFEN_HOEHE;
                        }
                        slopeCounter = 0;
                    }
                    // --------------------- end dh correction -------------
                    if (HEADING_CORR && dsTrack_tot > (Math.max(INIT_ANGLE_DIST, START_DISTANCE) * 2)) {
                        // Heading correction starts only after twice the larger of INIT_ANGLE_DIST
                        // and START_DISTANCE, 10 m by default. AAccSum collects the next sample's
                        // z rate once per step past that distance but is divided by nAllStep,
                        // which also counts earlier accepted steps.
                        AAccSum += currentSamplePlusOneSample[GYRO_Z];
                        AAccAv = AAccSum / nAllStep;
                        // Yaw change since the previous ZUPT, from the gyro-yaw value; it and the
                        // resulting yaw per metre feed the stacks with their mean and standard
                        // deviation.
                        yawAngleDiff = yawAngle_new - yawAngleAtLastZUPT_old;
                        fillStack(lastStepYawAngleDiffs, YAW_ANGLES, yawAngleDiff);
                        avgStepYawAngleDiffs = averageValue(lastStepYawAngleDiffs, YAW_ANGLES);
                        stdDevStepYawAngleDiffs = standardDeviation(lastStepYawAngleDiffs,
                                YAW_ANGLES);
                        // set IMU curvature
                        IMUCurvature = yawAngleDiff / dsStepIMU;
                        // fill stacks
                        fillStack(lastImuCurvatures, YAW_ANGLES, IMUCurvature);
                        avgIMUCurvature = averageValue(lastImuCurvatures, YAW_ANGLES);
                        stdDevIMUCurvature = standardDeviation(lastImuCurvatures, YAW_ANGLES);

                        magYawAngle = Math.atan2(currentSamplePlusOneSample[MAGN_X],
                                currentSamplePlusOneSample[MAGN_Y]);
                        magYawAngleDiff = Math.abs(magYawAngle - magYawAngle_old);
                        // ABSOLUT_CORR uses the z rate as it is; otherwise the mean AAccAv is
                        // subtracted first.
                        if (ABSOLUT_CORR) {
                            AAccLim = currentSamplePlusOneSample[GYRO_Z];
                        } else {
                            AAccLim = currentSamplePlusOneSample[GYRO_Z] - AAccAv;
                        }
                        // Only rates beyond H_LOWER_LIMIT, 0.4 by default, add to corrAngleZ, and
                        // the whole accumulated angle rotates the step vector.
                        if (Math.abs(AAccLim) > H_LOWER_LIMIT) {
                            corrAngleZ += AAccLim * dtimeCurrentStep;
                            // Rotates (x, y) by −corrAngleZ: at π/2, (1, 0) becomes (0, −1).
                            dxn = dxyz_wCurrentStep[0] * Math.cos(corrAngleZ) + dxyz_wCurrentStep[1]
                                    * Math.sin(corrAngleZ);
                            dyn = -dxyz_wCurrentStep[0] * Math.sin(corrAngleZ)
                                    + dxyz_wCurrentStep[1] * Math.cos(corrAngleZ);
                            dxyz_wCurrentStep[0] = dxn;
                            dxyz_wCurrentStep[1] = dyn;
                        }
                    } // check if a z angle correction is performed
                    // The step is split into intervals of at least MIN_INT seconds, truncated: 12
                    // s with MIN_INT 5 gives 2.4, so 2 intervals. With defaults the step time
                    // stays near or below T_STEP_MAX = 2 s, giving a single interval.
                    intervals = (int) Math.max(1.0, dtimeCurrentStep / MIN_INT);
                    dtimeStepInterval = dtimeCurrentStep / intervals;
                    // Interval timestamps run from the step start to the next sample's time: for
                    // 10.0 s and a 1.2 s step, 8.8 s plus one 1.2 s interval ends at 10.0 s.
                    dts_stepStartTime = currentSamplePlusOneSample[TIME] - dtimeCurrentStep;
                    dx_stepInterval = dxyz_wCurrentStep[0] / intervals;
                    dy_stepInterval = dxyz_wCurrentStep[1] / intervals;
                    dz_stepInterval = dxyz_wCurrentStep[2] / intervals;
                    for (int j = 0; j < intervals; j++) {
                        // When GPS_RESTART and GPS_DATA are both set, as by default, increments
                        // pass through the local rotation; otherwise they are added directly.
                        if (!GPS_RESTART || !GPS_DATA) {
                            dxTrackLocal_tot += dx_stepInterval;
                            dyTrackLocal_tot += dy_stepInterval;
                            dxIMU += dx_stepInterval;
                            dyIMU += dy_stepInterval;
                        } else {
                            dx_loc = r11_loc * dx_stepInterval + r12_loc * dy_stepInterval;
                            dy_loc = r21_loc * dx_stepInterval + r22_loc * dy_stepInterval;
                            dxTrackLocal_tot += dx_loc;
                            dyTrackLocal_tot += dy_loc;
                            dxIMU += dx_loc;
                            dyIMU += dy_loc;
                        }
                        // Global position is the global rotation of the local totals, recomputed
                        // from the totals after each interval rather than accumulated.
                        xTrackGlobal_tot = r11_glob * dxTrackLocal_tot + r12_glob
                                * dyTrackLocal_tot;
                        yTrackGlobal_tot = r21_glob * dxTrackLocal_tot + r22_glob
                                * dyTrackLocal_tot;
                        xy_IMU_only[0] = r11_glob * dxIMU + r12_glob * dyIMU;
                        xy_IMU_only[1] = r21_glob * dxIMU + r22_glob * dyIMU;
                        dzTrack_tot += dz_stepInterval;
                        dts_stepStartTime += dtimeStepInterval;
                        // Every interval but the last emits an intermediate position here; the
                        // last is added after the loop, so each accepted step yields exactly
                        // intervals positions unless GPS_ONLY is set.
                        if (!GPS_ONLY && j != intervals - 1) {
                            data_p.add(new RawPosition(dts_stepStartTime, -1.0d * yTrackGlobal_tot,
                                    xTrackGlobal_tot, ztot, startDirectionGPS));
                        }
                    } // intervals
                    xy_GPS_only[0] = xy_GPS[0];
                    xy_GPS_only[1] = xy_GPS[1];
                    // Positions are emitted as (−y, x, ztot) with the step's end time. With
                    // GPS_ONLY one position per step is emitted from xy_GPS at the next sample's
                    // time.
                    if (!GPS_ONLY) {
                        data_p.add(new RawPosition(dts_stepStartTime, -yTrackGlobal_tot,
                                xTrackGlobal_tot, ztot, startDirectionGPS));
                    } else {
                        data_p.add(new RawPosition(currentSamplePlusOneSample[TIME],
                                xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
                    }
                    // Step log through the trace logger; unused columns are written as 0, and the
                    // height column is INITIAL_HEIGHT plus height.
                    if (LOG_STEP) {
                        printSteps(currentSamplePlusOneSample[TIME], nAllStep,
                                dtimeCurrentStep,
                                dsTrack_tot,
                                xTrackGlobal_tot,
                                yTrackGlobal_tot,
                                ztot, INITIAL_HEIGHT + height, radiusIMU_GPS,
                                xy_GPS[0], xy_GPS[1], angleIMU, angleGPS, angleIMUDiffGPS,
                                maxCatchGPSRadius, stepLengthIMU, stepLengthGPS, stepLengthIMUDiffGPS,
                                stdDevLastIMUDiffGPSAngles, r11_glob, r11_loc, avgCurvature,
                                avgLastIMUDiffGPSAngles, MAX_CATCH_RADIUS * fact1_fromAngleDiffStdDev
                                        * fact2_fromCurvature, xy_GPS_only[0],
                                xy_GPS_only[1], saveAvMagAngle, 0,
                                0, 0, yawKalman, 0);
                    }
                    // The settings log adds the heading atan2(dy, dx) of the final, corrected step
                    // vector, together with the current yaw threshold and magnetic noise.
                    if (LOG_SETTINGS) {
                        double temp = Math.atan2(dxyz_wCurrentStep[1], dxyz_wCurrentStep[0]);
                        printSettings(samples.get(1)[TIME], nAllStep,
                                dtimeCurrentStep,
                                dsTrack_tot,
                                xTrackGlobal_tot,
                                yTrackGlobal_tot,
                                ztot,
                                height, saveAvMagAngle,
                                0, 0, 0, yawKalman, 0, yawMag,
                                temp,
                                0,
                                0,
                                0,
                                newYawUpdate,
                                magneticNoiseControl);
                    }
                }

                // Step accumulators are reset for every ZUPT, accepted or not, before the current
                // sample's own displacement is added below, so that displacement counts toward the
                // next step.
                deltaWeg = 0;
                dxyz_wCurrentStep[0] = 0;
                dxyz_wCurrentStep[1] = 0;
                dxyz_wCurrentStep[2] = 0;
                dtimeCurrentStep = 0;
                // The gyro yaw at this ZUPT is the reference for the next step's yaw difference.
                yawAngleAtLastZUPT_old = yawAngle_new;
            } else {
                // Without a ZUPT the step time grows by one sample interval until it reaches
                // T_STEP_MAX; then displacement and time are dropped and counting restarts, while
                // deltaWeg keeps growing. With 0.01 s samples and the default 2 s this happens
                // after about 200 passes without a ZUPT.
                if (dtimeCurrentStep < T_STEP_MAX) {
                    dtimeCurrentStep += dtimeLastSample;
                } else {
                    dxyz_wCurrentStep[0] = 0;
                    dxyz_wCurrentStep[1] = 0;
                    dxyz_wCurrentStep[2] = 0;
                    dtimeCurrentStep = 0;
                }
            }
            // Per-sample integration from the last velocity row: velocity by the trapezoid rule on
            // acceleration, then displacement by the trapezoid rule on velocity. From rest with 1
            // m/s² at both ends over 0.01 s: v = 0.01 m/s and dx = (0.01 + 0) / 2 · 0.01 = 0.00005
            // m.
            newSampleV = new double[] { currentSamplePlusOneSample[TIME], 0, 0, 0 };
            dacc2 = (currentSamplePlusOneSample[ACC_X] + currentSample[ACC_X]) / 2;
            newSampleV[1] = lastVelocityResult_inta[1] + dacc2 * dtimeLastSample;
            // speed takes the new velocity as well, which seeds the next look-ahead refill at
            // index 0.
            speed[0] = newSampleV[1];
            dacc2 = (currentSamplePlusOneSample[ACC_Y] + currentSample[ACC_Y]) / 2;
            newSampleV[2] = lastVelocityResult_inta[2] + dacc2 * dtimeLastSample;
            speed[1] = newSampleV[2];
            dacc2 = (currentSamplePlusOneSample[ACC_Z] + currentSample[ACC_Z]) / 2;
            newSampleV[3] = lastVelocityResult_inta[3] + dacc2 * dtimeLastSample;
            speed[2] = newSampleV[3];
            dacc3_v = (newSampleV[1] + lastVelocityResult_inta[1]) / 2;
            dxyz_lastSample[0] = dacc3_v * dtimeLastSample;
            dacc3_v = (newSampleV[2] + lastVelocityResult_inta[2]) / 2;
            dxyz_lastSample[1] = dacc3_v * dtimeLastSample;
            dacc3_v = (newSampleV[3] + lastVelocityResult_inta[3]) / 2;
            dxyz_lastSample[2] = dacc3_v * dtimeLastSample;
            dxyz_wCurrentStep[0] += dxyz_lastSample[0];
            dxyz_wCurrentStep[1] += dxyz_lastSample[1];
            dxyz_wCurrentStep[2] += dxyz_lastSample[2];
            deltaWeg += Math.sqrt(
                    dxyz_lastSample[0] * dxyz_lastSample[0]
                            + dxyz_lastSample[1] * dxyz_lastSample[1]
                            + dxyz_lastSample[2] * dxyz_lastSample[2]
            ); // path length travelled since the last ZUPT
            // The row [time, vx, vy, vz] is stored and becomes the base for the next pass.
            data_v.add(newSampleV);
            lastVelocityResult_inta = newSampleV;
            // The parameter dump runs on every pass while nstep is 1, from the first ZUPT up to
            // the second.
            if (LOG_PARAMETERS) {
                if (nstep == 1) {
                printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT,
                        ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C,
                        IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA,
                        INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS,
                        MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING,
                        GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE,
                        GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY, BARO_DATA_FUSION, BSTACK,
                        BSTEPSTACK, INITIAL_HEIGHT, BIM_INTERACTION, ANGLE_ESTIMATION,
                        START_DISTANCE, USE_FUSION_KALMAN_FILTER, USE_GPS_IN_KALMAN,
                        USE_IMU_IN_KALMAN, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m,
                        STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg, USE_STRAPDOWN_KALMAN_FILTER,
                        USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT, MERGE_POSITIONS_WITH_IMU,
                        WITH_GYRO_ZUPT, DO_GYRO_ZUPT_ONLY);
                }
            }
        }
        // Only positions produced in this call are returned; a batch without accepted steps
        // returns an empty list.
        return data_p;
    }

    @Override
    public boolean calibrationInitialized() {
        // Calibration counts as initialized once its raw start values exist.
        return getCalibration().getRawStartwerte() != null;
    }

    @Override
    public boolean isSystemUpToSpeed() {
        // True once the acceleration look-ahead was full at the start of a pass.
        return currentLookAheadListSize >= LOOK_AHEAD;
    }

    @Override
    public CalibrationBase getCalibration() {
        return calib;
    }

    @Override
    public void initCalibration(ArrayList<double[]> val) {
        // Start values are set once; later calls are ignored while they exist.
        if (!calibrationInitialized()) {
            getCalibration().setupInitialValue(val);
        }
    }

    /**
     * @return the number of samples needed for look-ahead and acceleration averaging
     */
    @Override
    public int getNumOfSamplesNeeded() {
        // Defaults give 25: the newest acceleration average reads up to index LOOK_AHEAD +
        // ANZ_NULLWERTE − 2, 23, and the speed integration up to index LOOK_AHEAD, 20, both within
        // that count.
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }

    /**
     * Shorter step line written straight to standard output, without the magnetic and Kalman yaw
     * columns; y is negated and the r11 values are shown as acos in degrees, so r11 = 1 prints 0.
     */
    public void printSteps(double currentTime,
            int compSteps,
            double dtimeCurrentStep,
            double distance,
            double xpos,
            double ypos,
            double zpos,
            double height,
            double radiusIMU_GPS,
            double xGPS,
            double yGPS,
            double angleIMU,
            double angleGPS,
            double angleIMUDiffGPS,
            double maxCatchGPSRadius,
            double stepLengthIMU,
            double stepLengthGPS,
            double stepLengthIMUDiffGPS,
            double stdDevAngles,
            double r11_glob,
            double r11_loc,
            double avgCurvature,
            double avgAngles,
            double catchRadius,
            double xGPSOnly,
            double yGPSOnly
    ) {
        System.out.println("Step\t"
                + currentTime + "\t"
                + compSteps + "\t"
                + dtimeCurrentStep + "\t"
                + distance + "\t"
                + -ypos + "\t"
                + xpos + "\t"
                + zpos + "\t"
                + height + "\t"
                + radiusIMU_GPS + "\t"
                + xGPSOnly + "\t"
                + yGPSOnly + "\t"
                + xGPS + "\t"
                + yGPS + "\t"
                + Math.toDegrees(angleIMU) + "\t"
                + Math.toDegrees(angleGPS) + "\t"
                + angleIMUDiffGPS + "\t"
                + maxCatchGPSRadius + "\t"
                + stepLengthIMU + "\t"
                + stepLengthGPS + "\t"
                + stepLengthIMUDiffGPS + "\t"
                + stdDevAngles + "\t"
                + Math.toDegrees(Math.acos(r11_glob)) + "\t"
                + Math.toDegrees(Math.acos(r11_loc)) + "\t"
                + avgCurvature + "\t"
                + avgAngles + "\t"
                + catchRadius);
    }

    /**
     * Dumps the configuration to standard output grouped by subsystem; values are printed as
     * passed, so the caller's arguments decide what appears.
     */
    protected void printParam(double V_PRECISION, double AM_PRECISION,
            double T_STEP_MIN, double T_STEP_MAX, double MIN_WEG, double MIN_INT,
            int ANZ_NULLWERTE, int LOOK_AHEAD, double SPEED_FACTOR_A,
            double SPEED_FACTOR_B, double SPEED_FACTOR_C, boolean IF_TREPPE,
            double STUFEN_HOEHE, double STUFEN_BREITE, double T_PRECISION,
            boolean GPS_ONLY, boolean GPS_DATA, boolean INIT_GPS_ANGLE,
            boolean GPS_CATCH, boolean GPS_RESTART, double INIT_ANGLE_DIST,
            double GPS_CATCH_RADIUS, double MAX_CATCH_RADIUS, double GPS_CATCH_ANGLE,
            double GPS_STAND_DEV, double GPS_MIN_HEADING, double GPS_STEP_DIFF,
            double GPS_CURV, int GPS_ANGLES, double GPS_MAX_HEAD_DIF,
            double GPS_MIN_AV_ANGLE, double GPS_MAX_AV_ANGLE, double GPS_QUAL_FUNCT,
            boolean BARO_ONLY, boolean BARO_DATA_FUSION,
            int BSTACK, int BSTEPSTACK, double INITIAL_HEIGHT,
            boolean BIM_INTERACTION, boolean ANGLE_ESTIMATION, double START_DISTANCE,
            boolean USE_FUSION_KALMAN_FILTER, boolean USE_GPS_IN_KALMAN,
            boolean USE_IMU_IN_KALMAN, double STD_DEV_SYSTEM_M_S2, double STD_DEV_GPS_X_M,
            double STD_DEV_GPS_Y_M, double STD_DEV_SPEED_M_S, double STD_DEV_COMPASS_DEG,
            boolean USE_STRAPDOWN_KALMAN_FILTER, boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT,
            boolean MERGE_POSITIONS_WITH_IMU,
            boolean WITH_GYRO_ZUPT, boolean DO_GYRO_ZUPT_ONLY) {
        System.out.println("General Parameters\nBIM_INTERACTION\t" + BIM_INTERACTION
                + "\tANGLE_ESTIMATION\t" + ANGLE_ESTIMATION + "\tSTART_DISTANCE\t" + START_DISTANCE);
        System.out.println("Integration3Foot Parameters\nV_PRECISION\t" + V_PRECISION
                + "\tAM_PRECISION\t" + AM_PRECISION + "\tT_STEP_MIN\t" + T_STEP_MIN
                + "\tT_STEP_MAX\t" + T_STEP_MAX + "\tMIN_WEG\t" + MIN_WEG + "\tMIN_INT\t" + MIN_INT
                + "\nANZ_NULLWERTE\t" + ANZ_NULLWERTE + "\tLOOK_AHEAD\t" + LOOK_AHEAD
                + "\tSPEED_FACTOR_A\t" + SPEED_FACTOR_A + "\tSPEED_FACTOR_B\t" + SPEED_FACTOR_B
                + "\tSPEED_FACTOR_C\t" + SPEED_FACTOR_C + "\tIF_TREPPE\t" + IF_TREPPE
                + "\nSTUFEN_HOEHE\t" + STUFEN_HOEHE + "\tSTUFEN_BREITE\t" + STUFEN_BREITE
                + "\tT_PRECISION\t" + T_PRECISION);
        System.out.println("GPS Fusion Parameters\nGPS_ONLY\t" + GPS_ONLY + "\tGPS_DATA\t" + GPS_DATA
                + "\tINIT_GPS_ANGLE\t" + INIT_GPS_ANGLE + "\tGPS_CATCH\t" + GPS_CATCH
                + "\tGPS_RESTART\t" + GPS_RESTART + "\tINIT_ANGLE_DIST\t" + INIT_ANGLE_DIST
                + "\nGPS_CATCH_RADIUS\t" + GPS_CATCH_RADIUS + "\tMAX_CATCH_RADIUS\t" + MAX_CATCH_RADIUS
                + "\tGPS_CATCH_ANGLE\t" + GPS_CATCH_ANGLE + "\tGPS_STAND_DEV\t" + GPS_STAND_DEV
                + "\tGPS_MIN_HEADING\t" + GPS_MIN_HEADING + "\tGPS_STEP_DIFF\t" + GPS_STEP_DIFF
                + "\nGPS_CURV\t" + GPS_CURV + "\tGPS_ANGLES\t" + GPS_ANGLES
                + "\tGPS_MAX_HEAD_DIF\t" + GPS_MAX_HEAD_DIF + "\tGPS_MIN_AV_ANGLE\t" + GPS_MIN_AV_ANGLE
                + "\tGPS_MIN_AV_ANGLE\t" + GPS_MAX_AV_ANGLE + "\tGPS_QUAL_FUNCT\t" + GPS_QUAL_FUNCT);
        System.out.println("Barometer Fusion Parameters\nBARO_ONLY\t" + BARO_ONLY
                + "\tBARO_DATA_FUSION\t" + BARO_DATA_FUSION + "\tBSTACK\t" + BSTACK
                + "\tBSTEPSTACK\t" + BSTEPSTACK + "\tINITIAL_HEIGHT\t" + INITIAL_HEIGHT);
        System.out.println("Kalman Filter Parameters\nUSE_KALMAN_FILTER\t" + USE_FUSION_KALMAN_FILTER
                + "\tUSE_GPS_IN_KALMAN\t" + USE_GPS_IN_KALMAN + "\tUSE_IMU_IN_KALMAN\t" + USE_IMU_IN_KALMAN
                + "\tSTD_DEV_SYSTEM_m_s2\t" + STD_DEV_SYSTEM_M_S2 + "\tSTD_DEV_GPS_X_m\t" + STD_DEV_GPS_X_M
                + "\tSTD_DEV_GPS_Y_m\t" + STD_DEV_GPS_Y_M + "\nSTD_DEV_SPEED_m_s\t" + STD_DEV_SPEED_M_S
                + "\tSTD_DEV_COMPASS_deg\t" + STD_DEV_COMPASS_DEG);
        System.out.println("Kalman Filter Strap Down Parameters\nUSE_STRAPDOWN_KALMAN_FILTER\t"
                + USE_STRAPDOWN_KALMAN_FILTER + "\tUSE_XSENS_INITIAL_ALLIGNMENT\t"
                + USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT + "\tMERGE_POSITIONS_WITH_IMU\t"
                + MERGE_POSITIONS_WITH_IMU);
        System.out.println("Gyro ZUPT Finding\nWITH_GYRO_ZUPT\t" + WITH_GYRO_ZUPT
                + "\tDO_GYRO_ZUPT_ONLY\t" + DO_GYRO_ZUPT_ONLY);
    }

    /**
     * Prints the filter's yaw next to the magnetic yaw in degrees with comma decimals. Roll, pitch
     * and yaw are rows 0 to 2 of x_P_Phi[0]; the newest raw sample's magnetometer y and z are
     * negated before AlignmentNED uses them, matching the NWU to NED sign flip.
     */
    protected void outputYaw(String dist,
            Matrix[] x_P_Phi) {
        double roll = Math.toDegrees(x_P_Phi[0].get(0, 0));
        double pitch = Math.toDegrees(x_P_Phi[0].get(1, 0));
        double yaw = Math.toDegrees(x_P_Phi[0].get(2, 0));
        System.out.println(dist + " State Yaw | magnetic Yaw on ZUPT [deg]:\t"
                + commaDecimalFormat.format(yaw)
                + "\t"
                + commaDecimalFormat.format(Math.toDegrees(AlignmentNED.getMagneticYaw_rad(
                        roll,
                        pitch,
                        rawSamples.get(0)[MAGN_X],
                        -rawSamples.get(0)[MAGN_Y],
                        -rawSamples.get(0)[MAGN_Z])))
                );
    }

    /**
     * One tab-separated line per position with comma decimals: time, x, y, z.
     */
    protected void logPositionToConsole(ArrayList<RawPosition> data_p) {
        for (RawPosition pos : data_p) {
            System.out.println(commaDecimalFormat.format(pos.timestamp)
                    + "\t"
                    + commaDecimalFormat.format(pos.x)
                    + "\t"
                    + commaDecimalFormat.format(pos.y)
                    + "\t"
                    + commaDecimalFormat.format(pos.z));
        }
    }

    /**
     * Builds the strapdown filter from the calibration: initial attitude, gyro bias from the
     * calibration mean, zero attitude-bias and accelerometer-bias states, and a gravity-corrected
     * accelerometer bias computed for the initial attitude. The filter is then registered with the
     * calibration.
     */
    private void initializeKalmanStrapdown() {
        double[] initialRollPitchYawNED;
        String initMsg;
        // The initial attitude comes either from the sensor's rotation matrix of the calibration
        // or from the static coarse alignment; both give a NED roll-pitch-yaw array in radians.
        if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT) {
            initialRollPitchYawNED = AlignmentNED
                    .getRollPitchYawNEDColVecFromNWURotationMatrix(
                            new Matrix(calib.getNWURotationMatrixOfCalibration()))
                    .getColumnPackedCopy();
            initMsg = "*** use Xsens for INITIAL ALIGNMENT ***\n";
        } else {
            initialRollPitchYawNED = calib.calculateStaticCalibrationRollPitchYawNED();
            initMsg = "*** use INITIAL COARSE ALGINMENT ***\n";
        }
        // Adds the manual clockwise heading correction to the initial yaw: 5° adds about 0.0873
        // rad.
        initialRollPitchYawNED[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
        log.info("\n" + initMsg
                + "\tinitial roll [deg]: " + Math.toDegrees(initialRollPitchYawNED[0])
                + "\n\tinitial pitch [deg]: " + Math.toDegrees(initialRollPitchYawNED[1])
                + "\n\tinitial yaw [deg]: " + Math.toDegrees(initialRollPitchYawNED[2]) + "\n");
        final double[] rollPitchYawBiasStateNED = new double[] { 0.0, 0.0, 0.0 };
        final double[] accelerometerBiasStateColVecNED = new double[] { 0.0, 0.0, 0.0 };
        final double[] gyroBiasStateColVecNED = calib.getRawGyroscopeCalibrationMeanNED_rad_s();
        log.info("\nSet Gyro Bias [rad/s]\n\t" + gyroBiasStateColVecNED[0] + " | "
                + gyroBiasStateColVecNED[1] + " | " + gyroBiasStateColVecNED[2]);
        // The accelerometer bias is computed in NWU from the initial attitude's rotation matrix
        // and converted to NED before it reaches the filter.
        final double[] accBiasCorrectedGrav_ms2 = calib
                .getRawAccelerometerCalibrationBiasNWU_m_s2(AlignmentNED
                        .getRotationMatrixFromRollPitchYawColVec(
                                new Matrix(new double[][] { initialRollPitchYawNED }).transpose())); // in
                                                                                                     // NWU!
        final double[] accBiasCorrectedGrav_NED = AlignmentNED
                .getNEDfromNWU(accBiasCorrectedGrav_ms2);
        log.info("\nSet Acc Bias [m/s^2]\n\t" + accBiasCorrectedGrav_NED[0]
                + " | " + accBiasCorrectedGrav_NED[1] + " | " + accBiasCorrectedGrav_NED[2]);
        // A processing frequency of zero or below is passed as −1.0; sensorPrefs comes from the
        // base class.
        strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter",
                false, false, initialRollPitchYawNED,
                rollPitchYawBiasStateNED,
                accelerometerBiasStateColVecNED,
                gyroBiasStateColVecNED,
                accBiasCorrectedGrav_NED,
                KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0 ? KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1.0,
                sensorPrefs);
        // Registered once, right after creation, so the calibration can notify the filter.
        calib.registerObserver(strapDownKalmanFilter);
    }

    /**
     * Prints time, gyro rates and accelerations of the first raw sample in the given list to
     * standard output.
     */
    private void logRawSampleData(String dist, List<double[]> rawSamples) {
        System.out.println("\n\n" + dist + "+++ rawTime:" + (rawSamples.get(0)[TIME])
                + "s\n"
                + (rawSamples.get(0)[GYRO_X]) + "rad/s\t"
                + (rawSamples.get(0)[GYRO_Y]) + "rad/s\t"
                + (rawSamples.get(0)[GYRO_Z]) + "rad/s\n\t"
                + (rawSamples.get(0)[ACC_X]) + "m/s2\t"
                + (rawSamples.get(0)[ACC_Y]) + "m/s2\t"
                + (rawSamples.get(0)[ACC_Z]) + "m/s2\t");
    }

    /**
     * Full step line through the trace logger, the form positionFromAcceleration calls; beyond the
     * short form it prints the mean magnetic heading in degrees and the Kalman yaw with its sign
     * flipped.
     */
    public void printSteps(double currentTime,
            int compSteps,
            double dtimeCurrentStep,
            double distance,
            double xpos,
            double ypos,
            double zpos,
            double height,
            double radiusIMU_GPS,
            double xGPS,
            double yGPS,
            double angleIMU,
            double angleGPS,
            double angleIMUDiffGPS,
            double maxCatchGPSRadius,
            double stepLengthIMU,
            double stepLengthGPS,
            double stepLengthIMUDiffGPS,
            double stdDevAngles,
            double r11_glob,
            double r11_loc,
            double avgCurvature,
            double avgAngles,
            double catchRadius,
            double xGPSOnly,
            double yGPSOnly,
            double avMagAngle,
            double spare1,
            double spare2,
            double spare3,
            double yawKalman,
            double spare4
    ) {
        print("Step\t"
                + currentTime + "\t"
                + compSteps + "\t"
                + dtimeCurrentStep + "\t"
                + distance + "\t"
                + -ypos + "\t"
                + xpos + "\t"
                + zpos + "\t"
                + height + "\t"
                + radiusIMU_GPS + "\t"
                + xGPSOnly + "\t"
                + yGPSOnly + "\t"
                + xGPS + "\t"
                + yGPS + "\t"
                + Math.toDegrees(angleIMU) + "\t"
                + Math.toDegrees(angleGPS) + "\t"
                + angleIMUDiffGPS + "\t"
                + maxCatchGPSRadius + "\t"
                + stepLengthIMU + "\t"
                + stepLengthGPS + "\t"
                + stepLengthIMUDiffGPS + "\t"
                + stdDevAngles + "\t"
                + Math.toDegrees(Math.acos(r11_glob)) + "\t"
                + Math.toDegrees(Math.acos(r11_loc)) + "\t"
                + avgCurvature + "\t"
                + avgAngles + "\t"
                + catchRadius + "\t"
                + Math.toDegrees(avMagAngle) + "\t"
                + spare1 + "\t"
                + spare2 + "\t"
                + spare3 + "\t"
                + -Math.toDegrees(yawKalman) + "\t"
                + Math.toDegrees(spare4));
    }

    /**
     * Tab-separated settings line through the trace logger: track state, angles in degrees with
     * the Kalman yaw negated, then the configuration flags, yaw thresholds, angle-test interval,
     * and the current yaw threshold and magnetic noise.
     */
    private void printSettings(double currentTime,
            int compSteps,
            double dtimeCurrentStep,
            double distance,
            double xpos,
            double ypos,
            double zpos,
            double height,
            double avMagAngle,
            double spare1,
            double spare2,
            double spare3,
            double yawKalman,
            double spare4,
            double yawMag,
            double stepHeading,
            double spare5,
            double spare6,
            double spare7,
            double newYawUpdate,
            double magneticNoiseControl
    ) {
        print("Settings\t"
                + currentTime + "\t"
                + compSteps + "\t"
                + dtimeCurrentStep + "\t"
                + distance + "\t"
                + -ypos + "\t"
                + xpos + "\t"
                + zpos + "\t"
                + height + "\t"
                + Math.toDegrees(avMagAngle) + "\t"
                + spare1 + "\t"
                + spare2 + "\t"
                + spare3 + "\t"
                + -Math.toDegrees(
                        yawKalman) + "\t"
                + Math.toDegrees(
                        spare4) + "\t"
                + Math.toDegrees(
                        yawMag) + "\t"
                + Math.toDegrees(
                        stepHeading) + "\t"
                + spare5 + "\t"
                + spare6 + "\t"
                + spare7 + "\t"
                + AUTOMATIC_PARAMETER_SETTING + "\t"
                + USE_STRAPDOWN_KALMAN_FILTER + "\t"
                + MERGE_POSITIONS_WITH_IMU + "\t"
                + USE_SENSOR_PROVIDED_ALIGNMENT
                + "\tSENSOR_ALIGNMENT_THRESHOLD\tANGLE_DIFFERENCE_SLOPE\t"
                + UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t"
                + LOWER_YAW_UPDATE_THRESHOLD_DEG
                + "\tTRY_GYRO_RECALIBRATIONS\tFORCE_RECALCULATED_GYRO_BIAS\t"
                + TIME_INTERVAL_FOR_ANGLE_TESTS + "\t"
                + newYawUpdate + "\t"
                + magneticNoiseControl);
    }

    /**
     * Writes one ZUPT diagnostic line through the trace logger: the first ten columns of the
     * sample, the look-ahead values, all eight criteria, speedEnd, the displacement and the
     * attitude in degrees with yaw negated. The sample needs at least ten entries.
     */
    public void printZUPT(int zuptStep, double[] sample,
            double dtim2, double averageAcc,
            double speed3D, double saveSpeed3D,
            double minSpeed3D, double maxSpeed3D,
            double speedDiff, double factorVelocity,
            double[] speed,
            double saveAverageAcc, double minAverageAcc,
            double saveAAcc, double minAAcc,
            double vFact,
            boolean criteria, double amFact,
            boolean c1, boolean c2, boolean c3, boolean c4,
            boolean c5, boolean c6, boolean c7, boolean c8,
            double dtFact,
            double[] speedEnd, double[] dxyz,
            double roll, double pitch, double yaw,
            double nextYawMag, double yawMag,
            double newYawUpdate, double magneticNoiseControl) {

        print(zuptStep + "\t" + sample[0] + "\t" + sample[1] + "\t" + sample[2] + "\t" +
                sample[3] + "\t" + sample[4] + "\t" + sample[5] + "\t" + sample[6] + "\t" +
                sample[7] + "\t" + sample[8] + "\t" + sample[9] + "\t" + dtim2 + "\t" +
                averageAcc + "\t" + dtFact + "\t" + speed3D + "\t" + saveSpeed3D + "\t" +
                minSpeed3D + "\t" + maxSpeed3D + "\t" + speedDiff + "\t" + factorVelocity + "\t" +
                speed[0] + "\t" + speed[1] + "\t" + speed[2] + "\t" +
                saveAverageAcc + "\t" + minAverageAcc + "\t" + saveAAcc + "\t" + minAAcc + "\t" +
                vFact + "\t" + criteria + "\t" + amFact + "\t" +
                c1 + "\t" + c2 + "\t" + c3 + "\t" + c4 + "\t" +
                c5 + "\t" + c6 + "\t" + c7 + "\t" + c8 + "\t" +
                speedEnd[0] + "\t" + speedEnd[1] + "\t" + speedEnd[2] + "\t" +
                dxyz[0] + "\t" + dxyz[1] + "\t" + dxyz[2] + "\t" +
                Math.toDegrees(roll) + "\t" + -Math.toDegrees(yaw) + "\t" + Math.toDegrees(pitch) + "\t" +
                nextYawMag + "\t" + yawMag + "\t" + newYawUpdate + "\t" + magneticNoiseControl);
    }

    /**
     * Longer variant of the parameter dump through the trace logger, which also covers the
     * strapdown tuning values passed in.
     */
    private void printParam(double V_PRECISION, double AM_PRECISION,
            double T_STEP_MIN, double T_STEP_MAX, double MIN_WEG, double MIN_INT,
            int ANZ_NULLWERTE, int LOOK_AHEAD, double SPEED_FACTOR_A,
            double SPEED_FACTOR_B, double SPEED_FACTOR_C, boolean IF_TREPPE,
            double STUFEN_HOEHE, double STUFEN_BREITE, double T_PRECISION,
            boolean GPS_ONLY, boolean GPS_DATA, boolean INIT_GPS_ANGLE,
            boolean GPS_CATCH, boolean GPS_RESTART, double INIT_ANGLE_DIST,
            double GPS_CATCH_RADIUS, double MAX_CATCH_RADIUS, double GPS_CATCH_ANGLE,
            double GPS_STAND_DEV, double GPS_MIN_HEADING, double GPS_STEP_DIFF,
            double GPS_CURV, int GPS_ANGLES, double GPS_MAX_HEAD_DIF,
            double GPS_MIN_AV_ANGLE, double GPS_MAX_AV_ANGLE, double GPS_QUAL_FUNCT,
            boolean BARO_ONLY, boolean BARO_DATA_FUSION,
            int BSTACK, int BSTEPSTACK, double INITIAL_HEIGHT,
            double POS_INTERVAL, boolean BIM_INTERACTION, boolean ANGLE_ESTIMATION,
            double START_DISTANCE, boolean USE_STRAPDOWN_KALMAN_FILTER,
            boolean USE_SENSOR_ALIGNMENT, boolean MERGE_POSITIONS_WITH_IMU,
            double YAW_UPDATE_THRESHOLD_DEG, boolean TRY_GYRO_RECALIBRATIONS,
            boolean FORCE_RECALCULATED_GYRO_BIAS, double SENSOR_ALIGNMENT_THRESHOLD,
            double INITIAL_MAGNETIC_NOISE_CONTROL
    ) {
        print("Initial General Parameters\nPOS_INTERVAL\t" + POS_INTERVAL + "\tBIM_INTERACTION\t"
                + BIM_INTERACTION + "\tANGLE_ESTIMATION\t" + ANGLE_ESTIMATION
                + "\tSTART_DISTANCE\t" + START_DISTANCE);
        print("Integration3Foot Parameters\nV_PRECISION\t" + V_PRECISION + "\tAM_PRECISION\t"
                + AM_PRECISION + "\tT_STEP_MIN\t" + T_STEP_MIN + "\tT_STEP_MAX\t" + T_STEP_MAX
                + "\tMIN_WEG\t" + MIN_WEG + "\tMIN_INT\t" + MIN_INT + "\nANZ_NULLWERTE\t" + ANZ_NULLWERTE
                + "\tLOOK_AHEAD\t" + LOOK_AHEAD + "\tSPEED_FACTOR_A\t" + SPEED_FACTOR_A
                + "\tSPEED_FACTOR_B\t" + SPEED_FACTOR_B + "\tSPEED_FACTOR_C\t" + SPEED_FACTOR_C
                + "\tIF_TREPPE\t" + IF_TREPPE + "\nSTUFEN_HOEHE\t" + STUFEN_HOEHE
                + "\tSTUFEN_BREITE\t" + STUFEN_BREITE + "\tT_PRECISION\t" + T_PRECISION);
        print("GPS Fusion Parameters\nGPS_ONLY\t" + GPS_ONLY + "\tGPS_DATA\t" + GPS_DATA
                + "\tINIT_GPS_ANGLE\t" + INIT_GPS_ANGLE + "\tGPS_CATCH\t" + GPS_CATCH
                + "\tGPS_RESTART\t" + GPS_RESTART + "\tINIT_ANGLE_DIST\t" + INIT_ANGLE_DIST
                + "\nGPS_CATCH_RADIUS\t" + GPS_CATCH_RADIUS + "\tMAX_CATCH_RADIUS\t" + MAX_CATCH_RADIUS
                + "\tGPS_CATCH_ANGLE\t" + GPS_CATCH_ANGLE + "\tGPS_STAND_DEV\t" + GPS_STAND_DEV
                + "\tGPS_MIN_HEADING\t" + GPS_MIN_HEADING + "\tGPS_STEP_DIFF\t" + GPS_STEP_DIFF
                + "\nGPS_CURV\t" + GPS_CURV + "\tGPS_ANGLES\t" + GPS_ANGLES
                + "\tGPS_MAX_HEAD_DIF\t" + GPS_MAX_HEAD_DIF + "\tGPS_MIN_AV_ANGLE\t" + GPS_MIN_AV_ANGLE
                + "\tGPS_MIN_AV_ANGLE\t" + GPS_MAX_AV_ANGLE + "\tGPS_QUAL_FUNCT\t" + GPS_QUAL_FUNCT);
        print("Barometer Fusion Parameters\nBARO_ONLY\t" + BARO_ONLY + "\tBARO_DATA_FUSION\t"
                + BARO_DATA_FUSION + "\tBSTACK\t" + BSTACK + "\tBSTEPSTACK\t" + BSTEPSTACK
                + "\tINITIAL_HEIGHT\t" + INITIAL_HEIGHT);
        print("Kalman Filter Strap Down Parameters\nUSE_STRAPDOWN_KALMAN_FILTER\t"
                + USE_STRAPDOWN_KALMAN_FILTER + "\tUSE_XSENS_ALLIGNMENT\t" + USE_SENSOR_ALIGNMENT
                + "\tMERGE_POSITIONS_WITH_IMU\t" + MERGE_POSITIONS_WITH_IMU
                + "\tYAW_UPDATE_THRESHOLD_DEG\t" + YAW_UPDATE_THRESHOLD_DEG
                + "\nTRY_GYRO_RECALIBRATIONS\t" + TRY_GYRO_RECALIBRATIONS
                + "\tFORCE_RECALCULATED_GYRO_BIAS\t" + FORCE_RECALCULATED_GYRO_BIAS
                + "\tSENSOR_ALIGNEMENT_THRESHOLD\t" + SENSOR_ALIGNMENT_THRESHOLD
                + "\tINITIAL_MAGNETIC_NOISE_CONTROL\t" + INITIAL_MAGNETIC_NOISE_CONTROL);
    }

    /**
     * Pushes newValue onto a fixed-length stack: entries shift one place toward the end and the
     * last one drops, so [a, b, c] with n becomes [n, a, b]. length must not exceed the array
     * size.
     */
    protected static void fillStack(double[] values, int length, double newValue) {
        for (int i = length - 1; i >= 1; i--) {
            values[i] = values[i - 1];
        }
        values[0] = newValue;
    }

    /**
     * The same shift applied to each of the four columns of a coordinate stack, so every row needs
     * at least four entries.
     */
    protected static void fillCoordStack(double[][] values, int length,
            double[] newValue) {
        for (int j = 0; j < 4; j++) {
            for (int i = length - 1; i >= 1; i--) {
                values[i][j] = values[i - 1][j];
            }
            values[0][j] = newValue[j];
        }
    }

    /**
     * Sample standard deviation with divisor length − 1: for [1, 2, 3] the squared deviations sum
     * to 2, giving sqrt(2 / 2) = 1. With length 1 it divides 0.0 by 0 and returns NaN.
     */
    protected static double standardDeviation(double[] values, int length) {
        double averageValue = averageValue(values, length);
        double sigmaPow2 = 0.0;
        for (int i = 0; i < length; i++) {
            sigmaPow2 += Math.pow(values[i] - averageValue, 2);
        }
        return Math.sqrt(sigmaPow2 / (length - 1));
    }

    /**
     * Arithmetic mean of the first length entries; length 0 yields NaN from 0.0 / 0.
     */
    protected static double averageValue(double[] values, int length) {
        double averageValue = 0.0;
        for (int i = 0; i < length; i++) {
            averageValue += values[i];
        }
        averageValue /= length;
        return averageValue;
    }

    /**
     * Diagnostic lines go to the separately named logger at trace level, not to standard output.
     */
    protected void print(String message) {
        algorithmDetails.trace(message);
    }

    /**
     * Always reports that pressure or GPS data are required.
     */
    @Override
    public boolean needsPressureOrGPSData() {
        return true;
    }

}
