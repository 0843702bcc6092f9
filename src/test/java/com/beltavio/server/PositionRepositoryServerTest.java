/*
 * Tests the position repository server over loopback TCP. Each test writes a free port and a
 * temporary database folder into the general prefs, starts the server, and connects a
 * StoppableConManager client whose handler pushes every received update into a queue. Tests send
 * serialized position updates and queries, then take the answers from that queue in arrival order.
 * The server saves positions asynchronously, so tests poll with count-only queries until the data
 * is stored.
 */
package com.beltavio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.ConnectionStatus;
import at.ixdavan.bauinf.comm.ConnectionStatusListener;
import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.IncommingDataHandler;
import at.ixdavan.bauinf.comm.Protocol;
import at.ixdavan.bauinf.comm.StoppableConManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionQuery2dEnvelope;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionResponseEnvelope;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitQuery;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitResponse;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The position repository server on loopback: a client sends positions, queries them by region and
 * time and gets them back.
 */
public class PositionRepositoryServerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the client's receive thread and drained by next(), so answers arrive in the order
	 * the server sent them.
	 */
	private final BlockingQueue<DataUpdate> received = new LinkedBlockingQueue<DataUpdate>();
	private PositionRepositoryServer server;
	private StoppableConManager client;
	private HostInfo serverHost;

	@After
	public void stop() {
		if (client != null) {
			client.shutdown();
		}
		if (server != null) {
			server.shutdown();
		}
	}

	/**
	 * Binding port 0 lets the OS choose a port, which is then released. It is free at that moment,
	 * but nothing reserves it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private void startServerAndConnect() throws Exception {
		Properties props = new Properties();
		props.put("network_port", Integer.toString(freePort()));
		props.put("db_install_dir", folder.getRoot().getAbsolutePath());
		// The prefs are stored before the server is built, so the server reads this port and
		// folder when it starts.
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));
		server = new PositionRepositoryServer();
		assertTrue(server.start());

		// The client's own listening address takes another free port, separate from the server's.
		client = new StoppableConManager(new InetSocketAddress("127.0.0.1", freePort()));
		client.addHandler(new IncommingDataHandler() {
			public void handleData(List<DataUpdate> data, HostInfo source) {
				received.addAll(data);
			}
		});
		final BlockingQueue<HostInfo> connected = new LinkedBlockingQueue<HostInfo>();
		client.addListener(new ConnectionStatusListener() {
			public void newConnectionAvailable(HostInfo host, ConnectionStatus status) {
				connected.add(host);
			}

			public void lostConnection(HostInfo host, ConnectionStatus status) {
			}
		});
		assertTrue(client.goOnline());
		assertTrue(client.connectTo(new InetSocketAddress("127.0.0.1", PositionRepositoryServer.PORT), 2000));
		// The test waits up to 10 seconds for the connection callback, whose host is the target of
		// every later send.
		serverHost = connected.poll(10, TimeUnit.SECONDS);
		assertNotNull(serverHost);
	}

	private DataUpdate next() throws InterruptedException {
		// poll returns null on timeout, which fails with the message instead of blocking forever.
		DataUpdate update = received.poll(10, TimeUnit.SECONDS);
		assertNotNull("nothing arrived", update);
		return update;
	}

	private int query(LatLonTimePositionQuery2d query) throws Exception {
		assertTrue(client.send(serverHost, Protocol.serialize(new LatLonTimePositionQuery2dEnvelope(UUID.randomUUID(), query))));
		// A query's first answer is its response envelope. Any positions it asked for follow as
		// separate updates.
		return ((LatLonTimePositionResponseEnvelope) next()).getResponse().getPositionsInResult();
	}

	/**
	 * The region always spans longitude 16.0 to 16.1 and the time window runs from Date(0) to
	 * Date(100000). Only the latitude range, the id and the data flag vary.
	 */
	private static LatLonTimePositionQuery2d queryOfRegion(int id, double minLat, double maxLat, boolean withData) {
		LatLonTimePositionQuery2d query = new LatLonTimePositionQuery2d(id);
		query.setMinLatLon(new Coordinate(minLat, 16.0));
		query.setMaxLatLon(new Coordinate(maxLat, 16.1));
		query.setStartTime(new Date(0));
		query.setEndTime(new Date(100000));
		// Without the WITH_RESPONSE_DATA bit, the server answers with the count only.
		query.setFlags(withData ? BigInteger.ONE.shiftLeft(LatLonTimePositionQuery2d.Flag.WITH_RESPONSE_DATA.getBit()) : BigInteger.ZERO);
		return query;
	}

	@Test
	public void positionsSentAreQueriedBack() throws Exception {
		startServerAndConnect();
		UUID walker = UUID.randomUUID();
		for (int i = 1; i <= 3; i++) {
			// For i = 1..3, this sends latitudes 48.01, 48.02 and 48.03 with timestamps 10, 20 and
			// 30, all for one device.
			assertTrue(client.send(serverHost, Protocol.serialize(new LatLonPositionUpdate(walker, 10 * i, new Coordinate(48.0 + i / 100.0, 16.05, 300.0)))));
		}
		// the positions are saved by the server's queue, so the count is asked until all are there
		long end = System.currentTimeMillis() + 10000;
		while (query(queryOfRegion(1, 47.9, 48.1, false)) < 3) {
			assertTrue("positions not saved", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}

		// A minimum latitude of 48.015 excludes 48.01, leaving 2 positions, which arrive newest
		// first: 48.03, then 48.02.
		assertEquals(2, query(queryOfRegion(2, 48.015, 48.1, true)));
		LatLonPositionUpdate newest = (LatLonPositionUpdate) next();
		assertEquals(walker, newest.getDeviceId());
		assertEquals(48.03, newest.getCoordinate().getLatitude(), 1e-5);
		assertEquals(30.0, newest.getTimestamp(), 1e-6);
		assertEquals(48.02, ((LatLonPositionUpdate) next()).getCoordinate().getLatitude(), 1e-5);

		LatLonTimePositionQuery2d limited = queryOfRegion(3, 47.9, 48.1, true);
		// With a limit of 1, all 3 matches are counted but only the newest (48.03) is sent.
		limited.setMaxPositions(1);
		// a negative count tells that not all matching positions come
		assertEquals(-3, query(limited));
		assertEquals(48.03, ((LatLonPositionUpdate) next()).getCoordinate().getLatitude(), 1e-5);
	}

	/** Sends the positions, then asks the count of all positions until the server has saved them. */
	private void sendAndAwait(LatLonPositionUpdate... positions) throws Exception {
		for (LatLonPositionUpdate position : positions) {
			assertTrue(client.send(serverHost, Protocol.serialize(position)));
		}
		long end = System.currentTimeMillis() + 20000;
		// Math.abs is used because a count cut by the server's limit comes back negative, as the
		// limit test below shows.
		while (Math.abs(query(queryOfRegion(99, 47.9, 48.1, false))) < positions.length) {
			assertTrue("positions not saved", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void mostUpToDateQueryGivesEachIdentitysNewestPosition() throws Exception {
		startServerAndConnect();
		UUID walker = UUID.randomUUID();
		UUID stander = UUID.randomUUID();
		// The walker has two positions and the stander has one, all inside the queried region.
		sendAndAwait(new LatLonPositionUpdate(walker, 10, new Coordinate(48.01, 16.05, 300.0)),
				new LatLonPositionUpdate(walker, 20, new Coordinate(48.02, 16.05, 300.0)),
				new LatLonPositionUpdate(stander, 10, new Coordinate(48.05, 16.05, 300.0)));

		LatLonTimePositionQuery2d newest = queryOfRegion(1, 47.9, 48.1, true);
		newest.setSelectionStrategy(LatLonTimePositionQuery2d.SelectionStrategy.MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST);
		// There are two identities, so two positions come back. The walker's newer 48.02
		// (timestamp 20) comes first and replaces its 48.01, followed by the stander's 48.05
		// (timestamp 10).
		assertEquals(2, query(newest));
		LatLonPositionUpdate first = (LatLonPositionUpdate) next();
		assertEquals(walker, first.getDeviceId());
		assertEquals(48.02, first.getCoordinate().getLatitude(), 1e-5);
		LatLonPositionUpdate second = (LatLonPositionUpdate) next();
		assertEquals(stander, second.getDeviceId());
		assertEquals(48.05, second.getCoordinate().getLatitude(), 1e-5);
	}

	@Test
	public void queryWithoutLimitTellsThatTheServersLimitCutsTheResult() throws Exception {
		startServerAndConnect();
		UUID walker = UUID.randomUUID();
		// One more position than the configured limit guarantees that the server must cut the
		// result.
		LatLonPositionUpdate[] positions = new LatLonPositionUpdate[LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT + 1];
		for (int i = 0; i < positions.length; i++) {
			// The timestamps i / 20.0 give every position a distinct, increasing time, so none
			// coincide.
			positions[i] = new LatLonPositionUpdate(walker, i / 20.0, new Coordinate(48.0, 16.05, 300.0));
		}
		sendAndAwait(positions);
		// the server sends at most its limit, so the requester is told that not all of them come
		assertEquals(-positions.length, query(queryOfRegion(2, 47.9, 48.1, true)));
	}

	@Test
	public void limitQueryIsAnsweredWithTheServersLimit() throws Exception {
		startServerAndConnect();
		assertTrue(client.send(serverHost, Protocol.serialize(new MaxPositionsLimitQuery(UUID.randomUUID()))));
		// the response carries the server's id, which its start has set as CompCtrl's local id here
		assertEquals(new MaxPositionsLimitResponse(1000), next());
	}
}
