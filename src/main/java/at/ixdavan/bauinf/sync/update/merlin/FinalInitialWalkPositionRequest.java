/*
 * A fieldless request: nothing is written or read, its capacity is zero, and any two instances
 * compare equal.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;

public class FinalInitialWalkPositionRequest extends MerlinDataUpdate {

    /**
     * This no-argument constructor is both the decoding entry point and the only way to create an
     * instance.
     */
    public FinalInitialWalkPositionRequest() {}

    @Override
    public boolean equals(final Object otherDataUpdate) {
        boolean isEqual;
        // Equality depends only on the type, which keeps it consistent with the constant hash of
        // 0.
        if (otherDataUpdate instanceof FinalInitialWalkPositionRequest) {
            isEqual = true;
        }
        else {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int getNeededBufferCapacity() {
        return 0;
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
}
