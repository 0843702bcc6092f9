/*
 * A plain enum without fields or methods; compareTo follows declaration order, and adding a
 * constant in the middle shifts all later ordinals.
 */
package at.ixdavan.bauinf.position.init;

/**
 * The states of a mobile device while a control device initializes it, in the order it passes
 * them.
 */
public enum MobileState {
	WAIT_FOR_CONTROL_DEVICE,
	REGISTRATING,
	WAIT_FOR_INITIAL_POSITION_REQUEST,
	WAIT_FOR_TRACK,
	SENDING_INITIAL_POSITION,
	WAIT_FOR_INIT_WALK_START,
	INIT_WALK_ONGOING,
	WAIT_FOR_INIT_WALK_COMPLETION,
	INITIALIZATION_COMPLETED,
	SHUTTING_DOWN
}
