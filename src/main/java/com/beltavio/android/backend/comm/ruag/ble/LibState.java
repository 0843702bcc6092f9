package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public enum LibState {
    IMU_WARMUP(0),
    CALIBRATING(1),
    INIT_WALK_POSITIONING(2),
    RELATIVE_POSITIONING(3),
    ABSOLUTE_POSITIONING(4),
    WAIT_FOR_USER_EVENT(5),
    /**
     * SHUT_DOWN's value never fits in the unsigned byte read by fromBleValue, so that lookup can
     * never return it.
     */
    SHUT_DOWN(Integer.MAX_VALUE);

    private final int bleValue;

    private LibState(int bleValue) {
        this.bleValue = bleValue;
    }

    /**
     * Converts a received {@link BluetoothGattCharacteristic#getValue()} into
     * their {@link LibState} counterpart. Return null if no known value is set.
     *
     * @param charLibState The given characteristic with {@link CharacteristicCollection#CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID}
     *
     * @return {@link LibState}
     * @throws IllegalArgumentException if given characteristic has wrong UUID
     */
    public static LibState fromBleValue(BluetoothGattCharacteristic charLibState) {
        if (!charLibState.getUuid().equals(CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID)) {
            throw new IllegalArgumentException("given characteristic must have UUID=" + CharacteristicCollection.CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID);
        }
        // Only the first byte is read as unsigned, giving 0..255; a value with no matching state
        // falls through to null.
        int receivedValue = charLibState.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        for (LibState state : LibState.values()) {
            if (state.bleValue == receivedValue) {
                return state;
            }
        }
        return null;
    }

}
