/*
 * Turns program arguments into a list of "key=value" strings, optionally extended by a parameter
 * file named on the command line. The constructor joins all arguments with single spaces, closes
 * up whitespace around each '=', then splits the text into tokens. A token holding '=' starts a
 * new parameter and any other token is glued onto the previous one. If the result contains
 * "param_file", that file's lines go through the same steps and are appended. Lookups build a map
 * from the list on every call, so a file entry overrides a command-line entry with the same key.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandLineParser {
	private static final Logger log = Logger.getLogger(CommandLineParser.class);

	private static final String COMMENT_LINE_START = "#";
	private static final String PARAM_REGEX = "\\s*=\\s*";
	private static final String SPLITTER = "=";
	private static final String WHITESPACES = "\\s+";

	private static final String PARAM_FILE_PATH = "param_file";

	/**
	 * Holds parameters in parse order, command line first and file entries after; the map methods
	 * depend on this order for overriding.
	 */
	private final ArrayList<String> params = new ArrayList<String>();


	public CommandLineParser(String[] cmdLineParams) {
		parseInputParams(cmdLineParams);
	}


	public CommandLineParser() {
		this(new String[0]);
	}


	private void parseInputParams(String[] cmdLineParams) {
		if (cmdLineParams.length > 0) {
			String inputString = "";
			for (int i = 0; i < cmdLineParams.length; ++i) {
				// Joins arguments with one space and no leading space, e.g. ["a", "=", "1"]
				// becomes "a = 1", which formatString turns into "a=1".
				if (inputString.equals("")) {
					inputString += cmdLineParams[i];
				} else {
					inputString += " " + cmdLineParams[i];
				}
			}

			addParamsToList(formatString(inputString));

			// Only runs after the command-line parameters are in the list, because the file path
			// is looked up among them.
			String paramsFilePath = getParameterValue(PARAM_FILE_PATH);
			if (paramsFilePath != null) {
				readParamsFromFile(paramsFilePath);
			}
		}
	}


	/**
	 * Rebuilds parameters whose values contain spaces, e.g. "b=two words" splits into "b=two" and
	 * "words", and the second token is re-attached as "b=two words".
	 */
	private void addParamsToList(String inputString) {
		String[] tokens = inputString.split(" ");

		boolean nextTokenIsComment = false;

		for (String token : tokens) {
			if (nextTokenIsComment) {
				nextTokenIsComment = false;
				// the single token following the comment marker is skipped
				continue;
			} else if (token.contains(SPLITTER)) {
				params.add(token);
				continue;
			} else if (token.equals(COMMENT_LINE_START)) {
				nextTokenIsComment = true;
				continue;
			} else {
				// Replaces the last entry rather than adding one, so each continuation token
				// extends the value of the most recent parameter.
				String lastToken = params.get(params.size() - 1);
				params.remove(params.size() - 1);
				String newToken = lastToken + " " + token;
				params.add(newToken);
			}
		}
	}


	private void readParamsFromFile(String paramsFilePath) {
		BufferedReader input;

		StringBuilder fileContent = new StringBuilder();

		try {
			input = new BufferedReader(new FileReader(paramsFilePath));

			String line;
			while ((line = input.readLine()) != null) {
				if (line.trim().startsWith(COMMENT_LINE_START)) {
					continue;
				}
				// Prefixes each line with a space so the last token of one line and the first of
				// the next stay separate once everything is one string.
				fileContent.append(" ").append(line);
			}

			input.close();
		} catch (FileNotFoundException e) {
			log.error("Could not read file containing parameters to be overwritten", e);
		} catch (IOException e) {
			log.error("Error occured while reading from parameters to be overwritten file", e);
		}

		// Trim removes the leading space added per line; a file with only comment lines, or one
		// that could not be read, ends up here as empty.
		String content = formatString(fileContent.toString()).trim();
		if (content.length() != 0) {
			addParamsToList(content);
		} else {
			log.warn("File with params to be overwritten is empty");
		}
	}


	public ArrayList<String> getCmdLineParameter() {
		return params;
	}


	/**
	 * Later list entries overwrite earlier ones in the map, which is how file parameters replace
	 * command-line ones.
	 */
	public Map<String, String> getCmdLineParameterMap() {
		Map<String, String> paramMap = new HashMap<String, String>();

		for (String param : params) {
			// Splits at the first '=', so "x=a=b" gives key "x" and value "a=b".
			int splitterPos = param.indexOf(SPLITTER);
			String key = param.substring(0, splitterPos);
			String value = param.substring(splitterPos + 1);
			paramMap.put(key, value);
		}

		return paramMap;
	}


	private static String formatString(String string) {
		// removes all whitespaces before and after parameter splitter
		string = string.replaceAll(PARAM_REGEX, SPLITTER);

		// replaces each run of whitespace with exactly one space
		string = string.replaceAll(WHITESPACES, " ");

		return string;
	}


	public String getParameterValue(String param) {
		return getCmdLineParameterMap().get(param);
	}
}
