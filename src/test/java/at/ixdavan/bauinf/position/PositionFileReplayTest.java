/*
 * Writes a three-line track file and replays it through PositionPlayerInitializer, which has
 * registered a producer with the manager by the time it is constructed. The file is played at a
 * speed-up of 100 and the player's finished event is awaited. The producer's track must then hold
 * all three positions with the last one read back exactly, and the producer must have left the
 * manager.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.player.Player;
import at.ixdavan.bauinf.player.PlayerAdapter;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PositionFileReplayTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void positionFileIsPlayedAsAProducerThatLeavesWhenItEnds() throws Exception {
		// The global settings and a local id are put in place before any producer is made.
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		CompCtrl.setLocalId(UUID.randomUUID());
		File file = folder.newFile("walk.track");
		try (PrintWriter out = new PrintWriter(file)) {
			// Each line holds "rel position", the time in seconds and (x, y, z), as the checks on
			// the last position show.
			out.println("rel position 0.000000 (0.000000, 0.000000, 0.000000)");
			out.println("rel position 0.500000 (0.700000, 0.000000, 0.000000)");
			out.println("rel position 1.000000 (1.400000, 0.200000, 0.000000)");
		}
		PositionProducerManager manager = new PositionProducerManager();
		PositionPlayerInitializer initializer = new PositionPlayerInitializer(file, manager);
		PositionProducer producer = initializer.getProducer();
		assertTrue(manager.getProducers().contains(producer));

		final CountDownLatch finished = new CountDownLatch(1);
		initializer.getPlayer().addListener(new PlayerAdapter() {
			@Override
			public void finished(Player player) {
				finished.countDown();
			}
		});
		// Taken before playing, so it is the same track the player fills.
		PositionTrack track = producer.getTrack();
		// One second of recording then plays in about 10 ms.
		initializer.getPlayer().setSpeedUpFactor(100);
		initializer.getPlayer().play();

		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals(3, track.size());
		TimestampedPosition last = track.getLastPosition();
		assertEquals(1.0, last.timestamp, 0);
		assertEquals(1.4, last.x, 0);
		assertEquals(0.2, last.y, 0);
		assertFalse(manager.getProducers().contains(producer));
	}
}
