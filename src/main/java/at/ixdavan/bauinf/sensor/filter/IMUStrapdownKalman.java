/*
 * Runs a 15-state Kalman filter for strapdown inertial navigation, with roll, pitch and yaw, NED
 * velocity, NED position, gyro bias and accelerometer bias in one column vector and a 15x15
 * covariance. statePrediction is called for each IMU sample: it integrates the bias-corrected
 * rates and accelerations into attitude, velocity and position, then propagates the covariance.
 * The update methods turn pseudo-measurements (zero velocity, the attitude held since the last
 * step, magnetic or sensor yaw, static attitude and bias readings) into a call to the shared
 * stateUpdate, which gates the measurement, applies the correction and optionally appends CSV
 * logs. Each sub-state is mirrored in a 3x1 cache that the setters keep equal to the full vector,
 * and the latest update result sits in a shared three-slot array. A zero-velocity update must run
 * before the step yaw and step roll/pitch updates, because it records the attitude that they later
 * hold on to.
 */
package at.ixdavan.bauinf.sensor.filter;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

import at.ixdavan.bauinf.io.TextFileOutput;
import at.ixdavan.bauinf.sensor.CalibrationObserver;
import at.ixdavan.bauinf.sensor.ObservableCalibration;
import at.ixdavan.bauinf.sensor.math.AlignmentNED;
import at.ixdavan.bauinf.utils.Prefs;

import org.apache.log4j.Logger;

public class IMUStrapdownKalman implements CalibrationObserver {

	public final static Logger log = Logger.getLogger(IMUStrapdownKalman.class);

	/**
	 * Rate used by the shorter constructor; its reciprocal, 0.01 s, is also the fallback
	 * first-step interval when no positive custom rate is given.
	 */
	private static final int MAX_SAMPLING_RATE_HZ = 100;
	/**
	 * Sentinel compared by exact equality in stateUpdate: passing it disables the innovation gate
	 * so the update always runs, while any other value gates on the absolute first innovation
	 * element.
	 */
	private final double ALWAYS_DO_UPDATE_THRESHOLD = -1; // means no threshold check at all

	/**
	 * Yaw and roll/pitch recorded right after each zero-velocity update; the step updates pull the
	 * attitude back toward these values and return null until the first ZUPT has set them.
	 */
	private Matrix lastStepFilterYaw;
	private Matrix lastStepFilterRollPitch;
	/**
	 * Magnetic yaw seen by the previous relative yaw update, used to form the measured yaw change
	 * since then.
	 */
	private Matrix lastStepMagneticYaw;

	private final Matrix ZERO_GYROACC_COLVEC = new Matrix(6, 1); // TODO or get last gyroacc values?
	private final Matrix ZERO_VELOCITY_COLVEC = new Matrix(3, 1);
	/**
	 * 1x1 value -1 placed in the innovation slot whenever an update is skipped, so innovation logs
	 * still get a row.
	 */
	private final Matrix NO_YAW_INNOVATION_COLVEC = new Matrix(new double[][] { {-1} });
	
	/**
	 * Positions of each quantity in xStateColVec and in the row/column blocks of P, F, G, Q and
	 * the H matrices; blocks are contiguous triples, e.g. rows 3..5 for NED velocity.
	 */
	public final int X_IDX_ROLL = 0,
			X_IDX_PITCH = 1,
			X_IDX_YAW = 2,
			X_IDX_V_NORTH = 3,
			X_IDX_V_EAST = 4,
			X_IDX_V_DOWN = 5,
			X_IDX_POS_NORTH = 6,
			X_IDX_POS_EAST = 7,
			X_IDX_POS_DOWN = 8,
			X_IDX_GYRO_BIAS_X = 9,
			X_IDX_GYRO_BIAS_Y = 10,
			X_IDX_GYRO_BIAS_Z = 11,
			X_IDX_ACC_BIAS_X = 12,
			X_IDX_ACC_BIAS_Y = 13,
			X_IDX_ACC_BIAS_Z = 14;

	/**
	 * Full 15x1 state and its 15x15 covariance; prediction and update replace PStateCov with a new
	 * matrix each time, while xStateColVec is edited in place and handed out by reference in
	 * result arrays.
	 */
	private Matrix xStateColVec, PStateCov;

	/**
	 * Time of the last accepted prediction; 0 means none yet, which makes the first step use the
	 * minimum interval and rejects any timestamp of 0 or below.
	 */
	private double lastPredictionTimeStamp_s = 0f;
	private boolean velocityStateDirty = true;
	/**
	 * These caches are the objects the getters return, so code that edits one in place must call
	 * the matching setter afterward, as statePrediction and stateUpdate do, or it drifts from
	 * xStateColVec.
	 */
	private final Matrix xStateVelocityNED = new Matrix(3, 1); // copy of the corresponding part of xStateColVec
	private boolean positionStateDirty = true;
	private final Matrix xStatePositionNED = new Matrix(3, 1); // copy of the corresponding part of xStateColVec
	private boolean rollPitchYawStateDirty = true;
	private final Matrix xStateRollPitchYaw = new Matrix(3, 1); // copy of the corresponding part of xStateColVec
	private boolean gyroBiasStateDirty = true;
	private final Matrix xStateGyroBias = new Matrix(3, 1); // copy of the corresponding part of xStateColVec
	private boolean accBiasStateDirty = true;
	private final Matrix xStateAccBias = new Matrix(3, 1); // copy of the corresponding part of xStateColVec

	/**
	 * Result of the latest update as {state, covariance, innovation}; methods that skip their
	 * update return it as is, and before any update all three slots are null.
	 */
	private Matrix[] current_x_P_innov = new Matrix[3];

	private Prefs sensorPrefs;
	/**
	 * When true, which is the pref default, a new calibration bias overwrites the gyro bias state
	 * directly; when false it goes in as a weighted measurement update.
	 */
	private final boolean FORCE_RECALCULATED_GYRO_BIAS;

	private final String FILTER_NAME;

	/**
	 * Relative directory for CSV logs; each file name is FILTER_NAME plus a per-update suffix.
	 */
	private final String OUTPUT_PATH = "output/strapdownKalman/";

	private final String[] VEL_INNOVATION_HEADER_ROW = { "time [s]", "velXInnovation", "velYInnovation", "velZInnovation" };
	private final String[] MAGN_YAW_INNOVATION_HEADER_ROW = { "time [s]", "magnYawInnovation" };
	private final String[] STEP_YAW_INNOVATION_HEADER_ROW = { "time [s]", "stepYawInnovation" };
	private final String[] SENSOR_YAW_INNOVATION_HEADER_ROW = { "time [s]", "sensorYawInnovation" };
	private final String[] GYRO_BIAS_INNOVATION_HEADER_ROW = { "time [s]", "gyroBiasXInnovation", "gyroBiasYInnovation", "gyroBiasZInnovation" };
	private final String[] ACC_BIAS_INNOVATION_HEADER_ROW = { "time [s]", "accBiasXInnovation", "accBiasYInnovation", "accBiasZInnovation" };
	private final String[] ROLL_PITCH_ATTITUDE_INNOVATION_HEADER_ROW = { "time [s]", "rollInnovation", "pitchInnovation" };

	private final String[] KALMAN_STATE_OUTPUT_HEADER_ROW = { "time [s]", "rollX [rad]", "pitchY [rad]", "yawZ [rad]", "velNorth [m/s]", "velEast [m/s]", "velDown [m/s]", "posNorth [m]", "posEast [m]", "posDown [m]", "gyroBiasX [rad/s]", "gyroBiasY [rad/s]", "gyroBiasZ [rad/s]", "accBiasX [m/s2]", "accBiasY [m/s2]", "accBiasZ [m/s2]" };
	private final String[] KALMAN_STATE_COVARIANCE_DIAG_HEADER_ROW = { "time [s]", "P1|1_rollX [rad]", "P2|2_pitchY [rad]", "P3|3_yawZ [rad]", "P4|4_vNorth [m/s]", "P5|5_vEast [m/s]", "P6|6_vDown [m/s]", "P7|7_posNorth [m]", "P8|8_posEast [m]", "P9|9_posDown [m]", "P10|10_gyroBiasX [rad/s]", "P11|11_gyroBiasY [rad/s]", "P12|12_gyroBiasZ [rad/s]", "P13|13_accBiasX [m/s2]", "P14|14_accBiasY [m/s2]", "P15|15_accBiasZ [m/s2]" };

	private final boolean WRITE_OUTPUT_FILES;
	private final boolean GRAVITY_CLEANED_INPUT_DATA_USED;

	private final double CUSTOM_SAMPLING_RATE_Hz;
	/**
	 * Used only for the first prediction, before a previous timestamp exists.
	 */
	private final double MIN_SAMPLING_RATE_INTERVAL_s;

	// ------------------------------------------------------------------------------------------------------------------------------------------
	private Matrix QSystemNoiseCov, RVelocityMeasurementCov, RStaticRollPitchAttitudeMeasurementCov, RSensorRollPitchAttitudeMeasurementCov, //
			RStepRollPitchAttitudeMeasurementCov, RMagneticYawMeasurementCov, RStepYawMeasurementCov, RSensorRelativeStepYawMeasurementCov, //
			RSensorYawMeasurementCov, //
			RStaticGyroBiasMeasurementCov, //
			RStaticAccBiasMeasurementCov;

	/**
	 * Gate for absolute magnetic yaw updates; zero or below switches those updates off in
	 * yawStateUpdateMagnetometer.
	 */
	private double magneticYawInnovationThreshold_rad;
	/**
	 * Step yaw updates run only if filter yaw differs from the yaw stored at the last ZUPT by at
	 * most 10 degrees.
	 */
	private final double STEP_YAW_UPDATE_INNOVATION_THRESHOLD = Math.toRadians(10);

	/**
	 * Added in NED during velocity integration: 9.81 on the down axis, or zero when the input
	 * already has gravity removed.
	 */
	private final Matrix gravityNEDColVec;

	private final Matrix HVelocityUpdateDesignMatrix, //
			HGyroBiasUpdateDesignMatrix, //
			HAccBiasUpdateDesignMatrix, //
			HRollPitchAttitudeUpdateDesignMatrix, //
			HMagneticYawUpdateDesignMatrix, //
			HSensorYawUpdateDesignMatrix; //
	// ------------------------------------------------------------------------------------------------------------------------------------------

	public IMUStrapdownKalman(String filterName, boolean writeOutputFiles, boolean gravityCleanedInputDataUsed, double[] initRollPitchYaw, double[] initVelocity, double[] initPosition, double[] initGyroBias, double[] initAccBias,
			Prefs sensorPrefs) {
		// Passes MAX_SAMPLING_RATE_HZ as the custom rate, so the first-step interval is 0.01 s.
		this(filterName, writeOutputFiles, gravityCleanedInputDataUsed, initRollPitchYaw, initVelocity, initPosition, initGyroBias, initAccBias, MAX_SAMPLING_RATE_HZ, sensorPrefs);
	}

	public IMUStrapdownKalman(String filterName, boolean writeOutputFiles, boolean gravityCleanedInputDataUsed, double[] initRollPitchYaw, double[] initVelocity, double[] initPosition, double[] initGyroBias, double[] initAccBias, double customSamplingRate_Hz, Prefs sensorPrefs) {
		// Must be assigned before resetFilterState runs, since it reads the initial covariance
		// sigmas from these prefs.
		this.sensorPrefs = sensorPrefs;
		this.FORCE_RECALCULATED_GYRO_BIAS = sensorPrefs.getBoolean("force_recalculated_gyro_bias_in_kalman_filter", true);
		this.FILTER_NAME = filterName;
		this.WRITE_OUTPUT_FILES = writeOutputFiles;
		this.GRAVITY_CLEANED_INPUT_DATA_USED = gravityCleanedInputDataUsed;

		this.CUSTOM_SAMPLING_RATE_Hz = customSamplingRate_Hz;
		// Non-positive rates fall back to 100 Hz; e.g. 50 Hz gives a 0.02 s first step.
		if (customSamplingRate_Hz > 0)
		{
			this.MIN_SAMPLING_RATE_INTERVAL_s = 1f / customSamplingRate_Hz;
		}
		else
		{
			this.MIN_SAMPLING_RATE_INTERVAL_s = 1.0 / MAX_SAMPLING_RATE_HZ;
		}
		// Every init array needs at least three entries, since the setters read rows 0..2 of each.
		resetFilterState(initRollPitchYaw, initVelocity, initPosition, initGyroBias, initAccBias);
		// ----------------------------------------------------------------------------------------------------------------------------------
		// Kalmanfilter setup
		double sigma_velocity2 = Math.pow(sensorPrefs.getDouble("strapdown_kalman_filter_velocity_measurement_noise_m_s", 0.01), 2);
		// Same variance on all three axes; the default 0.01 m/s becomes 1e-4 (m/s)^2.
		RVelocityMeasurementCov = new Matrix(new double[][] { { sigma_velocity2, 0, 0 }, { 0, sigma_velocity2, 0 }, { 0, 0, sigma_velocity2 } });

		// Static roll/pitch readings get 1 degree noise; the sensor variant below uses 5 degrees
		// and the step variant 0.3 degrees, so step updates pull hardest.
		double sigma_roll2 = Math.pow(Math.toRadians(1), 2);
		double sigma_pitch2 = Math.pow(Math.toRadians(1), 2);
		RStaticRollPitchAttitudeMeasurementCov = new Matrix(new double[][] { { sigma_roll2, 0 }, { 0, sigma_pitch2 } });

		double sigma_roll_sensor2 = Math.pow(Math.toRadians(5), 2);
		double sigma_pitch_sensor2 = Math.pow(Math.toRadians(5), 2);
		RSensorRollPitchAttitudeMeasurementCov = new Matrix(new double[][] { { sigma_roll_sensor2, 0 }, { 0, sigma_pitch_sensor2 } });

		double sigma_roll_midfeet2 = Math.pow(Math.toRadians(0.3), 2);
		double sigma_pitch_midfeet2 = Math.pow(Math.toRadians(0.3), 2);
		RStepRollPitchAttitudeMeasurementCov = new Matrix(new double[][] { { sigma_roll_midfeet2, 0 }, { 0, sigma_pitch_midfeet2 } });

		this.magneticYawInnovationThreshold_rad = Math.toRadians(sensorPrefs.getDouble("strapdown_kalman_filter_start_magnetic_yaw_update_threshold_deg", 10));
		
		// Variance from a deviation in degrees: the default 15 degrees is 0.2618 rad, squared
		// about 0.0685 rad^2.
		double sigma_yaw2 = Math.pow(Math.toRadians(sensorPrefs.getDouble("strapdown_kalman_filter_magnetic_yaw_measurement_noise_deg", 15)), 2); // deg
		RMagneticYawMeasurementCov = new Matrix(new double[][] { { sigma_yaw2 } });

		double sigma_yaw_midfeet2 = Math.pow(Math.toRadians(0.85), 2); // deg
		RStepYawMeasurementCov = new Matrix(new double[][] { { sigma_yaw_midfeet2 } });

		double sigma_yaw_sensor_rel_step2 = Math.pow(Math.toRadians(1), 2); // deg
		RSensorRelativeStepYawMeasurementCov = new Matrix(new double[][] { { sigma_yaw_sensor_rel_step2 } });

		double sigma_yaw_from_turn_sensor2 = Math.pow(Math.toRadians(10), 2); // deg
		RSensorYawMeasurementCov = new Matrix(new double[][] { { sigma_yaw_from_turn_sensor2 } });

		double sigma_gyro_bias2 = Math.pow(0.01, 2); // 0.01 rad/s
		RStaticGyroBiasMeasurementCov = new Matrix(new double[][] { { sigma_gyro_bias2, 0, 0 }, { 0, sigma_gyro_bias2, 0 }, { 0, 0, sigma_gyro_bias2 } });

		double sigma_acc_bias2 = Math.pow(0.02, 2); // 0.02 m/s2
		RStaticAccBiasMeasurementCov = new Matrix(new double[][] { { sigma_acc_bias2, 0, 0 }, { 0, sigma_acc_bias2, 0 }, { 0, 0, sigma_acc_bias2 } });

		
		// Only attitude and velocity get nonzero process noise, so position variance grows only
		// through its coupling to velocity, and bias variance is left unchanged by prediction
		// because the bias rows of F are zero.
		QSystemNoiseCov = new Matrix(15, 15);

		double sigma_attitude2 = Math.pow(0.001, 2); // 0.001 rad
		double sigma_velocity_ins2 = Math.pow(0.01, 2); // 0.01 m/s
		double sigma_position2 = Math.pow(0, 2); // TODO check enable?
		double sigma_accbias2 = Math.pow(0, 2);
		double sigma_gyrobias2 = Math.pow(0, 2);

		Matrix attitudeNoiseCov = Matrix.identity(3, 3).timesEquals(sigma_attitude2);
		Matrix velocityNoiseCov = Matrix.identity(3, 3).timesEquals(sigma_velocity_ins2);
		Matrix positionNoiseCov = Matrix.identity(3, 3).timesEquals(sigma_position2);
		Matrix gyroBiasNoiseCov = Matrix.identity(3, 3).timesEquals(sigma_gyrobias2);
		Matrix accBiasNoiseCov = Matrix.identity(3, 3).timesEquals(sigma_accbias2);
		QSystemNoiseCov.setMatrix(X_IDX_ROLL, X_IDX_YAW, X_IDX_ROLL, X_IDX_YAW, attitudeNoiseCov);
		QSystemNoiseCov.setMatrix(X_IDX_V_NORTH, X_IDX_V_DOWN, X_IDX_V_NORTH, X_IDX_V_DOWN, velocityNoiseCov);
		QSystemNoiseCov.setMatrix(X_IDX_POS_NORTH, X_IDX_POS_DOWN, X_IDX_POS_NORTH, X_IDX_POS_DOWN, positionNoiseCov);
		QSystemNoiseCov.setMatrix(X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, gyroBiasNoiseCov);
		QSystemNoiseCov.setMatrix(X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, accBiasNoiseCov);

		// ----------------------------------------------------------------------------------------------------------------------------------
		// Mathematical Models
		double[] zArray = new double[] { (gravityCleanedInputDataUsed) ? 0d : 9.81 };
		// Down is positive in NED, hence gravity on the third component.
		gravityNEDColVec = new Matrix(new double[][] { { 0 }, { 0 }, zArray });

		// Picks states 3..5 with +I, matching the zero-velocity measurement.
		HVelocityUpdateDesignMatrix = new Matrix(3, 15);
		HVelocityUpdateDesignMatrix.setMatrix(0, 2, X_IDX_V_NORTH, X_IDX_V_DOWN, Matrix.identity(3, 3));

		HGyroBiasUpdateDesignMatrix = new Matrix(3, 15);
		HGyroBiasUpdateDesignMatrix.setMatrix(0, 2, X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, Matrix.identity(3, 3).uminus());

		HAccBiasUpdateDesignMatrix = new Matrix(3, 15);
		HAccBiasUpdateDesignMatrix.setMatrix(0, 2, X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, Matrix.identity(3, 3).uminus());

		// Roll and pitch only (states 0..1), negated.
		HRollPitchAttitudeUpdateDesignMatrix = new Matrix(2, 15);
		HRollPitchAttitudeUpdateDesignMatrix.setMatrix(0, 1, X_IDX_ROLL, X_IDX_PITCH, Matrix.identity(2, 2).uminus());

		// Magnetic and sensor yaw use the same single -1 entry on state 2.
		HMagneticYawUpdateDesignMatrix = new Matrix(1, 15);
		HMagneticYawUpdateDesignMatrix.set(0, X_IDX_YAW, -1);

		HSensorYawUpdateDesignMatrix = new Matrix(1, 15);
		HSensorYawUpdateDesignMatrix.set(0, X_IDX_YAW, -1);
	}

	/**
	 * A new xStateColVec must exist before the setters run, since each setter writes into it as
	 * well as into its cache. The initial covariance is block diagonal from prefs given in
	 * degrees, m/s, m, rad/s and m/s^2; e.g. the default 4 degree roll becomes 0.0698 rad, squared
	 * about 0.00487 rad^2.
	 */
	private void resetFilterState(double[] initRollPitchYaw, double[] initVelocity, double[] initPosition, double[] initGyroBias, double[] initAccBias) {
		xStateColVec = new Matrix(15, 1);
		setRollPitchYawStateNEDColVec(new Matrix(new double[][] { initRollPitchYaw }).transpose());
		setVelocityStateNEDColVec(new Matrix(new double[][] { initVelocity }).transpose());
		setPositionStateNEDColVec(new Matrix(new double[][] { initPosition }).transpose());
		setGyroBiasStateColVec(new Matrix(new double[][] { initGyroBias }).transpose());
		setAccBiasStateNEDColVec(new Matrix(new double[][] { initAccBias }).transpose());
		PStateCov = new Matrix(15, 15);

		double sigma_roll2 = Math.pow(Math.toRadians(sensorPrefs.getDouble("strapdown_kalman_filter_initial_roll_state_noise_deg", 4)), 2);
		double sigma_pitch2 = Math.pow(Math.toRadians(sensorPrefs.getDouble("strapdown_kalman_filter_initial_pitch_state_noise_deg", 4)), 2);
		double sigma_yaw2 = Math.pow(Math.toRadians(sensorPrefs.getDouble("strapdown_kalman_filter_initial_yaw_state_noise_deg", 15)), 2);
		double sigma_velocity2 = Math.pow(sensorPrefs.getDouble("strapdown_kalman_filter_initial_velocity_state_noise_m_s", 0.1), 2);
		double sigma_position2 = Math.pow(sensorPrefs.getDouble("strapdown_kalman_filter_initial_position_state_noise_m", 0.5), 2);
		double sigma_gyrobias2 = Math.pow(sensorPrefs.getDouble("strapdown_kalman_filter_initial_gyro_bias_state_noise_rad_s", (5e-5)), 2);
		double sigma_accbias2 = Math.pow(sensorPrefs.getDouble("strapdown_kalman_filter_initial_acc_bias_state_noise_m_s2", 0.010000000000000002), 2);

		Matrix attitudeCov = new Matrix(3, 3);
		attitudeCov.set(0, 0, sigma_roll2);
		attitudeCov.set(1, 1, sigma_pitch2);
		attitudeCov.set(2, 2, sigma_yaw2);
		Matrix velocityCov = Matrix.identity(3, 3).timesEquals(sigma_velocity2);
		Matrix positionCov = Matrix.identity(3, 3).timesEquals(sigma_position2);
		Matrix gyroBiasCov = Matrix.identity(3, 3).timesEquals(sigma_gyrobias2);
		Matrix accBiasCov = Matrix.identity(3, 3).timesEquals(sigma_accbias2);
		PStateCov.setMatrix(X_IDX_ROLL, X_IDX_YAW, X_IDX_ROLL, X_IDX_YAW, attitudeCov);
		PStateCov.setMatrix(X_IDX_V_NORTH, X_IDX_V_DOWN, X_IDX_V_NORTH, X_IDX_V_DOWN, velocityCov);
		PStateCov.setMatrix(X_IDX_POS_NORTH, X_IDX_POS_DOWN, X_IDX_POS_NORTH, X_IDX_POS_DOWN, positionCov);
		PStateCov.setMatrix(X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, gyroBiasCov);
		PStateCov.setMatrix(X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, accBiasCov);
	}

	// *************************************************************
	// *************************************************************
	// ******************* KF FILTER INTERFACE *********************
	// *************************************************************
	// *************************************************************

	/**
	 * 
	 * @param gyroAcc_M_rad_s2_colVec
	 * @param newTimeStamp_s
	 * @param alignment_M_Rfull
	 * @return {xState,PStateCov,Phi} best estimate is at index [0], null if time stamp is not newer than the last one
	 */
	public Matrix[] statePrediction(Matrix gyroAcc_M_rad_s2_colVec, double newTimeStamp_s, Matrix alignment_M_Rfull) {

		// Leaves the state untouched for equal or older timestamps, so callers must handle null.
		if (newTimeStamp_s <= lastPredictionTimeStamp_s) {
			log.warn("New Timestamp older than last one!");
			return null;
		}

		double dt = MIN_SAMPLING_RATE_INTERVAL_s;

		// From the second call on, dt is the real timestamp gap, e.g. 12.34 to 12.35 gives 0.01 s;
		// a gap in the data turns into one long integration step.
		dt = (lastPredictionTimeStamp_s > 0) ? newTimeStamp_s - lastPredictionTimeStamp_s : dt;
		lastPredictionTimeStamp_s = newTimeStamp_s;

		Matrix[] predicted_x_P_Phi = new Matrix[3];

		// -> fetch current subStates
		Matrix xVelocityNED = getVelocityStateNEDColVec();
		Matrix xPositionNED = getPositionStateNEDColVec();
		// These are the cache objects themselves, so the plusEquals calls below change them in
		// place before the setters copy them into xStateColVec.
		Matrix xRollPitchYaw = getRollPitchYawStateNEDColVec();
		// Bias-corrected gyro rate. minus returns a new matrix, so
		// calculateNewAlignment may scale it in place.
		Matrix gyro_M_rad_s2_colVec = gyroAcc_M_rad_s2_colVec.getMatrix(0, 2, 0, 0).minus(getGyroBiasStateColVecNED());
		// Accelerometer values are rows 3..5 of the 6x1 input, with the bias state removed.
		Matrix acc_M_m_s2_colVec = gyroAcc_M_rad_s2_colVec.getMatrix(3, 5, 0, 0).minus(getAccBiasStateColVec());

		// A supplied body-to-NED rotation replaces gyro integration; the filter propagates its own
		// attitude only when none is given.
		Matrix R_Nfull = alignment_M_Rfull;
		if (R_Nfull == null) {
			// Rotates the previous attitude by rate times dt, then projects the result onto the
			// nearest rotation through the SVD (U times V transposed), which keeps orthogonality
			// from drifting.
			Matrix R_Ntilde = calculateNewAlignment(AlignmentNED.getRotationMatrixFromRollPitchYawColVec(xRollPitchYaw), dt, gyro_M_rad_s2_colVec);
			SingularValueDecomposition SVD = R_Ntilde.svd();
			R_Nfull = SVD.getU().times(SVD.getV().transpose());
		}

		Matrix xRollPitchYaw_M_rad = AlignmentNED.getRollPitchYawColVecFromNEDRotationMatrix(R_Nfull);
		Matrix xVelocityNED_M_rad = xVelocityNED.plusEquals(R_Nfull.times(acc_M_m_s2_colVec).times(dt)).plusEquals(gravityNEDColVec.times(dt));
		// Position uses the velocity just updated, not the previous one.
		Matrix xPositionNED_M_rad = xPositionNED.plusEquals(xVelocityNED_M_rad.times(dt));

		setRollPitchYawStateNEDColVec(xRollPitchYaw_M_rad);
		setVelocityStateNEDColVec(xVelocityNED_M_rad);
		setPositionStateNEDColVec(xPositionNED_M_rad);
		// Index 0 is the live state vector, not a copy, so later updates change what callers hold.
		predicted_x_P_Phi[0] = xStateColVec;

		// -> calculate F (system matrix)
		Matrix skewAccNED = getSkewMatrix(R_Nfull.times(acc_M_m_s2_colVec));
		Matrix F = new Matrix(15, 15);
		F.setMatrix(X_IDX_ROLL, X_IDX_YAW, X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, R_Nfull.uminus());
		F.setMatrix(X_IDX_V_NORTH, X_IDX_V_DOWN, X_IDX_ROLL, X_IDX_YAW, skewAccNED);
		F.setMatrix(X_IDX_V_NORTH, X_IDX_V_DOWN, X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, R_Nfull);
		F.setMatrix(X_IDX_POS_NORTH, X_IDX_POS_DOWN, X_IDX_V_NORTH, X_IDX_V_DOWN, Matrix.identity(3, 3));

		// -> calculate phi (transition matrix)
		Matrix Phi = Matrix.identity(F.getRowDimension(), F.getColumnDimension()).plus(F.times(dt));

		// Phi is the first-order transition I + F dt; higher terms of the matrix exponential are
		// dropped.
		predicted_x_P_Phi[2] = Phi;

		// -> calculate G
		Matrix G = new Matrix(15, 15);
		// Process noise enters attitude through -R, velocity through R and the biases directly;
		// position gets none.
		G.setMatrix(X_IDX_ROLL, X_IDX_YAW, X_IDX_ROLL, X_IDX_YAW, R_Nfull.uminus());
		G.setMatrix(X_IDX_V_NORTH, X_IDX_V_DOWN, X_IDX_V_NORTH, X_IDX_V_DOWN, R_Nfull);
		G.setMatrix(X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, X_IDX_GYRO_BIAS_X, X_IDX_GYRO_BIAS_Z, Matrix.identity(3, 3));
		G.setMatrix(X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, X_IDX_ACC_BIAS_X, X_IDX_ACC_BIAS_Z, Matrix.identity(3, 3)); // TODO right sign?

		// -> calculate covariance matrix P
		Matrix P_tempState = Phi.times(PStateCov).times(Phi.transpose()).plus(G.times(QSystemNoiseCov).times(dt).times(G.transpose()));
		// P = Phi P Phi^T + G Q G^T dt, so the noise added per step scales with the sampling
		// interval.
		PStateCov = P_tempState;

		// enforce matrix symmetry
		P_tempState = P_tempState.plus(P_tempState.transpose()).times(0.5);
		// Averaging with the transpose removes the rounding asymmetry that would otherwise build
		// up over many steps.
		PStateCov = P_tempState;
		predicted_x_P_Phi[1] = P_tempState;

		return predicted_x_P_Phi;
	}

	/**
	 * Rodrigues formula: with theta = rate times dt, R_delta = I + sin|theta|/|theta| [theta]x +
	 * (1-cos|theta|)/|theta|^2 [theta]x^2, applied on the right so the increment is in the body
	 * frame. E.g. rate (0,0,1) rad/s over 0.01 s turns 0.01 rad about z. The rate argument is
	 * scaled in place, so callers must pass a matrix they no longer need.
	 */
	public Matrix calculateNewAlignment(Matrix R_old, double dt, Matrix gyroBias_rad_s) {

		Matrix thetaVector_rad = gyroBias_rad_s.timesEquals(dt);
		double thetaLength_rad = thetaVector_rad.norm2();

		Matrix skewTheta = getSkewMatrix(thetaVector_rad);
		Matrix R_delta = Matrix.identity(3, 3); // is 0th order appoximation of ~=I
		// without rotation the delta stays the identity
		if (thetaLength_rad != 0) {
			// The guard also avoids dividing by a zero length.
			R_delta = R_delta.plusEquals(skewTheta.times(Math.sin(thetaLength_rad) / thetaLength_rad));
			R_delta = R_delta.plusEquals(skewTheta.times(skewTheta).timesEquals((1 - Math.cos(thetaLength_rad)) / Math.pow(thetaLength_rad, 2)));
		}

		Matrix R_N = R_old.times(R_delta);
		return R_N;
	}

	/**
	 * 
	 * @param currentTime_s
	 * @return {xState,PStateCov,innovation}
	 */
	public Matrix[] velocityStateUpdateWithZUPT(double currentTime_s) {

		// Measurement is zero, so the innovation equals the current velocity, e.g. (0.02,0,0) m/s;
		// no gate applies.
		current_x_P_innov = stateUpdate(getVelocityStateNEDColVec(), ZERO_VELOCITY_COLVEC, HVelocityUpdateDesignMatrix, RVelocityMeasurementCov, currentTime_s);

		// Taken after the correction; the step updates compare against these until the next ZUPT.
		lastStepFilterYaw = getYawStateColVec();
		lastStepFilterRollPitch = getRollPitchYawStateNEDColVec().getMatrix(0, 1, 0, 0);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			// Rows are stamped with the last prediction time, not currentTime_s.
			TextFileOutput.appendTextRowToFileFromColVector(VEL_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_velocityInnovation.csv");
		}

		return current_x_P_innov;
	}

	public Matrix[] stepYawUpdate(double currentTime_s) {

		// No ZUPT yet, so there is no yaw to hold.
		if (lastStepFilterYaw == null) {
			return null;
		}

		// Holds yaw at the last ZUPT value with 0.85 degree noise; e.g. 0.30 rad now against 0.10
		// rad stored is 0.20 rad, about 11.5 degrees, so the gate skips it.
		current_x_P_innov = stateUpdate(getYawStateColVec(), lastStepFilterYaw, HMagneticYawUpdateDesignMatrix, RStepYawMeasurementCov, currentTime_s, STEP_YAW_UPDATE_INNOVATION_THRESHOLD);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(STEP_YAW_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_stepYawInnovation.csv");
		}

		return current_x_P_innov;
	}

	public Matrix[] stepRollPitchUpdate(double currentTime_s) {

		if (lastStepFilterRollPitch == null) {
			return null;
		}

		// Same hold for roll and pitch, with 0.3 degree noise and no gate.
		current_x_P_innov = stateUpdate(getRollPitchYawStateNEDColVec().getMatrix(0, 1, 0, 0), lastStepFilterRollPitch, HRollPitchAttitudeUpdateDesignMatrix, RStepRollPitchAttitudeMeasurementCov, currentTime_s);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(ROLL_PITCH_ATTITUDE_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_stepRollPitchAttitudeInnovation.csv");
		}

		return current_x_P_innov;
	}

	public Matrix[] yawStateUpdateMagnetometer(double currentTime_s, double magneticYaw_rad) {

		// With the gate at zero or below, nothing is written and the previous result comes back
		// untouched.
		if (magneticYawInnovationThreshold_rad > 0) {

			// Gates on |filter yaw minus magnetic yaw|; with 10 degrees (0.1745 rad) a 0.15 rad
			// difference passes, 0.20 rad does not.
			current_x_P_innov = stateUpdate(getYawStateColVec(), new Matrix(new double[][] { { magneticYaw_rad } }), HMagneticYawUpdateDesignMatrix, RMagneticYawMeasurementCov, currentTime_s, magneticYawInnovationThreshold_rad);

			// write output to file
			if (WRITE_OUTPUT_FILES) {
				TextFileOutput.appendTextRowToFileFromColVector(MAGN_YAW_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_magneticYawInnovation.csv");
			}

		}

		return current_x_P_innov;
	}

	public Matrix[] yawStateUpdateSensor(double currentTime_s, double sensorYaw_rad) {

		// Skipped when yaw state and sensor yaw differ in sign, which includes the case where
		// exactly one of them is zero.
		if (Math.signum(getYawStateColVec().get(0, 0)) != Math.signum(sensorYaw_rad)) {
			return current_x_P_innov;
		}

		// 45 degree gate, 10 degree noise.
		current_x_P_innov = stateUpdate(getYawStateColVec(), new Matrix(new double[][] { { sensorYaw_rad } }), HSensorYawUpdateDesignMatrix, RSensorYawMeasurementCov, currentTime_s, Math.toRadians(45));

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(SENSOR_YAW_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_sensorYawInnovation.csv");
		}

		return current_x_P_innov;
	}

	/**
	 * Derives a magnetic yaw with AlignmentNED from current roll and pitch and the three given
	 * values, then runs the relative step yaw update on it.
	 */
	public Matrix[] realtiveMagnetometerStateUpdate(double currentTime_s, double accX_M_m_s2, double accY_M_m_s2, double accZ_M_m_s2) {

		Matrix xRollPitchYaw = getRollPitchYawStateNEDColVec();

		double magneticYaw_rad = AlignmentNED.getMagneticYaw_rad(xRollPitchYaw.get(0, 0), xRollPitchYaw.get(1, 0), accX_M_m_s2, accY_M_m_s2, accZ_M_m_s2);

		return relativeStepYawStateUpdateSensor(currentTime_s, magneticYaw_rad);
	}

	/**
	 * The first call only stores its reading, and nothing is updated until a ZUPT has recorded a
	 * yaw.
	 */
	public Matrix[] relativeStepYawStateUpdateSensor(double currentTime_s, double measuredMagneticYaw_rad) {

		// no update if the measured yaw changed its sign since the last step
		if (lastStepMagneticYaw != null && lastStepFilterYaw != null && Math.signum(lastStepMagneticYaw.get(0, 0)) == Math.signum(measuredMagneticYaw_rad)) {

			// E.g. magnetic yaw 0.50 rad last time and 0.55 rad now gives a measured change of
			// 0.05 rad.
			double measuredDeltaYaw_rad = measuredMagneticYaw_rad - lastStepMagneticYaw.get(0, 0);

			// Continuing the example: filter yaw 0.10 rad at the last ZUPT and 0.20 rad now gives
			// 0.20 - 0.10 - 0.05 = 0.05 rad.
			double currentYawDelta_rad_innovation = getYawStateColVec().get(0, 0) - lastStepFilterYaw.get(0, 0) - measuredDeltaYaw_rad;

			// Measurement is yaw minus the wanted innovation (0.15 rad in the example), so
			// stateUpdate's state minus measurement reproduces it exactly; no gate is applied.
			current_x_P_innov = stateUpdate(getYawStateColVec(), getYawStateColVec().minus(new Matrix(new double[][] { { currentYawDelta_rad_innovation } })), HSensorYawUpdateDesignMatrix, RSensorRelativeStepYawMeasurementCov,
					currentTime_s);

			// write output to file
			if (WRITE_OUTPUT_FILES) {
				TextFileOutput.appendTextRowToFileFromColVector(SENSOR_YAW_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_sensorYawInnovation.csv");
			}
		}

		// Stored on every call, skipped or not, while lastStepFilterYaw changes only at ZUPTs.
		this.lastStepMagneticYaw = new Matrix(new double[][] { { measuredMagneticYaw_rad } });

		return current_x_P_innov;
	}

	/**
	 * Absolute counterpart of realtiveMagnetometerStateUpdate, routed through the gated
	 * magnetometer update.
	 */
	public Matrix[] magnetometerStateUpdate(double currentTime_s, double accX_M_m_s2, double accY_M_m_s2, double accZ_M_m_s2) {

		Matrix xRollPitchYaw = getRollPitchYawStateNEDColVec();

		double magneticYaw_rad = AlignmentNED.getMagneticYaw_rad(xRollPitchYaw.get(0, 0), xRollPitchYaw.get(1, 0), accX_M_m_s2, accY_M_m_s2, accZ_M_m_s2);

		return yawStateUpdateMagnetometer(currentTime_s, magneticYaw_rad);
	}

	/**
	 * Two angles in radians with 1 degree noise, always applied.
	 */
	public Matrix[] staticMeasuredRollPitchUpdate(double currentTime_s, double[] roll_pitch) {

		current_x_P_innov = stateUpdate(getRollPitchYawStateNEDColVec().getMatrix(0, 1, 0, 0), new Matrix(new double[][] { roll_pitch }).transpose(), HRollPitchAttitudeUpdateDesignMatrix, RStaticRollPitchAttitudeMeasurementCov,
				currentTime_s);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(ROLL_PITCH_ATTITUDE_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_staticRollPitchAttitudeInnovation.csv");
		}

		return current_x_P_innov;
	}

	/**
	 * As the static variant, but with 5 degree noise.
	 */
	public Matrix[] sensorMeasuredRollPitchUpdate(double currentTime_s, double[] roll_pitch) {

		current_x_P_innov = stateUpdate(getRollPitchYawStateNEDColVec().getMatrix(0, 1, 0, 0), new Matrix(new double[][] { roll_pitch }).transpose(), HRollPitchAttitudeUpdateDesignMatrix, RSensorRollPitchAttitudeMeasurementCov,
				currentTime_s);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(ROLL_PITCH_ATTITUDE_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_sensorRollPitchAttitudeInnovation.csv");
		}

		return current_x_P_innov;
	}

	/**
	 * Takes a rate measured at rest as a direct bias reading; H is -I here, so the correction is
	 * added to the bias.
	 */
	public Matrix[] staticMeasuredGyroBiasUpdate(double currentTime_s, double[] gyrX_gyrY_gyrZ_in_rad_s) {

		current_x_P_innov = stateUpdate(getGyroBiasStateColVecNED(), new Matrix(new double[][] { gyrX_gyrY_gyrZ_in_rad_s }).transpose(), HGyroBiasUpdateDesignMatrix, RStaticGyroBiasMeasurementCov, currentTime_s);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(GYRO_BIAS_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_staticGyroBiasInnovation.csv");
		}

		return current_x_P_innov;
	}

	/**
	 * Accelerometer bias reading with 0.02 m/s^2 noise, same sign pattern as the gyro bias update.
	 */
	public Matrix[] staticMeasuredAccBiasUpdate(double currentTime_s, double[] accX_accY_gyrZ_in_m_s2) {

		current_x_P_innov = stateUpdate(getAccBiasStateColVec(), new Matrix(new double[][] { accX_accY_gyrZ_in_m_s2 }).transpose(), HAccBiasUpdateDesignMatrix, RStaticAccBiasMeasurementCov, currentTime_s);

		// write output to file
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(ACC_BIAS_INNOVATION_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[2], OUTPUT_PATH, FILTER_NAME + "_staticAccBiasInnovation.csv");
		}

		return current_x_P_innov;
	}

	/**
	 * Passes the sentinel, so this form never gates.
	 */
	public Matrix[] stateUpdate(Matrix xSubState_M, Matrix MeasurementVector, Matrix HMatrix, Matrix RMatrix, double currentTime_s) {
		return stateUpdate(xSubState_M, MeasurementVector, HMatrix, RMatrix, currentTime_s, ALWAYS_DO_UPDATE_THRESHOLD);
	}

	/**
	 * 
	 * @param xSubState_M
	 * @param MeasurementVector
	 * @param HMatrix
	 * @param RMatrix
	 * @param currentTime_s
	 * @param residualnormThreshold
	 * @return {xState,PStateCov,InnovationVec}
	 */
	public Matrix[] stateUpdate(Matrix xSubState_M, Matrix MeasurementVector, Matrix HMatrix, Matrix RMatrix, double currentTime_s, double residualnormThreshold) {

		// Defaults describe a skipped update; a new array each call means arrays returned earlier
		// keep their covariance and innovation, though slot 0 is still the live state.
		current_x_P_innov = new Matrix[3];
		current_x_P_innov[0] = xStateColVec;
		current_x_P_innov[1] = PStateCov;
		current_x_P_innov[2] = NO_YAW_INNOVATION_COLVEC;

		// Fetched before the correction; the in-place edits below are then copied back through the
		// setters.
		Matrix xRollPitchYaw = getRollPitchYawStateNEDColVec();
		Matrix xVelocityNED = getVelocityStateNEDColVec();
		Matrix xPositionNED = getPositionStateNEDColVec();
		Matrix xGyroBias = getGyroBiasStateColVecNED();
		Matrix xAccBias = getAccBiasStateColVec();

		// S = H P H^T + R, sized by the measurement: 1x1 for yaw, 2x2 for roll/pitch, 3x3 for
		// vector readings.
		Matrix S = HMatrix.times(PStateCov).times(HMatrix.transpose()).plusEquals(RMatrix);

		// Innovation is state minus measurement; the signs in H and in the correction below follow
		// this order.
		Matrix innovation_xSubstate_minus_M = xSubState_M.minus(MeasurementVector);
		// Only the first innovation element is gated, which fits the scalar yaw updates; an exact
		// -1 threshold skips the gate.
		if (residualnormThreshold == ALWAYS_DO_UPDATE_THRESHOLD || Math.abs(innovation_xSubstate_minus_M.get(0, 0)) <= residualnormThreshold) {

			// K = P H^T S^-1; Jama's inverse throws if S is singular.
			Matrix K = PStateCov.times(HMatrix.transpose()).times(S.inverse());

			// A full 15-element correction even for a partial measurement, because K spreads it
			// through the covariance cross terms.
			Matrix xCorrectionVec = K.times(innovation_xSubstate_minus_M);

			// Multiplicative attitude correction R_new = (I + [dx]x) R, converted back to angles;
			// subtracting the negated skew is adding it.
			Matrix R_Tilde = Matrix.identity(3, 3).minusEquals(getSkewMatrix(xCorrectionVec.getMatrix(0, 2, 0, 0)).uminus()).times(AlignmentNED.getRotationMatrixFromRollPitchYawColVec(xRollPitchYaw));
			setRollPitchYawStateNEDColVec(AlignmentNED.getRollPitchYawColVecFromNEDRotationMatrix(R_Tilde));

			// Velocity and position subtract their correction, biases add it, matching the signs
			// in the H matrices.
			setVelocityStateNEDColVec(xVelocityNED.minusEquals(xCorrectionVec.getMatrix(3, 5, 0, 0)));
			setPositionStateNEDColVec(xPositionNED.minusEquals(xCorrectionVec.getMatrix(6, 8, 0, 0)));
			setGyroBiasStateColVec(xGyroBias.plusEquals(xCorrectionVec.getMatrix(9, 11, 0, 0)));
			setAccBiasStateNEDColVec(xAccBias.plusEquals(xCorrectionVec.getMatrix(12, 14, 0, 0)));

			current_x_P_innov[0] = xStateColVec;

			// Joseph form (I-KH) P (I-KH)^T + K R K^T keeps P symmetric and positive semidefinite
			// better than (I-KH) P alone.
			Matrix tempPCov = Matrix.identity(PStateCov.getRowDimension(), PStateCov.getColumnDimension()).minusEquals(K.times(HMatrix));
			Matrix tempState = tempPCov.times(PStateCov).times(tempPCov.transpose()).plusEquals(K.times(RMatrix).times(K.transpose()));
			// enforce matrix symmetry
			tempState = tempState.plus(tempState.transpose()).times(0.5);
			PStateCov = tempState;
			current_x_P_innov[1] = tempState;
			current_x_P_innov[2] = innovation_xSubstate_minus_M;
		}

		// State and covariance diagonal are logged even when the gate skipped the update.
		if (WRITE_OUTPUT_FILES) {
			TextFileOutput.appendTextRowToFileFromColVector(KALMAN_STATE_OUTPUT_HEADER_ROW, lastPredictionTimeStamp_s, current_x_P_innov[0], OUTPUT_PATH, FILTER_NAME + "_Xstate.csv");

			// Variances as a 15x1 column in state index order.
			Matrix PDiag = new Matrix(new double[][] {//
					{ current_x_P_innov[1].get(0, 0) },//
							{ current_x_P_innov[1].get(1, 1) },//
							{ current_x_P_innov[1].get(2, 2) },//
							{ current_x_P_innov[1].get(3, 3) },//
							{ current_x_P_innov[1].get(4, 4) },//
							{ current_x_P_innov[1].get(5, 5) },//
							{ current_x_P_innov[1].get(6, 6) },//
							{ current_x_P_innov[1].get(7, 7) },//
							{ current_x_P_innov[1].get(8, 8) },//
							{ current_x_P_innov[1].get(9, 9) },//
							{ current_x_P_innov[1].get(10, 10) },//
							{ current_x_P_innov[1].get(11, 11) },//
							{ current_x_P_innov[1].get(12, 12) },//
							{ current_x_P_innov[1].get(13, 13) },//
							{ current_x_P_innov[1].get(14, 14) } });

			TextFileOutput.appendTextRowToFileFromColVector(KALMAN_STATE_COVARIANCE_DIAG_HEADER_ROW, lastPredictionTimeStamp_s, PDiag, OUTPUT_PATH, FILTER_NAME + "_PstateCovariancesDiag.csv");
		}

		return current_x_P_innov;
	}

	private void outputRollPitchYaws() {
		System.out.println("new rollPitchYaw [deg]: " + Math.toDegrees(xStateColVec.get(0, 0)) + "|" + Math.toDegrees(xStateColVec.get(1, 0)) + "|" + Math.toDegrees(xStateColVec.get(2, 0)));
	}

	/**
	 * Returns the cache itself, in radians.
	 */
	public Matrix getRollPitchYawStateNEDColVec() {
		return xStateRollPitchYaw;
	}

	/**
	 * Writes both the cache and rows 0..2 of the full vector; every state change must go through
	 * these setters to keep the two equal.
	 */
	private void setRollPitchYawStateNEDColVec(Matrix v) {
		xStateRollPitchYaw.setMatrix(0, 2, 0, 0, v);
		xStateColVec.setMatrix(0, 2, 0, 0, v);
	}

	/**
	 * Changes yaw in both places and leaves the covariance as it is.
	 */
	public void setYawStateNEDColVec(double yaw_rad) {
		xStateRollPitchYaw.set(2, 0, yaw_rad);
		xStateColVec.set(2, 0, yaw_rad);
	}

	/**
	 * Unlike the other getters, builds a new 1x1 copy, so callers can keep it as a snapshot, as
	 * the ZUPT does.
	 */
	private Matrix getYawStateColVec() {
		return xStateColVec.getMatrix(2, 2, 0, 0);
	}

	private Matrix getVelocityStateNEDColVec() {
		return xStateVelocityNED;
	}

	private void setVelocityStateNEDColVec(Matrix v) {
		xStateVelocityNED.setMatrix(0, 2, 0, 0, v);
		xStateColVec.setMatrix(3, 5, 0, 0, v);
	}

	private Matrix getPositionStateNEDColVec() {
		return xStatePositionNED;
	}

	private void setPositionStateNEDColVec(Matrix v) {
		xStatePositionNED.setMatrix(0, 2, 0, 0, v);
		xStateColVec.setMatrix(6, 8, 0, 0, v);
	}

	public Matrix getGyroBiasStateColVecNED() {
		return xStateGyroBias;
	}

	private void setGyroBiasStateColVec(Matrix v) {
		xStateGyroBias.setMatrix(0, 2, 0, 0, v);
		xStateColVec.setMatrix(9, 11, 0, 0, v);
	}

	private Matrix getAccBiasStateColVec() {
		return xStateAccBias;
	}

	private void setAccBiasStateNEDColVec(Matrix v) {
		xStateAccBias.setMatrix(0, 2, 0, 0, v);
		xStateColVec.setMatrix(12, 14, 0, 0, v);
	}

	/**
	 * Cross-product matrix: skew(a) times b equals a x b, e.g. a=(0,0,1), b=(1,0,0) gives (0,1,0).
	 */
	private static Matrix getSkewMatrix(Matrix xyzColVec) {
		return new Matrix(new double[][] { { 0, -xyzColVec.get(2, 0), xyzColVec.get(1, 0) }, { xyzColVec.get(2, 0), 0, -xyzColVec.get(0, 0) }, { -xyzColVec.get(1, 0), xyzColVec.get(0, 0), 0 } });
	}

	/**
	 * Converts an NWU rotation into NED angles; the covariance is not adjusted.
	 */
	public void setNewAttitudeState(Matrix R_NWU) {
		Matrix rollPitchYaw = AlignmentNED.getRollPitchYawNEDColVecFromNWURotationMatrix(R_NWU);

		setRollPitchYawStateNEDColVec(rollPitchYaw);
	}

	public double getLastTimeStamp() {
		return lastPredictionTimeStamp_s;
	}

	public double getNorthPosCoordinate() {
		return xStateColVec.get(X_IDX_POS_NORTH, 0);
	}

	public double getEastPosCoordinate() {
		return xStateColVec.get(X_IDX_POS_EAST, 0);
	}

	public double getDownPosCoordinate() {
		return xStateColVec.get(X_IDX_POS_DOWN, 0);
	}

	/**
	 * Rotates the given body-frame vector into NED with the current attitude.
	 */
	public Matrix getCurrentAttitudeGlobalColVec(Matrix accGravity) {
		return AlignmentNED.getRotationMatrixFromRollPitchYawColVec(getRollPitchYawStateNEDColVec()).times(accGravity);
	}

	public Matrix getCurrentAttitudeRotationMatrixNED() {
		return AlignmentNED.getRotationMatrixFromRollPitchYawColVec(getRollPitchYawStateNEDColVec());
	}

	public Matrix getCurrentAttitudeRotationMatrixNWU() {
		return AlignmentNED.getNWURotationMatrixFromNEDRotationMatrix(getCurrentAttitudeRotationMatrixNED());
	}

	/**
	 * Zero or negative switches absolute magnetic yaw updates off.
	 */
	public void setMagneticYawUpdateThreshold_deg(double magneticYawUpdateThreshold_deg) {
		this.magneticYawInnovationThreshold_rad = Math.toRadians(magneticYawUpdateThreshold_deg);
	}

	/**
	 * Takes effect from the next magnetic update; e.g. 5 degrees gives about 0.0076 rad^2.
	 */
	public void setMagneticYawMeasurementNoise_deg(double noise_deg) {
		double sigma_yaw2 = Math.pow(Math.toRadians(noise_deg), 2);
		RMagneticYawMeasurementCov = new Matrix(new double[][] { { sigma_yaw2 } });
	}

	/**
	 * Either feeds the calibration bias in as a measurement weighted by the calibration
	 * deviations, or in forced mode overwrites the bias state directly.
	 */
	@Override
	public void calibrationChanged(ObservableCalibration calibration) {

		double[] calibratedGyroBiasNED_rad_s = calibration.getRawGyroscopeCalibrationBiasNED_rad_s();

		// fixed initial rec. bias
		if (!FORCE_RECALCULATED_GYRO_BIAS) {

			double gyroStdDevX_rad_s = calibration.getRawGyroscopeCalibrationStdDevNED_rad_s()[0];
			double gyroStdDevY_rad_s = calibration.getRawGyroscopeCalibrationStdDevNED_rad_s()[1];
			double gyroStdDevZ_rad_s = calibration.getRawGyroscopeCalibrationStdDevNED_rad_s()[2];

			double sigma_gyro_bias2_x = Math.pow(gyroStdDevX_rad_s, 2);
			double sigma_gyro_bias2_y = Math.pow(gyroStdDevY_rad_s, 2);
			double sigma_gyro_bias2_z = Math.pow(gyroStdDevZ_rad_s, 2);
			RStaticGyroBiasMeasurementCov = new Matrix(new double[][] { { sigma_gyro_bias2_x, 0, 0 }, { 0, sigma_gyro_bias2_y, 0 }, { 0, 0, sigma_gyro_bias2_z } });
			// Goes in under the last prediction time.
			staticMeasuredGyroBiasUpdate(getLastTimeStamp(), calibratedGyroBiasNED_rad_s);
		}
		// forced rec. bias
		else {
			// This bypasses the covariance, so the bias variance keeps its earlier value.
			setGyroBiasStateColVec(new Matrix(new double[][] { calibratedGyroBiasNED_rad_s }).transpose());
		}

		log.info("\nSet new Gyro Bias [rad/s] @" + getLastTimeStamp() + "\n\t" + getGyroBiasStateColVecNED().get(0, 0) + " | " + getGyroBiasStateColVecNED().get(1, 0) + " | " + getGyroBiasStateColVecNED().get(2, 0));
	}
}
