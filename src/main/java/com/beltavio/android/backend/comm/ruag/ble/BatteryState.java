/*
 * Parses the battery-state characteristic into a mode and a charge level; the mode comes from byte
 * 0 and the charge from byte 1, each read as an unsigned 8-bit value.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public class BatteryState {
	
	private final  BatteryMode mode;
	private final  int chargeState;
	
	public BatteryState(BluetoothGattCharacteristic characteristic) {
		// Throws IllegalArgumentException when the characteristic is not the battery-state one, so
		// no instance is built from other characteristics.
		mode = BatteryMode.fromBleValue(characteristic);
		// Shown as a percentage by toString; the value is not range-checked, so any byte from 0 to
		// 255 is kept.
		chargeState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
	}
	
	public BatteryMode getMode() {
		return mode;
	}
	
	public int getChargeState() {
		return chargeState;
	}
	
	@Override
	public String toString() {
		
		return "battery mode: " + mode + " charge: " + chargeState + "%";
	}
	
	public enum BatteryMode {
		
		IN_USE(0), CHARGING(1);
		
		private final int bleValue;
		
		private BatteryMode(int bleValue) {
			this.bleValue = bleValue;
		}
		
		public static BatteryMode fromBleValue(BluetoothGattCharacteristic characteristic) {
			
			if(!characteristic.getUuid().equals(CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID)) {
				throw new IllegalArgumentException("given characteristic must have UUID=" + CharacteristicCollection.CHARACTERISTIC_BATTERY_STATE_UUID);
			}
			
			// Byte 0 is compared with each mode's value: 0 gives IN_USE and 1 gives
			// CHARACTERISTIC.
			final int bleValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			BatteryMode batteryMode = null;
			for(BatteryMode bM : BatteryMode.values()) {
				if(bM.bleValue == bleValue) {
					batteryMode = bM;
					break;
				}
			}
			
			// Stays null when byte 0 matches no mode, such as 2, so getMode() can return null.
			return batteryMode;
		}
	}

}
