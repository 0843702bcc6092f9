/*
 * Enables notification handling on six ISU characteristics by queuing one notification-descriptor
 * write for each characteristic found in the service. Each queued write is preceded by an
 * expectation of WRITE_NOTIFICATION_DESCRIPTOR, so the number of identical expectations equals the
 * number of characteristics found. A missing characteristic is logged and skipped without stopping
 * the others. opCompleted logs once the operation finishes.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * registers notification for all characteristics which should be observed later on; including
 * sending notification descriptors.
 */
class InitialRegistration extends AbstractOngoingOperation {
    private static final Logger log = Logger.getLogger(InitialRegistration.class);

    /**
     * starts the registration by sending notification descriptors for every to be observed
     * characteristics.
     */
    @Override
    public boolean startSubclass(BluetoothGattService service, GattActionQueue gattActionQueue) {
        boolean success = true;
        int failCount = 0;
        // All six registrations run unconditionally. If, say, the GPS-mode and error-code
        // characteristics are absent, four writes are queued, failCount is 2 and false is
        // returned.
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID)) {
            success = false;
            ++failCount;
        }
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_POSITION_UUID)) {
            success = false;
            ++failCount;
        }
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID)) {
            success = false;
            ++failCount;
        }
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_GPS_MODE_UUID)) {
            success = false;
            ++failCount;
        }
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_ENERGY_MODE_UUID)) {
            success = false;
            ++failCount;
        }
        if (!registerNotification(service, gattActionQueue, CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID)) {
            success = false;
            ++failCount;
        }
        if (!success) {
            log.warn("registration for " + failCount + " characteristics failed");
        }
        return success;
    }

    private boolean registerNotification(BluetoothGattService service, GattActionQueue actionQueue, UUID uuid) {
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        // The expectation and the write are added only when the characteristic exists, which keeps
        // them in step.
        if (characteristic != null) {
            super.addNextExpected(IsuProxy.CallbackInfo.WRITE_NOTIFICATION_DESCRIPTOR);
            actionQueue.queueWriteForNotification(characteristic, true);
            return true;
        }
        // uuidToName turns the UUID into a readable name for the warning.
        log.warn("failed to get characteristic from isuService: " + CharacteristicCollection.uuidToName(uuid));
        return false;
    }

    @Override
    protected void opCompleted() {
        log.info("BLE <-> RUAG ISU initialization completed.");
    }
}
