/*
 * Computes a convex hull by the monotone chain method: the pruned points are sorted by x then y,
 * and two passes are made over them, one forward and one backward. Each pass keeps only
 * counterclockwise turns, and the two chains are then joined. The result runs counterclockwise
 * from the smallest point, dropping collinear points and repeated points.
 */
package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConvexHullMonotoneChain implements ConvexHull.HullAlgorithm
{
	protected static final Comparator<Vector2D> SORT_BY_X_BEFORE_Y_AXIS = new Comparator<Vector2D>()
	{
		@Override
		public final int compare(Vector2D o1, Vector2D o2)
		{
			double x_diff = o1.x - o2.x;
			// Ties on x fall back to y, so equal points end up next to each other after sorting.
			if (x_diff==0)
				return (int)Math.signum(o1.y - o2.y);
			else return (int)Math.signum(x_diff);
		}
	};

	@Override
	public final List<Vector2D> computeHull(List<Vector2D> points)
	{
		// Two or fewer points are returned as a copy, without pruning or removing duplicates.
		if (points.size()<=2) return new ArrayList<Vector2D>(points);

		List<Vector2D> pruned = ConvexHull.applyPruningForConvexHull(points);

		Collections.sort(pruned, SORT_BY_X_BEFORE_Y_AXIS);

		// Compute convex hull
		ArrayList<Vector2D> upperHull = new ArrayList<Vector2D>();
		ArrayList<Vector2D> lowerHull = new ArrayList<Vector2D>();
		Vector2D o = pruned.get(0), a = o;
		upperHull.add(o);
		int next = 0;
		while (next<pruned.size())
		{
			a = o;
			o = pruned.get(next);
			// Sorting puts duplicates next to each other, so comparing with the previous point
			// skips them. The first iteration compares the start point with itself and is skipped,
			// since that point is already added.
			if (o.x!=a.x || o.y!=a.y)
			{
				removeInvalidated(upperHull, o);
				upperHull.add(o);
			}
			next++;
		}

		o = pruned.get(pruned.size()-1);
		lowerHull.add(o);
		next = pruned.size()-1;
		while (next>=0)
		{
			a = o;
			o = pruned.get(next);
			if (o.x!=a.x || o.y!=a.y)
			{
				removeInvalidated(lowerHull, o);
				lowerHull.add(o);
			}
			next--;
		}

		// Remove the last item of each hull as it is the first item of the other hull
		upperHull.remove(upperHull.size()-1);
		lowerHull.remove(lowerHull.size()-1);
		// Combine upper and lower hull
		upperHull.addAll(lowerHull);

		return upperHull;
	}

	private static final void removeInvalidated(ArrayList<Vector2D> hull, Vector2D p)
	{
		while (hull.size()>=2 && removeIntermediatePoint(hull.get(hull.size()-2), hull.get(hull.size()-1), p))
		{
			hull.remove(hull.size()-1);
		}
	}

	/**
	 * Shall intermediatePoint be removed?
	 *
	 * @param a
	 * @param intermediatePoint
	 * @param b
	 * @return true: intermediatePoint is removed. false: is not removed
	 */
	private static final boolean removeIntermediatePoint(Vector2D a, Vector2D intermediatePoint, Vector2D b)
	{
		// ccw is the cross product of (intermediatePoint - a) and (b - a). For example, a=(0,0),
		// intermediatePoint=(1,0) and b=(1,1) give 1*1-0*1=1, a left turn, so the point stays. A
		// result of zero or below removes it.
		double ccw = (intermediatePoint.x - a.x)*(b.y - a.y)-(intermediatePoint.y - a.y)*(b.x - a.x);
		int sign = (int)Math.signum(ccw);
		boolean negCurv = sign<=0 || sign==0 && a.distSq(intermediatePoint)<=a.distSq(b);
		return negCurv;
	}
}
