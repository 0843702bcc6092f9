package at.ixdavan.bauinf.i14y.gplviolations;

import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Rectangle2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>PolygonGPL</code> class encapsulates a description of a
 * closed, two-dimensional region within a coordinate space. This region
 * is bounded by an arbitrary number of line segments, each of which is
 * one side of the polygon. Internally, polygons comprise of a list of
 * <I>(x,y)</I> coordinate pairs, where each pair defines a <I>
 * vertex</I> of the polygon, and two successive pairs are the
 * endpoints of a line that is a side of the polygon.
 * The first and final pairs of <I>(x,y)</I> points are joined by a
 * line segment that closes the polygon. This <code>PolygonGPL</code> is
 * defined by an even-odd winding rule, also known as the
 * alternating rule.
 */
public class PolygonGPL implements Polygon {
	/**
	 * Only the first npoints entries of xpoints and ypoints are vertices; the arrays may be
	 * longer, and entries past npoints are stale or zero.
	 */
	public int npoints;
	public double xpoints[];
	public double ypoints[];

	private static final long serialVersionUID = -6460061437900069969L;

	/**
	 * Cached bounding box, null until first computed; every change to the coordinates must reset
	 * it or keep it current.
	 */
	protected Rectangle2D bounds;
	private static final int MIN_LENGTH = 4;

	/**
	 * Creates an empty polygon.
	 */
	public PolygonGPL() {
		xpoints = new double[MIN_LENGTH];
		ypoints = new double[MIN_LENGTH];
	}

	/**
	 * Constructs and initializes a <code>PolygonGPL</code> from the
	 * specified parameters.
	 * 
	 * @param xpoints
	 *            an array of X coordinates
	 * @param ypoints
	 *            an array of Y coordinates
	 * @param npoints
	 *            the total number of points in the
	 *            <code>PolygonGPL</code>
	 * @throws NegativeArraySizeException
	 *             if the value of <code>npoints</code> is
	 *             negative.
	 * @throws IndexOutOfBoundsException
	 *             if <code>npoints</code> is greater than
	 *             the length of <code>xpoints</code>
	 *             or the length of <code>ypoints</code>.
	 * @throws NullPointerException
	 *             if <code>xpoints</code> or <code>ypoints</code> is
	 *             <code>null</code>.
	 */
	public PolygonGPL(double[] xpoints, double[] ypoints, int npoints) {
		// The length check runs before the sign check, so a negative npoints passes it and is
		// reported as NegativeArraySizeException.
		if (npoints > xpoints.length || npoints > ypoints.length) {
			throw new IndexOutOfBoundsException("npoints > xpoints.length || npoints > ypoints.length");
		}
		if (npoints < 0) {
			throw new NegativeArraySizeException("npoints < 0");
		}
		this.npoints = npoints;
		// Copies are trimmed to exactly npoints, so the caller's arrays are never shared and later
		// changes to them do not affect this polygon.
		this.xpoints = copyOf(xpoints, npoints);
		this.ypoints = copyOf(ypoints, npoints);
	}

	/**
	 * Creates a new <code>PolygonGPL</code> object from a
	 * <code>PolygonGPL</code> object
	 * 
	 * @param p
	 *            the specified <code>PolygonGPL</code> object
	 */
	public PolygonGPL(PolygonGPL p) {
		npoints = p.npoints;
		xpoints = copyOf(p.xpoints, npoints);
		ypoints = copyOf(p.ypoints, npoints);
	}

	/**
	 * Creates a new <code> PolygonGPL </code> object from a
	 * <code> Polygon </code> object
	 * 
	 * @param p
	 *            The specified <code> Polygon </code> object
	 */
	public PolygonGPL(Polygon p) {
		this(p.getPoints());
	}

	/**
	 * Create a new <code> PolygonGPL </code> object with the points given
	 * 
	 * @param list
	 *            The set of points of the polygon
	 */
	public PolygonGPL(List<? extends Vector2D> list) {
		// The list constructor does not allocate arrays itself; setPoints sizes them to the list,
		// so an empty list gives zero-length arrays.
		setPoints(list);
	}

	/**
	 * Transforms all coordinates with the given matrix
	 * 
	 * @param m
	 *            Matrix to multiply coordinates with
	 */
	@Override
	public void applyTransform(Matrix3x3 m) {
		// One scratch vector is reused for every vertex, transformed in place to avoid an
		// allocation per point.
		Vector2D tmp = new Vector2D();
		for (int i = 0; i < npoints; i++) {
			tmp.x = xpoints[i];
			tmp.y = ypoints[i];
			m.transform(tmp, tmp);
			xpoints[i] = tmp.x;
			ypoints[i] = tmp.y;
		}
		bounds = null;
	}

	/**
	 * Resets this <code>PolygonGPL</code> object to an empty
	 * polygon. The coordinate arrays and the data in them are
	 * left untouched but the number of points is reset to zero
	 * to mark the old vertex data as invalid and to start accumulating
	 * a new set of vertices.
	 */
	public void reset() {
		// The arrays keep their capacity, so later addPoint calls reuse them without growing.
		npoints = 0;
		bounds = null;
	}

	/**
	 * Invalidates or flushes any internally-cached data that depends
	 * on the vertex coordinates of this <code>PolygonGPL</code>.
	 */
	public void invalidate() {
		bounds = null;
	}

	/*
	 * Calculates the bounding box of the given points.
	 * Sets <code>bounds</code> to the result.
	 * 
	 * @param ax the X coordinates.
	 * 
	 * @param ay the Y coordinates.
	 * 
	 * @param npoints the number of points to take into account.
	 */
	void calculateBounds(double ax[], double ay[], int npoints) {
		// The start values are the int range limits, so the box comes out right only while
		// coordinates stay inside that range.
		double boundsMinX = 2.147483647E9D;
		double boundsMinY = 2.147483647E9D;
		double boundsMaxX = -2.147483648E9D;
		double boundsMaxY = -2.147483648E9D;
		for (int i = 0; i < npoints; i++) {
			double d = ax[i];
			boundsMinX = Math.min(boundsMinX, d);
			boundsMaxX = Math.max(boundsMaxX, d);
			d = ay[i];
			boundsMinY = Math.min(boundsMinY, d);
			boundsMaxY = Math.max(boundsMaxY, d);
		}
		// With npoints of 0 this gives a negative width and height; getBounds2D avoids that by
		// returning an empty rectangle first.
		bounds = new Rectangle2D(boundsMinX, boundsMinY, boundsMaxX - boundsMinX, boundsMaxY - boundsMinY);
	}

	/*
	 * Record the fact that the given point (newX, newY) has been added to
	 * the polygon. If appropriate, update the polygon's bounding box to
	 * reflect this fact.
	 */
	void updateBounds(double newX, double newY) {
		// Only grows the box, never shrinks it; a point inside leaves it unchanged. Example: x 2,
		// width 3, newX 0 gives x 0, width 5.
		if (newX < bounds.x) {
			bounds = new Rectangle2D(newX, bounds.y, bounds.width + (bounds.x - newX), bounds.height);
		} else {
			bounds = new Rectangle2D(bounds.x, bounds.y, Math.max(bounds.width, newX - bounds.x), bounds.height);
		}
		if (newY < bounds.y) {
			bounds = new Rectangle2D(bounds.x, newY, bounds.width, bounds.height + (bounds.y - newY));
		} else {
			bounds = new Rectangle2D(bounds.x, bounds.y, bounds.width, Math.max(bounds.height, newY - bounds.y));
		}
	}

	/**
	 * Appends the specified coordinates to this
	 * <code>PolygonGPL</code>.
	 * <p>
	 * If an operation that calculates the bounding box of this
	 * <code>PolygonGPL</code> has already been performed, such as
	 * {@link #getBounds2D()} or {@link #contains(double, double)},
	 * then this method updates the bounding box.
	 * 
	 * @param x
	 *            the specified X coordinate
	 * @param y
	 *            the specified Y coordinate
	 * @see #getBounds2D()
	 * @see #contains(double, double)
	 */
	public void addPoint(double x, double y) {
		int i = npoints;
		if (i >= xpoints.length || i >= ypoints.length) {
			// Capacity doubles, at least MIN_LENGTH; example: a full array of 4 grows to 8, and 0
			// grows to 4.
			int j = i * 2;
			if (j < MIN_LENGTH)
				j = MIN_LENGTH;
			else if ((j & (j - 1)) != 0)
				j = Integer.highestOneBit(j);
			xpoints = copyOf(xpoints, j);
			ypoints = copyOf(ypoints, j);
		}
		xpoints[i] = x;
		ypoints[i] = y;
		npoints = i + 1;
		// A cached box is updated in place; with no cache nothing is done, since the next
		// getBounds2D computes it fully.
		if (bounds != null)
			updateBounds(x, y);
	}

	/**
	 * Copies the given array into a new array of the given length,
	 * padding with zeros.
	 * 
	 * @param d
	 *            the source array
	 * @param j
	 *            the length of the new array
	 * @return the new array
	 */
	private double[] copyOf(double d[], int j) {
		double ad[] = new double[j];
		System.arraycopy(d, 0, ad, 0, Math.min(d.length, j));
		// The loop starts at d.length, so when shrinking it does nothing; new Java arrays are
		// already zero.
		for (int i = d.length; i < j; i++)
			ad[i] = 0;
		return ad;
	}

	/**
	 * Returns the high precision bounding box of the
	 * coordinates.
	 * <p>
	 * Note that there is no guarantee that the returned
	 * <code>Rectangle2D</code> is the smallest bounding box that encloses
	 * the {@link PolygonGPL}, since the {@link PolygonGPL} is composed of
	 * line segments and it is possible that the bounding box
	 * {@link Rectangle2D} represents a rectangle smaller than any of the
	 * line segments that compose the {@link PolygonGPL}.
	 * This method is provided merely as a convenience to store the
	 * coordinates within a {@link Rectangle2D}.
	 * 
	 * @return A <code>Rectangle2D</code> that encloses the bounding
	 *         area of this <code>PolygonGPL</code>.
	 */
	public Rectangle2D getBounds2D() {
		// An empty polygon gets a fresh empty rectangle and nothing is cached.
		if (npoints == 0)
			return new Rectangle2D();

		if (bounds == null)
			calculateBounds(xpoints, ypoints, npoints);

		return bounds;
	}

	/**
	 * Determines whether the specified <code>Vector2D</code> is inside this
	 * <code>PolygonGPL</code>.
	 * 
	 * @param p
	 *            the specified <code>Vector2D</code> to be tested
	 * @return <code>true</code> if the specified <code>Vector2D</code> is
	 *         inside this <code>PolygonGPL</code>; <code>false</code>
	 *         otherwise.
	 */
	public boolean contains(Vector2D p) {
		return contains(p.x, p.y);
	}

	/**
	 * Determines if the specified coordinates are inside this
	 * <code>PolygonGPL</code>. For the definition of
	 * <i>insideness</i>, see the class comment.
	 * 
	 * @param x
	 *            the specified X coordinate to be tested
	 * @param y
	 *            the specified Y coordinate to be tested
	 * @return <code>true</code> if the <code>PolygonGPL</code> contains
	 *         the specified coordinates; <code>false</code>
	 *         otherwise.
	 */
	@Override
	public boolean contains(double x, double y) {
		// Fewer than three vertices enclose no area; the bounds test rejects far points before the
		// edge walk.
		if (npoints <= 2 || !getBounds2D().contains(x, y)) {
			return false;
		}
		int hits = 0;

		// The walk starts with the closing edge from the last vertex to the first.
		double lastX = xpoints[npoints - 1];
		double lastY = ypoints[npoints - 1];
		double curX, curY;

		// Walk the edges of the polygon
		for (int i = 0; i < npoints; lastX = curX, lastY = curY, i++) {
			curX = xpoints[i];
			curY = ypoints[i];

			// Horizontal edges cannot cross a horizontal ray and are skipped, which also avoids
			// dividing by zero below.
			if (curY == lastY) {
				continue;
			}

			double leftX;
			if (curX < lastX) {
				// The ray goes toward +x, so an edge whose right end is at or left of the point is
				// never crossed.
				if (x >= lastX) {
					continue;
				}
				leftX = curX;
			} else {
				if (x >= curX) {
					continue;
				}
				leftX = lastX;
			}

			double test1, test2;
			if (curY < lastY) {
				// Half-open y range: the lower end counts and the upper does not, so a vertex
				// shared by two edges is counted once.
				if (y < curY || y >= lastY) {
					continue;
				}
				// A point left of both edge ends is certainly crossed, so no interpolation is
				// needed.
				if (x < leftX) {
					hits++;
					continue;
				}
				test1 = x - curX;
				test2 = y - curY;
			} else {
				if (y < lastY || y >= curY) {
					continue;
				}
				if (x < leftX) {
					hits++;
					continue;
				}
				test1 = x - lastX;
				test2 = y - lastY;
			}

			// Compares the point with the edge's x at height y, taken from the lower endpoint.
			if (test1 < (test2 / (lastY - curY) * (lastX - curX))) {
				hits++;
			}
		}

		// Even-odd rule: an odd number of crossings means inside.
		return ((hits & 1) != 0);
	}

	/**
	 * Creates PolygonGPL objects
	 * 
	 * @return An empty PolygonGPL instance
	 */
	@Override
	public Polygon createPolygon() {
		return new PolygonGPL();
	}

	/**
	 * Create a new <code> PolygonGPL </code> object with the points given
	 * 
	 * @param points
	 *            The set of points of the polygon
	 */
	@Override
	public Polygon createPolygon(List<? extends Vector2D> points) {
		return new PolygonGPL(points);
	}

	/**
	 * The bounds represented as 2D rectangle
	 * 
	 * @return Bounds of this polygon
	 */
	@Override
	public Rectangle2D getGeneralBounds() {
		return this.getBounds2D();
	}

	/**
	 * Returns the points that make up the polygon
	 * 
	 * @return The points that make up the polygon
	 */
	@Override
	public List<Vector2D> getPoints() {
		List<Vector2D> points = new ArrayList<Vector2D>(npoints);
		for (int i = 0; i < npoints; i++) {
			points.add(new Vector2D(xpoints[i], ypoints[i]));
		}
		return points;
	}

	/**
	 * Set the points of the polygon
	 * 
	 * @param points
	 */
	@Override
	public void setPoints(List<? extends Vector2D> points) {
		int len = points.size();
		double[] newX = new double[len];
		double[] newY = new double[len];

		Vector2D[] arrPoints = new Vector2D[len];
		// toArray fills the given array because it is exactly the list size; bounds are reset
		// below.
		points.toArray(arrPoints);
		Vector2D tmp;
		for (int i = 0; i < len; i++) {
			tmp = arrPoints[i];
			newX[i] = tmp.x;
			newY[i] = tmp.y;
		}

		npoints = len;
		xpoints = newX;
		ypoints = newY;
		bounds = null;
	}
}
