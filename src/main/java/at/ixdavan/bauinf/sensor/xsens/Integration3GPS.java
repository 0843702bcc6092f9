/*
 * Turns a stream of timestamped three-axis acceleration samples into positions by integrating
 * velocity and displacement, and emits a position only when a step is detected. A step is a moment
 * where the look-ahead speed and the averaged acceleration reach local minima under
 * velocity-scaled thresholds. Each accepted step's displacement is split into sub-steps and
 * rotated into the output frame. Optionally, GPS columns correct the heading and snap the position
 * to the GPS point, and barometer columns set the height. positionFromAcceleration is the only
 * driver; every field persists between its calls, so repeated calls continue the same track.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class Integration3GPS extends Integration {

    /**
     * Time accumulated since the last detected step from successive sample time differences; it is
     * reset on each step and when it reaches T_STEP_MAX.
     */
    private double dt = 0;
    /**
     * Running sum of the raw vertical step displacement before stair snapping; within this class
     * it is only accumulated.
     */
    private double dhp = 0;
    private double lastSaveAverageAcc;
    /**
     * Largest look-ahead speed seen since the last step; it is reset to 0 on each step and feeds
     * factorVelocity.
     */
    private double maxSpeed3D;
    private double saveAverageAcc;
    private double squareAverageAcc;
    private double averageAcc;
    private double minAverageAcc;
    private double saveSpeed3D;
    private double speed3D;
    private double squareSpeed;
    private double minSpeed3D;
    private double height;
    private double factorVelocity;
    private double dsIMU;
    private double dstot;
    /**
     * xtot and ytot are dxtot and dytot rotated by the global matrix r11..r22; positions are
     * emitted as (-ytot, xtot).
     */
    private double xtot;
    private double ytot;
    private double ztot;
    /**
     * Accumulated per-step displacement in the IMU frame, after the local rotation
     * r11_loc..r22_loc when GPS restart is enabled; the catching branches rewrite them by
     * back-rotating a GPS point.
     */
    private double dxtot;
    private double dytot;
    private double dztot;
    /**
     * Counts every detected step, including those rejected by the T_STEP_MIN and MIN_WEG test;
     * nstepold holds the previous count for logging.
     */
    private int nstep = 0;
    private int nstepold = 0;
    private int nAllStep;
    /**
     * Displacement integrated from velocity since the last step; it is consumed and zeroed when a
     * step is detected.
     */
    private double[] dxyz_w = new double[]{0, 0, 0};
    private double[] dxyz = new double[]{0, 0, 0};
    /**
     * Velocity from the previous iteration, used as the starting value for the look-ahead
     * integration; it is overwritten at the end of each iteration.
     */
    private double[] speed = new double[]{0, 0, 0};
    public final double V_PRECISION;
    public final double AM_PRECISION;
    public final double T_STEP_MIN;
    public final double T_STEP_MAX;
    public final double MIN_WEG;
    public final double MIN_INT;
    public final int ANZ_NULLWERTE;
    public final int LOOK_AHEAD;
    public final double SPEED_FACTOR_A;
    public final double SPEED_FACTOR_B;
    public final double SPEED_FACTOR_C;
    public final boolean IF_TREPPE;
    public final double STUFEN_HOEHE;
    public final double STUFEN_BREITE;
    public final double T_PRECISION;
    public final boolean LOG_ZUPT; // print ZUPT results in command window
    public final boolean LOG_STEP; // print step results in command window
    public final boolean LOG_PARAMETERS;
    public final boolean GPS_ONLY; // true when only GPS data (heading and step length) is stored, only needed for GPS calibration
    public final boolean GPS_DATA; // true when GPS data is treated, otherwise no GPS fusion takes place
    public final boolean INIT_GPS_ANGLE; // if true, initial angle estimation parameters from GPS data are collected (GPS null heading system)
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
    public final int GPS_ANGLES; // array size for GPS data used for re-initialization
    public final boolean BARO_ONLY; // true when only Barometer data is stored, only needed for Barometer calibration
    public final boolean BARO_DATA_FUSION; // true when Barometer data is treated
    public final int BSTACK; // array size for averaging barometer values
    public final int BSTEPSTACK; // array size for averaging step height
    public final double INITIAL_HEIGHT;
    public final boolean BIM_INTERACTION;
    public final boolean ANGLE_ESTIMATION;
    public final double START_DISTANCE;

    private Calibration calib;
    /**
     * Newest-first stack of IMU/GPS heading differences in radians, with one entry per analysed
     * step.
     */
    private double[] lastAngles;
    private double[] lastCurvatures;
    private double curvature;
    /**
     * Newest-first rows of {xtot, ytot, GPS x, GPS y}; row GPS_ANGLES-1 is the oldest and supplies
     * the start of the heading correction.
     */
    private double[][] lastCoordinates;
    private double xGPS_old;
    private double yGPS_old;
    private boolean startDirectionGPS = false;
    /**
     * Set to false by the restart branch to ask for a local-rotation update after the step is
     * logged, then set back to true.
     */
    private boolean currentGPSDirection = true;
    private double radIMU_GPS; // distance IMU - GPS (current step)
    private double avLastAngles;
    private double standDev;
    /**
     * Current catch radius: GPS_CATCH_RADIUS times the number of consecutive matching steps,
     * capped at MAX_CATCH_RADIUS.
     */
    private double catchGPS;
    private double factorGPS;
    private double angleIMU;
    private double angleGPS;
    private double angleDiff;
    private double stepLengthIMU;
    private double stepLengthGPS;
    private double stepLengthDiff;
    private double avCurvature;
    private int nGPS = 0;
    /**
     * Number of consecutive steps whose heading and step length both match GPS; any mismatch,
     * catch or restart sets it back to 0.
     */
    private int parCounter = 0;
    private int nRealStep = 0;
    /**
     * Steps analysed since the last restart; a restart needs at least GPS_ANGLES of them, so the
     * coordinate stack is full.
     */
    private int corrCounter = 0;
    private double xGPS_Start = 0;
    private double yGPS_Start = 0;
    private double distance = 0;
    private double xPosGPS;
    private double yPosGPS;
    private double xPosIMU;
    private double yPosIMU;
    private double deltaWeg = 0;
    /**
     * Global rotation from the IMU frame to the GPS frame, kept in the form [[r11, r12], [-r12,
     * r11]]; it is identity until the initial GPS angle is set.
     */
    private double r11 = 1, r22 = 1, r12 = 0, r21 = 0;
    /**
     * Local heading correction applied to each sub-step before the global rotation; it is replaced
     * by the restart logic.
     */
    private double r11_loc = 1, r22_loc = 1, r12_loc = 0, r21_loc = 0;
    private double dxIMU_GPS;
    private double dyIMU_GPS;
    /**
     * Current GPS position relative to the first GPS fix (s0X, s0Y); it is only updated when both
     * coordinate deltas are nonzero.
     */
    private double[] xy_GPS = new double[]{0, 0, 0};
    private double[] xy = new double[4];
    private double xtot_Start;
    private double ytot_Start;
    private double xtot_End;
    private double ytot_End;
    private double[] lastBaros;	// stack with last barometer data
    private double[] lastHeight;	// stack with last vertical step height
    private double validBaro = 0;	// valid barometer value
    /**
     * Heading correction computed by the restart branch; it is applied to the local rotation only
     * if the check after logging passes.
     */
    private double r12_test;
    /**
     * Coordinates of the first valid GPS sample, which is the origin of xy_GPS.
     */
    private double s0X, s0Y;
    private double fact, fact1, fact2;
    private double startBaro;
    private double xtot_old;
    private double ytot_old;
    private double radi_old;
    private double radD_old;
    private double radDev;

    /**
     * Reads every tuning constant from prefs with a default. Some keys differ from the field
     * names, for example IF_TREPPE from "IF_STAIRS". ANGLE_ESTIMATION and START_DISTANCE come from
     * the "General" prefs instead. Within this class, BIM_INTERACTION, ANGLE_ESTIMATION and
     * START_DISTANCE are only passed to printParam.
     */
    public Integration3GPS(Prefs prefs) {
        super(prefs);

        V_PRECISION = prefs.getDouble("V_PRECISION", 0.3);
        AM_PRECISION = prefs.getDouble("AM_PRECISION", 0.5);
        T_STEP_MIN = prefs.getDouble("T_STEP_MIN", 0.5);
        T_STEP_MAX = prefs.getDouble("T_STEP_MAX", 2.0);
        MIN_WEG = prefs.getDouble("MIN_WEG", 0.3);
        MIN_INT = prefs.getDouble("MIN_INT", 0.1);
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
        LOG_PARAMETERS = prefs.getBoolean("LOG_PARAMETERS", true);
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
        GPS_MIN_AV_ANGLE = prefs.getDouble("minimum_average_angles", 0.14); // in rad
        GPS_MAX_AV_ANGLE = prefs.getDouble("maximum_average_angles", 0.25); // in rad
        GPS_STAND_DEV = prefs.getDouble("standard_deviation_threshold", 0.15); // in rad
        GPS_MIN_HEADING = prefs.getDouble("minimum_heading_threshold", 18); // in degree
        GPS_MAX_HEAD_DIF = prefs.getDouble("maximum_heading_difference_threshold", 0.05);
        GPS_STEP_DIFF = prefs.getDouble("step_length_threshold_for_GPS", 0.55);
        GPS_CURV = prefs.getDouble("curvature_threshold_for_GPS", 0.02);
        GPS_ANGLES = prefs.getInt("number_of_values_for_angle_calibrations", 5); // number of values taken into account for angle calibration
        BARO_ONLY = prefs.getBoolean("store_only_baro_data", true);
        BARO_DATA_FUSION = prefs.getBoolean("do_Baro_data_fusion", false);
        BSTACK = prefs.getInt("size_of_barometer_stack", 5);
        BSTEPSTACK = prefs.getInt("size_of_vertical_step_stack", 3);
        INITIAL_HEIGHT = prefs.getDouble("initial_height", 2.6);
        BIM_INTERACTION = prefs.getBoolean("do_plausibility_check", false);
        ANGLE_ESTIMATION = PrefsRepository.getPrefs("General").getBoolean("perform_initial_angle_estimation", false);
        START_DISTANCE = PrefsRepository.getPrefs("General").getDouble("initial_angle_test_distance", 3.0);

        // The stacks are sized from the constants just read, so these lines must stay after them.
        // GPS_ANGLES must be at least 3, because the angle average later reads three entries.
        calib = new Calibration(true, prefs);
        lastAngles = new double[GPS_ANGLES];
        lastCurvatures = new double[GPS_ANGLES];
        lastCoordinates = new double[GPS_ANGLES][4];
        lastBaros = new double[BSTACK];
        lastHeight = new double[BSTEPSTACK];

    }

    @Override
    public int getNumOfSamplesNeeded() {
        // The look-ahead loop reads samples up to index LOOK_AHEAD + ANZ_NULLWERTE - 3, so this
        // window size covers every access.
        return LOOK_AHEAD + ANZ_NULLWERTE;
    }

    @Override
    protected Calibration getCalibration() {
        return calib;
    }

    @Override
    public boolean calibrationInitialized() {
        // Treats a non-null getStartwerte result from the calibration as the initialized state.
        return calib.getStartwerte() != null;
    }

    @Override
    public void initCalibration(ArrayList<double[]> bufferList) {
        // Sets up the calibration only once; later buffers are ignored after the start values
        // exist.
        if (!calibrationInitialized()) calib.setupInitialValue(bufferList);
    }

    @Override
    public boolean needsPressureOrGPSData() {
        return true;
    }

    @Override
    public ArrayList<RawPosition> positionFromAcceleration(List<double[]> sourceValues, List<double[]> targetValues) {
        // Both names refer to the same list; the loop below runs until this list is empty, so it
        // relies on the shift call to consume it.
        List<double[]> positionInputValues = sourceValues;
        ArrayList<double[]> positionOutputValues = setupForMainLoop(sourceValues, targetValues);
        ArrayList<RawPosition> positionValues = new ArrayList<RawPosition>();

        // Without initial angle estimation, every position is flagged as GPS-directed from the
        // start, and the initial-angle block below never runs.
        if (!INIT_GPS_ANGLE) startDirectionGPS = true;

        while (positionInputValues.size() > 0) {

            shiftSamplesAndAddNextFromList(positionInputValues, samples);

            // Sample time step between the first two window entries; it is used for the velocity
            // integration and for advancing dt.
            double dt_IMU = samples.get(1)[0] - samples.get(0)[0];

            // Initialise
            double[] new_values = {0, 0, 0, 0};
            // Starts the minima high so that the first look-ahead value always becomes the
            // minimum.
            minAverageAcc = 1e10;
            minSpeed3D = 1e10;

            // Keeps the previous iteration's first-window acceleration for the
            // falling-acceleration test in the step condition.
            lastSaveAverageAcc = saveAverageAcc;

            if (GPS_DATA) {

                double[] current_inta = samples.get(0);
                double[] future_inta = samples.get(1);

                // we have valid GPS-data
                if (current_inta[17] != 0 && future_inta[17] != 0) {
                    // Column 17 must be nonzero in both samples for GPS use, and the first such
                    // sample fixes the GPS origin s0.
                    if (nGPS == 0) {
                        s0X = current_inta[18];
                        s0Y = current_inta[19];
                    }
                    Coordinate p0 = new Coordinate(current_inta[18], current_inta[19]);
                    Coordinate p1 = new Coordinate(future_inta[18], future_inta[19]);
                    Vector2D deltaP = p0.getDelta2D(p1);
                    Coordinate s0 = new Coordinate(s0X, s0Y);
                    // v0 and v1 are the two GPS points as offsets from the origin, and distance
                    // sums the GPS path length.
                    Vector2D v0 = s0.getDelta2D(p0);
                    Vector2D v1 = s0.getDelta2D(p1);

                    nGPS++;
                    distance += deltaP.norm();

                    // Only moves xy_GPS when both deltas are nonzero, so a standstill or a move
                    // along one axis keeps the previous GPS point.
                    if (deltaP.x != 0 && deltaP.y != 0) {
                        xy_GPS[0] = ((v1.x - v0.x) * (samples.get(1)[0] - future_inta[0]) / dt_IMU) + v1.x;
                        xy_GPS[1] = ((v1.y - v0.y) * (samples.get(1)[0] - future_inta[0]) / dt_IMU) + v1.y;
                    }
                }
            }

            if (BARO_DATA_FUSION || BARO_ONLY) {
                // Until the first step is detected, each iteration takes column 20 as startBaro
                // when it is nonzero, fills the stack with it and puts ztot at INITIAL_HEIGHT.
                if (nstep == 0) { // start parameters
                    if (samples.get(0)[20] != 0) {
                        startBaro = samples.get(0)[20];
                    }
                    validBaro = startBaro;

                    for (int i = 0; i < BSTACK; i++) lastBaros[i] = validBaro;
                    ztot = INITIAL_HEIGHT;
                }

                // Values above 80000 count as valid. The first valid one also becomes startBaro,
                // and stacked entries below the threshold, such as initial zeros, are replaced by
                // it.
                if (samples.get(1)[20] > 80000) { // valid barometer parameter
                    if (validBaro == 0) startBaro = samples.get(1)[20]; // first valid barometer parameter
                    validBaro = samples.get(1)[20];

                    fillStack(lastBaros, BSTACK, samples.get(1)[20]);

                    for (int i_buff = 0; i_buff < BSTACK; i_buff++) if (lastBaros[i_buff] < 80000) lastBaros[i_buff] = validBaro;

                } else { // barometer value invalid
                    // An invalid reading pushes the last valid value again, so the stack average
                    // stays steady.
                    fillStack(lastBaros, BSTACK, validBaro);
                }
            }

            // Start analysing
            for (int i_interval = 0; i_interval < LOOK_AHEAD - 1; i_interval++) {

                double[] averageA = {0, 0, 0};

                // Moving average of ANZ_NULLWERTE acceleration samples (columns 1..3) starting at
                // i_interval; its magnitude is tracked for the minimum.
                for (int i_mean = i_interval; i_mean < ANZ_NULLWERTE + i_interval; i_mean++)
                    for (int i_A3D = 0; i_A3D < 3; i_A3D++)
                        averageA[i_A3D] = averageA[i_A3D] + samples.get(i_mean)[i_A3D + 1] / ANZ_NULLWERTE;

                squareAverageAcc = averageA[0] * averageA[0] + averageA[ 1] * averageA[1] + averageA[2] * averageA[2];

                averageAcc = Math.sqrt(squareAverageAcc);
                minAverageAcc = Math.min(minAverageAcc, averageAcc);


                // Integrates velocity forward by the trapezoid rule from the previous iteration's
                // velocity, giving the speed after i_interval + 1 intervals.
                for (int i_spd = 1; i_spd <= 3; i_spd++) {
                    double dt_old = samples.get(i_interval + 1)[0] - samples.get(i_interval)[0];

                    double A_old = (samples.get(i_interval + 1)[i_spd] + samples.get(i_interval)[i_spd]) / 2.0;

                    speed[i_spd - 1] = speed[i_spd - 1] + A_old * dt_old;

                }

                squareSpeed = speed[0] * speed[0] + speed[1] * speed[1] + speed[2] * speed[2];

                speed3D = Math.sqrt(squareSpeed);
                minSpeed3D = Math.min(minSpeed3D, speed3D);

                // Only the first window is kept as the current values that are compared against
                // the look-ahead minima.
                if (i_interval == 0) {
                    saveAverageAcc = averageAcc;
                    saveSpeed3D = speed3D;
                    new_values[0] = samples.get(0)[0];
                    maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
                }
            }

            // Speed-dependent threshold scale: for maxSpeed3D = 1 it gives 0.06 - 0.2 + 1.2 = 1.06
            // with the default factors.
            factorVelocity = SPEED_FACTOR_A * Math.pow(maxSpeed3D, 3) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C;

            double dtt = dt;
            // Before the first step, dt carries no step duration, so the thresholds use a factor
            // of 1.
            if (nstep == 0) {
                dtt = 0;
            }

            double temp1 = V_PRECISION * factorVelocity * (dtt + 1.0);
            double temp2 = AM_PRECISION * factorVelocity * (dtt + 1.0);
            // Example: with factorVelocity 1.06 and dt 1, temp1 = 0.3*1.06*2 = 0.636, and cond17
            // needs the current speed within 0.318 of the look-ahead minimum.
            boolean cond17 = Math.abs(saveSpeed3D - minSpeed3D) < V_PRECISION * factorVelocity;

            if (LOG_ZUPT) {
                boolean cond12 = saveAverageAcc == minAverageAcc;
                boolean cond13 = cond17;
                boolean cond14 = saveSpeed3D < temp1;
                boolean cond15 = lastSaveAverageAcc > saveAverageAcc;
                boolean cond16 = saveSpeed3D == minSpeed3D;
                boolean cond18 = saveAverageAcc < temp2;

                // The conditions are computed only for this log line. The 0.1 marks a log line
                // where a step was detected since the previous one.
                printZUPT(nstep, samples.get(1),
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
                        temp1,
                        temp2,
                        isStairReachable(),
                        nstep > nstepold ? 0.1 : 0.0,
                        cond12,
                        cond13,
                        cond14,
                        cond15,
                        cond16,
                        cond18);

                nstepold = nstep;

            }

            // A step is taken when either the current acceleration is the look-ahead minimum, low
            // in speed and falling, or the current speed is the minimum with small acceleration
            // and a small column-3 value.
            if (((saveAverageAcc == minAverageAcc) && (saveSpeed3D < temp1) && (cond17) && (lastSaveAverageAcc > saveAverageAcc)) || ((saveSpeed3D == minSpeed3D) && (saveAverageAcc < temp2) && (Math.abs(samples.get(1)[3]) < AM_PRECISION * temp2))) {

                // Velocity restarts from zero after each step, which limits integration drift to
                // one step.
                for (int i = 1; i <= 3; i++) lastVelocityResult_inta[i] = 0;

                // step detected
                maxSpeed3D = 0; // initialize for next step
                new_values[0] = samples.get(1)[0];

                // Horizontal step length from the displacement accumulated since the last step; it
                // is also the divisor for radDev and curvature.
                dsIMU = Math.hypot(dxyz_w[0], dxyz_w[1]);

                dhp = dhp + dxyz_w[2];
                // Vertical motion of T_PRECISION or more counts as a stair. Its sign is kept and
                // it is set to 2*STUFEN_HOEHE, so 0.25 gives 0.3 and -0.2 gives -0.3; otherwise it
                // is set to 0.
                boolean isStair = IF_TREPPE && !(Math.abs(dxyz_w[2]) < T_PRECISION);

                if (isStair) {
                    dxyz_w[2] = 2.0 * dxyz_w[2] / Math.abs(dxyz_w[2]) * STUFEN_HOEHE;
                } else {
                    dxyz_w[2] = 0.0;
                }

                dstot = dstot + dsIMU;
                nstepold = nstep;
                nstep = nstep + 1;

                // Only steps that are long enough in time and in 3D path length are emitted and
                // analysed; shorter detections still reset the accumulators below.
                if ((dt > T_STEP_MIN) && (deltaWeg > MIN_WEG)) {

                    nRealStep++;

                    nAllStep++;

                    // Keeps the previous position, distance and distance rate for this step's
                    // heading and curvature comparison.
                    xtot_old = xtot;
                    ytot_old = ytot;
                    radi_old = radIMU_GPS;
                    radD_old = radDev;

                    // Barometer height is the stack average minus startBaro, times 0.08 and
                    // negated; for example an average 10 above startBaro gives -0.8, which is then
                    // smoothed over BSTEPSTACK steps.
                    if ((BARO_DATA_FUSION || BARO_ONLY) && (validBaro != 0)) {
                        // compute sampled vertical step (dependent on valid barometer signal)
                        height = (averageValue(lastBaros, BSTACK) - startBaro) * 0.08;
                        height = -height;
                        fillStack(lastHeight, BSTEPSTACK, height);
                        height = averageValue(lastHeight, BSTEPSTACK);
                    }

                    // Splits the step into sub-steps of about MIN_INT: dt 0.73 with MIN_INT 0.1
                    // gives 7 sub-steps of about 0.104 s, each carrying a seventh of the
                    // displacement.
                    int n_steps_shift = (int) Math.max(1, dt / MIN_INT);
                    double dt_shift = dt / n_steps_shift;

                    double dz_w_shift = dxyz_w[2] / n_steps_shift;
                    double dx_w_shift = dxyz_w[0] / n_steps_shift;
                    double dy_w_shift = dxyz_w[1] / n_steps_shift;

                    // Sub-step times start at the previous step time; after the loop tim_shift is
                    // back at the current sample time.
                    double tim_shift = samples.get(1)[0] - dt;
                    double pos_x_w;
                    double pos_y_w;

                    for (int i_shift = 0; i_shift < n_steps_shift; i_shift++) {
                        if (GPS_RESTART && GPS_DATA) {
                            // Each sub-step goes through the local correction first, and the sum
                            // is then rotated globally, so a changed local rotation only affects
                            // later displacement.
                            pos_x_w = r11_loc * dx_w_shift + r12_loc * dy_w_shift;
                            pos_y_w = r21_loc * dx_w_shift + r22_loc * dy_w_shift;
                            dxtot = dxtot + pos_x_w;
                            dytot = dytot + pos_y_w;
                        } else { // no GPS direction fusion or GPS not available
                            dxtot = dxtot + dx_w_shift;
                            dytot = dytot + dy_w_shift;
                        }

                        xtot = r11 * dxtot + r12 * dytot;
                        ytot = r21 * dxtot + r22 * dytot;

                        dztot = dztot + dz_w_shift;

                        tim_shift = tim_shift + dt_shift;

                        if (BARO_DATA_FUSION || BARO_ONLY) {
                            // With fusion, the barometer height is only taken on stair steps,
                            // whose snapped vertical value is nonzero. With BARO_ONLY it is taken
                            // whenever a valid reading exists; otherwise ztot keeps its previous
                            // value.
                            if (BARO_DATA_FUSION && (validBaro != 0) && (dxyz_w[2] != 0)) {
                                // combine barometer and ZUPT height when data is available
                                ztot = INITIAL_HEIGHT + height;
                            }

                            if (BARO_ONLY && (validBaro != 0)) {
                                // use barometer height when data is available
                                ztot = INITIAL_HEIGHT + height;
                            }
                        } else { // don't use barometer at all
                            // Without the barometer, the height is the sum of snapped stair
                            // heights above INITIAL_HEIGHT.
                            ztot = INITIAL_HEIGHT + dztot;
                        }

                        // The last sub-step is left out here and is emitted after the GPS
                        // analysis, which may move the position.
                        if ( !GPS_ONLY && i_shift != n_steps_shift-1 )
                            positionValues.add(new RawPosition(tim_shift, -ytot, xtot, ztot, startDirectionGPS));

                    }

                    /*****  Analyse current step *****/
                    if (GPS_DATA) {
                        if (nGPS != 0) {
                            // Heading analysis starts once the IMU path exceeds twice
                            // INIT_ANGLE_DIST. The IMU angle uses the vector (-dy, dx), which
                            // matches the (-ytot, xtot) output frame used for GPS.
                            if (dstot > INIT_ANGLE_DIST * 2) {

                                // calculate angles and step lengths: IMU and GPS heading and step length difference

                                // IMU data rotation in relation to the GPS coordinate axes (passive rotation)
                                angleIMU = Math.atan2((xtot - xtot_old), (ytot_old - ytot)); //angle for current step IMU
                                stepLengthIMU = Math.hypot((xtot - xtot_old), (ytot_old - ytot)); // step length IMU

                                // GPS data rotation
                                angleGPS = Math.atan2((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old)); // angle for current step GPS
                                stepLengthGPS = Math.hypot((xy_GPS[1] - yGPS_old), (xy_GPS[0] - xGPS_old)); // step length GPS

                                // Folds the difference into 0..π, so IMU 3.0 against GPS -3.0
                                // gives 6.0 and then 2π - 6.0 ≈ 0.283.
                                angleDiff = Math.abs(angleIMU - angleGPS);
                                if (angleDiff > Math.PI) {
                                    angleDiff = Math.PI * 2 - angleDiff;
                                }

                                stepLengthDiff = Math.abs(stepLengthIMU - stepLengthGPS);

                                double xy_GPS0 = xy_GPS[0];
                                double xy_GPS1 = xy_GPS[1];

                                // Offset between the GPS point and the output position (-ytot,
                                // xtot); radDev is its change per step length, and curvature is
                                // radDev's change per step length.
                                dxIMU_GPS = (xy_GPS0 + ytot);
                                dyIMU_GPS = (-xtot - (-xy_GPS1));
                                radIMU_GPS = Math.hypot(dxIMU_GPS, dyIMU_GPS);
                                radDev = (radIMU_GPS - radi_old) / dsIMU;
                                curvature = (radDev - radD_old) / dsIMU; // average curvature

                                xy[0] = xtot;
                                xy[1] = ytot;
                                xy[2] = xy_GPS[0];
                                xy[3] = xy_GPS[1];

                                corrCounter++;    // number of corridor steps

                                // The stack entries are copied, so xy can be reused on the next
                                // step.
                                fillCoordStack(lastCoordinates, GPS_ANGLES, xy);
                                fillStack(lastAngles, GPS_ANGLES, angleDiff);
                                // Averages only the three newest heading differences, while the
                                // standard deviation uses the whole stack.
                                avLastAngles = averageValue(lastAngles, 3);
                                standDev = standardDeviation(lastAngles, GPS_ANGLES);

                                fillStack(lastCurvatures, GPS_ANGLES, curvature);
                                avCurvature = averageValue(lastCurvatures, GPS_ANGLES);

                                fact = GPS_QUAL_FUNCT;
                                fact1 = 1.0;
                                fact2 = 1.0;

                                if (standDev <= GPS_STAND_DEV) {
                                    // Widens the restart radius linearly: 1.3 at zero deviation
                                    // down to 1.0 at the threshold. For example, 0.075 of 0.15
                                    // gives 1.15; fact2 does the same for curvature.
                                    fact1 = fact + (1 - fact) * (standDev) / GPS_STAND_DEV;
                                }
                                if (Math.abs(avCurvature) <= GPS_CURV) {
                                    fact2 = fact + (1 - fact) * Math.abs(avCurvature) / GPS_CURV;
                                }

                                xGPS_old = xy_GPS[0];
                                yGPS_old = xy_GPS[1];

                                // The catch radius grows by GPS_CATCH_RADIUS for each consecutive
                                // matching step. Three matches give 3.0, eight are capped at 7.0,
                                // and a mismatch makes it 0.
                                if ((angleDiff <= (GPS_CATCH_ANGLE)) && (stepLengthDiff < (GPS_STEP_DIFF))) { // parameter counters for catching
                                    parCounter++;

                                } else {
                                    parCounter = 0;
                                }
                                factorGPS = parCounter;

                                catchGPS = Math.min(MAX_CATCH_RADIUS, GPS_CATCH_RADIUS * factorGPS);

                                /*****  Catching ******/
                                if (GPS_CATCH && angleDiff <= (GPS_CATCH_ANGLE) && radIMU_GPS <= catchGPS) {
                                    parCounter = 0;

                                    // Snaps to GPS so that (-ytot, xtot) equals xy_GPS. dxtot and
                                    // dytot take the transposed rotation, which inverts the
                                    // rotation, so the next step continues from the GPS point.
                                    xtot = xy_GPS[1];
                                    ytot = -xy_GPS[0];
                                    dxtot = r11 * xtot + r21 * ytot;
                                    dytot = r12 * xtot + r22 * ytot;

                                    /*****  Update ZUPT heading and ZUPT position solution ******/
                                } else if (GPS_RESTART && (Math.abs(avCurvature) <= GPS_CURV) && (corrCounter >= GPS_ANGLES)
                                        && (radIMU_GPS < (MAX_CATCH_RADIUS * fact1 * fact2)) && (standDev < GPS_STAND_DEV) && ((avLastAngles < GPS_MAX_AV_ANGLE) && (avLastAngles > GPS_MIN_AV_ANGLE))) {

                                    // Restart needs a straight, consistent corridor: low
                                    // curvature, a full stack, low angle spread and a mean angle
                                    // inside the band. It snaps like the catch branch and then
                                    // estimates a heading correction.
                                    parCounter = 0;
                                    corrCounter = 0;

                                    xtot = xy_GPS[1];
                                    ytot = -xy_GPS[0];
                                    dxtot = r11 * xtot + r21 * ytot;
                                    dytot = r12 * xtot + r22 * ytot;

                                    // The correction compares the GPS path and the IMU path from
                                    // the oldest stacked step to the current one.
                                    xtot_Start = lastCoordinates[GPS_ANGLES - 1][0];
                                    ytot_Start = lastCoordinates[GPS_ANGLES - 1][1];
                                    xGPS_Start = lastCoordinates[GPS_ANGLES - 1][2];
                                    yGPS_Start = lastCoordinates[GPS_ANGLES - 1][3];

                                    xtot_End = lastCoordinates[0][0];
                                    ytot_End = lastCoordinates[0][1];

                                    double xDiff_GPS = xy_GPS[0] - xGPS_Start;
                                    double yDiff_GPS = xy_GPS[1] - yGPS_Start;

                                    // Unit vector of the GPS path; identical start and end points
                                    // give a zero norm.
                                    xPosGPS = xDiff_GPS / Math.hypot(xDiff_GPS, yDiff_GPS);
                                    yPosGPS = yDiff_GPS / Math.hypot(xDiff_GPS, yDiff_GPS);

                                    double xDiff_IMU = (xtot_End - xtot_Start);
                                    double yDiff_IMU = (ytot_Start - ytot_End);

                                    // The IMU path unit vector is taken as (-dy, dx) in the output
                                    // frame, the same as the initial-angle estimate.
                                    xPosIMU = yDiff_IMU / Math.hypot(xDiff_IMU, yDiff_IMU);
                                    yPosIMU = xDiff_IMU / Math.hypot(xDiff_IMU, yDiff_IMU);

                                    // Solves for the sine part of the rotation taking the IMU unit
                                    // vector (a, b) to the GPS one (c, d). The result equals b*c -
                                    // a*d; for example IMU (1, 0) and GPS (0, 1) give -1.
                                    r12_test = -(yPosGPS - (xPosGPS * yPosIMU / xPosIMU)) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                                    double angleDiff_GPS = Math.abs(r12_test - r12) - angleDiff;
                                    // A correction is requested only when its change from r12,
                                    // less the current angle difference, is below
                                    // GPS_MAX_HEAD_DIF.
                                    if (angleDiff_GPS < GPS_MAX_HEAD_DIF) {
                                        currentGPSDirection = false;
                                    }
                                }
                            }
                        }
                    }


                    if (!GPS_ONLY) { // log and display ZUPT solution
                        // Emits the last sub-step, possibly snapped; in GPS_ONLY mode the GPS
                        // point is emitted instead.
                        positionValues.add(new RawPosition(tim_shift, -ytot, xtot, ztot, startDirectionGPS));
                    } else {
                        positionValues.add(new RawPosition(samples.get(1)[0], xy_GPS[0], xy_GPS[1], ztot, startDirectionGPS));
                    }


                    /*####  Set initial GPS angle parameter ####*/
                    if (GPS_DATA) {
                        // Runs once, when the IMU path first reaches INIT_ANGLE_DIST. It sets the
                        // global rotation that aligns the IMU displacement with the GPS offset
                        // from the first fix.
                        if ( INIT_GPS_ANGLE && !startDirectionGPS && dstot >= INIT_ANGLE_DIST) {
                            startDirectionGPS = true;

                            if (nGPS!=0) {
                                xPosGPS = xy_GPS[0] / Math.hypot(xy_GPS[0], xy_GPS[1]);
                                yPosGPS = xy_GPS[1] / Math.hypot(xy_GPS[0], xy_GPS[1]);

                                xPosIMU = -dytot / Math.hypot(dxtot, dytot);
                                yPosIMU = dxtot / Math.hypot(dxtot, dytot);

                                // With unit vectors, r12 = b*c - a*d and r11 = a*c + b*d, so r11²
                                // + r12² = 1. For example IMU (1, 0) and GPS (0, 1) give r11 = 0
                                // and r12 = -1, which maps (1, 0) to (0, 1).
                                r12 = -(yPosGPS - (xPosGPS * yPosIMU / xPosIMU)) / (xPosIMU + yPosIMU * yPosIMU / xPosIMU);
                                r21 = -r12;
                                r11 = (xPosGPS - (yPosIMU * r12)) / xPosIMU;
                                r22 = r11;
                            }
                        }


                        // Applies the restart correction as the new local rotation when its
                        // heading in degrees reaches GPS_MIN_HEADING less the current GPS
                        // distance. It reuses xPosGPS and yPosIMU as last assigned.
                        if (GPS_RESTART && !currentGPSDirection) {
                            currentGPSDirection = true;

                            if (nGPS != 0 && ((Math.abs(Math.toDegrees(Math.asin(r12_test))) >= GPS_MIN_HEADING - radIMU_GPS) || (avLastAngles > GPS_MAX_AV_ANGLE))) {

                                r12_loc = r12_test;
                                r21_loc = -r12_loc;
                                r11_loc = (xPosGPS - (yPosIMU * r12_loc)) / xPosIMU;
                                r22_loc = r11_loc;
                            }
                        }
                    }

                    // log steps
                    if (LOG_STEP)
                        printSteps(samples.get(1)[0],
                                nAllStep,
                                dt,
                                dstot,
                                xtot,
                                ytot,
                                ztot,
                                INITIAL_HEIGHT + dztot,
                                radIMU_GPS,
                                xy_GPS[0],
                                xy_GPS[1],
                                angleIMU,
                                angleGPS,
                                angleDiff,
                                catchGPS,
                                stepLengthIMU,
                                stepLengthGPS,
                                stepLengthDiff,
                                standDev,
                                r11,
                                r11_loc,
                                avCurvature,
                                avLastAngles,
                                MAX_CATCH_RADIUS * fact1 * fact2);

                }

                // Every detected step, accepted or not, starts a fresh displacement, time and path
                // accumulation.
                for (int i = 0; i < 3; i++) dxyz_w[i] = 0;
                dt = 0;
                deltaWeg = 0;

            } else { // no step

                // Without a step, time accumulates up to T_STEP_MAX. Then the displacement is
                // dropped, but deltaWeg keeps growing.
                if (dt < T_STEP_MAX) {
                    dt = dt + dt_IMU;

                } else {
                    for (int i = 0; i < 3; i++) dxyz_w[i] = 0;
                    dt = 0;
                }
            }

            // Velocities calculation
            new_values[0] = samples.get(1)[0];

            for (int i_new = 1; i_new <= 3; i_new++) {

                // Trapezoid integration of acceleration to velocity, starting from zero after a
                // step.
                double Aneu = (samples.get(1)[i_new] + samples.get(0)[i_new]) / 2;
                new_values[i_new] = (lastVelocityResult_inta[i_new] + Aneu * dt_IMU);

                speed[i_new - 1] = new_values[i_new];

                // The displacement uses the mean of the old and new velocity over dt_IMU and adds
                // to the step accumulator.
                Aneu = (new_values[i_new] + lastVelocityResult_inta[i_new]) / 2;
                dxyz[i_new - 1] = (Aneu * dt_IMU);
                dxyz_w[i_new - 1] += dxyz[i_new - 1];

            }

            // Summing 3D path length gives the MIN_WEG test for step acceptance.
            deltaWeg += Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);

            positionOutputValues.add(new_values);
            // A fresh new_values array is created each iteration, so later writes go to a new
            // array.
            lastVelocityResult_inta = new_values;


            // Prints on every iteration while exactly one step has been counted.
            if (LOG_PARAMETERS && nstep == 1)
                printParam(V_PRECISION, AM_PRECISION, T_STEP_MIN, T_STEP_MAX, MIN_WEG, MIN_INT, ANZ_NULLWERTE, LOOK_AHEAD, SPEED_FACTOR_A, SPEED_FACTOR_B, SPEED_FACTOR_C, IF_TREPPE, STUFEN_HOEHE, STUFEN_BREITE, T_PRECISION, GPS_ONLY, GPS_DATA, INIT_GPS_ANGLE, GPS_CATCH, GPS_RESTART, INIT_ANGLE_DIST, GPS_CATCH_RADIUS, MAX_CATCH_RADIUS, GPS_CATCH_ANGLE, GPS_STAND_DEV, GPS_MIN_HEADING, GPS_STEP_DIFF, GPS_CURV, GPS_ANGLES, GPS_MAX_HEAD_DIF, GPS_MIN_AV_ANGLE, GPS_MAX_AV_ANGLE, GPS_QUAL_FUNCT, BARO_ONLY, BARO_DATA_FUSION, BSTACK, BSTEPSTACK, INITIAL_HEIGHT, BIM_INTERACTION, ANGLE_ESTIMATION, START_DISTANCE);


        }

        return positionValues;

    }

    // push a value onto the stack, dropping the oldest one
    private static void fillStack(double stack[], int size, double value) {
        // Shifts from the end toward the front, so no value is overwritten before it is copied;
        // index 0 holds the newest value.
        for (int i = size - 1; i >= 1; i--)
            stack[i] = stack[i - 1];
        stack[0] = value;
    }

    private static void fillCoordStack(double stack[][], int size, double value[]) {
        // Shifts all four columns of each row one place toward the end, then copies value into row
        // 0 element by element.
        for (int j = 0; j < 4; j++)
            for (int i = size - 1; i >= 1; i--)
                stack[i][j] = stack[i - 1][j];
        for (int j = 0; j < 4; j++)
            stack[0][j] = value[j];
    }

    // calculate standard deviation of an array
    public static double standardDeviation(double data[], int size) {
        // Uses the sample form dividing by size - 1, so size must be at least 2. For example {0.1,
        // 0.2, 0.3} gives mean 0.2, squares summing to 0.02, and sqrt(0.01) = 0.1.
        double mean = averageValue(data, size);
        double dataSD = 0.0;
        for (int i = 0; i < size; i++)
            dataSD += Math.pow((data[i] - mean), 2);
        dataSD = Math.sqrt(dataSD / (size - 1));
        return dataSD;
    }

    // calculate average value of an array
    public static double averageValue(double data[], int size) {
        double average = 0.0;
        // Averages the first size entries, which are the newest in the stacks; a size of 0 gives
        // NaN.
        for (int i = 0; i < size; i++) average += data[i];
        average =(average/size);
        return average;
    }

    public void printSteps(double time, int nAllSteps, double dt, double deltaWeg, double dxtot, double dytot, double ztot, double hotot, double err, double xy_1, double xy_2, double angleIMU, double angleGPS, double angleDiff, double catchGPS, double stepLengthIMU, double stepLengthGPS, double stepLengthDiff, double standDev, double r11, double r11_loc, double avCurvature, double avAngleLast, double maxCatchRadius) {
        // Prints one tab-separated step line: position as (-dytot, dxtot), matching the emitted
        // frame; angles in degrees; and both rotations as acos angles in degrees.
        System.out.println("Step\t" + time + "\t" + nAllSteps + "\t" + dt + "\t" + deltaWeg + "\t" + -dytot + "\t" + dxtot + "\t" + ztot + "\t" + hotot + "\t" + err + "\t" + xy_1 + "\t" + xy_2 + "\t" + Math.toDegrees(angleIMU) + "\t" + Math.toDegrees(angleGPS) + "\t" + angleDiff + "\t" + catchGPS + "\t" + stepLengthIMU + "\t" + stepLengthGPS + "\t" + stepLengthDiff + "\t" + standDev + "\t" + Math.toDegrees(Math.acos(r11)) + "\t" + Math.toDegrees(Math.acos(r11_loc)) + "\t" + avCurvature + "\t" + avAngleLast + "\t" + maxCatchRadius);
    }

    public void printZUPT(int nstep, double[] samples, double saveSpeed3D, double averageAcc, double factorV, double minSpeed3D, double minAverageAcc, double dt, double deltaWeg, double maxSpeed3D, double[] dxyz_w, double dxtot, double dytot, double dztot, double temp1, double temp2, boolean ifStepStair, double factorSD, boolean cond12, boolean cond13, boolean cond14, boolean cond15, boolean cond16, boolean cond18) {
        // Prints one tab-separated line of the step-detection inputs, thresholds and condition
        // flags.
        System.out.println(nstep + "\t" + samples[0] + "\t" + samples[1] + "\t" + samples[2] + "\t" + samples[3] + "\t" + saveSpeed3D + "\t" + averageAcc + "\t" + factorV + "\t" + minSpeed3D + "\t" + minAverageAcc + "\t" + dt + "\t" + deltaWeg + "\t" + maxSpeed3D + "\t" + dxyz_w[0] + "\t" + dxyz_w[1] + "\t" + dxyz_w[2] + "\t" + dxtot + "\t" + dytot + "\t" + dztot + "\t" + temp1 + "\t" + temp2 + "\t" + ifStepStair + "\t" + factorSD + "\t"
                + (cond12) + "\t" + (cond13) + "\t" + (cond14) + "\t" + (cond15) + "\t" + (cond16) + "\t" + (cond18));
    }

    private void printParam(double v, double am, double tsMin, double tsMax, double minWeg, double minInt, int anzNullwerte, int lookAhead, double speedFactorA, double speedFactorB, double speedFactorC, boolean ifTreppe, double stufenHoehe, double treppenBreite, double treppenPr, boolean GPS_only, boolean GPS_aug, boolean init_GPS, boolean GPS_catch, boolean GPS_restart, double init_angleDist, double catchRadius, double maxCatchRadius, double GPS_catch_angle, double GPS_standDev, double GPS_minHead, double GPS_headDiff, double xy_curv, int arraySize_xy, double GPS_maxHeadDiff, double GPS_minAvAngle, double GPS_maxAvAngle, double GPS_qual, boolean baroOnly, boolean baroDataFusion, int barometerStack, int barometerStepHightStacksize, double INITIAL_HEIGHT, boolean bim_interaction, boolean INIT_ANGLE, double INIT_STEPS) {
        // Prints the configuration in four tab-separated blocks: general, step detection, GPS
        // fusion and barometer.
        System.out.println("General Parameters\n" +
                "BIM_INTERACTION\t" + bim_interaction +
                "\tANGLE_ESTIMATION\t" + INIT_ANGLE +
                "\tSTART_DISTANCE\t" + INIT_STEPS);
        System.out.println("Integration3Foot Parameters\n" +
                "V_PRECISION\t" + v +
                "\tAM_PRECISION\t" + am +
                "\tT_STEP_MIN\t" + tsMin +
                "\tT_STEP_MAX\t" + tsMax +
                "\tMIN_WEG\t" + minWeg +
                "\tMIN_INT\t" + minInt + "\n" +
                "ANZ_NULLWERTE\t" + anzNullwerte +
                "\tLOOK_AHEAD\t" + lookAhead +
                "\tSPEED_FACTOR_A\t" + speedFactorA +
                "\tSPEED_FACTOR_B\t" + speedFactorB +
                "\tSPEED_FACTOR_C\t" + speedFactorC +
                "\tIF_TREPPE\t" + ifTreppe + "\n" +
                "STUFEN_HOEHE\t" + stufenHoehe +
                "\tSTUFEN_BREITE\t" + treppenBreite +
                "\tT_PRECISION\t" + treppenPr);

        System.out.println("GPS Fusion Parameters\n" +
                "GPS_ONLY\t" + GPS_only +
                "\tGPS_DATA\t" + GPS_aug +
                "\tINIT_GPS_ANGLE\t" + init_GPS +
                "\tGPS_CATCH\t" + GPS_catch +
                "\tGPS_RESTART\t" + GPS_restart +
                "\tINIT_ANGLE_DIST\t" + init_angleDist + "\n" +
                "GPS_CATCH_RADIUS\t" + catchRadius +
                "\tMAX_CATCH_RADIUS\t" + maxCatchRadius +
                "\tGPS_CATCH_ANGLE\t" + GPS_catch_angle +
                "\tGPS_STAND_DEV\t" + GPS_standDev +
                "\tGPS_MIN_HEADING\t" + GPS_minHead +
                "\tGPS_STEP_DIFF\t" + GPS_headDiff + "\n" +
                "GPS_CURV\t" + xy_curv +
                "\tGPS_ANGLES\t" + arraySize_xy +
                "\tGPS_MAX_HEAD_DIF\t" + GPS_maxHeadDiff +
                "\tGPS_MIN_AV_ANGLE\t" + GPS_minAvAngle +
                "\tGPS_MIN_AV_ANGLE\t" + GPS_maxAvAngle +
                "\tGPS_QUAL_FUNCT\t" + GPS_qual);

        System.out.println("Barometer Fusion Parameters\n" +
                "BARO_ONLY\t" + baroOnly +
                "\tBARO_DATA_FUSION\t" + baroDataFusion +
                "\tBSTACK\t" + barometerStack +
                "\tBSTEPSTACK\t" + barometerStepHightStacksize +
                "\tINITIAL_HEIGHT\t" + INITIAL_HEIGHT);
    }

}
