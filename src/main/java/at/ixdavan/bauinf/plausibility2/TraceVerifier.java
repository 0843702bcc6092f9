package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;

import java.util.Set;

public class TraceVerifier
{
	public static final double HEIGHT_CORRECTION_STEP = 0.5d;

	public TraceVerifier()
	{
	}

	/**
	 * Sweeps from the first position towards the second one to determine the destination areas.
	 *
	 * @param p1 first position. Used as reference position.
	 * @param a2 Area the sweep starts in
	 * @param p2 second position.
	 * @return currently always <code>null</code>
	 */
	public Area testPosition(CorrectedPosition p1, Area a2, CorrectedPosition p2)
	{
		// The result is not used yet.
		Set<Area> dstAreas2D = getDestinationAreas2D(p1, a2, p2);

		return null;
	}


	public Set<Area> getDestinationAreas2D(CorrectedPosition p1, Area a2, CorrectedPosition p2)
	{
		// Delegates to the 2D sweep and ignores height.
		Set<Area> areas =
				AreaSweep.sweepToDestinationAreas(a2, p1.asVector2D(), p2.asVector2D());

		return areas;
	}

}
