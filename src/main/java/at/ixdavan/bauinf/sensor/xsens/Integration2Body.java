/*
 * Turns sensor samples from a body-, head- or low-mounted unit into a walked path by counting
 * steps. Each sample is shifted into the inherited samples window, and a step is accepted at a
 * large enough peak of column 3 once the minimum interval has passed. Each step then moves the
 * position a set length along the heading in column 15. Between steps the accelerations are
 * integrated twice, minus a bias averaged over quiet samples, and that displacement is used only
 * for height changes and for short stair-like steps. Totals, counters and integrators live in
 * fields, so successive calls to positionFromAcceleration continue the same path.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Methods for Integration2Body
 *
 */
public class Integration2Body extends Integration {

	/** The logger used in this class. */
	private static final Logger log = Logger.getLogger(Integration2Body.class);
	
	/**
	 * Time since the last accepted step or the last window reset; a step is accepted only once
	 * this exceeds dtstep.
	 */
	private double dt;
	private double dxtot;
	private double dytot;
	private double dztot;
	private double dstot;
	private int nstep;
	private int nmit;
	private int naverage;
	private int nstepv;
	private double dx;
	private double dy;
	private double dz;
	private double dtl;
	private double xsi_m;
	private double xsi_old = 0;
	private double angle = 0;
	/**
	 * Running double-integrated displacement; dxyz_w_save holds its value at the last step or
	 * reset, so their difference is the current step's displacement.
	 */
	private double[] dxyz_w = { 0, 0, 0 };
	private double [] dxyz_w_save = { 0, 0, 0 };
	private double [] dxyz = { 0, 0, 0 };
	private double dw_gyro = 0;
	/**
	 * Running mean of axes 1 to 3 over quiet samples; at the next step it is copied to average,
	 * the bias subtracted before integration, if naverage is positive.
	 */
	private double[] mittelwert = { 0, 0, 0 };
	private double [] average = { 0, 0, 0 };
	private double dtr;
	private double dv_local;
	private double dv_local_old;
	private double dvm_local;
	private double dvm_local_old;
	private boolean toobig = false;
	/**
	 * Velocity and displacement rows, filled only with debug logging on; they grow with every
	 * sample and are not cleared here.
	 */
	private ArrayList <double[]>data_v= new ArrayList<double[]>();
	private ArrayList <double[]>data_d= new ArrayList<double[]>();
	private double dtstep;
	private double[] last_data_d = {0,0,0,0};

	public final int SENSOR_POSITION;
	public final double A_DIFF;
	public final double T_DIFF;
	public final double T_DIFF_TREPPE;
	public final double M_PRECISION;
	public final double STEP_TIMEINTERVAL;
	public final double ANGLE_INTERVAL;
	public final int LOOK_AHEAD_FOR_EXTREMAL;
	public final int NSTEPV_LOW;
	public final int NSTEPV_HIGH;
	public final double CHECK_V;
	public final boolean CHECK_DIRECTION;
	public final  boolean IF_TREPPE;
	public double STUFEN_HOEHE;
	public double STUFEN_BREITE;
	public final double L_STEP;
	public final double L_STEP_BACKWARD;
	public final double STUFEN_RED_FAKTOR;
	public final double STUFEN_MULT_FAKTOR;
	public double STOCKWERKS_NIVEAU;
	private Calibration calib;
	
	public Integration2Body(Prefs p) {
		super(p);
		SENSOR_POSITION = p.getInt("SENSOR_POSITION", 3); //body=1, head=2, unten=3
		A_DIFF = p.getDouble("A_DIFF", 3);	// threshold - step detection
		T_DIFF = p.getDouble("T_DIFF", 0.6); // minimum time between steps
		T_DIFF_TREPPE = p.getDouble("T_DIFF", 0.5); // minimum time between steps, falls Stufenerkennung
		M_PRECISION = p.getDouble("M_PRECISION", 0.3); // drift prevention
		STEP_TIMEINTERVAL = p.getDouble("STEP_TIMEINTERVAL", 1.2); 
		ANGLE_INTERVAL = p.getDouble("ANGLE_INTERVAL", 2.3);
		LOOK_AHEAD_FOR_EXTREMAL = p.getInt("LOOK_AHEAD_FOR_EXTREMAL", 7);
		NSTEPV_LOW = p.getInt("NSTEPV_LOW", 5);
		NSTEPV_HIGH = p.getInt("NSTEPV_HIGH", 30);
		CHECK_V = p.getDouble("CHECK_V", 0.1);
		CHECK_DIRECTION = p.getBoolean("CHECK_DIRECTION", false);
		IF_TREPPE = p.getBoolean("IF_STAIRS", true);
		STUFEN_HOEHE = p.getDouble("STEP_HEIGHT", 0.15);
		STUFEN_BREITE = p.getDouble("STUFEN_BREITE", 0.3); // muss von Installation abhängen. TODO: von außen übergeben?!
		L_STEP = p.getDouble("L_STEP", 0.9);
		L_STEP_BACKWARD = p.getDouble("L_STEP_BACKWARD", 0.6);
		STUFEN_RED_FAKTOR = p.getDouble("STUFEN_RED_FAKTOR", 0.8);
		STUFEN_MULT_FAKTOR= p.getDouble("STUFEN_MULT_FAKTOR", 1.2);
		STOCKWERKS_NIVEAU = p.getDouble("STOCKWERKS_NIVEAU", 0);
		// The vertical total starts at the configured floor level, so the path heights are
		// absolute.
		dztot = p.getDouble("STOCKWERKS_NIVEAU", 0);
		
		// new Calibration
		calib = new Calibration(true, p);
		
		// init step length values:
		dtr = L_STEP;
		dtstep = T_DIFF;

	}

	@Override
	public int getNumOfSamplesNeeded() {
		// The window holds the candidate at index 1, its predecessor at index 0 and
		// LOOK_AHEAD_FOR_EXTREMAL later samples; with the default of 7 this is 9 samples.
		return LOOK_AHEAD_FOR_EXTREMAL + 2;
	}

	@Override
	protected Calibration getCalibration() {
		return calib;
	}

	@Override
	public boolean calibrationInitialized() {
		return (calib.getStartwerte() != null);
	}

	@Override
	public void initCalibration(ArrayList<double[]> senDat) {
		// Start values are set up only once, because calibrationInitialized is true after the
		// first set exists.
		if (!calibrationInitialized()) {
			calib.setupInitialValue(senDat);
		}
	}

	
	// für head und body:
	@Override
	public ArrayList<RawPosition> positionFromAcceleration(
			List<double[]> data, List<double[]> senDat) {
		setupForMainLoop(data,senDat);

		ArrayList<RawPosition> walkedPath = new ArrayList<RawPosition>();
		
		double dxyzm; // enorm

		while (data.size() > 0) {
			
			shiftSamplesAndAddNextFromList(data, samples);
		
			// Time step between the two oldest samples; column 0 holds the time.
			double dtIn = samples.get(1)[0] - samples.get(0)[0];
			
			// Extremalstelle angenommen wenn:
			// L_Sonde-1 weitere Werte kleiner.
			boolean peak = true;
			// Index 1 is a peak only if column 3 is positive and none of the following
			// LOOK_AHEAD_FOR_EXTREMAL values is larger. amax is the largest drop from it, gathered
			// only up to the first larger value, where the loop stops.
			if (samples.get(1)[3] <= 0) peak = false;
			double amax = 0.0;
			for (int i = 2; peak && i < LOOK_AHEAD_FOR_EXTREMAL+2 ; i++) {
				// werte werden kleiner - kein peak
				if (samples.get(i)[3] > samples.get(1)[3]) {
					peak = false;
				}
				amax = Math.max (amax, Math.abs (samples.get(1)[3] - samples.get(i)[3]));
			}
			
			// The minimum step interval is lowered when a stair is reachable, so faster stair
			// steps are still counted.
			dtstep = T_DIFF;
			// bei Stufenerkennung: minimale Zeitabstaende herabsetzen:
			if (isStairReachable()) {
				dtstep = T_DIFF_TREPPE;
			}

			// Schritt
			if (peak && amax > A_DIFF && dt > dtstep) {

				// Displacement over this step; on the first step dxyz keeps its earlier value,
				// which is zero on a new object.
				if (nstep > 0) {
					for (int i = 0; i < 3; i++) {
						dxyz[i] = dxyz_w[i] - dxyz_w_save[i];
					}
				}
				dxyzm = Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1]);
				angle = xsi_m = samples.get(0)[15];

				// Integrators are cleared at the first step, so drift gathered before walking
				// began is dropped.
				if (nstep < 1) {
					for (int i = 0; i < 3; i++) {
						dxyz_w[i] = 0;
					}
					dv_local = 0;
					dv_local_old = 0;
					dvm_local = 0;
					dvm_local_old = 0;
				}

				if (naverage > 0) {
					for (int j = 0; j < 3; j++) {
						average[j] = mittelwert[j];
					}
				}


				// falls stufenerkennung
				double dzk = Math.abs(dxyz[2]);

				
				dtr = L_STEP;
				// A backward step is assumed when direction checking is on, after the third step,
				// and the double-integrated column 5 grew by more than CHECK_V over the previous
				// interval.
				if (CHECK_DIRECTION && dvm_local - dvm_local_old > CHECK_V && nstep > 2) {
					dtr =  - L_STEP_BACKWARD;
				}
				
				
				if (nstep> 0) {
					// Shortens the step on turns: a heading change of 1 rad gives 0.9 *
					// |cos(0.5)|, about 0.79.
					dtr = dtr*Math.abs(Math.cos((xsi_m-xsi_old)/2));
				}
				
				dx = dtr * Math.cos(angle);
				dy = dtr * Math.sin(angle);
				dz = 0;

				// The integrated height is used only when it exceeds STUFEN_MULT_FAKTOR *
				// STUFEN_HOEHE, which is 0.18 with defaults.
				if (IF_TREPPE && dzk > STUFEN_MULT_FAKTOR * STUFEN_HOEHE) {
					dz = dxyz[2];
				}
				if (isStairReachable()) {
					// Near a stair, a short horizontal move (below 0.36 with defaults) with a
					// height change above 0.12 becomes exactly one stair: STUFEN_BREITE forward
					// and STUFEN_HOEHE up or down, by the sign of the measured height.
					if (dxyzm < STUFEN_MULT_FAKTOR * STUFEN_BREITE && dzk > STUFEN_RED_FAKTOR * STUFEN_HOEHE) {
						dtr = STUFEN_BREITE;
						dx = dtr * Math.cos(angle);
						dy = dtr * Math.sin(angle);
						dz = dxyz[2] / dzk * STUFEN_HOEHE;
					}
				}

				
				
				dxtot += dx;
				dytot += dy;
				dztot += dz;
				dstot += dtr;

				nstep += 1;
				
				// Axes are swapped and negated according to the mounting; a SENSOR_POSITION other
				// than 1, 2 or 3 records no position.
				if (SENSOR_POSITION == 1) {
					walkedPath.add(new RawPosition(samples.get(0)[0], dytot,
							-dxtot, dztot)); // BODY
				}

				if (SENSOR_POSITION == 2) {
					walkedPath.add(new RawPosition(samples.get(0)[0], -dytot,
							dxtot, dztot)); // HEAD
				}

				if (SENSOR_POSITION == 3) {
					walkedPath.add(new RawPosition(samples.get(0)[0], -dytot,
							-dxtot, dztot)); // UNTEN
				}

				// Per-step state is cleared and the displacement baseline saved, so the next
				// step's dxyz is measured from here.
				xsi_old = xsi_m;
				nmit = 0;
				naverage = 0;
				dw_gyro = 0;

				for (int j = 0; j < 3; j++) {
					dxyz_w_save[j] = dxyz_w[j];
				}

				dtl = 0;
				dx = 0;
				dy = 0;
				dz = 0;
				dvm_local_old = dvm_local;
				dvm_local = 0;
				nstepv = 0;
				dt = 0;

			// kein Schritt
			} else {
				
				dtl += dtIn;

				// Within STEP_TIMEINTERVAL the elapsed time keeps growing and a bias is estimated.
				// Past it, the interval restarts without a step and the displacement baseline
				// moves forward.
				if (dt < STEP_TIMEINTERVAL) {
					dt += dtIn;

					if (nmit == 0) {
						for (int j = 0; j < 3; j++) {
							mittelwert[j] = 0;
						}
					}

					if (nstep > 0) {
						toobig = false;
						for (int j = 1; j < 4; j++) {
							// A sample counts as quiet only if all of axes 1 to 3 stay within
							// M_PRECISION; only quiet samples after the first step feed the mean.
							if (Math.abs(samples.get(1)[j]) > M_PRECISION) {
								toobig = true;
							}
						}
						if (!toobig) {
							nmit += 1;
							// The mean is adopted as bias only after more than 10 quiet samples
							// went into it.
							if (nmit > 10)
								naverage += 1;
							for (int j = 0; j < 3; j++) {
								// Incremental mean: with a mean of 0.1 over 3 samples and a new
								// value of 0.2, nmit is 4 and the result is (0.1*3+0.2)/4 = 0.125.
								mittelwert[j] = (mittelwert[j] * (nmit - 1) + samples
										.get(1)[j + 1])
										/ nmit;
							}
						}
					}
				} else {
					dw_gyro = 0;
					for (int j = 0; j < 3; j++) {
						dxyz_w_save[j] = dxyz_w[j];
					}
					dvm_local_old = dvm_local;
					dvm_local = 0;
					nstepv = 0;
					dt = 0;
				}
			}

			double[]  dataluck = {samples.get(1)[0], 0, 0, 0};
			double[]  data_d_luck = null;
			if (log.isDebugEnabled()) {
				data_d_luck = new double[4];
				System.arraycopy(dataluck, 0, data_d_luck, 0, 4);
			}
			
			//Backward Trapez-Integration der Acceleration
			for (int i = 1; i < 4; i++) {
				// A trapezoid step turns the bias-corrected mean acceleration into velocity, then
				// the mean of the old and new velocity adds to the displacement.
				// lastVelocityResult_inta carries the velocity between samples and between calls.
				dataluck[i] = lastVelocityResult_inta[i] + ((samples.get(1)[i] + samples.get(0)[i])/2 - average[i-1]) * dtIn;
				double factor = (dataluck[i] + lastVelocityResult_inta[i])/2; 

				if (log.isDebugEnabled()) {
					data_d_luck[i] = last_data_d[i] + factor * dtIn;
				}

				dxyz_w[i - 1] += factor* dtIn;
			}

			if (log.isDebugEnabled()) {
				double[]  dataluck2 = new double[4];
				System.arraycopy(dataluck, 0, dataluck2, 0, 4);
				data_v.add(dataluck2);
				data_d.add(data_d_luck);
				last_data_d = data_d_luck;
			}

			//Rotation
			dw_gyro += dtIn * (samples.get(1)[6] + samples.get(0)[6])/2;

			//norm of accelerations
			if (nstepv < NSTEPV_HIGH) {
				// Column 5 is integrated twice only from NSTEPV_LOW to NSTEPV_HIGH samples after a
				// step or reset; dvm_local feeds the backward-step check.
				if (nstepv > NSTEPV_LOW) {
					dv_local += dtIn * (samples.get(1)[5] + samples.get(0)[5]) / 2;
					dvm_local += dtIn * (dv_local_old + dv_local) / 2;
					dv_local_old = dv_local;
				}
				nstepv += 1;
			}
			
			
			// The new velocity is the base for the next sample.
			lastVelocityResult_inta = dataluck;
		}

		return walkedPath;
	}

	/**
	 * Both lists stay empty unless debug logging was on during integration.
	 */
	public ArrayList<double[]> getDataV () {
		return data_v;
	}

	public ArrayList<double[]> getDataD () {
		return data_d;
	}
	
	// braucht nix zusätzliches
	@Override
	public boolean needsPressureOrGPSData() {
		// Only inertial samples are used.
		return false;
	};


}
