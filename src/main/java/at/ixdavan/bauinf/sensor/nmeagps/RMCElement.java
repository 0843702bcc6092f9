/*
 * Builds a fixed record from an RMC sentence already split on commas, reading each field by its
 * position and converting the coordinates. The record is complete after construction, so it never
 * asks for more packets.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

public class RMCElement extends NMEAElement {
	public final double UTC_TIME;
	public final String STATUS;
	public final double LATITUDE;
	public final double LONGITUDE;
	public final double LATITUDE_ORIGINAL;
	private final String N_S_INDICATOR;
	public final double LONGITUDE_ORIGINAL;
	private final String E_W_INDICATOR;
	public final double SPEED_OVER_GROUND;
	public final double COURSE_OVER_GROUND;
	public final double DATE;
	public final double MAGNETIC_VARIATION;
	public final String ORIENTATION;
	public final String FAA_MODE_INDICATOR;
	public final String CHECKSUM;
	public final double TIMESTAMP;

	private int NMEA_RMC_SENTENCE_LENGTH = 13;
	
	public RMCElement(final String[] parts, final String originalString, final boolean rawCoordinates) {
		super(originalString);
		this.UTC_TIME = Double.parseDouble(parts[1]);
		this.STATUS = parts[2];
		// With rawCoordinates the ddmm.mmmm value is kept and only signed by hemisphere. Otherwise
		// the signed value is converted to decimal degrees, e.g. 4807.038 with S gives -48.1173.
		if(rawCoordinates) {
			this.LATITUDE = Double.parseDouble(parts[3]) * getSign(parts[4]);
			this.LONGITUDE = Double.parseDouble(parts[5]) * getSign(parts[6]);
		} else {
			this.LATITUDE = calculateDecimalDegrees(Double.parseDouble(parts[3]) * getSign(parts[4]));
			this.LONGITUDE = calculateDecimalDegrees(Double.parseDouble(parts[5]) * getSign(parts[6]));
		}
		this.LATITUDE_ORIGINAL = Double.parseDouble(parts[3]);
		this.N_S_INDICATOR = parts[4];
		this.LONGITUDE_ORIGINAL = Double.parseDouble(parts[5]);
		this.E_W_INDICATOR = parts[6];
		this.SPEED_OVER_GROUND = Double.parseDouble(parts[7]);
		this.COURSE_OVER_GROUND = Double.parseDouble(parts[8]);
		this.DATE = Double.parseDouble(parts[9]);
		this.MAGNETIC_VARIATION = Double.parseDouble(parts[10]);
		this.ORIENTATION = parts[11];
		
		// The last field holds the mode and checksum joined by '*'. Without a '*', subParts has
		// one element and reading subParts[1] throws.
		String[] subParts = splitLastParam(parts[12]);
		this.FAA_MODE_INDICATOR = subParts[0];
		this.CHECKSUM = subParts[1];
		
		// Thirteen fields means a live sentence, stamped with the current time in milliseconds. A
		// fourteenth field, such as the one toString appends, supplies the stored timestamp
		// instead.
		if(parts.length == NMEA_RMC_SENTENCE_LENGTH) {
			this.TIMESTAMP = System.currentTimeMillis();
		} else {
			this.TIMESTAMP = Double.parseDouble(parts[NMEA_RMC_SENTENCE_LENGTH]);
		}
	}
	
	public String toString() {
		return originalString+","+TIMESTAMP;
	}
	
	@Override
	public double getTimestamp() {
		return TIMESTAMP;
	}

	@Override
	public void addNewPacket(String[] parts, String originalString) {
		// Noop
	}

	@Override
	public boolean needsMoreInfo() {
		return false;
	}

}
