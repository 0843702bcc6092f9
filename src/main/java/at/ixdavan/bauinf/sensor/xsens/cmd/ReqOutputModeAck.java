/*
 * Reads a message with ID 0xD1 and prints one line per flag of the 16-bit output mode in its
 * payload. Nothing is sent, and nothing is printed if the frame fails validation. It has no time,
 * so getTime returns NaN.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ConversionUtil;

import java.io.InputStream;
import java.io.OutputStream;

public class ReqOutputModeAck extends XsensCommand {

    // ----------------------------------------------------------------------
    // MESSAGE ID
    // ----------------------------------------------------------------------
    private static final int MESSAGE_ID = 0xD1;

    public ReqOutputModeAck() {
        super();
    }

    @Override
    public void execute(OutputStream os, InputStream is) {
        if (super.readMessage(is)) {
            // The mode is the first two payload bytes after the header, read as an unsigned short.
            // Example: 0x0006 prints true for calibrated data and orientation data and false for
            // the rest.
            int outputMode = ConversionUtil.readUnsignedShort(super.message, super.headerLength);
            System.out.println("Temperature: " + ((outputMode & 0x0001) != 0));
            System.out.println("Calibrated data: " + ((outputMode & 0x0002) != 0));
            System.out.println("Orientation data: " + ((outputMode & 0x0004) != 0));
            System.out.println("Auxiliary data: " + ((outputMode & 0x0008) != 0));
            System.out.println("Position data: " + ((outputMode & 0x0010) != 0));
            System.out.println("Velocity data: " + ((outputMode & 0x0020) != 0));
            // The masks skip bits 6 to 10 and bits 13 and 15, so those bits are never reported.
            System.out.println("Status data: " + ((outputMode & 0x0800) != 0));
            System.out.println("GPS PVT data: " + ((outputMode & 0x1000) != 0));
            System.out.println("RAW intertial data: " + ((outputMode & 0x4000) != 0));
        }
    }

    @Override
    protected int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    public double getTime() {
        return Double.NaN;
    }

    @Override
    public Command getInstance() {
        return new ReqOutputModeAck();
    }
}
