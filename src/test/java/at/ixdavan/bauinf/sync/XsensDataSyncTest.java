/*
 * Tests the receiving end of raw sensor data, which writes what arrives into a file. The network
 * test proceeds in a fixed order. First a free port and raw-data sending go into the general
 * preferences and the local id is set. Then a receiving and a sending NetworkManager go online and
 * connect. A blocking sensor proxy is copied onto the network while a Player feeds it two samples.
 * After every part is shut down, the file is read back. The second test calls recvUpdate directly
 * to check that a file accepts one device only.
 */
package at.ixdavan.bauinf.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.comm.UpdateConsumer;
import at.ixdavan.bauinf.player.BlockingDataProviderProxy;
import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.MTDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Raw Xsens samples played back, sent over the network and written to a file at the receiver. */
public class XsensDataSyncTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every double of the sample holds the given value, so each written line can be recognised by
	 * that number; the array length comes from the configuration the MTData is built with.
	 */
	private static MTData sample(double value) {
		double[] values = new double[DataConfig.MTW_CONFIG.NUM_OF_DOUBLE_VALUES];
		Arrays.fill(values, value);
		MTData data = new MTData(DataConfig.MTW_CONFIG).fileToCommandFormat(values);
		data.setValid(true);
		return data;
	}

	@Test
	public void rawSamplesGoOverTheNetworkIntoAFile() throws Exception {
		// Binding to port 0 makes the system pick a free port; the socket is closed again so that
		// the NetworkManager can bind that port itself.
		ServerSocket s = new ServerSocket(0);
		Properties props = new Properties();
		props.put("network_port", Integer.toString(s.getLocalPort()));
		props.put("network_send_raw_data", "true");
		s.close();
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));
		// The preferences are installed before CompCtrl is reset and given the sender id, and all
		// of this happens before any manager is built.
		CompCtrl.reset();
		UUID sender = UUID.randomUUID();
		CompCtrl.setLocalId(sender);

		File file = tmp.newFile("remote.txt");
		XsensDataToFileSyncManager fileSync = new XsensDataToFileSyncManager(file, SensorType.XSENS_MTW);
		// The receiver hands every update it gets to fileSync, so whatever crosses the network
		// ends up in the file.
		NetworkManager receiver = new NetworkManager(fileSync, true);
		// The sender's consumer ignores updates and only reports new connections into this queue,
		// so the test can wait on a connection with a timeout.
		final BlockingQueue<HostInfo> connected = new LinkedBlockingQueue<HostInfo>();
		NetworkManager network = new NetworkManager(new UpdateConsumer() {
			public void recvUpdate(DataUpdate update) {
			}

			public void newConnectionAvailable(HostInfo host) {
				connected.add(host);
			}
		}, false);
		try {
			// The && means the sender is not brought online at all if the receiver fails to go
			// online.
			assertTrue(receiver.goOnline() && network.goOnline());
			network.connectTo(new HostInfo("receiver", new InetSocketAddress("127.0.0.1", NetworkManager.PORT), false), 2000, false);
			// poll returns null after ten seconds without a connection, which fails the test here
			// rather than later with an empty file.
			assertNotNull(connected.poll(10, TimeUnit.SECONDS));

			BlockingDataProviderProxy sensor = new BlockingDataProviderProxy(new SensorId(SensorType.XSENS_MTW, "mtw1"));
			sensor.startUsingData();
			// The copier is started only after the proxy has been switched to use data.
			new DataToNetworkCopier(sensor, network).start(true);
			// This pause gives the copier time to be running before the player pushes its first
			// sample.
			Thread.sleep(300);
			// Two samples at times 0 and 10, both routed through the same proxy, become the second
			// and third lines of the file.
			Player player = Player.play(Arrays.asList(new TimedData(0, sample(1.5), sensor), new TimedData(10, sample(2.5), sensor)));
			// The loop waits at most 200 × 50 ms = 10 s for playback to end and does not fail if
			// the player is still running.
			for (int i = 0; i < 200 && !player.hasFinished(); i++)
				Thread.sleep(50);
			// time for the last sample to cross the network
			Thread.sleep(1000);
		} finally {
			// Shutdown runs even when an assertion fails; the file manager is shut down after the
			// network managers that feed it and before the file is read.
			network.shutdown();
			receiver.shutdown();
			fileSync.shutdown();
		}
		List<String> lines = Files.readAllLines(file.toPath());
		// The file should hold a #Z header line followed by one line per sample, and the first
		// sample's line starts with #A; the line itself is the assertion message, so a failure
		// shows its content.
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("#Z\t"));
		assertTrue(lines.get(1), lines.get(1).startsWith("#A\t") && lines.get(1).contains("1.5"));
		assertTrue(lines.get(2), lines.get(2).contains("2.5"));
	}

	/** One file holds one device: data of another sender is refused. */
	@Test
	public void refusesSecondDevice() throws Exception {
		// Empty general preferences replace those left by the network test before the file manager
		// is built.
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(new Properties()));
		XsensDataToFileSyncManager fileSync = new XsensDataToFileSyncManager(tmp.newFile("one.txt"), SensorType.XSENS_MTW);
		try {
			// Each update is received under a different local id, so the two updates come from two
			// senders: the first fixes the file's device and the second must throw a
			// RuntimeException.
			CompCtrl.setLocalId(UUID.randomUUID());
			fileSync.recvUpdate(new MTDataUpdate(sample(1)));
			CompCtrl.setLocalId(UUID.randomUUID());
			fileSync.recvUpdate(new MTDataUpdate(sample(2)));
			// fail throws an AssertionError, which is not a RuntimeException, so the catch below
			// does not swallow it.
			fail("second device accepted");
		} catch (RuntimeException expected) {
		} finally {
			fileSync.shutdown();
			// The reset keeps the random local ids from reaching later tests.
			CompCtrl.reset();
		}
	}
}
