/*
 * Encodes UBX NAV-POSLLH messages and reads them through a ContinuousAgent with NavPosLLHCmd and
 * UbloxStrategy. It checks that a bad checksum or a large horizontal accuracy value drops the
 * message, and that a good one yields time, position and altitude.
 */
package at.ixdavan.bauinf.sensor.ublox;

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
import java.nio.ByteOrder;
import java.util.Properties;

import org.junit.Test;

public class UbloxFramesTest {

	/** A UBX NAV-POSLLH message: sync chars, class 1, id 2, 28 little-endian payload bytes, Fletcher checksum. */
	static byte[] frame(int iTowMs, int hAccMm, boolean goodChecksum) {
		ByteBuffer frame = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		frame.put((byte) 0xB5).put((byte) 0x62).put((byte) 1).put((byte) 2).putShort((short) 28);
		// Worked: 154495000 and 470682000 give 15.4495 and 47.0682 at 1e-7 degrees per unit,
		// 350000 gives altitude 350.0, and iTowMs 3000 gives time 3.0.
		frame.putInt(iTowMs).putInt(154495000).putInt(470682000).putInt(397000).putInt(350000).putInt(hAccMm).putInt(5000);
		int a = 0, b = 0;
		// The Fletcher sums run over class, id, length and payload (bytes 2 to 33), and each sum
		// is kept to 8 bits.
		for (int i = 2; i < 34; i++) {
			a = (a + (frame.get(i) & 0xFF)) & 0xFF;
			b = (b + a) & 0xFF;
		}
		frame.put((byte) (goodChecksum ? a : a + 1)).put((byte) b);
		return frame.array();
	}

	@Test
	public void positionsAreReadAndBadOrInaccurateOnesDropped() throws Exception {
		PrefsRepository.putPrefs("General", new Prefs(new Properties()));
		ScriptedDevice device = new ScriptedDevice();
		device.send(frame(1000, 3000, false));
		// The second message has a good checksum but an accuracy value of 150000, so it is
		// rejected on accuracy alone.
		device.send(frame(2000, 150000, true));
		device.send(frame(3000, 3000, true));
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.UBLOX_MAX7, "test"),
				new NavPosLLHCmd(), new UbloxStrategy(), 1);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		NavPosLLHCmd position = (NavPosLLHCmd) chunk[0];
		assertEquals(3.0, position.getTime(), 0);
		assertEquals(47.0682, position.getLatitude(), 1e-9);
		assertEquals(15.4495, position.getLongitude(), 1e-9);
		assertEquals(350.0, position.getCoordinate().getAltitude(), 1e-9);
	}
}
