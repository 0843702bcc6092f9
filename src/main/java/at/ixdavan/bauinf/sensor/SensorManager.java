package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.io.FileUtil;
import at.ixdavan.bauinf.io.SensorLogger;
import at.ixdavan.bauinf.io.SharedSampleFile;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A SensorManager manages the access to Sensors (i.e. an abstraction from real hardware). The manager allows sensor
 * instances to be added and removed. Each sensor under its control is identified by <em>a type</em> and <em>an ID</em>.
 * In addition, a user can later refer to these instances by the <em>type</em> of sensor and its <em>ID</em>.
 * 
 * The strength of a manager is that it takes control of the resources used by the sensor, so that a user does not have
 * to worry about clean up tasks. Sensors are automatically stopped and their resources released once a sensor manager
 * is shutdown and ultimately garbage collected.
 * 
 * A <em>SensorManager</em> can also manage the log output file for each sensor in a centralized manner.
 */
public class SensorManager {

	/**
	 * Read once when the class loads; later preference changes take no effect until restart.
	 */
	public static final int IMU_CHUNK_SIZE = PrefsRepository.getPrefs("General").getInt(
			"imu_samples_to_process_threshold", 50);

	private static final Logger log = Logger.getLogger(SensorManager.class);

	/**
	 * Hashtable methods are synchronized individually; iteration over values needs the lock held
	 * on the table, as startUsingData does.
	 */
	private Hashtable<SensorId, ManagedSensor> runningSensors = new Hashtable<SensorId, ManagedSensor>();
	private final ObserverManager2<SensorManagerListener> listeners;
	private SharedSampleFile outputFile;

	public SensorManager() {
		ListenerNotificator n = new ListenerNotificator();
		listeners = new ObserverManager2<SensorManagerListener>(n);
	}

	public void addListener(SensorManagerListener l) {
		listeners.add(l);
	}

	public void removeListener(SensorManagerListener l) {
		listeners.remove(l);
	}

	/**
	 * adds a provider to this manager with its optional log
	 * 
	 * @param sensor
	 * @param logger
	 *            optional file output of sensor data. may be null.
	 */
	private void addSensor(SensorDataProvider sensor, SensorLogger logger) {
		ManagedSensor s = new ManagedSensor(sensor, logger);
		runningSensors.put(sensor.getId(), s);
		// Listeners are notified after the sensor is already stored, so a lookup from the callback
		// finds it.
		listeners.notifyAll(this, SensorEvent.SENSOR_ADDED, sensor.getId());
		log.debug("sensor added: " + sensor.getId());
	}

	/**
	 * Removes the given sensor.
	 * 
	 * @param id
	 */
	public void stopSensor(SensorId id) {
		// Removing first makes a second stop of the same id a no-op and avoids duplicate events.
		ManagedSensor s = runningSensors.remove(id);
		if (s != null) {
			s.provider.stop();
			if (s.dataLogger != null) {
				s.dataLogger.closeFor(id);
			}
			listeners.notifyAll(this, SensorEvent.SENSOR_STOPPED, id);
		}
	}

	/**
	 * returns a list of the managed Sensors' Ids filtered by the given types
	 * 
	 * @param type
	 * @return may be empty but never null
	 */
	public List<SensorId> getSensorIds(SensorType... types) {
		// Copies the key set so callers, and stopAll, can remove sensors while iterating the
		// result.
		List<SensorId> out = new ArrayList<SensorId>(runningSensors.keySet());
		// An empty types argument means no filter: all ids are returned.
		if (types.length > 0) {
			List<SensorId> filtered = new ArrayList<SensorId>();
			Set<SensorType> localTypes = new HashSet<SensorType>(Arrays.asList(types));
			for (SensorId id : out) {
				if (localTypes.contains(id.type)) {
					filtered.add(id);
				}
			}
			out = filtered;
		}
		return out;
	}

	/**
	 * @param sensorId
	 * @return the provider of the sensor; null if it is not managed
	 */
	public SensorDataProvider getProvider(SensorId sensorId) {
		ManagedSensor s = runningSensors.get(sensorId);
		// One null result means not managed; entries in the list form can then be null only if a
		// sensor is removed between the two lookups.
		return s != null ? s.provider : null;
	}

	/**
	 * @param type
	 * @return SensorDataProviders for the given SensorType. Never null.
	 */
	public List<SensorDataProvider> getProvider(SensorType... type) {
		List<SensorId> ids = getSensorIds(type);
		List<SensorDataProvider> out = new ArrayList<SensorDataProvider>();
		for (SensorId id : ids) {
			out.add(getProvider(id));
		}
		return out;
	}

	@Override
	public void finalize() {
		stopAll();
	}

	/**
	 * stops all managed sensors
	 */
	public void stopAll() {
		for (SensorId id : getSensorIds()) {
			stopSensor(id);
		}
		// Closes the shared file only after every sensor released its part of it.
		stopDataLogging();
	}

	/**
	 * Convenience method for stopping all sensors and disposing all observers.
	 */
	public void shutdown() {
		stopAll();
		// Listeners are dropped after stopAll, so they still receive SENSOR_STOPPED for each
		// sensor.
		listeners.removeAll();
	}

	/**
	 * @return the sample file output state of this manager
	 */
	public SampleFileState getSharedSampleFileState() {
		SampleFileState out = SampleFileState.UNINITIALIZED;
		if (outputFile != null) {
			out = outputFile.isStarted() ? SampleFileState.LOGGING : SampleFileState.INITIALIZED;
		}
		return out;
	}

	/**
	 * initialises a new SampleFile if it is unused or was previously closed.
	 * 
	 * @throws IllegalStateException
	 *             if the old file is not closed
	 */
	public void initSharedSampleFile() {
		// Only UNINITIALIZED passes; stopDataLogging resets the field to null to allow a new file.
		if (getSharedSampleFileState() != SampleFileState.UNINITIALIZED) {
			throw new IllegalStateException("Cannot init new file while old is still active.");
		}
		outputFile = new SharedSampleFile();
	}

	/**
	 * Enables data logging to the currently active output file. {@link SharedSampleFile}
	 * 
	 * @throws IllegalStateException
	 *             if the output file is already closed or was not yet initiated
	 */
	public void startDataLogging() {
		// Starting an already started file is a no-op; only a missing or closed file throws.
		if (outputFile == null || outputFile.isStarted()) {
			if (outputFile == null || outputFile.isClosed()) {
				throw new IllegalStateException("Cannot start logging uninitialized or closed file");
			}
		} else {
			outputFile.startLogging();
		}
	}

	/**
	 * Indicates that data processing is finished.<br/>
	 * SensorAgents will be notified and can then safely recycle the data queue.
	 */
	public void startUsingData() {
		// Locks the table to make iteration over its values safe against concurrent add or stop.
		synchronized (runningSensors) {
			for (ManagedSensor s : runningSensors.values()) {
				s.provider.startUsingData();
			}
		}
	}

	/**
	 * Stops logging the output to the shared {@link SharedSampleFile}.
	 */
	public void stopDataLogging() {
		// Nulling the field returns the state to UNINITIALIZED.
		if (outputFile != null) {
			outputFile.close();
			outputFile = null;
		}
	}

	/**
	 * Get the File to write the samples to. The sample directory is created if it is missing.
	 * 
	 * @param relativeFilePrefix
	 *            The relative location and prefix.
	 * @return A Unique file in the correct directory to write all SensorSamples.
	 */
	public final static File createOutputFile(String relativeFilePrefix) {
		File samplePath = PrefsRepository.getPrefs("General").getFile("sensor_sample_output_dir",
				"<user.home>");

		if (FileUtil.ensureDirectoryExistence(samplePath)) {
			log.info("missing directory for sample files created: " + samplePath);
		}
		return FileUtil.createUniqueDatedFile(samplePath, relativeFilePrefix, "txt");
	}

	/**
	 * Initializes, adds and starts a {@link SensorDataProvider} with the given arguments.<br/>
	 * File-based logging requires an outputFile created in the {@link SensorManager} using
	 * {@link #initSharedSampleFile()}.
	 * 
	 * @param initializer
	 *            initializes and starts SensorAgent if successful
	 * @return the {@link SensorDataProvider} of the initialized and started sensor.
	 */
	public SensorDataProvider addSensor(SensorInitializer initializer, boolean logToFileOutput) {
		if (initializer.initializationSuccessful()) {
			AbstractSensorAgent sensor = initializer.getAgent();
			// Requires initSharedSampleFile first; with a null outputFile this line throws
			// NullPointerException.
			if (logToFileOutput == true) { // this SensorAgent writes samples
				// into the output file
				outputFile.addSensor(sensor.getId(), initializer.getAdditionalLines());
				sensor.setAndStartFileOutput(this.outputFile);
			}
			// Only logging sensors get the file as logger, so stopSensor closes their part of it.
			addSensor(sensor, logToFileOutput ? outputFile : null);
		}
		// Returns the agent even when initialization failed, and it is not added then.
		return initializer.getAgent();
	}

	/**
	 * Wraps the given {@link AbstractSensorAgent} in a thread and starts it.
	 * 
	 * @param a
	 *            instance to be started. null causes no action
	 */
	public static void startSensorThread(AbstractSensorAgent a) {
		if (a != null) {
			Thread t = new Thread(a, "Sensor Data Gathering Thread " + a.getId());
			// Uses the highest priority the thread group allows; daemon so the thread never blocks
			// JVM exit.
			t.setPriority(t.getThreadGroup().getMaxPriority());
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Initialize the SampleFileInput and create a {@link Player}.
	 * 
	 * @param samplesFile
	 * 
	 * @param sensorType
	 *            The sensorType that is stored in the file.
	 * @return the initializer; null if no player or no providers could be created
	 */
	public SamplePlayerInitializer initDataSamplesFile(File samplesFile, SensorType sensorType) {
		SamplePlayerInitializer playerInit = new SamplePlayerInitializer(samplesFile, sensorType, this);

		// A player with no providers is rejected as well, and the caller gets null.
		if (playerInit.getPlayer() != null && playerInit.getProviders().size() > 0) {
			for (SensorDataProvider provider : playerInit.getProviders()) {
				// Replay providers are registered without a logger, so replayed data is never
				// written back to a file.
				addSensor(provider, null);
			}
		} else {
			playerInit = null;
		}
		return playerInit;
	}

	/**
	 * Represents sensors being managed by <em>SensorManager</em>
	 */
	private static class ManagedSensor {

		public final SensorDataProvider provider;
		public final SensorLogger dataLogger;

		public ManagedSensor(final SensorDataProvider provider, SensorLogger dataLogger) {
			this.provider = provider;
			this.dataLogger = dataLogger;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ManagedSensor) {
				ManagedSensor other = (ManagedSensor) o;
				// Sensors compare by provider id, consistent with the map key.
				return provider.getId().equals(other.provider.getId());
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return provider.getId().hashCode();
		}

	}

	public enum SampleFileState {
		UNINITIALIZED, INITIALIZED, LOGGING;
	}

	protected enum SensorEvent {
		SENSOR_ADDED, SENSOR_STOPPED;
	}

	/**
	 * notifies <code>SensorManagerListener</code>s of sensor events<br/>
	 * 
	 * arguments are passed over as objects: <ol>
	 * <li>instance of SensorManager</li>
	 * <li>instance of SensorEvent</li>
	 * <li>instance of SensorId</li> </ol>
	 * 
	 */
	private static class ListenerNotificator implements ObserverNotificator<SensorManagerListener> {

		@Override
		public void notify(SensorManagerListener l, Object... args) {
			// Argument order must match the notifyAll calls: manager, event, id.
			SensorManager source = (SensorManager) args[0];
			SensorEvent e = (SensorEvent) args[1];
			SensorId id = (SensorId) args[2];

			switch (e) {
			case SENSOR_ADDED:
				l.sensorAdded(source, id);
				break;
			case SENSOR_STOPPED:
				l.sensorStopped(source, id);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}

	}

}
