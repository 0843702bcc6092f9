package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.Properties;

import org.junit.Test;

public class RfidCorrectionTest {

	private static void assertAt(double x, double y, TimestampedPosition p) {
		assertEquals(x, p.x, 1e-9);
		assertEquals(y, p.y, 1e-9);
	}

	@Test
	public void twoTagsTurnAndMoveTheImuTrackOntoTheTagPositions() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		RfidCorrection correction = new RfidCorrection();
		correction.currentRfidPosition(new TimestampedPosition(1, 10, 10, 0), new TimestampedPosition(1, 0, 0, 0));
		assertFalse(correction.isReady());
		try {
			correction.correctPosition(new TimestampedPosition(1, 0, 0, 0));
			fail("corrected before the second tag");
		} catch (IllegalStateException expected) {
		}

		// the IMU went east where the tags lie north of each other
		correction.currentRfidPosition(new TimestampedPosition(2, 10, 20, 0), new TimestampedPosition(2, 10, 0, 0));
		assertTrue(correction.isReady());
		assertAt(10, 20, correction.correctPosition(new TimestampedPosition(2, 10, 0, 0)));

		// once set up, further tags are ignored
		correction.currentRfidPosition(new TimestampedPosition(3, 50, 50, 0), new TimestampedPosition(3, 0, 0, 0));
		assertAt(10, 25, correction.correctPosition(new TimestampedPosition(3, 15, 0, 0)));
	}
}
