package at.ixdavan.bauinf.sensor.yei.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Base for polled sensor reads: subclasses fill COMMAND in their constructor and decode the reply
 * into data in execute.
 */
public abstract class YeiCommand extends Command {

	protected byte[] COMMAND;
	protected double[] data;
	private double timestamp;

	private static final Logger log = Logger.getLogger(YeiCommand.class);

	protected abstract void createUSBCommand();

	protected abstract void createBTCommand();

	/**
	 * @return the timestamp
	 */
	@Override
	public double getTime() {
		return timestamp;
	}

	/**
	 * Returns a partially filled array if the write or a read throws or the stream ends, and null
	 * only if the write fails before allocation.
	 */
	protected byte[] executePoll(OutputStream os, InputStream is, byte[] toWrite, int length) {
		byte[] data = null;
		try {
			os.write(toWrite);
			os.flush();
			int offset = 0;
			data = new byte[length];
			do {
				// read may return fewer bytes than requested, so the loop keeps filling from
				// offset until length bytes arrived or the stream ends.
				int l = is.read(data, offset, data.length - offset);
				if (l < 0) {
					break;
				}
				offset += l;
			} while (offset < length);
		} catch (IOException e) {
			log.error("Error while reading data from YEI 3Space BT Sensor");
		}
		return data;
	}

	protected static int createChecksum(byte[] data) {
		// Checksum consists of all bytes except the header and the checksum
		int sum = 0;
		// Skips index 0 (start byte) and the last slot, which holds the checksum itself.
		for (int i = 1; i < data.length - 1; i++) {
			sum += (0xff) & data[i];
		}
		// Example: bytes 0x27 and 0x00 give 39.
		return (sum % 256) & 0xff;
	}

}
