package at.ixdavan.bauinf.position;

/**
 * Notifier interface that well be notified once a new producer has been added to the associated {@code
 * PositionProducerManager} instance.
 *
 */
public interface ProducerManagerListener {

    /**
     * Called once per addProducer call, after the producer has been stored.
     */
    void producerAdded(PositionProducerManager sender, PositionProducer newProducer );
}
