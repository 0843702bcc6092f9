/*
 * Registers a device by its UUID, encoded as two 8-byte longs for a 16-byte payload. Equality and
 * hash both follow the UUID alone.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DeviceRegistration extends MerlinDataUpdate {

	private UUID deviceId;

	/** Constructor needed for serialization */
	public DeviceRegistration() {}

	public DeviceRegistration(final UUID deviceId) {
		this.deviceId = deviceId;
	}

	@Override
	public boolean equals(final Object other) {
		boolean isEqual = false;
		if (other instanceof DeviceRegistration) {
			final DeviceRegistration commandMessage = (DeviceRegistration) other;
			// deviceId must already be set, by the constructor or by initFromBuffer, before equals
			// or hashCode is called, because both dereference it.
			isEqual = this.deviceId.equals(commandMessage.deviceId);
		}
		return isEqual;
	}

	public UUID getDeviceId() {
		return deviceId;
	}

	@Override
	public int hashCode() {
		return deviceId.hashCode();
	}

	@Override
	public void initFromBuffer(final ByteBuffer buffer) {
		this.deviceId = getUuid(buffer);
	}

	@Override
	public ByteBuffer toBuffer(final ByteBuffer buffer) {
		putUuid(buffer, this.deviceId);
		return buffer;
	}

	@Override
	public int getNeededBufferCapacity() {
		return MerlinDataUpdate.BYTES_PER_UUID;
	}
}
