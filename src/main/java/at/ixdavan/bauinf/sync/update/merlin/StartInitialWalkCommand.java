/*
 * Fieldless command message: nothing is encoded or decoded and its capacity is zero. Equality by
 * type with a constant hash of 0 makes all instances interchangeable.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;

public class StartInitialWalkCommand extends MerlinDataUpdate {

    /** Constructor needed for serialization */
    public StartInitialWalkCommand() {}

	@Override
	public boolean equals(final Object other) {
		return other instanceof StartInitialWalkCommand;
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
