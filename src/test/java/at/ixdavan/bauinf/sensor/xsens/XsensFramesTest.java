/*
 * Encodes Xsens MTw MTData messages with chosen sample counters and reads them through a
 * ContinuousAgent with MTData and XsensStrategy. It checks counter-based times, the rejection of
 * an implausible counter jump, and the decoded channels.
 */
package at.ixdavan.bauinf.sensor.xsens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.Test;

public class XsensFramesTest {

	private static final DataConfig CONFIG = DataConfig.MTW_CONFIG;

	/** An MTData message (0x32) of an MTw: pressure, acc/gyro/magnetometer, quaternion, sample counter. */
	static byte[] frame(int counter) {
		// The 61 bytes are 0xFA, 0xFF, 0x32 and length 56, then a 16-bit pressure, 13 big-endian
		// floats, the 16-bit counter and a checksum byte.
		ByteBuffer frame = ByteBuffer.allocate(4 + 56 + 1);
		frame.put((byte) 0xFA).put((byte) 0xFF).put((byte) 0x32).put((byte) 56);
		frame.putShort((short) 1013);
		frame.putFloat(0f).putFloat(0.5f).putFloat(9.81f).putFloat(0.01f).putFloat(0f).putFloat(-0.01f)
				.putFloat(0.3f).putFloat(0f).putFloat(0.4f);
		frame.putFloat(1f).putFloat(0f).putFloat(0f).putFloat(0f);
		frame.putShort((short) counter);
		int sum = 0;
		// The sum skips the first byte; storing its negative makes bytes 1 to 60 add up to 0
		// modulo 256.
		for (int i = 1; i < 60; i++) {
			sum += frame.get(i) & 0xFF;
		}
		frame.put((byte) -sum);
		return frame.array();
	}

	@Test
	public void messagesBecomeSamplesAndAnImplausibleCounterGapIsDropped() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		// Counter 40, between 5 and 6, is the implausible gap; one counter step is 0.01 s.
		for (int counter : new int[] { 0, 1, 2, 3, 4, 5, 40, 6 }) {
			device.send(frame(counter));
		}
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.XSENS_MTW, "test"),
				new MTData(CONFIG), new XsensStrategy(true), 2);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		double[] second = ((MTData) chunk[1]).data;
		assertEquals(0.01, second[CONFIG.TIME] - chunk[0].getTime(), 1e-6);
		// Acc z keeps its sign, so 9.81 in gives 9.81 out. Gyro z -0.01 sits at offset 5, and
		// pressure 1013 passes through unscaled.
		assertEquals(9.81, second[CONFIG.ACC_GYRO_MAG + 2], 1e-6);
		assertEquals(-0.01, second[CONFIG.ACC_GYRO_MAG + 5], 1e-6);
		assertEquals(1, second[CONFIG.QUATERNION], 0);
		assertEquals(1013, second[CONFIG.PRESSURE], 0);
	}
}
