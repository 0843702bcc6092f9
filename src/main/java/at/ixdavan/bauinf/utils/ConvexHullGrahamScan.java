package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the Graham Scan algorithm for finding the convex hull of a point set.
 *
 */
public class ConvexHullGrahamScan implements ConvexHull.HullAlgorithm
{
	/**
	 * Scales a coordinate difference so that a sign too small to show in the cross product becomes
	 * visible.
	 */
	private static final double DIFF_ENLARGE_FACTOR = 1E10;

	/**
	 * Sorts points by their angle between positive x-axis and point
	 */
	protected static final Comparator<Vector2D> SORT_BY_ANGLE = new Comparator<Vector2D>()
	{
		@Override
		public final int compare(Vector2D o1, Vector2D o2)
		{
			// Arguments are swapped, so a point turned counter-clockwise from the other sorts
			// first; points on one ray from the origin are ordered by absolute x.
			int diff = computeExactCrossProductSignum(o2, o1);
			// Collinear points tie-break on |x|, e.g. (1,1) before (2,2); points on the y axis
			// both have |x| 0 and stay tied.
			if (diff==0) return (int)Math.signum(Math.abs(o1.x)-Math.abs(o2.x));
			return diff;
		}
	};

	protected static final Comparator<Vector2D> SORT_BY_X_AXIS = new Comparator<Vector2D>()
	{
		@Override
		public final int compare(Vector2D o1, Vector2D o2)
		{
			// Signum keeps fractional gaps such as 0.3 from truncating to 0 under the int cast.
			return (int)Math.signum(o1.x - o2.x);
		}
	};

	@Override
	public final List<Vector2D> computeHull(List<Vector2D> points)
	{
		// Three or fewer points are returned as a copy without checking order or collinearity.
		if (points.size()<=3) return new ArrayList<Vector2D>(points);

		List<Vector2D> pruned = ConvexHull.applyPruningForConvexHull(points);

		// Find lowest point
		int lowestIndex = getIndexOfLowestY(pruned);
		// The lowest point becomes the pivot at the origin, so every other point lies at or above
		// y 0 and the angle sort covers only a half-plane.
		double y0 = pruned.get(lowestIndex).y;
		double x0 = pruned.get(lowestIndex).x;

		// Translate all points such that lowest point is at origin
		List<Vector2D> cpyPoints = new ArrayList<Vector2D>(pruned.size());
		// Two loops copy every point except the pivot, leaving it out of the sort.
		for (int i=0; i<lowestIndex; i++)
		{
			Vector2D pt = pruned.get(i);
			cpyPoints.add(new Vector2D(pt.x-x0, pt.y-y0));
		}
		for (int i=lowestIndex+1; i<pruned.size(); i++)
		{
			Vector2D pt = pruned.get(i);
			cpyPoints.add(new Vector2D(pt.x-x0, pt.y-y0));
		}
		Collections.sort(cpyPoints, SORT_BY_ANGLE);

		// Compute convex hull
		ArrayList<Vector2D> reArrangedPoints = new ArrayList<Vector2D>();
		// The origin stands for the pivot; a holds the previous point so equal neighbours after
		// sorting are added only once.
		Vector2D o = new Vector2D(0,0), a = o;
		reArrangedPoints.add(o);
		int next = 0;
		while (next<cpyPoints.size())
		{
			a = o;
			o = cpyPoints.get(next);
			if (!o.equals(a))
			{
				removeInvalidated(reArrangedPoints, o);
				reArrangedPoints.add(o);
			}
			next++;
		}
		// Closes the hull by removing trailing points that turn wrongly or are collinear with the
		// pivot.
		if (reArrangedPoints.size()>2) removeInvalidated(reArrangedPoints, reArrangedPoints.get(0));

		// Translate points back into original reference frame
		for (int i=0; i<reArrangedPoints.size(); i++)
		{
			Vector2D pt = reArrangedPoints.get(i);
			// Points are moved in place; they are all new copies, so input points are never
			// changed.
			pt.setTo(pt.x+x0, pt.y+y0);
		}

		return reArrangedPoints;
	}

	private static final List<Vector2D> removeDuplicates(List<Vector2D> points)
	{
		// Sorts the given list in place.
		Collections.sort(points, SORT_BY_X_AXIS);
		List<Vector2D> ret = new ArrayList<Vector2D>();
		Vector2D o, a = new Vector2D(Double.NaN,Double.NaN);
		List<Vector2D> collector = new ArrayList<Vector2D>();
		for (Iterator<Vector2D> it = points.iterator(); it.hasNext();)
		{
			o=it.next();
			if (o.x==a.x)
			{
				// x values are equal => must check if y values are the same
				if (o.y!=a.y)		// Otherwise: remove duplicate (i.e. omit o)
				{
					collector.add(o);
				}
			}
			else
			{
				// different x-values => check if we should clean up the collector list -> when containing duplicates
				if (collector.size()>0)
				{
					// check for duplicates
					if (collector.size()>1)
					{
						// Have x value that has non-unique y values -> duplicates!
						for (int i=0; i<collector.size(); i++)
						{
							boolean isDuplicate = false;
							Vector2D toTest = collector.get(i);
							for (int j=i; j<collector.size(); j++)
							{
								if (toTest.y==collector.get(j).y)
								{
									// is a duplicate -> don't take
									isDuplicate = true;
									break;
								}
							}
							if (!isDuplicate) ret.add(o);
						}
					}
					collector.clear();
				}
				ret.add(o);
				a = o;
			}
		}
		return ret;
	}

	private static final void removeInvalidated(ArrayList<Vector2D> hull, Vector2D p)
	{
		// Pops the top of the stack while it, the point below it and p fail to make a strict left
		// turn.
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
		// Cross product of (mid - a) and (b - a): a result of zero or below means mid is collinear
		// with or to the right of the path, and mid is dropped.
		int sign = computeExactCrossProductSignum(intermediatePoint.createSubtracted(a), b.createSubtracted(a));
		boolean negCurv = sign<=0;
		double lenInterToA = a.distSq(intermediatePoint);
		double lenBtoA = a.distSq(b);
		// Because negCurv already covers sign 0, the distance test never changes the result.
		return negCurv || sign==0 && lenInterToA<=lenBtoA;
	}

	private static final int getIndexOfLowestY(List<Vector2D> points)
	{
		Vector2D t = points.get(0);
		Vector2D hlp;
		int idx = 0;
		for (int i=1; i<points.size(); i++)
		{
			hlp = points.get(i);
			if (hlp.y <= t.y)
			{
				// On equal y the smaller x wins, so among equally low points the leftmost is
				// chosen.
				if (hlp.y != t.y || hlp.x < t.x)
				{
					t = hlp;
					idx = i;
				}
			}
		}
		return idx;
	}

	private static final int computeExactCrossProductSignum(Vector2D a, Vector2D b)
	{
		int ccwSignum = (int)Math.signum(a.crossProduct(b));
		// If one vector is zero or both lie on the same axis, a zero cross product is exact and is
		// returned as it is.
		boolean approx0 = ( (a.x==0.0 && (a.y==0.0 || b.x==0.0))
						||  (a.y==0.0 && (a.x==0.0 || b.y==0.0)) );
		if (ccwSignum!=0 || approx0)
			return ccwSignum;

		int sX = a.x!=b.x ? 1:0;
		int sY = a.y!=b.y ? 1:0;
		if (sX==0 && sY==0)
			return 0;
		else
		{
			Vector2D aCpy = new Vector2D(a);
			Vector2D bCpy = new Vector2D(b);
			// For a product that rounded to 0, y is shifted by an integer offset and scaled by
			// 1E10 to bring out the sign; if only x differs, the product is computed again
			// unchanged.
			if (ccwSignum==0 && sY!=0)
			{
				// Differs on y axis: shift and enlarge the y values
				double y0 = (int)a.y;
				// Keeps the shifted y from being exactly zero when a.y is a whole number, e.g. a.y
				// 3 gives offset 4.
				if (y0==a.y) y0+=1.0;
				aCpy.setTo(a.x, (a.y-y0)*DIFF_ENLARGE_FACTOR);
				bCpy.setTo(b.x, (b.y-y0)*DIFF_ENLARGE_FACTOR);
			}
			return (int)Math.signum(aCpy.crossProduct(bCpy));
		}
	}

	private static final int computeSpecialCaseSignum(Vector2D a, Vector2D b)
	{
		// Seems to be on any axis -> need special handling
		int sign = 1;
		if (a.x==0.0)
		{
			sign *= -(int)Math.signum(a.y);
			sign *= (int)Math.signum(b.x);		// Might also be zero!
		}
		else if (a.y==0.0)
		{
			sign *= (int)Math.signum(a.x);
			sign *= (int)Math.signum(b.y);		// Might also be zero!
		}
		else if (b.x==0.0)
		{
			sign *= (int)Math.signum(b.y);
			sign *= (int)Math.signum(a.x);
		}
		else if (b.y==0.0)
		{
			sign *= -(int)Math.signum(b.x);
			sign *= (int)Math.signum(a.y);
		}
		else sign = 0;
		return sign;
	}
}
