/*
 * Adds optional fields on top of TimestampedPosition; each optional value is null when absent, and
 * the has methods test exactly that.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.xsens.data.GPS;
import at.ixdavan.bauinf.utils.Coordinate;

/**
 * A timestamped position with an optional coordinate, optional GPS information,
 * a plausibility-test flag and an optional algorithm id.
 */
public class RawPosition extends TimestampedPosition {
	
	private Coordinate coord;
    
    private GPS gpsInfo;
	private boolean plausibilityTestAllowed = true;
	/**
	 * Boxed so that null can mean no id. PositionFilter compares these ids and takes the first one
	 * it sees as its reference.
	 */
	private Integer algorithmId = null;
    
    public RawPosition() {
	    super();
    }
    
    public RawPosition(double x, double y, double z, double timestamp) {
    	super(x, y, z, timestamp);
    }
	
	public RawPosition(double x, double y, double z, double timestamp,
			boolean plausibilityTestAllowed) {
		super(x, y, z, timestamp);
		// Passing the flag through the setter gives the same result as setting it later; the other
		// constructors keep the default of true.
		setPlausibilityTestAllowed(plausibilityTestAllowed);
	}

	public RawPosition(TimestampedPosition timestampedPosition) {
		super(timestampedPosition);
	}

	public void setCoordinate(Coordinate coord) {
		this.coord = coord;
	}
	
	public boolean hasCoordinate() {
		return coord != null;
	}

	public Coordinate getCoordinate() {
		return coord;
	}
    
    public GPS getGPSInfo() {
        return gpsInfo;
    }
    
    public void setGPSInfo(GPS gpsInfo) {
        this.gpsInfo = gpsInfo;
    }
    
    public boolean hasGPSInfo() {
        return gpsInfo != null;
    }
    
    public boolean isPlausibilityTestAllowed() {
    	return plausibilityTestAllowed;
    }
    
    public void setPlausibilityTestAllowed(boolean plausibilityTestAllowed) {
    	this.plausibilityTestAllowed = plausibilityTestAllowed;
    }
    
    /**
     * The int is autoboxed, so once an id is set it cannot be cleared back to null through this
     * class.
     */
    public void setAlgorithmId(int algorithmId) {
    	this.algorithmId = algorithmId;
    }
    
    public Integer getAlgorithmId() {
    	return algorithmId;
    }
    
    public boolean hasAlgorithmId() {
    	return algorithmId != null;
    }
}
