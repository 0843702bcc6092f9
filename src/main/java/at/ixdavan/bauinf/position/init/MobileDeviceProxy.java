package at.ixdavan.bauinf.position.init;

import at.ixdavan.bauinf.comm.merlin.ControlModem;
import at.ixdavan.bauinf.comm.merlin.MerlinProtocol;
import at.ixdavan.bauinf.comm.merlin.UpdateConsumer;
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

/**
 * Proxy on the control side for one mobile device. Requests are repeated by daemon threads until a
 * matching reply arrives; flags guard against duplicate notifications to the control device.
 */
public class MobileDeviceProxy implements MobileDevice, UpdateConsumer {

    private static final Logger log = Logger.getLogger(MobileDeviceProxy.class.getName());

    private final ControlModem modem;
    private final short mobileModemAddress;
    private final ControlDevice controlDevice;
    private final UUID mobileDeviceId;

    private RepeatingSendTask initialPositionRequestTask;
    private RepeatingSendTask startInitialWalkCommandTask;
    private RepeatingSendTask finalPositionRequestTask;
    private RepeatingSendTask startWithoutInitWalkSignallingTask;

    private boolean initWalkCompleted = false;
    private boolean registrationPosted = false;
    private boolean receivedIsCalibrating = false;

    /**
     * Base interval (in milliseconds) at which a request is repeated if no
     * acknowledgment is received.
     */
    public static final long GENERAL_RESEND_REQUEST_INTERVAL = 5 * 1000L;

    /**
     * Range (in milliseconds) of the random jitter applied to the repetitions
     * of a request.
     */
    public static final long GENERAL_RESEND_REQUEST_INTERVAL_JITTER = 2 * 1000L;

    /**
     * Creates a new proxy for the mobile device with specified MODEM address
     * and specified unique device ID, which forwards its updates to the
     * specified control device.
     *
     * @param modem used to send/receive data to/from the mobile device
     * @param mobileModemAddress the MODEM address to use for communication with
     * the mobile device
     * @param controlDevice the control device to whom this proxy should forward
     * the received updates
     * @param mobileDeviceId unique ID of the mobile device
     */
    public MobileDeviceProxy(ControlModem modem, short mobileModemAddress,
            ControlDevice controlDevice, UUID mobileDeviceId) {

        this.modem = modem;
        this.mobileModemAddress = mobileModemAddress;
        this.controlDevice = controlDevice;
        this.mobileDeviceId = mobileDeviceId;

        reset(); // set all fields to initial values
    }

    /**
     *
     * @return the MODEM address used to communicate with the mobile device
     */
    public short getMobileModemAddress() {
        return mobileModemAddress;
    }

    @Override
    public UUID getId() {
        return mobileDeviceId;
    }

    @Override
    public void shutdown() {
        // Stopping works by marking each task acknowledged. A sleeping worker notices only after
        // waking, so at most one more send may follow.
        if (initialPositionRequestTask != null) {
            initialPositionRequestTask.acknowledgeSuccessfulTransmission();
        }
        if (startInitialWalkCommandTask != null) {
            startInitialWalkCommandTask.acknowledgeSuccessfulTransmission();
        }
        if (finalPositionRequestTask != null) {
            finalPositionRequestTask.acknowledgeSuccessfulTransmission();
        }
        if (startWithoutInitWalkSignallingTask != null) {
            startWithoutInitWalkSignallingTask.acknowledgeSuccessfulTransmission();
        }
    }

    @Override
    public void postInitWalkCompleted() {
        log.debug("posted: init walk completed");
        
        // Set before sending so that init walk positions still arriving are answered with another
        // completion message instead of being forwarded.
        initWalkCompleted = true;
        send(new InitialWalkCompleted());
    }

    @Override
    public void postInitialPositionRequest() {
        log.debug("posted: initial position request");
        
        // A second call before the reply replaces the reference without stopping the earlier task.
        // That task then keeps resending, because only the newest one gets acknowledged.
        initialPositionRequestTask = RepeatingSendTask.createStarted(this,
                new InitialPositionRequest());
    }

    @Override
    public void postStartInitialWalkCommand() {
        log.debug("posted: start initial walk command");
        
        startInitialWalkCommandTask = RepeatingSendTask.createStarted(this,
                new StartInitialWalkCommand());
    }

    @Override
    public void postFinalInitWalkPositionRequest() {
        log.debug("posted: final init walk position request");
        
        // Requesting the final position implies the walk has started, so the start command must
        // stop repeating.
        stopStartInitialWalkCommandTask();
        finalPositionRequestTask = RepeatingSendTask.createStarted(this,
                new FinalInitialWalkPositionRequest());
    }

    @Override
    public void postStartWithoutInitWalk() {

        // Set so that init walk positions arriving later are answered with a completion message
        // rather than forwarded.
        initWalkCompleted = true;

        // This task is acknowledged only by the next SimplePositionFloat received, not by a
        // dedicated reply.
        startWithoutInitWalkSignallingTask = RepeatingSendTask.createStarted(
                this, new StartWithoutInitWalk());
    }

    @Override
    public void postRegistrationConfirmation() {
        log.debug("posted: registration confirmation");
        
        send(new DeviceRegistrationConfirmation());
    }

    @Override
    public void recvUpdate(short sender, MerlinDataUpdate update) {
        log.debug("received: " + update.getClass().getName());

        if (update instanceof DeviceRegistration) {
            // A repeated registration means the device missed the confirmation, so it is confirmed
            // again. The first one goes to the control device, which decides whether to confirm.
            if (registrationPosted) {
                postRegistrationConfirmation();
            } else {
                registrationPosted = true;
                controlDevice.postDeviceRegistration();
            }
        } else if (update instanceof InitialPosition) {
            receive((InitialPosition) update);
        } else if (update instanceof IsCalibratingStatus) {
            // Calibrating status may arrive repeatedly; only the first one is forwarded until
            // reset.
            if (!receivedIsCalibrating) {
                controlDevice.postIsCalibrating();
                receivedIsCalibrating = true;
            }
        } else if (update instanceof InitialWalkPosition
                || update instanceof FinalInitialWalkPosition) {
            receivePositionPartOfInitWalk(update);
        } else if (update instanceof SimplePositionFloat) {
            receive((SimplePositionFloat) update);
        } else {
            log.warn("unknown update received: " + update);
        }
    }

    /**
     * Resets all fields for the start of a new init walk process.
     */
    public void reset() {
        // stop all send tasks
        if (initialPositionRequestTask != null) {
            initialPositionRequestTask.acknowledgeSuccessfulTransmission();
            initialPositionRequestTask = null;
        }
        if (startInitialWalkCommandTask != null) {
            startInitialWalkCommandTask.acknowledgeSuccessfulTransmission();
        }
        if (finalPositionRequestTask != null) {
            finalPositionRequestTask.acknowledgeSuccessfulTransmission();
            finalPositionRequestTask = null;
        }
        if (startWithoutInitWalkSignallingTask != null) {
            startWithoutInitWalkSignallingTask.acknowledgeSuccessfulTransmission();
        }
        
        initWalkCompleted = false;
        registrationPosted = false;
        receivedIsCalibrating = false;
    }

    /**
     * Handles a position received from the MODEM and posts it to the control
     * device.
     *
     * @param spf simple position to be posted to the control device
     */
    private void receive(SimplePositionFloat spf) {
        // a received position confirms the start without init walk
        if (startWithoutInitWalkSignallingTask != null) {
            startWithoutInitWalkSignallingTask.acknowledgeSuccessfulTransmission();
        }

        controlDevice.postPosition(spf.getTimedPosition());
    }

    private void receivePositionPartOfInitWalk(MerlinDataUpdate mdu) {

        // positions still arriving after the init walk was completed are
        // answered with another init walk completed update
        if (initWalkCompleted) {
            postInitWalkCompleted();
        } else if (mdu instanceof InitialWalkPosition) {
            receive((InitialWalkPosition) mdu);
        } else if (mdu instanceof FinalInitialWalkPosition) {
            receive((FinalInitialWalkPosition) mdu);
        } else {
            log.error("unknown data update: " + mdu);
        }
    }

    private void receive(InitialPosition ip) {
        // only react if we are currently waiting for an initial position
        if (initialPositionRequestTask != null) {
            initialPositionRequestTask.acknowledgeSuccessfulTransmission();
            initialPositionRequestTask = null;
            controlDevice.postInitialPosition(ip.getTimedPosition());
        }
    }

    private void receive(InitialWalkPosition iwp) {
        // A walk position proves the device started walking, so the start command is acknowledged
        // implicitly.
        stopStartInitialWalkCommandTask();

        // Once the final position has been requested, intermediate walk positions are only logged.
        if (finalPositionRequestTask == null) {
            controlDevice.postInitWalkPosition(iwp.getTimedPosition());
        } else {
            log.debug("received InitialWalkPosition when taks for requesting final init walk position is runnning");
        }
    }

    private void stopStartInitialWalkCommandTask() {
        // the init walk has started, so stop repeating the start command
        if (startInitialWalkCommandTask != null) {
            startInitialWalkCommandTask.acknowledgeSuccessfulTransmission();
            startInitialWalkCommandTask = null;
        }
    }

    private void receive(FinalInitialWalkPosition fiwp) {
        // only react if we are currently waiting for a final init walk position
        if (finalPositionRequestTask != null) {
            finalPositionRequestTask.acknowledgeSuccessfulTransmission();
            finalPositionRequestTask = null;
            controlDevice.postFinalInitWalkPosition(fiwp.getTimedPosition());
        }
    }

    /**
     * Sends the specified update to the mobile device addressed by this proxy.
     *
     * @param mdu the update to be sent to the mobile device addressed by this
     * proxy
     */
    private void send(MerlinDataUpdate mdu) {
        modem.send(mobileModemAddress, mdu);
    }

    private static class RepeatingSendTask implements Runnable {

        private final MobileDeviceProxy mobileDeviceProxy;
        private final MerlinDataUpdate dataToSend;
        private boolean dataAcknowledged = false;

        private RepeatingSendTask(MobileDeviceProxy mobileDeviceProxy,
                MerlinDataUpdate dataToSend) {
            this.mobileDeviceProxy = mobileDeviceProxy;
            this.dataToSend = dataToSend;
        }

        public static RepeatingSendTask createStarted(
                MobileDeviceProxy mobileDeviceProxy,
                MerlinDataUpdate dataToSend) {
            RepeatingSendTask result = new RepeatingSendTask(mobileDeviceProxy,
                    dataToSend);

            // Daemon thread, so a task still unacknowledged does not keep the JVM alive.
            Thread worker = new Thread(result, "Repeat sending data with protocol ID " + (int) MerlinProtocol.getProtocolId(dataToSend));
            worker.setDaemon(true);
            worker.start();

            return result;
        }

        @Override
        public void run() {
            // The flag is neither volatile nor synchronized, so visibility of the acknowledgment
            // to this thread is not guaranteed by the Java memory model.
            while (!dataAcknowledged) {
                mobileDeviceProxy.send(dataToSend);

                try {
                    // interval centered on the base interval, +/- half the jitter
                    long sleepDuration = GENERAL_RESEND_REQUEST_INTERVAL - GENERAL_RESEND_REQUEST_INTERVAL_JITTER / 2
                            + ((long) (Math.random() * GENERAL_RESEND_REQUEST_INTERVAL_JITTER));
                    
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ie) {
                    // Interruption does not end the loop; only acknowledgment does.
                    log.debug("interrupted");
                }
            }
        }

        public void acknowledgeSuccessfulTransmission() {
            dataAcknowledged = true;
        }
    }
}
