/*
 * Drives a RelativePositionPipeline on the two-floor model by feeding relative positions into a
 * hand-made source and reading the track of the pipeline's last element. One test applies a
 * heading correction and a set position, then follows their effect on later steps and on the
 * global coordinates. The other gives a height that no area below fits and checks where
 * plausibility places it.
 */
package at.ixdavan.bauinf.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.plausibility.PlausibilityManager;
import at.ixdavan.bauinf.plausibility.TwoFloorModel;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.Properties;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class RelativePositionPipelineTest {

	/** Stands in for a sensor's transform at the head of the pipeline. */
	static class Source extends AbstractPositionProducer implements PipeSource {
		/**
		 * Hands the position to the track and to every registered consumer, as a sensor transform
		 * would.
		 */
		void send(double t, double x, double y, double z) {
			updateTrackAndConsumers(new TimestampedPosition(t, x, y, z));
		}

		public String getName() {
			return "source";
		}

		public String getDescription() {
			return getName();
		}

		public void stop() {
		}
	}

	private final Source source = new Source();
	private final Region model = TwoFloorModel.create();
	private PositionTrack track;
	private RelativePositionPipeline pipeline;

	/**
	 * Global settings, id, producer manager and track repository are set fresh before each test;
	 * the last element's track is registered so that the repository later finds it by the local
	 * id.
	 */
	@Before
	public void pipeline() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		CompCtrl.setLocalId(UUID.randomUUID());
		CompCtrl.setPosProducerManager(new PositionProducerManager());
		CompCtrl.setTrackRepository(new TrackRepository());
		pipeline = new RelativePositionPipeline(source, new PlausibilityManager(model), true, model.getCoordMapping());
		track = pipeline.getLastElement().getTrack();
		CompCtrl.getTrackRepository().addTrack(track);
	}

	private static void assertAt(double x, double y, double z, TimestampedPosition p) {
		assertEquals(x, p.x, 1e-9);
		assertEquals(y, p.y, 1e-9);
		assertEquals(z, p.z, 1e-9);
	}

	@Test
	public void userCorrectionsTurnAndMoveTheGlobalizedTrack() {
		source.send(1, 0, 0, 0);
		source.send(2, 1, 0, 0);
		// Only later steps are turned: the step from x 1 to x 2, turned by 90°, leads from (1, 0)
		// to (1, 1).
		pipeline.changeHeadingCorrection(90);
		source.send(3, 2, 0, 0);
		assertAt(1, 1, 0, track.getLastPosition());

		// Moves the current point without turning it; the next step of +1 in x, still turned by
		// 90°, lands at (5, 6).
		pipeline.setCurrentPosition(5, 5);
		assertAt(5, 5, 0, track.getLastPosition());
		source.send(4, 3, 0, 0);

		TimestampedPosition last = CompCtrl.getTrackRepository().getTrack(CompCtrl.getLocalId()).getLastPosition();
		assertSame(track, CompCtrl.getTrackRepository().getTrack(CompCtrl.getLocalId()));
		assertAt(5, 6, 0, last);
		Coordinate global = model.getCoordMapping().toGlobal(last);
		assertEquals(global.getLatitude(), last.getLatitude(), 1e-12);
		assertEquals(global.getLongitude(), last.getLongitude(), 1e-12);
	}

	@Test
	public void aHeightThatNoAreaBelowFitsIsMovedOntoTheNearestFittingArea() {
		// A point at height 0 on the ground floor passes unchanged.
		source.send(1, 2, 2, 0);
		assertAt(2, 2, 0, track.getLastPosition());
		source.send(2, 2, 2, 2.9);
		// one tenth along the gallery's nearest edge, at its height
		assertAt(3.6, 5, 3, track.getLastPosition());
	}
}
