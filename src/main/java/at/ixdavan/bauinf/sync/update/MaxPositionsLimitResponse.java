/*
 * Answers a limit query with a single int, the maximum number of positions, as a 4-byte payload.
 * The sending side stamps it with the local device id from CompCtrl.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.utils.CompCtrl;

import java.nio.ByteBuffer;

public class MaxPositionsLimitResponse extends DataUpdate {
	private static final int BUFFER_SIZE = 4;
	private int maxPositionLimit;

	public MaxPositionsLimitResponse() {		
	}
	
	public MaxPositionsLimitResponse(int maxPositionLimit_) {
		super(CompCtrl.getLocalId());
		maxPositionLimit = maxPositionLimit_;
	}
	
	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		// Equal only to another response carrying the same limit, besides the device id.
		return (obj instanceof MaxPositionsLimitResponse)
				&& ((MaxPositionsLimitResponse) obj).maxPositionLimit == maxPositionLimit;
	}

	@Override
	protected int hashCodeInternal() {
		return maxPositionLimit;
	}

	@Override
	protected void initFromBufferInternal(ByteBuffer buffer) {
		maxPositionLimit = buffer.getInt();
	}

	@Override
	protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
		buffer.putInt(maxPositionLimit);
		return buffer;
	}

	@Override
	protected int getNeededBufferCapacitiyInternal() {
		return BUFFER_SIZE;
	}
}
