/*
 * Maps 2D points between screen, local and global coordinate spaces. Each point goes into a
 * Matrix3x3 as the column (x, y, 1), the column is pre-multiplied by the given transforms, and
 * rows 0 and 1 of column 0 are read back. Screen/global conversions also apply a mapping matrix,
 * and the FromScreen methods use the inverse of affineTransform. convertMatrix3x3ToMatrix hands a
 * Matrix3x3 to android.graphics drawing.
 */
package com.beltavio.android.backend.views;

import android.graphics.Matrix;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;

/**
 * Transformation class with to transform/map coordinates in different spaces. 
 */
public class ViewTransformation {
	/**
	 * Easting and northing form the column, and mapping is applied before affineTransform; the
	 * (int) casts truncate toward zero, so 12.9 becomes 12 and -0.7 becomes 0.
	 */
	public static int[] getScreenFromGlobal(Coordinate point, Matrix3x3 affineTransform, Matrix3x3 mapping) {
		int[] point2D = {0,0};
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, point.getEasting());
		m.setEntry(1, 0, point.getNorthing());
		m.setEntry(1, 1, 0);
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);
		m.preMultiply(mapping);
		m.preMultiply(affineTransform);
		point2D[0] = (int) m.getEntry(0, 0);
		point2D[1] = (int) m.getEntry(1, 0);
		return point2D;
	}

	/**
	 * Applies the inverse of affineTransform before mapping, the reverse order of
	 * getScreenFromGlobal; the inverse is rebuilt on every call and the result stays fractional.
	 */
	public static double[] getGlobalFromScreen(int x,int y, Matrix3x3 affineTransform, Matrix3x3 mapping) {
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, x);
		m.setEntry(1, 0, y);
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);

		m.preMultiply(affineTransform.createInverse());
		m.preMultiply(mapping);

		double[] point2D = {0.0, 0.0};

		point2D[0] = m.getEntry(0, 0);
		point2D[1] = m.getEntry(1, 0);
		return point2D;
	}

	public static double[] getLocalFromGlobal(Coordinate point, Matrix3x3 affineTransform) {
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, point.getEasting());
		m.setEntry(1, 0, point.getNorthing());
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);
		m.preMultiply(affineTransform);
		double[] point2D = {0.0, 0.0};
		point2D[0] = m.getEntry(0, 0);
		point2D[1] = m.getEntry(1, 0);
		return point2D;
	}

	/**
	 * Applies affineTransform as given, not its inverse, the same step getLocalFromGlobal uses.
	 */
	public static double[] getGlobalFromLocal(double x, double y, Matrix3x3 affineTransform) {
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, x);
		m.setEntry(1, 0, y);
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);
		m.preMultiply(affineTransform);
		double[] point2D = {0.0, 0.0};
		point2D[0] = m.getEntry(0, 0);
		point2D[1] = m.getEntry(1, 0);
		return point2D;
	}
	
	public static int[] getScreenFromLocal(double x, double y, Matrix3x3 affineTransform) {
		int[] point2D = {0,0};
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, x);
		m.setEntry(1, 0, y);
		m.setEntry(1, 1, 0);
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);
		m.preMultiply(affineTransform);
		point2D[0] = (int) m.getEntry(0, 0);
		point2D[1] = (int) m.getEntry(1, 0);
		return point2D;
	}

	/**
	 * Takes double coordinates, unlike getGlobalFromScreen, and applies the inverse of the
	 * affineTransform that getScreenFromLocal applies directly.
	 */
	public static double[] getLocalFromScreen(double x,double y, Matrix3x3 affineTransform) {
		Matrix3x3 m =new Matrix3x3();
		m.setEntry(0, 0, x);
		m.setEntry(1, 0, y);
		m.setEntry(1, 1, 0);
		m.setEntry(2, 0, 1.0);
		m.setEntry(2, 2, 0.0);
		m.preMultiply(affineTransform.createInverse());
		double[] point2D = {0.0, 0.0};
		point2D[0] = m.getEntry(0, 0);
		point2D[1] = m.getEntry(1, 0);
		return point2D;
	}
	
	/**
	 * Copies entries row by row at index row*3+col, so (1,2) lands at index 5, the row-major order
	 * Matrix.setValues reads; doubles are narrowed to float.
	 */
	public static Matrix convertMatrix3x3ToMatrix(Matrix3x3 mtx3x3) {
		float[] imageMatrixTemp = new float[9];
		imageMatrixTemp[0] = (float) mtx3x3.getEntry(0, 0);
		imageMatrixTemp[1] = (float) mtx3x3.getEntry(0, 1);
		imageMatrixTemp[2] = (float) mtx3x3.getEntry(0, 2);
		imageMatrixTemp[3] = (float) mtx3x3.getEntry(1, 0);
		imageMatrixTemp[4] = (float) mtx3x3.getEntry(1, 1);
		imageMatrixTemp[5] = (float) mtx3x3.getEntry(1, 2);
		imageMatrixTemp[6] = (float) mtx3x3.getEntry(2, 0);
		imageMatrixTemp[7] = (float) mtx3x3.getEntry(2, 1);
		imageMatrixTemp[8] = (float) mtx3x3.getEntry(2, 2);
		Matrix imageMatrix = new Matrix();
		imageMatrix.setValues(imageMatrixTemp);
		return imageMatrix;
	}
}
