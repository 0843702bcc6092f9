/*
 * Reads one binary sensor packet from a stream and turns it into a row of physical values indexed
 * by the MEMSENSE_DATA enum. execute calls readMessage, which finds the four-0xFF preamble and the
 * length byte through readHeader. readMessage then refuses packets shorter than
 * minimumPacketLength, reads the rest with completeMessage and checks the trailing checksum. Only
 * after that is each enum entry read as a short at its packet index and passed through its
 * converter. The resulting data array is what commandToFileFormat hands out and what
 * fileToCommandFormat rebuilds from a stored row.
 */
package at.ixdavan.bauinf.sensor.memsense;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.ConversionUtil;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImu0600F050GyroDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuBT05AccDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuMagnetometerDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuTemperatureDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuTimeDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;
import at.ixdavan.bauinf.utils.ArrayDataInput;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class MemSenseWirelessIMUCmd extends Command implements CommandConverter {

	private static final Logger log = Logger.getLogger(MemSenseWirelessIMUCmd.class);
	private static final ArrayDataInput INPUT_READER = new ArrayDataInput(new int[0], 0);

	/**
	 * Seconds per timer tick; MAX_TIMER_TICKS times this scale is 65536 × 3.0518e-05 =
	 * 2.000027648, which equals CYCLE_TIME, the counter cycle length used by
	 * MemSenseWirelessIMUStrategy.
	 */
	public static final double SAMPLE_COUNT_SCALE = 3.0518e-05;
	public static final double CYCLE_TIME = 2.000027648; //seconds
	public static final int MAX_TIMER_TICKS = 65536;
	public static final int PREAMBLE_BYTE = 0xff;
	/**
	 * The length byte follows the four preamble bytes and gives the full packet length, header and
	 * checksum included.
	 */
	public static final int PACKET_LENGTH_INDEX = 4;
	public static final int CHECKSUM_LENGTH = 1;
	/**
	 * Offsets of each field's most significant byte from the start of the header; the enum below
	 * pairs each offset with its converter.
	 */
	private static final int RAW_ACCX_MSB_PACKET_IDX = 19;
	private static final int RAW_ACCY_MSB_PACKET_IDX = 21;
	private static final int RAW_ACCZ_MSB_PACKET_IDX = 23;
	private static final int RAW_GYROX_MSB_PACKET_IDX = 13;
	private static final int RAW_GYROY_MSB_PACKET_IDX = 15;
	private static final int RAW_GYROZ_MSB_PACKET_IDX = 17;
	private static final int RAW_MAGNX_MSB_PACKET_IDX = 25;
	private static final int RAW_MAGNY_MSB_PACKET_IDX = 27;
	private static final int RAW_MAGNZ_MSB_PACKET_IDX = 29;
	private static final int RAW_TEMPERATURE_MSB_PACKET_IDX = 31;
	private static final int RAW_TIME_MSB_PACKET_IDX = 7;
	private static int averageCounter = 0;
	private static double[] averagedData = new double[MEMSENSE_DATA.getLength()];

	/**
	 * Set by readHeader and read by readMessage, so readHeader must run before the length check.
	 */
	private int completePacketLength = -1;
	private int headerLength = -1;
	private int[] message = null;

	private int rawPacketPayload = 0;
	private double physicalData = 0.0;

	/**
	 * Converted values of the last valid packet in enum ordinal order; the array itself is handed
	 * out, not copied.
	 */
	public double[] data = new double[MEMSENSE_DATA.getLength()];

	/**
	 * @see Command#getInstance()
	 */
	@Override
	public Command getInstance() {
		return new MemSenseWirelessIMUCmd();
	}

	@Override
	public double getTime() {
		return data[MEMSENSE_DATA.TIME.getDataArrIdx()];
	}

	@Override
	public void execute(OutputStream out, InputStream in) {
		boolean validCommand = readMessage(in);
		if (validCommand) {
			// A fresh array per packet keeps rows already returned by commandToFileFormat from
			// being overwritten when this instance reads again; on an invalid packet data keeps
			// its previous contents.
			data = new double[MEMSENSE_DATA.getLength()];
			for (MEMSENSE_DATA currentData : MEMSENSE_DATA.values()) {
				rawPacketPayload = ConversionUtil.readShort(message, currentData.getRawPacketIdx());
				physicalData = currentData.converter().convertToPhysicalValue(rawPacketPayload);
				data[currentData.getDataArrIdx()] = physicalData;
			}
		}
	}

	private boolean readMessage(InputStream in) {
		// Cleared first so every early exit below leaves the command invalid.
		setValid(false);
		message = readHeader(in);
		if (message != null) {
			// A length byte below the smallest packet holding all fields (34) is refused before
			// more bytes are read, so every field offset lies inside the message.
			if (completePacketLength >= minimumPacketLength()) {
				message = completeMessage(in, message, completePacketLength - headerLength);
			} else {
				message = null;
			}
			if (message != null && isCheckSumOk(message)) {
				setValid(true);
			} else {
				message = null;
				if (log.isDebugEnabled()) {
					log.debug("could not complete message successfully");
				}
			}
		} else {
			if (log.isDebugEnabled()) {
				log.error("read header returned null");
			}
		}
		return isValid();
	}

	// smallest packet that holds every data field followed by the checksum
	private static int minimumPacketLength() {
		// Example: TEMP has the largest offset, 31, so its two bytes end at 33, and one checksum
		// byte gives 34.
		int length = 0;
		for (MEMSENSE_DATA currentData : MEMSENSE_DATA.values()) {
			length = Math.max(length, currentData.getRawPacketIdx() + 2);
		}
		return length + CHECKSUM_LENGTH;
	}

	private static final int[] completeMessage(InputStream in, int[] header, int restLength) {
		if (header == null) {
			return null;
		}
		// The header is copied to the front and the remaining restLength bytes are read behind it;
		// a short read or an IOException yields null.
		int[] res = new int[header.length + restLength];
		System.arraycopy(header, 0, res, 0, header.length);
		try {
			final int resultReadData = readData(in, res, header.length, restLength);
			if (resultReadData != restLength) {
				res = null;
			}

		} catch (IOException e) {
			log.error("could not execute commmand", e);
			return null;
		}
		return res;
	}

	// the last byte holds the low byte of the sum of all preceding bytes
	private static final boolean isCheckSumOk(final int[] message) {
		// Example: if the preceding bytes sum to 0x1A3, the last byte must be 0xA3 for the packet
		// to pass.
		int hash = 0;
		int counter = 0;
		for (; counter < message.length - 1; counter++) {
			hash += message[counter];
		}
		if ((hash & 0xFF) == message[counter]) {
			return true;
		}
		return false;
	}

	private final int[] readHeader(InputStream in) {
		final int[] preamble = new int[] { PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE };
		// Five bytes: the four preamble bytes plus the length byte at PACKET_LENGTH_INDEX.
		headerLength = 5;
		int[] message = super.executeContinous(in, preamble, headerLength);
		if (message == null) {
			return null;
		}
		completePacketLength = message[PACKET_LENGTH_INDEX];
		return message;
	}

	public static double[] commandToFileFormat(MemSenseWirelessIMUCmd cmd) {
		return cmd.data;
	}

	@Override
	public MemSenseWirelessIMUCmd fileToCommandFormat(double[] data) {
		MemSenseWirelessIMUCmd result = new MemSenseWirelessIMUCmd();
		// A row of any length other than the enum size gives null rather than a partly filled
		// command.
		if (MEMSENSE_DATA.getLength() == data.length) {
			System.arraycopy(data, 0, result.data, 0, MEMSENSE_DATA.getLength());
		} else {
			result = null;
		}
		return result;
	}

	public static enum MEMSENSE_DATA {
		TIME(RAW_TIME_MSB_PACKET_IDX, BTImuTimeDataConverter.getInstance()),
		ACCX(RAW_ACCX_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()),
		ACCY(RAW_ACCY_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()),
		ACCZ(RAW_ACCZ_MSB_PACKET_IDX, BTImuBT05AccDataConverter.getInstance()),
		GYROX(RAW_GYROX_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()),
		GYROY(RAW_GYROY_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()),
		GYROZ(RAW_GYROZ_MSB_PACKET_IDX, BTImu0600F050GyroDataConverter.getInstance()),
		MAGNX(RAW_MAGNX_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()),
		MAGNY(RAW_MAGNY_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()),
		MAGNZ(RAW_MAGNZ_MSB_PACKET_IDX, BTImuMagnetometerDataConverter.getInstance()),
		TEMP(RAW_TEMPERATURE_MSB_PACKET_IDX, BTImuTemperatureDataConverter.getInstance());

		private int rawPacketIdx;
		private MemSenseDataConverterStrategy rawToDataConverter;
		/**
		 * A value's slot in the data array is its declaration position, so TIME is 0 and TEMP is
		 * 10; reordering the constants changes the column order.
		 */
		private int dataArrIdx = ordinal();

		private MEMSENSE_DATA(int rawPacketIdx, MemSenseDataConverterStrategy converter) {
			this.rawPacketIdx = rawPacketIdx;
			this.rawToDataConverter = converter;
		}

		public int getDataArrIdx() {
			return dataArrIdx;
		}

		public int getRawPacketIdx() {
			return rawPacketIdx;
		}

		public MemSenseDataConverterStrategy converter() {
			return rawToDataConverter;
		}

		public static int getLength() {
			return MEMSENSE_DATA.values().length;
		}

		public static String getPhysicalDataDescriptionLine() {
			// Builds '#' followed by 'NAME unit' and a tab for each column in data-array order,
			// the last column's tab included.
			int arrLength = getLength();
			String[] unitStrings = new String[arrLength];
			for (MEMSENSE_DATA currentData : MEMSENSE_DATA.values()) {
				unitStrings[currentData.getDataArrIdx()] = currentData.toString() + " "
						+ currentData.converter().getPhysicalUnit();
			}
			//append # to comment line in txt file
			String result = "#";
			for (int i = 0; i < unitStrings.length; i++) {
				result += (unitStrings[i] + "\t");
			}
			return result;
		}
	}
}
