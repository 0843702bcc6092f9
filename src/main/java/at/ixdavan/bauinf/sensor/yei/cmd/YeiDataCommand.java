package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.yei.YeiDataConfig;
import at.ixdavan.bauinf.sensor.yei.data.DataElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads one streamed sensor message, validates it and converts its payload into physical values;
 * also converts between file rows and commands.
 */
public class YeiDataCommand extends Command implements CommandConverter {
	private static final int CHECKSUM_BYTE_INDEX = 5;

	public static final float CYCLE_TIME = Float.MAX_VALUE;

	private static final double GRAVITATIONAL_ACCELERATION = 9.81;

	private static final double MICRO_SECONDS_TO_SECONDS = 1E6;

	/** index of success byte inside read data array */
	private static final int SUCCESS_BYTE_INDEX = 0;

	/** index of timestamp start inside read data array */
	private static final int TIMESTAMP_START_INDEX = 1;

	/**
	 * Static and overwritten by every constructor, so all instances share the configuration most
	 * recently passed in.
	 */
	private static YeiDataConfig dataConfig;

	/**
	 * Header terminator: four bytes parsed from the serial number plus the payload length byte;
	 * null until initializeWithSerialNumber runs, and readHeader then returns null.
	 */
	private static byte[] endBytes;

	private static final Logger log = Logger.getLogger(YeiDataCommand.class);

	/** contains last timestamp */
	private static double oldTimestamp = -1;

	/** length of the header of a message */
	private static int HEADER_LENGTH = 11;

	/** length of the payload of a message */
	private static int PAYLOAD_LENGTH = 52;

	public double[] data;

	private boolean resetSampleCounter = false;

	/** contains the raw received bytes of a yei message */
	protected byte[] rawMessage = null;

	public YeiDataCommand(YeiDataConfig cfg) {
		dataConfig = cfg;
	}

	@Override
	public Command getInstance() {
		return new YeiDataCommand(dataConfig);
	}

	@Override
	public void execute(OutputStream out, InputStream in) {

		// The data array is only replaced when a message passed the success byte and checksum
		// checks, so a failed read leaves the previous values in place.
		if (readMessage(in)) {
			data = new double[dataConfig.NUM_OF_DOUBLE_VALUES];
			convertRawDataToPhysicalValues();
		}
	}

	@Override
	public String toString() {
		StringBuilder row = new StringBuilder();
		for (int dvCount = 0; dvCount < data.length; dvCount++) {
			row.append(data[dvCount]);
			row.append('\t');
		}
		// Drops the trailing tab; an empty data array makes this throw because the index becomes
		// -1.
		row.deleteCharAt(row.length() - 1);
		return row.toString();
	}

	public YeiDataConfig getDataConfig() {
		return dataConfig;
	}

	public void setData(double[] values) {
		data = values;
	}

	/**
	 * Returns null when the row length differs from NUM_OF_DOUBLE_VALUES. Elements with zero
	 * double values are skipped and consume no row positions.
	 */
	public Command fileToCommandFormat(double[] values) {
		Command cmd = null;
		cmd = new YeiDataCommand(dataConfig);
		if (dataConfig.NUM_OF_DOUBLE_VALUES == values.length) {
			int arrayCnt = 0;
			for (DataElement de : dataConfig.DATA_FILE_ORDER) {
				int toSet = de.doubleValues();
				if (toSet > 0) {
					de.initValues(values, arrayCnt);
					arrayCnt += toSet;
				}
			}
			((YeiDataCommand) cmd).setData(elementsToDoubleArray(
					dataConfig.DATA_FILE_ORDER, dataConfig.NUM_OF_DOUBLE_VALUES));
		} else {
			cmd = null;
		}

		return cmd;
	}

	public static final double[] commandToFileFormat(YeiDataCommand cmd) {
		return cmd.data;
	}

	/**
	 * Concatenates element values in list order; if fewer values are used than requested, the
	 * result is shrunk to the used count, e.g. 20 requested and 17 used gives 17.
	 */
	private static final double[] elementsToDoubleArray(
			List<? extends DataElement> el, int doubleValues) {
		double[] data = new double[doubleValues];
		int arrayCnt = 0;

		int doubleValuesUsed = 0;
		for (DataElement ele : el) {
			int add = ele.doubleValues();
			System.arraycopy(ele.getValues(), 0, data, arrayCnt, add);
			arrayCnt += add;
			doubleValuesUsed += add;
		}
		if (doubleValuesUsed < doubleValues) {
			double[] d = new double[doubleValuesUsed];
			System.arraycopy(data, 0, d, 0, d.length);
			data = d;
		}
		return data;
	}

	public boolean hasGPS() {
		return dataConfig.GPS >= 0;
	}

	public boolean hasPressure() {
		return dataConfig.PRESSURE >= 0;
	}

	public boolean hasPosition() {
		return dataConfig.POSITION >= 0;
	}

	public boolean isSampleCounterResetted() {
		return this.resetSampleCounter;
	}

	public void setResetSampleCounter(boolean resetFlag) {
		this.resetSampleCounter = resetFlag;
	}

	@Override
	public double getTime() {
		return data[dataConfig.TIME];
	}

	/**
	 * Reads a yei message from the given inputstream.
	 * 
	 * @param inputStream
	 * @return whether an message was read
	 */
	protected final boolean readMessage(InputStream inputStream) {
		// Cleared first so every early return reports an invalid read.
		setValid(false);
		rawMessage = readHeader(inputStream);
		rawMessage = completeMessage(inputStream, rawMessage, PAYLOAD_LENGTH);
		if (null != rawMessage) {
			// A nonzero success byte rejects the message before the checksum is checked.
			if (rawMessage[SUCCESS_BYTE_INDEX] != 0x00) {
				// the first byte shows 0x00 if the message was read ok
				setValid(false);
				rawMessage = null;
				return isValid();
			}
			if (isCheckSumOk(rawMessage)) {
				setValid(true);
			} else {
				rawMessage = null;
			}
		} else {
			log.error("Couldn't read message");
		}
		return isValid();
	}

	/**
	 * Reads the yei header from the given stream.
	 * 
	 * @param inputStream
	 * @return byte array consisting of the message header
	 */
	private final byte[] readHeader(InputStream inputStream) {
		byte[] header = readHeader(inputStream, endBytes, HEADER_LENGTH);
		if (header == null) {
			return null;
		} else {
			return header;
		}
	}

	/**
	 * Reads the yei header from the given stream.
	 * 
	 * @param inputStream
	 * @param headerEndingBytes
	 * @param headerLength
	 * @return byte array consisting of the message header
	 */
	private final byte[] readHeader(InputStream inputStream,
			byte[] headerEndingBytes, int headerLength) {
		byte[] readHeader = null;

		try {
			readHeader = new byte[headerLength];
			// Allows two full messages of scanning; with header 11 and payload 52 this is 126
			// bytes before giving up.
			int bufLength = 2 * (PAYLOAD_LENGTH + headerLength);
			byte[] buf = new byte[bufLength];
			int bufCnt = 0;
			int headerEndPos = 0;
			int data;
			try {
				while ((data = inputStream.read()) >= 0) {
					buf[bufCnt++] = (byte) data;

					// Matches the terminator byte by byte; any mismatch restarts the match from
					// its first byte.
					if (headerEndPos < headerEndingBytes.length
							&& (byte) data != headerEndingBytes[headerEndPos]) {
						log.debug("byte read was not correct start byte");
						headerEndPos = 0;
					} else if (headerEndPos == headerEndingBytes.length - 1) {

						// The terminator must end at least headerLength bytes into the buffer so
						// that a complete header can be copied out of it.
						if (bufCnt >= headerLength) {
							break;
						} else {
							// Ende des Headers kann auch in einer Payload
							// auftreten, deshalb auch ueberpruefen wann
							// Headerlaenge erreicht ist
							headerEndPos = 0;
						}
					} else {
						headerEndPos++;
					}
					// Triggers at bufLength - 1, so the last buffer slot is never filled.
					if (bufCnt == bufLength - 1) {
						log.error("no valid packet found", new RuntimeException());
						setValid(false);
						return null;
					}
				}
			} catch (IOException e) {
				log.error("could not execute command", e);
				setValid(false);
				return null;
			}
			// The header is the headerLength bytes ending with the terminator, which makes the
			// terminator its final bytes.
			System.arraycopy(buf, bufCnt - headerLength, readHeader, 0,
					headerLength);
		} catch (NullPointerException e) {
			setValid(false);
			return null;
		}
		return readHeader;
	}

	/**
	 * Reads data from the stream and places it inside the data buffer.
	 * 
	 * @param stream
	 * @param data
	 * @param pos
	 * @param length
	 * @return number of bytes read
	 * @throws IOException
	 */
	protected static final int readData(InputStream stream, byte[] data,
			int pos, int length) throws IOException {
		int data2;
		int cnt = 0;
		// Stops at end of stream; the short count is returned rather than thrown.
		while (cnt < length && (data2 = stream.read()) >= 0) {
			data[pos + cnt++] = (byte) data2;
		}
		if (cnt < length) {
			log.warn("could only read " + cnt + " bytes instead of " + length
					+ " from stream");
		}
		return cnt;
	}

	/**
	 * Completes a yei message
	 * 
	 * @param inputStream
	 * @param headerBytes
	 * @param length
	 * @return the full raw message
	 */
	private static final byte[] completeMessage(InputStream inputStream,
			byte[] headerBytes, int length) {
		byte[] tmpcompleteBytes = null;
		if (headerBytes == null) {
			tmpcompleteBytes = null;
		} else {
			byte[] completeMessage = new byte[headerBytes.length + length];
			System.arraycopy(headerBytes, 0, completeMessage, 0,
					headerBytes.length);
			try {
				int res = readData(inputStream, completeMessage,
						headerBytes.length, length);

				// A partial payload discards the whole message.
				if (res != length) {
					tmpcompleteBytes = null;
				} else {
					tmpcompleteBytes = completeMessage;
				}
			} catch (IOException e) {
				tmpcompleteBytes = null;
				log.error("could not execute commmand", e);
			}
		}

		return tmpcompleteBytes;
	}

	/**
	 * Checks whether the checksum value of the message is correct
	 * 
	 * @param bytes
	 * @return whether the checksum value of the message is correct
	 */
	private static final boolean isCheckSumOk(byte[] bytes) {
		boolean isCorrect = false;
		int checksum = 0;
		// Sums only the payload bytes, starting after the header.
		for (int i = HEADER_LENGTH; i < bytes.length; i++) {
			checksum += bytes[i] & 0xFF;
		}
		// delete all except 8 bits
		checksum = checksum & 0xFF;
		// as signed byte value to be comparable with the sent byte
		checksum = (byte) checksum % 256;
		// compare checksum calculated and the checksum sent.
		// bytes[CHECKSUM_BYTE_INDEX] gives the checksum sent.
		if (checksum == bytes[CHECKSUM_BYTE_INDEX]) {
			isCorrect = true;
		}
		return isCorrect;
	}

	private void convertRawDataToPhysicalValues() {
		int i = HEADER_LENGTH;
		// The four bytes after the success byte are a big-endian microsecond count, e.g. 2500000
		// becomes 2.5 seconds.
		data[dataConfig.TIME] = convertRxbytesToInt(TIMESTAMP_START_INDEX,
				rawMessage)
				/ MICRO_SECONDS_TO_SECONDS;
		// Exact equality on the shared last time; data is already half filled when this returns.
		if (oldTimestamp == data[dataConfig.TIME]) {
			log.info("Duplicate Timestamp detected, discard sample");
			setValid(false);
			return;
		}

		// quaternion: the fourth value received is stored first
		data[11] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[12] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[13] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[10] = convertRxbytesToFloat(i, rawMessage);
		i += 4;

		// Payload order is gyro, accelerometer, magnetometer, while storage puts the accelerometer
		// first at offsets 0 to 2.
		data[dataConfig.ACC_GYRO_MAG + 3] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 4] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 5] = convertRxbytesToFloat(i, rawMessage);
		i += 4;

		// Accelerometer values arrive in g and are scaled to m/s², e.g. 1.0 becomes 9.81.
		data[dataConfig.ACC_GYRO_MAG + 0] = convertRxbytesToFloat(i, rawMessage)
				* GRAVITATIONAL_ACCELERATION;
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 1] = convertRxbytesToFloat(i, rawMessage)
				* GRAVITATIONAL_ACCELERATION;
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 2] = convertRxbytesToFloat(i, rawMessage)
				* GRAVITATIONAL_ACCELERATION;
		i += 4;

		data[dataConfig.ACC_GYRO_MAG + 6] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 7] = convertRxbytesToFloat(i, rawMessage);
		i += 4;
		data[dataConfig.ACC_GYRO_MAG + 8] = convertRxbytesToFloat(i, rawMessage);

		data[dataConfig.PRESSURE] = 0.0;
		// Updated only after a full conversion, so discarded duplicates do not move it.
		oldTimestamp = data[dataConfig.TIME];
	}

	private int convertRxbytesToInt(int index, byte[] rawData) {
		byte[] buf = new byte[4];
		for (int i = 0; i < 4; i++) {
			buf[i] = rawData[i + index];
		}

		// ByteBuffer defaults to big-endian, matching the device byte order.
		return ByteBuffer.wrap(buf).getInt(0);
	}

	public static float convertRxbytesToFloat(int index, byte[] rawData) {
		// algo: take the 4 bytes and represent them as float IEEE754-2008
		byte[] buf = new byte[4];
		for (int i = 0; i < 4; i++) {
			buf[i] = rawData[i + index];
		}
		float converted = Float.intBitsToFloat(ByteBuffer.wrap(buf).getInt(0));

		return converted;
	}

	public void initializeWithSerialNumber(String serialNumber) {
		String sn = serialNumber;
		// Left-pads to eight hex digits; a longer serial number keeps only its first eight
		// characters.
		int zeros = 8 - sn.length();
		if (zeros > 0) {
			sn = "";
			for (int i = 0; i < zeros; i++) {
				sn += "0";
			}
			sn += serialNumber;
		}
		// Each hex pair is parsed as an unsigned value and narrowed to a byte.
		endBytes = new byte[] {
				(byte) Integer.parseInt(sn.substring(0, 2), 16),
				(byte) Integer.parseInt(sn.substring(2, 4), 16),
				(byte) Integer.parseInt(sn.substring(4, 6), 16),
				(byte) Integer.parseInt(sn.substring(6, 8), 16), (byte) PAYLOAD_LENGTH };
	}
}
