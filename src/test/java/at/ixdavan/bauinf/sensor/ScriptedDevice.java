/*
 * Both streams and send work under the device's own monitor. send appends bytes that the host then
 * reads through in, where reads block until data arrive. Every byte the host writes through out is
 * recorded, and when the text written so far ends with the oldest pending request, that request's
 * reply is sent. firstChunk runs a sensor agent on these streams and takes its first chunk from
 * the consumer channel.
 */
package at.ixdavan.bauinf.sensor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper standing in for a device on its serial link: what it sends is read by the host, and
 * a reply set with answer() is sent once the host has written the request.
 */
public class ScriptedDevice implements SensorIO {

	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	private final Queue<Object[]> answers = new ArrayDeque<Object[]>();
	/**
	 * Bytes sent but not yet read start at position.
	 */
	private byte[] pending = new byte[0];
	private int position = 0;

	public final InputStream in = new InputStream() {
		/** Waits, like a serial link, until the device sends; the agent's stop interrupts the wait. */
		@Override
		public int read() throws IOException {
			synchronized (ScriptedDevice.this) {
				while (position >= pending.length) {
					try {
						ScriptedDevice.this.wait();
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}
				// Masked to the 0 to 255 range that InputStream.read returns.
				return pending[position++] & 0xFF;
			}
		}

		/** Returns what has come so far, at least one byte. */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (ScriptedDevice.this) {
				b[off] = (byte) read();
				// After the first byte, which may block, the rest is copied only from what is
				// already there: with 5 bytes pending and len 3, 3 are returned and 2 stay.
				int n = Math.min(len, 1 + available());
				System.arraycopy(pending, position, b, off + 1, n - 1);
				position += n - 1;
				return n;
			}
		}

		@Override
		public int available() {
			synchronized (ScriptedDevice.this) {
				return pending.length - position;
			}
		}
	};

	public final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) {
			synchronized (ScriptedDevice.this) {
				written.write(b);
				// Only the oldest reply is checked, so replies go out in the order they were set,
				// each once its request has been written in full.
				if (!answers.isEmpty() && text(written.toByteArray()).endsWith((String) answers.peek()[0])) {
					send((byte[]) answers.remove()[1]);
				}
			}
		}
	};

	public synchronized void send(byte[] bytes) {
		// Unread bytes are kept in front of the new ones: with 1 byte unread and 2 sent, pending
		// holds 3 bytes from position 0; notifyAll wakes a blocked read.
		byte[] rest = Arrays.copyOfRange(pending, position, pending.length);
		pending = Arrays.copyOf(rest, rest.length + bytes.length);
		System.arraycopy(bytes, 0, pending, rest.length, bytes.length);
		position = 0;
		notifyAll();
	}

	/** Replies are given in the order they are set, each to the next request. */
	public synchronized void answer(byte[] request, byte[] reply) {
		answers.add(new Object[] { text(request), reply });
	}

	public synchronized String written() {
		return text(written.toByteArray());
	}

	public static String text(byte[] bytes) {
		// ISO 8859-1 maps each byte to one char, so requests match byte for byte.
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Override
	public boolean execute(Command c) {
		c.execute(out, in);
		return c.isValid();
	}

	@Override
	public void close() {
	}

	/**
	 * Runs the agent on its own thread, lets it hand on its data and returns the first chunk.
	 */
	public static Command[] firstChunk(AbstractSensorAgent agent) throws InterruptedException {
		BlockingQueue<Command[]> channel = agent.getConsumerChannel();
		agent.startUsingData();
		Thread thread = new Thread(agent);
		// A daemon thread does not keep the JVM alive if the agent does not stop; poll returns
		// null if no chunk comes within 20 s.
		thread.setDaemon(true);
		thread.start();
		Command[] chunk = channel.poll(20, TimeUnit.SECONDS);
		agent.stop();
		return chunk;
	}
}
