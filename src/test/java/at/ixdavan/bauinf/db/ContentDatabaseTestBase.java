/*
 * Gives every test a content database of its own. Before each test the controller ports are moved
 * to free ones, and a database is created in a new temporary folder under a fresh identifier.
 * After each test it is shut down and the static instance is cleared. Tests call reopen to close
 * and open the same file again, and newScreen to build a screen with the category tree a POI
 * needs.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Opens a new content database in a temporary folder for each test, its ConnectionController on
 * free ports, and shuts it down afterwards.
 */
public abstract class ContentDatabaseTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * This is set once per test instance, so reopen opens the file under the identity it was
	 * created with.
	 */
	protected final UUID identifier = UUID.randomUUID();
	protected CadmsDB db;

	@Before
	public void openDatabase() throws Exception {
		useFreeControllerPorts();
		db = CadmsDB.init(folder.getRoot().getAbsolutePath(), identifier);
	}

	@After
	public void closeDatabase() {
		// A test that closes the database itself runs this again in @After; by then no instance is
		// available, so only clearInstance runs.
		if (CadmsDB.isInstanceAvailable()) {
			CadmsDB.getInstance().shutdown();
		}
		CadmsDB.clearInstance();
	}

	protected File databaseFile() {
		return new File(folder.getRoot(), CadmsDB.DATABASE_NAME_DEFAULT + CadmsDB.DATABASE_FILE_NAME_SUFFIX);
	}

	/** Reopens the database file, so that what a test reads back comes from the file. */
	protected CadmsDB reopen() throws Exception {
		closeDatabase();
		db = CadmsDB.init(databaseFile(), identifier);
		return db;
	}

	/** A new screen on a new floor, with an OOI root category that has one child, its default. */
	protected ScreenProperties newScreen(String name, String rootLabel, boolean home) throws Exception {
		// The root is saved with its child before the screen refers to it, and its first child
		// becomes the screen's default category.
		PoiCategory root = new PoiCategory(rootLabel, "root of " + name);
		root.addChild(new PoiCategory(rootLabel + " A", "first"));
		Assert.assertTrue(root.save());
		ScreenProperties screen = new ScreenProperties(name, ScreenProperties.Type.GEO);
		screen.setLocation(db.saveLocation(new Location(null, name, "floor", 2, null, null, null, null, null)));
		screen.setOoiRootCategory(root);
		screen.setDefaultSelectedOoiCategory(root.getChildren().get(0));
		screen.setHomeScreen(home);
		return screen;
	}

	public static void useFreeControllerPorts() throws IOException {
		ConnectionController.CONNECTION_CONTROLLER_PORT = freePort();
		ConnectionController.SYNC_SERVER_PORT = freePort();
	}

	/** The command that runs the given main class in a JVM of its own with this class path. */
	public static List<String> javaCommand(Class<?> main, String... args) {
		StringBuilder classPath = new StringBuilder();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Entries are made absolute so that the child JVM finds them whatever its working
			// directory.
			classPath.append(new File(entry).getAbsolutePath()).append(File.pathSeparator);
		}
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath.toString(), main.getName()));
		command.addAll(Arrays.asList(args));
		return command;
	}

	public static int freePort() throws IOException {
		// The socket closes when the try block ends, so the port is released before it is
		// returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
