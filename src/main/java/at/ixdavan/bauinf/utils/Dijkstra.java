package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for Dijkstra single vertex to single vertex path search implementation.
 */
public class Dijkstra {

	public static interface CostCalculator {
		double getCost(GraphPoint from, GraphPoint to);
	}

	public static final CostCalculator EUCLIDIAN_DISTANCE_CALCULATOR = new CostCalculator() {
		@Override
		public double getCost(GraphPoint from, GraphPoint to) {
			// Both endpoints must have valid local 3D coordinates; otherwise
			// IllegalArgumentException is thrown.
			if (!from.isValidLocal3D() || !to.isValidLocal3D())
				throw new IllegalArgumentException("all point must have valid 3D coordinates.");
			double cost = from.getLocal3D().dist3D(to.getLocal3D());
			return cost;
		}
	};

	/**
	 * Ids are assigned to wrappers in creation order and are used only to break cost ties in the
	 * comparator.
	 */
	private int uniqueIdSequence = 0;
	private final Map<GraphPoint, AttributedPoint> attributedVertices = new HashMap<>();
	/**
	 * The list is kept ordered by PointByCostComparator with the cheapest element last, so visit
	 * can take it from the end.
	 */
	private SortedList<AttributedPoint> unvisitedVertices = new SortedList<>(new PointByCostComparator(), true);
	private boolean abortComputation = false;

	private final Graph graph;
	private GraphPoint origin;
	private GraphPoint destination;
	private final CostCalculator calculator;

	public Dijkstra(Graph graph, GraphPoint origin, GraphPoint destination, CostCalculator costCalculator) {
		// Two null endpoints pass this check, leaving compute(from, to) to set them later.
		if (origin != null && origin == destination)
			throw new IllegalArgumentException("origin and destination are not allowed to be the same vertex");
		this.graph = graph;
		this.origin = origin;
		this.destination = destination;
		this.calculator = costCalculator;
	}

	public Dijkstra(Graph graph, GraphPoint origin, GraphPoint destination) {
		this(graph, origin, destination, EUCLIDIAN_DISTANCE_CALCULATOR);
	}

	public List<GraphPoint> compute(GraphPoint from, GraphPoint to) {
		if (from == to)
			throw new IllegalArgumentException("origin and destination are not allowed to be the same vertex");
		reset();
		this.origin = from;
		this.destination = to;
		return compute();
	}

	public List<GraphPoint> compute() {
		abortComputation = false;
		List<GraphPoint> path = new ArrayList<>();

		// Algo initialisation
		AttributedPoint current = getOrCreateManagedAttribPoint(origin);
		// The origin starts as the only list entry with cost 0, so the first visit picks it.
		unvisitedVertices.add(current);
		current.makeOrigin();

		// The loop stops after visiting the destination, on abort, or when no unvisited vertex is
		// left. In the last two cases the destination was not reached, and the empty path is
		// returned.
		do {
			current = visit();
		} while (current.point != destination && !abortComputation && !unvisitedVertices.isEmpty());

		// trace the path back from the destination
		if (current != null && (current.point == destination) && !abortComputation) {
			path.add(destination);

			// Only the origin has no predecessor, so the walk ends there. The list is built
			// destination-first and then reversed.
			while (current.getPrevious() != null) {
				path.add(current.getPrevious().point);
				current = current.getPrevious();
			}

			Collections.reverse(path);
		}

		return path;
	}

	/**
	 * Abort a running computation().
	 */
	public void abort() {
		abortComputation = true;
	}

	public boolean isAborted() {
		return abortComputation;
	}

	private void reset() {
		origin = null;
		destination = null;
		unvisitedVertices.clear();
		for (AttributedPoint ap : attributedVertices.values()) {
			ap.reset();
		}
		abortComputation = false;
	}

	private AttributedPoint visit() {
		// choose the least cost point of the unvisited list
		AttributedPoint current = unvisitedVertices.remove(unvisitedVertices.size() - 1);
		current.markVisited();

		for (GraphPoint neighbor : graph.getNeighbors(current.point, true)) {
			AttributedPoint attribNeighbor = getOrCreateManagedAttribPoint(neighbor);

			if (!attribNeighbor.isVisited()) {
				double neighbourCost = computeCost(current, attribNeighbor.point);
				// New wrappers start at Double.MAX_VALUE, so any finite route improves them and
				// puts them on the list.
				if (neighbourCost < attribNeighbor.cost) {
					// The position is looked up before update changes the cost, while the entry
					// still sits where its old cost placed it. elementChanged is then called with
					// that position.
					int index = unvisitedVertices.indexOf(attribNeighbor);
					attribNeighbor.update(current, neighbourCost);
					if (index >= 0) {
						unvisitedVertices.elementChanged(index);
					} else {
						unvisitedVertices.add(attribNeighbor);
					}
				}
			}
		}
		return current;
	}

	private AttributedPoint getOrCreateManagedAttribPoint(GraphPoint point) {
		AttributedPoint att = attributedVertices.get(point);
		if (att == null) {
			att = new AttributedPoint(point, uniqueIdSequence++);
			attributedVertices.put(point, att);
		}
		return att;
	}

	private double computeCost(AttributedPoint origin, GraphPoint destination) {
		double cost = origin.getCost() + calculator.getCost(origin.point, destination);
		return cost;
	}

	private static class PointByCostComparator implements Comparator<AttributedPoint> {
		@Override
		public int compare(AttributedPoint point1, AttributedPoint point2) {
			// The arguments are swapped so that a higher cost sorts first and the cheapest ends up
			// last. Different wrappers with equal cost are never reported equal: the one with the
			// lower id sorts later and is visited first; e.g. ids 3 and 5 at cost 10 are ordered
			// 5, 3.
			int result = Double.compare(point2.cost, point1.cost);
			if (result == 0 && !point1.equals(point2)) {
				result = point2.uniqueId < point1.uniqueId ? -1 : +1;
			}
			return result;
		}
	}

	private class AttributedPoint {
		public final GraphPoint point;
		private final int uniqueId;
		private double cost;
		private AttributedPoint previous;
		private boolean visited;

		public AttributedPoint(GraphPoint point, int uniqueId) {
			super();
			this.point = point;
			// reset sets the initial state: unvisited, cost Double.MAX_VALUE and no predecessor.
			reset();
			this.uniqueId = uniqueId;
		}

		public void reset() {
			visited = false;
			cost = Double.MAX_VALUE;
			previous = null;
		}

		public void makeOrigin() {
			cost = 0;
		}

		public void update(AttributedPoint previous, double cost) {
			this.cost = cost;
			this.previous = previous;
		}

		public double getCost() {
			return cost;
		}

		public AttributedPoint getPrevious() {
			return previous;
		}

		public boolean isVisited() {
			return visited;
		}

		public void markVisited() {
			visited = true;
		}

		@Override
		public String toString() {
			Object id = point.getId();
			Object idString = id == null ? point.toString() : id;
			return idString + ": " + cost;
		}
	}

}
