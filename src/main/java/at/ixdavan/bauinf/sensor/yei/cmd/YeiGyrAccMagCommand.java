package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Polls the device for accelerometer, gyro and magnetometer vectors as nine big-endian floats.
 */
public class YeiGyrAccMagCommand extends YeiCommand {
	
    private static final byte READ_GYRO_ACC_MAG_COMMAND = (byte) 0x20;//32
    
    private final int READ_GYRO_ACC_MAG_REPLY_LENGTH = 36;
    
    /** array size of ACC+GYR+MAG data */
    private static final int ACCGYRMAG_LENGTH = 9;	
    
	/** index of x-acceleration */
	private static final int ACC_X = 0;
	/** index of y-acceleration */
	private static final int ACC_Y = 1;
	/** index of z-acceleration */
	private static final int ACC_Z = 2;
	/** index of x-gyro-raw */
	private static final int GYRO_X = ACC_Z + 1;
	/** index of y-gyro-raw */
	private static final int GYRO_Y = ACC_Z + 2;
	/** index of z-gyro-raw */
	private static final int GYRO_Z = ACC_Z + 3;
	/** index of x-magnet */
	private static final int MAGNET_X = ACC_Z + 4;
	/** index of y-magnet */
	private static final int MAGNET_Y = ACC_Z + 5;
	/** index of z-magnet */
	private static final int MAGNET_Z = ACC_Z + 6;
	
    private final byte USB_CHANNEL = (byte) 0xF7;
    private final byte BLUETOOTH_CHANNEL = (byte) 0xF8;
    
    boolean useUsb = false;

    /**
     * Use YeiGyrAccMagCommand(boolean), set the flag to get a USBCommand.
     *
     * @param input channel byte selecting USB or Bluetooth
     */
    private YeiGyrAccMagCommand(byte input) {
        this.useUsb = input == USB_CHANNEL;
        if (input == USB_CHANNEL) {
            createUSBCommand();
        } else {
            createBTCommand();
        }
    }

    public YeiGyrAccMagCommand(boolean useUsb) {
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
        COMMAND[1] = READ_GYRO_ACC_MAG_COMMAND;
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
        // Bluetooth framing inserts an extra zero byte after the channel byte, shifting the
        // command byte to index 2.
        COMMAND[1] = 0x00;
        COMMAND[2] = READ_GYRO_ACC_MAG_COMMAND;
        COMMAND[3] = (byte) createChecksum(COMMAND);
    }    
    
	@Override
	public Command getInstance() {
		// Creates a fresh command with the same channel and rebuilt command bytes.
		return useUsb ? new YeiGyrAccMagCommand(USB_CHANNEL) : new YeiGyrAccMagCommand(BLUETOOTH_CHANNEL);
	}

	@Override
	public void execute(OutputStream out, InputStream in) {
		setValid(false);
		data = new double[ACCGYRMAG_LENGTH];
		byte[] bytes = executePoll(out, in, COMMAND,
				READ_GYRO_ACC_MAG_REPLY_LENGTH);

		if (null != bytes) {
			// Decodes every four reply bytes as one float; the 36 byte reply fills the nine slots
			// exactly.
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
    	StringBuilder sb = new StringBuilder();
        sb.append(data[0]);
        sb.append(",");
        sb.append(data[1]);
        sb.append(",");
        sb.append(data[2]);
        sb.append(",");
        // now the gyroData
        sb.append(data[3]);
        sb.append(",");
        sb.append(data[4]);
        sb.append(",");
        sb.append(data[5]);
        sb.append(",");
        // now the magnetometer data
        sb.append(data[6]);
        sb.append(",");
        sb.append(data[7]);
        sb.append(",");
        sb.append(data[8]);
        return sb.toString();
    }

}
