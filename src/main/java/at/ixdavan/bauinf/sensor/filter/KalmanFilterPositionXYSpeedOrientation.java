package at.ixdavan.bauinf.sensor.filter;

import Jama.Matrix;

public class KalmanFilterPositionXYSpeedOrientation extends KalmanFilter {


	
	protected Matrix R_V_THETA_MEASUREMENT_NOISE_COVARIANCE = 
			Matrix.identity(2, 2); // identity matrix can later be overwritten but avoids null pointer (NullPointer)
	
	protected Matrix R_POSTITION_MEASUREMENT_NOISE_COVARIANCE = 
			Matrix.identity(2, 2);
	
	
	/**
	 * Constructs a new Filter
	 * 
	 * @param filterID
	 *            the unique filter ID
	 * @param delta_t
	 *            the time between two filter steps
	 * @param sigma_v_easting
	 *            the speed Sigma in east direction
	 * @param sigma_v_northing
	 *            the speed Sigma in north direction
	 * @param sigma_p_easting
	 *            the easting position Sigma
	 * @param sigma_p_northing
	 *            the northing position Sigma
	 *
	 */
	public KalmanFilterPositionXYSpeedOrientation(String filterID, double delta_t,
			double sigma_v_easting, double sigma_v_northing,
			double sigma_p_easting, double sigma_p_northing,
			double sigma_v_theta, double sigma_theta) {
		// Runs before the fields below are assigned; setupFilter must only touch PHI and Q. The
		// three arguments map to the setupFilter parameters delta_t, sigma_v_easting and
		// sigma_v_northing, not SigmaE, SigmaN and SigmaAlpha.
		setupFilter(delta_t, sigma_v_easting, sigma_v_northing);
		
		this.name = filterID;
		
		H_DESIGN_NULL_ROW = new double[] { 0, 0, 0, 0 }; // no measurement x
		H_DESIGN_FULL_ROW_1 = new double[] { 1, 0, 0, 0 }; // full measurement x
		H_DESIGN_FULL_ROW_2 = new double[] { 0, 1, 0, 0 }; // full measurement y
		H_DESIGN_FULL_ROW_3 = new double[] { 0, 0, 1, 0 }; // full measurement x
		H_DESIGN_FULL_ROW_4 = new double[] { 0, 0, 0, 1 }; // full measurement y
		
		double rowh[][] = {H_DESIGN_FULL_ROW_1, H_DESIGN_FULL_ROW_2, H_DESIGN_FULL_ROW_3,H_DESIGN_FULL_ROW_4};
		
		setH(new Matrix(rowh));
		
		double Rpos[][] = { { Math.pow(sigma_p_easting , 2), 0 },
				{ 0, Math.pow(sigma_p_northing , 2) } };
		
		R_POSTITION_MEASUREMENT_NOISE_COVARIANCE = new Matrix(Rpos);
		
		double RVtheta[][] = { { Math.pow(sigma_v_theta, 2), 0 },{ 0, Math.pow(sigma_theta, 2) } };
		R_V_THETA_MEASUREMENT_NOISE_COVARIANCE = new Matrix(RVtheta); // R will be computed in adjustR with this and the Jacobian
		
		
		
		// Identity until adjustR is called with real variances; correct() on this default uses
		// unit noise.
		setR(Matrix.identity(4, 4));
		

		
		// State vector is 4x1 after the transpose; the ones are only a start value that P =
		// identity lets the first corrections move.
		double InitX[][] = { { 1.0, 1.0, 1.0, 1.0 } }; // initial guess
		setX(new Matrix(InitX).transpose());
		
		setP(Matrix.identity(4, 4)); // INITIAL GUESS
	}

	/**
	 * set a filter with a default time step of 1.0
	 */
	public KalmanFilterPositionXYSpeedOrientation(String filterID, double sigma_v_easting,
			double sigma_v_northing, double sigma_p_easting,
			double sigma_p_northing, double sigma_v_theta, double sigma_theta) {

		this(filterID, 1.0, sigma_v_easting, sigma_v_northing, sigma_p_easting, sigma_p_northing, sigma_v_theta, sigma_theta);
	}

	@Override
	public void setupFilter(double delta_t, double sigma_v_easting, double sigma_v_northing){
		
		// Constant-velocity model: positions advance by velocity*delta_t, velocities carry over.
		// With delta_t = 1, x' = x + vx.
		double phi[][] = { { 1, 0, delta_t, 0 }, { 0, 1, 0, delta_t },{ 0, 0, 1 , 0 },{0,0,0,1} };
		setPhi(new Matrix(phi));
		
		/*
		 * This models a white noise acceleration disturbance. The noise input
		 * matrix "G" with the dimension "State_Size/2 x 2" is because only the
		 * "Size/2" rows are affected by disturbance accelerations and only the
		 * first two disturbances are filtered. This results from the challenge
		 * to estimate the 2D-coordinates (requiring 2 pull forces).
		 */
		double G[][] = {
				{ Math.pow(delta_t, 2) / 2 , 0 },
				{ 0 , Math.pow(delta_t, 2) / 2},
				{ delta_t , 0 },
				{ 0 , delta_t } };


		
		// VarN is taken from the easting sigma and VarE from the northing sigma; only their
		// position in Q_Nonvariyng decides which axis each affects.
		double VarN = Math.pow(sigma_v_easting, 2); // dispersion
		double VarE = Math.pow(sigma_v_northing, 2);
		
		double Q_Nonvariyng[][] = {
				{ VarN , 0 },
				{ 0 , VarE } };
		
		// Q=G*Q_Nonvariyng*G’:
		Matrix Q=new Matrix(G).times(new Matrix(Q_Nonvariyng)).times(new Matrix(G).transpose());
		setQ(Q);
		
	}

	@Override
	public void adjustR(double Var_Easting, double Var_Northing, double Var_Speed, double Var_Heading){

		Matrix Rdr = getRDeadReckoning(Var_Speed, Var_Heading);
		
		Matrix R = Matrix.identity(4, 4);
		
		R.setMatrix(0, 1, 0, 1, R_POSTITION_MEASUREMENT_NOISE_COVARIANCE);
		// Rows and columns 2..3 receive the dead reckoning covariance; off-diagonal blocks stay
		// zero.
		R.setMatrix(2, 3, 2, 3, Rdr);
		
		setR(R); 
				
	}
	
	
	private Matrix getRDeadReckoning(double Var_Speed, double Var_Heading) {
		
		// Var_Speed and Var_Heading are used as speed and heading angle in radians, not as
		// variances. With heading 0 the Jacobian is [[1, 0], [0, speed]].
		double tcm_jacobi[][] = {{Math.cos(Var_Heading), -Var_Speed * Math.sin(Var_Heading)},   {Math.sin(Var_Heading), Var_Speed * Math.cos(Var_Heading)}};
		//Jacobi matrix
		Matrix tcm_jacobian_selected = new Matrix(tcm_jacobi);
		
		// R_Deadreckoning=J*R_v_theta*J' where J Jacobi matrix
		Matrix R_Deadreckoning = tcm_jacobian_selected.times(R_V_THETA_MEASUREMENT_NOISE_COVARIANCE).times(tcm_jacobian_selected.transpose());

        return R_Deadreckoning;
	}

}
