/*
 * Holds the settings and the shared working state of a sensor-processing algorithm. The
 * constructor reads thresholds, flags and noise levels from one sensor preference set, plus two
 * values from the "General" set. It then sizes the history arrays from those values and builds the
 * GPS/IMU fusion Kalman filter. The many public mutable fields carry values between processing
 * stages. The nested feature enum switches each feature implementation on or off and forwards
 * pipeline calls to it only while it is on. Enum constants exist once per class loader, so their
 * flags and implementations are shared by every AlgorithmVariables instance.
 */
package at.ixdavan.bauinf.sensor.algorithmFeatures;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.filter.IMUStrapdownKalman;
import at.ixdavan.bauinf.sensor.filter.KalmanFilter;
import at.ixdavan.bauinf.sensor.filter.KalmanFilterPositionXYSpeedOrientation;
import at.ixdavan.bauinf.sensor.math.AverageFilter;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * No method here reads the mutable state fields. Their meaning is set by the feature code that
 * receives this object through setVariables, so a field's effect has to be traced there before it
 * is renamed or reinitialised.
 */
public class AlgorithmVariables {	
	/**
	 * Two axis conventions for the incoming sensor data; the field further down starts every
	 * instance on xNORTH_yWEST_zUP until a caller changes it.
	 */
	public enum SensorCoordinateSystem {
		xNORTH_yEAST_zDOWN,
		xNORTH_yWEST_zUP
	}
	
	// set algorithm features to be loaded/executed here
	public enum ALGORITHM_FEATURE implements AlgorithmStates {
		ZUPTDetection(new ZUPTDetector()),
		GPSProcessing(new GPSProcessing()), 
		BarometerProcessing(new BarometerProcessing()),
		GPSStartHeadingCorrection(new GPSStartHeadingCorrection()),
		HeadingCorrection(new HeadingCorrection()), 
		HorizontalDriftCorrection(new HorizontalDriftCorrection()),	
		VerticalDriftCorrection(new VerticalDriftCorrection()),
		KalmanIMUStrapdown(new KalmanIMUStrapdown()),
		KalmanIMUFusionGPS(new KalmanIMUFusionGPS()),
		ManualIMUFusionIMUStrapdownKalman(new ManualIMUFusionIMUStrapdownKalman()),
		ManualIMUFusionGPS(new ManualIMUFusionGPS());
		
		/**
		 * Starts false, so every feature is inert until setToBeUsed(true) is called. The flag
		 * belongs to the constant, so switching it affects all users in the process, not one
		 * AlgorithmVariables instance.
		 */
		private boolean toBeUsed = false;
		/**
		 * Fixed for the life of the constant: the same implementation object receives calls from
		 * every AlgorithmVariables instance and every caller.
		 */
		private AlgorithmFeatureBase featureImplementation;
		
		private ALGORITHM_FEATURE(AlgorithmFeatureBase featureImplementation) {
			this.featureImplementation = featureImplementation;
		}
		
		/**
		 * May be flipped between pipeline calls; the next forwarded call sees the new value,
		 * because each forwarding method checks the flag on entry.
		 */
		public void setToBeUsed(boolean use) {
			this.toBeUsed = use;
		}

		/**
		 * Passes this variables object to the implementation only if the feature is already
		 * enabled. A feature switched on after this call never receives the object through this
		 * path, so enabling has to happen before setVariables.
		 */
		public void setVariables(AlgorithmVariables algorithmVariables) {
			if (!toBeUsed) return;
			featureImplementation.setVariables(algorithmVariables);
		}	
		
		/**
		 * A disabled feature returns false, so a switched-off detector can never report a ZUPT
		 * state. An enabled one decides from the two sample lists it is handed.
		 */
		@Override
		public boolean detectZUPT(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return false;
			return featureImplementation.detectZUPT(samplelist1, samplelist2);
		}

		/**
		 * This and the following hooks share one rule: a disabled feature returns at once without
		 * touching the lists, and an enabled one receives both lists unchanged.
		 */
		@Override
		public void postZUPTDetectionProcessing(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.postZUPTDetectionProcessing(samplelist1, samplelist2);
		}

		@Override
		public void preZUPTDetectionProcessing(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.preZUPTDetectionProcessing(samplelist1, samplelist2);
		}

		@Override
		public void processNonZUPTstate(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.processNonZUPTstate(samplelist1, samplelist2);
		}

		@Override
		public void processZUPTstate(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.processZUPTstate(samplelist1, samplelist2);
		}

		@Override
		public void sampleListPostProcessing(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.sampleListPostProcessing(samplelist1, samplelist2);
		}

		/**
		 * Pre-, main- and post-processing are separate hooks. Their calling order is set by
		 * whoever drives the enum, not by anything in this class.
		 */
		@Override
		public void sampleListPreProcessing(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.sampleListPreProcessing(samplelist1, samplelist2);
		}

		@Override
		public void sampleListProcessing(List<double[]> samplelist1,
				List<double[]> samplelist2) {
			if (!toBeUsed) return;
			featureImplementation.sampleListProcessing(samplelist1, samplelist2);
		}	

	}

		
	/**
	 * An instance-level final false. Code guarded by it is fixed off for every instance unless
	 * this initialiser changes.
	 */
	public final boolean DEBUG = false;
	/**
	 * Placeholder text that lets a reader of classPath see that it was never assigned.
	 */
	private static final String NOT_SET = "algorithm path not set";
	public SensorCoordinateSystem sensorCoordinateSystem = SensorCoordinateSystem.xNORTH_yWEST_zUP;
	/**
	 * Sentinel for the sensor channel fields below. Each field stays at -1 until assigned
	 * elsewhere, so a user must check for -1 before treating it as a position.
	 */
	private static final int NOT_SUPPORTED_BY_SENSOR = -1;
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
	/**
	 * Starts as the NOT_SET text rather than null, so printing or comparing it before assignment
	 * still yields a readable value.
	 */
	public String classPath = NOT_SET;
	/**
	 * Final and false, so paths that depend on gravity-cleaned input stay disabled for every
	 * instance.
	 */
	public final boolean USE_GRAVITY_CLEANED_INPUT_VALUES = false;
	
	/**
	 * Unlike the final flags around it, this one can be switched at run time by any holder of the
	 * instance.
	 */
	public boolean USE_STRAPDOWN_GLOBALIZATION = false;
	
	
	
	/**
	 * Built once when the class loads and shared by all instances. DecimalFormat is not
	 * synchronized, so concurrent formatting through this field needs outside locking.
	 */
	public final static DecimalFormat commaDecimalFormat = prepareExcelDecimalFormat();
	
	/**
	 * Starts from the default locale's symbols and then forces a comma decimal separator and a dot
	 * grouping separator. The output therefore does not depend on the machine locale for these two
	 * characters.
	 */
	private static DecimalFormat prepareExcelDecimalFormat() {
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator(',');
		dfs.setGroupingSeparator('.');
		// The pattern has no grouping and at most four fraction digits, with trailing zeros
		// dropped. Traced example: 1234.56789 formats as "1234,5679" and 2.5 as "2,5".
		DecimalFormat df = new DecimalFormat("#.####", dfs);
		return df;
	}

	/**
	 * Stays null until some feature or caller assigns a calibration object.
	 */
	public CalibrationBase calib;
	public boolean criteria1;
	public boolean criteria2;
	public boolean criteria3;
	public int nAllStep;
	public double AAcc;
	public double AAccLim;
	public double squareAAcc;
	public double squareAverageAcc;
	public double squareSpeed;
	public double dzTrack_tot;
	public double hFact;
	public double averageAcc;
	public double minAverageAcc;
	public double minAAcc;
	public double height;
	public double speed3D;
	public double minSpeed3D;
	public double maxSpeed3D;
	/**
	 * The saved speed and acceleration values start at zero so the first comparison against them
	 * has a defined baseline.
	 */
	public double saveSpeed3D = 0.0;
	public double saveAverageAcc = 0.0;
	public double lastSaveAverageAcc;
	public double saveAAcc = 0.0;
	public double maxCatchGPSRadius;
	public double yawAngleAtLastZUPT_old;
	public double magYawAngle				= 0.0;
	public double magYawAngle_old 			= 0.0;
	public double startBaro;
	public double yawAngle_new;
	public double factorGPS;
	public double stepLengthGPS;
	public double stepLengthIMU;
	public double dsTrack_tot;
	public double curvature;
	public double avgCurvature;
	public double avgLastIMUDiffGPSAngles, stdDevLastIMUDiffGPSAngles;
	public double avgStepYawAngleDiffs, stdDevStepYawAngleDiffs;
	public double stepLengthIMUDiffGPS;
	public double radiusIMU_GPS;
	public double radiusIMU_GPS_old;
	public double dxIMU_GPS;			
	public double dyIMU_GPS;
	public double angleGPS; 
	public double angleIMU;			// angle between resulting IMU vector and x axis
	public double angleIMUDiffGPS; 	// angle between resulting IMU vector and resulting GPS vector
	public double dsStepIMU;		// change of IMU position
	public double avgIMUCurvature, stdDevIMUCurvature; 
	public double IMUCurvature;
	public double radiusIMU_GPSDev;
	public double radiusIMU_GPSDev_old;
	public double dxIMU;
	public double dyIMU;
	public double factorVelocity;
	/**
	 * Three components, all zero at start; writers must stay within three elements.
	 */
	public double[] AAccSave = new double[]{0.0,0.0,0.0};
	public boolean startDirectionGPS = false;
	public boolean currentGPSDirection = true;
	public int nGPS = 0;
	public int parCounter = 0;
	public int corrCounter = 0;
	public double xGPS_old;
	public double yGPS_old;
	public double xGPS_Start = 0.0;
	public double yGPS_Start = 0.0;
	public double distance = 0.0;
	public double deltaWeg = 0.0;
	public double fact;
	public double fact1_fromAngleDiffStdDev;
	public double fact2_fromCurvature;
	/**
	 * The global 2x2 rotation starts as the identity (1, 0 / 0, 1), so positions are left
	 * unrotated until a correction sets new values.
	 */
	public double r11_glob = 1;
	public double r12_glob = 0;
	public double r21_glob = 0;
	public double r22_glob = 1;
	/**
	 * The local 2x2 rotation also starts as the identity, independent of the global one.
	 */
	public double r11_loc = 1;
	public double r12_loc = 0;
	public double r21_loc = 0;
	public double r22_loc = 1;
	public double s0X;
	public double s0Y;
	public double xTrackGlobal_tot;
	public double yTrackGlobal_tot;
	public double dxTrackLocal_tot;
	public double dyTrackLocal_tot;
	public double xPosIMU;
	public double xPosGPS;
	public double yPosIMU;
	public double yPosGPS;
	public double xEastKalman;
	public double xEastKalman_old;
	public double yNorthKalman;
	public double yNorthKalman_old;
	public double zUpKalman;
	public double zUpKalman_old;
	/**
	 * Fixed lengths: three for the GPS arrays, two for the IMU-only array and four for xy. Code
	 * writing into them must keep within these sizes or an ArrayIndexOutOfBoundsException follows.
	 */
	public double[] xy_GPS = new double[]{0,0,0};
	public double[] xy_GPS_only = new double[]{0,0,0};
	public double[] xy_IMU_only = new double[]{0,0};
	public double[] xy = new double[4];
	public double r12_test;
	public int slopeCounter = 0;
	public double validBaro = 0.0;
	public double ztot;
	public double xtot_Start;
	public double ytot_Start;
	public double xtot_End;
	public double ytot_End;
	public double xtot_old;
	public double ytot_old;
	public double AAccAv = 0.0;
	public double AAccSum = 0.0;
	public double corrAngleZ = 0.0;
	/**
	 * Null until a strapdown filter is created and assigned elsewhere, so users must check before
	 * calling it.
	 */
	public IMUStrapdownKalman strapDownKalmanFilter = null;
	/**
	 * Grows without a bound set here; nothing in this class trims it.
	 */
	public List<Double> lastMagneticYawValuesOnZUPT = new ArrayList<Double>();
	/**
	 * Averaging helper created with the argument 10 for the magnetic yaw values gathered at ZUPT
	 * states.
	 */
	public AverageFilter magneticYawValuesOnZUPT = new AverageFilter(10);
	/**
	 * Both data lists stay null until assigned, unlike the history arrays, which the constructor
	 * allocates.
	 */
	public ArrayList<RawPosition> data_p = null;
	public ArrayList<double[]> data_v = null;
	public double dtimeLastSample = 0.0;

	/**
	 * Kept after construction; every per-sensor setting in the constructor is read from this
	 * preference set.
	 */
	protected Prefs sensorPrefs;
	public double SENSITIVITY;     // Filterparameter fuer lokale Extrempunkte (0-3)
	public double V_PRECISION;     // Genauigkeit der Geschwindigkeit eines Schrittes
	public double AM_PRECISION;    // Genauigkeit der Beschleunigung eines Schrittes
	public double T_STEP_MIN;      // Untere Grenze fuer Schrittdauer in Sekunden
	public double T_STEP_MAX;      // Obere Grenze fuer Schrittdauer in Sekunden
	public double MIN_WEG;         // Minimale Schrittweite in Metern
	public double MIN_INT;         // Kleinste Schrittintensitaet
	public int ANZ_NULLWERTE;      // Anzahl der Datenpunkte vor jedem Datensatz mit denen eine Nullinie fuer die Beschleunigung berechnet wird
	public int LOOK_AHEAD;         // Anzahl der Datenpunkte zwischen zwei Extrema
	public double SPEED_FACTOR_A;  // A, B und C bestimmen den Zusammenhang der maximalen Beschleunigung und der Schrittlaenge
	public double SPEED_FACTOR_B;  // A, B und C bestimmen den Zusammenhang der maximalen Beschleunigung und der Schrittlaenge
	public double SPEED_FACTOR_C;  // A, B und C bestimmen den Zusammenhang der maximalen Beschleunigung und der Schrittlaenge
	public boolean IF_TREPPE;      // true, wenn Treppensteigen aktiv
	public double STUFEN_HOEHE;    // Stufenhoehe in Metern beim Treppensteigen, 
	public double STUFEN_BREITE;   //  Stufenbreite in Metern beim Treppensteigen, 
	public double T_PRECISION;     // Genauigkeit der Dauer eines Schrittes
	public boolean LOG_ZUPT;       // Logging der ZUPT-Informationen
	public boolean LOG_STEP;       // Logging der step detection Information
	public boolean LOG_PARAMETERS; // Logging von Parametern
	public boolean LOG_DRIFT;      // Logging of filter parameters
	
	/**
	 * Each final below is assigned exactly once in the constructor. Java rejects the class if any
	 * one is left unassigned, so adding a final field means adding its read there too.
	 */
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
	public final boolean HEADIND_CORR;
	public final boolean ABSOLUT_CORR;
	public final double H_LOWER_LIMIT;
	public final int YAW_ANGLES;
	public final boolean USE_FUSION_KALMAN_FILTER;
	public final boolean USE_GPS_IN_KALMAN;
	public final boolean USE_IMU_IN_KALMAN;
	
	/**
	 * These noise levels are read before the fusion filter is built and are handed to its
	 * constructor.
	 */
	public final double STD_DEV_SYSTEM_m_s2;
	public final double STD_DEV_GPS_X_m;
	public final double STD_DEV_GPS_Y_m;
	public final double STD_DEV_SPEED_m_s;
	public final double STD_DEV_COMPASS_deg;
	public final boolean USE_STRAPDOWN_KALMAN_FILTER;
	/**
	 * Non-final and public, while the next flag is final and package-private. Both read the same
	 * preference key.
	 */
	public boolean USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT;
	final boolean USE_SENSOR_PROVIDED_ALIGNMENT;
	public final double MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG;
	
	public final boolean LOG_POSITIONS_FOR_MATLAB;
	public final boolean MERGE_POSITIONS_WITH_IMU;			
	/**
	 * Defaults to -1 when the key is absent; how a negative frequency is handled is left to the
	 * code that reads it.
	 */
	public final int KALMAN_FILTER_PROCESSING_FREQUENCY_HZ;
	
	public final boolean WITH_GYRO_ZUPT;
	public final boolean DO_GYRO_ZUPT_ONLY;
	public final double INITIAL_HEIGHT;

	public final boolean BIM_INTERACTION;
	public final boolean ANGLE_ESTIMATION;
	public final double START_DISTANCE;
	
	/**
	 * Sized in the constructor from the count settings, not at declaration; they stay null until
	 * the constructor reaches the allocation step.
	 */
	public double[] lastIMUDiffGPSAngles;
	public double[] lastCurvatures;
	public double[][] lastCoordinates;
	public double[] lastBaros;
	public double[] lastHeight;
	public double[] lastStepYawAngleDiffs;
	public double[] lastImuCurvatures;
	
	/**
	 * Final and created at the end of the constructor, so it is never null for a constructed
	 * instance.
	 */
	public final KalmanFilter kalmanGPSImuFusionFilter;
	
	/**
	 * Final and false, so strapdown filter output files are off for every instance.
	 */
	public final boolean WRITE_STRAPDOWN_KALMAN_FILTER_OUTPUT_FILES = false;
	/**
	 * Per-step and per-sample displacement, speed and time accumulators all start at zero.
	 */
	public double dxyz_wCurrentStep[] = new double[]{0.0,0.0,0.0};
	public double dxyz_lastSample[] = new double[]{0.0,0.0,0.0};
	public double[] speed = new double[]{0.0,0.0,0.0};
	public double[] speedEnd = new double[]{0.0,0.0,0.0};
	public double dtimeCurrentStep = 0.0;
	/**
	 * Current and previous step counters both start at zero, so they differ only after a step is
	 * counted.
	 */
	public int nstep = 0;
	public int nstepold = 0;

	// the name argument is not used
	public AlgorithmVariables(String name, Prefs sensorPrefs) {
		// Each default applies only when its key is absent from the preference set. A stored value
		// always wins, even when it falls outside the range the adjacent field comments describe.
		this.sensorPrefs = sensorPrefs;
		SENSITIVITY = sensorPrefs.getDouble("SENSITIVITY", 2.0);
		V_PRECISION = sensorPrefs.getDouble("V_PRECISION", 0.3);
		AM_PRECISION = sensorPrefs.getDouble("AM_PRECISION", 0.5);
		T_STEP_MIN = sensorPrefs.getDouble("T_STEP_MIN", 0.5);
		T_STEP_MAX = sensorPrefs.getDouble("T_STEP_MAX", 2.0);
		MIN_WEG = sensorPrefs.getDouble("MIN_WEG", 0.3);
		MIN_INT = sensorPrefs.getDouble("MIN_INT", 5.0);
		ANZ_NULLWERTE = sensorPrefs.getInt("ANZ_NULLWERTE", 5);
		LOOK_AHEAD = sensorPrefs.getInt("LOOK_AHEAD", 20);
		SPEED_FACTOR_A = sensorPrefs.getDouble("SPEED_FACTOR_A", 0.06);
		SPEED_FACTOR_B = sensorPrefs.getDouble("SPEED_FACTOR_B", -0.2);
		SPEED_FACTOR_C = sensorPrefs.getDouble("SPEED_FACTOR_C", 1.2);
		// The keys differ from the field names here: IF_TREPPE reads "IF_STAIRS" and STUFEN_HOEHE
		// reads "STEP_HEIGHT". Renaming a field does not change which key it loads.
		IF_TREPPE = sensorPrefs.getBoolean("IF_STAIRS", true);
		STUFEN_HOEHE = sensorPrefs.getDouble("STEP_HEIGHT", 0.15);
		STUFEN_BREITE = sensorPrefs.getDouble("STUFEN_BREITE", 0.3);
		T_PRECISION = sensorPrefs.getDouble("T_PRECISION", 0.12);
		LOG_ZUPT = sensorPrefs.getBoolean("LOG_ZUPT", false);
		LOG_STEP = sensorPrefs.getBoolean("LOG_STEP", false);
		LOG_PARAMETERS = sensorPrefs.getBoolean("LOG_PARAMETERS", true);
		LOG_DRIFT = sensorPrefs.getBoolean("LOG_DRIFT", false);

		// The GPS settings come from this sensor's preference set. Each final is fixed for the
		// life of the instance, so a changed preference takes effect only in a newly constructed
		// object.
		USE_EXTERNAL_GPS = sensorPrefs.getBoolean("use_external_GPS_data_for_integration", false);
		USE_INTERNAL_GPS = sensorPrefs.getBoolean("use_internal_GPS_data_for_integration", false);
		GPS_ONLY = sensorPrefs.getBoolean("store_only_GPS_data", false);
		GPS_DATA = sensorPrefs.getBoolean("GPS_data_are_available", true);
		INIT_GPS_ANGLE = sensorPrefs.getBoolean("GPS_initial_angle_estimation", true);
		GPS_CATCH = sensorPrefs.getBoolean("GPS_position_catching", true);
		GPS_RESTART = sensorPrefs.getBoolean("GPS_permanent_angle_estimation", true);
		INIT_ANGLE_DIST = sensorPrefs.getDouble("initial_angle_GPS_distance", 5.0);
		GPS_CATCH_RADIUS = sensorPrefs.getDouble("catch_radius_for_GPS", 1.0);
		MAX_CATCH_RADIUS = sensorPrefs.getDouble("maximum_catch_for_GPS", 7.0);
		GPS_QUAL_FUNCT = sensorPrefs.getDouble("GPS_quality_parameter", 1.3);
		GPS_CATCH_ANGLE = sensorPrefs.getDouble("angle_matching_between_IMU_and_GPS", 0.15);	
		GPS_MIN_AV_ANGLE = sensorPrefs.getDouble("minimum_average_angles", 0.14);
		GPS_MAX_AV_ANGLE = sensorPrefs.getDouble("maximum_average_angles", 0.25);
		GPS_STAND_DEV = sensorPrefs.getDouble("standard_deviation_threshold", 0.15);
		GPS_MIN_HEADING= sensorPrefs.getDouble("minimum_heading_threshold", 18.0);
		GPS_MAX_HEAD_DIF = sensorPrefs.getDouble("maximum_heading_difference_threshold", 0.05);
		GPS_STEP_DIFF = sensorPrefs.getDouble("step_length_threshold_for_GPS", 0.55);	
		GPS_CURV = sensorPrefs.getDouble("curvature_threshold_for_GPS", 0.02);
		GPS_ANGLES = sensorPrefs.getInt("number_of_values_for_angle_calibrations", 5);
		
		BARO_AVAILABLE = sensorPrefs.getBoolean("baro_data_are_available", true); 
		BARO_ONLY = sensorPrefs.getBoolean("store_only_baro_data", false);	
		BARO_DATA_FUSION = sensorPrefs.getBoolean("do_Baro_data_fusion", true);
		BSTACK = sensorPrefs.getInt("size_of_barometer_stack", 5); 
		BSTEPSTACK = sensorPrefs.getInt("size_of_vertical_step_stack", 3); 
		BSTEPMATCHING = sensorPrefs.getInt("number_of_steps_for_baro_update",1);
		HEADIND_CORR = sensorPrefs.getBoolean("do_heading_correction", true);
		ABSOLUT_CORR = sensorPrefs.getBoolean("do_absolut_correction", true);
		H_LOWER_LIMIT = sensorPrefs.getDouble("heading_lower_limit", 0.4);
		YAW_ANGLES = sensorPrefs.getInt("number_of_values_for_yaw_calibrations", 5);
		USE_FUSION_KALMAN_FILTER = sensorPrefs.getBoolean("use_kalman_filter", true);
		USE_GPS_IN_KALMAN = sensorPrefs.getBoolean("use_GPS_in_kalman", true);
		USE_IMU_IN_KALMAN = sensorPrefs.getBoolean("use_IMU_in_kalman", true);
		
		STD_DEV_SYSTEM_m_s2 = sensorPrefs.getDouble("system_m_s2",1.01);
		STD_DEV_GPS_X_m = sensorPrefs.getDouble("GPS_X_m",5.1);
		STD_DEV_GPS_Y_m = sensorPrefs.getDouble("GPS_Y_m",5.1);
		STD_DEV_SPEED_m_s = sensorPrefs.getDouble("speed_m_s",2.11);
		STD_DEV_COMPASS_deg = sensorPrefs.getDouble("compass_deg",0.2);
		USE_STRAPDOWN_KALMAN_FILTER = sensorPrefs.getBoolean("use_strapdown_Kalman_filter",true);
		// Both alignment flags read "use_sensor_internal_alignment" with different defaults. A
		// stored value gives both flags the same setting; an absent key gives true for the initial
		// one and false for the other.
		USE_SENSOR_PROVIDED_INITIAL_ALIGNMENT = sensorPrefs.getBoolean("use_sensor_internal_alignment",true);
		USE_SENSOR_PROVIDED_ALIGNMENT = sensorPrefs.getBoolean("use_sensor_internal_alignment",false);
		MANUAL_CLOCKWISE_HEADING_CORRECTION_DEG = sensorPrefs.getDouble("manual_clockwise_heading_correction_deg", 0);
		
		LOG_POSITIONS_FOR_MATLAB = sensorPrefs.getBoolean("log_positions_for_matlab",false);
		MERGE_POSITIONS_WITH_IMU = sensorPrefs.getBoolean("merge_positions_with_IMU",true);			
		// Defaults to -1 when the key is absent.
		KALMAN_FILTER_PROCESSING_FREQUENCY_HZ = sensorPrefs.getInt("strapdown_kalman_filter_processing_frequency_Hz",-1);
		
		WITH_GYRO_ZUPT = sensorPrefs.getBoolean("with_gyro_ZUPT", false);
		DO_GYRO_ZUPT_ONLY = sensorPrefs.getBoolean("do_gyro_ZUPT_only", false);
		INITIAL_HEIGHT = sensorPrefs.getDouble("initial_height",2.6);

		BIM_INTERACTION = sensorPrefs.getBoolean("do_plausibility_check",false);
		// These two come from the shared "General" preference set through PrefsRepository, not
		// from sensorPrefs, so they are the same for every sensor.
		ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
		START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance",3.0);
		
		// Must come after GPS_ANGLES, BSTACK, BSTEPSTACK and YAW_ANGLES are read, since they size
		// the arrays. With the default 5, lastCoordinates becomes 5 rows of 4. A zero count gives
		// empty arrays, and a negative one throws NegativeArraySizeException.
		lastIMUDiffGPSAngles = new double[GPS_ANGLES];
		lastCurvatures = new double[GPS_ANGLES];
		lastCoordinates = new double[GPS_ANGLES][4];
		lastBaros = new double[BSTACK];
		lastHeight = new double[BSTEPSTACK];
		lastStepYawAngleDiffs = new double[YAW_ANGLES];
		lastImuCurvatures = new double[YAW_ANGLES];
		
		// Built last so that every standard deviation is already loaded. The system value is
		// passed for both of the first two noise arguments, followed by GPS x, GPS y, speed and
		// compass.
		kalmanGPSImuFusionFilter =
				new KalmanFilterPositionXYSpeedOrientation(
						"BELTAVIO-KalmanFilter", STD_DEV_SYSTEM_m_s2, STD_DEV_SYSTEM_m_s2, STD_DEV_GPS_X_m,
						STD_DEV_GPS_Y_m, STD_DEV_SPEED_m_s, STD_DEV_COMPASS_deg);
	}
}
