/*
 * Parses a VTG sentence already split on commas into course and speed fields. It reads positions
 * 1, 3, 5 and 7 and skips the fields between them.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

public class VTGElement extends NMEAElement {
	public final double MEASURE_HEADING_TRUE;
	public final double MEASURE_HEADING_MAGNETIC;
	public final double HORIZONTAL_SPEED_KNOTS;
	public final double HORIZONTAL_SPEED_KMH;
	public final String CHECKSUM;
	public final double TIMESTAMP;

	private int NMEA_VTG_SENTENCE_LENGTH = 10;
	
	public VTGElement(final String[] parts, final String originalString) {
		super(originalString);
		this.MEASURE_HEADING_TRUE = Double.parseDouble(parts[1]);
		this.MEASURE_HEADING_MAGNETIC = Double.parseDouble(parts[3]);
		this.HORIZONTAL_SPEED_KNOTS = Double.parseDouble(parts[5]);
		this.HORIZONTAL_SPEED_KMH = Double.parseDouble(parts[7]);
		// parts[9] has the form mode*checksum, and only the text after '*' is kept.
		this.CHECKSUM = getChecksum(parts[9]);
		
		// Ten fields means a live sentence, stamped with the current time. An eleventh field, as
		// appended by toString, is parsed as the stored timestamp.
		if(parts.length == NMEA_VTG_SENTENCE_LENGTH) {
			this.TIMESTAMP = System.currentTimeMillis();
		} else {
			this.TIMESTAMP = Double.parseDouble(parts[NMEA_VTG_SENTENCE_LENGTH]);
		}
	}
	
	private String getChecksum(final String checkSum) {
		return checkSum.split("\\*")[1];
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
