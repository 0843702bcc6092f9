/*
 * Sends one device position as a scaled timestamp followed by a latitude/longitude/altitude
 * triple, holding the position in the inherited TimestampedPosition. NaN stands for an invalid
 * altitude inside the stored coordinate, and getCoordinate turns it back into an invalidated
 * altitude for callers.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class LatLonPositionUpdate extends PositionUpdate {
	/**
	 * 8-byte timestamp plus 24 bytes of coordinate, 32 in all.
	 */
	private static final int BUFFER_SIZE = BYTES_PER_LATLON_COORDINATE + BYTES_PER_TIMESTAMP;
	
	public LatLonPositionUpdate() {		
	}
	
	public LatLonPositionUpdate(UUID deviceId, TimestampedPosition pos) {
		super(deviceId, pos);
	}
	
	public LatLonPositionUpdate(UUID deviceId, double time, Coordinate coord) {
		super(deviceId, new TimestampedPosition(time, 0.0, 0.0, 0.0));
		// A new Coordinate built from the argument, not the argument itself, gets the NaN altitude
		// marker.
		if (!coord.isAltitudeValid()) {
			coord = new Coordinate(coord);
			coord.setAltitude(Double.NaN);
		}
		super.getTimedPosition().setGlobal(coord);
	}
	
	public Coordinate getCoordinate() {
		Coordinate ret = super.getTimedPosition().getGlobal();
		// Returns the stored coordinate itself unless its altitude is NaN, in which case a new
		// coordinate with an invalidated altitude is returned.
		if (Double.isNaN(ret.getAltitude())) {
			ret = new Coordinate(ret);
			ret.invalidateAltitude();
		}
		return ret;
	}
	
	public double getTimestamp() {
		return super.getTimedPosition().timestamp;
	}

	@Override
	public void initFromBufferInternal(ByteBuffer buffer) {
		timedPos = new TimestampedPosition();
		initTimestamp(buffer, timedPos);
		Coordinate latLonCoordinate = getLatLonCoordinate(buffer);
		timedPos.setGlobal(latLonCoordinate);
	}

	@Override
	public ByteBuffer toBufferInternal(ByteBuffer buffer) {
		putTimestamp(buffer, timedPos);
		putLatLon(buffer, timedPos.getGlobal());
		return buffer;
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		if (obj instanceof LatLonPositionUpdate) {
			final LatLonPositionUpdate other = (LatLonPositionUpdate) obj;
			// Timestamps are compared with exact double equality before the coordinates are
			// checked.
			boolean isEqual = timedPos.timestamp == other.timedPos.timestamp;
			if (isEqual) {
				Coordinate otherCoord = other.timedPos.getGlobal();
				Coordinate coord = timedPos.getGlobal();
				isEqual = isEqual && 
						  Coordinate.isLatLonEquals(coord, otherCoord) && 
						  Coordinate.isAltitudeEquals(coord, otherCoord);
			}
			return isEqual;
		}
		return false;
	}
	
	@Override
	public String toString() {
		String ret = "from ";
		ret += getDeviceId() + ": " + timedPos.timestamp + " lat/lon ";
		ret+= timedPos.getLatitude() + "/" + timedPos.getLongitude();
		return ret;
	}

	@Override
	public int getNeededBufferCapacitiyInternal() {
		return BUFFER_SIZE;
	}
}
