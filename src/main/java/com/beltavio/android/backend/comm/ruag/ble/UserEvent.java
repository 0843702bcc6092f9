package com.beltavio.android.backend.comm.ruag.ble;

/**
 * The list of UserEvents which can be sent to ISU.
 */
public enum UserEvent {

    START_RELATIVE_POSITIONING(0),
    READY_FOR_INIT_WALK(1),
    START_REINIT(2);

    /**
     * The numeric representation of the event in ISU.
     */
    private final int bleValue;

    private UserEvent(int bleValue) {
        this.bleValue = bleValue;
    }

    /**
     * Returns the payload as single byte in an Array as each characteristic
     * always expects byte-Arrays for writing
     *
     * @return the event as byte-Array
     */
    public byte[] getBleValue() {
        // The cast keeps only the low 8 bits; the values 0..2 fit unchanged.
        byte byteVal = (byte) bleValue;
        return new byte[]{byteVal};
    }
}
