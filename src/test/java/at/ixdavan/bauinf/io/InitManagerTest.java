package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A desktop program's start-up: the command line names the configuration and overrides entries. */
public class InitManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreLogging() {
		LogManager.resetConfiguration();
		Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%-5p %c - %m%n")));
		PrefsRepository.putPrefs(PrefsRepository.ADDITIONAL, null);
	}

	private File write(File f, String text) throws Exception {
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void loadsConfigurationOverridesAndLogging() throws Exception {
		File config = new File(tmp.newFolder("app", "config"), "general.properties");
		File logging = write(new File(config.getParentFile(), "logging.properties"),
				"log4j.rootLogger=INFO, file\nlog4j.appender.file=org.apache.log4j.FileAppender\n"
						+ "log4j.appender.file.File=<log_dir>/app.log\n"
						+ "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
						+ "log4j.appender.file.layout.ConversionPattern=%m%n\n");
		write(config, "network_port=2222\nlobster_user_label=none\nlog_dir=<running_user_app_data_dir_path>/logs\nlogging_config="
				+ logging.getAbsolutePath().replace('\\', '/') + "\n");
		File params = write(tmp.newFile("params.txt"), "# a comment line\nlobster_user_label = field  team\n");

		new InitManager(new String[] { "config_file=" + config.getAbsolutePath(), "network_port", "=", "3000",
				"param_file=" + params.getAbsolutePath() });

		Prefs prefs = PrefsRepository.getPrefs(PrefsRepository.GENERAL);
		assertEquals(3000, prefs.getInt("network_port", 0));
		assertEquals("field team", prefs.get("lobster_user_label", null));
		assertEquals(config.getParentFile().getParentFile().getAbsolutePath(), prefs.get("running_user_app_data_dir_path", null));
		Logger.getLogger(InitManagerTest.class).info("started");
		File log = new File(tmp.getRoot(), "app/logs/app.log");
		assertTrue(log.exists());
		assertTrue(Files.readAllLines(log.toPath()).contains("started"));
		assertEquals(Arrays.asList(log.getAbsolutePath()), InitManager.getLoggingLocations());
	}
}
