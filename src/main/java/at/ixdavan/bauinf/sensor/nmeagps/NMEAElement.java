/*
 * Shared base for parsed NMEA sentence objects: it keeps the raw sentence text and gives
 * subclasses helpers to turn ddmm.mmmm coordinates into degrees, apply hemisphere signs and split
 * off the checksum.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

public abstract class NMEAElement {
	String originalString;
	
	protected NMEAElement(final String originalString) {
		this.originalString = originalString;
	}
	
	/**
	 * Whole degrees come from integer division by 100, and the rest is minutes divided by 60, e.g.
	 * 4807.038 gives 48 + 7.038/60 = 48.1173.
	 */
	protected double calculateDecimalDegrees(final double dmDegree) {
		return (int) Math.floor(dmDegree) / 100 + (dmDegree - ((int) Math.floor(dmDegree) / 100) * 100) / 60;
	}
	
	protected int getSign(final String NSEW) {
		return (NSEW.equals("N") || NSEW.equals("E"))? 1: -1;
	}
	
	protected String[] splitLastParam(final String string) {
		return string.split("\\*");
	}
	
	public String toOriginalString() {
		return this.originalString;
	}
	
	public abstract double getTimestamp();
	
	public abstract void addNewPacket(String[] parts, String originalString);
	
	public abstract boolean needsMoreInfo();
}
