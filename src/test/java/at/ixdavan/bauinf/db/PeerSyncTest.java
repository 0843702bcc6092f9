package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Peer sync of two content databases over loopback: ConnectionController and SynchronizationServer
 * in a second JVM, ConnectionClient and SynchronizationClient here.
 */
public class PeerSyncTest extends ContentDatabaseTestBase {

	private static List<String> labels(LocationStore store) {
		List<String> labels = new ArrayList<String>();
		for (Location location : store.getLocationsComplete()) {
			labels.add(location.getLabel());
		}
		return labels;
	}

	@Test
	public void bothDatabasesHoldAllLocationsPicturesAndMapsAfterTheSync() throws Exception {
		File serverDir = folder.newFolder("server");
		int controllerPort = freePort();
		int syncPort = freePort();
		Process server = new ProcessBuilder(javaCommand(SyncPeerMain.class, serverDir.getAbsolutePath(),
				Integer.toString(controllerPort), Integer.toString(syncPort))).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			while ((line = out.readLine()) != null && !line.equals("ready")) {
			}
			new TestSyncClient(db).createContent();

			ConnectionController.CONNECTION_CONTROLLER_PORT = controllerPort;
			ConnectionClient client = new ConnectionClient(db);
			assertTrue(client.openConnection(InetAddress.getLoopbackAddress()));
			assertTrue(client.startQuery());
			assertEquals(4, client.getLocations().size());

			SynchronizationStatus status = new SynchronizationStatus();
			assertTrue(client.startSynchronization(new Location(), status));
			long end = System.currentTimeMillis() + 60000;
			while (!status.isCanceled()) {
				assertTrue("sync did not end", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			assertTrue(status.getFinished());
			List<String> here = labels(db.getLocationsAll());
			assertEquals(8, here.size());
			assertTrue(here.contains("Haupt-Location am Server"));
			assertEquals(6, db.getPicturesByString(new DBQuery()).size());
		} finally {
			server.getOutputStream().close();
			server.waitFor(30, TimeUnit.SECONDS);
			server.destroy();
		}

		closeDatabase();
		useFreeControllerPorts();
		db = CadmsDB.init(serverDir.getAbsolutePath(), identifier);
		List<String> there = labels(db.getLocationsAll());
		assertEquals(8, there.size());
		assertTrue(there.contains("Haupt-Location am Client (TestTesttestTestTest)"));
		// the client's picture on its location without a map ("label3") reaches the server too
		List<String> pictures = new ArrayList<String>();
		for (PictureInfo picture : db.getPicturesByString(new DBQuery())) {
			pictures.add(picture.getLabel());
		}
		assertEquals(6, pictures.size());
		assertTrue(pictures.contains("label3 (TestTesttestTestTest)"));
	}
}
