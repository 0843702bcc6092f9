/*
 * Checks each incoming position against the building model and, when it doesn't fit, moves the
 * inherited position correction toward a plausible point before passing the position on. update
 * first applies the current correction through nextPosition. testCorrection then compares the
 * corrected z with the height of the areas under the corrected x/y. If no area fits, it takes the
 * nearest candidate point among areas within MAX_AREA_DISTANCE and sets it as the new position
 * correction. update then applies the correction again and forwards the result through
 * updateTrackAndConsumers.
 */
package at.ixdavan.bauinf.plausibility;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ModelUtility;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PlausibilityManager extends HeadingAndLocationCorrection {
    private static final Logger log = Logger.getLogger(PlausibilityManager.class);

    /**
     * Largest 2D distance, in model units, from the position to an area's outline for that area to
     * supply a candidate point.
     */
    private static final double MAX_AREA_DISTANCE = 5;

    /**
     * Allowed gap between z and an area's height; used both to decide that z fits an area and to
     * admit flat areas as candidates.
     */
    private static final double HEIGHT_THRESHOLD = 1.5;

    /**
     * Read once when the class is loaded, from the "General" preferences, defaulting to true.
     */
    public static final boolean DO_PLAUSIBILITY_CHECK

        = PrefsRepository.getPrefs("General")
                         .getBoolean("do_plausibility_check", true);

    private final Region model;

    public PlausibilityManager(Region model) {
        super(TransformationChangeListener.ChangeCause.BIM_BASED_PLAUSIBILITY);
        this.model = model;
    }

    @Override
    public void update(PositionProvider sender, TimestampedPosition position) {
        // The correction is applied first so the test judges the position as consumers would see
        // it.
        TimestampedPosition corrected = super.nextPosition(position,
                                                           new TimestampedPosition());
        // When the test returns true it may have changed the correction, so the raw position is
        // corrected again; this second result is not tested again.
        if (testCorrection(corrected)) {
            corrected = super.nextPosition(position,
                                           new TimestampedPosition());
        }
        updateTrackAndConsumers(corrected);
    }

    private boolean testCorrection(TimestampedPosition position) {
        List<Area> result = new ArrayList<Area>();

        List<Floor> allFloors = ModelUtility.getAllFloors(model);

        boolean correctionNeeded = false;
        boolean heightBoundsFlag = false;

        // First pass over every floor: areas whose outline contains the corrected x/y are sorted
        // out. Varying-height areas only raise a flag when z lies outside their interval; all
        // other known types are collected for the height comparison below.
        for (Floor f : allFloors) {
            for (Area a : f.getChildren()) {
                if (a.contains(position.x,
                               position.y)) {
                    switch (a.getAreaType()) {
                        case VARYING_HEIGHT:
                            double[] heightInterval = a.getHeightInterval();
                            // The flag is set when z is below heightInterval[0] or above
                            // heightInterval[1]; e.g. interval [0, 3] with z 3.4 sets it.
                            if (position.z - heightInterval[0] < 0 || heightInterval[1] - position.z < 0) {
                                heightBoundsFlag = true;
                            }
                            break;
                        case RAMP:
                        case RAMP_MOVING:
                        case RAMP_SURROUNDING_AREA:
                        case FLAT:
                        case FLAT_SURROUNDING_AREA:
                            result.add(a);
                            break;
                        default:
                            log.error("Unknown area type" + a.getAreaType());
                            break;
                    }
                }
            }
        }
        if (result.size() > 0) {
            // a correction is needed only if no containing area matches the current height
            correctionNeeded = true;
            for (Area a : result) {
                double difference = Math.abs(a.getHeight(position.x,
                                                         position.y) - position.z);

                // Example: an area with height 3.0 at this point and z 4.2 gives a difference of
                // 1.2, below 1.5, so no correction; with z 5.0 the difference is 2.0, so a
                // correction is needed.
                if (difference < HEIGHT_THRESHOLD) {
                    correctionNeeded = false;
                    break;
                }
            }
        } else {
            // With no flat or ramp area under the point, only a varying-height bound violation
            // triggers a correction; a point outside every area is left alone.
            correctionNeeded = heightBoundsFlag;
        }

        // Second pass: every area on every floor whose distToPoint is below MAX_AREA_DISTANCE adds
        // one candidate point. The candidate nearest to the position in 3D is handed to
        // setPositionCorrection together with the position.
        if (correctionNeeded) {
            List<Vector3D> minDistList = new ArrayList<Vector3D>();
            for (Floor f : allFloors) {
                for (Area a : f.getChildren()) {
                    if (a.equals(null)) {
                        continue;
                    }
                    if (distToPoint(position,
                                    a) < MAX_AREA_DISTANCE) {
                        minDistList.add(createCorrectedPoint(a,
                                                             position));
                    }
                }
            }
            // If no area is close enough, the correction stays as it was, yet true is still
            // returned.
            if (minDistList.size() > 0) {
                super.setPositionCorrection(findPointWithMinDist(minDistList,
                                                                 position),
                                            position);
            }
        }
        return correctionNeeded;
    }

    /**
     * Linear scan for the smallest Euclidean 3D distance; on a tie the earlier point is kept, and
     * an empty list gives null, which testCorrection avoids by checking the size first.
     */
    private Vector3D findPointWithMinDist(List<Vector3D> list, TimestampedPosition position) {
        double minDist = Double.MAX_VALUE;
        Vector3D minPoint = null;
        for (Vector3D point : list) {
            double distence = Math.sqrt(Math.pow(position.x - point.x,
                                                 2) + Math.pow(position.y - point.y,
                                                               2) + Math.pow(position.z - point.z,
                                                                             2));
            if (distence < minDist) {
                minPoint = point;
                minDist = distence;
            }
        }
        return minPoint;
    }

    /**
     * Returns the 2D distance from x/y to the area's outline when z suits the area, else
     * Double.MAX_VALUE, which never passes the MAX_AREA_DISTANCE test. Varying-height areas ignore
     * z, ramps need z inside the inclusive height interval, and flat areas need z within
     * HEIGHT_THRESHOLD of their height. Unknown types also get MAX_VALUE, so the null that
     * createCorrectedPoint returns for them never reaches the candidate list.
     */
    private double distToPoint(TimestampedPosition position, Area area) {
        switch (area.getAreaType()) {
            case VARYING_HEIGHT:
                return area.createPoly().getMinDistance(position.x,
                                                        position.y);
            case RAMP:
            case RAMP_MOVING:
            case RAMP_SURROUNDING_AREA:
                double[] heightInterval = area.getHeightInterval();
                if (heightInterval[0] <= position.z && heightInterval[1] >= position.z) {
                    return area.createPoly().getMinDistance(position.x,
                                                            position.y);
                }
                break;
            case FLAT:
            case FLAT_SURROUNDING_AREA:
                if (Math.abs(area.getHeight() - position.z) < HEIGHT_THRESHOLD) {
                    return area.createPoly().getMinDistance(position.x,
                                                            position.y);
                }
                break;
            default:
                log.error("Unknown Area Type: " + area.getAreaType());
                break;
        }
        return Double.MAX_VALUE;
    }

    /**
     * Builds one plausible point per area type: the bounding-box center at the unchanged z for
     * varying-height areas, a point on the ramp at height z, or a point on a flat area's nearest
     * edge at the area height.
     */
    private Vector3D createCorrectedPoint(Area area, TimestampedPosition position) {
        switch (area.getAreaType()) {
            case VARYING_HEIGHT:
                Vector2D center = area.createPoly().getBounds2D().getCenter();
                return new Vector3D(center.x, center.y, position.z);
            case RAMP:
            case RAMP_MOVING:
            case RAMP_SURROUNDING_AREA:
                // Needs at least two height lines. The point is the midpoint of the first line
                // plus the vector from the first line's P1 to the second line's P1, scaled to the
                // wanted height. Example: first line (0,0)-(2,0) at height 0, second line starting
                // at (0,4) at height 2, and z 1. The midpoint offset is (1,0,0), the slope vector
                // (0,4,2) times 0.5 gives (0,2,1), and the result is (1,2,1).
                List<Line> linesWithHeight = area.getLinesWithHeight();

                Vector2D linePoint1 = linesWithHeight.get(0).getP1().asVector();
                Vector3D tmpPoint1 = new Vector3D(linePoint1.x, linePoint1.y, linesWithHeight.get(0).getHeight());
                Vector2D linePoint2 = linesWithHeight.get(0).getP2().asVector();
                Vector3D tmpPoint2 = new Vector3D(linePoint2.x, linePoint2.y, linesWithHeight.get(0).getHeight());
                Vector2D secondLinePoint = linesWithHeight.get(1).getP1().asVector();
                Vector3D tmpPointOnSecondLine = new Vector3D(secondLinePoint.x, secondLinePoint.y, linesWithHeight.get(1).getHeight());

                Vector3D deltaPoint2 = tmpPoint2.createSubtracted(tmpPoint1);
                deltaPoint2.scale(0.5d);

                Vector3D deltaPointOnSecondLine = tmpPointOnSecondLine.createSubtracted(tmpPoint1);
                // Scales the slope vector so its z part equals position.z minus the base height;
                // a zero height difference between the two lines would divide by zero.
                deltaPointOnSecondLine.scale((position.z - linesWithHeight.get(0).getHeight()) / deltaPointOnSecondLine.z);

                return new Vector3D(linePoint1.x, linePoint1.y, linesWithHeight.get(0).getHeight()).add(deltaPoint2).add(deltaPointOnSecondLine);
            case FLAT:
            case FLAT_SURROUNDING_AREA:
                // Takes the polygon edge nearest to x/y and returns the point one tenth of the way
                // from its p1 toward p2, at the area height; e.g. edge (0,0)-(10,0) at height 3
                // gives (1,0,3).
                Line2D lineSegment = area.createPoly().getClosestSegment(position.x, position.y);
                Vector3D vecLine = new Vector3D(lineSegment.p2().x, lineSegment.p2().y, area.getHeight()).subtract(
                        new Vector3D(lineSegment.p1().x, lineSegment.p1().y, area.getHeight()));
                vecLine.scale(0.1);

                return new Vector3D(lineSegment.p1().x, lineSegment.p1().y, area.getHeight()).add(vecLine);
            default:
                log.error("Unknown area type: " + area.getAreaType());
                return null;
        }
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "BIM based PlausibilityManager";
    }

    @Override
    public void stop() {
        // Stopping only detaches all consumers.
        getConsumerManager().removeAll();
    }

}
