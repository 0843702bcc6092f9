/*
 * Holds one Android sensor record as a 14-value array whose first slot is the timestamp, and
 * builds such records from file rows of exactly that length. Running it as a command is not
 * supported.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;

import java.io.InputStream;
import java.io.OutputStream;

public class AndroidData extends Command implements CommandConverter {

    private static final int FLOAT_VALUES = 13;
    /**
     * FLOAT_VALUES + 1 gives 14 slots, and index 0 is the time that getTime returns.
     */
    public double[] data = new double[FLOAT_VALUES + 1];

    @Override
    public void execute(OutputStream out, InputStream in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Command getInstance() {
        return new AndroidData();
    }

    @Override
    public double getTime() {
        return data[0];
    }

    @Override
    public AndroidData fileToCommandFormat(double[] record) {
        AndroidData result = new AndroidData();
        // A row of any other length gives null rather than a partial copy.
        if (result.data.length == record.length) {
            System.arraycopy(record, 0, result.data, 0, result.data.length);
        } else {
            result = null;
        }
        return result;
    }

    public void setData(double[] data) {
        this.data = data;
        // The valid flag follows whether an array is present, so clear marks the record invalid.
        setValid(data != null);
    }

    public void clear() {
        setData(null);
    }
}
