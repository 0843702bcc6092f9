package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.WatchDog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Uses java nio; only works on identified neighbors
 */
class ConManager implements ConnectionManager, Runnable {

	
	
	/** magic constants */
	private static final long SELECT_TIMEOUT = 1 * 1000;
	/**
	 * Heartbeats go out at most once per this many milliseconds, so at 2000 a peer sees roughly
	 * one heartbeat every two seconds plus up to one select timeout.
	 */
	private static final long HEARTBEAT_INTERVAL = 2*1000;
	/**
	 * Every read allocates a buffer of this size, so one read returns at most 27200 bytes; larger
	 * messages reach the protocol over several reads.
	 */
	public static final int INCOMMING_BUFFER_SIZE = 27200;
	
	
	
	private final static Logger log = Logger.getLogger(ConManager.class);
	/**
	 * Keys are single interest bits; combined ops such as READ|WRITE map to no entry and log as
	 * null.
	 */
	private final static Map<Integer, String> DEBUG_MAP = new TreeMap<Integer, String>(); // just for nicer debugging...
	static {
		DEBUG_MAP.put(SelectionKey.OP_ACCEPT, "ACCEPT");
		DEBUG_MAP.put(SelectionKey.OP_CONNECT, "CONNECT");
		DEBUG_MAP.put(SelectionKey.OP_READ, "READ");
		DEBUG_MAP.put(SelectionKey.OP_WRITE, "WRITE");
	}
	
	private Thread runner;
	
	/**
	 * Filled by any thread through queueRequest and drained only by the selector thread, which
	 * alone registers channels and changes interest ops.
	 */
	private final Vector<HandleRequest> handleRequests = new Vector<HandleRequest>(); 
	private final InetSocketAddress serverSocketAddr;
	private final ConnectionStatusEventQueue statusEventQueue;
	private final IncommingDataEventQeue dataEventQueue;
	private ServerSocketChannel serverChannel;
	
	private final Selector selector;
	/**
	 * Written by the caller of shutdown and read by the selector thread without synchronization.
	 */
	private boolean shutdown = false;
	private long lastHeartbeat = 0; 
	
	/**
	 * all established connections are managed by this set
	 */
	private ConnectionSet connections = new ConnectionSet();
	
	
	/**
	 * server is only started if local socket address not null
	 * 
	 * @param serverSocketAddr
	 * @throws IOException
	 */
	public ConManager(InetSocketAddress serverSocketAddr) throws IOException {
		this.serverSocketAddr = serverSocketAddr;
		this.statusEventQueue = ConnectionStatusEventQueue.createStarted();
		this.dataEventQueue = IncommingDataEventQeue.createStarted();
		this.selector = Selector.open();
		init();
	}
	

	@Override
	public boolean addListener(ConnectionStatusListener listener) {
		return this.statusEventQueue.addListener(listener);
	}
	
	@Override
	public boolean removeListener(ConnectionStatusListener listener) {
		return this.statusEventQueue.removeListener(listener);
	}
	
	@Override
	public boolean addHandler(IncommingDataHandler handler) {
		return this.dataEventQueue.addListener(handler);
	}
	
	@Override
	public boolean removeHandler(IncommingDataHandler handler) {
		return this.dataEventQueue.removeListener(handler);
	}
	
	private void init() throws IOException {
		// A null address means client-only mode: no server channel is opened and
		// isServerSocketOnline stays false.
		if(this.serverSocketAddr != null) {
			this.serverChannel = ServerSocketChannel.open();
			this.serverChannel.configureBlocking(false);
			// Reuse lets a restarted manager bind the same port while old sockets linger in
			// TIME_WAIT.
			this.serverChannel.socket().setReuseAddress(true);
			this.serverChannel.socket().bind(this.serverSocketAddr);
			// Registration happens in the constructor, before the selector thread runs, so it does
			// not go through the request queue.
			this.serverChannel.register(this.selector, SelectionKey.OP_ACCEPT);
			log.trace("registered server channel");
		}
	}
	
	/**
	 * tests whether or not the server socket was successfully initialized
	 */
	@Override
	public boolean isServerSocketOnline() {
		// Open and registered alone are not enough; the key can have been cancelled, so its
		// validity is checked too.
		if(this.serverChannel != null && this.serverChannel.isOpen() && this.serverChannel.isRegistered() && this.selector != null) {
			SelectionKey selectionKey = this.serverChannel.keyFor(this.selector);
			if(selectionKey != null && selectionKey.isValid()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Set<HostInfo> getNeighbors() {
		return this.connections.getAllHostInfo();
	}
	
	@Override
	public boolean isConnected(HostInfo hostInfo) {
		return this.connections.get(hostInfo) != null;
	}
	
	/**
	 * open a new SocketChannel that indicates when its ready for read or write
	 * 
	 * @param socketAddr
	 * @param timeout
	 * @return true if the channel was opened and queued for registration
	 */
	@Override
	public boolean connectTo(InetSocketAddress socketAddr, long timeout) {
		// A timeout of zero or less is rejected before any socket is opened.
		if(timeout <= 0)
			throw new IllegalArgumentException("illegal timeout: " + timeout);
		
		boolean success = false;
		try {
			SocketChannel socketChannel = SocketChannelUtil.open(socketAddr, timeout);
			if(socketChannel != null) {
				// The channel is opened with its timeout first and only then switched to
				// non-blocking, as a selector requires.
				socketChannel.configureBlocking(false);
				// Registration is handed to the selector thread, so the connection is not yet in
				// the set when this returns true; isConnected may still answer false for a short
				// while.
				queueRequest(new HandleRequest(HandleRequest.REGISTER_CLIENT, SelectionKey.OP_READ, socketChannel));
				success = true;
				log.debug("connection opened to: " + socketAddr);
			}
		} 
		catch(IOException ioe) {
			log.debug("error while connecting to " + socketAddr + " " + ioe.getMessage());
		}
		return success;
	}
	
	/**
	 * appends buffer to sendingQueue and sets the server to listen (OP_WRITE) on the socket
	 * 
	 * @param host
	 * @param buffer
	 */
	@Override
	public boolean send(HostInfo host, ByteBuffer buffer) {
		// Oversized buffers are still sent; the warning only notes that the receiver reads them in
		// several pieces.
		if(buffer.remaining() > INCOMMING_BUFFER_SIZE) {
			log.warn("more bytes are ready to be sent than the default receive buffer can manage");
		}
		
		Connection connection = this.connections.get(host);
		SocketChannel socketChannel = connection != null ? connection.getChannel() : null;
		boolean msgQueued = false;
		// An empty buffer or an unknown host queues nothing and returns false.
		if(socketChannel != null && buffer.remaining() > 0) {
			List<ByteBuffer> dataQueue = connection.getDataToSend();
			synchronized(dataQueue) {
				// The buffer is queued as given, without copying, so the caller must not change it
				// until it has been written.
				dataQueue.add(buffer); // wakeup is called after synchronized which is less beautiful but should be ok
				msgQueued = true;
			}
			// Switching the key to WRITE keeps READ interest while the queue drains.
			queueRequest(new HandleRequest(HandleRequest.CHANGE_OPTION, SelectionKey.OP_READ | SelectionKey.OP_WRITE, socketChannel));
			log.debug("send to host: " + host 
					+ " queue size: " + dataQueue.size());
		}
		else if(buffer.remaining() <= 0)
			log.warn("empty buffer cannot be sent to host " + host);
		else
			log.error("no connection to host " + host + " exists, cancelled sending data");
		return msgQueued;
	}
	
	
	
	@Override
	public void run() {
		// Recorded so that shutdown can join the thread that runs this loop.
		this.runner = Thread.currentThread();
		
		if(this.selector == null)
			throw new RuntimeException("init(...) must be called successfully before starting " + ConnectionManager.class.getSimpleName());
		
		log.debug("selector != null, enter while(true) loop");
		
		while(this.selector.isOpen() && !this.shutdown) {
			
			try {
				// Requests are handled before select, so a wakeup from queueRequest makes the new
				// registration take effect in the next pass.
				processPendingRequest();
				
				// Returns at least every SELECT_TIMEOUT milliseconds, also with zero keys after a
				// wakeup.
				int ready = this.selector.select(SELECT_TIMEOUT); // wakes up every second so that we can check for new handle requests
				
				if(!this.shutdown) { // might become true while we're waiting on the select
				
				
					log.trace("select returned: " + ready); // might be zero as not even timeout has occurred..just some other thread registered with the selector
					if(ready > 0) {
						
						processSelectedKeys();
						
					}
					
					// Runs on every pass, even when no key was ready, so heartbeats still leave
					// when the peers are idle.
					checkAllConnectionsAlive();
				}

				
			} catch (IOException e) {
				log.error("error in run loop", e);
			}
		} // while
		if(this.shutdown) { // graceful shutdown
			log.info("graceful shutdown of connection manager"); 
		}
		else { // error condition (closed selector!)
			log.error("shutdown of connection manager due to closed selector!");
		}
		
		// Resources are released on the selector thread, after it has left the loop.
		releaseAllResources();
	} // run()
	
	/**
	 * set shutdown to TRUE so that no reconnect between connection manager and server
	 * occurs anymore
	 */
	@Override
	public void shutdown() {
		this.shutdown = true;
		// Wakeup ends a pending select at once instead of waiting up to SELECT_TIMEOUT.
		this.selector.wakeup();
		WatchDog.join(this.runner);
	}
	
	/** closes all connections */
	private void releaseAllResources() {
		
		if(this.serverChannel != null) {
			try {
				this.serverChannel.close();
			} catch (IOException ioe) {
				log.debug("error on closing server channel", ioe);
			}
		}
		
		// Iterates a snapshot, so removing connections while iterating does not fail; listeners
		// get connectionLost for each, and the channels are closed here.
		for(Connection connection : connections) {
			this.removeNeighbor(connection);
			connection.close();
		}
		
		try {
			this.selector.close();
		} catch (IOException ioe) {
			log.error("error on closing selector", ioe);
		}
		
		this.handleRequests.clear();
		
		// Listeners are dropped last, so the connectionLost events queued above are raised first.
		this.statusEventQueue.removeAll();
		this.dataEventQueue.removeAll();
	}
	
	@Override
	public void finalize() {
		releaseAllResources();
	}
	
	/**
	 * sends a heartbeat to all connected hosts,
	 * at most once per heartbeat interval
	 */
	private void checkAllConnectionsAlive() {
		
		long now = System.currentTimeMillis();
		// At 2000 ms interval, a heartbeat sent at t=0 means the next one leaves on the first pass
		// after t=2000.
		if(now - this.lastHeartbeat > HEARTBEAT_INTERVAL) {
			ByteBuffer heartbeat = Protocol.serialize(new Heartbeat(CompCtrl.getLocalId()));
			
			for(HostInfo host : this.connections.getAllHostInfo()) {
				
				// Each host gets its own duplicate sharing the same bytes but with its own
				// position, so one partial write does not move another's position.
				send(host, heartbeat.duplicate());
				// The original buffer's position is never moved; the rewind is kept only as a
				// guard.
				heartbeat.rewind();
			}
			
			// The time is taken again after sending, so the interval counts from the end of the
			// heartbeat round.
			this.lastHeartbeat = System.currentTimeMillis();
		}

	}
	
	/**
	 * select returned keys that are ready for an operation
	 * 
	 * @throws IOException
	 */
	private void processSelectedKeys() throws IOException {
		Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
		Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
		
		while(keyIterator.hasNext()) {
			
			SelectionKey selectionKey = keyIterator.next();
			// Selected keys stay in the set until removed; without this a handled key would be
			// handled again on the next select.
			keyIterator.remove();
			
			if(!selectionKey.isValid()) {
				log.warn("invalid key found");
				handleInvalidKey(selectionKey);
			}
			else if(selectionKey.isAcceptable()) {
				handleAccept(selectionKey);
			}
			else if(selectionKey.isReadable()) {
				handleRead(selectionKey);
			}
			else if(selectionKey.isWritable()) {
				handleWrite(selectionKey);
			}
			else {
				// Ready ops that are combined or unexpected find no map entry and print as null.
				log.warn("unknown key: " + DEBUG_MAP.get(selectionKey.readyOps()));
			}
		}
		
	}
	
	/**
	 * pending requests may occur concurrently
	 * as other threads register with the selector to either change 
	 * an interest option or register a channel
	 * @throws ClosedChannelException
	 */
	private void processPendingRequest() throws ClosedChannelException {
		
		do {

			HandleRequest request = null;
			
			synchronized (this.handleRequests) {
				
				if(this.handleRequests.size() > 0) {
					// Removing from the head keeps requests in the order they were queued, so a
					// channel's registration runs before its option changes.
					request = this.handleRequests.remove(0);
				}
			}
			
			if(request != null) {
				
				SelectionKey key;
				
				switch(request.action) {
				case HandleRequest.REGISTER_CLIENT:
					
					SocketAddress remoteSocketAddr = request.sc.socket().getRemoteSocketAddress();
					// Accepted and outgoing channels are both recorded with false, and a
					// connection is identified by its remote address.
					HostInfo clientInfo = new HostInfo((InetSocketAddress) remoteSocketAddr, false);
					// A second connection to an already connected host is closed instead of
					// being registered and recorded.
					if(this.connections.get(clientInfo) != null) {
						log.info("already connected to " + clientInfo + ", closing second channel");
						try {
							request.sc.close();
						} catch (IOException ioe) {
							log.debug("error on closing second channel", ioe);
						}
						break;
					}
					// Runs only on the selector thread; registering from another thread could
					// block while select is running.
					key = request.sc.register(this.selector, request.op);
					Connection connection = new Connection(clientInfo, request.sc, key);
					this.connections.add(connection);

					log.info("registered channel to " + clientInfo + ", op=" + DEBUG_MAP.get(request.op));
					
					this.statusEventQueue.newConnection(this, clientInfo);
					
					break;
				case HandleRequest.CHANGE_OPTION:
					
					// If the key was cancelled while the request waited, it is treated as a lost
					// connection instead of being changed.
					key = request.sc.keyFor(this.selector);
					if(key != null) {
						if(key.isValid()) {
							if(log.isTraceEnabled())
								log.trace("change key from " + DEBUG_MAP.get(key.interestOps()) + " to " + DEBUG_MAP.get(request.op));
							changeKeyOps(key, request.op);	
						}
						else {
							log.debug("cannot change key's interestOps as key is invalid");
							// handleInvalidKey releases the connection and informs the status
							// listeners.
							handleInvalidKey(key);
						}
					}
					else log.error("could not change interestOps as key == null");
					break;
				default:
					log.error("unknown HandleRequest action");
				}
			}
			else
				break;
		} while(this.handleRequests.size() > 0);
		
		log.trace("requests pending after processing: " + this.handleRequests.size());
	}
	
	/**
	 * invalid keys need some special handling
	 * a key might become invalid if the connection is closed somewhere in the meantime
	 * fore example an exception is thrown on writing or so
	 * 
	 * @param selectionKey
	 */
	private void handleInvalidKey(SelectionKey selectionKey) {
		SelectableChannel channel = selectionKey.channel();
		if(channel instanceof SocketChannel) {
			// Lookup is by key; if the connection was already removed, only the key is cancelled.
			Connection connection = this.connections.get(selectionKey);
			if(connection != null)
				releaseResources(connection);
			else
				log.debug("no connection exists for invalid key");
		}
		if(channel instanceof ServerSocketChannel) {
			log.error("server socket became invalid -> no server at the moment");
		}
		// Cancelled for every channel type, the server channel included, so an invalid server key
		// is never selected again.
		selectionKey.cancel();
	}
	
	/**
	 * Returns false when the key was cancelled in the meantime; the connection is then already
	 * released.
	 */
	private boolean changeKeyOps(SelectionKey selectionKey, int ops) {
		boolean success;
		
		try {
			selectionKey.interestOps(ops);
			success = true;
		}
		catch(CancelledKeyException cke) {
			log.debug("key has been cancelled causing exception");
			handleInvalidKey(selectionKey);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * remove neighbor from the set of neighbors
	 * and inform the status listeners
	 * 
	 * @param connection
	 */
	private void removeNeighbor(Connection connection) {
		// Listeners get connectionLost even when the connection was no longer in the set.
		this.connections.remove(connection);
		this.statusEventQueue.connectionLost(this, connection.getHost());
	}
	
	
	/**
	 * writes the queued data of the connection to its channel;
	 * switches the key back to READ once the queue is empty
	 *
	 * @param selectionKey
	 */
	private void handleWrite(SelectionKey selectionKey) {
		
		// Assumes the key belongs to a recorded connection; a key without one makes neighbor null.
		Connection neighbor = this.connections.get(selectionKey);
		List<ByteBuffer> dataToSend = neighbor.getDataToSend();
		// Holding the queue lock blocks send() from adding to this connection while writing.
		synchronized(dataToSend) { 
			
			log.debug("queue size: " + dataToSend.size());
			
			boolean failure = false;
			SocketChannel sc = (SocketChannel) selectionKey.channel();
			
			while(dataToSend.isEmpty() == false) {
				
				/* send pending data */
				ByteBuffer buffer;
				buffer = dataToSend.get(0); // peek first
					
				try {
					int bytesSent = sc.write(buffer);
					// A partial write keeps the buffer at the queue head with its position moved,
					// so the next writable event continues where this one stopped.
					if(buffer.hasRemaining()) {
						log.debug("socket filled up with data... (written to channel: " + bytesSent + ")");
						break;
					}
					
					dataToSend.remove(0);
					log.debug("bytes written to channel: " + bytesSent);
				}
				catch(IOException ioe) {
					log.info("error while writing to socket", ioe);
					failure = true;
				}

				// After a failure the connection is released and its queue cleared, which ends the
				// loop.
				if(failure) {
					releaseResources(neighbor);
				}
				
			}
			
			// Interest goes back to READ only once all data is written; otherwise the key stays
			// WRITE.
			if(dataToSend.isEmpty()) {
				log.debug("set key to READ after written to it");
				changeKeyOps(selectionKey, SelectionKey.OP_READ);
			}
			
		}
	}
	
	private void handleRead(SelectionKey selectionKey) {
		
		Connection neighbor = this.connections.get(selectionKey);
		// A new buffer each time; bytes not consumed by the protocol here are not kept by this
		// method.
		ByteBuffer buffer = ByteBuffer.allocate(INCOMMING_BUFFER_SIZE);
		boolean failure = true;
		int bytesRead = 0;
		
		/* read text */
		try {
			bytesRead = neighbor.getChannel().read(buffer);
			log.debug("read bytes from channel: " + bytesRead);
			// -1 means the peer closed its end in order; 0 bytes is not a failure.
			failure = bytesRead == -1; // channel closed
		} catch (IOException ioe) {
			log.info("error while reading from socket: " + ioe.getMessage()); 
		}
		
		if(failure) {
			releaseResources(neighbor);
		} // failure
		else if(this.dataEventQueue.numOfListeners() > 0 && bytesRead > 0) {
			buffer.flip();
			
			// The protocol belongs to this connection, so message parts split across reads are put
			// together per peer.
			List<DataUpdate> received = neighbor.getProtocol().readDataFromBuffer(buffer);
			
			// suppress heartbeats...
			List<DataUpdate> updates = removeHeartbeats(received);
			
			if(updates.size() > 0) {
				log.trace("received " + updates.size() + " updates (not hearbeats)");
				IncommingDataEventQeue.DataEvent event = new IncommingDataEventQeue.DataEvent(updates, neighbor.getHost());
				this.dataEventQueue.queue(event);
			}
			else {
				// Also reached when the protocol returns an empty list, which logs zero
				// heartbeats.
				log.trace("received " + (received.size() - updates.size()) + " heartbeat(s) from " + neighbor.getHost().IP_STRING);
			}
			
			
			log.debug("handled read");
			
		} // else
	}
	
	/**
	 * removes all Heartbeats from the list
	 * 
	 * @param updates
	 * @return a new list without heartbeats
	 */
	private static List<DataUpdate> removeHeartbeats(List<DataUpdate> updates) {
		List<DataUpdate> copy = new ArrayList<DataUpdate>();
		for(int i = 0; i < updates.size(); ++i) {
			DataUpdate update = updates.get(i);
			if(update instanceof Heartbeat == false)
				copy.add(update);
		}
		return copy;
	}

	/**
	 * close connection and remove from state list
	 * 
	 * @param neighbor
	 */
	private void releaseResources(Connection neighbor) {
		traceKeys();
		// Removed before closing, so listeners hear of the loss even if close fails.
		removeNeighbor(neighbor);
		boolean closed = neighbor.close();
		if(!closed)
			log.info("error while closing connection: " + neighbor.getHost());
		traceKeys();
		log.info("closed connection to " + neighbor.getHost());
	}
	
	private void traceKeys() {
		if(log.isTraceEnabled()) {
			StringBuilder builder = new StringBuilder("current keys: ");
			for(SelectionKey key : this.selector.keys()) {
				SelectableChannel channel = key.channel();
				String valid = key.isValid() ? "(valid): " : "(invalid): ";
				if(channel instanceof SocketChannel) {
					SocketChannel sc = (SocketChannel) channel;
					builder.append("sc key ").append(valid).append(sc.socket().getInetAddress());
				}
				else if(channel instanceof ServerSocketChannel) {
					ServerSocketChannel ssc = (ServerSocketChannel) channel;
					builder.append("ssc key ").append(valid).append(ssc.socket().getInetAddress());
				}
				else {
					builder.append("unexpected channel: " + channel.getClass().getName());
				}
				builder.append(", ");
			}
			
			log.trace(builder);
		}
	}
	
	/**
	 * accept connection from client
	 * 
	 * @param selectionKey
	 * @throws IOException
	 */
	private void handleAccept(SelectionKey selectionKey) throws IOException {
		ServerSocketChannel ssc = (ServerSocketChannel) selectionKey.channel();
		// A non-blocking accept may return null when the pending connection has already gone.
		SocketChannel sc = ssc.accept();
		if(sc != null) {
			sc.configureBlocking(false);
			queueRequest(new HandleRequest(HandleRequest.REGISTER_CLIENT, 
					SelectionKey.OP_READ, sc)); // newly accepted "client" must first register
			log.debug("handled accept");
		}
		else {
			log.debug("accept() returned null instead of a channel");
		}
	}
	
	private void queueRequest(HandleRequest request) {
		// The Vector does its own locking; processPendingRequest also locks it to check and remove
		// together.
		this.handleRequests.add(request);
		this.selector.wakeup();
	}
	
	/**
	 * used by other threads to register new connections 
	 * and to change an operation option in case it happens 
	 * in an external thread
	 */
	private class HandleRequest {
		public final static int REGISTER_CLIENT = 0;
		public final static int CHANGE_OPTION = 1;
		/**
		 * Never queued; an unknown action only logs an error when processed.
		 */
		public final static int REGISTER_SERVER = 2;
		final int action;
		final int op;
		final SocketChannel sc;
		
		public HandleRequest(int action, int op, SocketChannel sc) {
			this.action = action;
			this.op = op;
			this.sc = sc;
		}
	}

}
