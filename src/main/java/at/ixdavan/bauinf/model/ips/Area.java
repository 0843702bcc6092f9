package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class for an area, aka. floor element or room
 */
public class Area extends IPSNode<Floor, Line> {

    /**
     * Logger used for height and connection warnings.
     */
    private static final Logger log = Logger.getLogger(Area.class);
    /**
     * Sine of 10 degrees, the tolerance below which two height lines count as parallel.
     */
    private static final double PARALLELISM_TOLERANCE_FOR_WARNING = Math.sin(Math.toRadians(10));

    private AreaType areaType = AreaType.getDefault();
    private double height = Double.NaN;

    private String roomLabel = "";

    public Area(int nodeId) {
        super(nodeId);
    }

    @Override
    public IPSNodeType getType() {
        return IPSNodeType.AREA;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Constant-height types return the stored height; others interpolate between the two lines
     * carrying heights.
     */
    public double getHeight(double x, double y) {
        return areaType.hasConstantHeight() ? height : computeHeight(x, y);
    }

    /**
     * Returns [min, max]; either entry stays NaN when no height can be found.
     */
    public double[] getHeightInterval() {
        double[] interval = new double[]{Double.NaN, Double.NaN};
        switch (areaType.getHeightProperty()) {
            case CONSTANT:
                interval[0] = interval[1] = getHeight();
                break;
            case FIXED_INTERVAL:
                List<Line> linesWithHeight = getLinesWithHeight();
                // getLinesWithHeight sorts ascending, so index 0 holds the lower height.
                interval[0] = linesWithHeight.get(0).getHeight();
                interval[1] = linesWithHeight.get(1).getHeight();
                break;
            case VARYING:
                interval = getHeightIntervalForVaryingHeight(this);
                break;
            default:
                throw new RuntimeException("Unknown height property: " + areaType.getHeightProperty());
        }
        return interval;
    }

    /**
     * Collects heights from lines connected to this area's borders; a line without height uses its
     * parent area's height at that line's first point.
     */
    private static double[] getHeightIntervalForVaryingHeight(Area area) {
        double[] interval = new double[]{Double.NaN, Double.NaN};
        for (Line line : area.getConnectedLines()) {
            for (Line connectedLine : line.getConnectedLines()) {
                double lineHeight = connectedLine.getHeight();

                if (!Double.isNaN(lineHeight)) {
                    updateInterval(interval, lineHeight);
                } else {
                    // get height of "fixed height" area that is opposite of line with no height
                    if (!connectedLine.getParent().getAreaType().hasVaryingHeight()) {
                        double connectedLineHeight = connectedLine.getParent().getHeight(connectedLine.getP1().getX(), connectedLine.getP1().getY());
                        updateInterval(interval, connectedLineHeight);
                    } else {
                        log.warn("connected area of varying height area is also varying height: " + area.getNodeId() + " to " + connectedLine.getParent().getNodeId());
                    }
                }
            }
        }

        return interval;
    }

    /**
     * The first value sets both ends; later values widen the range.
     */
    private static void updateInterval(double[] interval, double newHeight) {
        if (Double.isNaN(interval[0])) {
            interval[0] = newHeight;
            interval[1] = newHeight;
        } else {
            interval[0] = Math.min(interval[0], newHeight);
            interval[1] = Math.max(interval[1], newHeight);
        }
    }

    /**
     * Weights by distance to each height line: with d1 = 1, d2 = 3 and heights 0 and 4, u = 0 + (1
     * - 3/4) * 4 = 1.
     */
    private double computeHeight(double x, double y) {
        Vector2D p = new Vector2D(x, y);
        List<Line> lines = getLinesWithHeight();
        Line l1 = lines.get(0);
        Line l2 = lines.get(1);

        LinesTest lt = new LinesTest(l1.asLine2D(), l2.asLine2D(), PARALLELISM_TOLERANCE_FOR_WARNING, 0.0);
        if (!lt.areLinesParallel()) {
            log.warn("lines with height values are not parallel: " +
                    "Imprecise height value to be returned. " +
                    "area: " + getNodeId());
        }

        // A point lying on both lines makes d1 + d2 zero and the result NaN.
        double d1 = GeometricToolkit.getClosestPointOnSegment(l1.asLine2D(), p).dist(p);
        double d2 = GeometricToolkit.getClosestPointOnSegment(l2.asLine2D(), p).dist(p);
        double dh = l2.getHeight() - l1.getHeight();

        double u = l1.getHeight() + (1 - d2 / (d1 + d2)) * dh;

        return u;
    }

    /**
     * Requires at least two lines with height, otherwise get(1) throws; only the first two are
     * compared when ordering.
     */
    public List<Line> getLinesWithHeight() {
        // only consider lines with a height value
        List<Line> linesWithHeight = new ArrayList<>();
        for (Line line : getChildren()) {
            if (!Double.isNaN(line.getHeight())) {
                linesWithHeight.add(line);
            }
        }

        // order the lines by height
        if (linesWithHeight.get(0).getHeight() > linesWithHeight.get(1).getHeight()) {
            Collections.reverse(linesWithHeight);
        }

        return linesWithHeight;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void removeHeight() {
        this.height = Double.NaN;
    }


    public AreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(AreaType areaType) {
        this.areaType = areaType;
    }

    public String getRoomLabel() {
        return roomLabel;
    }

    public void setRoomLabel(String roomLabel) {
        this.roomLabel = roomLabel;
    }

    /** gets the next line in this areas border seen from the given line in this areas border */
    public Line getNextLine(Line line) {
        return getNeighborLine(line, true);
    }

    /** gets the previous line in this areas border seen from the given line in this areas border */
    public Line getPreviousLine(Line line) {
        return getNeighborLine(line, false);
    }

    /** gets the lines after or before the given line,
     * depending on parameter {@code next}
     * in this areas border */
    private Line getNeighborLine(Line line, boolean next) {
        List<Line> lines = getChildren();

        int dir = next ? 1 : -1;

        for (int i = 1; i <= lines.size(); i++) {
            // Starting at 1 keeps i + dir non-negative, so the modulo never sees a negative index.
            if (line == lines.get(i % lines.size())) {
                return lines.get((i + dir) % lines.size());
            }
        }

        throw new NoSuchElementException();
    }


    /**
     * Getter for the lines defining the geometry of the area.
     * Shortcut to {@link #getChildren()}.
     */
    public List<Line> getBorder() {
        return getChildren();
    }

    /**
     * Getter for the vertices of the area geometry, without redundant vertices connecting pairs of lines.
     * These vertices are ordered around the polygon.
     *
     * @return the list of vertices for the geometry.
     */
    public List<Vector2D> getVertices() {
        if (!isLineOrderOk()) {
            throw new RuntimeException("line order not ok in area: " + toString());
        }
        List<Line> lines = getChildren();

        // Each line's start point is one vertex; end points repeat the next start and are skipped.
        List<Vector2D> verts = new ArrayList<>(2 * lines.size());
        for (int i = 0; i < lines.size(); i++) {
            verts.add(lines.get(i).getP1().asVector());
        }

        return verts;
    }

    /**
     * Fewer than three lines cannot enclose an area and are rejected.
     */
    public void setBorder(List<Line> border) {
        if (border.size() < 3)
            throw new IllegalArgumentException("a areas border must have at least 3 lines");
        super.setChildren(border);
    }

    public List<Line> getConnectedLines() {
        List<Line> linesWithConnection = new ArrayList<>();
        for (Line line : getChildren()) {
            if (line.isConnected()) {
                linesWithConnection.add(line);
            }
        }
        return linesWithConnection;
    }

    /**
     * Includes every area reached through a connected line, without duplicates.
     */
    public Set<Area> getConnectedAreas() {
        Set<Area> connectedAreas = new HashSet<>();
        for (Line line : getConnectedLines()) {
            for (Line lineOther : line.getConnectedLines()) {
                connectedAreas.add(lineOther.getParent());
            }
        }
        return connectedAreas;
    }


    public boolean contains(double x, double y) {
        return createPoly().contains(x, y);
    }

    /**
     * Finds the point of the adjacent line that meets kPt at the same corner, matched by identity;
     * returns null if kPt is not an endpoint here.
     */
    public Point getMatchingPolyPoint(Point kPt) {
        List<Line> lines = getChildren();
        int count = lines.size();

        Point match = null;

        // iterate lines
        for (int ii = 0; ii < count && match == null; ii++) {
            Line line = lines.get(ii);

            if (kPt == line.getP1()) {
                // Adding count before the modulo keeps the index non-negative at ii = 0.
                int prevIdx = (ii + count - 1) % count;
                match = lines.get(prevIdx).getP2();
            } else if (kPt == line.getP2()) {
                int nextIdx = (ii + 1) % count;
                match = lines.get(nextIdx).getP1();
            }
        }

        return match;
    }


    public Polygon2D createPoly() {
        return new Polygon2D(getVertices());
    }

    /**
     * Verifies that the area's line list contains lines where the end of one line is the begin of the succeeding line
     *
     * @return {@code true} if the order of stored lines fits
     */
    public boolean isLineOrderOk() {
        return isLineOrderOk(getChildren());
    }

    /**
     * Closed-ring check: starts from the last line so the wrap from last to first is tested too.
     * An empty list throws.
     */
    public static boolean isLineOrderOk(List<Line> lines) {
        Line prev = lines.get(lines.size() - 1);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            if (!line.getP1().geomEqual(prev.getP2()))
                return false;

            prev = line;
        }

        return true;
    }

    /**
     * Lists each joint of the ring, marking breaks with <!!!>; with printOnlyBreaks only breaks
     * appear.
     */
    public static String printLines(List<Line> lines, boolean printOnlyBreaks) {
        StringBuilder sb = new StringBuilder();

        Line prev = lines.get(lines.size() - 1);

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            boolean matching = line.getP1().geomEqual(prev.getP2());

            if (!printOnlyBreaks || !matching) {
                sb.append(prev.toStringVerbose());
                sb.append(matching ? " <=> " : " <!!!> ");
                sb.append(line.toStringVerbose());
                sb.append("\n");
            }

            prev = line;
        }

        return sb.toString();
    }

    /**
     * Class to define area types
     */
    public enum AreaType {
        FLAT(HeightProperty.CONSTANT, false, false),
        RAMP(HeightProperty.FIXED_INTERVAL, true, false),
        VARYING_HEIGHT(HeightProperty.VARYING, false, false),

        /**
         * Same as {@link #RAMP}, but to be interpreted as a moving ramp
         */
        RAMP_MOVING(HeightProperty.FIXED_INTERVAL, true, false),

        /**
         * Areas that are not traversable and merely exist for new areas to connect to
         */
        FLAT_SURROUNDING_AREA(HeightProperty.CONSTANT, false, true),
        RAMP_SURROUNDING_AREA(HeightProperty.FIXED_INTERVAL, true, true);

        private final HeightProperty heightProperty;
        private final boolean hasLinesWithHeight;
        /**
         * True if this area is a "surrounding area".
         */
        private final boolean isSurroundingArea;

        /**
         * The flags record how height is derived, whether lines carry heights, and whether the
         * area is a non-traversable surrounding area.
         */
        private AreaType(HeightProperty heightProp, boolean hasLinesWithHeight, boolean isSurrounding) {
            this.heightProperty = heightProp;
            this.hasLinesWithHeight = hasLinesWithHeight;
            isSurroundingArea = isSurrounding;
        }

        /**
         * Getter for the type held in a string.
         *
         * @param str the string represented type
         * @return the converted to instance type
         */
        public static AreaType fromString(String str) {
            AreaType found = null;
            for (AreaType type : values()) {
                if (type.toString().equals(str)) {
                    found = type;
                    break;
                }
            }
            if (found == null)
                throw new RuntimeException("unknown type: " + str);
            return found;
        }

        public static AreaType getDefault() {
            return FLAT;
        }

        public boolean isDefault() {
            return this == getDefault();
        }

        public static boolean isValidType(String str) {
            boolean isValid = false;
            for (AreaType type : AreaType.values()) {
                if (type.toString().equals(str)) {
                    isValid = true;
                    break;
                }
            }
            return isValid;
        }

        /**
         * @return {@code true} if this type expects constant height on the whole area
         */
        public boolean hasConstantHeight() {
            return getHeightProperty() == HeightProperty.CONSTANT;
        }

        /**
         * @return {@code true} if this type expects that lines have height values
         */
        public boolean hasLinesWithHeight() {
            return hasLinesWithHeight;
        }

        /**
         * @return {@code true} if this type's height value can only be determined using linked areas.
         */
        public boolean hasVaryingHeight() {
            return this == VARYING_HEIGHT;
        }

        public HeightProperty getHeightProperty() {
            return heightProperty;
        }

        public boolean isSurroundingArea() {
            return isSurroundingArea;
        }


        @Override
        public String toString() {
            // Gives, for example, FLAT_SURROUNDING_AREA as "flat-surrounding-area"; fromString and
            // isValidType rely on this form.
            return super.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);
        }

        public enum HeightProperty {
            CONSTANT, FIXED_INTERVAL, VARYING
        }

    }
}
