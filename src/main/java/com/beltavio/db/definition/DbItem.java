/*
 * Contract for records that save and delete themselves through a StatementProvider and expose the
 * TableDefinition that shared statement code, such as DeleteStatement, builds its SQL from.
 */
package com.beltavio.db.definition;

import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.SQLException;

/**
 * Items persisted to a table of the database that the given provider connects to; getId is null
 * until the first successful save.
 */
public interface DbItem {

	Integer getId();

	TableDefinition getDefinition();

	boolean save(StatementProvider provider) throws SQLException;

	boolean delete(StatementProvider provider) throws SQLException;
}
