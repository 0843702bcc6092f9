/*
 * Holds a floor region as a list of border segments in the x/y plane, at a height that stays NaN
 * until it is set. Segments can be flagged as exits, and getExitLines returns those in border
 * order. createPoly builds a polygon from the first endpoint of each segment in list order, so the
 * border is expected to run head to tail. transform applies a matrix to every segment endpoint in
 * place.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.List;

public class Outline
{

	public static class Line
	{

		private boolean isExit;
		private Vector2D p1, p2;

		public Line(Vector2D p1, Vector2D p2)
		{
			isExit = false;
			this.p1 = p1;
			this.p2 = p2;
		}

		public void setIsExit(boolean isExit)
		{
			this.isExit = isExit;
		}

		/**
		 * Denotes whether a movement TO this line is a movement outside of the
		 * region.
		 * 
		 * @return true if and only if this border enables to exit the area
		 */
		public boolean isExit()
		{
			return isExit;
		}

		public Vector2D getP1()
		{
			return p1;
		}

		public Vector2D getP2()
		{
			return p2;
		}

		/**
		 * Compares segments ignoring direction: [a - b] matches both [a - b] and [b - a], using
		 * Vector2D equality.
		 */
		public boolean geomEqual(Line other)
		{
			if (p1.equals(other.p1))
			{
				return p2.equals(other.p2);
			}
			else
			{
				return p1.equals(other.p2) && p2.equals(other.p1);
			}
		}

		@Override
		public String toString()
		{
			return "[" + p1 + " - " + p2 + "]";
		}

	}

	/**
	 * The z-coordinate of the floor. The outline lies in the x, y plane.
	 */
	private double height = Double.NaN;

	private List<Line> border = new ArrayList<Outline.Line>();

	public Outline()
	{}

	public void setHeight(double height)
	{
		this.height = height;
	}

	public double getHeight()
	{
		return height;
	}

	/**
	 * Stores the given list itself, so the caller's later changes show up here, and getBorder
	 * hands back that same live list.
	 */
	public void setBorder(List<Line> border)
	{
		this.border = border;
	}

	public List<Line> getBorder()
	{
		return border;
	}

	public List<Line> getExitLines()
	{
		List<Line> l = new ArrayList<Line>();
		for (Line line : border)
		{
			if (line.isExit())
				l.add(line);
		}
		return l;
	}

	public Polygon2D createPoly()
	{
		return new Polygon2D(getVertices());
	}

	private List<Vector2D> getVertices()
	{
		List<Vector2D> vertices = new ArrayList<Vector2D>(border.size() * 2);
		for (int i = 0; i < border.size(); i++)
		{
			// Only P1 is taken. In a closed chain each P2 equals the next segment's P1, so four
			// segments give four vertices.
			vertices.add(border.get(i).getP1());
		}
		return vertices;
	}

	public void transform(Matrix3x3 mat)
	{
		for (Line l : border)
		{
			mat.transform(l.p1);
			mat.transform(l.p2);
		}
	}

	public String toString()
	{
		StringBuilder b = new StringBuilder("outline: (");
		for (int i = 0; i < border.size(); i++)
		{
			b.append(border.get(i));
			b.append(", ");
		}
		b.append(')');
		return b.toString();
	}

}
