/*
 * Relays a mobile device's progress to a remote control device over a mobile modem, and turns the
 * control device's replies back into calls on the local MobileDevice. Each post method wraps its
 * data in an update message and hands it to send. Replies arrive through recvUpdate, because the
 * constructor registers this proxy as the modem's update consumer. Flags ensure each request
 * reaches the mobile device at most once even when the control device repeats it, while stored
 * initial and final positions are resent on every repeat. Registration runs on a daemon thread
 * that keeps resending until a confirming update stops it.
 */
package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.MobileModem;
import at.ixdavan.bauinf.comm.merlin.UpdateConsumer;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistration;
import at.ixdavan.bauinf.sync.update.merlin.DeviceRegistrationConfirmation;
import at.ixdavan.bauinf.sync.update.merlin.FinalInitialWalkPosition;
import at.ixdavan.bauinf.sync.update.merlin.FinalInitialWalkPositionRequest;
import at.ixdavan.bauinf.sync.update.merlin.InitialPosition;
import at.ixdavan.bauinf.sync.update.merlin.InitialPositionRequest;
import at.ixdavan.bauinf.sync.update.merlin.InitialWalkCompleted;
import at.ixdavan.bauinf.sync.update.merlin.InitialWalkPosition;
import at.ixdavan.bauinf.sync.update.merlin.IsCalibratingStatus;
import at.ixdavan.bauinf.sync.update.merlin.MerlinDataUpdate;
import at.ixdavan.bauinf.sync.update.merlin.SimplePositionFloat;
import at.ixdavan.bauinf.sync.update.merlin.StartInitialWalkCommand;
import at.ixdavan.bauinf.sync.update.merlin.StartWithoutInitWalk;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ControlDeviceProxy implements ControlDevice, UpdateConsumer {

	/**
	 * Each resend waits between 4000 and 6000 ms, that is 5000 - 2000 / 2 plus a random share of
	 * 2000.
	 */
	private static final long REGISTRATION_INTERVAL = 5000;
	private static final long REGISTRATION_INTERVAL_JITTER = 2000;

	private RegistrationTask registrationTask;
	private UUID controlDeviceId;

	/**
	 * Once set, these flags are never cleared, so a repeated request from the control device is
	 * not passed to mobileDevice a second time.
	 */
	private boolean postedInitialPositionRequest = false;
	/**
	 * Kept so that a repeated InitialPositionRequest, for example after the first reply was lost,
	 * can be answered by resending the same position.
	 */
	private TimestampedPosition postedInitialPosition = null;
	private boolean postedFinalPositionRequest = false;
	private TimestampedPosition postedFinalPosition = null;
	private boolean postedStartInitialWalkCommand = false;
	private boolean postedInitWalkCompleted = false;

	private final MobileModem modem;
	private final MobileDevice mobileDevice;

	private static final Logger log = Logger
			.getLogger(ControlDeviceProxy.class.getName());

	public ControlDeviceProxy(MobileModem modem, MobileDevice mobileDevice) {
		this.modem = modem;
		modem.setUpdateConsumer(this);
		this.mobileDevice = mobileDevice;
	}

	@Override
	public void postDeviceRegistration() {
		log.debug("posted: device registration");
		registrationTask = new RegistrationTask();
		Thread t = new Thread(registrationTask, "registration task");
		// As a daemon, the registration loop does not keep the JVM running on its own.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void postInitialPosition(TimestampedPosition position) {
		log.debug("posted: initial position");
		postedInitialPosition = position;
		send(new InitialPosition(position));
	}

	@Override
	public void postInitWalkPosition(TimestampedPosition position) {
		log.debug("posted: init walk position");
		send(new InitialWalkPosition(position));
	}

	@Override
	public void postFinalInitWalkPosition(TimestampedPosition position) {
		log.debug("posted: final init walk position");
		postedFinalPosition = position;
		send(new FinalInitialWalkPosition(position));
	}

	@Override
	public void postPosition(TimestampedPosition position) {
		log.debug("posted: normal position");
		send(new SimplePositionFloat(position));
	}

	@Override
	public void postIsCalibrating() {
		log.debug("posted: is calibrating");
		send(new IsCalibratingStatus());
	}

	@Override
	public void shutdown() {
		if (registrationTask != null) {
			// Stops the registration loop once its current sleep ends; the field is not cleared
			// here.
			registrationTask.registrationSuccessful();
		}
		// The consumer is detached before the modem shuts down, so no further updates reach this
		// proxy.
		modem.setUpdateConsumer(null);
		modem.shutdown();
	}

	@Override
	public void recvUpdate(short addr, MerlinDataUpdate update) {
		log.debug("received: " + update.getClass().getName());
		if (update instanceof DeviceRegistrationConfirmation) {
			receiveDeviceRegistrationConfirmation();
		} else if (update instanceof InitialPositionRequest) {
			// An InitialPositionRequest shows that the registration was accepted, so it also
			// counts as a confirmation in case the confirmation message itself was lost.
			receiveDeviceRegistrationConfirmation();
			receiveInitialPositionRequest();
		} else if (update instanceof InitialWalkCompleted) {
			receiveInitialWalkCompleted();
		} else if (update instanceof StartInitialWalkCommand) {
			receiveStartInitialWalkCommand();
		} else if (update instanceof FinalInitialWalkPositionRequest) {
			receiveFinalInitialWalkPositionRequest();
		} else if (update instanceof StartWithoutInitWalk) {
			// Unlike the other requests, this one has no flag, so every repeat reaches
			// mobileDevice.
			mobileDevice.postStartWithoutInitWalk();
		} else {
			log.warn("unknown update received: " + update);
		}

	}

	private void receiveInitialWalkCompleted() {
		// A completed walk also implies a successful registration.
		receiveDeviceRegistrationConfirmation();

		if (!postedInitWalkCompleted) {
			mobileDevice.postInitWalkCompleted();
			postedInitWalkCompleted = true;
		}
	}

	private void receiveInitialPositionRequest() {
		if (!postedInitialPositionRequest) {
			postedInitialPositionRequest = true;
			mobileDevice.postInitialPositionRequest();
		}

		if (postedInitialPosition != null) {
			// resend initial position
			postInitialPosition(postedInitialPosition);
		}

	}

	private void receiveFinalInitialWalkPositionRequest() {
		if (!postedStartInitialWalkCommand) {
			// if the StartInitialWalkCommand was lost we simply assume it has
			// been posted now
			// we simulate a non lost StartInitialWalkCommand
			receiveStartInitialWalkCommand();
		}

		if (!postedFinalPositionRequest) {
			postedFinalPositionRequest = true;
			mobileDevice.postFinalInitWalkPositionRequest();
		}
		// resend final position
		if (postedFinalPosition != null) {
			// This resends the stored position and stores the same object again.
			postFinalInitWalkPosition(postedFinalPosition);
		}

	}

	private void receiveStartInitialWalkCommand() {
		if (!postedStartInitialWalkCommand) {
			postedStartInitialWalkCommand = true;
			mobileDevice.postStartInitialWalkCommand();
		}
	}

	private void receiveDeviceRegistrationConfirmation() {
		// The null check makes the confirmation one-shot: the first one stops the task and clears
		// it, and later ones post nothing. If postDeviceRegistration was never called, nothing is
		// posted either.
		if (registrationTask != null) {
			registrationTask.registrationSuccessful();
			registrationTask = null;
			mobileDevice.postRegistrationConfirmation();
		}
	}

	private void send(MerlinDataUpdate update) {
		Class c = update.getClass();
		// The comparison is on exact classes, so only these two message types are sent with false;
		// every other type, including any subclass, is sent with true.
		boolean positionUpdate = c == SimplePositionFloat.class
				|| c == InitialWalkPosition.class;
		modem.send(update, !positionUpdate);
	}

	private class RegistrationTask implements Runnable {

		private DeviceRegistration registration;
		private boolean registrationSuccessful = false;

		public RegistrationTask() {
			registration = new DeviceRegistration(mobileDevice.getId());
		}

		@Override
		public void run() {
			// The flag is checked only after each send and sleep. After registrationSuccessful is
			// called, at most the current wait finishes before the loop exits.
			while (!registrationSuccessful) {
				send(registration);
				try {
					// the jitter is centred around the registration interval
					long waitFor = REGISTRATION_INTERVAL
							- REGISTRATION_INTERVAL_JITTER / 2
							+ (long) (REGISTRATION_INTERVAL_JITTER * Math
									.random());
					Thread.sleep(waitFor);
				} catch (InterruptedException e) {
					// An interrupt only cuts the current wait short; the loop continues until the
					// flag is set.
					log.debug("interrupted");
				}
			}
		}

		public void registrationSuccessful() {
			this.registrationSuccessful = true;
		}
	}
}
