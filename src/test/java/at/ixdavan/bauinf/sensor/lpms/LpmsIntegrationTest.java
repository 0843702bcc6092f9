/*
 * Writes a two-sensor log, with LPMS samples every 10 ms plus a barometer reading every 100 ms. It
 * replays the log with the project's backend configuration and checks for straight step positions
 * at a fixed height.
 */
package at.ixdavan.bauinf.sensor.lpms;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.FootWalk;
import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LpmsIntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordedWalkWithBarometerBecomesStepPositions() throws Exception {
		PrefsRepository.putPrefs("General", PrefsRepository.load(
				new FileInputStream("src/main/res/raw/backend_configuration.properties"), true));
		File file = folder.newFile("lpms.txt");
		try (PrintWriter out = new PrintWriter(file)) {
			// The #Z header names sensor A (LPMS) and sensor B (barometer); each later line starts
			// with its sensor's letter and a time in ms.
			out.println("#Z\t1000\tversion:\t2.0\tsensors:\tA=LPMS_B_BT::00:00:5E:00:53:03\tB=Barometer::internal");
			out.println("#A\t1000\t# CONFIGURATION_ID=" + LpmsDataConfig.LPMS_CONFIG.CONFIGURATION_ID);
			for (int i = 0; i < FootWalk.rows(5); i++) {
				out.println("#A\t" + (1000 + 10 * i) + "\t" + FootWalk.row(i, 5, -9.81, 1, 0, 0, 0, 101325));
				// Every tenth LPMS row gets a barometer line at the same time with a constant
				// 101325, so the pressure never changes during the walk.
				if (i % 10 == 0) {
					out.println("#B\t" + (1000 + 10 * i) + "\t101325");
				}
			}
		}
		SampleReplay replay = SampleReplay.play(file, null, 5);

		FootWalk.assertStraightSteps(replay.positions, 5);
		// the barometer keeps the height at the start height
		for (TimestampedPosition p : replay.positions) {
			assertEquals(2.6, p.z, 1e-9);
		}
	}
}
