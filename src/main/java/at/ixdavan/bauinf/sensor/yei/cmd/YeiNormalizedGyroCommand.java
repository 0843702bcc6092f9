/*
 * Sends a fixed poll command to the sensor over a USB or Bluetooth frame and decodes the reply
 * into three gyro values. Either constructor picks the channel and builds COMMAND once; execute
 * then hands it to executePoll and turns the first twelve reply bytes into data as big-endian
 * floats, marking the command valid only when a reply arrives.
 */
package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.InputStream;
import java.io.OutputStream;

//Summary:
//Reads 3 floats: gyroscope vector in each axis x, y, z.
public class YeiNormalizedGyroCommand extends YeiCommand{
    private static final byte READ_NORMALIZED_GYRO_COMMAND = (byte) 0x20;//32
    
   /** index of x-gyro */
	private static final int GYRO_X = 0;
	/** index of y-gyro*/
	private static final int GYRO_Y = 1;
	/** index of z-gyro*/
	private static final int GYRO_Z = 2;
	/** array size of GYR data */
	private static final int GYRO_LENGTH = GYRO_Z + 1 ;
    
	private final byte USB_CHANNEL = (byte) 0xF7;
    private final byte BLUETOOTH_CHANNEL = (byte) 0xF8;

    /**
     * The poll requests 36 reply bytes, but execute decodes only the first 12 of them.
     */
    private static final int READ_CORRECTED_MAG_LENGTH = 36;    
    
    private boolean useUsb = false;
    
    /**
     * Use YeiNormalizedGyroCommand(boolean), set the flag to get a USBCommand.
     *
     * @param input channel byte selecting USB or Bluetooth
     */
    private YeiNormalizedGyroCommand(byte input) {
        // getInstance uses this constructor so that a copy keeps the same channel; any byte other
        // than USB_CHANNEL selects Bluetooth.
        if (input == USB_CHANNEL) {
            useUsb = true;
            createUSBCommand();
        } else {
            createBTCommand();
        }
    }
    

    public YeiNormalizedGyroCommand(boolean useUsb) {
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
        // The USB frame is channel byte, command byte, then the checksum, computed over the array
        // while its last slot is still zero.
        COMMAND = new byte[3];
        COMMAND[0] = USB_CHANNEL;
        COMMAND[1] = READ_NORMALIZED_GYRO_COMMAND;
        COMMAND[2] = (byte) createChecksum(COMMAND);
    }

    /**
     * Creates the Yei3Space Command for the Bluetooth-Port.
     */
    protected void createBTCommand() {
        // The Bluetooth frame puts a zero byte after the channel byte, which moves the command to
        // index 2 and the checksum to index 3.
        COMMAND = new byte[4];
        COMMAND[0] = BLUETOOTH_CHANNEL;
        COMMAND[1] = 0x00;
        COMMAND[2] = READ_NORMALIZED_GYRO_COMMAND;
        COMMAND[3] = (byte) createChecksum(COMMAND);
    }
    
	@Override
	public Command getInstance() {
		 return useUsb ? new YeiNormalizedGyroCommand(USB_CHANNEL)
		 : new YeiNormalizedGyroCommand(BLUETOOTH_CHANNEL);
	}

	@Override
	public void execute(OutputStream out, InputStream in) {
        // On a null reply the command stays invalid and data stays all zero.
        setValid(false);
        data = new double[GYRO_LENGTH];
        byte[] bytes = executePoll(out, in, COMMAND, READ_CORRECTED_MAG_LENGTH);

        if (null != bytes) {
            // Shifting bytes[0] left by 24 discards its sign extension, and the other bytes are
            // masked so they stay unsigned; for example, 3F 80 00 00 decodes to 1.0.
            int accgyromagintfloatbits = (bytes[0] << 24) | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
            data[0] = Float.intBitsToFloat(accgyromagintfloatbits);
            accgyromagintfloatbits = (bytes[4] << 24) | (bytes[5] & 0xff) << 16 | (bytes[6] & 0xff) << 8 | (bytes[7] & 0xff);
            data[1] = Float.intBitsToFloat(accgyromagintfloatbits);
            accgyromagintfloatbits = (bytes[8] << 24) | (bytes[9] & 0xff) << 16 | (bytes[10] & 0xff) << 8 | (bytes[11] & 0xff);
            data[2] = Float.intBitsToFloat(accgyromagintfloatbits);
            setValid(true);
        }
	}
	
	@Override
	public String toString() {
		return data[0] + "," + data[1] + "," + data[2];
	}

}
