/*
 * Tracks the library state on the device by mapping each received library event to a LibState.
 * Battery and error notifications are ignored. Several events share a target state, and some leave
 * the state unchanged. Every event is logged together with the resulting state.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import org.apache.log4j.Logger;

public class BeltavioLibStateMachine implements IsuEventListener {
	
	private static final Logger log = Logger.getLogger(BeltavioLibStateMachine.class);
	
	/**
	 * Assumed before any event arrives; getState() returns this until the first state-changing
	 * event.
	 */
	private LibState currentState = LibState.IMU_WARMUP;
	
	@Override
	public void eventReceived(IsuProxy isuProxy, LibEvent event) {
		
		switch(event){
		case IMU_WARMUP_STARTED:
			currentState = LibState.IMU_WARMUP;
			break;
		case IMU_WARMUP_COMPLETED:
			// fall through!
		case START_CALIBRATION:
			currentState = LibState.CALIBRATING;
			break;
		case CALIBRATION_COMPLETED:
			currentState = LibState.WAIT_FOR_USER_EVENT;
			break;
		case START_INIT_WALK:
			// fall through!
		case INIT_WALK_CONTINUED:
			currentState = LibState.INIT_WALK_POSITIONING;
			break;
		case INIT_WALK_COMPLETED:
			currentState = LibState.ABSOLUTE_POSITIONING;
			break;
		// Position updates and unknown events are accepted but keep the current state.
		case CURRENT_POSITION_SET:
			// nothing to do here
			break;
		case RELATIVE_POSITIONING_STARTED:
			currentState = LibState.RELATIVE_POSITIONING;
			break;
		case SHUTDOWN_COMPLETED:
			currentState = LibState.SHUT_DOWN;
			break;
		case UNKNOWN_EVENT:
			// nothing to do here
			break;
		// Reached only by event constants not listed above; the state is kept and an error is
		// logged.
		default:
			log.error("unknown event: " + event);
			break;
		}
		
		log.info("received " + event + " new state: " + currentState);
	}

	@Override
	public void batteryStateReceived(IsuProxy isuProxy, BatteryState newBatteryState) {
		/* nothing to do here */
	}

	@Override
	public void errorReceived(IsuProxy isuProxy, Error error) {
		/* nothing to do here */
	}

	public LibState getState() {
		return currentState;
	}

}
