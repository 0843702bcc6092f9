/*
 * Runs a control station and a mobile unit in one process, linked over the loopback network, and
 * steps both through the initialization protocol. The test waits on each side's state after each
 * move, so a hang shows up as a timeout and not as a stuck test. The initial walk is fed as sensor
 * positions on the mobile side. Once initialization completes, the control station's copy of the
 * track must be turned and shifted onto the planned route. Global CompCtrl state is reset before
 * and after the test.
 */
package at.ixdavan.bauinf.position.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.comm.merlin.AbstractModem;
import at.ixdavan.bauinf.comm.merlin.ControlModemInetImpl;
import at.ixdavan.bauinf.comm.merlin.MobileModem;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector2D;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;

public class DeviceInitializationTest {

	/**
	 * The mobile unit's modem. The project's own listens on the network port too, and so cannot
	 * share a host with the control station's: this one connects to it as a plain peer.
	 */
	static class LoopbackMobileModem extends AbstractModem implements MobileModem {
		/**
		 * The control station's modem is reached on the loopback address at NetworkManager.PORT.
		 */
		private final HostInfo control = new HostInfo("control", new InetSocketAddress("127.0.0.1", NetworkManager.PORT), false);
		private final NetworkManager network = new NetworkManager(new at.ixdavan.bauinf.comm.UpdateConsumer() {
			public void recvUpdate(DataUpdate update) {
				// Only wrapped project updates are expected here; each is unwrapped and handed to
				// the modem's consumer under id 0.
				consumer.recvUpdate((short) 0, ((WrappedMerlinUpdate) update).getUpdate());
			}

			public void newConnectionAvailable(HostInfo host) {
			}
		}, false);

		public boolean init() {
			// Connecting is tried only after going online succeeds, with a 2000 ms timeout.
			return network.goOnline() && network.connectTo(control, 2000, false);
		}

		public void shutdown() {
			network.shutdown();
		}

		public boolean send(MerlinDataUpdate update, boolean highPriority) {
			// Each update is wrapped with the local id so that the receiver can tell the sender.
			return network.send(new WrappedMerlinUpdate(CompCtrl.getLocalId(), update), control);
		}

		public boolean isInRange() {
			return network.getStatus().isConnected(control);
		}

		public boolean isLoggedOn() {
			return isInRange();
		}
	}

	/**
	 * Polls the condition every 20 ms and fails the test with "timed out" after 15 s.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void controlStationInitializesAMobileUnitByItsInitialWalk() throws Exception {
		// Binding port 0 picks a free port; the socket is closed so that the control modem can
		// take that port from the settings.
		ServerSocket free = new ServerSocket(0);
		Properties general = new Properties();
		general.setProperty("network_port", Integer.toString(free.getLocalPort()));
		free.close();
		PrefsRepository.putPrefs("General", new Prefs(general));
		CompCtrl.reset();
		CompCtrl.setLocalId(UUID.randomUUID());
		CompCtrl.setTrackRepository(new TrackRepository());

		ControlModemInetImpl controlModem = new ControlModemInetImpl();
		final DeviceManager deviceManager = new DeviceManager(controlModem);
		LoopbackMobileModem mobileModem = new LoopbackMobileModem();
		final MobileDeviceLocal mobile = new MobileDeviceLocal();
		try {
			assertTrue(controlModem.init());
			assertTrue(mobileModem.init());
			// From here on the mobile side talks to the control station through the loopback
			// modem, and the wait shows the handshake has reached the initial position request.
			mobile.setControlDevice(new ControlDeviceProxy(mobileModem, mobile));

			await(() -> mobile.getState() == MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST);
			final ControlDeviceLocal control = deviceManager.getMobileDevices().get(0).controlLocal;
			assertEquals(ControlState.WAIT_FOR_INITIALIZATION_START, control.getState());

			// the walk is to lead from (10, 10) to (10, 20); before the sensor's track is there it calibrates
			assertTrue(control.startInitWalk(new InitialRoute(new Vector2D(10, 10), new Vector2D(10, 20))));
			await(() -> control.getState() == ControlState.WAIT_FOR_CALIBRATION_END);
			assertEquals(MobileState.WAIT_FOR_TRACK, mobile.getState());

			PositionTrack track = new PositionTrack(new ArrayList<TimestampedPosition>(), CompCtrl.getLocalId(), "sensor");
			mobile.setTrack(track);
			// The first sensor position lets the mobile unit start the walk.
			track.addToTrack(new TimestampedPosition(1, 0, 0, 0));
			await(() -> mobile.getState() == MobileState.INIT_WALK_ONGOING);
			assertEquals(ControlState.WAIT_FOR_INIT_WALK_POSITION, control.getState());
			track.addToTrack(new TimestampedPosition(2, 5, 0, 0));

			control.finishInitWalk();
			await(() -> mobile.getState() == MobileState.WAIT_FOR_INIT_WALK_COMPLETION);
			// A position after finishInitWalk lets both sides complete initialization.
			track.addToTrack(new TimestampedPosition(3, 10, 0, 0));
			await(() -> mobile.getState() == MobileState.INITIALIZATION_COMPLETED);
			assertEquals(ControlState.INITIALIZATION_COMPLETED, control.getState());

			// the walk went east but was to go north: later steps are turned onto the route
			track.addToTrack(new TimestampedPosition(4, 15, 0, 0));
			final PositionTrack controlTrack = CompCtrl.getTrackRepository().getTrack(CompCtrl.getLocalId());
			await(() -> controlTrack.getLastPosition().timestamp == 4);
			// The walk went from (0, 0) to (10, 0) and the route from (10, 10) to (10, 20), which
			// gives a 90° turn plus a shift by (10, 10); (15, 0) turned gives (0, 15), and shifted
			// it gives (10, 25).
			assertEquals(10, controlTrack.getLastPosition().x, 1e-3);
			assertEquals(25, controlTrack.getLastPosition().y, 1e-3);
		} finally {
			// Shutting down in finally releases the sockets even when an assertion fails.
			mobile.shutdown();
			deviceManager.shutdown();
			CompCtrl.reset();
		}
	}
}
