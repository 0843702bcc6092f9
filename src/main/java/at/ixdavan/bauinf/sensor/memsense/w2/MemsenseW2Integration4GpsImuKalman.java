/*
 * Reconstructs a step-based trajectory from batches of inertial samples. Each call to
 * positionFromAcceleration globalizes the samples with the attitude of a strapdown Kalman filter.
 * It then walks through them one at a time: it predicts the filter, reads optional GPS and
 * barometer values, and scans a look-ahead window for zero-velocity instants. At such an instant
 * processZUPTstate updates the filter with zero velocity and the magnetometer, then turns the
 * filter's position change since the last step into output positions after drift, stair, barometer
 * and GPS heading corrections. Between such instants processNonZUPTstate only accumulates the step
 * duration. Nearly all state lives in instance fields that persist across calls, so every result
 * depends on all earlier calls of the same instance.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import Jama.Matrix;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.sensor.memsense.MemsenseBaseIntegration;
import at.ixdavan.bauinf.sensor.memsense.MemsenseCalibration;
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
 * Step based trajectory reconstruction for the Memsense W2 sensor: zero velocity detection with a look ahead
 * window, strapdown Kalman filter for the attitude and optional GPS and barometer data fusion.
 */
public class MemsenseW2Integration4GpsImuKalman extends MemsenseBaseIntegration
{
	private static final boolean USE_STRAPDOWN_GLOBALIZATION = true;
	protected static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(MemsenseW2Integration4GpsImuKalman.class);
	public final boolean DEBUG = false;

	protected final boolean USE_STRAPDOWN_KALMAN_FILTER = true;

	/**
	 * Mutable switches. MERGE_POSITIONS_WITH_IMU forces the sensor-provided initial alignment when
	 * the filter is first built, and it subtracts an extra vertical drift term per step. Both it
	 * and USE_SENSOR_PROVIDED_ALIGNMENT are cleared by analyseAndChangeParameters when the heading
	 * drifts.
	 */
	public boolean USE_SENSOR_PROVIDED_ALIGNMENT = false;
	public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = false;
	public boolean MERGE_POSITIONS_WITH_IMU = false;
	
	protected final boolean AUTOMATIC_PARAMETER_SETTING = false;
	protected final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
	protected final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;

	// constants, vectors and variables
	private double dt = 0.0;
	/**
	 * Integrated magnitude of the gravity-compensated acceleration over the look-ahead windows. It
	 * keeps growing across samples and calls until processZUPTstate zeroes it, and its increase
	 * between two windows feeds the combined ZUPT criterion.
	 */
	private double speed3D, speed3D_old;
	
	/**
	 * Counts every accepted ZUPT, including ones later rejected as too short or too small to be a
	 * step. It also drives barometer initialisation, which runs while it is 0 and re-averages the
	 * reference at BSTACK - 1.
	 */
	private int nstep = 0;
	private int nstepold = 0;
	/**
	 * Values of the first look-ahead window. These are its gravity deviation, its squared columns
	 * 4 to 6, and their sum with the speed3D increase; a ZUPT needs one of them to equal the
	 * minimum over all windows.
	 */
	private double saveAcc, saveAAcc, saveSumAccAAcc, diffSpeed3D;
	private double squareAcc, squareAAcc;
	private boolean step;
	
	private int nLookAhead = 0;
	/**
	 * Path length summed from the per-sample trapezoidal displacements since the last ZUPT; only
	 * logged, and cleared at each ZUPT.
	 */
	private double deltaWeg = 0.0;

	/**
	 * speedEnd holds the integrated velocity at the start of the latest look-ahead pass and is the
	 * speed removed by drift compensation. dxyz_w is the step displacement in the order north,
	 * west, up, cleared after each ZUPT.
	 */
	private double[] speedEnd = { 0., 0., 0. }, speedEnd_old = { 0., 0., 0. }, dxyz_w = { 0., 0., 0. },
			dxyz_old = { 0., 0., 0. }, dxyz = { 0., 0., 0. }, speed = { 0., 0., 0. }, speed_old = { 0., 0., 0. };

	// GPS variables
	private double s0X, s0Y;
	/**
	 * Stored as the direction flag of every emitted RawPosition. It becomes true once the initial
	 * GPS heading is estimated, or from the first call when INIT_GPS_ANGLE is off.
	 */
	private boolean startDirectionGPS = false;
	/**
	 * Cleared when a restart test accepts a heading candidate r12_test, and set again when the GPS
	 * calibration block consumes it, so each acceptance refreshes the local rotation at most once.
	 */
	private boolean currentGPSDirection = true;
	/**
	 * Number of GPS fixes processed; while it is zero, the step-wise GPS comparison and both
	 * heading estimates are skipped.
	 */
	private int nGPS = 0;
	/**
	 * Streak of consecutive steps where IMU and GPS agree in heading and step length. It widens
	 * the catch radius and resets to 0 on any miss, catch or restart.
	 */
	private int parCounter = 0;
	/**
	 * Steps compared with GPS since the last restart; a restart needs at least GPS_ANGLES of them,
	 * so the stacks hold only post-restart values.
	 */
	private int corrCounter = 0;
	private double distance = 0.0;
	/**
	 * dxtot/dytot accumulate step displacement before the global rotation r and are overwritten
	 * when the track is snapped to GPS. dxIMU/dyIMU receive the same increments but are never
	 * snapped, which keeps a pure IMU track in xy_IMU_only.
	 */
	private double dxtot, dytot, dxIMU, dyIMU, dxIMU_GPS, dyIMU_GPS;
	/**
	 * Columns are IMU x, IMU y, GPS x and GPS y of the latest compared step, pushed into
	 * lastCoordinates.
	 */
	private double[] xy = new double[4]; // fuer Groessenvergleich und Filter
	/**
	 * LOOK_AHEAD rows of nDIM columns: gravity deviation, squared columns 4 to 6, and speed3D. The
	 * oldest window is at row 0 and the newest at the last row.
	 */
	private double[][] lookAheadArr;

	// variables for barometer
	private double height;
	/**
	 * Barometer reference that later readings are compared with; taken from the first readings and
	 * re-averaged while nstep equals BSTACK - 1.
	 */
	private double startBaro;
	/**
	 * Last accepted barometer reading. 0 means none yet, which makes processZUPTstate fall back to
	 * the integrated height dztot.
	 */
	private double validBaro = 0.0;
	/**
	 * Change per metre of the per-metre change of the GPS-IMU distance. Averaged in
	 * lastCurvatures, it decides whether the path is straight enough for a heading restart.
	 */
	private double curvature;
	/**
	 * fact is GPS_QUAL_FUNCT; fact1 and fact2 scale the restart radius by angle spread and by
	 * curvature; factorGPS copies parCounter.
	 */
	private double fact, fact1, fact2, factorGPS;
	/**
	 * Consecutive steps classified as level; when it reaches BSTEPMATCHING under barometer fusion,
	 * the integrated height is snapped to the barometer height.
	 */
	private int slopeCounter = 0;

	/**
	 * Steps that passed both the duration and the length test, unlike nstep; it is the divisor of
	 * the running mean avAccHoriz.
	 */
	private int nAllStep;

	/**
	 * dstot is the total horizontal IMU path, which gates the initial heading, fusion and GPS
	 * comparison. xtot/ytot are the rotated position; ztot is the output height including
	 * INITIAL_HEIGHT.
	 */
	private double dstot, dztot, xtot, ytot, ztot; // neu berechnete Elemente
	private double xtot_old, ytot_old; // alte Elemente
	/**
	 * Horizontal length of the current step displacement.
	 */
	private double dsIMU;
	/**
	 * Per-step headings of IMU and GPS, both measured from east toward north, their wrapped
	 * difference, the GPS-IMU distance, and the current catch radius.
	 */
	private double angleIMU, angleGPS, radIMU_GPS, angleDiff, catchGPS;
	private double stepLengthGPS, stepLengthIMU, stepLengthDiff;

	/**
	 * Per-step peak of the horizontal magnitude of columns 1 and 2, and its change to the
	 * following sample. Reset to Double.MIN_VALUE after each ZUPT, so any nonzero magnitude
	 * replaces it; avAccHoriz is the running mean of the peaks.
	 */
	private double avAccHoriz, maxAccHorizontal = Double.MIN_VALUE, maxAccHorizontalDiff = Double.MIN_VALUE;

	/**
	 * Magnetometer heading summed per sample; saveAvMagAngle is its mean over the samples of the
	 * last counted step.
	 */
	private double maxMagAngle = Double.MIN_VALUE, avMagAngle, saveAvMagAngle;
	/**
	 * Statistics of the heading difference kept by analyseAndChangeParameters. They are used to
	 * tune the magnetic yaw threshold newYawUpdate and to switch off the sensor-provided
	 * alignment.
	 */
	private double sumAngleDiffKalman, relAngleDiffKalman, avAngleDiffKalman, avAngleDiffKalman_old, startAngleDiffKalman,
			deltaAngleDiffKalman, angleDiffKalman, verhAngleDiffKalman, standDev, newYawUpdate;
	private double yawMemsense, yawKalman, yawMag, yawMagStart;
	/**
	 * nMagAngle counts the samples summed into avMagAngle since the last ZUPT.
	 */
	private int nMagAngle = 0, nAngleDiffKalman = 0;
	/**
	 * Seconds accumulated toward the next threshold adjustment in analyseAndChangeParameters.
	 */
	private double timeCounter=0;

	// positions of the strapdown Kalman filter at the current and the last step
	private double xEastKalman, yNorthKalman, zUpKalman;
	/**
	 * Strapdown filter positions (east, north, up) at the current and previous ZUPT; their
	 * difference is the raw step displacement.
	 */
	private double xEastKalman_old, yNorthKalman_old, zUpKalman_old;

	/**
	 * xy_GPS is the latest GPS fix relative to the first fix, with index 0 east and 1 north, and
	 * is replaced by the fusion output once fusion runs. xy_GPS_only keeps the value before
	 * fusion.
	 */
	private double[] xy_GPS = { 0., 0., 0. }, xy_GPS_only = { 0., 0., 0. }, xy_IMU_only = { 0., 0. };
	/**
	 * GPS position at the previously compared step, the start of the GPS step vector.
	 */
	private double xGPS_old, yGPS_old;
	private double avCurvature, avLastAngles;
	/**
	 * Columns per look-ahead row.
	 */
	private int nDIM = 3;
	/**
	 * Stacks of the newest GPS_ANGLES values with index 0 newest, filled by fillStack and
	 * fillCoordStack.
	 */
	private double[] lastAngles;
	private double[] lastCurvatures;
	private double[][] lastCoordinates;
	/**
	 * Recent barometer readings (BSTACK long) and recent barometric heights (BSTEPSTACK long),
	 * each averaged to smooth the height.
	 */
	private double[] lastBaros;
	private double[] lastHeight;

	// received or calculated GPS vectors in horizontal and vertical direction (xyz)
	private double xGPS_Start = 0.0, yGPS_Start = 0.0, xtot_Start, ytot_Start;
	/**
	 * Coordinates of the oldest and newest stacked step, giving the IMU direction used by a
	 * restart.
	 */
	private double xtot_End, ytot_End;
	/**
	 * Unit direction vectors of GPS and IMU used to solve for the heading rotation.
	 */
	private double xPosGPS, yPosGPS;
	private double xPosIMU, yPosIMU;

	// calculation of the rotation matrix betweeen raw IMU and GPS signals
	private double r11 = 1.0, r12 = 0.0, r21 = 0.0, r22 = 1.0;
	/**
	 * r is the global rotation [[r11, r12], [-r12, r11]] from accumulated displacement to output,
	 * identity until the initial GPS heading is estimated. The _loc matrix has the same form and
	 * rotates each new subsegment after a heading restart.
	 */
	private double r11_loc = 1.0, r12_loc = 0.0, r21_loc = 0.0, r22_loc = 1.0;
	/**
	 * Heading candidate from the latest restart test, applied to the _loc matrix by the GPS
	 * calibration block.
	 */
	private double r12_test;

	/**
	 * Created on the first call of positionFromAcceleration and reused afterwards.
	 */
	private IMUStrapdownKalman strapDownKalmanFilter = null;
	
	/**
	 * -1 until the first call records the timestamp of the first gravity-cleaned sample.
	 */
	private double integrationStartSampleTime = -1;
	
	/**
	 * Set by gyroCalibrationChanged; the bias values are appended once to the next ZUPT log row,
	 * which clears them back to null.
	 */
	private Double gyroBiasChangeTime = null;
	private Double currentGyroBiasX = null, currentGyroBiasY = null, currentGyroBiasZ = null;
	/**
	 * Timestamp of the last globalized sample. Starting at Double.MAX_VALUE makes the first
	 * globalization use the default interval of 1/150 s.
	 */
	private double lastGlobalizationSampleTime = Double.MAX_VALUE;

	// Parameters for ZUPT evaluation
	public final double SENSITIVITY;
	public final double SENSITIVITY_FACTOR;
	public final double ACC_FAULT;
	// for kicking
	public final boolean KICK_CHECK;
	public final double KICK_THRESHOLD;

	// Parameters for ZUPT prediction
	protected final double V_PRECISION;
	protected final double AM_PRECISION;
	protected final double T_STEP_MIN;
	protected final double T_STEP_MAX;

	// parameters for trajectory reconstruction
	protected final double MIN_WEG;
	protected final double MAX_WEG;
	protected final double MIN_INT;
	/**
	 * ANZ_NULLWERTE is the number of samples averaged in one look-ahead window and LOOK_AHEAD the
	 * number of windows; together they set getNumOfSamplesNeeded.
	 */
	protected final int ANZ_NULLWERTE;
	protected final int LOOK_AHEAD;
	/**
	 * Limits of the three ZUPT criteria in the main loop.
	 */
	protected final double AACC_THRESHOLD_1;
	protected final double AACC_THRESHOLD_2;
	protected final double SUM_ACC_AACC_THRESHOLD;
	protected final boolean IF_TREPPE;
	/**
	 * Height of one stair step; a step with a significant vertical change is replaced by twice
	 * this height, with the measured sign.
	 */
	protected final double STUFEN_HOEHE;
	protected final double STUFEN_BREITE;
	/**
	 * Vertical change per step below which the step counts as level.
	 */
	protected final double T_PRECISION;

	// Parameter for logging
	protected final boolean LOG_ZUPT;
	protected final boolean LOG_STEP;
	protected boolean LOG_SETTINGS;
	/**
	 * Not final because the main loop clears LOG_PARAMETERS after the first print.
	 */
	protected boolean LOG_PARAMETERS;

	// Parameter for GPS fusion
	protected final boolean USE_EXTERNAL_GPS;
	protected final boolean USE_INTERNAL_GPS;
	/**
	 * When true, steps emit the GPS (or fused) position instead of the IMU trajectory.
	 */
	protected final boolean GPS_ONLY;
	protected final boolean GPS_DATA;
	protected final boolean INIT_GPS_ANGLE;
	protected final boolean GPS_CATCH;
	protected final boolean GPS_RESTART;
	/**
	 * IMU path length after which the initial heading is estimated; twice this value enables
	 * fusion and step comparison with GPS.
	 */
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
	/**
	 * Length of the angle, curvature and coordinate stacks. It must be at least 3 because
	 * avLastAngles reads three entries, and at least 2 for standardDeviation.
	 */
	protected final int GPS_ANGLES;

	// parameters for barometer data fusion
	protected final boolean BARO_AVAILABLE;
	protected final boolean BARO_ONLY;
	protected final boolean BARO_DATA_FUSION;
	protected final int BSTACK;
	protected final int BSTEPSTACK;
	protected final int BSTEPMATCHING;

	// parameter for compensations of vertical velocity
	protected final boolean DRIFT_COMP;
	protected final boolean VELOCITY_COMP;
	protected final boolean HEADIND_CORR;
	protected final boolean ABSOLUT_CORR;
	protected final double H_LOWER_LIMIT;
	protected final int YAW_ANGLES;

	// Parameter for Kalman Filter
	protected final boolean USE_FUSION_KALMAN_FILTER;
	protected final boolean USE_GPS_IN_KALMAN;
	protected final boolean USE_IMU_IN_KALMAN;
	protected final double STD_DEV_SYSTEM_m_s2;
	protected final double STD_DEV_GPS_X_m;
	protected final double STD_DEV_GPS_Y_m;
	protected final double STD_DEV_SPEED_m_s;
	protected final double STD_DEV_COMPASS_deg;

	// Initial alignment parameters
	protected final double SENSOR_ALIGNMENT_THRESHOLD;
	protected final double ANGLE_DIFFERENCE_SLOPE;
	protected final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;

	protected final double START_MAGNETIC_YAW_UPDATE_THRESHOLD;
	protected final double UPPER_YAW_UPDATE_THRESHOLD_DEG;
	protected final double LOWER_YAW_UPDATE_THRESHOLD_DEG;
	protected final boolean LOG_POSITIONS_FOR_MATLAB, TRY_GYRO_RECALIBRATIONS, DYNAMIC_MAGNETIC_YAW_THRESHOLD;
	protected final boolean FORCE_RECALCULATED_GYRO_BIAS;

	protected final double TIME_INTERVAL_FOR_ANGLE_TESTS;
	protected final double INITIAL_ANGLE_TEST_DISTANCE, INITIAL_MAGNETIC_NOISE_CONTROL;
	/**
	 * Values of 0 or below are passed to the strapdown filter as -1.
	 */
	protected final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
	protected final boolean WITH_GYRO_ZUPT, DO_GYRO_ZUPT_ONLY;
	/**
	 * Added to every output height.
	 */
	protected final double INITIAL_HEIGHT;
	protected final boolean BIM_INTERACTION;
	protected final boolean ANGLE_ESTIMATION;
	protected final double START_DISTANCE;

	/**
	 * Magnetic yaw measurement noise in degrees handed to the strapdown filter and adapted in
	 * analyseAndChangeParameters.
	 */
	private double magneticNoiseControl;
	private double radi_old, radD_old;
	private double radDev;

	/**
	 * Second Kalman filter that blends GPS positions with the IMU step speed and heading once
	 * enough path has been walked.
	 */
	private final KalmanFilter kalmanGPSImuFusionFilter;
	// ///////////////////
	// MEMSENSE
	// ///////////////////
	private MemsenseW2Calibration calib;

	/**
	 * Minima over all look-ahead windows, reset to Double.MAX_VALUE each sample before the
	 * look-ahead refills them.
	 */
	private double minAcc = Double.MAX_VALUE;
	private double minAAcc = Double.MAX_VALUE;
	private double minSumAccAAcc = Double.MAX_VALUE;

	@Override
	protected MemsenseCalibration getCalibration()
	{
		return calib;
	}

	/**
	 * Reads every tuning value from the given preferences with the shown defaults; three
	 * initial-angle settings come from the General preferences instead. It then sizes the stacks,
	 * whose length is fixed afterwards, so a change of LOOK_AHEAD, GPS_ANGLES, BSTACK or
	 * BSTEPSTACK needs a new instance.
	 */
	public MemsenseW2Integration4GpsImuKalman(Prefs p)
	{
		super(p);
		SENSITIVITY = p.getDouble("SENSITIVITY", 1.5);
		SENSITIVITY_FACTOR = p.getDouble("SENSITIVITY_FACTOR", 0.2);
		ACC_FAULT = p.getDouble("ACC_FAULT", 200);

		KICK_CHECK = p.getBoolean("KICK_CHECK", true);
		KICK_THRESHOLD = p.getDouble("KICK_THRESHOLD", (double) 50);

		V_PRECISION = p.getDouble("V_PRECISION", 0.3);
		AM_PRECISION = p.getDouble("AM_PRECISION", 0.5);
		T_STEP_MIN = p.getDouble("T_STEP_MIN", 0.5);
		T_STEP_MAX = p.getDouble("T_STEP_MAX", 2.0);

		MIN_WEG = p.getDouble("MIN_WEG", 0.3);

		MAX_WEG = p.getDouble("MAX_WEG", 5);
		MIN_INT = p.getDouble("MIN_INT", 5);
		ANZ_NULLWERTE = p.getInt("ANZ_NULLWERTE", 5);
		LOOK_AHEAD = p.getInt("LOOK_AHEAD", 20);
		AACC_THRESHOLD_1 = p.getDouble("AACC_THRESHOLD_1", 0.2);
		AACC_THRESHOLD_2 = p.getDouble("AACC_THRESHOLD_2", 0.1);
		SUM_ACC_AACC_THRESHOLD = p.getDouble("SUM_ACC_AACC_THRESHOLD", 10);
		IF_TREPPE = p.getBoolean("IF_STAIRS", true);
		STUFEN_HOEHE = p.getDouble("STEP_HEIGHT", 0.15);
		STUFEN_BREITE = p.getDouble("STUFEN_BREITE", 0.3);
		T_PRECISION = p.getDouble("T_PRECISION", 0.12);
	
		LOG_ZUPT = p.getBoolean("LOG_ZUPT", false);
		LOG_STEP = p.getBoolean("LOG_STEP", false);
		LOG_SETTINGS = p.getBoolean("LOG_SETTINGS", true);
		LOG_PARAMETERS = p.getBoolean("LOG_PARAMETERS", true);
		
		// get parameters for trajectory reconstruction
		USE_EXTERNAL_GPS = p.getBoolean("use_external_GPS_data_for_integration", false);
		USE_INTERNAL_GPS = p.getBoolean("use_internal_GPS_data_for_integration", false);
		GPS_ONLY = p.getBoolean("store_only_GPS_data", false);
		GPS_DATA = p.getBoolean("GPS_data_are_available", true);
		INIT_GPS_ANGLE = p.getBoolean("GPS_initial_angle_estimation", true);
		GPS_CATCH = p.getBoolean("GPS_position_catching", true);
		GPS_RESTART = p.getBoolean("GPS_permanent_angle_estimation", true);
		INIT_ANGLE_DIST = p.getDouble("initial_angle_GPS_distance", 5.0);
		GPS_CATCH_RADIUS = p.getDouble("catch_radius_for_GPS", 1.0);
		MAX_CATCH_RADIUS = p.getDouble("maximum_catch_for_GPS", 7.0);
		GPS_QUAL_FUNCT = p.getDouble("GPS_quality_parameter", 1.3);
		GPS_CATCH_ANGLE = p.getDouble("angle_matching_between_IMU_and_GPS", 0.15);
		GPS_MIN_AV_ANGLE = p.getDouble("minimum_average_angles", 0.14);
		GPS_MAX_AV_ANGLE = p.getDouble("maximum_average_angles", 0.25);
		GPS_STAND_DEV = p.getDouble("standard_deviation_threshold", 0.15);
		GPS_MIN_HEADING = p.getDouble("minimum_heading_threshold", 18.0);
		GPS_MAX_HEAD_DIF = p.getDouble("maximum_heading_difference_threshold", 0.05);
		GPS_STEP_DIFF = p.getDouble("step_length_threshold_for_GPS", 0.55);
		GPS_CURV = p.getDouble("curvature_threshold_for_GPS", 0.02);
		GPS_ANGLES = p.getInt("number_of_values_for_angle_calibrations", 5);

		BARO_AVAILABLE = p.getBoolean("baro_data_are_available", true);
		BARO_ONLY = p.getBoolean("store_only_baro_data", false);
		BARO_DATA_FUSION = p.getBoolean("do_Baro_data_fusion", true);
		BSTACK = p.getInt("size_of_barometer_stack", 5);
		BSTEPSTACK = p.getInt("size_of_vertical_step_stack", 3);
		BSTEPMATCHING = p.getInt("number_of_steps_for_baro_update", 1);

		DRIFT_COMP = p.getBoolean("DRIFT_COMPENSATION", true);
		VELOCITY_COMP = p.getBoolean("VELOCITY_COMPENSATION", false);
		HEADIND_CORR = p.getBoolean("do_heading_correction", true);
		ABSOLUT_CORR = p.getBoolean("do_absolut_correction", true);
		H_LOWER_LIMIT = p.getDouble("heading_lower_limit", 0.4);
		YAW_ANGLES = p.getInt("number_of_values_for_yaw_calibrations", 5);

		USE_FUSION_KALMAN_FILTER = p.getBoolean("use_kalman_filter", true);
		USE_GPS_IN_KALMAN = p.getBoolean("use_GPS_in_kalman", true);
		USE_IMU_IN_KALMAN = p.getBoolean("use_IMU_in_kalman", true);
		STD_DEV_SYSTEM_m_s2 = p.getDouble("system_m_s2", 1.01);
		STD_DEV_GPS_X_m = p.getDouble("GPS_X_m", 5.1);
		STD_DEV_GPS_Y_m = p.getDouble("GPS_Y_m", 5.1);
		STD_DEV_SPEED_m_s = p.getDouble("speed_m_s", 2.11);
		STD_DEV_COMPASS_deg = p.getDouble("compass_deg", 0.20);

		SENSOR_ALIGNMENT_THRESHOLD = p.getDouble("sensor_alignment_angle_threshold", 3.0);
		ANGLE_DIFFERENCE_SLOPE = p.getDouble("average_angle_difference_slope", 2.0);
		MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = p.getDouble("manual_clockwise_heading_correction_deg", 0.);

		START_MAGNETIC_YAW_UPDATE_THRESHOLD = p.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 30.);
		UPPER_YAW_UPDATE_THRESHOLD_DEG = p.getDouble("strapdown_kalman_upper_magnetic_yaw_update_threshold_deg", 30.);
		LOWER_YAW_UPDATE_THRESHOLD_DEG = p.getDouble("strapdown_kalman_lower_magnetic_yaw_update_threshold_deg", 3.);

		LOG_POSITIONS_FOR_MATLAB = p.getBoolean("log_positions_for_matlab", false);
		TRY_GYRO_RECALIBRATIONS = p.getBoolean("try_gyro_recalibrations", true);
		DYNAMIC_MAGNETIC_YAW_THRESHOLD = p.getBoolean("dynamic_magnetic_yaw_threshold", true);

		FORCE_RECALCULATED_GYRO_BIAS = p.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);

		TIME_INTERVAL_FOR_ANGLE_TESTS = p.getDouble("time_interval_for_angle_test", 5.);
		// INITIAL_ANGLE_TEST_DISTANCE and START_DISTANCE read the same General key and default, so
		// both hold the same value.
		INITIAL_ANGLE_TEST_DISTANCE = (PrefsRepository.getPrefs("General")).getDouble("initial_angle_test_distance", 3.);
		
		INITIAL_MAGNETIC_NOISE_CONTROL = p.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 10.);

		KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = p.getInt("strapdown_kalman_filter_processing_frequency_Hz", -1);

		WITH_GYRO_ZUPT = p.getBoolean("with_gyro_ZUPT", false);
		DO_GYRO_ZUPT_ONLY = p.getBoolean("do_gyro_ZUPT_only", false);
		
		INITIAL_HEIGHT = p.getDouble("initial_height", 2.6);
		BIM_INTERACTION = p.getBoolean("do_plausibility_check", false);
		ANGLE_ESTIMATION = (PrefsRepository.getPrefs("General")).getBoolean("perform_initial_angle_estimation", false);
		
		START_DISTANCE = (PrefsRepository.getPrefs("General")).getDouble("initial_angle_test_distance", 3.);
		
		lookAheadArr = new double[LOOK_AHEAD][nDIM];
		lastAngles = new double[GPS_ANGLES];
		lastCurvatures = new double[GPS_ANGLES];
		lastCoordinates = new double[GPS_ANGLES][4];
		lastBaros = new double[BSTACK];
		lastHeight=new double[BSTEPSTACK];
		
		// The same system deviation is passed for both axes.
		kalmanGPSImuFusionFilter = (KalmanFilter) (new KalmanFilterPositionXYSpeedOrientation("Fusion-KalmanFilter",
				STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2,
				STD_DEV_GPS_X_m, STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg));

		this.calib = new MemsenseW2Calibration(true, p);
	}

	@Override
	public int getNumOfSamplesNeeded()
	{
		// Enough rows for LOOK_AHEAD overlapping windows of ANZ_NULLWERTE samples. With defaults
		// this is 20 + 5 = 25, while the look-ahead reads indices up to 19 + 4 = 23.
		return (LOOK_AHEAD + ANZ_NULLWERTE);
	}

	@Override
	public boolean calibrationInitialized()
	{
		// The calibration counts as initialized once its raw start values exist.
		return calib.getRawStartwerte() != null;
	}

	@Override
	public void initCalibration(ArrayList<double[]> samples)
	{
		// Bias values are computed only once; later sample batches passed here are ignored.
		if (!calibrationInitialized())
		{
			this.calib.calculateBiasValues(samples);
		}
	}

	@Override
	public ArrayList<RawPosition> positionFromAcceleration(List<double[]> samplesRaw, List<double[]> samplesGravityCleaned)
	{
		return positionFromAccelerationPrivate(samplesRaw, samplesGravityCleaned);
	}

	/**
	 * Returns only the positions of steps completed during this call, so a call without a
	 * completed step returns an empty list. The loop ends once re-globalizing
	 * samplesGravityCleaned yields no entries, which happens only when that list is empty.
	 */
	private ArrayList<RawPosition> positionFromAccelerationPrivate(List<double[]> samplesRaw, List<double[]> samplesGravityCleaned)
	{
		ArrayList<double[]> compareSamples = new ArrayList<double[]>();

		if (integrationStartSampleTime == -1)
		{
			integrationStartSampleTime = samplesGravityCleaned.get(0)[0];
			log.info("*** start sample sample time: " + integrationStartSampleTime);
		}

		// Aufruf der Initialisierung des Kalman Filters
		if (strapDownKalmanFilter == null)
		{
			// Merging positions needs the sensor-provided start attitude, so that flag is forced
			// before the filter is built.
			if (MERGE_POSITIONS_WITH_IMU)
			{
				USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = true;
			}
			// Adaptive magnetic settings start from their configured initial values.
			newYawUpdate = UPPER_YAW_UPDATE_THRESHOLD_DEG;
			magneticNoiseControl = INITIAL_MAGNETIC_NOISE_CONTROL;

			initializeKalmanStrapdown();
			
			// Start values are the raw calibration start samples rotated with the filter's initial
			// NWU attitude, plus a zeroed second row and a one-element angle array.
			double[] alignedOne = calib.createGlobalizedAndProcessedSample(calib.getRawStartwerte(),
					strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNWU().getArray());
			double[] alignedTwo = new double[alignedOne.length];
			double[] lastAngles = new double[1];

			// Startwerte fuer den Kalman Filter im Koordinatensystem NWU
			calib.setStartwerte(new double[][] { alignedOne, alignedTwo, lastAngles });
		}
		
		// create global sample values in the NWU programming coordinate system with Kalman given attitude matrix
		globalizeTwoRawSamplesWithKalmanAlignment(compareSamples, samplesGravityCleaned);
		// res collects one row of timestamp and velocity for every processed sample.
		ArrayList<double[]> res = setupForMainLoop(compareSamples, samplesGravityCleaned);
		ArrayList<RawPosition> positions = new ArrayList<RawPosition>();

		// Without initial GPS heading estimation, positions are flagged as GPS-directed from the
		// start.
		if (!INIT_GPS_ANGLE)
		{
			startDirectionGPS = true;
		}

		while (compareSamples.size() > 0)
		{
			// The working windows samples and rawSamples are refreshed from the two lists here;
			// everything below reads those windows.
			shiftSamplesAndAddNextFromList(compareSamples, samples);
			shiftSamplesAndAddNextFromList(samplesGravityCleaned, rawSamples);
			// Interval between the first two gravity-cleaned samples; it drives the step duration
			// and the trapezoidal integration of this sample.
			double dtYawCalc = rawSamples.get(1)[0] - rawSamples.get(0)[0];
			// The minima must be reset each sample because the look-ahead recomputes them from
			// scratch.
			minAcc = Double.MAX_VALUE;
			minAAcc = Double.MAX_VALUE;
			minSumAccAAcc = Double.MAX_VALUE;

			////////////////
			// STRAPDOWN MOVEMENT
			//////////////
			if (strapDownKalmanFilter != null)
			{
				logRawSampleData("STRAPDOWN Bewegung raw (NWU): ");

				// Columns 4 to 6 and 1 to 3 of the oldest gravity-cleaned sample become rows 0-2
				// and 3-5 of the filter input after conversion from NWU to NED. The prediction is
				// stamped with column 0.
				double accNWU1[][] = new double[][] { { rawSamples.get(0)[4] },
						{ rawSamples.get(0)[5] },
						{ rawSamples.get(0)[6] } };
				Matrix accNWU = new Matrix(accNWU1);

				double gyrNWU1[][] = new double[][] { { rawSamples.get(0)[1] },
						{ rawSamples.get(0)[2] },
						{ rawSamples.get(0)[3] } };

				Matrix gyrNWU = new Matrix(gyrNWU1);

				Matrix stateColMat = new Matrix(6, 1);
				stateColMat.setMatrix(0, 2, 0, 0, AlignmentNED.getNEDfromNWUColVec(accNWU));
				stateColMat.setMatrix(3, 5, 0, 0, AlignmentNED.getNEDfromNWUColVec(gyrNWU));
				strapDownKalmanFilter.statePrediction(stateColMat, rawSamples.get(0)[0], null);
				Matrix rollPitchYawStateColMat =  strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
				yawKalman = rollPitchYawStateColMat.get(2, 0);
				
				// heading from the last magnetometer reading
				double e, n;
				// Heading atan2(e, n) from columns 8 and 7 of the globalized sample; for example,
				// n = 0 and e = 1 give 90 degrees. The per-step sum is averaged at the next
				// counted step.
				n = samples.get(0)[7];
				e = samples.get(0)[8];

				yawMag=Math.atan2(e, n);
				nMagAngle++;
				
				avMagAngle += yawMag;
			}

			/////////////////
			// GPS Processing
			//////////////////
			if (GPS_DATA)
				doGPSprocessing(dtYawCalc);

			//////////////////
			// BAROMETER data fusion if used
			//////////////////
			if ((BARO_AVAILABLE) || (BARO_ONLY))
				doBarometerProcessing();

			///////////////
			// Look ahead after new samples
			//////////////
			lookAheadAndAnalyzeFollowingDataValues();
			// Horizontal magnitude of columns 1 and 2; for example, (3, 4) gives 5. When it sets a
			// new peak, its change to the next sample is stored for the kick check.
			double accHorizontal;
			accHorizontal = Math.sqrt(samples.get(0)[1] * samples.get(0)[1]
					+ samples.get(0)[2] * samples.get(0)[2]);
			if (accHorizontal > maxAccHorizontal)
			{
				maxAccHorizontal = accHorizontal;
				double accAuxHorizontal = Math
						.sqrt(samples.get(1)[1] * samples.get(1)[1] + samples.get(1)[2] * samples.get(1)[2]);
				maxAccHorizontalDiff = Math.abs(maxAccHorizontal - accAuxHorizontal);
			}

			//////////////////////
			// Rekonstruktion der Trajektorie
			/////////////////////

			boolean flagZeroVelocity;
			boolean ifStepA1, ifStepA2, ifStepA3;
			// Criterion A1: the first window has the smallest combined value of all windows, and
			// its squared columns 4 to 6 stay below AACC_THRESHOLD_1.
			flagZeroVelocity = saveSumAccAAcc == minSumAccAAcc && saveAAcc < AACC_THRESHOLD_1;
			ifStepA1 = flagZeroVelocity;

			// Criterion A2: the first window has the smallest squared columns 4 to 6, below
			// AACC_THRESHOLD_2, and a combined value below SUM_ACC_AACC_THRESHOLD. With defaults,
			// saveAAcc = minAAcc = 0.05 and saveSumAccAAcc = 4 satisfy it.
			flagZeroVelocity = saveAAcc == minAAcc && saveAAcc < AACC_THRESHOLD_2;
			flagZeroVelocity = flagZeroVelocity && saveSumAccAAcc < SUM_ACC_AACC_THRESHOLD;
			ifStepA2 = flagZeroVelocity;

			// Criterion A3: the first window has the smallest gravity deviation, and its squared
			// columns 4 to 6 stay below AACC_THRESHOLD_2.
			flagZeroVelocity = saveAcc == minAcc && saveAAcc < AACC_THRESHOLD_2;
			ifStepA3 = flagZeroVelocity;

			// Any single criterion suffices; equality with a minimum means no later window in the
			// look-ahead is smaller.
			step = ifStepA1 || ifStepA2 || ifStepA3;

			if (LOG_ZUPT)
			{
				double keep = 0;
				// keep marks log rows where nstep rose since the previous row, with the value 0.1.
				if (nstep > nstepold)
				{
					keep = 0.1;
				}
				nstepold = nstep;
				// Logs the values that decided this sample before the T_STEP_MIN suppression
				// below.
				printZUPT(nstep, samples.get(1), saveSumAccAAcc, saveAcc, saveAAcc, diffSpeed3D, dt, deltaWeg, dxyz_w, dxtot,
						dytot, dztot, isStairReachable(), keep, ifStepA1, ifStepA2, ifStepA3, speedEnd, speedEnd_old,
						yawMag, yawMemsense, yawKalman,	angleDiffKalman, relAngleDiffKalman, newYawUpdate);
			}

			// if the time until last step is too short, detection is prevented
			if (dt < T_STEP_MIN)
				step = false;
			// If a step is detected, do something with the data
			if (step)
			{
				// Emits this step's positions and resets velocity, duration and per-step
				// statistics.
				processZUPTstate(positions);
			}
			// no step was detected, do something else with the data
			else
			{
				// Only extends the step duration, or drops a stalled step after T_STEP_MAX.
				processNonZUPTstate(dtYawCalc);
			}

			// integrate the velocities and the covered distance (trapezoidal rule)
			double[] sampleres = new double[4];
			// Trapezoidal integration of columns 1 to 3 between the two newest globalized samples.
			// With accelerations 0 and 2, dt 0.01 and previous velocity 0, the velocity becomes
			// 0.01 and the displacement 0.00005.
			sampleres[0] = samples.get(1)[0];

			for (int k = 0; k < 3; k++)
			{
				sampleres[k + 1] = (samples.get(1)[k + 1] + samples.get(0)[k + 1]) / 2.0;
				sampleres[k + 1] = lastVelocityResult_inta[k + 1] + sampleres[k + 1] * dtYawCalc;
				speed[k] = sampleres[k + 1];
				dxyz[k] = (sampleres[k + 1] + lastVelocityResult_inta[k + 1]) / 2.0 * dtYawCalc;
			}

			// Berechne die Gesamtstrecke in x-,y-,z- Richtung
			deltaWeg = deltaWeg + Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);

			res.add(sampleres); // add timestamp and x,y,z velocity
			// The new row becomes the base of the next integration and of speedEnd in the next
			// look-ahead.
			lastVelocityResult_inta = sampleres; //save old velocities

			///////////////////////
			//// Drucke Parameter ////
			/////////////////////////

			if (LOG_PARAMETERS)
				printParam(T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD, AACC_THRESHOLD_1,
						AACC_THRESHOLD_2, SUM_ACC_AACC_THRESHOLD, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION,
						GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS,
						MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV,
						GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY,
						BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, BIM_INTERACTION, ANGLE_ESTIMATION,
						START_DISTANCE, USE_STRAPDOWN_KALMAN_FILTER, USE_SENSOR_PROVIDED_ALIGNMENT,
						MERGE_POSITIONS_WITH_IMU, TRY_GYRO_RECALIBRATIONS, FORCE_RECALCULATED_GYRO_BIAS,
						SENSOR_ALIGNMENT_THRESHOLD, INITIAL_MAGNETIC_NOISE_CONTROL, START_MAGNETIC_YAW_UPDATE_THRESHOLD,
						UPPER_YAW_UPDATE_THRESHOLD_DEG, LOWER_YAW_UPDATE_THRESHOLD_DEG);

			// Parameters are printed only for the first processed sample of this instance.
			LOG_PARAMETERS = false;
			
			// The shifted list is re-globalized so the loop condition sees the remaining samples.
			globalizeTwoRawSamplesWithKalmanAlignment(compareSamples, samplesGravityCleaned);
		}

		if (LOG_POSITIONS_FOR_MATLAB)
		{
			logPositionToConsole(positions);
		}
				
		return  positions;
	}

	/**
	 * creates globalized and processed samples following the current internal strapdown attitude matrix
	 */
	private void globalizeAllRawSamplesWithKalmanAlignment(List<double[]> smallerAndAligned, List<double[]> rawSamples)
	{
		// The attitude starts from the filter's current NED matrix and is propagated sample by
		// sample in a local variable, over at most LOOK_AHEAD samples.
		Matrix currentAttitudeRotationMatrixNED = strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNED();
		smallerAndAligned.clear();
		List<double[]> lookAheadStack = new ArrayList<double[]>();
		double mat[][] = new double[][]{{0.0},{0.0},{0.0}};
		Matrix accNWUColVec = new Matrix(mat);

		// Default interval, kept while timestamps do not rise above lastGlobalizationSampleTime.
		double dt = 1./150.; 
		for (int i = 0; i < rawSamples.size() && i < LOOK_AHEAD; i++)
		{
			double[] rawSample = rawSamples.get(i);
			lookAheadStack.add(rawSample);
			double sampleTime = rawSample[0];
			accNWUColVec.set(0, 0, rawSample[4]);
			accNWUColVec.set(1, 0, rawSample[5]);
			accNWUColVec.set(2, 0, rawSample[6]);

			// Columns 4 to 6 minus the filter's bias state, converted back to NWU, form the rate
			// that propagates the attitude.
			accNWUColVec.minusEquals(AlignmentNED.getNWUfromNEDColVec(strapDownKalmanFilter.getGyroBiasStateColVecNED()));
			if (sampleTime > lastGlobalizationSampleTime)
				dt = sampleTime - lastGlobalizationSampleTime;
			lastGlobalizationSampleTime = sampleTime;
			currentAttitudeRotationMatrixNED = strapDownKalmanFilter.calculateNewAlignment(currentAttitudeRotationMatrixNED, dt, AlignmentNED.getNEDfromNWUColVec(accNWUColVec));
			// Each sample goes through calib_int alone with the NWU form of the propagated
			// attitude; the stack is cleared afterwards so the next call sees only the next
			// sample.
			double[] globalizedSample = calib.calib_int(lookAheadStack, AlignmentNED.getNWURotationMatrixFromNEDRotationMatrix(currentAttitudeRotationMatrixNED).getArray()).get(0);
			smallerAndAligned.add(globalizedSample);
			lookAheadStack.clear();
		}
	}
	
	/**
	 * globalizes the first two raw samples, the remaining entries up to LOOK_AHEAD share one empty sample
	 */
	private void globalizeTwoRawSamplesWithKalmanAlignment(List<double[]> smallerAndAligned, List<double[]> rawSamples)
	{
		// Shares lastGlobalizationSampleTime with the all-sample variant, so the first interval
		// here is measured from whichever method globalized last.
		Matrix currentAttitudeRotationMatrixNED = strapDownKalmanFilter.getCurrentAttitudeRotationMatrixNED();
		smallerAndAligned.clear();
		List<double[]> lookAheadStack = new ArrayList<double[]>();
		double mat[][] = new double[][]{{0.0},{0.0},{0.0}};
		Matrix accNWUColVec = new Matrix(mat);

		// Zero-filled row of the raw sample width, or length 1 for an empty list. Every entry from
		// index 2 on refers to this same array, so writing into one changes all of them; 20 raw
		// samples give two globalized rows and 18 references.
		double[] globalizedSample = new double[rawSamples.size() > 0 ? rawSamples.get(0).length : 1];

		// 150 Hz ==> 6,667 ms
		double dt = 1./150.;
		
		for (int i = 0; i < rawSamples.size() && i < LOOK_AHEAD; i++)
		{
			double[] rawSample = rawSamples.get(i);
			// Only indices 0 and 1 are propagated and globalized.
			if (i > 1)
			{
				smallerAndAligned.add(globalizedSample);
			}
			else
			{
				lookAheadStack.add(rawSample);
				double sampleTime = rawSample[0];
				accNWUColVec.set(0, 0, rawSample[4]);
				accNWUColVec.set(1, 0, rawSample[5]);
				accNWUColVec.set(2, 0, rawSample[6]);
				// Same bias subtraction and attitude propagation as in
				// globalizeAllRawSamplesWithKalmanAlignment.
				accNWUColVec.minusEquals(AlignmentNED.getNWUfromNEDColVec(strapDownKalmanFilter.getGyroBiasStateColVecNED()));
				if (sampleTime > lastGlobalizationSampleTime)
					dt = sampleTime - lastGlobalizationSampleTime;
				lastGlobalizationSampleTime = sampleTime;
				currentAttitudeRotationMatrixNED = strapDownKalmanFilter.calculateNewAlignment(currentAttitudeRotationMatrixNED, dt, AlignmentNED.getNEDfromNWUColVec(accNWUColVec));
				smallerAndAligned.add(calib.calib_int(lookAheadStack, AlignmentNED.getNWURotationMatrixFromNEDRotationMatrix(currentAttitudeRotationMatrixNED).getArray()).get(0));

				lookAheadStack.clear();
			}
		}
	}

	private void outputYaw(String out, Matrix[] rollPitchYawErrorStateRowMatsPredict1)
	{
		double roll = Math.toDegrees(rollPitchYawErrorStateRowMatsPredict1[0].get(0, 0));
		double pitch = Math.toDegrees(rollPitchYawErrorStateRowMatsPredict1[0].get(1, 0));
		double yaw = Math.toDegrees(rollPitchYawErrorStateRowMatsPredict1[0].get(2, 0));
	}
	
	/**
	 * Prints time, x, y and z of each position tab-separated with comma decimals; for example,
	 * 1234.56789 is printed as 1234,5679.
	 */
	private void logPositionToConsole(ArrayList<RawPosition> positions)
	{
		for (RawPosition rp : positions)
		{
			System.out.println(commaDecimalFormat.format(rp.timestamp) + "\t" + commaDecimalFormat.format(rp.x) + "\t" + commaDecimalFormat.format(rp.y) + "\t" + commaDecimalFormat.format(rp.z));
		}
	}

	protected final static DecimalFormat commaDecimalFormat;
	static
	{
		// Comma as decimal separator; the pattern has no grouping, so no thousands separators
		// appear and at most four fraction digits remain.
		DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
		formatSymbols.setDecimalSeparator(',');
		formatSymbols.setGroupingSeparator('.');
		commaDecimalFormat = new DecimalFormat("#.####", formatSymbols);

	}

	/**
	 * Builds the strapdown filter from an initial attitude, zero bias states and the static
	 * calibration means; it must run before any prediction or update.
	 */
	private void initializeKalmanStrapdown()
	{
		double[] initRollPitchYawNED;
		String text;
		// The initial attitude comes either from the sensor's own rotation matrix or from the
		// static coarse alignment of the calibration.
		if (USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT)
		{
			initRollPitchYawNED = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(new Matrix(calib.getNWURotationMatrixOfCalibration())).getColumnPackedCopy();
			text = "*** use Memsense for INITIAL ALIGNMENT ***\n";
		}
		else
		{
			initRollPitchYawNED =  calib.calculateStaticCalibrationRollPitchYawNED();
			text = "*** use INITIAL COARSE ALGINMENT ***\n";
		}
		// The manual heading correction is added to yaw in radians; 5 degrees adds 0.0873.
		initRollPitchYawNED[2] += Math.toRadians(MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG);
		log.info("\n" + text + "\tinitial roll [deg]: " + Math.toDegrees(initRollPitchYawNED[0]) + "\n"
				+ "\tinitial pitch [deg]: " + Math.toDegrees(initRollPitchYawNED[1]) + "\n"
				+ "\tinitial yaw [deg]: " + Math.toDegrees(initRollPitchYawNED[2]) + "\n");

		// initial bias states of the filter
		double gyroBiasNED[] = {0., 0., 0.};
		// Filter bias states start at zero; the calibration means are passed to the filter
		// separately.
		double accBiasNED[] = {0., 0., 0.};
		// bias values from the static calibration
		double[] gyroCalibrationNED = calib.getRawGyroscopeCalibrationMeanNED_rad_s();
		log.info("\nSet Gyro Bias [rad/s]\n\t" + gyroCalibrationNED[0] + " | " + gyroCalibrationNED[1] + " | " + gyroCalibrationNED[2]);
		// The accelerometer bias depends on attitude, so it is computed with the rotation built
		// from the initial roll, pitch and yaw.
		double[] accBiasNWU = calib.getRawAccelerometerCalibrationBiasNWU_m_s2(AlignmentNED
				.getRotationMatrixFromRollPitchYawColVec(new Matrix(new double[][] { initRollPitchYawNED }).transpose()));
		double[] accCalibrationNED = AlignmentNED.getNEDfromNWU(accBiasNWU);
		log.info("\nSet Acc Bias [m/s^2]\n\t" + accCalibrationNED[0] + " | " + accCalibrationNED[1] + " | " + accCalibrationNED[2]);

		// Non-positive configured frequencies become -1. Registering the filter as calibration
		// observer afterwards lets later calibration changes reach it.
		strapDownKalmanFilter = new IMUStrapdownKalman("StrapdownKalmanFilter", false, false, initRollPitchYawNED,	gyroBiasNED, accBiasNED, gyroCalibrationNED, accCalibrationNED,
				KALMAN_FILTER_PROCESSING_FREQUENCY_HZ > 0 ? (double) KALMAN_FILTER_PROCESSING_FREQUENCY_HZ : -1., sensorPrefs);

		// strapdown Kalman filter will be passed any calibration change
		calib.registerObserver(strapDownKalmanFilter);
	}

	/**
	 * Adapts the strapdown filter's magnetic yaw handling from the difference between the sensor
	 * yaw and dConst, keeping a running mean of that difference. It moves the yaw update threshold
	 * every TIME_INTERVAL_FOR_ANGLE_TESTS seconds, tunes the magnetic noise, and clears both
	 * alignment flags on drift. Beyond the statistics nothing changes until dstot reaches
	 * INITIAL_ANGLE_TEST_DISTANCE.
	 */
	private void analyseAndChangeParameters(double dConst, double yawMagRad, double dtYawCalc)
	{
		yawMemsense = samples.get(0)[-1];
		double magAngle =  Math.abs(Math.toDegrees(yawMagRad) );
		angleDiffKalman = Math.abs(Math.toDegrees( yawMemsense + dConst));
		
		// Wraps to the smaller angle: 350 becomes 10.
		if (angleDiffKalman > 180)
			angleDiffKalman = 360 - angleDiffKalman;
		// A difference above twenty alignment thresholds, 60 degrees with the default 3, disables
		// sensor alignment at once.
		if (angleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD * 20.)
		{
			MERGE_POSITIONS_WITH_IMU = false;
			USE_SENSOR_PROVIDED_ALIGNMENT = false;
		}

		nAngleDiffKalman++;
		sumAngleDiffKalman += angleDiffKalman;
		avAngleDiffKalman = sumAngleDiffKalman / nAngleDiffKalman;
		double yawMagMag = Math.abs(Math.toDegrees(saveAvMagAngle));

		// The first counted step fixes the reference values that the later drift tests compare
		// with.
		if (nAllStep == 1)
		{
			yawMagStart = yawMagMag;
			startAngleDiffKalman = avAngleDiffKalman;
			avAngleDiffKalman_old = startAngleDiffKalman;
		}
		// a minimum walking distance needs to be walked
		if (dstot >= INITIAL_ANGLE_TEST_DISTANCE)
		{
			timeCounter=timeCounter+dtYawCalc;
			maxMagAngle = Math.max(maxMagAngle, magAngle);
			// Threshold changes happen once per interval. A mean difference that grew by more than
			// ANGLE_DIFFERENCE_SLOPE selects the lower threshold; otherwise a dynamic threshold
			// follows the current magnetic angle while it is below the upper limit. An upper limit
			// of 0 disables both.
			if (timeCounter> TIME_INTERVAL_FOR_ANGLE_TESTS) // adjusted every TIME_INTERVAL_FOR_ANGLE_TESTS
			{
				deltaAngleDiffKalman = avAngleDiffKalman - avAngleDiffKalman_old;
				avAngleDiffKalman_old = avAngleDiffKalman;
				timeCounter=0;
				
				if (UPPER_YAW_UPDATE_THRESHOLD_DEG != 0)
				{
					if (deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE)
					{
						newYawUpdate = LOWER_YAW_UPDATE_THRESHOLD_DEG;
						strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
					}
					else if (DYNAMIC_MAGNETIC_YAW_THRESHOLD && magAngle < UPPER_YAW_UPDATE_THRESHOLD_DEG)
					{
						newYawUpdate = magAngle;
						strapDownKalmanFilter.setMagneticYawUpdateThreshold_deg(newYawUpdate);
					}
				}
				maxMagAngle = 0;
			}
			
			// Angles above 30 degrees raise the noise to at least the initial value plus a third
			// of the angle, so 45 with initial 10 gives 25. Smaller angles only lower it, toward
			// max(angle, initial).
			if (magAngle > 30)
			{
				magneticNoiseControl = Math.max(magneticNoiseControl, INITIAL_MAGNETIC_NOISE_CONTROL + magAngle / 3.);
			}
			else
			{
				magneticNoiseControl = Math.min(magneticNoiseControl, Math.max(magAngle, INITIAL_MAGNETIC_NOISE_CONTROL));
			}
			
			strapDownKalmanFilter.setMagneticYawMeasurementNoise_deg(magneticNoiseControl);
			relAngleDiffKalman=avAngleDiffKalman-startAngleDiffKalman;
			
			// The ratio of the mean to its growth is stored only when nonzero; mean 12 and growth
			// 4 give 3.
			if (avAngleDiffKalman / relAngleDiffKalman != 0)
				verhAngleDiffKalman = Math.abs(avAngleDiffKalman / relAngleDiffKalman);

			// switch off the sensor provided alignment if the heading drifts away too strongly
			if ((MERGE_POSITIONS_WITH_IMU) || (USE_SENSOR_PROVIDED_ALIGNMENT))
				if ((relAngleDiffKalman > SENSOR_ALIGNMENT_THRESHOLD && deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 5.)
						|| yawMagStart > 150 
						|| (verhAngleDiffKalman > 30 && yawMagMag > 10 && dstot < INITIAL_ANGLE_TEST_DISTANCE * 2)
						|| (yawMagMag > 90 && deltaAngleDiffKalman > 0.15) 
						|| deltaAngleDiffKalman > ANGLE_DIFFERENCE_SLOPE / 2.)
				
				{
					// Once cleared, no method of this class sets these two flags true again.
					MERGE_POSITIONS_WITH_IMU = false;
					USE_SENSOR_PROVIDED_ALIGNMENT = false;
				}
		}
	}

	/**
	 * fills the look ahead stack and determines the minimum values used for the zero velocity detection
	 */
	private void lookAheadAndAnalyzeFollowingDataValues()
	{
		
		// Only the first three entries are filled; the rest stay zero.
		double[] valueStackLookAhead = { 0d, 0d, 0d, 0d, 0d, 0d };
		double sumarraylookahead;
		// squared gravity (9.81 m/s^2)^2
		double corr = 96.2361;

		if (nLookAhead != 0)
			nLookAhead = LOOK_AHEAD - 1;

		// Each pass recomputes all LOOK_AHEAD windows from rawSamples. Window laInt covers samples
		// laInt to laInt + ANZ_NULLWERTE - 1 and also reads sample laInt + 1.
		for (int laInt = 0; laInt < LOOK_AHEAD; laInt++)
		{
			double[] sumlookahead = { 0, 0, 0 };

			// sum up the accelerations of the following ANZ_NULLWERTE samples
			for (int j = laInt; j < laInt + ANZ_NULLWERTE; j++)
			{
				for (int k = 0; k < 3; k++)
				{
					sumlookahead[k] += rawSamples.get(j)[k + 1];
				}
			}
			// Squared norm of the window mean of columns 1 to 3 minus squared gravity. A mean of
			// (0, 0, 9.81) gives 96.2361 - 96.2361 = 0, so values near 0 mean the window sees only
			// gravity.
			squareAcc = sumlookahead[0] * sumlookahead[0] + sumlookahead[1] * sumlookahead[1]
					+ sumlookahead[2] * sumlookahead[2];
			// squared average acceleration compensated by gravity
			squareAcc = Math.abs(squareAcc / (ANZ_NULLWERTE * ANZ_NULLWERTE) - corr);
			valueStackLookAhead[0] = squareAcc;
			// Squared norm of columns 4 to 6 of the window's first sample.
			squareAAcc = rawSamples.get(laInt)[4] * rawSamples.get(laInt)[4]
					+ rawSamples.get(laInt)[5] * rawSamples.get(laInt)[5]
					+ rawSamples.get(laInt)[6] * rawSamples.get(laInt)[6];
			valueStackLookAhead[1] = squareAAcc;

			double dtLookAhead = rawSamples.get(laInt + 1)[0]
					- rawSamples.get(laInt)[0];
			double vs0, vs1;

			// Deviation of each sample's magnitude of columns 1 to 3 from gravity, as the square
			// root of the absolute squared difference. The mean of two neighbours times their time
			// gap is added to speed3D.
			vs0 = Math.sqrt(Math.abs(rawSamples.get(laInt)[1] * rawSamples.get(laInt)[1]
					+ rawSamples.get(laInt)[2] * rawSamples.get(laInt)[2]
					+ rawSamples.get(laInt)[3] * rawSamples.get(laInt)[3]
					- corr));
			vs1 = Math.sqrt(Math.abs(rawSamples.get(laInt + 1)[1] * rawSamples.get(laInt + 1)[1]
					+ rawSamples.get(laInt + 1)[2] * rawSamples.get(laInt + 1)[2]
					+ rawSamples.get(laInt + 1)[3] * rawSamples.get(laInt + 1)[3]
					- corr));
			sumarraylookahead = (vs0 + vs1) / 2;
			// The first window continues from the value left by earlier passes, and each later
			// window from the one before, so speed3D only grows until a ZUPT resets it.
			if (laInt == 0)
			{
				speed3D += sumarraylookahead * dtLookAhead;
			}
			else
			{
				speed3D = speed3D_old + sumarraylookahead * dtLookAhead;
			}
			speed3D_old = speed3D;
			valueStackLookAhead[2] = speed3D;

			// Each push drops the oldest row, so after the pass the array holds exactly this
			// pass's LOOK_AHEAD windows.
			fillLookAheadStack(lookAheadArr, LOOK_AHEAD, nDIM, valueStackLookAhead);

			// MIN LOOKAHEAD only first lookahead, first index
			if (laInt == 0)
			{
				// Read right after the first push, when row 0 still holds a value from before this
				// pass: the previous pass's second window, or zeros on the first pass. speedEnd
				// captures the integrated velocity at this moment.
				saveAcc = lookAheadArr[0][0];
				saveAAcc = lookAheadArr[0][1];
				// Combined value: gravity deviation plus squared columns 4 to 6 plus the speed3D
				// increase to the next row.
				diffSpeed3D = lookAheadArr[1][2] - lookAheadArr[0][2];
				saveSumAccAAcc = saveAcc + saveAAcc + diffSpeed3D;
				for (int k = 0; k < 3; k++)
				{
					speedEnd[k] = lastVelocityResult_inta[k + 1];
				}
			}
		}

		nLookAhead++;
		// compute minimal values from all analyzed samples;
		for (int laInt = 0; laInt < LOOK_AHEAD; laInt++)
		{
			// Minima over this pass; the combined value needs the following row, so the last
			// window is left out of minSumAccAAcc.
			minAcc = Math.min(minAcc, lookAheadArr[laInt][0]);
			minAAcc = Math.min(minAAcc, lookAheadArr[laInt][1]);
			if (laInt < LOOK_AHEAD - 1)
			{
				minSumAccAAcc = Math.min(minSumAccAAcc, lookAheadArr[laInt][0]
						+ lookAheadArr[laInt][1]
						+ (lookAheadArr[laInt + 1][2]
						- lookAheadArr[laInt][2]));
			}
		}

	}

	/**
	 * Handles one zero-velocity instant: it applies the ZUPT and magnetometer updates and resets
	 * the integrated velocities. If the step lasted longer than T_STEP_MIN and moved at least
	 * MIN_WEG, it turns the filter's position change into output positions with drift, kick,
	 * stair, barometer and GPS handling. Per-step accumulators are cleared in either case.
	 */
	private void processZUPTstate(ArrayList<RawPosition> positions)
	{
		if (strapDownKalmanFilter != null)
		{
			logRawSampleData("++++++++ STRAPDOWN ZUPT raw (NWU): +++++++++");

			// velocity update with ZUPT
			strapDownKalmanFilter.velocityStateUpdateWithZUPT(rawSamples.get(0)[0]);

			// Magnetometer update
			double[] magNWU = { rawSamples.get(0)[7],
					rawSamples.get(0)[8], rawSamples.get(0)[9] };
			// Magnetometer columns 7 to 9 of the oldest gravity-cleaned sample, converted to NED
			// for the yaw update.
			double magNED[] = AlignmentNED.getNEDfromNWU(magNWU);
			Matrix rollPitchYawStateColMat = strapDownKalmanFilter.getRollPitchYawStateNEDColVec();
			Matrix[] rollPitchYawErrorStateRowMatsPredict1 = strapDownKalmanFilter.magnetometerStateUpdate(rawSamples.get(0)[0], magNED[0],
					magNED[1], magNED[2]);
			double timeStamp = strapDownKalmanFilter.getLastTimeStamp();
			double eastPosCoordinate = strapDownKalmanFilter.getEastPosCoordinate();
			double northPosCoordinate = strapDownKalmanFilter.getNorthPosCoordinate();
			double altitudePosCoordinate = -strapDownKalmanFilter.getDownPosCoordinate();
			
			boolean direction = startDirectionGPS; 
			RawPosition calculateNewPositionFromIMUSampleAndAlignmentRaw = new RawPosition(timeStamp, eastPosCoordinate, northPosCoordinate, altitudePosCoordinate, direction);

			double gyrNWU1[][] = new double[][] { { rawSamples.get(0)[1] },
					{ rawSamples.get(0)[2] },
					{ rawSamples.get(0)[3] } };
			Matrix samplesNWU = new Matrix(gyrNWU1);
			Matrix	newMes1 = AlignmentNED.getRotationMatrixFromRollPitchYawColVec(rollPitchYawErrorStateRowMatsPredict1[0].getMatrix(0, 2, 0, 0)).times(AlignmentNED.getNEDfromNWUColVec(samplesNWU));
		}

		// reset the last velocity result
		for (int n = 1; n < 4; n++)
		{
			// Velocities restart from zero, so the trapezoidal integration in the main loop starts
			// the next step from rest.
			lastVelocityResult_inta[n] = 0;
			speed_old[n - 1] = 0;
		}
		// speed3D restarts as well, so the look-ahead measures motion since this ZUPT.
		nLookAhead = 0;
		speed3D = 0.0;
		speed3D_old = 0.0;

		/////////////////////
		// New analysis ZUPT
		/////////////////////
		nstepold = nstep;
		nstep++;

		xEastKalman_old = xEastKalman;
		yNorthKalman_old = yNorthKalman;
		zUpKalman_old = zUpKalman;
		// Position change of the filter since the previous ZUPT, in east, north, up.
		xEastKalman = strapDownKalmanFilter.getEastPosCoordinate();
		yNorthKalman = strapDownKalmanFilter.getNorthPosCoordinate();
		zUpKalman = -strapDownKalmanFilter.getDownPosCoordinate();
		double deltaEast = xEastKalman - xEastKalman_old;
		double deltaNorth = yNorthKalman - yNorthKalman_old;
		double deltaUp = zUpKalman - zUpKalman_old;
		
		dxyz_w[0] = deltaNorth;
		// Stored as north, west (minus east), up.
		dxyz_w[1] = -deltaEast;
		dxyz_w[2] = deltaUp;
		// Removes a share of the speed left at the look-ahead start: a sixth horizontally and half
		// vertically. With speedEnd[0] = 0.3 m/s and dt = 1.2 s, 0.06 m is subtracted from north.
		if (DRIFT_COMP)
		{
			dxyz_w[0] = dxyz_w[0] - speedEnd[0] * dt / 6.0;
			dxyz_w[1] = dxyz_w[1] - speedEnd[1] * dt / 6.0;
			dxyz_w[2] = dxyz_w[2] - speedEnd[2] * dt / 2.0;
		}

		dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

		// Only steps longer than T_STEP_MIN and at least MIN_WEG long (0.3 m by default) are
		// counted and emitted; shorter ZUPTs still clear the accumulators below.
		if (dt > T_STEP_MIN && dsIMU >= MIN_WEG)
		{
			// Running mean of the per-step peaks: a mean of 20 over 3 steps and a new peak of 40
			// give (60 + 40) / 4 = 25.
			double avCurr = avAccHoriz;
			double previousStepCount = nAllStep;
			double stepMaxAccHorizontal = maxAccHorizontal;
			nAllStep++;
			xtot_old = xtot;
			ytot_old = ytot;
			radi_old = radIMU_GPS;
			radD_old = radDev;
			// Mittelt horizontale Beschleunigung abhaengig von der Anzahl der Schritte
			avAccHoriz = (avCurr * previousStepCount + stepMaxAccHorizontal) / nAllStep;
			// Mean magnetometer heading over the samples of this step.
			saveAvMagAngle = avMagAngle / nMagAngle;
			if (KICK_CHECK)
			{
				// A kick is a peak well above the running mean that also changed sharply, on a
				// step longer than 3 m or 3 s. Its displacement becomes 0.01 m on both horizontal
				// axes (about 0.014 m), and the stored speeds are cleared.
				if((maxAccHorizontal - avAccHoriz) > KICK_THRESHOLD && maxAccHorizontalDiff > (maxAccHorizontal / 3.)
						&& (dsIMU > 3 || dt > 3))
				{
					// loesche bisherige kalkulierte Geschwindigkeit und Wegstreckenanteil
					dxyz_w[0] = 0.01;
					dxyz_w[1] = 0.01;
					dxyz_w[2] = 0;
					speedEnd[0] = 0;
					speedEnd[1] = 0;
					speedEnd[2] = 0;
					speedEnd_old[0] = 0;
					speedEnd_old[1] = 0;
					speedEnd_old[2] = 0;
					dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);
				}
			}
			dstot += dsIMU;
			double z = Math.abs(dxyz_w[2]);
			// Merging subtracts a further share of the vertical end speed: a third for near-level
			// steps and a fifth otherwise.
			if (MERGE_POSITIONS_WITH_IMU)
			{
				double m = z < T_PRECISION ? 3.
						: 5.;
				dxyz_w[2] = dxyz_w[2] - speedEnd[2] * dt / m;
				z = Math.abs(dxyz_w[2]);
			}

			// small height changes are ignored, larger ones are treated as stair steps
			if (z < T_PRECISION)
			{
				// Changes below T_PRECISION (0.12 m by default) are treated as level and counted
				// toward barometer matching.
				dxyz_w[2] = 0.;
				slopeCounter++;
			}
			else
			{
				if (IF_TREPPE)
				{
					// Twice the stair height with the measured sign, so +0.30 m for a rise with
					// STUFEN_HOEHE 0.15; without stairs the measured change is kept.
					dxyz_w[2] = 2. * (dxyz_w[2] / z) * STUFEN_HOEHE;
				}
				slopeCounter = 0;
			}


			// barometer height computed
			if (validBaro != 0)
			{
				// Barometric height from the smoothed reading relative to startBaro times the
				// fixed factor, then smoothed over the last BSTEPSTACK steps.
				height = -(averageValue(lastBaros, BSTACK) - startBaro) * 0.08;
				fillStack(lastHeight, BSTEPSTACK, height);
				height = averageValue(lastHeight,BSTEPSTACK);
			}

			double sampleTimeOffset = MIN_INT;
			// Long steps are split into parts of about MIN_INT seconds so positions spread over
			// time. With MIN_INT 5, a dt of 12 gives 2 parts, and any dt below 10 gives one.
			int subsegments = (int) Math.max((double) 1, dt / sampleTimeOffset);
			
			// stepTime starts at the step's beginning and advances one part per subsegment, ending
			// at samples.get(1)[0].
			double stepTime = samples.get(1)[0] - dt;
			
			double subdTime = dt / subsegments;
			double subdx = dxyz_w[0] / subsegments;
			double subdy = dxyz_w[1] / subsegments;
			double subdz = dxyz_w[2] / subsegments;
			
			for (int n = 0; n < subsegments; n++)
			{
				if (GPS_RESTART && GPS_DATA)
				{
					// With GPS heading restarts enabled, each part is first turned by the local
					// rotation; dxIMU/dyIMU receive the same increments.
					double dxtot_local = r11_loc * subdx + r12_loc * subdy;
					double dytot_local = r21_loc * subdx + r22_loc * subdy;
		
					dxtot += dxtot_local;
					dytot += dytot_local;
					dxIMU += dxtot_local;
					dyIMU += dytot_local;
				}
				else
				{
					dxtot += subdx;
					dytot += subdy;
					dxIMU += subdx;
					dyIMU += subdy;
				}
				// The global rotation acts on the whole accumulated displacement, so a new r moves
				// the current position as if the entire past path were rotated.
				xtot = r11 * dxtot + r12 * dytot;
				ytot = r21 * dxtot + r22 * dytot;

				xy_IMU_only[0] = r11 * dxIMU + r12 * dyIMU;
				xy_IMU_only[1] = r21 * dxIMU + r22 * dyIMU;

				dztot = dztot + subdz;
				stepTime=stepTime+subdTime;

				// process positions with or without barometer data fusion if it has been
				// configured
				if (BARO_ONLY && validBaro != 0)
				{
					// Barometer only: the smoothed barometric height is used directly.
					ztot = height;
				}

				// With no accepted reading yet, or no barometer use, the integrated height is
				// used.
				if (validBaro == 0 || (!BARO_DATA_FUSION && !BARO_ONLY))
				{
					ztot = dztot;
				}

				if ((BARO_DATA_FUSION) && (validBaro != 0) && (!BARO_ONLY))
				{
					// Fusion: after BSTEPMATCHING consecutive level steps the integrated height is
					// snapped to the barometer and the counter restarts.
					if (slopeCounter == BSTEPMATCHING)
					{
						ztot = height;
						dztot = height;
						slopeCounter = 0;
					}

					else
					{
						ztot = dztot;
					}
				}
				ztot = INITIAL_HEIGHT + ztot;
				if (!GPS_ONLY)
				{
					// Every part except the last is emitted here; the last is emitted after the
					// GPS checks below, so it reflects any snapping.
					if (n != subsegments - 1)
					{
						boolean direction = startDirectionGPS;
						// Output order is east (minus west), north, up.
						positions.add(new RawPosition(stepTime, -ytot, xtot, ztot, direction));
					}
				}
			}
			// Keeps the raw GPS position before the fusion filter may overwrite xy_GPS.
			xy_GPS_only[0] = xy_GPS[0];
			xy_GPS_only[1] = xy_GPS[1];

			// fusion of GPS and IMU positions with the Kalman filter
			if (USE_FUSION_KALMAN_FILTER && dstot >= INIT_ANGLE_DIST * 2)
			{
				// Fusion starts after twice INIT_ANGLE_DIST (10 m by default). The step speed is
				// the rotated displacement since the previous counted step over dt, passed as east
				// and north components with heading atan2(dx, -dy).
				boolean useGPS = USE_GPS_IN_KALMAN;
				boolean useIMU = USE_IMU_IN_KALMAN;
				// +y und -x
				double angleI = Math.atan2((xtot - xtot_old), (ytot_old - ytot));
				double dx = (xtot - xtot_old);
				double speedX = (dx / dt);
				double dy = (ytot - ytot_old);
				double speedY = (dy / dt);
				double hypot = Math.hypot(speedX, speedY);
				double[] filter = filter(dt, useGPS, xy_GPS[0], xy_GPS[1], useIMU, -speedY, speedX, hypot, angleI);
				// overwrite values with filtered ones
				xy_GPS[0] = filter[0];
				// The fused position replaces xy_GPS for all following GPS comparisons.
				xy_GPS[1] = filter[1];
			}

			/*
			 * ****************************************************************************
			 * Calculation of the angles between IMU & GPS and the step-lengths for both
			 * systems
			 * *****************************************************************************
			 */
			if (GPS_DATA && (nGPS != 0) && (dstot > INIT_ANGLE_DIST * 2))
			{
				// IMU step heading and length use the output's east/north orientation; GPS ones
				// use the difference to the position at the previously compared step.
				angleIMU = Math.atan2((xtot - xtot_old), (ytot_old - ytot));
				stepLengthIMU = Math.hypot((xtot - xtot_old), (ytot_old - ytot));

				angleGPS = Math.atan2((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));
				stepLengthGPS = Math.hypot((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old));

				// Wrapped to at most pi: 3.0 and -3.0 differ by 6.0, which becomes 2 pi - 6.0 =
				// 0.283.
				angleDiff = Math.abs(angleIMU - angleGPS);
				if (angleDiff > Math.PI)
				{
					angleDiff = (2 * Math.PI) - angleDiff;
				}

				stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);

				// calculate IMU radius & Curvature and GPS IMU difference (radIMU_GPS)
				dxIMU_GPS = xy_GPS[0] + ytot;
				// Distance between the GPS and IMU output positions, then its change per metre
				// walked, and the change of that as a curvature measure.
				dyIMU_GPS = xy_GPS[1] - xtot;
				radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
				// dsIMU is positive here whenever MIN_WEG is, since it is at least MIN_WEG or the
				// 0.014 m kick value.
				radDev = (radIMU_GPS - radi_old) / dsIMU;
				curvature = (radDev - radD_old) / dsIMU;

				// fill coordinates stack
				xy[0] = xtot;
				xy[1] = ytot;
				xy[2] = xy_GPS[0];
				xy[3] = xy_GPS[1];

				corrCounter++;

				// fill all corresponding stacks for evalution and evaluate them
				fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
				fillStack(lastAngles, GPS_ANGLES, angleDiff);
				// Only the newest three angle differences form this average.
				avLastAngles = averageValue(lastAngles, 3);
				standDev = standardDeviation(lastAngles, GPS_ANGLES);
				fillStack(lastCurvatures, GPS_ANGLES, curvature);
				avCurvature = averageValue(lastCurvatures, GPS_ANGLES);

				// calculate a GPS quality fuction
				fact = GPS_QUAL_FUNCT;

				// Quality factors fall linearly from GPS_QUAL_FUNCT at zero spread to 1 at the
				// threshold. With 1.3 and half the threshold, fact1 = 1.3 - 0.3 * 0.5 = 1.15, so
				// the restart radius reaches at most 7 * 1.69 = 11.83 m with defaults.
				if (standDev <= GPS_STAND_DEV)
					fact1 = fact + (1 - fact) * standDev / GPS_STAND_DEV;
				else
					fact1 = 1.0;

				if (Math.abs(avCurvature) <= GPS_CURV)
					fact2 = fact + (1 - fact) * Math.abs(avCurvature) / GPS_CURV;
				else
					fact2 = 1.0;

				// ****************************************************************************
				// memorize the elements in old variables and initialise some new ones
				// ****************************************************************************
				xGPS_old = xy_GPS[0];
				yGPS_old = xy_GPS[1];

				// Agreement in heading and step length lengthens the streak; any miss resets it.
				if ((angleDiff <= GPS_CATCH_ANGLE) && stepLengthDiff < GPS_STEP_DIFF)
				{
					parCounter++;
				}
				else
				{
					parCounter = 0;
				}

				factorGPS = parCounter;
				// The catch radius grows by GPS_CATCH_RADIUS per agreeing step: 3 in a row give 3
				// m, capped at 7 m by default.
				catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);

				// GPS position catching
				if (GPS_CATCH && (angleDiff <= GPS_CATCH_ANGLE) && (radIMU_GPS <= catchGPS))
				{
					// Catch: the output position jumps to GPS, and dxtot/dytot are set with the
					// transpose of r. For a rotation the transpose undoes r, so later steps
					// continue from the GPS position.
					parCounter = 0;
					xtot = xy_GPS[1];
					ytot = -xy_GPS[0];
					dxtot = r11 * xtot + r21 * ytot;
					dytot = r12 * xtot + r22 * ytot;
				}
				else if (GPS_RESTART && (Math.abs(avCurvature) <= GPS_CURV))
				{
					// A restart needs enough new comparisons, a GPS-IMU distance within the
					// quality-scaled radius, a small angle spread, and a mean angle inside the
					// min/max band.
					if (corrCounter >= GPS_ANGLES && radIMU_GPS < (MAX_CATCH_RADIUS * fact1 * fact2)
							&& standDev < GPS_STAND_DEV)
					{
						if (avLastAngles < GPS_MAX_AV_ANGLE && avLastAngles > GPS_MIN_AV_ANGLE)
						{
							parCounter = 0;
							corrCounter = 0;
							// restart angle estimation
							xtot = xy_GPS[1];
							ytot = -xy_GPS[0];
							dxtot = r11 * xtot + r21 * ytot;
							dytot = r12 * xtot + r22 * ytot;
							// Index GPS_ANGLES - 1 is the oldest stacked step and index 0 the
							// newest, so the direction vectors span the whole stack.
							xtot_Start = lastCoordinates[GPS_ANGLES - 1][0];
							ytot_Start = lastCoordinates[GPS_ANGLES - 1][1];
							xGPS_Start = lastCoordinates[GPS_ANGLES - 1][2];
							yGPS_Start = lastCoordinates[GPS_ANGLES - 1][3];
							xtot_End = lastCoordinates[0][0];
							ytot_End = lastCoordinates[0][1];

							// determine GPS and IMU direction vectors
							double dxGPS = xy_GPS[0] - xGPS_Start;
							double dyGPS = xy_GPS[1] - yGPS_Start;
							xPosGPS = dxGPS / Math.hypot(dxGPS, dyGPS);
							yPosGPS = dyGPS / Math.hypot(dxGPS, dyGPS);
							double dxIMUStep = xtot_End - xtot_Start;
							double dyIMUStep = ytot_Start - ytot_End;
							xPosIMU = dyIMUStep / Math.hypot(dxIMUStep, dyIMUStep);
							yPosIMU = dxIMUStep / Math.hypot(dxIMUStep, dyIMUStep);
							// Same solution for the rotation entry as the initial estimate below,
							// kept only as a candidate here.
							r12_test = -(yPosGPS - (yPosIMU * xPosGPS) / xPosIMU) / ((yPosIMU * yPosIMU) / xPosIMU + xPosIMU);

							// The candidate is accepted when it differs from the current r12 by
							// less than angleDiff plus GPS_MAX_HEAD_DIF; acceptance is signalled
							// through currentGPSDirection.
							if (Math.abs(r12_test - r12) - angleDiff < GPS_MAX_HEAD_DIF)
							{
								currentGPSDirection = false;
							}
						}
					}
				}

			}

			if (!GPS_ONLY)
			{
				boolean direction = startDirectionGPS;
				// Last part of the step, at the step's end time.
				positions.add(new RawPosition(stepTime, (-ytot), xtot, ztot, direction));
			}
			else
			{
				// GPS-only output uses the possibly fused GPS position at the newest sample time.
				positions.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
			}

			//////////////////
			// GPS calibration cases if GPS values available
			//////////////////
			if (GPS_DATA)
			{
				// Cases for the initial orientation of the sensor with respect of the GPS data
				if (INIT_GPS_ANGLE)
				{
					// Initial heading, once per run after INIT_ANGLE_DIST of walking. Unit vectors
					// of the GPS offset from the first fix and of the IMU offset (-dytot, dxtot)
					// give r11 and r12, solving r11*xI + r12*yI = xG and -r12*xI + r11*yI = yG.
					// Without any fix the flag is still set and r is left unchanged.
					if (!startDirectionGPS && dstot >= INIT_ANGLE_DIST)
					{
						startDirectionGPS = true;
		
						if (nGPS != 0)
						{
							xPosGPS = xy_GPS[0];
							xPosGPS = xPosGPS / Math.hypot(xy_GPS[0], xy_GPS[1]);
							yPosGPS = xy_GPS[1];
							yPosGPS = yPosGPS / Math.hypot(xy_GPS[0], xy_GPS[1]);
							xPosIMU = -dytot;
							xPosIMU = xPosIMU / Math.hypot(dxtot, dytot);
							yPosIMU = dxtot;
							yPosIMU = yPosIMU / Math.hypot(dxtot, dytot);
							r12 = -(yPosGPS - (yPosIMU * xPosGPS) / xPosIMU)
									/ ((yPosIMU * yPosIMU) / xPosIMU + xPosIMU);
							r21 = -r12;
							r22 = r11 = (xPosGPS - yPosIMU * r12) / xPosIMU;
		
						}
					}
				}
		
				// An accepted candidate becomes the local rotation when its heading reaches
				// GPS_MIN_HEADING reduced by the GPS-IMU distance, or when the mean angle exceeds
				// GPS_MAX_AV_ANGLE.
				if (GPS_RESTART)
					if (!currentGPSDirection)
					{
						currentGPSDirection = true;
		
						if (nGPS != 0)
							if (Math.abs(Math.toDegrees(Math
									.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS
									|| avLastAngles > GPS_MAX_AV_ANGLE)
							{
								// All four entries take the candidate first; r21_loc, r11_loc and
								// r22_loc are then recomputed into the same rotation form as r.
								r11_loc = r12_loc = r21_loc = r22_loc = r12_test;
								r21_loc = -r12_loc;
								r22_loc = r11_loc = (xPosGPS - yPosIMU * r12_loc) / xPosIMU;
							}
					}
			}
			///////////////
			// Storing the step informations
			//////////////
			if (LOG_STEP)
			{
				double stepTimeAux = samples.get(1)[0];
				printSteps(stepTimeAux, nAllStep, dt, dstot, xtot, ytot, ztot, height, radIMU_GPS,
						xy_GPS[0], xy_GPS[1], angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU,
						stepLengthGPS, stepLengthDiff, standDev, r11, r11_loc, avCurvature, avLastAngles,
						MAX_CATCH_RADIUS * fact1 * fact2, xy_GPS_only[0], xy_GPS_only[1],
						saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawMemsense);
			}

			////////////////////////////
			// Store Mag and Kalman Settings
			////////////////////////////////

			if (LOG_SETTINGS)
			{
				// Heading of the step displacement in the north/west plane, for the settings log.
				double eastMag = dxyz_w[0];
				double northMag = dxyz_w[1];
				double epoche = Math.atan2(northMag, eastMag);
				printSettings(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot,
						height, saveAvMagAngle, maxAccHorizontal, maxAccHorizontalDiff, avAccHoriz, yawKalman, yawMemsense,
						yawMag, epoche, avAngleDiffKalman, deltaAngleDiffKalman, relAngleDiffKalman, newYawUpdate, magneticNoiseControl);
			}
		}

		// Keeps this step's displacement and end speed, then clears the per-step values so the
		// next step starts empty.
		for (int k = 0; k < 3; k++)
		{
			dxyz_old[k] = dxyz_w[k];
			dxyz_w[k] = 0;
			speedEnd_old[k] = speedEnd[k];
		}

		// dt restarts so that T_STEP_MIN is measured from this ZUPT.
		dt = 0;
		deltaWeg = 0;
		nMagAngle = 0;
		avMagAngle = 0;
		maxAccHorizontal = Double.MIN_VALUE;
		maxAccHorizontalDiff = Double.MIN_VALUE;
	}

	/**
	 * While the step is shorter than T_STEP_MAX its duration grows by each sample interval. At
	 * T_STEP_MAX (2 s by default) the duration and the pending displacement are dropped, so a
	 * standstill without a ZUPT does not build one very long step.
	 */
	private void processNonZUPTstate(double dtYawCalc)
	{
		if (dt < T_STEP_MAX)
		{
			// hat bis dahin keinen Schritt gemacht
			dt = dt + dtYawCalc;
		}
		else
		{
			for (int i = 0; i < 3; i++)
			{
				dxyz_w[i] = 0;
			}
			dt = 0;
		}
	}

	private void doBarometerProcessing()
	{
		// Column 11 of the two newest globalized samples holds the barometer values.
		secondLastExternalBaroSample = samples.get(0)[11];
		lastExternalBaroSample = samples.get(1)[11];
		// Before the first ZUPT, the reference is taken from the first of the two readings when
		// positive, the stack is filled with it, and the height restarts at INITIAL_HEIGHT.
		if (nstep == 0)
		{
			if (secondLastExternalBaroSample > 0)
			{
				startBaro = secondLastExternalBaroSample;
			}

			validBaro = startBaro;
			for (int js2 = 0; js2 < BSTACK; js2++)
				lastBaros[js2] = validBaro;
			ztot = INITIAL_HEIGHT;
		}

		// Readings above 80000 are accepted, but a jump of more than 5000 against the previous
		// reading is replaced by that previous reading. Stack entries below 80000 are then
		// overwritten with the accepted value; other readings repeat the last accepted value.
		if (lastExternalBaroSample > 80000.)
		{
			if (Math.abs(lastExternalBaroSample - secondLastExternalBaroSample) > 5000.)
				lastExternalBaroSample = secondLastExternalBaroSample;
			// The first accepted reading becomes the reference if none exists.
			if (validBaro == 0)
				startBaro = lastExternalBaroSample;
			validBaro = lastExternalBaroSample;
			fillStack(lastBaros, BSTACK, lastExternalBaroSample);

			for (int js2 = 0; js2 < BSTACK; js2++)
			{
				if (lastBaros[js2] < 80000.)
				{
					lastBaros[js2] = validBaro;
				}
			}
		}
		else
			fillStack(lastBaros, BSTACK, validBaro);

		// While nstep equals BSTACK - 1, the reference is the stack mean, re-evaluated for every
		// sample of that step.
		if (nstep == BSTACK - 1)
		{
			startBaro = averageValue(lastBaros, BSTACK);
		}
	}

	/****************************************************************************************
	 * GPS external or internal data processing
	 ****************************************************************************************/
	private void doGPSprocessing(double dtYawCalc)
	{
		if (USE_EXTERNAL_GPS || USE_INTERNAL_GPS)
		{
			// Needs the two newest fixes; the first processed fix becomes the origin s0.
			if (lastExternalGpsSample0 != null && secondLastExternalGpsSample1 != null)
			{
				if (nGPS == 0)
				{
					s0X = lastExternalGpsSample0.LATITUDE;
					s0Y = lastExternalGpsSample0.LONGITUDE;
				}

				Coordinate curCoord = new Coordinate(lastExternalGpsSample0.LATITUDE, lastExternalGpsSample0.LONGITUDE);
				Coordinate lastCoord = new Coordinate(secondLastExternalGpsSample1.LATITUDE, secondLastExternalGpsSample1.LONGITUDE);
				// diff is the movement between the two newest fixes; diffStart is the current fix
				// relative to the origin.
				Vector2D diff = curCoord.getDelta2D(lastCoord);
				Coordinate s0Coord = new Coordinate(s0X, s0Y);
				Vector2D diffStart = s0Coord.getDelta2D(curCoord);
				Vector2D diffLast = s0Coord.getDelta2D(lastCoord);

				// counts the GPS samples and the distance walked until now
				nGPS++;
				distance += diff.norm();

				// xy_GPS contains the final coordinates calculated around the initial position
				if (diff.x != 0 && diff.y != 0)
				{
					// The position is updated only when both components of the movement are
					// nonzero, so a repeated fix keeps the previous value.
					xy_GPS[0] = diffStart.x;
					xy_GPS[1] = diffStart.y;
				}
			}
		}
	}

	// for notification of a new gyro bias
	public void gyroCalibrationChanged(double yawAverageCalibrationTimeDifference, double gyroXCalibrationMean,
			double gyroYCalibrationMean, double gyroZCalibrationMean)
	{
		gyroBiasChangeTime = yawAverageCalibrationTimeDifference;
		currentGyroBiasX = gyroXCalibrationMean;
		currentGyroBiasY = gyroYCalibrationMean;
		currentGyroBiasZ = gyroZCalibrationMean;
	}

	/**
	 * Runs one step of the fusion filter. Model noise uses STD_DEV_SYSTEM_m_s2 on both axes, R is
	 * adapted to the current measurement, and GPS position and IMU speed enter only when their
	 * flags are set; the first two state entries are returned as the fused position.
	 */
	private double[] filter(double dt, boolean useGps, double xPos, double yPos, boolean useOrientation,
			double xSpeed, double ySpeed, double speed2D, double orientationAngleRad)
	{
		double std_dev_speed = STD_DEV_SYSTEM_m_s2;
		kalmanGPSImuFusionFilter.setupFilter(dt, std_dev_speed, std_dev_speed);

		kalmanGPSImuFusionFilter.adjustR(xPos, yPos, speed2D, orientationAngleRad);
		kalmanGPSImuFusionFilter.filterNewMeasurement(xPos, useGps, yPos, useGps, xSpeed, useOrientation, ySpeed,
				useOrientation);

		double[] ret = new double[] { kalmanGPSImuFusionFilter.getX().get(0, 0), kalmanGPSImuFusionFilter.getX().get(1, 0) };
		return ret;
	}

	// pushes a new value on top of the stack, the oldest value drops out
	private static void fillStack(double[] stack, int size, double value)
	{
		// Shifts toward the end with the newest at index 0: pushing 7 into [1, 2, 3] gives [7, 1,
		// 2].
		for (int i = size - 1; i >= 1; i--)
		{
			stack[i] = stack[i - 1];
		}
		stack[0] = value;
	}

	// pushes new coordinates (4 columns) on top of the stack
	private static void fillCoordStack(double[][] stack, int size, double[] coords)
	{
		// Same push as fillStack, applied to each of the four columns.
		for (int col = 0; col < 4; col++)
		{
			for (int i = size - 1; i >= 1; i--)
			{
				stack[i][col] = stack[i - 1][col];
			}
			stack[0][col] = coords[col];
		}
	}

	// shifts the look ahead stack by one and appends the new values at the end
	private static void fillLookAheadStack(double[][] stack, int size, int dim, double[] values)
	{
		// Opposite order to fillStack, shifting toward index 0 and appending at size - 1: pushing
		// 7 into [1, 2, 3] gives [2, 3, 7].
		for (int d = 0; d < dim; d++)
		{
			for (int i = 1; i < size; i++)
			{
				stack[i - 1][d] = stack[i][d];
			}
			stack[size - 1][d] = values[d];
		}
	}

	protected static double standardDeviation(double[] values, int size)
	{
		double average = averageValue(values, size);
		double sum = 0.0;
		for (int i = 0; i < size; i++)
		{
			sum += Math.pow(values[i] - average, 2.0);
		}
		// Sample deviation with size - 1 in the divisor, so size must be at least 2; [1, 3] gives
		// sqrt(2 / 1) = 1.414.
		return Math.sqrt(sum / (size - 1));
	}

	protected static double averageValue(double[] values, int size)
	{
		double sum = 0.0;
		for (int i = 0; i < size; i++)
		{
			sum += values[i];
		}
		// Mean of the first size entries: [1, 2, 6] gives 3.
		return sum / size;
	}

	/**
	 * Writes one tab-separated Step row. y is negated so the position comes out in east/north
	 * order, and the rotation entries are printed as angles through acos, which needs values
	 * within [-1, 1].
	 */
	public void printSteps(double time, int step, double dt, double dstot, double x, double y, double z,
			double baro, double radCurv, double gpsX, double gpsY, double angleIMU, double angleGPS,
			double angleDiff, double cG, double stepIMU, double stepGPS, double stepDiff,
			double standardDev, double rotationIMU, double rotationGPS, double curvAv, double quality,
			double maxCurv, double posX, double posY, double saveAvAngle, double maxAccHorizontal,
			double maxAccHorizontalDiff, double avAccHoriz, double yawKalman, double yawMemsense)
	{
		print("Step" + "\t" + Double.toString(time) + "\t" + Integer.toString(step) + "\t" + Double.toString(dt)
				+ "\t" + Double.toString(dstot) + "\t" + (-y) + "\t" + Double.toString(x) + "\t" + Double.toString(z)
				+ "\t" + Double.toString(baro) + "\t" + Double.toString(radCurv) + "\t" + Double.toString(posX) + "\t"
				+ Double.toString(posY) + "\t" + Double.toString(gpsX) + "\t" + Double.toString(gpsY) + "\t"
				+ Double.toString(Math.toDegrees(angleIMU)) + "\t" + Double.toString(Math.toDegrees(angleGPS)) + "\t"
				+ Double.toString(angleDiff) + "\t" + Double.toString(cG) + "\t" + Double.toString(stepIMU) + "\t"
				+ Double.toString(stepGPS) + "\t" + Double.toString(stepDiff) + "\t" + Double.toString(standardDev) + "\t"
				+ Double.toString(Math.toDegrees(Math.acos(rotationIMU))) + "\t"
				+ Double.toString(Math.toDegrees(Math.acos(rotationGPS))) + "\t" + Double.toString(curvAv) + "\t"
				+ Double.toString(quality) + "\t" + Double.toString(maxCurv) + "\t" + Double.toString(Math.toDegrees(saveAvAngle)) + "\t"
				+ Double.toString(maxAccHorizontal) + "\t" + Double.toString(maxAccHorizontalDiff) + "\t" + Double.toString(avAccHoriz) + "\t"
				+ Double.toString(-Math.toDegrees(yawKalman)) + "\t" + Double.toString(Math.toDegrees(yawMemsense)));
	}

	/**
	 * Writes one Settings row with the same negated y and negated filter yaw, followed by the
	 * current flags and yaw thresholds.
	 */
	private void printSettings(double stepTime, int step, double dt, double dstot, double x, double y, double z,
			double baro, double saveAvAngle, double maxAccHorizontal, double maxAccHorizontalDiff, double avAccHoriz,
			double yawKalman, double yawMemsense, double yawMag, double epoche, double avAngleDiffKalman, double deltaAngleDiffKalman,
			double relAngleDiffKalman, double upperYawThreshold, double magneticNoiseControl) {

		print("Settings" + "\t" + Double.toString(stepTime) + "\t" + Integer.toString(step) + "\t" + Double.toString(dt)
				+ "\t" + Double.toString(dstot) + "\t" + (-y) + "\t" + Double.toString(x) + "\t" + Double.toString(z)	+ "\t"
				+Double.toString(baro) + "\t"+ Double.toString(Math.toDegrees(saveAvAngle)) + "\t" + Double.toString(maxAccHorizontal)
				+ "\t" + Double.toString(maxAccHorizontalDiff) + "\t" + Double.toString(avAccHoriz) + "\t"
				+ Double.toString(-Math.toDegrees(yawKalman)) + "\t" + Double.toString(Math.toDegrees(yawMemsense)) + "\t"
				+ Double.toString(Math.toDegrees(yawMag)) + "\t" + Double.toString(Math.toDegrees(epoche)) + "\t"
				+ Double.toString(avAngleDiffKalman) + "\t" + Double.toString(deltaAngleDiffKalman) + "\t"
				+ Double.toString(relAngleDiffKalman) + "\t"	+ Boolean.toString(AUTOMATIC_PARAMETER_SETTING) + "\t"
				+ Boolean.toString(USE_STRAPDOWN_KALMAN_FILTER) + "\t" + Boolean.toString(MERGE_POSITIONS_WITH_IMU) + "\t"
				+ Boolean.toString(USE_SENSOR_PROVIDED_ALIGNMENT) + "\t" + 	SENSOR_ALIGNMENT_THRESHOLD + "\t"
				+ ANGLE_DIFFERENCE_SLOPE + "\t" + UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t"
				+ LOWER_YAW_UPDATE_THRESHOLD_DEG + "\t" + Boolean.toString(TRY_GYRO_RECALIBRATIONS) + "\t"
				+ Boolean.toString(FORCE_RECALCULATED_GYRO_BIAS) + "\t" + TIME_INTERVAL_FOR_ANGLE_TESTS + "\t"
				+ upperYawThreshold + "\t" + magneticNoiseControl);
	}

	/**
	 * Writes one ZUPT log row with the first ten sample columns and the decision values. The
	 * parameters aac, sumAcc and aAcc receive saveSumAccAAcc, saveAcc and saveAAcc, in that order.
	 */
	public void printZUPT(int step, double[] sample, double aac, double sumAcc, double aAcc, double diffSpeed3D, double dt,
			double weg, double[] dxyz_w, double dxtot, double dytot, double dztot, boolean isTreppe, double kk,
			boolean	ifStepA1, boolean ifStepA2, boolean ifStepA3, double[] speedEnd, double[] speedEnd_old, 
			double yawMag, double yawMemsense, double yawKalm, double isWert, double relAngleDiffKalman, double WertNeu)
	{
		String s1;
		// A pending gyro bias change is appended once and then cleared.
		if (currentGyroBiasX != null)
		{
			s1 = "\t" + currentGyroBiasX + "\t" + currentGyroBiasY + "\t" + currentGyroBiasZ;
			currentGyroBiasX = null;
			currentGyroBiasY = null;
			currentGyroBiasZ = null;
		}
		else
			s1 = "";

		print(step + "\t" + sample[0] + "\t" + sample[1] + "\t"
				+ sample[2] + "\t" + sample[3]	+ "\t"
				+ sample[4] + "\t" + sample[5]
				+ "\t" + sample[6] + "\t" + sample[7]
				+ "\t" + sample[8] + "\t" + sample[9] + "\t"
				+ aac + "\t"+ sumAcc +"\t" + aAcc + "\t"+ diffSpeed3D + "\t"+ dt + "\t" + weg + "\t" + dxyz_w[0] + "\t"
				+ dxyz_w[1] + "\t" + dxyz_w[2] + "\t" + dxtot + "\t"+ dytot + "\t"+ dztot + "\t" + AACC_THRESHOLD_1 + "\t"
				+ AACC_THRESHOLD_2 + "\t"+ SUM_ACC_AACC_THRESHOLD + "\t" + isTreppe + "\t" + kk + "\t" + ifStepA1 + "\t"
				+ ifStepA2 + "\t" + ifStepA3 + "\t" + speedEnd[0] + "\t" + speedEnd[1] + "\t" + speedEnd[2] + "\t"
				+ speedEnd_old[0] + "\t" + speedEnd_old[1] + "\t" + speedEnd_old[2] + "\t"
				+ Math.toDegrees(yawMag) + "\t" + -Math.toDegrees(yawKalm) + "\t" + Math.toDegrees(yawMemsense)  + "\t"
				+ isWert + "\t" + relAngleDiffKalman + "\t" + WertNeu + s1);
	}

	/**
	 * Prints the configuration in five labelled blocks; its parameters shadow the fields of the
	 * same names.
	 */
	private void printParam(double T_STEP_MIN, double T_STEP_MAX, double MIN_WEG, double MIN_INT, int ANZ_NULLWERTE,
			int LOOK_AHEAD, double AACC_THRESHOLD_1, double AACC_THRESHOLD_2, double SUM_ACC_AACC_THRESHOLD,
			boolean IF_TREPPE, double STUFEN_HOEHE, double STUFEN_BREITE, double T_PRECISION, boolean GPS_ONLY,
			boolean GPS_DATA, boolean INIT_GPS_ANGLE, boolean GPS_CATCH, boolean GPS_RESTART, double INIT_ANGLE_DIST,
			double GPS_CATCH_RADIUS, double MAX_CATCH_RADIUS, double GPS_CATCH_ANGLE, double GPS_STAND_DEV,
			double GPS_MIN_HEADING, double GPS_STEP_DIFF, double GPS_CURV, int GPS_ANGLES, double GPS_MAX_HEAD_DIF,
			double GPS_MIN_AV_ANGLE, double GPS_MAX_AV_ANGLE, double GPS_QUAL_FUNCT, boolean BARO_ONLY,
			boolean BARO_DATA_FUSION, int BSTACK, int BSTEPSTACK, double INITIAL_HEIGHT, boolean BIM_INTERACTION,
			boolean ANGLE_ESTIMATION, double START_DISTANCE, boolean USE_STRAPDOWN_KALMAN_FILTER,
			boolean USE_MEMSENSE_ALLIGNMENT, boolean MERGE_POSITIONS_WITH_IMU, boolean TRY_GYRO_RECAL,
			boolean FORCE_RECALCULATED_GYRO_BIAS, double SENSOR_ALIGNEMENT_THRESHOLD,
			double INITIAL_MAGNETIC_NOISE_CONTROL, double START_MAGNETIC_YAW_UPDATE_THRESHOLD,
			double UPPER_YAW_UPDATE_THRESHOLD_DEG, double LOWER_YAW_UPDATE_THRESHOLD_DEG)
	{
		print("Initial General Parameters" + "\n" + "BIM_INTERACTION" + "\t" + BIM_INTERACTION + "\t"
				+ "ANGLE_ESTIMATION" + "\t" + ANGLE_ESTIMATION + "\t" + "START_DISTANCE" + "\t" + START_DISTANCE);
		print("Integration3Foot Parameters" + "\n" + "T_STEP_MIN" + "\t" + T_STEP_MIN + "\t" + "T_STEP_MAX"
				+ "\t" + T_STEP_MAX + "\t" + "MIN_WEG" + "\t" + MIN_WEG + "\t" + "MIN_INT" + "\t" + MIN_INT + "\n"
				+ "ANZ_NULLWERTE" + "\t" + ANZ_NULLWERTE + "\t" + "LOOK_AHEAD" + "\t" + LOOK_AHEAD + "\t"
				+ "AACC_THRESHOLD_1" + "\t" + AACC_THRESHOLD_1 + "\t" + "AACC_THRESHOLD_2" + "\t" + AACC_THRESHOLD_2
				+ "\t" + "SUM_ACC_AACC_THRESHOLD" + "\t" + SUM_ACC_AACC_THRESHOLD + "\t" + "IF_TREPPE" + "\t" + IF_TREPPE
				+ "\n" + "STUFEN_HOEHE" + "\t" + STUFEN_HOEHE + "\t" + "STUFEN_BREITE" + "\t" + STUFEN_BREITE + "\t"
				+ "T_PRECISION" + "\t" + T_PRECISION);
		print("GPS Fusion Parameters" + "\n" + "GPS_ONLY" + "\t"
				+ GPS_ONLY + "\t" + "GPS_DATA" + "\t" + GPS_DATA + "\t" + "INIT_GPS_ANGLE" + "\t" + INIT_GPS_ANGLE
				+ "\t" + "GPS_CATCH" + "\t" + GPS_CATCH + "\t" + "GPS_RESTART" + "\t" + GPS_RESTART + "\t"
				+ "INIT_ANGLE_DIST" + "\t" + INIT_ANGLE_DIST + "\n" + "GPS_CATCH_RADIUS" + "\t" + GPS_CATCH_RADIUS + "\t"
				+ "MAX_CATCH_RADIUS" + "\t" + MAX_CATCH_RADIUS + "\t" + "GPS_CATCH_ANGLE" + "\t" + GPS_CATCH_ANGLE
				+ "\t" + "GPS_STAND_DEV" + "\t" + GPS_STAND_DEV + "\t" + "GPS_MIN_HEADING" + "\t" + GPS_MIN_HEADING
				+ "\t" + "GPS_STEP_DIFF" + "\t" + GPS_STEP_DIFF + "\n" + "GPS_CURV" + "\t" + GPS_CURV + "\t" + "GPS_ANGLES"
				+ "\t" + GPS_ANGLES + "\t" + "GPS_MAX_HEAD_DIF" + "\t" + GPS_MAX_HEAD_DIF + "\t" + "GPS_MIN_AV_ANGLE"
				+ "\t" + GPS_MIN_AV_ANGLE + "\t" + "GPS_MIN_AV_ANGLE" + "\t" + GPS_MAX_AV_ANGLE + "\t"	+ "GPS_QUAL_FUNCT"
				+ "\t" + GPS_QUAL_FUNCT);
		print("Barometer Fusion Parameters" + "\n" + "BARO_ONLY" + "\t"
				+ BARO_ONLY + "\t" + "BARO_DATA_FUSION" + "\t" + BARO_DATA_FUSION + "\t" + "BSTACK" + "\t" + BSTACK
				+ "\t" + "BSTEPSTACK" + "\t" + BSTEPSTACK + "\t" + "INITIAL_HEIGHT" + "\t" + INITIAL_HEIGHT);
		print("Kalman Filter Strap Down Parameters" + "\n"
				+ "USE_STRAPDOWN_KALMAN_FILTER" + "\t" + USE_STRAPDOWN_KALMAN_FILTER + "\t" + "USE_MEMSENSE_ALLIGNMENT"+ "\t"
				+ USE_MEMSENSE_ALLIGNMENT + "\t"	+ "MERGE_POSITIONS_WITH_IMU" + "\t" + MERGE_POSITIONS_WITH_IMU + "\t" + "TRY_GYRO_RECALIBRATIONS" + "\t"
				+ TRY_GYRO_RECAL + "\t" + "FORCE_RECALCULATED_GYRO_BIAS" + "\t" + FORCE_RECALCULATED_GYRO_BIAS + "\n"
				+ "SENSOR_ALIGNEMENT_THRESHOLD" + "\t" + SENSOR_ALIGNEMENT_THRESHOLD + "\t"
				+ "INITIAL_MAGNETIC_NOISE_CONTROL" + "\t" + INITIAL_MAGNETIC_NOISE_CONTROL + "\t"
				+ "START_MAGNETIC_YAW_UPDATE_THRESHOLD"	+ "\t" + START_MAGNETIC_YAW_UPDATE_THRESHOLD + "\t"
				+ "UPPER_YAW_UPDATE_THRESHOLD_DEG" + "\t" + UPPER_YAW_UPDATE_THRESHOLD_DEG + "\t"
				+ "LOWER_YAW_UPDATE_THRESHOLD_DEG" + "\t" + LOWER_YAW_UPDATE_THRESHOLD_DEG);
	}

	private void logRawSampleData(String label)
	{
	}

	@Override
	public boolean needsPressureOrGPSData()
	{
		// Reports that no pressure or GPS data is needed, although both are read when present.
		return false;
	}
}
