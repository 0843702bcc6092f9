/*
 * Decides whether two polygons overlap, computing the answer once in the constructor and exposing
 * it through intersect(). After a bounding-box check, every edge of poly1 is tested against every
 * edge of poly2. A crossing strictly inside both segments settles the answer at once. Pairs that
 * touch at an endpoint, are parallel, or meet outside the segments go to helper tests instead.
 * Those helpers build short probe segments, shrink them until they cross the other polygon's edges
 * no more than an expected number of times, and then ask whether a probe endpoint lies inside a
 * polygon.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.util.ArrayList;
import java.util.List;

public class Polygon2DIntersection {

    /**
     * Shared by every instance and the static helpers; every segment-pair test in this class goes
     * through it.
     */
    private static final LinesTestFactory TEST_FACTORY = new LinesTestFactory(1e-12, 1e-12);
    /**
     * Offset used to place the perpendicular probe beside an edge midpoint in the
     * parallel/no-crossing test.
     */
    private static final double EPSILON = 0.01d;

    private final Polygon2D poly1;
    /**
     * Edge lists are fetched once here so the nested loops and every probe helper reuse the same
     * lists.
     */
    private final List<Line2D> poly1Lines;
    private final Polygon2D poly2;
    private final List<Line2D> poly2Lines;
    /**
     * Computed once by the constructor; intersect() only reads it.
     */
    private final boolean intersect;

    public Polygon2DIntersection(Polygon2D poly1, Polygon2D poly2) {
        this.poly1 = poly1;
        this.poly1Lines = poly1.getLines();
        this.poly2 = poly2;
        this.poly2Lines = poly2.getLines();
        // Must run last, because computeIntersection reads all four fields assigned above.
        this.intersect = computeIntersection();
    }

    public boolean intersect() {
        return intersect;
    }

    /**
     * Convenience form that builds a throwaway instance and returns its result.
     */
    public static boolean intersect(Polygon2D poly1, Polygon2D poly2) {
        return new Polygon2DIntersection(poly1, poly2).intersect();
    }

    /**
     * Returns true on the first pair of edges that proves overlap, and false only after all
     * poly1Lines.size() × poly2Lines.size() pairs found none.
     */
    private boolean computeIntersection() {

        // check boundings
        if (!poly1.getBounds2D().intersects(poly2.getBounds2D())) {
            // Disjoint bounding boxes rule out any overlap, so the pairwise loop is skipped.
            return false;
        }

        for (int i1 = 0, sz1 = poly1Lines.size(); i1 < sz1; i1++) {
            Line2D l1 = poly1Lines.get(i1);

            for (int i2 = 0, sz2 = poly2Lines.size(); i2 < sz2; i2++) {
                Line2D l2 = poly2Lines.get(i2);
                // The test reports whether the lines are parallel, whether the intersection lies
                // within both segments, and whether it sits at an endpoint of either.
                LinesTest tRes = TEST_FACTORY.testLines(l1, l2);
                // parallel lines or intersections outside the segments need a separate test
                if (tRes.areLinesParallel() || !tRes.isIntersectionWithinSegments()) {
                    if(testParallelOrNoIntersectionWithinSegments(tRes, l2)){
                        return true;
                    }
                    // A failed extra test only rules out this pair; later pairs may still show
                    // overlap.
                    continue;
                }

                // special case - intersection point is on edge of lines or endpoint
                // A1:A--------B-------C
                // B1:        D--------E
                // to resolve this, we take a line segment from the intersection point
                // to the neighbor polygon segment, and test if the point is inside our polygon
                if (tRes.isIntersectionLine1Endpoint() || tRes.isIntersectionLine2Endpoint()) {

                    // case tRes.isIntersectionLine1Endpoint() only
                    if (!tRes.isIntersectionLine2Endpoint()) {

                        // The touch is at a vertex of l1 inside l2. If l1's neighbour edge at that
                        // vertex is parallel to l2, this pair is skipped; the neighbour/l2 pair
                        // reaches the parallel branch in its own iteration.
                        if (!TEST_FACTORY.testLines(getNeighborLine(tRes, poly1Lines, i1), l2).areLinesParallel()
                                && testPoly1RealVertexIntersection(tRes, l1, l2)){
                            return true;
                        }

                    // case tRes.isIntersectionLine2Endpoint(), possibly together with tRes.isIntersectionLine1Endpoint()
                    } else {

                        // l2's endpoint touches l1, possibly at an endpoint of l1 too; the helper
                        // separates the two cases.
                        if (testIntersectionIsPoly2LineEndpoint(tRes, l2, i1)){
                            return true;
                        }
                    }

                } else {
                    // proper crossing of both segments
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Handles a poly1 vertex lying inside edge l2. First, l2 is shrunk about its midpoint until it
     * crosses poly1 at most twice, since both edges meeting at the vertex touch it. Then l1 is
     * oriented to start at the vertex and cut back until it crosses poly2 at most once, the touch
     * itself. Its far end is then tested against poly2.
     */
    private boolean testPoly1RealVertexIntersection(LinesTest tRes, Line2D l1, Line2D l2) {

        // line from out l1 or l2 into poly 1
        //     * <----|------------|
        //     *      |     pl     |
        //     *  pl1 |            | pl1
        //     *      |_    l1     |_   .     l2
        //     *  l1  /  \        /  \ .   .
        //     * <---     ________     <-.-
        //     *               |         .
        //     *               |

        Line2D l2Short = scaleLineKeepCenterReducingIntersections(
                l2, poly1Lines, 2/* real intersect count */, true);

        // Either end of the shortened l2 lying inside poly1 means l2 passes into poly1 at that
        // vertex.
        if (poly1.contains(l2Short.p1())
                || poly1.contains(l2Short.p2())) {
            return true;
        }

        // The origin-keeping shrink needs the touching point as p1.
        l1 = makeIntersectionLineOrigin(tRes, l1);
        Line2D l1Short = scaleLineKeepOriginReducingIntersections(
                l1, poly2Lines, 1/* real intersect count */, true);

        if (poly2.contains(l1Short.p2())) {
            return true;
        }
        return false;
    }

    /**
     * l1i is l1's index in poly1Lines; it is needed to find l1's neighbour edge.
     */
    private boolean testIntersectionIsPoly2LineEndpoint(LinesTest tRes, Line2D l2, int l1i) {
        if (!tRes.isIntersectionLine1Endpoint()) {
            // The touch lies inside l1 at an end of l2. l2 is oriented away from the touch and cut
            // back until its only crossing with poly1 is the touch, so p2 shows which side of l1
            // it enters.
            Line2D l1Short = scaleLineKeepOriginReducingIntersections(
                    makeIntersectionLineOrigin(tRes, l2), poly1Lines,
                    1/* real intersect count */, true);

            if (poly1.contains(l1Short.p2())) {
                return true;
            }

        } else {
            // the intersection is an endpoint of both lines
            if (testDoubleEndpointIntersection(tRes, l2, l1i)){
                return true;
            }
        }
        return false;
    }

    /**
     * Normally the probe is centred on l2 and may not cross poly1 at all. For identical lines with
     * a common segment, it is centred on that segment instead, and up to two crossings with poly1
     * are accepted.
     */
    private boolean testParallelOrNoIntersectionWithinSegments(LinesTest tRes, Line2D l2) {
        // check if middle point of tRes line is inside lines and not outside
        int intersectLimit = 0;
        if(tRes.areLinesIdentitcal() && tRes.haveCommonSegment()){
            l2 = tRes.getCommonSegment();
            intersectLimit = 2;
        }

        Vector2D l2Vec = l2.p2().subtract(l2.p1());
        Vector2D l2Center = l2.p1().add(l2Vec.scale(0.5d));
        // (y, -x) is perpendicular to l2's direction, so the probe crosses l2 at its midpoint at a
        // right angle.
        Vector2D ortho = new Vector2D(l2Vec.y, -l2Vec.x);
        ortho.scale(EPSILON/l2Vec.norm());

        Line2D orth = Line2DFactory.newLine(l2Center.createAdded(ortho),l2Center.createSubtracted(ortho) );

        // The probe is shrunk first against poly2, allowing the one crossing at l2 itself, and
        // then against poly1, so it ends up close to l2 without passing through other edges.
        orth = scaleLineKeepCenterReducingIntersections(
                orth, poly2Lines, 1, true);

        orth = scaleLineKeepCenterReducingIntersections(
                orth, poly1Lines, intersectLimit, false);

        // There is overlap if either probe end lies in both polygons at once.
        if ((poly1.contains(orth.p1())
                && poly2.contains(orth.p1()))
            || (poly1.contains(orth.p2())
                && poly2.contains(orth.p2()))) {

            return true;
        }
        return false;
    }

    /**
     * Both segments meet at a shared endpoint. If poly1's neighbour edge at that vertex is
     * parallel to l2, the result is false. Otherwise, l2 starts at the vertex and is cut back
     * until it crosses poly1 at most twice, since the vertex touches both l1 and its neighbour. A
     * far end inside poly1 means l2 enters poly1.
     */
    private boolean testDoubleEndpointIntersection(LinesTest tRes, Line2D l2, int l1i) {

        //          *                                *
        //          *                                *
        // pointless interscetion case:     makeshift segment:
        //          * |                              *
        //          * l2                             *
        //          * |                              *
        //          * __________                     *______
        //                l1                     l2
        //
        // } ------> *                         *
        //                                l1  <---- |

        // pointless interscetion case:
        // *
        // * <------l1--------|
        //                   l2
        Line2D neighborLine = getNeighborLine(tRes, poly1Lines, l1i);
        if (!TEST_FACTORY.testLines(neighborLine, l2).areLinesParallel()) {
            Line2D l1Short = scaleLineKeepOriginReducingIntersections(
                    makeIntersectionLineOrigin(tRes, l2),
                    poly1Lines, 2/* intersect count: .   . */, true);

            if (poly1.contains(l1Short.p2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the edge adjacent to lines[index] at the intersection point, wrapping around the
     * closed edge list. With 4 edges, index 0 touched at p1 gives edge 3, and index 3 touched
     * elsewhere gives edge 0.
     */
    private static Line2D getNeighborLine(final LinesTest tRes,
                                          final List<Line2D> lines,
                                          final int index){

        Line2D currL = lines.get(index);
        int sz = lines.size();
        // This is an exact equals with no tolerance, so any point other than p1, p2 included,
        // selects the next edge.
        if(tRes.getIntersection().equals(currL.p1())){
            return lines.get((index-1+sz) % sz);
        } else {
            return lines.get((index+1)%sz);
        }
    }

    /**
     * Returns the line oriented to start at the intersection. It is unchanged when the
     * intersection equals p1 or neither end.
     */
    private static Line2D makeIntersectionLineOrigin(final LinesTest tRes,
                                                     final Line2D line){

        if(tRes.getIntersection().equals(line.p2())){
            // flip line
            return Line2DFactory.newLine(line.p2(), line.p1());
        }

        // line begins already at intersection point
        return line;
    }


    /**
     * Keeps p1 and shortens toward it. The first try already spans half of lineIn, and each
     * further try calls scale(0.5d) on the direction again, until at most realIntersectLimit
     * crossings within the segments remain.
     */
    private static Line2D scaleLineKeepOriginReducingIntersections(final Line2D lineIn,
                                                                   final List<Line2D> lines,
                                                                   final int realIntersectLimit,
                                                                   final boolean verb){

        Vector2D lineOrigin = lineIn.p1();
        Vector2D lineVector = lineIn.p2().subtract(lineIn.p1());
        Line2D line = Line2DFactory.newLine(
                lineOrigin,
                lineOrigin.createAdded(lineVector.scale(0.5d)));

        while(getRealIntersections(line, lines).size() > realIntersectLimit) {
            line = Line2DFactory.newLine(
                    lineOrigin,
                    lineOrigin.createAdded(lineVector.scale(0.5d)));
        }
        return line;
    }

    /**
     * Keeps lineIn's midpoint and builds the segment from midpoint plus direction to midpoint
     * minus direction. As a do-while, it always builds at least one segment, then scales the
     * direction by 0.5 before the next try.
     */
    private static Line2D scaleLineKeepCenterReducingIntersections(final Line2D lineIn,
                                                                   final List<Line2D> lines,
                                                                   final int realIntersectLimit,
                                                                   final boolean verb){

        Vector2D lineVector = lineIn.p2().subtract(lineIn.p1());
        Vector2D lineOriginOffs = lineIn.p1().add(lineVector.scale(0.5d));
        Line2D out;
        int intersectCount;
        do {
            out = Line2DFactory.newLine(lineOriginOffs.createAdded(lineVector),
                    lineOriginOffs.createSubtracted(lineVector));
            intersectCount = getRealIntersections(out, lines).size();
            lineVector.scale(0.5d);
        } while (intersectCount > realIntersectLimit);
        return out;
    }

    /**
     * Collects tests only for pairs that are not parallel and whose intersection lies within the
     * segments.
     */
    private static List<LinesTest> getRealIntersections(final Line2D line1,
                                                        final List<Line2D> lines){
        List<LinesTest> out = new ArrayList<LinesTest>();
        for(Line2D line2 : lines) {
            final LinesTest tRes = TEST_FACTORY.testLines(line1, line2);
            if (tRes.areLinesParallel()
                    || !tRes.isIntersectionWithinSegments()) {
                continue;
            }
            out.add(tRes);
        }
        return out;
    }
}
