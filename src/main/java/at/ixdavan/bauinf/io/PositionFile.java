/*
 * Stores a track of timestamped 3D positions as text, one position per line, in either a verbose
 * 'rel position t (x, y, z)' form or a comma-separated 't,x,y,z' form. createForContinuousLogging
 * opens a writer, write appends and flushes one line per position in the format chosen by the
 * General preferences, and close releases it; writePositionsToFile wraps those three steps. load
 * reads through AbstractParser with this object as the TimedDataParser, whose parseLine accepts
 * either form and converts the seconds timestamp to milliseconds. The nested FileFilter recognizes
 * track files by the content of their first line.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PositionFile implements TimedDataParser{
    private static final Logger log = Logger.getLogger(PositionFile.class);
    /**
     * Reading this field initializes FileFilter, whose static block settles the extension from the
     * preferences once per class load.
     */
    public static final String TRACK_FILE_EXTENSION = FileFilter.PRIMARY_EXTENSION;

    /**
     * Verbose read pattern: groups 1 to 4 capture time, x, y and z, and each number may carry a
     * sign, a decimal point and an exponent marker, as in 'rel position 1.500000 (1.000000,
     * 2.000000, 3.000000)'.
     */
    private static final String RELATIVE_VERBOSE_POSITION_PATTERN_STRING = "rel position ([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+) \\(([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+), ([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+), ([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)\\)";
    /**
     * Comma-only read pattern with the same four groups in the same order, as in
     * '1.500000,1.000000,2.000000,3.000000'.
     */
    private static final String RELATIVE_DATA_ONLY_POSITION_PATTERN_STRING = "([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+),([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+),([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+),([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)";

    /**
     * The write formats list time, x, y and z in the same order as the read patterns' groups, so a
     * written line parses back into the same fields.
     */
    private static final String RELATIVE_DATA_ONLY_LINE_PRINT_FORMAT = "%f,%f,%f,%f\n";
    private static final String RELATIVE_VERBOSE_LINE_PRINT_FORMAT = "rel position %f (%f, %f, %f)\n";
    /**
     * Looked up once when the class loads, so later preference changes do not affect it.
     */
    public static final String TRACK_FILE_DATE_FORMAT = PrefsRepository.getPrefs("General")
            .get("track_output_file_time_format", "yyyy-MM-dd_HHmm");
    private static final String REL_POSITION_LINE_START = "rel position ";

    private final Type type;
    private final File file;
    /**
     * Starts empty and is replaced only by load, so instances created for writing report an empty
     * list.
     */
    private List<TimedData> parsedData = new ArrayList<TimedData>();
    /**
     * Null unless the type is WRITE, so write works only on instances from
     * createForContinuousLogging.
     */
    private final PrintWriter outputWriter;
    private final String outputLineFormat;
    /**
     * Set by parseLine from the first line that matches either pattern, then reset and reused for
     * every later line.
     */
    private Matcher lineMatcher;

    private PositionFile(Type type, File file) throws FileNotFoundException {
        this.type = type;
        this.file = file;
        // Creating the PrintWriter opens and truncates the file at once, which is where the
        // FileNotFoundException can come from.
        this.outputWriter = (type == Type.WRITE) ? new PrintWriter(file) : null;
        String trackOutputFileLineFormat = PrefsRepository.getPrefs("General")
                .get("track_output_line_format", "RELATIVE_VERBOSE");
        // Any preference value other than RELATIVE_VERBOSE selects the comma-only format; only
        // output uses this choice, and parsing accepts both forms.
        this.outputLineFormat = "RELATIVE_VERBOSE".equals(trackOutputFileLineFormat) ?
                RELATIVE_VERBOSE_LINE_PRINT_FORMAT : RELATIVE_DATA_ONLY_LINE_PRINT_FORMAT;
    }

    public static PositionFile createForContinuousLogging(File file, boolean overwrite) throws IOException {
        // An existing file is accepted only when overwrite is true; otherwise nothing is opened or
        // truncated.
        if (!file.exists() || overwrite) {
            PositionFile positionFile = new PositionFile(Type.WRITE, file);
            return positionFile;
        } else {
            throw new IOException("The file already exists: " + file);
        }
    }

    public static PositionFile load(File file, TimedDataConsumer timedDataConsumer) {
        PositionFile positionFile = null;
        try {
            positionFile = new PositionFile(Type.READ_ONCE, file);
            // The READ_ONCE constructor opens nothing, so a FileNotFoundException can only come
            // from this call; in that case the error is logged and the returned instance keeps its
            // empty parsedData list.
            positionFile.parsedData = AbstractParser.load(file, timedDataConsumer, positionFile);
        } catch (FileNotFoundException e) {
            log.error("could not load pisitions from file: " + file, e);
        }
        return positionFile;
    }

    public List<TimedData> getParsedData(){
        return parsedData;
    }

    public File getFile(){
        return file;
    }

    /**
     * Writes the postion to the file.
     * @return true if an error occurred, else false
     */
    public boolean write(TimestampedPosition position) {
        // Locale.ENGLISH forces a '.' decimal separator, so the comma-only format keeps exactly
        // four fields and matches the read patterns even where the default locale writes decimal
        // commas.
        outputWriter.format(Locale.ENGLISH, outputLineFormat, position.timestamp, position.x, position.y, position.z);
        // checkError also flushes the writer, so each position reaches the file as soon as it is
        // written; once the error flag is set it stays set for later calls.
        boolean error = outputWriter.checkError();
        if (error) {
            // TODO: what should happen if we have an error?
            log.error("error during write operation of position (" + position + " to file " + file );
        }

        return error;
    }


    /**
     * Does nothing for READ_ONCE instances, which never opened a writer.
     */
    public void close() {
        if (outputWriter != null) {
            outputWriter.close();
        }
    }

    @Override
    public TimedData parseLine(String line) {
        boolean matches;
        // Once a format has been seen, only that pattern is tried, so a later line in the other
        // form is logged as not matching and yields null.
        if (lineMatcher != null) {
            lineMatcher.reset(line);
            matches = lineMatcher.matches();
        } else {
            // first match against verbose pattern, then against just data only
            Matcher matcher = Pattern.compile(RELATIVE_VERBOSE_POSITION_PATTERN_STRING, Pattern.DOTALL).matcher(line);
            matches = matcher.matches();
            if (!matches) {
                // try for data only version of line
                matcher = Pattern.compile(RELATIVE_DATA_ONLY_POSITION_PATTERN_STRING, Pattern.DOTALL).matcher(line);
                matches = matcher.matches();
            }
            // A line that matches neither pattern leaves the cache empty, so the next line has
            // both patterns tried again.
            if (matches) {
                lineMatcher = matcher;
            }
        }

        TimedData timedData = null;
        // The result is null for unmatched lines and for numbers that Double.parseDouble rejects,
        // so callers have to skip nulls.
        if (!matches) {
            log.warn("line '" + line + "' does not follow a position format.");
        } else {
            try {
                TimestampedPosition position = new TimestampedPosition();
                position.timestamp = Double.parseDouble(lineMatcher.group(1));
                position.x = Double.parseDouble(lineMatcher.group(2));
                position.y = Double.parseDouble(lineMatcher.group(3));
                position.z = Double.parseDouble(lineMatcher.group(4));
                // convert seconds to ms
                long time = (long) ((position.timestamp)*1000);
                timedData = new TimedData(time, position, null);
                log.trace("parsed position "+position.toString());
            } catch (NumberFormatException e) {
                log.warn("error while converting line '" + line + "' to numbers: Line skipped", e);
            }
        }
        return timedData;
    }

    public static boolean writePositionsToFile(List<? extends TimestampedPosition> positions, File file, boolean overwrite) throws IOException {
        // Throws before anything is written when the file exists and overwrite is false.
        PositionFile positionFile = PositionFile.createForContinuousLogging(file, overwrite);
        // Starts false and is combined with OR, so the result is true if any write reported
        // an error.
        boolean gotError = false;
        TimestampedPosition previousPosition = null;
        for (TimestampedPosition position : positions) {
            // Only consecutive duplicates by equals are dropped: positions A, A, B, A write the
            // lines A, B, A.
            if ((previousPosition == null) || !previousPosition.equals(position)) {
                boolean error = positionFile.write(position);
                gotError = gotError || error;
            }
            previousPosition = position;
        }
        positionFile.close();
        return gotError;
    }

    private enum Type {
        WRITE, READ_ONCE;
    }

    public static class FileFilter extends FileNameExtensionFilter {
        private static final String PRIMARY_EXTENSION;
        private static final String SECONDARY_EXTENSIION;
        private static final String TERTIARY_EXTENSIION;
        private static final String DESCRIPTION;
        public static final int TEST_DATA_BUFFER_SIZE = 1024;
        private final Logger log = Logger.getLogger(FileFilter.class);
        /**
         * Reused by every accept call, so at most the first 1024 characters of a file are
         * examined.
         */
        private final char[] cBuf = new char[TEST_DATA_BUFFER_SIZE];
        private final List<Matcher> testLineMatchers = new ArrayList<Matcher>();

        static {
            // The three known extensions in fallback order, copied into a mutable list because
            // entries are removed below.
            final List<String> extensions =
                    new ArrayList<String>(Arrays.asList("txt", "log", "csv"));

            String desiredTrackExtension = PrefsRepository.getPrefs("General")
                    .get("track_output_file_extension", "txt").toLowerCase();

            // An unknown preferred extension falls back to txt. Example: a preference of 'CSV'
            // lowercases to csv, giving primary csv, secondary txt, tertiary log and the
            // description 'Position Logs *.csv (*.txt *.log)'; a preference of 'dat' gives txt,
            // log, csv.
            PRIMARY_EXTENSION = (!extensions.contains(desiredTrackExtension)) ? extensions.get(0) : desiredTrackExtension;
            extensions.remove(PRIMARY_EXTENSION);
            SECONDARY_EXTENSIION = extensions.remove(0);
            TERTIARY_EXTENSIION = extensions.remove(0);

            DESCRIPTION = "Position Logs *." + PRIMARY_EXTENSION + " (*." + SECONDARY_EXTENSIION + " *." + TERTIARY_EXTENSIION + ")";

        }

        public FileFilter() {
            super(PRIMARY_EXTENSION, SECONDARY_EXTENSIION, TERTIARY_EXTENSIION);
            // Flag 32 is Pattern.DOTALL; with the appended '.*', the first line must match from
            // the start while anything after it, including further lines, is allowed.
            testLineMatchers.add(Pattern.compile(RELATIVE_VERBOSE_POSITION_PATTERN_STRING + ".*", 32).matcher(""));
            testLineMatchers.add(Pattern.compile(RELATIVE_DATA_ONLY_POSITION_PATTERN_STRING + ".*", 32).matcher(""));
        }

        @Override
        public boolean accept(File f) {
            // Directories and missing files are rejected; this accept does not call the inherited
            // check, so the decision rests on content alone.
            if (f.isFile()) {
                FileReader reader = null;
                try {
                    reader = new FileReader(f);
                    // A single read may return fewer characters than the buffer holds, and an
                    // empty file returns -1, which skips the checks.
                    int read = reader.read(cBuf);
                    if (read > 0) {
                        String firstChars = String.valueOf(cBuf, 0, read);
                        for (int i = 0; i < testLineMatchers.size(); i++) {
                            Matcher matcher = testLineMatchers.get(i);
                            matcher.reset(firstChars);
                            if (matcher.matches()) {
                                return true;
                            }
                        }
                    }
                } catch (IOException ex) {
                    // Unreadable files are logged at debug level and rejected.
                    log.debug("error while opening testing file: " + f + " error: " + ex.getMessage());
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {}
                    }
                }
            }
            return false;
        }

        @Override
        public String getDescription() {
            return DESCRIPTION;
        }
    }
}
