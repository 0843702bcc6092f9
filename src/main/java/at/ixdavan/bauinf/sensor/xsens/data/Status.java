/*
 * Unpacks a status byte into three flags and packs them back into a single double, so only bits 1,
 * 2 and 4 survive a round trip; a raw 0x0F reads back as 7. hasGPSFix tests the fix bit directly
 * in an MTData's flat array without building a Status.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.ArrayDataInput;

public class Status extends DataElement {

    public static final int SELF_TEST_FLAG = 1;
    public static final int XKV_VALID_FLAG = 2;
    public static final int GPS_FIX_FLAG = 4;

    public boolean selfTestOk;
    public boolean XKFValid;
    public boolean GPSFix;

    public Status() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.STATUS;
    }

    @Override
    public final int doubleValues() {
        return 1;
    }

    @Override
    public final void initValues(double[] data, int offset) {
        // Rounds first, so a stored double such as 4.9999 still maps to 5 before the bits are
        // tested.
        initFromByte((int) Math.round(data[offset]));
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        int data = inputData.readUnsignedByte() & 0xFF;
        initFromByte(data);
    }

    @Override
    public final double[] getValues() {
        // The flags are distinct bits, so the sum equals a bitwise OR; with only selfTestOk and
        // GPSFix set it gives 1 + 4 = 5.
        int status = (selfTestOk ? SELF_TEST_FLAG : 0)
                + (XKFValid ? XKV_VALID_FLAG : 0)
                + (GPSFix ? GPS_FIX_FLAG : 0);
        return new double[]{status};
    }

    @Override
    public final String getValueDescription() {
        return "STATUS";
    }

    private final void initFromByte(int data) {
        selfTestOk = (data & SELF_TEST_FLAG) != 0;
        XKFValid = (data & XKV_VALID_FLAG) != 0;
        GPSFix = (data & GPS_FIX_FLAG) != 0;
    }


    public static final boolean hasGPSFix(MTData data) {
        // Takes the status slot index from the data configuration and rounds the stored double
        // before masking, matching initValues.
        int pos = data.getDataConfig().STATUS;
        int status = (int) Math.round(data.data[pos]);
        return ((status & GPS_FIX_FLAG) != 0);
    }
}
