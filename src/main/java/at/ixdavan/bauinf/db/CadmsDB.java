package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.version.DatabaseVersionCheck;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.h2.Driver;

public class CadmsDB implements StatementProvider {

	// ================================================================================
	// FIELDS
	// ================================================================================

	public static final String DATABASE_NAME_DEFAULT = "beltavio";

	public static final String H2_DATABASE_FILE_NAME_SUFFIX = ".h2.db";

	public static final String DATABASE_FILE_NAME_SUFFIX = H2_DATABASE_FILE_NAME_SUFFIX;

	public static final int SEARCH_DELAY = 250;

	public static final int DEFAULT_MAX_COMPACT_TIME = 5000;

	public static final String DDL_COMMENT_START = "--";

	private static final int MD5_HASH_LENGTH = 32;

	private static final String MD5_TEMPLATE = "00000000000000000000000000000000";

	private static final Logger log = Logger.getLogger(CadmsDB.class);

	// Singleton instance
	private static CadmsDB instance = null;

	private static List<Map<?, ?>> knownCaches = new Vector<Map<?, ?>>();

	private Connection connection;

	// Identity for new elements
	private UUID myIdentifier;
	private String databaseName;
	private File databaseFile;

	private Date sysDate;

	private boolean connected;

	private ConnectionController controller;

	private int maxLines;

	private boolean isStarted;

	private DbState state;

	public static final String DATABASE_LOCK_FILE_SUFFIX = ".lock.db";

	// ============================================================
	// constructor
	// ============================================================
	private CadmsDB(String databaseDir, String databaseName, UUID fileIdentifier, boolean checkAndUpgradeVersion) throws SQLException, ClassNotFoundException, IOException {
		File databaseFile = null;

		connection = null;
		myIdentifier = null;
		this.databaseName = "";
		this.databaseFile = null;
		sysDate = new Date();
		connected = false;
		controller = null;
		maxLines = 15000;
		isStarted = false;
		state = null;

		state = new DbState();
		myIdentifier = fileIdentifier;

		if (databaseName != null)
			this.databaseName = databaseName;
		else
			this.databaseName = DATABASE_NAME_DEFAULT;

		File databaseRootDir = new File(databaseDir);
		File dbFile = new File(databaseRootDir, this.databaseName + H2_DATABASE_FILE_NAME_SUFFIX);
		// The lock file is checked first so a second process never opens a database file that
		// another running instance holds.
		if (!isDatabaseLocked(databaseRootDir, this.databaseName)) {
			boolean dbExisted = dbFile.exists();
			File h2DbFile = new File(databaseRootDir, this.databaseName);

			Class.forName("org.h2.Driver");
			log.debug(Driver.class.getName() + " successfully loaded");

			// MAX_COMPACT_TIME caps in milliseconds how long H2 may spend compacting the file when
			// the database is shut down, here 5000 ms.
			String url = "jdbc:h2:" + h2DbFile.getAbsolutePath() + ";MAX_COMPACT_TIME=" + DEFAULT_MAX_COMPACT_TIME;
			connection = DriverManager.getConnection(url, "cadms", "");

			// The file's existence is read before the connection is opened, because opening the
			// connection creates the file and the check would then always be true.
			if (!dbExisted) {
				log.info("initializing new database: " + dbFile.getAbsolutePath());

				// On a failed setup the half-written file is deleted, so the next start again sees
				// no file and reruns the full initialization instead of opening a broken database.
				try {
					initDatabase(fileIdentifier);
				} catch (IOException e) {
					deleteDatabaseFileAfterFail(dbFile);
					throw e;
				} catch (SQLException e) {
					deleteDatabaseFileAfterFail(dbFile);
					throw e;
				}

				log.debug("database initialization successful");
			}

			// set connection to manual commit()
			connection.setAutoCommit(false);

			connected = true;

			controller = new ConnectionController(this);
			controller.setDaemon(true);
			controller.start();

			verifyAndSetIdentityOnStart(fileIdentifier);

			DatabaseVersionCheck versionCheck = new DatabaseVersionCheck(this, connection, this.databaseName);
			if (!versionCheck.isUpToDate()) {
				if (checkAndUpgradeVersion) {

					// During the upgrade the singleton points at this instance so upgrade code
					// that calls getInstance() reaches this connection; the previous value is
					// restored afterwards, even when it was null.
					CadmsDB oldInstance = instance;
					instance = this;

					if (!versionCheck.performUpgrade()) {
						log.error("database upgrade failed");
					}

					instance = oldInstance;
				} else {
					log.debug("database not up-to-date but not upgraded");
				}
			} else {
				log.debug("database is up-to-date");
			}

			log.info("successfully opened connection to database: " + dbFile.getAbsolutePath());

			// isStarted and databaseFile are set only when the database was actually opened; on a
			// locked database both stay at their defaults, so getDatabaseFile() returns null.
			isStarted = true;
			databaseFile = dbFile;
		} else {
			log.warn("database '" + this.databaseName + "' is locked");
		}

		// set only after successful init
		this.databaseFile = databaseFile; // can be null
	}

	private static synchronized boolean isDatabaseLocked(File databaseRootDir, String databaseName) {
		final File dbLockFile = new File(databaseRootDir, databaseName + DATABASE_LOCK_FILE_SUFFIX);
		if (dbLockFile.exists()) {
			// A lock file is deleted only when the controller port can be bound, which means no
			// other instance on this machine is listening on it.
			if (!isConnectionControllerRunning()) { // check if the controller is not running to prevent removing the 
													// lock file of another running CADMS instance 
				dbLockFile.delete();
			}
		}
		boolean isLocked = dbLockFile.exists();
		if (isLocked) {
			log.debug("database '" + databaseName + "' is locked by " + dbLockFile.getAbsolutePath());
		}
		return isLocked;
	}

	/**
	 * The file must be absolute and end in ".h2.db"; for "/data/beltavio.h2.db" the directory is
	 * "/data" and the name is "beltavio".
	 */
	public synchronized static CadmsDB init(File dbFile, UUID fileIdentifier) throws SQLException, ClassNotFoundException, IOException {

		String databaseFileName = extractDatabaseName(dbFile);
		return CadmsDB.init(dbFile.getParent(), databaseFileName, fileIdentifier);
	}

	public static synchronized DatabaseVersionCheck.Version getVersion(File dbFile) {

		String databaseFileName = extractDatabaseName(dbFile);

		CadmsDB dbInstance;
		// An already open singleton for the same file is reused, because a second connection would
		// be refused while that instance holds the lock file.
		if (instance != null && dbFile.equals(instance.databaseFile)) {
			dbInstance = instance;
		} else {
			// try to open the database
			try {
				// The temporary instance is opened without upgrading so that reading the version
				// does not change the file; it gets a random identifier of its own.
				dbInstance = new CadmsDB(dbFile.getParent(), databaseFileName, UUID.randomUUID(), false);
			} catch (Exception e) {
				log.error("could not open database ( " + dbFile + " ) to retrieve current version");
				dbInstance = null;
			}
		}

		DatabaseVersionCheck.Version currentVersion = null;
		if (dbInstance != null) {
			DatabaseVersionCheck dbVersionCheck = new DatabaseVersionCheck(dbInstance, dbInstance.connection, databaseFileName);
			try {
				currentVersion = dbVersionCheck.getCurrentDbVersion();
			} catch (SQLException e) {
				log.error("could not get current database version");
			} finally {
				// Only a temporary instance is shut down here; the shared singleton stays open.
				if (dbInstance != CadmsDB.instance) {
					dbInstance.shutdown();
				}
			}
		}

		return currentVersion;
	}

	private static String extractDatabaseName(File dbFile) {
		String result = null;

		String dbFileName = dbFile.getName();
		if (dbFile.isAbsolute() && dbFileName.endsWith(CadmsDB.DATABASE_FILE_NAME_SUFFIX)) {
			// indexOf finds the first occurrence of the suffix, so a name containing ".h2.db"
			// earlier would be cut at that point.
			result = dbFileName.substring(0, dbFileName.indexOf(CadmsDB.DATABASE_FILE_NAME_SUFFIX));

		} else {
			throw new IllegalArgumentException("dbFile must be an absolute path with '" + DATABASE_FILE_NAME_SUFFIX + "' suffix");
		}

		return result;
	}

	public synchronized static CadmsDB init(String databaseDir, UUID fileIdentifier)
			throws SQLException, ClassNotFoundException, IOException {

		return CadmsDB.init(databaseDir, "beltavio", fileIdentifier);
	}

	public synchronized static CadmsDB init(String databaseDir, String databaseFileName, UUID fileIdentifier)
			throws SQLException, ClassNotFoundException, IOException {

		// Only the first call creates the instance; later calls log an error and return the
		// existing one, ignoring their arguments.
		CadmsDB i = instance;
		if (i == null) {
			i = instance = new CadmsDB(databaseDir, databaseFileName, fileIdentifier, true);
			try {
				ApplicationSettings.initMobileSettings();
			} catch (Exception e) {
				// reset instance as initialisation failed for the database to be uninitialized
				i = instance = null;
				throw e;
			}
		} else {
			log.error("database init(..) is called although the database is already initialized!");
		}

		return i;
	}

	public synchronized static <K, V> Map<K, V> createInstanceCache() {
		// Values are held through soft references, so the garbage collector may drop cached
		// entries under memory pressure.
		ConcurrentMap<K, V> map = CacheBuilder.newBuilder().concurrencyLevel(1).softValues().<K, V>build().asMap();
		// Every cache is registered here so clearCaches() can empty all of them when the database
		// instance changes.
		knownCaches.add(map);
		return map;
	}

	public synchronized static void clearCaches() {
		for (Map<?, ?> cache : knownCaches) {
			cache.clear();
		}
	}

	/**
	 * The caches are cleared as well, so objects loaded from the old database do not survive into
	 * the next instance.
	 */
	public static void clearInstance() {
		instance = null;
		clearCaches(); // don't let pending objects which rely on the old database instance remain in the caches
	}

	// ------------------------------------------------------------
	// Singleton access

	// singleton functionality
	public static CadmsDB getInstance() {
		CadmsDB i = instance;
		if (i == null) {
			throw new IllegalStateException("Database Instance not available.");
		}
		return i;

	}

	public static boolean isInstanceAvailable() {
		return instance != null;
	}

	public boolean updateLastAppChangeTimestamp() {
		boolean success = false;
		AppText lastAppChangeTimestamp = AppText
				.getInstance(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP);
		if (lastAppChangeTimestamp == null) {
			lastAppChangeTimestamp = new AppText(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP, "");
		}
		// The timestamp is stored as text in the form "yyyy-MM-dd HH-mm-ss Z", with dashes in the
		// time and the zone offset appended.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss Z");

		lastAppChangeTimestamp.setText(sdf.format(new Date()));
		try {
			success = lastAppChangeTimestamp.save();
		} catch (SQLException e) {
			log.error("could not update last app change timestamp", e);
			success = false;
		}
		return success;
	}

	// =======================
	// public operations
	// =======================

	public boolean isSuccessfullyStarted() {
		return isStarted;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * Failures are logged but not thrown, so the database still opens without an identity row.
	 */
	private void verifyAndSetIdentityOnStart(UUID fileIdentifier) {
		try {

			Identity myIdentity = getIdentity(fileIdentifier);
			if (myIdentity == null) {
				setMyNewIdentity(fileIdentifier);
				commit();
				log.info("new identity added: " + fileIdentifier);
			} else {
				log.info("identity exists: " + fileIdentifier);
			}
		} catch (Exception e) {
			log.error("verifyAndSetIdentityOnStart() failed in CadmsDB", e);
		}
	}

	public DbState getState() {
		return state;
	}

	private static boolean deleteDatabaseFileAfterFail(File dbFile) {
		boolean result;

		result = dbFile.exists();
		if (result) {
			result = dbFile.delete();
		} else {
			result = true;
		}

		return result;
	}

	private void initDatabase(UUID fileIdentifier) throws IOException, SQLException {
		IOException ioException = null;

		// The caller's auto-commit setting is restored afterwards, so the constructor can still
		// switch to manual commits itself.
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		connection.setSavepoint();

		// All three scripts, the identity and the version entry go into one transaction; only an
		// IOException triggers a rollback here, while an SQLException leaves this method with no
		// rollback.
		try {
			String ddlCreateDatabase = readDdlFromResource("ddl_create_database.sql");
			runDdlScript(ddlCreateDatabase, false);
			String ddlAddManuallyCreateConstraints = readDdlFromResource("ddl_add_manually_created_constraints.sql");
			runDdlScript(ddlAddManuallyCreateConstraints, false);
			String ddlFillDatabase = readDdlFromResource("ddl_fill_database.sql");
			runDdlScript(ddlFillDatabase, false);

			setMyNewIdentity(fileIdentifier);
			DatabaseVersionCheck.addVersionEntry(this, DatabaseVersionCheck.REQUIRED_VERSION, fileIdentifier);

			connection.commit();
		} catch (IOException e) {
			ioException = e;
			connection.rollback();
		}

		connection.setAutoCommit(autoCommit);

		if (ioException != null) {
			throw ioException;
		}
	}

	/**
	 * The whole script runs as a single statement. With requiresRollbackOnError it is committed on
	 * success and rolled back on failure; without it the caller controls the transaction.
	 */
	public void runDdlScript(String ddl, boolean requiresRollbackOnError) throws SQLException {
		SQLException sqlException = null;

		PreparedStatement ddlStatement = null;
		try {
			if (requiresRollbackOnError) {
				if (!setSavePoint())
					throw new RuntimeException("could not set save point");
			}
			ddlStatement = prepareStatement(ddl);
			ddlStatement.executeUpdate();

			if (requiresRollbackOnError)
				this.commit();
		} catch (SQLException e) {
			sqlException = e;

			if (requiresRollbackOnError) {
				this.rollback();
				log.info("rollback when running DDL script threw exception");
			}
		} finally {
			closeQueryAndResult(null, ddlStatement);
		}

		if (sqlException != null) {
			throw sqlException;
		}
	}

	public String readDdlFromResource(String resource) throws IOException {
		return readDdlFromResource(resource, this.getClass());
	}

	/**
	 * Blank lines and lines starting with "--" are dropped, and the other lines are joined with
	 * single spaces into one string. A comment after code on the same line stays in.
	 */
	public static String readDdlFromResource(String resource, Class<?> resourceOwner) throws IOException {
		InputStream res = resourceOwner.getResourceAsStream(resource);
		BufferedReader rd = new BufferedReader(new InputStreamReader(res, Charset.forName("UTF-8")));

		StringBuilder ddl = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith(DDL_COMMENT_START)) {
				ddl.append(line);
				ddl.append(' ');
			}
		}

		return ddl.toString();
	}

	/**
	 * Binding the controller port and closing it again is a probe: a failure to bind is taken to
	 * mean another instance owns the port, so any exception counts as running.
	 */
	private static boolean isConnectionControllerRunning() {
		try {
			new ServerSocket(ConnectionController.CONNECTION_CONTROLLER_PORT).close();
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static Date sqlTimestampToDate(Timestamp timestamp) {
		return GeneralDatabase.sqlTimestampToDate(timestamp);
	}

	public static Timestamp dateToSqlTimestamp(Date date) {
		return GeneralDatabase.dateToSqlTimestamp(date);
	}

	public static final UUID getUuid(ResultSet rs, String pColName) throws SQLException {
		String uuidStr = rs.getString(pColName);
		UUID uuid = uuidStr != null ? UUID.fromString(uuidStr) : null;

		return uuid;
	}

	public static final Integer getInteger(ResultSet rs, String pColName) throws SQLException {
		// getInt returns 0 for SQL NULL, so wasNull() is needed to tell a real 0 from a missing
		// value.
		Integer value = rs.getInt(pColName);
		if (rs.wasNull()) {
			value = null;
		}

		return value;
	}

	protected synchronized Identity getMyIdentity() {
		Identity myIdentity;

		try {
			myIdentity = getIdentity(myIdentifier);
		} catch (SQLException e) {
			log.error("could not load identity", e);
			myIdentity = null;
		}

		return myIdentity;
	}

	public synchronized File getDatabaseFile() {
		return databaseFile;
	}

	// -----------------------------------------------------------
	// close database connection and commit()

	public synchronized void closeConnection() {

		// databaseFile can be null after a failed or locked start; this line then throws a
		// NullPointerException.
		log.info("start closing database: " + databaseFile.getAbsolutePath());

		try {
			if (connection != null && !connection.isClosed()) {
				// Uncommitted work is rolled back before the shutdown, so a close never saves
				// half-finished changes.
				this.rollback();

				shutdownWithCompact();

				// Only after shutdown
				connection.close();
				connection = null;

				if (controller != null) {
					controller.close();
					controller = null;
				} else {
					log.error("controller was null when closeConnection() has been called");
				}
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in closeConnection", e);
		}

		log.info("database connection closed successfully");
	}

	/**
	 * Shutdown the database and clear the singleton instance.
	 */
	public synchronized void shutdown() {
		closeConnection();
		instance = null;
	}

	private synchronized void shutdownWithCompact() {
		try {
			long beforeShutdownCompact = System.currentTimeMillis();

			// H2 runs SHUTDOWN, bounded by MAX_COMPACT_TIME from the URL, and the connection is
			// closed only after it.
			connection.createStatement().executeUpdate("SHUTDOWN");

			long afterShutdownCompact = System.currentTimeMillis();
			log.info("shutdown and compacting database took " + (afterShutdownCompact - beforeShutdownCompact) + "ms");
		} catch (Exception e) {
			log.error("exception while executing 'shutdown compact'", e);
		}
	}

	public synchronized boolean commit() {
		boolean isSuccessful = true;

		try {
			connection.commit();
		} catch (SQLException e) {
			log.error("SQL statement failed in commit", e);
			isSuccessful = false;
		}

		return isSuccessful;
	}

	public synchronized void rollback() {
		log.debug("start rollingback()");
		try {
			if (connection != null) {
				connection.rollback();
				log.info("rollback successful");
			}
		} catch (SQLException e) {
			log.error("rollback failed", e);
		}
	}

	public synchronized boolean rollbackToSavePoint(Savepoint savePoint) {
		boolean isSuccessful = false;

		try {
			if (connection != null) {
				connection.rollback(savePoint);
				isSuccessful = true;
				log.warn("performed rollback to savepoint: " + savePoint.getSavepointName());
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in rollback to savepoint: " + savePoint.toString(), e);
		}

		return isSuccessful;
	}

	/**
	 * Creates a backup of the whole database to zip file
	 * 
	 * @param fileDestinationCopy
	 *            the destination path of the created ZIP file
	 * @return true if all went fine
	 * @throws SQLException
	 */
	public synchronized boolean backupToZip(File fileDestinationCopy) throws SQLException {
		// BACKUP TO does not write over a file that already exists, so the path must be new.
		if (fileDestinationCopy.exists()) {
			throw new IllegalArgumentException("the given file already exists: " + fileDestinationCopy.getAbsolutePath());
		}

		PreparedStatement backupStatement = prepareStatement("BACKUP TO ?");
		try {
			backupStatement.setString(1, fileDestinationCopy.getAbsolutePath());
			backupStatement.execute();
		} finally {
			closeQueryAndResult(null, backupStatement);
		}

		return true;
	}

	public synchronized boolean setSavePoint() throws SQLException {
		Savepoint savepoint;

		if (connection != null) {
			savepoint = connection.setSavepoint();
			log.debug("savepoint set");
		} else {
			savepoint = null;
		}

		return savepoint != null;
	}

	// ------------------------------------------------------------
	// Identity methods

	// auxiliary functions
	private void setIdentityType(String label, String description) throws SQLException {
		Date now = new Date();
		String sql;
		PreparedStatement stmt = null;

		try {
			// The new id is the current maximum plus one. On an empty table max(id) is NULL and so
			// is the id.
			sql = "INSERT INTO ident_type ( ID, CREATED, label, description) VALUES ((select max(id)+1 from ident_type),?, ? , ?)";
			stmt = this.prepareStatement(sql);
			stmt.setTimestamp(1, new Timestamp(now.getTime()));
			stmt.setString(2, label);
			stmt.setString(3, description);
			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
	}

	private Integer getIdentityType(String label, String description) throws SQLException {
		Integer rc = null;
		ResultSet rs = null;
		String query;
		PreparedStatement stmt = null;

		try {
			query = "SELECT id from ident_type where label = ? and description = ? ";

			stmt = prepareStatement(query);
			stmt.setString(1, label);
			stmt.setString(2, description);
			rs = stmt.executeQuery();

			while (rs.next()) {
				rc = rs.getInt("id");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}
		return rc;
	}

	private void setMyNewIdentity(UUID fileIdentifier) throws SQLException {
		setNewIdentity(fileIdentifier, "Dummy", "automatic generated", null, null, null);
	}

	// saving a identity
	public synchronized void setNewIdentity(Identity identity) throws Exception {
		if (identity != null) {
			UUID uuid = identity.getId();

			if (uuid != null) {
				if (getIdentity(uuid) == null) {
					setNewIdentity(identity.getId(), identity.getLabel(), identity.getDescription(), identity.getTypeLabel(),
							identity.getTypeDescription(), identity.getCreated());
				}
			}
		}
	}

	protected synchronized void setNewIdentity(UUID identifier, String label, String description, String typeLabel, String typeDescription,
			Date created) throws SQLException {
		String sql;
		Integer typeID;
		PreparedStatement stmt = null;
		Date now = new Date();

		// A missing creation date falls back to now.
		if (created == null)
			created = now;

		typeID = getIdentityType(typeLabel, typeDescription);
		// An unknown type label is created first and then read back to get its id; with no label
		// the type id is 0.
		if (typeID == null && typeLabel != null) {
			setIdentityType(typeLabel, typeDescription);
			typeID = getIdentityType(typeLabel, typeDescription);
		}
		if (typeID == null) {
			typeID = 0;
		}

		try {
			sql = "INSERT INTO identity ( ID, CREATED, label, description, type_id) VALUES ('" + identifier + "',?, ? , ? , ?)";

			stmt = this.prepareStatement(sql);
			stmt.setTimestamp(1, new Timestamp(created.getTime()));
			stmt.setString(2, label);
			stmt.setString(3, description);
			stmt.setInt(4, typeID);

			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
	}

	public synchronized void updateIdentity(Identity identity) throws Exception {
		updateIdentity(identity.getId(), identity.getLabel(), identity.getDescription(), identity.getTypeLabel());
	}

	protected synchronized void updateIdentity(UUID uuid, String label, String description, String type_label) throws Exception {
		String sql;
		Date now = new Date();
		Identity identity = getIdentity(uuid);

		// The update runs only when label, description or type label changed. An unknown uuid or a
		// null stored field throws a NullPointerException here.
		if (!identity.getLabel().equals(label) || !identity.getDescription().equals(description)
				|| !identity.getTypeLabel().equals(type_label)) {
			PreparedStatement stmt = null;

			try {
				// type_id is looked up by label alone, so a label that is not found sets it to
				// NULL.
				sql = "UPDATE identity SET " + " label = ?," + " description = ?," + " type_id = (select id from ident_type where label = ?)"
						+ ", MODIFIED = ?" + " WHERE id = '" + uuid + "' ";

				stmt = this.prepareStatement(sql);
				stmt.setString(1, label);
				stmt.setString(2, description);
				stmt.setString(3, type_label);
				stmt.setTimestamp(4, new Timestamp(now.getTime()));

				stmt.executeUpdate();
			} finally {
				closeQueryAndResult(null, stmt);
			}
		}
	}

}
