/*
 * Turns a stream of gravity-cleaned and raw 9-axis IMU samples into timestamped positions. It
 * detects zero-velocity moments (steps) and integrates acceleration between them. Each call to
 * positionFromAcceleration slides one sample at a time through a window and feeds raw gyro and
 * accelerometer data to a strapdown Kalman filter. It also turns GPS and barometer readings into a
 * local offset and a pressure stack, then scans the next LOOK_AHEAD samples to decide whether the
 * current sample ends a step. At a step, processZUPTstate zeroes velocity, emits positions,
 * rotates them by GPS-estimated heading, optionally fuses them with GPS in a second Kalman filter,
 * and snaps them to GPS when both agree. All of this state lives in fields that persist across
 * calls, so one instance follows one continuous walk.
 */
package at.ixdavan.bauinf.sensor.lpms;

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
 * <i>IMU Integration and Modified Dead Reckoning</i> PDR algorithm for low-cost IMUs (usually hand-held) with 9-DoF.
 * Merges position information from GPS, barometer, and IMU.
 */
public class LpmsIntegration4GpsImuKalman extends LpmsBaseIntegration {

	protected static final Logger log = Logger.getLogger(LpmsIntegration4GpsImuKalman.class);

	/**
	 * Formatter for console position output: at most four fraction digits, with a comma as decimal
	 * separator, so 3.14159 prints as 3,1416.
	 */
	protected static final DecimalFormat commaDecimalFormat;

	static {
		// The symbols are built by hand so the separators do not depend on the default locale.
		DecimalFormatSymbols custom = new DecimalFormatSymbols();
		custom.setDecimalSeparator(',');
		custom.setGroupingSeparator('.');
		commaDecimalFormat = new DecimalFormat("#.####", custom);
	}

	public final boolean DEBUG = false;

	// Integrator Flags and constants
	protected final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
	/**
	 * Write strapdown Kalman Filter output to separate log files
	 */
	protected final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;
	//---------------------------------Intergration----------------
	/**
	 * accumulated duration of the current step
	 */
	private double dt = 0.0;
	/**
	 * Speed magnitude at the current sample, taken from row 0 of the look-ahead window; the _old
	 * copy holds the value saved at the last accepted step.
	 */
	private double saveSpeed3D;
	private double saveSpeed3D_old;
	/**
	 * Largest saveSpeed3D since the last ZUPT; it drives factorVelocity and the acceleration
	 * boundary, and processZUPTstate resets it to zero.
	 */
	private double maxSpeed3D;
	/**
	 * Number of ZUPT states detected so far; while it is 0 the barometer is re-initialised every
	 * sample and the step-time term of the criteria is ignored.
	 */
	private int nstep = 0;
	private int nstepold = 0;
	/**
	 * Controls how much of the window the acceleration-jump filter scans: index 1 on the first
	 * sample, index 2 on the second, and from then on only the newest index LOOK_AHEAD.
	 */
	private int nlook = 0;
	private int nLookAhead = 0;
	/**
	 * Width of a look-ahead row: averaged acceleration magnitude, magnitude of columns 4 to 6,
	 * speed magnitude, then the three speed components.
	 */
	private int nDIM = 6;
	/**
	 * Sample count and sum of magnetometer yaw during the current step; processZUPTstate divides
	 * them into saveAvMagAngle and clears both.
	 */
	private int nMagAngle = 0;
	private int nAngleDiffKalman = 0;
	/**
	 * Number of accepted steps, i.e. ZUPTs whose duration and horizontal length passed the
	 * thresholds.
	 */
	private int nAllStep;
	/**
	 * IMU-only path totals, built like dxtot/dytot but never overwritten by a GPS catch; they feed
	 * xy_IMU_only.
	 */
	private double dxIMU;
	private double dyIMU;
	/**
	 * Horizontal length of the current step, recomputed after each correction of dxyz_w.
	 */
	private double dsIMU;
	/**
	 * Displacement summed over the current step before any heading rotation; dxyz_old keeps the
	 * previous step's value for the MAX_WEG fallback.
	 */
	private double[] dxyz_w = {0.0 , 0.0, 0.0};
	private double[] dxyz_old = {0.0 , 0.0, 0.0};
	/**
	 * Displacement of the latest sample interval alone, from the trapezoid integration in the main
	 * loop.
	 */
	private double[] dxyz = {0.0 , 0.0, 0.0};
	/**
	 * Velocity from the main integration; lookAheadAndAnalyzeFollowingDataValues extends it
	 * forward through the window, chaining rows through speed_old.
	 */
	private double[] speed = {0.0 , 0.0, 0.0};
	private double[] speed_old = {0.0 , 0.0, 0.0};
	/**
	 * Velocity components at the current sample, copied from row 0 of the look-ahead window and
	 * used by drift, velocity and stair compensation.
	 */
	private double[] speedEnd = {0.0, 0.0, 0.0};
	private double[] speedEnd_old = {0.0, 0.0, 0.0};
	/**
	 * Offsets subtracted from columns 1 to 3 of the second window sample each iteration; index 0
	 * lines up with the timestamp column and is not used.
	 */
	private double[] corrAcc = {0.0, 0.0, 0.0, 0.0};
	/**
	 * Ring of LOOK_AHEAD rows by nDIM columns; each fill shifts rows toward index 0 and appends at
	 * the end.
	 */
	private double[][] lookAheadArr;
	//----------- state variables -------------------------
	private double dstot, xtot, ytot, ztot, xtot_old, ytot_old;
	/**
	 * Unrotated running sums of step displacements; xtot/ytot are these sums rotated by r11..r22,
	 * and dztot is the vertical sum before baro replacement.
	 */
	private double dxtot, dytot, dztot;
	//------------------ GPS ---------------------------
	private boolean startDirectionGPS = false;
	/**
	 * Set false when a heading re-estimate passes its test; the end-of-step block then installs
	 * r12_test into the local rotation and sets it true again.
	 */
	private boolean currentGPSDirection = true;
	/**
	 * Number of GPS updates processed; 0 means no GPS origin yet, so every rotation estimate is
	 * skipped.
	 */
	private int nGPS = 0;
	/**
	 * Consecutive steps where IMU and GPS agree in heading and step length; it scales the catch
	 * radius and is cleared on disagreement or after a snap.
	 */
	private int parCounter = 0;
	/**
	 * Steps since the last heading re-estimation; at least GPS_ANGLES are needed before the next
	 * one.
	 */
	private int corrCounter = 0;
	/**
	 * Reset to zero after every accepted step; the displacement corrections run only while it is
	 * zero.
	 */
	private int moveCounter = 0;
	/**
	 * Global rotation taken from the initial GPS heading, identity until then; it maps dxtot/dytot
	 * to xtot/ytot, and its transpose maps a snapped position back.
	 */
	private double r11 = 1.0, r12 = 0.0, r21 = 0.0, r22 = 1.0;
	/**
	 * Local rotation applied to every step piece before summation when GPS_RESTART and GPS_DATA
	 * are on; updated by each accepted heading re-estimate.
	 */
	private double r11_loc = 1.0, r12_loc = 0.0, r21_loc = 0.0, r22_loc = 1.0;
	/**
	 * Current GPS offset from the first fix, from Coordinate.getDelta2D, replaced by the fusion
	 * filter output once that filter runs.
	 */
	private double[] xy_GPS = {0.0 , 0.0, 0.0};
	/**
	 * Copy of xy_GPS taken before fusion, kept only for the step log.
	 */
	private double[] xy_GPS_only = {0.0, 0.0, 0.0};
	private double[] xy_IMU_only = {0.0, 0.0};
	/**
	 * IMU x, IMU y, GPS x, GPS y of the current step, pushed into lastCoordinates.
	 */
	private double[] xy = new double[4];
	/**
	 * Consecutive steps judged level; when it equals BSTEPMATCHING the barometric height
	 * overwrites dztot.
	 */
	private int slopeCounter = 0;
	//---------------- Barometric fusion-------------------------------
	private double startBaro, height, validBaro = 0.0;
	/**
	 * Fixed-size stacks with the newest value at index 0, sized in the constructor from
	 * GPS_ANGLES, BSTACK and BSTEPSTACK.
	 */
	private double[] lastAngles;
	private double[] lastCurvatures;
	private double[][] lastCoordinates;
	private double[] lastBaros;
	private double[] lastHeight;
	//--------------- Kalman Filter Fusion ---------------------------
	private final KalmanFilter kalmanGPSImuFusionFilter;
	//--------------- Strapdown Kalman Filter------------------------
	private IMUStrapdownKalman strapDownKalmanFilter = null;
	/**
	 * -1 marks that no sample has been seen; the first call records its first timestamp here.
	 */
	private double integrationStartSampleTime = -1.0;

	/**
	 * last gyro bias change reported by the calibration
	 */
	private Double gyroBiasChangeTime = null;
	/**
	 * Gyro bias reported by gyroCalibrationChanged; printZUPT appends it to one log line and then
	 * sets all three back to null.
	 */
	private Double currentGyroBiasX = null;
	private Double currentGyroBiasY = null;
	private Double currentGyroBiasZ = null;
	//--------------- calibration
	private LpmsCalibration calib;
	//--------------- Prefs
	/**
	 * Calibrations for Acceleration and Magnetometer precision sensibility
	 */
	public final double SENSITIVITY;
	public final double SENSITIVITY_FACTOR;
	/**
	 * maximum jump of the acceleration magnitude between consecutive samples
	 */
	public final double ACC_FAULT;
	/**
	 * Enables the check that flattens a step whose horizontal acceleration peak exceeds the
	 * running average by more than KICK_THRESHOLD.
	 */
	public final boolean KICK_CHECK;
	public final double KICK_THRESHOLD;
	/**
	 * Precision difference between two measured Velocity
	 */
	protected final double V_PRECISION;
	/**
	 * Scales the averaged-acceleration threshold of criterion 2 and, squared, the vertical
	 * acceleration test S7.
	 */
	protected final double AM_PRECISION;
	/**
	 * T_STEP_MIN is the shortest step duration that may end in a ZUPT; T_STEP_MAX is the longest
	 * accumulation before the displacement is discarded.
	 */
	protected final double T_STEP_MIN;
	protected final double T_STEP_MAX;
	/**
	 * A step shorter horizontally than MIN_WEG is dropped; one longer than MAX_WEG is replaced by
	 * the previous step's displacement.
	 */
	protected final double MIN_WEG;
	protected final double MAX_WEG;
	/**
	 * Target duration of one emitted position when a long step is split into pieces.
	 */
	protected final double MIN_INT;
	/**
	 * Number of consecutive samples averaged per look-ahead row; row m reads samples m to
	 * m+ANZ_NULLWERTE-1, so the window needs LOOK_AHEAD + ANZ_NULLWERTE samples.
	 */
	protected final int ANZ_NULLWERTE; // 0 < ANZ_NULLWERTE <= LOOK_AHEAD
	protected final int LOOK_AHEAD;
	/**
	 * A*x^3 + B*x + C, velocity factor depending on the maximum speed
	 */
	protected final double SPEED_FACTOR_A;
	/**
	 * With the defaults, maxSpeed3D 2 gives 0.06*8 - 0.4 + 1.2 = 1.28, and 0 gives 1.2.
	 */
	protected final double SPEED_FACTOR_B;
	protected final double SPEED_FACTOR_C;
	/**
	 * stair parameters
	 */
	protected final boolean IF_TREPPE;
	/**
	 * With IF_TREPPE on, each non-level step's vertical displacement becomes plus or minus twice
	 * this height.
	 */
	protected final double STUFEN_HOEHE;
	protected final double STUFEN_BREITE;
	/**
	 * A step whose absolute vertical displacement is below this value counts as level and gets
	 * zero height change.
	 */
	protected final double T_PRECISION;
	protected final boolean LOG_ZUPT;
	protected final boolean LOG_STEP;
	/**
	 * logging preferences - LOG_PARAMETERS only for the first sample
	 */
	protected boolean LOG_SETTINGS;
	/**
	 * Cleared after the first loop iteration, so the parameter dump appears once per instance.
	 */
	protected boolean LOG_PARAMETERS;
	/**
	 * External and internal GPS data are applied
	 */
	protected final boolean USE_EXTERNAL_GPS;
	/**
	 * With neither flag set, GPS comes from sample columns 18 and 19; with either set, it comes
	 * from the external GPS samples.
	 */
	protected final boolean USE_INTERNAL_GPS;
	/**
	 * Emits the GPS position instead of the IMU totals and suppresses intermediate step positions.
	 */
	protected final boolean GPS_ONLY;
	/**
	 * Gates all GPS processing, the heading estimation and the autocorrection.
	 */
	protected final boolean GPS_DATA;
	/**
	 * Restart options GPS AutoCorrection algorithm
	 */
	protected final boolean INIT_GPS_ANGLE;
	/**
	 * GPS_CATCH allows snapping to GPS; GPS_RESTART enables repeated heading re-estimation and the
	 * local rotation.
	 */
	protected final boolean GPS_CATCH;
	protected final boolean GPS_RESTART;
	/**
	 * GPS angle estimation starts only after this initial distance
	 */
	protected final double INIT_ANGLE_DIST;
	/**
	 * The catch radius grows by GPS_CATCH_RADIUS per agreeing step up to MAX_CATCH_RADIUS;
	 * GPS_QUAL_FUNCT is the upper factor on the re-estimation radius.
	 */
	protected final double GPS_CATCH_RADIUS;
	protected final double MAX_CATCH_RADIUS;
	protected final double GPS_QUAL_FUNCT;
	/**
	 * GPS AutoCorrection parameters
	 */
	protected final double GPS_CATCH_ANGLE;
	protected final double GPS_MIN_AV_ANGLE;
	protected final double GPS_MAX_AV_ANGLE;
	protected final double GPS_STAND_DEV;
	protected final double GPS_MIN_HEADING;
	protected final double GPS_MAX_HEAD_DIF;
	protected final double GPS_STEP_DIFF;
	protected final double GPS_CURV;
	protected final int GPS_ANGLES;
	/**
	 * Barometric fusion: use external barometer samples instead of the sensor barometer
	 */
	protected final boolean AVOID_SENSOR_BARO;
	/**
	 * BARO_AVAILABLE or BARO_ONLY enables pressure processing; BARO_ONLY uses the barometric
	 * height directly, BARO_DATA_FUSION blends it in on level steps.
	 */
	protected final boolean BARO_AVAILABLE;
	protected final boolean BARO_ONLY;
	protected final boolean BARO_DATA_FUSION;
	/**
	 * Length of the pressure stack averaged into height, and of the height stack averaged per
	 * step.
	 */
	protected final int BSTACK;
	protected final int BSTEPSTACK;
	/**
	 * Number of consecutive level steps after which the barometric height replaces the integrated
	 * height.
	 */
	protected final int BSTEPMATCHING;
	/**
	 * DRIFT_COMP subtracts half the end velocity times step time from slow steps; VELOCITY_COMP
	 * adds the change of end velocity times step time to fast ones.
	 */
	protected final boolean DRIFT_COMP;
	protected final boolean VELOCITY_COMP;
	protected final boolean HEADIND_CORR;
	protected final boolean ABSOLUT_CORR;
	protected final double H_LOWER_LIMIT;
	/**
	 * LPMS specific
	 */
	protected final int YAW_ANGLES;
	/**
	 * Kalman Filter GPS&IMU fusion
	 */
	protected final boolean USE_FUSION_KALMAN_FILTER;
	/**
	 * Choose whether GPS positions and IMU speeds enter the fusion filter as measurements.
	 */
	protected final boolean USE_GPS_IN_KALMAN;
	protected final boolean USE_IMU_IN_KALMAN;
	/**
	 * Standard deviations passed to the fusion filter at construction; the system value is also
	 * passed again on every setup.
	 */
	protected final double STD_DEV_SYSTEM_m_s2;
	protected final double STD_DEV_GPS_X_m;
	protected final double STD_DEV_GPS_Y_m;
	protected final double STD_DEV_SPEED_m_s;
	protected final double STD_DEV_COMPASS_deg;
	// ---------------- Strapdown Kalman Filter fusion---------------------------------
	protected final boolean USE_STRAPDOWN_KALMAN_FILTER;
	/**
	 * Initial alignment either from the sensor internal orientation or from a coarse alignment
	 */
	public boolean USE_SENSOR_PROVIDED_ALIGNMENT;
	/**
	 * Both flags start from the same preference. The initial one may be forced true at setup, and
	 * the running one may be cleared by analyseAndChangeParameters.
	 */
	public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT;
	/**
	 * Base angle in degrees: 20 times it disables the sensor alignment at once, and it is also the
	 * drift limit for relAngleDiffKalman.
	 */
	protected final double SENSOR_ALIGNMENT_THRESHOLD;
	protected final double ANGLE_DIFFERENCE_SLOPE;
	protected final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
	/**
	 * dynamic magnetic threshold control between upper and lower yaw update threshold
	 */
	protected final double START_MAGNETIC_YAW_UPDATE_THRESHOLD;
	/**
	 * Bounds for the magnetic yaw update threshold that analyseAndChangeParameters passes to the
	 * strapdown filter.
	 */
	protected final double UPPER_YAW_UPDATE_THRESHOLD_DEG;
	protected final double LOWER_YAW_UPDATE_THRESHOLD_DEG;
	protected final boolean LOG_POSITIONS_FOR_MATLAB;
	/**
	 * Not final: once analyseAndChangeParameters clears it, steps use the strapdown position
	 * change alone instead of its average with the integrated one.
	 */
	public boolean MERGE_POSITIONS_WITH_IMU;
	protected final boolean TRY_GYRO_RECALIBRATIONS;
	protected final boolean DYNAMIC_MAGNETIC_YAW_THRESHOLD;
	protected final boolean FORCE_RECALCULATED_GYRO_BIAS;
	protected final boolean AUTOMATIC_PARAMETER_SETTING;
	protected final double TIME_INTERVAL_FOR_ANGLE_TESTS;
	protected final double INITIAL_ANGLE_TEST_DISTANCE;
	protected final double INITIAL_MAGNETIC_NOISE_CONTROL;
	/**
	 * A value of zero or below is passed to the strapdown filter as -1.
	 */
	protected final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
	protected final boolean WITH_GYRO_ZUPT;
	protected final boolean DO_GYRO_ZUPT_ONLY;
	protected final double INITIAL_HEIGHT;
	protected final boolean BIM_INTERACTION;
	protected final boolean ANGLE_ESTIMATION;
	protected final double START_DISTANCE;
	// algorithm parameters
	private double curvature;
	private double catchGPS;
	private double angleIMU;
	private double stepLengthIMU;
	private double angleGPS;
	private double stepLengthGPS;
	private double angleDiff;
	private double stepLengthDiff;
	private double dxIMU_GPS;
	private double dyIMU_GPS;
	private double radIMU_GPS;
	/**
	 * Previous step's IMU-to-GPS distance and its rate, needed to form radDev and curvature.
	 */
	private double radi_old;
	/**
	 * Sine term of the latest heading re-estimate, applied to the local rotation when accepted.
	 */
	private double r12_test;
	private double factorGPS;
	// normal parameters
	private double xPosGPS, yPosGPS, xPosIMU, yPosIMU;
	private double xtot_Start, ytot_Start, xGPS_Start, yGPS_Start, xGPS_old, yGPS_old,
			xtot_End, ytot_End;
	private double fact, fact1, fact2;
	private double radDev, radD_old, avAngleDiffKalman;
	// others factors
	private double factorVelocity;
	/**
	 * Latitude and longitude of the first GPS fix, the origin of xy_GPS.
	 */
	private double s0X, s0Y;
	private double distance;
	/**
	 * Path length summed over sample intervals since the last ZUPT.
	 */
	private double deltaWeg = 0.0;
	private double standDev, avLastAngles;
	private double avCurvature, avMagAngle, saveAvMagAngle;
	private double yawLpms, yawKalman, yawMagStart, yawMag;
	private double timeCounter, startAngleDiffKalman, avAngleDiffKalman_old;
	private double deltaAngleDiffKalman, angleDiffKalman, sumAngleDiffKalman;
	private double relAngleDiffKalman, verhAngleDiffKalman;
	private double saveAAcc, lastAccAbs, squareSpeed, squareAAcc, saveAverageAcc, squareAverageAcc;
	private double avAccHoriz, maxAccHorizontal, lastSaveAverageAcc, maxAccHorizontalDiff;
	/**
	 * Current magnetometer yaw noise and magnetic yaw update threshold handed to the strapdown
	 * filter.
	 */
	private double magneticNoiseControl, newYawUpdate;
	private boolean criteria1, criteria2, criteria3;
	private boolean step;
	private double xEastKalman_old, yNorthKalman_old, zUpKalman_old;
	private double xEastKalman, yNorthKalman, zUpKalman;
	/**
	 * Window minima, reset to Double.MAX_VALUE each iteration before the look-ahead fills them.
	 */
	private double minAverageAcc;
	private double minAAcc;
	private double minSpeed3D;
	private double maxMagAngle;

	/**
	 * Reads every tuning value from prefs with a default, sizes the look-ahead window and the
	 * stacks, and builds the fusion filter and the calibration; stack sizes cannot change
	 * afterwards.
	 */
	public LpmsIntegration4GpsImuKalman(Prefs prefs) {
		super(prefs);
		SENSITIVITY = prefs.getDouble("SENSITIVITY", 1.5);
		SENSITIVITY_FACTOR = prefs.getDouble("SENSITIVITY_FACTOR", 0.2);
		ACC_FAULT = prefs.getDouble("ACC_FAULT", 8.0);
		KICK_CHECK = prefs.getBoolean("KICK_CHECK", true);
		KICK_THRESHOLD = prefs.getDouble("KICK_THRESHOLD", 50);
		V_PRECISION = prefs.getDouble("V_PRECISION", 0.3);
		AM_PRECISION = prefs.getDouble("AM_PRECISION", 0.50);
		T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.10);
		T_STEP_MAX = prefs.getDouble("T_STEP_MAX", 2.00);
		MIN_WEG = prefs.getDouble("MIN_WEG", 0.30);
		MAX_WEG = prefs.getDouble("MAX_WEG", 5.00);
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
		GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold", 0.15);
		GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18.0);
		GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05);
		GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 0.55);
		GPS_CURV = prefs.getDouble("curvature_threshold_for_GPS", 0.02);
		GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations", 5);
		AVOID_SENSOR_BARO = prefs.getBoolean("avoid_sensor_barometer", true);
		BARO_AVAILABLE = prefs.getBoolean("baro_data_are_available", true);
		BARO_ONLY = prefs.getBoolean("store_only_baro_data", false);
		BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", true);
		BSTACK = prefs.getInt("size_of_barometer_stack", 5);
		BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
		BSTEPMATCHING = prefs.getInt("number_of_steps_for_baro_update", 1);
		DRIFT_COMP = prefs.getBoolean("DRIFT_COMPENSATION", false);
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
		STD_DEV_SPEED_m_s = prefs.getDouble("speed_m_s", 2.110);
		STD_DEV_COMPASS_deg = prefs.getDouble("compass_deg", 0.2);
		USE_STRAPDOWN_KALMAN_FILTER = prefs.getBoolean("use_strapdown_Kalman_filter", true);
		// Chained assignment: both alignment flags start with the same preference value.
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
		// Taken from the "General" preferences rather than this sensor's prefs; START_DISTANCE
		// below reads the same key.
		INITIAL_ANGLE_TEST_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);
		INITIAL_MAGNETIC_NOISE_CONTROL = prefs.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.0);
		KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = prefs.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);
		WITH_GYRO_ZUPT = prefs.getBoolean("with_gyro_ZUPT", false);
		DO_GYRO_ZUPT_ONLY = prefs.getBoolean("do_gyro_ZUPT_only", false);
		INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.60);
		BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
		ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
		START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);

		double systemNoise = STD_DEV_SYSTEM_m_s2;
		double gpsNoiseX = STD_DEV_GPS_X_m;
		double gpsNoiseY = STD_DEV_GPS_Y_m;
		double speedNoise = STD_DEV_SPEED_m_s;

		// GPS_ANGLES must be at least 3, since the step code averages the first three entries of
		// lastAngles.
		lookAheadArr = new double[LOOK_AHEAD][nDIM];

		lastAngles = new double[GPS_ANGLES];
		lastCurvatures = new double[GPS_ANGLES];
		lastCoordinates = new double[GPS_ANGLES][4];
		lastBaros = new double[BSTACK];
		lastHeight = new double[BSTEPSTACK];

		// The system noise is passed for both axes, alongside the GPS x/y, speed and compass
		// standard deviations.
		kalmanGPSImuFusionFilter = new KalmanFilterPositionXYSpeedOrientation("BELTAVIO-KalmanFilter", systemNoise, systemNoise, gpsNoiseX, gpsNoiseY, speedNoise, STD_DEV_COMPASS_deg);
		calib = new LpmsCalibration(true, prefs);

		// Minima start at the largest double so the first Math.min takes a real value.
		minAverageAcc = Double.MAX_VALUE;
		minAAcc = Double.MAX_VALUE;
		minSpeed3D = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, not the most negative, so the first
		// positive magnitude replaces it.
		maxAccHorizontal = Double.MIN_VALUE;
		maxAccHorizontalDiff = Double.MIN_VALUE;
		maxMagAngle = Double.MIN_VALUE;
	}

	@Override
	public int getNumOfSamplesNeeded() {
		// Row LOOK_AHEAD-1 averages samples up to LOOK_AHEAD+ANZ_NULLWERTE-2 and the jump filter
		// reads index LOOK_AHEAD, so this many samples fill the window.
		return LOOK_AHEAD + ANZ_NULLWERTE;
	}

	@Override
	protected LpmsCalibration getCalibration() {
		return this.calib;
	}

	@Override
	public boolean calibrationInitialized() {
		// The calibration counts as initialised once it holds start values.
		return this.calib.getStartWerte() != null;
	}

	@Override
	public void initCalibration(ArrayList<double[]> samples) {
		// Bias values are computed only on the first call; later sample sets are ignored.
		if (!calibrationInitialized()) {
			calib.calculateBiasValues(samples);
		}
	}

	@Override
	public ArrayList<RawPosition> positionFromAcceleration(List<double[]> gravityCleanedSamples, List<double[]> allRawSamples) {
		// Delegates to positionFromAccelerationPrivate.
		return positionFromAccelerationPrivate(gravityCleanedSamples, allRawSamples);
	}

	/* **************************************************************************************
	 *					MAIN INTEGRATION Algorithm
	 * **************************************************************************************/

	/**
	 * Main method for the combination of the 9 DOF LPMS-B2 inertial sensor and GPS
	 *
	 * @return coordinates and time
	 */
	private ArrayList<RawPosition> positionFromAccelerationPrivate(List<double[]> gravityCleanedSamples, List<double[]> allRawSamples) {
		// Only the first call records a start time; this expects a non-empty sample list.
		if (integrationStartSampleTime == -1) {
			this.integrationStartSampleTime = gravityCleanedSamples.get(0)[0];
			log.info("*** start sample sample time: " + this.integrationStartSampleTime);
		}

		// The returned list collects one velocity row per processed sample.
		ArrayList<double[]> velocity = setupForMainLoop(gravityCleanedSamples, allRawSamples);
		ArrayList<RawPosition> result = new ArrayList<RawPosition>();

		// The strapdown filter is built once, lazily, as soon as more than one raw sample is
		// present; with merging on, the sensor orientation is forced as the initial alignment.
		if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter == null) {
			if (rawSamples != null && rawSamples.size() > 1) {
				if (MERGE_POSITIONS_WITH_IMU) {
					USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
				}
				newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
				magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;
				initializeKalmanStrapdown();
			}
		}

		// Without initial GPS heading estimation, positions are flagged as GPS-directed from the
		// start.
		if (!INIT_GPS_ANGLE) {
			startDirectionGPS = true;
		}

		// Each pass moves one sample from each list into its window; the loop relies on this
		// removal to end.
		while (gravityCleanedSamples.size() > 0) { // == there must be as many samples as raw samples!!
			shiftSamplesAndAddNextFromList(gravityCleanedSamples, samples);
			shiftSamplesAndAddNextFromList(allRawSamples, rawSamples);

			// Time between the first two window samples, used both for integration and for
			// step-time accumulation.
			double timeStep = samples.get(1)[0] - samples.get(0)[0]; // time step
			// External pressure values above 200000 are divided by ten before use.
			if (currentExternalBaroSample > 200000) {
				currentExternalBaroSample /= 10;
			}
			if (nextExternalBaroSample > 200000) {
				nextExternalBaroSample /= 10;
			}

			// replace samples whose acceleration magnitude jumps by more than ACC_FAULT with the previous sample
			if (nlook > 1) {
				// After the first two samples, only the newest sample at index LOOK_AHEAD still
				// needs checking.
				nlook = LOOK_AHEAD;
			} else {
				++nlook;
			}
			for (int j = nlook; j <= LOOK_AHEAD; j++) {
				// Example: previous magnitude 9.8 and new magnitude 19.0 differ by 9.2, above the
				// default 8.0, so sample j takes the previous sample's values and the magnitude
				// stays 9.8.
				double newAccAbs = Math.sqrt(samples.get(j)[1] * samples.get(j)[1] + samples.get(j)[2] * samples.get(j)[2] + samples.get(j)[3] * samples.get(j)[3]);
				if (Math.abs(newAccAbs - lastAccAbs) > ACC_FAULT) {
					// Both windows are patched so gravity-cleaned and raw data stay consistent;
					// index 0, the timestamp, is skipped.
					System.arraycopy(samples.get(j - 1), 1, samples.get(j), 1, LpmsCalibration.CALIBRATION_MASK.length - 1); //ignoring timestamp at index 0
					System.arraycopy(rawSamples.get(j - 1), 1, rawSamples.get(j), 1, LpmsCalibration.RAW_CALIBRATION_MASK.length - 1);
					newAccAbs = lastAccAbs;
				}
				lastAccAbs = newAccAbs;
			}

			// The offset is removed from the second sample before the look-ahead and integration
			// read it.
			for (int i = 1; i <= 3; i++) {
				samples.get(1)[i] = samples.get(1)[i] - corrAcc[i];
			}
			// Minima restart each iteration so they reflect only the current window; the old
			// saveAverageAcc is kept for S4.
			minAverageAcc = Double.MAX_VALUE;
			minAAcc = Double.MAX_VALUE;
			minSpeed3D = Double.MAX_VALUE;
			lastSaveAverageAcc = saveAverageAcc;
			// strapdown Kalman prediction with the raw gyroscope and accelerometer samples (NWU -> NED)
			if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
				logRawSampleData("STRAPDOWN Bewegung raw (NWU): ");

				// Raw columns 4 to 6 form the angular-rate column vector and columns 1 to 3 the
				// specific force; both are converted from NWU to NED.
				double[][] raw2x3GyroSamplesNWU =
						{
								{rawSamples.get(0)[4]},
								{rawSamples.get(0)[5]},
								{rawSamples.get(0)[6]}
						};
				Matrix angularVelocitiesNWU = new Matrix(raw2x3GyroSamplesNWU);
				double[][] raw2x3AccelSamplesNWU =
						{
								{rawSamples.get(0)[1]},
								{rawSamples.get(0)[2]},
								{rawSamples.get(0)[3]}
						};
				Matrix specificForcesNWU = new Matrix(raw2x3AccelSamplesNWU);
				// Stacks angular rates in rows 0 to 2 and specific forces in rows 3 to 5 for the
				// prediction step, stamped with the raw sample time.
				Matrix angularVelocitiesAndSpecificForcesNED = new Matrix(6, 1);
				angularVelocitiesAndSpecificForcesNED.setMatrix(0, 2, 0, 0, AlignmentNED.getNEDfromNWUColVec(angularVelocitiesNWU));
				angularVelocitiesAndSpecificForcesNED.setMatrix(3, 5, 0, 0, AlignmentNED.getNEDfromNWUColVec(specificForcesNWU));
				strapDownKalmanFilter.statePrediction(angularVelocitiesAndSpecificForcesNED, rawSamples.get(0)[0], null);

				// The sensor's own orientation for this sample is turned into NED roll, pitch and
				// yaw; row 2 is yaw.
				double[][] rotationNWU = calib.getNWURotationMatrixOfSample(rawSamples.get(0));
				Matrix rotMatrixNWU = new Matrix(rotationNWU);
				Matrix rollPitchYaw = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(rotMatrixNWU);
				double yawSensorRad = rollPitchYaw.get(2, 0);
				Matrix NED_RollPitchYaw = strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
				// The filter's yaw, read after prediction, is compared with the sensor yaw and
				// logged.
				yawKalman = NED_RollPitchYaw.get(strapDownKalmanFilter.X_IDX_YAW, 0);
				// Magnetometer yaw from columns 7 and 8 of the gravity-cleaned sample, summed for
				// the per-step average.
				yawMag = Math.atan2(samples.get(0)[8], samples.get(0)[7]);        // radians
				nMagAngle += 1;
				avMagAngle += yawMag;

				if (AUTOMATIC_PARAMETER_SETTING) {
					// This may permanently clear MERGE_POSITIONS_WITH_IMU and
					// USE_SENSOR_PROVIDED_ALIGNMENT, which stops the sensor updates just below.
					analyseAndChangeParameters(yawKalman, yawMag, timeStep);
				}

				// The sensor orientation is fed into the filter as yaw and roll/pitch measurements
				// only while the alignment is trusted.
				if (USE_SENSOR_PROVIDED_ALIGNMENT) {
					// yaw update from the sensor provided orientation
					strapDownKalmanFilter.yawStateUpdateSensor(rawSamples.get(0)[0], yawSensorRad);
					// roll and pitch update from the sensor provided orientation
					double[] measuredRollPitch_rad = rollPitchYaw.getMatrix(0, 1, 0, 0).getColumnPackedCopy();
					// Rows 0 and 1 of the orientation vector give measured roll and pitch.
					strapDownKalmanFilter.sensorMeasuredRollPitchUpdate(rawSamples.get(0)[0], measuredRollPitch_rad);
				}
			}
			// GPS and pressure are processed before the step test so processZUPTstate sees this
			// sample's values.
			if (GPS_DATA) {
				doGPSprocessing(timeStep);
			}
			// Pressure samples feed the stack even when fusion is off.
			if (BARO_AVAILABLE || BARO_ONLY) {
				doBarometerProcessing();
			}

			// analyse the following LOOK_AHEAD samples
			lookAheadAndAnalyzeFollowingDataValues();

//-------------------------------------------------------------------
//--------------- align the speed range for different platforms
			factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C;

			// The precision effectuated by the difference quotient needs to be taken into account
			double dtest = dt;
			if (nstep == 0) {
				dtest = 0;
			}
			// Example: V_PRECISION 0.3, factorVelocity 1.2, step time 0.5 gives 0.3*1.2*1.5 =
			// 0.54; before the first step the time term is zero, giving 0.36.
			double criteria1_spec = V_PRECISION * factorVelocity * (dtest + 1);
			double criteria2_spec = AM_PRECISION * factorVelocity * (dtest + 1);

			//----- activation of the algorithm --------------------
			double speedStartEnd = Math.abs(saveSpeed3D - minSpeed3D);
			// Example: SENSITIVITY 1.5, SENSITIVITY_FACTOR 0.2 and maxSpeed3D 2 give 1.5 +
			// 0.2*16/500 = 1.5064.
			double accelerationBoundary = SENSITIVITY + SENSITIVITY_FACTOR * Math.pow(maxSpeed3D, 4) / 500;

			// Tracks the peak horizontal acceleration of the step and its drop to the next sample,
			// both used by kick detection.
			double maxHoriz = Math.sqrt(samples.get(0)[1] * samples.get(0)[1] + samples.get(0)[2] * samples.get(0)[2]);

			if (maxHoriz > maxAccHorizontal) {
				maxAccHorizontal = maxHoriz;
				maxAccHorizontalDiff = Math.abs(maxAccHorizontal - Math.sqrt(samples.get(1)[1] * samples.get(1)[1] + samples.get(1)[2] * samples.get(1)[2]));
			}

			// Criterion 1 needs the averaged acceleration to be the window minimum and below the
			// boundary, the speed near the window minimum and below its limit, and the averaged
			// acceleration falling.
			boolean S1 = (saveAverageAcc == minAverageAcc) && (saveAverageAcc < accelerationBoundary);
			boolean S2 = speedStartEnd < V_PRECISION * factorVelocity;
			boolean S3 = saveSpeed3D < criteria1_spec;
			boolean S4 = lastSaveAverageAcc > saveAverageAcc;

			criteria1 = false;
			if ((S1) && (S2) && (S3) && (S4)) {
				criteria1 = true;
			}

			// Criterion 2 needs the speed to be the window minimum, low averaged acceleration, and
			// small vertical acceleration in column 3 of the next sample.
			boolean S5 = saveSpeed3D == minSpeed3D;
			boolean S6 = saveAverageAcc < Math.min(criteria2_spec, accelerationBoundary);
			boolean S7 = Math.abs(samples.get(1)[3]) < criteria2_spec * AM_PRECISION;

			criteria2 = false;
			if ((S5) && (S6) && (S7)) {
				criteria2 = true;
			}

			// Criterion 3 uses the magnitude of columns 4 to 6: it must be the window minimum,
			// below 0.5, with averaged acceleration under the boundary.
			boolean S8 = saveAAcc == minAAcc && saveAAcc < 0.5 && saveAverageAcc < accelerationBoundary;

			criteria3 = false;
			if (S8) {
				criteria3 = true;
			}

			step = false;

			if (LOG_ZUPT) {
				// stepWeight marks a new step in the ZUPT log
				double stepWeight = 0;
				// A value of 0.1 marks the first log line after a new step.
				if (nstep > nstepold) {
					stepWeight = 0.1;
				}
				nstepold = nstep;
				printZUPT(nstep, samples.get(1), saveSpeed3D, saveAverageAcc,
						factorVelocity, minSpeed3D, minAverageAcc, dt, deltaWeg,
						maxSpeed3D, dxyz_w, dxtot, dytot, dztot, criteria1_spec,
						criteria2_spec, isStairReachable(), stepWeight, S1, S2,
						S3, S4, S5, S6, S7, S8, saveAAcc, speedEnd, speedEnd_old,
						yawMag, yawLpms, yawKalman, angleDiffKalman, relAngleDiffKalman, newYawUpdate);
			}

			// DO_GYRO_ZUPT_ONLY accepts only criterion 3, WITH_GYRO_ZUPT accepts any criterion,
			// and otherwise criterion 1 or 2.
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

			// no step if the step duration is too short
			if (dt < T_STEP_MIN) {
				// dt grows only outside ZUPTs and restarts at 0 after one, so a new step cannot
				// start until T_STEP_MIN has passed.
				step = false;
			}


//---------------------------------------------------------------------------------------------
//---------------- this is a ZUPT and the standing integration algorithm -----------------------
			if (step) {
				// Zeroes the stored velocity, so the integration below restarts from rest.
				processZUPTstate(result);

			} else { //no ZUPT State, nothing especial
				processNonZUPTstate(timeStep);
			}


//---------------------------------------------------------------
//  integrate acceleration to velocity and position increments
			double[] newSpeed = new double[4];
			// Trapezoid rule: velocity = previous + mean acceleration*timeStep, then displacement
			// = mean velocity*timeStep. Example: from rest, accelerations 1 and 1 over 0.01 give v
			// = 0.01 and dx = 0.00005.
			newSpeed[0] = samples.get(1)[0];

			for (int i = 1; i <= 3; i++) {
				double corrAccMean = (samples.get(1)[i] + samples.get(0)[i]) / 2;
				newSpeed[i] = lastVelocityResult_inta[i] + corrAccMean * timeStep;
				speed[i - 1] = newSpeed[i];
				corrAccMean = (newSpeed[i] + lastVelocityResult_inta[i]) / 2;
				dxyz[i - 1] = corrAccMean * timeStep;
				dxyz_w[i - 1] = dxyz_w[i - 1] + dxyz[i - 1];
			}
			// Sums the 3D length of each interval into the step path length.
			deltaWeg = deltaWeg + Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);

			velocity.add(newSpeed);
			// velocity array is saved for the next sample
			lastVelocityResult_inta = newSpeed;

			if (LOG_PARAMETERS) {
				printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT,
						ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE,
						STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST,
						GPS_CATCH_RADIUS, MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF,
						GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY,
						BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, BIM_INTERACTION,
						ANGLE_ESTIMATION, START_DISTANCE, USE_STRAPDOWN_KALMAN_FILTER, USE_SENSOR_PROVIDED_ALIGNMENT,
						MERGE_POSITIONS_WITH_IMU, TRY_GYRO_RECALIBRATIONS, FORCE_RECALCULATED_GYRO_BIAS,
						DYNAMIC_MAGNETIC_YAW_THRESHOLD, SENSOR_ALIGNMENT_THRESHOLD, INITIAL_MAGNETIC_NOISE_CONTROL,
						START_MAGNETIC_YAW_UPDATE_THRESHOLD, UPPER_YAW_UPDATE_THRESHOLD_DEG, LOWER_YAW_UPDATE_THRESHOLD_DEG);
			}
			// Cleared unconditionally so the dump happens once.
			LOG_PARAMETERS = false;        // only first time
		}
		// Console output covers only the positions produced by this call.
		if (LOG_POSITIONS_FOR_MATLAB) {
			logPositionToConsole(result);
		}

		return result;
	}

	private void outputYaw(String orientationValueType, Matrix[] yawPitchRollRad) {
		double yaw = Math.toDegrees(yawPitchRollRad[0].get(0, 0));
		double pitch = Math.toDegrees(yawPitchRollRad[0].get(1, 0));
		double roll = Math.toDegrees(yawPitchRollRad[0].get(2, 0));
	}


	/**
	 * Prints one tab-separated line per position: timestamp, x, y and z with comma decimals.
	 */
	private void logPositionToConsole(ArrayList<RawPosition> result) {
		for (RawPosition position : result) {
			String resultString = commaDecimalFormat.format(position.timestamp) + "\t" + commaDecimalFormat.format(position.x) + "\t" + commaDecimalFormat.format(position.y) + "\t" + commaDecimalFormat.format(position.z);
			System.out.println(resultString);
		}
	}

	private void logRawSampleData(String headline) {
	}

	/**
	 * Builds the strapdown filter from an initial orientation (sensor-provided or coarse, plus the
	 * manual heading offset), zero position and velocity, and the calibration's gyro and
	 * accelerometer biases, then registers it with the calibration.
	 */
	private void initializeKalmanStrapdown() {
		// initial Alignment: either sensor provided or coarse
		String alignmentType;
		double[] rollPitchYaw_rad;
		if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT) {
			// use sensor internal strapdown algorithm alignment
			double[][] rotationNWU = calib.getNWURotationMatrixOfCalibration();
			Matrix rotMatrixNWU = new Matrix(rotationNWU);
			Matrix rollPitchYaw = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(rotMatrixNWU);
			rollPitchYaw_rad = rollPitchYaw.getColumnPackedCopy();
			alignmentType = "*** use Lpms for INITIAL ALIGNMENT ***\n";
		} else {
			// use initial coarse alignment
			rollPitchYaw_rad = calib.calculateStaticCalibrationRollPitchYawNED();
			alignmentType = "*** use INITIAL COARSE ALGINMENT ***\n";
		}
		// allow a manual clockwise heading correction
		rollPitchYaw_rad[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
		log.info("\n"
				+ alignmentType
				+ "\tinitial roll [deg]: " + Math.toDegrees(rollPitchYaw_rad[0]) + "\n"
				+ "\tinitial pitch [deg]: " + Math.toDegrees(rollPitchYaw_rad[1]) + "\n"
				+ "\tinitial yaw [deg]: " + Math.toDegrees(rollPitchYaw_rad[2]) + "\n");
		// Zero start position and velocity make the filter positions offsets from the starting
		// point.
		double[] initialPositionNED = {0.0, 0.0, 0.0};
		double[] initialVelocityNED = {0.0, 0.0, 0.0};
		// get initial Gyro Bias in NED (raw quantities)
		double[] initialNEDGyroBias = calib.getRawGyroscopeCalibrationMeanNED_rad_s();
		log.info("\n"
				+ "Set Gyro Bias [rad/s]\n\t"
				+ initialNEDGyroBias[0] + " | "
				+ initialNEDGyroBias[1] + " | "
				+ initialNEDGyroBias[2]);

		// Initial accelerometer bias
		Matrix rotationMatrix = AlignmentNED.getRotationMatrixFromRollPitchYawColVec((new Matrix(new double[][]{rollPitchYaw_rad})).transpose());
		// The accelerometer bias is computed with the final orientation, including the manual
		// offset, as a 3x1 column.
		double[] rawAccelBias_NWU = calib.getRawAccelerometerCalibrationBiasNWU_m_s2(rotationMatrix);
		final double[] initialNEDAccelBias = AlignmentNED.getNEDfromNWU(rawAccelBias_NWU);
		log.info("\n"
				+ "Set Acc Bias [m/s^2]\n\t"
				+ initialNEDAccelBias[0] + " | "
				+ initialNEDAccelBias[1] + " | "
				+ initialNEDAccelBias[2]);

		double processingFreqHz;
		// Any non-positive setting is normalised to -1.
		if (KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0) {
			processingFreqHz = KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
		} else {
			processingFreqHz = -1;
		}
		strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter", false, false,
				rollPitchYaw_rad, initialPositionNED, initialVelocityNED,
				initialNEDGyroBias, initialNEDAccelBias, processingFreqHz, sensorPrefs);
		// Registered as observer so later calibration changes reach the filter.
		calib.registerObserver(strapDownKalmanFilter);
	}

	/**
	 * Compares the sensor yaw in column 15 with the strapdown yaw. It adjusts the filter's
	 * magnetic yaw threshold and noise from these trends, and permanently turns off merging and
	 * sensor alignment once they diverge.
	 */
	private void analyseAndChangeParameters(double yawStrapDown, double yawMagnetometer, double dt) {
		yawLpms = samples.get(0)[15];
		double yawMagOverall = Math.abs(Math.toDegrees(yawMagnetometer));
		// The two yaws are added, so equal values of opposite sign give zero; the result is folded
		// into 0 to 180, e.g. 200 becomes 160.
		angleDiffKalman = Math.abs(Math.toDegrees(yawLpms + yawStrapDown));
		if (angleDiffKalman > 180) angleDiffKalman = 360 - angleDiffKalman;
		// With the default of 3, a difference above 60 degrees disables both flags at once;
		// nothing in this class turns them back on.
		if (angleDiffKalman > 20 * SENSOR_ALIGNMENT_THRESHOLD) {
			MERGE_POSITIONS_WITH_IMU = false;
			USE_SENSOR_PROVIDED_ALIGNMENT = false;
		}
		// Running mean over every sample since the filter started.
		nAngleDiffKalman += 1;
		sumAngleDiffKalman += angleDiffKalman;
		avAngleDiffKalman = sumAngleDiffKalman / nAngleDiffKalman;
		double avMagOverall = Math.abs(Math.toDegrees(saveAvMagAngle));

		// The baseline is overwritten on every sample while exactly one step is counted, so it
		// holds the last value before the second step.
		if (nAllStep == 1) {
			yawMagStart = avMagOverall;
			startAngleDiffKalman = avAngleDiffKalman;
			avAngleDiffKalman_old = avAngleDiffKalman;
		}
		// No adaptation happens until the walked distance reaches INITIAL_ANGLE_TEST_DISTANCE.
		if (dstot < INITIAL_ANGLE_TEST_DISTANCE) return;

		timeCounter += dt;
		maxMagAngle = Math.max(maxMagAngle, yawMagOverall);
		// Once per TIME_INTERVAL_FOR_ANGLE_TESTS of accumulated time, the growth of the mean
		// difference over that interval is measured.
		if (timeCounter > TIME_INTERVAL_FOR_ANGLE_TESTS) {

			deltaAngleDiffKalman = avAngleDiffKalman - avAngleDiffKalman_old;
			avAngleDiffKalman_old = avAngleDiffKalman;
			timeCounter = 0;
			// An upper threshold of zero turns off threshold adaptation; in dynamic mode the
			// magnetometer angle, if below the upper bound, overrides the lower value set just
			// before.
			if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0) {
				if (deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE) {
					newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
					strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
				}
				if (DYNAMIC_MAGNETIC_YAW_THRESHOLD) {
					if (yawMagOverall < UPPER_YAW_UPDATE_THRESHOLD_DEG) {
						newYawUpdate = yawMagOverall;
						strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
					}
				}
			}

			maxMagAngle = 0;
		}
		// Example with initial noise 10: a magnetometer yaw of 60 raises the noise to at least 30;
		// later a yaw of 12 lowers it to min(current, 12); it never drops below 10.
		if (yawMagOverall > 30) {
			magneticNoiseControl = Math.max(magneticNoiseControl, INITIAL_MAGNETIC_NOISE_CONTROL + yawMagOverall / 3);
		} else {
			magneticNoiseControl = Math.min(magneticNoiseControl, Math.max(yawMagOverall, INITIAL_MAGNETIC_NOISE_CONTROL));
		}
		strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);
		// Growth of the mean difference since the baseline from the first step.
		relAngleDiffKalman = avAngleDiffKalman - startAngleDiffKalman;
		if (avAngleDiffKalman / relAngleDiffKalman != 0)
			verhAngleDiffKalman = Math.abs(avAngleDiffKalman / relAngleDiffKalman);

		// disable the sensor internal alignment when it drifts away
		if (MERGE_POSITIONS_WITH_IMU || USE_SENSOR_PROVIDED_ALIGNMENT) {
			// Turns both flags off when any of these holds: drift above the threshold with growth
			// above slope/5, a start magnetometer yaw above 150, a large ratio early in the walk
			// with yaw above 10, yaw above 90 with growth above 0.15, or growth above slope/2.
			if (relAngleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD &&
					deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 5
					||
					yawMagStart > 150
					||
					(verhAngleDiffKalman > 30 && avMagOverall > 10 && dstot < 2 * INITIAL_ANGLE_TEST_DISTANCE)
					||
					(avMagOverall > 90 && deltaAngleDiffKalman > 0.15)
					||
					deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 2) {
				MERGE_POSITIONS_WITH_IMU = false;
				USE_SENSOR_PROVIDED_ALIGNMENT = false;
			}
		}
	}

	/**
	 * Fills one row per look-ahead offset m with averaged acceleration, the magnitude of columns 4
	 * to 6, and the speed extrapolated m samples ahead. It keeps row 0's values as the current
	 * sample's state and stores the window minima for the step criteria.
	 */
	private void lookAheadAndAnalyzeFollowingDataValues() {
		double[] lookAheadInformation = new double[nDIM];
		if (nLookAhead != 0) nLookAhead = LOOK_AHEAD - 1;
		for (int m = 0; m < LOOK_AHEAD; m++) {
			double[] pos2 = new double[]{0.0, 0.0, 0.0};
			for (int i = m; i < ANZ_NULLWERTE + m; i++) {
				for (int j = 0; j < 3; j++) {
					// Example with ANZ_NULLWERTE 5: row 0 averages samples 0 to 4, row 1 samples 1
					// to 5.
					pos2[j] += samples.get(i)[j + 1] / ANZ_NULLWERTE;
				}
			}

			squareAverageAcc = pos2[0] * pos2[0] + pos2[1] * pos2[1] + pos2[2] * pos2[2];
			lookAheadInformation[0] = Math.sqrt(squareAverageAcc);

			// The magnitude uses the single sample m, not an average.
			squareAAcc = samples.get(m)[4] * samples.get(m)[4] + samples.get(m)[5] * samples.get(m)[5] + samples.get(m)[6] * samples.get(m)[6];
			lookAheadInformation[1] = Math.sqrt(squareAAcc);

			// calculation of the velocity
			double dt2 = samples.get(m + 1)[0] - samples.get(m)[0];
			// Row 0 adds one interval to the velocity left by the main integration; later rows
			// chain from speed_old, so each row is the velocity one interval further ahead.
			for (int i = 1; i <= 3; i++) {
				double corrAccMean = (samples.get(m + 1)[i] + samples.get(m)[i]) / 2;
				if (m == 0) {
					speed[i - 1] += corrAccMean * dt2;
				} else {
					speed[i - 1] = speed_old[i - 1] + corrAccMean * dt2;
				}
				speed_old[i - 1] = speed[i - 1];
				lookAheadInformation[i + 2] = speed[i - 1];
			}
			squareSpeed = speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2];
			lookAheadInformation[2] = Math.sqrt(squareSpeed);

			// Each call shifts the stack left and appends at the end, so right after the append
			// the m = 0 entry sits in the last row, which is what the m == 0 branch reads.
			fillLookAheadStack(lookAheadArr, LOOK_AHEAD, nDIM, lookAheadInformation);
			// Only row 0 describes the current sample; the other rows serve the minima below.
			if (m == 0) {
				saveAverageAcc = lookAheadArr[LOOK_AHEAD - 1][0];
				saveAAcc = lookAheadArr[LOOK_AHEAD - 1][1];
				saveSpeed3D = lookAheadArr[LOOK_AHEAD - 1][2];
				maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
				for (int i = 0; i < 3; i++) {
					speedEnd[i] = lookAheadArr[LOOK_AHEAD - 1][i + 3];
				}
			}
		}
		nLookAhead += 1;

		for (int i = 0; i < LOOK_AHEAD; i++) {
			// The minima cover all LOOK_AHEAD rows, so S1, S5 and S8 ask whether the current
			// sample is the quietest in the window.
			minAverageAcc = Math.min(minAverageAcc, lookAheadArr[i][0]);
			minAAcc = Math.min(minAAcc, lookAheadArr[i][1]);
			minSpeed3D = Math.min(minSpeed3D, lookAheadArr[i][2]);
		}
	}

	//********************* processZUPTstate from ZUPT detection ********************************************
	private void processZUPTstate(ArrayList<RawPosition> result) {
		// Handles a detected ZUPT. It applies zero-velocity and magnetometer updates to the
		// strapdown filter and restarts integration. If the step passes the duration and length
		// tests, it corrects and splits the displacement, rotates it by the GPS headings, and
		// emits positions, then runs GPS fusion, snapping and heading re-estimation. It always
		// resets the step accumulators at the end.
		if (USE_STRAPDOWN_KALMAN_FILTER && strapDownKalmanFilter != null) {
			logRawSampleData("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");
			// The zero-velocity update is stamped with the first raw sample's time, as in the
			// prediction.
			strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawSamples.get(0)[0]);
			double[] magneticFieldNED = AlignmentNED.getNEDfromNWU(new double[]{
					rawSamples.get(0)[7],
					rawSamples.get(0)[8],
					rawSamples.get(0)[9]
			});
			strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
			// Raw magnetometer columns 7 to 9 are converted to NED; x[0] carries the updated
			// state, with roll, pitch and yaw in rows 0 to 2.
			Matrix[] x = strapDownKalmanFilter.magnetometerStateUpdate(rawSamples.get(0)[0], magneticFieldNED[0], magneticFieldNED[1], magneticFieldNED[2]);

			// strapdown Kalman position (not added to the result)
			new RawPosition(
					strapDownKalmanFilter.getLastTimeStamp(),
					strapDownKalmanFilter.getEastPosCoordinate(),
					strapDownKalmanFilter.getNorthPosCoordinate(),
					-strapDownKalmanFilter.getDownPosCoordinate(),
					startDirectionGPS
			);

			double[][] rawGravityValuesNWU =
					{
							{rawSamples.get(0)[1]},
							{rawSamples.get(0)[2]},
							{rawSamples.get(0)[3]}
					};
			Matrix sFgNWU = new Matrix(rawGravityValuesNWU);
			Matrix sFgNED = AlignmentNED.getNEDfromNWUColVec(sFgNWU);
			Matrix rotationMatrixNED = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(x[0].getMatrix(0, 2, 0, 0));
			Matrix checkVg = rotationMatrixNED.times(sFgNED);
		}

//-----------------------------------------------
//--------------- zero velocity update ----------------------
		for (int i = 1; i < 4; i++) {
			// Zeroing the stored velocity and the look-ahead chain makes the next integration and
			// prediction start from rest.
			lastVelocityResult_inta[i] = 0.0;
			speed_old[i - 1] = 0.0;
		}
		// Clearing the peak speed resets factorVelocity and the acceleration boundary for the next
		// step.
		maxSpeed3D = 0.0;
		nLookAhead = 0;
		nstepold = nstep;
		nstep = nstepold + 1;
		if (deltaWeg < 0) {
			moveCounter += 1;
			if (moveCounter >= 1) {
				speedEnd[0] = speedEnd_old[0];
				speedEnd[1] = speedEnd_old[1];
				speedEnd[2] = speedEnd_old[2];
				saveSpeed3D = saveSpeed3D_old;
			}
			if (saveSpeed3D > V_PRECISION * 2.0) {
				dxyz_w[0] = dxyz_w[0] + speedEnd[0] * dt;
				dxyz_w[1] = dxyz_w[1] + speedEnd[1] * dt;
				speedEnd_old[0] = speedEnd[0];
				speedEnd_old[1] = speedEnd[1];
				speedEnd_old[2] = speedEnd[2];
				saveSpeed3D_old = saveSpeed3D;
			}
		}
		// Horizontal step length before corrections, tested against MIN_WEG.
		dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

		// Example: dt 0.6 with a 0.25 step fails the default MIN_WEG of 0.3, so no position is
		// emitted and the displacement is dropped by the reset at the end.
		if (dt > T_STEP_MIN && dsIMU >= MIN_WEG) {
//------------------------------------------------------------
//----------------- feature extraction -------------------------
			avAccHoriz = (avAccHoriz * nAllStep + maxAccHorizontal) / (nAllStep + 1);
			nAllStep += 1;
			//-------------
			xtot_old = xtot;
			// The previous totals are kept so the step's heading and length can be formed after
			// the update.
			ytot_old = ytot;
			radi_old = radIMU_GPS;
			radD_old = radDev;
			// Mean magnetometer yaw over the step's samples.
			saveAvMagAngle = avMagAngle / nMagAngle;
//------------------------------------------------------------
			if (moveCounter == 0) {
				// Removes half the end velocity times step time when the end speed is below 1.
				if (DRIFT_COMP) {
					if (saveSpeed3D < 1.0) {
						dxyz_w[0] = dxyz_w[0] - speedEnd[0] * dt / 2;
						dxyz_w[1] = dxyz_w[1] - speedEnd[1] * dt / 2;
					}
				}
				// The strapdown position change replaces or, when merging, is averaged with the
				// integrated step. North change maps to x, minus east change to y, and up change
				// to z.
				if (USE_STRAPDOWN_KALMAN_FILTER) {
					xEastKalman_old = xEastKalman;
					yNorthKalman_old = yNorthKalman;
					zUpKalman_old = zUpKalman;
					xEastKalman = strapDownKalmanFilter.getEastPosCoordinate();
					yNorthKalman = strapDownKalmanFilter.getNorthPosCoordinate();
					zUpKalman = -strapDownKalmanFilter.getDownPosCoordinate();
					double xWalkKalman = xEastKalman - xEastKalman_old;
					double yWalkKalman = yNorthKalman - yNorthKalman_old;
					double zWalkKalman = zUpKalman - zUpKalman_old;

					if (MERGE_POSITIONS_WITH_IMU) {
						dxyz_w[0] = (dxyz_w[0] + yWalkKalman) / 2;
						dxyz_w[1] = (dxyz_w[1] - xWalkKalman) / 2;
						dxyz_w[2] = (dxyz_w[2] + zWalkKalman) / 2;
					} else {
						dxyz_w[0] = yWalkKalman;
						dxyz_w[1] = -xWalkKalman;
						dxyz_w[2] = zWalkKalman;
					}
				}
				dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
				// kick detection
				if (KICK_CHECK) {
					// Example: peak 70 against a mean of 10 exceeds the default 50, a drop above
					// 70/3 follows, and the step is longer than 3 in length or time; the step
					// shrinks to 0.01 and velocities are cleared.
					if (maxAccHorizontal - avAccHoriz > KICK_THRESHOLD && maxAccHorizontalDiff > maxAccHorizontal / 3 && (dsIMU > 3 || dt > 3)) {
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
						saveSpeed3D_old = 0.0;
						dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
					}
				}

				// Adds the change of end velocity since the last step, times step time, when the
				// end speed exceeds V_PRECISION.
				if (VELOCITY_COMP) {
					if (saveSpeed3D > V_PRECISION * 1.0) {
						dxyz_w[0] = dxyz_w[0] + (speedEnd[0] - speedEnd_old[0]) * dt;
						dxyz_w[1] = dxyz_w[1] + (speedEnd[1] - speedEnd_old[1]) * dt;
					}
				}
				// Saved as the reference for the next step's velocity compensation.
				speedEnd_old[0] = speedEnd[0];
				speedEnd_old[1] = speedEnd[1];
				speedEnd_old[2] = speedEnd[2];
				saveSpeed3D_old = saveSpeed3D;


				// step length thresholding
				if (dsIMU > MAX_WEG) {
					// Falls back to the previous step's displacement instead of clamping the
					// length.
					dxyz_w[0] = dxyz_old[0];
					dxyz_w[1] = dxyz_old[1];
					dxyz_w[2] = dxyz_old[2];
				}

			} else {
				dxyz_w[2] = 5.0;
			} // end of if for moveCounter

			dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

			// Total horizontal distance walked; it gates GPS heading estimation, fusion and the
			// angle tests.
			dstot = dstot + dsIMU;
			// stair detection for foot mount
			double T_PRECISION_corrected = Math.abs(dxyz_w[2]);
			// When merging, part of the end vertical velocity times step time is removed: one
			// third for small vertical moves, one fifth otherwise.
			if (MERGE_POSITIONS_WITH_IMU) {
				double divisor;
				if (T_PRECISION_corrected < T_PRECISION) {
					divisor = 3.0;
				} else {
					divisor = 5.0;
				}
				dxyz_w[2] -= speedEnd[2] * dt / divisor;
				T_PRECISION_corrected = Math.abs(dxyz_w[2]);
			}
			// Example: dz = -0.4 exceeds the default 0.12, so with stairs on it becomes
			// -0.4/0.4*2*0.15 = -0.3; dz = 0.05 becomes 0.
			if (T_PRECISION_corrected < T_PRECISION) {
				dxyz_w[2] = 0.0;
				slopeCounter += 1;
			} else {
				if (IF_TREPPE) dxyz_w[2] = dxyz_w[2] / T_PRECISION_corrected * 2 * STUFEN_HOEHE;
				slopeCounter = 0;
			}
			// Clearing it re-enables the corrections for the next step.
			moveCounter = 0;

			// Height is -(mean pressure - startBaro)*0.08, smoothed over the last BSTEPSTACK
			// steps; e.g. a mean 12.5 below startBaro gives 1.0.
			if (validBaro != 0.0) {
				height = -(averageValue(lastBaros, BSTACK) - startBaro) * 0.08;
				fillStack(lastHeight, BSTEPSTACK, height);
				height = averageValue(lastHeight, BSTEPSTACK);
			}

			// split long steps into intermediate positions
			double dt_split = dt;
			// Example: dt 12 with MIN_INT 5 gives int(2.4) = 2 pieces of 6 each; any dt below 10
			// gives a single piece.
			int x2 = (int) Math.max(1, dt_split / MIN_INT);
			dt_split = dt_split / x2;

			// Piece timestamps start at the step's beginning and advance by dt_split, so the last
			// piece lands on the current sample time.
			double pos2 = samples.get(1)[0] - dt;
			double dxyz_w_x = dxyz_w[0] / x2;
			double dxyz_w_y = dxyz_w[1] / x2;
			double dxyz_w_z = dxyz_w[2] / x2;

			for (int k = 0; k < x2; k++) {
				// With restart on, each piece is rotated by the local heading before summation,
				// then every total is rotated by the global heading.
				if (GPS_RESTART && GPS_DATA) {
					double dxtot2 = dxyz_w_x * r11_loc + dxyz_w_y * r12_loc;
					double dytot2 = dxyz_w_x * r21_loc + dxyz_w_y * r22_loc;
					dxtot += dxtot2;
					dytot += dytot2;
					dxIMU += dxtot2;
					dyIMU += dytot2;
				} else {
					dxtot += dxyz_w_x;
					dytot += dxyz_w_y;
					dxIMU += dxyz_w_x;
					dyIMU += dxyz_w_y;
				}
				// The transpose of this rotation is what a GPS snap uses to recover dxtot and
				// dytot.
				xtot = dxtot * r11 + dytot * r12;
				ytot = dxtot * r21 + dytot * r22;
				xy_IMU_only[0] = dxIMU * r11 + dyIMU * r12;
				xy_IMU_only[1] = dxIMU * r21 + dyIMU * r22;
				dztot = dztot + dxyz_w_z;
				pos2 += dt_split;
				// With BARO_ONLY and a valid reading, height comes from the barometer; without
				// fusion or a valid reading, the integrated height is used.
				if (BARO_ONLY && (validBaro != 0.0)) {
					ztot = height; // from barometric
				} else {
					if (!BARO_DATA_FUSION || validBaro == 0.0) {
						ztot = dztot;
					}
				}
				if (BARO_DATA_FUSION && (validBaro != 0.0) && !BARO_ONLY) {
					if (slopeCounter == BSTEPMATCHING) {
						dztot = ztot = height;
						slopeCounter = 0;
					} else {
						ztot = dztot;
					}
				}
				// The initial height offsets only the output z, not dztot.
				ztot = ztot + INITIAL_HEIGHT;
				// Only intermediate pieces are added here; the last piece is added after the GPS
				// corrections below, and none are added in GPS-only mode.
				if (GPS_ONLY || k == x2 - 1) {
				} else {
					result.add(new RawPosition(pos2, -ytot, xtot, ztot, startDirectionGPS));
				}
			}

			// The raw GPS offset is kept for logging before fusion replaces it.
			xy_GPS_only[0] = xy_GPS[0];
			xy_GPS_only[1] = xy_GPS[1];

			// Fusion starts once twice INIT_ANGLE_DIST has been walked; its output replaces
			// xy_GPS, so the autocorrection below compares against the fused position.
			if (USE_FUSION_KALMAN_FILTER && dstot >= INIT_ANGLE_DIST * 2) {
				boolean bUseGPS = USE_GPS_IN_KALMAN;
				boolean bUseIMU = USE_IMU_IN_KALMAN;

				double diff_x = xtot - xtot_old;
				double diff_y = ytot - ytot_old;
				// Heading uses the x change against the negative y change, matching the output
				// axes x = -ytot, y = xtot.
				double angleRad_IMU = Math.atan2(diff_x, ytot_old - ytot);

				double speedX = diff_x / dt;
				double speedY = diff_y / dt;
				double speedTotal = Math.hypot(speedX, speedY);
				double angleRad_KalmanNEU = angleRad_IMU;
				// The speed components are passed as -speedY and speedX, also in output axes.
				double[] gpsImuKalman = filter(dt, bUseGPS, xy_GPS[0], xy_GPS[1], bUseIMU, -speedY, speedX, speedTotal, angleRad_KalmanNEU);
				xy_GPS[0] = gpsImuKalman[0];
				xy_GPS[1] = gpsImuKalman[1];
			}

			if (GPS_DATA && nGPS != 0) {

				// Autocorrection needs GPS and the same minimum distance as fusion.
				if (dstot > INIT_ANGLE_DIST * 2) {
					// GPS AutoCorrection parameters
					angleIMU = Math.atan2((xtot - xtot_old), (ytot_old - ytot));
					// Step heading and length of the IMU and of GPS, from the previous to the
					// current position.
					stepLengthIMU = Math.hypot((xtot - xtot_old), (ytot_old - ytot));
					angleGPS = Math.atan2((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));
					stepLengthGPS = Math.hypot((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));

					// Folded into [0, pi]. Example: 3.0 and -3.0 differ by 6.0, which becomes 2*pi
					// - 6.0 ≈ 0.283.
					angleDiff = Math.abs(angleIMU - angleGPS);
					if (angleDiff > Math.PI) {
						angleDiff = 2 * Math.PI - angleDiff;
					}
					stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);
					//-------------------------------------------------
					// distance between IMU and GPS position and its change per step
					dxIMU_GPS = xy_GPS[0] + ytot;
					// Distance between the GPS position and the IMU position in output axes, x =
					// -ytot and y = xtot.
					dyIMU_GPS = xy_GPS[1] - xtot;
					radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);

					// radDev is the change in that distance per unit walked and curvature the
					// change of radDev per unit walked; e.g. 4 to 5 over a 1 m step gives radDev
					// 1.
					radDev = radIMU_GPS - radi_old;
					radDev = radDev / dsIMU;
					curvature = radDev - radD_old;
					curvature = curvature / dsIMU;

//---------------------------------------------------------------
//---------------- saving values, fill up steps ------------------------------
					xy[0] = xtot;
					xy[1] = ytot;
					xy[2] = xy_GPS[0];
					xy[3] = xy_GPS[1];

					corrCounter += 1;

					// Newest at index 0; the mean angle uses the newest three entries, while the
					// spread uses all GPS_ANGLES.
					fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
					fillStack(lastAngles, GPS_ANGLES, angleDiff);
					// standardDeviation divides by GPS_ANGLES - 1, so a stack of one gives NaN.
					avLastAngles = averageValue(lastAngles, 3);
					standDev = standardDeviation(lastAngles, GPS_ANGLES);
					fillStack(lastCurvatures, GPS_ANGLES, curvature);
					avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
//-----------------------------------------------------------------------
//-------------------------- fact core parameter ---------------------
					fact = GPS_QUAL_FUNCT;
					// Example: quality 1.3 and spread 0.075 against 0.15 give 1.3 - 0.3*0.5 =
					// 1.15; at or above the limit the factor is 1, shrinking the re-estimation
					// radius.
					if (standDev <= GPS_STAND_DEV) fact1 = fact + (1.0 - fact) * standDev / GPS_STAND_DEV;
					else fact1 = 1.0;
					if (Math.abs(avCurvature) <= GPS_CURV)
						fact2 = fact + (1.0 - fact) * Math.abs(avCurvature) / GPS_CURV;
					else fact2 = 1.0;

					// Kept as the start of the next step's GPS move.
					xGPS_old = xy_GPS[0];
					yGPS_old = xy_GPS[1];
//-----------------------------------------------------------------------
//------------------------ GPS params calculation ---------------------
					if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF)
						parCounter += 1;
					else
						parCounter = 0;
					// Example: three agreeing steps give min(7, 1*3) = 3 as the catch radius with
					// the defaults.
					factorGPS = parCounter;
					catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);
// ----------------- GPS catch ----------------
					if (GPS_CATCH && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS) {
						// The IMU jumps onto GPS (GPS y to xtot, -GPS x to ytot); the transpose of
						// the global rotation rebuilds dxtot and dytot.
						parCounter = 0;
						xtot = xy_GPS[1];
						ytot = -xy_GPS[0];
						dxtot = xtot * r11 + ytot * r21;
						dytot = xtot * r12 + ytot * r22;

					} else if (GPS_RESTART && Math.abs(avCurvature) <= GPS_CURV) {
						// Re-estimation also needs enough steps since the last one, GPS within the
						// scaled radius, and a mean angle difference that is consistent and
						// neither too small nor too large.
						if (corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS * fact1 * fact2 && standDev < GPS_STAND_DEV && avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE) {
							parCounter = 0;
							corrCounter = 0;
							xtot = xy_GPS[1];
							ytot = -xy_GPS[0];
							dxtot = xtot * r11 + ytot * r21;
							dytot = xtot * r12 + ytot * r22;
							// heading estimation from the oldest stored IMU and GPS coordinates
							xtot_Start = lastCoordinates[GPS_ANGLES - 1][0];
							// Index GPS_ANGLES-1 holds the oldest stored step and index 0 the
							// newest.
							ytot_Start = lastCoordinates[GPS_ANGLES - 1][1];
							xGPS_Start = lastCoordinates[GPS_ANGLES - 1][2];
							yGPS_Start = lastCoordinates[GPS_ANGLES - 1][3];
							xtot_End = lastCoordinates[0][0];
							ytot_End = lastCoordinates[0][1];

							double dxGPS_new = xy_GPS[0] - xGPS_Start;
							double dyGPS_new = xy_GPS[1] - yGPS_Start;
							double vect1 = Math.hypot(dxGPS_new, dyGPS_new);
							xPosGPS = dxGPS_new / vect1;
							yPosGPS = dyGPS_new / vect1;

							double dxIMU_new = xtot_End - xtot_Start;
							double dyIMU_new = ytot_Start - ytot_End;
							double vect2 = Math.hypot(dxIMU_new, dyIMU_new);

							xPosIMU = dyIMU_new / vect2;
							yPosIMU = dxIMU_new / vect2;
							// Solves a rotation that maps the IMU unit direction onto the GPS unit
							// direction. Example: IMU (1,0) and GPS (0,1) give r12 = -1 and r11 =
							// 0.
							r12_test = -(yPosGPS - xPosGPS * yPosIMU / xPosIMU) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
							// Flags the estimate for use when it stays within GPS_MAX_HEAD_DIF of
							// the current heading after subtracting the step angle difference.
							double angleDiff_test = Math.abs(r12_test - r12) - angleDiff;
							if (angleDiff_test < GPS_MAX_HEAD_DIF) currentGPSDirection = false;
						}
					}
				}
			}
			// The last piece's timestamp is the current sample time; GPS-only mode emits the GPS
			// position instead.
			if (!GPS_ONLY) {
				result.add(new RawPosition(pos2, -ytot, xtot, ztot, startDirectionGPS));
			} else {
				result.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
			}
			// The initial heading is fixed once and the local heading may follow, both only after
			// the position for this step is added.
			if (GPS_DATA) { // GPS initial angle determination AND continuous heading correction
				// Runs once, at INIT_ANGLE_DIST; without a GPS fix it only raises the flag and
				// keeps the identity rotation.
				if (INIT_GPS_ANGLE && !startDirectionGPS) {
					if (dstot >= INIT_ANGLE_DIST) {
						startDirectionGPS = true;
						if (nGPS != 0) {
							double vect = Math.hypot(xy_GPS[0], xy_GPS[1]);
							xPosGPS = xy_GPS[0] / vect;
							yPosGPS = xy_GPS[1] / vect;
							vect = Math.hypot(dxtot, dytot);
							xPosIMU = -dytot / vect;
							yPosIMU = dxtot / vect;
							// Same solution as the re-estimate, using the whole path since the
							// origin; r21 = -r12 and r22 = r11 keep it a rotation.
							r12 = -(yPosGPS - yPosIMU * xPosGPS / xPosIMU) / (yPosIMU * yPosIMU / xPosIMU + xPosIMU);
							r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
							r21 = -r12;
							r22 = r11;
						}
					}
				}
				// Consumes the flag set by re-estimation and reuses the unit directions computed
				// there.
				if (GPS_RESTART && !currentGPSDirection) {
					currentGPSDirection = true;
					if (nGPS != 0) {
						// Example: r12_test 0.5 is 30 degrees, accepted when GPS_MIN_HEADING 18
						// minus a 2 distance gives 16; smaller estimates pass only when the mean
						// angle is large.
						if (Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS) {
							r12_loc = r12_test;
							r21_loc = -r12_test;
							r11_loc = (xPosGPS - yPosIMU * r12_test) / xPosIMU;
							r22_loc = r11_loc;
						} else {
							if (avLastAngles > GPS_MAX_AV_ANGLE) {
								r12_loc = r12_test;
								r21_loc = -r12_test;
								r11_loc = (xPosGPS - yPosIMU * r12_test) / xPosIMU;
								r22_loc = r11_loc;
							}
						}
					}
				}
			}

			// Logged only for accepted steps.
			if (LOG_STEP) {
				printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, radIMU_GPS, xy_GPS[0], xy_GPS[1],
						angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev, r11,
						r11_loc, avCurvature, avLastAngles, MAX_CATCH_RADIUS * fact1 * fact2, xy_GPS_only[0], xy_GPS_only[1],
						saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawLpms);
			}

			// Heading from the final step displacement, in radians before logging.
			if (LOG_SETTINGS) {
				double heading = Math.atan2(dxyz_w[1], dxyz_w[0]);
				printSettings(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, height, saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawLpms, yawMag, heading, avAngleDiffKalman, deltaAngleDiffKalman, relAngleDiffKalman, newYawUpdate, magneticNoiseControl);
			}
		} //end of step detection
		//----------------------------------------------------
		// prepare for the next round
		for (int kl = 0; kl < 3; kl++) {
			// Runs for every ZUPT, accepted or not; the previous displacement is kept for the
			// MAX_WEG fallback.
			dxyz_old[kl] = dxyz_w[kl];
			dxyz_w[kl] = 0.0;
		}
		dt = 0.0;
		deltaWeg = 0.0;
		nMagAngle = 0;
		avMagAngle = 0.0;
		// Peaks restart at the smallest positive double for the next step.
		maxAccHorizontal = Double.MIN_VALUE;
		maxAccHorizontalDiff = Double.MIN_VALUE;
	}

	/**
	 * Outside a ZUPT, step time grows by timeStep until T_STEP_MAX; then the displacement is
	 * discarded and timing restarts, e.g. after about 200 samples at 0.01 with the default 2.0.
	 */
	private void processNonZUPTstate(double timeStep) {
		// deltaWeg is not cleared here, only by processZUPTstate.
		if (dt < T_STEP_MAX) {
			dt = dt + timeStep;
		} else {
			// step too long: reset the accumulated displacement
			for (int i = 0; i < 3; i++) {
				dxyz_w[i] = 0.0;
			}
			dt = 0;
		}
	}

	/**
	 * Picks sensor or external pressure and keeps validBaro, startBaro and the BSTACK stack
	 * current. Unusable readings are replaced by the last valid one so the height in
	 * processZUPTstate stays continuous.
	 */
	private void doBarometerProcessing() {
		// calculate barometric altitude levels and run algorithm
		double barometricRealtivePressure, nextBarometricRealtivePressure;
		// Sensor pressure is read from column 20 of the current and next samples.
		if (!AVOID_SENSOR_BARO) {
			barometricRealtivePressure = samples.get(0)[20];
			nextBarometricRealtivePressure = samples.get(1)[20];
		} else {
			barometricRealtivePressure = currentExternalBaroSample;
			nextBarometricRealtivePressure = nextExternalBaroSample;
		}
		// ---------------------------  Initialization for first step at nstep == 0 ------------------------
		if (nstep == 0) {
			// Before the first step this reruns every sample: a nonzero reading becomes the
			// reference, the stack is filled with it, and the height is set to INITIAL_HEIGHT.
			if (barometricRealtivePressure != 0.0) startBaro = barometricRealtivePressure;
			validBaro = startBaro;
			for (int done = 0; done < BSTACK; ++done) {
				lastBaros[done] = validBaro;
			}
			ztot = INITIAL_HEIGHT;
		}
		// air pressure values above 80000 are assumed to be valid
		if (nextBarometricRealtivePressure > 80000.0) {
			// in case of strange raw barometer value, substitute with last one
			if (Math.abs(nextBarometricRealtivePressure - barometricRealtivePressure) > 5000.0) {
				// A jump above 5000 between consecutive readings is treated as faulty and replaced
				// by the current value.
				nextBarometricRealtivePressure = barometricRealtivePressure;
			}
			// The first valid reading sets the reference when none was set.
			if (validBaro == 0.0) startBaro = nextBarometricRealtivePressure;
			validBaro = nextBarometricRealtivePressure;
			fillStack(lastBaros, BSTACK, nextBarometricRealtivePressure);
			// Entries below 80000 left over from earlier are overwritten so the average uses valid
			// readings only.
			for (int done = 0; done < BSTACK; ++done) {
				if (lastBaros[done] < 80000.0) lastBaros[done] = validBaro;
			}
		} else {
			// Invalid readings repeat the last valid value, so the average does not jump.
			fillStack(lastBaros, BSTACK, validBaro);
		}

		// initial barometer value is the average of the first BSTACK samples
		if (nstep == BSTACK - 1) {
			// Recomputed on every sample while nstep equals BSTACK-1, e.g. after the fourth step
			// with the default 5.
			startBaro = averageValue(lastBaros, BSTACK);
		}
	}


	//****************************************************************************
//*************** GPS processing **************************
//***************************************************************************
	private void doGPSprocessing(double dt) {
		// Updates xy_GPS, the offset from the first fix. Embedded GPS comes from sample columns 18
		// and 19; external GPS comes from the last two external samples.
		final double[] actualSample = samples.get(0);
		final double[] nextSample = samples.get(1);

		// Embedded GPS is used only when column 17 is nonzero in both samples.
		if (!USE_EXTERNAL_GPS && !USE_INTERNAL_GPS && actualSample[17] != 0 && nextSample[17] != 0) {
			// The first usable fix becomes the origin for all later offsets.
			if (nGPS == 0) {
				// GPS initialization
				s0X = actualSample[18]; // latitude
				s0Y = actualSample[19]; // longitude
			}
			Coordinate pt0 = new Coordinate(actualSample[18], actualSample[19]);
			Coordinate pt1 = new Coordinate(nextSample[18], nextSample[19]);
			// returns difference between pt0 and pt1
			Vector2D v0 = pt0.getDelta2D(pt1);
			Coordinate s0 = new Coordinate(s0X, s0Y);
			Vector2D v = s0.getDelta2D(pt0);
			Vector2D v2 = s0.getDelta2D(pt1);
			nGPS += 1;
			distance += v0.norm();
			// The offset is updated only when the move has nonzero components along both axes.
			if (v0.x != 0.0 && v0.y != 0.0) {
				// The time factor equals one when dt is this iteration's timeStep, giving 2*v2 -
				// v; e.g. v (1,0) and v2 (2,0) give (3,0).
				xy_GPS[0] = v2.x + (v2.x - v.x) * (samples.get(1)[0] - actualSample[0]) / dt;
				xy_GPS[1] = v2.y + (v2.y - v.y) * (samples.get(1)[0] - actualSample[0]) / dt;
			}

		} else if (USE_EXTERNAL_GPS || USE_INTERNAL_GPS){
			// nGPS grows on every call while both external samples exist, even if they did not
			// change.
			if (lastExternalGpsSample0 != null && secondLastExternalGpsSample1 != null) {
				if (nGPS == 0) {
					// GPS initialization
					s0X = lastExternalGpsSample0.LATITUDE;
					s0Y = lastExternalGpsSample0.LONGITUDE;
				}
				Coordinate pt0 = new Coordinate(lastExternalGpsSample0.LATITUDE, lastExternalGpsSample0.LONGITUDE);
				Coordinate pt1 = new Coordinate(secondLastExternalGpsSample1.LATITUDE, secondLastExternalGpsSample1.LONGITUDE);
				// returns difference between pt0 and pt1
				Vector2D v0 = pt0.getDelta2D(pt1);
				Coordinate s0 = new Coordinate(s0X, s0Y);
				Vector2D v = s0.getDelta2D(pt0);
				Vector2D v2 = s0.getDelta2D(pt1);
				nGPS += 1;
				distance += v0.norm();
				// External GPS uses the offset of lastExternalGpsSample0 directly, without
				// extrapolation.
				if (v0.x != 0.0 && v0.y != 0.0) {
					xy_GPS[0] = v.x;
					xy_GPS[1] = v.y;
				}
			}
		}
	}


	/**
	 * Stores the reported gyro bias; printZUPT prints it once and clears it.
	 */
	public void gyroCalibrationChanged(double measuringTimeSeconds, double xPreBias, double yPreBias, double zPreBias) {
		this.gyroBiasChangeTime = measuringTimeSeconds;
		this.currentGyroBiasX = xPreBias;
		this.currentGyroBiasY = yPreBias;
		this.currentGyroBiasZ = zPreBias;
	}

	/**
	 * set the Measurement vector and
	 * update the state of the GPS/IMU fusion filter
	 */
	private double[] filter(double dt, boolean bUseGPS, double xGPS, double yGPS, boolean bUseIMU, double dxIMU, double dyIMU, double stepLengthIMU, double yawKalmanKalman) {
		// Order matters: set up the transition for dt, adjust the measurement noise, filter the
		// measurement, then read state rows 0 and 1 as the fused position.
		kalmanGPSImuFusionFilter.setupFilter(dt, STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2);

		kalmanGPSImuFusionFilter.adjustR(xGPS, yGPS, stepLengthIMU, yawKalmanKalman);
		kalmanGPSImuFusionFilter.filterNewMeasurement(xGPS, bUseGPS, yGPS, bUseGPS, dxIMU, bUseIMU, dyIMU, bUseIMU);
		double[] gpsImuKalman = new double[2];
		gpsImuKalman[0] = kalmanGPSImuFusionFilter.getX().get(0, 0);
		gpsImuKalman[1] = kalmanGPSImuFusionFilter.getX().get(1, 0);
		return (gpsImuKalman);
	}


	/**
	 * Shifts toward the end, dropping the oldest, and puts the value at index 0. Example: [a,b,c]
	 * with d becomes [d,a,b].
	 */
	private static void fillStack(double stack[], int length, double value) {
		for (int iter = length - 1; iter >= 1; iter--) stack[iter] = stack[iter - 1];
		stack[0] = value;
	}

	/**
	 * Same shift applied to each of the four columns, so row 0 is always the newest coordinate
	 * set.
	 */
	private static void fillCoordStack(double stack[][], int length, double values[]) {
		for (int m = 0; m < 4; m++) {
			for (int iter = length - 1; iter >= 1; iter--) {
				stack[iter][m] = stack[iter - 1][m];
			}
			stack[0][m] = values[m];
		}
	}

	/**
	 * Shifts in the opposite direction to fillStack: the oldest row leaves index 0 and the new row
	 * lands at the end.
	 */
	private static void fillLookAheadStack(double[][] stack, int totalElements, int nDIM, double[] lookAheadInformation) {
		for (int m = 0; m < nDIM; m++) {
			// shift all entries by one and append the new value at the end
			for (int iter = 1; iter < totalElements; iter++) {
				stack[iter - 1][m] = stack[iter][m];
			}
			stack[totalElements - 1][m] = lookAheadInformation[m];
		}
	}

	/**
	 * Sample standard deviation of the first length entries. Example: [1,2,3] has mean 2, squared
	 * sum 2, variance 2/2 = 1, result 1.
	 */
	protected static double standardDeviation(double[] vector, int length) {

		double sumTotal = 0.0;
		double variance = 0.0;
		double average = averageValue(vector, length);

		for (int i = 0; i < length; i++) {
			sumTotal += Math.pow((vector[i] - average), 2.0);
		}
		// The divisor is length - 1, so a length of 1 gives 0/0, which is NaN.
		variance = sumTotal / (length - 1);

		return Math.sqrt(variance);
	}

	/**
	 * Mean of the first length entries; a length of 0 gives 0/0, which is NaN.
	 */
	protected static double averageValue(double[] vector, int length) {
		double t = 0.0;
		for (int i = 0; i < length; i++) t += vector[i];
		t = t / length;
		return t;
	}

	/**
	 * One tab-separated "Step" line: output-axis position, GPS values, angle and length
	 * differences, the heading angles from acos of r11 and r11_loc in degrees, and feature values.
	 */
	public void printSteps(double pos2, int nAllStep, double displayed_dt, double dstot, double xtot, double ytot, double ztot, double height, double radIMU_GPS,
						   double xy_GPSfront, double xy_GPSside, double angleIMU, double angleGPS, double angleDiff, double catchGPS,
						   double stepLengthIMU, double stepLengthGPS, double stepLengthDiff, double standDev, double r11, double r11_loc,
						   double avCurvature, double avLastAngles, double maxCatchGPS, double xy_GPS_onlyFront, double xy_GPS_onlySide,
						   double saveAvMagAngle, double maxAccHorizontal, double maxAccHorizontalDiff, double avAccHoriz, double yawKalmanX, double yawKalmanZ) {

		print("Step\t" + pos2 + "\t" + nAllStep + "\t" + displayed_dt + "\t" + dstot + "\t" + -ytot + "\t" + xtot + "\t" + ztot + "\t" + height + "\t" + radIMU_GPS + "\t" + xy_GPS_onlyFront + "\t" + xy_GPS_onlySide + "\t"
				+ xy_GPSfront + "\t" + xy_GPSside + "\t" + Math.toDegrees(angleIMU) + "\t" + Math.toDegrees(angleGPS) + "\t" + angleDiff + "\t" + catchGPS + "\t" + stepLengthIMU + "\t" + stepLengthGPS + "\t" + stepLengthDiff + "\t" + standDev + "\t"
				+ Math.toDegrees(Math.acos(r11)) + "\t" + Math.toDegrees(Math.acos(r11_loc)) + "\t" + avCurvature + "\t" + avLastAngles + "\t" + maxCatchGPS + "\t"
				+ Math.toDegrees(saveAvMagAngle) + "\t" + maxAccHorizontal + "\t" + maxAccHorizontalDiff + "\t" + avAccHoriz + "\t" + -Math.toDegrees(yawKalmanX) + "\t" + Math.toDegrees(yawKalmanZ));
	}

	/**
	 * One "Settings" line with the step position, yaw values in degrees, angle-difference trends,
	 * the current flags and thresholds, and the live yaw threshold and noise.
	 */
	private void printSettings(double pos2, int nAllStep, double displayed_dt, double dstot, double xtot, double ytot, double ztot, double height,
							   double saveAvMagAngle, double maxAccHorizontal, double maxAccHorizontalDiff, double avAccHoriz,
							   double yawKalmanX, double yawKalmanZ, double yawMag, double heading,
							   double avAngleDiffKalman, double deltaAngleDiffKalman, double relAngleDiffKalman, double newYawUpdate, double magneticNoiseControl) {
		print("Settings\t" + pos2 + "\t" + nAllStep + "\t" + displayed_dt + "\t" + dstot + "\t" + -ytot + "\t" + xtot + "\t" + ztot + "\t" + height + "\t"
				+ Math.toDegrees(saveAvMagAngle) + "\t" + maxAccHorizontal + "\t" + maxAccHorizontalDiff + "\t" + avAccHoriz + "\t" + -Math.toDegrees(yawKalmanX)
				+ "\t" + Math.toDegrees(yawKalmanZ) + "\t" + Math.toDegrees(yawMag)
				+ "\t" + Math.toDegrees(heading) + "\t" + avAngleDiffKalman + "\t" + deltaAngleDiffKalman + "\t" + relAngleDiffKalman
				//	**************************************************
				+ "\t" + AUTOMATIC_PARAMETER_SETTING + "\t" + USE_STRAPDOWN_KALMAN_FILTER
				+ "\t" + MERGE_POSITIONS_WITH_IMU + "\t"
				+ USE_SENSOR_PROVIDED_ALIGNMENT + "\t"
				+ SENSOR_ALIGNMENT_THRESHOLD + "\t" + ANGLE_DIFFERENCE_SLOPE + "\t"
				+ UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t" + LOWER_YAW_UPDATE_THRESHOLD_DEG
				+ "\t" + TRY_GYRO_RECALIBRATIONS + "\t" + FORCE_RECALCULATED_GYRO_BIAS
				+ "\t" + TIME_INTERVAL_FOR_ANGLE_TESTS
				//	**************************************************
				+ "\t" + newYawUpdate + "\t" + magneticNoiseControl);
	}


	/**
	 * One line per sample: the ZUPT criteria inputs, each S flag, end velocities and yaw values,
	 * with the pending gyro bias appended once.
	 */
	public void printZUPT(int nstep, double[] pos, double saveSpeed3D, double saveAverageAcc,
						  double factorVelocity, double minSpeed3D, double minAverageAcc, double dt, double deltaWeg, double maxSpeed3D, double[] dxyz_w, double dxtot, double dytot, double dztot,
						  double criteria1_spec, double criteria2_spec, boolean isStairReachable, double stepWeight,
						  boolean S1, boolean S2, boolean S3, boolean S4, boolean S5, boolean S6, boolean S7, boolean S8, double saveAAcc,
						  double[] speedEnd, double[] speedEnd_old, double yawMag, double yawLpms, double yawKalman, double angleDiffKalman, double relAngleDiffKalman, double newYawUpdate) {
		String gyroCom = "";
		// A pending bias is appended to this line only, then cleared.
		if (currentGyroBiasX != null) {
			System.out.println("gyroupdate");
			gyroCom = "\t" + currentGyroBiasX + "\t" + currentGyroBiasY + "\t" + currentGyroBiasZ;
			currentGyroBiasX = null;
			currentGyroBiasY = null;
			currentGyroBiasZ = null;
		}
		print(nstep + "\t" + pos[0] + "\t" + pos[1] + "\t" + pos[2] + "\t" + pos[3] + "\t" + pos[4] + "\t" + pos[5] + "\t" +
				pos[6] + "\t" + pos[7] + "\t" + pos[8] + "\t" + pos[9] + "\t" + saveSpeed3D + "\t" + saveAverageAcc + "\t" +
				saveAAcc + "\t" + factorVelocity + "\t" + minSpeed3D + "\t" + minAverageAcc + "\t" + dt + "\t" +
				deltaWeg + "\t" + maxSpeed3D + "\t" + dxyz_w[0] + "\t" + dxyz_w[1] + "\t" + dxyz_w[2] + "\t" + dxtot + "\t" +
				dytot + "\t" + dztot + "\t" + criteria1_spec + "\t" + criteria2_spec + "\t" + isStairReachable + "\t" +
				stepWeight + "\t" + S1 + "\t" + S2 + "\t" + S3 + "\t" + S4 + "\t" + S5 + "\t" + S6 + "\t" +
				S7 + "\t" + S8 + "\t" + speedEnd[0] + "\t" + speedEnd[1] + "\t" + speedEnd[2] + "\t" + speedEnd_old[0] + "\t" +
				speedEnd_old[1] + "\t" + speedEnd_old[2] + "\t" + Math.toDegrees(yawMag) + "\t" + -Math.toDegrees(yawKalman) +
				"\t" + Math.toDegrees(yawLpms) + "\t" + angleDiffKalman + "\t" + relAngleDiffKalman + "\t" + newYawUpdate + gyroCom);
	}

	/**
	 * Prints five labelled blocks: general, integration, GPS fusion, barometer and strapdown
	 * parameters.
	 */
	private void printParam(double vPrecision, double amPrecision, double tStepMin, double tStepMax, double minWeg, double MIN_INT, int anzNullwerte, int lookAhead,
							double stepFactorA, double stepFactorB, double stepFactorC, boolean ifTreppe, double stufenHoehe, double stufenBreite, double tPrecision,
							boolean gpsOnly, boolean gpsData, boolean initGpsAngle, boolean gpsCatch, boolean gpsRestart, double initAngleDist, double gpsCatchRadius,
							double maxCatchRadius, double gpsCatchAngle, double gpsStandDev, double gpsMinHeading, double gpsStepDiff, double gpsCurv, int gpsAngles,
							double gpsMaxHeadDif, double gpsMinAvAngle, double gpsMaxAvAngle, double gpsQualFunct, boolean baroOnly, boolean baroDataFusion, int bstack,
							int bstepstack, double initialHeight, boolean bimInteraction, boolean angleEstimation, double startDistance, boolean useStrapdownKalmanFilter,
							boolean useXsensAlignment, boolean mergePositionsWithImu, boolean tryGyroRecalibrations, boolean forceRecalculatedGyroBias,
							boolean dynamicMagneticYawThreshold, double sensorAlignmentThreshold, double initialMagneticNoiseControl,
							double startMagneticYawUpdateThreshold, double upperYawUpdateThresholdDeg, double lowerYawUpdateThresholdDeg) {
		print("Initial General Parameters\nBIM_INTERACTION\t" + bimInteraction + "\tANGLE_ESTIMATION\t" + angleEstimation + "\tSTART_DISTANCE\t" + startDistance);
		print("Integration3Foot Parameters\nV_PRECISION\t" + vPrecision + "\tAM_PRECISION\t" + amPrecision + "\tT_STEP_MIN\t" + tStepMin +
				"\tT_STEP_MAX\t" + tStepMax + "\tMIN_WEG\t" + minWeg + "\tMIN_INT\t" + MIN_INT + "\nANZ_NULLWERTE\t" + anzNullwerte + "\tLOOK_AHEAD\t" + lookAhead +
				"\tSPEED_FACTOR_A\t" + stepFactorA + "\tSPEED_FACTOR_B\t" + stepFactorB + "\tSPEED_FACTOR_C\t" + stepFactorC + "\tIF_TREPPE\t" + ifTreppe +
				"\nSTUFEN_HOEHE\t" + stufenHoehe + "\tSTUFEN_BREITE\t" + stufenBreite + "\tT_PRECISION\t" + tPrecision);
		print("GPS Fusion Parameters\nGPS_ONLY\t" + gpsOnly + "\tGPS_DATA\t" + gpsData + "\tINIT_GPS_ANGLE\t" + initGpsAngle +
				"\tGPS_CATCH\t" + gpsCatch + "\tGPS_RESTART\t" + gpsRestart + "\tINIT_ANGLE_DIST\t" + initAngleDist + "\nGPS_CATCH_RADIUS\t" + gpsCatchRadius +
				"\tMAX_CATCH_RADIUS\t" + maxCatchRadius + "\tGPS_CATCH_ANGLE\t" + gpsCatchAngle + "\tGPS_STAND_DEV\t" + gpsStandDev + "\tGPS_MIN_HEADING\t" +
				gpsMinHeading + "\tGPS_STEP_DIFF\t" + gpsStepDiff + "\nGPS_CURV\t" + gpsCurv + "\tGPS_ANGLES\t" + gpsAngles + "\tGPS_MAX_HEAD_DIF\t" +
				gpsMaxHeadDif + "\tGPS_MIN_AV_ANGLE\t" + gpsMinAvAngle + "\tGPS_MIN_AV_ANGLE\t" + gpsMaxAvAngle + "\tGPS_QUAL_FUNCT\t" + gpsQualFunct);
		print("Barometer Fusion Parameters\nBARO_ONLY\t" + baroOnly + "\tBARO_DATA_FUSION\t" + baroDataFusion + "\tBSTACK\t" + bstack +
				"\tBSTEPSTACK\t" + bstepstack + "\tINITIAL_HEIGHT\t" + initialHeight);
		print("Kalman Filter Strap Down Parameters\nUSE_STRAPDOWN_KALMAN_FILTER\t" + useStrapdownKalmanFilter + "\tUSE_XSENS_ALLIGNMENT\t" + useXsensAlignment
				+ "\tMERGE_POSITIONS_WITH_IMU\t" + mergePositionsWithImu + "\tTRY_GYRO_RECALIBRATIONS\t" + tryGyroRecalibrations
				+ "\tFORCE_RECALCULATED_GYRO_BIAS\t" + forceRecalculatedGyroBias + "\tDYNAMIC_MAGNETIC_YAW_THRESHOLD\t" + dynamicMagneticYawThreshold
				+ "\nSENSOR_ALIGNEMENT_THRESHOLD\t" + sensorAlignmentThreshold + "\tINITIAL_MAGNETIC_NOISE_CONTROL\t" + initialMagneticNoiseControl
				+ "\tSTART_MAGNETIC_YAW_UPDATE_THRESHOLD\t" + startMagneticYawUpdateThreshold + "\tUPPER_YAW_UPDATE_THRESHOLD_DEG\t" + upperYawUpdateThresholdDeg
				+ "\tLOWER_YAW_UPDATE_THRESHOLD_DEG\t" + lowerYawUpdateThresholdDeg);
	}

	/**
	 * Always true: this integration requests pressure and GPS data.
	 */
	@Override
	public boolean needsPressureOrGPSData() {
		return true;
	}

}
