/*
 * Tests the default distance filter, the time filter chosen through the "position_filter" setting,
 * and the refusal of positions with mixed algorithm ids.
 */
package at.ixdavan.bauinf.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class PositionFiltersTest {

	/**
	 * getDefaultFilter reads the "General" settings, so fresh ones are put before each test.
	 */
	@Before
	public void generalPrefs() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
	}

	private static RawPosition at(double time, double x) {
		return new RawPosition(time, x, 0, 0);
	}

	@Test
	public void byDistanceDropsPositionsCloserThanTheMinimumToTheLastPassedOne() {
		PositionFilter filter = PositionFilter.getDefaultFilter();
		// 0 passes, 0.05 is too close to it and 0.12 passes; the filter keeps its last passed
		// position across calls, so 0.2, only 0.08 past 0.12, is dropped.
		List<RawPosition> passed = filter.filterPositions(Arrays.asList(at(0, 0), at(1, 0.05), at(2, 0.12)));
		passed.addAll(filter.filterPositions(Arrays.asList(at(3, 0.2))));

		assertEquals(2, passed.size());
		assertEquals(0.12, passed.get(1).x, 0);
	}

	@Test
	public void byTimeDropsEarlyPositionsAndFlagsLateOnes() {
		PrefsRepository.getPrefs("General").put("position_filter", PositionByTimeFilter.class.getName());
		PositionByTimeFilter filter = (PositionByTimeFilter) PositionFilter.getDefaultFilter();

		// 0.5 comes too early after 0 and is dropped, while 1.05 passes.
		List<RawPosition> passed = filter.filterPositions(Arrays.asList(at(0, 0), at(0.5, 1), at(1.05, 2)));
		assertEquals(2, passed.size());
		assertFalse(filter.hadFrequencyProblem());

		// 2.5 comes 1.45 s after the last passed position: it passes but is flagged.
		passed = filter.filterPositions(Arrays.asList(at(2.5, 3)));
		assertEquals(1, passed.size());
		assertTrue(filter.hadFrequencyProblem());
	}

	@Test(expected = IllegalArgumentException.class)
	public void positionsOfAnotherAlgorithmThanTheFirstAreRefused() {
		RawPosition first = at(0, 0), other = at(1, 5);
		first.setAlgorithmId(1);
		other.setAlgorithmId(2);
		PositionFilter.getDefaultFilter().filterPositions(Arrays.asList(first, other));
	}
}
