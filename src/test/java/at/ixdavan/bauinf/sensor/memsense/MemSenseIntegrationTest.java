/*
 * Replays a synthetic MemSense walk written by FootWalk with the project's backend configuration
 * and checks that the replay yields straight step positions at the start height.
 */
package at.ixdavan.bauinf.sensor.memsense;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MemSenseIntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWalkBecomesStepPositions() throws Exception {
		// The configuration stream is opened by a relative path into the source tree, so the test
		// must run with the project root as working directory.
		PrefsRepository.putPrefs("General", PrefsRepository.load(
				new FileInputStream("src/main/res/raw/backend_configuration.properties"), true));
		SampleReplay replay = SampleReplay.play(FootWalk.write(folder.newFile("memsense.samples"), 5, -9.81,
				"# MemSense wireless IMU", 21), SensorType.MEMSENSE, 4);

		FootWalk.assertStraightSteps(replay.positions, 4);
		// the walk has no barometer readings: each step keeps the start height
		for (TimestampedPosition p : replay.positions) {
			assertEquals(2.6, p.z, 1e-9);
		}
	}
}
