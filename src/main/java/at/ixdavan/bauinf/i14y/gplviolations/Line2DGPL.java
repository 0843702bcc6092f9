/*
 * Implements segment geometry on top of endpoint accessors and setLine and createLine methods that
 * a subclass supplies: length, distance from a point to the segment or to its line, and segment
 * intersection. The nested Double subclass supplies these with four public double fields. The
 * Vector2D overloads unpack their points and delegate to the coordinate versions. The NonStatic
 * helpers and the private static helpers read only their parameters, never the instance's
 * endpoints.
 */
package at.ixdavan.bauinf.i14y.gplviolations;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.text.NumberFormat;

/**
 * A line segment from (x1, y1) to (x2, y2), the {@link Line2D} geometry that
 * {@link at.ixdavan.bauinf.i14y.Line2DFactory} hands out. Self-contained, so it runs where
 * java.awt.geom is missing (Android). {@link Double} holds the coordinates.
 */
public abstract class Line2DGPL implements Line2D {

	public Vector2D p1() {
		return new Vector2D(x1(), y1());
	}

	public Vector2D p2() {
		return new Vector2D(x2(), y2());
	}

	public Line2D createLine(Vector2D p1, Vector2D p2) {
		return createLine(p1.x, p1.y, p2.x, p2.y);
	}

	public double length() {
		// Euclidean length; for example, (0,0)-(3,4) gives 5.
		return Math.hypot(x2() - x1(), y2() - y1());
	}

	public String toString(NumberFormat nf) {
		return "[" + p1().toString(nf) + " - " + p2().toString(nf) + "]";
	}

	@Override
	public String toString() {
		return toString(null);
	}

	public void setLine(Vector2D p1, Vector2D p2) {
		setLine(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Equal endpoints in either order.
	 */
	public boolean equals(Line2D l) {
		// This overloads rather than overrides Object.equals, so it is chosen only when the
		// argument's compile-time type is a Line2D. Coordinates are compared with ==, so no
		// tolerance applies.
		return (x1() == l.x1() && y1() == l.y1() && x2() == l.x2() && y2() == l.y2())
				|| (x1() == l.x2() && y1() == l.y2() && x2() == l.x1() && y2() == l.y1());
	}

	public boolean intersectsLine(Vector2D p1, Vector2D p2) {
		return intersectsLine(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Whether this segment and the given one share a point (touching included).
	 */
	public boolean intersectsLine(double x1, double y1, double x2, double y2) {
		return linesIntersectNonStatic(x1(), y1(), x2(), y2(), x1, y1, x2, y2);
	}

	/**
	 * Distance from the point (x, y) to this segment.
	 */
	public double ptSegDist(double x, double y) {
		return ptSegDistNonStatic(x1(), y1(), x2(), y2(), x, y);
	}

	/**
	 * Distance from the point to the infinite line through this segment's endpoints.
	 */
	public double ptLineDist(Vector2D p) {
		double dx = x2() - x1(), dy = y2() - y1();
		double len = Math.hypot(dx, dy);
		// A zero-length segment defines no line, so the distance to its single point is returned
		// instead of dividing by zero.
		if (len == 0)
			return Math.hypot(p.x - x1(), p.y - y1());
		// The cross product of the direction and the point's offset is a parallelogram area, and
		// dividing it by the base length gives its height. For example, segment (0,0)-(2,0) and
		// point (1,3) give |2*3 - 0*1| / 2 = 3.
		return Math.abs(dx * (p.y - y1()) - dy * (p.x - x1())) / len;
	}

	public double ptSegDistNonStatic(double x1, double y1, double x2, double y2, double x, double y) {
		return Math.sqrt(ptSegDistSqNonStatic(x1, y1, x2, y2, x, y));
	}

	/**
	 * Squared distance from the point (x, y) to the segment (x1, y1)-(x2, y2).
	 */
	public double ptSegDistSqNonStatic(double x1, double y1, double x2, double y2, double x, double y) {
		double dx = x2 - x1, dy = y2 - y1;
		// A zero squared length makes the segment a point; t is then 0 and the distance is
		// measured to (x1, y1).
		double lenSq = dx * dx + dy * dy;
		// parameter of the closest point on the segment, clamped to [0, 1]
		double t = lenSq == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lenSq;
		t = Math.max(0, Math.min(1, t));
		// This is the vector from the point to the closest point on the segment. For example,
		// segment (0,0)-(4,0) and point (6,3) give t = 24/16 = 1.5, which is clamped to 1, so cx =
		// -2, cy = -3 and the result is 13.
		double cx = x1 + t * dx - x, cy = y1 + t * dy - y;
		return cx * cx + cy * cy;
	}

	/**
	 * Whether the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) share a point.
	 */
	public boolean linesIntersectNonStatic(double x1, double y1, double x2, double y2, double x3, double y3,
			double x4, double y4) {
		// d1 and d2 give the sides of this segment's endpoints relative to the other segment's
		// line; d3 and d4 do the reverse.
		double d1 = cross(x3, y3, x4, y4, x1, y1);
		double d2 = cross(x3, y3, x4, y4, x2, y2);
		double d3 = cross(x1, y1, x2, y2, x3, y3);
		double d4 = cross(x1, y1, x2, y2, x4, y4);
		// A proper crossing means each segment's endpoints lie strictly on opposite sides of the
		// other's line. For example, (0,0)-(2,2) against (0,2)-(2,0) gives d1 = -4 and d2 = 4, and
		// d3 and d4 are likewise opposite.
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return true;
		// an endpoint on the other segment
		return (d1 == 0 && onSegment(x3, y3, x4, y4, x1, y1)) || (d2 == 0 && onSegment(x3, y3, x4, y4, x2, y2))
				|| (d3 == 0 && onSegment(x1, y1, x2, y2, x3, y3)) || (d4 == 0 && onSegment(x1, y1, x2, y2, x4, y4));
	}

	/**
	 * Side of the point (x, y) relative to the direction (ax, ay) to (bx, by): positive left,
	 * negative right, 0 on the line.
	 */
	private static double cross(double ax, double ay, double bx, double by, double x, double y) {
		// For example, from (0,0) to (1,0), the point (0,1) gives 1*1 - 0*0 = 1, which is left.
		return (bx - ax) * (y - ay) - (by - ay) * (x - ax);
	}

	/**
	 * For a point on the line through (ax, ay) and (bx, by): whether it lies within the segment.
	 */
	private static boolean onSegment(double ax, double ay, double bx, double by, double x, double y) {
		// This bounding-box test answers correctly only because every caller first checks that the
		// cross value is 0, meaning the point is collinear.
		return Math.min(ax, bx) <= x && x <= Math.max(ax, bx) && Math.min(ay, by) <= y && y <= Math.max(ay, by);
	}

	/**
	 * A segment with double coordinates.
	 */
	public static class Double extends Line2DGPL {

		/**
		 * Public and mutable; setLine writes all four at once.
		 */
		public double x1, y1, x2, y2;

		public Double() {
		}

		public Double(double x1, double y1, double x2, double y2) {
			setLine(x1, y1, x2, y2);
		}

		public double x1() {
			return x1;
		}

		public double y1() {
			return y1;
		}

		public double x2() {
			return x2;
		}

		public double y2() {
			return y2;
		}

		public Line2D createLine() {
			// The new segment has all four coordinates at 0.
			return new Double();
		}

		public Line2D createLine(double x1, double y1, double x2, double y2) {
			return new Double(x1, y1, x2, y2);
		}

		public void setLine(double x1, double y1, double x2, double y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}
}
