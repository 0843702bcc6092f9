/*
 * Encodes a timestamped position by its global coordinate rather than by local x, y and z. The
 * timestamp is written through the inherited helper, then the coordinate through putUtm. Decoding
 * reads both back in the same order and stores the coordinate with setGlobal.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UtmPositionUpdate extends PositionUpdate {

    /**
     * Fixed size covering the timestamp and the output of putUtm; it must match both, or a buffer
     * sized from it will not fit what toBufferInternal writes.
     */
    private static final int BUFFER_SIZE = 34;

    public UtmPositionUpdate() {
        // empty constructor for initFromBuffer()
    }

    public UtmPositionUpdate(UUID deviceId, TimestampedPosition timedPos) {
        super(deviceId, timedPos);
    }

    @Override
    public void initFromBufferInternal(ByteBuffer buffer) {
        this.timedPos = new TimestampedPosition();
        initTimestamp(buffer, this.timedPos);
        Coordinate coord = getUtmCoordinate(buffer);
        this.timedPos.setGlobal(coord);
    }

    @Override
    public ByteBuffer toBufferInternal(ByteBuffer buffer) {
        this.putTimestamp(buffer, this.timedPos);
        Coordinate coord = this.timedPos.getGlobal();
        this.putUtm(buffer, coord);
        return buffer;
    }

    @Override
    protected boolean equalsInternal(DataUpdate otherDataUpdate) {
        boolean isEqual = false;
        if (otherDataUpdate instanceof UtmPositionUpdate) {
            UtmPositionUpdate otherPosition = (UtmPositionUpdate) otherDataUpdate;
            // Timestamps are checked first, so coordinates are fetched only when the timestamps
            // match. The coordinates are then compared through the Coordinate helpers for UTM
            // position and altitude rather than with ==.
            isEqual = this.timedPos.timestamp == otherPosition.timedPos.timestamp;
            if (isEqual) {
                Coordinate otherCoords = otherPosition.timedPos.getGlobal();
                Coordinate myCoords = this.timedPos.getGlobal();
                isEqual = isEqual && Coordinate.isUtmEquals(myCoords, otherCoords) && Coordinate.isAltitudeEquals(myCoords, otherCoords);
            }
        }
        return isEqual;
    }

    public String toString() {
        // Requires a global coordinate to be set, because toUTMString is called on it directly.
        String result = "from " + getDeviceId() + ": " + this.timedPos.timestamp + " UTM: " + this.timedPos.getGlobal().toUTMString();
        return result;
    }

    @Override
    public int getNeededBufferCapacitiyInternal() {
        return BUFFER_SIZE;
    }

}
