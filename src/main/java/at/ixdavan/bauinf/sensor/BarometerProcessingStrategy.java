package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.sensor.barometer.BaroCommand;

/**
 * Processing is simply the conversion from a {@link BaroCommand} to a
 * {@link String}.
 *
 *
 */
public class BarometerProcessingStrategy implements ImmediateProcessingStrategy {

    @Override
    public String createSampleFileString(Command tmpCmd) {
        // Only BaroCommand is accepted; any other Command throws a ClassCastException.
        double value = ((BaroCommand) tmpCmd).getValue();
        return Double.toString(value);
    }

    @Override
    public Command firstProcessing(Command d) {
        // No transformation: the sample is passed through unchanged.
        return d;
    }
}
