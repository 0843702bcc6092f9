/*
 * Fills the content database with two screens, an app name, and a POI placed on the home screen
 * whose short click changes to the other screen. It then exports the content to a SQLite file and
 * backs it up to a ZIP file. The export is read back over JDBC through the column helper. Both
 * exports are refused when their target file already exists.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.screen.ScreenChangeAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * Export of the content database to SQLite and its backup to a ZIP file.
 */
public class ExportTest extends ContentDatabaseTestBase {

	private POI saveContent() throws Exception {
		ScreenProperties home = newScreen("Ground floor", "Shops", true);
		assertTrue(home.save());
		ScreenProperties upstairs = newScreen("First floor", "Offices", false);
		assertTrue(upstairs.save());
		POI poi = new POI("Stairs", "to the first floor");
		poi.setOoiCategory(home.getDefaultSelectedOoiCategory(), home);
		// addLocation gives the POI the row in location_poi_intersect that is checked after the
		// export.
		poi.addLocation(home, home.getLocation());
		poi.setShortClickAction(home, home.getDefaultSelectedOoiCategory(), new ScreenChangeAction(upstairs));
		assertTrue(poi.save());
		assertTrue(new AppText(AppTextFunction.TYPE.APP_NAME, "City guide").save());
		db.commit();
		return poi;
	}

	@Test
	public void exportCopiesTheContentIntoSqlite() throws Exception {
		POI poi = saveContent();
		File sqlite = new File(folder.getRoot(), "export.sqlite");
		new SqliteExport(db, sqlite).export();

		Connection connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite.getAbsolutePath());
		try {
			assertEquals("[Stairs]", column(connection, "SELECT label FROM poi"));
			assertEquals("[Ground floor, First floor]", column(connection, "SELECT name FROM screen ORDER BY id"));
			assertEquals("[City guide]", column(connection, "SELECT text FROM app_text"));
			assertEquals("[" + poi.getId() + "]", column(connection, "SELECT poi_id FROM location_poi_intersect"));
			// the screen change action links the upstairs screen in the second pass
			assertEquals("[2]", column(connection,
					"SELECT a.screen_id FROM element_action a, screen_element e WHERE e.short_click_action_id = a.id"));
			// 51 matches the VERSION_51 that a new database reports.
			assertEquals("[51]", column(connection, "SELECT version FROM database_version"));
			assertEquals("[16]", column(connection, "SELECT count(*) FROM application_settings"));
		} finally {
			connection.close();
		}
		// The target now exists, so even constructing a second export throws
		// IllegalArgumentException.
		try {
			new SqliteExport(db, sqlite);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void backupZipHoldsTheDatabaseFile() throws Exception {
		saveContent();
		File zip = new File(folder.getRoot(), "backup.zip");
		assertTrue(db.backupToZip(zip));

		ZipFile backup = new ZipFile(zip);
		try {
			// The entry carries the database file's plain name, without its folder.
			ZipEntry entry = backup.getEntry(databaseFile().getName());
			assertTrue(entry.getSize() > 0);
		} finally {
			backup.close();
		}
		// The ZIP now exists, so a second backup to it is refused.
		try {
			db.backupToZip(zip);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Collects the first column of every row and returns the list's string form, for example
	 * [Ground floor, First floor]; a query with no rows gives [].
	 */
	private static String column(Connection connection, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		ResultSet rs = connection.createStatement().executeQuery(sql);
		while (rs.next()) {
			values.add(rs.getString(1));
		}
		rs.close();
		return values.toString();
	}
}
