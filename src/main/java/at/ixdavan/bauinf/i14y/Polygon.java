/*
 * Sets out a polygon of Vector2D points with bounds, a point-containment test and in-place
 * transformation; PolygonFactory creates instances through createPolygon.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.List;

public interface Polygon {

	Rectangle2D getGeneralBounds();

	List<Vector2D> getPoints();
	
	void applyTransform(Matrix3x3 transform);
	
	void setPoints(List<? extends Vector2D> points);
	
	boolean contains(double x, double y);

	Polygon createPolygon();

	Polygon createPolygon(List<? extends Vector2D> points);
}
