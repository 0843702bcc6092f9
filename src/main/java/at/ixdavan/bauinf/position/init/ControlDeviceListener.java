/*
 * Callback told when a control device moves from one state to another.
 */
package at.ixdavan.bauinf.position.init;

public interface ControlDeviceListener {
	void stateChanged(ControlDevice controlDevice, ControlState oldState,
			ControlState newState);
}
