package at.ixdavan.bauinf.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements the <code>MBC</code> algorithm for finding the convex hull of a point set.
 *
 */
public class ConvexHullMBC {

    private static final Comparator<Vector2D> X_COMPONENT_POINT_COMPARATOR = new Comparator<Vector2D>() {
        public int compare(Vector2D o1, Vector2D o2) {
            // Compares the x values exactly.
            return Double.compare(o1.x, o2.x);
        }
    };

    /**
     * Compute the MBC set of given input points,
     * this is essentially the convex hull requested without making assumptions about the shape of the individual segments.
     *
     * @param pts
     * @return
     */
    private static List<Vector2D> computeMBC(List<Vector2D> pts) {
        // function: compute-MBC-rec(vector coords)
        double minX = Double.MAX_VALUE;
        // Starts below every x value, so the first point is always taken as the maximum.
        double maxX = -Double.MAX_VALUE;
        Vector2D minCoord = null;
        Vector2D maxCoord = null;
        for (Vector2D c : pts) {
            // Each point is tested both as a maximum and as a minimum.
            if (c.x >= maxX) {
                // On equal x the higher point is kept as the extreme.
                if (c.x > maxX || maxCoord == null || c.y > maxCoord.y) {
                    maxX = c.x;
                    maxCoord = c;
                }
            }
            if (c.x <= minX) {
                if (c.x < minX || minCoord == null || c.y > minCoord.y) {
                    minX = c.x;
                    minCoord = c;
                }
            }
        }
        MBCline ml = new MBCline(minCoord, maxCoord);
        List<Vector2D> pos = new ArrayList<Vector2D>();
        List<Vector2D> neg = new ArrayList<Vector2D>();
        for (Vector2D point : pts) {
            // compute the y-coord of the point on line seq
            double lineY = minCoord.y + (point.x - minX) * (ml.slope);
            if (point.y > lineY) pos.add(point);
            else neg.add(new Vector2D(point.x, -point.y));
        }
        // Both extremes join each half so the two half hulls share the same endpoints.
        pos.add(minCoord);
        pos.add(maxCoord);
        neg.add(new Vector2D(minCoord.x, -minCoord.y));
        neg.add(new Vector2D(maxCoord.x, -maxCoord.y));
        List<Vector2D> hullPos = computeHalfHullPoints(pos);
        List<Vector2D> hullNeg = computeHalfHullPoints(neg);
        for (Vector2D c : hullNeg) {
            // Flips the lower half back; the equals test then checks against the unflipped
            // extremes.
            c.setTo(c.x, -c.y);
            // don't include minCoord or
            // maxCoord again - they are already
            // included in hullPos
            if (!(c.equals(minCoord) || c.equals(maxCoord)))
                hullPos.add(c);
        }
        Collections.sort(hullPos, new Comparator<Vector2D>() {
            public int compare(Vector2D o1, Vector2D o2) {
                // Orders the points by their angle about the origin.
                return Double.compare(Math.atan2(o1.y, o1.x), Math.atan2(o2.y, o2.x));
            }
        });
        return hullPos;
    }

    private static List<Vector2D> computeHalfHullPoints(List<Vector2D> points) {
        Collections.sort(points, X_COMPONENT_POINT_COMPARATOR);
        // function: compute-exp-hull: select the middle element in the pts
        // sequence
        int medInd = points.size() / 2;
        double median = points.get(medInd).x;
        // function: comp-h-set
        List<Vector2D> h = points;
        List<Vector2D> left, right;
        // Prunes by pairs until at most two points, the bridge, remain.
        while (h.size() > 2) {
            h = eliminateNonBridgePoints(h, median);
        }
        // trimAndSplitSet also sorts h
        left = new ArrayList<Vector2D>(medInd);
        right = new ArrayList<Vector2D>(medInd);
        // Arguments go to the parameters named right and left in swapped order.
        trimAndSplitSet(points, h, left, right);
        // function Merge-hulls
        List<Vector2D> lefthull, righthull;
        lefthull = (left.size() > 2 ? computeHalfHullPoints(left) : left);
        righthull = (right.size() > 2 ? computeHalfHullPoints(right) : right);
        List<Vector2D> halfHull = new ArrayList<Vector2D>();
        halfHull.addAll(lefthull);
        halfHull.addAll(righthull);
        return halfHull;
    }

    /**
     * Separate pts in a left and a right set, otlining the function f'.
     * H needs to be sorted!
     *
     * @param p
     * @param h
     * @param right
     * @param left
     */
    private static void trimAndSplitSet(List<Vector2D> p, List<Vector2D> h, List<Vector2D> right, List<Vector2D> left) {
        // maps the coordinate to the coordinate of the top line
        Collections.sort(h, X_COMPONENT_POINT_COMPARATOR);
        Vector2D topVector;
        // select h0 and h1 from h as a and b
        topVector = h.get(1);
        left.add(h.get(0));
        right.add(topVector);
        // form two sets out of p and AB
        double topX = topVector.x, leftX = left.get(0).x;
        for (Vector2D o : p) {
            double oX = o.x;
            // Points with x equal to either bridge end, other than the ends themselves, are left
            // out of both sets.
            if (oX > topX) right.add(o);
            else if (oX < leftX) left.add(o);
        }
    }

    /**
     * Elmininate points that are right/left of a or b as well as all
     * non-bridge points.
     *
     * @param pred
     * @param medianX
     */
    private static List<Vector2D> eliminateNonBridgePoints(List<Vector2D> pred, double medianX) {
        List<Vector2D> pts;

        // calculate slopes
        List<Double> s;
        ArrayList<MBCline> hl;
        // Points are paired in order; an odd last point is held back and added unchanged at the
        // end.
        int size = pred.size() / 2;
        hl = new ArrayList<MBCline>(size);
        size = pred.size() / 2;
        s = new ArrayList<Double>(size);
        int nSpare = pred.size() % 2;
        for (int i = 0; i < pred.size() - 1; i += 2) {
            Vector2D one = pred.get(i);
            Vector2D two = pred.get(i + 1);
            MBCline currLine = new MBCline(one, two);
            hl.add(currLine);
            s.add(Double.valueOf(currLine.slope));
        }

        if (nSpare == 1) {
            // An odd count adds a 0 slope to the list, which can move the chosen median.
            s.add(Double.valueOf(0.0));
        }

        Collections.sort(s);
        double median;
        // Upper median; for an even count the higher middle slope is taken.
        median = s.get(s.size() / 2);

        Vector2D topVector;
        topVector = selectTopPoint(pred, median);
        if (topVector.x >= medianX) pts = pruneIfTopGreaterMedian(hl, median);
        else pts = pruneIfTopSmallerMedian(hl, median);

        // handle the non-pruned point if present
        if (nSpare == 1) {
            pts.add(pred.get(pred.size() - 1));
        }
        return pts;
    }

    private static ArrayList<Vector2D> pruneIfTopSmallerMedian(ArrayList<MBCline> hl, double medianSlope) {
        // if top is smaller: for slopes above median keep only
        // the rightmost point of the line
        ArrayList<Vector2D> pts = new ArrayList<Vector2D>(hl.size());
        for (MBCline l : hl) {
            if (l.slope > medianSlope) {
                if (l.p1.x <= l.p2.x) pts.add(l.p2);
                else pts.add(l.p1);
            } else {
                // case slope <= median: add both
                pts.add(l.p1);
                pts.add(l.p2);
            }
        }
        return pts;
    }

    private static ArrayList<Vector2D> pruneIfTopGreaterMedian(ArrayList<MBCline> hl, double medianSlope) {
        // if top is greater: for slopes below median keep only
        // the leftmost point of the line
        ArrayList<Vector2D> pts = new ArrayList<Vector2D>(hl.size());
        for (MBCline l : hl) {
            // prune all lines with slope below median
            if (l.slope < medianSlope) {
                if (l.p1.x <= l.p2.x) pts.add(l.p1);
                else pts.add(l.p2);
            } else {
                // case slope >= median: add both
                pts.add(l.p1);
                pts.add(l.p2);
            }
        }
        return pts;
    }

    /**
     * For the given set of points, find the one which has the largest
     * y-value given where midSlope is the slope of the middle line
     *
     * @param p
     * @param midSlope
     * @return
     */
    private static Vector2D selectTopPoint(List<Vector2D> p, double midSlope) {
        Vector2D top = p.get(p.size() - 1), temp; //TODO: is this a good select? perhaps select a random one here???
        for (Vector2D aP : p) {
            temp = aP;
            // Projects temp along the median slope to top's x; the highest point wins, and on a
            // tie the one further right.
            double temp_y = temp.y + (top.x - temp.x) * midSlope;
            if (temp_y > top.y || ((temp_y == top.y) && (temp.x > top.x))) {
                top = temp;
            }
        }
        return top;
    }

    private static class MBCline {
        double slope = 0;
        Vector2D p1, p2; // start and endpoint;

        public MBCline(Vector2D start, Vector2D end) {
            this.p1 = start;
            this.p2 = end;
            computeSlope();
        }

        private void computeSlope() {
            slope = GeometricToolkit.slope(p1, p2);
        }
    }
}
