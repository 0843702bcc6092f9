/*
 * Ties connection management, neighbour discovery and update delivery together. The
 * StoppableConManager owns the connections, and this class registers itself as that manager's data
 * handler and status listener, forwarding incoming updates and new connections to the
 * UpdateConsumer. Peers are found either through a configured master node or through
 * NeighborDiscovery, whose heartbeats trigger connectTo for hosts not yet connected. aliveKeepers
 * holds one ConnectionAliveKeeper per HostInfo for persistent connections. shutdown stops
 * discovery, the keepers and the connection manager, and clears the consumer.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.utils.PrefsRepository;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class NetworkManager implements UpdateDistributor, IncommingDataHandler, ConnectionStatusListener {
	
    private static final long MASTER_CONNECT_TIMEOUT = 1;
    
	/**
	 * These three settings are read once, at class initialisation, so later preference changes are
	 * not seen.
	 */
	public static final long DEFAULT_CONNECT_TIMEOUT = PrefsRepository.getPrefs("General").getInt("default_network_connection_timeout", 2000);
	public static final boolean ALLOW_CONNECTION_TO_LOCALHOST = PrefsRepository.getPrefs("General").getBoolean("allow_connections_to_localhost", false);
	public static final int PORT = PrefsRepository.getPrefs("General").getInt("network_port", 2222);
    private static final Logger log = Logger.getLogger(NetworkManager.class);
    
    private NeighborDiscovery neighborDiscovery;
    /**
     * Keyed by host; at most one keeper exists per node, checked before each insert.
     */
    private final Hashtable<HostInfo, ConnectionAliveKeeper> aliveKeepers = new Hashtable<HostInfo, ConnectionAliveKeeper>();
    private UpdateConsumer updateConsumer;
    private StoppableConManager conManager;
	
	public NetworkManager(UpdateConsumer updateConsumer, boolean localServer) {
		this.updateConsumer = updateConsumer;
		
		// listen on PORT only if created with true argument
		InetSocketAddress listenAddr = localServer ? new InetSocketAddress(PORT) : null;
		conManager = new StoppableConManager(listenAddr);
		
		// Routes the manager's incoming data and connection events back into this class.
		conManager.addHandler(this);
		conManager.addListener(this);
	}
	
    public NetworkManager(UpdateConsumer updateConsumer) {
    	this(updateConsumer, true);
    }
    
    /**
     * Returns true only on the master-node path when useMasterNode does not throw; the discovery
     * branch and a failed goOnline both return false.
     */
    public boolean startFromConfig() {
    	boolean success = false;
    	if (goOnline()) {
    		if (PrefsRepository.getPrefs("General").getBoolean("network_use_master", false)) {
	    		String masterNode = PrefsRepository.getPrefs("General").get("network_master", "127.0.0.1");
	    		try {
	    			useMasterNode(masterNode);
	    			success = true;
	    		} catch (IOException e) {
	    			log.error("invalid master node: " + masterNode + " " + e.getMessage());
	    		}
	    	} else {
	    		startDiscovery();
	    	}
    	}
    	
    	return success;
    }
    
    public boolean goOnline() {
    	return conManager.goOnline();
    }
    
    public void goOffline() {
    	conManager.goOffline();
    }
    
    public boolean isOnline() {
    	return conManager.isOnline();
    }
    
    /**
     * reset all connections
     * 
     * if restart is true all previous not-localhost connections where recreated
     * to their last known state ==> searching/connecting
     * 
     * if restart is false they will remain down
     * @param restart whether to restart alive-keepers or not
     * @param newUpdateConsumer use this consumer instead of the old one if not null
     * @return false if there where problems during reset
     */
    private boolean reset(boolean restart, UpdateConsumer newUpdateConsumer) {
    	boolean success = true;
    	
    	UpdateConsumer theConsumer = newUpdateConsumer != null ?
    			newUpdateConsumer : updateConsumer;
    	
    	// Snapshot taken before shutdown clears the map, so the nodes can be recreated afterwards.
    	HashSet<HostInfo> oldAliveKeepers = new HashSet<HostInfo>(aliveKeepers.keySet());
    	shutdown();  // NOTE: updates consumer to null
    	// The consumer was chosen before shutdown nulled it and is restored here.
    	updateConsumer = theConsumer;
    	
    	if (restart) {
	    	try {
	    		for (HostInfo node : oldAliveKeepers) {
	    			ConnectionAliveKeeper aliveKeeper = ConnectionAliveKeeper.createStarted(conManager, node, true);
	        		aliveKeepers.put(node, aliveKeeper);
				}
	    	} catch (Exception e) {
				log.error("reset failed", e);
				success = false;
			}
    	}
    	
		return success;
    }
    
	public boolean isListening() {
		return conManager != null && conManager.isServerSocketOnline();
	}

	public ConnectionStatus getStatus() {
		return conManager;
	}
	
	/**
	 * shutdown neighbor discovery, all connection-alive-keepers and the connection manager
	 */
	public void shutdown() {
		stopNeighborDiscovery();
		
		for (ConnectionAliveKeeper aliveKeeper : aliveKeepers.values())
			aliveKeeper.shutdown();
		
		// Cleared after each keeper is shut down, so later connectTo calls create new ones.
		aliveKeepers.clear();
		
		if (conManager != null)
			conManager.shutdown();
		
		updateConsumer = null;
	}
	
	@Override
	public void distributeUpdate(DataUpdate update) {
		Set<HostInfo> recipients = conManager.getNeighbors();
		// Serialized once; each recipient gets a duplicate with its own position, so one send
		// consuming its view cannot shorten the next. An empty neighbour set sends nothing.
		ByteBuffer updateBuf = Protocol.serialize(update);
		log.debug("distribute to neighbors: " + recipients.size());
		String logMsgBaseStr = "send data (" + update + ") to ";
		for (HostInfo recipient : recipients) {
			log.trace(logMsgBaseStr + recipient);
			conManager.send(recipient, updateBuf.duplicate());
			updateBuf.rewind();
		}
	}
	
	@Override
	public boolean send(DataUpdate update, HostInfo recipient) {
		Set<HostInfo> recipients = conManager.getNeighbors();
		// Only current neighbours are sent to; otherwise it returns false without serialising.
		if (recipients.contains(recipient)) {
			ByteBuffer updateBuf = Protocol.serialize(update);
			conManager.send(recipient, updateBuf);
			
			log.debug("send data (" + update + ") to " + recipient);
			return true;
		}
		
		return false;
	}
	
	public void neighborHelloReceived(HostInfo node, Heartbeat heartbeat) {
		boolean alreadyConnected = conManager.isConnected(node);
		if (!alreadyConnected) {
			// isConnected() might miss an existing connection, so any
			// neighbor with the same IP counts as connected
			for (HostInfo neighbor : conManager.getNeighbors()) {
				if (neighbor.IP.equals(node.IP)) {
					alreadyConnected = true;
					break;
				}
			}
		}
		
		if (alreadyConnected) {
			log.debug("a connection to " + node.IP_STRING + " already exists");
		} else
			connectTo(node, DEFAULT_CONNECT_TIMEOUT, false);
	}
	
	public boolean useMasterNode(String masterNodeName) throws IOException {
		HostInfo masterNode = new HostInfo(masterNodeName);
		boolean connected = true;
		
		// A localhost master needs no connection and counts as connected.
		if (masterNode.IS_LOCALHOST) {
			log.info("localhost node is master node");
		} else
			connected = connectTo(masterNode, MASTER_CONNECT_TIMEOUT, true);
		
		return connected;
	}
	
	/**
	 * start looking for neighboring nodes in the specified network environment
	 * 
	 * WARNING: starting neighbor discovery performs blocking operations and might
	 * take some time to finish. Returns false on failure
	 */
	public boolean startDiscovery(NeighborDiscovery.DiscoveryInfo... discoInfo) {
		boolean success = false;
		
		// Null or empty means every discovered interface; if none qualify, discovery still listens
		// but sends nothing.
		if (discoInfo == null || discoInfo.length == 0)
			discoInfo = NeighborDiscovery.getDiscoveryInfo().toArray(new NeighborDiscovery.DiscoveryInfo[0]);
		
		// actually allow to restart if no longer alive
		if (neighborDiscovery == null || !neighborDiscovery.isAlive()) {
			try {
				neighborDiscovery = new NeighborDiscovery(this, discoInfo);
				neighborDiscovery.start();
				success = true;
				log.info("neighbor discovery started");
			} catch (IOException e) {
				log.error("could not start neighbor discovery", e);
			}
		}
		
		// Also false when discovery is already running.
		return success;
	}
	
	public void stopNeighborDiscovery() {
		if (neighborDiscovery != null) {
			neighborDiscovery.shutdown();
			// Nulled so a later startDiscovery builds a new instance.
			neighborDiscovery = null;
		}
	}
	
	public boolean isNeighborDiscoveryAlive() {
		return neighborDiscovery == null ? false : neighborDiscovery.isAlive();
	}
	
	public boolean connectTo(String node, long timeout, boolean persistent) throws IOException {
		return connectTo(new HostInfo(node), timeout, persistent);
	}
	
	public boolean connectTo(HostInfo node, long timeout, boolean keepAlive) {
		// True when no attempt is needed. If a keeper already exists for the node, this waits
		// timeout ms and reports the current state instead of opening a connection. Otherwise it
		// connects directly. Example: the first master call connects and adds a keeper; a repeat
		// call only sleeps and checks.
		boolean connected = !isConnectionAttemptNecessary(node);
		
		if (!connected) {
			if (aliveKeepers.containsKey(node)) {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {  // nothing
				}
				
				connected = conManager.isConnected(node);
			} else {
				connected = conManager.connectTo(node.SOCKET_ADDRESS, timeout);
			}
		}
		
		// Registered whether or not the attempt succeeded; localhost never gets a keeper.
		if (keepAlive && !node.IS_LOCALHOST && !aliveKeepers.containsKey(node)) {
			ConnectionAliveKeeper aliveKeeper = ConnectionAliveKeeper.createStarted(conManager, node, true);
			aliveKeepers.put(node, aliveKeeper);
		}
		
		log.debug("node: " + node.HOST_FROM_USER + " is connected or no connection attempt: " + connected);
		return connected;
	}
	
	private boolean isConnectionAttemptNecessary(HostInfo node) {
		boolean necessary = true;
		
		// Localhost is skipped unless allowed in the preferences; an existing connection also
		// makes an attempt unnecessary.
		if (node.IS_LOCALHOST && !ALLOW_CONNECTION_TO_LOCALHOST) {
			log.trace(node.HOST_FROM_USER + " is localhost and local connections disabled");
			necessary = false;
		} else if (conManager.isConnected(node)) {
			log.trace(node.HOST_FROM_USER + " is already connected");
			necessary = false;
		}
		
		return necessary;
	}

	public boolean addListener(ConnectionStatusListener listener) {
		return conManager.addListener(listener);
	}
	
	public boolean removeListener(ConnectionStatusListener listener) {
		return conManager.removeListener(listener);
	}

	/************************  handle incoming updates *************************/
	
	@Override
	public void handleData(List<DataUpdate> updates, HostInfo src) {
		log.debug("data updates to handle: " + updates.size());
		// Updates are passed on in list order, one call per update.
		for (DataUpdate update : updates) {
			log.trace("handle update: id=" + update);
			updateConsumer.recvUpdate(update);
		}
	}

	
	/******************  handle new/lost connections (forwarded) ****************/
	
	@Override
	public void newConnectionAvailable(HostInfo newConnection,
			ConnectionStatus status) {
		updateConsumer.newConnectionAvailable(newConnection);
	}

	@Override
	public void lostConnection(HostInfo lostConnection, ConnectionStatus status) {
	}
}
