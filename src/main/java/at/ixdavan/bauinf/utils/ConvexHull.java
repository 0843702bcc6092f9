package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides methods to compute the convex hull of given polygons or point lists.
 */
public class ConvexHull {
	private static final Logger log = Logger.getLogger(ConvexHull.class);

	private final static HullAlgorithm algorithm;
	static {
		// The bounding-box algorithm is always used; the configuration key is only detected and
		// logged.
		algorithm = new ConvexHullBounds();
		final Prefs glocalconf = PrefsRepository.getPrefs("General");
		if(glocalconf != null && glocalconf.isKeyAvailable("convex_hull_algorithm_class")) {
			log.info("convex_hull_algorithm_class config entry is ignored for Java > 1.6 compatibility");
		}
	}
	
	/**
	 * Computes the convex hull of the given polygons.
	 * 
	 * @param polygons Polygons as input.
	 * @return Convex hull.
	 */
	public static Polygon2D computeHullFromPolys(final Polygon2D... polygons) {
		List<Vector2D> points = new ArrayList<Vector2D>();

		for(final Polygon2D poly: polygons) {
			points.addAll(poly.getPoints());
		}

		return computeHull(points);
	}

	/**
	 * Computes the convex hull of the given polygons.
	 * 
	 * @param polygons Polygons as input.
	 * @return Convex hull.
	 */
	public static Polygon2D computeHullFromPolys(final List<? extends Polygon2D> polygons) {
		List<Vector2D> points= new ArrayList<Vector2D>();

		for(final Polygon2D poly: polygons) {
			points.addAll(poly.getPoints());
		}

		return computeHull(points);
	}
	
	/**
	 * Computes the convex hull of the given points.
	 * 
	 * @param points Points to compute hull for.
	 * @return Convex hull.
	 */
	public static Polygon2D computeHull(final List<Vector2D> points) {
		final Polygon2D poly = new Polygon2D();
		poly.setPoints(computeHullPoints(points));
		return poly;
	}
	
	public static interface HullAlgorithm{
		public List<Vector2D> computeHull(final List<Vector2D> points);
	}
	
	/**
	 * Computes the convex hull points of the given points.
	 * 
	 * @param points Points to compute hull for.
	 * @return Convex hull.
	 */
	public static List<Vector2D> computeHullPoints(final List<Vector2D> points) {
		List<Vector2D> convexHull = algorithm.computeHull(points);
		
		// The bounding box always returns 4 points, so this only fires for another HullAlgorithm.
		if( convexHull.size() < 3 && points.size() >= 3 ){
			//SOMETHING WRONG, because when we put in >= 3 points we should get at least
			//a polygon with 3 points
			StringBuilder error = new StringBuilder();
			error.append("Convex hull has less than 3 points although input had at least 3: ");
			error.append(" input=[");
			for( Vector2D p : points) error.append( p );
			error.append("]");
			
			error.append( " convexHull=[");
			for( Vector2D p : convexHull) error.append(p);
			error.append("]");
			if(log.isDebugEnabled()){
				// With debug enabled, an exception is attached so the log includes the caller's
				// stack trace.
				log.warn(error.toString(), new RuntimeException("Just to know how caused the warning") );
			}
			else log.warn(error.toString());
		}
		return convexHull;
	}

	/**
	 * Convex hull pruning algorithm.
	 * Removes some points from the input set.
	 * 
	 * @param originalPoints Points to run algorithm on.
	 * @return Pruned point set.
	 */
	public static List<Vector2D> applyPruningForConvexHull(final List<Vector2D> originalPoints) {
		List<Vector2D> pruned = new ArrayList<Vector2D>();

		// With 4 points or fewer the input is returned unchanged.
		if(originalPoints.size() > 4) {
			// The capacity is only a starting size hint; the list grows as needed.
			List<Vector2D> all2 = new ArrayList<Vector2D>((int) (originalPoints.size() * 0.1));

			Vector2D v = new Vector2D(originalPoints.get(0));
			double diffMin = v.x - v.y, diffMax = diffMin, sumMin = v.x + v.y, sumMax = sumMin;
			Vector2D minDiff = new Vector2D(v), maxDiff = new Vector2D(v), minSum = new Vector2D(v), maxSum = new Vector2D(v);

			// The bounds start degenerate at the first point, so every point passes the filter
			// until the extremes spread.
			double[] bounds = new double[] {
				maxDiff.x, maxDiff.x, maxDiff.y, maxDiff.y
			};
            // number of collected points at the time the bounds last changed
            int all2Size = 0;
            for (final Vector2D vector2D : originalPoints) {
                v = vector2D;
                // Skips points strictly inside the current box formed by the extreme points for
                // x-y and x+y; such points cannot be on the hull.
                if (!(v.x <= bounds[0] || v.x >= bounds[1] || v.y <= bounds[2] || v.y >= bounds[3])) continue;

                all2.add(v);
                double dif = v.x - v.y, sum = v.x + v.y;
                boolean changed = false;
                if (dif > diffMax) {
                    maxDiff.setTo(v.x, v.y);
                    diffMax = dif;
                    changed = true;
                } else if (dif < diffMin) {
                    minDiff.setTo(v.x, v.y);
                    diffMin = dif;
                    changed = true;
                }
                if (sum > sumMax) {
                    maxSum.setTo(v.x, v.y);
                    sumMax = sum;
                    changed = true;
                } else if (sum < sumMin) {
                    minSum.setTo(v.x, v.y);
                    sumMin = sum;
                    changed = true;
                }
                if (changed) {
                    // Points collected before this count are refiltered against the final bounds;
                    // later ones are kept as they are.
                    all2Size = all2.size();
                    bounds[0] = Math.max(minDiff.x, minSum.x);
                    bounds[1] = Math.min(maxDiff.x, maxSum.x);
                    bounds[2] = Math.max(maxDiff.y, minSum.y);
                    bounds[3] = Math.min(maxSum.y, minDiff.y);
                }
            }

            pruned = new ArrayList<Vector2D>();
            for (int k = 0; k < all2Size; k++) {
                v = all2.get(k);
                if (!(v.x <= bounds[0] || v.x >= bounds[1] || v.y <= bounds[2] || v.y >= bounds[3])) continue;
                pruned.add(v);
            }

			// Points added after the last bounds change already passed the final bounds.
			pruned.addAll(all2.subList(all2Size, all2.size()));
		} else {
			pruned.addAll(originalPoints);
		}

		return pruned;
	}
}
