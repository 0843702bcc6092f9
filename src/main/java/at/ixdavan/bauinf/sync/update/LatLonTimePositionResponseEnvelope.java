/*
 * Carries the answer to a position query as two ints, the query id and the number of positions in
 * the result, after the device UUID. Equality and hashing defer to the wrapped response.
 */
package at.ixdavan.bauinf.sync.update;

import com.beltavio.db.query.LatLonTimePositionResponse;

import java.nio.ByteBuffer;
import java.util.UUID;

public class LatLonTimePositionResponseEnvelope extends DataUpdate {
	/**
	 * Two 4-byte ints.
	 */
	private static final int BUFFER_SIZE = 8;
	private LatLonTimePositionResponse response;
	
	public LatLonTimePositionResponseEnvelope() {		
	}
	
	public LatLonTimePositionResponseEnvelope(UUID deviceId, LatLonTimePositionResponse response_) {
		super(deviceId);
		response = response_;
	}
	
	public LatLonTimePositionResponse getResponse() {
		return response;
	}

	@Override
	protected void initFromBufferInternal(ByteBuffer buffer) {
		// Arguments are evaluated left to right, so the first int read is the query id, matching
		// the write order in toBufferInternal.
		response = new LatLonTimePositionResponse(buffer.getInt(), buffer.getInt());
	}

	@Override
	protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
		buffer.putInt(response.getQueryId());
		buffer.putInt(response.getPositionsInResult());
		return buffer;
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		if (obj instanceof LatLonTimePositionResponseEnvelope) {
			final LatLonTimePositionResponseEnvelope other = (LatLonTimePositionResponseEnvelope) obj;
			return response.equals(other.response);
		}
		return false;
	}

	@Override
	protected int hashCodeInternal() {
		return response.hashCode();
	}

	@Override
	public String toString() {
		return response.toString();
	}

	@Override
	protected int getNeededBufferCapacitiyInternal() {
		return BUFFER_SIZE;
	}
}
