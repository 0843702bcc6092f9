package at.ixdavan.bauinf.comm.merlin;

/**
 * Shared lifecycle for both modem sides: set the consumer, call init, and shut down when done.
 */
public interface Modem {
	void setUpdateConsumer(UpdateConsumer consumer);
	boolean init();
	void shutdown();
	
	/**
	 * adds a status listener
	 * @return false if listener already exists, true otherwise
	 */
	boolean addListener(StatusListener listener);
	
	/**
	 * removes a status listener
	 * @return false if listener was not added before, true otherwise
	 */
	boolean removeListener(StatusListener listener);
}
