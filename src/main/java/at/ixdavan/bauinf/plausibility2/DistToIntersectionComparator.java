package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.Comparator;

/**
 * A comparator to sort intersection according to their distance from the start of a lookup ray.
 */
public class DistToIntersectionComparator implements Comparator<LinesTest>
{

	private final boolean consistentWithEquals;

	/**
	 * Create new comparator.
	 *
	 * @param consistentWithEquals <code>true</code> to enforce consistency with <code>equals()</code> method of
	 *                             <code>LinesTest</code>.
	 */
	public DistToIntersectionComparator(boolean consistentWithEquals)
	{
		this.consistentWithEquals = consistentWithEquals;
	}

	@Override
	public int compare(LinesTest test1, LinesTest test2)
	{
		if (!GeometricToolkit.linesEqual(test1.getLine1(), test2.getLine1()))
		{
			String msg = "First lines of passed tests must be equal. Test 1: " + test1 + " Test 2: " + test2;
			throw new IllegalArgumentException(msg);
		}
		// Orders by position along the shared first line. Both tests must share that line,
		// otherwise the parameters are not comparable and an IllegalArgumentException is thrown.
		int signum = (int) Math.signum(getCompareParameter(test1) - getCompareParameter(
				test2));
		// equal distance for different tests: decide by the direction of the crossed lines
		if (signum == 0 && !test1.equals(test2))
		{
			// Equal distance means the second lines meet the ray at the same point. Ties are
			// broken by which second line turns back closer toward the ray's start.
			signum = getSecondarySignum(test1, test2);
			// Without this, a TreeMap would treat two different tests at the same point and angle
			// as one key and drop one of them.
			if (signum == 0 && consistentWithEquals && !test1.equals(test2))
			{
				// if sorting by distance is 0 but objects are not equal, sort
				// according to hashcode
				signum = Integer.compare(test1.hashCode(), test2.hashCode());
			}
		}
		return signum;
	}

	/**
	 * A test without an intersection point uses the nearer endpoint of the second line instead.
	 */
	private static double getCompareParameter(LinesTest test)
	{
		if (test.getIntersection() != null)
		{
			return test.getLine1Parameter();
		}
		else
		{
			return Math.min(test.getLine2p1Parameter(), test.getLine2p2Parameter());
		}
	}

	private int getSecondarySignum(LinesTest test1, LinesTest test2)
	{
		Vector2D inter;
		if (test1.getIntersection() != null)
		{
			inter = test1.getIntersection();
		}
		else
		{
			inter = test2.getIntersection();
		}

		if (inter == null)
			return 0;
		// At least one of the two tests has an intersection here.
		inter = new Vector2D(inter);

		Vector2D p1 = getNonIntersectionPoint(test1.getLine2(), inter);
		Vector2D p2 = getNonIntersectionPoint(test2.getLine2(), inter);

		// Each second line is reduced to a 0.01-long direction from the shared point. Lines of
		// zero length would divide by zero here.
		Vector2D v1 = p1.subtract(inter);
		v1.scale(0.01 / v1.norm());
		Vector2D v2 = p2.subtract(inter);
		v2.scale(0.01 / v2.norm());

		// The direction points from p2 toward p1, i.e. back toward the ray's start, scaled to the
		// same 0.01 length.
		Vector2D v3 = new Vector2D(test1.getLine1().p1()).createSubtracted(new Vector2D(test1.getLine1().p2()));
		v3.scale(0.01 / v3.norm());

		Vector2D ray = v3.add(inter);

		// The smaller distance sorts first: the line whose direction lies nearer the backward ray.
		return (int) Math.signum(ray.dist(v1.add(inter)) - ray.dist(v2.add(inter)));
	}

	/**
	 * Returns the endpoint of the line that is not the intersection, so that a direction can be
	 * taken away from it.
	 */
	private Vector2D getNonIntersectionPoint(Line2D line, Vector2D inter)
	{
		if (new Vector2D(line.p1()).equals(inter))
		{
			return new Vector2D(line.p2());
		}
		else
		{
			return new Vector2D(line.p1());
		}
	}
}
