/*
 * Stores a latitude/longitude pair as a row of the global_coordinate table and keeps saved or
 * loaded instances in a shared cache keyed by id. save writes both columns through SaveStatement,
 * takes the id it returns and caches the object; delete removes the row, evicts the cache entry
 * and clears the id. getInstance returns the cached object for an id, or else queries the row and
 * caches any result. TABLE_DEF and the Column enum describe the table for getDefinition.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.Coordinate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

public class GlobalCoordinate extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(GlobalCoordinate.class);

	/**
	 * Each constant names a column with its SQL type; none refers to another table, so
	 * getRefTarget is null.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Column.Type.INTEGER),
		LATITUDE(Column.Type.DOUBLE),
		LONGITUDE(Column.Type.DOUBLE);

		private final Column.Type type;

		private Column(at.ixdavan.bauinf.db.util.Column.Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return this.type;
		}

		@Override
		public TableDefinition getRefTarget() {
			return null;
		}
	}
	
	/**
	 * Table name, id sequence name, all columns and the id column, returned by getDefinition.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition(
			"global_coordinate", "global_coordinate_id_seq", Column.values(), Column.ID
	);
	
	/**
	 * Shared by all instances; getInstance and load are synchronized, while save and delete use
	 * the cache without that lock.
	 */
	private static final Map<Integer, GlobalCoordinate> instanceCache = CadmsDB.createInstanceCache();

	private Integer id;
	private double latitude;
	private double longitude;
	
	public GlobalCoordinate(double latitude, double longitude) {
		this(null, latitude, longitude);
	}
	
	public GlobalCoordinate(Coordinate coordinate) {
		this(null, coordinate.getLatitude(), coordinate.getLongitude());
	}

	/**
	 * Only load passes a known id; the public constructors make unsaved objects with a null id.
	 */
	private GlobalCoordinate(Integer id, double latitude, double longitude) {
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean save() throws SQLException {
		final SaveStatement statement = new SaveStatement(this);

		statement.set(Column.LATITUDE, Double.valueOf(latitude));
		statement.set(Column.LONGITUDE, Double.valueOf(longitude));

		// The cache entry is added only after the id is known, so later getInstance calls for that
		// id return this same object.
		this.id = statement.execute();

		instanceCache.put(this.id, this);

		return true;
	}

	@Override
	public boolean delete() throws SQLException {
		// An unsaved coordinate with a null id counts as deleted without a database call.
		boolean done = (id == null);

		if (!done) {
			done = DeleteStatement.delete(this);

			// Eviction and id reset run even when DeleteStatement.delete returns false; an
			// exception from it skips them.
			instanceCache.remove(id);
			id = null;
		}

		return done;
	}

	public static synchronized GlobalCoordinate getInstance(final int id) {
		GlobalCoordinate globalCoordinate = instanceCache.get(id);
		// Returns null when no row has this id, and nothing is cached then, so each such call
		// queries again.
		return globalCoordinate != null ? globalCoordinate : load(id);
	}
	
	private static synchronized GlobalCoordinate load(final int id) {
		GlobalCoordinate coordinate = null;
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = CadmsDB.getInstance().prepareStatement(
				"SELECT latitude, longitude FROM global_coordinate WHERE id = ?"
			);
			stmt.setInt(1, id);
			
			rs = stmt.executeQuery();
			
			// Only the first row is read; with no row, coordinate stays null.
			if(rs.next()) {
				double latitude, longitude;
				latitude = rs.getDouble("latitude");
				longitude = rs.getDouble("longitude");

				coordinate = new GlobalCoordinate(id, latitude, longitude);
				instanceCache.put(coordinate.getId(), coordinate);
			}	
		} catch (SQLException e) {
			log.error("could not load GlobalCoordinate instance, id=" + id, e);

			// The failure is logged and rethrown unchecked; the finally block closes the result
			// set and statement in every case.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
		
		return coordinate;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

}
