/*
 * Tests TraceVerifier.getDestinationAreas2D on hand-built floors: given a start position, its area
 * and an end position, it returns the set of areas the trace can end in. Three 4 by 4 squares in a
 * row, with a door only between the first two, check that a trace crosses a door but not a wall.
 * An L-shaped room checks that an end on its inner corner still counts as inside.
 */
package at.ixdavan.bauinf.plausibility2;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TraceVerifierTest {

	/**
	 * Builds a square of side 4 whose lower left corner is (x, 0); x = 4 spans x 4 to 8, so
	 * squares at 0, 4 and 8 share their vertical edges.
	 */
	private static Area square(int id, double x) {
		return area(id, new double[][] { { x, 0 }, { x + 4, 0 }, { x + 4, 4 }, { x, 4 } });
	}

	private static Area area(int id, double[][] c) {
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < c.length; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % c.length][0], c[(i + 1) % c.length][1]));
			lines.add(l);
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setHeight(0);
		return a;
	}

	@Test
	public void aTraceLeadsThroughADoorButNotThroughAWall() {
		// The geometry factories keep a static prototype, so each test sets it before any area is
		// built.
		PolygonFactory.setPrototype(new PolygonGPL());
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		Floor floor = new Floor(0);
		Area west = square(0, 0), middle = square(1, 4), east = square(2, 8);
		floor.addChild(west);
		floor.addChild(middle);
		floor.addChild(east);
		floor.addConnection(west.getChild(1), middle.getChild(3), Connection.LinePair.PairType.DOOR);
		// as the model parser links the lines of a connection
		west.getChild(1).addConnected(middle.getChild(3));
		middle.getChild(3).addConnected(west.getChild(1));
		TraceVerifier verifier = new TraceVerifier();

		// (2, 2) is the centre of the west square and (6, 2) that of the middle one.
		CorrectedPosition inWest = new CorrectedPosition(0, 2, 2, 0), inMiddle = new CorrectedPosition(1, 6, 2, 0);
		assertEquals(Collections.singleton(middle), verifier.getDestinationAreas2D(inWest, west, inMiddle));
		// no way leads through the wall between the middle and the east room
		assertEquals(Collections.emptySet(), verifier.getDestinationAreas2D(inMiddle, middle, new CorrectedPosition(2, 10, 2, 0)));
	}

	/** A trace that ends on the inner corner of an L-shaped room stays in that room. */
	@Test
	public void aTraceEndingOnTheInnerCornerOfARoomStaysInIt() {
		PolygonFactory.setPrototype(new PolygonGPL());
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		// The part from (2, 2) to (4, 4) is cut away, which makes (2, 2) the inner corner.
		Area room = area(0, new double[][] { { 0, 0 }, { 4, 0 }, { 4, 2 }, { 2, 2 }, { 2, 4 }, { 0, 4 } });
		new Floor(0).addChild(room);
		assertEquals(Collections.singleton(room), new TraceVerifier().getDestinationAreas2D(
				new CorrectedPosition(0, 3, 1, 0), room, new CorrectedPosition(1, 2, 2, 0)));
	}
}
