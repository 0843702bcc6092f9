/*
 * Base for messages that subclasses encode into a ByteBuffer. getNeededBufferCapacity must report
 * exactly the byte count that toBuffer writes and initFromBuffer reads. The shared size constants
 * and UUID helpers keep field layouts consistent across subclasses.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class MerlinDataUpdate {
    /**
     * 128 bits / 8 = 16 bytes. The 3D vector and LATLON sizes below are each three 8-byte doubles,
     * 24 bytes.
     */
    protected final static int BYTES_PER_UUID = (Long.SIZE + Long.SIZE) / Byte.SIZE;
    protected final static int BYTES_PER_TIMESTAMP = Double.SIZE / Byte.SIZE;
    protected final static int BYTES_PER_UTM_COORDINATE = 26;
    protected final static int BYTES_PER_VECTOR_3D = (Double.SIZE + Double.SIZE + Double.SIZE) / Byte.SIZE;
    protected final static int BYTES_PER_LATLON_COORDINATE = (Double.SIZE + Double.SIZE + Double.SIZE) / Byte.SIZE;
    public static final int DEFAULT_PRIORITY = 0;

    protected static UUID getUuid(final ByteBuffer buffer) {
        // Reads the most significant half first and then the least significant half, the same
        // order putUuid writes, so a UUID round-trips unchanged.
        final long highBits = buffer.getLong();
        final long lowBits = buffer.getLong();
        final UUID uuid = new UUID(highBits, lowBits);
        return uuid;
    }

    protected static void putUuid(final ByteBuffer buffer, final UUID deviceId) {
        final long highData = deviceId.getMostSignificantBits();
        buffer.putLong(highData);
        final long lowData = deviceId.getLeastSignificantBits();
        buffer.putLong(lowData);
    }

    public abstract int getNeededBufferCapacity();

    public abstract void initFromBuffer(ByteBuffer buffer);

    public abstract ByteBuffer toBuffer(ByteBuffer buffer);
}
