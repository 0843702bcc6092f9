/*
 * Encodes a timestamped position compactly: the timestamp as an 8-byte double and x, y and z
 * narrowed to 4-byte floats. Subclasses reuse this layout and add equality by type. Decoding
 * widens the floats back into the double fields of a new TimestampedPosition.
 */
package at.ixdavan.bauinf.sync.update.merlin;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.nio.ByteBuffer;

public class SimplePositionFloat extends MerlinDataUpdate {

    /**
     * 8 + (32 * 3) / 8 = 8 + 12 = 20 bytes.
     */
    private static final int BUFFER_SIZE = BYTES_PER_TIMESTAMP + (Float.SIZE * 3) / Byte.SIZE;
    private TimestampedPosition timedPos;

    /** Constructor needed for serialization */
    public SimplePositionFloat() {}

    public SimplePositionFloat(final TimestampedPosition timedPos) {
        this.timedPos = timedPos;
    }

    public TimestampedPosition getTimedPosition() {
        return this.timedPos;
    }

    @Override
    public void initFromBuffer(final ByteBuffer buffer) {
        this.timedPos = new TimestampedPosition();
        this.timedPos.timestamp = buffer.getDouble();
        this.timedPos.x = buffer.getFloat();
        this.timedPos.y = buffer.getFloat();
        this.timedPos.z = buffer.getFloat();
    }

    @Override
    public ByteBuffer toBuffer(final ByteBuffer buffer) {
        buffer.putDouble(this.timedPos.timestamp);
        // The float casts drop precision, so a decoded position holds float-rounded values; for
        // example, 0.1 comes back as 0.10000000149011612.
        buffer.putFloat((float)this.timedPos.x);
        buffer.putFloat((float)this.timedPos.y);
        buffer.putFloat((float)this.timedPos.z);
        return buffer;
    }

    @Override
    public boolean equals(final Object other) {
        boolean isEqual = false;
        if (other instanceof SimplePositionFloat) {
            final SimplePositionFloat otherPosition = (SimplePositionFloat) other;
            final TimestampedPosition otherTimedPos = otherPosition.timedPos;
            // Exact == comparison, so a decoded copy equals its source only when the coordinates
            // were already exactly representable as floats. It accepts any SimplePositionFloat,
            // subclasses included.
            isEqual =
                this.timedPos.timestamp == otherTimedPos.timestamp &&
                this.timedPos.x == otherTimedPos.x &&
                this.timedPos.y == otherTimedPos.y &&
                this.timedPos.z == otherTimedPos.z;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Returns 0 when no position is set, whereas equals and toString need timedPos to be
        // non-null.
        return this.timedPos != null ? this.timedPos.hashCode() : 0;
    }

    public String toString() {
        return this.timedPos.toString();
    }

    @Override
    public int getNeededBufferCapacity() {
        return BUFFER_SIZE;
    }
}
