package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.i14y.Line2D;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A set of geometric functions. 
 * </p>
 * <p>
 * Lines and points in parameters are always only 2D, when inputs might be
 * 3D these are parameters end with 2D implying that the calculations
 * are done using only x and y.
 *
 */
public class GeometricToolkit {

    public static final int MILLI_METER_IN_METER = 1000;

    public static final double getAngle(Line2D line1, Line2D line2) {
        return getAngle(line1.p1(), line1.p2(), line2.p1(), line2.p2());
    }

    public static final double getAngle(Line2D line, Vector2D vec1, Vector2D vec2){
        return getAngle(line.p1(), line.p2(), vec1, vec2);
    }

    public static final double getAngle(Vector2D a1, Vector2D a2, Vector2D b1, Vector2D b2) {
        double offA = getAngle(a1, a2);
        double offB = getAngle(b1, b2);
        // Adding 2π before the modulo keeps the result in [0, 2π); for example 0.1 - 6.2 gives
        // about 0.18 rather than a negative value.
        return (offB - offA + 2 * Math.PI) % (2 * Math.PI);
    }

    /**
     * Compute the 2D-angle between two 3D-line's projection onto the z=0 plane.
     */
    public static final double getAngle2D(Vector3D p1l1, Vector3D p2l1, Vector3D p1l2, Vector3D p2l2)
    {
	double offA = getAngle(p1l1.asVector2D(), p2l1.asVector2D());
	double offB = getAngle(p1l2.asVector2D(), p2l2.asVector2D());
	return (offB - offA + 2 * Math.PI) % (2 * Math.PI);
    }

    public static final double getAngle(Vector2D p1, Vector2D p2) {
        // atan2 returns (-π, π]; shifting by 2π and taking the modulo maps it to [0, 2π), so a
        // direction of (0,-1) gives 3π/2.
        return (Math.atan2(p2.y - p1.y, p2.x - p1.x) + 2 * Math.PI) % (2 * Math.PI);
    }

    public static final double length(Line2D line) {
        return dist2D(line.x1(), line.y1(), line.x2(), line.y2());
    }

    public static final double slope(Line2D line) {
        return slope(line.x1(), line.y1(), line.x2(), line.y2());
    }
    
    public static final double slope(Vector2D r1, Vector2D r2) {
	return slope(r1.x, r1.y, r2.x, r2.y);
    }

    public static final double dist2D(double[] p1, double[] p2) {
        return dist2D(p1[0], p1[1], p2[0], p2[1]);
    }

    public static final double dist2D(double[] p1, double x2, double y2) {
        return dist2D(p1[0], p1[1], x2, y2);
    }

    public static final double dist2D(double x1, double y1, double x2, double y2) {
        final double dx = x1 - x2;
        final double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static final double dist3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        final double dx = x1 - x2;
        final double dy = y1 - y2;
        final double dz = z1 - z2;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static boolean linesExactlyEqual(Line2D line1, Line2D line2) {
	// Exact floating-point comparison with no tolerance and endpoint order must match.
	return line1.x1() == line2.x1()
		&& line1.y1() == line2.y1()
		&& line1.x2() == line2.x2()
		&& line1.y2() == line2.y2();
    }
    
    public static boolean linesEqual(Line2D line1, Line2D line2) {
	// Also treats a reversed line as equal.
	return linesExactlyEqual(line1, line2)
		|| (line1.x1() == line2.x2()
			&& line1.y1() == line2.y2()
			&& line1.x2() == line2.x1()
			&& line1.y2() == line2.y1());
    }
    
    /**
     * Compute the closest point on given segment from a point.
     */
    public static Vector2D getClosestPointOnSegment(Line2D l, Vector2D r) {
	    return getClosestPointOnSegment(new Vector2D(l.x1(), l.y1()),
	    		new Vector2D(l.x2(), l.y2()), r);
    }
    
    /**
     * Compute the closest point on given segment from a point.
     */
    public static Vector2D getClosestPointOnSegment(Vector2D s, Vector2D t, Vector2D p) {
	Vector2D result;
	
	// v is a new vector that is reused and changed in place to build the result.
	Vector2D v = t.createSubtracted(s);
	if (v.norm() > 0) {
		// u is the projection parameter along s→t: 0 at s, 1 at t; values outside that range are
		// clamped to the nearest endpoint.
		double u = (p.createSubtracted(s)).dotProduct(v) / v.dotProduct(v);
	
		if (u < 0) {
		    result = v.setTo(s);
		}
		else if (u > 1) {
		    result = v.setTo(t);
		}
		else {
		    result = v.scale(u).add(s);
		}
	}
	else
	   result = v.setTo(s);
	
	return result;
    }
   
    
    /**
     * Computes the founding points of two circles. The trivial case
     * of having the same center is not covered as it can never yield
     * a result, so a RuntimeException is simply raised.<br/>
     * If there is no intersection result and the switch is set to true then
     * a point dividing the two circles is computed and returned instead.
     * This point is on the line through the two centers and dividing the
     * distance between the circles in half.<br/>
     * This allows to return a point which lies most likely between the
     * two circles because of a slight inaccuracy in generating the
     * points (value rounding etc).<br/>
     * A result containing one point indicates the circles are just touching,
     * a result of two points is the real intersection.
     */
    public static List<Vector2D> circleIntersections(Vector2D c1, double r1, Vector2D c2, double r2, boolean computeNonIntersectionPoint) {
	List<Vector2D> result = new ArrayList<Vector2D>();
	
	Vector2D d = c2.createSubtracted(c1);
	double distance = d.norm();
		
	// A NaN distance comes from NaN coordinates and is rejected like coincident centers.
	if (Double.isNaN(distance) || distance == 0)
	    throw new RuntimeException("The two circles are not allowed to have the same center point");
	
	// Strict inequalities, so circles that only touch end up in the non-intersection branch
	// instead.
	if (
		(distance < r1 + r2)
		&& (r1 < distance + r2)
		&& (r2 < distance + r1)
	)
	{
	    // fak1 equals (r1² - r2²)/d; for example r1=5, r2=3, d=4 gives fak1=4, fak2=0 and fak3=3.
	    double fak1 = (r1 * r1 - r2 * r2) / distance;
	    // distance from c2 to the chord through the intersection points
	    double fak2 = (distance - fak1) * 0.5;
	    double fak3 = Math.sqrt(r2 * r2 - fak2 * fak2);
	    Vector2D p = d.createScaled((distance - fak2) / distance);
	    // A perpendicular to the center line, scaled to the half-chord length, moves the point to
	    // either intersection.
	    Vector2D del = new Vector2D(d.y, -d.x);
	    del.scale(fak3 / del.norm());
	    
	    Vector2D p1 = c1.createAdded(p).add(del);
	    Vector2D p2 = c1.createAdded(p).subtract(del);
	    
	    result.add(p1);
	    result.add(p2);
	}
	else if (computeNonIntersectionPoint) {
	    if (distance >= r1 + r2) {
		// Separate circles: midpoint of the gap along c1→c2. For example d=10, r1=2, r2=3 gives
		// factor 0.45, so the point is 4.5 from c1.
		Vector2D p = d.createScaled((r1 + distance - r2) / (distance * 2));
		p.add(c1);
		result.add(p);
	    }
	    else {
		Vector2D a = r1 < r2 ? c1 : c2;
		Vector2D b;
		if (r1 < r2) b = c2;
		else b = c1;
		double r = r1 < r2 ? r1 : r2;
		double R = r1 < r2 ? r2 : r1;
		// One circle lies inside the other: the point is taken on the side of the smaller circle,
		// halfway between the two rims along the line from the larger circle's center.
		Vector2D p = a.createSubtracted(b).createScaled((R + distance + r) / (distance * 2));
		p.add(b);
		result.add(p);
	    }
	}
	
	return result;
    }
    
    public static boolean linesHaveCommonEndpoint(Line2D l1, Line2D l2) {
	Vector2D l1p1 = l1.p1();
	Vector2D l1p2 = l1.p2();
	Vector2D l2p1 = l2.p1();
	Vector2D l2p2 = l2.p2();
	
	return l1p1.equals(l2p1) || l1p1.equals(l2p2)
		|| l1p2.equals(l2p1) || l1p2.equals(l2p2);
    }

    public static boolean isWithinDistanceFromSegment(Vector2D p0, Vector2D p1, double distance, Vector2D pk) {
	return getDistanceFromSegment(p0, p1, pk) <= distance;
    }
    
    /**
     * Returns the distance from the given point pk to the segment p0,p1
     */
    public static double getDistanceFromSegment(Vector2D p0, Vector2D p1, Vector2D pk)
    {
	double result;
	
        double c1 = p0.distSq(p1);
        double c2;
        
        // A degenerate segment reduces to plain point distance and avoids dividing by zero.
        if (c1 == 0)
            // vertex case (segment is a point)
            result = pk.dist(p0);

        // projection parameter
        else {
    	    // Projection parameter of pk on p0→p1, where 0 is at p0 and 1 is at p1.
    	    c2 = pk.createSubtracted(p0).dotProduct(p1.createSubtracted(p0)) / c1;

            if (c2 < 0)
                // pk outside segment near p0
                result = pk.dist(p0);
            else if (c2 > 1)
        	// pk outside segment near p1
                result = pk.dist(p1);
            else
        	// pk inside segment
                result = pk.dist(p1.createSubtracted(p0).scale(c2).add(p0));
        }
	
	return result;
    }
    
    public static final double degreeToRadian(double degree) {
        return degree * Math.PI / 180;
    }
    
    public static final double radianToDegree(double radian) {
        return radian * 180 / Math.PI;
    }
    
    public static final double slope(double x1, double y1, double x2, double y2) {
        // Coordinates are taken as point1 minus point2; the sign of the ratio is the same either
        // way.
        final double dx = x1 - x2;
        final double dy = y1 - y2;
        final double slope;
        // A vertical line gives ±infinity depending on the sign of dy, and two identical points
        // give 0 instead of NaN.
        if(dx == 0) {
            if(dy > 0) slope = Double.POSITIVE_INFINITY;
            else if(dy == 0) slope = 0.0;
            else slope = Double.NEGATIVE_INFINITY;
        } else {
            slope = (dy / dx);
        }
        return slope;
    }

    public static final double sqDist2D(double x1, double y1, double x2, double y2) {
        final double dx = x1-x2;
        final double dy = y1-y2;
        return dx*dx + dy*dy;
    }

}
