/*
 * Collects sensors and their header lines in insertion order, then opens one container over an
 * asynchronous file writer for all of them. Every method is synchronized on the instance, so
 * sensors may call it from several threads. write and closeFor do nothing before the start or
 * after close.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorManager;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One sample file ("#Z" container, see {@link SensorSampleContainer}) shared by the sensors of a
 * {@link SensorManager}. Sensors are added first; {@link #startLogging()} then creates the file with
 * all of them, writes each sensor's additional lines and from then on their data. Data written
 * before the start is not logged.
 */
public class SharedSampleFile implements SensorLogger {

	private static final Logger log = Logger.getLogger(SharedSampleFile.class);
	public static final String FILE_PREFIX = "samples";

	/**
	 * LinkedHashMap keeps the order sensors were added, which is the order given to the container
	 * and the order their lines are written. Adding a sensor twice replaces its lines but keeps
	 * its first position.
	 */
	private final Map<SensorId, List<String>> sensors = new LinkedHashMap<SensorId, List<String>>();
	private SensorSampleContainer container;
	private boolean closed;

	public synchronized void addSensor(SensorId sensor, List<String> additionalLines) {
		// Once the file is started or closed, the set of sensors is fixed, so a late sensor only
		// causes a warning.
		if (isStarted() || closed)
			log.warn("sensor " + sensor + " added after the sample file started, its data is not logged");
		else
			sensors.put(sensor, additionalLines);
	}

	/**
	 * Creates the file with the sensors added so far.
	 *
	 * @throws IllegalStateException if the file is started or closed already, or cannot be created
	 */
	public synchronized void startLogging() {
		if (isStarted() || closed)
			throw new IllegalStateException("sample file already started or closed");
		try {
			container = SensorSampleContainer.create(
					new AsyncFileWriter(SensorManager.createOutputFile(FILE_PREFIX)), sensors.keySet());
		} catch (IOException e) {
			throw new IllegalStateException("could not create sample file", e);
		}
		for (Map.Entry<SensorId, List<String>> sensor : sensors.entrySet()) {
			// A sensor added with null lines gets none written.
			if (sensor.getValue() != null) {
				for (String line : sensor.getValue())
					container.write(sensor.getKey(), line);
			}
		}
	}

	public synchronized boolean isStarted() {
		return container != null;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized void write(SensorId sensor, String data) {
		if (container != null && !closed)
			container.write(sensor, data);
	}

	public synchronized void closeFor(SensorId sensor) {
		if (container != null && !closed)
			container.closeFor(sensor);
	}

	public synchronized void close() {
		if (container != null && !closed)
			container.close();
		// Set even if the file was never started, so a closed instance can never be started
		// afterwards.
		closed = true;
	}
}
