/*
 * Static helpers used by the statement classes. They convert between java.util.Date and SQL
 * Timestamp while keeping null, close statements and result sets without throwing, flatten DDL
 * scripts from the classpath into one line, and draw the next number of a sequence.
 * getNewSequenceValue prepares its query on the caller's StatementProvider and always closes it
 * through closeSafely, which the other classes also call in their finally blocks.
 */
package com.beltavio.db.definition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Helpers shared by the databases: date conversion, closing statements and results, DDL
 * resources and sequences.
 */
public final class GeneralDatabase {

	/**
	 * Lines whose trimmed text begins with this are skipped by readDdlFromResource, so comments
	 * must stand on lines of their own; a comment after SQL on the same line is kept.
	 */
	public static final String DDL_COMMENT_START = "--";

	private static final Logger log = Logger.getLogger(GeneralDatabase.class);

	private GeneralDatabase() {
	}

	public static Date sqlTimestampToDate(Timestamp timestamp) {
		// The result is a plain Date built from getTime, not the Timestamp itself; null maps to
		// null.
		return timestamp != null ? new Date(timestamp.getTime()) : null;
	}

	public static Timestamp dateToSqlTimestamp(Date date) {
		return date != null ? new Timestamp(date.getTime()) : null;
	}

	public static void closeSafely(Statement statement) {
		closeSafely(statement, null);
	}

	public static void closeSafely(ResultSet resultSet) {
		closeSafely(null, resultSet);
	}

	/**
	 * Closes the result set first, then the statement; either may be null. Failures are logged.
	 */
	public static void closeSafely(Statement statement, ResultSet resultSet) {
		// Each close sits in its own try, so a failing result set close still lets the statement
		// be closed.
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			log.error("could not close result set", e);
		}
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			log.error("could not close statement", e);
		}
	}

	/**
	 * Reads a DDL script stored beside this class. Blank lines and lines starting with "--" are
	 * dropped, and the other lines are joined with single spaces into one string.
	 */
	public static String readDdlFromResource(String resource) throws IOException {
		// The path is resolved relative to this class's package unless it starts with a slash.
		InputStream res = GeneralDatabase.class.getResourceAsStream(resource);
		// Scripts are decoded as UTF-8 whatever the platform charset is.
		BufferedReader rd = new BufferedReader(new InputStreamReader(res, Charset.forName("UTF-8")));

		StringBuilder ddl = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith(DDL_COMMENT_START)) {
				ddl.append(line);
				// Every kept line gets a trailing space, so the result ends with one; e.g. the
				// lines "CREATE TABLE t (", "-- key", "id INT);" give "CREATE TABLE t ( id INT);
				// ".
				ddl.append(' ');
			}
		}
		rd.close();

		return ddl.toString();
	}

	public static Integer getNewSequenceValue(StatementProvider provider, String sequenceName) throws SQLException {
		// Stays null when the query returns no row.
		Integer value = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			statement = provider.prepareStatement("SELECT NEXT VALUE FOR " + sequenceName);
			resultSet = statement.executeQuery();
			if (resultSet.next()) {
				value = resultSet.getInt(1);
			}
		} finally {
			// Runs on success and on failure, so statement and result set are closed before an
			// exception leaves.
			closeSafely(statement, resultSet);
		}
		return value;
	}
}
