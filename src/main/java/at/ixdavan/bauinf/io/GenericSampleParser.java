/*
 * Parses one tab-separated line of numbers into a TimedData event for a player. Commas are treated
 * as decimal points, so "1,5\t3" yields the values 1.5 and 3.0, which the converter turns into a
 * command. The command time in seconds is rounded to milliseconds (1.0004 s becomes 1000 ms). That
 * time is stamped onto the event with the shared consumer and passed to a jitter checker that
 * persists across lines. Lines starting with "#" or failing conversion give null. A non-numeric
 * field throws NumberFormatException to the caller.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.JitterUtil;

import org.apache.log4j.Logger;

public class GenericSampleParser implements TimedDataParser {

	private static final Logger log = Logger.getLogger(GenericSampleParser.class);

	public static final String COMMENT_START = "#";

	private CommandConverter converter;
	private TimedDataConsumer consumer;

	private JitterUtil jitterTest = new JitterUtil();


	/**
	 * Leaves the converter unset, so subclasses must call setConverter before parseLine is used.
	 */
	protected GenericSampleParser(TimedDataConsumer consumer) {
		this.consumer = consumer;
	}


	public GenericSampleParser(CommandConverter converter, TimedDataConsumer consumer) {
		this.converter = converter;
		this.consumer = consumer;
	}


	protected void setConverter(CommandConverter converter) {
		this.converter = converter;
	}


	@Override
	public TimedData parseLine(String line) {
		TimedData timeData = null;

		// Only a "#" in the very first column marks a comment; leading whitespace makes the line
		// be parsed as data.
		if (!line.startsWith(COMMENT_START)) {
			line = line.replace(',', '.');

			String[] lineItems = line.split("\t");
			int lineLength = lineItems.length;
			double[] values = new double[lineLength];

			for (int i = 0; i < lineLength; ++i) {
				values[i] = Double.parseDouble(lineItems[i]);
			}

			Command command;
			try {
				command = converter.fileToCommandFormat(values);
			} catch (Exception exc) {
				// Converter failures are logged and turn into a null result instead of
				// propagating.
				command = null;
				log.error("serious error", exc);
			}

			if (command != null) {
				long millisecondTime = Math.round(command.getTime() * 1000.0);
				timeData = new TimedData(millisecondTime, command, consumer);
				jitterTest.jitterOk(millisecondTime);
			}
		}

		return timeData;
	}

}
