/*
 * A payload-free update: it reads nothing, reserves zero bytes and hashes to 0, and its
 * equalsInternal returns false for every other update, including another instance of this class.
 */
package at.ixdavan.bauinf.sync.update;

import java.nio.ByteBuffer;

public class UnknownQueryMessage extends DataUpdate {

    @Override
    protected boolean equalsInternal(DataUpdate other) {
        return false;
    }

    @Override
    protected int getNeededBufferCapacitiyInternal() {
        return 0;
    }

    @Override
    protected int hashCodeInternal() {
        return 0;
    }

    @Override
    protected void initFromBufferInternal(ByteBuffer buffer) {
    }

    @Override
    protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
        return null;
    }
}
