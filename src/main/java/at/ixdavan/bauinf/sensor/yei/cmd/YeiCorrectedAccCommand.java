/*
 * Builds one poll frame at construction, for either the USB or the Bluetooth channel, and sends it
 * through YeiCommand.executePoll on each execute. The 12-byte reply is decoded into three axis
 * floats, each scaled by 9.81 and stored in data. getInstance returns a fresh command on the same
 * channel, and toString prints the values from the last execute.
 */
package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

public class YeiCorrectedAccCommand extends YeiCommand {

	private static final byte READ_CORRECTED_ACC_COMMAND = (byte) 0x27;
	private static final int READ_CORRECTED_ACC_LENGTH = 12;
	private static final int ACC_X = 0;
	private static final int ACC_Y = 1;
	private static final int ACC_Z = 2;
	private static final int ACC_LENGTH = ACC_Z + 1;
	private final float GRAVITY_CONSTANT = 9.81F;
	private final byte USB_CHANNEL = -9;
	private final byte BLUETOOTH_CHANNEL = -8;
	private boolean useUsb = false;

	/**
	 * Any channel other than USB_CHANNEL builds the Bluetooth frame.
	 */
	private YeiCorrectedAccCommand(byte channel) {
		if (channel == USB_CHANNEL) {
			useUsb = true;
			createUSBCommand();
		} else {
			createBTCommand();
		}
	}

	public YeiCorrectedAccCommand(boolean useUsb) {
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
		COMMAND[1] = READ_CORRECTED_ACC_COMMAND;
		// createChecksum skips byte 0 and the last byte, so only 0x27 is summed here, giving
		// checksum 0x27.
		COMMAND[2] = (byte) createChecksum(COMMAND);
	}

	@Override
	protected void createBTCommand() {
		// init the command + checksum
		// -8 is channel identifier
		COMMAND = new byte[4];
		COMMAND[0] = BLUETOOTH_CHANNEL;
		COMMAND[1] = 0x00; // Broadcast address
		COMMAND[2] = READ_CORRECTED_ACC_COMMAND;
		// Bytes 1 and 2 are summed, 0x00 + 0x27 = 0x27, so both frames end with the same checksum.
		COMMAND[3] = (byte) createChecksum(COMMAND);
	}

	@Override
	public Command getInstance() {
		return useUsb ? new YeiCorrectedAccCommand(USB_CHANNEL) : new YeiCorrectedAccCommand(BLUETOOTH_CHANNEL);
	}

	@Override
	public void execute(OutputStream os, InputStream is) {
		// The result is marked valid whenever a reply array comes back; executePoll gives null
		// only if the write fails before allocation, and bytes it did not receive stay zero.
		setValid(false);
		data = new double[ACC_LENGTH];
		int bitsX, bitsY, bitsZ;
		byte[] dataFromSensor = executePoll(os, is, COMMAND, READ_CORRECTED_ACC_LENGTH);
		if (dataFromSensor != null) {
			// Each axis is four big-endian bytes of float bits: 3F 80 00 00 gives 1.0f, which is
			// stored as 9.81.
			bitsX = (dataFromSensor[0] << 24) | ((dataFromSensor[1] & 0xff) << 16) | ((dataFromSensor[2] & 0xff) << 8)
					| (dataFromSensor[3] & 0xff);
			data[ACC_X] = Float.intBitsToFloat(bitsX) * GRAVITY_CONSTANT;
			bitsY = (dataFromSensor[4] << 24) | ((dataFromSensor[5] & 0xff) << 16) | ((dataFromSensor[6] & 0xff) << 8)
					| (dataFromSensor[7] & 0xff);
			data[ACC_Y] = Float.intBitsToFloat(bitsY) * GRAVITY_CONSTANT;
			bitsZ = (dataFromSensor[8] << 24) | ((dataFromSensor[9] & 0xff) << 16) | ((dataFromSensor[10] & 0xff) << 8)
					| (dataFromSensor[11] & 0xff);
			data[ACC_Z] = Float.intBitsToFloat(bitsZ) * GRAVITY_CONSTANT;
			setValid(true);
		}
	}

	@Override
	public String toString() {
		return (data[ACC_X] + "," + data[ACC_Y] + "," + data[ACC_Z]);
	}
}
