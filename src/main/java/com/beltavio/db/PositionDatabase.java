/*
 * Opens or creates an H2 file database that holds position data, and serves prepared statements
 * from a single long-lived connection that is reopened when it has gone away. open builds the JDBC
 * URL, creates the schema and first version row for a new file, and returns null when opening
 * fails. shutdown discards uncommitted work, compacts the database and then closes the connection.
 */
package com.beltavio.db;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.h2.Driver;

public class PositionDatabase implements StatementProvider {

	private static final Logger log = Logger.getLogger(PositionDatabase.class);
	public static final String DATABASE_FILE_NAME_SUFFIX = ".h2.db";
	public static final String DDL_COMMENT_START = "--";
	/**
	 * Milliseconds (two minutes) that must pass after the last validation before prepareStatement
	 * probes the connection with isValid.
	 */
	public static final long REVALIDATION_INTERVAL = 120000;

	private final String connectionUrl;
	private long lastConnectionValidation;
	private Connection openConnection;

	private PositionDatabase(Connection aConnection, String connectionUrl) {
		openConnection = aConnection;
		this.connectionUrl = connectionUrl;
	}

	public static PositionDatabase open(File aDatabaseDir, String aDatabaseName) throws ClassNotFoundException {
		File databaseFile = new File(aDatabaseDir, aDatabaseName + DATABASE_FILE_NAME_SUFFIX);
		// Checked before connecting, because connecting creates the database, and only a new file
		// gets the tables.
		boolean databaseExists = databaseFile.exists();

		Class.forName("org.h2.Driver");
		log.debug(Driver.class.getName() + " successfully loaded");
		// FILE_LOCK=SOCKET selects H2's socket-based file locking; the URL names the database
		// without DATABASE_FILE_NAME_SUFFIX.
		String connectionUrl = "jdbc:h2:" + aDatabaseDir.getAbsolutePath() + "/" + aDatabaseName + ";FILE_LOCK=SOCKET";
		try {
			Connection connection = openConnection(connectionUrl);
			if (!databaseExists) {
				log.info("create and initialize database: " + databaseFile.getAbsolutePath());
				createTables(connection);
			} else {
				log.info("open existing datatbase: " + databaseFile.getAbsolutePath());
			}
			return new PositionDatabase(connection, connectionUrl);
		} catch (SQLException e) {
			// A lock held by another process is logged at info level instead of error; in both
			// cases open returns null.
			if (e.getMessage().contains("Database may be already in use:")) {
				log.info("database in use: " + e.getMessage());
			} else {
				log.error("could not open database", e);
			}
		} catch (IOException e) {
			log.error("could not initialize database", e);
		}

		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String aSqlStatement) throws SQLException {
		Connection connection = openConnection;
		// && binds tighter than ||, so a reopen happens when the connection is null or closed, or
		// when the interval has elapsed and isValid(0), which applies no timeout, reports it dead;
		// null is tested first so isClosed is never called on null.
		boolean revalidateConnection = connection == null || connection.isClosed() || (System.currentTimeMillis() - lastConnectionValidation > REVALIDATION_INTERVAL)
				&& !connection.isValid(0);
		if (revalidateConnection) {
			openConnection = openConnection(connectionUrl);
		}
		return openConnection.prepareStatement(aSqlStatement);
	}

	public synchronized void shutdown() {
		log.info("start closing database");
		try {
			if (openConnection != null && !openConnection.isClosed()) {
				// Rollback comes first so uncommitted work is not kept in the compacted file.
				openConnection.rollback();
				shutdownWithCompact();
				openConnection.close();
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in closeConnection", e);
		}

		log.info("database connection closed successfully");
	}

	private synchronized void shutdownWithCompact() {
		try {
			long start = System.currentTimeMillis();
			java.sql.Statement stmt = openConnection.createStatement();
			stmt.executeUpdate("SHUTDOWN COMPACT");

			long duration = System.currentTimeMillis() - start;
			log.info("shutdown and compacting database took " + duration + "ms");
		} catch (Exception e) {
			log.error("exception while executing 'shutdown compact'", e);
		}
	}

	private static void createTables(Connection aConnection) throws SQLException, IOException {
		String createDDL = GeneralDatabase.readDdlFromResource("ddl_create_position_database.sql");
		executeSafely(aConnection, createDDL);
		// Seeds version 1 so DatabaseVersionCheck finds a row in database_version on a fresh
		// database.
		executeSafely(aConnection, "INSERT INTO database_version (version, upgraded) values (1, CURRENT_TIMESTAMP())");
	}

	private static void executeSafely(Connection aConnection, String aCreateDDL) throws SQLException {
		Statement statment = null;
		try {
			statment = aConnection.createStatement();
			statment.execute(aCreateDDL);
		} finally {
			GeneralDatabase.closeSafely(statment);
		}

	}

	private static Connection openConnection(String aConnectionUrl) throws SQLException {
		Connection connection = DriverManager.getConnection(aConnectionUrl, "beltavio", "");
		// Autocommit is on, so each statement is committed on its own unless a caller changes it.
		connection.setAutoCommit(true);
		return connection;
	}
}
