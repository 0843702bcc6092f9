/*
 * Identifies a peer by IP address and port, keeping the host text the user gave and whether the
 * address belongs to this machine. Constructors without a port use NetworkManager.PORT.
 */
package at.ixdavan.bauinf.comm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class HostInfo {

	public final String HOST_FROM_USER;
	public final InetAddress IP;
	public final String IP_STRING;
	public final InetSocketAddress SOCKET_ADDRESS;
	/**
	 * if the connection points to the same pc where the app is running
	 */
	public final boolean IS_LOCALHOST;
	
	public HostInfo(String anyHostAddress) 
	throws UnknownHostException, SocketException{
		// Resolves the text with InetAddress.getByName, which throws UnknownHostException for
		// unknown names.
		this(anyHostAddress, InetAddress.getByName(anyHostAddress));
	}
	
	public HostInfo(String anyHostAddress, InetAddress inetAddress) 
	throws SocketException{
		this(anyHostAddress, createDefaultSocketAddr(inetAddress), 
				isLocalHost(inetAddress));
	}
	
	public HostInfo(InetAddress inetAddress) 
	throws SocketException{
		this(inetAddress, isLocalHost(inetAddress));
	}

	public HostInfo(InetSocketAddress socketAddr, boolean isLocalHost) {
		// Without user text, HOST_FROM_USER is set to the IP string.
		this(socketAddr.getAddress().getHostAddress(), socketAddr, isLocalHost);
	}
	
	public HostInfo(InetAddress inetAddress, boolean isLocalHost) {
		this(inetAddress.getHostAddress(), createDefaultSocketAddr(inetAddress), 
				isLocalHost);
	}

	public HostInfo(String hostFromUser, InetSocketAddress socketAddr, boolean isLocalHost){
		this.HOST_FROM_USER = hostFromUser;
		this.IP = socketAddr.getAddress();
		this.IP_STRING = this.IP.getHostAddress();
		this.SOCKET_ADDRESS = socketAddr;
		this.IS_LOCALHOST = isLocalHost;
	}
	

	public static InetSocketAddress createDefaultSocketAddr(InetAddress addr){
		return new InetSocketAddress(addr, NetworkManager.PORT);
	}
	
	public static boolean isLocalHost(InetAddress addr) throws SocketException{
		// True when a network interface of this machine has the address bound to it;
		// getByInetAddress returns null otherwise.
		return NetworkInterface.getByInetAddress(addr) != null;
	}
	

	/*
	 * object methods
	 */
	
	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only SOCKET_ADDRESS, so the same address and port given as a name
		// or as an IP compare equal.
		if (obj instanceof HostInfo){
			return this.SOCKET_ADDRESS.equals(
					((HostInfo)obj).SOCKET_ADDRESS);
		}
		return false;
	}
	@Override
	public int hashCode() {
		return this.SOCKET_ADDRESS.hashCode();
	}
	@Override
	public String toString() {
		return this.SOCKET_ADDRESS.toString();
	}
}
