package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Configures the sensor for wired streaming: reads the serial number, then sends each setting and
 * finally the start command.
 */
public class YeiConfigCommand extends Command {

	private final byte COMMIT_SETTINGS = (byte) 0xE1;
	private static final byte COMMAND_START_BYTE_WITH_HEADER = (byte) 0xF9;
	private static final byte COMMAND_START_BYTE_WITHOUT_HEADER = (byte) 0xF7;
	
	private static final byte SET_WIRED_RESPONSE_HEADER_BITFIELD = (byte) 0xDD;

	//MESSAGE IDs

	private static final byte SET_ACCELEROMETER_RANGE = 0x79;
	private static final byte SET_GYROSCOPE_RANGE = 0x7D;
	private static final byte SET_COMPASS_RANGE = 0x7E;
	private static final byte SET_FILTER_MODE = 0x7B;
	private static final byte SET_STREAMING_SLOTS = 0x50;
	private static final byte SET_STREAMING_TIMING = 0x52;
	private static final byte UPDATE_CURRENT_TIMESTAMP = 0x5F;
	private static final byte START_STREAMING = 0x55;
	private static final byte STOP_STREAMING = 0x56;
	
	//YEI Acceleration Range values

	private static final byte ACCELEROMETER_RANGE = 0x02;		// 2 = 8G Range, see 3-Space Sensor Manual, Command Reference, Set Accelerometer Range Command
	private static final byte GYROSCOPE_RANGE = 0x02;			// 2 = 500dps, see 3-Space Sensor Manual, Command Reference, Set Gyroscope Range Command
	private static final byte COMPASS_RANGE = 0x01;				// 1 = 2.5 Gauss, see 3-Space Sensor Manual, Command Reference, Set Compass Range Command
	private static final byte FILTER_TYPE = 0x02;				// 2 = KALMAN FILTER, see 3-Space Sensor Manual, Object Reference, Filter Mode Settings Object (in Filter Mode Command)
	private static final byte HEADER_INFORMATION = 0x6B;		// Binary 1101011, see 3-Space Sensor Manual, Object Reference, Header Status Settings Object
	private static final byte ACC_GYR_MAG = 0x25;				// Binary 100101, see 3-Space Sensor Manual, Command Reference, Set Streaming Slots Command
	private static final byte QUAT = 0x00;
	private static final byte UNUSED_STREAMING_SLOT_WILDCARD = (byte) 0xFF;
	private static final int STREAMING_INTERVAL = 10000;
	
	/**
	 * Static, so the last configured sensor's serial number is shared by every instance.
	 */
	private static String serialNumberString = null;

	/**
	 * Built once at class load; every command array is created before any instance runs execute.
	 */
	private static final byte[] SET_HEADER_INFORMATION_COMMAND = createStreamingHeaderCommand();
	private static final byte[] SET_ACCELEROMETER_RANGE_COMMAND = createSetAccelerometerRangeCommand();
	private static final byte[] SET_GYROSCOPE_RANGE_COMMAND = createSetGyroscopeRangeCommand();
	private static final byte[] SET_COMPASS_RANGE_COMMAND = createSetCompassRangeCommand();
	private static final byte[] SET_FILTER_MODE_COMMAND = createFilterModeCommand();
	private static final byte[] SET_STREAMING_SLOTS_COMMAND = createStreamingSlotsCommand();
	private static final byte[] SET_STREAMING_TIMING_COMMAND = createStreamingTimingCommand();
	private static final byte[] UPDATE_TIMESTAMP_COMMAND = createUpdateTimestampCommand();
	private static final byte[] START_STREAMING_COMMAND = createStartStreamingCommand();


	private static final Logger log = Logger.getLogger(YeiConfigCommand.class);

	@Override
	public Command getInstance() {
		return new YeiConfigCommand();
	}

	@Override
	public void execute(OutputStream os, InputStream is) {
		// Clear pending sensor output and retrieve the serial number before configuring streaming
		try {
			initializeSerialNumber(os, is);
			os.write(SET_HEADER_INFORMATION_COMMAND);
			os.flush();
			
			os.write(SET_FILTER_MODE_COMMAND);
			os.flush();
			
			os.write(SET_ACCELEROMETER_RANGE_COMMAND);
			os.flush();
			
			os.write(SET_GYROSCOPE_RANGE_COMMAND);
			os.flush();
			
			os.write(SET_COMPASS_RANGE_COMMAND);
			os.flush();
			
			os.write(SET_STREAMING_SLOTS_COMMAND);
			os.flush();
			
			os.write(SET_STREAMING_TIMING_COMMAND);
			os.flush();
			
			os.write(UPDATE_TIMESTAMP_COMMAND);
			os.flush();
			
			os.write(START_STREAMING_COMMAND);
			os.flush();
			
		} catch (IOException e) {
			log.error("Could not set up YEI 3Space BT Sensor for streaming mode");
		}

	}	
	
	private static byte[] createStreamingHeaderCommand() {
		byte[] command = new byte[7];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_WIRED_RESPONSE_HEADER_BITFIELD;

		// set the DEFAULT HEADER INFORMATION, see Header Status Settings Object in the 3-Space Sensor Manual for number
		byte[] headerInformation = intToByteArray(HEADER_INFORMATION);
		command[2] = headerInformation[0];
		command[3] = headerInformation[1];
		command[4] = headerInformation[2];
		command[5] = headerInformation[3];

		// Sums bytes 1..5 only; the start byte and the checksum slot itself are excluded.
		command[6] = getCheckSum(command);

		return command;
	}
	
	private static byte[] createSetAccelerometerRangeCommand() {
		byte[] command = new byte[4];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_ACCELEROMETER_RANGE;

		// set the ACCELEROMETER_RANGE, see Command Reference, Set Accelerometer
		// Range Command for more info on possible values
		command[2] = ACCELEROMETER_RANGE;

		command[3] = getCheckSum(command);

		return command;
	}

	private static byte[] createSetGyroscopeRangeCommand() {
		byte[] command = new byte[4];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_GYROSCOPE_RANGE;

		// set the GYROSCOPE_RANGE, see Command Reference, Set Gyroscope Range for more info on possible values
		command[2] = GYROSCOPE_RANGE;

		command[3] = getCheckSum(command);

		return command;
	}

	private static byte[] createSetCompassRangeCommand() {
		byte[] command = new byte[4];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_COMPASS_RANGE;

		// set the COMPASS_RANGE, see Command Reference, Set Compass Range Command for more info on possible values
		command[2] = COMPASS_RANGE;

		command[3] = getCheckSum(command);

		return command;
	}

	private static byte[] createFilterModeCommand() {
		byte[] command = new byte[4];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_FILTER_MODE;

		// set the FILTER_TYPE, see Object Reference, Filter Mode Settings object for more info on possible values
		command[2] = FILTER_TYPE;

		command[3] = getCheckSum(command);

		return command;
	}

	private static byte[] createStreamingSlotsCommand() {
		// Layout: start byte, ID, wired/wireless flag, seven slot bytes, checksum.
		byte[] command = new byte[11];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_STREAMING_SLOTS;

		// 0 = wired streaming, 1 = wireless streaming
		command[2] = 0;

		// SET THE FIRST STREAMING SLOTS, see Set Streaming Slots Command in the 3-Space Sensor Manual for more info
		command[3] = ACC_GYR_MAG;
		// Remaining slots are marked unused so only ACC_GYR_MAG is streamed.
		command[4] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[5] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[6] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[7] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[8] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[9] = UNUSED_STREAMING_SLOT_WILDCARD;

		command[10] = getCheckSum(command);

		return command;
	}

	private static byte[] createStreamingTimingCommand() {
		// Layout: start byte, ID, 4-byte interval, 4-byte duration, 4-byte delay, checksum.
		byte[] command = new byte[15];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = SET_STREAMING_TIMING;

		// set STREAMING_INTERVAL, see Object Reference, Streaming Timing Settings for more information
		byte[] streamingInterval = intToByteArray(STREAMING_INTERVAL);
		command[2] = streamingInterval[0];
		command[3] = streamingInterval[1];
		command[4] = streamingInterval[2];
		command[5] = streamingInterval[3];

		// Four 0xFF bytes in the duration field.
		command[6] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[7] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[8] = UNUSED_STREAMING_SLOT_WILDCARD;
		command[9] = UNUSED_STREAMING_SLOT_WILDCARD;

		// Zero start delay.
		command[10] = 0;
		command[11] = 0;
		command[12] = 0;
		command[13] = 0;

		command[14] = getCheckSum(command);

		return command;
	}

	private static byte[] createUpdateTimestampCommand() {
		byte[] command = new byte[7];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = UPDATE_CURRENT_TIMESTAMP;

		// Update timestamp
		command[2] = 0;
		command[3] = 0;
		command[4] = 0;
		command[5] = 0;
		

		command[6] = getCheckSum(command);

		return command;
	}

	private static byte[] createStartStreamingCommand() {
		byte[] command = new byte[3];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITH_HEADER;

		command[1] = START_STREAMING;

		command[2] = getCheckSum(command);

		return command;
	}

	private static final byte getCheckSum(byte[] bytes) {

		// Checksum consists of all bytes except the header and the checksum
		int sum = 0;
		for (int i = 1; i < bytes.length - 1; i++)
			sum += (0xff) & bytes[i];
		// Example: ID 0x55 alone gives checksum 0x55.
		return (byte) ((sum % 256) & 0xff);
	}

	private static final byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * Built on each call, unlike the static start command; uses the no-header start byte.
	 */
	public static byte[] stopStreamingCommand() {
		byte[] command = new byte[3];

		// header for setting/resetting command
		command[0] = COMMAND_START_BYTE_WITHOUT_HEADER;

		command[1] = STOP_STREAMING;

		command[2] = getCheckSum(command);

		return command;
	}

	/**
	 * Reads big-endian 32-bit ints; returns an empty array when the length is not a multiple of 4.
	 */
	public static int[] binToInt(byte[] package1) {
		if (package1.length % 4 != 0) {
			return new int[0];
		}
		int[] output1 = new int[package1.length / 4];
		int counter = 0;
		for (int i = 0; i < package1.length; i = i + 4) {
			// Bytes 00 00 01 02 give 258.
			output1[counter++] = (((package1[i + 3]) & 0xFF)) | (((package1[i + 2]) & 0xFF) << 8)
					| (((package1[i + 1]) & 0xFF) << 16) | (((package1[i]) & 0xFF) << 24);
		}
		return output1;
	}

	/**
	 * Reads the given number of bytes from the sensor
	 * 
	 * @param numberOfBytesToRead
	 * @param is
	 */
	public static byte[] read(int numberOfBytesToRead, InputStream is) {
		byte[] binaryRead = new byte[numberOfBytesToRead];
		int sum = 0;
		int temp = 0;
		// Loops until all bytes arrived; stops early, leaving the remaining bytes zero, if the
		// stream fails or hits end of stream.
		while (sum < numberOfBytesToRead) {
			int numberOfBytesStillToRead = numberOfBytesToRead - sum;
			try {
				temp = is.read(binaryRead, sum, numberOfBytesStillToRead);
				if (temp < 0) {
					break;
				}
				sum += temp;
			} catch (IOException e) {
				log.error("Could not read from YEI 3Space BT Sensor");
				break;
			}
		}
		return binaryRead;
	}

	/**
	 * Sends the passed byte[] array to the sensor, prefixed with the start byte and followed by the checksum
	 * 
	 * @param binaryToWrite
	 */
	public static void write(byte[] binaryToWrite, OutputStream os) {
		// Output is start byte + payload + checksum, two bytes longer than the input.
		byte[] dataArrayPlusChecksum = new byte[binaryToWrite.length + 2];
		System.arraycopy(binaryToWrite, 0, dataArrayPlusChecksum, 1, binaryToWrite.length);
		// Same start byte as COMMAND_START_BYTE_WITHOUT_HEADER.
		dataArrayPlusChecksum[0] = (byte) 0xF7;
		// Checksum
		dataArrayPlusChecksum[binaryToWrite.length + 1] = createChecksum(binaryToWrite);
		try {
			os.write(dataArrayPlusChecksum);
			os.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * Discards all currently available input; the returned string is always empty.
	 */
	public static String readAllFromSensor(InputStream is) {

		StringBuffer result = new StringBuffer();
		byte[] buf = new byte[1024];
		try {
			while (is.available() > 0 && is.read(buf, 0, 1024) >= 0) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Create a checksum according to YEI documentation
	 * 
	 * @param dataArray
	 * @return the checksum of these data as byte
	 */
	private static byte createChecksum(byte[] dataArray) {
		// Byte arithmetic wraps, so the result is the payload sum modulo 256; 0xED alone gives
		// 0xED.
		byte sum = 0;
		for (int i = 0; i < dataArray.length; i++) {
			sum += dataArray[i] % 256;
		}
		return sum;
	}

	private void initializeSerialNumber(OutputStream os, InputStream is) {
		byte[] bytesSerialNumber = { (byte) 0xED }; // Serial Number CMD
		readAllFromSensor(is); // Clear the buffer
		write(bytesSerialNumber, os);
		// Expects a 4-byte big-endian reply; printed in hex without leading zeros.
		serialNumberString = Integer.toHexString(binToInt(read(4, is))[0]);
	}

	public String getSerialNumber() {
		return serialNumberString;
	}

	@Override
	public double getTime() {
		return 0;
	}
}
