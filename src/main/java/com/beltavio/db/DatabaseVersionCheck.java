/*
 * Compares the version stored in the database_version table with REQUIRED_VERSION and drives an
 * upgrade one version at a time on the connection passed in. performUpgrade first requires that
 * the database is outdated and that every step can run silently. It then runs the steps in order,
 * commits the connection only if all of them succeed, and rolls back otherwise. addVersionEntry
 * records a version row and can also be called statically with any connection.
 */
package com.beltavio.db;

import com.beltavio.db.definition.GeneralDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DatabaseVersionCheck {

	public static final int REQUIRED_VERSION = 1;
	
	private static final Logger log = Logger.getLogger(DatabaseVersionCheck.class);
	
	// versions
	private static final int VERSION_1 = 1;






	private final Connection con;
	private final String dbName;



	protected DatabaseVersionCheck(Connection jdbcConnection, String dbName) {
		con = jdbcConnection;
		this.dbName = dbName;
	}

	public boolean isUpToDate() throws SQLException {
		int currentDatabaseVersion = getCurrentDbVersion();
		// Only an exact match counts; a stored version above REQUIRED_VERSION is also reported as
		// not up to date.
		return (currentDatabaseVersion == REQUIRED_VERSION);
	}

	public boolean isSilentUpgradePossible() throws SQLException {
		boolean upgradePossible = true;
		if(isUpToDate())
			return upgradePossible;
		
		// check every step from current to REQUIRED version
		int currentVersion = getCurrentDbVersion();
		// Checks each step from the current version up to REQUIRED_VERSION - 1; once a step is not
		// silent, && skips the remaining checks and the result stays false.
		for (; currentVersion < REQUIRED_VERSION; currentVersion++) {
			upgradePossible = upgradePossible && isUpgradeToNextVersionSilent(currentVersion);
		}
		
		return upgradePossible;
	}

	private boolean isUpgradeToNextVersionSilent(int fromVersion) {
		// does nothing for now
		return false;
	}
	
	public boolean performUpgrade() throws SQLException {
		// Both checks query the version again; calling this on an up-to-date database raises
		// IllegalStateException.
		if (isUpToDate()) {
			throw new IllegalStateException("database is already up-to-date");
		} else if (!isSilentUpgradePossible()) {
			throw new RuntimeException("non-silent upgrade not supported yet");
		}

		int currentVersion = getCurrentDbVersion();
		log.info("start upgrading database " + dbName + " from v" + currentVersion + " to v" + REQUIRED_VERSION);
		
		// upgrade from current to REQUIRED version
		boolean upgradeSuccessful = true;
		// Stops after the first failed step so later steps never run on a partly upgraded schema;
		// e.g. from v0 with REQUIRED_VERSION 1 exactly one step, 0 to 1, is tried.
		while ((upgradeSuccessful) && (currentVersion < REQUIRED_VERSION)) {
			upgradeSuccessful = upgradeSuccessful && upgradeToNextVersion(currentVersion);
			if (!upgradeSuccessful) {
				String summary = "could not upgrade from version " + currentVersion + " to next version, stop upgrading process and rollback";
				log.error(summary);
			}
			currentVersion++;
		}
		if (upgradeSuccessful) {
			// Read before commit, inside the same transaction, only for the log message.
			int upgradedVersion = getCurrentDbVersion();
			con.commit();
			log.info("complete database upgrade successful, current version: v" + upgradedVersion);
		} else {
			con.rollback();
			log.info("upgrading not successful, performed rollback on partial upgrade");
		}
		
		return upgradeSuccessful;
	}


	private boolean upgradeToNextVersion(int versionPriorUpgrade) {
		return upgradeGeneric(versionPriorUpgrade, versionPriorUpgrade + 1);
	}

	private boolean upgradeGeneric(int versionPriorUpgrade, int versionAfterUpgrade) {

		
		return false;
	}

	private int getCurrentDbVersion() throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// Sorted descending so the first row is the highest recorded version.
			pstmt = con.prepareStatement("SELECT version FROM database_version ORDER BY version DESC");

			rs = pstmt.executeQuery();
			rs.next();
			return rs.getInt("version");
		} finally {
			GeneralDatabase.closeSafely(pstmt, rs);
		}
	}

	private void addVersionEntry(int version, UUID upgradeFromDbLock) {
		addVersionEntry(con, version, upgradeFromDbLock);
	}

	public static void addVersionEntry(Connection con, int version, UUID upgradeFromDbLock) {
		PreparedStatement pstmt = null;
		try {
			pstmt = con.prepareStatement("INSERT INTO database_version (version, upgraded, upgraded_from) values (?,?,?)");
			pstmt.setInt(1, version);
			pstmt.setTimestamp(2, GeneralDatabase.dateToSqlTimestamp(new Date()));
			// A null upgradeFromDbLock throws NullPointerException here, which the SQLException
			// catch does not handle; the statement is still closed in finally.
			pstmt.setString(3, upgradeFromDbLock.toString());

			pstmt.executeUpdate();
		} catch (SQLException e) {
			// Insert failures are only logged, so callers cannot tell whether the row was written.
			log.error("error when running DDL script", e);
		}finally{
			GeneralDatabase.closeSafely(pstmt);
		}
	}

}
