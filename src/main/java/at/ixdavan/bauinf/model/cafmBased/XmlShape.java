/*
 * Declares one operation: moving a shape by a 3x3 matrix.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.utils.Matrix3x3;

public interface XmlShape {
	void applyTransform(Matrix3x3 transformationMatrix);
}
