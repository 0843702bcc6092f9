/*
 * Receives decoded updates and notice of newly available connections.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

public interface UpdateConsumer {

	public void recvUpdate(DataUpdate update);
	
	public void newConnectionAvailable(HostInfo info);
	
}
