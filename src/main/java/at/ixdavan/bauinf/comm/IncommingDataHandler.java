/*
 * Callback receiving a list of data updates with their source host.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;

import java.util.List;

public interface IncommingDataHandler {
	public void handleData(List<DataUpdate> data, HostInfo source);
}
