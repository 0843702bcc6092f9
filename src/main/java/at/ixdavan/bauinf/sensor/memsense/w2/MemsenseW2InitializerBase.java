/*
 * Sets up a W2 IMU over its text command interface, brings its gyro range, accelerometer range and
 * sample rate in line with the "General" preferences, and starts streaming through a
 * ContinuousAgent thread. Commands end with a carriage return and are followed by a 500 ms pause.
 * After that, the buffered reply text is read. The info reply is checked against a pattern built
 * from the wanted values. getAdditionalLines supplies header lines that include the last
 * configuration read.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Configures a MemSense W2 IMU via its command interface and starts the continuous sensor agent.
 */
public class MemsenseW2InitializerBase implements SensorInitializer {

	private static final Logger log = Logger.getLogger(MemsenseW2InitializerBase.class);

	private static final String SEPARATOR = " ; ";

	/**
	 * configureImu replaces this with the lower-cased info reply; getAdditionalLines writes it
	 * after a "#".
	 */
	private String currentSensorConfiguration = "Attention: Configuration not checked from code at startup. Sensor has to be configured correctly outside.";
	
	private AbstractSensorAgent agent = null;

	public static final String MEMSENSE_W2_BT_AUTHENTICATION_PIN = "1234";
	
	/**
	 * Only sensorIo and the serial number reach the agent; the two streams are not used here.
	 */
	protected void startSensorSystem(SensorIO sensorIo, OutputStream sensorOutputStream, InputStream sensorInputStream, String serialNumber) {
		SensorId id = new SensorId(SensorType.MEMSENSE_W2, serialNumber);

		MemsenseW2IMUCmd instance = new MemsenseW2IMUCmd();
		SampleLogStrategy dataStrategy = new MemsenseW2IMUStrategy();

		agent = new ContinuousAgent(sensorIo, id, instance, dataStrategy, SensorManager.IMU_CHUNK_SIZE);
		SensorManager.startSensorThread(agent);
	}

	
	
	protected boolean configureImu(OutputStream sensorOutputStream, InputStream sensorInputStream) {
		PrintStream sensorOut = new PrintStream(sensorOutputStream);
		int newGyroRangeIn_deg_per_s = PrefsRepository.getPrefs("General").getInt("memsense_w2_gyro_range_deg_per_sec", 2000);
		int newAccelRangeInteger_g = PrefsRepository.getPrefs("General").getInt("memsense_w2_acc_range_g", 16);
		int newSampleRate_Hz = PrefsRepository.getPrefs("General").getInt("memsense_w2_sample_rate_Hz", 100);

		// The pattern expects the reply segments in the order serial number, gyro range, accel
		// range, sample rate, each followed by SEPARATOR as readAllFromSensor joins them. With the
		// default values, "serial number = 42 ; gyro range = 2000 ; accel range = 16 ; sample rate
		// = 100 ; " matches, and the leading and trailing .* allow other text around it.
		String dataFormatString = ".*serial number\\s*=\\s*\\d+\\s*" + SEPARATOR +
						"\\s*gyro range\\s*=\\s*" + newGyroRangeIn_deg_per_s + "\\s*" + SEPARATOR +
						"\\s*accel range\\s*=\\s*" + newAccelRangeInteger_g + "\\s*" + SEPARATOR +
						"\\s*sample rate\\s*=\\s*" + newSampleRate_Hz + "\\s*" + SEPARATOR + ".*";

		// The reply to "zzz" is read and discarded so that the later read holds only what follows
		// the "i" query.
		commitCommandAndWaitForSensor("zzz", sensorOut);
		readAllFromSensor(sensorInputStream);
		
		commitCommandAndWaitForSensor("i", sensorOut);

		currentSensorConfiguration = readAllFromSensor(sensorInputStream).toLowerCase();

		log.info("### Current sensor configuration:" + '\n' + currentSensorConfiguration);

		// repeat setting the configuration until the sensor reports the expected values
		while (!currentSensorConfiguration.matches(dataFormatString)) {
			log.info("### Sensor configuration has to be changed:");

			log.info("Sensor Command: Set gyro range to " + newGyroRangeIn_deg_per_s + "[deg/sec]");
			commitCommandAndWaitForSensor("g " + newGyroRangeIn_deg_per_s, sensorOut);
			readAllFromSensor(sensorInputStream);

			log.info("Sensor Command: Set acc range to " + newAccelRangeInteger_g + "[g]");
			commitCommandAndWaitForSensor("a " + newAccelRangeInteger_g, sensorOut);
			readAllFromSensor(sensorInputStream);
			
			log.info("Sensor Command: Set sample rate to " + newSampleRate_Hz + "[Hz]");
			commitCommandAndWaitForSensor("s " + newSampleRate_Hz, sensorOut);
			readAllFromSensor(sensorInputStream);

			// "d" and "i" are sent back to back, so the following read collects both replies; the
			// pattern's leading .* lets the extra text come first.
			commitCommandAndWaitForSensor("d", sensorOut);
			commitCommandAndWaitForSensor("i", sensorOut);

			currentSensorConfiguration = readAllFromSensor(sensorInputStream).toLowerCase();

			log.info("### Changed sensor configuration set:" + '\n' + currentSensorConfiguration);
		}

		log.info("### Current sensor configuration as expected. Starting system...");
		// The reply to "x" is not read, and every path that gets here returns true.
		commitCommandAndWaitForSensor("x", sensorOut);

		return true;
	}

	protected void waitForSensorToSettle() {
		// give the sensor time to process the last command
		try {
			// Each command costs at least this pause, so one pass of the loop takes at least 2.5
			// s.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void commitCommandAndWaitForSensor(String cmd, PrintStream sensorOut){
		sensorOut.print(cmd + '\r');
		sensorOut.flush();
		waitForSensorToSettle();
	}

	/**
	 * Reads only what available() reports, so it returns what arrived during the preceding pause.
	 * Each chunk is split on '\r', whitespace-only pieces are dropped, and every kept piece ends
	 * with SEPARATOR.
	 */
	private String readAllFromSensor(InputStream sensor) {
		StringBuffer sb = new StringBuffer();
		byte[] buffer = new byte[1024];
		int bytesRead;
		String temp[];

		try {
			while (sensor.available() > 0) {
				if ((bytesRead = sensor.read(buffer, 0, 1024)) < 0) {
					break;
				}
				temp = new String(buffer, 0, bytesRead).split("\r");

				for (String sensorString: temp) {
					if (!sensorString.matches("\\s*")) {
						// no whitespace only
						sb.append(sensorString + SEPARATOR) ;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	@Override
	public AbstractSensorAgent getAgent() {
		return agent;
	}

	@Override
	public List<String> getAdditionalLines() {
		List<String> l = new ArrayList<String>();
		// The first line is the configuration after a "#", and the second is the column header for
		// the data fields.
		l.add("#" + currentSensorConfiguration);
		l.add(MemsenseW2IMUCmd.MEMSENSE_W2_DATA.getPhysicalDataDescriptionLine());

		return l;
	}

	@Override
	public boolean initializationSuccessful() {
		// Becomes true only after startSensorSystem has created the agent.
		return agent != null;
	}
}
