/*
 * Starts two NetworkManagers on loopback. The app's one listens and is wired to a SyncManager and
 * a TrackRepository through CompCtrl; the peer's consumer puts every received update and every new
 * connection into blocking queues. Tests wait on those queues, or poll the repository against a
 * deadline, because delivery runs on other threads. Setup sets the General prefs, the CompCtrl
 * globals and the mapping before the managers go online. Teardown shuts down peer, app and sync
 * and resets CompCtrl, so tests share no state.
 */
package at.ixdavan.bauinf.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.SyncManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two peers on loopback: the app's side (a listening NetworkManager with the SyncManager) and a
 * peer that connects to it.
 */
public class PeerNetworkTest {

	/**
	 * UTM origin of the standard mapping; as the later positions show, local x and y are metres
	 * east and north of it.
	 */
	private static final Coordinate ORIGIN = new Coordinate(533000.0, 5212000.0, "T", 33, 350.0);

	private final UUID localId = UUID.randomUUID();
	private final BlockingQueue<DataUpdate> peerReceived = new LinkedBlockingQueue<DataUpdate>();
	private final BlockingQueue<HostInfo> peerConnections = new LinkedBlockingQueue<HostInfo>();
	private TrackRepository tracks;
	private SyncManager sync;
	private NetworkManager app, peer;

	@Before
	public void startApp() throws Exception {
		// Binding port 0 finds a free port, which is closed again before the app listens on it.
		ServerSocket s = new ServerSocket(0);
		Properties props = new Properties();
		props.put("network_port", Integer.toString(s.getLocalPort()));
		s.close();
		// These prefs carry the port that appHost later reaches as NetworkManager.PORT.
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));
		// Clears global state left by earlier tests before setting the local id, track repository
		// and mapping.
		CompCtrl.reset();
		CompCtrl.setLocalId(localId);
		tracks = new TrackRepository();
		CompCtrl.setTrackRepository(tracks);
		CompCtrl.setMapping(LocalToWorldMapping.createStandardMapping(ORIGIN));

		sync = new SyncManager();
		app = new NetworkManager(sync, true);
		// Closes the loop: the SyncManager sends its updates out through the app.
		sync.setUpdateDistributor(app);
		assertTrue(app.goOnline());

		peer = new NetworkManager(new UpdateConsumer() {
			public void recvUpdate(DataUpdate update) {
				peerReceived.add(update);
			}

			public void newConnectionAvailable(HostInfo host) {
				peerConnections.add(host);
			}
		}, false);
		assertTrue(peer.goOnline());
	}

	@After
	public void stop() {
		peer.shutdown();
		app.shutdown();
		sync.shutdown();
		CompCtrl.reset();
	}

	/** The app's address as the peer sees it: loopback on the configured port. */
	private static HostInfo appHost() {
		return new HostInfo("app", new InetSocketAddress("127.0.0.1", NetworkManager.PORT), false);
	}

	private <T> T poll(BlockingQueue<T> queue) throws InterruptedException {
		// Waits up to 10 seconds, failing instead of hanging.
		T item = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", item);
		return item;
	}

	/**
	 * The peer connects; the app's local track goes to the peer, and the peer's positions become a
	 * track of their own in the app.
	 */
	@Test
	public void peersExchangePositions() throws Exception {
		PositionTrack localTrack = new PositionTrack(Collections.<TimestampedPosition>emptyList(), localId, "local");
		// The empty local track is registered before the peer connects, so its later positions are
		// sent.
		sync.setLocalTrack(localTrack, true);
		assertTrue(peer.connectTo(appHost(), 2000, false));
		HostInfo host = poll(peerConnections);
		assertTrue(peer.getStatus().isConnected(host));

		// Local point (5, 6) with the coordinate 533005 / 5212006, i.e. the origin plus 5 east and
		// 6 north.
		localTrack.addToTrack(new TimestampedPosition(1.0, 5, 6, 0, new Coordinate(533005.0, 5212006.0, "T", 33, 350.0)));
		LatLonPositionUpdate fromApp = (LatLonPositionUpdate) poll(peerReceived);
		assertEquals(localId, fromApp.getDeviceId());
		// The update keeps the UTM easting that the position was created with.
		assertEquals(533005.0, fromApp.getCoordinate().getEasting(), 0.01);

		UUID peerId = UUID.randomUUID();
		// Peer position at easting 533010 and northing 5212020, 10 and 20 metres from the origin,
		// so the app's track must end up with x=10 and y=20.
		peer.distributeUpdate(new LatLonPositionUpdate(peerId, 2.0, new Coordinate(533010.0, 5212020.0, "T", 33, 351.0)));
		long end = System.currentTimeMillis() + 10000;
		// The track and its first position both arrive asynchronously, so the loop waits for both.
		while (tracks.getTrack(peerId) == null || tracks.getTrack(peerId).getLastPosition() == null) {
			assertTrue("no remote track", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		TimestampedPosition remote = tracks.getTrack(peerId).getLastPosition();
		assertEquals(10, remote.x, 0.01);
		assertEquals(20, remote.y, 0.01);
	}

	/**
	 * A discovery hello from a node makes the peer connect to it, once; heartbeats keep the
	 * connection.
	 */
	@Test
	public void helloFromNeighbourConnectsOnce() throws Exception {
		peer.neighborHelloReceived(appHost(), new Heartbeat(UUID.randomUUID()));
		HostInfo host = poll(peerConnections);
		// Long enough for heartbeats to pass between the two, so the connection must have survived
		// them.
		Thread.sleep(2500);
		// A second hello from an already connected node must not add a second neighbour.
		peer.neighborHelloReceived(appHost(), new Heartbeat(UUID.randomUUID()));
		assertTrue(peer.getStatus().isConnected(host));
		assertEquals(1, peer.getStatus().getNeighbors().size());
	}

	/**
	 * A second channel to a host that is already connected (e.g. a user's connect while a hello
	 * connects too) leaves the first connection working after the next heartbeats.
	 */
	@Test
	public void secondChannelToAConnectedHostKeepsTheConnectionWorking() throws Exception {
		// Bare connection manager with no consumer, used to open two channels to the same address.
		ConManager client = new ConManager(null);
		new Thread(client).start();
		try {
			assertTrue(client.connectTo(appHost().SOCKET_ADDRESS, 2000));
			// The second connect to an address that is already connected must succeed as well.
			assertTrue(client.connectTo(appHost().SOCKET_ADDRESS, 2000));
			Thread.sleep(3000); // the app sends heartbeats on every channel
			UUID peerId = UUID.randomUUID();
			// A position sent after the heartbeats shows that the app still accepts data on the
			// channel.
			assertTrue(client.send(appHost(), Protocol.serialize(
					new LatLonPositionUpdate(peerId, 2.0, new Coordinate(533010.0, 5212020.0, "T", 33, 351.0)))));
			long end = System.currentTimeMillis() + 10000;
			while (tracks.getTrack(peerId) == null) {
				assertTrue("position not sent", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
		} finally {
			// Stops the client thread even if an assertion failed.
			client.shutdown();
		}
	}
}
