/*
 * Builds a synthetic Android sensor log of a phone walking east and replays it through
 * SampleReplay to check that each detected step becomes a position. walkEast writes the
 * tab-separated rows. The test registers empty "General" prefs first, then compares the replayed
 * positions with a straight eastward line.
 */
package at.ixdavan.bauinf.sensor.android;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.SampleReplay;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AndroidIntegrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A phone lying flat and facing east at 50 Hz: 6 s still, then a step every 0.7 s, each a
	 * short up and down pulse of the vertical acceleration.
	 */
	static File walkEast(File file, int steps) throws Exception {
		try (PrintWriter out = new PrintWriter(file)) {
			out.println("# time accX accY accZ gyroX gyroY gyroZ magX magY magZ pitch roll azimuth temperature");
			// The first 300 rows (6 s at 0.02 s per row) carry no pulse. Before row 300, k is
			// negative because of Java's remainder, but stepping is false there, so that value is
			// never used.
			int still = 300;
			// The rows are 300 still, 35 per step and 20 trailing still rows. For 4 steps that is
			// 460 rows, ending at time 100 + 459 · 0.02 = 109.18.
			for (int i = 0; i < still + 35 * steps + 20; i++) {
				int k = (i - still) % 35;
				boolean stepping = i >= still && (i - still) / 35 < steps;
				// Only the first two rows of each 35-row step carry a pulse, +4 then -4 on top of
				// 9.81, so row 300 has 13.81 and row 301 has 5.81.
				double z = 9.81 + (stepping && k == 0 ? 4 : stepping && k == 1 ? -4 : 0);
				out.println((100 + i * 0.02) + "\t0\t0\t" + z + "\t0\t0\t0\t20\t0\t-40\t0\t0\t90\t21");
			}
		}
		return file;
	}

	@Test
	public void recordedWalkBecomesStepPositionsThroughIntegration2Body() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		SampleReplay replay = SampleReplay.play(walkEast(folder.newFile("android.samples"), 4), SensorType.ANDROID, 5);

		assertEquals(5, replay.positions.size());
		TimestampedPosition origin = replay.positions.get(0);
		assertEquals(100, origin.timestamp, 0.1);
		assertEquals(0, origin.x, 0);
		for (int step = 1; step < 5; step++) {
			TimestampedPosition p = replay.positions.get(step);
			// Each step adds 0.9 m along x, so step 3 must lie at x = 2.7 within 1e-6.
			assertEquals(0.9 * step, p.x, 1e-6);
			assertEquals(0, p.y, 1e-6);
			assertEquals(0, p.z, 0.01);
		}
	}
}
