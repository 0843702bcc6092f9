package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * ModifiablePositionTrack behaves like a {@link PositionProducer} but this is only virtual as such, it is forwarding
 * all communication to the producer it is based on. <br>
 * ModifiablePositionTrack can be rotated, scaled around global and moved.
 *
 * @see {@link AbstractPositionTrackModificater} and {@link PositionFilter}
 */
public class ModifiablePositionTrack implements PositionConsumer {

    private static final Logger log = Logger.getLogger(ModifiablePositionTrack.class);

    private boolean isLive = true;
    private final PositionFilter filter; // TODO bb no real advantage here...
    private LocalToWorldMapping mapping;
    private Matrix3x3 transformation;
    private final Vector<TimestampedPosition> positions; // TODO consider to link to this.track.positions somehow
    private final ListenerManager listenerManager;
    private String name;

    private PositionProvider provider;
    private final UUID deviceId;

    static private final Comparator<TimestampedPosition> POSITIONS_BY_TIME_COMPARATOR = new PositionByTimeComparator();

    /**
     * Constructs a new ModifiablePositionTrack based on the given {@link PositionTrack}. It registers itself by default
     * with the given <code>track</code>.
     *
     * @param track
     * @param filter position filter
     * @param doFilter specifies whereas the initial positions should be filtered according to position filter
     */
    public ModifiablePositionTrack(PositionTrack track, PositionFilter filter, boolean doFilter) {
        // The delegated constructor registers with the track only when doFilter is false; when
        // true, registration and the filtered copy of existing positions happen here instead.
        this(track, track.getDeviceId(), filter, doFilter);
        this.isLive = track.isLive();
        if (doFilter) {
            track.addPositionConsumer(this);
            // Existing positions go before any that arrived through update() since registration,
            // keeping time order.
            insertAsFirstPositions(this.filter.createFiltered(track.getPositions()));
        }
    }

    /**
     * Constructs a new ModifiablePositionTrack from fixed positions that is not attached to any producer.
     *
     * @param positions
     * @param deviceId
     * @param name
     */
    public ModifiablePositionTrack(List<TimestampedPosition> positions, UUID deviceId, String name) {
        // filtered is true, so the dummy provider is never asked to register this consumer.
        this(new DummyWithNameProvider(name), deviceId, null, true);
        this.positions.addAll(positions);
    }

    private ModifiablePositionTrack(PositionProvider producer, UUID deviceId, PositionFilter filter, boolean filtered) {
        this.deviceId = deviceId;
        this.positions = new Vector<TimestampedPosition>();
        this.filter = filter != null ? filter : PositionFilter.DUMMY;
        this.mapping = null;
        this.transformation = null;
        this.name = null;

        this.listenerManager = new ListenerManager();

        provider = producer;
        if (!filtered) {
        	producer.addPositionConsumer(this);
        }
    }

    /**
     * Places the given positions ahead of whatever is already stored; the lock keeps concurrent
     * update() calls from interleaving with the clear and refill.
     */
    private void insertAsFirstPositions(List<TimestampedPosition> filtered) {
        synchronized (this) {
            if (this.positions.isEmpty()) {
                this.positions.addAll(filtered);
            } else {
                ArrayList<TimestampedPosition> newAffectedPositions = new ArrayList<TimestampedPosition>(this.positions);
                this.positions.clear();
                this.positions.addAll(filtered);
                this.positions.addAll(newAffectedPositions);
            }
        }
    }

    /**
     * Rotate on this track starting from the position at <code>timestamp</code>.
     *
     * @param timestamp
     * @param angleinDegree
     */
    public synchronized void rotateTrack(Double timestamp, double angleinDegree, boolean rotateFromStart) {
        log.trace("rotateTrack(..)");

        // An unknown or null timestamp maps to index 0, so the pivot falls back to the first
        // position.
        int timeStampIdx = getIndexOfPosition(timestamp);
        int startIdx = rotateFromStart ? 0 : (timeStampIdx + 1);
        // With rotateFromStart false the pivot itself stays put and only later positions move;
        // nothing happens if the pivot is the last position.
        if (startIdx < this.positions.size()) {

            Vector2D timeStampPosition = positions.get(timeStampIdx).asVector2D();
            // rotation around the position at the given timestamp as pivot
            Matrix3x3 rot2d = Matrix3x3.get2DRotateInstance(
                    GeometricToolkit.degreeToRadian(angleinDegree),
                    timeStampPosition.x,
                    timeStampPosition.y);
            transformTrack(startIdx, rot2d);
        }
    }

    /**
     * Global scaling around the current position (2D)
     * The heights stay the same.
     *
     * Note The first time stamp represents the middle of the scaling.
     *
     * @param timestamp defines the position around which the scaling is done
     * @param factor
     * @return true, if the given <code>timestamp</code> was found and the scaling was executed, false otherwise
     */
    public synchronized boolean scale(double timestamp, double factor) {
        // Index 0 is ambiguous: it is returned both for a real match at the first position and for
        // no match, hence the timestamp check below.
        int from = getIndexOfPosition(timestamp);
        boolean modified = true;
        if (from <= 0 && (positions.isEmpty() || positions.get(from).timestamp != timestamp)) {
            modified = false;
        }
        from++; // (getPosition...) first position not affected - no movement needed

        if (modified && positions.size() > from) {

            List<TimestampedPosition> transformedAffected = new ArrayList<TimestampedPosition>(positions.size()
                    - from);
            // backStep accumulates the shift of every earlier segment, so each point moves by the
            // sum of all scaled segment differences before it. Example: points at x=0,1,3 with
            // factor 2 give shifts 1 then 3, yielding 0,2,6.
            Vector3D backStep = new Vector3D();
            Matrix3x3 transform = new Matrix3x3();
            Vector3D movedScaledPosition = new Vector3D();
            for (int fromScale = from - 1; fromScale < positions.size() - 1; fromScale++) {
                TimestampedPosition startPoint = positions.get(fromScale);
                TimestampedPosition endPoint = positions.get(fromScale + 1);

                // Computes start + (end - start) * factor - end, the extra offset this segment
                // adds; uses the original, not yet moved, points.
                movedScaledPosition.setTo(endPoint);
                movedScaledPosition.subtract(startPoint);
                movedScaledPosition.scale(factor);
                movedScaledPosition.add(startPoint);
                movedScaledPosition.subtract(endPoint);
                backStep.add(movedScaledPosition);

                transform.setTo2DTranslation(backStep.x, backStep.y);
                transformedAffected.add(createTransformed(endPoint, transform));
            }
            // Replaces the tail in place so positions before from keep their identity.
            positions.subList(from, positions.size()).clear();
            positions.addAll(transformedAffected);
            updateTransformation(transform);
            listenerManager.notifyTrackChanged(this, positions.get(from).timestamp);
        }

        return modified;
    }

    /**
     * Returns null when the timestamp is not stored; index 0 is accepted only on an exact
     * timestamp match.
     */
    public synchronized TimestampedPosition getPositionByTimestamp(double timestamp) {
        int idx = getIndexOfPosition(timestamp);
        TimestampedPosition pos = null;

        // the first position without modification is also valid
        if (!positions.isEmpty() && (idx > 0 || positions.get(idx).timestamp == timestamp)) {
            pos = positions.get(idx);
        }

        return pos;
    }

    /**
     * Local movement
     *
     * @param move
     */
    public synchronized void moveTrack(Vector2D move) {
        transformTrack(0, Matrix3x3.get2DTranslationInstance(move.x, move.y));
    }

    /**
     * Positions from index from onward are replaced by transformed copies. The transform is also
     * folded into the accumulated transformation, so later live positions get the same treatment.
     */
    private void transformTrack(int from, Matrix3x3 transform) {
        List<TimestampedPosition> transformedAffected = new ArrayList<TimestampedPosition>();
        for (int i = from; i < positions.size(); i++) {
            TimestampedPosition position = positions.get(i);
            transformedAffected.add(createTransformed(position, transform));
        }
        positions.subList(from, positions.size()).clear();
        positions.addAll(transformedAffected);

        updateTransformation(transform);

        // TODO do we want to inform if no position was changed (e.g. rotate(onlyIfAngleIsNot0) )
        // it gives very less advantage (less processing if no listeners are used) but more complicated...
        if (from < positions.size()) {
            listenerManager.notifyTrackChanged(this, positions.get(from).timestamp);
        }
    }

    private void updateTransformation(Matrix3x3 transform) {
        if (transformation == null) {
            transformation = new Matrix3x3();

        }
        // Pre-multiplying applies the new transform after all earlier ones.
        transformation.preMultiply(transform);
    }

    /**
     * Allowed only once; a second call throws IllegalStateException.
     */
    public void globalizeTrack(LocalToWorldMapping mapping) {
        if (this.mapping != null) {
            throw new IllegalStateException(getName() + " is already globalized");
        }
        this.mapping = mapping;

        updatePositionGlobalization();

        listenerManager.notifyGlobalizationChanged(this, null);
    }

    private synchronized void updatePositionGlobalization() {
        if (mapping == null) {
            for (TimestampedPosition position : positions) {
                if (position.isGlobalValid()) {
                    log.error("no mapping available, globalized position cannot "
                            + "be correctly re-globalized after transformation!");
                    return;
                }
            }
            log.warn("no mapping available to update position globalization");
        } else {
            globalizePositions(mapping, positions);
        }

    }

    public boolean isGlobalized() {
        return mapping != null;
    }

    public LocalToWorldMapping getGlobalizationMapping() {
        return mapping;
    }

    /**
     * Determines if the current track is modified/transformed due to translation, rotation and/or scaling. Globalizing
     * the track does not change any position (in the local coordinate system), therefore this does not count as a
     * modification.
     *
     * @return true, if the current track was modified/transformed
     */
    public synchronized boolean isModified() {
        return transformation != null;
    }

    /**
     * Positions must be sorted by timestamp for the binary search. A null or missing timestamp
     * yields 0.
     */
    private int getIndexOfPosition(Double timestamp) {

        int timeStampIdx = 0;
        if (timestamp != null) {
            TimestampedPosition p = new TimestampedPosition(timestamp, 0, 0, 0);
            timeStampIdx = Collections.binarySearch(positions, p, POSITIONS_BY_TIME_COMPARATOR);
            if (timeStampIdx < 0 || timeStampIdx >= positions.size()) {
                timeStampIdx = 0;
            }
        }
        return timeStampIdx;
    }

    @Override
    public synchronized void update(PositionProvider src, TimestampedPosition position) {
        // Incoming positions pass the filter, then the accumulated transformation, then
        // globalization, before they are stored and forwarded.
        if (!filter.discardNext(position)) {

            if (transformation != null) {
                position = createTransformed(position, transformation);
            }

            if (mapping != null) {
                Coordinate global = mapping.toGlobal(position);
                Coordinate known = position.getGlobal();

                // TODO bb check if this might be a problem like the one mentioned in warning below
                if (known != null) {
                    // Warns only when altitude, lat/lon and UTM all differ; the computed global
                    // then overwrites the known one.
                    if (!Coordinate.isAltitudeEquals(global, known) && !Coordinate.isLatLonEquals(global, known)
                            && !Coordinate.isUtmEquals(global, known)) {

                        String warning = "position is globalized but differently: " + global.toLatLonString();
                        warning += " vs. " + known.toLatLonString();
                        log.warn(warning);
                    }
                }
                position.setGlobal(global);
            }

            positions.add(position);
            // TODO do we want to send at or after scheduler order?!
            listenerManager.updateAll(this, position);
        }
    }

    /**
     * Works on a copy, so the stored input position is never mutated; the global coordinate is
     * recomputed from the transformed local one.
     */
    private TimestampedPosition createTransformed(TimestampedPosition position, Matrix3x3 transform) {
        TimestampedPosition transformed = new TimestampedPosition(position.timestamp, position.x, position.y, position.z);
        transform.transform2D(transformed);

        if (mapping != null) {
            transformed.setGlobal(mapping.toGlobal(transformed));
        } else {
            if (position.isGlobalValid()) {
                log.error("no mapping available, globalized position cannot "
                        + "be correctly re-globalized after transformation!");
            } else {
                log.warn("no mapping available to update position globalization");
            }
        }

        return transformed;
    }

    // TODO bb is there a synchronized needed here ?!
    /**
     * This methods add a {@link ModifiableTrackListener} to this {@link ModifiablePositionTrack}, so that the given
     * <code>listener</code> is called back at every occuring update, change or globalization.
     *
     * @param listener
     */
    public void addListener(ModifiableTrackListener listener) {
        listenerManager.add(listener);
    }

    /**
     * Adds the given <code>listener</code> and, if <code>includePositions</code>, returns the current positions
     * taken atomically with the registration.
     *
     * @param listener
     * @param includePositions
     * @return a copy of the current positions, or null if <code>includePositions</code> is false
     */
    public List<TimestampedPosition> addListener(ModifiableTrackListener listener, boolean includePositions) {
        List<TimestampedPosition> positions = null;
        if (includePositions) {
            // Holding the track lock keeps any update from landing between the snapshot and the
            // registration, so the listener neither misses nor duplicates a position.
            synchronized (this) {
                positions = getPositions();
                addListener(listener);
            }
        } else {
            addListener(listener);
        }

        return positions;
    }

    public void removeListener(ModifiableTrackListener listener) {
        listenerManager.remove(listener);
    }

    public String getDescription() {
        return provider.getDescription();
    }

    public String getName() {
        return name == null ? provider.getName() : this.name;
    }

    /**
     * Positions are compared as a set of equal size; order is ignored. hashCode uses only the
     * provider, which is consistent because equal tracks share the same provider.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof ModifiablePositionTrack == false) {
            return false;
        }

        ModifiablePositionTrack other = (ModifiablePositionTrack) o;

        boolean same = other.deviceId.equals(this.deviceId)

                && other.provider == this.provider

                && other.filter.equals(this.filter)

                && other.positions.size() == this.positions.size();

        if (same) {
            same = other.positions.containsAll(this.positions);
        }

        return same;
    }

    public int hashCode() {
        return this.provider.hashCode();
    }

    public String toString() {
        return getName();
    }

    public void setName(String description) {
        this.name = description;
    }

    public List<TimestampedPosition> getPositions() {
        List<TimestampedPosition> i;
        synchronized (this) {
            i = new ArrayList<TimestampedPosition>(positions.size());
            i.addAll(positions);
        }
        return i;
    }

    public TimestampedPosition getLastPosition() {
        synchronized (this) {
            return positions.size() > 0 ? positions.lastElement() : null;
        }
    }

    public UUID getDeviceId() {
        return deviceId;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLiveFlag(boolean live) {
        this.isLive = live;
    }

    /**
     * Removes all registered listener and detachs from its producer.
     */
    public void discard() {
        this.provider.removePositionConsumer(this);
        listenerManager.removeAll();
    }

    /**
     * Recursive query, if any filter functionality is used in this position track pipeline
     *
     * @return true, iff at least one summary filter was/is used within transformation pipeline
     */
    public boolean isFiltered() {
        // Walks back through chained tracks until one is found with a real filter.
        boolean result = this.filter != PositionFilter.DUMMY;
        if (!result && this.provider instanceof ModifiablePositionTrack) {
            result = ((ModifiablePositionTrack) provider).isFiltered();
        }
        return result;
    }

    public static final void globalizePositions(LocalToWorldMapping l2w, List<TimestampedPosition> localPositions) {
        for (TimestampedPosition p : localPositions) {
            p.setGlobal(l2w.toGlobal(p));
        }
    }

    private static class ListenerManager extends ObserverManager2<ModifiableTrackListener> {

        private enum Event {
            POSITION_UPDATE, TRACK_CHANGED, GLOBALIZATION_CHANGED;
        }

        public ListenerManager() {
            super(new MyNotificator());
        }

        public synchronized void updateAll(ModifiablePositionTrack src, TimestampedPosition position) {
            notifyAll(Event.POSITION_UPDATE, src, position);
        }

        public synchronized void notifyTrackChanged(ModifiablePositionTrack src, double timeStamp) {
            // Listener callbacks are issued while the manager's lock is held.
            notifyAll(Event.TRACK_CHANGED, src, (Double) timeStamp);
        }

        public synchronized void notifyGlobalizationChanged(ModifiablePositionTrack track, LocalToWorldMapping changedMapping) {
            notifyAll(Event.GLOBALIZATION_CHANGED, track, changedMapping);
        }

        private static class MyNotificator implements ObserverNotificator<ModifiableTrackListener> {

            @Override
            public void notify(ModifiableTrackListener listener, Object... list) {
                // The argument order is event, track, payload, as passed by the notify methods
                // above.
                Event e = (Event) list[0];
                ModifiablePositionTrack track = (ModifiablePositionTrack) list[1];

                switch (e) {
                case POSITION_UPDATE:
                    listener.update(track, (TimestampedPosition) list[2]);
                    break;

                case TRACK_CHANGED:
                    listener.trackChanged(track, (Double) list[2]);
                    break;

                case GLOBALIZATION_CHANGED:
                    listener.globalizationChanged(track, (LocalToWorldMapping) list[2]);
                    break;

                default:
                    throw new RuntimeException("unknown event: " + e);
                }
            }
        }
    }

    private static class DummyWithNameProvider implements PositionProvider {

        private final String name;

        public DummyWithNameProvider(String name) {
            this.name = name;
        }

        @Override
        public void addPositionConsumer(PositionConsumer consumer) {

        }

        @Override
        public void removePositionConsumer(PositionConsumer consumer) {

        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return getName();
        }

    }
}
