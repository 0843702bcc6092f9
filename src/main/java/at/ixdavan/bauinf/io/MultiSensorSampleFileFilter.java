/*
 * Accepts a txt file as sensor sample data when its first line is a tab-separated header and
 * SensorSampleContainer can open the file. Any exception during that check is logged and counts as
 * a rejection. A second check tests the first data line of each sensor type against a
 * SampleFileFilter, and those filters are cached per sensor type.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MultiSensorSampleFileFilter extends FileNameExtensionFilter
        implements NamedFileFilter {

    private static final String FILE_EXTENSION = "txt";
    private static final Logger log = Logger.getLogger(MultiSensorSampleFileFilter.class);
    /**
     * Per-instance cache, so each sensor type's SampleFileFilter is fetched once and reused for
     * later files.
     */
    Map<SensorType, SampleFileFilter> filterCache = new HashMap<SensorType, SampleFileFilter>();

    public MultiSensorSampleFileFilter() {
        super(FILE_EXTENSION);
    }

    @Override
    public boolean accept(File file) {
        // The superclass extension check runs first, so the file is opened only for matching
        // names.
        if (super.accept(file) == false) {
            return false;
        }
        boolean result = false;
        try {
            LineIterator lineIterator = new LineIterator(file, false); // create a line iterator
            try {
            if (lineIterator.hasNext()) {
                String line = lineIterator.next();
                // Header form: a hash, upper-case letters, a tab, digits, a tab and any rest, e.g.
                // #TEMP, tab, 3, tab, then a name.
                Pattern headerPattern = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");
                Matcher matcher = headerPattern.matcher(line);
                if (matcher.matches()) {
                    // Check if we can read this file as a sensor-file
                    SensorSampleContainer container = SensorSampleContainer.open(file,
                            false);
                    if (container != null) {
                        result = true;
                    }
                }
            }
            } finally {
                // Closing in finally releases the file even when opening the container throws.
                lineIterator.close();
            }
        } catch (Exception e) {
            log.error("exception while filtering", e);
        }
        return result;
    }

    /**
     * Reads lines until a check fails, every expected type has been checked, or the input ends.
     * For each matching line, the first non-comment data of a type is tested and that type is then
     * removed. The result is true only when every type was checked and all passed, so a type with
     * no data line makes it false.
     */
    @SuppressWarnings("unused")
    private boolean checkCorrectnessForSensors(LineIterator lineIterator, Matcher matcher, SensorSampleContainer container) {
        Map<SensorType, SampleFileFilter> filtersToCheck = getFiltersToCheck(container.getSensors());
        boolean result = true;
        while (result && !filtersToCheck.isEmpty() && lineIterator.hasNext()) {
            String line = lineIterator.next();
            matcher.reset(line);
            if (matcher.matches()) {
                SensorId sensorId = container.getSensorId(matcher);
                SampleFileFilter filter = filtersToCheck.get(sensorId.type);
                String data = matcher.group(3);
                if (filter != null) {
                    if (!filter.isCommentLine(data)) {
                        result = result && filter.acceptSampleLine(data);
                        filtersToCheck.remove(sensorId.type);
                    }
                }
            }
        }
        result = result && filtersToCheck.isEmpty();
        return result;
    }

    /**
     * Only types that support the old file format are checked; several sensors of one type share a
     * single map entry.
     */
    private Map<SensorType, SampleFileFilter> getFiltersToCheck(List<SensorId> sensors) {
        Map<SensorType, SampleFileFilter> result = new HashMap<SensorType, SampleFileFilter>();
        for (SensorId sensorId : sensors) {
            SensorType sensorType = sensorId.type;
            if (sensorType.isOldFileFormatSupported()) {
                SampleFileFilter filter = filterCache.get(sensorType);
                if (filter == null) {
                    filter = SampleFileFilter.getInstance(sensorType);
                    filterCache.put(sensorType, filter);
                }
                result.put(sensorType, filter);
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return "Single-/Multi-Sensor sample files (*." + FILE_EXTENSION + ")";
    }
}
