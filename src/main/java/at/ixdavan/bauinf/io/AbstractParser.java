/*
 * Reads a file line by line, turns each line into a TimedData sample with the given parser, and
 * collects the samples in file order. A consumer, if one is given, is attached to each sample.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AbstractParser {
	
	public static List<TimedData> load(File inputFile, TimedDataConsumer consumer, TimedDataParser parser) {
		// The second argument is true only for files of at most 10,000,000 bytes.
		LineIterator it = new LineIterator(inputFile, inputFile.length() <= 10000000);
		List<TimedData> allSamples = new ArrayList<TimedData>();
		
		while (it.hasNext()) {
			String line = it.next();
			TimedData newSample = parser.parseLine(line);
			// Lines for which the parser returns null are dropped and produce no sample.
			if (newSample != null) {
				if (consumer != null) newSample.setConsumer(consumer);
				allSamples.add(newSample);
			}
		}
		
		return allSamples;
	}
	
	public static List<TimedData> load(File inputFile, TimedDataParser parser) {
		return load(inputFile, null, parser);
	}

}
