/*
 * Reads one framed binary packet from a sensor stream and checks it before keeping its payload.
 * Subclasses give the packet id and payload length; execute asks the inherited executeContinous
 * for start bytes, header, payload and a checksum byte, checks id, length and checksum in turn,
 * then copies the payload into data and sets the valid flag.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public abstract class AbstractCommand extends Command {

    public static final int TRAILER_BYTES = 1;
    public static final int HEADER_BYTES = 5;
    public static final int MAX_PACKET_DATA_SIZE = 80;
    public static final int[] START_BYTES = {0x0d, 0x0a, 0x7e};

    private static final Logger log = Logger.getLogger(AbstractCommand.class);
    protected int[] data = null;

    protected abstract int getDataLength();

    protected abstract int getPacketId();

    @Override
    public void execute(OutputStream out, InputStream in) {
        setValid(false);
        int packetDataLength = getDataLength();
        // E.g. 1 + 5 + 80 = 86 bytes for an 80-byte payload.
        int fullPacketLength = TRAILER_BYTES + HEADER_BYTES + packetDataLength;
        int[] buffer = executeContinous(in, START_BYTES, fullPacketLength);
        if (buffer != null) {
            // Index 3, right after the start bytes, holds the packet id and index 4 the payload
            // length; each check runs only if the previous one passed.
            boolean valid = true;

            // check packet header
            if (buffer[START_BYTES.length] != getPacketId()) {
                log.error("received packet id " + buffer[START_BYTES.length] + " instead of expected "
                        + getPacketId());
                valid = false;
            }
            if (valid) {
                if (buffer[START_BYTES.length + 1] != getDataLength()) {
                    log.error("data length " + buffer[START_BYTES.length + 1] + " instead of expected " + getDataLength());
                    valid = false;
                }
            }

            if (valid) {
                if (!testChecksum(buffer)) {
                    log.error("checksum failed");
                    valid = false;
                }
            }

            // If any check fails, data keeps whatever an earlier execute stored.
            if (valid) {
                // copy data part
                data = new int[getDataLength()];
                // Copies from offset HEADER_BYTES, right after the header.
                System.arraycopy(buffer, HEADER_BYTES, data, 0, data.length);
            }
            setValid(valid);
        }
    }

    /**
     * Joins bytes idx..idx+3 little-endian and casts to int, giving a signed 32-bit value; entries
     * must be 0..255, e.g. four 0xFF bytes give -1.
     */
    public static int extractSignedLong(int[] arr, int idx) {
        long result = 0;

        // little-endian: the byte at idx + 3 is the most significant
        for (int l = idx + 3; l >= idx; l--) {
            result <<= 8;
            result |= arr[l];
        }

        return (int) result;
    }

    /**
     * Sums all bytes but the last, start bytes included, and compares the low eight bits: a sum of
     * 0x1A3 matches a last byte of 0xA3.
     */
    private static boolean testChecksum(int[] arr) {
        boolean result = false;
        int acc = 0;
        for (int i = 0; i < arr.length - 1; i++) {
            acc += arr[i];
        }
        if ((acc % 0x100) == arr[arr.length - 1])
            result = true;
        return result;
    }

}
