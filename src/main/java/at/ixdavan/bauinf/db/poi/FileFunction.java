/*
 * Gives read-only access to rows of poi_filestore_functions, each holding a label, a description
 * and an only-once-per-POI flag. Rows are loaded on first request by id and kept in a static
 * cache, and getInstances resolves every id of the table through that cache. The TYPE enum binds
 * fixed database ids to constants, and getType maps a loaded row back to its constant. save writes
 * nothing and delete always reports failure, so rows are never changed from here.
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

public class FileFunction extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(FileFunction.class);
	public static final TableDefinition TABLE_DEF = new TableDefinition("poi_filestore_functions",
			"poi_filestore_functions_id_seq", Column.values(), Column.ID);
	private static final Map<Integer, FileFunction> instanceCache = CadmsDB.createInstanceCache();
	private Integer id;
	private String label;
	private String description;
	/**
	 * Taken from the only_once_per_poi column.
	 */
	private boolean onlyOncePerPoi;

	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER), LABEL(Type.VARCHAR), DESCRIPTION(Type.VARCHAR), ONLY_ONCE_PER_POI(Type.BOOLEAN);

		private final Type type;

		Column(Type type) {
			this.type = type;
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

	public enum TYPE {
		NONE(0),
		SYMBOL(1),
		PICTURE(2),
		IMAGE_COLLECTION(3),
		LARGE_SYMBOL(4),
		FORM_XML(5),
		FORM_XML_EMAIL_DELIVERY(6);

		private final int idInDatabase;

		TYPE(int idInDatabase) {
			this.idInDatabase = idInDatabase;
		}

		/**
		 * Looks up the row with this constant's id, giving null when no such row exists.
		 */
		public final FileFunction getInstance() {
			return FileFunction.getInstance(idInDatabase);
		}

		public final boolean isType(FileFunction function) {
			// Null-safe id comparison, so an unsaved or missing function matches no constant.
			return function != null && function.id != null && idInDatabase == function.id;
		}
	}

	private FileFunction(Integer id, String label, String description, boolean onlyOncePerPoi) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.onlyOncePerPoi = onlyOncePerPoi;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	@Override
	public boolean save() throws SQLException {
		// Nothing is written; true only means the function came from the database.
		return id != null;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public TYPE getType() {
		// Linear scan over the constants; a row whose id, such as 7, has no constant makes this
		// throw.
		for (TYPE type : TYPE.values()) {
			if (type.isType(this)) {
				return type;
			}
		}
		throw new RuntimeException("incomplete implementation of FileFunction with id=" + id);
	}

	public boolean onlyOncePerPoi() {
		return onlyOncePerPoi;
	}

	public static synchronized FileFunction getInstance(int functionId) {
		FileFunction function = instanceCache.get(functionId);
		if (function == null) {
			// A miss loads from the database and caches the result, or gives null when no row has
			// the id.
			function = load(functionId);
		}
		return function;
	}

	public static synchronized List<FileFunction> getInstances() {
		List<FileFunction> list = new ArrayList<>();
		for (Integer functionId : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
			list.add(getInstance(functionId));
		}
		return list;
	}

	private static FileFunction load(Integer functionId) {
		FileFunction function = null;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		// A null id returns null without querying.
		if (functionId != null) {
			try {
				statement = CadmsDB.getInstance()
						.prepareStatement("SELECT label, description, only_once_per_poi FROM poi_filestore_functions "
								+ "WHERE id = ?");
				statement.setInt(1, functionId);
				resultSet = statement.executeQuery();
				// No row leaves the result null and the cache unchanged.
				while (resultSet.next()) {
					String label = resultSet.getString("label");
					String description = resultSet.getString("description");
					boolean onlyOncePerPoi = resultSet.getBoolean("only_once_per_poi");
					function = new FileFunction(functionId, label, description, onlyOncePerPoi);
					instanceCache.put(functionId, function);
				}
			} catch (SQLException ex) {
				log.error("error loading FileFunction instance id=" + functionId, ex);
				throw new SqlLoadingException(ex);
			} finally {
				CadmsDB.getInstance().closeQueryAndResult(resultSet, statement);
			}
		}
		return function;
	}

	@Override
	public boolean delete() throws SQLException {
		// Functions cannot be deleted here; false is returned without touching the database.
		return false;
	}
}
