package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends the request with message ID 0xD0 and an empty payload, and ignores the input stream. It
 * has no time of its own, so getTime returns NaN.
 */
public class ReqOutputMode extends XsensCommand {

    // ----------------------------------------------------------------------
    // MESSAGE ID
    // ----------------------------------------------------------------------
    private static final int MESSAGE_ID = 0xD0;

    public ReqOutputMode() {
        super();
    }

    @Override
    public void execute(OutputStream os, InputStream is) {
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
        // The new instance starts with fresh framing state, because this class adds no fields
        // beyond those in XsensCommand.
        return new ReqOutputMode();
    }
}
