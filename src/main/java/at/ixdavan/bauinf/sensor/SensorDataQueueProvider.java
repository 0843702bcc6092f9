package at.ixdavan.bauinf.sensor;

import java.util.concurrent.BlockingQueue;

public interface SensorDataQueueProvider {

	/**
	 * Returns the queue the consumer reads command batches from.
	 */
	public abstract BlockingQueue<Command[]> getConsumerChannel();

	public abstract void release(BlockingQueue<Command[]> queue);

	/**
	 * sensor data processing thread finished using the data -> safe to reuse
	 */
	public abstract void startUsingData();

	public void stop();

}
