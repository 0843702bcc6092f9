/*
 * Defines the wire format and identity shared by all updates: a 16-byte device UUID followed by a
 * subclass payload. The final toBuffer, initFromBuffer and getNeededBufferCapacitiy add this
 * header around the subclass's Internal methods. Static helpers encode UUIDs and lat/lon or UTM
 * coordinates, with NaN marking an invalid altitude.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.utils.Coordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class DataUpdate {
	protected static final int BYTES_PER_VECTOR_3D = 24;
	protected static final int BYTES_PER_UUID = 2 * 8;
	protected static final int BYTES_PER_LATLON_COORDINATE = 24;
	/**
	 * Two doubles for easting and northing, one byte each for zone number and letter, and one
	 * double for altitude.
	 */
	protected static final int BYTES_PER_UTM_COORDINATE = 8 + 1 + 1 + 8 + 8;
	protected static final int BYTES_PER_TIMESTAMP = 8;
	
	private static final int BUFFER_SIZE = BYTES_PER_UUID;

	public static final int DEFAULT_PRIORITY = 0;
	private UUID deviceId;
	
	protected DataUpdate() {
		
	}
	
	protected DataUpdate(UUID deviceId) {
		this.deviceId = deviceId;
	}

	public final UUID getDeviceId() {
		return deviceId;
	}
	
	/**
	 * Two updates are equal only when their device ids match and equalsInternal agrees; hashCode
	 * mixes the same two parts, so subclasses must keep both consistent.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof DataUpdate) {
			DataUpdate other = (DataUpdate) obj;
			return deviceId.equals(other.deviceId)
					&& equalsInternal(other);
		}
		return false;
	}
	
	protected abstract boolean equalsInternal(DataUpdate other);
	
	
	@Override
	public final int hashCode() {
		return deviceId.hashCode() ^ hashCodeInternal();
	}
	
	protected abstract int hashCodeInternal();
	
	/**
	 * Needs a device id, so an instance from the no-arg constructor must first go through
	 * initFromBuffer. Writes at the buffer's position; size the buffer with
	 * getNeededBufferCapacitiy or a BufferOverflowException follows.
	 */
	public final ByteBuffer toBuffer(ByteBuffer buffer) {
		if (deviceId == null) {
			throw new IllegalStateException("Cannot serialize to buffer: This instance has not been created by passing a UUID");
		}
		putUuid(buffer, deviceId);
		return toBufferInternal(buffer);
	}
	
	protected abstract ByteBuffer toBufferInternal(ByteBuffer buffer);

	public final void initFromBuffer(ByteBuffer buffer) {
		// Reads the UUID first, mirroring toBuffer, so the buffer must sit at the start of a
		// serialized update.
		deviceId = getUuid(buffer);
		initFromBufferInternal(buffer);
	}
	
	protected static UUID getUuid(ByteBuffer buffer) {
		long uuidMSB = buffer.getLong();
		long uuidLSB = buffer.getLong();
		return new UUID(uuidMSB, uuidLSB);
	}

	protected static void putUuid(ByteBuffer buffer, UUID uuid) {
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
	}
	
	protected static void putLatLon(ByteBuffer buffer, Coordinate latLon) {
		buffer.putDouble(latLon.getLatitude());
		buffer.putDouble(latLon.getLongitude());
		// An invalid altitude is written as NaN, which getLatLonCoordinate turns back into an
		// unset altitude.
		buffer.putDouble(latLon.isAltitudeValid() ? latLon.getAltitude() : Double.NaN);
	}
	
	protected static Coordinate getLatLonCoordinate(ByteBuffer buffer) {
		double lat = buffer.getDouble();
		double lon = buffer.getDouble();
		double alt = buffer.getDouble();
		final Coordinate ret = new Coordinate(lat, lon);
		if (!Double.isNaN(alt)) {
			ret.setAltitude(alt);
		}
		return ret;
	}
	
	protected static void putUtm(ByteBuffer buffer, Coordinate utm) {
		buffer.putDouble(utm.getEasting());
		buffer.putDouble(utm.getNorthing());
		buffer.put((byte) utm.getZoneNumber());
		// Only the first character of the zone letter is kept, and zone number and letter are each
		// narrowed to one byte.
		buffer.put((byte) utm.getZoneLetter().charAt(0));
		buffer.putDouble(utm.isAltitudeValid() ? utm.getAltitude() : Double.NaN);
	}
	
	protected static Coordinate getUtmCoordinate(ByteBuffer buffer) {
		double easting = buffer.getDouble();
		double northing = buffer.getDouble();
		byte zoneNumber = buffer.get();
		int zoneLetterCharCode = buffer.get();
		String zoneLetter = Character.toString((char) zoneLetterCharCode);
		double alt = buffer.getDouble();
		final Coordinate ret = new Coordinate(easting, northing, zoneLetter, zoneNumber);
		if (!Double.isNaN(alt)) {
			ret.setAltitude(alt);
		}
		return ret;
	}
	
	protected abstract void initFromBufferInternal(ByteBuffer buffer);
	
	protected abstract int getNeededBufferCapacitiyInternal();
	
	public final int getNeededBufferCapacitiy() {
		return BUFFER_SIZE + getNeededBufferCapacitiyInternal();
	}

	public int getPriority() {
		return DEFAULT_PRIORITY;
	}
}
