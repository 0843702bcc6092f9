package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns a hull that is a "box".
 *
 * The box contains all points directly. If all points share the same x or y
 * coordinate, the box is widened by a minimal offset in that direction.
 */
public class ConvexHullBounds implements ConvexHull.HullAlgorithm{

	public static final double MINIMUM_OFFSET = 0.0000002;

	@Override
	public List<Vector2D> computeHull(final List<Vector2D> points) {
		
		// With an empty input the bounds stay at the extremes and the returned box has corners at
		// plus and minus Double.MAX_VALUE.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		
		for(Vector2D v: points){
			minX = Math.min(minX, v.x);
			minY = Math.min(minY, v.y);
			maxX = Math.max(maxX, v.x);
			maxY = Math.max(maxY, v.y);
		}

		// A zero-width extent is widened so the four corners never coincide along that axis.
		maxX = (maxX == minX) ? maxX + MINIMUM_OFFSET : maxX;
		maxY = (maxY == minY) ? maxY + MINIMUM_OFFSET : maxY;
		
		List<Vector2D> hull = new ArrayList<Vector2D>();
		// The corners run counter-clockwise from the minimum corner.
		hull.add(new Vector2D(minX, minY));
		hull.add(new Vector2D(maxX, minY));
		hull.add(new Vector2D(maxX, maxY));
		hull.add(new Vector2D(minX, maxY));
		
		return hull;
	}

}
