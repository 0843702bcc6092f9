package at.ixdavan.bauinf.player;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorDataProvider;
import at.ixdavan.bauinf.sensor.SensorId;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>
 * {@link SensorDataProvider} implementation which forwards the data received in the
 * {@link #consume(Object)} method. Whenever this method gets called, a new {@link Command} array is generated and
 * forwarded (submitted) to all consumers which are connected over {@link SensorDataProvider#getConsumerChannel()} and
 * have not been {@link SensorDataProvider#release(BlockingQueue) released}.
 * <p>
 * The channels are {@link SynchronousQueue synchronous queues}, hence forwarding blocks until each consumer has taken
 * the data. Data is only forwarded after {@link #startUsingData()} has been called and until {@link #stop()} is called.
 */
public class BlockingDataProviderProxy implements SensorDataProvider, TimedDataConsumer {

    private static final Logger log = Logger.getLogger(BlockingDataProviderProxy.class);

    /** a blocked hand-off checks this often whether its channel has been released meanwhile */
    private static final long RELEASE_CHECK_INTERVAL_MS = 100;

    /**
     * <p>
     * contains all consumer channels which are connected to this proxy.
     * <p>
     * Replaced by a smaller array whenever a previously connected channel has been {@link #release(BlockingQueue)
     * released}.
     */
    private SynchronousQueue<Command[]>[] consumerChannels = createChannelArray(0);

    /**
     * set to true, as soon as {@link #stop()} is called to prevent further data from being forwarded.
     */
    private boolean stopped = false;

    /**
     * set to <code>false</code> by {@link #startUsingData()}.
     * <p>
     * if set to <code>true</code>, {@link #consume(Object)} does not forward the received data.
     */
    private boolean discardData = true;

    /**
     * identifies this instance
     */
    private final SensorId sensorId;

    /**
     * creates a new instance which returns {@code aSensorId} whenever {@link #getId()} gets called.
     */
    public BlockingDataProviderProxy(SensorId aSensorId) {
        sensorId = aSensorId;
    }

    @Override
    public synchronized BlockingQueue<Command[]> getConsumerChannel() {
        // Each call creates a fresh channel; the array is copied rather than grown in place, so a
        // loop in consume never sees the array change under it. Example: with 2 channels a third
        // call yields a length-3 array with the new queue at index 2.
        SynchronousQueue<Command[]> newQueue = new SynchronousQueue<Command[]>();
        int oldLength = consumerChannels.length;
        SynchronousQueue<Command[]>[] newConsumerChannels = createChannelArray(oldLength+1);
        System.arraycopy(consumerChannels, 0, newConsumerChannels, 0, oldLength);
        newConsumerChannels[oldLength] = newQueue;
        consumerChannels = newConsumerChannels;

        return newQueue;
    }

    @SuppressWarnings("unchecked")
    private SynchronousQueue<Command[]>[] createChannelArray(int size) {
        return new SynchronousQueue[size];
    }

    private synchronized boolean contains(BlockingQueue<Command[]> queue) {
        for (SynchronousQueue<Command[]> channel : consumerChannels) {
            if (channel == queue)
                return true;
        }
        return false;
    }

    @Override
    public synchronized void stop() {
        stopped = true;
    }

    @Override
    public synchronized void startUsingData() {
        discardData = false;
    }

    @Override
    public SensorId getId() {
        return sensorId;
    }

    @Override
    public synchronized void release(BlockingQueue<Command[]> consumerChannel) {
        // The new array is exactly one shorter, so the channel must be connected exactly once;
        // releasing an unknown channel overflows the copy with an index error, and releasing from
        // an empty proxy asks for a negative array size.
        SynchronousQueue<Command[]>[] newConsumerChannels = createChannelArray(consumerChannels.length-1);
        int index = 0;
        for (SynchronousQueue<Command[]> previousChannel : consumerChannels) {
            if (consumerChannel == previousChannel) {
                // this one is released
            } else {
                newConsumerChannels[index] = previousChannel;
                index++;
            }
        }

        consumerChannels = newConsumerChannels;
    }

    /**
     * If neither {@link #stop() stopped} nor {@link #discardData discarding data} this method generates a new
     * {@link Command} array (containing the Command given as data) which is then forwarded one consumer at a time to
     * all connected consumers, blocking until each of them has taken it.
     */
    @Override
    public void consume(Object data) {

        // The cast runs before the stopped and discard checks, so data that is not a Command fails
        // with a ClassCastException even while data is being discarded.
        Command[] commandArray = { (Command) data };

        final boolean forward;
        final SynchronousQueue<Command[]>[] channels;
        synchronized (this) {
            forward = !stopped && !discardData;
            channels = consumerChannels;
        }

        if (forward) {
            if (channels.length == 0) {
                log.warn("no consumers available");
            } else {
                // Consumers are served one after another; a consumer that never takes its data
                // blocks every later consumer; the monitor of this proxy is not held meanwhile.
                for (SynchronousQueue<Command[]> consumerChannel : channels) {
                    boolean submitted = false;
                    // An interrupt does not abandon the hand-off; the same array is offered again
                    // until this consumer takes it or its channel has been released.
                    while (!submitted) { // retry until the consumer has taken the commands
                        try {
                            submitted = consumerChannel.offer(commandArray, RELEASE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
                                    || !contains(consumerChannel);
                        } catch (InterruptedException e) {
                            log.error("waiting should never be interrupted", e);
                        }
                    }
                }
            }
            // Wakes one thread waiting on this proxy's monitor after each forwarded element; this
            // only runs when data was not discarded.
            synchronized (this) {
                this.notify();
            }
        }
    }

}
