/*
 * Callbacks told when a host's connection becomes available or is lost.
 */
package at.ixdavan.bauinf.comm;

public interface ConnectionStatusListener {

	void lostConnection(HostInfo hostInfo, ConnectionStatus status);

	void newConnectionAvailable(HostInfo hostInfo, ConnectionStatus status);
	
}
