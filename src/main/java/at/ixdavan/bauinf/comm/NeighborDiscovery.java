/*
 * Finds neighbouring nodes on local IPv4 subnets by broadcasting a heartbeat over UDP and
 * listening for other nodes' heartbeats on the shared port. The constructor binds one non-blocking
 * listening channel to a selector. It also creates one sending socket per DiscoveryInfo. start
 * runs a daemon thread whose loop broadcasts on every socket about every two seconds and waits in
 * select until the next broadcast is due. A datagram is accepted only when its sender is on the
 * subnet of some sending socket and is not that socket's own address. A lone heartbeat from a
 * non-local host is handed to the NetworkManager. shutdown sets a flag, wakes the selector and
 * joins the thread, which then closes every socket, channel and the selector.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.sync.update.Heartbeat;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.WatchDog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class NeighborDiscovery implements Runnable {
	private static final int ANY_PORT = 0;  // port 0 == any port
	
	public static final long BROADCAST_INTERVAL = 2000; // in milliseconds
	/**
	 * Equals 200 ms, so each broadcast interval varies by up to 100 ms either way.
	 */
	public static final long BROADCAST_JITTER = BROADCAST_INTERVAL / 10;
	
	public static final int BROADCAST_PORT = NetworkManager.PORT;
	private static final Logger log = Logger.getLogger(NeighborDiscovery.class);
	/**
	 * Sized to exactly one serialized heartbeat; DatagramChannel.receive discards any datagram
	 * bytes beyond this capacity.
	 */
	private static final int HEARTBEAT_RECEIVE_BUFFER_SIZE =
		Protocol.serialize(new Heartbeat(Heartbeat.UNKNOWN_DEVICE)).remaining();
	
	private Thread runningThread;
	/**
	 * Starts in the past so the first loop pass broadcasts at once.
	 */
	private long nextBroadcast = -1;
	private boolean shutdown = false;
	private Protocol protocol = new Protocol();
	/**
	 * Iterated under its own lock in run and acceptFromSrc, because useInterfaces can add services
	 * from another thread.
	 */
	private final Vector<DiscoveryInfoService> senderServices = new Vector<DiscoveryInfoService>();
	
	private final NetworkManager netManager;
	private Selector selector;
	
	
	/**
	 * WARNING: constructor performs blocking operations and
	 * might take some time to finish. Throws an exception if
	 * opening the udp socket was not possible
	 * 
	 * @param netManager
	 * @param interfaces
	 * @throws IOException
	 */
	public NeighborDiscovery(NetworkManager netManager, DiscoveryInfo... interfaces)
	throws IOException {
		this.netManager = netManager;
		selector = Selector.open();
		DatagramChannel dc = DatagramChannel.open();
		InetSocketAddress addr = new InetSocketAddress(BROADCAST_PORT);
		dc.socket().bind(addr);
		dc.socket().setBroadcast(true);
		// The channel must be non-blocking before register, or the selector rejects it.
		dc.configureBlocking(false);
		dc.register(selector, SelectionKey.OP_READ);
		log.debug("started listening on " + addr);
		
		// If one interface fails, this throws out of the constructor even though the working
		// interfaces were already added.
		useInterfaces(interfaces);
	}
	
	/**
	 * WARNING: might block for a short time since a new
	 * {@link DatagramSocket} is created for every interface
	 * that should be used
	 * 
	 * @param interfaces
	 * @throws IOException
	 */
	public void useInterfaces(DiscoveryInfo... interfaces) throws IOException {
		// Each interface is tried on its own; working ones stay registered and the failures are
		// reported together in one IOException after the loop.
		List<DiscoveryInfo> notWorking = new ArrayList<DiscoveryInfo>();
		for (DiscoveryInfo discoInfo : interfaces) {
			try {
				senderServices.add(new DiscoveryInfoService(discoInfo));
				log.info("use interface for neighbor discovery: " + discoInfo);
			} catch (IOException ex) {
				notWorking.add(discoInfo);
				log.error("could not start broadcast sender service for " + discoInfo);
			}
		}
		
		if (notWorking.size() > 0) {
			throw new IOException("could not start sender service " +
					"for " + notWorking.size() + " interfaces");
		}
	}
	
	/**
	 * start the neighbor discovery thread in the background and return
	 * it's running instance
	 * 
	 * @return the running thread instance
	 */
	public Thread start() {
		runningThread = new Thread(this, "Neighbor Discovery");
		// A daemon thread does not keep the JVM alive.
		runningThread.setDaemon(true);
		runningThread.start();
		return runningThread;
	}
	
	@Override
	public void run() {
		while (!shutdown) {
			try {
				final long now = System.currentTimeMillis();
				if (nextBroadcast <= now) {
					// Example: Math.random() of 0.9 gives (0.4)*200 = 80, so the next broadcast is
					// at now+2080; the range is about now+1900 to now+2100.
					final double rand = (Math.random() - 0.5) * BROADCAST_JITTER;
					nextBroadcast = now + BROADCAST_INTERVAL + (long)rand;
					
					if (senderServices.size() > 0) {
						synchronized (senderServices) {
							for (DiscoveryInfoService dservice : senderServices)
								dservice.sendBroadcast();
						}
						log.debug("sent broadcasts");
					}
				}
				
				// Always at least 1 ms, because nextBroadcast was either just set well past now or
				// was already later than now; select(0) would block with no timeout.
				final long sleepTime = nextBroadcast - now;
				int cnt = selector.select(sleepTime);
				log.trace("select returned: " + cnt);
				
				if (!shutdown) {
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					// The selector never removes keys from its selected set itself, so the set is
					// copied and then cleared before handling.
					LinkedHashSet<SelectionKey> keysCopy = new LinkedHashSet<SelectionKey>(selectedKeys);
					selectedKeys.clear();
					
					handleSelectedKeys(keysCopy);
				}
			} catch (Exception e) {
				log.error("exception while listening to and handling of broadcast " +
						"messages", e);
			}
		}
		// Resources are closed on the discovery thread itself, after the loop sees the flag.
		releaseResources();
		
		log.info("neighbor discovery thread finished");
	}
	
	/**
	 * @return if neighbor discovery thread started and not shut down
	 */
	public boolean isAlive() {
		return runningThread != null && runningThread.isAlive();
	}
	
	public void shutdown() {
		shutdown = true;
		// Without the wakeup, the loop would notice the flag only after the current select
		// timeout, up to about 2.1 s.
		selector.wakeup();  // wake the thread from waiting
		WatchDog.join(runningThread);
	}
	
	@Override
	protected void finalize() {
		releaseResources();
	}
	
	/**
	 * Can run twice, at the end of run and from finalize; the isOpen check skips the key loop on
	 * the second pass.
	 */
	private void releaseResources() {
		for (DiscoveryInfoService dservice : senderServices)
			try {
				dservice.close();
			} catch (Exception e) {
				log.error("problem closing broadcasting socket", e);
			}
		
		if (selector.isOpen()) {
			for (Iterator<SelectionKey> it = selector.keys().iterator(); it.hasNext();) {
				try {
					SelectionKey key = it.next();
					key.cancel();
					log.trace("close channel " + key.channel().getClass().getName());
					key.channel().close();
				} catch (IOException e) {
					log.error("problem closing channel", e);
				}
			}
		}
		
		try {
			selector.close();
		} catch (IOException e) {
			log.error("problem closing selector", e);
		}
	}
	
	private void handleSelectedKeys(LinkedHashSet<SelectionKey> keysCopy) throws IOException {
		Iterator<SelectionKey> it = keysCopy.iterator();
		while (it.hasNext()) {
			SelectionKey key = it.next();
			
			if (key.isValid() && key.isReadable()) {
				DatagramChannel dc = (DatagramChannel)key.channel();
				// A fresh buffer per datagram, so no bytes carry over from an earlier packet.
				ByteBuffer buf = ByteBuffer.allocate(HEARTBEAT_RECEIVE_BUFFER_SIZE);
				
				InetSocketAddress src = (InetSocketAddress)dc.receive(buf);
				log.trace("received " + buf.position() + " bytes");
				if (acceptFromSrc(src)) {
					log.trace("accepted bytes from src: " + src);
					// Flipping sets the limit to the bytes received so the protocol reads only
					// those.
					buf.flip();
					
					List<?> updates = protocol.readDataFromBuffer(buf);
					if (updates.size() == 1) {
						Object update = updates.get(0);
						// Throws ClassCastException for any other update type; run's handler logs
						// it.
						Heartbeat hello = (Heartbeat)update;
						HostInfo hostInfo = new HostInfo(src.getAddress());
						// Drops this host's own broadcasts.
						if (!hostInfo.IS_LOCALHOST) {
							log.debug("received heartbeat-hello from " + hostInfo.IP_STRING);
							netManager.neighborHelloReceived(hostInfo, hello);
						}
					} else {
						log.warn("received data on hello channel but not exactly " +
								"one update but " + (updates.size()));
					}
				} else
					log.trace("discarded bytes from src: " + src);
			}
		}
	}
	
	
	private boolean acceptFromSrc(InetSocketAddress src) {
		final InetAddress srcAddr = src.getAddress();
		
		// A source is accepted if any one interface's subnet accepts it.
		synchronized (senderServices) {
			for (DiscoveryInfoService dservice : senderServices)
				if (dservice.acceptFromSrc(srcAddr))
					return true;
			
			return false;
		}
	}
	
	
	// collects the non-loopback IPv4 addresses of the interface that have a broadcast address
	private static List<InterfaceAddress> getDiscoveryAddresses(final NetworkInterface ni) {
		List<InterfaceAddress> dists = new ArrayList<InterfaceAddress>();
		
		for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
			if (ia != null) {
				final InetAddress inetAddr = ia.getAddress();
				final InetAddress broadCastAddr = ia.getBroadcast();
				
				// getBroadcast is null for addresses without broadcast, such as IPv6; IPv4 is
				// required because convertAddr and the masks work on four bytes.
				if (broadCastAddr != null &&
						!inetAddr.isLoopbackAddress() &&
						inetAddr instanceof Inet4Address) {
					dists.add(ia);
					log.trace("add address to list: " + ia);
				}
			} else {
				log.warn("'null' as element of interface address list returned for: " + ni);
			}
		}
		
		return dists;
	}
	
	/**
	 * Returns one entry per qualifying address, so an interface with two IPv4 addresses yields
	 * two; on SocketException it returns whatever was collected so far.
	 */
	public static List<DiscoveryInfo> getDiscoveryInfo() {
		List<DiscoveryInfo> res = new ArrayList<DiscoveryInfo>();
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				en.hasMoreElements();) {
				NetworkInterface ni = en.nextElement();
				for (InterfaceAddress discoAddr : getDiscoveryAddresses(ni))
					res.add(new DiscoveryInfo(ni, discoAddr));
				
				log.debug("interface " + ni + " has broadcast address(es)");
			}
		} catch (SocketException e) {
			log.error(e);
		}
		
		return res;
	}
	
	public static class DiscoveryInfo {
		public final NetworkInterface INTERFACE;
		public final InterfaceAddress INTERFACE_ADDR;
		private final int NETWORK_MASK;
		public final InetAddress NETWORK_ADDR;
		
		
		private DiscoveryInfo(NetworkInterface iface, InterfaceAddress ifaceAddr) {
			INTERFACE = iface;
			INTERFACE_ADDR = ifaceAddr;
			
			int mask = 0;
			for (int i = 0; i < INTERFACE_ADDR.getNetworkPrefixLength(); i++)
				mask |= 1 << (31 - i);
			
			NETWORK_MASK = mask;
			NETWORK_ADDR = getNetwork(ifaceAddr.getAddress(), NETWORK_MASK);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof DiscoveryInfo))
				return false;
			
			final DiscoveryInfo oDisco = (DiscoveryInfo)obj;
			return INTERFACE.equals(oDisco.INTERFACE) &&
			INTERFACE_ADDR.equals(oDisco.INTERFACE_ADDR);
		}
		
		@Override
		public int hashCode() {
			return INTERFACE_ADDR.hashCode();
		}

		@Override
		public String toString() {
			return INTERFACE.getDisplayName() + ": " + INTERFACE_ADDR;
		}
	}
	
	/**
	 * One per interface address; it owns the sending socket and a cached heartbeat packet.
	 */
	private class DiscoveryInfoService {
		private final DiscoveryInfo interfaceInfo;
		private DatagramSocket sendSocket;
		private DatagramPacket broadcastPkt;
		private boolean broadcastSuccessful = true;
		
		
		public DiscoveryInfoService(DiscoveryInfo interfaceInfo) throws IOException {
			this.interfaceInfo = interfaceInfo;
			// Binding to the interface's own address on an ephemeral port makes broadcasts leave
			// through that interface.
			sendSocket = new DatagramSocket(ANY_PORT, interfaceInfo.INTERFACE_ADDR.getAddress());
			sendSocket.setReuseAddress(true);
			sendSocket.setBroadcast(true);
		}
		
		/**
		 * NoRouteToHostException is absorbed and logged once per change of state; other
		 * IOExceptions go to run's handler and skip the remaining services that round.
		 */
		public boolean sendBroadcast() throws IOException {
			boolean sent = false;
			final DatagramPacket outPkt = getBroadcastPacket();
			if (outPkt != null) {
				try {
					sendSocket.send(outPkt);
					broadcastSuccessful = true;
				} catch (NoRouteToHostException e) {
					if (broadcastSuccessful) {  // log only state change
						log.info("NoRouteToHostException, network interface " +
								interfaceInfo + " down?");
						broadcastSuccessful = false;
					}
				}
				
				sent = true;
			}
			
			return sent;
		}
		
		public void close() throws IOException {
			if (sendSocket != null)
				sendSocket.close();
		}
		
		private boolean acceptFromSrc(InetAddress srcAddr) {
			boolean valid = srcAddr != null &&
					!srcAddr.equals(interfaceInfo.INTERFACE_ADDR.getAddress());
			
			if (valid)
				valid = getNetwork(srcAddr, interfaceInfo.NETWORK_MASK).equals(interfaceInfo.NETWORK_ADDR);
			
			return valid;
		}
		
		/**
		 * The packet is cached only once a real local id is known; until then it is rebuilt on
		 * each call with UNKNOWN_DEVICE, so a later valid id is picked up. If building fails, null
		 * means nothing is sent.
		 */
		private DatagramPacket getBroadcastPacket() {
			DatagramPacket pkt = broadcastPkt;
			if (pkt == null) {
				InetSocketAddress broadcastAddr = new InetSocketAddress(interfaceInfo.INTERFACE_ADDR.getBroadcast(), BROADCAST_PORT);
				UUID localId = Heartbeat.UNKNOWN_DEVICE;
				
				try {
					localId = CompCtrl.getLocalId();
				} catch (Exception e) {
					log.error("could not get valid UUID", e);
				}
				
				final ByteBuffer outBuf = Protocol.serialize(new Heartbeat(localId));
				final byte[] outBytes = new byte[outBuf.remaining()];
				outBuf.get(outBytes);
				
				try {
					pkt = new DatagramPacket(outBytes, outBytes.length, broadcastAddr);
				} catch (Exception e) {
					log.error("error creating broadcast packet", e);
				}
				
				if (localId != Heartbeat.UNKNOWN_DEVICE)
					broadcastPkt = pkt;
			}
			
			return pkt;
		}
	}
	
	public static InetAddress getNetwork(InetAddress ip, int mask) {
		return convertAddr(convertAddr(ip) & mask);
	}
	
	public static int convertAddr(InetAddress ia) {
		byte[] ipBytes = ia.getAddress();
		return ((ipBytes[0] << 24) & 0xFF000000) |
			((ipBytes[1] << 16) & 0x00FF0000) |
			((ipBytes[2] <<  8) & 0x0000FF00) |
			(ipBytes[3] & 0x000000FF);
	}
	
	public static InetAddress convertAddr(int ia) {
		// The inverse of the int conversion, most significant byte first.
		byte[] ipBytes = { 0, 0, 0, 0 };
		ipBytes[0] = (byte)((ia >> 24) & 0xFF);
		ipBytes[1] = (byte)((ia >> 16) & 0xFF);
		ipBytes[2] = (byte)((ia >>  8) & 0xFF);
		ipBytes[3] = (byte)(ia & 0xFF);
		
		try {
			return InetAddress.getByAddress(ipBytes);
		} catch (UnknownHostException e) {
			throw new RuntimeException("four bytes should never cause this exception", e);
		}
	}
	
}
