package at.ixdavan.bauinf.comm;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * <p>manages the connections to the neighbor hosts
 * <p>when a connection is established or lost the registered listeners are informed
 */
public interface ConnectionManager extends ConnectionStatus {
	
	/**
	 * connect to given address within the specified timeout
	 * 
	 * @param socketAddr
	 * @param timeout
	 * @return true if connection is open, false otherwise
	 */
	boolean connectTo(InetSocketAddress socketAddr, long timeout);

	
	/**
	 * <p>sender thread may call this to feed the send queue
	 * 
	 * @param host
	 * @param buffer
	 * @return true if the data was queued for sending; false otherwise
	 */
	boolean send(HostInfo host, ByteBuffer buffer);

	/**
	 * sets shutdown to true; all resources will be released
	 */
	void shutdown();

	@Override
	Set<HostInfo> getNeighbors();
	
	@Override
	boolean isConnected(HostInfo host);
	
	@Override
	boolean isServerSocketOnline();
	
	/**
	 * Handlers receive updates other than heartbeats read from any neighbor.
	 */
	boolean addHandler(IncommingDataHandler handler);
	
	/**
	 * Returns what the data event queue reports for the removal.
	 */
	boolean removeHandler(IncommingDataHandler handler);
	
}
