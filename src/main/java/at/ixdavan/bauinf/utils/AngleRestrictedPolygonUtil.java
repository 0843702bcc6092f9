package at.ixdavan.bauinf.utils;

import java.util.ArrayList;

/**
 * A utility to add next polygon points restricted to an angle of multiples of a certain value like 15 degrees or 45 degrees.
 * To use this add points to the polygon then call 'alignPoint()' or 'getBestClosingPoint()' with a new point to align to the orthogonal
 * or closing direction.
 *
 */
public class AngleRestrictedPolygonUtil {
	
	/**
	 * Ordered outline points. The last two points define the edge that new points are aligned to,
	 * and the first two define the first edge used for closing.
	 */
	private ArrayList<Vector2D> polygonOutline =  new ArrayList<Vector2D>();
	private double angleStepSize;
	// there have to be at least two points to form a reference line
	private final int MIN_PONTS = 2; 
	// tolerance used when comparing directions and checking for parallel lines
	private final double EPSILON = 1e-10; 
	
	/**
	 * Constructs a polygon creator. The polygon outline must be changed manually. Initially it is empty.
	 * @param angleStepSize The angle multiples to align to in radians.
	 */
	public AngleRestrictedPolygonUtil(double angleStepSize)
	{
		this.angleStepSize = angleStepSize;
	}
	
	/**
	 * Creates the vector for a position that is orthogonal to the previous edge in relation to the given start vector of the normal.
	 * @param cursorX The x value of the cursor
	 * @param cursorY The y value of the cursor
	 * @return The calculated point that is orthogonal to the last edge in relation to a certain angle range or in the case that there
	 * are no two points defined the point that is equal to the cursor position.
	 */
	public Vector2D alignPoint(double cursorX, double cursorY) {
		Vector2D refPoint = new Vector2D(cursorX,cursorY);
		// if there are not two points defined the polygon outline drawing is not close to finishing, do not do calculations yet
		if (this.polygonOutline.size() < MIN_PONTS) {
			return refPoint; 
		}
		// relevant points for the calculations
		Vector2D startOfNormal = this.polygonOutline.get(this.polygonOutline.size() - 1); // last point in list
		// Direction of the last edge. The candidate directions are this vector rotated by
		// multiples of angleStepSize.
		Vector2D referenceVector = startOfNormal.createSubtracted(this.polygonOutline.get(this.polygonOutline.size() - 2)); // vector from second last to last point = last line
		
		// generate the reference lines by rotating a vector one full turn around the point of the last normal line
		ArrayList<Vector2D> refLineVectors = calculateReferenceLineDirections(referenceVector);
		
		// already calculate the direction of the last normal
		Vector2D lastNormalDirection = referenceVector.normalize();	
		
		// Null marks that no acceptable point has been found yet. Each retry drops one candidate
		// direction.
		Vector2D closingVector = null;
		// run until there is a new point to return
		do {
			// calculate direction to which the new point will be aligned (like a ruler)
			Vector2D closestRefLineDirection =  calculateMatchingDirection(refLineVectors, refPoint, startOfNormal);
			// calculate how much the reference point is away from the new line
			double distRefPointFromNewNormal = closestRefLineDirection.dotProduct(refPoint.createSubtracted(startOfNormal));
			// create the new closing vector from start to reference point
			closingVector = startOfNormal.createAdded(closestRefLineDirection.createScaled(distRefPointFromNewNormal));
			
			// this should be ensured by the calculations but in case a floating point accuracy makes it go back to the same point try again
			if(startOfNormal.createSubtracted(closingVector).normalize().dist(lastNormalDirection) < EPSILON) 
			{
				// The result pointed straight back along the last edge. Removing the first
				// remaining direction and retrying keeps the point from folding onto the previous
				// edge.
				refLineVectors.remove(0);
				closingVector = null;
			}
		} while (closingVector == null);

		return closingVector;
	}
	
	/**
	 * Returns the reference line direction whose parallel line through the start point is closest to the given reference point.
	 */
	private Vector2D calculateMatchingDirection(ArrayList<Vector2D> refLineVectors, Vector2D refPoint, Vector2D startOfNormal) { 
		Vector2D closesRefLineDirection = new Vector2D();
		double smallestDist = Double.MAX_VALUE;
		for (Vector2D direction : refLineVectors)
		{	
			// calculate the direction orthogonal to the current reference line
			Vector2D orthogonalDirection = new Vector2D(-1.0 * direction.y, direction.x).normalize();
			// Projecting both points onto the unit normal of a direction and taking the difference
			// gives the perpendicular distance from the cursor to the line through the start.
			// Example: direction (1,0), normal (0,1), start (0,0), cursor (3,2) gives a distance
			// of 2.
			double distLastToStartOfNormal = startOfNormal.dotProduct(orthogonalDirection);
			double distRefPointTostartOfNormal = refPoint.dotProduct(orthogonalDirection);
			// calculate the distance of the reference point to a Line that goes through the start point and is in parallel to the current reference line
			double currentDist = Math.abs(distRefPointTostartOfNormal - distLastToStartOfNormal);
			// Strict comparison, so on ties the earlier direction in the list wins.
			if (currentDist < smallestDist)
			{
				smallestDist = currentDist;
				closesRefLineDirection = direction;
			}
		}
		return closesRefLineDirection;
	}
	
	/**
	 * Calculates the reference line directions.
	 * @param referenceVector the vector from which to calculate them.
	 * @return The list of normalized directions obtained by rotating the given reference vector by multiples of angleStepSize.
	 */
	private ArrayList<Vector2D> calculateReferenceLineDirections(Vector2D referenceVector) {
		Vector2D closingVector;
		ArrayList<Vector2D> refLineVectors = new ArrayList<Vector2D>();
		// Example: a step of PI/4 produces the angles 0 to 7PI/4, which is 8 directions, or 7 once
		// PI is skipped. The angle PI is skipped only when the accumulated value equals it
		// exactly.
		for(double rad=0; rad < 2*Math.PI; rad += this.angleStepSize) { 
			// the direction opposite to the last line is ignored
			if (rad == Math.PI) { 
				continue;
			} 
			// rotate the last line n turns around the point where the normal has started
			closingVector = Matrix3x3.get2DRotateInstance(rad, 0, 0).transform(referenceVector, null).normalize();	
			refLineVectors.add(closingVector);
		}
		return refLineVectors;
	}
	
	/**
	 * Creates the unique closing Vector for a position that is orthogonal to the last edge in relation to the given reference point.
	 * @param cursorX The x value of the cursor
	 * @param cursorY The y value of the cursor
	 * @return The calculated closing vector or in the case that there are not two lines defined the point that is equal to the reference point.
	 */
	public Vector2D getBestClosingPoint(double cursorX, double cursorY) {
		Vector2D refPoint = new Vector2D(cursorX,cursorY);
		// if there are not two points defined the polygon outline drawing is not close to finishing, do not do calculations yet
		if (this.polygonOutline.size() < MIN_PONTS) {
			return refPoint; 
		}
		// relevant points for the calculations
		Vector2D referenceVector = this.polygonOutline.get(this.polygonOutline.size() - 1).createSubtracted(this.polygonOutline.get(this.polygonOutline.size() - 2)); // vector from second last to last point = last line
		
		// generate the reference lines by rotating the last vector one full turn around the point of the last normal line
		ArrayList<Vector2D> refLineVectors = calculateReferenceLineDirections(referenceVector);
		
		// already calculate the direction of the last normal
		Vector2D lastNormalDirection = referenceVector.normalize();	
		
		// second point to know the direction of the first line and build intersection points with
		Vector2D firstPoint = this.polygonOutline.get(0); 
		Vector2D lastPoint =  this.polygonOutline.get(this.polygonOutline.size() - 1);
		
		// relevant vector for the intersection calculation
		Vector2D firstLine = this.polygonOutline.get(1).createSubtracted(this.polygonOutline.get(0)); 
		
		// rotate first line to create reference points to the first point or directions
		ArrayList<Vector2D> firstRefLineVector = calculateReferenceLineDirections(firstLine); 
		ArrayList<Vector2D> closingPoints = new ArrayList<Vector2D>();
		
		// calculate the intersection points of all reference lines
		for (Vector2D startDir : firstRefLineVector)
		{
			for (Vector2D endDir : refLineVectors )
			{
				// ensure that the lines are not parallel
				double denominator = (startDir.y * endDir.x) - (startDir.x * endDir.y);
				if (Math.abs(denominator) < EPSILON) {
					continue;
				}
				// add the vector factor (stored in numerator) to point1
				double numerator = (lastPoint.y * endDir.x) + firstPoint.x * endDir.y -  lastPoint.x * endDir.y - firstPoint.y * endDir.x;
				double factorOfIntersectVector = numerator / denominator;
				Vector2D intersectionPoint = firstPoint.createAdded(startDir.createScaled(factorOfIntersectVector));
				closingPoints.add(intersectionPoint);				
			}
		}
		
		Vector2D closingPoint = null;
		// Repeatedly takes the candidate nearest to the cursor and discards rejected ones. Returns
		// null when every candidate has been rejected.
		do { 
			Vector2D closestIntersectPoint = null;
			double shortestDist = Double.MAX_VALUE;
			for (Vector2D potentialPoint : closingPoints) {
				double currentDist = potentialPoint.dist(refPoint);
				if ( currentDist < shortestDist) {
					closestIntersectPoint = potentialPoint;
					shortestDist = currentDist;
				}
			}
			
			// check if the selected intersection point makes the new reference line parallel to the last reference line
			double distLastPointToClosingPoint = lastPoint.createSubtracted(closestIntersectPoint).normalize().dist(lastNormalDirection);
			if(distLastPointToClosingPoint < EPSILON) {
				closingPoints.remove(closestIntersectPoint);
			} else if (!intersectsPolygon(firstPoint, lastPoint, closestIntersectPoint)) { // no line should cross any other, thus the closing line should not do that too
				closingPoint = closestIntersectPoint;
			} else {
				 closingPoints.remove(closestIntersectPoint); // not a valid point
			}
		} while (closingPoint== null && closingPoints.size() != 0);
		return closingPoint;
	}
	
	/**
	 * Calculates whether the possible last line to the closing point intersects the polygon.
	 * @return false if there is no intersection or true if the closing line would intersect the polygon.
	 */
	private boolean intersectsPolygon(Vector2D firstPoint, Vector2D lastPoint, Vector2D closingPoint) {
		// Tests both new segments, closing point to first point and last point to closing point,
		// against every existing edge.
		for(int i=0; i < this.polygonOutline.size()-1; ++i) {
			if (calculateIntersection(firstPoint, closingPoint, this.polygonOutline.get(i), this.polygonOutline.get(i+1)) || 
					calculateIntersection(lastPoint, closingPoint, this.polygonOutline.get(i), this.polygonOutline.get(i+1))) 
			{ 
				return true;

			}
		}
		return false;
	}
	/**
	 * Checks if the segments p1 -> p2 and p3 -> p4 intersect.
	 * @return true if the segments intersect, otherwise false.
	 */
	private boolean calculateIntersection(Vector2D p1, Vector2D p2, Vector2D p3, Vector2D p4) {
		if(Math.abs(p2.x - p1.x) < 1.0E-10)
		    return Math.abs(p4.x - p3.x) >= 1.0E-10 && calculateIntersection(p3, p4, p1, p2);
		Vector2D v1 = p2.createSubtracted(p1);
		Vector2D v2 = p4.createSubtracted(p3);
		double numerator =  (p1.y * v1.x) - (p3.y * v1.x) + (v1.y * p3.x) - (v1.y * p1.x);
		double denominator = (v1.x * v2.y) - (v2.x * v1.y);
		if (Math.abs(denominator) <= 1.0E-10)
			return false;

		double factorOnSecond = numerator / denominator;
		// The factor on the first segment is solved from the x components, which is why a segment
		// with near-zero x extent is tested with the segments swapped at the start.
		double factorOnFirst = (p3.x - p1.x + (v2.x * factorOnSecond)) / v1.x;
		// The bounds are strict, so segments that merely share an endpoint, such as neighbouring
		// edges meeting at a vertex, do not count as intersecting.
		if (factorOnFirst > 0 && factorOnFirst < (1.0-1.0E-10) && factorOnSecond > 0 && factorOnSecond < (1.0-1.0E-10)) // without the 1.0E-10 value the last line cannot intersect the first
			return true;
		return false;
	}
	
	/**
	 * Adds a new Point of the polygon outline.
	 */
	public void addNextPoint(Vector2D point) {
		this.polygonOutline.add(point);
	}
	
	/**
	 * Sets the angle restriction steps used in the reference lines.
	 * @param angleStepSize the angle step size in radians
	 */
	public void setAngleStepSize(double angleStepSize) {
		this.angleStepSize = angleStepSize;
	}
}
