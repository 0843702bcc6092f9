package at.ixdavan.bauinf.comm;

import java.nio.channels.SelectionKey;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * a plain hashset with an internal copy; only the internal hashset is modifiable;
 * the copy is updated on any modification
 * 
 * use the iterator or the getAllHostInfo() method to obtain a copy to the internal
 * set. the underlying set can be easily iterated without colliding
 * with any concurrent modification.
 * 
 */
public class ConnectionSet implements Iterable<Connection> {

	/** this is the real set */
	private final HashSet<Connection> connections = new HashSet<Connection>();
	
	/** copy used for reading and iterating */
	private Set<Connection> connectionsCopy = new HashSet<Connection>();
	
	
	/**
	 * Writes are synchronized and rebuild the copy; reads use the copy without locking.
	 */
	public synchronized boolean add(Connection con) {
		boolean result = this.connections.add(con);
		updateCopy();
		return result;
	}
	
	public synchronized boolean remove(HostInfo host) {
		Connection con = get(host);
		if(con != null)
			return remove(con);
		else
			return false;
	}
	
	public synchronized boolean remove(Connection con) {
		boolean result = this.connections.remove(con);
		// The copy is rebuilt only when the set actually changed.
		if(result)
			updateCopy();
		return result;
	}
	
	public synchronized void clear() {
		this.connections.clear();
		updateCopy();
	}
	
	/**
	 * A fresh set each call, so callers can change it without effect on the connections.
	 */
	public HashSet<HostInfo> getAllHostInfo() {
		HashSet<HostInfo> copy = new HashSet<HostInfo>();
		for(Connection con : this.connectionsCopy)
			copy.add(con.getHost());
		return copy;
	}
	
	/**
	 * Linear search over the copy; a null host matches nothing.
	 */
	public Connection get(HostInfo host) {
		for(Connection con : this.connectionsCopy) {
			if(con.getHost().equals(host))
				return con;
		}
		return null;
	}
	
	/**
	 * Uses the copy, so a lookup on the selector thread never conflicts with a concurrent add or
	 * remove.
	 */
	public Connection get(SelectionKey key) {
		for(Connection con : this.connectionsCopy) {
			if(con.getSelectionKey().equals(key))
				return con;
		}
		return null;
	}
	
	@Override
	public Iterator<Connection> iterator() {
		// Changes made after this call are not seen by the iterator, and removal through it is
		// refused.
		return Collections.unmodifiableSet(this.connectionsCopy).iterator();
	}
	
	private void updateCopy() {
		// A new set replaces the reference instead of changing the old copy, so running iterations
		// keep their snapshot.
		this.connectionsCopy = new HashSet<Connection>(this.connections);
	}

}
