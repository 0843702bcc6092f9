/*
 * Records one movement track: an ordered list of positions, the node that created the track, the
 * time of its first position, and the creation date and creator of the picture and map versions it
 * belongs to. A track built with a database and switched on by enableDb stores each new position
 * at once. The first position also writes the track entry through setTrackInfo, and every position
 * is stamped with that entry's time before db.setPosition and a commit. The protected constructors
 * build tracks without a database, so such tracks reject new positions. Conversion methods turn
 * sensor positions timed in seconds into stored positions and back.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Track implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(Track.class);
	
	/**
	 * Kept in insertion order; getPositions hands out this list itself.
	 */
	private ArrayList<Position> positions = new ArrayList<Position>();
	private Location location = null;
	/**
	 * Time of the first position. It is set when the track entry is written and ties every later
	 * position to that entry; it is null until then and again after resetTrack.
	 */
	private Date trackTimestamp = null;
	
	private UUID createdFrom = null;
	
	private Date pictureVersionCreated = null;
	private UUID pictureVersionCreatedFrom = null;
	
	private Date mapVersionCreated = null;
	private UUID mapVersionCreatedFrom = null;
	
	/**
	 * Gate for storing: setPosition does nothing until enableDb is called.
	 */
	private boolean enabledDb = false;
	
	private CadmsDB db = null;
	
	/**
	 * With a null db nothing is recorded, so the creator and version fields stay null. A null from
	 * makes this node's own identity the creator.
	 */
	public Track(CadmsDB db, Picture pic, DbMap map, UUID from) {
		this.db = db;
		if (db != null) {
			if (from == null) {
				this.createdFrom = db.getMyIdentity().getId();
			} else {
				this.createdFrom = from;
			}
			
			if (pic != null) {
				this.pictureVersionCreated = pic.getCreated();
				this.pictureVersionCreatedFrom = pic.getCreator();
			}
			
			if (map != null) {
				this.mapVersionCreated = map.getCreated();
				this.mapVersionCreatedFrom = map.getCreator();
			}
			
		}
	}
	
	/**
	 * A null startPos is skipped, leaving the track empty. Because db is null, setPosition on this
	 * track always returns FAILED.
	 */
	protected Track(Position startPos, Date timestamp, UUID createdFrom,
						Date pictureVersionCreated, UUID pictureVersionCreatedFrom,
							Date mapVersionCreated, UUID mapVersionCreatedFrom) {
		this.db = null;
		this.enabledDb = false;
		
		addPosition(startPos);
		this.trackTimestamp = timestamp;
		this.createdFrom = createdFrom;
		
		setPictureVersion(pictureVersionCreated, pictureVersionCreatedFrom);
		setMapVersion(mapVersionCreated, mapVersionCreatedFrom);
	}

	protected Track(Date timestamp, UUID createdFrom) {
		this.db = null;
		this.enabledDb = false;
		
		this.trackTimestamp = timestamp;
		this.createdFrom = createdFrom;
	}
	
	public Track(CadmsDB db, Picture pic, DbMap map) {
		this(db, pic , map, null);
	}
	
	protected void setPictureVersion(Date timestamp, UUID from) {
		this.pictureVersionCreated = timestamp;
		this.pictureVersionCreatedFrom = from;
	}
	
	protected void setMapVersion(Date timestamp, UUID from) {
		this.mapVersionCreated = timestamp;
		this.mapVersionCreatedFrom = from;
	}
	
	protected void addPosition(Position position) {
		if (position != null) {
			this.positions.add(position);
		}
	}
	
	/**
	 * Converts a sensor position into a stored one and stores it. The timestamp arrives in seconds
	 * and becomes milliseconds, truncated: 12.5 s gives 12500 ms. The altitude comes from the
	 * global coordinate when it is valid; otherwise the local z is used and an error is logged.
	 * Without a global coordinate nothing is stored and FAILED is returned.
	 */
	private synchronized CadmsDB.PositionStatus setPosition(TimestampedPosition newPos) {
		CadmsDB.PositionStatus status = CadmsDB.PositionStatus.FAILED;
		
		Date posTime = new Date((long)(newPos.timestamp * 1000));
		
		Coordinate newPosCoord = newPos.getGlobal();
		if (newPosCoord != null) {
			
			double altitude = newPos.z;
			if (newPosCoord.isAltitudeValid()) {
				altitude = newPosCoord.getAltitude();
			} else {
				log.error("Track: TimestampedPosition invalid altitude");
			}
			
			// timestamp, id, createdFrom, longitude, latitude, altitude
			Position position = new Position(posTime, null, this.createdFrom,
					newPosCoord.getLongitude(), newPosCoord.getLatitude(), altitude);
			
			status = this.setPosition(position);
			
		} else {
			log.error("Track: global element of TimestampePosition is null");
		}
		
		return status;
	}
	
	/**
	 * Stores a batch of sensor positions and returns false unless every one is SAVED: 4 of 5 saved
	 * gives false, and an empty list gives true. With alreadyReceived the list is taken as it is.
	 * Otherwise a consumer is registered that stores each later update on its own, and the list
	 * returned by that registration is stored here.
	 */
	protected synchronized boolean setPositionTrack(PositionTrack tempTimestampedPositions, boolean alreadyReceived) {
		boolean status = true;
		
		List<TimestampedPosition> tsp;
		
		if (alreadyReceived) {
			tsp = tempTimestampedPositions.getPositions();
		} else {
			PositionConsumer posConsumer = new PositionConsumer() {
				@Override
				public void update(PositionProvider sender, TimestampedPosition posUpdate) {
					// Failures here are only logged and do not change what setPositionTrack
					// returned.
					CadmsDB.PositionStatus innerStatus = Track.this.setPosition(posUpdate);
					if (innerStatus != CadmsDB.PositionStatus.SAVED) {
						log.error("could not save position to database: " + posUpdate);
					}
				}
			};
			
			tsp = tempTimestampedPositions.addPositionConsumer(posConsumer, true);
		}
		
		int savedPositions = 0;
		
		for (TimestampedPosition newPos: tsp) {
			
			CadmsDB.PositionStatus innerStatus = setPosition(newPos);
			if (innerStatus == CadmsDB.PositionStatus.SAVED) {
				savedPositions++;
			}
		}
		
		if (savedPositions != tsp.size()) {
			status = false;
		}
		
		return status;
	}
	
	/**
	 * Returns FAILED for a null position, a track without a database, or a track that is not
	 * enabled.
	 */
	public CadmsDB.PositionStatus setPosition(Position position) {		
		CadmsDB.PositionStatus status = CadmsDB.PositionStatus.FAILED;
		
		if (position != null && this.db != null) {
			if (this.enabledDb) {
				boolean firstPosition = this.positions.isEmpty();
				
				boolean success = true;
				
				// the first position also creates the track entry
				if (firstPosition) {
					// If writing the track entry fails, the position is dropped and the list stays
					// empty, so the next call tries the entry again.
					success = this.saveTrackInfo(position);
				}
				
				if (success) {
					position.setTrackTime(this.trackTimestamp);
					// The position is added to the list before it is stored, so it stays in the
					// list even when db.setPosition or the commit fails.
					this.positions.add(position);
					
					status = this.db.setPosition(position);
					
					if (status == CadmsDB.PositionStatus.SAVED) {
						// A failed commit turns SAVED into FAILED.
						success = this.db.commit();
						if (!success) {
							status = CadmsDB.PositionStatus.FAILED;
						}
					}
				}
			}
		}
		
		return status;
	}
	
	/**
	 * The track timestamp is set before writing, so it stays set even when setTrackInfo throws;
	 * any exception is logged and gives false.
	 */
	private boolean saveTrackInfo(Position position) {
		boolean status = false;
		
		Date timestamp = position.getTimestamp();
		this.trackTimestamp = timestamp;
		
		
		//store track data
		try {
			UUID createdFrom = getCreatedFrom();
			Location loc = getLocation();
			this.db.setTrackInfo(timestamp, createdFrom, loc);
			status = this.db.commit();
			
		} catch (Exception e) {
			log.error("could not create first track entry", e);
			status = false;
		}
		
		return status;
	}
	
	
	/**
	 * Only tracks with a database can be reset; the next stored position then opens a new track
	 * entry. The enabled flag is left as it is.
	 */
	public void resetTrack() {
		if (this.db != null) {
			
			this.positions.clear();
			
			this.trackTimestamp = null;
		}
	}
	
	public void enableDb() {
		this.enabledDb = true;
	}
	
	/**
	 * Disabling also resets the track, so enabling it again later starts a new track entry.
	 */
	public void disableDb() {
		this.enabledDb = false;
		this.resetTrack();
	}
	
	/**
	 * Returns the internal list, not a copy, so changes made by the caller alter this track.
	 */
	public ArrayList<Position> getPositions() {
		return this.positions;
	}
	
	public UUID getCreatedFrom() {
		return this.createdFrom;
	}
	
	protected UUID getPictureVersionCreatedFrom() {
		return this.pictureVersionCreatedFrom;
	}
	
	protected UUID getMapVersionCreatedFrom() {
		return this.mapVersionCreatedFrom;
	}
	
	public Date getTrackTimeStamp() {
		return this.trackTimestamp;
	}
	
	protected Date getPictureVersionCreated() {
		return this.pictureVersionCreated;
	}
	
	protected Date getMapVersionCreated() {
		return this.mapVersionCreated;
	}
	
	public void setLocation(Location loc) {
		this.location = loc;
	}
	
	public Location getLocation() {
		return this.location;
	}
	
	/**
	 * Scans all positions instead of taking the first, so list order does not matter; returns null
	 * for an empty track.
	 */
	public Date getStartTime() {
		Date startTime = null;
		
		for (Position p: this.positions) {
			Date newTimestamp = p.getTimestamp();
			if (startTime == null || newTimestamp.before(startTime)) {
				startTime = newTimestamp;
			}
		}
		
		return startTime;
	}
	
	/**
	 * Finds the latest timestamp by the same scan; returns null when the track is empty.
	 */
	public Date getStopTime() {
		Date stopTime = null;
		
		for (Position p: this.positions) {
			Date newTimestamp = p.getTimestamp();
			if (stopTime == null || newTimestamp.after(stopTime)) {
				stopTime = newTimestamp;
			}
		}
		
		return stopTime;
	}
	
	/**
	 * Reverses the sensor conversion above: milliseconds become seconds (12500 ms gives 12.5), and
	 * each global coordinate is mapped to local coordinates and also kept as the global value.
	 */
	public ArrayList<TimestampedPosition> getTimestampedPositions(LocalToWorldMapping local2world) {
		ArrayList<TimestampedPosition> timestampedPositions = new ArrayList<>();
		ArrayList<Position> positions = this.getPositions();
		
		for (Position pos: positions) {
			Coordinate coord = pos.getCoordinate();
			Vector3D localCoord = local2world.toLocal(coord);
			double timestamp = pos.getTimestamp().getTime() / 1000.;
			TimestampedPosition tsp = new TimestampedPosition(timestamp, localCoord);
			tsp.setGlobal(coord);
			timestampedPositions.add(tsp);
		}
		
		return timestampedPositions;
	}
}
