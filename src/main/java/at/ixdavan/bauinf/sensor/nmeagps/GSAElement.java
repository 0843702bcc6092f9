/*
 * Parses a split GSA sentence into the mode letter, the numeric mode, the twelve channel satellite
 * fields, PDOP, HDOP, VDOP and checksum. Unused channels arrive as "NaN" after
 * NMEACommand.splitAndInsertNaNs and become NaN. NMEACommand rejects the element when channel 1 is
 * NaN. As with the other sentence types, a field after the last one is read as a saved timestamp
 * rather than using the current time.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

public class GSAElement extends NMEAElement {

	/**
	 * Indices 0 to 17, where index 17 is VDOP joined to the checksum. A length of 19 means index
	 * 18 holds a timestamp.
	 */
	private int NMEA_GSA_SENTENCE_LENGTH = 18;

	public final String MODE1;

	public final double MODE2, SATELLITE_ON_CHANNEL_1, SATELLITE_ON_CHANNEL_2, SATELLITE_ON_CHANNEL_3,
	SATELLITE_ON_CHANNEL_4,
	SATELLITE_ON_CHANNEL_5, SATELLITE_ON_CHANNEL_6, SATELLITE_ON_CHANNEL_7, SATELLITE_ON_CHANNEL_8,
	SATELLITE_ON_CHANNEL_9, SATELLITE_ON_CHANNEL_10, SATELLITE_ON_CHANNEL_11, SATELLITE_ON_CHANNEL_12,
	PDOP, HDOP, VDOP, TIMESTAMP;

	public final String CHECKSUM;

	public GSAElement(String[] gsa, String originalString) {
		super(originalString);

		MODE1 = gsa[1];
		MODE2 = Double.parseDouble(gsa[2]);
		SATELLITE_ON_CHANNEL_1 = Double.parseDouble(gsa[3]);
		SATELLITE_ON_CHANNEL_2 = Double.parseDouble(gsa[4]);
		SATELLITE_ON_CHANNEL_3 = Double.parseDouble(gsa[5]);
		SATELLITE_ON_CHANNEL_4 = Double.parseDouble(gsa[6]);
		SATELLITE_ON_CHANNEL_5 = Double.parseDouble(gsa[7]);
		SATELLITE_ON_CHANNEL_6 = Double.parseDouble(gsa[8]);
		SATELLITE_ON_CHANNEL_7 = Double.parseDouble(gsa[9]);
		SATELLITE_ON_CHANNEL_8 = Double.parseDouble(gsa[10]);
		SATELLITE_ON_CHANNEL_9 = Double.parseDouble(gsa[11]);
		SATELLITE_ON_CHANNEL_10 = Double.parseDouble(gsa[12]);
		SATELLITE_ON_CHANNEL_11 = Double.parseDouble(gsa[13]);
		SATELLITE_ON_CHANNEL_12 = Double.parseDouble(gsa[14]);
		PDOP = Double.parseDouble(gsa[15]);
		HDOP = Double.parseDouble(gsa[16]);

		String[] VDOP_CRC =  splitLastParam(gsa[17]);
		// An empty VDOP before '*' is not caught by splitAndInsertNaNs, because the whole field,
		// such as "*1E", is not empty. It is therefore mapped to NaN here.
		if (VDOP_CRC[0].length() == 0)
		{
			VDOP = Double.NaN;
		}
		else
			VDOP = Double.parseDouble(VDOP_CRC[0]);
		CHECKSUM = VDOP_CRC[1];
        if (gsa.length == NMEA_GSA_SENTENCE_LENGTH)
        {
            this.TIMESTAMP = System.currentTimeMillis();
        }
        else
        {
            this.TIMESTAMP = Double.parseDouble(gsa[NMEA_GSA_SENTENCE_LENGTH]);
        }
	}
	
	@Override
	public String toString() 
	{
	    return this.originalString + "," + this.TIMESTAMP;
	}

	@Override
	public void addNewPacket(String[] newData, String originalStringSeq) {
	}

	@Override
	public boolean needsMoreInfo() {
		return false;
	}
	
	@Override
	public double getTimestamp() {
		return this.TIMESTAMP;
	}
}
