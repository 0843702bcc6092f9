package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.PlacementPathPointRelation;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class to store 3D coordinates of a certain point on a path.
 * It contains of a longitude, latitude and an altitude.
 */
public class PathPoint extends AbstractDbItem {
	
	private static final int DEFAULT_RANK = 0;

	private static final Logger log = Logger.getLogger(PathPoint.class);
	
	/**
	 * Table definition for PathPoint table
	 */
	@SuppressWarnings("hiding")
	public static final TableDefinition TABLE_DEF = new TableDefinition("path_points", "path_points_id_seq", Column.values(), Column.ID);
	
	/**
	 * Enum for all columns in PathPoint table
	 */
	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		
		ID(Type.INTEGER, null),
		PATH_ID(Type.ITEM_REF, Path.TABLE_DEF),
		
		/**
		 * These coordinates are global coordinates
		 */
		LATITUDE(Type.DOUBLE, null),
		LONGITUDE(Type.DOUBLE, null),
		ALTITUDE(Type.DOUBLE, null),
		
		/**
		 * These coordinates are local coordinates relative to a context
		 */
		LOCAL_X(Type.DOUBLE, null),
		LOCAL_Y(Type.DOUBLE, null),
		LOCAL_Z(Type.DOUBLE, null),
		
		RANK(Type.INTEGER, null);
		
		private final Type type;
		private final TableDefinition referenceTarget;
		
		private Column(Type type, TableDefinition referenceTarget) {
			this.type = type;
			this.referenceTarget = referenceTarget;
		}
		
		@Override
		@SuppressWarnings("hiding")
		public Type getType() {
			return type;
		}
		
		@Override
		@SuppressWarnings("hiding")
		public TableDefinition getRefTarget() {
			return referenceTarget;
		}
		
	}
	
	/**
	 * Cache of the instances, keyed by id
	 */
	private static final Map<Integer, PathPoint> instanceCache = CadmsDB.createInstanceCache();
	
	private Integer id;
	
	private Path path;
	
	private Double latitude, longitude, altitude;
	
	private Double localX, localY, localZ;
	
	private int rank;
	
	/**
	 * Create a new path point not stored in the database
	 */
	public PathPoint(Vector3D local, Coordinate coordinate) {
		// Starts without an id or path and with rank DEFAULT_RANK (0); it has no row until save().
		this(null, null,
			coordinate.getLatitude(),
			coordinate.getLongitude(),
			coordinate.getAltitude(),
			local.x,
			local.y,
			local.z,
			DEFAULT_RANK);
	}
	private PathPoint(Integer id, Path path,
		Double latitude, Double longitude, Double altitude,
		Double localX, Double localY, Double localZ,
		int rank) {
		this.id = id;
		this.path = path;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.localX = localX;
		this.localY = localY;
		this.localZ = localZ;
		this.rank = rank;
	}
	/**
	 * Copies both coordinate sets from the graph point; id and path stay null until set or saved.
	 */
	public PathPoint(GraphPoint point, int rank) {
		this(null,
			null,
			point.getLatitude(),
			point.getLongitude(),
			point.getAltitude(),
			point.getLocalCoordinateX(),
			point.getLocalCoordinateY(),
			point.getLocalCoordinateZ(),
			rank);
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}
	
	/**
	 * @return the rank of this point in the path
	 */
	public int getRank() {
		return rank;
	}
	protected void setRank(int rank) {
		this.rank = rank;
	}
	
	/**
	 * Get the local x coordinate
	 * @return null if not set
	 */
	public Double getLocalX() {
		return localX;
	}
	public Double getLocalY() {
		return localY;
	}
	public Double getLocalZ() {
		return localZ;
	}
	
	/**
	 * Set local coordinates
	 * @param local
	 */
	public void setLocal(Vector3D local) {
		this.localX = local.x;
		this.localY = local.y;
		this.localZ = local.z;
	}
	
	/**
	 * @return true if local coordinates are set
	 */
	public boolean isValidLocal3D() {
		return localX != null && localY != null && localZ != null;
	}
	
	/**
	 * Get the local coordinates; they must be set (see isValidLocal3D())
	 * @return local coordinates
	 */
	public Vector3D getLocal3D() {
		// Throws NullPointerException unless isValidLocal3D() is true; a point read with a NULL
		// local column has null fields here.
		return new Vector3D(localX.doubleValue(), localY.doubleValue(), localZ.doubleValue());
	}
	
	protected void setPath(Path path) {
		this.path = path;
	}
	protected Path getPath() {
		return path;
	}
	
	/**
	 * @return the latitude of this point (number between -90 and 90)
	 */
	public Double getLatitude() {
		return latitude;
	}
	
	/**
	 * @return the longitude of this point (number between -180 and 180)
	 */
	public Double getLongitude() {
		return longitude;
	}
	
	/**
	 * @return the altitude of this point
	 */
	public Double getAltitude() {
		return altitude;
	}

	/**
	 * Set the coordinates of this path point
	 * @param coordinate
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.latitude = coordinate.getLatitude();
		this.longitude = coordinate.getLongitude();
		this.altitude = coordinate.getAltitude();
	}
	
	/**
	 * Get the global coordinates
	 * @return global coordinates (null if not set)
	 */
	public Coordinate getCoordinate() {
		// Altitude is not checked: a point with latitude and longitude but no altitude throws
		// NullPointerException when unboxed.
		if(latitude != null && longitude != null) {
			return new Coordinate(latitude.doubleValue(), longitude.doubleValue(), altitude.doubleValue());
		} else {
			return null;
		}
	}
		
	/**
	 * Get the path points for a given path.
	 * @param path
	 * @return return a list of path points, the list is ordered using the rank attribute
	 */
	public static synchronized List<PathPoint> getInstances(Path path) {
		List<PathPoint> points = new ArrayList<PathPoint>();
		
		ResultSet result = null;
		PreparedStatement stmt = null;
		ResultSet idResult = null;
		
		try {
			// Only ids are selected; each point then comes through getInstance, which reuses
			// cached objects and runs one extra query per uncached point. The order follows the
			// rank column.
			stmt = CadmsDB.getInstance().prepareStatement("SELECT id FROM path_points WHERE path_id = ? ORDER BY rank");
			stmt.setInt(1, path.getId());
			idResult = stmt.executeQuery();
			// Only result is handed to closeQueryAndResult; it refers to the same ResultSet as
			// idResult.
			result = idResult;
			
			while(idResult.next()) {
				points.add(PathPoint.getInstance(idResult.getInt("id")));
			}
		} catch (SQLException e) {
			log.error("could not load PathPoint instances for Path with id=" + path.getId(), e);
			throw new SqlLoadingException(e);
		} finally {
			// Runs on success and after a failure, so the statement and result set are released
			// either way.
			CadmsDB.getInstance().closeQueryAndResult(result, stmt);
		}
		
		return points;
	}
	
	public static synchronized PathPoint getInstance(int id) {
		// A hit returns the shared instance, so every caller sees changes made to it by any other
		// caller.
		PathPoint point = instanceCache.get(id);
		if(point == null) {
			// Returns null when no row has this id; the result is not cached, so each later call
			// queries again.
			point = load(id);
		}
		return point;
	}
	
	/**
	 * loads the path point with the specified id. returns null if no such item exist.
	 * 
	 * @param id
	 *            id to load
	 * 
	 * @throws SqlLoadingException
	 *             on SQL errors
	 */
	private static synchronized PathPoint load(final int id)
	{
		PreparedStatement stmt = null;
		ResultSet result = null;
		PathPoint point = null;
		try
		{
		
			stmt = CadmsDB.getInstance().prepareStatement(
				"SELECT " +
					"path_id, " +
					"latitude, " +
					"longitude, " +
					"altitude, " +
					"local_x, " +
					"local_y, " +
					"local_z, " +
					"rank " +
				"FROM path_points WHERE id = ?");


			stmt.setInt(1, id);
			result = stmt.executeQuery();

			// extract data and build object

			final ResultSetWithObjects r = new ResultSetWithObjects(result);

			// The id is the table key, so at most one row is expected; each row read replaces the
			// cache entry.
			while (r.next())
			{
				Integer path_id = r.getInt("path_id");
				Double latitude  = r.getDouble("latitude");
				Double longitude = r.getDouble("longitude");
				Double altitude = r.getDouble("altitude");
				Double local_x = r.getDouble("local_x");
				Double local_y = r.getDouble("local_y");
				Double local_z = r.getDouble("local_z");
				int rank = r.getInt("rank");

				// Building the point also resolves its Path through Path.getInstance, so loading a
				// point may load the path too.
				point = new PathPoint(id,
						Path.getInstance(path_id), 
						latitude,
						longitude,
						altitude,
						local_x,
						local_y,
						local_z,
						rank);
				instanceCache.put(id, point);
			}
		}
		catch (SQLException e)
		{
			log.error("error loading path position id=" + id, e);
			throw new SqlLoadingException(e);
		}
		finally
		{
			CadmsDB.getInstance().closeQueryAndResult(result, stmt);
		}

		return point;
	}
	
	@Override
	public synchronized boolean delete() throws SQLException {
		// A point never saved (id null) has no row, so it counts as deleted without touching the
		// database.
		boolean result = id == null;
		
		if(!result) {
			// TODO make it transactional
			for(PlacementPathPointRelation r : PlacementPathPointRelation.getInstances(this)) {
				r.delete();
			}
			
			result = DeleteStatement.delete(this);
			
			// The cache entry and id are dropped even when DeleteStatement.delete returns false;
			// the object then looks unsaved, and a later save() goes through SaveStatement with a
			// null id.
			instanceCache.remove(id);
			id = null;
		}
		return result;
	}
	
	@Override
	public synchronized boolean save() throws SQLException {
		SaveStatement stmt = new SaveStatement(this);
		// A null path is passed through unchanged; the public constructors leave path null until
		// setPath is called.
		stmt.set(Column.PATH_ID, path);
		stmt.set(Column.LATITUDE, latitude);
		stmt.set(Column.LONGITUDE, longitude);
		stmt.set(Column.ALTITUDE, altitude);
		stmt.set(Column.LOCAL_X, localX);
		stmt.set(Column.LOCAL_Y, localY);
		stmt.set(Column.LOCAL_Z, localZ);
		stmt.set(Column.RANK, rank);
		
		// The id passed back from execute is stored, and the point is cached under it so
		// getInstance returns this same object afterwards.
		id = stmt.execute(Column.PATH_ID);
		
		// put the object in the cache
		instanceCache.put(id, this);
		return true;
	}
	
	
}
