/*
 * Thins positions by horizontal distance: a position is kept only if its dist2D to the last kept
 * position exceeds MIN_DIST. MIN_DIST is read once from the General preferences, with 0.1 as the
 * default.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionByDistanceFilter extends PositionFilter {
	
	private static final Logger log = Logger.getLogger(PositionByDistanceFilter.class);
	
	private static final double MIN_DIST =
		PrefsRepository.getPrefs("General").getDouble("position_filter_minimal_distance", 0.1);
	
	private RawPosition lastPassedPosition = null;

	@Override
    public List<RawPosition> filterPositions(List<RawPosition> positions) {
		List<RawPosition> filteredPositions = new ArrayList<RawPosition>();
		for(RawPosition position : positions) {
			assertCorrectAlgorithmId(position);

			// The last kept position carries over between calls, so only the very first position
			// is kept unconditionally. With the default, a position at dist2D 0.05 from the last
			// kept one is dropped and one at 0.12 is kept.
			double distance = lastPassedPosition != null?position.dist2D(lastPassedPosition):0;
			
			if(distance > MIN_DIST || lastPassedPosition == null) {
				filteredPositions.add(position);
				lastPassedPosition = position;
			}
		}
		
		int filteredOutCount = positions.size() - filteredPositions.size();
	    log.debug("positions passed-through/filtered-out: " +
	    		filteredPositions.size() + "/" + filteredOutCount);

	    return filteredPositions;
    }

}
