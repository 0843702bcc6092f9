package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.Polygon;
import at.ixdavan.bauinf.i14y.PolygonFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Simple wrapper for polygons
 *
 * todo make sure autoclosing polys are used
 * todo test thoroughly whether poly does itself respect autoclosing properties
 * @see at.ixdavan.bauinf.i14y.Polygon
 */
public class Polygon2D
{
    private Polygon geometry;

    public Polygon2D()
    {
        this.geometry = PolygonFactory.newPolygon();
    }

    public Polygon2D(List<? extends Vector2D> points)
    {
        this.geometry = PolygonFactory.newPolygon(points);
    }

    public boolean contains(double x, double y)
    {
        return geometry.contains(x, y);
    }

    public boolean contains(Vector2D pos)
    {
        return geometry.contains(pos.x, pos.y);
    }

    public Rectangle2D getBounds2D()
    {
        return geometry.getGeneralBounds();
    }

    public void applyTransform(Matrix3x3 matrix)
    {
        geometry.applyTransform(matrix);
    }

    public List<Vector2D> getPoints()
    {
        return geometry.getPoints();
    }

    public Polygon getGeometry()
    {
        return geometry;
    }

    public void setPoints(List<? extends Vector2D> points)
    {
        geometry.setPoints(points);
    }

    /**
     * @return Longest segment of the polygon or <code>null</code> if not possible
     */
    public Line2D getLongestSeg()
    {
        final List<Vector2D> points;
        points = getPoints();

        if (points.size() < 2)
            return null;

        final Line2D retLine;
        retLine = Line2DFactory.newLine();
        // Double.MIN_VALUE is the smallest positive value, so zero-length segments never count as
        // longest; if all points coincide, an empty default line is returned.
        double maxLength = Double.MIN_VALUE;

        // Starts from the last point so that the closing segment from the last point back to the
        // first is included.
        Vector2D firstPos = points.get(points.size() - 1);

        Vector2D lastPoint = firstPos;
        Vector2D nextPoint;

        Vector2D start;
        Vector2D end;

        double lenNew;

        int idx = 0;
        while (idx < points.size())
        {

            nextPoint = points.get(idx);

            //calculate length between next/last Point
            lenNew = nextPoint.dist(lastPoint);

            //update new longest seg if segment is longer than last longest
            if (lenNew > maxLength)
            {
                start = nextPoint;
                end = lastPoint;

                retLine.setLine(start, end);

                maxLength = lenNew;
            }
            // prepare for next round
            lastPoint = nextPoint;
            idx++;
        }

        return retLine;
    }

    /**
     * test if the polygon is simple
     *
     * @return <code>true</code> if polygon is simple, <code>false</code> if polygon is not simple.
     */
    public boolean isSimple()
    {
        final List<Line2D> lineList = getLines();

        for (Line2D line : lineList)
        {
            for (Line2D currentLine : lineList)
            {
                final LinesTest linesTest;
                // Reference comparison skips only the same segment; adjacent segments meet at a
                // shared endpoint, which the endpoint check excludes.
                if (line != currentLine)
                {
                    linesTest = new LinesTest(line, currentLine);
                    if (linesTest.intersect() && linesTest.isIntersectionWithinSegments() && !linesTest.isIntersectionCommonEndpoint())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * @return the barycentre of the given polygon
     */
    public Vector2D getPolyBarycentre()
    {
        final List<Vector2D> polyPoints;
        polyPoints = geometry.getPoints(); //uses geometry in order to use original polygon

        final Vector2D retVec;
        retVec = new Vector2D();

        for (Vector2D point : polyPoints)
        {
            retVec.add(point);
        }
        // This is the vertex average, not the area centroid; an empty polygon gives a division by
        // zero, producing NaN coordinates.
        return retVec.scale(1d / polyPoints.size());
    }

    public double getMinDistance(Vector3D pos)
    {
        return getMinDistance(pos.x, pos.y);
    }

    public double getMinDistance(Vector2D pos)
    {
        return getMinDistance(pos.x, pos.y);
    }

    public double getMinDistance(double posX, double posY)
    {
        // Needs at least one point; getClosestSegment would fail on an empty polygon.
        return getClosestSegment(posX, posY).ptSegDist(posX, posY);
    }

    /**
     * tests if any segment intersects with the line formed of the given coordinates
     *
     * @param lineX1 x coordinate of the start point of the line
     * @param lineY1 y coordinate of the start point of the line
     * @param lineX2 x coordinate of the end point of the line
     * @param lineY2 y coordinate of the end point of the line
     * @return the segment of the given polygon it it intersects the specified line, null otherwise
     */
    public Line2D getIntersectingSeg(double lineX1, double lineY1, double lineX2, double lineY2)
    {
        return getIntersectingSeg(Line2DFactory.newLine(lineX1, lineY1, lineX2, lineY2));
    }

    /**
     * tests if any segment intersects with the line formed of the given coordinates
     *
     * @param wallLine the line to test for intersection
     * @return the segment of the given polygon it it intersects the specified line, <code>null</code> otherwise
     */
    public Line2D getIntersectingSeg(final Line2D wallLine)
    {
        final List<Vector2D> polyPoints;
        polyPoints = getPoints();

        final Line2D retVal;     // todo ugly
        // Throws on an empty polygon; the first segment checked is the closing one, from the last
        // point to the first.
        Vector2D lastPoint = polyPoints.get(polyPoints.size() - 1);
        Vector2D nextPoint;

        final ListIterator<Vector2D> listIt = polyPoints.listIterator();

        while (true)
        {
            if (listIt.hasNext())
            {
                nextPoint = listIt.next();
                if (wallLine.intersectsLine(nextPoint.x, nextPoint.y, lastPoint.x, lastPoint.y))
                {
                    retVal = Line2DFactory.newLine(nextPoint, lastPoint);
                    break;
                }
            } else
            {
                retVal = null;
                break;
            }
            lastPoint = nextPoint;
        }

        return retVal;
    }

    public boolean intersects(Polygon2D poly)
    {
        final boolean res;

        res = Polygon2DIntersection.intersect(this, poly);

        return res;
    }

    public boolean geometricallyEquals(Polygon2D other)
    {
        final boolean retVal;

        final Rectangle2D bounds = getBounds2D();
        final Rectangle2D otherBounds = other.getBounds2D();

        boolean pointFoundEqual = false;
        // Equal bounds are a cheap precheck before the O(n²) search for a matching start vertex.
        if (bounds.equals(otherBounds))
        {
            final List<Vector2D> thisPoints = getPoints();
            final List<Vector2D> otherPoints = other.getPoints();

            if (thisPoints.size() == otherPoints.size())
            {
                final int size = thisPoints.size();
                // methods stops immediately once points are found that are, following this point, matching exactly

                for (int iThis = 0; iThis < size && !pointFoundEqual; iThis++)
                {
                    for (int iOther = 0; iOther < size && !pointFoundEqual; iOther++)
                    {
                        if (thisPoints.get(iThis).equals(otherPoints.get(iOther)))
                        {
                            // Tries both forward and reverse traversal, so the same ring with
                            // opposite winding still counts as equal.
                            pointFoundEqual = pointFoundEqual ||
                                    testSequenceEquality(thisPoints, iThis, otherPoints, iOther, 1, size) ||
                                    testSequenceEquality(thisPoints, iThis, otherPoints, iOther, -1, size);
                        }
                    }
                }
            }
        }

        retVal = pointFoundEqual;
        return retVal;
    }

    /**
     * iterates over two point lists beginning with <code>start</code> and <code>otherStart</code> as start indices and in <code>increment</code> steps over the iterations.
     * If each of the Points are identical until the <code>iterations</code> count is reached, then <code>true</code> is returned.
     * <code>false</code> differs from that.
     *
     * @param points       first Sequence to be tested
     * @param start        begin of match testing start from {@link #geometricallyEquals(Polygon2D)}
     * @param otherPoints  second Sequence to be tested
     * @param otherStart   begin of match testing corresponding to <code>iThis</code> and coming from {@link #geometricallyEquals(Polygon2D)}
     * @param increment    iteration step, required form value while iterating {@link #geometricallyEquals(Polygon2D)}
     * @param iterations   number of iterations to test for <i>equality</i>
     * @return {@link boolean <code>true</code>} if the first point of this through all following are the same as that of <tt>other</tt>.
     */
    private boolean testSequenceEquality(final List<Vector2D> points, int start, final List<Vector2D> otherPoints, int otherStart, int increment, int iterations)
    {
        boolean retVal = true;
        for (int i = 0; i < iterations && retVal; i++)
        {
            final Vector2D thisPoint = points.get((start + i) % iterations);
            // Adding iterations keeps the index non-negative when walking backwards; for example,
            // with size 4, otherStart 0, increment -1 and i 1, the index is (−1 + 0 + 4) % 4 = 3.
            final Vector2D otherPoint = otherPoints.get((increment * i + otherStart + iterations) % iterations);
            retVal = retVal && thisPoint.equals(otherPoint);
        }
        return retVal;
    }

    public Line2D getClosestSegment(double posX, double posY)
    {
        final List<Vector2D> polyPoints = getPoints();

        Vector2D lastPoint = polyPoints.get(polyPoints.size() - 1);
        Vector2D nextPoint;

        Line2D retLine2D = null;
        double testDist;
        double minDistance = Double.MAX_VALUE;

        final ListIterator<Vector2D> pointIterator = polyPoints.listIterator();
        while (pointIterator.hasNext())
        {
            nextPoint = pointIterator.next();
            // Squared distance is enough for comparison and avoids a square root per segment.
            testDist = Line2DFactory.ptSegDistSq(nextPoint, lastPoint, posX, posY);
            if (testDist < minDistance)
            {
                minDistance = testDist;
                retLine2D = Line2DFactory.newLine(nextPoint, lastPoint);
            }
            lastPoint = nextPoint;
        }
        return retLine2D;
    }

    /**
     * @return returns a list of line2d representing polygon segments
     */
    public ArrayList<Line2D> getLines()
    {
        final ArrayList<Line2D> retList;
        retList = new ArrayList<Line2D>();

        // buffer polygon points
        final List<Vector2D> polyPoints;
        polyPoints = getPoints();
        final int pointsCount = polyPoints.size();
        int idx = 0;

        Vector2D startPoint;

        // line creation
        while (idx < pointsCount)
        {
            startPoint = polyPoints.get(idx);    // start point is 1st point of line
            idx++;
            // Modulo wraps the final segment back to the first point, closing the ring.
            retList.add(Line2DFactory.newLine(startPoint, polyPoints.get(idx % pointsCount)));    // end point is end point of line
        }

        return retList;
    }

    /**
     * Rounds point coordinates to integers, away from the centre of the polygon's bounds.
     */
    public void integerizeAndMax()
    {
        final Rectangle2D bounds2D;
        bounds2D = geometry.getGeneralBounds();

        // Centre of the bounds; for example, x=2 with width 4 gives 4.
        final double xMiddle = (bounds2D.x * 2 + bounds2D.width) / 2.0;
        final double yMiddle = (bounds2D.y * 2 + bounds2D.height) / 2.0;

        //List needed for polySet to recognize
        final List<Vector2D> polyPoints;
        polyPoints = getPoints();

        // point must be ceiled if it lies to the right of ceiling line
        for (Vector2D nextPoint : polyPoints)
            nextPoint.setTo(
                    nextPoint.x >= xMiddle ? Math.ceil(nextPoint.x) : Math.floor(nextPoint.x),
                    nextPoint.y >= yMiddle ? Math.ceil(nextPoint.y) : Math.floor(nextPoint.y)
            );

        // The points are modified in place and then set again, so the geometry sees the change
        // even if getPoints returned a copy.
        setPoints(polyPoints);
    }

    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Polygon2D=[");
        final List<Vector2D> geometryPoints = getPoints();

        for (Vector2D geometryPoint : geometryPoints)
        {
            sb.append('(');
            sb.append(geometryPoint.x).append(", ").append(geometryPoint.y).append(") ");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * creates a two dimensional polygon from coords
     *
     * @param coords sequence of x and y values which are interpreted as point values
     * @return a two dimensional polygon consisting of given points
     */
    public static Polygon2D createPolygon(double... coords)
    {
        final List<Vector2D> points;

        points = new ArrayList<Vector2D>();

        int idx = 0;

        // An odd number of coords throws ArrayIndexOutOfBoundsException on the last y.
        while (idx < coords.length)
        {
            points.add(new Vector2D(
                            coords[idx++],
                            coords[idx++]
                    )
            );
        }
        return new Polygon2D(points);
    }
}
