/*
 * Wraps a replaceable ConManager so the connection layer can go offline and online again while
 * callers keep one object. Every ConnectionManager call runs through a GuardedAction that uses the
 * current manager if there is one and an offline result otherwise. Handlers and listeners are also
 * kept in local lists and handed to each new manager in goOnline. Going offline waits for calls in
 * progress through a count of access tokens, while managerChangeLock holds back new calls until
 * the switch is done.
 */
package at.ixdavan.bauinf.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class StoppableConManager implements ConnectionManager {
	
	private static final Logger log = Logger.getLogger(StoppableConManager.class);
	
	/**
	 * Each action has two forms: the first runs against the live manager, the second gives the
	 * offline answer.
	 */
	private class IsConnected extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			return conManager.isConnected((HostInfo)params[0]);
		}
		@Override
		protected Boolean perform(Object... params) {
			return false;
		}
	}
	
	private class GetNeighbors extends GuardedAction<Set<HostInfo>> {
		@Override
		protected Set<HostInfo> perform(ConnectionManager conManager, Object... params) {
			return conManager.getNeighbors();
		}
		@Override
		protected Set<HostInfo> perform(Object... params) {
			return new HashSet<HostInfo>();
		}
	}
	
	private class ConntectTo extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			return conManager.connectTo((InetSocketAddress)params[0], (Long)params[1]);
		}
		@Override
		protected Boolean perform(Object... params) {
			return false;
		}
	}
	
	/**
	 * Online, the handler goes to the live manager and also into the local list so goOnline can
	 * register it again; the return value always comes from the local list.
	 */
	private class AddHandler extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			conManager.addHandler((IncommingDataHandler)params[0]);
			return perform(params);
		}
		@Override
		protected Boolean perform(Object... params) {
			synchronized (dataHandlerSet) {
				return dataHandlerSet.add((IncommingDataHandler)params[0]);
			}
		}
	}
	
	private class RemoveHandler extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			conManager.removeHandler((IncommingDataHandler)params[0]);
			return perform(params);
		}
		@Override
		protected Boolean perform(Object... params) {
			synchronized (dataHandlerSet) {
				return dataHandlerSet.remove((IncommingDataHandler)params[0]);
			}
		}
	}
	
	private class IsServerSocketOnline extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			return conManager.isServerSocketOnline();
		}
		@Override
		protected Boolean perform(Object... params) {
			return false;
		}
	}
	
	private class Send extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			return conManager.send((HostInfo)params[0], (ByteBuffer)params[1]);
		}
		@Override
		protected Boolean perform(Object... params) {
			return false;
		}
	}
	
	private class AddListener extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			conManager.addListener((ConnectionStatusListener)params[0]);
			return perform(params);
		}
		@Override
		protected Boolean perform(Object... params) {
			synchronized (connectionStatusListenerSet) {
				return connectionStatusListenerSet.add((ConnectionStatusListener)params[0]);
			}
		}
	}
	
	private class RemoveListener extends GuardedAction<Boolean> {
		@Override
		protected Boolean perform(ConnectionManager conManager, Object... params) {
			conManager.removeListener((ConnectionStatusListener)params[0]);
			return perform(params);
		}
		@Override
		protected Boolean perform(Object... params) {
			synchronized (connectionStatusListenerSet) {
				return connectionStatusListenerSet.remove((ConnectionStatusListener)params[0]);
			}
		}
	}
	
	private final IsConnected IS_CONNECTED_ACTION = new IsConnected();
	private final GetNeighbors GET_NEIGHBORS_ACTION = new GetNeighbors();
	private final ConntectTo CONNECT_TO_ACTION = new ConntectTo();
	private final AddHandler ADD_HANDLER_ACTION = new AddHandler();
	private final RemoveHandler REMOVE_HANDLER_ACTION = new RemoveHandler();
	private final IsServerSocketOnline IS_SERVER_SOCKET_ONLINE_ACTION = new IsServerSocketOnline();
	private final Send SEND_ACTION = new Send();
	private final AddListener ADD_LISTENER_ACTION = new AddListener();
	private final RemoveListener REMOVE_LISTENER_ACTION= new RemoveListener();
	
	private final ReentrantLock managerChangeLock = new ReentrantLock();
	/**
	 * One token per call in progress; only the count matters, so removeLock takes any token off.
	 */
	private final Vector<Object> managerAccessLocks = new Vector<Object>();
	/**
	 * Registrations that outlive a manager; goOffline keeps them, and shutdown clears them.
	 */
	private final Vector<IncommingDataHandler> dataHandlerSet = new Vector<IncommingDataHandler>();
	private final Vector<ConnectionStatusListener> connectionStatusListenerSet = new Vector<ConnectionStatusListener>();
	
	/**
	 * Null while offline; read once per call in GuardedAction so a call sees one manager all the
	 * way through.
	 */
	private volatile ConManager currentManager;
	
	private final InetSocketAddress serverSocketAddr;
	
	public StoppableConManager(InetSocketAddress serverSocketAddr) {
		super();
		this.serverSocketAddr = serverSocketAddr;
	}
	
	@Override
	public boolean addHandler(IncommingDataHandler handler) {
		return ADD_HANDLER_ACTION.run(handler);
	}
	
	@Override
	public boolean removeHandler(IncommingDataHandler handler) {
		return REMOVE_HANDLER_ACTION.run(handler);
	}
	
	@Override
	public boolean connectTo(InetSocketAddress remoteAddress, long timeout) {
		return CONNECT_TO_ACTION.run(remoteAddress, timeout);
	}
	
	@Override
	public Set<HostInfo> getNeighbors() {
		return GET_NEIGHBORS_ACTION.run();
	}
	
	@Override
	public boolean isConnected(HostInfo hostInfo) {
		return IS_CONNECTED_ACTION.run(hostInfo);
	}
	
	@Override
	public boolean isServerSocketOnline() {
		return IS_SERVER_SOCKET_ONLINE_ACTION.run();
	}
	
	@Override
	public boolean send(HostInfo target, ByteBuffer data) {
		return SEND_ACTION.run(target, data);
	}
	
	@Override
	public boolean addListener(ConnectionStatusListener listener) {
		return ADD_LISTENER_ACTION.run(listener);
	}
	
	@Override
	public boolean removeListener(ConnectionStatusListener listener) {
		return REMOVE_LISTENER_ACTION.run(listener);
	}
	
	@Override
	public void shutdown() {
		stop(true);
	}
	
	/**
	 * Unlike shutdown, handlers and listeners stay registered and return with the next goOnline.
	 */
	public void goOffline() {
		stop(false);
	}	
	
	public boolean isOnline() {
		return currentManager != null;
	}
	
	/**
	 * Only returns false when creating the manager throws IOException; calling it while already
	 * online changes nothing and returns true.
	 */
	public boolean goOnline() {
		boolean result = true;
		managerChangeLock.lock();
		try {
			if (currentManager == null) {
				currentManager = new ConManager(serverSocketAddr);
				synchronized (connectionStatusListenerSet) {
					for (ConnectionStatusListener listener: connectionStatusListenerSet) {
						currentManager.addListener(listener);
					}
				}
				synchronized (dataHandlerSet) {
					for (IncommingDataHandler handler: dataHandlerSet) {
						currentManager.addHandler(handler);
					}
				}
				// The manager runs on its own daemon thread, so it does not keep the JVM running.
				Thread managerTread = new Thread(currentManager, "Connection Manager Thread");
				managerTread.setDaemon(true);
				managerTread.start();
			}
		} catch (IOException e) {
			result = false;
			log.error("error while setting put connection manager", e);
		} finally {
			managerChangeLock.unlock();
		}
		return result;
	}
	
	/**
	 * Holding managerChangeLock first stops new calls from adding tokens, so the wait below ends
	 * once the current calls finish.
	 */
	private void stop(boolean clearRegistrations) {
		managerChangeLock.lock();
		try {
			synchronized (managerAccessLocks) {
				while (managerAccessLocks.size() > 0) {
					try {
						// Waiting releases the monitor so removeLock can take tokens off and
						// notify; interrupts do not cut the wait short.
						managerAccessLocks.wait();
					} catch (InterruptedException e) {
						//ignore
					}
				}
			}
			if (currentManager != null) {
				currentManager.shutdown();
				currentManager = null;
			}
			if (clearRegistrations) {
				dataHandlerSet.clear();
				connectionStatusListenerSet.clear();
			}
		} finally {
			managerChangeLock.unlock();
		}		
	}

	/**
	 * The change lock is only held long enough to add the token, so calls run at the same time as
	 * each other but not during a manager change.
	 */
	private void addLock() {
		//'managerChangeLock' blocks new accesses while the manager is being changed
		managerChangeLock.lock();
		try {
			synchronized (managerAccessLocks) {
				managerAccessLocks.add(new Object());
				managerAccessLocks.notifyAll();
			}
		} catch (Exception e) {
			log.fatal("this should never happend", e);
		} finally {
			managerChangeLock.unlock();
		}
	}
	
	private void removeLock() {
		synchronized (managerAccessLocks) {
			managerAccessLocks.remove(managerAccessLocks.size()-1);
			managerAccessLocks.notifyAll();
		}
	}
	
	/**
	 * Throwables from perform are logged and not rethrown, so the result then stays null; the
	 * token is removed in every case so stop cannot wait forever.
	 */
	private abstract class GuardedAction<R> {
		public R run(Object... params) {
			R result = null;
			addLock();
			try {
				// A single read, so stop setting the field to null halfway cannot switch this call
				// to the offline form.
				ConManager conManager = currentManager;
				if (conManager != null) {
					result = perform(conManager, params);
				} else {
					result = perform(params);
				}
			} catch (Throwable t) {
				log.error("error while calling connection manager", t);
			} finally {
				removeLock();
			}
			return result;
		}
		protected abstract R perform(ConnectionManager conManager, Object... params);
		protected abstract R perform(Object... params);
	}

}
