/*
 * Deletes an item's row by id, but only after checking, for each column that the table definition
 * lists as referencing it, that no row points at the item. The references are counted through
 * CountStatement on statements this class closes itself. The delete runs through the inherited
 * prepared statement, which is always closed afterwards. The constructor is private, so the static
 * delete is the only entry point.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.util.ReferencingColumn;
import at.ixdavan.bauinf.db.util.TableDefinition;

import com.beltavio.db.definition.DbItem;
import com.beltavio.db.definition.StatementProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Deletes one DbItem on the given provider's database, as at.ixdavan.bauinf.db.util's twin does
 * on the CadmsDB singleton.
 */
public class DeleteStatement extends ParameterizedStatement {

	private static final Logger log = Logger.getLogger(DeleteStatement.class);

	private final DbItem itemToDelete;
	private final TableDefinition table;

	private DeleteStatement(StatementProvider provider, DbItem item) {
		super(provider);
		this.itemToDelete = item;
		// Read once, so every check and the delete use the same table definition.
		this.table = item.getDefinition();
	}

	/**
	 * Deletes the given item from its table as long as no other table references it.
	 * @return true if deleted or the item has no id, false if dependent records exist
	 */
	public static boolean delete(StatementProvider provider, DbItem item) throws SQLException {
		// An item never saved has no row, so the call succeeds without touching the database.
		return item.getId() == null ? true : new DeleteStatement(provider, item).executeIfAllowed();
	}

	private boolean executeIfAllowed() throws SQLException {
		// The first referencing column with any match stops the loop; later columns are not
		// queried.
		for (ReferencingColumn referencingCol : table.getReferencingColumns()) {
			if (countReferences(referencingCol) > 0) {
				log.debug("row with id=" + itemToDelete.getId() + " in table " + table.getName() + " is referenced by "
						+ referencingCol.getTable() + "." + referencingCol.getColumn());
				return false;
			}
		}
		try {
			// initStatement must run before setInt, which binds on the statement it prepares.
			super.initStatement("DELETE FROM " + table.getName() + " WHERE " + table.getIdColumn() + " = ?");
			super.setInt(1, itemToDelete.getId());
			super.executeUpdate();
		} finally {
			super.closeStatement();
		}
		// Returns true even when the update removed no row, because its count is not checked.
		return true;
	}

	private int countReferences(ReferencingColumn referencingCol) throws SQLException {
		// count(*) is aliased as count, the name that CountStatement.count reads.
		PreparedStatement stmt = stmtProvider.prepareStatement("SELECT count(*) count FROM " + referencingCol.getTable().getName()
				+ " WHERE " + referencingCol.getColumn() + " = ?");
		try {
			stmt.setInt(1, itemToDelete.getId());
			return CountStatement.count(stmtProvider, stmt);
		} finally {
			// Closed here because CountStatement.count leaves its statement open.
			stmt.close();
		}
	}
}
