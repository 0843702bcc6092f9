package at.ixdavan.bauinf.player;

/**
 * Consumes data. The {@link #consume(Object)} method gets called whenever data should be published to the consumer
 */
public interface TimedDataConsumer {
    /**
     * <p>
     * Forwards the data to the data consumer.
     * <p>
     * This method works together with {@link TimedData#setConsumer(TimedDataConsumer)}.
     */
    void consume(Object data);

    /**
     * Shared instance that ignores all data; TimedData uses it when no consumer is given.
     */
    public static final TimedDataConsumer DUMMY = new TimedDataConsumer() {
        @Override
        public void consume(Object data) {
            // DO NOTHING
        }
    };
}
