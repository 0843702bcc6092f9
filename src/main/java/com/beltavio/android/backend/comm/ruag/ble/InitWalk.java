/*
 * Queues three writes to the ISU service in a fixed order: the start position payload, the heading
 * position payload and the READY_FOR_INIT_WALK user-event value. Before each write the matching
 * callback kind is registered as expected, so the expected callbacks mirror the order of the
 * queued writes. opCompleted only logs.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.apache.log4j.Logger;

/**
 * a BLE interaction which sends an initial walk's start position and heading position towards ISU.
 * After sending both BLE messages the message for {@link UserEvent#READY_FOR_INIT_WALK} is send.
 */
public class InitWalk extends AbstractOngoingOperation {
    private static final Logger log = Logger.getLogger(InitWalk.class);

    private final IsuPosition startPos;
    private final IsuPosition headingPos;

    public InitWalk(IsuPosition startPos, IsuPosition headingPos) {
        this.startPos = startPos;
        this.headingPos = headingPos;
    }

    @Override
    protected boolean startSubclass(BluetoothGattService isuService, GattActionQueue gattActionQueue) {
        boolean success = false;
        final BluetoothGattCharacteristic startPosCharacteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_START_POSITION_UUID);
        final BluetoothGattCharacteristic headingPosCharacteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_HEADING_POSITION_UUID);
        final BluetoothGattCharacteristic userEventCharacteristic = isuService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID);
        // All three characteristics must exist. If any lookup returns null, nothing is queued, no
        // expectation is added and false is returned.
        if (startPosCharacteristic != null && headingPosCharacteristic != null && userEventCharacteristic != null) {
            success = true;
            // Each expectation is added immediately before its write, so expectations and writes
            // stay paired one to one in queue order.
            super.addNextExpected(IsuProxy.CallbackInfo.WRITE_START_POS);
            gattActionQueue.queueWrite(startPosCharacteristic, startPos.getBlePayload());

            super.addNextExpected(IsuProxy.CallbackInfo.WRITE_HEADING_POS);
            gattActionQueue.queueWrite(headingPosCharacteristic, headingPos.getBlePayload());

            super.addNextExpected(IsuProxy.CallbackInfo.WRITE_READY_FOR_INIT_WALK);
            gattActionQueue.queueWrite(userEventCharacteristic, UserEvent.READY_FOR_INIT_WALK.getBleValue());
        }
        return success;
    }

    @Override
    protected void opCompleted() {
        log.info("init walk data and event sent to ISU");
    }
}
