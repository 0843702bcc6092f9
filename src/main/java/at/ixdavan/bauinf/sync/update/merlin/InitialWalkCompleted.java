/*
 * Fieldless notification: its payload is empty, toBuffer returns the buffer untouched, and all
 * instances are equal with hash 0. Its own encoding adds no bytes beyond the message type.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;

public class InitialWalkCompleted extends MerlinDataUpdate {
    /** Constructor needed for serialization */
    public InitialWalkCompleted() {}

    @Override
    public boolean equals(final Object other) {
        return other instanceof InitialWalkCompleted;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void initFromBuffer(final ByteBuffer buffer) {
        // nothing to do
    }

    @Override
    public ByteBuffer toBuffer(final ByteBuffer buffer) {
        return buffer;
    }

    @Override
    public int getNeededBufferCapacity() {
        return 0;
    }
}
