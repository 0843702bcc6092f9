/*
 * Parses one incoming data message (ID 0x32) into a flat double array and converts between that
 * array and the sensor's data elements. In execute, XsensCommand.readMessage validates a frame.
 * The payload is then fed, starting at the header offset, to each DataElement of the DataConfig in
 * protocol order. The elements are then gathered in file order into the data array.
 * fileToCommandFormat goes the other way for an array read from a file. The DataElement objects
 * live in the DataConfig, so every MTData built from the same config writes into and reads from
 * the same element instances.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.utils.ArrayDataInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class MTData extends XsensCommand implements CommandConverter {
    
    // ----------------------------------------------------------------------
    // MESSAGE ID
    // ----------------------------------------------------------------------
    private static final int MESSAGE_ID = 0x32;
    
    /**
     * Only stored and returned through its getter and setter; nothing in this class reads it.
     */
    private boolean resetSampleCounter = false;
    
    /**
     * Holds values in DATA_FILE_ORDER; stays null until a message is parsed or the field is set,
     * and getTime and toString read it directly.
     */
    public double[] data = null;
    private final DataConfig dataConfig;
    /**
     * Reused cursor over the last received payload; execute points it at the new message before
     * each parse.
     */
    private final ArrayDataInput inputReader;
    
    private MTData(DataConfig dataConfig, ArrayDataInput inputReader) {
        super();
        this.dataConfig = dataConfig;
        this.inputReader = inputReader;
    }
    
    public MTData(DataConfig dataConfig) {
        // Starts with an empty reader, since execute resets it to a real message before anything
        // is read.
        this(dataConfig, new ArrayDataInput(new int[]{}, 0));
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(data[i]).append('\t');
        }
        // Drops the trailing tab, so values are tab-separated with nothing after the last one.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
    
    @Override
    public final void execute(OutputStream os, InputStream is) {
        if (super.readMessage(is)) {
            // Reading starts at headerLength, which is 4 for a normal header or 6 for an extended
            // one, so elements see only the payload.
            this.inputReader.reset(super.message, super.headerLength);
            // Protocol order must match the byte layout of the payload, since each element
            // consumes its bytes from the shared reader in turn.
            for (DataElement ele : dataConfig.DATA_PROTOCOL_ORDER) {
                ele.initDataFromBytes(this.inputReader);
            }
            // The file order can differ from the protocol order; the elements already hold their
            // parsed values, so only the ordering changes here.
            data = elementsToDoubleArray(dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES);
        }
    }

    @Override
    public final Command getInstance() {
        // The copy shares this command's DataConfig and reader object instead of creating new
        // ones.
        return new MTData(dataConfig, inputReader);
    }

    @Override
    public final double getTime() {
        // TIME is an index into data, so data must already be filled, or the array access fails.
        return this.data[dataConfig.TIME];
    }
    
    public final boolean hasPosition() {
        // A negative index in the DataConfig marks a quantity as absent from the output.
        return dataConfig.POSITION >= 0;
    }
    
    public final boolean hasStatus() {
        return dataConfig.STATUS >= 0;
    }
    
    public final boolean hasGPS() {
        return dataConfig.GPS >= 0;
    }
    
    public final boolean hasPressure() {
        return dataConfig.PRESSURE >= 0;
    }

    public final DataConfig getDataConfig() {
        return dataConfig;
    }
    
    public static final double[] commandToFileFormat(MTData cmd) {
        // Returns the command's own array, so changes to the result show in the command.
        return cmd.data;
    }
    
    /**
     * Example: elements with 3 and 4 values and a total of 10 fill positions 0 to 6, and the
     * result is trimmed to length 7. The combined count must not exceed numOfTotalValues, or
     * System.arraycopy throws.
     */
    private static final double[] elementsToDoubleArray(List<? extends DataElement> elements, int numOfTotalValues) {
        double[] out = new double[numOfTotalValues];
        int destPos = 0;
        int len = 0;
        for (DataElement ele : elements) {
            int doubleLen = ele.doubleValues();
            System.arraycopy(ele.getValues(), 0, out, destPos, doubleLen);
            destPos += doubleLen;
            len += doubleLen;
        }
        return (len < numOfTotalValues) ? Arrays.copyOf(out, len) : out;
    }

    @Override
    public MTData fileToCommandFormat(double[] data) {
        int pos = 0;
        MTData cmd = new MTData(dataConfig);
        // Any other length returns null, so the array must hold exactly the configured number of
        // values.
        if (dataConfig.NUM_OF_DOUBLE_VALUES == data.length) {
            for (DataElement ele : dataConfig.DATA_FILE_ORDER) {
                int numOfVal = ele.doubleValues();
                // Elements that contribute no doubles take no slot in the file row, so pos does
                // not advance for them.
                if (numOfVal > 0) {
                    ele.initValues(data, pos);
                    pos += numOfVal;
                }
            }
            // The values were just loaded into the shared elements, so they are read back out in
            // the same order to build the new command's array.
            cmd.data = elementsToDoubleArray(dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES);
        } else {
            cmd = null;
        }
        return cmd;
    }

    public void setData(double[] data) {
        this.data = data;
    }
    
    public boolean isSampleCounterResetted() {
        return this.resetSampleCounter;
    }
    
    public void setResetSampleCounter(boolean resetSampleCounter) {
        this.resetSampleCounter = resetSampleCounter;
    }

    @Override
    protected final int getMessageId() {
        return MESSAGE_ID;
    }
}
