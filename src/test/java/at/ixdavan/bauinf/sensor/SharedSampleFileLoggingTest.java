/*
 * Starts a MemsenseW2 sensor on a scripted device with logging to one shared sample file, and
 * feeds it frames until the consumer channel yields a chunk. After stopping, the output folder
 * must hold a single file with a version and sensor header, the sensor's additional line, and the
 * logged samples. That file must then load as a sample file whose first provider has the
 * MEMSENSE_W2 type.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2InitializerBase;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2SetUpTest;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharedSampleFileLoggingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void samplesOfALiveSensorAreLoggedToOneFileThatReplays() throws Exception {
		Properties general = new Properties();
		// Points the sample output at the temporary folder, so the single log file can be found.
		general.setProperty("sensor_sample_output_dir", folder.getRoot().getPath());
		PrefsRepository.putPrefs("General", new Prefs(general));
		ScriptedDevice device = new ScriptedDevice();
		MemsenseW2InitializerBase initializer = new MemsenseW2InitializerBase() {
			{
				// The instance initializer starts the sensor system on the scripted streams; the
				// "7" reappears in the file header's sensor entry.
				startSensorSystem(device, device.out, device.in, "7");
			}
		};
		SensorManager sensorManager = new SensorManager();
		// Set up before the sensor is added, so that its samples go to the one shared file.
		sensorManager.initSharedSampleFile();
		SensorDataProvider provider = sensorManager.addSensor(initializer, true);
		sensorManager.startDataLogging();
		BlockingQueue<Command[]> channel = provider.getConsumerChannel();
		sensorManager.startUsingData();
		// Five more frames than a chunk's size, so at least one full chunk reaches the channel.
		for (int i = 0; i < 5 + SensorManager.IMU_CHUNK_SIZE; i++) {
			device.send(MemsenseW2SetUpTest.frame(10 * i));
		}
		assertNotNull(channel.poll(20, TimeUnit.SECONDS));
		sensorManager.stopAll();

		File[] files = folder.getRoot().listFiles();
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertTrue(lines.get(0).matches("#Z\t\\d+\tversion:\t2.0\tsensors:\tA=MemsenseW2::7"));
		assertTrue(lines.get(1).startsWith("#A\t"));
		assertEquals(initializer.getAdditionalLines().get(0), lines.get(1).split("\t", 3)[2]);
		// Beyond the two header lines, at least IMU_CHUNK_SIZE + 1 further lines.
		assertTrue(lines.size() >= 3 + SensorManager.IMU_CHUNK_SIZE);

		// With no type given, the type is read back from the file; the check shows it is
		// MEMSENSE_W2.
		SamplePlayerInitializer replay = new SensorManager().initDataSamplesFile(files[0], null);
		assertEquals(SensorType.MEMSENSE_W2, replay.getProviders().get(0).getId().type);
		assertNotNull(replay.getPlayer());
	}
}
