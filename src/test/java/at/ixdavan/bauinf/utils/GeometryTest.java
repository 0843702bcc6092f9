/*
 * Checks the line and polygon factories and the geometry utilities once the prototypes are set.
 * The prototypes are installed once for the whole class, before any test builds a line or polygon.
 * The tests cover segment intersection and its edge cases, distances from points to segments and
 * to lines, intersections through LinesTest, polygon containment, simplicity and overlap, and
 * three ways to compute a convex hull.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lines and polygons as the backend sets them up: Line2DGPL and PolygonGPL prototypes. */
public class GeometryTest {

	@BeforeClass
	public static void setPrototypes() {
		// Both factories need their prototypes before newLine, linesIntersect or createPolygon is
		// called; RoutingTaskTest installs the same pair.
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	@Test
	public void segmentsIntersectAndMeasure() {
		// The arguments are x1, y1, x2, y2 of each segment in turn; the diagonals of the 2 × 2
		// square cross at (1, 1).
		assertTrue(Line2DFactory.linesIntersect(0, 0, 2, 2, 0, 2, 2, 0));
		assertTrue("touching end", Line2DFactory.linesIntersect(0, 0, 1, 0, 1, 0, 1, 5));
		assertTrue("collinear overlap", Line2DFactory.linesIntersect(0, 0, 2, 0, 1, 0, 3, 0));
		assertFalse("collinear apart", Line2DFactory.linesIntersect(0, 0, 1, 0, 2, 0, 3, 0));
		assertFalse("parallel", Line2DFactory.linesIntersect(0, 0, 2, 0, 0, 1, 2, 1));
		// The lines y = x and y = 3 - x cross at (1.5, 1.5), which lies beyond the end of both
		// segments.
		assertFalse("would cross if longer", Line2DFactory.linesIntersect(0, 0, 1, 1, 3, 0, 2, 1));

		Line2D l = Line2DFactory.newLine(new Vector2D(0, 0), new Vector2D(4, 0));
		assertEquals(4, l.length(), 0);
		// The point (2, 3) lies above the middle of the segment at distance 3, and the squared
		// distance is 9.
		assertEquals(9, Line2DFactory.ptSegDistSq(0, 0, 4, 0, 2, 3), 1e-12);
		// Past the end (4, 0), the segment distance to (7, 4) is the distance to that endpoint,
		// sqrt(9 + 16) = 5, while ptLineDist measures to the infinite line and gives 4.
		assertEquals("beyond the end", 5, l.ptSegDist(7, 4), 1e-12);
		assertEquals(4, l.ptLineDist(new Vector2D(7, 4)), 1e-12);
		// equals ignores direction: the same endpoints in reverse order count as the same line.
		assertTrue(l.equals(Line2DFactory.newLine(4, 0, 0, 0)));

		// The vertical segment at x = 1 crosses l at (1, 0), which lies inside both segments.
		LinesTest crossing = new LinesTest(l, Line2DFactory.newLine(1, -1, 1, 1));
		assertTrue(crossing.intersect() && crossing.isIntersectionWithinSegments());
		assertEquals(new Vector2D(1, 0), crossing.getIntersection());
		assertTrue(new LinesTest(l, Line2DFactory.newLine(0, 2, 4, 2)).areLinesParallel());
	}

	@Test
	public void thePointComesFirstInPtSegDist() {
		// With the point first, (0, 5) against the segment from (-1, 0) to (1, 0) gives 5;
		// swapping the argument order would measure a different pair.
		assertEquals(5, Line2DFactory.ptSegDist(0, 5, -1, 0, 1, 0), 1e-12);
	}

	@Test
	public void polygonsContainAndIntersect() {
		// an L: the square (0,0)-(4,4) without its upper right quarter
		Polygon2D l = Polygon2D.createPolygon(0, 0, 4, 0, 4, 2, 2, 2, 2, 4, 0, 4);
		assertTrue(l.contains(1, 3));
		assertFalse(l.contains(3, 3));
		// The point (3, 3) lies in the missing quarter, and the edges at y = 2 and at x = 2 are
		// both 1 away from it.
		assertEquals(1, l.getMinDistance(3, 3), 1e-12);
		assertTrue(l.isSimple());
		// Visiting (2, 2) before (2, 0) makes the first and third edges cross.
		assertFalse("bow tie", Polygon2D.createPolygon(0, 0, 2, 2, 2, 0, 0, 2).isSimple());
		// The first triangle overlaps the lower-right arm of the L, while the second lies wholly
		// at x ≥ 3 and y ≥ 3, outside it.
		assertTrue(l.intersects(Polygon2D.createPolygon(3, 1, 5, 1, 5, 3)));
		assertFalse(l.intersects(Polygon2D.createPolygon(3, 3, 5, 3, 5, 5)));
	}

	@Test
	public void convexHullsDropInnerPoints() {
		// The points (2, 1), (1, 1) and (2, 3) lie inside the triangle (0, 0), (4, 0), (2, 4);
		// comparing as sets ignores the order in which each algorithm returns the hull.
		List<Vector2D> points = Arrays.asList(new Vector2D(0, 0), new Vector2D(2, 1), new Vector2D(4, 0),
				new Vector2D(1, 1), new Vector2D(2, 4), new Vector2D(2, 3));
		HashSet<Vector2D> hull = new HashSet<Vector2D>(Arrays.asList(new Vector2D(0, 0), new Vector2D(4, 0),
				new Vector2D(2, 4)));
		assertEquals(hull, new HashSet<Vector2D>(new ConvexHullGrahamScan().computeHull(points)));
		assertEquals(hull, new HashSet<Vector2D>(new ConvexHullMonotoneChain().computeHull(points)));
		// the configured hull is the bounding box
		assertEquals(new HashSet<Vector2D>(Arrays.asList(new Vector2D(0, 0), new Vector2D(4, 0), new Vector2D(4, 4),
				new Vector2D(0, 4))), new HashSet<Vector2D>(ConvexHull.computeHull(points).getPoints()));
	}
}
