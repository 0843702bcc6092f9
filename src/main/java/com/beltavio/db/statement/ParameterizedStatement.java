/*
 * Base for statements that hold one PreparedStatement on a StatementProvider. A subclass calls
 * initStatement with its SQL, binds parameters through the typed setters, runs executeUpdate and
 * finally calls closeStatement. Each setter maps a null value to setNull with the JDBC type of
 * that kind of column, so callers can pass nullable wrappers directly. The package-private
 * constructor and lifecycle methods restrict subclasses to this package.
 */
package com.beltavio.db.statement;

import com.beltavio.db.definition.DbItem;
import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

/**
 * A prepared statement on the given provider's database, as at.ixdavan.bauinf.db.util's twin is
 * on the CadmsDB singleton. Null values become SQL NULL with a matching type code.
 */
abstract public class ParameterizedStatement {

	/**
	 * Protected so that subclasses can prepare further statements of their own, as DeleteStatement
	 * does for its reference counts.
	 */
	protected final StatementProvider stmtProvider;

	/**
	 * Null until initStatement runs; every setter and executeUpdate dereference it, so they must
	 * come after that call.
	 */
	private PreparedStatement prepared;

	ParameterizedStatement(StatementProvider stmtProvider) {
		this.stmtProvider = stmtProvider;
	}

	void initStatement(String sqlQuery) throws SQLException {
		prepared = stmtProvider.prepareStatement(sqlQuery);
	}

	public void setInt(int parameterIndex, Integer value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.INTEGER);
		} else {
			prepared.setInt(parameterIndex, value);
		}
	}

	public void setDouble(int parameterIndex, Double value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.DOUBLE);
		} else {
			prepared.setDouble(parameterIndex, value);
		}
	}

	public void setString(int parameterIndex, String value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.VARCHAR);
		} else {
			prepared.setString(parameterIndex, value);
		}
	}

	public void setBoolean(int parameterIndex, Boolean value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.BOOLEAN);
		} else {
			prepared.setBoolean(parameterIndex, value);
		}
	}

	public void setTimestamp(int parameterIndex, Date value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.TIMESTAMP);
		} else if (value.getClass() == Timestamp.class) {
			prepared.setTimestamp(parameterIndex, (Timestamp) value);
		} else {
			prepared.setTimestamp(parameterIndex, new Timestamp(value.getTime()));
		}
	}

	public void setReference(int parameterIndex, DbItem ref) throws SQLException {
		// A null reference and an unsaved item whose id is null both bind SQL NULL.
		setInt(parameterIndex, ref == null ? null : ref.getId());
	}

	/**
	 * UUIDs are bound as their string form, matching the VARCHAR mapping of Column.Type.UUID.
	 */
	public void setUuid(int parameterIndex, UUID uuid) throws SQLException {
		setString(parameterIndex, uuid == null ? null : uuid.toString());
	}

	public void setBytes(int parameterIndex, byte[] value) throws SQLException {
		if (value == null) {
			prepared.setNull(parameterIndex, Types.BLOB);
		} else {
			prepared.setBytes(parameterIndex, value);
		}
	}

	int executeUpdate() throws SQLException {
		return prepared.executeUpdate();
	}

	void closeStatement() {
		// closeSafely accepts null, so this does nothing before initStatement and logs instead of
		// throwing.
		GeneralDatabase.closeSafely(prepared);
	}

	@Override
	public String toString() {
		// Shows the driver's toString of the statement, or null before initStatement.
		return getClass().getSimpleName() + ": " + prepared;
	}
}
