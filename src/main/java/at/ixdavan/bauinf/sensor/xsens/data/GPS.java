/*
 * Decodes thirteen GPS fields of mixed integer widths from a byte stream into a double array,
 * rescaling each raw integer as it is read, or copies them ready-made from a flat double array.
 * The index constants name each slot, and getCoordinate builds a Coordinate from the latitude,
 * longitude and altitude slots.
 */
package at.ixdavan.bauinf.sensor.xsens.data;

import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.Coordinate;

/**
 * Class representation of the GPS data element.
 */
public class GPS extends DataElement {

    public static final int PRESSURE = 0;
    public static final int PRESSURE_STATUS = 1;
    public static final int TIME_OF_WEEK = 2;
    public static final int LATITUDE = 3;
    public static final int LONGITUDE = 4;
    public static final int ALTITUDE = 5;
    public static final int V_NORTH = 6;
    public static final int V_EAST = 7;
    public static final int V_DOWN = 8;
    public static final int HORIZONTAL_ACCURACY = 9;
    public static final int VERTICAL_ACCURACY = 10;
    public static final int SPEED_ACCURACY = 11;
    public static final int STATUS = 12;


    private static final int PRESSURE_SCALE = 2;
    private static final double MM_IN_M = 1000.0;
    private static final double CM_IN_M = 100.0;
    private static final double LAT_LON_SCALE = 1e-7;

    private static final int DOUBLE_VALUES = 13;

    public final double[] data = new double[DOUBLE_VALUES];

    public GPS() {
    }

    @Override
    public Type getType() {
        return DataElement.Type.GPS;
    }

    @Override
    public final int doubleValues() {
        return DOUBLE_VALUES;
    }

    @Override
    public final void initValues(double[] data, int offset) {
        // Copies exactly thirteen values starting at offset, so the source needs at least offset +
        // 13 entries or System.arraycopy throws.
        System.arraycopy(data, offset, this.data, 0, this.data.length);
    }

    @Override
    public final void initDataFromBytes(ArrayDataInput inputData) {
        // Each read advances the input, so the order and widths must stay as they are: an unsigned
        // short, a byte, an unsigned int, six signed ints, three unsigned ints and a byte. For
        // example, a raw pressure of 50000 becomes 100000 and a raw time of 3600000 becomes
        // 3600.0.
        data[PRESSURE] = inputData.readUnsignedShort() * PRESSURE_SCALE;
        data[PRESSURE_STATUS] = inputData.readUnsignedByte();
        data[TIME_OF_WEEK] = inputData.readUnsignedInt() / 1e3;
        // Signed reads allow negative coordinates, and the 1e-7 factor turns a raw 482000000 into
        // 48.2.
        data[LATITUDE] = inputData.readInt() * LAT_LON_SCALE;
        data[LONGITUDE] = inputData.readInt() * LAT_LON_SCALE;
        // Altitude and the two position accuracies are divided by 1000, while the velocities and
        // speed accuracy are divided by 100. A raw altitude of 250500 gives 250.5, and a raw
        // velocity of -150 gives -1.5.
        data[ALTITUDE] = inputData.readInt() / MM_IN_M;
        data[V_NORTH] = inputData.readInt() / CM_IN_M;
        data[V_EAST] = inputData.readInt() / CM_IN_M;
        data[V_DOWN] = inputData.readInt() / CM_IN_M;
        data[HORIZONTAL_ACCURACY] = inputData.readUnsignedInt() / MM_IN_M;
        data[VERTICAL_ACCURACY] = inputData.readUnsignedInt() / MM_IN_M;
        data[SPEED_ACCURACY] = inputData.readUnsignedInt() / CM_IN_M;
        data[STATUS] = inputData.readUnsignedByte();
    }

    @Override
    public final double[] getValues() {
        // Returns the backing array, not a copy, so a caller's changes also show up in toString
        // and getCoordinate.
        return data;
    }

    @Override
    public final String getValueDescription() {
        return "PRESSURE\t" +
                "PRESSURE_STATUS\t" +
                "TIME_OF_WEEK\t" +
                "LATITUDE\t" +
                "LONGITUDE\t" +
                "ALTITUDE\t" +
                "V_NORTH\t" +
                "V_EAST\t" +
                "V_DOWN\t" +
                "HORIZONTAL_ACCURACY\t" +
                "VERTICAL_ACCURACY\t" +
                "SPEED_ACCURACY\t" +
                "STATUS";
    }

    @Override
    public final String toString() {
        return "GPS:" +
                " pressure: " + data[PRESSURE] +
                " pressureStatus: " + data[PRESSURE_STATUS] +
                " timeOfWeek: " + data[TIME_OF_WEEK] +
                " latitude: " + data[LATITUDE] +
                " longitude: " + data[LONGITUDE] +
                " altitude: " + data[ALTITUDE] +
                " velocityNorth: " + data[V_NORTH] +
                " velocityEast: " + data[V_EAST] +
                " velocityDown: " + data[V_DOWN] +
                " horizontalAccuracy: " + data[HORIZONTAL_ACCURACY] +
                " verticalAccuracy: " + data[VERTICAL_ACCURACY] +
                " speedAccuracy: " + data[SPEED_ACCURACY] +
                " status: " + data[STATUS];
    }

    /**
     * Uses the already scaled slots, so before either init method runs it yields 0.0 for all
     * three.
     */
    public final Coordinate getCoordinate() {
        return new Coordinate(data[LATITUDE], data[LONGITUDE], data[ALTITUDE]);
    }
}
