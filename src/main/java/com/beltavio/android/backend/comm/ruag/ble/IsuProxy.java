/*
 * Acts as the app-side client of one ISU device over Bluetooth LE. It opens a GATT connection,
 * receives the Android GATT callbacks, decodes incoming characteristic values into lib events,
 * errors, positions and battery states, and passes them to three started event queues. Outgoing
 * requests go through a GattActionQueue, and the completion callbacks report the finished action
 * to it so the next request can run. Multi-step operations wait in a bounded FIFO; only the head
 * is started, read/write/change callbacks are offered to it first, and it stays at the head until
 * it reports completion through a handler. Two daemon threads share this state: a watchdog that
 * retries starting a queued head, and a poller that reads error, event and position values while
 * no operation is queued.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionEventQueue;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Representation of an Beltavio ISU instance.
 */
public class IsuProxy extends BluetoothGattCallback implements PositionProvider {
    private static final Logger    log = Logger.getLogger(IsuProxy.class);
    /**
     * onServicesDiscovered only goes on when the device exposes exactly this many services.
     */
    private static final int       NUM_OF_ISU_SERVICES = 3;
    /**
     * Sleep in ms before each pass of the reconnect loop; with 10 attempts the loop sleeps 11
     * times and calls connect 10 times, so a reconnect run lasts about 11 s.
     */
    private static final int       RECONNECTION_DELAY = 1000;
    private static final int       MAX_RECONNECTION_ATTEMPTS = 10;
    /**
     * Grace time in ms: a disconnect reaches connection listeners only when a later DISCONNECTED
     * update comes more than this long after the first one.
     */
    private static final int       CONNECTION_LOSS_NOTIFICATION_DELAY = 5000;
    /**
     * Capacity of ongoingOperations; offers beyond five queued operations fail and are only
     * logged.
     */
    private static final int       MAX_QUEUED_ONGOING_OPS = 5;

    private final BluetoothDevice  bleDevice;
    private final BluetoothAdapter btAdapter;

    /**
     * Null until a discovery finds the ISU service with at least one characteristic. While null,
     * no operation is started, and a CONNECTED callback triggers discovery instead of
     * re-registration.
     */
    private BluetoothGattService isuService;

    private final IsuEventQueue eventListeners = IsuEventQueue.createStarted();
    private final IsuConnectionEventQueue connectionEventQueue = IsuConnectionEventQueue.createStarted();
    private final PositionEventQueue positionEventQueue = PositionEventQueue.createStarted();
    private final GattActionQueue   actionQueue = new GattActionQueue();
    /**
     * Given to each started operation so it can report its completion without access to the rest
     * of this proxy.
     */
    private final OngoingOperationHandler wrappedInstance = new OngoingOperationHandler(this);

    /**
     * Time in ms of the first DISCONNECTED update since the last other state, or -1 when no
     * disconnect is pending.
     */
    private long   firstReconnectAttempt = -1;
    /**
     * Set on every changeState call, even when the listener notification is held back, so it can
     * already read DISCONNECTED while listeners still see the old state.
     */
    private IsuConnectionListener.ConnectionState currentConnectionState = IsuConnectionListener.ConnectionState.DISCONNECTED;

    /**
     * Only the head is started. It stays at the head until completedOngoingOp removes it, which is
     * what lets the callbacks reach it through peek.
     */
    private final Queue<OngoingOperation> ongoingOperations = new ArrayBlockingQueue<OngoingOperation>(MAX_QUEUED_ONGOING_OPS);
    /**
     * Checks the operation queue about every 10000 ms.
     */
    private final OngoingOpQueueWatchdog ongoingOpWatchdog = new OngoingOpQueueWatchdog(10000);
    
    private final DataPolling blePolling = new DataPolling();
    
    /**
     * Registered as an event listener so LibEvents drive its state; getLibState reads it to choose
     * and gate operations.
     */
    private final BeltavioLibStateMachine beltavioLibStateSimulation = new BeltavioLibStateMachine();

    public IsuProxy(Context context, BluetoothAdapter adapter, String deviceAddress) {
        btAdapter = adapter;
        bleDevice = btAdapter.getRemoteDevice(deviceAddress);
        
        // Queued before any connection exists; they cannot start until onServicesDiscovered sets
        // isuService and calls startNextOngoingOp.
        ongoingOperations.offer(new InitialRegistration());
        ongoingOperations.offer(new InitialReadOp());
        
        addEventListener(beltavioLibStateSimulation);

        // autoConnect=false asks for a direct connection; this proxy receives every callback, and
        // the returned handle is the one actionQueue sends its requests on.
        actionQueue.setGatt(bleDevice.connectGatt(context, false, this));
        log.info("started connecting GATT");
        
        ongoingOpWatchdog.start();
        
        // The poller also listens to events and positions, so values the device pushes postpone
        // the matching polls.
        addEventListener(blePolling);
        addPositionConsumer(blePolling);
        blePolling.start();
    }

    /**
     * Stops the watchdog and poller threads first so they queue no more reads, then the event
     * queues and the GATT action queue, and posts SHUTDOWN_COMPLETED last.
     */
    public void shutdown() {
        log.info("shutting down...");
        ongoingOpWatchdog.shutdown();
        blePolling.shutdown();
        eventListeners.shutdown();
        connectionEventQueue.shutdown();
        positionEventQueue.shutdown();
        actionQueue.shutdown();
        
        // notify listener that manual disconnect is completed
        eventListeners.eventReceived(this, LibEvent.SHUTDOWN_COMPLETED);
        log.info("shut down completed.");
    }
    
    /**
     * Runs shutdown when the runtime finalizes the object.
     */
    protected void finalize() throws Throwable {
        shutdown();
    }
    
    public LibState getLibState() {
        return beltavioLibStateSimulation.getState();
    }
    
    /**
     * Records the new state at once, but holds back DISCONNECTED notifications until a disconnect
     * has lasted longer than CONNECTION_LOSS_NOTIFICATION_DELAY; any other state clears the
     * pending disconnect and is reported immediately.
     */
    private void changeState(IsuConnectionListener.ConnectionState newState) {
        currentConnectionState = newState;
        
        if (newState == IsuConnectionListener.ConnectionState.DISCONNECTED) {
            // only report disconnects if not disconnected for more than X seconds
            // to avoid flickering connection status (e.g. gui objects) on short disruptions
            long now = System.currentTimeMillis();
            // First disconnect of a run: remember its time and notify nobody yet.
            if (firstReconnectAttempt < 0) {
                firstReconnectAttempt = now;
                return;
            } else if (now - firstReconnectAttempt <= CONNECTION_LOSS_NOTIFICATION_DELAY) {
                return;
            }
        } else {
            // mark connected so that next disconnect will trigger the notification delay
            firstReconnectAttempt = -1;
        }
        
        connectionEventQueue.connectionStateUpdate(this, newState);
    }

    /**
     * The head operation gets first refusal; only when no operation is queued or it returns false
     * is the value decoded generically. Unlike reads, a change is not an action result, so the
     * action queue is not told.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        log.debug("onCharacteristicChanged: " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
        
        // delegate to next ongoing op which might have specific ACK handling for change events                
        OngoingOperation ongoingOp = ongoingOperations.peek();
        if (ongoingOp == null || !ongoingOp.processChange(characteristic)) {
            handleReadOrChange(characteristic);
        }
    }

    /**
     * A read result goes to the head operation first, else it is decoded or retried. The action
     * queue is told the read finished in every case, even when the head consumed it, so the queue
     * does not stay blocked on this read.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // delegate to next ongoing op which might have specific ACK handling        
        OngoingOperation ongoingOp = ongoingOperations.peek();
        if (ongoingOp == null || !ongoingOp.processRead(characteristic, status)) {
            // Decoding errors are caught and logged so they cannot stop the completion report
            // below.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log.debug("successfully read characteristic: " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
                try {
                    handleReadOrChange(characteristic);
                    
                } catch (Exception e) {
                    log.error("error when handling incomming data", e);
                    log.error("exception caught in onCharacteristicRead: " + e.getMessage());
                }
                
            } else {
                // A failed read is queued again before this one is reported as completed, so the
                // retry goes into the queue ahead of the queue being freed.
                log.error("error (status=" + GattConstants.gattOpStatus(status) + ") onCharacteristicRead: " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
                // retry the failed read
                actionQueue.queueRead(characteristic);                
            }
        }
        // free queue for next action
        actionQueue.actionCompleted(GattActionQueue.GattAction.Type.CHARACTERISTIC_READ, characteristic);
    }

    /**
     * @param characteristic the read/changed characteristic
     */
    private void handleReadOrChange(BluetoothGattCharacteristic characteristic) {
        // Dispatches on the characteristic UUID; each known type is decoded and sent to its queue,
        // and unknown UUIDs are only logged.
        UUID charUuid = characteristic.getUuid();
        
        if (charUuid.equals(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID)) {
            LibEvent event = LibEvent.fromBleValue(characteristic);
            log.info("incomming LibEvent: " + event);
            eventListeners.eventReceived(this, event);
            
        } else if (charUuid.equals(CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID)) {
            Error error = Error.fromBleValue(characteristic);
            
            // NO_ERROR arrives regularly from the error polling and is not passed on.
            if (error != Error.NO_ERROR) {
                log.info("incomming Error: " + error);
                eventListeners.errorReceived(this, error);
                
            } else {
                log.debug("incomming (polled) NO_ERROR");
            }
            
        } else if (charUuid.equals(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID)) {
            // Only logged; the lib state offered by getLibState comes from the local state machine
            // fed by LibEvents.
            LibState state = LibState.fromBleValue(characteristic);
            log.info("incomming LibState, currently NOT USED: " + state);

        } else if (charUuid.equals(CharacteristicCollection.CHARACTERISTIC_POSITION_UUID)) {
            IsuPosition isuCoord = new IsuPosition(characteristic.getValue());
            // The mapping is needed to turn the ISU position into a world position; without it the
            // position is dropped.
            LocalToWorldMapping mapping = CompCtrl.getMapping();            

            if (mapping != null) {
                TimestampedPosition position = isuCoord.asTimestampedPosition(mapping);
                // maybe the position does not match the timestamps in our mapping, thus this is null
                if (position != null) {
                    log.info("incomming position: " + position + " " + position.getGlobal().toUTMStringSimple());
                    positionEventQueue.updateAll(this, position);
                }
                
            } else {
                log.error("position has invald timestamp, discard position");
            }
            
        } else if (charUuid.equals(CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID)) {
            // Battery values are only forwarded to event listeners; the poller ignores them.
            BatteryState batteryState = new BatteryState(characteristic);
            log.info("incomming BatteryState: " + batteryState);
            eventListeners.batteryStateReceived(this, batteryState);
            
        } else {
            log.error("not yet handled characteristic read/change: " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
        }
    }
    
    /**
     * A write ACK is never decoded here: with no queued operation it is simply completed, and one
     * the head rejects is only logged.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        log.debug("onCharacteristicWrite " + GattConstants.gattOpStatus(status) + " " + CharacteristicCollection.uuidToName(characteristic.getUuid()));
        // delegate to next ongoing op which might have specific ACK handling
        OngoingOperation ongoingOp = ongoingOperations.peek();
        if (ongoingOp != null && !ongoingOp.processWrite(characteristic, status)) {
            log.error("unhandled write ACK");
        }
        actionQueue.actionCompleted(GattActionQueue.GattAction.Type.CHARACTERISTIC_WRITE, characteristic);
    }

    /**
     * Maps the Android connection state to CONNECTED or DISCONNECTED, starts discovery,
     * re-registration or reconnection, and hands the result to changeState.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        log.debug("onConnectionStateChange status=" + GattConstants.gattOpStatus(status) + " newState=" + GattConstants.btConnectionState(newState));
        
        // A failed status is only logged; newState is still handled below.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            log.error("connection state change failed. newState=" + GattConstants.btConnectionState(newState));
            log.error("connectionstate: " + GattConstants.btConnectionState(btAdapter.getProfileConnectionState(BluetoothProfile.GATT)));
        }
        
        IsuConnectionListener.ConnectionState targetState = null;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            targetState = IsuConnectionListener.ConnectionState.CONNECTED;
            // force discovery of services if not done yet
            if (isuService == null) {
                // Discovery is queued; queued operations start from onServicesDiscovered once the
                // service is found.
                actionQueue.queueDiscoverServices();
                
                // (re-)register for events after connection available again
            } else if (currentConnectionState == IsuConnectionListener.ConnectionState.DISCONNECTED) {
                // initial registration could be in ongoing op queue in case it's not completed yet
                OngoingOperation firstOngoingOp = ongoingOperations.peek();
                // A new registration is queued only when the queue is empty; if any operation is
                // still pending, including an unfinished InitialRegistration, nothing is added.
                if (firstOngoingOp == null) {
                    queueAndStartOngoingOp(new InitialRegistration());
                }
                actionQueue.reconnected();
            }
            
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A DISCONNECTED callback always reaches changeState, so repeated callbacks can end
            // the grace time.
            targetState = IsuConnectionListener.ConnectionState.DISCONNECTED;
            log.error("lost BLE connection!");
            
            // try re-connection in a dedicated thread, which may block in Thread.sleep()
            startDelayedReconnect(gatt, RECONNECTION_DELAY);
            
        } else {
            log.error("unexptected connection state: " + GattConstants.btConnectionState(newState));
        }
        
        // Repeated callbacks with an unchanged state do not reach changeState, except DISCONNECTED:
        // a link still down after the grace time is reported by the next one.
        if (targetState != null && (currentConnectionState != targetState || targetState == IsuConnectionListener.ConnectionState.DISCONNECTED)) {
            changeState(targetState);
        }
    }

    /**
     * Runs on a pool thread because the loop sleeps; each DISCONNECTED callback starts its own
     * run.
     */
    private void startDelayedReconnect(final BluetoothGatt gatt, final long delay) {
        AndroidTaskProvider.executeWithPoolThread(new Runnable() {
            @Override
            public void run() {
                // Closes the current link before the connect attempts on the same GATT handle.
                gatt.disconnect();
                log.info("started connecting again");
                // Runs MAX_RECONNECTION_ATTEMPTS + 1 times: passes 0 to 9 call connect, and the
                // last pass only reports the result.
                for (int i = 0; i <= MAX_RECONNECTION_ATTEMPTS; i++) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        log.debug("unexpected interruption", e);
                    }
                    if (i < MAX_RECONNECTION_ATTEMPTS) {
                        boolean result = gatt.connect();
                        log.debug("next reconnection attempt: " + result);
                        
                    } else if (currentConnectionState == IsuConnectionListener.ConnectionState.CONNECTED) {
                        // ignore because final reconnect attempt might have been successful 
                        log.debug("max reconnect attempts reached, currentConnectionState=" + currentConnectionState);
                        
                    } else {
                        log.error("stop reconnecting, last of " + MAX_RECONNECTION_ATTEMPTS +" attemts failed.");
                    }
                }                
            }
        });
    }
    
    /**
     * Descriptor reads are not offered to operations; they are only logged and reported to the
     * action queue.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log.debug("onDescriptorRead: " + GattConstants.gattOpStatus(status) + " " + CharacteristicCollection.uuidToName(descriptor.getUuid()) + " bytes=" + descriptor.getValue().length);
        actionQueue.actionCompleted(GattActionQueue.GattAction.Type.DESCRIPTOR_READ, descriptor);
    }

    /**
     * Descriptor write ACKs, such as the client characteristic configuration writes for
     * notifications, go to the descriptor overload of the head's processWrite.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        log.debug("onDescriptorWrite: " + GattConstants.gattOpStatus(status) + " " + CharacteristicCollection.uuidToName(descriptor.getUuid()));
        // delegate to next ongoing op which might have specific ACK handling        
        OngoingOperation ongoingOp = ongoingOperations.peek();
        if (ongoingOp != null && !ongoingOp.processWrite(descriptor, status)) {
            log.error("unhandled write ACK");
        }
        actionQueue.actionCompleted(GattActionQueue.GattAction.Type.DESCRIPTOR_WRITE, descriptor);
    }

    /**
     * RSSI results are only logged and are not reported to the action queue.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        log.debug("onReadRemoteRssi: " + GattConstants.gattOpStatus(status));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
       log.debug("onReliableWriteCompleted: " + GattConstants.gattOpStatus(status));
    }

    /**
     * Accepts the device only when exactly NUM_OF_ISU_SERVICES are found and the ISU service has
     * characteristics; then it stores the service and starts the head operation. A failed or
     * incomplete discovery is queued again, but a wrong service count or an empty service is only
     * reported.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = actionQueue.getGatt().getServices();
            int serviceCount = services.size();
            if (serviceCount != NUM_OF_ISU_SERVICES) {
                log.error("unexpeted number (" + NUM_OF_ISU_SERVICES + ") of services discovered: " + serviceCount);
            } else {
                BluetoothGattService service = actionQueue.getGatt().getService(CharacteristicCollection.BELTAVIO_ISU_SERVICE_UUID);
                
                if (service != null) {
                    if (service.getCharacteristics().size() > 0) {
                        isuService = service;
                        startNextOngoingOp();
                        
                    } else {
                        // No new discovery is queued in this case; the user is told to restart.
                        AndroidTaskProvider.informUserLong("Bluetooth problem: Service available but not working.\nRestart phone if restarting application does not solve the problem.");
                    }
                } else {
                    log.error("no ISU service available, delay registration for notifications");
                    log.info("re-start service discovery");
                    // The retry is queued before the finished discovery is reported as completed
                    // below.
                    actionQueue.queueDiscoverServices();
                }
            }
        } else {
            log.error("service discovery failed, status=" + GattConstants.gattOpStatus(status));
            log.info("re-start service discovery");
            actionQueue.queueDiscoverServices();
        }
        // free queue for next action
        actionQueue.actionCompleted(GattActionQueue.GattAction.Type.SERVICES_DISCOVER, null);
    }

    //
    //  binary protocol calls
    //
    
    
    public synchronized void startInitWalk(Coordinate startPos, Coordinate headingPos) {
        // Both points are sent with relative height. The operation type depends on the lib state,
        // and the event poller is armed before the operation is queued.
        log.debug("startPos: " + startPos.toUTMString());
        log.debug("headingPos: " + headingPos.toUTMString());
        IsuPosition startCoord = new IsuPosition(startPos, IsuPosition.HeightType.RELATIVE);
        IsuPosition headingCoord = new IsuPosition(headingPos, IsuPosition.HeightType.RELATIVE);
        AbstractOngoingOperation readyToInitWalk = null;
        // In ABSOLUTE_POSITIONING a re-initialisation is used; every other state, including
        // relative positioning, gets a first init walk.
        if (getLibState() == LibState.ABSOLUTE_POSITIONING) {
            readyToInitWalk = new ReInitWalk(startCoord, headingCoord);
            
        } else {
            readyToInitWalk = new InitWalk(startCoord, headingCoord);
        }
        
        // poll lib events until START_INIT_WALK is received
        blePolling.readyForInitWalk();
        // The poller only reads while the operation queue is empty, so its LibEvent reads begin
        // once this operation has completed.
        queueAndStartOngoingOp(readyToInitWalk);
    }

    /**
     * When the queue is full the new operation is dropped with a log message, but the head is
     * still tried.
     */
    private synchronized void queueAndStartOngoingOp(OngoingOperation newOp) {
        if (!ongoingOperations.offer(newOp)) {
            log.error("queuing failed! queue.size=" + ongoingOperations.size() + " op: " + newOp);
        }

        startNextOngoingOp();
    }
    
    /**
     * Synchronized because the callbacks, the watchdog and public calls all reach it. It starts
     * the head only if the service is known and the head has not started yet. A head that fails to
     * start is removed and pending GATT actions are cleared, and the next operation waits for a
     * later call.
     */
    private synchronized void startNextOngoingOp() {
        OngoingOperation nextOp = ongoingOperations.peek();

        if (isuService != null) {
            // A started head is left alone, so repeated calls from the watchdog never start it
            // twice.
            if (nextOp != null && nextOp.isStarted() == false) {
                // only remove op if it can't be started, because this op should be peekec until completed
                boolean startResult = nextOp.start(isuService, actionQueue, wrappedInstance);
                
                if (startResult) {
                    log.info("ongoingOperation started="  + startResult + " " + nextOp);
                    
                } else {
                    // next op not started -> discard it
                    ongoingOperations.poll();
                    // prevent early actions to be started anymore ->
                    // that would happen if already progressed to next ongoing op (queue not empty)
                    int discarded = actionQueue.clear();
                    log.error("discard not started " + nextOp + " -> discarded actions in GattActionQueue: " + discarded);
                }
            } else {
                boolean startedAlready = nextOp == null ? false : nextOp.isStarted();
                log.debug("no op started, ongoingOp=" + nextOp + " already started: " + startedAlready);
            }
        } else {
            String msg = "ISU service not yet discovered" + (nextOp == null ? "" : ", next operation stays queued: " + nextOp);
            log.warn(msg);
        }
    }
    
    /**
     * Remove this operation only if it is the current one and it was started already.
     * 
     * @param completedOp
     * @return TRUE if ongoing op matches and was started already
     */
    private synchronized boolean completedOngoingOp(OngoingOperation completedOp) {
        // Removes the head only when it is the given operation and has started; any other
        // completion is logged and leaves the queue as it is. The next operation is tried in both
        // cases.
        OngoingOperation currentOp = ongoingOperations.peek();
        boolean eqOps = currentOp != null && completedOp.equals(currentOp) && completedOp.isStarted();

        if (eqOps) {
            ongoingOperations.poll();
            
            // dedicated handling of post-ACK operations
            if (completedOp.completedSuccessfully()) {
                // A successful registration is the point where the device counts as fully usable,
                // reported as ALL_SERVICES_AVAILABLE.
                if (completedOp instanceof InitialRegistration) {
                    changeState(IsuConnectionListener.ConnectionState.ALL_SERVICES_AVAILABLE);
                }
                log.info("ongoingOperation completed sucessfully: " + completedOp);
            } else {
                log.error("ongoingOperation completed without success: " + completedOp);
            }
        } else {
            log.error("ongoingOperation " + currentOp + " does not match completed one: " + completedOp);
        }
        startNextOngoingOp();
        return eqOps; 
    }
    
    /**
     * Queued only in RELATIVE_POSITIONING or ABSOLUTE_POSITIONING; in any other lib state the call
     * is logged and ignored.
     */
    public synchronized void setCurrentPosition(Coordinate currentPos) {
        // only allowed while positioning
        LibState libState = getLibState();
        if (libState == LibState.RELATIVE_POSITIONING || libState == LibState.ABSOLUTE_POSITIONING) {
            log.debug("currentPos: " + currentPos.toUTMString());
            IsuPosition currentCoord = new IsuPosition(currentPos, IsuPosition.HeightType.RELATIVE);            
            queueAndStartOngoingOp(new SetCurrentPosition(currentCoord));
        } else {
            log.warn("setCurrentPosition only possible in absolute/relative positioning state, current: " + libState);
        }
    }
    
    //
    // listener interfaces and helpers
    //
    
    /**
     * A multi-step GATT operation that handles the ACKs of its own reads and writes.
     */
    protected static interface OngoingOperation {
        /**
         * Must become true after a successful start, so startNextOngoingOp does not start it again
         * and completedOngoingOp accepts its completion.
         */
        boolean isStarted();
        /**
         * Returning false makes the caller discard this operation and clear the GATT action queue.
         */
        boolean start(BluetoothGattService service, GattActionQueue gatt, OngoingOperationHandler done);
        boolean completedSuccessfully();
        
        /**
         * Each process method returns true when the operation consumed the callback; false sends
         * reads and changes to generic decoding and makes write ACKs log as unhandled.
         */
        boolean processChange(BluetoothGattCharacteristic charWrite);
        boolean processRead(BluetoothGattCharacteristic charWrite, int status);
        boolean processWrite(BluetoothGattCharacteristic charWrite, int status);
        boolean processWrite(BluetoothGattDescriptor descrWrite, int status);
    }
    
    /**
     * {@link IsuProxy} extension to grant only limited access to some methods of the outer class.
     */
    public class OngoingOperationHandler {
        /**
         * Kept explicitly, although as an inner class it also holds the enclosing proxy.
         */
        private final IsuProxy wrappedInstance;
        public OngoingOperationHandler(IsuProxy wrappedInstance) {
            this.wrappedInstance = wrappedInstance;
        }
        
        /**
         * Returns false when the operation is not the started head; the queue is then unchanged.
         */
        public boolean completedOngoingOp(OngoingOperation op) {
            return wrappedInstance.completedOngoingOp(op);
        }
    }
    
    /**
     * Expected callback type and characteristic/descriptor UUID of an operation step.
     */
    public static enum CallbackInfo {
        /**
         * Each constant pairs the callback type with the UUID an operation step waits for.
         */
        WRITE_START_POS(Call.WRITE, CharacteristicCollection.CHARACTERISTIC_START_POSITION_UUID),
        WRITE_HEADING_POS(Call.WRITE, CharacteristicCollection.CHARACTERISTIC_HEADING_POSITION_UUID),
        /**
         * WRITE_READY_FOR_INIT_WALK and WRITE_START_REINIT share the user event UUID, so only the
         * step that expects them tells them apart.
         */
        WRITE_READY_FOR_INIT_WALK(Call.WRITE, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID),
        WRITE_START_REINIT(Call.WRITE, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID),
        WRITE_CURRENT_POSITION(Call.WRITE, CharacteristicCollection.CHARACTERISTIC_CURRENT_POSITION_UUID),
        WRITE_NOTIFICATION_DESCRIPTOR(Call.WRITE, CharacteristicCollection.STANDARD_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID),
        
        READ_LIB_EVENT(Call.READ, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID),
        READ_LIB_STATE(Call.READ, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID),
        READ_BATTERY_STATE(Call.READ, CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID),
        ;
        
        public enum Call {
            READ,
            WRITE,
            CHANGE
        }
        
        private final Call callType;
        public final UUID incommingUuid;
        
        private CallbackInfo(Call type, UUID uuid) {
            this.callType = type;
            this.incommingUuid = uuid;
        }

        /**
         * An overload, not Object.equals: true only when both the UUID and the call type match.
         */
        public boolean equals(UUID uuid, Call type) {
            return uuid.equals(incommingUuid) && (callType == type);
        }
    }

    
    /**
     * Periodically retries startNextOngoingOp while operations are queued, which picks up
     * operations left waiting, for example before discovery or after a head was discarded.
     */
    private class OngoingOpQueueWatchdog extends Thread {
        private boolean shutdown = false;
        private final long timeout;
        
        public OngoingOpQueueWatchdog(long timeoutMillis) {
            super("ongoingOp watchdog");
            // Daemon, so it never keeps the process alive.
            super.setDaemon(true);
            this.timeout = timeoutMillis;
        }
        
        @Override
        public void run() {
            long nextCheck = System.currentTimeMillis() + timeout + 1;
        
            while (!shutdown) {
                try {
                    long now = System.currentTimeMillis();
                    long check = timeout - now - nextCheck;

                    if (check <= 0) {
                        // Only tries when something is queued; a started head is ignored by
                        // startNextOngoingOp.
                        if (ongoingOperations.size() > 0) {
                            startNextOngoingOp();
                        }
                        nextCheck = now;
                        check = timeout;
                    }
                    
                    Thread.sleep(check);
                    
                } catch (InterruptedException e) {
                    log.trace("Watchdog has been interrupted", e);
                }
            }
        }
        
        /**
         * The flag is set before the interrupt so the woken thread sees it and leaves the loop.
         */
        public void shutdown() {
            shutdown = true;
            super.interrupt();
        }
    }
    
    /**
     * Backup polling of error, event and position characteristics. It is 
     * implemented here as part of this class since it needs to access ongoing operations just like
     * native app-triggered read/write requests.
     *  
     */
    private class DataPolling extends Thread implements PositionConsumer, IsuEventListener {
        /**
         * The loop wakes every POLLING_CYCLE ms, so each interval below can run up to one cycle
         * late.
         */
        private static final long POLLING_CYCLE = 1000;
        private static final long ERROR_POLLING_INTERVAL = 10000;
        private static final long STATE_POLLING_INTERVAL = 5000;
        private static final long POSITION_POLLING_INTERVAL = 30000;
        private static final long EVENT_POLLING_INTERVAL = 1000;
        
        private boolean shutdown = false;
        
        /**
         * -1 means nothing seen yet. For errors and events the first cycle polls at once because
         * now minus -1 exceeds the interval, while position polling stays off until a first
         * position has been delivered.
         */
        private long lastPositionTimestamp = -1;
        private long lastErrorTimestamp = -1;
        private long lastStateTimestamp = -1;
        private long lastEventTimestamp = -1;
        
        /**
         * Not INIT_WALK_CONTINUED, so event polling starts inactive until readyForInitWalk or that
         * event.
         */
        private LibEvent lastEvent = LibEvent.IMU_WARMUP_STARTED;
        private boolean waitForStartInitWalk = false;
        
        public DataPolling() {
            super("BLE polling");
            super.setDaemon(true);
        }
        
        @Override
        public void run() {
            List<String> polledData = new ArrayList<String>();
            
            while (!shutdown) {
                try { 
                    // avoid polling if there are ongoing write operations
                    if (ongoingOperations.isEmpty()) {
                        polledData.clear();
                        
                        long now = System.currentTimeMillis();

                        // difference between last polling moments must be considered, rather than polling-only timestamp
                        // otherwise each poll interval will be prolonged by at least one polling cycle until active
                        if (now - lastErrorTimestamp > ERROR_POLLING_INTERVAL) {
                            BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID);
                            actionQueue.queueRead(characteristic);
                            lastErrorTimestamp = now;
                            polledData.add("Error");
                        }

                        if (isEventPollingActive()) {
                            if (now - lastEventTimestamp > EVENT_POLLING_INTERVAL) {
                                BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID);
                                actionQueue.queueRead(characteristic);
                                lastEventTimestamp = now;
                                polledData.add("LibEvent");
                            }
                        }
                        
                        // Position is only re-read when pushed updates have stopped for more than
                        // 30000 ms after at least one arrived.
                        if (lastPositionTimestamp > 0 && now - lastPositionTimestamp > POSITION_POLLING_INTERVAL) {
                            BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_POSITION_UUID);
                            actionQueue.queueRead(characteristic);
                            lastPositionTimestamp = now;
                            polledData.add("IsuPosition");
                        }
                        
                        if (polledData.size() > 0 && log.isDebugEnabled()) {
                            StringBuilder msg = new StringBuilder("polled: ");
                            for (String data : polledData) {
                                msg.append(data).append(',');
                            }
                            // Drops the trailing comma, for example "polled: Error,LibEvent,"
                            // becomes "polled: Error,LibEvent".
                            msg.setLength(msg.length()-1);
                            log.debug(msg.toString());
                        }
                        polledData.clear();
                    }
                    Thread.sleep(POLLING_CYCLE);
                    
                } catch (InterruptedException e) {
                    log.trace("BLE polling has been interrupted", e);
                }
            }
        }
        
        /**
         * Events are polled while waiting for START_INIT_WALK after startInitWalk, and while the
         * last event was INIT_WALK_CONTINUED.
         */
        private boolean isEventPollingActive() {
            return waitForStartInitWalk || lastEvent == LibEvent.INIT_WALK_CONTINUED;
        }
        
        public void shutdown() {
            shutdown = true;
            super.interrupt();
        }

        // event handling by IsuEventListeners
        
        public void readyForInitWalk() {
            // Cleared again when START_INIT_WALK arrives through eventReceived.
            waitForStartInitWalk = true;
        }

        @Override
        public void eventReceived(IsuProxy source, LibEvent event) {
            // Also stamps the time, so a pushed event postpones the next event poll by
            // EVENT_POLLING_INTERVAL.
            this.lastEvent = event;
            lastEventTimestamp = System.currentTimeMillis();
            if (event == LibEvent.START_INIT_WALK) {
                waitForStartInitWalk = false;
            }
        }
        @Override
        public void errorReceived(IsuProxy source, Error error) {
            lastErrorTimestamp = System.currentTimeMillis();
        }
        @Override
        public void batteryStateReceived(IsuProxy source, BatteryState batteryState) {
        }
        
        // position consumer: only resets time stamps
        
        @Override
        public void update(PositionProvider provider, TimestampedPosition position) {
            // Only the time is used; the position itself is handled by other consumers.
            lastPositionTimestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns the result reported by the event queue for the listener.
     */
    public boolean addEventListener(IsuEventListener newListener) {
        return eventListeners.addListener(newListener);
    }

    public boolean removeEventListener(IsuEventListener listener) {
        return eventListeners.removeListener(listener);
    }
    
    public boolean addConnectionListener(IsuConnectionListener newListener) {
        boolean result = connectionEventQueue.addListener(newListener);
        return result;
    }

    public boolean removeConnectionListener(IsuConnectionListener listener) {
        return connectionEventQueue.removeListener(listener);
    }
    

    // PositionProvider
    
    @Override
    public void addPositionConsumer(PositionConsumer newListener) {
        // Consumers get positions decoded in handleReadOrChange through the position queue.
        positionEventQueue.addListener(newListener);
    }
    
    @Override
    public void removePositionConsumer(PositionConsumer listener) {
        positionEventQueue.removeListener(listener);
    }
    
    @Override
    public String getName() {
        // The device's Bluetooth address is in the name, so it differs for each ISU.
        return "ISU " + bleDevice.getAddress();
    }

    @Override
    public String getDescription() {
        return getName();
    }
}
