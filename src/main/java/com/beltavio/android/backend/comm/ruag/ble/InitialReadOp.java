/*
 * Queues reads of the lib-event and battery-state characteristics, registering each read's
 * callback as expected first. Incoming read callbacks are forwarded by UUID to the base class's
 * callback handling.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.apache.log4j.Logger;

public class InitialReadOp extends AbstractOngoingOperation {
  private static final Logger log = Logger.getLogger(InitialReadOp.class);

  @Override
  protected boolean startSubclass(BluetoothGattService isuService, GattActionQueue gattActionQueue) {
    boolean success = true;
    int failCount = 0;

    // Both reads are attempted independently, so a missing lib-event characteristic does not stop
    // the battery read. failCount ends between 0 and 2.
    if(!queueRead(isuService, gattActionQueue, IsuProxy.CallbackInfo.READ_LIB_EVENT)) {
      success = false;
      ++failCount;
    }
    if(!queueRead(isuService, gattActionQueue, IsuProxy.CallbackInfo.READ_BATTERY_STATE)) {
      success = false;
      ++failCount;
    }

    if(!success)  {
      log.warn("queuing read for " + failCount + " characteristics failed");
    }
    return success;
  }


  private boolean queueRead(BluetoothGattService isuService, GattActionQueue actionQueue, IsuProxy.CallbackInfo readInfo) {
    // The characteristic is looked up with the CallbackInfo's own UUID, so the expectation and the
    // read refer to the same characteristic.
    final BluetoothGattCharacteristic characteristic = isuService.getCharacteristic(readInfo.incommingUuid);
    if (characteristic != null) {
      super.addNextExpected(readInfo);
      actionQueue.queueRead(characteristic);
      return true;
    }
    log.warn("failed to get characteristic from isuService: " + CharacteristicCollection.uuidToName(readInfo.incommingUuid));
    return false;
  }

  @Override
  public boolean processRead(BluetoothGattCharacteristic characteristic, int status) {
    super.handleCallback(characteristic.getUuid(), IsuProxy.CallbackInfo.Call.READ);
    // Always returns false after forwarding; the read status is not examined here.
    return false;
  }

  @Override
  protected void opCompleted() {}
}
