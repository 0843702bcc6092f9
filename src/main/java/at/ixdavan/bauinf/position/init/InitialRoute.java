package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

public class InitialRoute {

	/**
	 * Read from preferences once, at class load; 3.0 if not set.
	 */
	public static final double DEFAULT_INIT_DISTANCE = PrefsRepository
			.getPrefs("General").getDouble("initial_angle_test_distance",
					3.0);

	private final double length;
	private final Vector2D startPoint;
	private final Vector2D endPoint;
	/**
	 * When true, endPoint is only a direction and length gives the distance walked.
	 */
	private final boolean directionOnly;
	private final boolean startPointOnly;

	public InitialRoute(Vector2D startPoint, Vector2D endPoint) {
		this(startPoint, endPoint, false, computeLength(startPoint, endPoint),
				false);
	}

	public InitialRoute(Vector2D startPoint, Vector2D directionVector,
			double length) {
		this(startPoint, directionVector, true, length, false);
	}

	/**
	 * Creates a route that has only a start position.
	 */
	public InitialRoute(Vector2D startPoint) {
		// Start equals end and length is 0.0.
		this(startPoint, startPoint, false, 0.0, true);
	}

	private InitialRoute(Vector2D startPoint, Vector2D secondPointOrDirection,
			boolean directionOnly, double length, boolean startPointOnly) {
		this.startPoint = startPoint;
		this.endPoint = secondPointOrDirection;
		this.directionOnly = directionOnly;
		this.length = length;
		this.startPointOnly = startPointOnly;
	}

	private static double computeLength(Vector2D start, Vector2D end) {
		if (start == null || end == null) {
			// A missing point gives a NaN length, not an exception.
			return Double.NaN;
		}
		return start.dist(end);
	}

	/**
	 * 
	 * @return the point where the calibration takes place
	 */
	public Vector2D getStartPoint() {
		return startPoint;
	}

	/**
	 * 
	 * @return the second point of the route. If {@link #isDirectionOnly()} is
	 *         true it only gives the direction of the route
	 */
	public Vector2D getEndPoint() {
		return endPoint;
	}

	/**
	 * 
	 * @return the end point of the calibration walk. If
	 *         {@link #isDirectionOnly()} is true it lies towards
	 *         {@link #getEndPoint()} at {@link #getLength()} from the start
	 *         point
	 */
	public Vector2D getVirtualEndPoint() {
		Vector2D end = endPoint;
		if (isDirectionOnly()) {
			// Example: start (1,1), direction point (4,5), length 10 gives (3,4), normalised
			// (0.6,0.8), scaled (6,8), so (7,9).
			end = endPoint.createSubtracted(startPoint);
			end.normalize();
			end.scale(length);
			end = startPoint.createAdded(end);
		}
		return end;
	}

	/**
	 * 
	 * @return the length of the route
	 */
	public double getLength() {
		return length;
	}

	/**
	 * 
	 * @return true if {@link #getEndPoint()} only represents the
	 *         direction of the calibration
	 */
	public boolean isDirectionOnly() {
		return directionOnly;
	}
	
	public boolean isStartPointOnly() {
		return startPointOnly;
	}
}
