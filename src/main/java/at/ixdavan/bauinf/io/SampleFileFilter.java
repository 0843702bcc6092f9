/*
 * Filters sensor sample text files. A file passes when the base extension filter accepts it and
 * its first data line, after at most one leading '#' comment line, splits on tabs into exactly the
 * column count expected for a sensor type. getInstance returns a subclass per SensorType whose
 * getSampleLineLength supplies that count, so accept and acceptSampleLine share one check.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.android.AndroidData;
import at.ixdavan.bauinf.sensor.android.AndroidDataTransform;
import at.ixdavan.bauinf.sensor.microstrain.GetGStabilizedQuatsAndVects;
import at.ixdavan.bauinf.sensor.microstrain.MicroStrainDataTransform;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class SampleFileFilter extends FileNameExtensionFilter implements NamedFileFilter{
    private static final Logger log = Logger.getLogger(SampleFileFilter.class);
    private static final String FILE_EXTENSION = "txt";
    private static final String COMMENT_LINE_START = "#";

    protected SampleFileFilter() {
        super(FILE_EXTENSION);
    }

    public static SampleFileFilter getInstance(SensorType type) {
        SampleFileFilter result;
        switch (type) {
            case ANDROID:
                result = new SampleFileFilter() {
                    // The count is computed once per filter from the file-format array of an empty
                    // Android sample.
                    int length = AndroidDataTransform.commandToFileFormat(new AndroidData()).length;

                    @Override
                    protected int getSampleLineLength() {
                        return length;
                    }
                };
                break;
            case XSENS_MTW:
            case XSENS_MTI:
            case XSENS_MTG:
                result = new SampleFileFilter() {
                    @Override
                    protected int getSampleLineLength() {
                        // Read from the default DataConfig on every call rather than cached.
                        return DataConfig.getDefaultInstance().NUM_OF_DOUBLE_VALUES;
                    }
                };
                break;
            case MICROSTRAIN:
                result = new SampleFileFilter() {
                    int length = MicroStrainDataTransform.commandToFileFormat(new GetGStabilizedQuatsAndVects()).length;

                    @Override
                    protected int getSampleLineLength() {
                        return length;
                    }
                };
                break;
            default:
                throw new IllegalArgumentException("unknown sensor type: " + type);
        }

        return result;
    }

    @Override
    public boolean accept(File f) {
        boolean accept = super.accept(f);
        // Directories accepted by the base filter pass without a content check; if reading fails,
        // the error is logged and the base filter's result is returned.
        if (accept && !f.isDirectory()) {
            try {
                FileReader fileReader = new FileReader(f);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                // Only one comment line is skipped; a second one is checked as data and fails
                // unless it happens to have the right column count.
                if (isCommentLine(line)) {
                    line = bufferedReader.readLine();
                }
                accept = acceptSampleLine(line);
                bufferedReader.close();
            } catch (IOException e) {
                log.error("could not read file", e);
            }
        }

        return accept;
    }

    public boolean acceptSampleLine(String line) {
        // split drops trailing empty strings, so '1\t2\t\t' counts as 2 columns; an empty file
        // gives a null line and is rejected.
        if (line == null || line.split("\t").length != getSampleLineLength()) {
            return false;
        }
        return true;
    }

    public boolean isCommentLine(String line) {
        return line != null && line.startsWith(COMMENT_LINE_START);
    }

    protected abstract int getSampleLineLength();

    @Override
    public String getDescription() {
        return "Sensor sample files (*.txt)";
    }
}
