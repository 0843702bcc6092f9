package com.beltavio.android.backend.comm.ruag.ble;

import at.ixdavan.bauinf.utils.ObservableEventQeue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

/**
 * thread save queue which is used to notify about connection state changes. This notification is
 * done with a single thread (the one processing the queue).
 *
 * @see IsuConnectionEventQueue.ConnectionEvent
 */
class IsuConnectionEventQueue extends ObservableEventQeue<IsuConnectionEventQueue.ConnectionEvent, IsuConnectionListener> {
    private IsuConnectionEventQueue() {
        // Observers are called through MyNotificator, which unpacks a ConnectionEvent from the
        // first argument.
        super(new ObserverManager2<>(new MyNotificator()));
    }

    /**
     * @return started event-queue
     */
    public static IsuConnectionEventQueue createStarted() {
        // Runs as a daemon, so this queue does not keep the process alive.
        return (IsuConnectionEventQueue) new IsuConnectionEventQueue().startAsDaemon("ISU connection event queue");
    }

    /**
     * notifies all connection observers about a changed connection-state. See {@link IsuConnectionListener#connectionStateUpdate(IsuProxy,
     * IsuConnectionListener.ConnectionState)} for more information.
     *
     * @see IsuConnectionListener.ConnectionState
     */
    public synchronized void connectionStateUpdate(final IsuProxy isu, final IsuConnectionListener.ConnectionState connectionState) {
        // Only queues the event; listeners are called later on the queue thread, not on the
        // caller's thread.
        super.queue(new ConnectionEvent(isu, connectionState));
    }

    /**
     * calls events for a single {@link IsuConnectionEventQueue.ConnectionEvent}
     */
    private static class MyNotificator implements ObserverNotificator<IsuConnectionListener> {
        @Override
        public void notify(IsuConnectionListener isuConnectionListener, Object... args) {
            // Relies on the queue passing the ConnectionEvent as first argument; any other type
            // fails with a ClassCastException.
            final ConnectionEvent event = (ConnectionEvent) args[0];
            isuConnectionListener.connectionStateUpdate(event.isu, event.state);
        }
    }

    /**
     * container for a single ISU connection-state event
     */
    protected static class ConnectionEvent {
        private final IsuProxy isu;
        private final IsuConnectionListener.ConnectionState state;

        ConnectionEvent(IsuProxy isu, IsuConnectionListener.ConnectionState state) {
            this.isu = isu;
            this.state = state;
        }
    }
}
