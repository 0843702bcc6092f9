/*
 * Checks the content database created in the base class. The file must exist, its identity must
 * survive reopening, and a second identity can be added. A badly named file is refused. Mobile-app
 * settings start at their defaults and keep their changes across reopen.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.db.ApplicationSettings.APPLICATION;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.db.version.DatabaseVersionCheck;

import java.io.File;
import java.util.UUID;

import org.junit.Test;

/**
 * Creating a content database from the schema, reopening it, its identity and version, and the
 * mobile-app settings.
 */
public class ContentDatabaseTest extends ContentDatabaseTestBase {

	@Test
	public void createdDatabaseReopensWithItsIdentityAndVersion() throws Exception {
		assertTrue(db.isSuccessfullyStarted());
		assertTrue(databaseFile().isFile());

		reopen();
		assertEquals(identifier, db.getMyIdentifier());
		assertNotNull(db.getIdentity(identifier));
		// The database is closed first so that getVersion reads the file itself; a newly created
		// database reports VERSION_51.
		closeDatabase();

		assertEquals(DatabaseVersionCheck.Version.VERSION_51, CadmsDB.getVersion(databaseFile()));
	}

	@Test
	public void openingAsSecondIdentityAddsItWithoutTouchingTheFirst() throws Exception {
		closeDatabase();
		UUID other = UUID.randomUUID();
		// Opening the same file under another UUID adds that identity and keeps the one the file
		// was created with.
		db = CadmsDB.init(databaseFile(), other);
		assertNotNull(db.getIdentity(identifier));
		assertNotNull(db.getIdentity(other));
	}

	@Test
	public void initRejectsAFileWithoutTheH2Suffix() throws Exception {
		try {
			// The name lacks the expected file suffix, so init throws IllegalArgumentException
			// instead of returning a database.
			CadmsDB.init(new File(folder.getRoot(), "beltavio.mv.db"), identifier);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void mobileSettingsHaveTheirDefaultsAndKeepChanges() throws Exception {
		String splash = MobileAppSettings.Keys.SPLASH_SCREEN_DURATION.toString();
		String watchlist = MobileAppSettings.Keys.USE_ADD_TO_WATCHLIST_EXTRA_ROW.toString();
		// Defaults are read before any write: splash duration 5, no watchlist extra row, and map
		// background FFFFFF.
		assertEquals(Integer.valueOf(5), ApplicationSettings.getInt(splash, APPLICATION.MOBILE_APP));
		assertEquals(Boolean.FALSE, ApplicationSettings.getBoolean(watchlist, APPLICATION.MOBILE_APP));
		assertEquals("FFFFFF", ApplicationSettings.getColor(MobileAppSettings.Keys.MAP_BACKGROUND_COLOR.toString(), APPLICATION.MOBILE_APP));

		assertTrue(ApplicationSettings.setInt(splash, 9, APPLICATION.MOBILE_APP));
		assertTrue(ApplicationSettings.setBoolean(watchlist, true, APPLICATION.MOBILE_APP));
		// setString still reports success for a key the app does not know.
		assertTrue(ApplicationSettings.setString("unknown key", "x", APPLICATION.MOBILE_APP));

		reopen();
		assertEquals(Integer.valueOf(9), ApplicationSettings.getInt(splash, APPLICATION.MOBILE_APP));
		assertEquals(Boolean.TRUE, ApplicationSettings.getBoolean(watchlist, APPLICATION.MOBILE_APP));
		// a mobile-app setting that the app does not know is dropped on open
		assertNull(ApplicationSettings.getString("unknown key", APPLICATION.MOBILE_APP));
		// the same key under another type is another setting
		assertNull(ApplicationSettings.getBoolean(splash, APPLICATION.MOBILE_APP));
	}
}
