/*
 * Drives the MemSense W2 setup dialog against a ScriptedDevice, then runs the streaming agent it
 * creates. configureImu must succeed and leave an exact command sequence and a summary line.
 * startSensorSystem then builds the agent, whose consumer channel delivers the first chunk of
 * decoded packets.
 */
package at.ixdavan.bauinf.sensor.memsense.w2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd.MEMSENSE_W2_DATA;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MemsenseW2SetUpTest {

	/**
	 * Commands and replies are plain ASCII, and each ends in CR.
	 */
	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** A W2 data packet: four 0xFF, length, 16-bit MSB-first fields, 24-bit pressure, low byte of the sum. */
	public static byte[] frame(int ticks) {
		// The 38 bytes are big-endian by default: 5 header bytes, 16-bit fields, a 24-bit pressure
		// at offsets 34 to 36, and the sum byte at 37.
		ByteBuffer frame = ByteBuffer.allocate(38);
		frame.put(new byte[] { -1, -1, -1, -1, 38 });
		frame.putShort(7, (short) ticks);
		frame.putShort(13, (short) 1000); // gyro x
		frame.putShort(23, (short) -1365); // acc z
		// The three MSB-first bytes form 0x3E0000, which the assertion below scales to 0x3E0000 ·
		// 0.0244140625 = 99200.
		frame.put(34, (byte) 0x3E).put(35, (byte) 0x00).put(36, (byte) 0x00); // pressure
		int sum = 0;
		for (int i = 0; i < 37; i++) {
			sum += frame.get(i) & 0xFF;
		}
		frame.put(37, (byte) sum);
		return frame.array();
	}

	@Test
	public void setUpDialogCorrectsTheRangesThenTheAgentReadsTheStream() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		device.answer(ascii("zzz\r"), ascii("MemSense W2\r"));
		// The first status reply reports a gyro range of 250, so the dialog must change it; the
		// status reply that follows d reports 2000.
		device.answer(ascii("i\r"), ascii("Serial Number = 7\rGyro Range = 250\rAccel Range = 16\rSample Rate = 100\r"));
		device.answer(ascii("d\ri\r"), ascii("Serial Number = 7\rGyro Range = 2000\rAccel Range = 16\rSample Rate = 100\r"));
		MemsenseW2InitializerBase initializer = new MemsenseW2InitializerBase();

		assertTrue(initializer.configureImu(device.out, device.in));
		// The exact order is: identify with zzz, query with i, set gyro 2000, accel 16 and rate
		// 100, then d, query again, then x.
		assertEquals("zzz\ri\rg 2000\ra 16\rs 100\rd\ri\rx\r", device.written());
		// The summary line is built from the second status reply, lower-cased, with each entry
		// followed by " ; ".
		assertEquals("#serial number = 7 ; gyro range = 2000 ; accel range = 16 ; sample rate = 100 ; ",
				initializer.getAdditionalLines().get(0));

		initializer.startSensorSystem(device, device.out, device.in, "7");
		AbstractSensorAgent agent = initializer.getAgent();
		BlockingQueue<Command[]> channel = agent.getConsumerChannel();
		agent.startUsingData();
		// IMU_CHUNK_SIZE packets plus five extra are sent, with ticks 0, 10, 20 and so on.
		for (int i = 0; i < 5 + SensorManager.IMU_CHUNK_SIZE; i++) {
			device.send(frame(10 * i));
		}
		// poll returns null if no chunk arrives within 20 s, and the assertNotNull below then
		// fails.
		Command[] chunk = channel.poll(20, TimeUnit.SECONDS);
		agent.stop();

		assertNotNull(chunk);
		double[] second = ((MemsenseW2IMUCmd) chunk[1]).data;
		// Ten ticks give 0.1 s here, which is 0.01 s per tick.
		assertEquals(0.1, chunk[1].getTime() - chunk[0].getTime(), 1e-6);
		assertEquals(1000 * 0.0015979012900783685, second[MEMSENSE_W2_DATA.GYROX.getDataArrIdx()], 1e-9);
		assertEquals(-1365 * -0.0071850402, second[MEMSENSE_W2_DATA.ACCZ.getDataArrIdx()], 1e-9);
		assertEquals(0x3E0000 * 0.0244140625, second[MEMSENSE_W2_DATA.PRESSURE.getDataArrIdx()], 1e-6);
	}
}
