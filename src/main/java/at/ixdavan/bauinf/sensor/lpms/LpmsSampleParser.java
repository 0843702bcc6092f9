package at.ixdavan.bauinf.sensor.lpms;

import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses the data from a sample file.
 */
public class LpmsSampleParser extends GenericSampleParser {

	private static final String CONFIG_SEARCH_PATTERN = "# CONFIGURATION_ID=(\\d+)";
	private static final int CONFIG_ID_GROUP = 1;

	private final Matcher configLineMatcher;
	private boolean configLineFound = false;

	public LpmsSampleParser(TimedDataConsumer consumer) {
		super(consumer);
		// One matcher is reused for every line and reset to each new line.
		configLineMatcher = Pattern.compile(CONFIG_SEARCH_PATTERN).matcher("");
	}

	@Override
	public TimedData parseLine(String line) {
		// After the config line every line goes to the parent parser with the converter chosen
		// from the config id.
		if (configLineFound) {
			/* process regular value lines */
			return super.parseLine(line);
		}

		/* search for config id and set converter */
		configLineMatcher.reset(line);

		// matches() needs the whole line to fit the pattern, so text before or after it keeps the
		// line from being taken as the config line.
		if (configLineMatcher.matches()) {
			int configId = Integer.parseInt(configLineMatcher.group(CONFIG_ID_GROUP));
			
			LpmsDataConfig config = new LpmsDataConfig(configId);
			super.setConverter(new LpmsData(config));
			
			/* do not process any more config lines */
			configLineFound = true;
		}

		/*
		 * lines before and including the config line do not get passed to the
		 * parent class
		 */
		return null;
	}
	
	/**
	 * Header lines for a sample file; the CONFIGURATION_ID line has the exact form parseLine looks
	 * for.
	 */
	public static List<String> getAdditionalLines(LpmsDataConfig dataConfig) {
		List<String> lines = new ArrayList<String>();
		lines.add("# LPMS " + dataConfig.toString());
		lines.add("# CONFIGURATION_ID=" + String.valueOf(dataConfig.CONFIGURATION_ID));
		StringBuilder line = new StringBuilder("# ");
		for (DataElement element : dataConfig.DATA_FILE_ORDER) {
			line.append(element.getValueDescription());
			line.append('\t');
		}
		// Removes the trailing tab; DATA_FILE_ORDER must not be empty or the leading space is
		// removed instead.
		line.setLength(line.length() - 1);
		lines.add(line.toString());
		return lines;
	}

}
