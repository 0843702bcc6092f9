/*
 * Finds the areas in which a straight walk from a start point in a known area ends, by following
 * the walk segment across area borders. Each recursive step holds an area and a progress value
 * along the walk, which is 0 at the start and reaches at most 1 at the destination. A step
 * collects the border lines the walk meets at or after that progress and classifies the first
 * crossing by probing points just before and after it. It then either resumes in the same area
 * past the crossing or moves into the areas whose lines are connected to the crossed line. An area
 * joins the result when the walk meets no further border in it or the crossing lies at the
 * destination, and the results of all branches are merged.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class AreaSweep {

    /**
     * Entry point: the sweep starts in startArea with progress 0, so every border crossing along
     * the whole walk counts.
     */
    public static Set<Area> sweepToDestinationAreas(Area startArea, Vector2D start, Vector2D destination) {
        startArea.createPoly().contains(start);

        return sweepToDestinationAreas(new SweepStepData(startArea, 0), start, destination);
    }

    /**
     * True when the first sorted border test either has no proper intersection, meaning the walk
     * runs along a border line, or meets a border at walk parameter 0, meaning the start lies on
     * the border.
     */
    private static boolean sweepStartOnAreaEdge(Area startArea, Vector2D start, Vector2D destination) {
        TreeMap<LinesTest, Line> intersectedLines = getIntersectedLines(new SweepStepData(startArea, 0), start, destination);
        if(!intersectedLines.isEmpty()) {
            LinesTest f = intersectedLines.firstKey();
            return !f.intersect() || f.getLine1Parameter() == 0;
        }
        return false;
    }

    /**
     * One recursive step: the crossings of the current area's border at or beyond the step's
     * progress decide whether the walk ends here, resumes in this area, or moves into neighbouring
     * areas; the area sets of all follow-up steps are merged.
     */
    private static Set<Area> sweepToDestinationAreas(SweepStepData curSweepStep, Vector2D start, Vector2D destination) {
        Set<Area> result = new HashSet<>();
        TreeMap<LinesTest, Line> crossedLines = getIntersectedLines(curSweepStep, start, destination);
        Area nextArea = curSweepStep.nextArea;
        if (crossedLines.size() > 0) {
            IntersectionType intersectionType = analyzeIntersection(nextArea, start, destination, crossedLines);
            Set<SweepStepData> sweepNextSteps = new HashSet<>();
            if (intersectionType.isAreaChangingType()) {
                // First two keys in sweep order; the second is null when only one line was met.
                List<LinesTest> lineTests = keysAsList(crossedLines, 2);
                sweepNextSteps = getNextStepAreasFromCrossedLines(nextArea, start, destination, lineTests.get(0), lineTests.get(1), crossedLines, intersectionType);
                if (getFirstKeyWithIntersection(crossedLines, intersectionType.involvedLines()).getLine1Parameter() == 1) {
                    //last area in path, also add it to results
                    result.add(nextArea);
                }
            } else {
                // An inward or pseudo crossing keeps the walk in this area: it stops here if the
                // walk only runs along an edge or the crossing lies at the destination, otherwise
                // it resumes just past the crossing.
                if (sweepFinished(crossedLines, intersectionType)) {
                    result.add(nextArea);
                } else {
                    double newProgress = computeSmallestHigherProgress(nextArea, start, destination, crossedLines, intersectionType);
                    sweepNextSteps.add(new SweepStepData(nextArea, newProgress));
                }
            }
            for (SweepStepData nextStep : sweepNextSteps) {
                result.addAll(sweepToDestinationAreas(nextStep, start, destination));
            }
        } else {
            //no crossed lines in top area, stopping here
            result.add(nextArea);
        }
        return result;
    }

    /**
     * PSEUDO_INTERSECTION is checked first, which also keeps the null that
     * getFirstKeyWithIntersection returns for a lone collinear key from being used.
     */
    private static boolean sweepFinished(TreeMap<LinesTest, Line> crossedLines, IntersectionType intersectionType) {
        return intersectionType == IntersectionType.PSEUDO_INTERSECTION || getFirstKeyWithIntersection(crossedLines, intersectionType.involvedLines()).getLine1Parameter() == 1;
    }

    /**
     * Scans at most includedLines keys from the start of the map and returns the first whose test
     * has an actual intersection point, skipping collinear border lines; returns null if none
     * qualifies. Example: with a collinear first key and a crossing second key, a limit of 2
     * returns the second key and a limit of 1 returns null.
     */
    private static LinesTest getFirstKeyWithIntersection(TreeMap<LinesTest, Line> crossedLines, int includedLines) {
        LinesTest firstDoublePathKey = crossedLines.firstKey();
        LinesTest result = null;
        for (int i = 0; i < includedLines && firstDoublePathKey != null && result == null; i++) {
            if (firstDoublePathKey.getIntersection() != null) {
                result = firstDoublePathKey;
            } else {
                firstDoublePathKey = crossedLines.higherKey(firstDoublePathKey);
            }
        }
        return result;
    }

    /**
     * Progress just past the first real crossing among the first two keys: the distance from the
     * start to the probe point after the crossing, divided by the walk length and capped at 1.
     * Example: walk length 10, crossing 4 from the start, probe offset 0.005 gives 0.4005, so the
     * repeated step in this area no longer sees that crossing.
     */
    private static double computeSmallestHigherProgress(Area nextArea, Vector2D start, Vector2D destination, TreeMap<LinesTest, Line> crossedLines, IntersectionType parameter) {
        LinesTest crossedLinesTest = getFirstKeyWithIntersection(crossedLines, 2);
        Vector2D walkVector = destination.createSubtracted(start);
        double walkVectorNorm = walkVector.norm();

        Vector2D[] betweenPoints = getInsideOutsideTestPoints(nextArea, start, destination, crossedLinesTest);
        Vector2D intersectionVector = new Vector2D(betweenPoints[1]);
        return Math.min(1, intersectionVector.createSubtracted(start).norm() / walkVectorNorm);
    }

    /**
     * Maps an area-changing type to the border line tests whose connected areas come next; every
     * such type adds at least one test, so lineTests.get(0) exists. Neighbour steps start at the
     * walk parameter of the first chosen test.
     */
    private static Set<SweepStepData> getNextStepAreasFromCrossedLines(Area nextArea, Vector2D start, Vector2D end, LinesTest testOld, LinesTest testSecond, TreeMap<LinesTest, Line> crossedLines, IntersectionType parameter) {

    Set<SweepStepData> sweepNextSteps = new HashSet<>();
        List<LinesTest> lineTests = new ArrayList<>();
        switch (parameter) {
            case CROSSED_LINE_OUTWARD:
                lineTests.add(testOld);
                break;
            case VERTEX_CROSSED_OUTWARD:
                // a crossed vertex leads into the areas of both lines
                lineTests.add(testOld);
                lineTests.add(testSecond);
                break;
            case GRAZED_INSIDE:
            case SEMI_CROSSED_VERTEX_OUTWARD:
                // continue in the same area as well as in the areas connected to the first line
                lineTests.add(testOld);
                double newProgress = computeSmallestHigherProgress(nextArea, start, end, crossedLines, parameter);
                // at parameter 1 the walk ends on this border and the area is already in the result
                if (testOld.getLine1Parameter() < 1) {
                    sweepNextSteps.add(new SweepStepData(nextArea, newProgress));
                }
                break;
            // For these types the line actually left through is the second one.
            case GRAZED_OUTSIDE:
            case CROSSED_SECOND_OUTWARD:
                lineTests.add(testSecond);
                break;
        }
        //other areas connected to first line always
        Set<Area> otherAreas = getConnectedAreas(crossedLines.get(lineTests.get(0)));

        if (lineTests.size() > 1) {
            //other areas of second line if it was outward
            otherAreas.addAll(getConnectedAreas(crossedLines.get(lineTests.get(1))));
        }

        // A template step that carries the crossing's parameter creates one step for each
        // neighbour area.
        sweepNextSteps.addAll(SweepStepData.getSameProgressFactory(lineTests.get(0).getLine1Parameter()).forAreas(otherAreas));
        return sweepNextSteps;
    }

    /**
     * Returns the first limit keys in map order, padded with null; e.g. one crossed line and a
     * limit of 2 give [key, null]. The map must not be empty, since firstKey throws otherwise.
     */
    private static List<LinesTest> keysAsList(TreeMap<LinesTest, Line> crossedLines, int limit) {
        List<LinesTest> tests = new ArrayList<>(limit);

        LinesTest firstKey = crossedLines.firstKey();
        for (int i = 0; i < limit; i++) {
            if (firstKey != null) {
                tests.add(firstKey);
                firstKey = crossedLines.higherKey(firstKey);
            } else {
                tests.add(null);
            }
        }
        return tests;

    }

    /**
     * Neighbour areas are the parents of the lines connected to the given border line; an
     * unconnected line yields an empty set, and the set merges duplicates.
     */
    private static Set<Area> getConnectedAreas(Line line) {
        Set<Area> otherAreas = new HashSet<>();
        if (line.isConnected()) {
            for (Line otherLine : line.getConnectedLines()) {
                otherAreas.add(otherLine.getParent());
            }
        }
        return otherAreas;
    }

    /**
     * Classification of the first crossing. OUTWARD and INWARD tell whether the walk leaves or
     * enters the area, and VERTEX means the crossing lies at a border line's endpoint. GRAZED
     * means the probes before and after lie on the same side of the border. SECOND means a
     * collinear border line comes first and SEMI means it comes second.
     */
    protected enum IntersectionType {
        PSEUDO_INTERSECTION, //the sweep only runs along an area edge without crossing another line
        CROSSED_LINE_OUTWARD,
        CROSSED_SECOND_OUTWARD,
        CROSSED_LINE_INWARD,
        CROSSED_SECOND_INWARD,
        VERTEX_CROSSED_OUTWARD,
        VERTEX_CROSSED_INWARD,
        GRAZED_INSIDE,
        GRAZED_OUTSIDE,
        SEMI_CROSSED_VERTEX_OUTWARD,
        SEMI_CROSSED_VERTEX_INWARD,
        ;

        public boolean isAreaChangingType() {
            switch (this) {
                //PseudoIntersection and inward changes stay in the same area
                case CROSSED_LINE_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_OUTSIDE:
                    return true;
                default:
                    return false;
            }
        }


        /**
         * Number of leading keys that getFirstKeyWithIntersection scans: two for types that arise
         * at a vertex or next to a collinear line, where a second border line may share the
         * crossing, and one otherwise.
         */
        public int involvedLines() {
            switch (this) {
                case CROSSED_SECOND_OUTWARD:
                case GRAZED_INSIDE:
                case SEMI_CROSSED_VERTEX_OUTWARD:
                case VERTEX_CROSSED_OUTWARD:
                case GRAZED_OUTSIDE:
                case CROSSED_SECOND_INWARD:
                case VERTEX_CROSSED_INWARD:
                case SEMI_CROSSED_VERTEX_INWARD:
                    return 2;
                default:
                    return 1;
            }
        }
    }


    /**
     * Collects the current area's border lines that the walk segment meets at or after the step's
     * progress, keyed by their LinesTest. The rest of the class reads the keys from firstKey
     * onward as walk order. Because this is a TreeMap, a test that the comparator ranks equal to
     * an existing key replaces that entry's line.
     */
    private static TreeMap<LinesTest, Line> getIntersectedLines(SweepStepData curSweepStep, Vector2D start, Vector2D destination) {
        DistToIntersectionComparator comparator = new DistToIntersectionComparator(true);
        TreeMap<LinesTest, Line> crossedLines = new TreeMap<>(comparator);

        Line2D walkLine = Line2DFactory.newLine(start, destination);
        for (Line areaLine : curSweepStep.nextArea.getBorder()) {
            LinesTest test = new LinesTest(walkLine, areaLine.asLine2D(), 0, 0);
            boolean considered;
            if (test.getIntersection() != null) {
                // A proper crossing counts only inside both segments; e.g. with progress 0.4, a
                // crossing at walk parameter 0.3 is dropped as already passed.
                considered = test.isIntersectionWithinSegments() && test.getLine1Parameter() >= curSweepStep.nextSweepProgress;
            } else {
                // walk line runs along this border line
                considered = test.areLinesIdentitcal() && test.haveCommonSegment() && test.getLine2p2Parameter() >= curSweepStep.nextSweepProgress;
            }

            //sorted list
            if (considered) crossedLines.put(test, areaLine);
        }

        return crossedLines;
    }

    /**
     * Decides the type from the first two sorted keys. A collinear first or second line gets its
     * own handler; otherwise probe points just before and after the first crossing are tested
     * against the area polygon.
     */
    private static IntersectionType analyzeIntersection(Area crossedArea, Vector2D start, Vector2D destination, TreeMap<LinesTest, Line> crossedLines) {
        IntersectionType intersectionType;

        LinesTest firstDoublePathKey = crossedLines.firstKey();
        LinesTest secondLineKey = crossedLines.higherKey(firstDoublePathKey);

        if (firstDoublePathKey.areLinesIdentitcal()) {
            //continuing on the line+area

            intersectionType = handleFirstLinePathIdentical(crossedArea, start, destination, firstDoublePathKey, secondLineKey);
        } else {
            if (secondLineKey != null && secondLineKey.areLinesIdentitcal()) {
                intersectionType = handleSecondLinePathIdentical(crossedArea, start, destination, firstDoublePathKey, secondLineKey);
            } else {

                //main case
                boolean isIntersectionVertex = firstDoublePathKey.isIntersectionLine2Endpoint();
                Vector2D[] betweenPoints = getInsideOutsideTestPoints(crossedArea, start, destination, firstDoublePathKey);
                Polygon2D nextAreaPoly = crossedArea.createPoly();
                boolean betweenPoint0InArea = nextAreaPoly.contains(betweenPoints[0]);
                boolean betweenPoint1InArea = nextAreaPoly.contains(betweenPoints[1]);
                // Probes on the same side mean the walk touches the border without passing through
                // it.
                if (betweenPoint0InArea == betweenPoint1InArea) {
                    if (betweenPoint0InArea) {
                        intersectionType = IntersectionType.GRAZED_INSIDE;
                    } else {
                        intersectionType = IntersectionType.GRAZED_OUTSIDE;
                    }
                } else {
                    if (betweenPoint0InArea) {
                        //outgoing
                        if (isIntersectionVertex) {
                            intersectionType = IntersectionType.VERTEX_CROSSED_OUTWARD;
                        } else {
                            intersectionType = IntersectionType.CROSSED_LINE_OUTWARD;
                        }
                    } else {
                        //incoming
                        if (isIntersectionVertex) {
                            intersectionType = IntersectionType.VERTEX_CROSSED_INWARD;
                        } else {
                            intersectionType = IntersectionType.CROSSED_LINE_INWARD;
                        }
                    }
                }
            }
        }
        return intersectionType;
    }

    /**
     * The walk runs along the first border line, so the type depends on whether the probe just
     * after the next line's crossing lies inside the area.
     */
    private static IntersectionType handleFirstLinePathIdentical(Area crossedArea, Vector2D start, Vector2D destination, LinesTest firstDoublePathKey, LinesTest secondLineKey) {
        IntersectionType intersectionType;
        if (secondLineKey == null) {
            //no second key means pseudoIntersection.
            intersectionType = IntersectionType.PSEUDO_INTERSECTION;
        } else {
            Vector2D[] betweenPoints = getInsideOutsideTestPoints(crossedArea, start, destination, secondLineKey);
            Polygon2D nextAreaPoly = crossedArea.createPoly();

            if (nextAreaPoly.contains(betweenPoints[1])) {
                intersectionType = IntersectionType.CROSSED_SECOND_INWARD;
            } else {
                //the point after the second intersection lies outside the area
                intersectionType = IntersectionType.CROSSED_SECOND_OUTWARD;
            }
        }
        return intersectionType;
    }

    /**
     * The first line is crossed where the walk then runs along the second line, so only the probe
     * before the crossing is checked: inside means leaving the area.
     */
    private static IntersectionType handleSecondLinePathIdentical(Area crossedArea, Vector2D start, Vector2D destination, LinesTest firstDoublePathKey, LinesTest secondLineKey) {
        IntersectionType intersectionType;
        Vector2D[] betweenPoints = getInsideOutsideTestPoints(crossedArea, start, destination, firstDoublePathKey);
        Polygon2D nextAreaPoly = crossedArea.createPoly();
        boolean betweenPoint0InArea = nextAreaPoly.contains(betweenPoints[0]);

        if (betweenPoint0InArea) {
            intersectionType = IntersectionType.SEMI_CROSSED_VERTEX_OUTWARD;
        } else {
            intersectionType = IntersectionType.SEMI_CROSSED_VERTEX_INWARD;
        }
        return intersectionType;
    }


    /**
     * returns two test points just before and just after the intersection of the walk line with the given line,
     * close enough that no further border line lies between them.
     */
    private static Vector2D[] getInsideOutsideTestPoints(Area nextArea, Vector2D start, Vector2D destination, LinesTest linesTest) {

        // An intersection at a border line's endpoint touches two border lines, so two are
        // tolerated between the probes; otherwise one.
        int noIntersectionsInArea = linesTest.isIntersectionLine2Endpoint() ? 2 : 1;

        Vector2D intersectionPoint = new Vector2D(linesTest.getIntersection());

        Vector2D walkVector = destination.createSubtracted(start);
        Vector2D testDistortion = scaleDirection(walkVector, intersectionPoint, nextArea, noIntersectionsInArea);

        // Index 0 lies before the crossing in walk direction and index 1 after it.
        Vector2D preVertexPoint = intersectionPoint.createSubtracted(testDistortion);
        Vector2D postVertexPoint = intersectionPoint.createAdded(testDistortion);

        Vector2D[] betweenPoints = {preVertexPoint, postVertexPoint};
        return betweenPoints;
    }

    /**
     * Starting probe offset, in model units along the walk, before any halving.
     */
    protected static final double EPSILON_DISTANCE = 0.01;

    /**
     * Starts from a vector of length EPSILON_DISTANCE along the walk and tests the short segment
     * around the intersection, reaching one vector length to each side, against all border lines
     * of the area. It halves the vector and returns it once that segment meets at most
     * inspectedLines lines, so the returned offset is half the last tested one. For a walk of
     * (10,0) the first round tests ±0.01 and, if it passes, returns (0.005,0).
     */
    private static Vector2D scaleDirection(Vector2D walkVector, Vector2D intersectionPoint, Area crossedArea, int inspectedLines) {
        Vector2D deltaVec = walkVector.createScaled(EPSILON_DISTANCE / walkVector.norm());

        // Progress 0, so every border line on the short test segment is counted.
        SweepStepData stepData = new SweepStepData(crossedArea, 0);
        while (true) {
            Vector2D beforeVertex = intersectionPoint.createAdded(deltaVec);
            Vector2D afterVertex = intersectionPoint.createSubtracted(deltaVec);

            deltaVec.scale(0.5);
            TreeMap<LinesTest, Line> intersectedLines = getIntersectedLines(stepData, beforeVertex, afterVertex);
            if (intersectedLines.size() <= inspectedLines) return deltaVec;
        }
    }

    /**
     * A recursion step: the area to sweep and the walk parameter from which its border crossings
     * count.
     */
    private static class SweepStepData {
        final Area nextArea;
        final double nextSweepProgress;
        /**
         * Set only on factory templates, whose forArea copies it as the new step's progress.
         */
        private double defaultNextSweepProgress;

        public SweepStepData(Area area, double nextSweepProgress) {
            this.nextArea = area;
            this.nextSweepProgress = nextSweepProgress;
        }

        public SweepStepData forArea(Area area) {
            return new SweepStepData(area, this.defaultNextSweepProgress);
        }

        public List<SweepStepData> forAreas(Collection<Area> areas) {
            List<SweepStepData> sweepSteps = new ArrayList<>();
            for (Area area : areas) {
                sweepSteps.add(forArea(area));
            }
            return sweepSteps;
        }

        public void setDefaultProgress(double defaultNextSweepProgress) {
            this.defaultNextSweepProgress = defaultNextSweepProgress;
        }

        /**
         * Template with no area and progress -1, used only to create steps that share one
         * progress.
         */
        public static SweepStepData getSameProgressFactory(double progress) {
            SweepStepData result = new SweepStepData(null, -1);
            result.setDefaultProgress(progress);
            return result;
        }

        @Override
        public String toString() {
            return "" + nextArea + ", " + nextSweepProgress;
        }

        /**
         * Calls equals on this step's area, so a template with a null area must not be the
         * receiver.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof SweepStepData) {
                SweepStepData other = ((SweepStepData) obj);
                return this.nextSweepProgress == other.nextSweepProgress && this.defaultNextSweepProgress == other.defaultNextSweepProgress && this.nextArea.equals(other.nextArea);
            }
            return false;
        }

    }

}
