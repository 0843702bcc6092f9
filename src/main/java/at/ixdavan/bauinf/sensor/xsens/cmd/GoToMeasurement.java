/*
 * Sends message ID 0x10 with an empty payload through XsensCommand.send and ignores the input
 * stream. It has no sample time, so getTime returns NaN.
 */
package at.ixdavan.bauinf.sensor.xsens.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class GoToMeasurement extends XsensCommand {

    private static final int MESSAGE_ID = 0x10;

    public GoToMeasurement() {
        super();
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
    public void execute(OutputStream os, InputStream is) {
        super.send(os, new int[]{});
    }

    @Override
    public Command getInstance() {
        return new GoToMeasurement();
    }

}
