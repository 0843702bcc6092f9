package at.ixdavan.bauinf.comm;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Two connections are equal when their hosts are equal, whatever their channel or key.
 */
final class Connection {
	
	/** writing to the socket synchronizes on this list */
	private final List<ByteBuffer> dataToSend = new ArrayList<ByteBuffer>();
	
	private final Protocol protocol;

	
	private final HostInfo host;
	private final SocketChannel channel;
	private final SelectionKey key;
	
	protected Connection(HostInfo host, SocketChannel channel, SelectionKey key) {
		this.protocol = new Protocol();
		this.host = host;
		this.channel = channel;
		this.key = key;
	}
	
	/**
	 * cancels the key, clears the send queue and closes the channel
	 * 
	 * @return true if closing was successful; otherwise false
	 */
	public boolean close() {
		// The key is cancelled before closing so the selector stops reporting this channel.
		this.key.cancel();
		// Queued data that is not yet written is dropped.
		this.dataToSend.clear();
		boolean success = true;
		try {
			this.channel.close();
		} catch (IOException e) {
			success = false;
		}
		return success;
	}
	
	/**
	 * @return host
	 */
	public HostInfo getHost() {
		return host;
	}
	
	

	/**
	 * @return key
	 */
	public SelectionKey getSelectionKey() {
		return this.key;
	}
	
	/**
	 * @return do not close the underlying channel directly
	 */
	public SocketChannel getChannel() {
		return channel;
	}
	
	/**
	 * @return data list for sending
	 */
	public List<ByteBuffer> getDataToSend() {
		return this.dataToSend;
	}



	/**
	 * @return neighbor protocol
	 */
	public Protocol getProtocol() {
		return protocol;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Connection) {
			Connection other = (Connection) obj;
			return this.host.equals(other.host);
		}
		else 
			return false;
	}

	@Override
	public int hashCode() {
		return this.host.hashCode();
	}
	
	
}
