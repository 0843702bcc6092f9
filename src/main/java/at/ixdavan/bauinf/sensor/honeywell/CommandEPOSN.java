/*
 * Decodes a position packet with id 0x58 and an 80-byte payload, reading time, northing and
 * easting as signed 32-bit little-endian values at payload offsets 1, 53 and 57. The getters read
 * data, which only a passing execute fills, so one must come first.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.Command;

public class CommandEPOSN extends AbstractCommand {

    public static final int PACKET_ID = 0x58;
    public static final int DATA_LENGTH = 80;
    public static final int TIME_IDX = 1;
    public static final int NORTHING_IDX = 53;
    public static final int EASTING_IDX = 57;

    @Override
    public Command getInstance() {
        return new CommandEPOSN();
    }

    @Override
    protected int getDataLength() {
        return DATA_LENGTH;
    }

    @Override
    protected int getPacketId() {
        return PACKET_ID;
    }

    /**
     * The raw integer is returned as a double without any scaling.
     */
    @Override
    public double getTime() {
        return extractSignedLong(data, TIME_IDX);
    }

    public long getNorthing() {
        return extractSignedLong(data, NORTHING_IDX);
    }

    public long getEasting() {
        return extractSignedLong(data, EASTING_IDX);
    }
}
