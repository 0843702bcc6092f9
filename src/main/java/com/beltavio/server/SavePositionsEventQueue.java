/*
 * Saves incoming position batches to the database on the queue's thread, skipping any position
 * already stored for the same device and timestamp. processEvent handles each batch as one event
 * and records every outcome in a nested timer task. Once a minute, that task logs how many saves
 * succeeded and failed since its last report, then clears its lists. The timer runs as a daemon
 * and is cancelled when the queue shuts down.
 */
package com.beltavio.server;

import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.sync.update.LatLonPositionUpdate;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.EventQueue;

import com.beltavio.db.PositionDatabase;
import com.beltavio.db.data.Position;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SavePositionsEventQueue extends EventQueue<List<LatLonPositionUpdate>> {
	private static final Logger log = Logger.getLogger(SavePositionsEventQueue.class);
	
	/**
	 * One minute in milliseconds, used as both the first delay and the period of the statistics
	 * timer.
	 */
	private static final long LOG_AS_INFO_INTERVAL = CompCtrl.secToMillis(1 * 60.0);
	
	private final PositionDatabase db;
	private final StatisticsTask statisticsLogTask;
	private final Timer statisticsLogTimer;
	
	public SavePositionsEventQueue(PositionDatabase db) {
		this.db = db;
		
		statisticsLogTask = new StatisticsTask();
		// The true flag makes the timer thread a daemon.
		statisticsLogTimer = new Timer("Position Save Statistics", true);
		statisticsLogTimer.schedule(statisticsLogTask, LOG_AS_INFO_INTERVAL, LOG_AS_INFO_INTERVAL);
	}

	@Override
	protected void processEvent(List<LatLonPositionUpdate> latPosUpdates) {
		int numOfSaveErrors = 0;
		for(LatLonPositionUpdate update : latPosUpdates) {
			UUID deviceId = update.getDeviceId();
			TimestampedPosition pos =  update.getTimedPosition();

			// The existence check uses the timestamp converted to milliseconds, while the new
			// Position below gets the raw seconds value.
			long timestampMillis = CompCtrl.secToMillis(pos.timestamp);
			Position existingPosition = Position.getInstance(db, deviceId, timestampMillis);
			// An already stored position is only logged and counts as neither success nor failure
			// in the statistics.
			if(existingPosition == null) {
				Position positionToSave = 
						new Position(deviceId, pos.timestamp, pos.getGlobal());
				
				boolean saveSuccess;
				try {
					saveSuccess = positionToSave.save(db);
				} catch (SQLException e) {
					// An exception counts as a failed save, so it is logged twice: once with the
					// stack trace here and once more below.
					saveSuccess = false;
					log.error("could not saved position update to database: " + update, e);
				} 
				
				if(!saveSuccess) {
					numOfSaveErrors++;
					log.error("could not saved position update to database: " + update);
					statisticsLogTask.failedToSave(positionToSave);
				} else {
					statisticsLogTask.savedSuccessful(positionToSave);
				}
			} else {
				log.info("position already exists in database: " + update);
			}
		}

		// This count also includes updates skipped because they already existed.
		log.debug("saved " + (latPosUpdates.size()-numOfSaveErrors) + " position updates successfully"
				+ ", failures: " + numOfSaveErrors);
	}
	
	@Override
	protected void cleanupForShutdown() {
		statisticsLogTimer.cancel();
	}
	
	/**
	 * The queue thread adds to the lists through the synchronized methods, and the timer thread
	 * reads and clears them under the same lock, so no entry is lost between report and clear.
	 */
	private static class StatisticsTask extends TimerTask {
		private final List<Position> successfullySaved = new ArrayList<Position>();
		private final List<Position> failedToSave = new ArrayList<Position>();
		
		private static final Logger log = Logger.getLogger(StatisticsTask.class);
		/**
		 * 1 minute x 6 x 60 = 360 minutes; this is the gap after which a report is written even
		 * though no positions arrived.
		 */
		private static final long LOG_WITHOUT_RECEIVED_POSITIONS_INTERVAL = 
				LOG_AS_INFO_INTERVAL * 6 * 60;
		private static final long MILLIS_IN_SECOND = 1000l;
		private static final long MILLIS_IN_MINUTE = MILLIS_IN_SECOND*60;
		private static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE*60;
		private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat("#0.##");
		
		private long lastLoggingTime = System.currentTimeMillis();
		
		public synchronized void savedSuccessful(Position pos) {
			successfullySaved.add(pos);
		}
		
		public synchronized void failedToSave(Position pos) {
			failedToSave.add(pos);
		}
		
		@Override
		public void run() {
			synchronized (this) {
				long now = System.currentTimeMillis();
				long diff = now - lastLoggingTime;
				
				// Only recorded outcomes reset the reporting window. With nothing recorded, a
				// report appears only once six hours have passed since the last one.
				if(successfullySaved.size() > 0 || failedToSave.size() > 0) {
					String msg;
					// isGreaterOrEqual(INFO) holds for INFO and stricter levels, which get the
					// short totals; with DEBUG or TRACE enabled, the per-device breakdown is
					// logged instead.
					if(log.getEffectiveLevel().isGreaterOrEqual(Level.INFO)) {
						StringBuilder sb = 
								new StringBuilder("position saving statistics for the last ");
						sb.append(getTimeString(diff));
						sb.append(": ");
						sb.append(successfullySaved.size());
						sb.append("/");
						sb.append(failedToSave.size());
						sb.append(" (success/failed)");
	
						msg = sb.toString();
					} else {
						msg = createDetailedLogMessage(successfullySaved, failedToSave, diff);
					}
					
					log.info(msg);
					
					successfullySaved.clear();
					failedToSave.clear();
					
					lastLoggingTime = now;
				} else {
					if (diff >= LOG_WITHOUT_RECEIVED_POSITIONS_INTERVAL) {
						String msg = "position saving statistics for the last "
								+ getTimeString(diff) + ": no message received.";
						log.info(msg);
						lastLoggingTime = now;
					}
				}
			}
		}
		
		/**
		 * Shows at most the two largest non-zero units. For example, 3,725,000 ms gives "1h 2min"
		 * with the seconds dropped, 125,000 ms gives "2min 5s", and 4,500 ms gives "4.5sec".
		 */
		private static String getTimeString(long millisToConvert) {
			long hours = millisToConvert / MILLIS_IN_HOUR;
			long minutes = (millisToConvert % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE;
			long seconds = (millisToConvert % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND;
	
			StringBuilder sb = new StringBuilder();
			if (hours > 0) {
				sb.append(hours);
				sb.append("h ");
				if(minutes > 0) {
					sb.append(minutes);
					sb.append("min");
				}
			} else if (minutes > 0) {
				sb.append(minutes);
				sb.append("min ");
				if (seconds > 0) {
					sb.append(seconds);
					sb.append("s");
				}
			} else {
				double totalSeconds = (double)(millisToConvert % MILLIS_IN_MINUTE) / MILLIS_IN_SECOND;
				sb.append(SECONDS_FORMAT.format(totalSeconds));
				sb.append("sec");
			}
			
			return sb.toString();
		}

		/**
		 * Lists each device id found in either list with its success and failure counts. Because
		 * run calls this only when one list is non-empty, at least one entry exists and there is
		 * always a trailing ", " to cut. The order of ids follows the HashSet and is not fixed.
		 */
		private static String createDetailedLogMessage(List<Position> success, List<Position> fail, long diff) {
			Map<UUID, Integer> successCounts = createCountMap(success);
			Map<UUID, Integer> failCounts = createCountMap(fail);
			
			Set<UUID> referencedIds = new HashSet<UUID>(successCounts.keySet());
			referencedIds.addAll(failCounts.keySet());
			
			StringBuilder sb =
					new StringBuilder("position saving statistics for the last ");
			sb.append(getTimeString(diff));
			sb.append(" (success/failed): ");
			for(UUID id : referencedIds) {
				sb.append(id); sb.append(' ');
				sb.append(valueOrZero(successCounts, id)); sb.append('/');
				sb.append(valueOrZero(failCounts, id)); sb.append(", ");
			}
			
			sb.setLength(sb.length()-2);
			return sb.toString();
		}

		/**
		 * A device that only succeeded or only failed has no entry in the other map and is
		 * reported as 0 there.
		 */
		private static int valueOrZero(Map<UUID, Integer> map, UUID id) {
			Integer releatedValue = map.get(id);
			if(releatedValue == null) {
				return 0;
			} else {
				return releatedValue;
			}
		}

		/**
		 * Counts positions per device id, as returned by getIdentity.
		 */
		private static Map<UUID, Integer> createCountMap(List<Position> positions) {
			Map<UUID, Integer> countMap = new HashMap<UUID, Integer>();
			for(Position pos : positions) {
				UUID devId = pos.getIdentity();
				Integer count = countMap.get(devId);
				if(count == null) {
					countMap.put(devId, 1);
				} else {
					countMap.put(devId,count+1);
				}
			}
			
			return countMap;
		}
		
	}
}
