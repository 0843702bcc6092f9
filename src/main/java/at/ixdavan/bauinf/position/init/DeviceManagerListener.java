/*
 * Callbacks from DeviceManager when a device entry is added or removed.
 */
package at.ixdavan.bauinf.position.init;

public interface DeviceManagerListener {

	public void entryAdded(DeviceManager.ManagedEntry entry);
	public void entryRemoved(DeviceManager.ManagedEntry entry);
}
