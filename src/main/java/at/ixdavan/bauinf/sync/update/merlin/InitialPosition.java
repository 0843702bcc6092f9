/*
 * Uses the same float-precision position layout as SimplePositionFloat and is told apart by type.
 * equals requires the other object to be an InitialPosition before it compares timestamp and
 * coordinates.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class InitialPosition extends SimplePositionFloat {
    /** Constructor needed for serialization */
    public InitialPosition() {}

    public InitialPosition(final TimestampedPosition timedPos) {
        super(timedPos);
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof InitialPosition) {
            return super.equals(other);
        }
        else {
            return false;
        }
    }

}
