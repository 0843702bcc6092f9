/*
 * Turns a stream of sensor samples into a pedestrian track by step-wise dead reckoning, optionally
 * corrected with GPS fixes and barometric pressure. The constructor reads every threshold and
 * stack size from Prefs and sizes the history arrays. positionFromAcceleration then drains the
 * given list one sample at a time through the inherited sliding window: it detects steps from a
 * peak in column 3, splits each accepted step's integrated displacement into time bins, rotates
 * and sums them, and emits rows of time, horizontal position and height. Integration state,
 * rotation matrices and the GPS and barometer histories live in fields, so they carry over between
 * calls on one instance.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class extends Integration so that it is able to use GPS data.
 */
public class Integration2GPS extends Integration {
    
/**
 * Only its debug level is checked, to decide whether velocity and position rows are recorded into
 * data_v and data_d.
 */
private static final Logger log = Logger
	.getLogger(Integration2GPS.class);

    /*PREFS*/
    private final int SENSOR_POSITION;
    /**
     * Minimum spread between the candidate peak in column 3 and the look-ahead samples for a step
     * to count.
     */
    private final double A_DIFF;
    private final double T_DIFF;
    /**
     * Minimum time between steps, used instead of T_DIFF while isStairReachable() reports true.
     */
    private final double T_DIFF_TREPPE;
    public final double T_STEP_MIN;
    public final double MIN_WEG;
    public final double MIN_INT;
    private final double STEP_TIMEINTERVAL;
    private final int LOOK_AHEAD_FOR_EXTREMAL;
    /**
     * Bounds for Filter V: column 5 is integrated only while nstepv is above the low value and
     * below the high value.
     */
    private final int NSTEPV_LOW, NSTEPV_HIGH;
    private final double CHECK_V;
    private final boolean CHECK_DIRECTION;
    //stair
    private final boolean IF_TREPPE;
    private final double STUFEN_HOEHE, STUFEN_BREITE;
    /**
     * L_STEP is the nominal forward stride; L_STEP_BACKWARD is applied with a negative sign when
     * CHECK_DIRECTION flags a backward step.
     */
    private final double L_STEP, L_STEP_BACKWARD;
    /**
     * A step counts as a stair step once its vertical displacement reaches this fraction of
     * STUFEN_HOEHE, 0.8 × 0.15 = 0.12 with the defaults.
     */
    private final double STUFEN_RED_FAKTOR;

	// Log
    public final boolean LOG_ZUPT;
    public final boolean LOG_STEP;
    public final boolean LOG_PRESSURE;

    // GPS
    public final boolean GPS_ONLY; //only GPS used?
    public final boolean GPS_DATA; //are GPS data available?
    public final boolean INIT_GPS_ANGLE; //inital angle with GPS?
    public final boolean GPS_CATCH; //snapping?
    public final boolean GPS_RESTART; //angle estimation again

    public final double INIT_ANGLE_DIST; //distance for inital angle estimation
    public final double GPS_CATCH_RADIUS; //catch range
    public final double MAX_CATCH_RADIUS; //maximal catch range
    public final double GPS_QUAL_FUNCT; 

    public final double GPS_CATCH_ANGLE;
    public final double GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE;
    public final double GPS_STAND_DEV;
    public final double GPS_MIN_HEADING;
    public final double GPS_MAX_HEAD_DIF;
    public final double GPS_STEP_DIFF;
    public final double GPS_CURV;

    /**
     * Length of the angle, curvature and coordinate histories, and also the number of comparisons
     * required before a heading restart.
     */
    public final int GPS_ANGLES;

    // Baro für Drucksensor
    public final boolean BARO_ONLY; //only pressure used?
    public final boolean BARO_DATA_FUSION; //fusion with other data
    public final int BSTACK; //size of barostack, pressure should be always current
    public final int BSTEPSTACK; //stack of z coordinate
    public final double INITIAL_HEIGHT; //height at beginning

    public final boolean BIM_INTERACTION;

    public final double START_DISTANCE;

    
    /**
     * Holds the start values; calibrationInitialized reports whether they exist yet.
     */
    private Calibration calib = new Calibration();

    /**
     * @param prefs Prefs
     */
    public Integration2GPS (final Prefs prefs) {
	super(prefs);

	SENSOR_POSITION = prefs.getInt("SENSOR_POSITION",3);
	A_DIFF = prefs.getDouble("A_DIFF", 3.0);
	T_DIFF = prefs.getDouble("T_DIFF", 0.6);
	T_DIFF_TREPPE = prefs.getDouble("T_DIFF", 0.5);
	T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.5);
	MIN_WEG = prefs.getDouble("MIN_WEG", 0.3);
	MIN_INT = prefs.getDouble("xsens.Integration3Foot.MIN_INT", 0.1); //w.r.t. time, length of one integration bin
	STEP_TIMEINTERVAL = prefs.getDouble("STEP_TIMEINTERVAL", 1.2);
	LOOK_AHEAD_FOR_EXTREMAL = prefs.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
	NSTEPV_LOW = prefs.getInt("NSTEPV_LOW", 5);
	NSTEPV_HIGH = prefs.getInt("NSTEPV_HIGH", 30);
	CHECK_V = prefs.getDouble("CHECK_V", 0.1);		

	CHECK_DIRECTION = prefs.getBoolean("CHECK_DIRECTION", false); // check for backward steps

	IF_TREPPE = prefs.getBoolean("IF_STAIRS", true);
	STUFEN_HOEHE = prefs.getDouble("STEP_HEIGHT", 0.15);
	STUFEN_BREITE = prefs.getDouble("STUFEN_BREITE", 0.30);
	L_STEP = prefs.getDouble("L_STEP", 0.9);
	L_STEP_BACKWARD = prefs.getDouble("L_STEP_BACKWARD", 0.6);
	STUFEN_RED_FAKTOR = prefs.getDouble("STUFEN_RED_FAKTOR", 0.8);

	LOG_ZUPT = prefs.getBoolean("xsens.Integration3Foot.LOG_ZUPT", false); // TODO retrieve from PrefsRepository
	LOG_STEP = prefs.getBoolean("xsens.Integration3Foot.LOG_STEP", false); // TODO retrieve from PrefsRepository
	LOG_PRESSURE= prefs.getBoolean("xsens.Integration3Foot.LOG_PRESSURE", true); // TODO retrieve from PrefsRepository

	// GPS settings
	
	GPS_ONLY = prefs.getBoolean("store_only_GPS_data", false); // If only GPS data should be stored
	GPS_DATA = prefs.getBoolean("GPS_data_are_available", true); 
	INIT_GPS_ANGLE = prefs.getBoolean("GPS_initial_angle_estimation", true);
	GPS_CATCH = prefs.getBoolean("GPS_position_catching", true); // snapping 
	GPS_RESTART = prefs.getBoolean("GPS_permanent_angle_estimation", true);
	
	INIT_ANGLE_DIST = prefs.getDouble("initial_angle_GPS_distance",5.0);
	GPS_CATCH_RADIUS = prefs.getDouble("catch_radius_for_GPS", 1.0);
	MAX_CATCH_RADIUS = prefs.getDouble("maximum_catch_for_GPS", 7.0);
	GPS_QUAL_FUNCT = prefs.getDouble("GPS_quality_parameter", 1.3);
	
	GPS_CATCH_ANGLE = prefs.getDouble("angle_matching_between_IMU_and_GPS",0.15);
	GPS_MIN_AV_ANGLE = prefs.getDouble("minimum_average_angles", 0.14);
	GPS_MAX_AV_ANGLE = prefs.getDouble("maximum_average_angles", 0.25);
	GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold",0.15);
	GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18.0);
	GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05); 
	GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 0.55);
	GPS_CURV= prefs.getDouble("curvature_threshold_for_GPS", 0.02);
	
	GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations",5);
	

	BARO_ONLY = prefs.getBoolean("store_only_baro_data", true); // If only barometric data should be stored
	BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", false);
	BSTACK = prefs.getInt("size_of_barometer_stack", 5);
	BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
	INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.6); 

	BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
		
	// Read from the shared "General" preferences, not from the Prefs passed in.
	START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance",3.0);
		
        // Starting vertical offset; each bin's vertical displacement is added to it, and without
        // barometer use ztot is this sum plus INITIAL_HEIGHT.
        dztot=prefs.getDouble("STOCKWERKS_NIVEAU", 0.0);
        
        // Seed stride and minimum step spacing; later steps overwrite them.
        dtr = L_STEP;
        
        dtstep = T_DIFF;
        
    	// Once the GPS comparison runs, GPS_ANGLES must be at least three, because
    	// averageValue(lastAngles, 3) reads three entries; BSTACK and BSTEPSTACK must be at least
    	// one.
    	lastAngles = new double[GPS_ANGLES];
	    lastCurvatures = new double[GPS_ANGLES];
    	lastCoordinates = new double[GPS_ANGLES][4];
	    lastBaros = new double[BSTACK];
    	lastHeight = new double[BSTEPSTACK];
    
    }
    
    @Override
    public int getNumOfSamplesNeeded() {
    	// The window holds the previous sample at index 0, the current one at 1 and
    	// LOOK_AHEAD_FOR_EXTREMAL following samples for the peak test, 9 in all with the default
    	// of 7.
    	return LOOK_AHEAD_FOR_EXTREMAL + 2;
    }
    
    @Override
    protected Calibration getCalibration() {
	return calib;
    }

    @Override
    public boolean calibrationInitialized() {
	// Calibration counts as set up once getStartwerte() returns a non-null value.
	return calib.getStartwerte() != null;
    }
    
    @Override
    public void initCalibration(final ArrayList<double[]> samples) {
	// Later calls are ignored, so only the first batch of samples defines the start values.
	if (!calibrationInitialized())
	    calib.setupInitialValue(samples);
    }
    
    /**
     * Position of the first GPS fix seen; every GPS offset below is measured from it.
     */
    private double s0X,s0Y;
    private int nGPS = 0;
    /**
     * Per-step results of the IMU-versus-GPS comparison, kept in fields so the next step can
     * difference the gap radius and its rate.
     */
    private double distance = 0.0, angleIMU, angleGPS, angleDiff,  avLastAngles, radDev, avCurvature, standDev, stepLengthIMU, stepLengthGPS, stepLengthDiff, curvature;
    private double xPosGPS, xPosIMU, yPosGPS, yPosIMU;
    private double angle = 0.0, ds_w = 0.0;
    private int nxsi, nstep, nstepv;
    private double deltaWeg = 0.0; //horizontal displacement integrated since the last step
    /**
     * Global rotation applied to the whole accumulated displacement; it stays the identity until
     * the initial GPS heading estimate sets it.
     */
    private double r11 = 1.0, r12 = 0.0, r21 = 0.0, r22 = 1.0;
    /**
     * Local rotation applied to each new displacement increment when GPS_RESTART is on; it stays
     * the identity until a heading restart updates it.
     */
    private double r11_loc = 1.0, r12_loc = 0.0, r21_loc = 0.0, r22_loc = 1.0;
    private double r12_test;
    private double[] xy_GPS = {0.0, 0.0, 0.0};
    /**
     * Scratch row of IMU x, IMU y, GPS x and GPS y that is pushed into lastCoordinates.
     */
    private double[] xy = new double[4];
    private double xsi_m;
    private double startBaro, validBaro = 0.0, ztot, xtot, ytot, xtot_old, ytot_old, radi_old, radD_old, height;
    /**
     * startDirectionGPS marks the initial heading estimate as done; currentGPSDirection drops to
     * false to request a local rotation update later in the same step.
     */
    private boolean startDirectionGPS = false, currentGPSDirection = true;
    private double radIMU_GPS, dxIMU_GPS, dyIMU_GPS;
    /**
     * Previous step's GPS offset, used for the GPS heading and step length, plus the start of the
     * window fitted in a restart.
     */
    private double xGPS_old, yGPS_old, xGPS_Start = 0.0, yGPS_Start = 0.0;
    private double xtot_Start, ytot_Start, xtot_End, ytot_End;
    private double fact, fact1, fact2, factorGPS, catchGPS;
    /**
     * parCounter counts consecutive steps where IMU and GPS agree in heading and length;
     * corrCounter counts comparisons since the last restart.
     */
    private int parCounter = 0, corrCounter = 0, nRealStep = 0, nAllStep;
    private double vZ2_Min = 100000.0;
    /**
     * Sum of the nominal step lengths dtr; the initial heading estimate and the IMU/GPS comparison
     * both start at thresholds on it.
     */
    private double dstot;
    
    @Override
    public ArrayList<double[]> positionFromAcceleration(
	    final ArrayList<double[]> allDataAccelerations) {

	// Prepares the inherited sample window; the loop below then runs until the caller's list is
	// empty.
	setupForMainLoop(allDataAccelerations);

        // contains data to be stored in DB
        final ArrayList<double[]> resultData = new ArrayList<double[]>();
		
        // With GPS but no initial heading estimate, the estimate is marked as done, so r stays the
        // identity.
        if (GPS_DATA == true) {
            if (INIT_GPS_ANGLE == true) {
            	
            } else {
            	startDirectionGPS = true;
            }
        }
        
	while (allDataAccelerations.size() > 0) {
	    shiftSamplesAndAddNextFromList(allDataAccelerations);
	    final double[] in = samples.get(1);
	    // Time step between the previous and the current sample, used by every trapezoidal
	    // integration below.
	    final double dtdd = samples.get(1)[0] - samples.get(0)[0];

		//GPS if available
	    if (GPS_DATA == true){
				    	
		// A non-zero column 17 in both samples means both carry a GPS fix; otherwise xy_GPS keeps
		// its last value.
		if(samples.get(0)[17] !=0 && samples.get(1)[17] !=0){
		    		
		    //GPS location counter for angle estimation	
		    if (nGPS==0){
			s0X=samples.get(0)[18];
			s0Y=samples.get(0)[19];
		    }
		    //GPS measurements
		    Coordinate x1 = new Coordinate(samples.get(0)[18], samples.get(0)[19]);
		    Coordinate x2 = new Coordinate(samples.get(1)[18], samples.get(1)[19]);
		    // Offset between the two consecutive fixes; its norm adds to the travelled GPS
		    // distance.
		    Vector2D dxy = x1.getDelta2D(x2);
		    //GPS raw
		    Coordinate xRaw = new Coordinate(s0X, s0Y);
		    //GPS smoothed
		    Vector2D dxyStart = xRaw.getDelta2D(x1);
		    Vector2D dxyEnd = xRaw.getDelta2D(x2);

		    //This value is used for initial angle estimation
		    nGPS++;
		    //Absolute distance travelled
		    distance +=  dxy.norm();
		    
		    
		    //GPS smoothing if neither component of dxy is zero
		    if (dxy.x != 0.0 && dxy.y != 0.0) { // hack for x=0 and y=0
			// Because in is samples.get(1), the time factor is zero and the result equals dxyEnd,
			// the current fix relative to the first one.
			xy_GPS[0] = (dxyEnd.x - dxyStart.x)
		              * (samples.get(1)[0] - in[0])
		              / dtdd
		              + dxyEnd.x;
			xy_GPS[1] = (dxyEnd.y - dxyStart.y)
			              * (samples.get(1)[0] - in[0])
			              / dtdd
			              + dxyEnd.y;
		    }
		    
		}
	    }
		    
		// (Filter S) Barometric sensor
		    if(BARO_DATA_FUSION == true || BARO_ONLY == true) {
			// Until the first step, every sample re-seeds the start pressure from column 20 when
			// that is non-zero, fills the pressure stack with it and resets ztot to
			// INITIAL_HEIGHT.
			if(nstep==0){ //intialize drift
			    if(samples.get(0)[20] !=0){
				startBaro = samples.get(0)[20];
			    }
				validBaro = startBaro;
				for (int i=0; i<BSTACK; i++) {
				    lastBaros[i] = validBaro;
				}
				ztot=INITIAL_HEIGHT;
			}
			
			// Readings above 80000 are taken as valid; the first valid reading also becomes
			// startBaro if none was set, and stack entries below 80000 are replaced by it.
			if(samples.get(1)[20] > 80000){ //pressure available
			    //force activation of Baro
			    if(validBaro==0.0) {
				startBaro = samples.get(1)[20];
			    }
			    validBaro = samples.get(1)[20];
			    //fill baro stack
			    fillStack(lastBaros, BSTACK, samples.get(1)[20]);
			    for (int i=0; i<BSTACK; i++) {
				if (lastBaros[i] < 80000){
				    lastBaros[i] = validBaro;
				}
			    }
			} else {
			    //fill baro stack
			    fillStack(lastBaros, BSTACK, validBaro);
			}
		    } // (Filter S ends)

	    // Sample 1 is a step candidate only if its column 3 exceeds 2.0.
	    boolean noNoise = samples.get(1)[3] > 2.0;

	    // (Filter A1)
	    // Computation of a_mean; stops after the first later sample that exceeds samples.get(1)[3]
	    double a_diff = 0.0; 
	    // The exit takes effect only on the next pass, so the first larger sample still enters vZ
	    // and a_diff; a_diff is the largest absolute difference from the candidate to any later
	    // sample in the window.
	    for (int m = 2; noNoise && m < LOOK_AHEAD_FOR_EXTREMAL + 2; ++m) {
		if (samples.get(m)[3]>samples.get(1)[3]){
		    noNoise=false;
		}
		final double a_mean = (samples.get(m - 1)[3] + samples.get(m)[3]) / 2.0;
		vZ+=a_mean*(samples.get(m)[0]-samples.get(m-1)[0]);
		vZ2_Min = Math.min(vZ2_Min, vZ*vZ);
		a_diff = Math.max(a_diff,Math.abs(samples.get(1)[3] - samples.get(m)[3]));
	    }

	    // A step needs more time than dtstep since the last reset; the T_DIFF_TREPPE value applies
	    // where stairs are reachable.
	    dtstep = T_DIFF;
	    if (isStairReachable()) dtstep = T_DIFF_TREPPE;

	    if (noNoise && a_diff > A_DIFF && dt > dtstep ) {
	    	step = true;
	    	xsi_m /= nxsi;
	    	// Heading of this step: column 12 of the previous sample, converted from degrees to
	    	// radians.
	    	angle = samples.get(0)[12]*Math.PI/180.0;
	    	xsi_m = angle;
	    	// Before the first step, the displacement and Filter V sums gathered so far are
	    	// discarded.
	    	if(nstep<1){
	    		for (int m=0;m<3;m++) dxyz_w[m] = 0.0;
	    		dv_local = 0.0; dv_local_old = 0.0; dvm_local = 0.0; dvm_local_old = 0.0;
	    	}

	    	final double dzm = Math.abs(dxyz_w[2]);
	    	//level step unless a stair step is detected
	    	if ((IF_TREPPE == false && !isStairReachable()) || dzm < STUFEN_RED_FAKTOR * STUFEN_HOEHE) {
	    		dtr = L_STEP;

		    // Check Direction
	    		if (CHECK_DIRECTION == true) {
	    			// Backward step when the Filter V result grew by more than CHECK_V since the
	    			// previous step, from the third step on.
	    			if (dvm_local - dvm_local_old > CHECK_V && nstep > 2) {
	    				dtr = - L_STEP_BACKWARD;
	    			}
	    		}

	    		// The stride shrinks with the heading change: a 60° turn between steps gives |cos
	    		// 30°| ≈ 0.866, so 0.9 × 0.866 ≈ 0.78.
	    		if (nstep > 0) dtr *= Math.abs(Math.cos((xsi_m - xsi_old)/2.0));

	    		// dx, dy and dz are nominal per-step values that are cleared after the step; the
	    		// track itself is built from dxyz_w.
	    		dx = Math.cos(angle)*dtr;
	    		dy = Math.sin(angle)*dtr;
	    		dz = 0.0;
	    	} else {
	    		// Stair step: one tread length forward and one riser height, signed opposite to
	    		// dxyz_w[2].
	    		dtr = STUFEN_BREITE;
	    		dx = STUFEN_BREITE * Math.cos(angle);
	    		dy = STUFEN_BREITE * Math.sin(angle);
	    		dz = - dxyz_w[2] / dzm * STUFEN_HOEHE;
	    	}
	    	// A backward step subtracts from dstot, since its dtr is negative.
	    	dstot+=dtr;
	    	nstep++;

	    	//(Filter F)
	    	deltaWeg = Math.hypot(dxyz_w[0], dxyz_w[1]);
	    	// Filter F accepts the step only if it lasted longer than T_STEP_MIN and moved more
	    	// than MIN_WEG horizontally; rejected steps write nothing but still reset the sums
	    	// below.
	    	if(dt > T_STEP_MIN && deltaWeg > MIN_WEG) {

	    		nRealStep++;
	    		nAllStep++;

	    		//old IMU values
			xtot_old = xtot;
			ytot_old = ytot;
			//old dev values
			radi_old = radIMU_GPS;
			radD_old = radDev;
			
			// (Filter S) barometer
			if (BARO_DATA_FUSION == true || BARO_ONLY == true) {
			    // Height is the average pressure drop from startBaro times 0.08, so an average 50
			    // below start gives 4.0; it is then smoothed over the last BSTEPSTACK values.
			    if (validBaro != 0.0) {
				//calculate step height
				height = -(averageValue(lastBaros, BSTACK)-startBaro)*0.08;
				
				fillStack(lastHeight, BSTEPSTACK, height);
				
				height = averageValue(lastHeight, BSTEPSTACK);
			    }
			}
			
	    		//With GPS merging
	    		int nbins = (int)Math.max(1.0, dt / MIN_INT);
			double bins = (double) nbins;

			double x1 = samples.get(1)[0];

			// Each bin adds 1/nbins of the step's displacement; dt 0.55 with MIN_INT 0.1 gives 5
			// bins, and there is always at least one.
			double deltaDx = dxyz_w[0] / bins;
			double deltaDy = dxyz_w[1] / bins;
			double deltaDz = dxyz_w[2] / bins;
						
			// loop for arbitrary data
			// input data source is mandantory, the evaluation of a result is non-mandantory (and depends on a switch)
			for (int o = 0; o < nbins; o++) {
				// change of functionality
				if (GPS_RESTART == true && GPS_DATA == true) {
					// The local correction rotates only the new increment, so a restart bends the
					// track from this point on.
					double dxs = r11_loc * deltaDx + r12_loc
							* deltaDy;
					double dys = r21_loc * deltaDx + r22_loc
							* deltaDy;
					dxtot = dxtot + dxs;
					dytot = dytot + dys;

				} else {
					dxtot = dxtot + deltaDx;
					dytot = dytot + deltaDy;
				}

				// rotation by IMU
				xtot = r11 * dxtot + r12 * dytot;
				ytot = r21 * dxtot + r22 * dytot;
				dztot = dztot + deltaDz;

				// Without barometer use, height follows the integrated vertical displacement;
				// fusion takes the barometric height only for steps with vertical movement,
				// baro-only whenever a valid reading exists.
				if (BARO_DATA_FUSION == false && BARO_ONLY == false) {
					ztot = dztot + INITIAL_HEIGHT;
				} else {
					if (BARO_DATA_FUSION == true) {
						if (validBaro != 0.0 && dxyz_w[2] != 0.0) {
							// GPS and IMU height
							ztot = INITIAL_HEIGHT + height;
						}
					}
					if (BARO_ONLY == true) {
						if (validBaro != 0.0) {
							ztot = INITIAL_HEIGHT + height;
						}
					}
				}

				// Intermediate bin rows; the last bin's row is written after the GPS correction.
				// SENSOR_POSITION 1 writes (time, ytot, xtot, ztot), 2 negates ytot, and any other
				// value writes nothing.
				if (GPS_ONLY == false && o != nbins - 1){
					if (SENSOR_POSITION == 1) {
					resultData.add(new double[]{samples.get(0)[0], ytot, xtot, ztot});
					}
					if (SENSOR_POSITION == 2) {
					resultData.add(new double[]{samples.get(0)[0], -ytot, xtot, ztot});
					}

				}

			}

			    //comparison of IMU and GPS track
			    if (GPS_DATA == true && nGPS != 0 && dstot > INIT_ANGLE_DIST * 2.0){
				
				// IMU axes map to GPS axes as x = −ytot and y = xtot, so this atan2 of (Δxtot,
				// −Δytot) matches atan2 of the GPS delta.
				angleIMU = Math.atan2(xtot-xtot_old, ytot_old-ytot); //rad
				stepLengthIMU = Math.hypot(xtot - xtot_old, ytot_old - ytot);
				
				angleGPS = Math.atan2(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old); //rad
				stepLengthGPS = Math.hypot(xy_GPS[1] - yGPS_old, xy_GPS[0] - xGPS_old);

				angleDiff = Math.abs(angleIMU - angleGPS);
				// Wraps to the smaller angle: 3.0 and −3.0 rad differ by 6.0, which is reported as
				// 2π − 6.0 ≈ 0.28.
				if (angleDiff > Math.PI) {
				    angleDiff = 2.0 * Math.PI - angleDiff;
				}
				stepLengthDiff = Math.abs(stepLengthIMU-stepLengthGPS);

				//DIfference between IMU and GPS for visualization
				dxIMU_GPS=xy_GPS[0]+ytot;
				dyIMU_GPS=xy_GPS[1]-xtot;
				//Initialize radius
				radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);	
				radDev = (radIMU_GPS-radi_old)/dtr;
				curvature =  (radDev - radD_old)/ dtr;
				    				   				    
				//correction counter for IMU and GPS difference
				corrCounter = corrCounter + 1;
				//temporarily storage of values
				xy[0] = xtot;
				xy[1] = ytot;
				xy[2] = xy_GPS[0];
				xy[3] = xy_GPS[1];

				//new storing of IMU values
				fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
				fillStack(lastAngles, GPS_ANGLES, angleDiff);
	
									
				//base for restart, compute average angles
				avLastAngles = averageValue(lastAngles, 3);

				standDev = standardDeviation(lastAngles, GPS_ANGLES);

				fillStack(lastCurvatures, GPS_ANGLES, curvature);
				avCurvature = averageValue(lastCurvatures, GPS_ANGLES);
									
				//increase catch radius by standard deviation and curvature
				fact=GPS_QUAL_FUNCT;
				if (standDev <= GPS_STAND_DEV){
				    fact1 = (fact + (1.0 - fact)*standDev/GPS_STAND_DEV);
				} else fact1 = 1.0;
				if (Math.abs(avCurvature) <= GPS_CURV){
				    fact2 = (fact + (1.0 - fact)*Math.abs(avCurvature)/GPS_CURV);
				} else fact2 = 1.0;
									
				//GPS difference
				xGPS_old = xy_GPS[0];
				yGPS_old = xy_GPS[1];

				//angle map-match or snapping with quality factor
				if (angleDiff <= GPS_CATCH_ANGLE && stepLengthDiff < GPS_STEP_DIFF){
				    parCounter += 1;
				} else parCounter = 0;
										 
				// The catch radius grows by GPS_CATCH_RADIUS per consecutive agreeing step, up to
				// MAX_CATCH_RADIUS: three agreeing steps give 3 and eight give 7, while a
				// disagreeing step makes it 0.
				factorGPS = parCounter;
				catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);
								                
				//snapping to GPS position within catch radius
				if (GPS_CATCH == true && angleDiff <= GPS_CATCH_ANGLE && radIMU_GPS <= catchGPS) {

				    //reset counter
				    parCounter = 0;

				    //move to GPS position			
				    //rotation matrix for non-moving vector is transposed
				    xtot=xy_GPS[1]; //swap because of heading
				    ytot=-xy_GPS[0];
				    // Applying the transpose of r here means the next r·(dxtot, dytot) reproduces
				    // the snapped point, as long as r is a rotation.
				    dxtot=r11*xtot+r21*ytot;
				    dytot=r12*xtot+r22*ytot;

				    //restart angle calculation
				    
				} else if(GPS_RESTART == true && Math.abs(avCurvature) <= GPS_CURV  && corrCounter >= GPS_ANGLES && radIMU_GPS < MAX_CATCH_RADIUS*fact1*fact2 && standDev < GPS_STAND_DEV && avLastAngles < GPS_MAX_AV_ANGLE){
				    if (avLastAngles > GPS_MIN_AV_ANGLE){

					//reset counter
					parCounter = 0;
					corrCounter = 0;
					
					//move to GPS position
					//rotation matrix for non-moving vector is transposed
					xtot=xy_GPS[1]; //swap because of heading
					ytot=-xy_GPS[0];
					dxtot=r11*xtot+r21*ytot;
					dytot=r12*xtot+r22*ytot;
										
					//Calculation of coordinates of beginning and end
					xtot_Start=lastCoordinates[GPS_ANGLES-1][0];
					ytot_Start=lastCoordinates[GPS_ANGLES-1][1];
					xGPS_Start=lastCoordinates[GPS_ANGLES-1][2];
					yGPS_Start=lastCoordinates[GPS_ANGLES-1][3];
					xtot_End=lastCoordinates[0][0];
					ytot_End=lastCoordinates[0][1];
					double xGPS_end=xy_GPS[0];
					double yGPS_end=xy_GPS[1];

					double dxGPS=xGPS_end-xGPS_Start;
					double dyGPS=yGPS_end-yGPS_Start;
					// Unit direction vectors; the IMU one is mapped to GPS axes as (−Δytot,
					// Δxtot).
					xPosGPS = dxGPS/Math.hypot(dxGPS, dyGPS);
					yPosGPS = dyGPS/Math.hypot(dxGPS, dyGPS);

					double dxIMU=xtot_End-xtot_Start;
					double dyIMU=ytot_Start-ytot_End;

					xPosIMU = dyIMU/Math.hypot(dxIMU, dyIMU);
					yPosIMU = dxIMU/Math.hypot(dxIMU, dyIMU);
										
					//check if angle between IMU and -GPS is small enough
					r12_test  = -(yPosGPS-(xPosGPS*yPosIMU)/xPosIMU)/(xPosIMU+(yPosIMU*yPosIMU)/xPosIMU);
					//angle saved for later catching
					double angleDiff2=Math.abs(r12_test-r12);

					// Flags the local rotation for update later in this step when the fitted
					// heading lies close enough to the current angle difference.
					if(angleDiff2-angleDiff<GPS_MAX_HEAD_DIF){
					    currentGPSDirection = false;
					}

				    }
										
				}
			    }

				// Final row of the step, written after any snapping; GPS_ONLY writes the GPS
				// offset instead of the IMU position.
				if(GPS_ONLY == false) {
					if (SENSOR_POSITION == 1) {
						resultData.add(new double[]{samples.get(0)[0], ytot, xtot, ztot});
					}
					if (SENSOR_POSITION == 2) {
						resultData.add(new double[]{samples.get(0)[0], -ytot, xtot, ztot});
					}
				} else {
					resultData.add(new double[]{samples.get(0)[0], xy_GPS[0], xy_GPS[1], ztot});
				}
										
	    		// GPS if available
	    		// GPS alignment at beginning
	    		if (GPS_DATA == true) {
						
	    			//GPS integration with IMU	
	    			if (INIT_GPS_ANGLE == true && startDirectionGPS == false && dstot >= INIT_ANGLE_DIST){
	    				startDirectionGPS = true;

	    				// angle approximation via least squares
	    				if (nGPS != 0) {
	    					xPosGPS = xy_GPS[0]/Math.hypot(xy_GPS[0], xy_GPS[1]);
					    	yPosGPS = xy_GPS[1]/Math.hypot(xy_GPS[0], xy_GPS[1]);
					    	xPosIMU = -dytot/Math.hypot(dxtot, dytot);
					    	yPosIMU = dxtot/Math.hypot(dxtot, dytot);
					    	r12  = -(yPosGPS-(xPosGPS*yPosIMU)/xPosIMU)/(yPosIMU*yPosIMU/xPosIMU+xPosIMU);
					    	r21  = -r12;
					    	r11 = (xPosGPS - yPosIMU*r12)/xPosIMU;
					    	r22 = r11;
	    				}
	    			}
							
	    			//GPS if available at all
	    			if(GPS_RESTART == true && currentGPSDirection == false){

	    				// Clears the request, so each restart updates the local rotation at most
	    				// once.
	    				currentGPSDirection = true;
						
	    				//If GPS available and the heading differs enough, update the local rotation matrix
	    				if (nGPS != 0 && (Math.abs(Math.toDegrees(Math.asin(r12_test)))>=GPS_MIN_HEADING-radIMU_GPS || avLastAngles > GPS_MAX_AV_ANGLE)){
	    					r12_loc = r12_test;			
	    					r21_loc = -r12_test;
	    					r11_loc = (xPosGPS - yPosIMU*r12_test)/xPosIMU;
	    					r22_loc = r11_loc;
	    				}
	    			}				
	    		}
	    		// Tab-separated step trace to standard output, with heading columns converted to
	    		// degrees.
	    		if (LOG_STEP == true) {
	    			printSteps(samples.get(1)[0], nAllStep, dt, dstot, xtot, ytot, ztot, dztot + INITIAL_HEIGHT, radIMU_GPS, xy_GPS[0], xy_GPS[1], angleIMU, angleGPS, angleDiff, catchGPS, stepLengthIMU, stepLengthGPS, stepLengthDiff, standDev, r11, r11_loc, avCurvature, avLastAngles, MAX_CATCH_RADIUS*fact1*fact2);
	    		}
			if (LOG_PRESSURE == true) {
				printHeight(samples.get(1), nAllStep, dt, angle, xtot, ytot, dztot + INITIAL_HEIGHT, ztot);
			}
	    	} // if F ends

	    	// set the new values to zero
	    	xsi_old = xsi_m;
	    	xsi_m = nxsi = 0;
	    	dtl = 0.0;
	    	dx = dy = dz = 0.0;
	    	dvm_local_old = dvm_local;
	    	dvm_local = 0.0;
	    	nstepv = 0;
	    	dt = 0.0;
	    	for (int m = 0; m < 3; ++m) dxyz_w[m] = 0.0;
		    } else {
	    	dtl += dtdd;
	    	// Between steps, time and the heading sum accumulate; once dt reaches
	    	// STEP_TIMEINTERVAL they restart from zero together with the Filter V state.
	    	if (dt < STEP_TIMEINTERVAL){
	    		dt += dtdd;
	    		nxsi++;
	    		xsi_m += samples.get(1)[12]*Math.PI/180.0;
	    	} else {
	    		xsi_m = 0;
	    		nxsi = 0;
	    		dvm_local_old = dvm_local;
	    		dvm_local = 0.0;
	    		nstepv = 0;
	    		dt = 0.0;
	    	}

	    }

	    // (Filter F) ends
	    final double[] intb = new double[]{samples.get(1)[0],0.0,0.0,0.0};
	    double[] deb=null;
	    
	    if (log.isDebugEnabled()) {
		deb = new double[4];
		System.arraycopy(intb,0,deb,0,4);
	    }
	    // Trapezoidal integration of columns 1 to 3 into intb, then of intb into the step
	    // displacement dxyz_w.
	    for (int i = 1; i < 4; ++i) {
	    	final double v_mean = (samples.get(1)[i] + samples.get(0)[i]) / 2.0;
	    	intb[i] = lastResult_inta[i] + v_mean * dtdd;

		// On a detected step, the vertical velocity and displacement are zeroed before
		// integrating, so vertical drift does not carry into the next step; the step flag is
		// cleared here as well.
		if (step && i == 3) {
		    intb[3] = 0.0;
		    dxyz_w[2] = 0.0;
		    step = false;
		}

		final double s_mean = (intb[i] + lastResult_inta[i]) / 2.0;
		if (log.isDebugEnabled()) {
		    // Save position
		    deb[i] = last_data_d[i] + s_mean * dtdd;
		}
				
		dxyz_w[i-1] += s_mean*dtdd;
	    }

	    if (log.isDebugEnabled()) {
		final double d_row[] = new double[4];
		System.arraycopy(intb,0,d_row,0,4);
		data_v.add(d_row);
		data_d.add(deb);
		last_data_d = deb;
	    }
	
	    // (Filter V)
	    if (nstepv < NSTEPV_HIGH) {
		if (nstepv > NSTEPV_LOW) {
		    final double dv = (samples.get(1)[5] + samples.get(0)[5])
			    * dtdd / 2.0;
		    dv_local += dv;
		    dvm_local += dtdd * (dv_local + dv_local_old) / 2.0;
		    dv_local_old = dv_local;
		}
		++nstepv;
	    }

	    lastResult_inta = intb;

	    // The vertical velocity seeds the look-ahead integration of the next sample.
	    vZ = lastResult_inta[3];

	} // while loop ends
	
	return resultData;
    
    }

	/**
	 * Velocity rows, filled only while debug logging is enabled.
	 */
	public ArrayList<double[]> getDataV() {
		return data_v;
	}
	
	/**
	 * Position rows from the same debug-only integration.
	 */
	public ArrayList<double[]> getDataD() {
		return data_d;
	}

    private double dxtot;
    private double dytot;
    private double dztot;
    private double dx;
    private double dy;
    private double dz;
    private double xsi_old = 0.0;
    private double dtr;
    private double dtstep;
    private double dtl;
    private double dt = 1.0;
    private boolean step = false;
    private double dv_local;
    private double dv_local_old;
    private double dvm_local;
    private double dvm_local_old;
    private double vZ;
    private double[] dxyz_w = {0.0, 0.0, 0.0};
    private ArrayList<double[]> data_v = new ArrayList<double[]>();
    private ArrayList<double[]> data_d = new ArrayList<double[]>();
    private double[] last_data_d = {0.0, 0.0, 0.0, 0.0};
    private double[] lastAngles;
    private double[] lastCurvatures;
    private double[][] lastCoordinates;
    private double[] lastBaros;
    private double[] lastHeight;


 //stack functions
    private static void fillStack(double[] stack, int stackSize,double value){
    	// Shifts the entries one place toward the end, dropping the oldest, and puts value at
    	// index 0; with size 1 it just overwrites that entry.
    	for (int i=stackSize-1; i>=1; i--){
    		stack[i]=stack[i-1];
    	}
    	stack[0]=value;
    }

    /**
     * Same shift as fillStack, done per column for rows of four values.
     */
    private static void fillCoordStack(double[][] stack, int stackSize, double[] value){
    	for (int j=0; j<4; j++){
    		for (int i=stackSize-1; i>=1; i--){
	    		stack[i][j]=stack[i-1][j];
	    	}
    		stack[0][j]=value[j];
    	}
    	
    }
  
//standard deviation (sample)
  public static double standardDeviation(double[] numArray, int stackSize)
    {
        // Sample standard deviation of the first stackSize entries, dividing by stackSize − 1; a
        // size of 1 gives 0/0, which is NaN.
        double average = averageValue(numArray, stackSize);
        double sum = 0.0;
        for (int j=0;j<stackSize;j++){
            sum += Math.pow((numArray [j]-average), 2);  
        }
        return Math.sqrt(sum / (stackSize - 1));
    }
  
    /**
     * Mean of the first stackSize entries only, so callers may pass fewer than the array length.
     */
    public static double averageValue(double[] array, int stackSize) {
    	double sum = 0.0;
    	for (int i=0; i<stackSize; i++){
    		sum = sum + array[i];
    	}
    	return sum / stackSize;
    }

 // print out baro values
    public void printHeight(double[] input, int nstepd, double dt, double angle, double xtot, double ytot, double dztotd, double ztotd){
    		// Tab-separated height trace; position is printed as (−ytot, xtot), followed by
    		// columns 20 and 21 of the sample.
    		System.out.println("Height\t" + input[0] + "\t" + nstepd + "\t" + dt +"\t" + Math.toDegrees(angle) + "\t" + -ytot +"\t" + xtot + "\t" + dztotd+ "\t" + ztotd + "\t" + input[20]+ "\t" +input[21]);
    }
    
  //print out step 
    public void printSteps(double time, int nstep, double dt, double ds,  double xtot, double ytot, double z01, double dztot, double radi, double xGPS, double yGPS, double angleIMU, double angleGPS, double angle_diff, double catchGPS, double stepLengthIMU,double stepLengthGPS, double stepLengthDiff, double standDev, double r11, double r11loc, double avCurvature, double avLastAngles, double maxRadius){
    	// The rotation entries are printed as angles, via acos of r11 and r11_loc in degrees.
    	System.out.println("Step" +"\t" + time + "\t" + nstep+"\t" + dt+"\t" + ds+"\t" + -ytot+"\t" + xtot+"\t" + z01+"\t" + dztot+"\t" + radi+"\t" + xGPS+"\t" + yGPS+"\t" + Math.toDegrees(angleIMU)+"\t" + Math.toDegrees(angleGPS)+"\t" + angle_diff+"\t" + catchGPS+"\t" + stepLengthIMU+"\t" + stepLengthGPS+"\t" + stepLengthDiff+ "\t" +standDev +"\t" + Math.toDegrees(Math.acos(r11)) +"\t" + Math.toDegrees(Math.acos(r11loc)) +"\t" + avCurvature + "\t" + avLastAngles + "\t" + maxRadius);
    }
    //print out ZUPT
    public void printZUPT(int nstep,double v[], double t, double vAbs, double vZ, double dx, double dy, double dz, double angle, double angle30, double a[], double aAbs, double wAbs, double gyroBias, double d_angle, double measSigma, boolean noNoise, double a_diff, boolean dt_bigger_tstep_min, boolean LOG_ZUPT, boolean dw_xkurz, boolean wblock, boolean rbiaspermanent, boolean aminok){	
    		// Tab-separated dump of the passed values in argument order.
    		System.out.println(nstep+ "\t" + v[0]  + "\t" + v[1]  + "\t" + v[2]  + "\t" + v[3] + "\t" + t +"\t" + vAbs + "\t" + vZ+ "\t" + dx+ "\t" + dy+ "\t" + dz + "\t" + angle+ "\t" + angle30+ "\t" + a[0]+ "\t" + a[1]+ "\t" + a[2]+ "\t" + aAbs+	"\t" + wAbs+ "\t" + gyroBias+ "\t" + d_angle+ "\t" + measSigma+ "\t" +noNoise+ "\t" + a_diff+ "\t" + dt_bigger_tstep_min+ "\t" +LOG_ZUPT+ "\t" +dw_xkurz+ "\t" + wblock+ "\t" + rbiaspermanent+ "\t" + aminok);
    }
}
