/*
 * Represents one row of the poi_priority table as a read-only, cached object. Lookups go through
 * getInstance, which checks the static instance cache first and otherwise runs a single-row query
 * in load, which fills the cache. getInstances fetches every id of the table and resolves each one
 * the same way, and the TYPE enum resolves named priorities by their fixed database ids. Rows are
 * never written or removed from here.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Priority extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(Priority.class);

	public static final TableDefinition TABLE_DEF = new TableDefinition("poi_priority", "poi_priority_id_seq",
			Column.values(), Column.ID);

	/**
	 * Filled only by load, keyed by row id; once a row has been found, later lookups for that id
	 * skip the database.
	 */
	private static final Map<Integer, Priority> instanceCache = CadmsDB.createInstanceCache();

	/**
	 * Same id as TYPE.STANDARD, so getDefault and TYPE.STANDARD.getInstance() resolve the same
	 * row.
	 */
	private static final int DEFAULT_PRIORITY_ID = 0;

	private final Integer id;

	private String label;

	private String description;

	private Integer sorting;

	private Priority(Integer id, String label, String description, Integer sorting) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.sorting = sorting;
	}

    @Override
	public Integer getId() {
		return id;
	}

    @Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public Integer getSorting() {
		return sorting;
	}

	public static List<Priority> getInstances() {
		List<Priority> list = new ArrayList<Priority>();
		for (Integer integer : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
			list.add(getInstance(integer));
		}

		return list;
	}

	public static synchronized Priority getDefault() {
		return getInstance(DEFAULT_PRIORITY_ID);
	}

	/**
	 * Returns null when no row has this id; since nothing is cached in that case, a missing id is
	 * queried again on every call.
	 */
	public static Priority getInstance(int id) {
		Priority instance = instanceCache.get(id);
		if (instance == null) {
			List<Priority> list = Priority.load(id);
			instance = list.isEmpty() ? null : list.get(0);
		}

		return instance;
	}

	private static List<Priority> load(int id) {
		List<Priority> loaded = new ArrayList<Priority>();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = CadmsDB.getInstance().prepareStatement("SELECT label, description, sorting FROM poi_priority WHERE id = ?");
			stmt.setInt(1, id);

			rs = stmt.executeQuery();

			while (rs.next()) {
				String label = rs.getString("label");
				String description = rs.getString("description");
				// getInt yields 0 for an SQL NULL, so a row without sorting gets 0, never null.
				int sorting = rs.getInt("sorting");

				Priority item = new Priority(id, label, description, sorting);
				loaded.add(item);
				instanceCache.put(id, item);
			}
		} catch (SQLException e) {
			Priority.log.error("could not load Priority instance(s)", e);
			// The failure is logged and then rethrown as SqlLoadingException; the finally block
			// still closes the result set and statement.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}

		return loaded;
	}

    @Override
	public boolean save() throws SQLException {
		return this.id != null;
	}

    @Override
	public boolean delete() throws SQLException {
		return false;
	}

	/**
	 * Maps named priorities to fixed row ids; getInstance returns null if that row does not exist.
	 */
	public enum TYPE {
		STANDARD(0),
		LOW(1),
		MEDIUM(2),
		HIGH(3);

		private final int idInDatabase;

		TYPE(int idInDatabase) {
			this.idInDatabase = idInDatabase;
		}

		public Priority getInstance() {
			return Priority.getInstance(idInDatabase);
		}
	}

	/**
	 * Its values and ID are handed to TABLE_DEF; getRefTarget returns null for every column.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER),
		LABEL(Type.VARCHAR),
		DESCRIPTION(Type.VARCHAR),
		SORTING(Type.INTEGER);

		private final Type type;

		private Column(Type type) {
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

}
