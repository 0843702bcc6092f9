/*
 * Turns a quaternion into a 3x3 rotation matrix, which globalCoord then applies to a 3-vector.
 */
package at.ixdavan.bauinf.sensor.xsens;

public class Quaternion {

	// rotation matrix of the quaternion [q0 q1 q2 q3] with q0 as scalar part
	public static double[][] quatMatrix(double q0, double q1,double q2,double q3){
		double euler[][] = new double[3][3];

		// The diagonal form 2(q0²+qi²)-1 gives a rotation only for a unit quaternion.
		euler[0][0]= 2*(q0*q0 + q1*q1)-1;
		euler[0][1]= 2*(q1*q2 - q0*q3);
		euler[0][2]= 2*(q1*q3 + q0*q2);
		euler[1][0]= 2*(q1*q2 + q0*q3);
		euler[1][1]= 2*(q0*q0 + q2*q2)-1;
		euler[1][2]= 2*(q2*q3 - q0*q1);
		euler[2][0]= 2*(q1*q3 - q0*q2);
		euler[2][1]= 2*(q0*q1 + q2*q3);
		euler[2][2]= 2*(q0*q0 + q3*q3)-1;

		return euler;
	}

	public static double[] globalCoord(double[] acc, double[][] euler){
		double[] out=new double[3];
		for (int i=0;i<3;i++){
			out[i] = 0;
			for(int j = 0; j < 3;j++){
				// Row i of the matrix times acc; the quaternion (1,0,0,0) gives the identity
				// matrix, so acc comes back unchanged.
				out[i]=out[i]+acc[j]*euler[i][j];
			}
		}
		return out;
	}
}
