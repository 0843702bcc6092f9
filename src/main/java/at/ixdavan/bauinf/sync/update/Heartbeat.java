/*
 * A timestamp-only update in milliseconds from System.currentTimeMillis, taken at construction and
 * replaced by the received value on decode. Its 8-byte payload makes equality and hashing depend
 * on the device id plus that timestamp.
 */
package at.ixdavan.bauinf.sync.update;

import java.nio.ByteBuffer;
import java.util.UUID;

public class Heartbeat extends DataUpdate {

    public static final UUID UNKNOWN_DEVICE = new UUID(-1, -1);
    private long timestamp;

    public Heartbeat() {
        timestamp = System.currentTimeMillis();
    }

    public Heartbeat(UUID deviceId) {
        super(deviceId);
        timestamp = System.currentTimeMillis();
    }

    @Override
    protected boolean equalsInternal(DataUpdate obj) {
        return (obj instanceof Heartbeat) && (timestamp == ((Heartbeat) obj).timestamp);
    }

    @Override
    protected int hashCodeInternal() {
        // Folds the 64-bit timestamp into 32 bits by XORing its high and low halves.
        return (int) (timestamp ^ (timestamp >>> 32));
    }

    @Override
    protected void initFromBufferInternal(ByteBuffer buffer) {
        timestamp = buffer.getLong();
    }

    @Override
    protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
        buffer.putLong(timestamp);
        return buffer;
    }

    @Override
    protected int getNeededBufferCapacitiyInternal() {
        return 8;
    }
}
