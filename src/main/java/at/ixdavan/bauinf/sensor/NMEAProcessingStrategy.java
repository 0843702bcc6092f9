/*
 * Passes data elements through unchanged and writes only the data element wrapped in an
 * NMEACommand to the sample file; other Command types fail the cast.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;

public class NMEAProcessingStrategy implements ImmediateProcessingStrategy {

	public String createSampleFileString(Command dataElement) {
		// do not store complete data element
		NMEACommand nmeaDataElement = (NMEACommand) dataElement;
		return nmeaDataElement.getDataElement().toString();
	}

	public Command firstProcessing(Command dataElement) {
		return dataElement;
	}

}
