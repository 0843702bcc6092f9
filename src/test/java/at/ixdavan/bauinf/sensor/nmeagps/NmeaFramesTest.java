/*
 * Checks the NMEA input path in three ways. First, sentences written to a scripted device pass
 * through a ContinuousAgent into NMEACommand objects. Second, a single command parses a sentence
 * straight from a stream. Third, a command written out by NMEAProcessingStrategy as a sample-file
 * line is read back with its receive time.
 */
package at.ixdavan.bauinf.sensor.nmeagps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.NMEAProcessingStrategy;
import at.ixdavan.bauinf.sensor.ScriptedDevice;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NmeaFramesTest {

	@Test
	public void validSentencesAreReadAndTextOrVoidOnesSkipped() throws Exception {
		ScriptedDevice device = new ScriptedDevice();
		String lines = "$PSRFTXT,Version 2\r\n"
				+ "$GPRMC,120000.000,V,47.0682,N,15.4495,E,0.0,0.0,010120,,*1C\r\n"
				+ "$GPGGA,120001.000,47.0682,N,15.4495,W,1,07,1.2,350.0,M,47.0,M,,0000*47\r\n";
		// The device gets a text sentence, an RMC sentence flagged V and a GGA fix with a western
		// longitude, in that order.
		device.send(lines.getBytes(StandardCharsets.US_ASCII));
		ContinuousAgent agent = new ContinuousAgent(device, new SensorId(SensorType.GT750GPS, "test"),
				new NMEACommand(), new NMEAProcessingStrategy(), 1);
		Command[] chunk = ScriptedDevice.firstChunk(agent);

		assertNotNull(chunk);
		// The chunk's first command already holds the GGA fix, so the two sentences before it
		// produced no command.
		GGAElement gga = (GGAElement) ((NMEACommand) chunk[0]).getDataElement();
		assertEquals(47.0682, gga.getLatitude(), 1e-9);
		// The W hemisphere makes the longitude negative.
		assertEquals(-15.4495, gga.getLongitude(), 1e-9);
		assertEquals(350.0, gga.MSL_ALTITUDE, 0);
	}

	/**
	 * The timeout ends the test instead of letting it hang if the command keeps waiting for a line
	 * end that never comes.
	 */
	@Test(timeout = 10000)
	public void aLastLineWithoutLineEndIsReadAtTheEndOfTheStream() {
		String line = "$GPGGA,120001.000,47.0682,N,15.4495,E,1,07,1.2,350.0,M,47.0,M,,0000*47";
		NMEACommand cmd = new NMEACommand();
		cmd.execute(null, new ByteArrayInputStream(line.getBytes(StandardCharsets.US_ASCII)));

		assertTrue(cmd.isValid());
		assertEquals(15.4495, ((GGAElement) cmd.getDataElement()).getLongitude(), 1e-9);
	}

	@Test
	public void aStoredGgaLineIsReadBackWithItsReceiveTime() throws Exception {
		String line = "$GPGGA,120001.000,47.0682,N,15.4495,E,1,07,1.2,350.0,M,47.0,M,,0000*47";
		NMEACommand received = new NMEACommand();
		received.execute(null, new ByteArrayInputStream(line.getBytes(StandardCharsets.US_ASCII)));
		String stored = new NMEAProcessingStrategy().createSampleFileString(received);
		// The pause puts 20 ms between receiving and rereading. An equal time then shows that the
		// reread command took its time from the stored line and not from the clock.
		Thread.sleep(20);

		NMEACommand reread = new NMEACommand();
		reread.execute(null, new ByteArrayInputStream(stored.getBytes(StandardCharsets.US_ASCII)));
		assertEquals(received.getTime(), reread.getTime(), 0);
	}
}
