/*
 * Encodes one vibration setting (direction, pause time, pulse time, intensity) as an ASCII command
 * and writes it to a device stream. It marks itself valid only when the device echoes back exactly
 * the bytes that were sent. VibroTac builds these through the copy constructor and setters, then
 * hands them to SensorIO for execution.
 */
package at.ixdavan.bauinf.io.vibroTac;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

public class VibroCommand extends Command {

	private static final Logger log = Logger.getLogger(VibroCommand.class);

	/**
	 * The shared formats are cloned for each use in execute, since DecimalFormat is not
	 * synchronized.
	 */
	private static final NumberFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");
	/**
	 * The zero-padded widths match the setter ranges: 0-99 fits two digits and 0-100 fits three.
	 */
	private static final NumberFormat THREE_DIGIT_FORMAT = new DecimalFormat("000");
	private static final Charset US_ASCII_CHARSET = Charset.forName("US-ASCII");

	/**
	 * Tag letters placed before each number in the encoded command.
	 */
	private static final char INTENSITY = 'I';
	private static final char PAUSE_TIME = 'P';
	private static final char PULSE_TIME = 'S';

	private VibroTac.Direction direction = VibroTac.Direction.STRAIGHT_AHEAD;
	private int pulseTime = 0;
	private int pauseTime = 0;
	private int intensity = 0;

	private double executionTime = -1;

	public VibroCommand() {
	}

	/**
	 * Assigns the values directly, without the range checks the setters apply.
	 */
	public VibroCommand(VibroTac.Direction direction, int pulseTime, int pauseTime, int intensity) {

		this.direction = direction;
		this.pulseTime = pulseTime;
		this.pauseTime = pauseTime;
		this.intensity = intensity;
	}

	public VibroCommand(VibroCommand template) {
		direction = template.direction;
		pulseTime = template.pulseTime;
		pauseTime = template.pauseTime;
		intensity = template.intensity;
	}

	public void setDirection(VibroTac.Direction direction) {
		this.direction = direction;
	}

	public int getPulseTime() {
		return pulseTime;
	}

	public void setPulseTime(int pulseTime) {

		// Values outside 0-99 would not fit the two-digit field of the encoded command.
		if (pulseTime < 0 || pulseTime > 99) {
			throw new IllegalArgumentException("pulse time (" + pulseTime + ") must be in [0, 99]");
		}
		this.pulseTime = pulseTime;
	}

	public int getPauseTime() {
		return pauseTime;
	}

	public void setPauseTime(int pauseTime) {

		if (pauseTime < 0 || pauseTime > 99) {
			throw new IllegalArgumentException("pause time (" + pauseTime + ") must be in [0, 99]");
		}
		this.pauseTime = pauseTime;
	}

	public int getIntensity() {
		return intensity;
	}

	public void setIntensity(int intensity) {

		// The range 0-100 keeps the value within the three-digit field.
		if (intensity < 0 || intensity > 100) {
			throw new IllegalArgumentException("intensity (" + intensity + ") must be in [0, 100]");
		}
		this.intensity = intensity;
	}

	@Override
	public Command getInstance() {
		// Returns a fresh default command: straight ahead, with both times and the intensity at
		// zero.
		return new VibroCommand();
	}

	@Override
	public double getTime() {
		return executionTime;
	}

	@Override
	public void execute(OutputStream output, InputStream input) {

		// Cleared first, so a failed write or a bad echo leaves the command invalid.
		setValid(false);
		String commandText = encodeForTransmission();
		byte[] commandBytes = commandText.getBytes(US_ASCII_CHARSET);
		try {
			output.write(commandBytes);
			output.flush();
		} catch (IOException e) {
			// A write failure is only logged, and the echo check below still runs.
			log.error("could not transmit command", e);
		}

		// the device echoes the command, it is valid only if the echo matches what was sent
		try {
			int len = commandBytes.length;
			int[] sentBack = new int[len];
			int read = readData(input, sentBack, 0, len);

			// A count below len means the echo was incomplete, so the command stays invalid.
			boolean ok = read == len;

			// Compares byte by byte and stops at the first mismatch.
			for (int i = 0; ok && i < read; i++) {
				ok = ok && (commandBytes[i] == sentBack[i]);
			}

			setValid(ok);
			log.debug("executed successfully: " + commandText);
		} catch (IOException e) {
			log.error("could not read acknowledge of command: " + commandText, e);
		}
	}

	@Override
	public String toString() {
		return "direction: " + direction + ", pause time: " + pauseTime + ", pulse time: " + pulseTime + "intensity: "
				+ intensity;
	}

	private String encodeForTransmission() {

		String dir = direction.getCommand();
		NumberFormat twoDigit = (NumberFormat) TWO_DIGIT_FORMAT.clone();
		NumberFormat threeDigit = (NumberFormat) THREE_DIGIT_FORMAT.clone();

		// For STRAIGHT_AHEAD, pause 5, pulse 10 and intensity 80, this yields L1R1P05S10I080,
		// which is 14 bytes.
		return dir + PAUSE_TIME + twoDigit.format(pauseTime) + PULSE_TIME + twoDigit.format(pulseTime) + INTENSITY + threeDigit.format(intensity);
	}
}
