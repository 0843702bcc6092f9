/*
 * Reads one binary packet from a sensor input stream, checks it and keeps its bytes for subclasses
 * to decode. readMessage drives the flow. readHeader first finds the start byte through
 * executeContinous, takes the 7 header bytes and checks the id and command number. completeMessage
 * then appends the payload and the 4-byte footer, and isCheckSumOk checks the result before
 * setValid(true). The payload length from the header sits in a static field that readHeader writes
 * and readMessage reads right after, so those two calls must stay in that order. Multi-byte fields
 * are little-endian and are decoded by the convertRxbytes helpers.
 */
package at.ixdavan.bauinf.sensor.lpms.cmd;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public abstract class LpmsCommand extends Command {
	private static final Logger log = Logger.getLogger(LpmsCommand.class);

	//header
	public static final int PACKET_START_BYTE = 0x3A;
	/**
	 * Header layout: byte 0 is the start byte, bytes 1-2 the id, bytes 3-4 the command number and
	 * bytes 5-6 the payload length, each a little-endian 16-bit value.
	 */
	private final int OPENMAT_ID = 1;
	private final int OPENMAT_ID_START_BYTE = 1;
	private final int COMMAND_NR = 9; //Wireless mode command response
	private final int COMMAND_NR_START_BYTE = 3;
	public static final int PACKET_LENGTH_START_BYTE = 5;
	private static final int HEADER_LENGTH = 7;
	public static final int PAYLOAD_START_INDEX = HEADER_LENGTH;
	/**
	 * Static, so one value is shared by all instances; readHeader sets it and it sizes the rest of
	 * the packet.
	 */
	private static int payloadLength = 0;
	private static final int FOOTER_LENGTH = 4; //package id + checksum
	public static final float CYCLE_TIME = Float.MAX_VALUE;
	/**
	 * Holds the whole packet (header, payload, footer) after a valid readMessage and null after a
	 * failed one; payload bytes start at PAYLOAD_START_INDEX.
	 */
	protected byte rawMessage[] = null;

	/**
	 * Example: a header declaring payload length 96 leads to 96 + 4 = 100 more bytes, for a
	 * rawMessage of 107 bytes.
	 */
	protected final boolean readMessage(final InputStream in) {
		// Cleared first so that a failure at any step leaves the command invalid.
		setValid(false);
		rawMessage = readHeader(in);
		if(rawMessage != null) {
			rawMessage = completeMessage(in, rawMessage, payloadLength + FOOTER_LENGTH);
			if(rawMessage != null && isCheckSumOk(rawMessage)) {
				setValid(true);
			} else {
				rawMessage = null;
				if(log.isDebugEnabled()) {
					log.debug("could not complete message successfully");
				}
			}
		} else {
			if(log.isDebugEnabled()) {
				log.error("read header returned null");
			}
		}
		return isValid();
	}

	private final byte[] readHeader(final InputStream in) {
		byte[] output = null;
		output = executeContinous(in, new byte[] { PACKET_START_BYTE }, HEADER_LENGTH);
		if(output == null) {
			return null;
		}
		if(convertRxbytesToInt16(OPENMAT_ID_START_BYTE, output) != OPENMAT_ID) {
			return null;
		}
		if(convertRxbytesToInt16(COMMAND_NR_START_BYTE, output) != COMMAND_NR) {
			return null;
		}
		payloadLength = convertRxbytesToInt16(PACKET_LENGTH_START_BYTE, output);
		return output;
	}

	/**
	 * Returns null when prefix is null, when fewer than completeLength bytes arrive, or on
	 * IOException; otherwise it returns a new array of prefix followed by the bytes read.
	 */
	private static final byte[] completeMessage(final InputStream in, final byte[] prefix, final int completeLength) {
		byte[] output = null;
		if(prefix == null) {
			return null;
		}
		output = new byte[prefix.length + completeLength];
		System.arraycopy(prefix, 0, output, 0, prefix.length);
		try {
			if(readData(in, output, prefix.length, completeLength) != completeLength) {
				output = null;
			}
		} catch(final IOException e) {
			output = null;
			log.error("could not execute commmand", e);
		}
		return output;
	}

	/**
	 * Sums every byte as an unsigned value from index 1 (leaving out the start byte) up to the
	 * footer. It compares that sum with the little-endian 16-bit value in the first two footer
	 * bytes.
	 */
	private static final boolean isCheckSumOk(final byte[] rawMeasure) {
		int integerSum = 0;
		for(int i = 1; i < rawMeasure.length - FOOTER_LENGTH; i++) {
			integerSum += (0xFF) & rawMeasure[i];
		}
		if(integerSum == convertRxbytesToInt16(rawMeasure.length - FOOTER_LENGTH, rawMeasure)) {
			return true;
		}
		return false;
	}

	/**
	 * Function to convert received bytes to int16
	 * 
	 * @param startingPosition
	 *            - Starting position of first byte [LSB MSB]
	 * @param rawBytes
	 *            - Raw bytes
	 * @return Converted short
	 */
	protected static int convertRxbytesToInt16(int startingPosition, byte[] rawBytes) {
		// The bytes are swapped so that ByteBuffer's big-endian getShort reads them as [LSB MSB],
		// and the 0xffff mask gives an unsigned 0..65535; example: 0x09 0x00 gives 9.
		byte[] reverseTwoByte = new byte[2];
		for(int i = 0; i < 2; i++) {
			reverseTwoByte[1 - i] = rawBytes[i + startingPosition];
		}
		return ByteBuffer.wrap(reverseTwoByte).getShort(0) & 0xffff;
	}

	/**
	 * Function to convert received bytes to float
	 * 
	 * @param startingPosition
	 *            - starting position of first byte [LSB MSB]
	 * @param rawBytes
	 *            - raw bytes
	 * @return float value
	 */
	protected static float convertRxbytesToFloat(int startingPosition, byte rawBytes[]) {
		// Same reversal for four bytes, read as an IEEE 754 float from its raw bits.
		byte[] reverseTwoByte = new byte[4];
		for(int i = 0; i < 4; i++) {
			reverseTwoByte[3 - i] = rawBytes[i + startingPosition];
		}
		return Float.intBitsToFloat(ByteBuffer.wrap(reverseTwoByte).getInt(0));
	}

	/**
	 * Reads byte by byte until the bytes in start appear in order, stores them at the front of a
	 * msgLen array and then reads the rest. If the rest comes up short, scanning resumes with the
	 * count reset and refills the array from index 0. Returns null only on IOException; if the
	 * stream ends first, the array is returned as filled so far.
	 */
	protected final byte[] executeContinous(final InputStream in, final byte[] start, final int msgLen) {
		byte[] output = new byte[msgLen];
		int startByteCount = 0;
		try {
			int b;
			while((b = in.read()) >= 0) { //not at the end of the stream
				if(startByteCount < start.length && b != start[startByteCount]) { //start not found
					log.debug("byte read was not correct start byte");
					startByteCount = 0;
					continue;
				}
				output[startByteCount++] = (byte) b;
				if(startByteCount == start.length) { //start found
					if(readData(in, output, startByteCount, msgLen - start.length) != msgLen - start.length) { //read rest 
						startByteCount = 0;
						continue;
					}
					break;
				}
			}
		} catch(final IOException e) {
			output = null;
			log.error("could not execute command", e);
			setValid(false);
		}
		return output;
	}

	/**
	 * Reads nothing and returns 0 when in.available() reports no bytes at call time. Otherwise it
	 * reads until msgLen bytes or end of stream, so callers compare the returned count with
	 * msgLen.
	 */
	protected static final int readData(final InputStream in, final byte[] out, final int startidx, final int msgLen)
			throws IOException {
		int readBytes = 0;
		final int available = in.available();
		if(available > 0) {
			int b;
			while(readBytes < msgLen && (b = in.read()) >= 0) {
				out[startidx + readBytes++] = (byte) b;
			}
			if(readBytes < msgLen) {
				log.warn("could only read " + readBytes + " bytes instead of " + msgLen + " from stream");
			}
		}
		return readBytes;
	}

}
