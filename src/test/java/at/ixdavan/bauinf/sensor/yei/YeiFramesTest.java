/*
 * Checks YeiContinuousAgent and YeiDataCommand against scripted 3-Space sensor traffic. The agent
 * asks for the serial number, sends its settings, starts streaming and decodes the frames; a frame
 * whose serial has bytes above 0x7F must still match. frame builds one streamed response, and
 * SERIAL is the serial the device answers with and every frame carries.
 */
package at.ixdavan.bauinf.sensor.yei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.YeiContinuousAgent;
import at.ixdavan.bauinf.sensor.yei.cmd.YeiDataCommand;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.Test;

public class YeiFramesTest {

	private static final YeiDataConfig CONFIG = YeiDataConfig.YEI_CONFIG;
	private static final byte[] SERIAL = { 0x1A, 0x2B, 0x3C, 0x4D };

	/** A streamed response: success, big-endian time [us], payload checksum, serial, length, 13 big-endian floats. */
	static byte[] frame(int timeMicros) {
		// The payload checksum is the low byte of the sum of the 52 payload bytes; header bytes
		// are not included.
		ByteBuffer payload = ByteBuffer.allocate(52);
		payload.putFloat(0.1f).putFloat(0.2f).putFloat(0.3f).putFloat(0.9f); // quaternion x, y, z, w
		payload.putFloat(0.01f).putFloat(0.02f).putFloat(0.03f); // gyro
		payload.putFloat(0f).putFloat(0.5f).putFloat(1f); // acc [g]
		payload.putFloat(0.4f).putFloat(0.0f).putFloat(-0.2f); // compass
		int sum = 0;
		for (byte b : payload.array()) {
			sum += b & 0xFF;
		}
		ByteBuffer frame = ByteBuffer.allocate(11 + 52);
		// The 11 header bytes are success byte 0, the 4-byte time, the checksum, the 4-byte serial
		// and the length 52; the payload follows.
		frame.put((byte) 0).putInt(timeMicros).put((byte) sum).put(SERIAL).put((byte) 52).put(payload.array());
		return frame.array();
	}

	@Test
	public void agentConfiguresTheSensorThenReadsItsStream() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		// The device answers the serial query with SERIAL, the same four bytes that every frame
		// carries.
		device.answer(new byte[] { (byte) 0xF7, (byte) 0xED, (byte) 0xED }, SERIAL);
		ByteBuffer stream = ByteBuffer.allocate(7 * 63);
		for (int i = 0; i < 7; i++) {
			stream.put(frame(1000000 + 10000 * i));
		}
		// The start-stream request is answered with seven frames back to back, 10000 us apart,
		// starting at 1 s.
		device.answer(new byte[] { (byte) 0xF9, 0x55, 0x55 }, stream.array());

		YeiContinuousAgent agent = new YeiContinuousAgent(device, new SensorId(SensorType.YEI_3SPACE_BT, "test"),
				new YeiDataCommand(CONFIG), new YeiProcessingStrategy(false), 2);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		// the settings go out before streaming starts: filter mode Kalman, accelerometer range 8 g
		assertTrue(device.written().contains(ScriptedDevice.text(new byte[] { (byte) 0xF7, 0x7B, 0x02, 0x7D })));
		assertTrue(device.written().contains(ScriptedDevice.text(new byte[] { (byte) 0xF7, 0x79, 0x02, 0x7B })));
		double[] first = ((YeiDataCommand) chunk[0]).data;
		double[] second = ((YeiDataCommand) chunk[1]).data;
		// Worked: frames 10000 us apart give 0.01 s. The quaternion w, 0.9, lands at index 10 and
		// x, 0.1, at index 11. Gyro y 0.02 is kept, 1 g on acc z becomes 9.81, and compass z -0.2
		// stays -0.2.
		assertEquals(0.01, second[CONFIG.TIME] - first[CONFIG.TIME], 1e-6);
		assertEquals(0.9, second[10], 1e-6);
		assertEquals(0.1, second[11], 1e-6);
		assertEquals(0.02, second[CONFIG.ACC_GYRO_MAG + 4], 1e-6);
		assertEquals(9.81, second[CONFIG.ACC_GYRO_MAG + 2], 1e-6);
		assertEquals(-0.2, second[CONFIG.ACC_GYRO_MAG + 8], 1e-6);
	}

	@Test
	public void aSerialNumberWithBytesAbove7FIsMatched() {
		byte[] frame = frame(3000000);
		// Offset 6 follows the success byte, time and checksum. 0x9A and 0xBC are negative as Java
		// bytes, yet they must still match the lower-case hex serial.
		System.arraycopy(new byte[] { (byte) 0x9A, (byte) 0xBC, 0x3C, 0x4D }, 0, frame, 6, 4);
		YeiDataCommand cmd = new YeiDataCommand(CONFIG);
		cmd.initializeWithSerialNumber("9abc3c4d");
		// execute gets a null output stream and reads the single frame; 3000000 us becomes 3.0 s.
		cmd.execute(null, new ByteArrayInputStream(frame));

		assertTrue(cmd.isValid());
		assertEquals(3.0, cmd.data[CONFIG.TIME], 1e-9);
	}
}
