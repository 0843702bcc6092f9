/*
 * Runs the mobile side's initialization state machine, moving MobileState forward as commands from
 * the control device and positions from the local track arrive. setControlDevice starts
 * registration. Each later command is accepted only in particular states and is otherwise logged
 * as an error. Track positions are routed by the current state: the first one in
 * SENDING_INITIAL_POSITION becomes the initial position, INIT_WALK_ONGOING positions become walk
 * positions, the first position after the final request becomes the final position, and after
 * completion every position is sent as a normal one. Listeners are notified of each change except
 * the first.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;

import java.util.UUID;

import org.apache.log4j.Logger;

public class MobileDeviceLocal implements MobileDevice {

	private ControlDevice controlDevice;
	private MobileState state;
	private PositionTrack track;
	private final ObserverManager2<MobileDeviceListener> listeners;
	/**
	 * Guarantees that only one final position is sent; the flag is never reset.
	 */
	private boolean postedFinalPosition = false;
	private PositionConsumer trackConsumer;
	private static final Logger log = Logger
			.getLogger(MobileDeviceLocal.class.getName());

	public MobileDeviceLocal() {
		// This runs before listeners is assigned, which is harmless because the old state is null
		// and changeState skips notification in that case.
		changeState(MobileState.WAIT_FOR_CONTROL_DEVICE);
		listeners = new ObserverManager2<MobileDeviceListener>(
				new ObserverNotificator<MobileDeviceListener>() {

					@Override
					public void notify(MobileDeviceListener listener,
							Object... params) {
						listener.stateChanged(
								(MobileDevice) params[0],
								(MobileState) params[1],
								(MobileState) params[2]);
					}
				});
	}

	public boolean addListener(MobileDeviceListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(MobileDeviceListener listener) {
		return listeners.remove(listener);
	}

	public void setTrack(PositionTrack track) {
		log.debug("local track available");
		setTrackAndChangeState(track);

	}

	public void setControlDevice(ControlDevice controlDevice) {
		log.debug("control device available");
		this.controlDevice = controlDevice;
		// The state is set before registration starts, so a confirmation that arrives quickly
		// finds REGISTRATING.
		changeState(MobileState.REGISTRATING);
		this.controlDevice.postDeviceRegistration();
	}

	@Override
	public void postRegistrationConfirmation() {
		log.debug("posted: registration confirmation");
		if (state == MobileState.REGISTRATING) {
			changeState(MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST);
		} else {
			log.error("received registration confirmation while in state: "
					+ state);
		}
	}

	@Override
	public void postInitialPositionRequest() {
		log.debug("posted: initial position request");
		if (state == MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST) {
			// Without a track there is no position to send, so the device waits;
			// setTrackAndChangeState later moves it to SENDING_INITIAL_POSITION.
			if (track == null) {
				changeState(MobileState.WAIT_FOR_TRACK);
				// send the status to the control device
				controlDevice.postIsCalibrating();
			} else {
				changeState(MobileState.SENDING_INITIAL_POSITION);
			}
		} else {
			log.error("wrong state (" + state + ") for initial position request");
		}
	}

	@Override
	public void postStartInitialWalkCommand() {
		log.debug("posted: start initial walk command");
		if (state == MobileState.WAIT_FOR_INIT_WALK_START) {
			changeState(MobileState.INIT_WALK_ONGOING);
		} else {
			log.error("wrong state (" + state
					+ ") for start initial walk command");
		}
	}

	@Override
	public void postFinalInitWalkPositionRequest() {
		log.debug("posted: final init walk position request");
		if (state == MobileState.INIT_WALK_ONGOING) {
			changeState(MobileState.WAIT_FOR_INIT_WALK_COMPLETION);
		} else {
			log
					.error("wrong state (" + state
							+ ") for final init walk position request");
		}
	}

	@Override
	public void postInitWalkCompleted() {
		log.info("posted: init walk completed");
		if (state == MobileState.INIT_WALK_ONGOING
				|| state == MobileState.WAIT_FOR_INIT_WALK_COMPLETION
				|| state == MobileState.WAIT_FOR_INIT_WALK_START) {
			// we are tolerant here
			changeState(MobileState.INITIALIZATION_COMPLETED);
		} else {
			// completion is only accepted once the init walk has been reached
			log.error("wrong state (" + state + " for init walk completed notification");
		}
	}

	@Override
	public void postStartWithoutInitWalk() {
		// only accepted while registering or waiting for the initial position
		// request
		if (state == MobileState.REGISTRATING
				|| state == MobileState.WAIT_FOR_INITIAL_POSITION_REQUEST) {
			changeState(MobileState.INITIALIZATION_COMPLETED);
		} else {
			log.error("wrong state (" + state + " for start without init walk");
		}

	}

	@Override
	public UUID getId() {
		// The id comes from CompCtrl on each call rather than being stored.
		return CompCtrl.getLocalId();
	}

	@Override
	public void shutdown() {
		// The state changes first, so listeners still hear SHUTTING_DOWN before they are removed,
		// and any later track position falls to the discard branch.
		changeState(MobileState.SHUTTING_DOWN);
		if (track != null && trackConsumer != null) {
			track.removePositionConsumer(trackConsumer);
			trackConsumer = null;
			track = null;
		}
		listeners.removeAll();
		if (controlDevice != null) {
			controlDevice.shutdown();
		}
	}

	public MobileState getState() {
		return state;
	}

	private synchronized void changeState(MobileState newState) {
		// Setting the same state again is a no-op with no notification.
		if (state != newState) {
			log.debug("changing state " + state + " -> " + newState);
			MobileState oldState = state;
			state = newState;
			if (oldState != null) {
				listeners
						.notifyAll(this, oldState, newState);
			}
		}
	}

	private void updateFromTrack(TimestampedPosition position) {
		log.debug("position from track " + position);

		if (state == MobileState.SENDING_INITIAL_POSITION) {
			// The state changes before the position is posted, so later positions land in
			// WAIT_FOR_INIT_WALK_START and are discarded; exactly one initial position is sent.
			changeState(MobileState.WAIT_FOR_INIT_WALK_START);
			controlDevice.postInitialPosition(position);
		} else if (state == MobileState.INIT_WALK_ONGOING) {
			controlDevice.postInitWalkPosition(position);
		} else if (state == MobileState.WAIT_FOR_INIT_WALK_COMPLETION) {
			// only the first position is the final position
			if (!postedFinalPosition) {
				postedFinalPosition = true;
				controlDevice.postFinalInitWalkPosition(position);
			}
		} else if (state == MobileState.INITIALIZATION_COMPLETED) {
			controlDevice.postPosition(position);
		} else {
			log.debug("discard new position from track when in state: "
					+ state);
		}

	}

	private synchronized void setTrackAndChangeState(PositionTrack track) {

		this.track = track;

		// If the initial position request came before the track, this resumes the sequence; in any
		// other state, the state is left unchanged.
		if (state == MobileState.WAIT_FOR_TRACK) {
			changeState(MobileState.SENDING_INITIAL_POSITION);
		}

		trackConsumer = new PositionConsumer() {

			@Override
			public void update(PositionProvider provider,
					TimestampedPosition position) {
				updateFromTrack(position);
			}
		};

		this.track.addPositionConsumer(trackConsumer);
	}
}
