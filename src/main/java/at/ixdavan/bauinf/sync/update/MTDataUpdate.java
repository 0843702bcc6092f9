/*
 * Sends one data record as its configuration id, a value count and that many doubles after the
 * device UUID. Outgoing instances use the local device id and precompute their size from the
 * record's configuration. Incoming ones rebuild the record from the buffer and mark it valid.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class MTDataUpdate extends DataUpdate {
    private static final Logger log = Logger.getLogger(MTDataUpdate.class);

    private static final int CONSTANT_BUFFER_BYTES = Integer.SIZE / Byte.SIZE // config id
            + Integer.SIZE / Byte.SIZE; // data length

    /**
     * Payload size in bytes; -1 until set by the data constructor or by initFromBufferInternal.
     */
    private int bufferSize = -1;
    private MTData cmd;

    public MTDataUpdate() {
        super();
    }

    public MTDataUpdate(MTData cmd) {
        super(CompCtrl.getLocalId());
        if (!cmd.isValid()) {
            throw new RuntimeException("Cannot transmit invalid data over network!");
        }
        this.cmd = cmd;
        bufferSize = computeNeededBufferCapacity(cmd.getDataConfig().NUM_OF_DOUBLE_VALUES);
    }

    @Override
    public int getNeededBufferCapacitiyInternal() {
        int size = bufferSize;
        // Before any size is known, logs a warning and falls back to
        // DataConfig.MAX_NUM_OF_DOUBLE_VALUES plus the fixed 8 bytes.
        if (size <= 0) {
            log.warn("buffer size not initialized when asked");
            size = DataConfig.MAX_NUM_OF_DOUBLE_VALUES + CONSTANT_BUFFER_BYTES;
        }
        return size;
    }

    @Override
    public void initFromBufferInternal(ByteBuffer buffer) {
        int configId = buffer.getInt();
        int numOfDoubleValues = buffer.getInt();
        if (numOfDoubleValues < 0) {
            throw new IllegalArgumentException("Invalid number of data values: " + numOfDoubleValues);
        }
        // Checks the count against the bytes left before allocating, so a corrupt count cannot
        // request a huge array; with 40 bytes remaining at most 5 doubles fit, and a count of 6
        // throws.
        if (numOfDoubleValues > buffer.remaining() / (Double.SIZE / Byte.SIZE)) {
            throw new BufferUnderflowException();
        }
        double[] data = new double[numOfDoubleValues];
        for (int i = 0; i < numOfDoubleValues; i++) {
            data[i] = buffer.getDouble();
        }
        DataConfig config = new DataConfig(configId);
        bufferSize = computeNeededBufferCapacity(config.NUM_OF_DOUBLE_VALUES);
        cmd = new MTData(config);
        cmd.data = data;
        cmd.setValid(true);
    }

    @Override
    public ByteBuffer toBufferInternal(ByteBuffer buffer) {
        buffer.putInt(cmd.getDataConfig().CONFIGURATION_ID);
        buffer.putInt(cmd.data.length);
        for (int i = 0; i < cmd.data.length; i++) {
            buffer.putDouble(cmd.data[i]);
        }
        return buffer;
    }

    public MTData getCommand() {
        return cmd;
    }

    @Override
    protected boolean equalsInternal(DataUpdate obj) {
        if (obj instanceof MTDataUpdate) {
            // Only data values are compared, besides the device id; configuration ids are ignored.
            return Arrays.equals(cmd.data, ((MTDataUpdate) obj).cmd.data);
        }
        return false;
    }

    @Override
    protected int hashCodeInternal() {
        return Arrays.hashCode(cmd.data);
    }

    private int computeNeededBufferCapacity(int dataLength) {
        // Eight fixed bytes plus eight per double, so 10 values give 8 + 80 = 88.
        return CONSTANT_BUFFER_BYTES + dataLength * Double.SIZE / Byte.SIZE;
    }

}
