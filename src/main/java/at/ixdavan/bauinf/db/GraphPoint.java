/*
 * Maps a row of the graph_points table to an object that holds geographic coordinates (latitude,
 * longitude, altitude) and local coordinates (x, y, z), any of which may be null. getInstance
 * serves points from a class-wide cache keyed by id, and loads a missing point from the database
 * through loadGraphPoint. save inserts or updates the row and registers the object in that cache.
 * delete removes the row only when no graph edge refers to the point, then drops it from the cache
 * and clears its id. getInstance and loadGraphPoint lock on the class, while save and delete lock
 * on the instance.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import org.apache.log4j.Logger;

public class GraphPoint {
	
	// in der Datenbank können diese Punkte sowohl
	// mit Koordinaten im lokalen und geografischen System vorhanden sein,
	// d.h. ein Graphpunkt kommt nicht nur bei der Routenerstellung vor,
	// sondern kann auch ein isolierter Punkt sein. (Sonderfall: dieser kann
	// auch Routengeometrie bilden, wenn die Trajectories über diesen 2 Punkt
	// laufen)
	private static final Logger log = Logger.getLogger(GraphPoint.class);
	/**
	 * Shared by getInstance, loadGraphPoint, save and delete; each id maps to at most one cached
	 * object, so callers asking for the same id get the same instance while it stays cached.
	 */
	private static final Map<Integer, GraphPoint> instanceCache = CadmsDB.createInstanceCache();
	/**
	 * Null until the point is loaded or first saved; save fills it from the graph_points_id_seq
	 * sequence, and delete sets it back to null.
	 */
	private Integer id;
	private Double latitude;
	private Double longitude;
	private Double altitude;
	private Double localCoordinateX;
	private Double localCoordinateY;
	private Double localCoordinateZ;

	/**
	 * Creates an unsaved point with no id and no coordinates; both isValid checks report false for
	 * it until local values are set.
	 */
	public GraphPoint() {
		this(null, null, null, null, null, null, null);
	}

	public GraphPoint(Integer id, Double latitude, Double longitude,
			Double altitude, Double localCoordinateX, Double localCoordinateY,
			Double localCoordinateZ) {
		super();
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.localCoordinateX = localCoordinateX;
		this.localCoordinateY = localCoordinateY;
		this.localCoordinateZ = localCoordinateZ;
	}
	
	@Override 
	public String toString() {
		return this.getClass().getSimpleName() + " with ID=" + getId();
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @return the latitude
	 */
	public Double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude
	 */
	public Double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the altitude
	 */
	public Double getAltitude() {
		return altitude;
	}

	/**
	 * @param altitude
	 *            the altitude to set
	 */
	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	/**
	 * @return the localCoordinateX
	 */
	public Double getLocalCoordinateX() {
		return localCoordinateX;
	}

	/**
	 * @param localCoordinateX
	 *            the localCoordinateX to set
	 */
	public void setLocalCoordinateX(Double localCoordinateX) {
		this.localCoordinateX = localCoordinateX;
	}

	/**
	 * @return the localCoordinateY
	 */
	public Double getLocalCoordinateY() {
		return localCoordinateY;
	}

	/**
	 * @param localCoordinateY
	 *            the localCoordinateY to set
	 */
	public void setLocalCoordinateY(Double localCoordinateY) {
		this.localCoordinateY = localCoordinateY;
	}

	/**
	 * @return the localCoordinateZ
	 */
	public Double getLocalCoordinateZ() {
		return localCoordinateZ;
	}

	/**
	 * @param localCoordinateZ
	 *            the localCoordinateZ to set
	 */
	public void setLocalCoordinateZ(Double localCoordinateZ) {
		this.localCoordinateZ = localCoordinateZ;
	}

	public boolean isValidLocal2D() {
		return localCoordinateX != null && localCoordinateY != null;
	}

	/**
	 * Needs all three local values, so a point with x and y but no z passes isValidLocal2D yet
	 * fails here.
	 */
	public boolean isValidLocal3D() {
		return localCoordinateZ != null && isValidLocal2D();
	}

	public Vector3D getLocal3D() {
		return new Vector3D(localCoordinateX, localCoordinateY,
				localCoordinateZ);
	}

	/**
	 * Latitude and longitude are passed as they are, while altitude is copied onto the Coordinate
	 * only when set; a point without altitude yields a Coordinate whose altitude was never
	 * assigned.
	 */
	public Coordinate getCoordinate() {
		Coordinate coordinate = new Coordinate(latitude, longitude);
		if (altitude != null) {
			coordinate.setAltitude(altitude);
		}
		return coordinate;
	}

	public void setLocal(Vector3D local) {
		this.localCoordinateX = local.x;
		this.localCoordinateY = local.y;
		this.localCoordinateZ = local.z;
	}

	/**
	 * If the coordinate's altitude is not valid, this point keeps its previous altitude rather
	 * than clearing it.
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.latitude = coordinate.getLatitude();
		this.longitude = coordinate.getLongitude();
		if (coordinate.isAltitudeValid()) {
			this.altitude = coordinate.getAltitude();
		}
	}

	/**
	 * Returns the cached object when present; otherwise it loads the point, which also caches it.
	 * If no row has this id, the result is null and nothing is cached, so the next call queries
	 * again.
	 */
	public static synchronized final GraphPoint getInstance(int id)
			throws SQLException {
		GraphPoint result = instanceCache.get(id);
		if (result == null) {
			result = loadGraphPoint(id);
		}
		return result;
	}

	/**
	 * Queries the row by id and builds a new point from its six columns; each point built here is
	 * put in the cache before the method returns.
	 */
	private synchronized static GraphPoint loadGraphPoint(int id)
			throws SQLException {
		GraphPoint result = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = CadmsDB
					.getInstance()
					.prepareStatement(
							"SELECT latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z from graph_points where id = ?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			// A column holding SQL NULL comes back as null, so the isValidLocal checks see it as
			// unset.
			while (rs.next()) {
				Double latitude = ResultSetWithObjects.getDouble(rs, "latitude");
				Double longitude = ResultSetWithObjects.getDouble(rs, "longitude");
				Double altitude = ResultSetWithObjects.getDouble(rs, "altitude");
				Double localCoordinateX = ResultSetWithObjects.getDouble(rs, "local_coordinate_x");
				Double localCoordinateY = ResultSetWithObjects.getDouble(rs, "local_coordinate_y");
				Double localCoordinateZ = ResultSetWithObjects.getDouble(rs, "local_coordinate_z");
				result = new GraphPoint(id, latitude, longitude, altitude,
						localCoordinateX, localCoordinateY, localCoordinateZ);
				instanceCache.put(id, result);
			}
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the id written, or null if a statement fails, in which case the error is logged.
	 * With id null, the count query is skipped, count stays 0, and a new row is inserted under a
	 * fresh sequence value. For example, id 12 with an existing row gives count 1 and an UPDATE of
	 * row 12. An id that is set on this object but absent from the table is also replaced by a new
	 * sequence value.
	 */
	public synchronized Integer save() throws SQLException {
		boolean ok = false;
		PreparedStatement stmt = null;
		PreparedStatement countStmt = null;
		ResultSet rs = null;
		try {
			if (id != null) {
				countStmt = CadmsDB
						.getInstance()
						.prepareStatement(
								"SELECT count(id) count from graph_points where id = ?;");
				countStmt.setInt(1, id);
				rs = countStmt.executeQuery();
			}
			int count = 0;
			while (rs != null && rs.next()) {
				count = rs.getInt("count");
			}
			String sql = null;

			if (count == 0) {
				// we have to do an insert here
				Integer newId = CadmsDB
						.getInstance()
						.getNewSequenceValue("graph_points_id_seq");
				this.id = newId;
				// Both statements take id as the seventh parameter, so the shared binding below
				// fills the INSERT's id column and the UPDATE's where clause alike.
				sql = "INSERT INTO graph_points (latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z, id)  VALUES (?, ?, ?, ?, ?, ?, ?)";
			} else {
				// we will update here
				sql = "UPDATE graph_points SET latitude = ?, longitude = ?, altitude = ?, local_coordinate_x = ?, local_coordinate_y = ?, local_coordinate_z = ? where id = ?";
			}

			stmt = CadmsDB.getInstance().prepareStatement(sql);
			// Each null field is bound as SQL NULL of type DOUBLE, since setDouble takes a
			// primitive and unboxing null would throw.
			if (getLatitude() == null) {
				stmt.setNull(1, Types.DOUBLE);
			} else {
				stmt.setDouble(1, getLatitude());
			}
			if (getLongitude() == null) {
				stmt.setNull(2, Types.DOUBLE);
			} else {
				stmt.setDouble(2, getLongitude());
			}
			if (getAltitude() == null) {
				stmt.setNull(3, Types.DOUBLE);
			} else {
				stmt.setDouble(3, getAltitude());
			}
			if (getLocalCoordinateX() == null) {
				stmt.setNull(4, Types.DOUBLE);
			} else {
				stmt.setDouble(4, getLocalCoordinateX());
			}
			if (getLocalCoordinateY() == null) {
				stmt.setNull(5, Types.DOUBLE);
			} else {
				stmt.setDouble(5, getLocalCoordinateY());
			}
			if (getLocalCoordinateZ() == null) {
				stmt.setNull(6, Types.DOUBLE);
			} else {
				stmt.setDouble(6, getLocalCoordinateZ());
			}

			// At this point this.id is either the existing id just counted or the new sequence
			// value.
			stmt.setInt(7, id);
			stmt.executeUpdate();
			ok = true;
			// An object already cached under this id stays cached, even if it is a different
			// instance from this one.
			if (!GraphPoint.instanceCache.containsKey(this.id)) {
				GraphPoint.instanceCache.put(this.id, this);
			}
		} catch (SQLException e) {
			log.error("could not insert path_point into database " + this, e);
			return null;
		} finally {
			// rs belongs to countStmt; the insert or update statement returns no result set, hence
			// the null passed with it.
			CadmsDB.getInstance().closeQueryAndResult(rs, countStmt);
			CadmsDB.getInstance().closeQueryAndResult(null, stmt);
		}
		return ok ? this.id : null;
	}
	
	/**
	 * Returns false without touching the database when id is null.
	 */
	protected synchronized boolean delete() throws SQLException {
		boolean ok = false;
		Integer graph_point_id = getId();
		if (graph_point_id != null) {
			ResultSet rs = null;
			PreparedStatement stmt = null;
			PreparedStatement countStmt = null;
			ResultSet countStmt2Rs = null;
			PreparedStatement countStmt2 = null;
			try {
				countStmt = CadmsDB
						.getInstance()
						.prepareStatement(
								"SELECT count(id) count from graph_points where id = ?;");
				countStmt.setInt(1, graph_point_id);
				rs = countStmt.executeQuery();
				int count = 0;
				while (rs.next()) {
					count = rs.getInt("count");
				}
				// The edge query runs only when the point row exists; otherwise countStmt2Rs stays
				// null and edgeCount stays 0.
				if (count > 0) {
					
					countStmt2 = CadmsDB
							.getInstance()
							.prepareStatement(
									"SELECT count(id) count from graph_edges where graph_point_start_id = ? or graph_point_stop_id = ?;");
					countStmt2.setInt(1, graph_point_id);
					countStmt2.setInt(2, graph_point_id);
					countStmt2Rs = countStmt2.executeQuery();
				}
				int edgeCount = 0;
				while (countStmt2Rs != null && countStmt2Rs.next()) {
					edgeCount = countStmt2Rs.getInt("count");
				}
				// A point used as the start or stop of any edge is kept. For example, point 5
				// referenced by two edges gives edgeCount 2, and delete returns false.
				if (count > 0 && edgeCount < 1) {
					// we might be able to delete this node
					stmt = CadmsDB.getInstance().prepareStatement(
							"delete from graph_points WHERE id = ?");
					stmt.setInt(1, graph_point_id);
					stmt.addBatch();
					stmt.executeBatch();
					ok = true;
					
					// With the id cleared, a later save on this object inserts a new row under a
					// new id.
					GraphPoint.instanceCache.remove(this.id);
					this.id = null;
				}
			} finally {
				CadmsDB.getInstance().closeQueryAndResult(rs, countStmt);
				CadmsDB.getInstance()
						.closeQueryAndResult(countStmt2Rs, countStmt2);
				CadmsDB.getInstance().closeQueryAndResult(null, stmt);
			}
		}
		return ok;
	}
	
	

}
