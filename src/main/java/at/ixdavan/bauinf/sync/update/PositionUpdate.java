/*
 * Base for position updates. It holds a TimestampedPosition and scales its timestamp on the way to
 * and from the network, with hashing based only on that timestamp.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class PositionUpdate extends DataUpdate {
	protected TimestampedPosition timedPos;
	// scale factors between local timestamps and their network representation
	private static double TIMESTAMP_TO_NETWORK_FACTOR;
	private static double TIMESTAMP_FROM_NETWORK_FACTOR;
	
	static {
		// Read once at class load. With network_ms_timestamp true, a timestamp of 12.5 goes out as
		// 12500.0 and comes back as 12.5, so both ends need the same setting.
		boolean msInSec = PrefsRepository.getPrefs("General").getBoolean("network_ms_timestamp", false);
		if (msInSec) {
			TIMESTAMP_TO_NETWORK_FACTOR = 1000.0;
			TIMESTAMP_FROM_NETWORK_FACTOR = 1.0/1000.0;
		} else {
			TIMESTAMP_TO_NETWORK_FACTOR = 1.0;
			TIMESTAMP_FROM_NETWORK_FACTOR = 1.0;
		}
	}
	
	protected PositionUpdate() {		
	}
	
	protected PositionUpdate(UUID deviceId, TimestampedPosition pos) {
		super(deviceId);
		timedPos = pos;
	}
	
	public final TimestampedPosition getTimedPosition() {
		return timedPos;
	}
	
	@Override
	protected final int hashCodeInternal() {
		// A null position hashes as 0.0, whose raw bits are zero.
		long ts = Double.doubleToRawLongBits(timedPos != null ? timedPos.timestamp : 0.0);
		return (int) (ts ^ (ts >>> 32));
	}

	protected static final void initTimestamp(ByteBuffer buffer, TimestampedPosition timedPos) {
		timedPos.timestamp = buffer.getDouble()*TIMESTAMP_FROM_NETWORK_FACTOR;
	}

	protected static final void putTimestamp(ByteBuffer buffer, TimestampedPosition timedPos) {
		buffer.putDouble(timedPos.timestamp*TIMESTAMP_TO_NETWORK_FACTOR);
	}

}
