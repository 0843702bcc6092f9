/*
 * Turns a quaternion into a 3x3 rotation matrix and applies such a matrix to a vector, moving
 * sensor-frame readings into the earth frame; callers build the matrix with quatMatrix and pass it
 * to globalCoord.
 */
package at.ixdavan.bauinf.sensor.math;

public class Quaternion {

	/**
	 * q0 is the scalar part; the diagonal form 2(q0^2 + qi^2) - 1 matches the rotation matrix only
	 * for unit quaternions, e.g. (1, 0, 0, 0) gives the identity.
	 */
	public static double[][] quatMatrix(double q0, double q1, double q2, double q3) {

		// transform gravity to accDeviceCor frame using quaternion

		double[][] quatMatrix = new double[3][3];

		quatMatrix[0][0] = 2 * (q0 * q0 + q1 * q1) - 1;
		quatMatrix[0][1] = 2 * (q0 * (-q3) + q1 * q2);
		quatMatrix[0][2] = 2 * (q0 * q2 + q1 * q3);
		quatMatrix[1][0] = 2 * (q0 * q3 + q1 * q2);
		quatMatrix[1][1] = 2 * (q0 * q0 + q2 * q2) - 1;
		quatMatrix[1][2] = 2 * (q2 * q3 + q0 * (-q1));
		quatMatrix[2][0] = 2 * (q0 * (-q2) + q1 * q3);
		quatMatrix[2][1] = 2 * (q0 * q1 + q2 * q3);
		quatMatrix[2][2] = 2 * (q0 * q0 + q3 * q3) - 1;

		return quatMatrix;
	}

	/**
	 * Transforms the local REF to the global REF
	 */
	public static double[] globalCoord(double[] localAccDevCor, double[][] quatMatrix) {

		// T * accDeviceCor = accEarth
		double[] accEarth = new double[3];

		for (int i = 0; i < 3; i++) {
			accEarth[i] = 0.0;
			for (int j = 0; j < 3; j++) {
				// Row i of the matrix dotted with the local vector, i.e. accEarth = T * local.
				accEarth[i] = accEarth[i] + localAccDevCor[j] * quatMatrix[i][j];
			}
		}

		return accEarth;
	}

}
