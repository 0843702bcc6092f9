package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.util.MathUtils;
import org.apache.log4j.Logger;

/**
 * RoutingTask for collecting and returning a route which passed through a set of
 * waypoints.
 * 
 */
public class RoutingTask {
	/**
	 * Value which is added for each meter difference in height.
	 */
	public static final double HEIGHT_WEIGHT = 1000;

	/**
	 * Maximum number of waypoints which are processed with brute force.
	 * 
	 * In other words: For a number of waypoints higher than this, a
	 * another technique has to be applied for which no guarantee is made to
	 * find the shortest route.
	 */
	public static final int MAX_WAYPOINTS_FOR_BRUTE_FORCE = 5;

	/**
	 * Shared by the static helper that reads graphs from the database, so it is static.
	 */
	private static final Logger log = Logger.getLogger(RoutingTask.class);

	/**
	 * Costs add HEIGHT_WEIGHT per meter of height change, so a route prefers staying on one level;
	 * a 1 m rise costs as much as 1000 m of flat distance.
	 */
	private final Dijkstra.CostCalculator calculator = new HeightWeightedDistanceCalculator();

	/**
	 * The map graph on which the routing takes place.
	 */
	private final Graph graph;

	/**
	 * The routing object which computes the route between two specific points.
	 * 
	 * This object contains the current implementation of the routing algorithm.
	 */
	private final PointToPointRouting p2pRouting;

	/**
	 * This cache stores results for reuse so that when a given point is seen
	 * the second time, already calculated results can be reused.
	 */
	private Map<Vector3D, PointToPointRouting.Result> p2pResultCache = new HashMap<>();

	/**
	 * The start of the last route computed through way points, null before.
	 */
	private Vector3D start;

	/**
	 * The way points of the last route computed, null before.
	 */
	private List<Vector3D> wayPoints;

	/**
	 * Creates a routing on the given graph.
	 * 
	 * @param graph
	 *            the graph on which the routing takes place.
	 * @param mapping
	 *            the mapping which maps the graph to world coordinates.
	 */
	public RoutingTask(Graph graph, LocalToWorldMapping mapping) {
		this.graph = graph;
		this.p2pRouting = new PointToPointRouting(graph, calculator, mapping);
	}

	/**
	 * Creates a routing on the single graph of the given location.
	 * 
	 * @throws IllegalArgumentException
	 *             if not exactly one graph exists for the location
	 */
	public RoutingTask(Location location, LocalToWorldMapping mapping) {
		// Only graphs that are not marked deleted and whose location id matches are counted; a
		// database error yields an empty list and so this constructor throws.
		List<Graph> graphsForLocation = getGraphsForLocation(location);
		if (graphsForLocation.size() != 1) {
			throw new IllegalArgumentException("not exactly one graph exists for location: " + location);
		}

		this.graph = graphsForLocation.get(0);
		this.p2pRouting = new PointToPointRouting(graph, calculator, mapping);
	}

	public Vector3D getStart() {
		return start;
	}

	public List<Vector3D> getWayPoints() {
		return wayPoints;
	}

	/**
	 * Computes the shortest route to one of the points in the given alternative
	 * list.
	 * 
	 * The alternatives are simple destination points. As in the other
	 * computation no additional output (like reason for selected alternative)
	 * is returned. If no alternative can be reached, an empty path is
	 * returned.
	 */
	public synchronized Path computeRouteToClosestAlternative(Vector3D start, List<Vector3D> alternatives) {
		{
			if (log.isDebugEnabled()) {
				log.debug(createDebugString("start alternative search: ", start, alternatives));
			}
		}

		Path bestPath = null;
		// Starting at Double.MAX_VALUE lets the first reachable alternative win.
		double bestCosts = Double.MAX_VALUE;

		for (Vector3D destination : alternatives) {
			PointToPointRouting.Result result = p2pRouting.computeRoute(start, destination);
			double costs = result.getPathCost();
			// A non-empty path is required as well, so an unreachable destination is skipped even
			// if its reported cost is low.
			if (costs < bestCosts && result.getPath().getPoints().size() > 0) {
				bestPath = result.getPath();
				bestCosts = costs;
			}
		}

		// With no reachable alternative, or an empty list, an empty path carrying the graph's
		// location is returned instead of null.
		if (bestPath == null) {
			bestPath = new Path();
			bestPath.setLocation(graph.getLocation());
		}

		{
			if (log.isDebugEnabled()) {
				log.debug("result: " + bestPath.toLocalCoordinateString());
			}
		}

		return bestPath;
	}

	private static final String createDebugString(String prefix, Vector3D start, List<Vector3D> wayPoints) {
		StringBuilder result = new StringBuilder(200);
		result.append(prefix).append(start).append(" list of points: ").append(wayPoints.toString());
		return result.toString();
	}

	/**
	 * Computes the shortest route through all points starting from the start
	 * point.
	 * 
	 * Computes the shortest path from the start point through all points in the
	 * given list.
	 * 
	 * @param start
	 *            the start position
	 * @param wayPoints
	 *            the list of points through which has to be routed.
	 * @return the shortest path through all points
	 */
	public synchronized Path computeRoute(Vector3D start, List<Vector3D> wayPoints) {
		{
			if (log.isDebugEnabled()) {
				log.debug(createDebugString("start route through waypoint search:", start, wayPoints));
			}
		}

		long startTime = System.currentTimeMillis();

		// Up to 5 waypoints this yields every order (5! = 120); above that it yields 120 random
		// orders, so the result may not be the shortest.
		Iterable<List<Vector3D>> permutations = getWayPointPermutations(wayPoints);

		Candidate sortestCandidate = null;
		double sortestCandidateCost = Double.MAX_VALUE;
		Candidate candidate;

		int count = 0;
		for (List<Vector3D> permutation : permutations) {
			count++;
			log.debug("start with permutation " + count);
			// The best cost so far is passed as a bound so a permutation is dropped as soon as it
			// gets more expensive.
			candidate = computeCandidate(start, permutation, sortestCandidateCost);
			if (candidate != null) {
				double candidateCost = candidate.getCost();
				if (candidateCost < sortestCandidateCost) {
					sortestCandidate = candidate;
					sortestCandidateCost = candidateCost;
				}
			}

			
			if(count % 10 == 0 && log.isDebugEnabled()) {
				log.debug("computing permutation #" + count);
			}
			log.debug("computed permutation #" + count);
		}

		// Fails if no candidate was kept, since sortestCandidate is then still null.
		Path sortedPath = sortestCandidate.getCompletePath();

		long timeUsed = System.currentTimeMillis() - startTime;
		{
			log.info("computed " + count + " permutations, shortest path cost: " + sortestCandidate.getCost()
					+ " time used: " + timeUsed);
			if (log.isDebugEnabled()) {
				log.debug("result: " + sortedPath.toLocalCoordinateString());
			}
		}

		// clear the cache after each complete route computation
		p2pResultCache.clear();
		this.start = start;
		this.wayPoints = wayPoints;

		return sortedPath;
	}

	/**
	 * Returns the permutations of the given list of points which are tried.
	 * 
	 * Up to MAX_WAYPOINTS_FOR_BRUTE_FORCE points all permutations are
	 * returned, for more points a fixed number of random permutations.
	 * 
	 * @param points
	 *            the list of points for which the permutations have to be
	 *            computed
	 * @return the permutations for the given list of points
	 */
	private static Iterable<List<Vector3D>> getWayPointPermutations(List<Vector3D> points) {
		if (points.size() <= MAX_WAYPOINTS_FOR_BRUTE_FORCE) {
			return new QuickPerm<Vector3D>(points);
		} else {
			// 5! = 120, so more than 5 waypoints are tried in exactly as many orders as 5
			// waypoints would be with brute force.
			long factorial = MathUtils.factorial(MAX_WAYPOINTS_FOR_BRUTE_FORCE);
			return new RandomPermutations<Vector3D>(points, (int) factorial);
		}
	}

	/**
	 * Computes the route from the start point through the points in the order
	 * given by the permutation.
	 * 
	 * @param permutation
	 *            the order in which the points are visited
	 * @param max
	 *            the cost above which the computation is aborted
	 * @return the candidate for the given permutation, or null if its cost
	 *         exceeds max
	 */
	private Candidate computeCandidate(Vector3D start, List<Vector3D> permutation, double max) {
		// The start passed in is reassigned below; each leg begins where the previous one ended.
		Candidate candidate = new Candidate(graph.getLocation(), start);

		for (Vector3D destination : permutation) {
			// first look if we already have a result in the cache
			PointToPointRouting.Result result = getCachedResult(start, destination);

			// otherwise compute the result
			if (result == null) {
				log.debug("start p2p");
				result = p2pRouting.computeRoute(start, destination);
				addToResultCache(start, destination, result);
			} else {
				log.debug("found cached");
			}

			candidate.addResult(result);

			// Strictly greater, so a candidate equal to max is still completed, though the caller
			// keeps it only if it is cheaper.
			if (candidate.getCost() > max) {
				log.debug("aborted early");
				candidate = null;
				break;
			}

			// make the destination to the start, so we can continue routing for
			// the next step
			start = destination;
		}

		// Null means the permutation cost more than max and was aborted.
		return candidate;
	}

	/**
	 * The cache is keyed by start point only, so one result per start is kept; a later leg from
	 * the same start to another destination is not stored.
	 */
	private void addToResultCache(Vector3D start, Vector3D destination, PointToPointRouting.Result result) {
		if (getCachedResult(start, destination) == null) {
			p2pResultCache.put(start, result);
		}
	}

	/**
	 * Looks up by start first, then by destination for the reverse direction; either entry is used
	 * only if its destination equals the requested destination.
	 */
	private PointToPointRouting.Result getCachedResult(Vector3D start, Vector3D destination) {
		PointToPointRouting.Result result = p2pResultCache.get(start);
		if (result == null) {
			result = p2pResultCache.get(destination);
			if (result != null) {
				// we only accept the symmetric cache entry if the result is not
				// using a one way path
				if (result.usesOneWayEdge()) {
					result = null;
				}
			}
		}

		// Guards the single-key cache: an entry for this start may lead somewhere else.
		if (result != null && !result.getDestination().equals(destination)) {
			result = null;
		}

		return result;
	}

	/**
	 * Delegates to the point-to-point routing; this method is not synchronized so it can be called
	 * while a computation holds the lock.
	 */
	public void abortComputing() {
		p2pRouting.abortComputing();
	}

	/**
	 * Collects the legs of one permutation in order and sums their path costs.
	 */
	private class Candidate {
		private final List<PointToPointRouting.Result> results = new ArrayList<>();
		private double cost = 0;

		private final Location location;
		private final Vector3D start;

		public Candidate(Location location, Vector3D start) {
			this.location = location;
			this.start = start;
		}

		public void addResult(PointToPointRouting.Result result) {
			results.add(result);
			cost += result.getPathCost();
		}

		public double getCost() {
			return cost;
		}

		public Path getCompletePath() {
			Path wholePath = new Path();
			wholePath.setLocation(this.location);

			if (results.size() > 0) {
				// Each later leg starts at the previous leg's end, so its first point is dropped
				// to avoid duplicates; e.g. legs A-B and B-C join to A-B-C.
				wholePath.addPoints(results.get(0).getPath().getPoints());

				for (int i = 1; i < results.size(); i++) {
					Path seqPath = results.get(i).getPath();
					if (seqPath.size() > 0) {
						wholePath.addPoints(seqPath.getPoints().subList(1, seqPath.size()));
					}
				}
			}

			return wholePath;
		}
	}

	/**
	 * Returns an empty list, not an exception, when the database cannot be read.
	 */
	public static List<Graph> getGraphsForLocation(Location location) {
		List<Graph> graphs = new ArrayList<>();
		try {
			List<Graph> allGraphs = CadmsDB.getInstance().getGraphs();
			for (Graph g : allGraphs) {
				if (!g.isDeleted()) {
					Location l = g.getLocation();
					if (l != null && l.getId().equals(location.getId())) {
						graphs.add(g);
					}
				}
			}
		} catch (SQLException e) {
			log.error("could not read graphs from database", e);
		}

		return graphs;
	}

	/**
	 * Example: 3 m apart horizontally and 2 m in height gives 3 + 2 * 1000 = 2003.
	 */
	public static double computeHeightWeightedDistance(Vector3D p1, Vector3D p2) {
		double heightDiff = Math.abs(p1.z - p2.z);
		double distance = p1.dist2D(p2);
		return distance + heightDiff * HEIGHT_WEIGHT;
	}

	public static class HeightWeightedDistanceCalculator implements Dijkstra.CostCalculator {
		@Override
		public double getCost(GraphPoint p1, GraphPoint p2) {
			if (p1.isValidLocal3D() && p2.isValidLocal3D()) {
				return computeHeightWeightedDistance(p1.getLocal3D(), p2.getLocal3D());
			} else {
				// Every point on a route must have valid local 3D coordinates; the cost needs its
				// height.
				throw new IllegalArgumentException("all point must have valid 3D coordinates.");
			}
		}
	}
}
