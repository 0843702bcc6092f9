/*
 * Routes through a walkway graph with RoutingTask, after installing the factory prototypes it
 * needs. The graph is a 10 m square a-b-c-d with a dead end e that leaves b eastward. computeRoute
 * visits every way point in the order with the shortest total length.
 * computeRouteToClosestAlternative reaches only the nearest way point. When start and goal lie on
 * unconnected walkways, the result is an empty path.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Indoor routing on a walkway graph: a square of corridors with one dead end. */
public class RoutingTaskTest {

	@BeforeClass
	public static void setPrototypes() {
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	private static GraphPoint point(int id, double x, double y) {
		// Only local x and y are given; the height is 0 and the other fields are null.
		return new GraphPoint(id, null, null, null, x, y, 0.0);
	}

	private static List<String> route(Path path) {
		List<String> xy = new ArrayList<String>();
		for (PathPoint p : path.getPoints())
			xy.add(Math.round(p.getLocalX()) + "," + Math.round(p.getLocalY()));
		return xy;
	}

	@Test
	public void routesThroughWayPointsInTheShortestOrder() {
		GraphPoint a = point(1, 0, 0), b = point(2, 10, 0), c = point(3, 10, 10), d = point(4, 0, 10), e = point(5, 20, 0);
		Graph graph = new Graph();
		graph.addEdge(new GraphEdge(a, b));
		graph.addEdge(new GraphEdge(b, c));
		graph.addEdge(new GraphEdge(c, d));
		graph.addEdge(new GraphEdge(d, a));
		graph.addEdge(new GraphEdge(b, e));
		// The mapping is anchored at a UTM coordinate in zone 33, letter T, at altitude 350; all
		// positions in the test are local.
		RoutingTask routing = new RoutingTask(graph, LocalToWorldMapping.createStandardMapping(
				new Coordinate(533000.0, 5212000.0, "T", 33, 350.0)));

		// The start (0, 1) lies on the walkway from d to a, 1 m north of a.
		Vector3D start = new Vector3D(0, 1, 0);
		List<Vector3D> wayPoints = Arrays.asList(new Vector3D(1, 10, 0), new Vector3D(20, 1, 0));
		Path path = routing.computeRoute(start, wayPoints);
		// near d first (9 + 1 + 9 + 10 + 10 + 1 = 40), not the dead end at e first (22 + 30)
		assertEquals(Arrays.asList("0,1", "0,10", "1,10", "10,10", "10,0", "20,1"), route(path));
		// The task keeps the start and way points of its last computation as the same object
		// references.
		assertSame(start, routing.getStart());
		assertSame(wayPoints, routing.getWayPoints());

		// Here the way points are alternatives: (1, 10) is reached after 10 m and (20, 1) only
		// after 22 m, so the route ends at the first one.
		Path closest = routing.computeRouteToClosestAlternative(start, wayPoints);
		assertEquals(Arrays.asList("0,1", "0,10", "1,10"), route(closest));
	}

	@Test
	public void aDestinationOnAnUnconnectedWalkwayGivesNoRoute() {
		Graph graph = new Graph();
		// Both walkways run east-west, one at y = 0 and one at y = 10, and no edge joins them.
		graph.addEdge(new GraphEdge(point(1, 0, 0), point(2, 10, 0)));
		graph.addEdge(new GraphEdge(point(3, 0, 10), point(4, 10, 10)));
		RoutingTask routing = new RoutingTask(graph, LocalToWorldMapping.createStandardMapping(
				new Coordinate(533000.0, 5212000.0, "T", 33, 350.0)));

		Path path = routing.computeRouteToClosestAlternative(new Vector3D(1, 1, 0), Arrays.asList(new Vector3D(9, 9, 0)));
		// Comparing with an empty list also proves that the path is not null, since route calls
		// getPoints on it.
		assertEquals(new ArrayList<String>(), route(path));
	}
}
