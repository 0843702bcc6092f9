/*
 * Sends an update to one host, or distributes it more widely.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

public interface UpdateDistributor {
	
	public boolean send(DataUpdate update, HostInfo host);
	
	public void distributeUpdate(DataUpdate update);

}
