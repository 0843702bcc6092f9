/*
 * Decodes one sensor packet into a flat array of doubles whose layout an LpmsDataConfig sets, and
 * converts such arrays back from file rows. execute reads a packet through LpmsCommand, allocates
 * data at the config's size and fills it from fixed payload offsets, converting units on the way.
 * fileToCommandFormat runs the other way: it spreads a row across the config's DataElement objects
 * in DATA_FILE_ORDER and joins their values again. The has* methods and the Position and Status
 * helpers rely on the config's indices, where a negative index means the element is absent.
 */
package at.ixdavan.bauinf.sensor.lpms.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.lpms.LpmsDataConfig;
import at.ixdavan.bauinf.sensor.lpms.data.DataElement;
import at.ixdavan.bauinf.utils.ArrayDataInput;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class LpmsData extends LpmsCommand implements CommandConverter {
	private final double GRAVITATIONAL_ACCELERATION = 9.81;
	/**
	 * Changed and read only through its accessors; decoding never touches it.
	 */
	private boolean resetSampleCounter = false;
	/**
	 * Null until execute succeeds or setData is called; getTime and toString need it set.
	 */
	public double data[] = null;
	private final LpmsDataConfig dataConfig;

	/**
	 * Creates a LpmsData command that can be added to a LpmsData Builder
	 * 
	 * @param dataConfig
	 *            The config class with all elements that should be returned for this command
	 */
	public LpmsData(final LpmsDataConfig dataConfig) {
		this(dataConfig, new ArrayDataInput(new int[0], 0));
	}

	private LpmsData(final LpmsDataConfig dataConfig, final ArrayDataInput nix) {
		super();
		this.dataConfig = dataConfig;
	}

	/**
	 * On a failed read data stays unchanged, so it keeps the previous packet's values or stays
	 * null.
	 */
	public void execute(final OutputStream out, final InputStream in) {
		if(readMessage(in)) {
			data = new double[dataConfig.NUM_OF_DOUBLE_VALUES];
			convertRawDataToPhysicalValues();
		}

	}

	/**
	 * The new command shares this one's config object.
	 */
	public final Command getInstance() {
		return new LpmsData(dataConfig);
	}

	public final double getTime() {
		return data[dataConfig.TIME];
	}

	public final boolean hasPosition() {
		return dataConfig.POSITION >= 0;
	}

	public final boolean hasStatus() {
		return dataConfig.STATUS >= 0;
	}

	public final boolean hasGPS() {
		return dataConfig.GPS >= 0;
	}

	public final boolean hasPressure() {
		return dataConfig.PRESSURE >= 0;
	}

	public final LpmsDataConfig getDataConfig() {
		return dataConfig;
	}

	/**
	 * Returns the command's own array, not a copy, so edits through it change the command.
	 */
	public final static double[] commandToFileFormat(final LpmsData data) {
		return data.data;
	}

	/**
	 * Concatenates each element's values in list order. If they total fewer than expLength, the
	 * result is cut to that total; a total above expLength makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	private final static double[] elementsToDoubleArray(final List<? extends DataElement> elements, final int expLength) {
		final double[] output = new double[expLength];
		int idx = 0;
		for(final DataElement elem : elements) {
			final int numElems = elem.doubleValues();
			System.arraycopy(elem.getValues(), 0, output, idx, numElems);
			idx += numElems;
		}
		if(idx < output.length) { //if some values do not have the right size
			return Arrays.copyOf(output, idx);
		}
		return output;
	}

	/**
	 * Returns null unless the row has exactly NUM_OF_DOUBLE_VALUES entries. Elements with zero
	 * values take no slice, so for elements of 1, 0 and 9 values the slices start at 0 and 1. The
	 * config's element objects are overwritten, so they hold the last row converted.
	 */
	@Override
	public LpmsData fileToCommandFormat(final double[] data) {
		LpmsData output = new LpmsData(dataConfig);
		if(dataConfig.NUM_OF_DOUBLE_VALUES == data.length) {
			int startidx = 0;
			for(DataElement dataElem : dataConfig.DATA_FILE_ORDER) {
				int numValues = dataElem.doubleValues();
				if(numValues > 0) {
					dataElem.initValues(data, startidx);
					startidx += numValues;
				}
			}
			output.data = elementsToDoubleArray(dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES);
		} else {
			output = null;
		}
		return output;
	}

	public void setData(final double[] data) {
		this.data = data;
	}

	/**
	 * Joins the values with tabs and drops the trailing tab; an empty array makes deleteCharAt(-1)
	 * throw.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < data.length; i++) {
			sb.append(data[i]);
			sb.append('\t');
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public boolean isSampleCounterResetted() {
		return resetSampleCounter;
	}

	public void setResetSampleCounter(final boolean counterResetted) {
		this.resetSampleCounter = counterResetted;
	}

	/**
	 * Payload floats are read in 4-byte steps: time at 0, gyro at 4-12, acceleration at 16-24 and
	 * magnetometer at 28-36. They are stored in acc, gyro, mag order to match the AccGyroMag
	 * indices.
	 */
	private void convertRawDataToPhysicalValues() {
		data[dataConfig.TIME] = convertRxbytesToFloat(PAYLOAD_START_INDEX, rawMessage);
		data[dataConfig.ACC_GYRO_MAG + 3] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 4, rawMessage); //Gyro X
		data[dataConfig.ACC_GYRO_MAG + 4] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 8, rawMessage); //Gyro Y
		data[dataConfig.ACC_GYRO_MAG + 5] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 12, rawMessage); //Gyro Z
		// Acceleration is multiplied by -9.81, so a raw 1.0 becomes -9.81.
		data[dataConfig.ACC_GYRO_MAG + 0] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 16, rawMessage) * -GRAVITATIONAL_ACCELERATION; //Acceleration X 
		data[dataConfig.ACC_GYRO_MAG + 1] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 20, rawMessage) * -GRAVITATIONAL_ACCELERATION; //Acceleration Y
		data[dataConfig.ACC_GYRO_MAG + 2] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 24, rawMessage) * -GRAVITATIONAL_ACCELERATION; //Acceleration Z
		// Magnetometer values are divided by 100, so 50.0 becomes 0.5.
		data[dataConfig.ACC_GYRO_MAG + 6] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 28, rawMessage) / 100f; // Magnetometer X
		data[dataConfig.ACC_GYRO_MAG + 7] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 32, rawMessage) / 100f; // Magnetometer Y
		data[dataConfig.ACC_GYRO_MAG + 8] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 36, rawMessage) / 100f; // Magnetometer Z
		// Offsets 52 to 64 fill fixed indices 13 down to 10 whatever the config says, and the
		// value from offset 56 is negated.
		data[13] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 52, rawMessage);
		data[12] = -convertRxbytesToFloat(PAYLOAD_START_INDEX + 56, rawMessage);
		data[11] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 60, rawMessage);
		data[10] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 64, rawMessage);
		// The float at offset 92 is read only when the config has a pressure slot, and is
		// multiplied by 100.
		if(hasPressure()) {
			data[dataConfig.PRESSURE] = convertRxbytesToFloat(PAYLOAD_START_INDEX + 92, rawMessage) * 100.0; //Pressure
		}
	}
}
