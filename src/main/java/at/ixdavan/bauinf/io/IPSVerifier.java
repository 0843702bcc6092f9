/*
 * Checks an IPS model for structural and geometric consistency, starting from the region that
 * holds the given node and descending through its buildings, floors, areas, border lines and
 * points. Each level combines its own checks with the results of its children into one boolean.
 * Those checks cover connections, parent back-references, outline closure, area height rules,
 * closed borders and mutual point links. Results go to the class logger: passing checks at trace
 * level and failing ones at debug level. When the model fails and logging is requested, the whole
 * walk runs a second time with the logger forced to debug so that the failure details are printed.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectingNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Outline;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IPSVerifier {
    /**
     * Shared by the static log helpers; checkModel raises its level for the duration of a second
     * pass.
     */
    private static final Logger log = Logger.getLogger(IPSVerifier.class);
    /**
     * Cleared at the start of every testRegion run; getAreaProblems hands out a copy.
     */
    private List<Problem> areaProblems = new ArrayList<Problem>();

    /**
     * Uses a fresh verifier per call, so no problem list is shared between calls.
     */
    public static boolean isModelCorrect(IPSNode<?, ?> node, boolean log) {
        IPSVerifier verifier = new IPSVerifier();
        return verifier.checkModel(node, log);
    }

    public boolean checkModel(IPSNode<?, ?> node, boolean log) {
        // Any node of the tree may be passed. A non-region node is replaced by its region
        // ancestor, so the whole region is checked and not just the subtree.
        Region region = (Region) (node.getType() != IPSNodeType.REGION ? node.getAncestor(IPSNodeType.REGION) : node);
        boolean correct = testRegion(region);
        if (!correct && log) {
            Level level = IPSVerifier.log.getLevel();
            IPSVerifier.log.error("IPS model not correct, see following debugging for details");
            // The earlier level is saved and restored afterwards; in log4j a null level means the
            // level is inherited from the parent logger.
            IPSVerifier.log.setLevel(Level.DEBUG);
            // The result of this second pass is ignored. It only produces debug output, and it
            // clears areaProblems again.
            testRegion(region);
            IPSVerifier.log.setLevel(level);
        }
        return correct;
    }

    public List<Problem> getAreaProblems() {
        return new ArrayList<Problem>(areaProblems); //defensive copy
    }

    private boolean testRegion(Region region) {
        areaProblems.clear();
        // The region fails unless its coordinate mapping reports that it is ready to transform.
        boolean readyToTransform = region.getCoordMapping().isReadyToTransform();
        boolean ok = testConnections(region) && readyToTransform;
        for (Building child : region.getChildren()) {
            boolean parentOk = ok && region == child.getParent();
            // The child test sits left of the && so it always runs. For example, after the first
            // building fails, ok becomes false, but the second building is still visited and
            // logged. The same pattern is used for floors and areas.
            ok = testBuilding(child) && parentOk;
        }
        log(region + " (" + region.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    private boolean testBuilding(Building building) {
        boolean ok = testConnections(building);
        for (Floor child : building.getChildren()) {
            boolean parentOk = ok && building == child.getParent();
            ok = testFloor(child) && parentOk;
        }
        log(building + " (" + building.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    private boolean testFloor(Floor floor) {
        boolean ok = testConnections(floor);
        for (Area child : floor.getChildren()) {
            boolean parentOk = ok && floor == child.getParent();
            ok = testArea(child) && parentOk;
        }
        if (floor.getOutline() != null) {
            // Here && short-circuits, so an outline is only examined when the floor's earlier
            // checks passed.
            ok = ok && testOutline(floor.getOutline());
        }
        log(floor + " (" + floor.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    private boolean testOutline(Outline outline) {
        // An outline needs at least three border lines and a height that is not NaN.
        boolean ok = outline.getBorder().size() >= 3;
        ok = ok && !Double.isNaN(outline.getHeight());
        List<Outline.Line> border = outline.getBorder();
        // Starts from the last line so the closing step from the end of the border back to its
        // start is also checked. A non-empty border that fails the size test still reaches this get call.
        Outline.Line last = border.isEmpty() ? null : border.get(border.size() - 1);
        for (Outline.Line current : border) {
            // Each line must start exactly where the previous one ends. For the border A→B, B→C,
            // C→A, the first comparison is the end of C→A (A) against the start of A→B (A).
            ok = ok && last.getP2().equals(current.getP1());
            last = current;
        }
        log("outline ok=" + ok, ok);
        return ok;
    }

    private boolean testArea(Area area) {
        // Collects text only for the final log message of this area.
        String problems = "";
        boolean ok = true;
        List<Line> border = area.getBorder();
        if (border.size() >= 3) {
            Area.AreaType type = area.getAreaType();
            // Areas whose type has a constant height must carry a height that is not NaN.
            if (type.hasConstantHeight()) {
                boolean heightNotValid = Double.isNaN(area.getHeight());
                ok = !heightNotValid;
                if (heightNotValid) {
                    problems += "(invalid height (" + area.getHeight() + "))";
                }
            }
            int linesWithHeightNotNaN = 0;
            for (Line line : area.getBorder()) {
                if (!Double.isNaN(line.getHeight())) {
                    linesWithHeightNotNaN++;
                }
            }
            // Types with lines with height need exactly two such lines, and all other types need
            // none. For example, three lines with height give the message "more (3) than two lines
            // have height set".
            if (type.hasLinesWithHeight() && linesWithHeightNotNaN != 2) {
                problems += " (" + (linesWithHeightNotNaN > 2 ? "more " : "less ") +
                        "(" + linesWithHeightNotNaN + ") than two lines have height set)";
                ok = false;
            } else if (!type.hasLinesWithHeight() && linesWithHeightNotNaN != 0) {
                problems += " ( " + linesWithHeightNotNaN + " lines have height set, but none are allowed to)";
                ok = false;
            }
            // Two varying-height areas must not be connected. Each offending neighbour adds its
            // own message.
            if (type.hasVaryingHeight()) {
                for (Area connected : area.getConnectedAreas()) {
                    if (connected.getAreaType().hasVaryingHeight()) {
                        problems += " (area is varying height and connected to other varying height area " +
                                connected.getNodeId() + ")";
                        ok = false;
                    }
                }
            }
        } else {
            problems += "(an area with less than 3 lines is invalid (available: " + border.size() + "))";
            ok = false;
        }
        List<Line> lines = area.getChildren();
        boolean childrenOk = true;
        // Children and border must hold the same lines in any order; containsAll does not count
        // duplicates.
        childrenOk = border.containsAll(lines) && lines.containsAll(border);
        log("children and border of area (" + area + ") are equal = " + childrenOk, childrenOk);
        for (Line child : lines) {
            boolean parentOk = area == child.getParent();
            log("line parent ok = " + parentOk, parentOk);
            // testLine runs first, so every line is checked and logged even after an earlier
            // failure.
            childrenOk = testLine(child) && childrenOk && parentOk;
        }
        // Starts from the last line so the border is checked as a closed ring. This get call is
        // reached even when a non-empty border failed the size test above.
        Line l0 = border.isEmpty() ? null : border.get(border.size() - 1);
        for (Line l : border) {
            // Consecutive lines are compared with geomEqual here, whereas testOutline uses equals
            // on its points.
            childrenOk = childrenOk && lines.contains(l) && l0.getP2().geomEqual(l.getP1());
            Point p = l.getP1();
            // If the start point has links, the end point of the previous line must be one of
            // them. The &= operator keeps evaluating after a failure.
            childrenOk &= p.getLinks().isEmpty() || p.getLinks().contains(l0.getP2());
            childrenOk &= testPointLinks(l0.getP2(), l.getP1());
            l0 = l;
        }
        ok = ok && childrenOk;
        if (!childrenOk) {
            // Replaces, rather than extends, any height or connection text gathered above.
            problems = "(inconsistency in geometry of the area)";
        }
        log(area + " (" + area.getNodeId() + ") ok=" + ok + " " + problems, ok, area);
        return ok;
    }


    /**
     * Checks if two points are linked consistently to each other: either both or none of them
     * link to the other one, and if they do, their remaining links are the same.
     * 
     * @param p1 The first Point
     * @param p2 The other point
     * @return true if the two point link correctly to each other or false otherwise
     */   
    public static boolean testPointLinks(Point p1, Point p2) {
        boolean linksOk = true;
        // Copies are made so that the removals below leave the points' own link lists untouched.
        List<Point> links1 = new ArrayList<Point>(p1.getLinks());
        List<Point> links2 = new ArrayList<Point>(p2.getLinks());
        boolean remove1 = links1.remove(p2);
        boolean remove2 = links2.remove(p1);
        // Example: p1 links [p2, q] and p2 links [p1, q]. Both removals succeed, and the rest
        // lists [q] and [q] match, giving true. If only p1 links p2, the result is false. If
        // neither links the other, the result is true and the rest lists are not compared.
        linksOk = remove1 == remove2;
        if (remove1) {
            linksOk = linksOk && links1.containsAll(links2) && links2.containsAll(links1);
        }
        log(p1 + " (" + p1.getNodeId() + "), " + p2 + " (" + p2.getNodeId() + ") links ok=" + linksOk, linksOk);
        return linksOk;

    }

    private boolean testLine(Line line) {
        boolean ok = true;
        boolean heightAllowed = line.getParent().getAreaType().hasLinesWithHeight();
        if (!Double.isNaN(line.getHeight())) {
            log("line has height which is allowed=" + heightAllowed, heightAllowed);
        } else {
            // A missing height is accepted for every area type and is logged at trace level.
            log("line has no height, but it would be allowed=" + heightAllowed, true);
            heightAllowed = true;
        }
        // Both end points are tested regardless of the height result.
        ok = testPoint(line.getP1()) && heightAllowed;
        ok = testPoint(line.getP2()) && ok;
        log(line + " (" + line.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    private boolean testPoint(Point point) {
        boolean ok = true;
        // Every link must be mutual and geometrically equal. A point without links passes.
        for (Point linkedTo : point.getLinks()) {
            boolean geomEqual = point.geomEqual(linkedTo);
            log("linked points (" + linkedTo + ", " + point + ") geometrically equal=" + geomEqual, geomEqual);
            boolean bidirectionalLinks = linkedTo.getLinks().contains(point);
            log("linked points (" + linkedTo + ", " + point + ") bidirectionally linked=" + bidirectionalLinks,
                bidirectionalLinks);
            ok = ok && bidirectionalLinks && geomEqual;
            // testPointLinks is placed first so that its log line appears for each link.
            ok = testPointLinks(point, linkedTo) && ok;
        }
        log(point + " (" + point.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    private boolean testConnections(ConnectingNode<?, ?> node) {
        boolean ok = true;
        // A connection without pairs or with a missing line fails the node; no connection of it is
        // checked further.
        for (Connection connection : node.getConnections()) {
            // hasNext is false for a connection without pairs.
            boolean linesSet = connection.iterator().hasNext();
            for (Connection.LinePair pair : connection) {
                linesSet = linesSet && pair.line1 != null && pair.line2 != null;
            }
            if (!linesSet) {
                log("connection without pairs or with a missing line from " + node + " (" + node.getNodeId() + ")", false);
                return false;
            }
        }
        for (Connection connection : node.getConnections()) {
            for (Connection.LinePair pair : connection) {
                // Once ok is false it stays false, so the lines of every later pair are logged as
                // well.
                ok = ok && (pair.line1 != null && pair.line2 != null && pair.type != null);
                if (!ok) {
                    // A null line1 or line2 is logged as null.
                    log((pair.line1 == null ? null : pair.line1.getNodeId()) + " -> " + pair.line1, ok);
                    log((pair.line2 == null ? null : pair.line2.getNodeId()) + " -> " + pair.line2, ok);
                }
                for (Connection.LinePair otherPair : connection) {
                    if (pair == otherPair) {
                        continue;
                    }
                    // Within one connection, every pair must join the same two areas as each other
                    // pair.
                    ok = ok && pair.connectsSameAreas(otherPair);
                    if (!ok) {
                        NodeId id1 = pair.line1.getParent().getNodeId();
                        NodeId id2 = pair.line2.getParent().getNodeId();
                        NodeId id3 = otherPair.line1.getParent().getNodeId();
                        NodeId id4 = otherPair.line2.getParent().getNodeId();
                        log("outer pair connects areas: " + id1 + " <-> " + id2, ok);
                        log("inner pair connects areas: " + id3 + " <-> " + id4, ok);
                    }
                }
            }
            // Each unordered pair of distinct connections is compared twice, once from each side.
            for (Connection connection2 : node.getConnections()) {
                if (connection2 == connection) {
                    continue;
                }
                // The first pair stands for the whole connection. An empty connection never
                // reaches this point. Two distinct connections may not join the same pair
                // of areas.
                Connection.LinePair pair = connection.iterator().next();
                Area a1 = pair.line1.getParent();
                Area a2 = pair.line2.getParent();
                ok = ok && !connection2.connectsAreas(a1, a2);
            }
            Connection.LinePair pair = connection.iterator().next();
            pair.line1.getCommonAncestor(pair.line2);
        }
        log("connections from " + node + " (" + node.getNodeId() + ") ok=" + ok, ok);
        return ok;
    }

    /**
     * Overload for messages that are not tied to an area.
     */
    private static void log(String message, boolean ok) {
        log(message, ok, null);
    }

    private static void log(String message, boolean ok, Area area) {
        // Passing results go to trace and failures to debug. As a result, the DEBUG level set by
        // checkModel shows failures but not passes.
        if (ok) {
            log.trace(message);
        } else {
            log.debug(message);
        }
    }


    /**
     * Pairs an area with a message; two problems are equal when they refer to the same area object
     * and have equal message text.
     */
    public static class Problem {
        public final Area area;
        public final String message;

        public Problem(Area area, String message) {
            this.area = area;
            this.message = message;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Problem && this.area == ((Problem) obj).area
                    && this.message.equals(((Problem) obj).message);
        }
    }
}
