/*
 * Mobile side of the Merlin link: it connects to one master node whose address comes from
 * preferences. Outgoing updates are wrapped, queued, and sent in order whenever the master is
 * connected. Incoming updates are passed on under the master's derived address. A new connection
 * sets the master, notifies listeners and flushes the queue.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MobileModemInetImpl extends AbstractModem implements MobileModem {
	private static final Logger log = Logger.getLogger("at.ixdavan.bauinf.comm.merlin.MobileModemInetImpl");
	
	private HostInfo connectedMaster = null;
	private Vector<WrappedMerlinUpdate> packetsToSend = new Vector<>();
	
	private final NetworkManager networkManager;
	
	public MobileModemInetImpl() {
		networkManager = new NetworkManager(new ClassicConsumer());
	}

	private class ClassicConsumer implements at.ixdavan.bauinf.comm.UpdateConsumer {
		@Override
		public void recvUpdate(DataUpdate update) {
			at.ixdavan.bauinf.comm.merlin.UpdateConsumer merlinDataConsumer = consumer;
			if (merlinDataConsumer != null) {
				if (connectedMaster == null) {
					log.error("received update but not connected to master");
				} else {
					if (update instanceof WrappedMerlinUpdate) {
						MerlinDataUpdate merlinUpdate = ((WrappedMerlinUpdate) update).getUpdate();
						final short controlModemAddr = createModemAddress(connectedMaster);
						merlinDataConsumer.recvUpdate(controlModemAddr, merlinUpdate);
					} else {
						log.error("received data update of unknown type: " + update.getClass().getName());
					}
				}
			}
		}

		@Override
		public void newConnectionAvailable(HostInfo remote) {
			log.debug("new connection available to " + remote);
			connectedMaster = remote;
			notifyListeners(createModemAddress(connectedMaster), Status.NEW_CONNECTION);
			// if connection is available, process pending updates
			processQueue();
		}
	}

	@Override
	public boolean isInRange() {
		// we are in range if we are connected to our master
		boolean result = connectedMaster != null && networkManager.getStatus().isConnected(connectedMaster);
		return result;
	}

	@Override
	public boolean isLoggedOn() {
		// we are logged on if we are online and in range
		return isInRange();
	}

	@Override
	public boolean send(MerlinDataUpdate update, boolean highPriority) {
		// priority is not yet evaluated...TODO
		packetsToSend.add(new WrappedMerlinUpdate(CompCtrl.getLocalId(), update));
		boolean success = processQueue();
		return success;
	}

	@Override
	public boolean init() {
		boolean result;
		try {
			networkManager.goOnline();
			// The master address comes from the General preferences node, with a loopback default
			// when none is set.
			String masterAddress = PrefsRepository.getPrefs("General").get("network_master", "127.0.0.1");
			networkManager.useMasterNode(masterAddress);
			result = true;
		} catch (IOException e) {
			log.error("could not use master node", e);
			result = false;
		}
		return result;
	}

	@Override
	public void shutdown() {
		networkManager.shutdown();
		packetsToSend.clear();
	}

	private boolean processQueue() {
		boolean result = false;
		if (isInRange()) {
			int sentPackets = -1;
			synchronized (packetsToSend) {
				// Sends in order and stops at the first failure, so later updates never overtake
				// an unsent one.
				for (int i = 0; i < packetsToSend.size(); i++) {
					WrappedMerlinUpdate update = packetsToSend.get(i);
					boolean sent = networkManager.send(update, connectedMaster);
					if (sent) {
						sentPackets = i;
					} else {
						break;
					}
				}
				
				// With five queued and the fourth failing, sentPackets is 2, the first three are
				// removed, and two stay queued for the next flush.
				if (sentPackets >= 0) {
					log.debug("sent " + (sentPackets + 1) + " packets successfully");
					if (sentPackets+1 == packetsToSend.size()) {
						packetsToSend.clear();
					} else {
						packetsToSend.subList(0, sentPackets+1).clear();
					}
				} else {
					log.warn("could not send any packet successfully");
				}
				
				// Returns true only when nothing is left queued; when out of range it returns
				// false and keeps every update.
				result = packetsToSend.isEmpty();
			}
		} else {
			log.warn("not in range of control, cannot send data");
		}
		
		return result;
	}
	
	public static short createModemAddress(HostInfo connectedMaster) {
		int ip = connectedMaster.SOCKET_ADDRESS.hashCode();
		// Keeps the low 16 bits of the socket address hash ORed with its high 16 bits: hash
		// 0x00030004 gives 0x0007. The control side uses the same function, so both ends derive
		// the same address for a host.
		int derivedAddr = (ip | ip >> 16);
		return (short) derivedAddr;
	}
}
