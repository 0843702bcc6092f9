/*
 * Registers barometer data with the shared transformation base but produces no positions from it;
 * its only conversion is commandToFileFormat, which writes a command as the single pressure value.
 */
package at.ixdavan.bauinf.sensor.barometer;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;

import java.util.ArrayList;
import java.util.List;

public class BaroDataTransform extends AbstractDataTransformation {

    public BaroDataTransform(SensorDataProvider sensor) {
        super(sensor);
    }

    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] commands) {
        // barometer data yields no positions
        List<RawPosition> positionInfo = new ArrayList<RawPosition>();
        return positionInfo;
    }

    /**
     * Only the pressure is written and the time is dropped, e.g. a pressure of 1013.25 becomes
     * "1013.25", the one value fileToCommandFormat takes at index 0.
     */
    public static String commandToFileFormat(BaroCommand c) {
        return Double.toString(c.getValue());
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "Barometer data";
    }
}
