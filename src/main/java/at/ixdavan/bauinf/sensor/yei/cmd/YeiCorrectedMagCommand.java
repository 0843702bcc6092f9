/*
 * Polls the sensor once per execute for three corrected magnetometer axes, using a frame built at
 * construction for either the USB or the Bluetooth channel. The reply goes through
 * YeiCommand.executePoll, and its 12 bytes are decoded into three floats stored unscaled in data.
 * getInstance returns a fresh command on the same channel.
 */
package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class YeiCorrectedMagCommand extends YeiCommand {

	private static final byte READ_CORRECTED_MAG_COMMAND = (byte) 0x28;
	private static final int READ_CORRECTED_MAG_LENGTH = 12;
	private static final int MAG_X = 0;
	private static final int MAG_Y = 1;
	private static final int MAG_Z = 2;
	private static final int MAG_LENGTH = MAG_Z + 1;
	private final byte USB_CHANNEL = -9;
	private final byte BLUETOOTH_CHANNEL = -8;
	private boolean useUsb = false;

	/**
	 * Used only by getInstance; any value other than USB_CHANNEL selects the Bluetooth frame.
	 */
	private YeiCorrectedMagCommand(byte channel) {
		if (channel == USB_CHANNEL) {
			useUsb = true;
			createUSBCommand();
		} else {
			createBTCommand();
		}
	}

	public YeiCorrectedMagCommand(boolean useUsb) {
		this.useUsb = useUsb;
		if (useUsb) {
			createUSBCommand();
		} else {
			createBTCommand();
		}
	}

	@Override
	protected void createUSBCommand() {
		// init the command + checksum
		// -9 is channel identifier
		COMMAND = new byte[3];
		COMMAND[0] = USB_CHANNEL;
		COMMAND[1] = READ_CORRECTED_MAG_COMMAND;
		// Only byte 1 is summed, so the checksum is 0x28.
		COMMAND[2] = (byte) createChecksum(COMMAND);
	}

	@Override
	protected void createBTCommand() {
		// init the command + checksum
		// -8 is channel identifier
		COMMAND = new byte[4];
		COMMAND[0] = BLUETOOTH_CHANNEL;
		COMMAND[1] = 0x00; // Broadcast address
		COMMAND[2] = READ_CORRECTED_MAG_COMMAND;
		// 0x00 + 0x28 = 0x28, so the checksum matches the USB frame's.
		COMMAND[3] = (byte) createChecksum(COMMAND);
	}

	@Override
	public Command getInstance() {
		return useUsb ? new YeiCorrectedMagCommand(USB_CHANNEL) : new YeiCorrectedMagCommand(BLUETOOTH_CHANNEL);
	}

	@Override
	public void execute(OutputStream os, InputStream is) {
		// Valid is set again only when executePoll returns an array, and bytes that never arrived
		// decode as zero.
		setValid(false);
		data = new double[MAG_LENGTH];
		int bitsX, bitsY, bitsZ;
		byte[] dataFromSensor = executePoll(os, is, COMMAND, READ_CORRECTED_MAG_LENGTH);
		if (dataFromSensor != null) {
			// Byte 0 needs no mask, because shifting it by 24 drops its sign-extended upper bits;
			// 3F 80 00 00 gives 1.0f.
			bitsX = (dataFromSensor[0] << 24) | ((dataFromSensor[1] & 0xff) << 16) | ((dataFromSensor[2] & 0xff) << 8)
					| (dataFromSensor[3] & 0xff);
			data[MAG_X] = Float.intBitsToFloat(bitsX);
			bitsY = (dataFromSensor[4] << 24) | ((dataFromSensor[5] & 0xff) << 16) | ((dataFromSensor[6] & 0xff) << 8)
					| (dataFromSensor[7] & 0xff);
			data[MAG_Y] = Float.intBitsToFloat(bitsY);
			bitsZ = (dataFromSensor[8] << 24) | ((dataFromSensor[9] & 0xff) << 16) | ((dataFromSensor[10] & 0xff) << 8)
					| (dataFromSensor[11] & 0xff);
			data[MAG_Z] = Float.intBitsToFloat(bitsZ);
			setValid(true);
		}
	}

	@Override
	public String toString() {
		// Reports the three axes from the latest execute, separated by commas.
		return (data[MAG_X] + "," + data[MAG_Y] + "," + data[MAG_Z]);
	}
}
