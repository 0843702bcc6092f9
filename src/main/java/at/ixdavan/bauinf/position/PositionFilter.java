/*
 * Decides for each position whether to drop it, both one at a time through discardNext and for a
 * whole list through createFiltered.
 */
package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * PositionFilter controls, if the current position should be included in the current Track.
 *
 */
public abstract class PositionFilter {

    /**
     * Keeps every position. createFiltered and ModifiablePositionTrack.isFiltered recognise it by
     * identity, so it must stay this one shared instance.
     */
    public static PositionFilter DUMMY = new PositionFilter() {

        public boolean discardNext(TimestampedPosition position) {
            return false;
        };
    };

    public abstract boolean discardNext(TimestampedPosition position);

    public final List<TimestampedPosition> createFiltered(List<TimestampedPosition> positions) {
        List<TimestampedPosition> result;

        // Shortcut for the pass-through filter. It returns a new list rather than the input, so
        // callers may change the result without touching the source.
        if (this == DUMMY) {
            result = new ArrayList<TimestampedPosition>(positions);
        } else {
            result = new ArrayList<TimestampedPosition>();

            for (TimestampedPosition position : positions) {
                if (!discardNext(position)) {
                    result.add(position);
                }
            }
        }

        return result;
    }
}
