/*
 * Holds one stored position of an element placement, with optional global coordinates (latitude,
 * longitude, altitude) and optional local x/y/z coordinates, kept as a row of area_positions.
 * Public constructors create unsaved objects with no id and no placement; setPlacement attaches
 * the placement, and save inserts the row, takes the resulting id and registers the object in a
 * static cache keyed by id. getInstances queries rows by placement and reuses cached objects, so
 * each row maps to one object while it stays cached. delete removes the row and the cache entry
 * and clears the id; the coordinate fields are final, so only id and placement change after
 * construction.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents an {@link AreaPosition} of {@link ElementPlacement}s.
 */
public class AreaPosition extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(AreaPosition.class);

	/**
	 * Shared by every AreaPosition: filled by loading and by save, cleared per id by delete, so
	 * two loads of the same row return the same object.
	 */
	private static final Map<Integer, AreaPosition> instanceCache = CadmsDB.createInstanceCache();

	/**
	 * Each constant carries its database type and, for reference columns, the table it points to;
	 * Column.values() is handed to TABLE_DEF in declaration order.
	 */
	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null),
		/**
		 * The only reference column, pointing at the element placement table.
		 */
		ELEMENT_PLACEMENT_ID(Type.ITEM_REF, ElementPlacement.TABLE_DEF),
		LATITUDE(Type.DOUBLE, null),
		LONGITUDE(Type.DOUBLE, null),
		ALTITUDE(Type.DOUBLE, null),
		LOCAL_COORDINATE_X(Type.DOUBLE, null),
		LOCAL_COORDINATE_Y(Type.DOUBLE, null),
		LOCAL_COORDINATE_Z(Type.DOUBLE, null);

		private final Type type;
		private final TableDefinition referenceTarget;

		private Column(Type t, TableDefinition refTarget) {
			type = t;
			referenceTarget = refTarget;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public TableDefinition getRefTarget() {
			return referenceTarget;
		}
	}

	/**
	 * Table name, id sequence name, all columns and the key column, returned by getDefinition.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition("area_positions", "area_positions_id_seq", Column.values(), Column.ID);

	/**
	 * Null until the row is saved or loaded, and set back to null by delete.
	 */
	private Integer id;
	private ElementPlacement placment;

	// global coordinates - null if no global coordinate is used
	private final Double latitude;
	private final Double longitude;
	private final Double altitude;

	// local coordinates - null if no local coordinate is used
	private final Double localCoordinateX;
	private final Double localCoordinateY;
	private final Double localCoordinateZ;

	/**
	 * Used by loading, where id and placement come from the query; the public constructors pass
	 * null for both.
	 */
	private AreaPosition(Integer id, ElementPlacement placment, Double latitude, Double longitute, Double altitude, Double localCoordinateX, Double localCoordinateY, Double localCoordinateZ) {
		super();
		this.id = id;
		this.placment = placment;
		this.latitude = latitude;
		this.longitude = longitute;
		this.altitude = altitude;
		this.localCoordinateX = localCoordinateX;
		this.localCoordinateY = localCoordinateY;
		this.localCoordinateZ = localCoordinateZ;
	}

	/**
	 * Both arguments must be non-null because their members are read directly; the altitude
	 * becomes null when the coordinate has none.
	 */
	public AreaPosition(Coordinate global, Vector3D local) {
		this(null, null, global.getLatitude(), global.getLongitude(), Coordinate.getAltitudeOrNull(global), local.x, local.y, local.z);
	}

	public AreaPosition(Double latitude, Double longitude, Double altitude, Double localCoordinateX, Double localCoordinateY, Double localCoordinateZ) {
		this(null, null, latitude, longitude, altitude, localCoordinateX, localCoordinateY, localCoordinateZ);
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
	 * Package-private and only changes the in-memory reference; an already saved row is not
	 * updated, since save writes nothing once an id exists.
	 */
	void setPlacement(ElementPlacement placment) {
		this.placment = placment;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public Double getLocalCoordinateX() {
		return localCoordinateX;
	}

	public Double getLocalCoordinateY() {
		return localCoordinateY;
	}

	public Double getLocalCoordinateZ() {
		return localCoordinateZ;
	}

	/**
	 * Returns null unless both latitude and longitude are set; altitude is added only when
	 * present, e.g. latitude 48.2, longitude 16.4 and altitude null give a coordinate without
	 * altitude.
	 */
	public Coordinate getCoordinate() {
		Coordinate coord = null;
		if (latitude != null && longitude != null) {
			coord = new Coordinate(latitude, longitude);
			if (altitude != null)
				coord.setAltitude(altitude);
		}
		return coord;
	}

	/**
	 * Every call runs a query, so rows added since the last call show up, while rows already
	 * cached keep their in-memory values.
	 */
	public synchronized static List<AreaPosition> getInstances(ElementPlacement placement) {
		List<AreaPosition> positions = getInstancesOrLoad(placement);
		return positions;
	}

	private synchronized static List<AreaPosition> getInstancesOrLoad(ElementPlacement placement) {
		List<AreaPosition> positions = new ArrayList<>();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			// The placement must be non-null; its id selects the rows.
			int placementId = placement.getId();
			String query = "SELECT * FROM area_positions WHERE element_placement_id = ?";
			ps = CadmsDB.getInstance().prepareStatement(query);
			ps.setInt(1, placementId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = rs.getInt("id");
				// A cached object wins over the row values just read, so the row's columns are
				// only read for ids not yet cached.
				AreaPosition position = instanceCache.get(id);
				if (position == null) {
					// SQL NULL columns are read back as null coordinates, so the isValid checks
					// report false for them.
					Double latitude = ResultSetWithObjects.getDouble(rs, "latitude");
					Double longitude = ResultSetWithObjects.getDouble(rs, "longitude");
					Double altitude = ResultSetWithObjects.getDouble(rs, "altitude");

					Double localX = ResultSetWithObjects.getDouble(rs, "local_coordinate_x");
					Double localY = ResultSetWithObjects.getDouble(rs, "local_coordinate_y");
					Double localZ = ResultSetWithObjects.getDouble(rs, "local_coordinate_z");
					// Loaded positions reference the placement object passed in, not a freshly
					// loaded one.
					position = new AreaPosition(id, placement, latitude, longitude, altitude, localX, localY, localZ);
					instanceCache.put(id, position);
				}
				positions.add(position);
			}
		} catch (SQLException e) {
			log.error("error loading positions for ElementPlacement " + placement, e);
			// The SQLException is logged and rethrown unchecked; the finally block still closes
			// the statement.
			throw new SqlLoadingException(e);
		} finally {
			// Runs on success and failure; rs and ps are still null here if preparing or executing
			// failed.
			CadmsDB.getInstance().closeQueryAndResult(rs, ps);
		}
		return positions;
	}

	@Override
	public synchronized boolean save() throws SQLException {
		// A non-null id means the row already exists; save never updates, so a second call returns
		// true without writing.
		boolean saved = id != null;

		if (!saved) {
			SaveStatement ss = new SaveStatement(this);
			ss.set(Column.ELEMENT_PLACEMENT_ID, placment);
			ss.set(Column.LATITUDE, latitude);
			ss.set(Column.LONGITUDE, longitude);
			ss.set(Column.ALTITUDE, altitude);
			ss.set(Column.LOCAL_COORDINATE_X, localCoordinateX);
			ss.set(Column.LOCAL_COORDINATE_Y, localCoordinateY);
			ss.set(Column.LOCAL_COORDINATE_Z, localCoordinateZ);
			// The value returned by the insert becomes this object's id.
			id = ss.execute(Column.ELEMENT_PLACEMENT_ID);
			// Registering after the insert lets later getInstances calls return this same object.
			instanceCache.put(id, this);
			saved = true;
		}
		return saved;
	}

	@Override
	public synchronized boolean delete() throws SQLException {
		// An unsaved object counts as already deleted and returns true without touching the
		// database.
		boolean deleted = id == null;

		if (!deleted) {
			deleted = DeleteStatement.delete(this);
			// The cache entry and id are cleared whatever DeleteStatement.delete returned; that
			// flag becomes the result.
			instanceCache.remove(id);
			id = null;
		}
		return deleted;
	}

	public boolean isValidLocal2D() {
		return localCoordinateX != null && localCoordinateY != null;
	}

	/**
	 * Z is checked first, then X and Y through isValidLocal2D.
	 */
	public boolean isValidLocal3D() {
		return localCoordinateZ != null && isValidLocal2D();
	}

	/**
	 * Does no null check of its own; isValidLocal3D tells whether all three values are set.
	 */
	public Vector3D getLocal3D() {
		return new Vector3D(localCoordinateX, localCoordinateY, localCoordinateZ);
	}

	/**
	 * Does no null check of its own; isValidLocal2D tells whether X and Y are set.
	 */
	public Vector2D getLocal2D() {
		return new Vector2D(localCoordinateX, localCoordinateY);
	}

	public boolean isValidGlobal() {
		return latitude != null && longitude != null;
	}

	/**
	 * Unlike getCoordinate, this always builds a Coordinate, even when latitude or longitude is
	 * null; isValidGlobal tells whether both are set.
	 */
	public Coordinate getGlobal() {
		Coordinate global = new Coordinate(latitude, longitude);
		if (altitude != null)
			global.setAltitude(altitude);
		return global;
	}
}
