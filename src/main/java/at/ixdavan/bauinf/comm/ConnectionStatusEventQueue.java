/*
 * Broadcasts connection changes to ConnectionStatusListener observers through an event queue.
 * newConnection and connectionLost wrap their arguments in a StatusEvent and queue it, and the
 * inherited queue hands each event to ListenerNotificator, which picks the listener method by the
 * event's type. Instances come only from createStarted, which starts the queue as a daemon under a
 * fixed name.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.utils.ObservableEventQeue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

class ConnectionStatusEventQueue
extends ObservableEventQeue<ConnectionStatusEventQueue.StatusEvent, ConnectionStatusListener>{
	
	
	private ConnectionStatusEventQueue(){
		super(new ObserverManager2<ConnectionStatusListener>(new ListenerNotificator()));
	}
	
	
	/**
	 * The cast holds only as long as startAsDaemon returns the queue it was called on.
	 */
	public static ConnectionStatusEventQueue createStarted(){
		return (ConnectionStatusEventQueue) new ConnectionStatusEventQueue()
				.startAsDaemon("connection status queue");
	}
	
	
	private static class ListenerNotificator
	implements ObserverNotificator<ConnectionStatusListener>{

		@Override
		public void notify(ConnectionStatusListener listener,
				Object... arguments) {
			// The event is expected as the first argument; any other object there fails the cast
			// with ClassCastException.
			StatusEvent event = (StatusEvent) arguments[0];
			switch(event.TYPE){
			case NEW_CONNECTION:
				listener.newConnectionAvailable(event.HOST_INFO, event.STATUS);
				break;
			case LOST_CONNECTION:
				listener.lostConnection(event.HOST_INFO, event.STATUS);
				break;
			default:
				throw new IllegalArgumentException("unknown type: "+event.TYPE);
			}
		}
		
	}
	
	protected static class StatusEvent{
		public final ConnectionStatus STATUS;
		public final HostInfo HOST_INFO;
		public final Type TYPE;
		
		public enum Type{
			NEW_CONNECTION,
			LOST_CONNECTION,
		}
		
		StatusEvent(ConnectionStatus status, Type type, HostInfo hostInfo){
			this.STATUS = status;
			this.TYPE = type;
			this.HOST_INFO = hostInfo;
		}
	}
	
	/*
	 * public methods
	 */


	public void connectionLost(ConnectionStatus status, HostInfo hostInfo) {
		queue(new StatusEvent(status, StatusEvent.Type.LOST_CONNECTION, hostInfo));
	}

	public void newConnection(ConnectionStatus status, HostInfo hostInfo) {
		queue(new StatusEvent(status, StatusEvent.Type.NEW_CONNECTION, hostInfo));
	}

	
}
