/*
 * Parses Xsens sample log lines and returns null for every line up to and including the "#
 * CONFIGURATION_ID=" header. That header builds a DataConfig and installs an MTData converter on
 * the base parser, which handles all later lines. getAdditionalLines writes that header, preceded
 * by a description line and followed by the column names.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Xsens sample log lines. Lines are skipped until the configuration id
 * header line is found; it defines the data configuration used to convert
 * all following lines.
 */
public class XsensSampleParser extends GenericSampleParser
{
	private static final int CONFIG_ID_GROUP = 1;
	private static final String CONFIG_SEARCH_PATTERN = "# CONFIGURATION_ID=(\\d+)";

	private boolean configLineFound = false;
	private final Matcher configLineMatcher;

	public XsensSampleParser(TimedDataConsumer timeDataConsumer)
	{
		super(timeDataConsumer);
		// Created once on empty input and reset to each line, so parseLine does not build a new
		// matcher per line.
		configLineMatcher = Pattern.compile(CONFIG_SEARCH_PATTERN).matcher("");
	}

	@Override
	public TimedData parseLine(String line)
	{
		if (configLineFound) {
			return super.parseLine(line);
		}
		configLineMatcher.reset(line);
		// The whole line must match, so extra text or trailing spaces keep the parser waiting; a
		// digit run beyond int range makes parseInt throw NumberFormatException.
		if(configLineMatcher.matches()) {
			int configId = Integer.parseInt(configLineMatcher.group(CONFIG_ID_GROUP));
			DataConfig dataConfig = new DataConfig(configId);
			super.setConverter(new MTData(dataConfig));
			configLineFound = true;
		}
		return null;
	}

	public static List<String> getAdditionalLines(DataConfig dataConfig)
	{
		List<String> lines = new ArrayList<String>();
		lines.add("# Xsens " + dataConfig.toString()); //$NON-NLS-1$
		lines.add("# CONFIGURATION_ID=" + dataConfig.CONFIGURATION_ID); //$NON-NLS-1$
		StringBuilder sb = new StringBuilder("# "); //$NON-NLS-1$
		for (DataElement element : dataConfig.DATA_FILE_ORDER) {
			sb.append(element.getValueDescription());
			sb.append('\t');
		}
		// Removes the last tab; with no data elements it removes the space instead, leaving "#".
		sb.setLength(sb.length() - 1);
		lines.add(sb.toString());
		return lines;
	}
}
