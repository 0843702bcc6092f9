/*
 * Holds one straight segment as a Line2D built from two end points, together with the layer, color
 * and fill flag that the shape interfaces read. The getters read coordinates straight from that
 * geometry. Both transform methods write new end points back into it, so later reads see the moved
 * line. A static helper computes where two infinite lines cross, using slope-intercept form with
 * small nudges for vertical and parallel cases.
 */
package at.ixdavan.bauinf.model.cafmBased;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class XmlLine implements XmlShape, ConvertableToShape {
	private static final long serialVersionUID = 1L;
	private boolean fillShape;
	private String layer;
	private String rgbColorString;
	/**
	 * Assigned only in the constructor; afterwards the transforms change it through setLine.
	 */
	private Line2D geometry;

	public XmlLine(double x1, double y1, double x2, double y2) {
		geometry = Line2DFactory.newLine(x1, y1, x2, y2);
	}

	@Override
	public boolean isFillShape() {
		return fillShape;
	}

	@Override
	public void setFillShape(boolean fillShape) {
		this.fillShape = fillShape;
	}

	@Override
	public String getLayerName() {
		return layer;
	}

	public void setLayer(String layer) {
		this.layer = layer;
	}

	public double getX1() {
		return geometry.x1();
	}

	public double getY1() {
		return geometry.y1();
	}

	public double getX2() {
		return geometry.x2();
	}

	public double getY2() {
		return geometry.y2();
	}

	/**
	 * @param l1
	 * @param l2
	 * @return the intersection point of the lines defined by l1 and l2
	 */
	public static Vector2D intersection(Line2D l1, Line2D l2) {
		double x1 = l1.x1(), y1 = l1.y1(), x2 = l1.x2(), y2 = l1.y2(), x3 = l2.x1(), y3 = l2.y1(), x4 = l2.x2(), y4 = l2.y2();

		// vertical line
		if (Math.abs(x2 - x1) <= 0.001)
			x2 += 0.001;
		if (Math.abs(x4 - x3) <= 0.001)
			x4 += 0.001;

		// y = m1*x+b1 und y = m2*x+b2
		double m1 = (y2 - y1) / (x2 - x1), b1 = y1 + (-x1 / (x2 - x1)) * (y2 - y1), m2 = (y4 - y3) / (x4 - x3), b2 = y3 + (-x3 / (x4 - x3)) * (y4 - y3);
		// Equal slopes would make the denominator zero, so shifting m1 gives a very distant point
		// instead. Example: (0,0)-(2,2) and (0,2)-(2,0) give m1=1, b1=0, m2=-1 and b2=2, so xs=1
		// and ys=1.
		if (Math.abs(m1 - m2) <= 0.001)
			m1 += 0.001;

		double xs = (b2 - b1) / (m1 - m2), ys = m1 * xs + b1;

		return new Vector2D(xs, ys);
	}

	@Override
	public void applyTransform(Matrix3x3 transformationMatrix) {
		Vector2D p1 = geometry.p1();
		transformationMatrix.transform(p1);
		Vector2D p2 = geometry.p2();
		transformationMatrix.transform(p2);
		geometry.setLine(p1, p2);
	}

	@Override
	public String toString() {
		return "[(" + geometry.x1() + ", " + geometry.y1() + "); (" + geometry.x2() + ", " + geometry.y2() + ")]";
	}

	@Override
	public String getColor() {
		// An empty color string is reported as null, so callers need only one no-color check.
		if (rgbColorString == null || rgbColorString.isEmpty())
			return null;
		return rgbColorString;
	}

	public void setColor(String color) {
		this.rgbColorString = color;
	}

	@Override
	public List<Vector2D> getIndividualPoints() {
		List<Vector2D> points = new ArrayList<>();
		points.add(new Vector2D(geometry.x1(), geometry.y1()));
		points.add(new Vector2D(geometry.x2(), geometry.y2()));
		return points;
	}

	@Override
	public void transform(Matrix3x3 transformationMatrix, double heightLevel) {
		// Keeps the vectors that the matrix returns; heightLevel is ignored.
		Vector2D p1 = transformationMatrix.transform(geometry.p1());
		Vector2D p2 = transformationMatrix.transform(geometry.p2());
		geometry.setLine(p1, p2);
	}
}
