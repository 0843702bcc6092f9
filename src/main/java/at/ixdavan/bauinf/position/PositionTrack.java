package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents one mobile stream of position updates from a single source. All received {@code TimestampedPosition}
 * items are saved in an internal collection. An optional {@code PositionFilter} instance can be used to filter out
 * certain position updates.
 */
public class PositionTrack implements PositionConsumer, PositionProvider {

    private static final Logger log = Logger.getLogger(PositionTrack.class);

    /**
     * Only stored and reported by this class; no code here reads it to block updates.
     */
    private boolean isLive = true;
    /**
     * When null, getName falls back to the provider's name.
     */
    private String name = null;
    private final UUID deviceId;
    private final Vector<TimestampedPosition> positions;
    private final PositionFilter filter;
    private final PositionConsumerManager consumers;
    private PositionProvider provider;

    /**
     * Stands in as provider for tracks built from recorded data, supplying only a name and
     * ignoring consumer registration.
     */
    private static class DummyWithNameProvider implements PositionProvider {

        private final String name;

        public DummyWithNameProvider(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return getName();
        }

        @Override
        public void addPositionConsumer(PositionConsumer consumer) {
            // do nothing
        }

        @Override
        public void removePositionConsumer(PositionConsumer consumer) {
            //do nothing
        }
    }

    /**
     * Private helper constructor.
     * @param src The generator of position updates.
     * @param deviceId The device identifier.
     * @param filter An optional filter instance for filtering out certain position updates. The default filter
     *               instance has no effect. May be {@code null}.
     * @param fixedSource {@code true} to skip registering this track as consumer of the generator of position updates.
     */
    private PositionTrack(final PositionProvider src, final UUID deviceId, final PositionFilter filter, final boolean fixedSource) {

        this.deviceId = deviceId;
        positions = new Vector<TimestampedPosition>();
        // A null filter is replaced by DUMMY, so filter is never null and isFiltered can compare
        // against DUMMY by identity.
        this.filter = filter != null ? filter : PositionFilter.DUMMY;
        consumers = new PositionConsumerManager();
        provider = src;

        // With fixedSource true the track is not registered here; the copying constructor
        // registers it later, under the source's lock.
        if(!fixedSource) {
            src.addPositionConsumer(this);
        }
    }

    /**
     * Creates a new track based on the specified source. In both cases this track is registered as consumer of the
     * source; the {@code liveLink} parameter controls whether the positions already recorded by the source are
     * copied as well.
     * @param src The source.
     * @param filter An optional filter instance for filtering out certain position updates. The default filter
     *               instance has no effect. May be {@code null}.
     * @param liveLink {@code true} to copy the (filtered) positions already recorded by the source before connecting
     *                 to it, {@code false} to only receive new position updates.
     */
    public PositionTrack(final PositionTrack src, final PositionFilter filter, final boolean liveLink) {

        // liveLink is passed as fixedSource, so with liveLink false the helper registers the track
        // without copying history; with true registration is deferred.
        this(src, src.deviceId, filter, liveLink);

        if(liveLink) {
            // Copying and registering under the source's lock means no update can fall between the
            // snapshot and the registration, so none is lost or duplicated.
            synchronized (src.positions) {
                positions.addAll(this.filter.createFiltered(src.positions));
                src.addPositionConsumer(this);
            }
        }
    }

    /**
     * Simply clones the specified list of {@code TimestampedPosition} items with the given device identifier
     * into this new track. This is useful for temporarily displaying position updates independently of the actual
     * creation context of the data.
     * @param data The {@code TimestampedPosition} items.
     * @param deviceId The device identifier.
     * @param description A general descriptive name for this recorded track of position updates.
     */
    public PositionTrack(final List<TimestampedPosition> data, final UUID deviceId, final String description) {

        // fixedSource is true because the dummy provider never delivers updates.
        this(new DummyWithNameProvider(description), deviceId, null, true);

        // The recorded data is not passed through a filter; the DUMMY filter is used here.
        positions.addAll(data);
    }

    /**
     * Basic constructor accepting essential attributes. All newly received position updates are automatically
     * added to this track.
     * @param src The position provider.
     * @param deviceId The device identifier.
     */
    public PositionTrack(final PositionProvider src, final UUID deviceId) {
        this(src, deviceId, null, false);
    }

    /**
     * Simply sets the underlying position provider instance for counter-checking that the specified one has
     * the same device identifier. After applying the change the new provider is used as the new source to
     * obtain position by.
     *
     * @param positionProvider The new position provider.
     * @param deviceId The new device identifier.
     */
    public void setProvider(final PositionProvider positionProvider, final UUID deviceId) {

        // Throws before touching the old provider, so a mismatched id leaves the track unchanged;
        // a null deviceId throws NullPointerException.
        if(!deviceId.equals(this.deviceId)) {
            throw new IllegalArgumentException(this.deviceId + " not equal to " + deviceId);
        }
        final PositionProvider old = this.provider;

        // The old provider may be null, because src is stored as given.
        if(old != null) {
            old.removePositionConsumer(this);
        }
        this.provider = positionProvider;
        positionProvider.addPositionConsumer(this);

        log.warn("changing position provider is a dangerous thing");
    }

    @Override
    public void update(PositionProvider src, TimestampedPosition pos) {

        addToTrack(pos);
    }

    /**
     * Adds the specified {@code TimestampedPosition} object to this track if it wasn't filtered out.
     * @param pos The position update to be added.
     */
    public void addToTrack(final TimestampedPosition pos) {
        // Only positions the filter keeps are stored and forwarded to this track's consumers.
        if(!filter.discardNext(pos)) {
            positions.add(pos);
            consumers.updateAll(this, pos);
        }
    }

    @Override
    public void addPositionConsumer(PositionConsumer consumer) {
        consumers.add(consumer);
    }

    @Override
    public void removePositionConsumer(PositionConsumer consumer) {
        consumers.remove(consumer);
    }

    @Override
    public String getDescription() {
        return provider.getDescription();
    }

    @Override
    public String getName() {
        final String ret = name;
        return ret != null ? ret : provider.getName();
    }



    @Override
    public boolean equals(final Object o) {
        if(o == this) {
            return true;
        } else if(o instanceof PositionTrack) {
            final PositionTrack other = (PositionTrack) o;
            // Provider is compared by identity, and position equality ignores order, relying on
            // the equal sizes plus containsAll.
            return other.deviceId.equals(deviceId) && other.provider == provider
                   && other.filter.equals(filter) && other.positions.size() == positions.size()
                   && other.positions.containsAll(positions);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {

        // Uses only the provider, which keeps it consistent with equals because equal tracks share
        // the same provider instance.
        return provider.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Sets a user-readable description of the position data replacing the default description setting.
     * @param name A user-readable description of the position data.
     */
    public void setName(final String name) {

        this.name = name;
    }

    /**
     * Adds the given {@code PositionConsumer} instance to the set of consumers of this position provider. Ensures that
     * the current state won't change while the addition is performed. Can be used by a concurrent rendering manager.
     * @param consumer The consumer to be added.
     * @param repeatPrevious {@code true} to retrieve the tracoid's items immediately.
     * @return All received items or {@code null} depending on the {@code repeatPrevious} parameter.
     */
    public List<TimestampedPosition> addPositionConsumer(final PositionConsumer consumer, boolean repeatPrevious) {

        final List<TimestampedPosition> retValue;

        if(repeatPrevious) {
            // Holding the positions lock while snapshotting and registering ensures the consumer
            // neither misses nor receives twice an update added through the Vector.
            synchronized (positions) {
                retValue = getPositions();
                addPositionConsumer(consumer);
            }
        } else {
            addPositionConsumer(consumer);
            retValue = null;
        }
        return retValue;
    }

    /**
     * Gets a list of all {@code TimeStampedPosition} items as represented by this track. Only position and
     * timestamp information is considered. Additional related sensor data is discarded.
     * @return A list of all {@code TimeStampedPosition} items as represented by this track.
     */
    public List<TimestampedPosition> getPositions() {

        // size() is read outside the lock and serves only as a capacity hint; the copy itself is
        // taken under the lock.
        final ArrayList<TimestampedPosition> ret = new ArrayList<TimestampedPosition>(positions.size());

        synchronized (positions) {
            ret.addAll(positions);
        }
        return ret;
    }

    /**
     * Gets the number of position updates of this track.
     * @return The number of position updates of this track.
     */
    public int size() {
        return positions.size();
    }

    /**
     * Gets the last position update as indicated by this track. A value of {@code null} indicates that the track is
     * empty.
     * @return The last position update as indicated by this track.
     */
    public TimestampedPosition getLastPosition() {

        final TimestampedPosition ret;
        synchronized (positions) {
            // The size check and lastElement run under one lock, so a concurrent add cannot leave
            // them out of step; an empty track yields null.
            ret = positions.size() > 0 ? positions.lastElement() : null;
        }
        return ret;
    }

    /**
     * Gets the source of this position tracoid or its parent track if this current track uses another track as data
     * provider.
     * @return The source of this position tracoid or its parent track if this current track uses another track as data
     *         provider.
     */
    public PositionProvider getSource() {

        PositionProvider ret = provider;
        if(ret instanceof PositionTrack) {
            // Follows the chain of tracks recursively to the first provider that is not a
            // PositionTrack.
            ret = ((PositionTrack) ret).getSource();
        }
        return ret;
    }

    /**
     * Gets the device identifier of this track.
     * @return The device identifier of this track.
     */
    public UUID getDeviceId() {

        return deviceId;
    }

    /**
     * Gets a flag indicating whether the generator of data of this track will be updated.
     * @return A flag indicating whether the generator of data of this track will be updated.
     */
    public boolean isLive() {

        return isLive;
    }

    /**
     * Sets a flag whether the track will listen for new position updates or shall not be updated.
     * @param live {@code true} for live updates, {@code false} for no updates.
     */
    public void setLiveFlag(boolean live) {

        this.isLive = live;
    }

    /**
     * Clears this tracoid by removing any registered position consumers.
     */
    public void discard() {

        // Unregisters from the provider and drops all downstream consumers; recorded positions are
        // kept.
        provider.removePositionConsumer(this);
        consumers.removeAll();
    }

    /**
     * Convenience method for checking whether any position updates of the current source were filtered out
     * regardless of one or more intermediate tracoids. This effectively checks whether any stage of filtering
     * is in use.
     * @return {@code true} if any sources of this tracoid were filtered, {@code false} otherwise.
     */
    public boolean isFiltered() {
        // The identity check against DUMMY works because the constructor substitutes DUMMY for
        // null.
        boolean filtered = filter != PositionFilter.DUMMY;
        if(!filtered) {
            PositionProvider src = provider;
            // Only when this stage is unfiltered does the check recurse into the parent track.
            if(src instanceof PositionTrack) {
                PositionTrack pt = (PositionTrack)src;
                return pt.isFiltered();
            }
        }
        return filtered;
    }
}
