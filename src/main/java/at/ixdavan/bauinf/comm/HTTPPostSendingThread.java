/*
 * Uploads positions from a PositionProvider to an HTTP endpoint on its own daemon thread.
 * Construction registers a LobsterPositionQueue as a consumer of the provider and starts the
 * thread, whose loop checks about once a second for queued positions, encodes them, posts them
 * through an HTTPPoster and removes them from the queue only after a successful post. When nothing
 * new is queued, the last sent position is resent with a new timestamp once a second has passed
 * since the last delivery.
 */
package at.ixdavan.bauinf.comm;

import at.ixdavan.bauinf.io.LobsterPositionQueue;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;

public class HTTPPostSendingThread implements Runnable {

	private static final Logger log = Logger.getLogger(HTTPPostSendingThread.class);
	private static final int CONNECTION_REOPEN_TIMER_MS = 1000;
	private static final int MAX_CONNECTION_RETRIES = Integer.MAX_VALUE;
	private static final long TIME_TO_CHECK_FOR_POSITIONS_MS = 1000;
	//whether the last transmitted position should be retransmitted
	private static final boolean RESEND_LAST_POSITION = true;
	//interval in which the last transmitted position should be retransmitted
	private static final long RESEND_LAST_POSITION_INTERVAL =1000;
	private static final boolean SHUTDOWN_ON_SEND_ERROR = false;
	private boolean running = true;
	private int retryCounter = 0;
	private final LobsterPositionQueue posConsumer;
	private final PositionProvider posProvider;
	private final HTTPPoster connectionManager;
	private Thread httpPostThread;
	private TimestampedPosition lastPosition = null;
	/**
	 * Time in ms of the last successful post; starting at 0 makes a resend due as soon as a last
	 * position is known.
	 */
	private long lastPositionDelivery = 0;
	private static final long WAIT_AFTER_SENDING_FAILED = 5000;

	private HTTPPostSendingThread(
			LobsterPositionQueue posConsumer, 
			PositionProvider posProvider, 
			URL url){
		this.posConsumer = posConsumer;
		this.posProvider = posProvider;
		this.connectionManager = new HTTPPoster(url);
		this.httpPostThread = new Thread(this, "HTTP Post Thread");
		this.httpPostThread.setDaemon(true);
		this.httpPostThread.start();
	}

	public HTTPPostSendingThread(PositionTrack posTrack, URL url) 
	throws ParserConfigurationException{
		this(
				createAndRegisterPosQueue(posTrack, posTrack.getDeviceId()),
				posTrack,
				url);
	}
	
	public HTTPPostSendingThread(PositionProvider posProvider, UUID deviceId, URL url) 
	throws ParserConfigurationException{
		this(
				createAndRegisterPosQueue(posProvider, deviceId),
				posProvider,
				url);
	}
	
	private static LobsterPositionQueue createAndRegisterPosQueue(
			PositionProvider posProvider, 
			UUID deviceId) 
	throws ParserConfigurationException{
		LobsterPositionQueue queue = new LobsterPositionQueue(deviceId);
		
		if (posProvider instanceof PositionTrack){
			PositionTrack track = (PositionTrack) posProvider;
			// A PositionTrack returns positions when the queue registers; each is put into the
			// queue with update so it is sent along with later ones.
			for (TimestampedPosition pos : track.addPositionConsumer(queue, true)){
				queue.update(track, pos);
			}
		}
		else{
			posProvider.addPositionConsumer(queue);
		}
		return queue;
	}

	@Override
	@SuppressWarnings("static-access")
	public void run() {
		while(running){
			long sleepTime = TIME_TO_CHECK_FOR_POSITIONS_MS;
			if (posConsumer.positionsAvailable() || retransmitLastPosition()){
				// A failed open leaves the queued positions in place, so they are tried again on
				// the next pass after the normal one-second sleep.
				if (connectionManager.openConnection()){
					retryCounter = 0;
					List<TimestampedPosition> positionsToSend = getPositionsToSend();
					if (positionsToSend.size() > 0){
						String message = posConsumer.encodePositions(
								positionsToSend);
						if (message != null){
							boolean sent = connectionManager.sendMessage(message);
							connectionManager.closeConnection();
							if (sent){
								sendSuccessfully(positionsToSend, message);
							}
							else{
								log.error("sending failed, message: "+ message);
								if (SHUTDOWN_ON_SEND_ERROR){
									shutdown();
								}
								// A failed post waits 5000 ms instead of 1000 before the next try,
								// and the positions stay queued.
								sleepTime = WAIT_AFTER_SENDING_FAILED;
							}
						}
					}
					connectionManager.closeConnection();
				}
				else{
					// With the limit at Integer.MAX_VALUE, shutdown happens only after that many
					// failed opens in a row, since each successful open resets the counter.
					if (++this.retryCounter >= MAX_CONNECTION_RETRIES){
						log.fatal("No connection to server could be established in"
								+ " time, breaking up ... ");
						this.shutdown();
					}
					log.error("Failed to open connection to server, current "
							+ "positions have not been sent yet");
				}
			}
			
			if(sleepTime > 0){
				try {
					Thread.sleep(sleepTime);
				} 
				catch (InterruptedException e) {
					log.error("HTTP Sending thread interrupted");
				}
			}
		}
		// Unregistering stops further positions from reaching the queue once the loop has ended.
		connectionManager.closeConnection();
		posProvider.removePositionConsumer(posConsumer);
	}

	private void sendSuccessfully(
			List<TimestampedPosition> positionsToSend, 
			String message){
		// When removal reports failure, a single sent position at the same global location as
		// lastPosition is logged as a retransmitted copy, which was never in the queue.
		boolean removedSuccessfully = posConsumer.removeAll(positionsToSend);
		lastPositionDelivery = System.currentTimeMillis();
		if (log.isDebugEnabled()){
			String msg;
			if (removedSuccessfully){
				msg = "sent successfully, removed successfully, ";
			}
			else{
				if (positionsToSend.size() != 1
						|| lastPosition == null 
						|| !positionsToSend.get(0).getGlobal().equals(
								lastPosition.getGlobal())){
					msg = "sent successfully, removing sent positions failed, ";
				}
				else{
					msg = "sent successfully, was retransmit, ";
				}
			}
			log.debug(msg + " message: "+ message);
		}
	}

	private List<TimestampedPosition> getPositionsToSend() {
		List<TimestampedPosition> positionsToSend = posConsumer.getAll();
		
		if (positionsToSend.size() > 0){
			// The newest queued position becomes the one resent later, even before this batch is
			// delivered.
			lastPosition = positionsToSend.get(positionsToSend.size()-1);
		}
		else if(retransmitLastPosition()){
			// The copy gets the current time in seconds, e.g. 1500 ms since the epoch gives 1.5,
			// so the resent point carries the send time.
			TimestampedPosition pos = new TimestampedPosition(lastPosition);
			pos.timestamp = System.currentTimeMillis()/1000.0;
			positionsToSend.add(pos);
			log.debug("retransmit position " + this.lastPosition);
		}
		
		return positionsToSend;
	}

	private boolean retransmitLastPosition() {
		// Due when a position has been sent and at least 1000 ms have passed since the last
		// delivery; e.g. delivered at 10000 ms, it is due from 11000 ms.
		return (lastPosition != null)
				&& (RESEND_LAST_POSITION)
				&& (System.currentTimeMillis() - lastPositionDelivery 
						>= RESEND_LAST_POSITION_INTERVAL);
	}

	public void shutdown(){
		this.running = false;
		if (httpPostThread != null) {
			httpPostThread.interrupt();
		}
	}
}
