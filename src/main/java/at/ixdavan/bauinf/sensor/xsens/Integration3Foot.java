/*
 * Builds a walked path from foot-mounted inertial samples by finding the moments the foot is at
 * rest and resetting the integrated velocity there. For each incoming sample, a look-ahead over
 * the inherited samples window computes smoothed acceleration magnitudes and forward-integrated
 * speeds. Their minima, scaled by a factor from the peak speed since the last step, decide whether
 * index 1 ends a step. Between steps the accelerations are integrated twice into dxyz_w. At a step
 * that displacement, with its height snapped to stairs, is spread over evenly timed path points;
 * fields carry all state between calls.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Methods for Integration3Foot
 * 
 */
public class Integration3Foot extends Integration {

	/**
	 * Time since the last step; once it reaches T_STEP_MAX, the displacement gathered so far is
	 * discarded.
	 */
	private double dt = 0;
	private double deltaWeg = 0;
	private double dxtot;
	private double dytot;
	private double dztot;
	private double dstot;
	private int nstep = 0;
	private int nstep_Print = 0;
	private int nstepold = 0;
	/**
	 * Displacement integrated since the last step; cleared at each step or timeout.
	 */
	private double[] dxyz_w = { 0, 0, 0 };
	private double[] dxyz = { 0, 0, 0 };
	/**
	 * Start velocity for the look-ahead integration; every sample overwrites it with the newest
	 * velocity.
	 */
	private double[] speed = { 0, 0, 0 };
	private double factorVelocity;
	private double ds_a;
	private double speed3D;
	/**
	 * Highest window-start speed since the last step; it sets the detection factor.
	 */
	private double maxSpeed3D;
	private double minSpeed3D;
	private double averageAcc;
	private double minAverageAcc;
	private double saveSpeed3D;
	private double lastSaveAverageAcc;
	private double saveAverageAcc;
	private double squareSpeed;
	private double squareAverageAcc;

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
	private Calibration calib;

	public Integration3Foot(Prefs p) {
		super(p);
		V_PRECISION = p.getDouble("V_PRECISION", 0.3); //drift prevention
		AM_PRECISION = p.getDouble("AM_PRECISION", 0.5); //drift prevention
		T_STEP_MIN = p.getDouble("T_STEP_MIN", 0.5); // minimal time for step
		T_STEP_MAX = p.getDouble("T_STEP_MAX", 2.0); // maximal time for step
		MIN_WEG = p.getDouble("MIN_WEG", 0.3); // regression
		MIN_INT = p.getDouble("MIN_INT", 0.1); // regression
		ANZ_NULLWERTE = p.getInt("ANZ_NULLWERTE", 5);
		LOOK_AHEAD = p.getInt("LOOK_AHEAD", 20);
		SPEED_FACTOR_A = p.getDouble("SPEED_FACTOR_A", 0.06);
		SPEED_FACTOR_B = p.getDouble("SPEED_FACTOR_B", -0.2);
		SPEED_FACTOR_C = p.getDouble("SPEED_FACTOR_C", 1.2);
		IF_TREPPE = p.getBoolean("IF_STAIRS", true);
		STUFEN_HOEHE = p.getDouble("STEP_HEIGHT", 0.15);
		STUFEN_BREITE = p.getDouble("STUFEN_BREITE", 0.3); // muss von Installation abhängen. TODO: von außen übergeben?!
		T_PRECISION = p.getDouble("T_PRECISION", 0.12);
		
		// new Calibration
		calib = new Calibration(true, p);
	}

	@Override
	public int getNumOfSamplesNeeded() {
		// The look-ahead reaches index LOOK_AHEAD + ANZ_NULLWERTE - 2, so with defaults 25 samples
		// are kept.
		return LOOK_AHEAD + ANZ_NULLWERTE;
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
	public void initCalibration(ArrayList <double[]> senDat) {
		if (!calibrationInitialized()) {
			calib.setupInitialValue(senDat);
		}
	}

	@Override
	public ArrayList<RawPosition> positionFromAcceleration(List<double[]> data, List<double[]> senDat) {
		ArrayList<double[]> outputSamples = setupForMainLoop(data, senDat);
		
		ArrayList<RawPosition> walkedPath = new ArrayList<RawPosition>();
		
		while (data.size() > 0) {
			
			int i;

			double[] dataluck;

			shiftSamplesAndAddNextFromList(data, samples);

			double dtIn = samples.get(1)[0] - samples.get(0)[0];

			// Large start values make the first window set each minimum.
			minAverageAcc = 10000000000.0;
			minSpeed3D = 10000000000.0;

			lastSaveAverageAcc = saveAverageAcc;

			for (i = 0; i < LOOK_AHEAD - 1; i++) {

				double[] sum_luck = { 0, 0, 0 };

				// Mean of ANZ_NULLWERTE consecutive samples of axes 1 to 3, starting at index i;
				// its magnitude smooths out single spikes.
				for (int j = i; j < ANZ_NULLWERTE + i; j++)
					for (int k = 0; k < 3; k++)
						sum_luck[k] += samples.get(j)[k + 1] / ANZ_NULLWERTE;


				averageAcc = Math.sqrt(Math.pow(sum_luck[0], 2)
						+ Math.pow(sum_luck[1], 2) + Math.pow(sum_luck[2], 2));
				squareAverageAcc = Math.pow(sum_luck[0], 2)
						+ Math.pow(sum_luck[1], 2) + Math.pow(sum_luck[2], 2);

				minAverageAcc = Math.min(minAverageAcc, averageAcc);

				// Trapez-Integration der Acceleration
				for (int j = 1; j < 4; j++) {
					// This local dt is the spacing of samples i and i+1 and hides the step-time
					// field.
					double dt = samples.get(i + 1)[0] - samples.get(i)[0];
					double aMid = (samples.get(i + 1)[j] + samples.get(i)[j]) / 2;
					speed[j - 1] += aMid * dt;
				}

				speed3D = Math.sqrt(Math.pow(speed[0], 2)
						+ Math.pow(speed[1], 2) + Math.pow(speed[2], 2));
				squareSpeed = Math.pow(speed[0], 2) + Math.pow(speed[1], 2)
						+ Math.pow(speed[2], 2);

				minSpeed3D = Math.min(minSpeed3D, speed3D);

				// Values at the window start are kept for the step test.
				if (i == 0) { // speichern für spätere Verwendung
					saveAverageAcc = averageAcc;
					saveSpeed3D = speed3D;
					maxSpeed3D = Math.max(maxSpeed3D, saveSpeed3D);
				}
			}

			// Schrittdetektion
			double factor = (SPEED_FACTOR_A * Math.pow(maxSpeed3D,3) + SPEED_FACTOR_B * maxSpeed3D + SPEED_FACTOR_C); // Faktor hängt von maxSpeed ab
			factorVelocity = factor;
			double dt_luck = dt;
			// Before the first step, elapsed time does not widen the thresholds.
			if (nstep == 0) {
				dt_luck = 0;
			}

			// A step ends in one of two cases. Either the smoothed acceleration is at its
			// look-ahead minimum and falling, with speed low and close to its minimum. Or speed is
			// at its minimum, with small smoothed acceleration and a small axis 3 value.
			// Thresholds grow by a factor of (dt+1); with factor 1.06 and dt 0, speed must be
			// below 0.318.
			if (!((saveAverageAcc == minAverageAcc // Poti-Methode
					&& (saveSpeed3D < V_PRECISION * factor * (dt_luck+1))
					&& (Math.abs(saveSpeed3D - minSpeed3D) < V_PRECISION * factorVelocity) && (lastSaveAverageAcc > saveAverageAcc))
					|| (saveSpeed3D == minSpeed3D
							&& (saveAverageAcc < AM_PRECISION * factor * (dt_luck+1))&& (Math.abs(samples.get(1)[3]) < AM_PRECISION * AM_PRECISION * factor * (dt_luck+1)))
					)) { // No step yet

				// With no step for T_STEP_MAX, the gathered displacement is dropped as drift.
				if (dt < T_STEP_MAX) {
					dt += dtIn;
				} else {
					for (int j = 0; j < 3; j++) {
						dxyz_w[j] = 0;
					}
					dt = 0;
				}

			} else { // Step

				// Velocity is zeroed at the rest point, so the integration below starts afresh.
				for (i = 1; i < 4; i++) {
					lastVelocityResult_inta[i] = 0;
				}
				maxSpeed3D = 0;
				
				double az = samples.get(1)[15];
				ds_a = Math.sqrt(Math.pow(dxyz_w[0], 2.0)
						+ Math.pow(dxyz_w[1], 2.0));
				
				double dzk = Math.abs(dxyz_w[2]);
				// If its magnitude reaches T_PRECISION, the height becomes two stair heights up or
				// down (0.3 with defaults), so -0.25 becomes -0.3. Smaller values, or stairs
				// turned off, give no height change.
				if (IF_TREPPE && !(dzk < T_PRECISION)) {
					dxyz_w[2] = dxyz_w[2] / dzk * 2
							* STUFEN_HOEHE;
				} else {
					dxyz_w[2] = 0;
				}
				
				dstot += ds_a;
				
				nstepold = nstep;
				nstep += 1;

				// Regression
				int m = (int) Math.max(1, dt / MIN_INT);
				double dtMit = dt / m;
				double t0 = samples.get(1)[0] - dt;
				double dxMit = dxyz_w[0] / m;
				double dyMit = dxyz_w[1] / m;
				double dzMit = dxyz_w[2] / m;

				for (i = 0; i < m; i++) {
					dxtot = dxtot + dxMit;
					dytot = dytot + dyMit;
					dztot = dztot + dzMit;
					t0 = t0 + dtMit;

					// Output axes are the negated y total, then x, then height.
					walkedPath.add(new RawPosition(t0, -dytot, dxtot, dztot));
				}

				for (i = 0; i < 3; i++) {
					dxyz_w[i] = 0;
				}
				dt = 0;

				deltaWeg = 0;
			}

			// Trapez-Integration der Acceleration:
			dataluck = new double[] {samples.get(1)[0], 0, 0, 0 };
			for (i = 1; i < 4; i++) {
				// A trapezoid step turns the raw mean acceleration, with no bias removed, into
				// velocity; the mean of the old and new velocity gives this sample's displacement.
				dataluck[i] = lastVelocityResult_inta[i] + (samples.get(1)[i] + samples.get(0)[i])    / 2 * dtIn;
				speed[i - 1] = dataluck[i];
				dxyz[i - 1] = (dataluck[i] + lastVelocityResult_inta[i]) / 2 * dtIn;
				dxyz_w[i - 1] += dxyz[i - 1];
			}

			// Path length since the last step; it is reset at each step.
			deltaWeg = deltaWeg + Math.sqrt(dxyz[0] * dxyz[0] + dxyz[1] * dxyz[1] + dxyz[2] * dxyz[2]);

			// Velocity rows are appended to the list that setupForMainLoop returned.
			outputSamples.add(dataluck);
			lastVelocityResult_inta = dataluck;
		}

		return walkedPath;
	}

	// braucht nix zusätzliches
	@Override
	public boolean needsPressureOrGPSData() {
		// Only inertial samples are used.
		return false;
	};

}
