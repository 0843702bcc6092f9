package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.poi.DbItem;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DeleteStatement extends ParameterizedStatement {

    private static final Logger log = Logger.getLogger(DeleteStatement.class);

    /*===========================================================================
    Instance variable block
    ===========================================================================*/
    private final DbItem itemToDelete;
    private final TableDefinition table;

    /*===========================================================================
    Method block
    ===========================================================================*/
    private DeleteStatement(DbItem item) {
        this.itemToDelete = item;
        this.table = item.getDefinition();
    }

    /**
     * Delete the given item from its table as long as no other tables reference it.
     * This method carries out his attempt by a sequence of "SELECT count(col) FROM ..." followed
     * by "DELETE FROM ..." queries.
     * @param item the item to delete
     * @return true if the deletion was successful or the item has no id, false if dependent records exist.
     * @throws SQLException go through
     */
    public static boolean delete(DbItem item) throws SQLException {
        // An item with no id was never stored, so there is nothing to delete and it reports
        // success.
        return item.getId() == null ? true : new DeleteStatement(item).executeIfAllowed();
    }

    /**
     * Determines whether there are dependent entries in other tables that inter-dict deletion of the item to delete.
     * If not, the item is deleted.
     * @return true if the given item with table and id was deleted, false if dependent entries exists
     * @throws SQLException forwarded from {@link #execute()}.
     */
    private boolean executeIfAllowed() throws SQLException {
        boolean executed = false;
        // The reference check and the delete are separate queries with no lock between them.
        if (isItemReferenced() == false) {
            execute();
            executed = true;
        }
        return executed;
    }

    /**
     * Check all referencing columns: if there is a reference to the item to delete stop
     * examination immediately and return {@code true}. Only if no referencing column has
     * got such data row, {@code false} is returned.
     * @return whether the item with table and id is still referenced by another table.
     */
    private boolean isItemReferenced() {
        // Stops at the first referencing column with rows that point at the item. An empty list of
        // referencing columns allows the delete.
        for (ReferencingColumn referencingCol : table.getReferencingColumns()) {
            int referencingDataRowsCount = CountStatement.count(referencingCol.getTable(), referencingCol.getColumn(),
                    itemToDelete.getId());
            if (referencingDataRowsCount > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("row with id=" + itemToDelete.getId() + " in table " + table.getName()
                            + " is referenced by " + referencingCol.getTable() + "." + referencingCol.getColumn());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Performs a simple DELETE query of the item row by its id.
     * @return the number of deleted rows
     * @throws SQLException forwarded from the database
     */
    private int execute() throws SQLException {
        try {
            // Table and column names are joined into the SQL text; only the id value is bound.
            String deleteStatement = "DELETE FROM " + table.getName() + " WHERE " + table.getIdColumn() + " = ?";
            super.initStatement(deleteStatement);
            super.setInt(1, itemToDelete.getId());
            int deletedRowsCount = super.executeUpdate();
            if (log.isTraceEnabled()) {
                log.trace(this.toString());
            }
            return deletedRowsCount;
        } finally {
            super.closeStatement();
        }
    }
}
