/*
 * Builds a small region in code: one building labelled main, with one floor holding one 4 by 4
 * room labelled lobby. The region is stored in two ways, as an IpsModel attached to a location and
 * as serialized bytes in a map file. Each is read back as a Region. A map file that holds no plan
 * yields null rather than an error.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.io.IPSBuilder;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Building plans stored as IPS models and read back through the toolkit's IPSParser.
 */
public class IpsModelTest extends ContentDatabaseTestBase {

	private static Region building() {
		double[][] c = { { 0, 0 }, { 4, 0 }, { 4, 4 }, { 0, 4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 4; i++) {
			Line line = new Line(i);
			line.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 4][0], c[(i + 1) % 4][1]));
			lines.add(line);
		}
		Area room = new Area(0);
		room.setBorder(lines);
		room.setHeight(0.5);
		room.setRoomLabel("lobby");
		Floor floor = new Floor(0);
		floor.addChild(room);
		Building building = new Building(0);
		building.setLabel("main");
		building.addChild(floor);
		Region region = new Region(0);
		region.addChild(building);
		// This world mapping is what makes the region read back report isGlobalized.
		region.setCoordMapping(LocalToWorldMapping.createStandardMapping(new Coordinate(533000.0, 5212000.0, "T", 33, 350.0)));
		return region;
	}

	@Test
	public void planOfALocationReadsBackAsItsRegion() throws Exception {
		Location building = db.saveLocation(new Location(null, "Building A", "main building", 1, null, null, null, null, null));
		IpsModel model = new IpsModel("plan", building);
		// The region is set before save so that it is stored with the model.
		model.setRegion(building());
		assertTrue(model.save());
		db.commit();

		reopen();
		Location location = db.getLocation(building.getId());
		assertTrue(DatabaseAccess.hasLocationPlan(location));
		Region region = DatabaseAccess.getPlan(location).getRegion(false, false);
		assertEquals("main", region.getChild(0).getLabel());
		// Calling getChild(0) three times walks from the region through the building and the floor
		// to the room.
		assertEquals("lobby", region.getChild(0).getChild(0).getChild(0).getRoomLabel());
		assertTrue(region.isGlobalized());
	}

	@Test
	public void aMapFileThatIsNoPlanGivesNoRegion() throws Exception {
		MapInfo info = new MapInfo("map", "not a plan");
		// The file holds no plan, so getRegion below returns null.
		info.addMapVersion(new DbMap(new MapFile("no xml".getBytes()), "map", "not a plan"));
		int mapId = db.setNewMap(info);
		assertNull(db.getRegion(db.getMap(mapId), true));

		MapInfo plan = new MapInfo("plan", "a plan");
		// The same region serialized with IPSBuilder makes a map file that does parse.
		plan.addMapVersion(new DbMap(new MapFile(IPSBuilder.serializeToByteArray(building(), true, false)), "plan", "a plan"));
		int planId = db.setNewMap(plan);
		assertEquals("main", db.getRegion(db.getMap(planId), true).getChild(0).getLabel());
		// A location with no IpsModel saved for it has no plan.
		assertFalse(DatabaseAccess.hasLocationPlan(db.saveLocation(new Location(null, "empty", "", 1, null, null, null, null, null))));
	}
}
