/*
 * Fans out command batches from several sensor data providers to any number of consumer queues.
 * One ForwardingConsumer is built per provider, and each batch it receives goes to every queue
 * handed out by getConsumerChannel. Until startUsingData is called, batches are dropped. The queue
 * list is guarded by synchronizing on it. stop, or finalization, shuts the consumers down and
 * forgets all queues.
 */
package at.ixdavan.bauinf.sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class DataMultiplex implements SensorDataQueueProvider {
    
	private static final Logger log = Logger.getLogger(DataMultiplex.class);
	
    private final List<ForwardingConsumer> channelConsumers = new ArrayList<ForwardingConsumer>();
    private List<BlockingQueue<Command[]>> consumerChannels =
                                               new ArrayList<BlockingQueue<Command[]>>();
    private boolean discardData = true;
    
    public DataMultiplex(SensorDataProvider... dataSensorDataProviders) {
        for(SensorDataProvider dataSensorDataProvider : dataSensorDataProviders) {
            channelConsumers.add(new ForwardingConsumer(dataSensorDataProvider));
        }
    }
    
    /**
     * Routes the ChannelConsumer callback to forwardData and keeps the provider so log messages
     * can name it.
     */
    private class ForwardingConsumer extends ChannelConsumer {
        
        private final SensorDataProvider sensorDataProvider;
        
        public ForwardingConsumer(SensorDataProvider sensorDataProvider) {
            super(sensorDataProvider);
            this.sensorDataProvider = sensorDataProvider;
        }
        
        @Override
        protected void dataAvailable(Command[] dataElements) {
            forwardData(sensorDataProvider, dataElements);
        }
    }
    
    private void forwardData(SensorDataProvider sensorDataProvider,
                             Command[] dataElements) {
        // The same array instance goes into every queue, so consumers share one batch object.
        if(! discardData) {
            synchronized(consumerChannels) {
                for(BlockingQueue<Command[]> queue : consumerChannels) {
                    // The queues are unbounded, so the size check only logs a warning when a
                    // consumer is more than 5 batches behind; the batch is still added.
                    if(queue.size() > 5) {
                        log.warn("channel of provider " +
                                sensorDataProvider.getId() +
                                " has more than 5 unconsumed data elements");
                    }
                    queue.add(dataElements);
                }
            }
            log.debug("added data to consumer channels, data size = " +
                    dataElements.length);
        } else {
            log.debug("data discarded, startUsingData() not yet called");
        }
    }
    
    /**
     * Each call registers a new unbounded queue that receives batches forwarded from then on,
     * until it is passed to release or stop is called.
     */
    public BlockingQueue<Command[]> getConsumerChannel() {
        LinkedBlockingQueue<Command[]> queue = new LinkedBlockingQueue<Command[]>();
        synchronized(consumerChannels) {
            consumerChannels.add(queue);
        }
        return queue;
    }
    
    public void release(BlockingQueue<Command[]> queue) {
        synchronized(consumerChannels) {
            consumerChannels.remove(queue);
        }
    }
    
    private void cleanUp() {
        synchronized(consumerChannels) {
            for(ChannelConsumer channelConsumer : channelConsumers) {
                channelConsumer.shutdown();
            }
            consumerChannels.clear();
        }
    }
    
    @Override
    protected void finalize() {
        cleanUp();
    }
    
    public void stop() {
        cleanUp();
    }
    
    public void startUsingData() {
        discardData = false;
    }
}
