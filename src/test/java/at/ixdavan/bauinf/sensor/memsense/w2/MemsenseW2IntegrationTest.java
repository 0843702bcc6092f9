/*
 * Replays a synthetic MemSense W2 walk with the backend configuration and checks for straight step
 * positions.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemsenseW2IntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWalkBecomesStepPositions() throws Exception {
		PrefsRepository.putPrefs("General", PrefsRepository.load(
				new FileInputStream("src/main/res/raw/backend_configuration.properties"), true));
		// Compared with the MemSense walk, the rows gain a trailing 1000, the W2's pressure
		// column.
		SampleReplay replay = SampleReplay.play(FootWalk.write(folder.newFile("w2.samples"), 5, -9.81,
				"# MemSense W2", 21, 1000), SensorType.MEMSENSE_W2, 5);

		FootWalk.assertStraightSteps(replay.positions, 5);
	}
}
