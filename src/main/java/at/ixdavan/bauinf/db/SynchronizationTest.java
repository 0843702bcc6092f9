/*
 * Runs the synchronization classes by hand against a test database in ./testDB/ and prints results
 * instead of checking them. Blocks in a fixed order build and store two pictures and two maps,
 * reload and merge each pair, compare identity and location stores, serialize and restore a
 * location store, and finally commit. locStore1 carries the location tree from the location block
 * into the serialization block. Any exception prints its stack trace and skips every later block,
 * the commit included.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.utils.Coordinate;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SynchronizationTest {

	public static void main(String[] args) {
		// initialize user
		new InitManager(args);

		try {
			// Each run passes a fresh random UUID, where TestSAddTracks passes the identifier from
			// LocalIdentifier in the same position.
			CadmsDB db = CadmsDB.init("./testDB/", UUID.randomUUID());

			/*
			 * GRUNDLAGEN FÜR DIE SYNCHRONISATION
			 *
			 */

			{
				System.out.println("------------------------ Test Picture synchronisation --------");
				PictureFile pictureFile3 = new PictureFile("Test von alex in pic1".getBytes());
				// Both pictures share coordinates and size; only file bytes, label and description
				// differ, so the merge below must separate their versions by creation date and
				// creator.
				Picture p1 = new Picture(pictureFile3, "label1", "description1", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);

				GeoInformation gi = new GeoInformation();
				p1.addGeoInformation(gi);

				gi = new GeoInformation();
				p1.addGeoInformation(gi);

				PictureInfo piStore = new PictureInfo("label1", "description1");
				piStore.addPictureVersion(p1);
				// setNewPicture returns the stored record's id, and reloading it with all versions
				// gives the merge the database's view of the record.
				Integer newPicId1 = db.setNewPicture(piStore);
				System.out.println("newPicId1: " + newPicId1);
				PictureInfo picStored = db.getPictureInfoAllVersions(newPicId1);
				System.out.println("getPictureVersionCurrent.id: "
						+ picStored.getPictureVersionCurrent().getGeoInformationAll().size());

				// The pause spaces out the two records in time, since SynchronizedPicture compares
				// creation and modification times.
				Thread.sleep(200);
				PictureFile pictureFile2 = new PictureFile("Test von alex in pic2".getBytes());
				Picture p2 = new Picture(pictureFile2, "label2", "description2", new Coordinate(48.0, 16.0), new Coordinate(48.001, 16.001), 100, 100);
				gi = new GeoInformation();
				p2.addGeoInformation(gi);

				gi = new GeoInformation();
				p2.addGeoInformation(gi);

				PictureInfo pi2Store = new PictureInfo("label2", "description2");
				pi2Store.addPictureVersion(p2);
				Integer newPicId2 = db.setNewPicture(pi2Store);
				System.out.println("newPicId2: " + newPicId2);
				PictureInfo pic2Stored = db.getPictureInfoAllVersions(newPicId2);
				System.out.println("getPictureVersionCurrent.id: "
						+ pic2Stored.getPictureVersionCurrent().getGeoInformationAll().size());

				// picStored is the local side and pic2Stored the remote side. The merge copies
				// each side's missing versions into both objects and returns pic2Stored itself,
				// with label and description from whichever record was modified later (the remote
				// one on a tie).
				PictureInfo pic_merged = new SynchronizedPicture(picStored, pic2Stored).getSynchronizedPicture();
				System.out.println("Label_merged: " + pic_merged.getLabel());
				System.out.println("Desc_merged: " + pic_merged.getDescription());
				for (Picture p : pic_merged.getPictureVersionsAll()) {
					// The merge sets every version number to null, so this loop shows how many
					// versions there are, not their numbering.
					System.out.println("  -- Version: " + p.getVersionNumber());
				}

				pic_merged.setDescription("New Version: " + pic_merged.getDescription());

			} // END testPicture

			{
				System.out.println("------------------------ Test Map synchronisation --------");
				final MapFile mapFile = new MapFile("Test sync test 1".getBytes());
				DbMap testDbMap = new DbMap(mapFile, "testlabel_sync_1", "testdescr");
				MapInfo testMapStore1 = new MapInfo("sync label 1.", "sync description1");
				testMapStore1.addMapVersion(testDbMap);

				// setNewMap returns the new id; getMapInfo reloads the record so its id and
				// current file id can be printed.
				MapInfo map11 = db.getMapInfo(db.setNewMap(testMapStore1).intValue());

				System.out.println("1.MapId_: " + map11.getId());
				System.out.println("1.FileId: " + map11.getMapVersionCurrent().getFileId());
				if (map11.getId() > 0) {
					map11 = db.getMapInfoAllVersions(map11.getId());
					System.out.println("map11.getLabel(): " + map11.getLabel());
				} else {
					map11 = null;
				}

				// setNew map 2 - create and store new Map object
				Thread.sleep(200);
				MapFile mapFile2 = new MapFile("Test sync test 2".getBytes());
				DbMap testDbMap12 = new DbMap(mapFile2, "testlabel_sync_2", "testdescr");

				MapFile mapFile3 = new MapFile("Test sync test 3".getBytes());
				DbMap testDbMap13 = new DbMap(mapFile3, "testlabel_sync_3", "testdescr");

				MapInfo testMapStore22 = new MapInfo("sync label 2.", "sync description1");
				testMapStore22.addMapVersion(testDbMap12);
				testMapStore22.addMapVersion(testDbMap13);

				MapInfo map22 = db.getMapInfo(db.setNewMap(testMapStore22).intValue());

				System.out.println("2.MapId_: " + map22.getId());
				System.out.println("2.FileId: " + map22.getMapVersionCurrent().getFileId());
				if (map22.getId() > 0) {
					map22 = db.getMapInfoAllVersions(map22.getId());
					System.out.println("map22.getLabel(): " + map22.getLabel());
				} else {
					map22 = null;
				}

				// test synch objects
				if (map11 == null) {
					System.out.println("map11 is null");
				}
				if (map22 == null) {
					System.out.println("map22 is null");
				}
				// Test bei Bedarf anpassen für Konfliktfälle
				MapInfo map_merged = new SynchronizedMap(map11, map22).getSynchronizedMap();

				System.out.println("..Label_merged: " + map_merged.getLabel());
				System.out.println("..Desc_merged: " + map_merged.getDescription());
				System.out.println("test");
				for (DbMap m : map_merged.getMapVersionsAll()) {
					System.out.println("  -- Version: " + m.getVersionNumber());
				}

				map_merged.setDescription("New Version: " + map_merged.getDescription());
			} // END test map

			{
				System.out.println("------------------------ Test Identity synchronisation --------");
				Identity localIdentity = db.getMyIdentity();
				System.out.println("My Identity: " + localIdentity.getLabel() + ", " + localIdentity.getTypeLabel());
				Date d = new Date();
				Identity id1 = new Identity(UUID.randomUUID(), "label", "description", d, null, "typeLabel",
						"typeDescription");

				// Both stores come from the same query and id1 is added to _store2 only, so it is
				// the entry the merge has to carry across.
				IdentityStore _store1 = db.getIdentitiesAll();
				IdentityStore _store2 = db.getIdentitiesAll();
				_store2.addIdentity(id1);

				Iterator<Map.Entry<UUID, Identity>> it = _store1.getIdentitiesComplete().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<UUID, Identity> pair = it.next();
					Identity p = pair.getValue();
					System.out.println("Stored identity: " + p.getLabel());
				}
				SynchronizedIdentities si = new SynchronizedIdentities(_store1, _store2);
				System.out.println("Synced identities: " + si.getMergedCountSummary());

				Identity id2 = new Identity(UUID.randomUUID(), "Test-", "Test-", d, null, "Person2", "Person2");
			} // END test identity

			// Declared outside the blocks so the serialization block can reuse the location tree
			// loaded below.
			LocationStore locStore1;

			{
				System.out.println("------------------------ Test Location synchronisation (merge Objects) --------");
				LocationStore ls1 = db.getLocationsAll();
				LocationStore ls2 = db.getLocationsAll();

				// The location is saved and added to ls2 alone; ls1 was read before the save, so
				// it lacks that location and the merge reports it.
				Location loc = db.saveLocation(new Location(null, "label", "description", 1, null, null, null, null, null));
				ls2.addLocation(loc);

				Iterator<Location> it = ls1.getLocationsComplete().iterator();
				while (it.hasNext()) {
					Location p = it.next();
					System.out.println("Stored location: " + p.getLabel());
				}
				SynchronizedLocation sl = new SynchronizedLocation(ls1, ls2);
				System.out.println("Synced locations: " + sl.getMergedCountSummary());

				// Loads location 1 with its sub-locations into a store; this store, not the merge
				// result, is serialized next.
				locStore1 = db.getLocationWithSubLocations(db.getLocation(1, true));
				it = locStore1.getLocationsComplete().iterator();
				while (it.hasNext()) {
					Location l = it.next();
					System.out.println("LocStore Location: " + l.getId());
					for (MapInfo m : l.getMapsAll()) {
					}
					for (final PictureInfo p : l.getPicturesAll()) {
					}
				}

			} // END location synchronisation

			/*
			 * Serialisierung___
			 *
			 */

			{
				System.out.println("------------------------ Test Serialization --------");

				Identity localIdentity = db.getMyIdentity();

				// Round trip through bytes; the restored object is cast back to LocationStore and
				// its locations, their maps and those maps' location lists are walked.
				final byte[] outByte = Serialization.serialize(locStore1);
				LocationStore inStore = (LocationStore) Serialization.deserialize(outByte);
				Iterator<Location> it = inStore.getLocationsComplete().iterator();
				while (it.hasNext()) {
					Location l = it.next();
					System.out.println("LocationName: " + l.getId());
					for (MapInfo m : l.getMapsAll()) {
						System.out.println("  -- MapName: " + m.getId());
						for (Location loc : m.getLocationList()) {
							System.out.println("  --  -- LocationName: " + l.getId());
						}
					}
				}
			} // END Serialisierung

			// The commit follows all test blocks, so the saved records are written only when no
			// block threw.
			db.commit();

			/*
			 * Synchronisation über Threads
			 *
			 */

			{
				System.out.println("------------------------ Test synchronisation (Threads & Network) --------");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("------------------------ ENDE des Tests -------------------------");
	}

}
