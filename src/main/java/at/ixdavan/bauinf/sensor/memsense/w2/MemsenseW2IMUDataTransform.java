/*
 * Turns batches of decoded W2 IMU commands into filtered positions. The constructor reads the
 * integration class name from the "General" preferences, loads that class reflectively with
 * sensor-specific preferences and registers the instance with CompCtrl.
 * computePositionsFromSensorData appends each command's data array to a list held in a field, lets
 * the integration build its calibration from that list until it reports ready, then integrates the
 * samples and passes the positions through the default position filter.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.PositionFilter;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.memsense.MemsenseBaseIntegration;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemsenseW2IMUDataTransform extends AbstractDataTransformation {
	private static final Logger log = Logger.getLogger(MemsenseW2IMUDataTransform.class);
	
	private PositionFilter posFilter;

	/**
	 * Collects the data array of every command passed to computePositionsFromSensorData; as a
	 * field it persists between calls, so each call adds to the samples already held.
	 */
	private final ArrayList<double[]> samples = new ArrayList<double[]>();
	
	/**
	 * Stays null if any step of the reflective construction in the constructor throws.
	 */
	private MemsenseBaseIntegration integration;
	
	public MemsenseW2IMUDataTransform(SensorDataProvider prov) {
		super(prov);
		posFilter = PositionFilter.getDefaultFilter();

		String bimSensor = prov.getId().type.toString();

		// integration version for IMU should be set upon construction
		String integrationClassName = PrefsRepository
				.getPrefs("General").get(
						"default_memsense_w2_integration_class", 
						null);
		
		// The simple class name after the last dot selects the sensor preferences; for example
		// "a.b.Integration" gives "Integration".
		String integrationVersion = integrationClassName.substring(integrationClassName.lastIndexOf('.') + 1);

		try {
			Prefs prefs = getSensorPrefs(bimSensor, integrationVersion);
			Class<?> integrationClass = Class.forName(integrationClassName);
			// The loaded class must have a public constructor taking a Prefs; a failure in lookup,
			// instantiation or the cast is caught and logged.
			Constructor<?> constructor = integrationClass.getConstructor(Prefs.class);
			integration = (MemsenseBaseIntegration) constructor.newInstance(prefs);
			CompCtrl.setBimSensorIface(integration);
						
			log.trace("changed integration version to: " + integrationClassName);
		} catch (Exception e) {
			log.error("could not set integration version: " + integrationClassName, e);
		}
		
		log.debug("created new MemssenseW2IMUDataTransform instance");
	}

	private List<RawPosition> integrateSamples(ArrayList<double[]> samples) {
		log.trace("start integrating " + samples.size() + " samples");
		// The caller receives only the filtered result, not the raw integration output.
		ArrayList<RawPosition> positions = integration.positionFromAcceleration(null, samples);
		return posFilter.filterPositions(positions);
	}

	@Override
	protected List<RawPosition> computePositionsFromSensorData(Command[] data) {
		if (log.isTraceEnabled()) {
			log.trace("enter computePositionsFromSensorData");
		}
		
		int numOfDataSets = data.length;
		for (int dataSourceIdx = 0; dataSourceIdx < numOfDataSets; dataSourceIdx++) {
				// Arrays are added by reference in array order, and the cast requires every
				// element to be a MemsenseW2IMUCmd.
				samples.add(((MemsenseW2IMUCmd) data[dataSourceIdx]).data);
		}
		
		List<RawPosition> positions;
		// Calibration is retried on the accumulated samples on each call until the integration
		// reports it initialised.
		if (!integration.calibrationInitialized()) {
			integration.initCalibration(samples);
		}

		positions = new ArrayList<RawPosition>();
		// Integration runs only when calibration is ready and at least one sample is held;
		// otherwise the empty list built above is returned.
		if (integration.calibrationInitialized() && samples.size() > 0) {
			positions = integrateSamples(samples);

			if (positions.isEmpty()) {
				if (log.isDebugEnabled()) {
					log.debug("movement to small, no new position available");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("not yet initialized or no samples left after initialization");
			}
		}

		if (log.isTraceEnabled()) {
			log.trace("leave computePositionsFromSensorData");
		}
		return positions;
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
