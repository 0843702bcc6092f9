package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.sensor.TimestampedPosition;

/**
 * Control side of the start-up protocol: the mobile device posts each step of registration and the
 * initial walk here.
 */
public interface ControlDevice {

	void postDeviceRegistration();

	void postInitWalkPosition(TimestampedPosition position);

	void postFinalInitWalkPosition(TimestampedPosition finalPosition);

	void postInitialPosition(TimestampedPosition initialPosition);

	void postIsCalibrating();

	/**
	 * Posts a regular position of the mobile device to the control device.
	 *
	 * @param pos the current position
	 */
	void postPosition(TimestampedPosition pos);
	
	void shutdown();
}
