/*
 * Encodes a timestamped position as a fixed-size record: the timestamp through the inherited
 * timestamp helpers, then x, y and z as full 8-byte doubles. Decoding builds a fresh
 * TimestampedPosition and reads the fields in the same order they are written.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.nio.ByteBuffer;
import java.util.UUID;

public class SimplePositionUpdate extends PositionUpdate {

    /**
     * The three doubles take 24 of the 32 bytes; the other 8 must match what putTimestamp writes.
     */
    private static final int BUFFER_SIZE = 32;

    public SimplePositionUpdate() {
        // empty constructor for initFromBuffer()
    }

    public SimplePositionUpdate(UUID deviceId, TimestampedPosition timedPos) {
        super(deviceId, timedPos);
    }

    @Override
    public void initFromBufferInternal(ByteBuffer buffer) {
        this.timedPos = new TimestampedPosition();
        initTimestamp(buffer, this.timedPos);
        this.timedPos.x = buffer.getDouble();
        this.timedPos.y = buffer.getDouble();
        this.timedPos.z = buffer.getDouble();
    }

    @Override
    public ByteBuffer toBufferInternal(ByteBuffer buffer) {
        putTimestamp(buffer, this.timedPos);
        buffer.putDouble(this.timedPos.x);
        buffer.putDouble(this.timedPos.y);
        buffer.putDouble(this.timedPos.z);
        return buffer;
    }

    @Override
    protected boolean equalsInternal(DataUpdate other) {
        boolean isEqual = false;
        if (other instanceof SimplePositionUpdate) {
            SimplePositionUpdate otherPosition = (SimplePositionUpdate) other;
            TimestampedPosition otherTimedPos = otherPosition.timedPos;
            // Exact == comparison on timestamp and coordinates. Because the doubles are sent at
            // full precision, a decoded copy matches its source. The device id is not part of this
            // check.
            isEqual = this.timedPos.timestamp == otherTimedPos.timestamp &&
                    this.timedPos.x == otherTimedPos.x &&
                    this.timedPos.y == otherTimedPos.y &&
                    this.timedPos.z == otherTimedPos.z;
        }
        return isEqual;
    }

    public String toString() {
        return "from " + getDeviceId() + ": " + this.timedPos.toString();
    }

    @Override
    public int getNeededBufferCapacitiyInternal() {
        return BUFFER_SIZE;
    }

}
