package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.screen.CallTelNumberAction;
import at.ixdavan.bauinf.db.screen.SendMailToAction;

import com.beltavio.server.PositionRepositoryServerMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The main programs, each run as its README line runs it: in a JVM of its own, from a folder with
 * the project's config folder, with "config_file=config/configuration.properties".
 */
public class MainProgramsTest extends ContentDatabaseTestBase {

	private final List<Process> started = new ArrayList<Process>();
	private final int syncServerPort;

	public MainProgramsTest() throws Exception {
		syncServerPort = freePort();
	}

	@After
	public void stopPrograms() {
		for (Process process : started) {
			process.destroy();
		}
	}

	private File programFolder(String name) throws Exception {
		File dir = folder.newFolder(name);
		FileUtils.copyDirectory(new File("config"), new File(dir, "config"));
		return dir;
	}

	private Process start(File dir, Class<?> main, String... args) throws Exception {
		List<String> command = javaCommand(MainRunner.class, Integer.toString(freePort()), Integer.toString(freePort()),
				Integer.toString(syncServerPort), main.getName());
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		started.add(process);
		return process;
	}

	/** Reads the program's output up to the given line, or all of it, and returns it. */
	private static String outputUntil(Process process, String line) throws Exception {
		StringBuilder out = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String read;
		while ((read = reader.readLine()) != null) {
			out.append(read).append('\n');
			if (read.startsWith(line)) {
				break;
			}
		}
		return out.toString();
	}

	private static String runToEnd(Process process) throws Exception {
		String out = outputUntil(process, "\u0000");
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(out, 0, process.exitValue());
		return out;
	}

	private CadmsDB openDatabaseOf(File dir) throws Exception {
		closeDatabase();
		useFreeControllerPorts();
		db = CadmsDB.init(dir.getAbsolutePath(), identifier);
		return db;
	}

	private int count(String sql) throws Exception {
		ResultSet rs = db.prepareStatement(sql).executeQuery();
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void syncServerAndClientSynchronize() throws Exception {
		File serverDir = programFolder("server");
		File clientDir = programFolder("client");
		Process server = start(serverDir, TestSyncServer.class, "config_file=config/configuration.properties");
		assertTrue(outputUntil(server, "Stop Server").contains("Stop Server"));
		String client = runToEnd(start(clientDir, TestSyncClient.class, "config_file=config/configuration.properties"));
		assertTrue(client, client.contains("Stop Client"));
		runToEnd(server);

		List<String> labels = new ArrayList<String>();
		for (Location location : openDatabaseOf(new File(clientDir, "testDB")).getLocationsAll().getLocationsComplete()) {
			labels.add(location.getLabel());
		}
		assertTrue(labels.toString(), labels.contains("Haupt-Location am Server"));
		assertEquals(6, db.getPicturesByString(new DBQuery()).size());
	}

	@Test
	public void testProgramsRunThroughTheirDatabases() throws Exception {
		String sync = runToEnd(start(programFolder("sync"), SynchronizationTest.class, "config_file=config/configuration.properties"));
		assertTrue(sync, sync.contains("LocationName:") && !sync.contains("Exception"));
		String protectedTest = runToEnd(start(programFolder("protected"), DatabaseProtectedTest.class,
				"config_file=config/configuration.properties"));
		assertTrue(protectedTest, protectedTest.contains("MapId_: ") && !protectedTest.contains("Exception"));

		File tracksDir = programFolder("tracks");
		runToEnd(start(tracksDir, TestSAddTracks.class));
		openDatabaseOf(tracksDir);
		assertEquals(1, count("SELECT count(*) FROM track_info"));
		// positions taken in the same millisecond count once
		int positions = count("SELECT count(*) FROM positions WHERE created_from = '"
				+ new LocalIdentifier(tracksDir.getAbsolutePath()).getIdentifier() + "'");
		assertTrue(positions > 1 && positions <= 10);
	}

	@Test
	public void actionProgramsAndPositionServerStart() throws Exception {
		runToEnd(start(programFolder("tel"), CallTelNumberAction.class));
		runToEnd(start(programFolder("mail"), SendMailToAction.class));

		int port = freePort();
		File serverDir = programFolder("positions");
		start(serverDir, PositionRepositoryServerMain.class, "config_file=config/configuration.properties", "network_port=" + port,
				"db_install_dir=" + serverDir.getAbsolutePath());
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (java.io.IOException notYet) {
				assertTrue("position server does not listen", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
		assertTrue(new File(serverDir, "position-database.h2.db").isFile());
		assertTrue(Files.exists(new File(serverDir, LocalIdentifier.LOCAL_IDENTIFIER_FILENAME).toPath()));
	}
}
