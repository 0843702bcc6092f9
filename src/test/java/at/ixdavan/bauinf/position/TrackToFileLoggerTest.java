/*
 * Checks that a TrackToFileLogger writes each position relative to the track's first one, also
 * writes positions added after the logger was created, and writes nothing after shutdown.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackToFileLoggerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void trackIsWrittenRelativeToItsFirstPositionIncludingLaterOnes() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		PositionTrack track = new PositionTrack(Arrays.asList(new TimestampedPosition(100, 10, 20, 3)),
				UUID.randomUUID(), "walk");
		File file = new File(folder.getRoot(), "walk.track");
		TrackToFileLogger logger = new TrackToFileLogger(track, file);
		// Relative to (100, 10, 20, 3) this is time 1.5 and offset (1, 2, 0).
		track.addToTrack(new TimestampedPosition(101.5, 11, 22, 3));
		logger.shutdown();
		// Added after shutdown, so it must not appear in the file.
		track.addToTrack(new TimestampedPosition(103, 12, 24, 3));

		List<String> lines = Files.readAllLines(file.toPath());
		// The first position becomes the origin of both time and place.
		assertEquals(Arrays.asList("rel position 0.000000 (0.000000, 0.000000, 0.000000)",
				"rel position 1.500000 (1.000000, 2.000000, 0.000000)"), lines);
	}
}
