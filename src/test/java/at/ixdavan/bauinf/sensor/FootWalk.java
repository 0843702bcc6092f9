/*
 * Builds a synthetic foot-mounted IMU walk as tab-separated sample rows, and checks that the
 * positions computed from such a walk are straight steps.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Test helper: samples of a foot-mounted IMU at 100 Hz, lying flat with north ahead: 3 s still,
 * then steps of a 0.5 s swing (a forward push and brake with a pitch swing of the foot) and a
 * 0.6 s stance. Each row is time [s], acceleration, angular rate and magnetic field (x north),
 * then the given further columns.
 */
public class FootWalk {

	/**
	 * Row counts at 100 Hz: 3 s, 0.5 s and 0.6 s.
	 */
	private static final int STILL = 300, SWING = 50, STANCE = 60;

	/**
	 * A final stance follows the last step; 2 steps give 300 + 2 · 110 + 60 = 580 rows.
	 */
	public static int rows(int steps) {
		return STILL + steps * (SWING + STANCE) + STANCE;
	}

	public static String row(int i, int steps, double gravityZ, double... further) {
		double phase = 0;
		// k is the row's place within its 110-row step; the checks keep swings out of the still
		// part, where k is negative, and to the given number of steps. Row 312 gives k = 12 and a
		// phase of sin(0.48π) ≈ 1.
		int k = (i - STILL) % (SWING + STANCE);
		if (i >= STILL && (i - STILL) / (SWING + STANCE) < steps && k < SWING) {
			phase = Math.sin(2 * Math.PI * k / SWING);
		}
		StringBuilder row = new StringBuilder();
		// One full sine period over the swing gives the forward push and then the brake, and the
		// pitch rate follows it; time starts at 10 s.
		for (double v : new double[] { 10 + i / 100.0, 10 * phase, 0, gravityZ, 0, 2 * phase, 0, 0.2, 0, 0.4 }) {
			row.append(v).append('\t');
		}
		for (double v : further) {
			row.append(v).append('\t');
		}
		// Drops the trailing tab.
		return row.substring(0, row.length() - 1);
	}

	/** Writes the walk in the single-sensor sample format, after the given header lines. */
	public static File write(File file, int steps, double gravityZ, String header, double... further)
			throws FileNotFoundException {
		try (PrintWriter out = new PrintWriter(file)) {
			out.println(header);
			for (int i = 0; i < rows(steps); i++) {
				out.println(row(i, steps, gravityZ, further));
			}
		}
		return file;
	}

	/** Each position is one step further ahead on one horizontal axis, the other staying. */
	public static void assertStraightSteps(List<TimestampedPosition> positions, int steps) {
		assertEquals(steps, positions.size());
		TimestampedPosition first = positions.get(0);
		// The axis with the larger first offset is taken as ahead, in either direction; each
		// position must be 0.2 to 1.5 further ahead than the one before, counting from 0.
		boolean onY = Math.abs(first.y) > Math.abs(first.x);
		double last = 0;
		for (TimestampedPosition p : positions) {
			double ahead = Math.abs(onY ? p.y : p.x);
			assertEquals(0, onY ? p.x : p.y, 1e-6);
			assertTrue("step of " + (ahead - last), ahead - last > 0.2 && ahead - last < 1.5);
			last = ahead;
		}
	}
}
