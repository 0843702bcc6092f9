package at.ixdavan.bauinf.sensor.microstrain;

public class Quaternion {

	/**
	 * Builds a rotation matrix from unit quaternion (Q0 scalar); for a non-unit quaternion the
	 * result is not orthonormal.
	 */
	public static double[][] quatMatrix(double Q0, double Q1, double Q2, double Q3) {

		double [][] Q = new double[3][3];

		// Aufstellen der Rotationsmatrix
		/* 1. Zeile      |  1-2*(Q2^2+Q3^2)    -2*Q0*Q3 + 2*Q1*Q2      2*Q0*Q2+2*Q1*Q3  |
		 * 2. Zeile      |  2*Q0*Q3+2*Q1*Q2    1-2*(Q1^2+Q3^2)      -2*Q0*Q1+2*Q2*Q3  |
		 * 3. Zeile      | -2*Q0*Q2+2*Q1*Q3    2*Q0*Q1+2*Q2*Q3      1-2*(Q1^2+Q2^2)   |
		 * 				 +----------------------------------------------------------+
		 * 																				 M_globCoord
		 */
		//1.Zeile
		Q[0][0] = 1-2*(Q2*Q2 + Q3*Q3); //x-Richtung
		Q[0][1] = -2*Q0*Q3 + 2*Q1*Q2; //y-Richtung
		Q[0][2] = 2*Q0*Q2 + 2*Q1*Q3; //z-Richtung

		//2.Zeile
		Q[1][0] = 2*Q0*Q3 + 2*Q1*Q2; //x-Richtung
		Q[1][1] = 1-2*(Q1*Q1 + Q3*Q3); //y-Richtung
		Q[1][2] = -2*Q0*Q1 + 2*Q2*Q3; //z-Richtung

		//3.Zeile
		Q[2][0] = -2*Q0*Q2 + 2*Q1*Q3; //x-Richtung
		Q[2][1] = 2*Q0*Q1 + 2*Q2*Q3; //y-Richtung
		Q[2][2] = 1-2*(Q1*Q1 + Q2*Q2); //z-Richtung

		return Q;
	}

	/**
	 * Multiplies QG by XG (row i dotted with XG); XG needs at least 3 entries.
	 */
	public static double[] globalCoord(double[] XG, double[][] QG) {
		double sum = 0.0;
		double [] a = {0,0,0};

		for (int i = 0; i < 3; i++) {
			sum = 0.0;
			for (int j = 0; j < 3; j++) {
				sum=sum+XG[j]*QG[i][j];
			} // for j
			a[i] = sum;
		} // for i

		return a;
	}

}
