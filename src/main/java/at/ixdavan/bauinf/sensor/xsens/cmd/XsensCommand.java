/*
 * Frames outgoing payloads and reads and checks incoming frames for Xsens commands. A frame is
 * preamble, bus ID, message ID, a length byte, two more length bytes when that byte is 0xFF, the
 * payload, and one checksum byte. send builds the frame with initMessage and writes it.
 * readMessage reads the header, then the payload plus checksum, and then checks the checksum. Both
 * store the frame in message. readHeader also sets headerLength and dataLength, which subclasses
 * use to find the payload, so each instance holds the state of its last exchange. Subclasses only
 * supply getMessageId.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for all Xsens commands.
 */
public abstract class XsensCommand extends Command {

    private static final org.apache.log4j.Logger log
            = org.apache.log4j.Logger.getLogger(XsensCommand.class);

    // ----------------------------------------------------------------------
    // GENERAL PROTOCOL CHARACTERISTICS
    // ----------------------------------------------------------------------
    public static final int BUS_ID = 0xFF;
    public static final int PREAMBLE = 0xFA;
    /**
     * Index of the length byte; for extended frames the two following bytes hold the real length,
     * high byte first.
     */
    public static final int DATA_LENGTH_INDEX = 3;
    public static final int MAX_DATA_LENGTH = 2048;
    public static final int HEADER_LENGTH_NORMAL = 4;
    public static final int HEADER_LENGTH_EXTENDED = 6;
    public static final int CHECKSUM_LENGTH = 1;
    /**
     * Value of the length byte announcing a two byte extended length.
     */
    private static final int EXTND_INDICATOR = 0xFF;

    // ----------------------------------------------------------------------
    // TIME DEPENDING CHARACTERISTICS
    // ----------------------------------------------------------------------
    public static final int MAX_TIMER_TICKS = 65536; // 2^16
    /**
     * Duration of one timer tick.
     */
    public static final double TIMER_TICK_DURATION = 1.0 / 100.0;
    /**
     * 65536 ticks of 1/100 each give 655.36, the span after which the tick counter wraps.
     */
    public static final double CYCLE_TIME = MAX_TIMER_TICKS * TIMER_TICK_DURATION;
    
    /**
     * These are set by readHeader and stay -1 or null until a message is read or built.
     */
    protected int dataLength = -1;
    protected int headerLength = -1;
    protected int[] message = null;

    protected XsensCommand() {
        super();
    }

    protected final boolean send(OutputStream os, int[] data) {
        // The command is marked invalid up front, so a failed build or write leaves isValid false.
        setValid(false);
        
        if (initMessage(data)) {
            try {
                for (int i = 0; i < message.length; i++) {
                    os.write(message[i]);
                }
                os.flush();
                // The command is valid only once every value has been written and the stream
                // flushed.
                setValid(true);
            } catch (IOException ex) {
                log.error("could not send command", ex);
            }
        }
        return isValid();
    }

    private final boolean initMessage(int[] data) {
        // checking of parameters and initializing message
        message = null;
        // Payloads of up to 254 bytes fit the single length byte; 255 is the extended marker, so a
        // length of 255 or more needs the extended form.
        if (data.length > EXTND_INDICATOR - 1) {
            if (data.length > MAX_DATA_LENGTH) {
                log.error("Data must at most contain " + MAX_DATA_LENGTH + "bytes, "
                        + "contained " + data.length);
                return false;
            } else {
                // extended length
                message = new int[HEADER_LENGTH_EXTENDED
                        + data.length
                        + CHECKSUM_LENGTH];
                message[DATA_LENGTH_INDEX] = EXTND_INDICATOR;
                // Example: 300 bytes is 0x012C, stored as 0x01 then 0x2C.
                message[DATA_LENGTH_INDEX + 1] = (data.length & 0xFF00) >> 8;
                message[DATA_LENGTH_INDEX + 2] = data.length & 0xFF;
            }
        } else {
            // normal length
            message = new int[HEADER_LENGTH_NORMAL
                    + data.length
                    + CHECKSUM_LENGTH];
            message[DATA_LENGTH_INDEX] = data.length;
        }

        // setting preamble, bus id and message id
        message[0] = PREAMBLE;
        message[1] = BUS_ID;
        message[2] = getMessageId();
        // add data directly after the header
        if (data.length > 0) {
            // The start index is the header length, 4 or 6, because the payload sits between
            // header and checksum.
            System.arraycopy(data, 0, message, message.length - CHECKSUM_LENGTH - data.length, data.length);
        }
        // set the checksum
        message[message.length - 1] = computeCheckSum(message);
        return true;
    }

    protected final boolean readMessage(InputStream is) {
        setValid(false);
        
        // readHeader must run first, because it sets dataLength, which decides how many bytes
        // follow.
        message = readHeader(is);
        if (message != null) {
            // One extra value is read for the checksum, which the subsequent check includes in its
            // sum.
            message = completeMessage(is, message, dataLength + CHECKSUM_LENGTH);
            if (message != null && isCheckSumOk(message)) {
                setValid(true);
            } else {
                // A short read or a bad checksum clears the frame, so subclasses never see a
                // partial or corrupt message.
                message = null;
            }
        }

        if (!isValid()) {
            log.error("could not read message from stream");
        }
        return isValid();
    }

    /**
     * <code>[PRE][BUS][MID][LEN]</code>
     */
    private final int[] readHeader(InputStream is) {
        // The expected first three values are passed on, so the inherited executeContinous can
        // match the start of a frame for this command's message ID.
        int[] headerStart = new int[]{
            PREAMBLE,
            BUS_ID,
            getMessageId()
        };
        headerLength = HEADER_LENGTH_NORMAL;

        headerStart = super.executeContinous(is, headerStart, headerLength);
        if (headerStart == null) {
            return null;
        }
        
        dataLength = headerStart[DATA_LENGTH_INDEX];
        if (dataLength == EXTND_INDICATOR) {
            // headerLength becomes 6, which moves the payload offset used by subclasses past the
            // two extended length bytes.
            headerLength += HEADER_LENGTH_EXTENDED - HEADER_LENGTH_NORMAL;
            headerStart = completeMessage(is, headerStart, HEADER_LENGTH_EXTENDED - HEADER_LENGTH_NORMAL);
            if (headerStart == null) {
                return null;
            }
            // The two bytes after the 0xFF marker form the real payload length.
            dataLength = ConversionUtil.readUnsignedShort(headerStart, HEADER_LENGTH_NORMAL);
        }
        return headerStart;
    }

    private static final int[] completeMessage(InputStream is, int[] headerStart, int extLength) {
        // read rest of message
        int[] msg = new int[headerStart.length + extLength];
        System.arraycopy(headerStart, 0, msg, 0, headerStart.length);
        int[] result = null;
        try {
            // The frame is returned only if exactly extLength bytes arrived; a short read or an
            // IOException gives null.
            result = readData(is, msg, headerStart.length, extLength) == extLength ? msg : null;
        } catch (IOException ex) {
            log.error("could not execute commmand", ex);
        }
        return result;
    }

    protected static final boolean isCheckSumOk(int[] msg) {
        boolean valid = false;
        int sum = 0;
        // compute and add all bytes without preamble, checksum will be 0x00
        // if the message is without errors
        for (int i = 1; i < msg.length; i++) {
            sum += msg[i];
        }
        // only the last byte is taken into account
        sum &= 0xFF;
        if (sum == 0) {
            valid = true;
        }

        // register debug message, if checksum is not ok
        if (!valid && log.isDebugEnabled()) {
            String postfix = ", data (" + (msg.length - CHECKSUM_LENGTH) + " bytes): ";
            String msgStr = "invalid checksum 0x" + Integer.toHexString(sum)
                    + postfix;
            msgStr += ConversionUtil.toHexString(msg, XsensCommand.BUS_ID, XsensCommand.CHECKSUM_LENGTH, ' ');
            log.debug(msgStr);
        }
        return valid;
    }

    protected static final int computeCheckSum(int[] msg) {
        int sum = 0;
        // without preamble, and blank checksum
        for (int i = 1; i < msg.length - 1; i++) {
            sum += msg[i];
        }
        // create 2's complement of the lowest byte
        return (0xFF - (sum & 0xFF) + 1) & 0xFF;
    }

    /**
     * Used both to build outgoing frames and as the third value an incoming header must match.
     */
    protected abstract int getMessageId();
}
