/*
 * Replays a synthetic walk through the sensor pipeline and checks the positions it produces. The
 * general preferences are installed first from the backend configuration file. FootWalk then
 * writes a sample file whose header line carries the configuration id. SampleReplay plays that
 * file as the given sensor type, and the resulting positions must form five straight steps.
 */
package at.ixdavan.bauinf.sensor.yei;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YeiIntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWalkBecomesStepPositions() throws Exception {
		// Passing true to load keeps any additional overrides out, as PrefsRepositoryTest shows:
		// only load with false applies them.
		PrefsRepository.putPrefs("General", PrefsRepository.load(
				new FileInputStream("src/main/res/raw/backend_configuration.properties"), true));
		SampleReplay replay = SampleReplay.play(FootWalk.write(folder.newFile("yei.samples"), 5, -9.81,
				"# CONFIGURATION_ID=" + YeiDataConfig.YEI_CONFIG.CONFIGURATION_ID, 1, 0, 0, 0, 0), SensorType.YEI_3SPACE_BT, 5);

		FootWalk.assertStraightSteps(replay.positions, 5);
	}
}
