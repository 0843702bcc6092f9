package at.ixdavan.bauinf.plausibility;

import static org.junit.Assert.assertEquals;

import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.Properties;
import java.util.UUID;

import org.junit.Test;

public class WiessfleckerStrategyTest {

	/** A position the sensor exempts from the test is handed on as it is, even through a wall. */
	@Test
	public void positionsExemptFromTheTestPassUnchanged() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		CompCtrl.setLocalId(UUID.randomUUID());
		CompCtrl.setTrackRepository(new TrackRepository());
		WiessfleckerStrategy strategy = new WiessfleckerStrategy(TwoFloorModel.create());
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
}
