/*
 * Sends a MerlinDataUpdate inside the byte-array update. The constructor serializes it once with
 * MerlinProtocol, and getUpdate decodes the stored bytes again on every call.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.comm.merlin.MerlinProtocol;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;

import java.util.UUID;

/**
 * Wrapper message that embeds a serialized merlin message as byte array data.
 */
public class WrappedMerlinUpdate extends ByteArrayUpdate {

	public WrappedMerlinUpdate() {
		// empty constructor for initFromBuffer()
	}

	public WrappedMerlinUpdate(final UUID deviceId, final MerlinDataUpdate innerUpdate) {
		super(deviceId, MerlinProtocol.serializeToArray(innerUpdate));
	}

	public MerlinDataUpdate getUpdate() {
		return MerlinProtocol.decodePacket(this.getData());
	}
}
