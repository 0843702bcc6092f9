package at.ixdavan.bauinf.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

/** Dead-reckoned (IMU) positions relayed after two RFID fixes have placed and turned them. */
public class IPSSystemTest {

	@Test
	public void relaysImuPositionsCorrectedByRfidFixes() {
		PositionTrack imu = new PositionTrack(Collections.<TimestampedPosition>emptyList(), UUID.randomUUID(), "imu");
		IPSSystem ips = new IPSSystem(imu);
		final List<TimestampedPosition> relayed = new ArrayList<TimestampedPosition>();
		ips.addPositionConsumer(new PositionConsumer() {
			public void update(PositionProvider p, TimestampedPosition pos) {
				relayed.add(pos);
			}
		});

		ips.setCurrentPosition(new TimestampedPosition(0, 10, 10, 0));
		assertFalse("a fix needs an IMU position first", ips.isInitialized());
		imu.addToTrack(new TimestampedPosition(1, 0, 0, 0));
		ips.setCurrentPosition(new TimestampedPosition(1, 10, 10, 0));
		imu.addToTrack(new TimestampedPosition(2, 1, 0, 0));
		ips.setCurrentPosition(new TimestampedPosition(2, 10, 11, 0));
		assertTrue(ips.isInitialized());
		assertTrue("nothing relayed before", relayed.isEmpty());

		imu.addToTrack(new TimestampedPosition(3, 2, 0, 0));
		assertEquals(1, relayed.size());
		// moved by the first fix and turned by 90 degrees, as the fixes went north while the IMU went east
		assertEquals(10, relayed.get(0).x, 1e-9);
		assertEquals(12, relayed.get(0).y, 1e-9);
	}
}
