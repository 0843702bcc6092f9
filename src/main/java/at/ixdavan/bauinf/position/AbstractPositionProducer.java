package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.sensor.AlgorithmInteraction;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.util.UUID;

/**
 * A basic implementation of {@link PositionProducer}, which implements methods for the manipulation of registered
 * consumers and the handling of globalization. Further basic functionality is given by
 * {@link #updateTrackAndConsumers(at.ixdavan.bauinf.sensor.TimestampedPosition)} and {@link #getConsumerManager()}.
 * 
 */
public abstract class AbstractPositionProducer implements PositionProducer, PipeSource {

    private final PositionConsumerManager consumers = new PositionConsumerManager();

    private LocalToWorldMapping mapping = null;

    private final PositionTrack track;

    /**
     * Create a new instance with given UUID, which is assigned as the device id of the {@link #getTrack() position
     * track} of this producer.
     * 
     * @param id
     *            the UUID of the device this producer creates positions for
     */
    protected AbstractPositionProducer(UUID id) {
        // The track refers back to this producer, and its device id is fixed for the producer's
        // lifetime.
        track = new PositionTrack(this, id);
    }

    /**
     * Create a new instance, which assigns the local id to the {@link #getTrack() position track} of this producer.
     */
    protected AbstractPositionProducer() {
        this(CompCtrl.getLocalId());
    }

    /**
     * <p>
     * Globalize the given position (if a mapping has been set) and then propagate the new position to registered
     * consumers by
     * {@link PositionConsumerManager#updateAll(at.ixdavan.bauinf.position.PositionProducer, at.ixdavan.bauinf.sensor.TimestampedPosition)
     * consumer management}.
     * 
     * @param position
     *            The position to propagate to consumers.
     */
    protected void updateTrackAndConsumers(TimestampedPosition position) {
        // Globalizing before notifying means consumers already see global coordinates once a
        // mapping is set.
        globalize(position);
        consumers.updateAll(this, position);
    }

    /**
     * Base manager for consumer notifications.
     * 
     * @return producer's consumer manager
     */
    protected PositionConsumerManager getConsumerManager() {
        return consumers;
    }

    /**
     * Add a consumer to this producer which {@link PositionConsumer#update(PositionProducer, TimestampedPosition)
     * gets updated} about the positions passed to
     * {@link #updateTrackAndConsumers(at.ixdavan.bauinf.sensor.TimestampedPosition)}.
     * 
     * @param consumer
     *            The consumer to add.
     */
    @Override
    public void addPositionConsumer(PositionConsumer consumer) {
        consumers.add(consumer);
    }

    @Override
    public void removePositionConsumer(PositionConsumer consumer) {
        consumers.remove(consumer);
    }

    /** Remove all currently registered consumers. */
    public int removeAllConsumers() {
        return consumers.removeAll();
    }

    @Override
    public PositionTrack getTrack() {
        return track;
    }

    @Override
    public void globalizeTrack(LocalToWorldMapping mapping) throws IllegalStateException {
        // The mapping can be set only once; a second call throws rather than globalizing positions
        // twice.
        if (this.mapping != null) {
            throw new IllegalStateException(getName() + " is already globalized");
        }
        this.mapping = mapping;
        // Positions recorded before the mapping was set are converted now; later ones are
        // converted in updateTrackAndConsumers.
        for (TimestampedPosition p : track.getPositions()) {
            globalize(p);
        }
    }

    @Override
    public boolean isGlobalized() {
        return mapping != null;
    }

    @Override
    public LocalToWorldMapping getGlobalizationMapping() {
        return mapping;
    }

    /**
     * In case no {@link AlgorithmInteraction} has been specified for the particular kind of Producers, this method
     * simply returns {@link AlgorithmInteraction#DUMMY}.
     */
    @Override
    public AlgorithmInteraction getAlgorithmInteraction() {
        return AlgorithmInteraction.DUMMY;
    }

    private void globalize(TimestampedPosition position) {
        if (isGlobalized()) {
            // Without a mapping the position is left untouched.
            position.setGlobal(mapping.toGlobal(position));
        }
    }
}
