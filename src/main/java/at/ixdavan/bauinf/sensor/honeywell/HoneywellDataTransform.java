/*
 * Turns Honeywell position packets into positions measured from the first one this instance sees.
 * Each CommandEPOSN in the buffer gives one RawPosition stamped with the local clock; other
 * commands are skipped.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class HoneywellDataTransform extends AbstractDataTransformation {

    private static final Logger log = Logger.getLogger(HoneywellDataTransform.class);

    /**
     * Set from the first position packet and kept for this instance's lifetime, so later calls
     * stay relative to the same origin.
     */
    private RawPosition initPos = null;

    public HoneywellDataTransform(SensorDataProvider sensor) {
        super(sensor);
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "Honeywell DRM 4000";
    }

    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] buffer) {
        log.trace("enter getAndProcessData");

        List<RawPosition> positionInfo = new ArrayList<RawPosition>();

        for (Command cmd : buffer) {
            if (cmd instanceof CommandEPOSN) {
                CommandEPOSN pos = (CommandEPOSN) cmd;
                // The stamp is the local clock in milliseconds at processing time, not the
                // packet's own time field.
                double time = System.currentTimeMillis();
                double northing = pos.getNorthing();
                double easting = pos.getEasting();

                // set initial position so that all positions start from 0
                if (null == initPos) {
                    initPos = new RawPosition(time, northing, easting, 0.0);
                }

                // initPos keeps northing in x and easting in y; a first fix of 1000/500 becomes
                // 0/0 and a later 1012/497 becomes 12/-3.
                double northingFromInit = (northing - initPos.x);
                double eastingFromInit = (easting - initPos.y);
                // The height is always 0.0, since initPos.z is set to 0.0.
                positionInfo.add(new RawPosition(time, northingFromInit, eastingFromInit, 0.0 - initPos.z));
            }
        }
        log.trace("leave getAndProcessData");
        return positionInfo;
    }
}
