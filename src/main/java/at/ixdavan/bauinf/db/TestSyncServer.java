/*
 * Sets up the server side of the synchronization test: it fills a local test database with its own
 * location tree, pictures and maps, records two short movement tracks, and then serves
 * synchronization over a listening socket. main opens the database under a fixed UUID and binds
 * the socket on the port constant declared by SynchronizationClient. It then calls createContent,
 * writes the tracks and commits before handing the database and socket to a SynchronizationServer.
 * updateContent edits rows by fixed id, but main never calls it. Labels here carry "Server"
 * instead of the client's test suffix.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.utils.Coordinate;

import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class TestSyncServer {
	
	/**
	 * The caller supplies both the database and the listening socket, and both pass unchanged to
	 * the SynchronizationServer.
	 */
	private CadmsDB db = null;
	private ServerSocket socket = null;
	/**
	 * This field is never read; main opens its socket on the same port.
	 */
	private Integer socketPort = SynchronizationClient.DEFAULT_SERVER_PORT;
	
	public TestSyncServer(CadmsDB db, ServerSocket socket) {
		this.db = db;
		this.socket = socket;
	}
	
	/**
	 * The socket from the constructor must already be bound; main binds it before it creates this
	 * object.
	 */
	public void startSynchronization() {
    	SynchronizationServer syncServer = new SynchronizationServer(db, socket);
    	syncServer.start();
	}
	
	/**
	 * Mirrors the client's createContent with server labels: one root location, two children, one
	 * grandchild, three pictures and two maps, committed once at the end.
	 */
	public void createContent() throws Exception {
		Location  newLoc = null;
		
		newLoc = new Location(null, "Haupt-Location am Server", "Server ", 1, null, null, null, null, null);
		// Keeping the returned location matters because its id is the parent of both children.
		newLoc = db.saveLocation(newLoc);
		
		Location newSubLoc1 = null;
		
		Thread.sleep(10);

		newSubLoc1 = new Location(null, "1. Unter-Location am Server", "Server ", 2, null, null, null, null, null);
		newSubLoc1.addParent(newLoc.getId());
		db.saveLocation(newSubLoc1);
		
		Location newSubLoc2 = null;
		
		Thread.sleep(10);

		newSubLoc2 = new Location(null, "2. Unter-Location am Server", "Server ", 2, null, null, null, null, null);
		newSubLoc2.addParent(newLoc.getId());
		// The saved copy is kept because its id is the parent of the grandchild.
		newSubLoc2 = db.saveLocation(newSubLoc2);
		
		Location newSubSubLoc = null;
		
		Thread.sleep(10);

		newSubSubLoc = new Location(null, "1. Unter-Unter-Location am Server", "Server ", 3, null, null, null, null, null);
		newSubSubLoc.addParent(newSubLoc2.getId());
		db.saveLocation(newSubSubLoc);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_1 = new PictureFile ("Test von kim in pic1".getBytes());
		Picture pic_c1_1 = new Picture(file_c1_1, "ServerLabel1", "description1", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_1c1 = new GeoInformation();
		GeoInformation geoInfo_c1_1c2 = new GeoInformation();
		pic_c1_1.addGeoInformation(geoInfo_c1_1c1);
		pic_c1_1.addGeoInformation(geoInfo_c1_1c2);
		
		PictureInfo picID_c1_1 = new PictureInfo("ServerLabel1", "description1");
		picID_c1_1.addPictureVersion(pic_c1_1);

		// The new id re-reads the stored picture record, and that stored copy is what gets linked
		// to the location.
		Integer pic_id1 = db.setNewPicture(picID_c1_1);
		
		PictureInfo picInf1_db = db.getPictureInfoAllVersions(pic_id1);
		db.setPictureLocation(picInf1_db, newSubLoc1);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_2 = new PictureFile ("Test von kim in pic2".getBytes());
		Picture pic_c1_2 = new Picture(file_c1_2, "ServerLabel2", "description2", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_2c1 = new GeoInformation();
		GeoInformation geoInfo_c1_2c2 = new GeoInformation();
		pic_c1_2.addGeoInformation(geoInfo_c1_2c1);
		pic_c1_2.addGeoInformation(geoInfo_c1_2c2);
		
		PictureInfo picID_c1_2 = new PictureInfo("ServerLabel2", "description2");
		picID_c1_2.addPictureVersion(pic_c1_2);

		Integer pic_id2 = db.setNewPicture(picID_c1_2);
		
		PictureInfo picInf2_db = db.getPictureInfoAllVersions(pic_id2);
		db.setPictureLocation(picInf2_db, newSubLoc2);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_3 = new PictureFile ("Test von kim in pic33".getBytes());
		Picture pic_c1_3 = new Picture(file_c1_3, "ServerLabel3", "description3", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_3c1 = new GeoInformation();
		GeoInformation geoInfo_c1_3c2 = new GeoInformation();
		pic_c1_3.addGeoInformation(geoInfo_c1_3c1);
		pic_c1_3.addGeoInformation(geoInfo_c1_3c2);
		
		PictureInfo picID_c1_3 = new PictureInfo("ServerLabel3", "description3");
		picID_c1_3.addPictureVersion(pic_c1_3);

		Integer pic_id3 = db.setNewPicture(picID_c1_3);

		PictureInfo picInf3_db = db.getPictureInfoAllVersions(pic_id3);
		db.setPictureLocation(picInf3_db, newSubSubLoc);
		
		Thread.sleep(10);
		
		//######################MAP ######################
		MapFile mapc1_1 = new MapFile("ServerTestSync test 1".getBytes());
		// Maps are stored the same way as pictures: the file becomes a version inside a new info
		// object, which is stored, read back by its new id and linked to a child location.
		DbMap dbmap1 = new DbMap(mapc1_1, "testServerLabel_sync_1", "testdescr");
		
		MapInfo newMapInfo11 = new MapInfo("sync ServerLabel 1.", "sync description1");
		newMapInfo11.addMapVersion(dbmap1);
		
		Integer mapId1 = db.setNewMap(newMapInfo11);
		MapInfo dbnewmap1 = db.getMapInfo(mapId1);
		db.setMapLocation(dbnewmap1, newSubLoc1);
		
		Thread.sleep(10);
		
		//######################MAP ######################
		MapFile mapc1_2 = new MapFile("ServerTestSync test 2".getBytes());
		DbMap dbmap2 = new DbMap(mapc1_2, "testServerLabel_sync_2", "testdescr");
		
		MapInfo newMapInfo12 = new MapInfo("sync ServerLabel 2.", "sync description2");
		newMapInfo12.addMapVersion(dbmap2);
		
		Integer mapId2 = db.setNewMap(newMapInfo12);
		MapInfo dbnewmap2 = db.getMapInfo(mapId2);
		db.setMapLocation(dbnewmap2, newSubLoc2);
		
		Thread.sleep(10);
		
		db.commit();
	}

	/**
	 * Edits the descriptions of picture 1 and map 1 and replaces the files of maps 3 and 2, while
	 * picture 4 is saved again unchanged. The ids are fixed and must exist, and nothing is
	 * committed here.
	 */
	public void updateContent() throws Exception {
		Picture pic = db.getPicture(1);
		pic.setDescription("Changed Description - on Server!!");
		db.savePicture(pic);
		
		DbMap dbMap = db.getMap(1);
		dbMap.setDescription("Changed Description - on Server!!");
		db.saveMap(dbMap);
		
		PictureFile pFile = new PictureFile("Test sync test 2 - nummer 2".getBytes());
		Picture dbPic1 = db.getPicture(4);
		db.savePicture(dbPic1);
		
		
		MapFile mFile = new MapFile("Test sync test 2 - nummer 3".getBytes());
		DbMap dbMap1 = db.getMap(3);
		dbMap1.setFile(mFile);
		db.saveMap(dbMap1);
		
		MapFile mFile2 = new MapFile("Test sync test 3 - nummer 3a".getBytes());
		DbMap dbMap2 = db.getMap(2);
		dbMap2.setFile(mFile2);
		db.saveMap(dbMap2);
	}
	
	public static void main(String[] args) {
		new InitManager(args);
		// A fixed node UUID, different from the client's; it is also passed as the creator of
		// every test position below.
		UUID uuid = UUID.fromString("29f91286-f3d7-4561-a4b3-64306245a25c");
		System.out.println("Start Server: " + uuid);
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		
		TestSyncServer trackTest = null;
		ServerSocket serverSocket;
		
		try {
			CadmsDB db = CadmsDB.init("./testDB/", uuid);
			
			// If the port is in use, binding throws, which jumps to the catch below and skips
			// everything after it.
			serverSocket = new ServerSocket(SynchronizationClient.DEFAULT_SERVER_PORT);
			trackTest = new TestSyncServer(db, serverSocket);
			
			// The track below reads map 1, which presupposes a stored map with that id.
			trackTest.createContent();
			
			///######### Track Tests #######
			DbMap map1 = db.getMap(1);
			// With no picture and no explicit creator, the track's creator becomes the database's
			// own identity, and the track records map 1's creation date and creator.
			Track testTrack = new Track(db, null, map1);
			// Without this call every setPosition returns FAILED and nothing is stored.
			testTrack.enableDb();
			// The arguments are timestamp, id, creator, longitude, latitude and altitude, so the
			// five calls step through (1,1,1), (1,2,1), (1,2,2), (1,3,2) and (1,3,3). The first
			// call also writes the track entry.
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 1.0, 1.0));
			// Each pause makes the next position's timestamp at least 50 ms later than the
			// previous one.
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 2.0, 1.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 2.0, 2.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 3.0, 2.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 3.0, 3.0));
			
			Thread.sleep(50);
			// Clearing the track makes the next position open a second track entry with its own
			// timestamp, which then replays the same five points.
			testTrack.resetTrack();
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 1.0, 1.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 2.0, 1.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 2.0, 2.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 3.0, 2.0));
			Thread.sleep(50);
			
			testTrack.setPosition(new Position(new Date(), null, uuid, 1.0, 3.0, 3.0));
			
			Thread.sleep(50);
			
			// A final commit before the database is handed to synchronization; Track has already
			// committed each stored position.
			db.commit();
			
			// Serving starts only after all content and both tracks are in the database.
			trackTest.startSynchronization();
		} catch (Exception e) {
			System.out.println(dateFormat.format(new Date()));
			e.printStackTrace();
		}
		
		System.out.println("Stop Server: " + dateFormat.format(new Date()));
		System.out.println("Stop Server: " + uuid);
	}

}
