/*
 * Mirrors the question_file_functions lookup table as read-only objects, one per row id, each
 * carrying only a label. getInstance checks a per-class cache and falls back to load, which
 * queries a single row and caches it. getInstances reads every id from the table and resolves each
 * through getInstance, so repeated calls reuse cached objects. save reports success without
 * writing and delete always reports failure, so rows are never changed from here.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lookup class for the question file function.
 */
public class QuestionFileFunctionDbImpl extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(QuestionFileFunctionDbImpl.class);

	public static final TableDefinition TABLE_DEF = new TableDefinition("question_file_functions",
			"question_file_functions_id_seq", Column.values(), Column.ID);
	private static final Map<Integer, QuestionFileFunctionDbImpl> instanceCache = CadmsDB
			.createInstanceCache();

	private Integer id;
	private String label;

	private QuestionFileFunctionDbImpl(Integer id, String label) {
		this.id = id;
		this.label = label;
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

	/**
	 * Returns null when no row has this id, because load then returns null and caches nothing; a
	 * later call queries again.
	 */
	public synchronized static QuestionFileFunctionDbImpl getInstance(int id) {
		QuestionFileFunctionDbImpl instance = instanceCache.get(id);
		if (instance == null) {
			instance = load(id);
		}
		return instance;
	}

	private synchronized static QuestionFileFunctionDbImpl load(int id) {
		QuestionFileFunctionDbImpl result = null;
		ResultSet queryResult = null;
		PreparedStatement stmt = null;
		try {
			stmt = CadmsDB.getInstance()
					.prepareStatement("SELECT label FROM question_file_functions WHERE id = ?");
			stmt.setInt(1, id);
			queryResult = stmt.executeQuery();

			// Only one row is expected for an id; if several were returned, each would overwrite
			// the previous one in both result and cache.
			while (queryResult.next()) {
				final String label = queryResult.getString("label");
				result = new QuestionFileFunctionDbImpl(id, label);

				instanceCache.put(result.getId(), result);
			}
		} catch (SQLException e) {
			log.error("could not load from question_file_functions item id=" + id, e);
			// SQL failures are logged and rethrown unchecked as SqlLoadingException, so callers of
			// getInstance need no throws clause; the finally block still closes the statement and
			// result.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(queryResult, stmt);
		}
		return result;
	}

	/**
	 * The ids come first and each one is then resolved separately, which costs one query per id
	 * not yet cached.
	 */
	public synchronized static List<QuestionFileFunctionDbImpl> getInstances() {
		List<QuestionFileFunctionDbImpl> modelList = new ArrayList<QuestionFileFunctionDbImpl>();
		for (Integer id : SelectCompleteTableStatement
				.getAllIds(QuestionFileFunctionDbImpl.TABLE_DEF)) {
			modelList.add(getInstance(id));
		}
		return modelList;
	}

	/**
	 * This database instance cannot be saved, it only mirrors the lookup table
	 * from the database
	 */
	@Override
	public synchronized boolean save() throws SQLException {
		return true;
	}

	/**
	 * This database instance cannot be deleted as it only mirrors the lookup
	 * table from the database
	 */
	@Override
	public boolean delete() throws SQLException {
		return false;
	}

	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER), LABEL(Type.VARCHAR);

		private final Type type;

		private Column(Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		/**
		 * Shorthand for getting the table(definition) which is referenced
		 *
		 * @return Reference to a table definition.
		 */
		@Override
		public TableDefinition getRefTarget() {
			// Neither column references another table, so there is no reference target.
			return null;
		}
	}
}
