/*
 * Maps the 32-bit error-code characteristic to a known error constant, with UNKNOWN_ERROR as the
 * result for any value that matches no constant.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public enum Error {
	
	NO_ERROR(0x00),
	
	UNKNOWN_ERROR(-1);
	
	private final int bleValue;
	
	private Error(int bleValue) {
		this.bleValue = bleValue;
	}
	
	public int getBleValue() {
		return bleValue;
	}
	
	public static Error fromBleValue(BluetoothGattCharacteristic characteristic) {
		// Kept as the result when the value read matches neither constant.
		Error error = UNKNOWN_ERROR;
		
		if(!characteristic.getUuid().equals(CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID)) {
			throw new IllegalArgumentException("given characteristic must have UUID=" + CharacteristicCollection.CHARACTERISTIC_ERROR_CODE_UUID);
		}
		
		// Read as an unsigned 32-bit value at offset 0 and compared with each constant's value in
		// declaration order.
		final int bleValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		for(Error e : Error.values()) {
			if(e.bleValue == bleValue) {
				error = e;
				break;
			}
		}
		
		return error;
	}

}
