/*
 * Counts rows, either with SQL built from a TableDefinition's name and id column or with a
 * counting statement a caller has already prepared. The first count builds and binds the
 * statement, hands it to the second, and closes it itself. The second closes only its result set,
 * which lets DeleteStatement use it for reference queries on statements it owns.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.TableDefinition;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Counting queries on the given provider's database, as at.ixdavan.bauinf.db.util's twin runs
 * them on the CadmsDB singleton.
 */
public class CountStatement {

	private static final Logger log = Logger.getLogger(CountStatement.class);

	private CountStatement() {
	}

	/**
	 * Counts the rows of the given table whose id equals the given value, all rows if the value
	 * is {@code null}.
	 */
	public static int count(StatementProvider provider, TableDefinition table, Integer id) {
		// The alias count is the column name that the second count method reads by name.
		String sql = "SELECT count(" + table.getIdColumn() + ") count FROM " + table.getName();
		PreparedStatement stmt = null;
		try {
			// The id filter and its single parameter are added only when an id is given.
			stmt = provider.prepareStatement(id == null ? sql : sql + " WHERE " + table.getIdColumn() + " = ?");
			if (id != null) {
				stmt.setInt(1, id);
			}
			return count(provider, stmt);
		} catch (SQLException e) {
			log.error("could not execute counting query: " + sql, e);
			// SQL failures leave as SqlLoadingException, which must be unchecked because the
			// method declares no SQLException.
			throw new SqlLoadingException(e);
		} finally {
			// The statement is closed even when binding or the query fails.
			GeneralDatabase.closeSafely(stmt);
		}
	}

	/**
	 * Runs the given counting query, whose result column must be named "count"; the statement
	 * stays open for its caller.
	 */
	public static int count(StatementProvider provider, PreparedStatement statement) throws SQLException {
		ResultSet result = null;
		try {
			result = statement.executeQuery();
			// An aggregate count without GROUP BY returns exactly one row, so the result of next
			// is not checked.
			result.next();
			return result.getInt("count");
		} finally {
			// Only the result set is closed; the caller owns the statement.
			GeneralDatabase.closeSafely(result);
		}
	}
}
