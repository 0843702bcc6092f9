/*
 * Builds MicroStrain replies to the continuous stabilized-quaternion command and reads them
 * through a ContinuousAgent. It checks that timer ticks set the sample times, that a reply with a
 * bad checksum is dropped, and that raw values are scaled.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.Test;

public class MicroStrainFramesTest {

	/** A continuous 0x0C reply: command byte, 14 big-endian 16-bit values, 16-bit sum. */
	static byte[] frame(int ticks, boolean goodChecksum) {
		// The last of the 14 values is the timer tick, cast to a short like the others.
		short[] values = { 8192, 0, 0, 0, 8192, 0, 0, 0, 0, 4681, 0, 0, -3277, (short) ticks };
		ByteBuffer frame = ByteBuffer.allocate(31);
		frame.put((byte) GetGStabilizedQuatsAndVects.COMMAND);
		// The sum starts with the command byte and adds each value as unsigned 16 bits. The short
		// cast keeps its low 16 bits, and adding 1 spoils the checksum.
		int sum = GetGStabilizedQuatsAndVects.COMMAND;
		for (short value : values) {
			frame.putShort(value);
			sum += value & 0xFFFF;
		}
		frame.putShort((short) (goodChecksum ? sum : sum + 1));
		return frame.array();
	}

	@Test
	public void repliesBecomeSamplesOnTheTimerTicks() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		device.send(frame(100, true));
		// The tick-101 reply has a bad checksum, so the chunk's two samples come from ticks 100
		// and 110, ten ticks apart rather than one.
		device.send(frame(101, false));
		device.send(frame(110, true));
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.MICROSTRAIN, "test"),
				new GetGStabilizedQuatsAndVects(), new MicroStrainStrategy(), 2);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		double[] second = ((GetGStabilizedQuatsAndVects) chunk[1]).data;
		assertEquals(10 * MicroStrainCommand.TIMER_TICK_DURATION, chunk[1].getTime() - chunk[0].getTime(), 1e-6);
		assertEquals(1.0, second[GetGStabilizedQuatsAndVects.STAB_Q0], 0);
		assertEquals(0.5, second[GetGStabilizedQuatsAndVects.MAG_FIELD_X], 0);
		assertEquals(9.81, second[GetGStabilizedQuatsAndVects.ACCEL_Z], 1e-3);
		assertEquals(-1.0, second[GetGStabilizedQuatsAndVects.COMP_ANG_RATE_Z], 1e-3);
	}
}
