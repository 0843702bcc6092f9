/*
 * Drives the setup of a mobile device's track as a state machine: registration, a start request,
 * an initial position, an optional walk, and completion. On completion the track is globalized
 * when a mapping exists and added to the track repository. Each post method checks the current
 * state and logs and ignores calls that do not fit. Otherwise it updates a
 * HeadingAndLocationCorrection and sends the next command to the mobile device. setMobileDevice
 * must come before the post methods, which use the device and the correction it creates.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.plausibility.HeadingAndLocationCorrection;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TransformationChangeListener;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.ObserverManager2;
import at.ixdavan.bauinf.utils.ObserverNotificator;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import org.apache.log4j.Logger;

public class ControlDeviceLocal implements ControlDevice {

	private static final Logger log = Logger
			.getLogger("at.ixdavan.bauinf.position.init.ControlDeviceLocal");

	private ControlState state;

	private HeadingAndLocationCorrection correction;

	private InitialRoute initialRoute;

	private MobileDevice mobileDevice;

	private TimestampedPosition initialPosition;

	private final ObserverManager2<ControlDeviceListener> listeners;

	public ControlDeviceLocal() {
		// This first change happens before listeners exist, and changeState skips notification
		// because the old state is null.
		changeState(ControlState.WAIT_FOR_REGISTRATION);
		listeners = new ObserverManager2<ControlDeviceListener>(
				new ObserverNotificator<ControlDeviceListener>() {
					@Override
					public void notify(ControlDeviceListener listener,
							Object... args) {
						listener.stateChanged((ControlDevice) args[0],
								(ControlState) args[1], (ControlState) args[2]);
					}
				});

	}

	public boolean addListener(ControlDeviceListener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(ControlDeviceListener listener) {
		return listeners.remove(listener);
	}

	public PositionTrack getTrack() {
		return correction != null ? correction.getTrack() : null;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		log.debug("mobile device available");
		this.mobileDevice = mobileDevice;

		correction = new HeadingAndLocationCorrection(TransformationChangeListener.ChangeCause.USER,
				mobileDevice.getId());
		correction.getTrack().setName("device " + mobileDevice.getId());
	}

	@Override
	public void postDeviceRegistration() {
		log.debug("posted: device registration");

		// Moving on also confirms the registration to the mobile device.
		if (state == ControlState.WAIT_FOR_REGISTRATION) {
			changeState(ControlState.WAIT_FOR_INITIALIZATION_START);
			mobileDevice.postRegistrationConfirmation();
		} else {
			log.error("wrong state (" + state
					+ ") for initial position request");
		}
	}

	@Override
	public void postInitialPosition(TimestampedPosition initialPosition) {
		log.debug("posted: initial position");

		// Accepted both directly after the position request and after a calibrating notice.
		if (!((state == ControlState.WAIT_FOR_INITIAL_POSITION) || (state == ControlState.WAIT_FOR_CALIBRATION_END))) {
			log.error("wrong state (" + state + ") for initial position");
			return;
		}

		this.initialPosition = initialPosition;

		// set correction with the walk start point defined in BIM
		Vector3D startPoint = new Vector3D(initialRoute.getStartPoint());
		// The correction is set so that the reported initial position maps onto the route's start
		// point.
		correction.setPositionCorrection(startPoint, initialPosition);

		// pass the initial position through the correction
		correction.update(null, initialPosition);

		// A start-point-only route completes at once, with the initial position used as final
		// position.
		if (initialRoute.isStartPointOnly()) {
			// if just the start point and no direction needs to be computed, we
			// are done
			completeInitWalkAndChangeState(initialPosition);

		} else {
			changeState(ControlState.WAIT_FOR_INIT_WALK_POSITION);
			mobileDevice.postStartInitialWalkCommand();
		}
	}

	@Override
	public void postInitWalkPosition(TimestampedPosition position) {
		log.debug("posted: init walk position");

		if (state != ControlState.WAIT_FOR_INIT_WALK_POSITION) {
			log.error("wrong state (" + state + ") for init walk position");
			return;
		}

		if (initialRoute.isDirectionOnly()) {
			// if direction only, check if the initial walk should be completed
			double len = initialRoute.getLength();
			// Only direction-only routes finish on their own: with a route length of 5, the first
			// position at least 5 away in 2D from the initial position completes the walk. Other
			// routes wait for finishInitWalk.
			if (position.dist2D(initialPosition) >= len) {
				log.debug("algorithm completes init walk");
				completeInitWalkAndChangeState(position);
			}
		}
	}

	@Override
	public void postFinalInitWalkPosition(TimestampedPosition finalPosition) {
		log.debug("posted: final init walk position");

		if (state == ControlState.WAIT_FOR_FINAL_INIT_WALK_POSITION) {
			completeInitWalkAndChangeState(finalPosition);
		} else {
			log.error("wrong state (" + state
					+ ") for final init walk position");
		}
	}

	private void completeInitWalkAndChangeState(
			TimestampedPosition finalPosition) {
		Vector2D initial = initialPosition.asVector2D();
		Vector2D end = finalPosition.asVector2D();

		if (!initialRoute.isDirectionOnly()) {
			// if not only direction, set correction to correct the last
			// position to the walk end point defined in BIM
			Vector3D endPoint = new Vector3D(initialRoute.getEndPoint());
			correction.setPositionCorrection(endPoint, finalPosition);
		}

		if (!initialRoute.isStartPointOnly()) {
			// if not only start point, compute heading correction

			correction.update(null, finalPosition);

			// GeometricToolkit.getAngle compares the measured initial and final positions with the
			// route's start and end points; the result, converted to degrees, replaces the heading
			// correction.
			double correctionAngle = GeometricToolkit.radianToDegree(GeometricToolkit
					.getAngle(initial, end, initialRoute.getStartPoint(),
							initialRoute.getEndPoint()));
			correction.setHeadingCorrectionAngle(correctionAngle);

			log.debug("correction angle (degree): " + correctionAngle);
		}

		// Reached after all corrections are set, so the track enters the repository already
		// corrected.
		completePipelineAndAddTrackToRepository();

		changeState(ControlState.INITIALIZATION_COMPLETED);
		mobileDevice.postInitWalkCompleted();
	}

	private void completePipelineAndAddTrackToRepository() {
		// Without a mapping the track stays local but is still added to the repository.
		if (CompCtrl.getMapping() != null) {
			correction.globalizeTrack(CompCtrl.getMapping());
		} else {
			log
					.error("no local to world mapping available, local position are not saved to database");
		}

		CompCtrl.getTrackRepository().addTrack(correction.getTrack());

	}

	@Override
	public void postPosition(TimestampedPosition pos) {
		log.debug("posted: normal position");

		// The first position in this state initializes the track instead of just being corrected;
		// positions in any other state pass through the correction.
		if (state == ControlState.WAIT_FOR_FIRST_POSITION_FOR_NON_INIT_WALK_START) {
			// this is the first position after a non-init-walk start

			initTrackWithoutInitWalk(pos);

			changeState(ControlState.INITIALIZATION_COMPLETED);

		} else {
			correction.update(null, pos);
		}
	}

	/**
	 * Called in case there is no initial walk. Sets the correction so that
	 * positions are translated to the walk start point defined in BIM.
	 */
	private void initTrackWithoutInitWalk(TimestampedPosition start) {
		Vector3D startPoint = new Vector3D(initialRoute.getStartPoint());
		correction.setPositionCorrection(startPoint, start);
		correction.update(null, start);

		completePipelineAndAddTrackToRepository();
	}

	@Override
	public void postIsCalibrating() {
		log.debug("posted: is calibrating");

		if (state == ControlState.WAIT_FOR_INITIAL_POSITION) {
			changeState(ControlState.WAIT_FOR_CALIBRATION_END);
		} else {
			log
					.error("wrong state (" + state
							+ ") for is calibrating notification");
		}
	}

	@Override
	public void shutdown() {
		changeState(ControlState.SHUTTING_DOWN);
		// Listeners still hear the change to SHUTTING_DOWN and are removed right after.
		listeners.removeAll();
		// correction is still null if setMobileDevice was never called.
		if (correction != null) {
			correction.stop();
		}

		if (mobileDevice != null) {
			// maybe it was not connected
			mobileDevice.shutdown();
		}
	}

	public boolean startInitWalk(InitialRoute startPoint) {
		log.debug("user starts init walk procedure");
		// Only valid after registration is confirmed; otherwise it returns false and leaves the
		// route unset.
		boolean result = state == ControlState.WAIT_FOR_INITIALIZATION_START;
		if (result) {
			this.initialRoute = startPoint;
			changeState(ControlState.WAIT_FOR_INITIAL_POSITION);
			mobileDevice.postInitialPositionRequest();
		} else {
			log.error("wrong state (" + state
					+ ") for starting initialization");
		}
		return result;
	}

	public void startWithoutInitWalk(InitialRoute startPoint) {
		throw new RuntimeException("not implemented");
	}

	public void finishInitWalk() {
		log.debug("user finishes init walk");
		// The mobile device is then asked for the final position, whose arrival completes the walk
		// in postFinalInitWalkPosition.
		if (state == ControlState.WAIT_FOR_INIT_WALK_POSITION) {
			changeState(ControlState.WAIT_FOR_FINAL_INIT_WALK_POSITION);
			mobileDevice.postFinalInitWalkPositionRequest();
		} else {
			log
					.error("wrong state (" + state
							+ ") for finish initial walk");
		}
	}

	public ControlState getState() {
		return state;
	}

	private void changeState(ControlState newState) {
		if (state != newState) {
			log.debug("changing state " + state + " -> " + newState);
			ControlState old = state;
			state = newState;
			// Arguments go in the order device, old state, new state, matching the casts in the
			// notificator.
			if (old != null) {
				listeners.notifyAll(this, old, state);
			}
		}
	}

}
