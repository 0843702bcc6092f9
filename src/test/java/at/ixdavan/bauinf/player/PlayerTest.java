package at.ixdavan.bauinf.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Recorded samples are played back in their recorded rhythm, sped up. */
public class PlayerTest {

	@Test
	public void playsSamplesInTimeAndPauses() throws Exception {
		// the player reads its default speed from the settings
		PrefsRepository.putPrefs(PrefsRepository.GENERAL, new Prefs(new Properties()));
		final List<Object> consumed = Collections.synchronizedList(new ArrayList<Object>());
		final List<Long> when = Collections.synchronizedList(new ArrayList<Long>());
		TimedDataConsumer consumer = new TimedDataConsumer() {
			public void consume(Object data) {
				consumed.add(data);
				when.add(System.currentTimeMillis());
			}
		};
		List<TimedData> samples = Arrays.asList(new TimedData(1000, "a", consumer), new TimedData(1400, "b", consumer),
				new TimedData(2200, "c", consumer));
		final CountDownLatch finished = new CountDownLatch(1);
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		Player player = new Player(samples);
		player.setSpeedUpFactor(2.0);
		player.addListener(new PlayerAdapter() {
			@Override
			public void paused(Player p) {
				events.add("paused");
			}

			@Override
			public void continued(Player p) {
				events.add("continued");
			}

			@Override
			public void finished(Player p) {
				finished.countDown();
			}
		});

		long start = System.currentTimeMillis();
		player.play(true);
		Thread.sleep(300);
		assertTrue("nothing while paused", consumed.isEmpty());
		player.continueFeedingData();
		assertTrue(finished.await(5, TimeUnit.SECONDS));

		assertEquals(Arrays.<Object>asList("a", "b", "c"), consumed);
		assertEquals(Arrays.asList("paused", "continued"), events);
		// 400 and 1200 ms of recording at double speed after the 300 ms pause (a late element is
		// handed on at once, so only the time from the start is bounded)
		assertTrue(when.get(1) - start >= 300 + 200 - 20);
		assertTrue(when.get(2) - start >= 300 + 600 - 20);
		// the FINISHED event is sent just before the play-back thread ends
		for (int i = 0; i < 100 && !player.hasFinished(); i++) {
			Thread.sleep(10);
		}
		assertTrue(player.hasFinished());
	}
}
