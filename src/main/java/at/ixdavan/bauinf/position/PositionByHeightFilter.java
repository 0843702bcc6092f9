/*
 * Rejects positions whose height lies outside a half-open interval, for use as a track filter.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

public class PositionByHeightFilter extends PositionFilter {

    private double lowerBound;
    private double upperBound;

    protected PositionByHeightFilter() {
    }

    public PositionByHeightFilter(double minimumHeight, double maximumHeight) {
        setInterval(minimumHeight, maximumHeight);
    }

    @Override
    public boolean discardNext(TimestampedPosition position) {
        // The interval is half-open: with bounds 0 and 3, z=0 is kept and z=3 is discarded. A NaN
        // height fails both comparisons, so it is always discarded.
        return !(position.z >= lowerBound && position.z < upperBound);
    }

    protected void setInterval(double lowerBound, double upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public String toString() {
        return "Filter [" + lowerBound + ", " + upperBound + "]";
    }
}
