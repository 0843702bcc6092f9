/*
 * Orders floors by a height that BimControl computes once per floor in the constructor and caches
 * in a map, so compare does no geometry work.
 */
package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.control.BimControl;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloorHeightComparator implements Comparator<Floor> {

	private Map<Floor, Double> floorHeightMap = new HashMap<Floor, Double>();

	public FloorHeightComparator( List<Floor> floors ) {
		for ( Floor floor : floors ) {
			floorHeightMap.put( floor, BimControl.computeBestHeight( floor ) );
		}
	}

	@Override
	public int compare( Floor floor1, Floor floor2 ) {
		// Only floors given to the constructor have an entry here.
		return floorHeightMap.get( floor1 ).compareTo( floorHeightMap.get( floor2 ) );
	}

}
