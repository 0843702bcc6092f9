/*
 * Turns batches of decoded MemSense packets into filtered positions through an integration object
 * chosen at runtime. The constructor reads the integration class name from the General
 * preferences, builds it reflectively with sensor-specific preferences and registers it with
 * CompCtrl. computePositionsFromSensorData appends every packet's data row to a sample list kept
 * across calls. It lets the integration initialize its calibration from that list until it reports
 * done, and only then integrates the list and passes the result through the default
 * PositionFilter.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemSenseWirelessIMUDataTransform extends AbstractDataTransformation {

    private static final Logger log = Logger.getLogger(MemSenseWirelessIMUDataTransform.class);
    private PositionFilter posFilter = PositionFilter.getDefaultFilter();
    /**
     * Kept across calls and not cleared here; the same list object goes to initCalibration and
     * positionFromAcceleration.
     */
    private final ArrayList<double[]> samples = new ArrayList<double[]>();
    private MemsenseBaseIntegration integration;

    public MemSenseWirelessIMUDataTransform(SensorDataProvider dataProvider) {
    	super(dataProvider);
        String sensorType = dataProvider.getId().type.toString();

        String prefsDefaultClass = "default_memsense_integration_class";
        Prefs prefs = PrefsRepository.getPrefs("General");
        String className = prefs.get(prefsDefaultClass, "at.ixdavan.bauinf.sensor.memsense.MemsenseIntegration4GpsImuKalman");

        // remove package definition
        String simpleClassName = className.substring(className.lastIndexOf('.') + 1);

        try {
            Prefs toSet = getSensorPrefs(sensorType, simpleClassName);
            Class<?> currentClass = Class.forName(className);
            // The class needs a public constructor taking a single Prefs and must be a
            // MemsenseBaseIntegration; otherwise the exception is only logged and integration
            // stays unset.
            Constructor<?> constructor = currentClass.getConstructor(Prefs.class);
            integration = (MemsenseBaseIntegration) constructor.newInstance(toSet);

            CompCtrl.setBimSensorIface(integration);
            log.trace("changed integration version to: " + className);
        } catch (Exception ex) {
            log.error("could not set integration version: " + className, ex);
        }

        log.debug("created new MemsSenseWirelessIMUDataTransform instance");
    }

    private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
        log.trace("start integrating " + samples.size() + " samples");

        // The first argument is passed as null; the raw positions then go through the default
        // position filter.
        ArrayList<RawPosition> rawPositions = integration.positionFromAcceleration(null,
                samples);
        return posFilter.filterPositions(rawPositions);
    }

    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] cmds) {

        log.trace("enter computePositionsFromSensorData");

        // convert commands to intern format
        for (Command command : cmds) {
            // Every command must be a MemSenseWirelessIMUCmd; its row is stored by reference, not
            // copied.
            MemSenseWirelessIMUCmd memSenseCmd = (MemSenseWirelessIMUCmd) command;
            samples.add(memSenseCmd.data);
        }

        // initialize calibration
        if (!integration.calibrationInitialized()) {
            integration.initCalibration(samples);
        }

        // integrate all samples
        List<RawPosition> rawPositions = new ArrayList<RawPosition>();
        // An empty list is returned while calibrating or when the filter leaves nothing.
        if (integration.calibrationInitialized() && samples.size() > 0) {
            rawPositions = integrateSamples(samples);
            if (rawPositions.isEmpty()) {
                log.debug("movement to small, no new position available");
            }
        } else {
            log.debug("not yet initialized or no samples left after initialization");
        }

        log.trace("leave computePositionsFromSensorData");
        return rawPositions;
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "MemSense BT IMU";
    }

    @Override
    public boolean isCalibrationFinished() {
        return integration.calibrationInitialized();
    }

}
