package at.ixdavan.bauinf.i14y;

import at.ixdavan.bauinf.utils.Vector2D;

/**
 * Builds lines and runs segment tests through one shared Line2D prototype. setPrototype must be
 * called at initialization, because every other method checks for the prototype first and throws
 * RuntimeException if it is missing. Each method hands its work to the prototype's createLine or
 * NonStatic method.
 */
public abstract class Line2DFactory {

	/**
	 * Shared by all callers and replaced by any later setPrototype call.
	 */
	private static Line2D prototype;
	
	public static void setPrototype(Line2D prototype) {
		Line2DFactory.prototype = prototype;
	}

	public static Line2D newLine() {
		checkNonNullPrototype();		
		return prototype.createLine();
	}

	public static Line2D newLine(double x1, double y1, double x2, double y2) {
		checkNonNullPrototype();
		return prototype.createLine(x1, y1, x2, y2);
	}
	
	public static Line2D newLine(Vector2D p1, Vector2D p2) {		
		checkNonNullPrototype();
		return prototype.createLine(p1, p2);
	}
	
	public static boolean linesIntersect(double x1, double y1,
		    double x2, double y2,
		    double x3, double y3,
		    double x4, double y4){
		checkNonNullPrototype();
		return prototype.linesIntersectNonStatic(x1, y1, x2, y2, x3, y3, x4, y4);
	}
	
	public static boolean linesIntersect(Vector2D p1, Vector2D p2,
		   Vector2D p3, Vector2D p4){
		checkNonNullPrototype();
		// Passes the vector fields in point order p1, p2, p3, p4 as eight coordinates.
		return prototype.linesIntersectNonStatic(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
	}
		
	/**
	 * The point comes first here; the prototype method takes the segment first and the point last.
	 */
	public static double ptSegDist(double x, double y,
            double x1, double y1, double x2, double y2){
		
			checkNonNullPrototype();
			return prototype.ptSegDistNonStatic(x1, y1, x2, y2, x, y);
	}
	
	/**
	 * Unlike ptSegDist, this method already takes its arguments in the prototype's order, segment
	 * first and point last, so they pass through unchanged.
	 */
	public static double ptSegDistSq(double x1, double y1,
			    double x2, double y2,
			    double px, double py) {
		checkNonNullPrototype();
		return prototype.ptSegDistSqNonStatic(x1, y1, x2, y2, px, py);
	}
	
	public static double ptSegDistSq(Vector2D p1, Vector2D p2,
		    double px, double py) {
		checkNonNullPrototype();
		return prototype.ptSegDistSqNonStatic(p1.x, p1.y, p2.x, p2.y, px, py);
	}
	
	private final static void checkNonNullPrototype() {
		if (prototype == null) {
			String msg = Line2DFactory.class.getName() + "#setPrototype(Line2D) must be called at initialization.";
			throw new RuntimeException(msg);
		}
	}	
	
}
