/*
 * Keeps a selected floor and current area for a region model and reports changes to registered
 * listeners. The constructor picks the initial floor whose representative height is closest to the
 * given height, using 0 when it is null. Once a track is set, an inner consumer receives each new
 * position; while following is on, the floor is chosen by the position's z value and the area by
 * its x and y on that floor. A floor's representative height is cached only when the model is
 * declared unchangeable. `discard` detaches the track, drops all listeners and clears the cache.
 */
package at.ixdavan.bauinf.control;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.HashMap;
import java.util.Map;

public class BimControl {
    /**
     * Filled and read only when unchangeableModel is true, so a changeable model recomputes
     * heights on every call.
     */
    private final Map<Floor, Double> bestHeights = new HashMap<>();
    private final boolean unchangeableModel;
    private final ObserverManager2<BimControlListener> listeners;
    private Region region;
    private Area currentArea;
    private Floor currentSelectedFloor;
    private PositionTrack currentTrack;
    private boolean followTrack = false;
    /**
     * A single instance is kept so that the same object registered on a track can later be removed
     * from it.
     */
    private SimplePositionConsumer simplePosConsumer = new SimplePositionConsumer();

    public BimControl(Region region, Double height) {
        this(region, height, false);
    }

    public BimControl(Region region, Double height,
                      boolean unchangeableModel) {
        this.unchangeableModel = unchangeableModel;
        double h = 0;

        if (height != null) {
            h = height;
        }

        this.region = region;
        this.listeners = new ObserverManager2<>(new ListenerNotificator());
        // The strict comparison keeps the first floor in iteration order on ties, and the floor
        // stays null if the region has no floors. Example: height 3.2 with floors at 0 and 3.0
        // gives diffs 3.2 and 0.2, so the second floor is chosen.
        double bestDiffToHeight = Double.MAX_VALUE;

        for (Building building : region.getChildren()) {
            for (Floor floor : building.getChildren()) {
                double diffToHeight = Math.abs(getBestHeight(floor) - h);

                if (diffToHeight < bestDiffToHeight) {
                    currentSelectedFloor = floor;
                    bestDiffToHeight = diffToHeight;
                }
            }
        }
    }

    public Region getRegion() {
        return region;
    }

    public boolean addListener(BimControlListener listener) {
        return listeners.add(listener);
    }

    public boolean removeListener(BimControlListener listener) {
        return listeners.remove(listener);
    }

    /**
     * A non-null track turns following on, which immediately applies that track's last position.
     * The former track is returned to the caller.
     */
    public PositionTrack setTrack(PositionTrack track) {
        PositionTrack former = currentTrack;
        currentTrack = track;

        if (track != null) {
            track.addPositionConsumer(simplePosConsumer);
            setFollowTrack(true);
        }

        if (former != null) {
            former.removePositionConsumer(simplePosConsumer);
        }

        return former;
    }

    /**
     * Turning following on replays the current track's latest position, so the selection catches
     * up at once. Turning it off leaves the current selection unchanged.
     */
    public void setFollowTrack(boolean followTrack) {
        this.followTrack = followTrack;

        if (followTrack) {
            PositionTrack track = currentTrack;

            if (track != null) {
                TimestampedPosition latest = track.getLastPosition();

                if (latest != null) {
                    update(latest);
                }
            }
        }
    }

    public Floor getSelectedFloor() {
        return currentSelectedFloor;
    }

    public Area getCurrentArea() {
        return currentArea;
    }

    public void setSelectedFloor(Floor selectedFloor) {
        Floor previouslySelectedFloor = currentSelectedFloor;
        currentSelectedFloor = selectedFloor;

        // Compares references, so an event fires only when the floor object changes, including
        // changes to or from null.
        if (previouslySelectedFloor != currentSelectedFloor) {
            listeners.notifyAll(Event.SELECTED_FLOOR_CHANGED,
                    previouslySelectedFloor, currentSelectedFloor);
        }
    }

    private void setCurrentArea(Area area) {
        Area previousArea = currentArea;
        currentArea = area;

        if (previousArea != currentArea) {
            listeners.notifyAll(Event.SELECTED_AREA_CHANGED, previousArea,
                    currentArea);
        }
    }

    public Area getArea(double x, double y) {
        return getArea(x, y, currentSelectedFloor);
    }

    /**
     * Returns the first child area, in iteration order, that contains the point, or null if none
     * does.
     */
    public static Area getArea(double x, double y, Floor floor) {
        for (Area area : floor.getChildren()) {
            if (area.contains(x, y)) {
                return area;
            }
        }

        return null;
    }

    public double getHeight(double x, double y) {
        return getHeight(x, y, currentSelectedFloor);
    }

    public static double getHeight(double x, double y, Floor floor) {
        Area area = getArea(x, y, floor);

        // Points outside every area, and areas of type VARYING_HEIGHT, fall back to the floor's
        // representative height.
        if (area == null || area.getAreaType().equals(Area.AreaType.VARYING_HEIGHT)) {
            return computeBestHeight(floor);
        }

        return area.getHeight(x, y);
    }

    public double getBestHeight(Floor floor) {
        // Heights are only cached when the model cannot change.
        Double bestHeight = unchangeableModel ? bestHeights.get(floor) : null;

        if (bestHeight == null) {
            bestHeight = computeBestHeight(floor);

            if (unchangeableModel) {
                bestHeights.put(floor, bestHeight);
            }
        }

        return bestHeight;
    }

    /**
     * Prefers the floor's most frequent height. Otherwise it uses the midpoint of the height
     * interval; for example, [2.8, 5.6] gives 4.2.
     */
    public static double computeBestHeight(Floor floor) {
        Double bestHeight = floor.getMostOccuringHeight();

        if (bestHeight == null) {
            double[] heightInterval = floor.getHeightInterval(false, true);
            bestHeight = (heightInterval[0] + heightInterval[1]) / 2;
        }

        return bestHeight;
    }

    private void update(TimestampedPosition position) {
        if (followTrack) {
            // The floor is set first because the area lookup uses the newly selected floor.
            setSelectedFloor(getMatchingFloor(position));
            setCurrentArea(getArea(position.x, position.y));
        }
    }

    /**
     * Selects matching floor for this position.
     */
    public Floor getMatchingFloor(Vector3D mapPosition) {
        // Example: z = 4.0 with floors at 0, 3.0 and 6.0 gives diffs 4, 1 and 2, so the 3.0 floor
        // wins. The null check makes the first floor the initial match, so a result is returned
        // whenever any floor exists.
        double height = mapPosition.z;
        Floor bestMatch = null;
        double closestHeight = Double.MAX_VALUE;

        for (Building b : region.getChildren()) {
            for (Floor f : b.getChildren()) {
                double fDiff = Math.abs(getBestHeight(f) - height);

                if (bestMatch == null || fDiff < closestHeight) {
                    closestHeight = fDiff;
                    bestMatch = f;
                }
            }
        }
        return bestMatch;
    }

    private enum Event {
        SELECTED_FLOOR_CHANGED, SELECTED_AREA_CHANGED
    }

    private static class ListenerNotificator implements ObserverNotificator
        <BimControlListener> {
        @Override
        public void notify(BimControlListener listener, Object... data) {
            // Expects data laid out as the event, then the old value, then the new value, as
            // passed by setSelectedFloor and setCurrentArea.
            switch ((Event) data[0]) {
                case SELECTED_FLOOR_CHANGED:
                    listener.selectedFloorChanged((Floor) data[1],
                            (Floor) data[2]);
                    break;

                case SELECTED_AREA_CHANGED:
                    listener.selectedAreaChanged((Area) data[1],
                            (Area) data[2]);
                    break;

                default:
                    throw new IllegalArgumentException("unknown event: " + data[0]);
            }
        }
    }

    /**
     * Removing the track first stops further position updates before the listeners and the cache
     * are cleared.
     */
    public void discard() {
        setTrack(null);
        listeners.removeAll();
        bestHeights.clear();
    }

    private class SimplePositionConsumer implements PositionConsumer {
        @Override
        public void update(PositionProvider provider,
                           TimestampedPosition position) {
            // Forwards every position; the outer update ignores it unless following is on.
            BimControl.this.update(position);
        }
    }
}
