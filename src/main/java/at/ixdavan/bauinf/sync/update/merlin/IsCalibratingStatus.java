/*
 * Fieldless status message whose presence is the information. It encodes to zero bytes, decodes
 * nothing, and every instance equals every other with a constant hash.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;

public class IsCalibratingStatus extends MerlinDataUpdate {

	/** Constructor needed for serialization */
    public IsCalibratingStatus() {}

	@Override
	public boolean equals(final Object other) {
		return other instanceof IsCalibratingStatus;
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
