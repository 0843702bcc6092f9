/*
 * Represents a point node with an x/y position and a list of other Points it is linked to. Links
 * are kept in a plain list, so the same point can be added twice, and removeLink drops only one
 * occurrence. getLinks returns that live list. The copy constructor takes the id, label and
 * coordinates, plus a fresh list holding the same linked Point objects.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Point extends IPSNode<Line, IPSNode<?, ?>>
{

	private List<Point> linkedPoints = new ArrayList<Point>();
	private double x;
	private double y;

	/**
	 * Leaves x and y at 0.
	 */
	public Point(int id)
	{
		super(id);
	}

	public Point(int id, double x, double y)
	{
		super(id);
		this.x = x;
		this.y = y;
	}

	public Point(Point copyPoint)
	{
		super(copyPoint.getId());
		super.setLabel(copyPoint.getLabel());
		this.linkedPoints = new ArrayList<Point>(copyPoint.linkedPoints);
		this.x = copyPoint.x;
		this.y = copyPoint.y;
	}

	/**
	 * Gets point type.
	 * 
	 * @return IPSNodeType.POINT.
	 */
	public IPSNodeType getType()
	{
		return IPSNodeType.POINT;
	}

	public List<Point> getLinks()
	{
		return linkedPoints;
	}

	public boolean isLinked()
	{
		return linkedPoints.size() > 0;
	}

	public void addLinks(List<Point> newLinks)
	{
		linkedPoints.addAll(newLinks);
	}

	public void addLink(Point newLink)
	{
		linkedPoints.add(newLink);
	}

	public void replaceAllLinks(Collection<Point> link)
	{
		linkedPoints.clear();
		linkedPoints.addAll(link);
	}

	public void removeLink(Point obsoleteLink)
	{
		linkedPoints.remove(obsoleteLink);
	}

	public void removeAllLinks()
	{
		linkedPoints.clear();
	}

	public double getX()
	{
		return x;
	}

	public void setX(double x)
	{
		this.x = x;
	}

	public double getY()
	{
		return y;
	}

	public void setY(double y)
	{
		this.y = y;
	}

	public void setXY(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public Vector2D asVector()
	{
		return new Vector2D(x, y);
	}

	public double dist(Point other)
	{
		return GeometricToolkit.dist2D(x, y, other.x, other.y);
	}

	/**
	 * Transforms a temporary vector, which the matrix changes in place, then writes the result
	 * back to x and y.
	 */
	public void transform(Matrix3x3 map)
	{
		Vector2D p = asVector();
		map.transform(p);
		setXY(p.x, p.y);
	}

	/**
	 * Uses exact double comparison, so points that differ only by rounding are not equal.
	 */
	public boolean geomEqual(Point other)
	{
		return other.x == x && other.y == y;
	}

	public boolean geomEqual(Vector2D other)
	{
		return other.x == x && other.y == y;
	}

	/**
	 * A single point contributes just its own position to a convex hull.
	 */
	protected List<Vector2D> getConvexHullPoints()
	{
		List<Vector2D> list = new ArrayList<Vector2D>();
		list.add(asVector());
		return list;
	}

	public String toStringVerbose()
	{
		return "[" + getNodeId() + ": (" + x + ", " + y + ")]";
	}
}
