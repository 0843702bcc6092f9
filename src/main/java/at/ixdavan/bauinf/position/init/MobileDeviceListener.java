/*
 * Receives each state change of a mobile device with its old and new state.
 */
package at.ixdavan.bauinf.position.init;

public interface MobileDeviceListener {
	public void stateChanged(MobileDevice device, MobileState oldState, MobileState newState);
}
