/*
 * Keeps one control-side endpoint pair for each mobile modem address on a control modem, creates
 * it when a DeviceRegistration arrives, and routes every later update to that address's
 * MobileDeviceProxy. An entry counts as fully registered once any non-registration update from it
 * has been handled. A registration that arrives after that point is treated as a restarted device:
 * the old entry is shut down, removed and replaced. Listeners hear ENTRY_ADDED and ENTRY_REMOVED,
 * and each new device id is looked up in the database from CompCtrl and inserted as an Identity if
 * it is absent.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.ControlModem;
import at.ixdavan.bauinf.comm.merlin.StatusListener;
import at.ixdavan.bauinf.comm.merlin.UpdateConsumer;
import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Identity;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistration;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DeviceManager implements StatusListener, UpdateConsumer {

	private final ControlModem modem;
	private InitialRoute initialRoute;
	private final ListenerManager listeners;

	/**
	 * Keyed by modem address, so each address holds at most one entry.
	 */
	private final HashMap<Short, ManagedEntry> managedDevices = new HashMap<Short, ManagedEntry>();

	private static final Logger log = Logger.getLogger(DeviceManager.class.getName());

	/**
	 * 
	 * @param modem This DeviceManager assumes exclusive use of modem
	 */
	public DeviceManager(ControlModem modem) {
		this.modem = modem;
		modem.setUpdateConsumer(this);
		// Connection events are received but only logged.
		modem.addListener(this);
		listeners = new ListenerManager();
	}

	public void shutdown() {
		for (ManagedEntry entry : managedDevices.values()) {
			entry.controlLocal.shutdown();
			entry.mobileProxy.shutdown();
		}
		if (modem != null) {
			modem.shutdown();
		}
		listeners.removeAll();
	}

	@Override
	public void lostConnection(short modemAddress) {
		log.debug("lost connection to modem available: " + modemAddress);
	}

	@Override
	public void newConnectionAvailable(short modemAddress) {
		log.debug("new connection to modem available: " + modemAddress);
	}

	@Override
	public void recvUpdate(short modemAddress, MerlinDataUpdate update) {
		log.debug("received update from modem #" + modemAddress + " " + update.getClass().getName() + " " + modemAddress);

		ManagedEntry entry = managedDevices.get(modemAddress);
		boolean isRegistration = update instanceof DeviceRegistration;

		// registration update?
		if (isRegistration) {

			// Registrations repeated before completion, such as the mobile side's periodic
			// resends, do not create a new entry; they fall through to the existing one.
			if (entry == null || entry.isRegistrationCompletedOnBothSides()) {
				// it is a new device or a restarted device:
				DeviceRegistration registration = (DeviceRegistration) update;

				// it is a restarted device:
				if (entry != null && entry.isRegistrationCompletedOnBothSides()) {
					log.info("instance on modem #" + modemAddress + " has been restarted, shutdown old representation");
					// remove old entry
					entry.controlLocal.shutdown();
					entry.mobileProxy.shutdown();
					managedDevices.remove(modemAddress);
					listeners.notifyAll(ListenerManager.Event.ENTRY_REMOVED, entry);
				}

				log.info("creating endpoint for modem #" + modemAddress);
				ControlDeviceLocal controlDeviceLocal = new ControlDeviceLocal();
				MobileDeviceProxy mobileProxy = new MobileDeviceProxy(modem, modemAddress, controlDeviceLocal,
						registration.getDeviceId());
				// The proxy and the local control device refer to each other. The back link is set
				// after construction because the proxy needs controlDeviceLocal to be built first.
				controlDeviceLocal.setMobileDevice(mobileProxy);
				entry = new ManagedEntry(mobileProxy, controlDeviceLocal);
				managedDevices.put(modemAddress, entry);
				listeners.notifyAll(ListenerManager.Event.ENTRY_ADDED, entry);

				// The database check runs after the listeners have been told of the new entry.
				checkOrCreateDbForNewDevice(mobileProxy);
			}
		}

		if (entry != null) {
			// Registration updates are forwarded as well, so a new proxy also sees the message
			// that created it.
			entry.mobileProxy.recvUpdate(modemAddress, update);

			if (!isRegistration) {
				// Any other update proves that the mobile side has moved past registration, so a
				// later registration means a restart.
				entry.setRegistrationCompletedOnBothSides(true);
			}
		} else {
			// An update that is not a registration, from an address with no entry, is dropped.
			log.error("update received from unknown device: " + modemAddress);
		}

	}

	private void checkOrCreateDbForNewDevice(MobileDeviceProxy mobileProxy) {
		UUID id = mobileProxy.getId();
		String cadmsName = "modem #" + mobileProxy.getMobileModemAddress();
		CadmsDB db = CompCtrl.getDataBase();
		// Without a database, nothing is checked or inserted.
		if (db != null) {
			Identity ident = null;
			try {
				ident = db.getIdentity(id);
			} catch (SQLException e) {
				// On an SQLException, ident stays null, so an insert is still attempted.
				log.error("could not load identity from database", e);
			}

			if (ident == null) {
				// we have to add a new identity to the database
				ident = new Identity(id, cadmsName, "automatically inserted when modem connected", null, null, null,
						null);

				try {
					db.setNewIdentity(ident);
					db.commit();
					log.info("added new identity to database, UUID: " + id);
				} catch (Exception e) {
					log.error("could not save new identity", e);
				}

			}
		}
	}

	public boolean addListener(DeviceManagerListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(DeviceManagerListener listener) {
		return listeners.remove(listener);
	}

	public InitialRoute getInitialRoute() {
		return initialRoute;
	}

	public void setInitRoute(InitialRoute initRoute) {
		this.initialRoute = initRoute;
	}

	/**
	 * 
	 * @return a defensive copy of all devices currently managed. The devices
	 *         appear in the order their entries were created.
	 */
	public List<ManagedEntry> getMobileDevices() {
		ArrayList<ManagedEntry> returnList = new ArrayList<ManagedEntry>(managedDevices.values());
		// Sorting by creation number gives creation order instead of the HashMap's arbitrary
		// order.
		Collections.sort(returnList);
		return returnList;
	}

	private static class ListenerManager extends ObserverManager2<DeviceManagerListener> {

		private enum Event {
			ENTRY_ADDED, ENTRY_REMOVED
		}

		public ListenerManager() {
			super(new ObserverNotificator<DeviceManagerListener>() {

				@Override
				public void notify(DeviceManagerListener listener, Object... params) {
					// The parameters are the event followed by the entry, in the order they are
					// passed to notifyAll.
					Event event = (Event) params[0];
					ManagedEntry entry = (ManagedEntry) params[1];
					switch (event) {
					case ENTRY_ADDED:
						listener.entryAdded(entry);
						break;
					case ENTRY_REMOVED:
						listener.entryRemoved(entry);
						break;
					default:
						throw new RuntimeException("unknown event " + event);
					}
				}
			});
		}

	}

	public static class ManagedEntry implements Comparable<ManagedEntry> {
		public final MobileDeviceProxy mobileProxy;
		public final ControlDeviceLocal controlLocal;

		private boolean registrationCompletedOnBothSides = false;

		/**
		 * This static counter is shared by every entry in the process and numbers them 0, 1, 2 and
		 * so on as they are created.
		 */
		private static int globalCreationNumberCounter = 0;

		private final Integer globalCreationNumber;

		private ManagedEntry(MobileDeviceProxy mobileProxy, ControlDeviceLocal controlLocal) {
			this.mobileProxy = mobileProxy;
			this.controlLocal = controlLocal;
			globalCreationNumber = globalCreationNumberCounter++;
		}

		private boolean isRegistrationCompletedOnBothSides() {
			return registrationCompletedOnBothSides;
		}

		private void setRegistrationCompletedOnBothSides(boolean registrationCompletedOnBothSides) {
			this.registrationCompletedOnBothSides = registrationCompletedOnBothSides;
		}

		@Override
		public int compareTo(ManagedEntry o) {
			// A restarted device receives a new, higher number, so its replacement entry sorts
			// after every older entry.
			return globalCreationNumber.compareTo(o.globalCreationNumber);
		}
	}

}
