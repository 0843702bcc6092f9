/*
 * Sends a re-initialization sequence to the ISU over GATT. When started with a service and action
 * queue, it looks up three characteristics and queues four writes, each preceded by registering
 * the callback expected for it with the base operation. The writes go in a fixed order: the
 * START_REINIT user event, the start position payload, the heading position payload, and finally
 * the READY_FOR_INIT_WALK user event on the same user-event characteristic. Completion only logs.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.apache.log4j.Logger;

/**
 * An operation which tells ISU that a (re-) initialization is about to
 * happen.
 */
public class ReInitWalk extends AbstractOngoingOperation {

    private static final Logger log = Logger.getLogger(ReInitWalk.class);
    private final IsuPosition startPos;
    private final IsuPosition headingPos;

    /**
     * The operation needs both IsuPositions for a successful re-init
     */
    public ReInitWalk(IsuPosition startPos, IsuPosition headingPos) {
        this.startPos = startPos;
        this.headingPos = headingPos;
    }

    @Override
    protected boolean startSubclass(final BluetoothGattService gattService, final GattActionQueue actionQueue) {
        BluetoothGattCharacteristic charStartPosition;
        BluetoothGattCharacteristic charHeadingPosition;
        BluetoothGattCharacteristic charUserEvent;
        charStartPosition = gattService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_START_POSITION_UUID);
        charHeadingPosition = gattService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_HEADING_POSITION_UUID);
        charUserEvent = gattService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID);
        // If any of the three characteristics is absent from the service, false is returned before
        // any expectation is registered or any write is queued.
        if (charStartPosition == null || charHeadingPosition == null || charUserEvent == null) {
            return false;
        }
        // Each expected callback is added just before its write, so the expectation order stays
        // the same as the write order.
        super.addNextExpected(IsuProxy.CallbackInfo.WRITE_START_REINIT);
        actionQueue.queueWrite(charUserEvent, UserEvent.START_REINIT.getBleValue());
        super.addNextExpected(IsuProxy.CallbackInfo.WRITE_START_POS);
        actionQueue.queueWrite(charStartPosition, startPos.getBlePayload());
        super.addNextExpected(IsuProxy.CallbackInfo.WRITE_HEADING_POS);
        actionQueue.queueWrite(charHeadingPosition, headingPos.getBlePayload());
        super.addNextExpected(IsuProxy.CallbackInfo.WRITE_READY_FOR_INIT_WALK);
        actionQueue.queueWrite(charUserEvent, UserEvent.READY_FOR_INIT_WALK.getBleValue());
        return true;
    }

    @Override
    protected void opCompleted() {
        log.info("re-init walk data and event sent to ISU");
    }
}
