/*
 * Creates one handler per incoming position query, runs each on its own daemon thread, and tracks
 * the live handlers in a synchronized set so they can all be told to stop. Handlers remove
 * themselves through queryHandlingCompleted once their run ends.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionManager;
import at.ixdavan.bauinf.comm.HostInfo;

import com.beltavio.db.PositionDatabase;
import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class PositionQueryManager {
	private static final Logger log = Logger.getLogger(PositionQueryManager.class);
	
	/**
	 * Iteration in shutdown holds the set's own lock, as iterating a synchronized set requires, so
	 * handlers removing themselves wait until all handlers have been flagged.
	 */
	private final Set<PositionQueryHandler> queryHandlers = 
			Collections.synchronizedSet(new HashSet<PositionQueryHandler>());

	/**
	 * Counts handlers ever started and is used only for log numbering; it is never decremented.
	 */
	private int queryHandlerCount = 0;
	
	private final PositionDatabase db;
	private final ConnectionManager conManager;
	

	public PositionQueryManager(PositionDatabase db, ConnectionManager conManager) {
		this.db = db;
		this.conManager = conManager;
	}
	
	public synchronized void startQueryHandler(LatLonTimePositionQuery2d query, HostInfo queryOriginator) {
		queryHandlerCount++;
		
		PositionQueryHandler queryHandler = new PositionQueryHandler(query, queryOriginator, this, db, conManager);
		// The handler is added before its thread starts, so a handler that finishes quickly is
		// already there to be removed.
		queryHandlers.add(queryHandler);
		
		Thread queryHandlingThread = new Thread(queryHandler, "query handler for " + queryOriginator.SOCKET_ADDRESS);
		// Daemon threads do not keep the JVM alive on their own.
		queryHandlingThread.setDaemon(true);
		queryHandlingThread.start();
		
		log.info("started query handler #" + queryHandlerCount 
				+ " for " + queryOriginator.SOCKET_ADDRESS 
				+ " query: " + query);
	}
	
	/**
	 * To be called from query handler to let the manager delete it. 
	 */
	public void queryHandlingCompleted(PositionQueryHandler queryHandler) {
		if(queryHandler.isRunning()) { 
			throw new IllegalStateException("completed handlers must no longer be running");
		}
		
		synchronized (queryHandlers) {
			boolean isRemoved = queryHandlers.remove(queryHandler);
			log.debug("removed query handler from being managed: " + isRemoved);
		}
	}
	
	/**
	 * Makes all query handlers shutting down by setting their shutdown flag.
	 */
	public void shutdown() {
		synchronized (queryHandlers) {
			for(PositionQueryHandler handler : queryHandlers) {
				handler.shutdown();
			}
		}
	}
}
