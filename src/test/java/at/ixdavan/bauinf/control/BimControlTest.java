/*
 * Builds a region with one building of two floors, each holding two adjacent 4 by 4 rooms, and
 * checks which floor and room BimControl selects as a track grows. Every addToTrack reaches the
 * control through the track it was given, and the listener records floor and area changes in
 * order. With following switched off, new positions leave the selection alone. Outside every room,
 * height and area lookups fall back to the floor.
 */
package at.ixdavan.bauinf.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which floor and room a followed track is in. */
public class BimControlTest {

	@BeforeClass
	public static void setPrototypes() {
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		PolygonFactory.setPrototype(new PolygonGPL());
	}

	/**
	 * Square room from x to x + 4 and from y 0 to 4. The index (i + 1) % 4 closes the border from
	 * the last corner back to the first, so room(1, 4, h) spans x 4 to 8.
	 */
	private static Area room(int id, double x, double height) {
		double[][] c = { { x, 0 }, { x + 4, 0 }, { x + 4, 4 }, { x, 4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 4; i++) {
			Line l = new Line(i);
			l.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
			lines.add(l);
		}
		Area a = new Area(id);
		a.setBorder(lines);
		a.setHeight(height);
		return a;
	}

	private static Floor floor(int id, double height) {
		Floor f = new Floor(id);
		f.addChild(room(0, 0, height));
		f.addChild(room(1, 4, height));
		return f;
	}

	@Test
	public void followsTrackThroughFloorsAndRooms() {
		Region region = new Region(0);
		Building building = new Building(0);
		Floor ground = floor(0, 0.0), first = floor(1, 3.0);
		building.addChild(ground);
		building.addChild(first);
		region.addChild(building);

		// Going by the assertion, 2.0 is the start height: the first floor at 3.0 is 1 away, while
		// the ground floor at 0.0 is 2 away.
		BimControl control = new BimControl(region, 2.0, true);
		assertSame("closest floor to the start height", first, control.getSelectedFloor());
		final List<String> events = new ArrayList<String>();
		control.addListener(new BimControlListener() {
			public void selectedFloorChanged(Floor oldFloor, Floor newFloor) {
				events.add("floor " + newFloor.getId());
			}

			public void selectedAreaChanged(Area oldArea, Area newArea) {
				events.add("area " + (newArea == null ? null : newArea.getId()));
			}
		});

		PositionTrack track = new PositionTrack(Collections.<TimestampedPosition>emptyList(), UUID.randomUUID(), "me");
		control.setTrack(track);
		// Read as time, x, y and height, the points go to room 0 on the ground floor, then to room
		// 1 at x 6, then outside both rooms at y 9, then up to room 1 of the first floor at height
		// 2.8.
		track.addToTrack(new TimestampedPosition(1, 1, 1, 0.2));
		track.addToTrack(new TimestampedPosition(2, 6, 1, 0.1));
		track.addToTrack(new TimestampedPosition(3, 6, 9, 0.1));
		track.addToTrack(new TimestampedPosition(4, 6, 1, 2.8));
		assertEquals(java.util.Arrays.asList("floor 0", "area 0", "area 1", "area null", "floor 1", "area 1"), events);
		assertSame(first.getChild(1), control.getCurrentArea());

		control.setFollowTrack(false);
		track.addToTrack(new TimestampedPosition(5, 1, 1, 0));
		assertSame(first, control.getSelectedFloor());
		// The point 20, 20 lies outside both rooms, which span x 0 to 8 and y 0 to 4, so the
		// selected floor's own height is used.
		assertEquals("outside every room: the floor's height", 3.0, control.getHeight(20, 20), 0);
		assertNull(control.getArea(20, 20));
	}
}
