/*
 * Delivers received data updates to IncommingDataHandler observers through an event queue. Each
 * DataEvent pairs a list of updates with the host it came from, and ListenerNotificator passes
 * both to handleData.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.utils.ObservableEventQeue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.List;

public class IncommingDataEventQeue
extends ObservableEventQeue<IncommingDataEventQeue.DataEvent, IncommingDataHandler>{

	
	public IncommingDataEventQeue(){
		super(new ObserverManager2<IncommingDataHandler>(new ListenerNotificator()));
	}
	
	
	/**
	 * The cast relies on startAsDaemon returning this same queue.
	 */
	public static IncommingDataEventQeue createStarted(){
		return (IncommingDataEventQeue) new IncommingDataEventQeue()
				.startAsDaemon("incomming data status queue");
	}
	
	
	private static class ListenerNotificator
	implements ObserverNotificator<IncommingDataHandler>{

		@Override
		public void notify(IncommingDataHandler listener,
				Object... arguments) {
			// The event must be the first argument, or the cast fails with ClassCastException.
			DataEvent event = (DataEvent) arguments[0];
			listener.handleData(event.DATA, event.SOURCE);
		}
		
	}
	
	public static class DataEvent{
		final List<DataUpdate> DATA;
		final HostInfo SOURCE;
		
		public DataEvent(List<DataUpdate> data, HostInfo source) {
			this.DATA = data;
			this.SOURCE = source;
		}
		
	}
}
