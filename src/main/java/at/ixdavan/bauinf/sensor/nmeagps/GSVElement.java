/*
 * Collects a multi-line GSV satellite report into one element. The constructor parses the first
 * line into a SatInfo. NMEACommand then keeps calling addNewPacket with the following lines while
 * needsMoreInfo reports that fewer lines are held than the total announced in the first one. Each
 * SatInfo holds one line's counters, its per-satellite PRN, elevation, azimuth and SNR lists, a
 * checksum and a timestamp. toString joins them back into text.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

import java.util.ArrayList;

public class GSVElement extends NMEAElement {

	private ArrayList<SatInfo> packets = new ArrayList<SatInfo>();

	public GSVElement(String[] gsvData, String originalString) {
		super(originalString);
		packets.add(new SatInfo(gsvData));
	}

	@Override
	public boolean needsMoreInfo() {
		// Example: the first line announces 3 lines. After the constructor the size is 1, so more
		// lines are needed until two more have been added.
		return !(this.packets.get(0).NR_OF_DATAPACKETS == this.packets.size());
	}

	@Override
	public void addNewPacket(String[] newData, String originalStringSeq) {
		this.originalString += originalStringSeq;
		packets.add(new SatInfo(newData));
	}

	public ArrayList<SatInfo> getPackets() {
		return this.packets;
	}

	public double getNrOfSatellites()
	{
		return this.packets.get(0).NR_OF_SATELLITES_IN_VIEW;
	}

	@Override
	public String toString() {
		String retStr = "";
		for (SatInfo curSatInfo: packets)
			retStr = retStr + curSatInfo.toString() + "/"; 
		// Each SatInfo string ends in '/', and the replace turns NaN values back into empty
		// fields.
		return retStr.replace("NaN", "");
	}
	
	@Override
	public double getTimestamp() {
		return packets.get(0).TIMESTAMP;
	}

	private class SatInfo {
		public final double NR_OF_DATAPACKETS, NR_OF_CURRENT_DATAPACKET, NR_OF_SATELLITES_IN_VIEW, TIMESTAMP;
		
		public final ArrayList<Double> SAT_PRNS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_ELEVATIONS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_AZIMUTHS = new ArrayList<Double>();
		public final ArrayList<Double> SAT_SNRS = new ArrayList<Double>();

		public final String CHECKSUM;

		private int NMEA_GSV_SENTENCE_LENGTH = 4;

		public SatInfo(String[] gsvData) {
			// More than 5 fields means the line holds at least one satellite group after the three
			// counters. Otherwise field 3 is the satellite count with the checksum after '*'.
			if (gsvData.length > 5)
			{
				this.NR_OF_DATAPACKETS = Double.parseDouble(gsvData[1]);
				this.NR_OF_CURRENT_DATAPACKET = Double.parseDouble(gsvData[2]);
				this.NR_OF_SATELLITES_IN_VIEW = Double.parseDouble(gsvData[3]);
				int offSet = 4;

				// The loop stops one group early, at the group starting at length-4 (no timestamp)
				// or length-5 (timestamp appended), because that last group's SNR carries the
				// checksum. Example: 4 satellites give 20 fields, so the groups at 4, 8 and 12 are
				// read here and the one at 16 is read below.
				for(;offSet < gsvData.length; offSet += 4)
				{
					if (offSet == (gsvData.length - 5))
						break;
					if (offSet ==  (gsvData.length - 4))
						break;
					SAT_PRNS.add(Double.parseDouble(gsvData[offSet]));
					SAT_ELEVATIONS.add(Double.parseDouble(gsvData[offSet + 1]));
					SAT_AZIMUTHS.add(Double.parseDouble(gsvData[offSet + 2]));
					SAT_SNRS.add(Double.parseDouble(gsvData[offSet + 3]));

				}
				SAT_PRNS.add(Double.parseDouble(gsvData[offSet]));
				SAT_ELEVATIONS.add(Double.parseDouble(gsvData[offSet + 1]));
				SAT_AZIMUTHS.add(Double.parseDouble(gsvData[offSet + 2]));
				String[] SNRS_CRC = splitLastParam(gsvData[offSet + 3]);
				if (SNRS_CRC[0].equals(""))
				{
					SAT_SNRS.add(Double.NaN);
				}
				else
					SAT_SNRS.add(Double.parseDouble(SNRS_CRC[0]));
				this.CHECKSUM = SNRS_CRC[1];
		        // offSet+4 is one past the last group, so any further field is a saved timestamp.
		        if (gsvData.length == (offSet + NMEA_GSV_SENTENCE_LENGTH))
		        {
		            this.TIMESTAMP = System.currentTimeMillis();
		        }
		        else
		        {
		            this.TIMESTAMP = Double.parseDouble(gsvData[offSet + NMEA_GSV_SENTENCE_LENGTH]);
		        }
			}
			else
			{
				this.NR_OF_DATAPACKETS = Double.parseDouble(gsvData[1]);
				this.NR_OF_CURRENT_DATAPACKET = Double.parseDouble(gsvData[2]);
				String[] SAT_IN_VIEW_CRC =  splitLastParam(gsvData[3]);
				this.NR_OF_SATELLITES_IN_VIEW = Double.parseDouble(SAT_IN_VIEW_CRC[0]);
				this.CHECKSUM = SAT_IN_VIEW_CRC[1];
		        // Example: a line with no satellites has 4 fields and takes the current time. With
		        // 5 fields, index 4 is a saved timestamp.
		        if (gsvData.length == NMEA_GSV_SENTENCE_LENGTH)
		        {
		            this.TIMESTAMP = System.currentTimeMillis();
		        }
		        else
		        {
		            this.TIMESTAMP = Double.parseDouble(gsvData[NMEA_GSV_SENTENCE_LENGTH]);
		        }
			}
		}
		private String[] splitLastParam(String inputString) {
			return inputString.split("\\*");
		}

		@Override
		public String toString() {
			String retStr = "$GPGSV," + this.NR_OF_DATAPACKETS + "," + this.NR_OF_CURRENT_DATAPACKET
					+ "," + this.NR_OF_SATELLITES_IN_VIEW;
			for (int i = 0; i < this.SAT_PRNS.size(); i++)
			{
				retStr = retStr + "," + SAT_PRNS.get(i);
				retStr = retStr + "," + SAT_ELEVATIONS.get(i);
				retStr = retStr + "," + SAT_AZIMUTHS.get(i);
				retStr = retStr + "," + SAT_SNRS.get(i);
			}
			return retStr + ("*" + CHECKSUM) + "," + this.TIMESTAMP;
		}
	}
}
