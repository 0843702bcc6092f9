/*
 * Shared base for both modem kinds: it holds the Merlin update consumer that subclasses read on
 * each received update, and a listener registry. Subclasses call notifyListeners with a modem
 * address and a Status, which the registry passes to the notificator.
 */
package at.ixdavan.bauinf.comm.merlin;

import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

public abstract class AbstractModem implements Modem {
	protected UpdateConsumer consumer;
	private final ObserverManager2<StatusListener> listener = new ObserverManager2<>(new StatusListenerNotificator());
	
	@Override
	public final void setUpdateConsumer(UpdateConsumer consumer) {
		this.consumer = consumer;
	}

	@Override
	public final boolean addListener(StatusListener listener) {
		return this.listener.add(listener);
	}

	@Override
	public final boolean removeListener(StatusListener listener) {
		return this.listener.remove(listener);
	}

	protected enum Status {
		NEW_CONNECTION,
		LOST_CONNECTION;
	}
	
	protected final void notifyListeners(short modemAddress, Status connection) {
		listener.notifyAll(modemAddress, connection);
	}
	
	/**
	 * Expects the arguments in the order notifyListeners passes them: the boxed short address
	 * first, then the Status, which selects the listener callback.
	 */
	private static class StatusListenerNotificator implements ObserverNotificator<StatusListener> {

		@Override
		public void notify(StatusListener listener, Object... args) {
			final short modemAddress = (Short) args[0];
			final Status connection = (Status) args[1];
			
			switch (connection) {
			case NEW_CONNECTION:
				listener.newConnectionAvailable(modemAddress);
				break;
			case LOST_CONNECTION:
				listener.lostConnection(modemAddress);
				break;
			}
		}
		
	}
}
