/*
 * Parses a split GLL sentence into signed position, UTC time, status and checksum, in the same way
 * as GGAElement but with GLL field indices. Index 6 holds the status letter with the checksum
 * after '*'. NMEACommand treats the element as valid only when that status equals "A". An eighth
 * field, as appended by toString, is taken as a stored timestamp instead of the current time.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

public class GLLElement extends NMEAElement {

	/**
	 * Fields 0 to 6 of a live GLL line. A length of 8 means index 7 holds a timestamp.
	 */
	private int NMEA_GLL_SENTENCE_LENGTH = 7;
	public final double LATITUDE, LONGITUDE, UTC_TIME, LATITUDE_ORIGINAL, LONGITUDE_ORIGINAL, TIMESTAMP;
	private final String N_S_INDICATOR, E_W_INDICATOR;
	public final String STATUS, CHECKSUM;

	public GLLElement(String[] gRMC, String originalString, boolean isDecimal) {
		super(originalString);
		if (isDecimal)
		{
		this.LATITUDE = Double.parseDouble(gRMC[1]) * (double)getSign(gRMC[2]);
		this.LONGITUDE = Double.parseDouble(gRMC[3]) * (double)getSign(gRMC[4]);
		}
		else
		{
			// As in GGAElement, the sign is applied before calculateDecimalDegrees.
			this.LATITUDE = calculateDecimalDegrees(Double.parseDouble(gRMC[1]) * (double)getSign(gRMC[2]));
			this.LONGITUDE = calculateDecimalDegrees(Double.parseDouble(gRMC[3]) * (double)getSign(gRMC[4]));			
		}
		this.LATITUDE_ORIGINAL = Double.parseDouble(gRMC[1]);
		this.N_S_INDICATOR = gRMC[2];
		this.LONGITUDE_ORIGINAL = Double.parseDouble(gRMC[3]);
		this.E_W_INDICATOR = gRMC[4];
		this.UTC_TIME = Double.parseDouble(gRMC[5]);
		String[] DATA_STATUS_CRC = splitLastParam(gRMC[6]);
		this.STATUS = DATA_STATUS_CRC[0];
		this.CHECKSUM = DATA_STATUS_CRC[1];
        if (gRMC.length == NMEA_GLL_SENTENCE_LENGTH)
        {
            this.TIMESTAMP = System.currentTimeMillis();
        }
        else
        {
            this.TIMESTAMP = Double.parseDouble(gRMC[NMEA_GLL_SENTENCE_LENGTH]);
        }
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#toString()
	 */
	@Override
	public String toString() {
		return this.originalString + "," + this.TIMESTAMP;
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#getTimestamp()
	 */
	public double getTimestamp() {
		return this.TIMESTAMP;
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#addNewPacket(java.lang.String[], java.lang.String)
	 */
	@Override
	public void addNewPacket(String[] newData, String originalStringSeq) {
		
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#needsMoreInfo()
	 */
	@Override
	public boolean needsMoreInfo() {
		return false;
	}
}
