/*
 * Runs ChangeGeorefUtil on a floor-plan picture stored in the test database and checks what it
 * moves. Each test saves the picture with savePlan, which files a one-version picture built by
 * plan under a location. In the first test, a graph and an IPS model built by model are both
 * placed by the picture's upper-left coordinate. After reopen reloads them, both must sit where
 * the picture's pixel-to-world transform puts pixel (0, 0). The second test checks that a POI
 * placed on another screen keeps its position, and the third that a picture version never loaded
 * from the database is refused with one error message.
 */
package at.ixdavan.bauinf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.ContentDatabaseTestBase;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.MapFile;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.db.PictureInfo;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.io.IPSBuilder;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A floor's graph and building model, placed by its plan picture's least-squares georeference, moved to where the
 * picture's pixel-to-world mapping puts the same pixels.
 */
public class ChangeGeorefUtilTest extends ContentDatabaseTestBase {

	/** A triangle room on one floor, its local origin at the given coordinate. */
	private static Region model(Coordinate origin) {
		double[][] c = { { 0, 0 }, { 4, 0 }, { 4, -4 } };
		List<Line> lines = new ArrayList<Line>();
		for (int i = 0; i < 3; i++) {
			Line line = new Line(i);
			line.setPoints(new Point(0, c[i][0], c[i][1]), new Point(1, c[(i + 1) % 3][0], c[(i + 1) % 3][1]));
			lines.add(line);
		}
		Area room = new Area(0);
		room.setBorder(lines);
		room.setHeight(0.5);
		Floor floor = new Floor(0);
		floor.addChild(room);
		Building building = new Building(0);
		building.addChild(floor);
		Region region = new Region(0);
		region.addChild(building);
		// The standard mapping places local (0, 0) at the given coordinate, which the first test
		// passes as the picture's upper-left corner.
		region.setCoordMapping(LocalToWorldMapping.createStandardMapping(origin));
		return region;
	}

	/** 200 columns over 149 m, 100 rows over 111 m: no square pixels, so the two mappings differ at the corners. */
	private static Picture plan() {
		return new Picture(new PictureFile("plan".getBytes()), "Plan", "floor plan", new Coordinate(48.0, 16.0),
				new Coordinate(48.001, 16.002), 100, 200);
	}

	private int savePlan(Location location) throws Exception {
		PictureInfo pictureInfo = new PictureInfo("Plan", "floor plan");
		pictureInfo.addPictureVersion(plan());
		// setNewPicture returns the new picture's id. The location is then attached to the picture
		// info read back with all its versions, and that id is what the tests look the picture up
		// by.
		int pictureId = db.setNewPicture(pictureInfo);
		db.setPictureLocation(db.getPictureInfoAllVersions(pictureId), location);
		return pictureId;
	}

	@Test
	public void graphAndModelMoveToThePicturesPixelMapping() throws Exception {
		Location floor = db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null));
		Picture picture = db.getPicture(savePlan(floor));
		Coordinate upperLeft = picture.getUpperLeftCoordinate();
		// The altitude is set to 0, so the graph corner and the model origin built from this
		// coordinate share it.
		upperLeft.setAltitude(0);

		GraphPoint corner = new GraphPoint();
		corner.setCoordinate(upperLeft);
		// Local (0, 0) puts the corner on the model's origin, with z of 1.5, which must survive
		// the move.
		corner.setLocal(new Vector3D(0, 0, 1.5));
		GraphPoint inside = new GraphPoint();
		inside.setCoordinate(picture.getCenterCoordinate());
		// The second point sits at the picture's centre, at a local offset of (70, -50), so that
		// the edge joins two distinct points.
		inside.setLocal(new Vector3D(70, -50, 1.5));
		Graph graph = new Graph();
		graph.setLabel("corridors");
		graph.setLocation(floor);
		graph.addEdge(new GraphEdge(corner, inside, GraphEdge.Direction.BOTH, GraphEdge.Priority.NORMAL, 0));
		assertTrue(db.saveGraph(graph));
		MapInfo mapInfo = new MapInfo("plan", "building model");
		// The model is stored as version 1 of a map filed under the same floor location as the
		// picture and the graph.
		mapInfo.addMapVersion(new DbMap(new MapFile(IPSBuilder.serializeToByteArray(model(upperLeft), true, false)), "plan", ""));
		int mapId = db.setNewMap(mapInfo);
		db.setMapLocation(db.getMapInfo(mapId), floor);
		db.commit();

		ChangeGeorefUtil util = new ChangeGeorefUtil(picture);
		// The error messages are the assertion text, so a failed conversion reports why.
		assertTrue(util.getErrorMessages().toString(), util.convert());

		// target is where pixel (0, 0) lands under the picture's own pixel transform. Because the
		// pixels are not square, this lies more than 5 away from the least-squares upper-left
		// corner.
		Coordinate target = picture.getPixelToGlobalTransform().toGlobal(new Vector2D(0, 0));
		assertTrue("a real move", target.dist2D(upperLeft) > 5);
		reopen();
		// After reopen, the corner is fetched again by its id, so the checks below see what was
		// stored.
		GraphPoint moved = GraphPoint.getInstance(corner.getId());
		assertEquals(target.getEasting(), moved.getCoordinate().getEasting(), 0.01);
		assertEquals(target.getNorthing(), moved.getCoordinate().getNorthing(), 0.01);
		// The expected local coordinates are target seen through the old mapping around upperLeft.
		// So local x and y follow the global move, while z stays 1.5.
		Vector2D local = LocalToWorldMapping.createStandardMapping(upperLeft).toLocal2D(target);
		assertEquals(local.x, moved.getLocalCoordinateX(), 0.01);
		assertEquals(local.y, moved.getLocalCoordinateY(), 0.01);
		assertEquals(1.5, moved.getLocal3D().z, 1e-9);

		DbMap converted = db.getMap(mapId);
		// The moved model was stored as version 2 of the same map.
		assertEquals(Integer.valueOf(2), converted.getVersionNumber());
		Region region = IPSParser.parseFile(new ByteArrayInputStream(db.getMapFile(converted)), new IPSValidator.DummyValidator());
		Point origin = region.getChild(0).getChild(0).getChild(0).getBorder().get(0).getP1();
		// The triangle's first point, local (0, 0), mapped through the model's new mapping, must
		// land on target just as the graph corner does.
		Coordinate modelCorner = region.getCoordMapping().toGlobal(origin.asVector());
		assertEquals(target.getEasting(), modelCorner.getEasting(), 0.01);
		assertEquals(target.getNorthing(), modelCorner.getNorthing(), 0.01);
	}

	@Test
	public void poiPositionsOnAnotherLocationsScreenStay() throws Exception {
		Picture picture = db.getPicture(savePlan(db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null))));
		Coordinate upperLeft = picture.getUpperLeftCoordinate();
		// The POI belongs to a second screen, for another floor than the picture's location.
		ScreenProperties otherFloor = newScreen("Floor 2", "Shops", true);
		assertTrue(otherFloor.save());
		POI poi = new POI("Cafe", "coffee");
		poi.setOoiCategory(otherFloor.getDefaultSelectedOoiCategory(), otherFloor);
		assertTrue(poi.save());
		ScreenElement element = poi.getScreenElement(otherFloor, false);
		// The single position sits at the picture's upper-left corner with local (0, 0, 0).
		List<AreaPosition> positions = new ArrayList<AreaPosition>(Arrays.asList(new AreaPosition(upperLeft, new Vector3D(0, 0, 0))));
		ElementPlacement placement = new ElementPlacement(positions, ElementPlacement.Type.POSITION, otherFloor.getDefaultSelectedOoiCategory(), element);
		element.addPlacement(placement);
		assertTrue(element.save());
		db.commit();

		assertTrue(new ChangeGeorefUtil(picture).convert());
		reopen();
		Coordinate kept = ElementPlacement.getInstance(placement.getId()).getPositions().get(0).getCoordinate();
		// After the conversion and a fresh load, the position is still within 0.01 of upperLeft,
		// so placements on the other screen were not moved.
		assertEquals(0, kept.dist2D(upperLeft), 0.01);
	}

	@Test
	public void aPictureVersionNotYetSavedConvertsNothing() throws Exception {
		Picture unsaved = plan();
		// The version is built in memory and only given the id of a saved picture, so it was never
		// loaded from the database.
		unsaved.setPicturesId(savePlan(db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null))));
		ChangeGeorefUtil util = new ChangeGeorefUtil(unsaved);
		assertFalse(util.convert());
		// The error list must hold exactly this one message, and no info message may be written.
		assertEquals(Arrays.asList("picture must be loaded from database"), util.getErrorMessages());
		assertTrue(util.getInfoMessages().isEmpty());
	}
}
