/*
 * Checks LPMS LP-BUS decoding by writing data frames byte by byte, reading them through a
 * ContinuousAgent with LpmsData and LpmsStrategy, and comparing the converted sample arrays. The
 * @Before method registers the empty "General" prefs that every read needs. frame builds one frame
 * with a good or spoiled checksum, and read returns the first chunk of the requested size.
 */
package at.ixdavan.bauinf.sensor.lpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.lpms.cmd.LpmsData;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class LpmsFramesTest {

	private static final LpmsDataConfig CONFIG = LpmsDataConfig.LPMS_CONFIG;

	@Before
	public void generalPrefs() {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
	}

	/** An LP-BUS data frame: start byte, id 1, command 9, length, little-endian floats, checksum, end. */
	static byte[] frame(float time, boolean goodChecksum) {
		ByteBuffer payload = ByteBuffer.allocate(96).order(ByteOrder.LITTLE_ENDIAN);
		payload.putFloat(0, time);
		payload.putFloat(4, 0.1f).putFloat(8, 0.2f).putFloat(12, 0.3f); // gyro
		payload.putFloat(16, 0f).putFloat(20, 0f).putFloat(24, 1f); // acc [g]
		payload.putFloat(28, 40f).putFloat(32, 0f).putFloat(36, -20f); // magnetometer
		payload.putFloat(52, 0.5f).putFloat(56, 0.25f).putFloat(60, 0.125f).putFloat(64, 1f); // quaternion
		payload.putFloat(92, 980.5f); // pressure
		// The 107 bytes are 7 header bytes (0x3A, then id, command and length as little-endian
		// shorts), 96 payload bytes, the checksum short and CR LF.
		ByteBuffer frame = ByteBuffer.allocate(7 + 96 + 4).order(ByteOrder.LITTLE_ENDIAN);
		frame.put((byte) 0x3A).putShort((short) 1).putShort((short) 9).putShort((short) 96).put(payload.array());
		int sum = 0;
		// The sum starts at byte 1, skipping the 0x3A start byte, and stops before the checksum;
		// adding 1 for a bad frame makes the checksum mismatch.
		for (int i = 1; i < 7 + 96; i++) {
			sum += frame.get(i) & 0xFF;
		}
		frame.putShort((short) (goodChecksum ? sum : sum + 1)).put((byte) 0x0D).put((byte) 0x0A);
		return frame.array();
	}

	private static Command[] read(ScriptedDevice device, int samples) throws InterruptedException {
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.LPMS_B_BT, "test"),
				new LpmsData(CONFIG), new LpmsStrategy(), samples);
		Command[] chunk = ScriptedDevice.firstChunk(agent);
		assertNotNull(chunk);
		return chunk;
	}

	@Test
	public void lpBusFramesBecomeSamplesAfterTheDiscardedOnes() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		for (int i = 0; i < 7; i++) {
			device.send(frame(0.01f * i, true));
		}
		Command[] chunk = read(device, 2);

		double[] first = ((LpmsData) chunk[0]).data;
		double[] second = ((LpmsData) chunk[1]).data;
		// The first time is compared with the wall clock in seconds, within 5 s, so sample times
		// are not the 0.00 to 0.06 sensor times written into the frames.
		assertEquals(System.currentTimeMillis() / 1000d, first[CONFIG.TIME], 5);
		assertEquals(0.01, second[CONFIG.TIME] - first[CONFIG.TIME], 1e-6);
		// Worked conversions: 1 g on acc z becomes -9.81, gyro y 0.2 stays 0.2, and magnetometer z
		// -20 becomes -0.2. The quaternion's fourth float, 1, lands at index 10, and its second
		// float, 0.25, lands at index 12 as -0.25. Pressure 980.5 becomes 98050.
		assertEquals(-9.81, second[CONFIG.ACC_GYRO_MAG + 2], 1e-6);
		assertEquals(0.2, second[CONFIG.ACC_GYRO_MAG + 4], 1e-6);
		assertEquals(-0.2, second[CONFIG.ACC_GYRO_MAG + 8], 1e-6);
		assertEquals(1, second[10], 0);
		assertEquals(-0.25, second[12], 0);
		assertEquals(98050, second[CONFIG.PRESSURE], 1e-3);
	}

	@Test
	public void aFrameWithABadChecksumIsDropped() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		for (int i = 0; i < 6; i++) {
			device.send(frame(0.01f * i, true));
		}
		device.send(frame(0.06f, false));
		device.send(frame(0.07f, true));
		// Six good frames come before the spoiled 0.06 frame. With that frame dropped, the samples
		// from the 0.05 and 0.07 frames become neighbours, which gives the 0.02 gap checked below.
		Command[] chunk = read(device, 2);

		assertEquals(0.02, chunk[1].getTime() - chunk[0].getTime(), 1e-6);
	}
}
