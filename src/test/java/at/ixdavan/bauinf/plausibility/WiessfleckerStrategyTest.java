package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.UserInteractionCtrl;
import at.ixdavan.bauinf.i14y.gplviolations.Line2DGPL;
import at.ixdavan.bauinf.i14y.gplviolations.PolygonGPL;
import at.ixdavan.bauinf.model.cafmBased.XmlRoom;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class WiessfleckerStrategyTest {

	@Before
	public void newSettingsAndTracks() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		CompCtrl.setLocalId(UUID.randomUUID());
		CompCtrl.setTrackRepository(new TrackRepository());
	}

	/** A position the sensor exempts from the test is handed on as it is, even through a wall. */
	@Test
	public void positionsExemptFromTheTestPassUnchanged() {
		WiessfleckerStrategy strategy = new WiessfleckerStrategy(TwoFloorModel.create(), null);
		PositionTrack track = strategy.getTrack();
		for (double x : new double[] { 2, 5, 9.5 }) {
			RawPosition p = new RawPosition(x, x, 3, 0);
			p.setPlausibilityTestAllowed(false);
			strategy.addPosition(p);
		}
		assertEquals(3, track.size());
		assertEquals(9.5, track.getLastPosition().x, 0);
		assertEquals(3, track.getLastPosition().y, 0);
	}

	/** A walk through the door from one room into the next tells the given UserInteractionCtrl of the change. */
	@Test
	public void aWalkIntoTheNextRoomTellsOfTheRoomChange() {
		PolygonFactory.setPrototype(new PolygonGPL());
		Line2DFactory.setPrototype(new Line2DGPL.Double());
		Region region = new Region(0);
		Building building = new Building(0);
		Floor floor = new Floor(0);
		Area west = TwoFloorModel.area(0, 0, 0, 4, 0), east = TwoFloorModel.area(1, 4, 0, 4, 0);
		west.setRoomLabel("west");
		east.setRoomLabel("east");
		floor.addChild(west);
		floor.addChild(east);
		floor.addConnection(west.getChild(1), east.getChild(3), Connection.LinePair.PairType.DOOR);
		west.getChild(1).addConnected(east.getChild(3));
		east.getChild(3).addConnected(west.getChild(1));
		building.addChild(floor);
		region.addChild(building);
		final List<String> changes = new ArrayList<String>();
		WiessfleckerStrategy strategy = new WiessfleckerStrategy(region, new UserInteractionCtrl() {
			public void resetCurrentPosition(TimestampedPosition pos) {
			}

			public void roomChanged(XmlRoom oldRoom, XmlRoom newRoom) {
				changes.add((oldRoom == null ? "none" : oldRoom.getId()) + " -> " + newRoom.getId());
			}
		});
		// the strategy's track is the user's own fused track
		CompCtrl.getTrackRepository().addTrack(strategy.getTrack());
		for (double x : new double[] { 1, 2, 3, 5, 6 }) {
			strategy.addPosition(new RawPosition(x, x, 2, 0));
		}
		assertEquals(Arrays.asList("none -> 1", "1 -> 2"), changes);
	}
}
