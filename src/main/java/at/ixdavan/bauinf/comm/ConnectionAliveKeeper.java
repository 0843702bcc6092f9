/*
 * Keeps a connection to one host alive by running a daemon thread that polls the connection
 * manager and calls connectTo whenever the host is not connected. The thread waits on its own
 * Thread object as a monitor, and shutdown and lostConnection wake it early with notifyAll.
 * createStarted registers the keeper as a status listener before starting the thread, and shutdown
 * removes it again.
 */
package at.ixdavan.bauinf.comm;

import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * 
 * <p>makes sure always a connection exists.
 * if there is no connection a connection attempt is made
 * 
 * <p>may only be used as a connection status listener 
 * and must be unregistered after the manager shuts down!
 */
class ConnectionAliveKeeper implements ConnectionStatusListener, Runnable {

	/**
	 * Wait used before the first check when a connect already happened, and after a successful
	 * connect, before isConnected is asked again.
	 */
	private static final long AVOID_RACE_SLEEP = 300; 
	/**
	 * Check interval while connected; lostConnection for this host ends the wait sooner.
	 */
	private static final long WAIT_TIMEOUT = 10 * 1000;
	/**
	 * Retry delay after a failed connect, e.g. 10000 ms instead of 300 ms after success.
	 */
	private static final long RECONNECT_AFTER_FAILURE_TIMEOUT = 10 * 1000;


	private final static Logger log = Logger.getLogger(ConnectionAliveKeeper.class);
	
	/**
	 * prevent two threads from calling connect()
	 */
	private final ReentrantLock connectingLock = new ReentrantLock();
	private boolean shutdown = false;
	private final ConnectionManager conManager;
	private final HostInfo hostInfo;
	
	/**
	 * When true, run waits AVOID_RACE_SLEEP before its first check instead of connecting at once.
	 */
	private final boolean connectToHappened;
	
	/**
	 * Also the monitor for wait and notifyAll; stays null until run starts, so shutdown and
	 * lostConnection skip notifying before then.
	 */
	private Thread runnerThread = null;
	
	
	private ConnectionAliveKeeper(ConnectionManager conManager, HostInfo hostInfo, boolean connectToHappened) {
		this.conManager = conManager;
		this.hostInfo = hostInfo;
		this.connectToHappened = connectToHappened;
	}
	
	public static ConnectionAliveKeeper createStarted(ConnectionManager conManager, HostInfo hostInfo, boolean connectToHappened) {
		ConnectionAliveKeeper keeper = new ConnectionAliveKeeper(conManager, hostInfo, connectToHappened);
		conManager.addListener(keeper);
		Thread thread = new Thread(keeper, "stay connected to " + hostInfo.HOST_FROM_USER);
		thread.setDaemon(true);
		thread.start();
		return keeper;
	}
	
	@Override
	public void run() {
		this.runnerThread = Thread.currentThread();


		
		if(this.connectToHappened)
			waitOnRunnerThread(AVOID_RACE_SLEEP); // try it first
		
		while(!this.shutdown) {
			try {
				boolean nowConnected;
				long timeout;
				if((nowConnected = this.conManager.isConnected(this.hostInfo))) {
					waitOnRunnerThread(WAIT_TIMEOUT); // check periodically whether connection is still there
				}
				else {
					nowConnected = connect();
					
					logConnectSuccess(nowConnected);
					
					timeout = nowConnected ? AVOID_RACE_SLEEP : RECONNECT_AFTER_FAILURE_TIMEOUT; // if not connected, try again in bit
					waitOnRunnerThread(timeout);
				}
			}
			catch(Exception e) {
				log.error("error while keeping connection alive: ", e);
			}
		}
	}
	
	private void waitOnRunnerThread(long timeout) {
		synchronized(this.runnerThread) {
			try {
				// Returns on timeout or notifyAll; either way the loop rechecks shutdown and the
				// connection state.
				this.runnerThread.wait(timeout);
			}
			catch(InterruptedException ie) {
				log.debug("just interrupted");
			}
		}
	}
	
	private void logConnectSuccess(boolean nowConnected) {
		if(nowConnected) {
			log.debug("established connection to " + this.hostInfo.HOST_FROM_USER);
		}
		else {
			log.debug("failed to connect to " + this.hostInfo.HOST_FROM_USER);
		}
	}
	
	public void shutdown() {
		this.shutdown = true;
		this.conManager.removeListener(this);
		// Wakes the thread so it sees shutdown without sitting out the rest of its timeout.
		if(this.runnerThread != null) {
			synchronized(this.runnerThread) {
				this.runnerThread.notifyAll();
			}
		}
	}
	
	
	private boolean connect() {
		
		boolean nowConnected = false;
		// Fails fast instead of blocking when another thread holds the lock.
		if(!this.connectingLock.tryLock()) {
			throw new IllegalStateException("a second thread is calling connect()");
		}
		
		try {
			boolean connected = this.conManager.isConnected(this.hostInfo);
			if(!connected) {
				nowConnected = this.conManager.connectTo(this.hostInfo.SOCKET_ADDRESS, NetworkManager.DEFAULT_CONNECT_TIMEOUT);
			}
			else {
				nowConnected = connected;
			}
		}
		finally {
			this.connectingLock.unlock();
		}
		
		return nowConnected;
	}
	
	
	@Override
	public void lostConnection(HostInfo host, ConnectionStatus con) {
		// Only events for this keeper's host wake the thread, so reconnecting starts without
		// waiting for WAIT_TIMEOUT.
		if(host.equals(this.hostInfo) && this.runnerThread != null) {
			synchronized(this.runnerThread) {
				this.runnerThread.notifyAll();
			}
		}
	}
	
	@Override 
	public void newConnectionAvailable(HostInfo newHost,
			ConnectionStatus con) {
		// no check needed
	}
}
