/*
 * Builds a small sample data set in a local test database and then synchronizes it with a server
 * on the same machine. main opens the database under a fixed node UUID and calls createContent,
 * which stores a three-level location tree, three pictures and two maps, hangs the pictures and
 * maps on the tree's sub-locations, and commits. Only after that does main start a
 * SynchronizationClient. updateContent changes existing pictures and maps by fixed id, but main
 * never calls it. Every label here ends in " (TestTesttestTestTest)", which tells these client
 * entries apart from the ones the server test creates.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.utils.Coordinate;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class TestSyncClient {
	
	/**
	 * Database that every method reads and writes; the constructor sets it once.
	 */
	private CadmsDB db = null;
	
	public TestSyncClient(CadmsDB db) {
		this.db = db;
	}
	
	/**
	 * The host is fixed to localhost, so the server test has to run on the same machine; the
	 * location is handed to the client unchanged.
	 */
	public void startSynchronization(Location synLocClient) throws UnknownHostException {
    	SynchronizationClient syncClient = new SynchronizationClient(db, "localhost", synLocClient);
    	syncClient.start();
	}
	
	public void createContent() throws Exception {
		Location  newLoc = null;
		
		// Within this method the integer argument rises with nesting depth: 1 for this root, 2 for
		// its two children and 3 for the grandchild.
		newLoc = new Location(null, "Haupt-Location am Client" + " (TestTesttestTestTest)", "Client " + " (TestTesttestTestTest)", 1, null, null, null, null, null);
		// The returned location replaces the unsaved one because addParent needs its id for both
		// children.
		newLoc = db.saveLocation(newLoc);
		
		Location newSubLoc1 = null;
		
		// Each pause puts consecutive saves at least 10 ms apart in time.
		Thread.sleep(10);

		newSubLoc1 = new Location(null, "1. Unter-Location am Client" + " (TestTesttestTestTest)", "Client " + " (TestTesttestTestTest)", 2, null, null, null, null, null);
		newSubLoc1.addParent(newLoc.getId());
		db.saveLocation(newSubLoc1);
		
		Location newSubLoc2 = null;
		
		Thread.sleep(10);

		newSubLoc2 = new Location(null, "2. Unter-Location am Client" + " (TestTesttestTestTest)", "Client " + " (TestTesttestTestTest)", 2, null, null, null, null, null);
		newSubLoc2.addParent(newLoc.getId());
		// The saved copy is kept here as well, since its id becomes the parent of the grandchild
		// location.
		newSubLoc2 = db.saveLocation(newSubLoc2);
		
		Location newSubSubLoc = null;
		
		Thread.sleep(10);

		newSubSubLoc = new Location(null, "1. Unter-Unter-Location am Client" + " (TestTesttestTestTest)", "Client " + " (TestTesttestTestTest)", 3, null, null, null, null, null);
		newSubSubLoc.addParent(newSubLoc2.getId());
		db.saveLocation(newSubSubLoc);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_1 = new PictureFile (("Test von kim in pic1" + " (TestTesttestTestTest)").getBytes());
		// Each picture gets the same pair of coordinates and two empty GeoInformation entries,
		// then becomes the single version of a new PictureInfo.
		Picture pic_c1_1 = new Picture(file_c1_1, "label1" + " (TestTesttestTestTest)", "description1" + " (TestTesttestTestTest)", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_1c1 = new GeoInformation();
		GeoInformation geoInfo_c1_1c2 = new GeoInformation();
		pic_c1_1.addGeoInformation(geoInfo_c1_1c1);
		pic_c1_1.addGeoInformation(geoInfo_c1_1c2);
		
		PictureInfo picID_c1_1 = new PictureInfo("label1" + " (TestTesttestTestTest)", "description1" + " (TestTesttestTestTest)");
		picID_c1_1.addPictureVersion(pic_c1_1);

		// setNewPicture returns the new id, and that id reads the stored record back, so the
		// location link below uses the database's copy rather than the in-memory object.
		Integer pic_id1 = db.setNewPicture(picID_c1_1);
		
		PictureInfo picInf1_db = db.getPictureInfoAllVersions(pic_id1);
		// The pictures are spread over the tree: the first goes to the first child, the second to
		// the second child and the third to the grandchild.
		db.setPictureLocation(picInf1_db, newSubLoc1);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_2 = new PictureFile (("Test von kim in pic2" + " (TestTesttestTestTest)").getBytes());
		Picture pic_c1_2 = new Picture(file_c1_2, "label2" + " (TestTesttestTestTest)", "description2" + " (TestTesttestTestTest)", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_2c1 = new GeoInformation();
		GeoInformation geoInfo_c1_2c2 = new GeoInformation();
		pic_c1_2.addGeoInformation(geoInfo_c1_2c1);
		pic_c1_2.addGeoInformation(geoInfo_c1_2c2);
		
		PictureInfo picID_c1_2 = new PictureInfo("label2" + " (TestTesttestTestTest)", "description2" + " (TestTesttestTestTest)");
		picID_c1_2.addPictureVersion(pic_c1_2);

		Integer pic_id2 = db.setNewPicture(picID_c1_2);
		
		PictureInfo picInf2_db = db.getPictureInfoAllVersions(pic_id2);
		db.setPictureLocation(picInf2_db, newSubLoc2);
		
		Thread.sleep(10);
		
		//######################PIC ######################
		PictureFile file_c1_3 = new PictureFile (("Test von kim in pic3" + " (TestTesttestTestTest)").getBytes());
		Picture pic_c1_3 = new Picture(file_c1_3, "label3" + " (TestTesttestTestTest)", "description3" + " (TestTesttestTestTest)", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
		
		GeoInformation geoInfo_c1_3c1 = new GeoInformation();
		GeoInformation geoInfo_c1_3c2 = new GeoInformation();
		pic_c1_3.addGeoInformation(geoInfo_c1_3c1);
		pic_c1_3.addGeoInformation(geoInfo_c1_3c2);
		
		PictureInfo picID_c1_3 = new PictureInfo("label3" + " (TestTesttestTestTest)", "description3" + " (TestTesttestTestTest)");
		picID_c1_3.addPictureVersion(pic_c1_3);

		Integer pic_id3 = db.setNewPicture(picID_c1_3);

		PictureInfo picInf3_db = db.getPictureInfoAllVersions(pic_id3);
		db.setPictureLocation(picInf3_db, newSubSubLoc);
		
		Thread.sleep(10);
		
		//######################MAP ######################
		MapFile mapc1_1 = new MapFile("Test sync test 1 (TestTesttestTestTest)".getBytes());
		// Maps follow the same pattern as pictures: a MapFile becomes a DbMap version inside a new
		// MapInfo, which is stored, read back by its id and linked to a child location.
		DbMap dbmap1 = new DbMap(mapc1_1, "testlabel_sync_1 (TestTesttestTestTest)", "testdescr (TestTesttestTestTest)");
		
		MapInfo newMapInfo11 = new MapInfo("sync label 1. (TestTesttestTestTest)", "sync description1 (TestTesttestTestTest)");
		newMapInfo11.addMapVersion(dbmap1);
		
		Integer mapId1 = db.setNewMap(newMapInfo11);
		MapInfo dbnewmap1 = db.getMapInfo(mapId1);
		db.setMapLocation(dbnewmap1, newSubLoc1);
		
		Thread.sleep(10);
		
		//######################MAP ######################
		MapFile mapc1_2 = new MapFile("Test sync test 2 (TestTesttestTestTest)".getBytes());
		DbMap dbmap2 = new DbMap(mapc1_2, "testlabel_sync_2", "testdescr (TestTesttestTestTest)");
		
		MapInfo newMapInfo12 = new MapInfo("sync label 2. (TestTesttestTestTest)", "sync description2 (TestTesttestTestTest)");
		newMapInfo12.addMapVersion(dbmap2);
		
		Integer mapId2 = db.setNewMap(newMapInfo12);
		MapInfo dbnewmap2 = db.getMapInfo(mapId2);
		db.setMapLocation(dbnewmap2, newSubLoc2);
		
		Thread.sleep(10);
		
		// This single commit persists everything saved above; no earlier step in this method calls
		// commit.
		db.commit();
	}
	
	/**
	 * Changes the descriptions of picture 4 and map 3 and replaces the files of picture 1 and map
	 * 1. The fixed ids presuppose that those rows already exist, and nothing is committed here.
	 */
	public void updateContent() throws Exception {
		Picture pic = db.getPicture(4);
		pic.setDescription("Changed Description - on Client!!");
		db.savePicture(pic);
		
		DbMap dbMap = db.getMap(3);
		dbMap.setDescription("Changed Description - on Client!!");
		db.saveMap(dbMap);
		
		PictureFile pFile = new PictureFile("Test sync test 2 - nummer 2a".getBytes());
		Picture dbPic1 = db.getPicture(1);
		dbPic1.setFile(pFile);
		db.savePicture(dbPic1);
		
		MapFile mFile = new MapFile("Test sync test 2 - nummer 2".getBytes());
		DbMap dbMap1 = db.getMap(1);
		dbMap1.setFile(mFile);
		db.saveMap(dbMap1);
	}

	/**
	 * A fixed UUID identifies this node to the database and in the console output; the server test
	 * uses a different one.
	 */
	public static void main(String[] args) {
		new InitManager(args);
		UUID uuid = UUID.fromString("d52ef911-98fd-4a68-b291-1bebf89603c2");
		System.out.println("Start Client: " + uuid);
		
		// Pattern letter S prints milliseconds, so the start, failure and stop lines can be
		// compared at sub-second precision.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		
		try {
			// Opens the test database in ./testDB/ relative to the working directory, the same
			// path the server test uses.
			CadmsDB db = CadmsDB.init("./testDB/", uuid);
			
			// A location without id synchronizes all locations with the server on localhost.
			TestSyncClient client = new TestSyncClient(db);
			// Content is created and committed before synchronization starts, so the first
			// exchange already includes it.
			client.createContent();
			client.startSynchronization(new Location());
			
		} catch (Exception e) {
			// On any failure the time is printed before the stack trace; the stop lines below are
			// printed either way.
			System.out.println(dateFormat.format(new Date()));
			e.printStackTrace();
		}
		
		System.out.println("Stop Client: " + dateFormat.format(new Date()));
		System.out.println("Stop Client: " + uuid);
	}

}
