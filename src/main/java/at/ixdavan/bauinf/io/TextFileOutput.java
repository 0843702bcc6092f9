/*
 * Keeps a static map from file to open writer, so repeated appends reuse one buffered writer. The
 * CSV generator closes any such writer first and rewrites the file in one go. Shared state is
 * touched only in methods synchronized on the class, which also guards the shared DecimalFormat.
 * I/O errors are logged and never thrown.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import Jama.Matrix;

/**
 * Writes debug output to CSV text files: a header row, then rows of values separated by "; ",
 * with a comma as decimal separator. A file appended to stays open until closeWriter.
 */
public class TextFileOutput {

	private static final Logger log = Logger.getLogger(TextFileOutput.class);

	private static final String SEPARATOR = "; ";

	/**
	 * German symbols give the comma as decimal separator, with six decimals and no grouping; for
	 * example, 1.5 becomes 1,500000.
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.GERMANY));

	/**
	 * Writers are not flushed after each write, so appended text may stay in the buffer until
	 * closeWriter.
	 */
	private static final Map<File, Writer> writers = new HashMap<File, Writer>();

	public static synchronized String getFormattedValueString(double value) {
		return FORMAT.format(value);
	}

	/**
	 * Creates the file (replacing an existing one) with the header and the given rows.
	 */
	public static synchronized void generateCSVFileFromTextRows(String[] header, List<String> rows, String dir,
			String file) {
		// Closes any writer left open by appendTextToFile, so its buffered text is flushed before
		// the file is replaced.
		closeWriter(dir, file);
		File f = new File(dir, file);
		// The absolute file is used so that getParentFile is not null for a bare file name.
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer w = new BufferedWriter(new FileWriter(f))) {
			w.write(headerRow(header));
			for (String row : rows)
				w.write(row + "\n");
		} catch (IOException e) {
			log.error("Could not write " + f, e);
		}
	}

	/**
	 * Appends the text to the file, which gets the header first if it does not exist yet.
	 */
	public static synchronized void appendTextToFile(String[] header, String text, String dir, String file) {
		File f = new File(dir, file);
		try {
			Writer w = writers.get(f);
			if (w == null) {
				// Checked before opening, because opening in append mode creates the file.
				boolean isNew = !f.exists();
				f.getAbsoluteFile().getParentFile().mkdirs();
				w = new BufferedWriter(new FileWriter(f, true));
				writers.put(f, w);
				if (isNew)
					w.write(headerRow(header));
			}
			// The text is written as given, so callers supply their own line ends.
			w.write(text);
		} catch (IOException e) {
			log.error("Could not write " + f, e);
		}
	}

	/**
	 * Appends a row of the time and the values of the column vector.
	 */
	public static void appendTextRowToFileFromColVector(String[] header, double time, Matrix colVector, String dir,
			String file) {
		// The time comes first, then each row of column 0. For example, time 2 with the vector (1,
		// 0.5) gives 2,000000; 1,000000; 0,500000.
		StringBuilder row = new StringBuilder(getFormattedValueString(time));
		for (int i = 0; i < colVector.getRowDimension(); i++)
			row.append(SEPARATOR).append(getFormattedValueString(colVector.get(i, 0)));
		appendTextToFile(header, row.append('\n').toString(), dir, file);
	}

	public static synchronized void closeWriter(String dir, String file) {
		// File equality compares paths, so this finds the writer only for the same dir and file
		// strings that appendTextToFile was given.
		Writer w = writers.remove(new File(dir, file));
		if (w != null) {
			try {
				w.close();
			} catch (IOException e) {
				log.error("Could not close " + file, e);
			}
		}
	}

	private static String headerRow(String[] header) {
		return String.join(SEPARATOR, header) + "\n";
	}
}
