package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;

import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * <p>Represents a class containing the result of a lines test, that is to 
 * find out, how exactly and under which circumstances two lines intersect.</p>
 * 
 * <p>If you need to test if a line intersects with a whole set of lines,
 * you might want to use a {@link LinesTestFactory} instance instead and 
 * configure it using an appropriate parallel- and identity tolerance which suits
 * your tests and the accuracy provided by the data processed by the test.</p>
 *
 */
public class LinesTest {

    public static final double DEFAULT_IDENTITY_TOLERANCE = 0.000000000001;
    public static final double DEFAULT_PARALLELISM_TOLERANCE = 0.000000000001;
    private static final Logger log = Logger.getLogger(LinesTest.class);
    private static final Line2D Y_AXIS = Line2DFactory.newLine(0, 0, 0, 10);
    private static final NumberFormat format = NumberFormat.getNumberInstance();
    
    static {
	format.setMaximumFractionDigits(2);
	format.setMinimumFractionDigits(2);
    }
    
    private double sLine2End;
    private double sLine2Start;

    /**
     * The whole result is computed in the constructor; the getters only return stored results.
     */
    public LinesTest(Line2D l1, Line2D l2, double parallelismToleranz, double identityTolerance) {
        line1 = l1;
        line2 = l2;
        this.parallelismTolerance = parallelismToleranz;
        this.identityTolerance = identityTolerance;
        compute();
    }

    public LinesTest(Line2D l1, Line2D l2) {
        this(l1, l2, DEFAULT_PARALLELISM_TOLERANCE, DEFAULT_IDENTITY_TOLERANCE);
    }

    public Line2D getLine1() {
        return line1;
    }

    public Line2D getLine2() {
        return line2;
    }

    /**
     * Only valid if {@link #intersect()} is <code>true</code>.
     */
    public boolean isIntersectionWithinSegments() {
        if (intersection == null) {
            throw new IllegalStateException("No intersection available.");
        }
        return intersectionWithinSegments;
    }

    /**
     * Indicates whether at all or the intersection point lies on the endpoint
     * of line 1 (within certain bounds). Only valid if {@link #intersect()} is
     * <code>true</code>.
     */
    public boolean isIntersectionLine1Endpoint() {
        if (intersection == null) {
            throw new IllegalStateException("No intersection available.");
        }
        return intersetionIsLine1Endpoint;
    }

    /**
     * Indicates whether at all or the intersection point lies on the endpoint
     * of line 2 (within certain bounds). Only valid if {@link #intersect()} is
     * <code>true</code>.
     */
    public boolean isIntersectionLine2Endpoint() {
        if (intersection == null) {
            throw new IllegalStateException("No intersection available.");
        }
        return intersetionIsLine2Endpoint;
    }

    /**
     * Indicates whether lines intersect in a common endpoint or not. 
     * If <code>true</code> then this intersection is returned by
     * {@link #getIntersection()}.
     */
    public boolean isIntersectionCommonEndpoint() {
        return isIntersectionLine1Endpoint() && isIntersectionLine2Endpoint();
    }

    /**
     * Only valid if {@link #intersect()} is <code>true</code>.
     */
    public Vector2D getIntersection() {
        return intersection;
    }

    public boolean intersect() {
        return intersection != null;
    }

    public boolean areLinesParallel() {
        return linesParallel;
    }

    /**
     * Indicates whether the lines, although not necessarily of the same length, 
     * are identitical or not. If <code>true</code>, then in general one should call
     * {@link #getCommonSegment()} to find where they overlap and always identical.
     */
    public boolean areLinesIdentitcal() {
        return linesIdentitcal;
    }
    
    /**
     * If two lines are identical, then this indicates their common segment.
     * Given segment is relative to line 1.
     * @return - Common line segment if one exists, otherwise <code>null</code>
     */
    public Line2D getCommonSegment() {
	return commonSegment;
    }
    
    /**
     * Indicates whether the compared lines overlap or not.
     */
    public boolean haveCommonSegment() {
	return commonSegment != null;
    }

    public double getLine2p1Parameter() {
        if (!linesIdentitcal) {
            throw new IllegalStateException("This parameter only exists if lines are identical.");
        }
        return sLine2Start;
    }

    public double getLine2p2Parameter() {
        if (!linesIdentitcal) {
            throw new IllegalStateException("This parameter only exists if lines are identical.");
        }
        return sLine2End;
    }

    public double getLine1Parameter() {
        // NaN marks "not set", so a parallel overlap that does not touch an endpoint
        // of line 1 also throws here.
        if (Double.isNaN(sLine1Intersection) || intersection == null) {
            throw new IllegalStateException("Without intersection this parameter does not exist.");
        }
        return sLine1Intersection;
    }

    /**
     * Bisection search for the smallest parallelism tolerance that still counts the lines as
     * parallel; returns -1 if even toTolerance is not enough.
     */
    public double getParallelMinTolerance(double fromTolerance, double toTolerance, double minSpan) {
        if (!new LinesTest(line1, line2, toTolerance, 0.0).areLinesParallel()) {
            return -1;
        }

        double to = toTolerance;
        double from = fromTolerance;
        int runs = 0;
        boolean done = false;
        do {
            ++runs;
            double test = (to-from)/2 + from;
            LinesTest x = new LinesTest(line1, line2, test,0.0);
            if (x.areLinesParallel()) {
                if (test-from < minSpan) {
                    done = true;
                    to = test;
                }
                else {
                    to = test;
                }
            }
            else {
                // When the test value is not parallel enough, the window moves up to [test, 2·test
                // - from] with the same width.
                to = 2 * test - from;
                from = test;
            }
        }
        while (!done);

        log.debug("iterations needed:" + runs);
        return to;
    }

    private final Line2D line1;
    private final Line2D line2;
    private final double parallelismTolerance;
    private final double identityTolerance;

    private boolean intersectionWithinSegments = false;
    private Vector2D intersection = null;
    private boolean intersetionIsLine1Endpoint = false;
    private boolean intersetionIsLine2Endpoint = false;
    private boolean linesParallel = false;
    private boolean linesIdentitcal = false;
    private Line2D commonSegment = null;
    private double sLine1Intersection = Double.NaN;

    private void compute() {
        Vector2D v1 = new Vector2D(line1.x1(), line1.y1());
        Vector2D u1 = new Vector2D(line1.x2(), line1.y2()).subtract(v1);
        Vector2D v2 = new Vector2D(line2.x1(), line2.y1());
        Vector2D u2 = new Vector2D(line2.x2(), line2.y2()).subtract(v2);

        // div is zero only for exactly parallel lines; that case is caught by the normalized
        // tolerance check first.
        double div = u1.y * u2.x - u1.x * u2.y;

        // The cross product of unit directions is the sine of the angle between them, so the
        // tolerance does not depend on line length. Zero-length lines give NaN, which fails both
        // comparisons.
        double cp = (u2.createScaled(1d / u2.norm())).crossProduct(u1.createScaled(1d / u1.norm()));
        if (Double.isNaN(cp)) {
            return;
        }
        if (cp <= parallelismTolerance && cp >= -parallelismTolerance) {
            linesParallel = true;
            processParallelLines(v1, u1);
        }
        else {
            linesParallel = false;
            // Cramer's rule for v1 + s·u1 = v2 + t·u2. The point is within both segments when both
            // parameters are in [0, 1].
            double sLine1 = ((v2.y - v1.y) * u2.x - (v2.x - v1.x) * u2.y) / div;
            double sLine2 = ((v2.y - v1.y) * u1.x - (v2.x - v1.x) * u1.y) / div;
            intersectionWithinSegments = sLine1 >= 0 && sLine1 <= 1 && sLine2 >= 0 && sLine2 <= 1;
            Vector2D iPoint = u1.createScaled(sLine1).add(v1);
            sLine1Intersection = sLine1;

            // Nearly parallel lines can give an infinite parameter, so they fall back to the
            // parallel handling.
            if (Double.isInfinite(iPoint.x) || Double.isInfinite(iPoint.y)) {
        	String msg = "lines not parallel but no finite intersection point exists ("
        		+ iPoint.x + ", " + iPoint.y + "): ";
        	msg += "line1: [" + line1.x1() + ", " + line1.y1();
        	msg += " -> " + line1.x2() + ", " + line1.y2() + "]  ";
        	msg += "line2: [" + line2.x1() + ", " + line2.y1();
        	msg += " -> " + line2.x2() + ", " + line2.y2() + "]  ";
        	log.error(msg);
        	
        	// process as if lines were parallel
        	linesParallel = true;
        	processParallelLines(v1, u1);
            }
            else {
        	// A point within tolerance of an endpoint is replaced by that exact endpoint, and line
        	// 1's endpoint takes priority.
        	intersection = doIntersectionEndpointMatching(iPoint);
            }
        }
    }

    /**
     * Checks for perfect matches of intersection and line points (within tolerance)
     * and replaces the point by the ones from the line in such a case.
     * @param interPoint
     * @return the same or point if it is a perfect match (within tolerance)
     */
    private Vector2D doIntersectionEndpointMatching(Vector2D interPoint) {
        this.intersetionIsLine1Endpoint = true;
        Vector2D result = null;
        if (interPoint.dist(line1.x1(), line1.y1()) <= identityTolerance) {
            result = line1.p1();
        }
        else if (interPoint.dist(line1.x2(), line1.y2()) <= identityTolerance) {
            result = line1.p2();
        }
        else {
            this.intersetionIsLine1Endpoint = false;
        }
        
        this.intersetionIsLine2Endpoint = true;
        if (interPoint.dist(line2.x1(), line2.y1()) <= identityTolerance) {
            if (result == null) {
        	result = line2.p1();
            }
        }
        else if (interPoint.dist(line2.x2(), line2.y2()) <= identityTolerance) {
            if (result == null) {
        	result = line2.p2();
            }
        }
        else {
            this.intersetionIsLine2Endpoint = false;
        }
        
        return result != null ? result : interPoint;
    }

    private void processParallelLines(Vector2D v1, Vector2D u1) {
        // check if really parallel
        linesIdentitcal = false;
        // All four point-to-line distances must be within the identity tolerance before the lines
        // count as collinear.
        double dist1 = line1.ptLineDist(line2.p1());
        if (dist1 > identityTolerance) {
            return;
        }

        double dist2 = line1.ptLineDist(line2.p2());
        if (dist2 > identityTolerance) {
            return;
        }

        double dist3 = line2.ptLineDist(line1.p1());
        if (dist3 > identityTolerance) {
            return;
        }
        
        double dist4 = line2.ptLineDist(line1.p2());
        if (dist4 > identityTolerance) {
            return;
        }
        
        linesIdentitcal = true;
        
        Vector2D l2p1 = new Vector2D(line2.x1(), line2.y1());
        Vector2D l2p2 = new Vector2D(line2.x2(), line2.y2());
        // Line 2 is ordered to run the same way as line 1. The x direction is used unless a line
        // is nearly vertical, where x signs could be zero or unstable.
        boolean orderMatches = (!isLineYAxisParallel(line1) && !isLineYAxisParallel(line2))
                ? (Math.signum(line2.x2() - line2.x1()) == Math.signum(line1.x2() - line1.x1()))
                        : (Math.signum(line2.y2() - line2.y1()) == Math.signum(line1.y2() - line1.y1()));
        if (!orderMatches) {
            Vector2D t = l2p1;
            l2p1 = l2p2;
            l2p2 = t;
        }
        
        // Parameters of line 2's endpoints along line 1, where 0 is line1.p1 and 1 is line1.p2.
        sLine2Start = l2p1.createSubtracted(v1).dotProduct(u1) / u1.dotProduct(u1);
        sLine2End = l2p2.createSubtracted(v1).dotProduct(u1) / u1.dotProduct(u1);
        
        if (sLine2Start > sLine2End) {
            String msg = "start point after end point! (line 1: " + line1 + " line 2:" + line2;
            msg += " erroneous intersection parameter sLine2Start="+sLine2Start + " sLine2End=" + sLine2End;
            throw new AssertionError(msg);
        }
        // No overlap when line 2 lies entirely before 0 or after 1 on line 1.
        if (!(sLine2Start <= 1 && sLine2End >= 0)) {
            // no relevant intersection within segments
        	return;
        }
        else {
	    Vector2D sPoint = getSegmentStartPoint(v1, u1, sLine2Start);
	    Vector2D ePoint = getSegmentEndPoint(v1, u1, sLine2End);
	    
	    // An overlap of one point, where the lines only touch at an end, is reported as an
	    // intersection, not as a common segment.
	    if (sPoint.equals(ePoint)) {
		intersection = doIntersectionEndpointMatching(sPoint);
		if (intersection.equals(line1.p1())) sLine1Intersection = 0;
		else if (intersection.equals(line1.p2())) sLine1Intersection = 1;
		intersectionWithinSegments = true;
	    }
	    else if (sPoint.equals(line1.p1()) && ePoint.equals(line1.p2())) {
        	// A full overlap returns line1 itself instead of a new line.
        	commonSegment = line1;
            }
            else {
        	commonSegment = Line2DFactory.newLine(sPoint, ePoint);
            }
        }
    }

    private boolean isLineYAxisParallel(Line2D line) {
        if (line.x1() - line.x2() == 0d) {
            return true;
        }
        
        boolean result = false;
        
        double angle = GeometricToolkit.getAngle(line, Y_AXIS);
        double testValue = Math.sin(angle);
        // The sine is tested because both 0 and π from getAngle count as parallel.
        if (testValue <= parallelismTolerance && testValue >= -parallelismTolerance) {
            result = true;
        }
        
        return result;
    }
    
    private Vector2D getSegmentStartPoint(Vector2D v, Vector2D u, double intersectionParameter) {
	Vector2D result = null;
	
	if (intersectionParameter >= 0) {
		result = u.createScaled(intersectionParameter).add(v);
		
		// Snapping to the endpoint keeps rounding error out of later equality checks.
		if (result.dist(line1.p1()) <= identityTolerance ) {
		    result = v;
		}
		else if (result.dist(line1.p2()) <= identityTolerance) {
		    result = new Vector2D(line1.p2());
		}
	}
	else if (intersectionParameter < 0) {
	    result = line1.p1();
	}
	
	return result;
    }
    
    private Vector2D getSegmentEndPoint(Vector2D v, Vector2D u, double intersectionParameter) {
	Vector2D result = null;
	
	if (intersectionParameter <= 1) {
	    result = u.createScaled(intersectionParameter).add(v);
	    
	    if (result.dist(line1.p2()) <= identityTolerance) {
		result = new Vector2D(line1.p2());
	    }
	    else if (result.dist(line1.p1()) <= identityTolerance) {
		result = v;
	    }
	}
	else if (intersectionParameter > 1) {
	    result = line1.p2();
	}
	
	return result;
    }

    @Override
    public String toString() {
        return  "line 1: " + line1.toString(format) + " line 2: " + line2.toString(format);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof LinesTest) {
            LinesTest orig = (LinesTest)o;
            equal = line1.equals(orig.line1) && line2.equals(orig.line2);            
        }
        return equal;
    }
}
