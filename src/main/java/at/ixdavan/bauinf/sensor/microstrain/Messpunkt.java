package at.ixdavan.bauinf.sensor.microstrain;

public class Messpunkt {
	
	/**
	 * berechnet die Rotations Matrix
	 * 
	 * @param cz z-Achse
	 * @param ex x-Achse
	 * @return die Rotations Matrix
	 */
	public static double[][] rotMatrix(double [] cz, double [] ex) {
		
		double normal = 0;

		double [][] M = new double[3][3];
		
		// Normalisieren der Vektoren cz, ...
		
		// cz
		normal = Math.sqrt(Math.pow(cz[0],2) + Math.pow (cz[1],2) + Math.pow(cz[2],2));
		M[2][0] = cz[0]/normal;
		M[2][1] = cz[1]/normal;
		M[2][2] = cz[2]/normal;
		
		// ex
		normal = Math.sqrt(Math.pow(ex[0],2) + Math.pow (ex[1],2) + Math.pow(ex[2],2));
		M[0][0] = ex[0]/normal;
		M[0][1] = ex[1]/normal;
		M[0][2] = ex[2]/normal;
		
		// ey = ex x cz
		M[1][0] = M[0][1]*M[2][2] - M[2][1]*M[0][2];
		M[1][1] = M[0][2]*M[2][0] - M[2][2]*M[0][0];
		M[1][2] = M[0][0]*M[2][1] - M[0][1]*M[2][0];
		
		// ex = cz x ey
		M[0][0] = M[2][1]*M[1][2] - M[1][1]*M[2][2];
		M[0][1] = M[2][2]*M[1][0] - M[1][2]*M[2][0];
		M[0][2] = M[2][0]*M[1][1] - M[2][1]*M[1][0];
		
		return M;
	}
	
	/**
	 * berechnet die Rotations Matrix
	 */
	public static double[][] rotMatrix() {
		double [] ex = {0,0,0};
		double [] cz = {0,0,0};
		
		double normal = 0;

		double [][] M = new double[3][3];
		
		// Normalisieren der Vektoren cz, ...
		
		// cz
		normal = Math.sqrt(Math.pow(cz[0],2) + Math.pow (cz[1],2) + Math.pow(cz[2],2));
		M[2][0] = cz[0]/normal;
		M[2][1] = cz[1]/normal;
		M[2][2] = cz[2]/normal;
		
		// ex
		normal = Math.sqrt(Math.pow(ex[0],2) + Math.pow (ex[1],2) + Math.pow(ex[2],2));
		M[1][0] = ex[0]/normal;
		M[1][1] = ex[1]/normal;
		M[1][2] = ex[2]/normal;
		
		// row 0 = row 1 x row 2
		M[0][0] = M[1][1]*M[2][2] - M[2][1]*M[1][2];
		M[0][1] = M[1][2]*M[2][0] - M[2][2]*M[1][0];
		M[0][2] = M[1][0]*M[2][1] - M[1][1]*M[2][0];
		
		// row 1 = row 2 x row 0
		M[1][0] = M[2][1]*M[0][2] - M[0][1]*M[2][2];
		M[1][1] = M[2][2]*M[0][0] - M[0][2]*M[2][0];
		M[1][2] = M[2][0]*M[0][1] - M[2][1]*M[0][0];
		
		return M;
	}
	
	

}
