/*
 * Builds Honeywell EPOSN packets by hand and feeds them to a ContinuousAgent through a
 * ScriptedDevice. It checks that only the position packet reaches the first chunk and that its
 * northing and easting are read back.
 */
package at.ixdavan.bauinf.sensor.honeywell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.ImmediateProcessingStrategy;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class HoneywellFramesTest {

	/** A DRM4000 EPOSN packet: CR LF 0x7E, id 0x58, 80 data bytes with little-endian longs, sum byte. */
	static byte[] frame(int northing, int easting, int packetId) {
		// The 86 bytes are five header bytes (CR, LF, 0x7E, id and data length 80), 80 data bytes
		// and one sum byte.
		ByteBuffer frame = ByteBuffer.allocate(86).order(ByteOrder.LITTLE_ENDIAN);
		frame.put((byte) 0x0D).put((byte) 0x0A).put((byte) 0x7E).put((byte) packetId).put((byte) 80);
		// Absolute puts at offset 5 plus the command's indices place the values inside the data
		// block without moving the buffer position; all other data bytes stay zero.
		frame.putInt(5 + CommandEPOSN.NORTHING_IDX, northing).putInt(5 + CommandEPOSN.EASTING_IDX, easting);
		int sum = 0;
		// The sum covers bytes 0 to 84, and the byte cast keeps only its low 8 bits.
		for (int i = 0; i < 85; i++) {
			sum += frame.get(i) & 0xFF;
		}
		frame.put(85, (byte) sum);
		return frame.array();
	}

	@Test
	public void positionPacketsAreReadAndOtherPacketsSkipped() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		// A packet with id 0x57 comes first, so the agent must skip it; with a chunk size of 1,
		// the chunk then holds the second packet.
		device.send(frame(1, 1, 0x57));
		device.send(frame(5300000, 450000, CommandEPOSN.PACKET_ID));
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.DRM4000, "test"),
				new CommandEPOSN(), ImmediateProcessingStrategy.DO_NOTHING, 1);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		assertEquals(5300000, ((CommandEPOSN) chunk[0]).getNorthing());
		assertEquals(450000, ((CommandEPOSN) chunk[0]).getEasting());
	}
}
