/*
 * Holds one barometer reading, a pressure and a time, filled from an array rather than from a
 * device; execute throws UnsupportedOperationException, so values arrive only through setBaroValue
 * or fileToCommandFormat.
 */
package at.ixdavan.bauinf.sensor.barometer;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class BaroCommand extends Command implements CommandConverter {

    private static final Logger log = Logger.getLogger(BaroCommand.class);

    private double pressure;
    private double time;

    @Override
    public Command getInstance() {
        return new BaroCommand();
    }

    @Override
    public double getTime() {
        return time;
    }

    @Override
    public void execute(OutputStream out, InputStream in) {
        throw new UnsupportedOperationException();
    }

    public double getValue() {
        return pressure;
    }

    /**
     * Needs at least two entries: index 0 is the time, index 1 the pressure; the reading is then
     * marked valid.
     */
    public void setBaroValue(double[] arr) {
        time = arr[0];
        pressure = arr[1];
        setValid(true);
    }

    @Override
    public Command fileToCommandFormat(double[] arr) {
        BaroCommand cmd = new BaroCommand();
        cmd.pressure = arr[0];
        cmd.setValid(true);

        return cmd;
    }
}
