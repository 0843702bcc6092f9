package at.ixdavan.bauinf.comm;

import java.util.Set;

/**
 * assumes that disconnects are detected when performing write / read operations
 */
public interface ConnectionStatus {
	
	/**
	 * not only the client but also the server may recognize the 
	 * client and the server may become available later, thus it must be inform about it
	 */
	boolean addListener(ConnectionStatusListener cle);
	
	boolean removeListener(ConnectionStatusListener cle);
	
	boolean isServerSocketOnline();

	/**
	 * returns a shallow copy to the set of neighbors;
	 * neighbors added or removed afterwards are not
	 * reflected in the returned set
	 * 
	 * @return set of hosts connected with us
	 */
	Set<HostInfo> getNeighbors();
	
	boolean isConnected(HostInfo host);
}
