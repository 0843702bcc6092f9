/*
 * Sets out line segment geometry in 2D: endpoints, length, intersection and distance from a point.
 * Line2DFactory holds one implementation as a prototype and creates new lines through createLine.
 */
package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

import java.text.NumberFormat;

public interface Line2D {

	Vector2D p1();

	Vector2D p2();

	public double x1();

	public double y1();

	public double x2();

	public double y2();

	Line2D createLine();

	Line2D createLine(Vector2D p1, Vector2D p2);

	Line2D createLine(double x1, double y1, double x2, double y2);

	public double length();

	String toString(NumberFormat nf);

	void setLine(Vector2D p1, Vector2D p2);

	void setLine(double x1, double y1, double x2, double y2);

	boolean equals(Line2D l);

	public boolean intersectsLine(Vector2D p1, Vector2D p2);

	public boolean intersectsLine(double x1, double y1, double x2, double y2);

	public double ptSegDist(double x, double y);

	/**
	 * Takes the segment endpoints first and the point last; Line2DFactory.ptSegDist swaps its
	 * arguments into this order.
	 */
	public double ptSegDistNonStatic(double x1, double y1, double x2, double y2, double x, double y);

	public double ptLineDist(Vector2D p);

	public boolean linesIntersectNonStatic(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4);

	public double ptSegDistSqNonStatic(double x1, double y1, double x2, double y2, double x, double y);

}
