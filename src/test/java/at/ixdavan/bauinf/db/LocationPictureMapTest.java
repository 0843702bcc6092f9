/*
 * Saves a floor location under a building, with a picture and a map attached. After reopening it
 * reads back labels, parents, file bytes, corner coordinates and the location links. Other tests
 * rename a location, store a picture as the floor's plan image, add a second map version and read
 * the versions around it, and share one stored file between equal pictures. Each info object is
 * created with one version before it is linked to a location.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.utils.Coordinate;

import java.util.List;

import org.junit.Test;

/**
 * Locations, pictures and maps: saved with their files and geo information, versioned and read
 * back from the reopened database.
 */
public class LocationPictureMapTest extends ContentDatabaseTestBase {

	/**
	 * Both pictures of the last test use this, so their contents are equal.
	 */
	private static final byte[] PLAN = "plan image v1".getBytes();

	/**
	 * Level 1 is used for the building and level 2 for the floor, which takes the building as its
	 * one parent.
	 */
	private Location saveFloorInBuilding() throws Exception {
		Location building = db.saveLocation(new Location(null, "Building A", "main building", 1, null, null, null, null, null));
		Location floor = new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null);
		floor.addParent(building.getId());
		return db.saveLocation(floor);
	}

	private int savePicture(Location location, byte[] data) throws Exception {
		Picture picture = new Picture(new PictureFile(data), "Plan", "floor plan", new Coordinate(48.0, 16.0),
				new Coordinate(48.001, 16.002), 100, 200);
		PictureInfo info = new PictureInfo("Plan", "floor plan");
		info.addPictureVersion(picture);
		int pictureId = db.setNewPicture(info);
		// The location is set on the info with all its versions, read back by the id just created.
		db.setPictureLocation(db.getPictureInfoAllVersions(pictureId), location);
		return pictureId;
	}

	private int saveMap(Location location, byte[] data) throws Exception {
		MapInfo info = new MapInfo("Map", "floor map");
		info.addMapVersion(new DbMap(new MapFile(data), "Map", "floor map"));
		int mapId = db.setNewMap(info);
		db.setMapLocation(db.getMapInfo(mapId), location);
		return mapId;
	}

	@Test
	public void locationWithPictureAndMapReadsBackFromTheFile() throws Exception {
		Location floor = saveFloorInBuilding();
		int pictureId = savePicture(floor, PLAN);
		int mapId = saveMap(floor, "map v1".getBytes());
		db.commit();

		reopen();
		Location loaded = db.getLocation(floor.getId());
		assertEquals("Floor 1", loaded.getLabel());
		assertEquals(1, loaded.getParents().size());
		Picture picture = db.getPicture(pictureId);
		assertArrayEquals(PLAN, db.getPictureFile(picture));
		assertEquals(Integer.valueOf(1), picture.getVersionNumber());
		// The lower-left corner is the first coordinate given to the Picture constructor.
		Coordinate lowerLeft = picture.getCoordinate(PixelInPicture.LOWER_LEFT);
		assertEquals(48.0, lowerLeft.getLatitude(), 1e-9);
		assertEquals(16.0, lowerLeft.getLongitude(), 1e-9);
		assertEquals(floor.getId(), db.getLocationOfPicture(pictureId).getId());
		assertArrayEquals("map v1".getBytes(), db.getMapFile(db.getMap(mapId)));
		assertEquals(floor.getId(), db.getLocationOfMap(mapId).getId());
		// false leaves out deleted entries, as the last test shows.
		assertEquals(1, db.getMapInfosForLocation(floor.getId(), false).size());
	}

	@Test
	public void aRenamedLocationReadsBackWithItsNewLabel() throws Exception {
		Location floor = saveFloorInBuilding();
		floor.setLabel("Floor 2");
		db.saveLocation(floor);
		db.commit();

		reopen();
		assertEquals("Floor 2", db.getLocation(floor.getId()).getLabel());
	}

	@Test
	public void planImageOfAPictureIsTheLocationsMap() throws Exception {
		// the plan image is placed in the floor's local frame, which starts at its origin
		Location floor = db.saveLocation(new Location(null, "Floor 1", "ground floor", 2, null, null, null, null, null, 48.0, 16.0));
		Picture picture = new Picture(new PictureFile(PLAN), "Plan", "floor plan", new Coordinate(48.0, 16.0),
				new Coordinate(48.001, 16.002), 100, 200);
		// Saving this image is what makes the picture the floor's map for getMap below.
		DbImage image = new DbImage(floor, picture, true);
		assertTrue(image.save());
		db.commit();

		reopen();
		DbImage map = DatabaseAccess.getMap(db.getLocation(floor.getId()));
		// 200 is the Picture's last size argument; the corners come from its two coordinates.
		assertEquals(200, map.getWidth());
		assertEquals(48.0, map.getLowerLeftCoord().getLatitude(), 1e-9);
		assertEquals(16.002, map.getUpperRightCoord().getLongitude(), 1e-9);
	}

	@Test
	public void aNewMapFileMakesANewVersionBetweenTheOthers() throws Exception {
		int mapId = saveMap(saveFloorInBuilding(), "map v1".getBytes());
		DbMap map = db.getMap(mapId);
		// the versions are numbered in the order of their created times (milliseconds)
		Thread.sleep(5);
		map.setFile(new MapFile("map v2".getBytes()));
		// Saving a changed file adds version 2 rather than replacing version 1.
		db.saveMap(map);

		// With a number, getMap returns that version; without one, it returns the latest.
		DbMap first = db.getMap(mapId, 1);
		DbMap latest = db.getMap(mapId);
		assertEquals(Integer.valueOf(2), latest.getVersionNumber());
		assertArrayEquals("map v2".getBytes(), db.getMapFile(latest));
		assertEquals(Integer.valueOf(2), db.getNextMapVersion(first).getVersionNumber());
		assertEquals(Integer.valueOf(1), db.getPreviousMapVersion(latest).getVersionNumber());
		assertNull(db.getNextMapVersion(latest));
	}

	@Test
	public void equalFilesAreStoredOnceAndDeletedPicturesLeaveTheLocation() throws Exception {
		Location floor = saveFloorInBuilding();
		int first = savePicture(floor, PLAN);
		int second = savePicture(floor, PLAN);
		// Equal bytes are stored once, so both pictures point at one file.
		assertEquals(db.getPicture(first).getFileId(), db.getPicture(second).getFileId());

		db.deletePicture(first);
		List<PictureInfo> remaining = db.getPictureInfosForLocation(floor.getId(), false);
		assertEquals(1, remaining.size());
		assertEquals(Integer.valueOf(second), remaining.get(0).getId());
		// With true, deleted pictures are listed too, so the first picture comes back as well.
		assertEquals(2, db.getPictureInfosForLocation(floor.getId(), true).size());
	}
}
