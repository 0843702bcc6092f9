/*
 * Writes the positions of one track to a file, each shifted so that the first logged position and
 * its timestamp become the origin. The default output directory is resolved once at class load
 * from preferences.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.io.FileUtil;
import at.ixdavan.bauinf.io.PositionFile;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Receives positions from track and logs them to a file.
 */
public class TrackToFileLogger implements PositionConsumer {

	private static final Logger log = Logger
			.getLogger(TrackToFileLogger.class);

	public static final String DEFAULT_TRACK_OUTPUT_DIR;

	static {
		// Falls back to the working directory when the key is missing or the configured location
		// is not writeable.
		String outputDirName = ".";
		Prefs prefs = PrefsRepository.getPrefs("General");
		if (prefs.isKeyAvailable("track_output_dir")) {
			File outputDir = prefs.getFile("track_output_dir",
					outputDirName);
			if (FileUtil.isFileOrAncestorWriteable(outputDir)) {
				outputDirName = outputDir.getAbsolutePath();
			} else {
				log
						.error("track_output_dir either is not a directory or could not be created: "
								+ outputDir);
			}
		} else {
			log
					.error("config problem: save_track_to_file = true but track_output_dir not available");
		}
		DEFAULT_TRACK_OUTPUT_DIR = outputDirName;
	}

	private PositionTrack track;

	private PositionFile posFile;

	private TimestampedPosition firstPosition;

	public TrackToFileLogger(PositionTrack track, File file)
			throws IOException {
		posFile = PositionFile.createForContinuousLogging(file, false);
		this.track = track;

		// Holding the lock while replaying the positions returned at registration makes concurrent
		// update calls wait until that backlog is written.
		synchronized (this) {
			for (TimestampedPosition tp : this.track.addPositionConsumer(this, true)) {
				update(this.track, tp);
			}
		}
	}

	public synchronized void shutdown() {
		if (track != null) {
			track.removePositionConsumer(this);
			track = null;
		}
		if (posFile != null) {
			posFile.close();
			posFile = null;
		}
	}

	@Override
	public synchronized void update(PositionProvider source,
			TimestampedPosition position) {
		// After shutdown track is null, so this check passes and the next one drops the position.
		if ((source != track) && (track != null)) {
			log.error("received position from unknown source: "
					+ source);
			return;
		}
		if ((track == null) || (posFile == null)) {
			return;
		}
		// The first position written becomes the origin and is itself written with timestamp 0; a
		// later one at 101.5 s against a first at 100 s is written at 1.5 s.
		if (firstPosition == null) {
			firstPosition = new TimestampedPosition(position);
		}
		TimestampedPosition copy = new TimestampedPosition(position);
		copy.subtract(firstPosition);
		copy.timestamp -= firstPosition.timestamp;
		posFile.write(copy);
	}

}
