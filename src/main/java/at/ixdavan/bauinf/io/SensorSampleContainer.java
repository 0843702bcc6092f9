/*
 * Stores samples from up to 25 sensors in one tab-separated text file, each line tagged with a
 * one-letter sensor code and a millisecond time. create assigns letters A, B and so on, writes a Z
 * header listing version 2.0 and each letter=sensor pair, and then write appends sample lines
 * while closeFor retires sensors and closes the writer once none remain. open checks the header
 * and rebuilds the letter maps; parse then walks the remaining lines, hands each sample text to
 * its sensor's parser and stamps the result with the line's time.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.utils.MapUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Must be synchronized outside.
 */
public class SensorSampleContainer implements SensorLogger {
    /**
     * 25 equals the letters A to Y handed out to sensors; Z is reserved for the header line.
     */
    public static final int MAX_SENSORS = 25;


    private static final Logger log = Logger.getLogger(SensorSampleContainer.class);
    private static final String MAJOR_FILE_VERSION = "2";
    private static final String MINOR_FILE_VERSION = "0";
    private static final String MAJOR_MINOR_SEPARATOR = ".";
    private static final String SENSOR_DEFINITION_START = "sensors:";
    private static final String VERSION_DEFINITION_START = "version:";

    private static final int FIRST_LINE_2_0_DEFINITION_GROUP = 1;

    /**
     * Accepts only version 2.0 headers; group 1 holds the tab-separated letter=sensor definitions.
     */
    private static final String FIRST_LINE_2_0_PATTERN = "#Z\\t\\d+\\t" + VERSION_DEFINITION_START + "\\t"
            + MAJOR_FILE_VERSION + "\\" + MAJOR_MINOR_SEPARATOR + MINOR_FILE_VERSION + "\\t"
            + SENSOR_DEFINITION_START + "\\t(.+)";

    public static final int ID_GROUP = 1;
    /**
     * Every data line uses this form: group 1 is the letter, of which only the first character is
     * used, group 2 the time in milliseconds and group 3 the sample text. Example:
     * '#B\t1234\t0.1\t0.2' gives letter B, time 1234 and sample '0.1\t0.2'.
     */
    public static final String GENERAL_LINE_PATTERN = "#([A-Z]+)\\t(\\d+)\\t(.+)";
    public static final int TIME_GROUP = 2;
    public static final int SENSOR_SAMPLE_GROUP = 3;
    private static final String CONTAINER_FORMAT_ID = "Z";
    private static final char LINE_START = '#';
    /**
     * Extra capacity reserved beyond the data for the line prefix, the timestamp and the
     * separator.
     */
    private static final int MINIMUM_BUFFER_SIZE = 18;
    private static final String CHAR_TO_SENSOR_ID_SEPARATOR = "=";
    private static final char COLUMN_SEPARATOR = '\t';
    /**
     * Both maps hold the same pairs in opposite directions; after initialization they are replaced
     * as whole objects, never edited in place.
     */
    private Map<SensorId, Character> sensorToCharMap;
    private Map<Character, SensorId> charToSensorMap;
    /**
     * Stays -1 until a header is read or a container is created for writing.
     */
    private long fileTime = -1;
    private Writer writer;
    /**
     * Set only when reading; initForReading consumes the header, so parse sees only the lines
     * after it.
     */
    private LineIterator reader;
    /**
     * Built from GENERAL_LINE_PATTERN on the header line and reset for every data line in parse.
     */
    private Matcher lineMatcher;

    protected SensorSampleContainer() {
        sensorToCharMap = new HashMap<SensorId, Character>();
        charToSensorMap = new HashMap<Character, SensorId>();
    }

    public static SensorSampleContainer open(File file, boolean ramMode) throws IOException {
        SensorSampleContainer result = new SensorSampleContainer();
        // ramMode is dropped for files larger than 10,000,000 bytes.
        ramMode = ramMode && file.length() <= 10000000;
        // Returns null rather than throwing when the file is empty or its first line is not a
        // valid 2.0 header with known sensors.
        boolean initSucceeded = result.initForReading(file, ramMode);

        if (initSucceeded) {
            return result;
        }
        return null;
    }

    public static SensorSampleContainer create(Writer writer, SensorId sensor) throws IOException {
        List<SensorId> list = new ArrayList<SensorId>();
        list.add(sensor);
        return create(writer, list);
    }

    public static SensorSampleContainer create(Writer writer, Collection<SensorId> sensors) throws IOException {
        // Only 25 letters are available, so this limit keeps initMaps from assigning a letter past
        // Y.
        if (sensors.size() > MAX_SENSORS) {
            throw new IllegalArgumentException("Too many sensors in the list: " + sensors.size());
        } else {
            SensorSampleContainer result = new SensorSampleContainer();
            // The header is written immediately, with the current system time as the file time.
            result.initForWriting(writer, sensors, System.currentTimeMillis());
            return result;
        }
    }

    public static List<SensorId> listSensors(File file) throws IOException {
        SensorSampleContainer container = SensorSampleContainer.open(file, false);
        // Reads only the header; the rest of the file is not parsed.
        return (container == null) ? null : container.getSensors();
    }

    public boolean close() {
        boolean result;

        try {
            // writer is null for containers opened for reading, so closing one just returns true.
            if (writer != null) {
                writer.close();
            }

            result = true;
        } catch (IOException e) {
            log.warn("could not correctly close file.", e);
            result = false;
        }

        return result;
    }

    public List<SensorId> getSensors() {
        // Returns a new list on each call, in HashMap iteration order rather than letter order.
        return new ArrayList<SensorId>(sensorToCharMap.keySet());
    }

    protected Map<Character, SensorId> getCharToSensorMap() {
        return charToSensorMap;
    }

    public long getFileTime() {
        return fileTime;
    }

    public void write(SensorId sensor, String data) {
        try {
            Character sensorChar = sensorToCharMap.get(sensor);
            if (sensorChar != null) {
                StringBuilder stringBuilder = new StringBuilder(data.length() + MINIMUM_BUFFER_SIZE);
                // The timestamp comes from the system clock at write time, not from the data.
                // Example: a sensor with letter A and data '0.1\t0.2' gives
                // '#A\t<millis>\t0.1\t0.2' followed by the line separator.
                stringBuilder.append(LINE_START).append(sensorChar).append(COLUMN_SEPARATOR)
                        .append(System.currentTimeMillis()).append(COLUMN_SEPARATOR)
                        .append(data).append(AsyncFileWriter.LINE_SEPARATOR);

                writer.write(stringBuilder.toString());
            } else {
                // Sensors never registered, or already removed by closeFor, end here and nothing
                // is written.
                log.error("unknown sensor ID (" + sensor + ") no data written to file");
            }
        } catch (IOException e) {
            log.error("could not write data to file", e);
        }
    }

    public void closeFor(SensorId sensor) {
        Character sensorChar = sensorToCharMap.get(sensor);
        if (sensorChar != null) {
            // The copies are edited and then swapped in, so any existing reference to the old maps
            // keeps its old contents.
            Map<SensorId, Character> sensorToCharMapUpdate = new HashMap<SensorId, Character>(sensorToCharMap);
            Map<Character, SensorId> charToSensorMapUpdate = new HashMap<Character, SensorId>(charToSensorMap);

            sensorToCharMapUpdate.remove(sensor);
            charToSensorMapUpdate.remove(sensorChar);

            sensorToCharMap = sensorToCharMapUpdate;
            charToSensorMap = charToSensorMapUpdate;

            // Removing the last sensor closes the writer; letters of removed sensors are not
            // reused.
            if (sensorToCharMapUpdate.isEmpty()) {
                close();
            }
        }
    }

    /**
     * Parses the data in the file for the given parsers.
     *
     * @param sensorToLineParserMap maps the sensor to the parser for its data to be parsed, the keys should real parsers for
     *                              the data in the file. Parsers that are useless may be left out. However, if parsers are
     *                              missing for sensors in the file you must not try to use the parsers from the contained List in the
     *                              returned {@link List<TimedData>}
     * @return a list of the parsed data from the fie
     * @throws IOException
     */
    public List<TimedData> parse(Map<SensorId, TimedDataParser> sensorToLineParserMap) throws IOException {
        List<TimedData> timedDataList = new ArrayList<TimedData>();

        // Needs a container from open; containers made by create have no reader.
        while (reader.hasNext()) {
            String line = reader.next();

            lineMatcher.reset(line);
            // Lines failing the general pattern are logged and skipped; matching lines whose
            // letter or parser yields nothing add no entry.
            if (lineMatcher.matches() && lineMatcher.groupCount() == 3) {
                TimedData timedData = parseLine(lineMatcher, sensorToLineParserMap);
                if (timedData != null) {
                    // Sets the same line time that parseLine has already applied.
                    timedData.changeTime(Long.parseLong(lineMatcher.group(TIME_GROUP)));

                    timedDataList.add(timedData);
                }
            } else {
                log.warn("Discard invalid line '" + line + "'.");
            }
        }
        return timedDataList;
    }

    /**
     * @param addDummyParsers       you can set this to true to add {@link TimedDataParser#DUMMY} replacements in order to ensure that
     *                              eventually using a parser from the contained List in the returned {@link List<TimedData>} is not a problem anymore
     */
    public List<TimedData> parse(Map<SensorId, TimedDataParser> sensorToLineParserMap, boolean addDummyParsers) throws IOException {
        // Adds TimedDataParser.DUMMY to the caller's map in place for every listed sensor that
        // lacks a parser, so the missing-parser exception in parseLine cannot occur for letters
        // from the header.
        if(addDummyParsers){
            List<SensorId> sensors = getSensors();
            for (SensorId sensor : sensors) {
                if(sensorToLineParserMap.get(sensor) == null){
                    sensorToLineParserMap.put(sensor, TimedDataParser.DUMMY);
                }
            }
        }
        return parse(sensorToLineParserMap);
    }

    /**
     * @param lineMatcher          the {@link Matcher} for the line matching {@link #GENERAL_LINE_PATTERN}
     * @param sensorToParserMap    the map between sensor and {@link TimedDataParser} instances
     */
    protected TimedData parseLine(Matcher lineMatcher, Map<SensorId, TimedDataParser> sensorToParserMap) {
        Character lineIdentifier = lineMatcher.group(ID_GROUP).charAt(0);
        SensorId sensorId = charToSensorMap.get(lineIdentifier);
        TimedData timedDataResult = null;

        if (sensorId != null) {
            TimedDataParser parser = sensorToParserMap.get(sensorId);
            if (parser == null) {
                // A known sensor without a parser stops the whole parse with an unchecked
                // exception.
                throw new RuntimeException("no parser found for sensor '" + sensorId + "'");
            }
            timedDataResult = parser.parseLine(lineMatcher.group(SENSOR_SAMPLE_GROUP));

            if (timedDataResult != null) {
                timedDataResult.changeTime(Long.parseLong(lineMatcher.group(TIME_GROUP)));
            }
        } else if (!lineIdentifier.equals(CONTAINER_FORMAT_ID)) {
            String msg = "Discard invalid line (unknown line identifier: '" + lineIdentifier + "'): '";
            log.warn(msg + lineMatcher.group() + "', ");
        }
        return timedDataResult;
    }

    private void initMaps(Collection<SensorId> sensors) {
        // Letters follow the collection's iteration order: three sensors get A, B and C.
        char startChar = 'A';
        for (SensorId sensor : sensors) {
            sensorToCharMap.put(sensor, startChar);
            startChar++;
        }

        // The reverse map is rebuilt from the forward one so both hold the same pairs.
        charToSensorMap = MapUtil.reverseMap(sensorToCharMap);
    }

    protected SensorId getSensorId(Matcher lineMatcher) {
        Character sensorChar = lineMatcher.group(ID_GROUP).charAt(0);
        return charToSensorMap.get(sensorChar);
    }

    private boolean initForReading(File file, boolean ramMode) {
        boolean result;

        reader = new LineIterator(file, ramMode);

        if (reader.hasNext()) {
            String firstLine = reader.next();
            lineMatcher = Pattern.compile(GENERAL_LINE_PATTERN).matcher(firstLine);

            // Files whose first line is not a Z line are rejected here, before the stricter
            // version check in initMaps.
            if (lineMatcher.matches() && lineMatcher.group(ID_GROUP).equals(CONTAINER_FORMAT_ID)) {
                this.fileTime = Long.parseLong(lineMatcher.group(TIME_GROUP));
                result = initMaps(firstLine);
            } else {
                // TODO support 1.0 too?
                result = false;
            }
        } else {
            result = false;
        }

        if (!result) {
            log.debug("initalizing failed for file: " + file);
        }

        return result;
    }

    protected void initForWriting(Writer writer, Collection<SensorId> sensors, long fileTime)
            throws IOException {
        this.writer = writer;
        this.fileTime = fileTime;
        initMaps(sensors);

        // The header goes first so that a reader can map letters to sensors before any sample
        // line.
        writer.write(createFirstLine());
    }

    private boolean initMaps(String firstLine) {
        boolean result;

        Matcher firstLineMatcher = Pattern.compile(FIRST_LINE_2_0_PATTERN).matcher(firstLine);
        result = firstLineMatcher.matches();

        if (result) {
            charToSensorMap = new HashMap<Character, SensorId>();

            // always skip at least the next column separator
            String sensorsString = "\t" + firstLineMatcher.group(FIRST_LINE_2_0_DEFINITION_GROUP);
            // The pattern has already consumed the tab after 'sensors:', so the added tab lets the
            // first definition match the same tab, letter, '=', id form as the rest.
            Matcher sensorsMatcher = Pattern.compile("\\t([A-Y])" + CHAR_TO_SENSOR_ID_SEPARATOR + "(\\S+)").matcher(sensorsString);
            // Only letters A to Y are picked up; one entry whose id SensorId.fromString cannot
            // resolve rejects the whole file.
            while (sensorsMatcher.find()) {
                Character lineIdentifier = sensorsMatcher.group(1).charAt(0);
                SensorId sensorId = SensorId.fromString(sensorsMatcher.group(2));
                if (sensorId != null) {
                    charToSensorMap.put(lineIdentifier, sensorId);
                } else {
                    // for unknown sensors mark the whole file as unparsable
                    result = false;
                }
            }
        }

        if (result) {
            sensorToCharMap = MapUtil.reverseMap(charToSensorMap);
        } else {
            // On failure both maps are reset to empty, so getSensors reports no sensors.
            charToSensorMap = new HashMap<Character, SensorId>();
            sensorToCharMap = new HashMap<SensorId, Character>();
        }

        return result;
    }

    private String createFirstLine() {
        StringBuilder stringBuilder = new StringBuilder("#" + CONTAINER_FORMAT_ID + COLUMN_SEPARATOR);
        // Example: file time 1234 with two sensors gives
        // '#Z\t1234\tversion:\t2.0\tsensors:\tA=<id>\tB=<id>'; the pairs come in HashMap order,
        // which initMaps(String) does not depend on when reading back.
        stringBuilder.append(fileTime).append(COLUMN_SEPARATOR).append(VERSION_DEFINITION_START)
                .append(COLUMN_SEPARATOR).append(MAJOR_FILE_VERSION).append(MAJOR_MINOR_SEPARATOR)
                .append(MINOR_FILE_VERSION).append(COLUMN_SEPARATOR).append(SENSOR_DEFINITION_START);

        for (SensorId sensorId : sensorToCharMap.keySet()) {
            String sensorName = sensorId.toString();
            stringBuilder.append(COLUMN_SEPARATOR).append(sensorToCharMap.get(sensorId))
                    .append(CHAR_TO_SENSOR_ID_SEPARATOR).append(sensorName);
        }


        return stringBuilder.append(AsyncFileWriter.LINE_SEPARATOR).toString();
    }

    @Override
    public void finalize() {
        // Closes the writer when the object is finalized, in case no one closed it before.
        close();
    }

}
