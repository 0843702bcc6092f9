package at.ixdavan.bauinf.player;

/**
 * <p>
 * Stores a time information and the data which should be accessed at that time. The data gets passed to the associated
 * consumer at the specified time.
 */
public class TimedData {

    /**
     * Not final: changeTime may move the element, and the Player reads the time again on each
     * pass, while the list is expected to stay sorted by time.
     */
    private long time;
    private final Object data;
    private TimedDataConsumer consumer;

    /**
     * Creates a new element.
     *
     * @param aTime
     *            the time on which this data should be passed around
     * @param aData
     *            the data to be associated with that time to be passed at that time to the {@code aConsumer}
     * @param aConsumer
     *            the {@link TimedDataConsumer} which is called as soon as the play back and this data has reached
     *            {@code time}
     */
    public TimedData(long aTime, Object aData, TimedDataConsumer aConsumer) {
        time = aTime;
        data = aData;
        consumer = aConsumer;
    }

    /**
     * Creates a new element which assigns the dummy consumer (not passing given values to any consumer). Thus you must
     * set the consumer first to not lose information.
     *
     * @see #setConsumer(TimedDataConsumer)
     */
    public TimedData(long aTime, Object aData) {
        // With DUMMY the data is silently dropped at play time until setConsumer assigns a real
        // consumer.
        this(aTime, aData, TimedDataConsumer.DUMMY);
    }

    /** Changes the time of this element to the specified value */
    public void changeTime(long newTime) {
        time = newTime;
    }

    /**
     * Sets the consumer (overwriting the consumer previously set) which from now on gets the data forwarded.
     * <p>
     * Only one consumer can be connected to one such {@link TimedData} entity.
     *
     * @param aConsumer
     *            the {@link TimedDataConsumer} which is called as soon as the play back and this data has reached
     *            {@code time}
     */
    public void setConsumer(TimedDataConsumer aConsumer) {
        consumer = aConsumer;
    }

    public long getTime() {
        return time;
    }

    public Object getData() {
        return data;
    }

    /**
     * Performs the actual feeding of data. Forwards the data to the consumer set at construction time or using
     * {@link #setConsumer(TimedDataConsumer)} in the meantime.
     *
     * @see #setConsumer(TimedDataConsumer)
     */
    public void passDataToConsumer() {
        // Runs on the Player thread; a consumer that blocks, as BlockingDataProviderProxy does,
        // holds up the whole playback.
        consumer.consume(data);
    }

}
