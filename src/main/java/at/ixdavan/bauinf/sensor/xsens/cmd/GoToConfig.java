/*
 * Sends a message with ID 0x30 and an empty payload using the XsensCommand framing. It reads
 * nothing back and has no timestamp, so getTime returns NaN.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class GoToConfig extends XsensCommand {

    // ----------------------------------------------------------------------
    // MESSAGE ID
    // ----------------------------------------------------------------------
    private static final int MESSAGE_ID = 0x30;

    public GoToConfig() {
        super();
    }

    @Override
    public void execute(OutputStream os, InputStream is) {
        // An empty payload gives a five-value frame: preamble, bus ID, message ID, a length of 0
        // and the checksum.
        super.send(os, new int[]{});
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
        return new GoToConfig();
    }
}
