/*
 * Maps the uint8 value of the lib-event characteristic to named library events, returning
 * UNKNOWN_EVENT for any value that matches no constant.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public enum LibEvent {
	IMU_WARMUP_STARTED(0),
	IMU_WARMUP_COMPLETED(1),
	START_CALIBRATION(2),
	CALIBRATION_COMPLETED(3),
	START_INIT_WALK(7),
	INIT_WALK_CONTINUED(8),
	INIT_WALK_COMPLETED(9),
	CURRENT_POSITION_SET(13),
	RELATIVE_POSITIONING_STARTED(14),
	SHUTDOWN_COMPLETED(0x7FFFFFFE),
	UNKNOWN_EVENT(0x7FFFFFFF);

	private final int bleValue;

	LibEvent(int bleValue) {
		this.bleValue = bleValue;
	}

	/**
	 * @param ch BLE characteristic containing the event as uint8 value
	 * @return the characteristic's specified event
	 */
	public static LibEvent fromBleValue(final BluetoothGattCharacteristic ch) {
		LibEvent event = UNKNOWN_EVENT;

		// Rejects any characteristic other than the lib-event one before reading, by throwing
		// IllegalArgumentException.
		if (!ch.getUuid().equals(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID)) {
			throw new IllegalArgumentException("given characteristic must have UUID=" + CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID);
		}

		// The value is read as unsigned 8-bit at offset 0, so only 0 to 255 can match. A byte of 5
		// matches no constant and yields UNKNOWN_EVENT.
		final int iEvent = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		for (LibEvent libEvent : LibEvent.values()) {
			if (libEvent.bleValue == iEvent) {
				event = libEvent;
				break;
			}
		}
		return event;
	}
}
