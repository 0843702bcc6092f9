/*
 * Base for position filters: it requires that every position seen by one filter instance shares
 * the algorithm id of the first, and it creates the configured default filter by class name.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.PrefsRepository;

import java.util.List;
import java.util.Objects;

public abstract class PositionFilter {
	
	public static final String DEFAULT_FILTER = "at.ixdavan.bauinf.sensor.PositionByDistanceFilter";

	private Integer firstAlgorithmId = null;

	protected boolean isAlgorithmIdOk(RawPosition position) {
		// If the first position has no id, the reference stays unset and the next position's id
		// becomes the reference; Objects.equals also lets two null ids match.
		if(firstAlgorithmId == null) {
			firstAlgorithmId = position.getAlgorithmId();
		}
		return Objects.equals(firstAlgorithmId, position.getAlgorithmId());
	}
	
	protected void assertCorrectAlgorithmId(RawPosition position) {
		if(!isAlgorithmIdOk(position)) {
			String msg = "Algorithm ID of position (" + position.getAlgorithmId();
			msg += ") did not match the reference (" + firstAlgorithmId + ")";
			throw new IllegalArgumentException(msg);
		}
	}

    /**
     * Should filter the incoming positions to reduce the number of positions
     * to the frequency desired.
     */
    public abstract List<RawPosition> filterPositions(List<RawPosition> positions);

    /**
     * Loads the class named by the General preference position_filter and creates it through its
     * no-argument constructor, so each call returns a new filter with fresh state. Any failure is
     * wrapped in a RuntimeException.
     */
    public final static PositionFilter getDefaultFilter() {
	    String positionFilterName =
	    	PrefsRepository.getPrefs("General").get("position_filter",
	    			PositionFilter.DEFAULT_FILTER);
	    try {
	    	@SuppressWarnings("rawtypes")
	        Class positionFilterClazz = Class.forName(positionFilterName);
	    	return (PositionFilter)positionFilterClazz.newInstance();
	    } catch (Exception e) {
	    	String msg = "Could not initiate filter, position_filter = " + 
	    	    positionFilterName;
	    	throw new RuntimeException(msg, e);
	    }
    }
}
