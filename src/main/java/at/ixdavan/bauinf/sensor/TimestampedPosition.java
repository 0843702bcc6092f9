package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.PrefsRepository;
import at.ixdavan.bauinf.utils.Vector3D;

/**
 * 3D timestamped position.
 * 
 * In addition to the local position a global position can be added (lat, lon, alt).
 * 
 */
public class TimestampedPosition extends Vector3D {
	/**
	 * Null means no global position is known; when set, it always has a valid altitude, which
	 * setGlobal checks.
	 */
	private Coordinate global = null;
	
	/**
	 * Only the integer part of the timestamp feeds hashCode, while equals compares the full value.
	 */
	public double timestamp;

	public TimestampedPosition() {

	}
	
	public TimestampedPosition(double timestamp, double x, double y, double z) {
		this(timestamp, x, y, z, null);
	}

	public TimestampedPosition(double timestamp, double x, double y, double z, Coordinate global) {
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
		
		setGlobal(global);
	}

	/**
	 * Shares the other position's global coordinate object instead of creating a new one.
	 */
	public TimestampedPosition(TimestampedPosition pos) {
		this();
		setTo(pos);
	}

	public TimestampedPosition(double timestamp, Vector3D pos) {
		this(timestamp, pos.x, pos.y, pos.z);
	}

	/**
	 * Copies the given position to this position.
	 * 
	 * @param pos
	 *            Position which should be copied to this object. 
	 */
	public void setTo(TimestampedPosition pos) {
		super.setTo(pos);
		this.timestamp = pos.timestamp;
		// The coordinate object is shared, not copied, so both positions point at the same global
		// coordinate.
		this.global = pos.global;
	}
	
	/**
	 * Sets the global coordinate. The altitude must be valid.
	 * 
	 * @param latitude Latitude of the global coordinate.
	 * @param longitude Longitude of the global coordinate.
	 * @param altitude Altitude of the global coordinate.
	 */
	public void setGlobal(double latitude, double longitude, double altitude) {
		setGlobal(new Coordinate(latitude, longitude, altitude));
	}
	
	/**
	 * Sets the global coordinate to the given coordinate.
	 * 
	 * @param global The global coordinate (may be null).
	 */
	public void setGlobal(Coordinate global) {
		// Null clears the global coordinate; a non-null coordinate with an invalid altitude is
		// rejected and leaves the old value in place.
		if (global != null && !global.isAltitudeValid())
			throw new IllegalArgumentException("global coordinate must have valid altitude");
		this.global = global;
	}
	
	/**
	 * Returns the global coordinate.
	 * @return The global coordiante.
	 */
	public Coordinate getGlobal() {
		return global;
	}
	
	/**
	 * Returns whether the global coordinate is valid or not.
	 * @return true if global coordinate valid, false otherwise.
	 */
	public boolean isGlobalValid() {
		return global != null;
	}
	
	/**
	 * Returns the latitude of the global coordinate (or NaN if global coordinate not valid).
	 * @return The latitude of the global coordinate.
	 */
	public double getLatitude() {
		return isGlobalValid() ? global.getLatitude() : Double.NaN;
	}
	
	/**
	 * Returns the longitude of the global coordinate (or NaN if global coordinate not valid).
	 * @return The longitude of the global coordinate.
	 */
	public double getLongitude() {
		return isGlobalValid() ? global.getLongitude() : Double.NaN;
	}

	/**
	 * Returns the altitude of the global coordinate (or NaN if global coordinate not valid).
	 * @return The altitude of the global coordinate.
	 */
	public double getAltitude() {
		return isGlobalValid() ? global.getAltitude() : Double.NaN;
	}
	
	
    @Override
    public String toString() {
        // Depends on the "General" preferences for the number format, so those preferences must be
        // available.
        return PrefsRepository.getPrefs("General").getDoubleFormat().format(timestamp) + ": " + super.toString();
    }

    /**
     * Returns the position (x, y, z) as string.
     * 
     * @return Position as string.
     */
    public String getPosAsString() {
        return super.toString();
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof TimestampedPosition) {
            TimestampedPosition tpos = (TimestampedPosition)obj;
            // The global coordinates are compared only when both sides have one; two positions
            // without one count as equal on that part.
            equal = super.equals(obj);
            if (equal)
                equal = tpos.timestamp == timestamp && tpos.isGlobalValid() == isGlobalValid();
            if (equal && isGlobalValid())
            	equal = getGlobal().equals(tpos.getGlobal());
        }
        return equal;
    }
    
    @Override
    public int hashCode() {
        // Truncates the timestamp, so for example 12.3 and 12.9 add the same 12 to the vector
        // hash, which stays consistent with equals.
        return (int)timestamp + super.hashCode();
    }
}
