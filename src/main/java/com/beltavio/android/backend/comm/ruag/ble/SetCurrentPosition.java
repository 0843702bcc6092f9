/*
 * Writes one position to the ISU: on start it looks up the current-position characteristic,
 * registers the expected write callback, and queues the position's BLE payload; completion only
 * logs.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.apache.log4j.Logger;

public class SetCurrentPosition extends AbstractOngoingOperation {

    private static final Logger log = Logger.getLogger(SetCurrentPosition.class);
    private final IsuPosition currentPos;

    /**
     * The operation needs the current IsuPosition to send to ISU
     */
    public SetCurrentPosition(IsuPosition currentPos) {
        this.currentPos = currentPos;
    }

    @Override
    protected boolean startSubclass(final BluetoothGattService gattService, final GattActionQueue actionQueue) {
        BluetoothGattCharacteristic charCurrentPosition;
        charCurrentPosition = gattService.getCharacteristic(CharacteristicCollection.CHARACTERISTIC_CURRENT_POSITION_UUID);
        // A missing characteristic yields false, with nothing registered or queued.
        if (charCurrentPosition == null) {
            return false;
        }
        super.addNextExpected(IsuProxy.CallbackInfo.WRITE_CURRENT_POSITION);
        actionQueue.queueWrite(charCurrentPosition, currentPos.getBlePayload());
        return true;
    }

    @Override
    protected void opCompleted() {
        log.info("current position successfully set.");
    }
}
