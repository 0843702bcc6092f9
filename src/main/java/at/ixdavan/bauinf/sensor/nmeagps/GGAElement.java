/*
 * Parses a split GGA fix sentence into final fields: UTC time, position with the hemisphere sign
 * applied, fix quality, satellites used, HDOP, altitude, geoid separation, correction age, station
 * id and checksum. The constructor reads fixed indices, so the array must hold at least 15
 * entries. Empty fields that went through NMEACommand.splitAndInsertNaNs arrive as "NaN" and parse
 * to NaN. A 16th entry is read as a stored timestamp, so a line written by toString can be parsed
 * back with its original time. needsMoreInfo is always false, so one line completes an element.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

import at.ixdavan.bauinf.sensor.TimestampedGpsData;

public class GGAElement extends NMEAElement implements TimestampedGpsData {

	/**
	 * Field count of a live GGA line, indices 0 to 14, where index 14 holds the station id and the
	 * checksum.
	 */
	private int NMEA_GGA_SENTENCE_LENGTH = 15;
	public final double LATITUDE, LONGITUDE, UTC_TIME, LATITUDE_ORIGINAL, LONGITUDE_ORIGINAL,
	GPS_QUALITY_INDICATOR, SATELLITES_USED,
	HDOP, MSL_ALTITUDE, GEOID_SEPARATION, AGE_OF_DIFF_CORR, TIMESTAMP;
	private final String N_S_INDICATOR, E_W_INDICATOR;
	public final String DIFF_REFF_STATION_ID, CHECKSUM;

	public GGAElement(String[] gga, String originalString, boolean isDecimal) {
		super(originalString);
		this.UTC_TIME = Double.parseDouble(gga[1]);
		if (isDecimal)
		{
			this.LATITUDE = Double.parseDouble(gga[2]) * (double)getSign(gga[3]);
			this.LONGITUDE = Double.parseDouble(gga[4]) * (double)getSign(gga[5]);
		}
		else
		{
			// When isDecimal is false, the getSign factor is applied before
			// calculateDecimalDegrees, so a southern or western raw value enters the conversion
			// already signed.
			this.LATITUDE = calculateDecimalDegrees(Double.parseDouble(gga[2]) * (double)getSign(gga[3]));
			this.LONGITUDE = calculateDecimalDegrees(Double.parseDouble(gga[4]) * (double)getSign(gga[5]));
		}
		this.LATITUDE_ORIGINAL = Double.parseDouble(gga[2]);
		this.N_S_INDICATOR = gga[3];
		this.LONGITUDE_ORIGINAL = Double.parseDouble(gga[4]);
		this.E_W_INDICATOR = gga[5];
		this.GPS_QUALITY_INDICATOR = Double.parseDouble(gga[6]);
		this.SATELLITES_USED = Double.parseDouble(gga[7]);
		this.HDOP = Double.parseDouble(gga[8]);
		this.MSL_ALTITUDE = Double.parseDouble(gga[9]);//units 10
		this.GEOID_SEPARATION = Double.parseDouble(gga[11]);//units 12
		this.AGE_OF_DIFF_CORR = Double.parseDouble(gga[13]);//units 14
		// Index 14 is the station id with the checksum after '*'. Element 1 of the split is read,
		// so the checksum part must be present.
		String[] DIFF_REF_ST_ID_CRC = splitLastParam(gga[14]);
		this.DIFF_REFF_STATION_ID = DIFF_REF_ST_ID_CRC[0];
		this.CHECKSUM = DIFF_REF_ST_ID_CRC[1];
		// Example: 15 fields means a live line, stamped with the current wall-clock milliseconds;
		// 16 fields means index 15 is a timestamp saved earlier.
		if (gga.length == NMEA_GGA_SENTENCE_LENGTH)
		{
			this.TIMESTAMP = System.currentTimeMillis();
		}
		else
			this.TIMESTAMP = Double.parseDouble(gga[NMEA_GGA_SENTENCE_LENGTH]);
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#toString()
	 */
	@Override
	public String toString() {
		return originalString + "," + TIMESTAMP;
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.TimestampedGpsData#getTimestamp()
	 */
	public double getTimestamp()
	{
		return this.TIMESTAMP;
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.nmeagps.NMEAElement#getTime()
	 */
	public double getTime()
	{
		return getTimestamp();
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.TimestampedGpsData#getLatitude()
	 */
	public double getLatitude(){
		return this.LATITUDE;
	}
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.TimestampedGpsData#getLongitude()
	 */
	public double getLongitude(){
		return this.LONGITUDE;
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
