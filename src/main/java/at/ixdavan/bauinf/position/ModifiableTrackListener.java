/*
 * Callbacks sent by ModifiablePositionTrack: one for each accepted position, one for a
 * globalization, and one when positions from a timestamp onward were transformed.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

public interface ModifiableTrackListener {

    void update(ModifiablePositionTrack track, TimestampedPosition update);

    void globalizationChanged(ModifiablePositionTrack track, LocalToWorldMapping changedMapping);

    void trackChanged(ModifiablePositionTrack track, double timestamp);
}
