/*
 * Encodes MemSense wireless IMU packets with chosen tick counts and raw sensor values, then reads
 * them through a ContinuousAgent with MemSenseWirelessIMUCmd and its strategy. It checks the
 * tick-based sample times, including a counter wrap, and the unit conversion of each channel.
 */
package at.ixdavan.bauinf.sensor.memsense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.memsense.MemSenseWirelessIMUCmd.MEMSENSE_DATA;

import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.Test;

public class MemSenseFramesTest {

	/** A wireless IMU packet: four 0xFF, length, 16-bit MSB-first fields, low byte of the sum. */
	static byte[] frame(int ticks) {
		// ByteBuffer is big-endian by default, which gives the MSB-first fields. The 34 bytes are
		// 5 header bytes, zeroed or set fields, and the sum byte at offset 33.
		ByteBuffer frame = ByteBuffer.allocate(34);
		frame.put(new byte[] { -1, -1, -1, -1, 34 });
		frame.putShort(7, (short) ticks);
		frame.putShort(13, (short) 100).putShort(15, (short) 0).putShort(17, (short) -100); // gyro
		frame.putShort(19, (short) 1000).putShort(21, (short) 0).putShort(23, (short) -4370); // acc
		frame.putShort(25, (short) -500); // magnetometer x
		frame.putShort(31, (short) 100); // temperature
		int sum = 0;
		// Bytes 0 to 32 are summed, header included, and the cast keeps only the low byte.
		for (int i = 0; i < 33; i++) {
			sum += frame.get(i) & 0xFF;
		}
		frame.put(33, (byte) sum);
		return frame.array();
	}

	@Test
	public void packetsBecomeSamplesOnTheDeviceClock() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		// With a chunk of three, the checked samples are ticks 30000, 31000 and 500. The first two
		// are 1000 ticks apart; 31000 back to 500 is a step of -30500, which the expected value
		// treats as a wrap.
		int[] ticks = { 1000, 2000, 3000, 4000, 5000, 30000, 31000, 500 };
		for (int t : ticks) {
			device.send(frame(t));
		}
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.MEMSENSE, "test"),
				new MemSenseWirelessIMUCmd(), new MemSenseWirelessIMUStrategy(), 3);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		double[] second = ((MemSenseWirelessIMUCmd) chunk[1]).data;
		assertEquals(1000 * MemSenseWirelessIMUCmd.SAMPLE_COUNT_SCALE, chunk[1].getTime() - chunk[0].getTime(), 1e-6);
		// the counter wrapped between the second and the third sample
		assertEquals(MemSenseWirelessIMUCmd.CYCLE_TIME - 30500 * MemSenseWirelessIMUCmd.SAMPLE_COUNT_SCALE,
				chunk[2].getTime() - chunk[1].getTime(), 1e-6);
		// The raw inputs behind these expectations are acc x 1000, gyro x 100, magnetometer x -500
		// and temperature 100; the gyro expectation converts degrees to radians with PI / 180.
		assertEquals(-2.2453128, second[MEMSENSE_DATA.ACCX.getDataArrIdx()], 1e-9);
		assertEquals(100 * 0.027465 * Math.PI / 180, second[MEMSENSE_DATA.GYROX.getDataArrIdx()], 1e-9);
		assertEquals(-500 * 0.000086975, second[MEMSENSE_DATA.MAGNX.getDataArrIdx()], 1e-12);
		assertEquals(26.8165, second[MEMSENSE_DATA.TEMP.getDataArrIdx()], 1e-9);
	}
}
