/*
 * Fieldless request message with a zero-byte payload and no-op encode and decode. Equality is by
 * type alone with a constant hash of 0, so the class itself is the whole content.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;

public class InitialPositionRequest extends MerlinDataUpdate {

    /** Constructor needed for serialization */
    public InitialPositionRequest() {}

    @Override
    public boolean equals(final Object other) {
        return other instanceof InitialPositionRequest;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public void initFromBuffer(final ByteBuffer buffer) {
        // empty since there aren't any fields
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
