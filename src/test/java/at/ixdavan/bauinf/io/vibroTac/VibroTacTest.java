package at.ixdavan.bauinf.io.vibroTac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Vibration commands to the VibroTac belt; the device echoes what it accepted. */
public class VibroTacTest {

	/** A serial link whose device answers with the given echo, or with what it got. */
	private static class Link implements SensorIO {
		final ByteArrayOutputStream sent = new ByteArrayOutputStream();
		String answer;

		public boolean execute(Command c) {
			sent.reset();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			c.execute(out, new ByteArrayInputStream((answer != null ? answer : "") .getBytes()) {
				@Override
				public synchronized int read() {
					if (answer == null && pos == 0 && count == 0) {
						buf = out.toByteArray();
						count = buf.length;
					}
					return super.read();
				}
			});
			sent.write(out.toByteArray(), 0, out.size());
			return c.isValid();
		}

		public void close() {
		}
	}

	@Test
	public void sendsCommandsAndKeepsTheAcceptedState() {
		Link link = new Link();
		VibroTac belt = new VibroTac(link);
		assertTrue(belt.changeState(VibroTac.Direction.LEFT, 10, 20, 50));
		assertEquals("L1R0P20S10I050", link.sent.toString());

		// only the intensity changes; a wrong echo leaves the state as it was
		link.answer = "L1R1P20S10I080";
		assertFalse(belt.changeState(null, null, null, 80));
		assertEquals("L1R0P20S10I080", link.sent.toString());
		assertEquals(50, belt.getCurrentState().getIntensity());

		try {
			belt.changeState(VibroTac.Direction.RIGHT, 100, null, null);
			fail("pulse time 100 accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(10, belt.getCurrentState().getPulseTime());
	}
}
