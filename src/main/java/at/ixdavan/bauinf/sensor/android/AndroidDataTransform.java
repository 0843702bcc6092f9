/*
 * Turns batches of Android sensor records into filtered positions. The constructor reads the
 * integration class name from the "General" preferences, creates it by reflection with
 * sensor-specific preferences and registers it with CompCtrl. Each call to
 * computePositionsFromSensorData copies the incoming records into the shared samples buffer, which
 * persists between calls, and retries calibration until it succeeds. After that, the buffered
 * samples pass through the calibration, the integration, the position conversion and the position
 * filter in that order.
 */
package at.ixdavan.bauinf.sensor.android;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AndroidDataTransform extends AbstractDataTransformation {

    private static final Logger log = Logger.getLogger(AndroidDataTransform.class);
    private final static String DEFAULT_CLASS = Integration2Body.class.getName();
    private Integration integration;
    private PositionFilter posFilter = PositionFilter.getDefaultFilter();
    private final ArrayList<double[]> samples;


    public AndroidDataTransform(SensorDataProvider sdp) {
        super(sdp);
        samples = new ArrayList<double[]>();
        String sensorType = sdp.getId().type.toString();

        String theClass = PrefsRepository.getPrefs("General").get("default_android_integration_class", DEFAULT_CLASS);
        try {
            // The preferences are keyed by the sensor type and the simple class name. For example
            // "a.b.Foo" gives "Foo", and a name without a dot is used whole because lastIndexOf
            // returns -1.
            Prefs sensorPrefs = getSensorPrefs(sensorType, theClass.substring(theClass.lastIndexOf('.') + 1));
            // The class must offer a public constructor taking Prefs. Any failure is only logged
            // and leaves integration unset.
            integration = (Integration) Class.forName(theClass)
                    .getConstructor(new Class[]{Prefs.class})
                    .newInstance(new Object[]{sensorPrefs});
            CompCtrl.setBimSensorIface(integration);
            log.trace("changed integration version to: " + theClass);
        } catch (Exception ex) {
            log.error("could not set integration version: " + theClass, ex);
        }

        log.debug("created new AndroidDataTransform instance");
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public String getName() {
        return "Android: " + integration.getClass().getSimpleName();
    }

    /**
     * calib_int removes every sample from the list it is given, so this empties the shared buffer.
     * Only the calibrated copies go on to integration and filtering.
     */
    private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
        log.trace("start integrating " + samples.size() + " samples");
        ArrayList<double[]> calib_a4int = integration.getCalibration().calib_int(samples);
        ArrayList<double[]> pos = integration.positionFromAcceleration(calib_a4int);
        List<RawPosition> pos_array_filtered = transformToPositions(pos);
        pos_array_filtered = posFilter.filterPositions(pos_array_filtered);
        return pos_array_filtered;
    }

    @Override
    protected List<RawPosition> computePositionsFromSensorData(Command[] cmd) {
        log.trace("enter computePositionsFromSensorData");
        // The cast assumes every command is an AndroidData. Each record is copied before clear()
        // sets its array to null and marks it invalid.
        for (Command c : cmd) {
            AndroidData android = (AndroidData) c;
            double[] d = commandToFileFormat(android);
            android.clear();
            samples.add(d);
        }
        List<RawPosition> pos_array = new ArrayList<RawPosition>();
        // t_start is read before initCalibration because calibration removes consumed samples from
        // the front of the buffer. On success, a zero origin at that time is emitted once, in this
        // call only.
        if (!integration.calibrationInitialized() && !samples.isEmpty()) {
            double t_start = samples.get(0)[0];
            integration.initCalibration(samples);
            if (integration.calibrationInitialized()) {
                pos_array.add(new RawPosition(t_start, 0.0, 0.0, 0.0));
            }
        }
        // In the call where calibration succeeds, the samples left over are integrated at once,
        // and their positions follow the origin.
        if (integration.calibrationInitialized() && samples.size() > 0) {
            List<RawPosition> tmp = integrateSamples(samples);
            if (pos_array.isEmpty()) {
                pos_array = tmp;
            } else {
                pos_array.addAll(tmp);
            }
            if (pos_array.isEmpty()) {
                log.debug("movement to small, no new position available");
            }
        }
        log.trace("leave computePositionsFromSensorData");
        return pos_array;
    }

    /**
     * Gives an independent copy, so the buffered sample does not share the record's array.
     */
    public final static double[] commandToFileFormat(AndroidData record) {
        double[] simplifyRecord = new double[record.data.length];
        System.arraycopy(record.data, 0, simplifyRecord, 0, simplifyRecord.length);
        return simplifyRecord;
    }

    @Override
    public boolean isCalibrationFinished() {
        return integration.calibrationInitialized();
    }
}
