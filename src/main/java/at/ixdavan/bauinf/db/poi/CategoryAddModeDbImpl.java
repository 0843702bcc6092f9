/*
 * Read-only mirror of the category_add_mode lookup table. Each row's label, description and order
 * rank are loaded the first time their id is requested and kept in a static cache, so later
 * requests for that id return the same object. getInstances reads every id in the table and
 * resolves each through the same lookup. save and delete write nothing to the database.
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

public class CategoryAddModeDbImpl extends AbstractDbItem implements RankedItem {

	private static final Logger log = Logger.getLogger(CategoryAddModeDbImpl.class);

	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER),
		LABEL(Type.VARCHAR),
		DESCRIPTION(Type.VARCHAR),
		ORDER_RANK(Type.INTEGER);

		private final Type type;

		private Column(Type t) {
			type = t;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public TableDefinition getRefTarget() {
			return null;
		}
	}

	public static final TableDefinition TABLE_DEF = new TableDefinition("category_add_mode", "category_add_mode_id_seq", Column.values(), Column.ID);

	/**
	 * Filled only by load and never cleared, so each loaded row stays in memory.
	 */
	private static final Map<Integer, CategoryAddModeDbImpl> instanceCache = CadmsDB.createInstanceCache();

	private Integer id;
	private String label;
	private String description;
	private int orderRank;

	private CategoryAddModeDbImpl(Integer id, String label, String description, int orderRank) {
		super();
		this.id = id;
		this.label = label;
		this.description = description;
		this.orderRank = orderRank;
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

	@Override
	public int getOrderRank() {
		return orderRank;
	}

	/**
	 * Falls back to load on a cache miss; load returns null when no row has this id, and that null
	 * is not cached, so a later call for the same id queries again.
	 */
	public synchronized static CategoryAddModeDbImpl getInstance(int id) {
		CategoryAddModeDbImpl instance = instanceCache.get(id);
		return instance != null ? instance : load(id);
	}

	private synchronized static CategoryAddModeDbImpl load(int id) {
		CategoryAddModeDbImpl instance = null;
		String query = "SELECT label, description, order_rank FROM category_add_mode WHERE id = ?";
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			ps = CadmsDB.getInstance().prepareStatement(query);
			ps.setInt(1, id);
			rs = ps.executeQuery();
			// With id as the table's key at most one row matches; no row leaves instance null.
			while (rs.next()) {
				String label = rs.getString("label");
				String description = rs.getString("description");
				int orderRank = rs.getInt("order_rank");
				instance = new CategoryAddModeDbImpl(id, label, description, orderRank);
				// Caching here means a second getInstance for this id skips the query.
				instanceCache.put(instance.getId(), instance);
			}
		} catch (SQLException e) {
			log.error("could not load from category_add_mode item id=" + id, e);
			// The SQLException is logged and rethrown unchecked; the finally block still closes
			// the statement.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, ps);
		}
		return instance;
	}

	/**
	 * One query fetches all ids, then each id not yet cached costs one more query; an empty table
	 * gives an empty list.
	 */
	public synchronized static List<CategoryAddModeDbImpl> getInstances() {
		List<CategoryAddModeDbImpl> list = new ArrayList<>();
		List<Integer> ids = SelectCompleteTableStatement.getAllIds(TABLE_DEF);
		for (Integer id : ids) {
			CategoryAddModeDbImpl i = getInstance(id);
			list.add(i);
		}
		return list;
	}

	/**
	 * Returns true without writing, since rows are only read.
	 */
	@Override
	public synchronized boolean save() throws SQLException {
		// nothing to save
		return true;
	}

	/**
	 * Returns false without touching the database or the cache.
	 */
	@Override
	public boolean delete() throws SQLException {
		// entries cannot be deleted
		return false;
	}
}
