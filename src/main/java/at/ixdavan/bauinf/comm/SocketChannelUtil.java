/*
 * Opens a non-blocking TCP connection with a deadline and sends one Heartbeat before handing the
 * channel back. Connecting is polled every 100 ms; it returns null if the deadline passes or no
 * byte of the heartbeat could be written, throws IllegalArgumentException for a timeout of zero or
 * less, and closes the channel before rethrowing an IOException.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketChannelUtil {
	
	private static final Logger log = Logger.getLogger(SocketChannelUtil.class);
	
	private static final Heartbeat HEARTBEAT = new Heartbeat(CompCtrl.getLocalId());
	private static final long CONNECTION_ESTABLISHED_INTERVAL = 100;
	private static final long FINISH_HEARBEAT_WRITE_PAUSE = 10;
	
	public static SocketChannel open(SocketAddress socketAddress, long timeout) throws IOException {
		if (timeout <= 0) {
			throw(new IllegalArgumentException("illegal timeout: " + timeout));
		}
		// With a timeout of 1000 ms this allows about ten polls of finishConnect.
		long connectionTimeoutAbsolute = System.currentTimeMillis() + timeout;
		
		SocketChannel socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
		socketChannel.connect(socketAddress);
		
		boolean connected;
		try {
		connected = socketChannel.finishConnect();
		while (!connected && System.currentTimeMillis() < connectionTimeoutAbsolute) {
			connected = socketChannel.finishConnect();
			if (!connected) {
				try {
					Thread.sleep(CONNECTION_ESTABLISHED_INTERVAL);
				} catch (InterruptedException e) {
					log.warn("interruption ignored while waiting for connection process finish", e);
				}
			}
		}
		
		// A final check after the loop catches a connection completed during the last sleep.
		connected = socketChannel.finishConnect();
		} catch (IOException e) {
			socketChannel.close();
			throw e;
		}
		if (!(connected || System.currentTimeMillis() < connectionTimeoutAbsolute)) {
			//timeout reached
			socketChannel.close();
			log.debug("timeout when connecting to " + socketAddress);
			socketChannel = null;
		} else {
			//send heartbeat
			ByteBuffer heartbeatBuffer = Protocol.serialize(HEARTBEAT);
			// A non-blocking write may take only part of the packet, so one retry follows after a
			// short pause.
			int writtenBytes = socketChannel.write(heartbeatBuffer);
			if (heartbeatBuffer.hasRemaining()) {
				log.debug("only " + writtenBytes + " of the heartbeat have been written to channel. Retry...");
				try {
					Thread.sleep(FINISH_HEARBEAT_WRITE_PAUSE);
				} catch (InterruptedException e) {
					log.warn("interrupted while waiting to finish writing initial heartbeat to channel", e);
				}
				writtenBytes += socketChannel.write(heartbeatBuffer);
				log.debug("after retry: " + writtenBytes + " bytes written to channel");
			}
			// A partly written heartbeat still returns the channel, with the rest of the packet
			// unsent.
			if (writtenBytes == 0) {
				log.error("could not write any byte of the initinal heartbeat to the channel");
				socketChannel.close();
				socketChannel = null;
			} else if (heartbeatBuffer.hasRemaining()) {
				log.warn("could not write all bytes of the initinal heartbeat to the channel");
			}
		}
		
		return socketChannel;
	}
	
}
