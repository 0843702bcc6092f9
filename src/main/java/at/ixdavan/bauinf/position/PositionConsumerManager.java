/*
 * Sends one position to every registered consumer through ObserverManager2, whose notificator
 * unpacks the source and position arguments again.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

public class PositionConsumerManager extends ObserverManager2<PositionConsumer> {

    public PositionConsumerManager() {
        super(new ConsumerNotificator());
    }

    public void updateAll(PositionProvider src, TimestampedPosition position) {
        super.notifyAll(src, position);
    }

    private static class ConsumerNotificator implements ObserverNotificator<PositionConsumer> {

        @Override
        public void notify(PositionConsumer listener, Object... list) {
            // The argument order must match updateAll, with the provider first and the position
            // second. Any other order fails with a ClassCastException.
            listener.update((PositionProvider) list[0], (TimestampedPosition) list[1]);
        }
    }
}
