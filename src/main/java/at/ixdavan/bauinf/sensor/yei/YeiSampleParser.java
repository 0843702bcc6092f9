package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sample parser for {@link YeiDataCommand}s.
 */
public class YeiSampleParser extends GenericSampleParser {

	private static final String CONFIG_SEARCH_PATTERN = "# CONFIGURATION_ID=(\\d+)";

	private static final int CONFIG_ID_GROUP = 1;

	private final Matcher configLineMatcher;

	private boolean configLineFound = false;

	public YeiSampleParser(TimedDataConsumer output) {
		super(output);
		configLineMatcher = Pattern.compile(CONFIG_SEARCH_PATTERN).matcher("");
	}

	/**
	 * Reads configuration line, configures the parser and converter accord to
	 * it and doesn't produce any output.
	 * 
	 * @return the parsed {@link TimedData} or <code>null</code> until the configuration line has been found.
	 */
	@Override
	public TimedData parseLine(String line) {
		if (this.configLineFound) {
			// normal data line handling here
			return super.parseLine(line);
		} else {
			// no config yet

			configLineMatcher.reset(line);
			// Lines before the configuration line produce no output. The whole line must match,
			// including the leading "# ".
			if (configLineMatcher.matches()) {
				int configId = Integer.parseInt(configLineMatcher.group(CONFIG_ID_GROUP));

				// create configuration for yei sensor
				YeiDataConfig dataConfig = new YeiDataConfig(configId);
				// reconfigure converter
				super.setConverter(new YeiDataCommand(dataConfig));
				this.configLineFound = true;
			}
			// no output at this stage
			return null;
		}
	}

	/**
	 * Returns additional lines for sample files.
	 */
	public static List<String> getAdditionalLines(YeiDataConfig dataConfig) {
		List<String> lines = new ArrayList<String>();
		// first additional line shall be describing the current configuration
		lines.add("# Yei 3Space Sensor " + dataConfig.toString());

		// mandatory config id line
		lines.add("# CONFIGURATION_ID=" + dataConfig.CONFIGURATION_ID);

		// concatenate data description string and add the field name line
		StringBuilder params = new StringBuilder("# ");
		for (DataElement field : dataConfig.DATA_FILE_ORDER) {
			params.append(field.getValueDescription());
			params.append('\t');
		}
		// remove last tab
		params.setLength(params.length() - 1);
		lines.add(params.toString());

		return lines;

	}

}
