/*
 * A float-precision timestamped position marked by its type. equals accepts only this type and
 * then defers to the field comparison in SimplePositionFloat, so other subtypes with identical
 * values are not equal.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class FinalInitialWalkPosition extends SimplePositionFloat {

    /** Constructor needed for serialization */
    public FinalInitialWalkPosition() {}

    public FinalInitialWalkPosition(final TimestampedPosition timedPos) {
        super(timedPos);
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof FinalInitialWalkPosition) {
            return super.equals(other);
        }
        else {
            return false;
        }
    }

}
