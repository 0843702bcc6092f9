/*
 * Replays a synthetic Xsens MTw walk with the backend configuration and the
 * Integration4GpsImuKalman integration selected, and checks for straight step positions.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XsensIntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWalkBecomesStepPositions() throws Exception {
		PrefsRepository.putPrefs("General", PrefsRepository.load(
				new FileInputStream("src/main/res/raw/backend_configuration.properties"), true));
		// This line must follow putPrefs, because it edits the freshly loaded "General" prefs and
		// replaces any integration class the configuration file sets.
		PrefsRepository.getPrefs("General").put("default_xsens_integration_class", Integration4GpsImuKalman.class.getName());
		SampleReplay replay = SampleReplay.play(FootWalk.write(folder.newFile("xsens.samples"), 5, -9.81,
				"# Xsens MTw", 1, 0, 0, 0, 1013), SensorType.XSENS_MTW, 5);

		FootWalk.assertStraightSteps(replay.positions, 5);
	}
}
