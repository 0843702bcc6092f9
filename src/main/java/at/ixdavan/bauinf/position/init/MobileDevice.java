/*
 * Commands a control device delivers to a mobile device during registration and the initial walk,
 * plus its id and shutdown.
 */
package at.ixdavan.bauinf.position.init;

import java.util.UUID;

public interface MobileDevice {
	
	public void postRegistrationConfirmation();
	public void postInitialPositionRequest();
	public void postStartInitialWalkCommand();
	public void postFinalInitWalkPositionRequest();
	public void postInitWalkCompleted();
	public void postStartWithoutInitWalk();
	
	public UUID getId();
	public void shutdown();
}
