package at.ixdavan.bauinf.sensor.filter;

import Jama.Matrix;

public abstract class KalmanFilter {

	protected Matrix H; // Design Matrix
	protected double[] H_DESIGN_NULL_ROW = { 0, 0, 0, 0}; // no measurement
	protected double[] H_DESIGN_FULL_ROW_1 = { 1, 0, 0, 0 }; // full measurement x
	protected double[] H_DESIGN_FULL_ROW_2 = { 0, 1, 0, 0 }; // full measurement y
	protected double[] H_DESIGN_FULL_ROW_3 = { 0, 0, 1, 0 }; // full measurement x
	protected double[] H_DESIGN_FULL_ROW_4 = { 0, 0, 0, 1 }; // full measurement y
	
	protected Matrix R; // Measurement Noise Covariance
	protected Matrix X; // Measurement
	protected Matrix X0; // Prediction
	protected Matrix PHI; // Transition Matrix
	protected Matrix P; // System Noise Covariance
	protected Matrix P0; // System Noise Covariance (predictive)
	protected Matrix Q; // Noise Input Covariance
	protected Matrix K; // Kalman Gain Matrix
	
	// string representation of the field:
	public String name = "";

	/**
	 * The prediction step calculates the predicted/a priori state estimate and
	 * predicted/a priori estimate covariance: x_k_minus, P_minus.
	 */ 
	public void predict() {
		X0 = PHI.times(X);
		P0 = PHI.times(P).times(PHI.transpose()).plus(Q);
	}

	/**
	 * The correction step corrects the state estimate with a measurement
	 * residue and calculates a posteriori state estimate and covariance: x_k,
	 * P_k.
	 * 
	 * @param Z
	 *            the measurement end north/east coordinate
	 */
	public void correct(Matrix Z) {
		// F is the innovation covariance H*P0*H' + R; it must be invertible, otherwise inverse()
		// throws.
		Matrix F = H.times(P0).times(H.transpose()).plus(R);
		K = P0.times(H.transpose()).times(F.inverse());
		// A null row in H zeroes H*X0 and the matching row of Z's use, so an invalid measurement
		// adds no correction for that component.
		X = X0.plus(K.times(Z.minus(H.times(X0))));
		// P = (I - K*H)*P0; needs predict() to have run first so that P0 and X0 are current.
		P = Matrix.identity(P0.getRowDimension(), P0.getColumnDimension())
				.minus(K.times(H)).times(P0);
	}
	
	/**
	 * Filter one (new) measurement, which are represented by the four x-y-coordinates
	 */
	public void filterNewMeasurement(double easting0, boolean valid0, double northing0, boolean valid1, double easting1, boolean valid2, double northing1, boolean valid3) {
		// Order matters: predict sets X0 and P0, then H is rebuilt from the validity flags, then
		// correct uses all three.
		predict();
		
		adjustFilterForMeasurementReliability(valid0, valid1, valid2, valid3);
		
		// Z row order must match the H rows: easting0, northing0, easting1, northing1.
		double[][] measurementArr = {{easting0},{northing0},{easting1},{northing1}};
		Matrix Z=new Matrix(measurementArr);
		
		correct(Z); // correct with current received measurement
	}
	
	
	/**
	 * Examine which measurements are reliable.
	 * This sets H, which is the design matrix.
	 */
	private void adjustFilterForMeasurementReliability(boolean valid1, boolean valid2, boolean valid3, boolean valid4){
		// Each invalid flag replaces its H row with zeros, so that measurement row contributes
		// nothing to H*X0 and H*P0*H'.
		double design_M[][] = {valid1 ? H_DESIGN_FULL_ROW_1 : H_DESIGN_NULL_ROW, valid2 ? H_DESIGN_FULL_ROW_2 : H_DESIGN_NULL_ROW, valid3 ? H_DESIGN_FULL_ROW_3 : H_DESIGN_NULL_ROW, valid4 ? H_DESIGN_FULL_ROW_4 : H_DESIGN_NULL_ROW};
		setH(new Matrix(design_M)); // correct measurement Design matrix

	}
	
	public abstract void setupFilter(double SigmaE, double SigmaN, double SigmaAlpha);
	
	public abstract void adjustR(double Var_Easting, double Var_Northing, double Var_Speed, double Var_Heading);

	// Getter & Setter
	public Matrix getX() {
		return X;
	}
	public void setX(Matrix x) {
		X = x;
	}
	public Matrix getX0() {
		return X0;
	}
	public void setX0(Matrix x0) {
		X0 = x0;
	}
	public Matrix getPhi() {
		return PHI;
	}

	public void setPhi(Matrix phi) {
		PHI = phi;
	}

	public Matrix getQ() {
		return Q;
	}

	public void setQ(Matrix q) {
		Q = q;
	}

	public Matrix getH() {
		return H;
	}

	public void setH(Matrix h) {
		H = h;
	}

	public Matrix getR() {
		return R;
	}

	public void setR(Matrix r) {
		R = r;
	}

	public Matrix getP() {
		return P;
	}

	public void setP(Matrix p) {
		P = p;
	}

	public Matrix getP0() {
		return P0;
	}


	public void setP0(Matrix p0) {
		P0 = p0;
	}


	public Matrix getGainKalmanMatrix() {
		return K;
	}


}
