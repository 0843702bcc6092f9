/*
 * A plain enum with no fields or methods, so ordinal and compareTo follow the declaration order;
 * inserting a constant shifts the ordinals of all later ones.
 */
package at.ixdavan.bauinf.position.init;

/**
 * The states of a control device while it initializes the mobile devices, in the order it
 * passes them.
 */
public enum ControlState {
	WAIT_FOR_REGISTRATION,
	WAIT_FOR_INITIALIZATION_START,
	WAIT_FOR_INITIAL_POSITION,
	WAIT_FOR_CALIBRATION_END,
	WAIT_FOR_INIT_WALK_POSITION,
	WAIT_FOR_FINAL_INIT_WALK_POSITION,
	WAIT_FOR_FIRST_POSITION_FOR_NON_INIT_WALK_START,
	INITIALIZATION_COMPLETED,
	SHUTTING_DOWN
}
