/*
 * Saves a routing graph and a path on a floor location, reopens the database and reads both back
 * through their static lookups. The graph test checks labels, counts and coordinates, and that
 * getNeighbors follows edge directions. The path test checks point order through the path's 2D
 * length.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Routing graphs and paths saved and read back, with the edge directions that routing follows.
 */
public class GraphPathTest extends ContentDatabaseTestBase {

	/**
	 * Local x and y become small offsets from latitude 48 and longitude 16; for example, point(10,
	 * 0) gives 48.0, 16.0001.
	 */
	private static GraphPoint point(double x, double y) {
		GraphPoint point = new GraphPoint();
		point.setCoordinate(new Coordinate(48.0 + y / 100000, 16.0 + x / 100000));
		point.setLocal(new Vector3D(x, y, 0));
		return point;
	}

	@Test
	public void graphReadsBackWithItsEdgeDirections() throws Exception {
		Location floor = db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null));
		GraphPoint a = point(0, 0), b = point(10, 0), c = point(10, 10);
		Graph graph = new Graph();
		graph.setLabel("corridors");
		graph.setLocation(floor);
		graph.addEdge(new GraphEdge(a, b, GraphEdge.Direction.BOTH, GraphEdge.Priority.NORMAL, 0));
		graph.addEdge(new GraphEdge(b, c, GraphEdge.Direction.START_TO_END, GraphEdge.Priority.HIGH, 1));
		// Saving gives the points the ids that the lookups after reopen use. b is shared by both
		// edges and is stored once, hence three points.
		assertTrue(db.saveGraph(graph));
		db.commit();

		reopen();
		Graph loaded = Graph.getInstance(db.getLocation(floor.getId()));
		assertEquals("corridors", loaded.getLabel());
		assertEquals(2, loaded.getEdges().size());
		assertEquals(3, loaded.getPoints().size());
		GraphPoint end = GraphPoint.getInstance(c.getId());
		GraphPoint middle = GraphPoint.getInstance(b.getId());
		assertEquals(10.0, end.getLocalCoordinateY(), 1e-9);
		// b reaches a over the two-way edge and c over the one-way edge.
		assertEquals(2, loaded.getNeighbors(middle, true).size());
		// the one-way edge leads from b to c, not back
		assertEquals(0, loaded.getNeighbors(end, true).size());
		assertEquals(1, db.getGraphs().size());
	}

	@Test
	public void pathKeepsItsPointsInOrder() throws Exception {
		Location floor = db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null));
		Path path = new Path();
		path.setLabel("to the exit");
		path.setLocation(floor);
		List<PathPoint> points = new ArrayList<PathPoint>();
		points.add(new PathPoint(new Vector3D(0, 0, 0), new Coordinate(48.0, 16.0, 0)));
		points.add(new PathPoint(new Vector3D(3, 4, 0), new Coordinate(48.00004, 16.00003, 0)));
		points.add(new PathPoint(new Vector3D(3, 0, 0), new Coordinate(48.0, 16.00003, 0)));
		path.addPoints(points);
		assertTrue(path.save());
		db.commit();

		reopen();
		List<Path> paths = Path.getInstances(db.getLocation(floor.getId()));
		assertEquals(1, paths.size());
		assertEquals("to the exit", paths.get(0).getLabel());
		assertEquals(3, paths.get(0).getPoints().size());
		// In this order the points give 5 from (0,0) to (3,4) and 4 from (3,4) to (3,0), so 9; the
		// order (0,0), (3,0), (3,4) would give 7.
		assertEquals(9.0, paths.get(0).getLength2D(), 1e-9);
	}
}
