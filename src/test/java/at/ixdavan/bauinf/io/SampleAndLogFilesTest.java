package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The files the app writes: the shared sensor sample file and the log file of each run. */
public class SampleAndLogFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The shared file gets a "#Z" header naming the sensors, each sensor's header lines and then its
	 * data, in the folder that SensorManager names; nothing is logged before the start.
	 */
	@Test
	public void sharedSampleFileWritesContainer() throws Exception {
		Properties props = new Properties();
		props.put("sensor_sample_output_dir", tmp.getRoot().getAbsolutePath());
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(props));

		SharedSampleFile file = new SharedSampleFile();
		SensorId gps = new SensorId(SensorType.values()[0], "gps1");
		file.addSensor(gps, Arrays.asList("# header"));
		file.write(gps, "before start");
		file.startLogging();
		file.write(gps, "1 2 3");
		file.close();
		assertTrue(file.isClosed());

		File[] written = tmp.getRoot().listFiles();
		assertEquals(1, written.length);
		assertEquals(Arrays.asList(gps), SensorSampleContainer.listSensors(written[0]));
		List<String> lines = Files.readAllLines(written[0].toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("#Z\t"));
		assertTrue(lines.get(1), lines.get(1).startsWith("#A\t") && lines.get(1).endsWith("\t# header"));
		assertTrue(lines.get(2).endsWith("\t1 2 3"));
	}

	/** Each run logs to a new dated file in the log folder. */
	@Test
	public void uniqueFileAppenderStartsNewFileEachRun() throws Exception {
		Logger log = Logger.getLogger("appender.test");
		File first = null;
		for (int run = 0; run < 2; run++) {
			UniqueFileAppender appender = new UniqueFileAppender();
			appender.setLayout(new PatternLayout("%m%n"));
			appender.setParent(tmp.getRoot().getAbsolutePath());
			appender.setBasicFileName("beltavio");
			appender.setFileExtension("log");
			appender.activateOptions();
			log.addAppender(appender);
			log.error("run " + run);
			log.removeAppender(appender);
			File file = new File(appender.getFile());
			appender.close();
			assertTrue(file.getName(), file.getName().matches("beltavio_.*\\.log"));
			assertEquals(Arrays.asList("run " + run), Files.readAllLines(file.toPath()));
			if (first == null)
				first = file;
			else
				assertNotEquals(first, file);
		}
	}
}
