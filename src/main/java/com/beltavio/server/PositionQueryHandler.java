/*
 * Answers one position query on its own thread. It counts the matching positions in the database
 * and sends the originator a response carrying that count. If the query asks for data, it then
 * loads the positions, trims them to the allowed limit and streams them in chunks. The count is
 * negated in the response when the effective limit would drop positions. The owning manager can
 * stop it through shutdown, which is checked between steps and between chunks.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.comm.ConnectionManager;
import at.ixdavan.bauinf.comm.HostInfo;
import at.ixdavan.bauinf.comm.Protocol;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.sync.update.LatLonTimePositionResponseEnvelope;
import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.db.PositionDatabase;
import com.beltavio.db.data.Position;
import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.query.LatLonTimePositionResponse;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.log4j.Logger;

public class PositionQueryHandler implements Runnable {
	private static final Logger log = Logger.getLogger(PositionQueryHandler.class);
	
	/** 
	 * Max number of positions to send in one position buffer.
	 */
	private static final int MAX_NUM_OF_POSITIONS_PER_BUFFER = 100; 
	
	/**
	 * Set by shutdown, normally from the manager's thread, and polled by run between steps and
	 * between chunks.
	 */
	private boolean shutdown = false;
	/**
	 * True only while run executes; the manager checks that it is false when the handler reports
	 * completion.
	 */
	private boolean isRunning = false;
	
	private final LatLonTimePositionQuery2d query;
	private final HostInfo queryOriginator;
	private final PositionQueryManager queryManager;
	private final PositionDatabase db;
	private final ConnectionManager conManager;
	

	public PositionQueryHandler(LatLonTimePositionQuery2d query, HostInfo queryOriginator,
			PositionQueryManager queryManager, PositionDatabase db, ConnectionManager conManager) {
		
		this.query = query;
		this.queryOriginator = queryOriginator;
		this.queryManager = queryManager;
		this.db = db;
		this.conManager = conManager;
	}

	public void shutdown() {
		shutdown = true;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	@Override
	public void run() {
		isRunning = true;
		int numAvailable = Position.count(db, query);
		// A maxPositions of zero or less means no limit from the query, so only the configured
		// limit applies; positions are reported as dropped when the effective limit is exceeded.
		int effectiveLimit = query.getMaxPositions() > 0
				? Math.min(query.getMaxPositions(), LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT)
				: LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT;
		// Example: with maxPositions 50, a configured limit of 1000 and 120 matches, the effective
		// limit is 50, so positions are dropped and the response carries -120.
		boolean wereSomePositionsDropped = 
				numAvailable > effectiveLimit;

		// a negative count tells the requestor that not all available positions will be sent
		int numResponse = 
				wereSomePositionsDropped ? -numAvailable : numAvailable;
			
		LatLonTimePositionResponse response = 
				new LatLonTimePositionResponse(query.getQueryId(), numResponse);
	
		// If shutdown arrived before this point, nothing is sent, but the manager is still
		// notified below.
		if (!shutdown) {
			boolean isResponseSent = sendResponse(response);
			if(isResponseSent) {
				log.info("sent response: " + response);
				
				// Data follows the response only if the query sets WITH_RESPONSE_DATA. With
				// DO_NOT_CUT set, a query that would be truncated gets no data at all rather than
				// a partial set; the negative count already told the requestor.
				boolean noDataTypeSpecified = 
						!query.isSet(LatLonTimePositionQuery2d.Flag.WITH_RESPONSE_DATA);
				boolean dataExpectedButNotSent = 
						query.isSet(LatLonTimePositionQuery2d.Flag.DO_NOT_CUT) && wereSomePositionsDropped;
				
				boolean sendNoData = noDataTypeSpecified || dataExpectedButNotSent;
				if(!sendNoData && numAvailable > 0) {
					// Positions are loaded only after the response went out, and they are sent
					// only if no shutdown arrived while loading.
					List<Position> positions = Position.getInstances(db, query);
					if(!shutdown) {
						int limit = computeSendLimit(positions);
						if (limit < positions.size()) {
							// Clearing the subList view removes the tail from the list itself, so
							// size() below reflects the limited set.
							positions.subList(limit, positions.size()).clear();
						}
	
						int nextSendingPos = 0;
						boolean sendSuccess = true;
						// Each pass sends positions from nextSendingPos up to length as one buffer
						// of at most 100. For example, 250 positions go out as 0-100, 100-200 and
						// 200-250. The loop stops on a failed send, on shutdown, or when all
						// positions are sent.
						do {
							int length = Math.min(nextSendingPos+MAX_NUM_OF_POSITIONS_PER_BUFFER, positions.size());
							
							sendSuccess = sendPositions(positions, nextSendingPos, length);
							nextSendingPos = length;
							
							if(!shutdown) {
								// Yielding between chunks gives other threads a chance to run.
								Thread.yield();
							}
						} while(sendSuccess && !shutdown && nextSendingPos < positions.size());
						
						logExitSendingLoop(positions.size(), nextSendingPos, sendSuccess);
					}
				} else {
					log.info("do not send data after sending response: " + response);
				}
			} else {
				log.error("sending response seems not possible, finish handling query and response: " 
					+ query + " " + response);
			}
		}
		// The flag must be cleared before notifying the manager, which throws
		// IllegalStateException for a handler still marked running.
		isRunning = false;
		
		queryManager.queryHandlingCompleted(this);
		if(shutdown) {
			log.info("shutdown completed for handler serving " + queryOriginator.SOCKET_ADDRESS 
					+ " query: " + query);
		} else {
			log.info("finished serving " + queryOriginator.SOCKET_ADDRESS 
					+ " query: " + query);
		}
	}

	/**
	 * Reports completion only when every position was sent and the last send succeeded. Otherwise
	 * it names the cause, preferring a failed send over shutdown.
	 */
	private void logExitSendingLoop(int numTotal, int numSent, boolean isSendSuccess) {
		String info = numSent +" of " + numTotal + " positions";
		if(numSent >= numTotal && isSendSuccess) {
			log.info("completed sending " + info);
		} else {
			String reason = " (reason: " 
				+ (!isSendSuccess ? "sending failed" : shutdown ? "shutdown" : "unknown")
				+ ")";
			log.info("aborted sending positions, sent " + info + reason);	
		}
	}
	
	/**
	 * Computes the maximum number of positions to return regarding the implementation
	 * max number of positions limit and the limit given in the query.
	 */
	private int computeSendLimit(List<Position> positions) {
		// Starts from the configured limit and replaces it with maxPositions only when that value
		// is positive, smaller than the loaded list and not above the configured limit. For
		// example, with a configured limit of 1000, maxPositions 50 and 200 loaded, the result is
		// 50; with maxPositions 300 and 200 loaded, the result stays 1000 and nothing is trimmed.
		int limitByConfig = LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT;
		if(query.getMaxPositions() > 0 && query.getMaxPositions() < positions.size()) {
			int limitByQuery = query.getMaxPositions();
			if(limitByQuery > limitByConfig) {
				limitByConfig = LatLonTimePositionQuery2d.CONFIGURED_MAX_POSITIONS_LIMIT;
				log.info("ignore maxPositions from query (" + query.getMaxPositions() 
						+ ") in favor of implementation limit (" + limitByConfig + ")");
			} else {
				limitByConfig = limitByQuery;
				
				log.debug("limit number of sent positions to " + limitByConfig 
						+ " according to maxPositions of query: " + query);
			}
		}
		
		return limitByConfig;
	}

	/**
	 * Serializes the positions from the start index up to, but excluding, the end index into one
	 * buffer. The buffer is sized as the first update's packet length times the count, so every
	 * update is expected to serialize to that same length. Flipping lets the connection manager
	 * read from the buffer's start.
	 */
	private boolean sendPositions(List<Position> positions, int inclusiveStartIndex, int exclusiveEndIndex) {
		ByteBuffer buffer = null;
		for(int i = inclusiveStartIndex; i < exclusiveEndIndex; i++) {
			Position pos = positions.get(i);
			LatLonPositionUpdate posUpdate = new LatLonPositionUpdate(pos.getIdentity(),
					pos.getTimestampInSeconds(), pos.getCoordinate());
			
			if(buffer == null) {
				buffer = ByteBuffer.allocate((exclusiveEndIndex-inclusiveStartIndex)
						* Protocol.packetLength(posUpdate));
			}

			Protocol.serializeToBuffer(buffer, posUpdate);
		}
		buffer.flip();
		
		return conManager.send(queryOriginator, buffer);
	}
	
	/**
	 * Wraps the response in an envelope tagged with CompCtrl's local id and returns whether the
	 * connection manager accepted it; run ends handling of the query if this is false.
	 */
	private boolean sendResponse(LatLonTimePositionResponse response) {
		ByteBuffer buffer = 
				Protocol.serialize(new LatLonTimePositionResponseEnvelope(CompCtrl.getLocalId(),response));
		boolean sendOk = conManager.send(queryOriginator, buffer);
		return sendOk;
	}
}
