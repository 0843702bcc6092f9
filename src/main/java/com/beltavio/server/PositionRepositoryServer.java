/*
 * Runs the position repository server. start opens the database and sets up a connection manager
 * on the configured port, with this object as data handler and status listener. It then starts a
 * save queue and a query manager and goes online. handleData sorts each incoming batch: position
 * updates are queued for saving as one list, each position query starts a query handler, and a
 * max-positions-limit query is answered directly with the configured limit.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionStatus;
import at.ixdavan.bauinf.comm.ConnectionStatusListener;
import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.IncommingDataHandler;
import at.ixdavan.bauinf.comm.Protocol;
import at.ixdavan.bauinf.comm.StoppableConManager;
import at.ixdavan.bauinf.db.LocalIdentifier;
import at.ixdavan.bauinf.sync.update.DataUpdate;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionQuery2dEnvelope;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitQuery;
import at.ixdavan.bauinf.sync.update.MaxPositionsLimitResponse;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.db.PositionDatabase;
import com.beltavio.db.query.LatLonTimePositionQuery2d;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionRepositoryServer 
	implements IncommingDataHandler, ConnectionStatusListener { 
	
	private static final Logger log = Logger.getLogger(PositionRepositoryServer.class);
	
	/**
	 * Read once when the class loads, from the General preferences, with 2222 as the default.
	 */
	public static final int PORT = PrefsRepository.getPrefs("General").getInt("network_port",2222);

	private StoppableConManager conManager;
	private SavePositionsEventQueue posSavingQueue;
	private PositionDatabase positionDatabase;
	private PositionQueryManager queryManager;

	/**
	 * Set only by the result of goOnline; an exception during start leaves it false.
	 */
	boolean startSuccessful = false;
	
	public boolean start() {
		Prefs generalPrefs = PrefsRepository.getPrefs("General");
		// The local id is set first, because response envelopes built by query handlers carry
		// CompCtrl's local id.
		CompCtrl.setLocalId(new LocalIdentifier(generalPrefs.get("db_install_dir", "")).getIdentifier());
		
		try {
			positionDatabase = PositionDatabase.open(new File(generalPrefs.get("db_install_dir", "")),"position-database");
		
			InetSocketAddress socketAddress = new InetSocketAddress(PORT);
			conManager = new StoppableConManager(socketAddress);
			conManager.addHandler(this);
			conManager.addListener(this);
			
			// The save queue and query manager exist before going online, because handleData
			// uses both as soon as data arrives.
			posSavingQueue = new SavePositionsEventQueue(positionDatabase);
			posSavingQueue.startAsDaemon("incoming position save queue");
			
			queryManager = new PositionQueryManager(positionDatabase, conManager);

			startSuccessful = conManager.goOnline();
			if(!startSuccessful) {
				// A failed goOnline releases the parts already created here.
				shutdown();
			}
		} catch(Exception e) {
			log.fatal("could not start position repository server", e);
		} 

		return startSuccessful;
	}
	
	public boolean isStarted() {
		return startSuccessful;
	}
	
	/**
	 * Stops saving and query handling before the connection manager and database they use. Each
	 * step is skipped if start never created that part.
	 */
	public void shutdown() {
		if(posSavingQueue != null) posSavingQueue.shutdown();
		if(queryManager != null) queryManager.shutdown();
		if(conManager != null) conManager.shutdown();
		if(positionDatabase != null) positionDatabase.shutdown();
	}
	

	@Override
	public void handleData(List<DataUpdate> updates, HostInfo sender) {
		// Positions from one batch are gathered and queued as one event. Queries and limit
		// requests are handled as they are met, in batch order.
		List<LatLonPositionUpdate> positions = new ArrayList<LatLonPositionUpdate>();
		for(DataUpdate update : updates) {
			if(update instanceof LatLonPositionUpdate) {
				positions.add((LatLonPositionUpdate) update);
			} else if (update instanceof LatLonTimePositionQuery2dEnvelope) { 
				LatLonTimePositionQuery2d query = ((LatLonTimePositionQuery2dEnvelope) update).getQuery();
				queryManager.startQueryHandler(query, sender);
			} else if (update instanceof MaxPositionsLimitQuery) {
				sendMaxPositionsLimitResponse(sender);
			} else {
				log.info("unknown message ("+update.getClass().getName()+") received from " + sender.SOCKET_ADDRESS);
			}
		}
		
		if(positions.size() > 0) {
			// An empty list is never queued, so the save queue only receives batches with at least
			// one position.
			posSavingQueue.queue(positions);
		}
	}

	/**
	 * Answers with the configured limit alone; unlike query responses, no envelope with the local
	 * id is added.
	 */
	private void sendMaxPositionsLimitResponse(HostInfo receiver) {
		ByteBuffer buffer = 
				Protocol.serialize(new MaxPositionsLimitResponse(
						LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT));
		conManager.send(receiver, buffer);
	}

	/**
	 * Connection events are only logged.
	 */
	@Override
	public void newConnectionAvailable(HostInfo host, ConnectionStatus status) {
		log.info("new connection available to host: " + host);
	}

	@Override
	public void lostConnection(HostInfo host, ConnectionStatus status) {
		log.info("lost connection to host: " + host);
	}
}
