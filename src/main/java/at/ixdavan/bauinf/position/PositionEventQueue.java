/*
 * Lets producers hand positions to consumers through a queue instead of a direct call. updateAll
 * wraps the source and position into one PositionEvent and queues it through the
 * ObservableEventQeue base. The notificator expects that single event as its first argument and
 * unwraps it into an update call on each consumer.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObservableEventQeue;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

public class PositionEventQueue
        extends
        ObservableEventQeue<PositionEventQueue.PositionEvent, PositionConsumer> {

    public PositionEventQueue() {
        super(new ObserverManager2<PositionConsumer>(
                        new ConsumerNotificator()));
    }

    /**
     * The cast only succeeds if startAsDaemon returns a PositionEventQueue, such as the instance
     * it was called on.
     */
    public static PositionEventQueue createStarted() {
        return (PositionEventQueue) new PositionEventQueue()
                .startAsDaemon("position event queue");
    }

    public void updateAll(PositionProvider src, TimestampedPosition position) {
        super.queue(new PositionEvent(src, position));
    }

    private static class ConsumerNotificator
            implements
            ObserverNotificator<PositionConsumer> {

        @Override
        public void notify(PositionConsumer listener, Object... list) {
            PositionEvent e = (PositionEvent) list[0];
            listener.update(e.src, e.p);
        }
    }

    /**
     * Keeps the source and the position together so they travel through the queue as one element.
     */
    protected static class PositionEvent {

        private final PositionProvider src;
        private final TimestampedPosition p;

        PositionEvent(PositionProvider src, TimestampedPosition p) {
            this.src = src;
            this.p = p;
        }
    }
}
