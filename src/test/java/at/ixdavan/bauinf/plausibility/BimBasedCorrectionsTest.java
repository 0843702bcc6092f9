package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.io.CADMSParser;
import at.ixdavan.bauinf.model.cafmBased.StaticDataModel;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.RelativePositionPipeline;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.position.TransformationChangeListener.ChangeCause;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.Properties;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class BimBasedCorrectionsTest {

	private HeadingAndLocationCorrection source;
	private RelativePositionPipeline pipeline;
	private PositionTrack track;

	@Before
	public void pipeline() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		CompCtrl.setLocalId(UUID.randomUUID());
		CompCtrl.setPosProducerManager(new PositionProducerManager());
		CompCtrl.setTrackRepository(new TrackRepository());
		// stands in for the sensor's transform at the head of the pipeline
		source = new HeadingAndLocationCorrection(ChangeCause.USER);
		pipeline = new RelativePositionPipeline(source, null, true, null);
		track = pipeline.getLastElement().getTrack();
		CompCtrl.getTrackRepository().addTrack(track);
	}

	private void walk(double... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			source.update(null, new TimestampedPosition(i, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void goingBackOnTheCoveredRouteSetsThePositionThatFarBackAlongIt() {
		walk(0, 0, 3, 0, 3, 4);
		BimBasedCorrections.goBackOnCoveredRoute(pipeline, 5);
		assertEquals(2, track.getLastPosition().x, 1e-9);
		assertEquals(0, track.getLastPosition().y, 1e-9);
	}

	@Test
	public void goingBackWhileStandingStillKeepsThePosition() {
		walk(1, 1, 1, 1, 1, 1);
		BimBasedCorrections.goBackOnCoveredRoute(pipeline, 5);
		assertEquals(1, track.getLastPosition().x, 1e-9);
		assertEquals(1, track.getLastPosition().y, 1e-9);
	}

	@Test
	public void repositioningToTheRoomCentreUsesTheRoomOfTheLastPosition() {
		Region model = TwoFloorModel.create();
		CADMSParser parser = new CADMSParser();
		parser.convert(model);
		StaticDataModel rooms = new StaticDataModel();
		rooms.resetModelData(parser.getAllFloorsMergedSemantics());
		walk(0, 0, 1, 1);
		BimBasedCorrections.setPositionToCurrentRoomCenter(rooms, pipeline);
		assertEquals(3, track.getLastPosition().x, 1e-9);
		assertEquals(3, track.getLastPosition().y, 1e-9);
	}
}
