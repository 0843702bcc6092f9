package at.ixdavan.bauinf.sync.update;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An update message requesting the current maximum number of positions to display.
 * It carries no content.
 */
public class MaxPositionsLimitQuery extends DataUpdate {

	public MaxPositionsLimitQuery() {
	}

	public MaxPositionsLimitQuery(UUID deviceId) {
		super(deviceId);
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		// No content, so equality is by identity only; hashCodeInternal returns a constant.
		return this == obj;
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
		// no content
	}

	@Override
	protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
		return buffer;
	}
}
