/*
 * Models one building floor as a tree node with a Building parent and Area children, plus an
 * optional outline. It summarises the child areas' heights in two ways. getHeightInterval merges
 * the height ranges of the areas that pass two area-type filters. getMostOccuringHeight picks the
 * most common height among constant-height areas.
 */
package at.ixdavan.bauinf.model.ips;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes a floor of a building.
 * 
 * 
 */
public class Floor extends ConnectingNode<Building, Area> {

	private Outline outline = null;

	public Floor( int id ) {
		super( id );
	}

	public IPSNodeType getType() {
		return IPSNodeType.FLOOR;
	}

	public Outline getOutline() {
		return outline;
	}

	public void setOutline( Outline outline ) {
		this.outline = outline;
	}

	public boolean hasOutline() {
		return outline != null;
	}

	/**
	 * Takes the smallest lower bound and largest upper bound over the areas that pass both
	 * filters. For example, areas spanning [0, 3] and [2.5, 5] give [0, 5].
	 */
	public double[] getHeightInterval( boolean skipNonConstantAreas, boolean skipTransferAreas ) {
		double hIntervalMin = Double.MAX_VALUE;
		double hIntervalMax = -Double.MAX_VALUE;
		for ( Area area : getChildren() ) {
			Area.AreaType areaType = area.getAreaType();
			boolean useHeight = !skipNonConstantAreas || areaType.hasConstantHeight();
			useHeight &= !skipTransferAreas || !areaType.hasVaryingHeight();

			if ( useHeight ) {
				double[] heightInterval = area.getHeightInterval();
				hIntervalMin = Math.min( hIntervalMin, heightInterval[0] );
				hIntervalMax = Math.max( hIntervalMax, heightInterval[1] );
			}
		}
		double[] interval;
		// A minimum still at MAX_VALUE means no area was used, so the widest possible interval is
		// returned instead of an inverted one.
		if ( hIntervalMin != Double.MAX_VALUE )
			interval = new double[] { hIntervalMin, hIntervalMax };
		else
			interval = new double[] { -Double.MAX_VALUE, Double.MAX_VALUE };

		return interval;
	}

	/**
	 * Returns null when no child area has a constant-height type.
	 */
	public Double getMostOccuringHeight() {
		Map<Double, Integer> heightCountList = new HashMap<Double, Integer>();
		for ( Area area : getChildren() ) {
			if ( area.getAreaType().hasConstantHeight() ) {
				Double height = area.getHeight();
				Integer heightCount = heightCountList.get( height );
				// A null count means this height appears for the first time.
				heightCountList.put( height, heightCount == null ? 1 : heightCount + 1 );
			}
		}
		Map.Entry<Double, Integer> mostOccuringHeightEntry = null;
		for ( Map.Entry<Double, Integer> entry : heightCountList.entrySet() ) {
			int currentCount = mostOccuringHeightEntry == null ? Integer.MIN_VALUE : mostOccuringHeightEntry.getValue();
			int entryCount = entry.getValue();
			if ( currentCount <= entryCount ) {
				// Ties on count go to the lower height. For example, heights 3.0, 3.0, 2.8, 2.8
				// both count 2, so 2.8 is returned.
				if ( currentCount < entryCount || entry.getKey() < mostOccuringHeightEntry.getKey() ) {
					mostOccuringHeightEntry = entry;
				}
			}
		}
		return mostOccuringHeightEntry != null ? mostOccuringHeightEntry.getKey() : null;
	}

}
