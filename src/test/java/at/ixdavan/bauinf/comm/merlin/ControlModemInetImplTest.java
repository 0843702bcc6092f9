/*
 * Runs the control station's IP modem and a NetworkManager peer in one JVM on a free port,
 * connects the peer to the control, and checks one registration round trip. The peer sends a
 * DeviceRegistration wrapped with its id, and the control hands the inner update to its
 * UpdateConsumer together with the sender's modem number. That number then addresses the
 * confirmation back to the peer. Both sides' callbacks are collected in blocking queues that the
 * test polls with timeouts. The static state in CompCtrl is reset before the test and again after
 * it.
 */
package at.ixdavan.bauinf.comm.merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistration;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistrationConfirmation;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The control station's modem over IP registers a mobile unit. The mobile unit's own modem also
 * listens on the network port, so on one host it is played by a plain NetworkManager peer.
 */
public class ControlModemInetImplTest {

	@Test
	public void registersMobileUnitAndConfirms() throws Exception {
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so
		// that the port is unused when the modem and the peer bind it.
		ServerSocket s = new ServerSocket(0);
		Properties props = new Properties();
		props.put("network_port", Integer.toString(s.getLocalPort()));
		s.close();
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));
		CompCtrl.reset();
		CompCtrl.setLocalId(UUID.randomUUID());

		// Each entry holds the sender's modem number and the unwrapped update, so entry 0 can
		// later address the reply.
		final BlockingQueue<Object[]> atControl = new LinkedBlockingQueue<Object[]>();
		ControlModemInetImpl control = new ControlModemInetImpl();
		control.setUpdateConsumer(new UpdateConsumer() {
			public void recvUpdate(short senderModem, MerlinDataUpdate update) {
				atControl.add(new Object[] { senderModem, update });
			}
		});
		final BlockingQueue<DataUpdate> atMobile = new LinkedBlockingQueue<DataUpdate>();
		final BlockingQueue<HostInfo> connected = new LinkedBlockingQueue<HostInfo>();
		// The comm package's UpdateConsumer is named in full because the unqualified name in this
		// package is the modem's own consumer interface.
		NetworkManager mobile = new NetworkManager(new at.ixdavan.bauinf.comm.UpdateConsumer() {
			public void recvUpdate(DataUpdate update) {
				atMobile.add(update);
			}

			public void newConnectionAvailable(HostInfo host) {
				connected.add(host);
			}
		}, false);
		try {
			assertTrue(control.init());
			assertTrue(mobile.goOnline());
			HostInfo controlHost = new HostInfo("control", new InetSocketAddress("127.0.0.1", NetworkManager.PORT), false);
			assertTrue(mobile.connectTo(controlHost, 2000, false));
			// Nothing is sent until the peer reports the new connection; the test gives up after
			// ten seconds.
			assertNotNull("not connected", connected.poll(10, TimeUnit.SECONDS));

			UUID mobileId = UUID.randomUUID();
			assertTrue(mobile.send(new WrappedMerlinUpdate(mobileId, new DeviceRegistration(mobileId)), controlHost));
			Object[] received = atControl.poll(10, TimeUnit.SECONDS);
			assertNotNull("no registration", received);
			assertEquals(new DeviceRegistration(mobileId), received[1]);

			// The modem number was boxed as a Short when it was stored, so the cast restores it
			// for send.
			assertTrue(control.send((Short) received[0], new DeviceRegistrationConfirmation()));
			DataUpdate answer = atMobile.poll(10, TimeUnit.SECONDS);
			assertNotNull("no confirmation", answer);
			assertEquals(new DeviceRegistrationConfirmation(), ((WrappedMerlinUpdate) answer).getUpdate());
		} finally {
			mobile.shutdown();
			control.shutdown();
			CompCtrl.reset();
		}
	}
}
