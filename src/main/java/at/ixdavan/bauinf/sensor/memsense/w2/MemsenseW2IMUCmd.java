package at.ixdavan.bauinf.sensor.memsense.w2;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.ConversionUtil;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd;
import at.ixdavan.bauinf.sensor.memsense.converter.BTImuTimeDataConverter;
import at.ixdavan.bauinf.sensor.memsense.converter.MemSenseDataConverterStrategy;
import at.ixdavan.bauinf.sensor.memsense.w2.converter.BTImuW2AccDataConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.converter.BTImuW2GyroDataConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.converter.BTImuW2MagnetometerDataConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.converter.BTImuW2PressureDataConverter;
import at.ixdavan.bauinf.sensor.memsense.w2.converter.BTImuW2TemperatureDataConverter;
import at.ixdavan.bauinf.utils.ArrayDataInput;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * One reply packet of the W2 data acquisition command, decoded into physical values in enum order;
 * also converts between commands and file rows.
 */
public class MemsenseW2IMUCmd extends Command implements CommandConverter {

	private static final Logger log = Logger.getLogger(MemsenseW2IMUCmd.class);

	/**
	 * -------------------------------------------------------
	 * <br> <b>Description</b>: 
	 * <br>
	 * This class represents the structure of the replies of the data acquisition command where the MemSense W2 sensor
	 * sends back three orthogonal acceleration data, three orthogonal gyroscope data, three orthogonal magnetic flux data, temperature data, pressure data 
	 * and timer tick data to the host. Furthermore, it provides a function to receive this reply and converts its content to physical data.
	 * <br> <b>Details on replied format</b>: 
	 * <br> 
	 * <br> <b>Header:</b>
	 * <br>4			Bytes of preamble pattern 0xff.
	 * <br>8			Bits of the packet length (byte index 4).
	 * <br> 
	 * <br> <b>Payload</b> (byte index of the most significant byte):
	 * <br>7			16 bits internal timer value [counts].
	 * <br>13, 15, 17	16 bits each representing rate of rotation around the X, Y and Z axis.
	 * <br>19, 21, 23	16 bits each representing acceleration along the X, Y and Z axis.
	 * <br>25, 27, 29	16 bits each representing magnetic flux density along the X, Y and Z axis.
	 * <br>31			16 bits representing temperature.
	 * <br>34			24 bits representing pressure.
	 * <br>The last byte holds the checksum (low byte of the sum of all preceding bytes).
	 * -------------------------------------------------------
	 */
	private static final ArrayDataInput INPUT_READER = new ArrayDataInput(new int[] {  }, 0);
	
	private static final int RAW_TIME_MSB_PACKET_IDX = 7;
	
	private static final int RAW_GYROX_MSB_PACKET_IDX = 13;
	private static final int RAW_GYROY_MSB_PACKET_IDX = 15;
	private static final int RAW_GYROZ_MSB_PACKET_IDX = 17;
	
	private static final int RAW_ACCX_MSB_PACKET_IDX = 19;
	private static final int RAW_ACCY_MSB_PACKET_IDX = 21;
	private static final int RAW_ACCZ_MSB_PACKET_IDX = 23;
	
	private static final int RAW_MAGNX_MSB_PACKET_IDX = 25;
	private static final int RAW_MAGNY_MSB_PACKET_IDX = 27;
	private static final int RAW_MAGNZ_MSB_PACKET_IDX = 29;
	
	private static final int RAW_TEMPERATURE_MSB_PACKET_IDX = 31;
	private static final int RAW_PRESSURE_MSB_PACKET_IDX = 34;

	public static final int PREAMBLE_BYTE = 0xFF;
	public static final int PACKET_LENGTH_INDEX = 4;
	public static final int CHECKSUM_LENGTH = 1;
	// the 24-bit pressure field is the last payload field, followed by the checksum
	private static final int MIN_PACKET_LENGTH = RAW_PRESSURE_MSB_PACKET_IDX + 3 + CHECKSUM_LENGTH;
	
	private int completePacketLength = -1;
	private int headerLength = -1;

	private int[] message = null;
	
	/**
	 * Also assigns USED_SAMPLE_RATE_Hz. Later changes via converterChangeNeeded update only
	 * USED_SAMPLE_RATE_Hz, so SAMPLING_RATE, SAMPLE_COUNT_SCALE and CYCLE_TIME keep the rate read
	 * at class load.
	 */
	public static final int SAMPLING_RATE = MemsenseW2IMUCmd.USED_SAMPLE_RATE_Hz = 
		PrefsRepository.getPrefs("General").getInt("memsense_w2_sample_rate_Hz", 100);
	
	public static final double SAMPLE_COUNT_SCALE = 1.0 / SAMPLING_RATE; 
	public static final int MAX_TIMER_TICKS = 0x10000;
	/**
	 * Time for one full 16-bit timer cycle: at 100 Hz, 65536 * 0.01 = 655.36 seconds.
	 */
	public static final double CYCLE_TIME = MAX_TIMER_TICKS * SAMPLE_COUNT_SCALE;
	
	public static int USED_GYRO_RANGE_deg_per_sec = 
		PrefsRepository.getPrefs("General").getInt("memsense_w2_gyro_range_deg_per_sec", 2000);
	public static int USED_ACC_RANGE_g = 
		PrefsRepository.getPrefs("General").getInt("memsense_w2_acc_range_g", 16);
	public static int USED_SAMPLE_RATE_Hz;
	
	public static enum MEMSENSE_W2_DATA {
		// time
		TIME(RAW_TIME_MSB_PACKET_IDX, 2, BTImuTimeDataConverter.getInstance()),
		
		// first the accelerometer values
		ACCX(RAW_ACCX_MSB_PACKET_IDX, 2, BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g)), 
		ACCY(RAW_ACCY_MSB_PACKET_IDX, 2, BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g)), 
		ACCZ(RAW_ACCZ_MSB_PACKET_IDX, 2, BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g)), 

		// ..then the gyroscope values
		GYROX(RAW_GYROX_MSB_PACKET_IDX, 2, BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec)), 
		GYROY(RAW_GYROY_MSB_PACKET_IDX, 2, BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec)), 
		GYROZ(RAW_GYROZ_MSB_PACKET_IDX, 2, BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec)), 
		
		// ..finally the magnetometer values, temperature and pressure data
		MAGNX(RAW_MAGNX_MSB_PACKET_IDX, 2, BTImuW2MagnetometerDataConverter.getInstance()), 
		MAGNY(RAW_MAGNY_MSB_PACKET_IDX, 2, BTImuW2MagnetometerDataConverter.getInstance()), 
		MAGNZ(RAW_MAGNZ_MSB_PACKET_IDX, 2, BTImuW2MagnetometerDataConverter.getInstance()),
		TEMP(RAW_TEMPERATURE_MSB_PACKET_IDX, 2, BTImuW2TemperatureDataConverter.getInstance()),
		PRESSURE(RAW_PRESSURE_MSB_PACKET_IDX, 3, BTImuW2PressureDataConverter.getInstance());

		/**
		 * Equals the ordinal, so declaration order fixes the position in the data array and in
		 * file rows; reordering constants changes the file layout.
		 */
		private int dataArrIdx;
		private int rawPacketIdx;
		private int rawPacketBytesCount;
		
		private MemSenseDataConverterStrategy rawToDataConverter;
		
		private MEMSENSE_W2_DATA(int rawPacketIdx, int rawPacketBytesCount, MemSenseDataConverterStrategy rawToDataConverter) {
			dataArrIdx = ordinal();
			this.rawPacketIdx = rawPacketIdx;
			this.rawToDataConverter = rawToDataConverter;
			this.rawPacketBytesCount = rawPacketBytesCount;
		}

		public int getDataArrIdx() {
			return dataArrIdx;
		}
		
		public int getRawPacketIdx() {
			return rawPacketIdx;
		}
		
		public int getRawPacketBytesCount() {
			return rawPacketBytesCount;
		}

		public MemSenseDataConverterStrategy converter() {
			return rawToDataConverter;
		}
		
		public static int getLength() {
			return values().length;
		}

		/**
		 * 
		 * @return column header line for data files: "#" followed by each field name and
		 * its physical unit, every entry terminated by a tab
		 */
		public static String getPhysicalDataDescriptionLine() {
			// Column count and names come from MemSenseWirelessIMUCmd.MEMSENSE_DATA, not from this
			// enum.
			int countOfDataTypes = MemSenseWirelessIMUCmd.MEMSENSE_DATA.getLength();
			String[] dataDescription = new String[countOfDataTypes];

			for (MemSenseWirelessIMUCmd.MEMSENSE_DATA sensorData : MemSenseWirelessIMUCmd.MEMSENSE_DATA.values()) {
				dataDescription[sensorData.getDataArrIdx()] = sensorData.toString() + " " + sensorData.converter().getPhysicalUnit();
			}

			String headerDescription = "#";
			for (int dataCount = 0; dataCount < countOfDataTypes; dataCount++) {
				headerDescription += dataDescription[dataCount] + '\t';
			}

			return headerDescription;
		}

		/**
		 * Rereads the preferences and swaps only the acceleration and gyroscope converters;
		 * magnetometer, temperature, pressure and time converters stay as created.
		 */
		public static void converterChangeNeeded() {
			USED_GYRO_RANGE_deg_per_sec = PrefsRepository.getPrefs("General").getInt("memsense_w2_gyro_range_deg_per_sec", 2000);
			USED_ACC_RANGE_g = PrefsRepository.getPrefs("General").getInt("memsense_w2_acc_range_g", 16);
			USED_SAMPLE_RATE_Hz = PrefsRepository.getPrefs("General").getInt("memsense_w2_sample_rate_Hz", 100);

			ACCX.rawToDataConverter = BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g); 
			ACCY.rawToDataConverter = BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g); 
			ACCZ.rawToDataConverter = BTImuW2AccDataConverter.getInstance(USED_ACC_RANGE_g); 
			GYROX.rawToDataConverter = BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec); 
			GYROY.rawToDataConverter = BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec); 
			GYROZ.rawToDataConverter = BTImuW2GyroDataConverter.getInstance(USED_GYRO_RANGE_deg_per_sec);
		}
	}

	/**
	 * order of this array follows the order of {@link MEMSENSE_W2_DATA}:
	 * <br>time
	 * <br>accelerometer [X, Y, Z]
	 * <br>gyroscope [X, Y, Z]
	 * <br>magnetometer [X, Y, Z]
	 * <br>temperature
	 * <br>pressure
	 */
	public double[] data = new double[MEMSENSE_W2_DATA.getLength()];

	private int rawPacketPayload = 0;
	private double physicalData = 0;

	@Override
	public void execute(OutputStream sensor, InputStream input) {
		if (readMessage(input)) {
			// A fresh array per packet, so a data array handed out for an earlier packet is not
			// overwritten.
			data = new double[MEMSENSE_W2_DATA.getLength()];
			for (MEMSENSE_W2_DATA sensorData : MEMSENSE_W2_DATA.values()) {
				// Fields of 2 bytes are read as shorts, any other length as a 24-bit integer; both
				// read from the most significant byte index.
				rawPacketPayload =
					(sensorData.rawPacketBytesCount == 2)
					?	(int) ConversionUtil.readShort(message, sensorData.getRawPacketIdx())
					:	ConversionUtil.read24BitInt(message, sensorData.getRawPacketIdx());
				physicalData = sensorData.converter().convertToPhysicalValue(rawPacketPayload);
				data[sensorData.getDataArrIdx()] = physicalData;
			}
		}
	}

	@Override
	public Command getInstance() {
		return new MemsenseW2IMUCmd();
	}

	@Override
	public double getTime() {
		return data[MEMSENSE_W2_DATA.TIME.getDataArrIdx()];
	}

	/**
	 * Returns true only when the header, the remaining bytes and the checksum all succeed; on
	 * failure message is null and the command is invalid.
	 */
	private boolean readMessage(InputStream input) {
		setValid(false);
		message = readHeader(input);

		if (message != null) {
			// The length byte counts the whole packet including the header, so only the difference
			// is still to be read.
			message = (completePacketLength >= MIN_PACKET_LENGTH)
				? completeMessage(input, message, completePacketLength - headerLength)
				: null;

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
				// Logs at error level, but only when debug logging is enabled.
				log.error("read header returned null");
			}
		}
		return isValid();
	}

	/**
	 * Returns a new array holding the header followed by the missing bytes, or null if the stream
	 * delivers fewer bytes or throws.
	 */
	private final static int[] completeMessage(InputStream input, int[] message, final int missingBytes) {
		int[] result = null;
		if (message == null) {
			return null;
		}
		int[] input_message = new int[message.length + missingBytes];
		System.arraycopy(message, 0, input_message, 0, message.length);
		try {
			if (readData(input, input_message, message.length, missingBytes) == missingBytes) {
				result = input_message;
			}
		} catch (IOException e) {
			log.error("could not execute commmand", e);
		}
		return result;
	}

	/**
	 * The checksum byte must equal the low byte of the sum of all preceding bytes; for example a
	 * sum of 0x1234 needs a checksum of 0x34.
	 */
	private final static boolean isCheckSumOk(int[] message) {
		boolean result = false;
		int sum = 0;
		for (int idx = 0; idx < message.length - CHECKSUM_LENGTH; idx++) {
			sum += message[idx];
		}
		if ((sum & 0xFF) == message[message.length - CHECKSUM_LENGTH]) {
			result = true;
		}
		return result;
	}

	private final int[] readHeader(InputStream input) {
		int[] header = new int[] { PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE, PREAMBLE_BYTE };
		// preamble plus the packet length byte
		headerLength = PACKET_LENGTH_INDEX + 1;
		// Waits on the stream for the four 0xFF preamble bytes and returns them together with the
		// length byte.
		int[] result = super.executeContinous(input, header, headerLength);
		if (result == null) {
			return null;
		} 
		completePacketLength = result[PACKET_LENGTH_INDEX];

		return result;
	}

	public static double[] commandToFileFormat(MemsenseW2IMUCmd command) {
		return command.data;
	}

	@Override
	public MemsenseW2IMUCmd fileToCommandFormat(double[] values) {
		MemsenseW2IMUCmd result = new MemsenseW2IMUCmd();
		// A row of the wrong length gives null instead of a partly filled command.
		if (MEMSENSE_W2_DATA.getLength() == values.length) {
			System.arraycopy(values, 0, result.data, 0, MEMSENSE_W2_DATA.getLength());
		} else {
			result = null;
		}
		return result;
	}
}
