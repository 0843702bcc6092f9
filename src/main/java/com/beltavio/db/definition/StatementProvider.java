/*
 * Lets the statement classes and GeneralDatabase prepare SQL on whatever connection is handed to
 * them, not on one fixed database.
 */
package com.beltavio.db.definition;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A database connection that statements are prepared on.
 */
public interface StatementProvider {

	PreparedStatement prepareStatement(String sql) throws SQLException;
}
