package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Polls the device for an orientation quaternion as four big-endian floats.
 */
public class YeiQuaternionCommand extends YeiCommand {

	private static final byte READ_QUATERNION_COMMAND = (byte) 0x00;// 0
	/** index of w-quaternion valus */
	private static final int QUAT_W = 0;
	/** index of x-quaternion valus */
	private static final int QUAT_X = 1;
	/** index of y-quaternion valus */
	private static final int QUAT_Y = 2;
	/** index of z-quaternion valus */
	private static final int QUAT_Z = 3;
	/**
	 * Four slots, matching the 16 byte reply at four bytes per float.
	 */
	private static final int QUAT_LENGTH = QUAT_Z + 1;

	private final byte USB_CHANNEL = (byte) 0xF7;
	private final byte BLUETOOTH_CHANNEL = (byte) 0xF8;

	/** length of quaternion reply */
	private static final int READ_QUATERNION_LENGTH = 16;

	private boolean useUsb = false;

	/**
	 * Use YeiQuaternionCommand(boolean), set the flag to get a USBCommand.
	 * 
	 * @param input channel byte selecting USB or Bluetooth
	 */
	private YeiQuaternionCommand(byte input) {
		if (input == USB_CHANNEL) {
			useUsb = true;
			createUSBCommand();
		} else {
			createBTCommand();
		}
	}

	public YeiQuaternionCommand(boolean useUsb) {
		this.useUsb = useUsb;
		if (useUsb) {
			createUSBCommand();
		} else {
			createBTCommand();
		}
	}

	/**
	 * Creates the Yei3Space Command for the USB-Port.
	 */
	protected void createUSBCommand() {
		COMMAND = new byte[3];
		COMMAND[0] = USB_CHANNEL;
		COMMAND[1] = READ_QUATERNION_COMMAND;
		// The checksum is computed while its own slot is still zero, so it covers only the
		// preceding bytes.
		COMMAND[2] = (byte) createChecksum(COMMAND);
	}

	/**
	 * Creates the Yei3Space Command for the Bluetooth-Port.
	 */
	protected void createBTCommand() {
		COMMAND = new byte[4];
		COMMAND[0] = BLUETOOTH_CHANNEL;
		COMMAND[1] = 0x00;
		COMMAND[2] = READ_QUATERNION_COMMAND;
		COMMAND[3] = (byte) createChecksum(COMMAND);
	}

	@Override
	public Command getInstance() {
		return useUsb ? new YeiQuaternionCommand(USB_CHANNEL)
				: new YeiQuaternionCommand(BLUETOOTH_CHANNEL);
	}

	@Override
	public void execute(OutputStream out, InputStream in) {

		setValid(false);
		data = new double[QUAT_LENGTH];

		byte[] bytes = executePoll(out, in, COMMAND, READ_QUATERNION_LENGTH);

		if (null != bytes) {
			// Values are stored in reply order starting at slot 0.
			for (int i = 0; i < bytes.length; i += 4) {
				// big endian float from 4 bytes
				int accintfloatbits = (bytes[i] << 24)
						| (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff)
						<< 8 | (bytes[i + 3] & 0xff);
				data[i / 4] = Float.intBitsToFloat(accintfloatbits);
			}
			setValid(true);
		}
	}

	@Override
	public String toString() {
		return data[0] + "," + data[1] + "," + data[2] + "," + data[3];
	}

}
