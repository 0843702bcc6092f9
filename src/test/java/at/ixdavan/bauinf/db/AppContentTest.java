/*
 * Saves app texts, a binary, a user list with a POI, and a recorded track into the content
 * database, then reopens it and reads each back. Everything written is committed before reopen, so
 * the reads come from the file. The track test shows when positions are refused, saved or ignored:
 * refused before enableDb, recorded once per timestamp, and written into a new track after
 * resetTrack.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.db.app.AppBinary;
import at.ixdavan.bauinf.db.app.AppBinaryFunction;
import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/**
 * App texts and binaries, user lists and tracks recorded into the content database.
 */
public class AppContentTest extends ContentDatabaseTestBase {

	@Test
	public void appTextsAndBinariesReadBackByFunction() throws Exception {
		assertNull(AppText.getInstance(AppTextFunction.TYPE.APP_NAME));
		assertTrue(new AppText(AppTextFunction.TYPE.APP_NAME, "City guide").save());
		// The last argument orders texts of one function: when read back below, 2 (shops) comes
		// before 1 (museum).
		assertTrue(new AppText(AppTextFunction.TYPE.KEYWORD, "museum", 1).save());
		assertTrue(new AppText(AppTextFunction.TYPE.KEYWORD, "shops", 2).save());
		assertTrue(new AppBinary(AppBinaryFunction.TYPE.SPLASH_SCREEN_IMAGE, "splash".getBytes()).save());
		// This stores the LAST_APP_CHANGE_TIMESTAMP text that is checked as non-empty after
		// reopening.
		assertTrue(db.updateLastAppChangeTimestamp());
		db.commit();

		reopen();
		assertEquals("City guide", AppText.getInstance(AppTextFunction.TYPE.APP_NAME).getText());
		List<AppText> keywords = AppText.getInstances(AppTextFunction.TYPE.KEYWORD);
		assertEquals("shops", keywords.get(0).getText());
		assertEquals("museum", keywords.get(1).getText());
		assertArrayEquals("splash".getBytes(), AppBinary.getInstances(AppBinaryFunction.TYPE.SPLASH_SCREEN_IMAGE).get(0).getData());
		assertTrue(AppText.getInstance(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP).getText().length() > 0);
		// getInstance refuses a function such as KEYWORD that holds several texts; those are read
		// through getInstances.
		try {
			AppText.getInstance(AppTextFunction.TYPE.KEYWORD);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void userListKeepsItsPois() throws Exception {
		ScreenProperties screen = newScreen("Ground floor", "Shops", true);
		assertTrue(screen.save());
		POI poi = new POI("Cafe", "coffee");
		poi.setOoiCategory(screen.getDefaultSelectedOoiCategory(), screen);
		assertTrue(poi.save());
		UserList watchlist = new UserList("Watchlist", "to visit");
		watchlist.addEntry(poi.getScreenElement(screen, false));
		assertTrue(watchlist.save());
		db.commit();
		// The id exists only after save, and it is compared with the POI the reopened list refers
		// to.
		int poiId = poi.getId();

		reopen();
		// The list is found by the key WATCHLIST although it was saved under the name Watchlist.
		UserList loaded = UserList.getInstances("WATCHLIST").get(0);
		assertEquals("to visit", loaded.getDescription());
		ScreenElement element = loaded.getEntries().get(0).getScreenElement();
		assertEquals(Integer.valueOf(poiId), element.getPoi().getId());
		assertEquals(1, UserList.getInstances().size());
	}

	@Test
	public void trackRecordsEachPositionOnce() throws Exception {
		UUID from = db.getMyIdentifier();
		Track track = new Track(db, null, null);
		track.setLocation(db.saveLocation(new Location(null, "Floor 1", "tracked floor", 2, null, null, null, null, null)));
		Position first = new Position(new Date(1000), null, from, 16.0, 48.0, 0.0);
		// The database is not yet enabled on the track, so the position is refused rather than
		// stored.
		assertEquals(CadmsDB.PositionStatus.FAILED, track.setPosition(first));
		track.enableDb();
		assertEquals(CadmsDB.PositionStatus.SAVED, track.setPosition(first));
		assertEquals(CadmsDB.PositionStatus.SAVED, track.setPosition(new Position(new Date(2000), null, from, 16.1, 48.1, 0.0)));
		// A second position with a timestamp that is already recorded is ignored, even at other
		// coordinates.
		assertEquals(CadmsDB.PositionStatus.IGNORED, track.setPosition(new Position(new Date(2000), null, from, 16.2, 48.2, 0.0)));
		// After the reset the next position starts a second track. That is why two tracks exist
		// and why the one starting at 1000 keeps two positions.
		track.resetTrack();
		assertEquals(CadmsDB.PositionStatus.SAVED, track.setPosition(new Position(new Date(5000), null, from, 16.0, 48.0, 0.0)));

		reopen();
		assertEquals(2, db.getTracks().getTracks().size());
		assertEquals(2, db.getTrack(new Date(1000), from).getPositions().size());
		assertTrue(db.existsTrack(new Date(5000), from));
	}
}
