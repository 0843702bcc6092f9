/*
 * Float-precision timestamped position tagged by its type. equals rejects anything that is not an
 * InitialWalkPosition and otherwise compares the fields as SimplePositionFloat does.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class InitialWalkPosition extends SimplePositionFloat {
    /** Constructor needed for serialization */
    public InitialWalkPosition() {}

    public InitialWalkPosition(final TimestampedPosition timedPos) {
        super(timedPos);
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof InitialWalkPosition) {
            return super.equals(other);
        }
        else {
            return false;
        }
    }
}
