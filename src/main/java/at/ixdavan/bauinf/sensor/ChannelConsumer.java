package at.ixdavan.bauinf.sensor;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * This class is there to make using the {@link SensorDataProvider}s easier.
 * Getting data from channels is very easy. Only the data needs to be processed.
 * That's it.
 *
 *
 */
public abstract class ChannelConsumer implements Runnable {

    private static final Logger log = Logger.getLogger(ChannelConsumer.class);
    private BlockingQueue<Command[]> dataQueue = null;
    private boolean shutdown = false;
    private final SensorDataProvider dataProvider;
    private Thread runningThread;

    /**
     * Creates a updating thread and registers the providers' channel.
     *
     * @param dataProvider - the place where the data is created
     */
    public ChannelConsumer(SensorDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        //fetch channels
        dataQueue = dataProvider.getConsumerChannel();
        
        // The thread starts inside the constructor, so dataAvailable may run before a subclass
        // constructor has finished.
        runningThread = new Thread(this, "Channel Consumer Thread: " + dataProvider.getId());
        runningThread.setDaemon(true);
        runningThread.start();
    }
    
    public SensorDataProvider getProvider(){
        return dataProvider;
    }

    /**
     * Waiting for data from the channels and hand over this data to the
     * {@link #dataAvailable(Command[])} method if the array is not null and
     * not empty.
     */
    @Override
    public void run() {
        runningThread = Thread.currentThread();
        while (!shutdown) {
            BlockingQueue<Command[]> queue = dataQueue;
            // A null queue means the channel was already released by shutdown().
            if (queue == null) {
                break;
            }
            try {
                Command[] data = queue.take();
                // Empty chunks, such as the final flush of a sensor agent, are skipped.
                if (data != null && data.length > 0) {
                    dataAvailable(data);
                }
            } catch (InterruptedException ex) {
                // Interruption usually comes from shutdown(); the loop then checks the flag.
                log.debug("interruption occured");
            } catch (Exception ex) {
                log.error("Exception occured", ex);
            }

        }
        releaseChannel();
    }

    /**
     * Stop data aquisition from the channels and deregister from the channels.
     */
    public void shutdown() {
        shutdown = true;
        if(runningThread != null){
            runningThread.interrupt();
        }
        // Releasing here and at the end of run() is harmless, because the synchronized method
        // nulls the queue after the first release.
        releaseChannel();
    }

    private synchronized void releaseChannel() {
        if (dataQueue != null) {
            dataProvider.release(dataQueue);
            dataQueue = null;
        }
    }

    @Override
    public void finalize() {
        shutdown();
    }

    /**
     *
     * @param data - is not null - filled with not null objects - not empty
     */
    protected abstract void dataAvailable(Command[] data);
}
