/*
 * Callback that receives each position a provider emits, with that provider as the source.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface PositionConsumer {

    public void update(PositionProvider src, TimestampedPosition position);

}
