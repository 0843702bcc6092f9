/*
 * Control side of the Merlin link over the network: each connection that NetworkManager reports
 * becomes a MobileEntry with an address derived from its host, and send looks hosts up by that
 * address. An incoming update is matched to an entry by sender UUID. The first update from an
 * unknown UUID claims the first entry that has no UUID yet, so a connection must be reported
 * before its updates can be attributed.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.WrappedMerlinUpdate;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ControlModemInetImpl extends AbstractModem implements ControlModem {
	private static final Logger log = Logger.getLogger("at.ixdavan.bauinf.comm.merlin.ControlModemInetImpl");
	
	private final Vector<MobileEntry> connectedMobileUnits = new Vector<>();
	private final NetworkManager networkManager;

	
	private static class MobileEntry {
		public UUID uuid;
		public final HostInfo host;
		public final short mobileModemAddr;
		
		public MobileEntry(HostInfo host) {
			this.host = host;
			this.mobileModemAddr = MobileModemInetImpl.createModemAddress(host);
		}
	}

	public ControlModemInetImpl() {
		networkManager = new NetworkManager(new at.ixdavan.bauinf.comm.UpdateConsumer() {

			// Both callbacks synchronize on this anonymous consumer, so wait(500) releases the
			// monitor and lets newConnectionAvailable add the entry and wake this thread.
			@Override
			public synchronized void recvUpdate(DataUpdate update) {
				at.ixdavan.bauinf.comm.merlin.UpdateConsumer merlinDataConsumer = consumer;
				if (merlinDataConsumer != null) {
					if (update instanceof WrappedMerlinUpdate) {
						final UUID senderId = update.getDeviceId();
						MobileEntry entry = getEntry(senderId);
						
						// Tries at most twice to bind the sender, waiting up to 500 ms after each
						// failed try, so about one second before the update is dropped.
						for (int i = 0; i < 2 && entry == null; i++) {
							entry = setUuidOfMobileEntry(senderId);
							if (entry == null) {
								try {
									wait(500);
								} catch (InterruptedException e) {
									log.debug("interrupted while waiting");
								}
							}
						}
						
						MerlinDataUpdate merlinUpdate = ((WrappedMerlinUpdate) update).getUpdate();
						if (entry != null) {
							merlinDataConsumer.recvUpdate(entry.mobileModemAddr, merlinUpdate);
						} else {
							log.error("no connection known for sender " + senderId + ", update dropped");
						}
					} else {
						log.error("received data update of unknown type: " + update.getClass().getName());
					}
				} else {
					log.warn("no data consumer");
				}
			}

			@Override
			public synchronized void newConnectionAvailable(HostInfo remote) {
				log.debug("new connection available to " + remote);
				MobileEntry newEntry = new MobileEntry(remote);
				connectedMobileUnits.add(newEntry);
				// Wakes a recvUpdate that is waiting for an unbound entry to appear.
				notifyAll();
				notifyListeners(newEntry.mobileModemAddr, Status.NEW_CONNECTION);
			}
		});
	}
	
	private MobileEntry setUuidOfMobileEntry(UUID senderId) {
		synchronized (connectedMobileUnits) {
			MobileEntry entry = null;
			boolean associated = false;
			
			// Takes the first unbound entry in list order; further unbound entries are only logged
			// and stay unbound.
			for (MobileEntry temp : connectedMobileUnits) {
				if (temp.uuid == null) {
					if (!associated) {
						entry = temp;
						temp.uuid = senderId;
						associated = true;
					} else {
						log.fatal("more than one not yet associated mobile units exist. Association is random");
					}
				}
			}
			
			return entry;
		}
	}

	@Override
	public boolean send(short mobileModemAddr, MerlinDataUpdate update) {
		HostInfo host = getHost(mobileModemAddr);
		boolean success;
		if (host != null) {
			// Wraps the update with this component's id, so the receiver can tell the sender by
			// UUID; an unknown address returns false without sending.
			WrappedMerlinUpdate wrapped = new WrappedMerlinUpdate(CompCtrl.getLocalId(), update);
			success = networkManager.send(wrapped, host);
		} else {
			log.error("modem #"+mobileModemAddr+" is unknown");
			success = false;
		}
		return success;
	}

	@Override
	public boolean init() {
		// Goes online only when not already online, so calling init twice keeps the existing
		// state.
		boolean result = networkManager.isOnline();
		if (!result) {
			result = networkManager.goOnline();
		}
		return result;
	}

	@Override
	public void shutdown() {
		networkManager.shutdown();
	}

	private HostInfo getHost(short modemAddress) {
		synchronized (connectedMobileUnits) {
			// Returns the host of the first entry in list order that has this address.
			for (MobileEntry temp : connectedMobileUnits) {
				if (temp.mobileModemAddr == modemAddress) {
					return temp.host;
				}
			}
		}

		return null;
	}
	
	private MobileEntry getEntry(UUID senderId) {
		synchronized (connectedMobileUnits) {
			for (MobileEntry temp : connectedMobileUnits) {
				if (temp.uuid != null) {
					if (temp.uuid.equals(senderId)) {
						return temp;
					}
				}
			}
		}

		return null;
	}
}
