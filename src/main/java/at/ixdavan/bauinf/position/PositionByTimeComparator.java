/*
 * Orders positions by timestamp only, which lets a time-sorted track be binary searched.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.Comparator;

public final class PositionByTimeComparator implements Comparator<TimestampedPosition> {

    public int compare(TimestampedPosition o1, TimestampedPosition o2) {
        return Double.compare(o1.timestamp, o2.timestamp);
    }
}
