package at.ixdavan.bauinf.sensor;

import java.util.List;

/**
 * Does not filter a single position.
 */
public class PositionDummyFilter extends PositionFilter {

	@Override
    public List<RawPosition> filterPositions(List<RawPosition> positions) {
		return positions;
	}
}
