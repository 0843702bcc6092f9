/*
 * Dead reckoning by step detection. It looks for a peak in vertical acceleration (field 3) across
 * a look-ahead window and, on each accepted step, adds either a fixed step length along the
 * heading from field 12 or a stair tread and height. A stair is taken when the vertical
 * displacement since the last step is large enough. Between steps it integrates acceleration with
 * the trapezoid rule into per-step displacement (dxyz_w) and integrates field 5 to detect backward
 * steps. All totals persist across calls, so batches must arrive in time order.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class Integration2Body extends Integration {

    private static final Logger log = Logger.getLogger(Integration2Body.class);
    //Parameter die über Konfigurationsdatei geändert werden können bei Versuchspersonen
    private final int SENSOR_POSITION;
    private final double A_DIFF;
    private final double T_DIFF;
    private final double T_DIFF_TREPPE;
    private final double STEP_TIMEINTERVAL;
    private final int LOOK_AHEAD_FOR_EXTREMAL;
    private final int NSTEPV_LOW;
    private final int NSTEPV_HIGH;
    private final double CHECK_V;
    private final boolean CHECK_DIRECTION;
    private final boolean IF_TREPPE;
    private final double STUFEN_HOEHE;
    private final double STUFEN_BREITE;
    private final double L_STEP;
    private final double L_STEP_BACKWARD;
    private final double STUFEN_RED_FAKTOR;
    private Calibration calib;
    private double xsi_old;
    private double xsi_m;
    private double dt;
    private double angle;
    private double dtl;
    private double dtr;
    private double ds_w;
    private double dx;
    private double dy;
    private double dz;
    private double dstot;
    private double dxtot;
    private double dytot;
    private double dztot;
    private double[] dxyz_w;
    private double vZ;
    private double vZ2_Min;
    private double dtstep;
    private boolean step;
    private int nstep;
    private int nstepv;
    private int nxsi;
    private double dv_local;
    private double dv_local_old;
    private double dvm_local;
    private double dvm_local_old;
    private ArrayList<double[]> data_v;
    private ArrayList<double[]> data_d;
    private double[] last_data_d;

    public Integration2Body(Prefs sensorPrefs) {
        super(sensorPrefs);

        //Parameter die über Konfigurationsdatei geändert werden können bei Versuchspersonen
        SENSOR_POSITION = sensorPrefs.getInt("SENSOR_POSITION", 3);
        A_DIFF = sensorPrefs.getDouble("A_DIFF", 3.0);
        T_DIFF = sensorPrefs.getDouble("T_DIFF", 0.6);                 //  Zeit für die Schritterkennung
        T_DIFF_TREPPE = sensorPrefs.getDouble("T_DIFF", 0.5);
        STEP_TIMEINTERVAL = sensorPrefs.getDouble("STEP_TIMEINTERVAL", 1.2); //  Zeit für Schritterkennung
        LOOK_AHEAD_FOR_EXTREMAL = sensorPrefs.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
        NSTEPV_LOW = sensorPrefs.getInt("NSTEPV_LOW", 5);
        NSTEPV_HIGH = sensorPrefs.getInt("NSTEPV_HIGH", 30);
        CHECK_V = sensorPrefs.getDouble("CHECK_V", 0.1);
        CHECK_DIRECTION = sensorPrefs.getBoolean("CHECK_DIRECTION", false);
        IF_TREPPE = sensorPrefs.getBoolean("IF_STAIRS", true);


        //Parameter die an die Treppen angepasst werden
        STUFEN_HOEHE = sensorPrefs.getDouble("STEP_HEIGHT", 0.15);     //  Stufenhöhe
        STUFEN_BREITE = sensorPrefs.getDouble("STUFEN_BREITE", 0.3);     //  Stufenbreite
        L_STEP = sensorPrefs.getDouble("L_STEP", 0.9);
        L_STEP_BACKWARD = sensorPrefs.getDouble("L_STEP_BACKWARD", 0.6);
        STUFEN_RED_FAKTOR = sensorPrefs.getDouble("STUFEN_RED_FAKTOR", 0.8);  //  Faktor für die Stufenerkennung

        calib = new Calibration();
        xsi_old = 0.0;
        // Starting at 1.0 lets the very first peak pass the dt > dtstep test.
        dt = 1.0;
        angle = 0.0;
        ds_w = 0.0;
        dxyz_w = new double[]{0.0, 0.0, 0.0};
        vZ = 0.0;
        vZ2_Min = 100000.0;
        dtstep = T_DIFF;
        // Emitted heights start from this configured level rather than from zero.
        dztot = sensorPrefs.getDouble("STOCKWERKS_NIVEAU", 0.0);
        dtr = L_STEP;
        step = false;

        data_v = new ArrayList<double[]>();
        data_d = new ArrayList<double[]>();
        last_data_d = new double[]{0.0, 0.0, 0.0, 0.0};
    }

    /*
     * (non-Javadoc)
     *
     * @see at.ixdavan.bauinf.sensor.android.Integration#getNumOfSamplesNeeded()
     */
    @Override
    public int getNumOfSamplesNeeded() {
        // With the default look-ahead of 7 the window is 9 samples. Index 0 is the previous
        // sample, index 1 is the peak candidate and indices 2-8 are the look-ahead.
        return LOOK_AHEAD_FOR_EXTREMAL + 2;
    }

    /*
     * (non-Javadoc)
     *
     * @see at.ixdavan.bauinf.sensor.android.Integration#getCalibration()
     */
    @Override
    protected Calibration getCalibration() {
        return calib;
    }

    /*
     * (non-Javadoc)
     *
     * @see at.ixdavan.bauinf.sensor.android.Integration#calibrationInitialized()
     */
    @Override
    public boolean calibrationInitialized() {
        // Calibration counts as initialized as soon as a baseline has been stored.
        return calib.getStartwerte() != null;
    }

    /*
     * (non-Javadoc)
     *
     * @see at.ixdavan.bauinf.sensor.android.Integration#initCalibration(java.util.ArrayList)
     */
    @Override
    public void initCalibration(ArrayList<double[]> samples) {
        if (!calibrationInitialized()) {
            calib.setupInitialValue(samples);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see at.ixdavan.bauinf.sensor.android.Integration#positionFromAcceleration(java.util.ArrayList)
     */
	@Override
	public ArrayList<double[]> positionFromAcceleration(ArrayList<double[]> data) {
	    // The returned origin is ignored here. If the window is still incomplete, this drains
	    // data, so the loop below does not run.
	    setupForMainLoop(data);
	    ArrayList<double[]> pos = new ArrayList<double[]>();

	    while (data.size() > 0) {

	        shiftSamplesAndAddNextFromList(data);

	        // Time difference between this an the last sample
	        double d_t = samples.get(1)[0] - samples.get(0)[0];

	        // Look for a peak.
	        // Also check if the current element is above 2
	        boolean isVert = samples.get(1)[3] > 2.0;
	        double a_difCalc = 0.0;
	        // The candidate must exceed 2.0 and be at least every look-ahead value, and the loop
	        // ends at the first larger value. a_difCalc becomes the largest drop from the peak.
	        for (int i = 2; isVert && i < LOOK_AHEAD_FOR_EXTREMAL + 2; i++) {
	            isVert = isVert && ((samples.get(i)[3] <= samples.get(1)[3]));
	            double a_m = (samples.get(i - 1)[3] + samples.get(i)[3]) / 2.0;
	            double d_t_m = samples.get(i)[0] - samples.get(i - 1)[0];
	            vZ += a_m * d_t_m;
	            vZ2_Min = Math.min(vZ2_Min, vZ*vZ);
	            a_difCalc = Math.max(a_difCalc, Math.abs(samples.get(1)[3] - samples.get(i)[3]));
	        }

	        dtstep = T_DIFF;
	        if(isStairReachable()) dtstep = T_DIFF_TREPPE;

	        // limits for amplitude and time to prevent "false" steps
	        if (isVert && a_difCalc > A_DIFF && dt > dtstep) {
	            step = true;

	            // average heading, overwritten below
	            xsi_m /= nxsi;

	            // The heading is taken from field 12 of the previous sample and converted from
	            // degrees to radians.
	            xsi_m = samples.get(0)[12];
	            xsi_m = (xsi_m * Math.PI) / 180;
	            angle = xsi_m;

	            // Before the first step, the displacement and direction integrals are cleared.
	            if (nstep < 1) {
	                for (int i = 0; i < 3; i++) {
	                    dxyz_w[i] = 0.0;
	                }
	                dv_local = 0.0;
	                dv_local_old = 0.0;
	                dvm_local = 0.0;
	                dvm_local_old = 0.0;
	            }

	    	    //vertikale Verschiebung seit dem letzten Schritt, um Treppen erkennen zu können
	    	    double dztot_max_diff = Math.abs(dxyz_w[2]);

	    	    // The step counts as flat when stairs are disabled and not reachable, or when the
	    	    // vertical displacement since the last step is below 0.8 × 0.15 = 0.12 with the
	    	    // defaults. Otherwise it is treated as a stair step.
	    	    if((!IF_TREPPE && !isStairReachable()) || dztot_max_diff < (STUFEN_RED_FAKTOR * STUFEN_HOEHE)){

	    		    // A backward step needs the direction check enabled, a rise in the field-5
	    		    // integral above CHECK_V and more than two earlier steps.
	    		    if (CHECK_DIRECTION && (dvm_local - dvm_local_old) > CHECK_V && (nstep > 2))
	    		    {
	    		    	dtr = -L_STEP_BACKWARD;
	    		    }
	    		    else {
	    		    	dtr = L_STEP;
	          	    }

	        		if (nstep > 0) {
	        			//Korrektur der Phi-Variation
	        			dtr = dtr*Math.abs(Math.cos((xsi_m-xsi_old)/2.0));
	    	        }

	        		dx = Math.cos(angle)*dtr;
	    	        dy = Math.sin(angle)*dtr;
	    	        dz = 0.0;
	            }
	        	else{ //Stufe erkannt

	    	        dtr = STUFEN_BREITE;
	    	        dx = Math.cos(angle)*dtr;
	    	        dy = Math.sin(angle)*dtr;
	    	        // Moves one stair height opposite to the sign of the measured vertical
	    	        // displacement. For example, dxyz_w[2] = 0.2 gives dz = -0.15.
	    	        dz = -dxyz_w[2]/dztot_max_diff*STUFEN_HOEHE;
	        	}

	    	    dxtot += dx;
	    	    dytot += dy;
	    	    dztot += dz;
	    	    dstot += dtr;

	    	    nstep++;

	    	    // Only values 1 and 2 emit positions, in the order time, y total, x total, z
	    	    // total. Value 2 negates the y total.
	    	    if(SENSOR_POSITION == 1)
	    	    {
	    	    	System.out.println("IF1: " + samples.get(0)[0]);
	    	        pos.add(new double[]{samples.get(0)[0], dytot, dxtot, dztot});
	    	    }

	    	    if(SENSOR_POSITION == 2)
	    	    {
	    	    	System.out.println("IF2: " + samples.get(0)[0]);
	    	        pos.add(new double[]{samples.get(0)[0], -dytot, dxtot, dztot});
	    	    }

	    		// Per-step accumulators are reset, and dt = 0 makes the next step wait at least
	    		// dtstep.
	    		xsi_old = xsi_m;
	    		xsi_m = 0.0;
	    	    nxsi  = 0;
	    	    dtl   = 0.0;
	    	    dx = 0;
	    	    dy = 0;
	    	    dz = 0;

	    	    dvm_local_old = dvm_local;
	    	    dvm_local = 0.0;
	    	    nstepv = 0;
	    	    dt = 0.0;

	    	    for (int i = 0; i < 3; i++) {dxyz_w[i] = 0;}

	        } else {
	            // Without a step, time and heading are accumulated until dt reaches
	            // STEP_TIMEINTERVAL, and then the accumulators reset. With the defaults, after 1.2
	            // s without a step dt returns to 0, and another 0.6 s must pass before a step is
	            // accepted.
	            dtl += d_t;
	            if (dt < STEP_TIMEINTERVAL) {
	                dt += d_t;
	                nxsi += 1;
	                xsi_m += (samples.get(1)[12] * Math.PI) / 180;
	            } else {
	                xsi_m = 0.0;
	                nxsi = 0;
	                dvm_local_old = dvm_local;
	                dvm_local = 0.0;
	                nstepv = 0;
	                dt = 0.0;
	            }
	        }
	        double[] tmp_out = new double[]{samples.get(1)[0], 0, 0, 0};

	        double[] tmp_d = null;
	        // These traces are kept only with debug logging on, and getDataV and getDataD return
	        // them.
	        if (log.isDebugEnabled()) {
	            tmp_d = new double[4];
	            System.arraycopy(tmp_out, 0, tmp_d, 0, 4);
	        }

	        // For fields 1-3, the mean of two accelerations times d_t is added to the previous
	        // value. The mean of the old and new values times d_t is then added to dxyz_w. For
	        // example, a previous value of 0, accelerations 1.0 and 1.2, and d_t 0.02 give 0.022.
	        for (int i = 1; i < 4; i++) {
	            double m_a = (samples.get(1)[i] + samples.get(0)[i]) / 2.0;


	            tmp_out[i] = lastResult_inta[i] + m_a * d_t;

	            // On a step, the vertical value and vertical displacement are zeroed before this
	            // sample's share is added, and the step flag is cleared.
	            if (step && i == 3) {
	                tmp_out[3] = 0.0;
	                dxyz_w[2] = 0.0;

	                step = false;
	            }

	            // calculate the global movement from last time stamp
	            m_a = (tmp_out[i] + lastResult_inta[i]) / 2;

	            if (log.isDebugEnabled()) {
	                tmp_d[i] = last_data_d[i] + m_a * d_t;
	            }
	            dxyz_w[i - 1] += m_a * d_t;
	        }
	        if (log.isDebugEnabled()) {
	            double[] tmp_out_copy = new double[4];
	            System.arraycopy(tmp_out, 0, tmp_out_copy, 0, 4);
	            data_v.add(tmp_out_copy);
	            data_d.add(tmp_d);
	            last_data_d = tmp_d;
	        }
	        // laufrichtung bestimmen, Länge des Rechenintervalls abschätzen
	        if (nstepv < NSTEPV_HIGH) {
	            if (nstepv > NSTEPV_LOW) {
	                double acc_tmp = samples.get(1)[5] + samples.get(0)[5];
	                acc_tmp = dv_local + (acc_tmp * d_t / 2);
	                dvm_local += d_t * (dv_local_old + acc_tmp) / 2;
	                dv_local_old = acc_tmp;
	                dv_local = acc_tmp;
	            }
	            nstepv += 1;
	        }

	        // This result is the starting value for the next sample's integration.
	        lastResult_inta = tmp_out;

	        // vertical velocity continues from the integrated value
	        vZ = lastResult_inta[3];

	    }

	    return pos;
	}
    /**
     * The list stays empty unless debug logging was on while integrating.
     */
    public ArrayList<double[]> getDataV() {
        return data_v;
    }

    public ArrayList<double[]> getDataD() {
        return data_d;
    }
}
