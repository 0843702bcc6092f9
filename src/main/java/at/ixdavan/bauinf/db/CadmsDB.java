/*
 * Gives one shared gateway to an embedded H2 database that holds identities, maps and pictures
 * with their versions, files and geoinformation, locations, position tracks and POI searches. A
 * static init call builds the single instance. It checks the lock file and opens a JDBC connection
 * in manual-commit mode. For a new file it creates the schema from bundled DDL scripts, registers
 * this installation's UUID as an identity and upgrades an old schema. All later work runs on that
 * one connection, with a statement prepared per call and closed in a finally block through
 * closeQueryAndResult; most public methods synchronize on the instance, and many leave the commit
 * to the caller. Local rows are keyed by sequence ids, while creation timestamps and md5 sums tie
 * synced data to existing rows, and closing rolls back open work, runs SHUTDOWN and stops the
 * controller thread.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.app.AppText;
import at.ixdavan.bauinf.db.app.AppTextFunction;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiActionType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiStatusType;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.version.DatabaseVersionCheck;
import at.ixdavan.bauinf.i14y.IPSValidatorFactory;
import at.ixdavan.bauinf.i14y.PngImage;
import at.ixdavan.bauinf.i14y.PngImageFactory;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;
import com.google.common.cache.CacheBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.h2.Driver;

/**
 * The main CADMS database class.
 * Public entry points are synchronized on this instance. The private helpers are called only from
 * within them, so the statements prepared here are not used concurrently through these methods.
 * Interface for database connection.
 * Class providing access to the map/editor database.
 * Every public query method is synchronized on this instance, so database access through one
 * instance runs one call at a time.
 * Declares static data and Enums needed for the operation of the Database API.
 */
public class CadmsDB implements StatementProvider {

	// ================================================================================
	// FIELDS
	// ================================================================================

	public static final String DATABASE_NAME_DEFAULT = "beltavio";

	/**
	 * H2 page-store file suffix. The JDBC URL built in the constructor leaves it out because H2
	 * adds it to the database path itself, while existence checks and the backup target use the
	 * full file name.
	 */
	public static final String H2_DATABASE_FILE_NAME_SUFFIX = ".h2.db";

	/**
	 * Suffix that extractDatabaseName strips from a file passed to init(File, UUID) or
	 * getVersion(File); it is the same value as the H2 suffix, so both change together.
	 */
	public static final String DATABASE_FILE_NAME_SUFFIX = H2_DATABASE_FILE_NAME_SUFFIX;

	public static final int SEARCH_DELAY = 250;

	/**
	 * Passed to H2 as MAX_COMPACT_TIME in the connection URL, in milliseconds; it bounds how long
	 * H2 compacts the file when the database is closed, which shutdownWithCompact triggers with
	 * SHUTDOWN.
	 */
	public static final int DEFAULT_MAX_COMPACT_TIME = 5000;

	/**
	 * Line prefix that readDdlFromResource treats as a whole-line SQL comment and drops; it is
	 * tested after trimming, so indented comment lines are dropped too.
	 */
	public static final String DDL_COMMENT_START = "--";

	/**
	 * Number of hex digits in an MD5 digest (128 bits, four bits per digit); createMd5Sum pads
	 * shorter BigInteger renderings up to this length.
	 */
	private static final int MD5_HASH_LENGTH = 32;

	/**
	 * Padding source for createMd5Sum; it must be exactly MD5_HASH_LENGTH characters long, because
	 * the digest is written over its tail.
	 */
	private static final String MD5_TEMPLATE = "00000000000000000000000000000000";

	private static final Logger log = Logger.getLogger(CadmsDB.class);

	// Singleton instance
	private static CadmsDB instance = null;

	/**
	 * Every map handed out by createInstanceCache, so that clearCaches and clearInstance can empty
	 * them all at once; the Vector synchronizes the adds, and entries are never removed, so the
	 * list grows by one per call.
	 */
	private static List<Map<?, ?>> knownCaches = new Vector<Map<?, ?>>();

	/**
	 * The one JDBC connection every statement runs on. After start-up it is in manual-commit mode,
	 * so all inserts, updates and deletes stay in one open transaction until commit() or
	 * rollback(). It is null while the database is locked and after closeConnection.
	 */
	private Connection connection;

	// Identity for new elements
	private UUID myIdentifier;
	/**
	 * Name without suffix: the name given to the constructor, or the default when that was null.
	 */
	private String databaseName;
	/**
	 * Full path of the .h2.db file; stays null when the database was locked, since the constructor
	 * copies it in only at the very end from a local that the success branch fills.
	 */
	private File databaseFile;

	/**
	 * Taken once when the instance is built and never refreshed, so every geoinformation row this
	 * instance writes gets the same CREATED value.
	 */
	private Date sysDate;

	/**
	 * Set once the connection is open and a new schema has been created; isConnected reports it,
	 * and closeConnection does not reset it.
	 */
	private boolean connected;

	/**
	 * Daemon thread started after the connection opens; isConnectionControllerRunning probes its
	 * port to tell whether another process holds the database.
	 */
	private ConnectionController controller;

	/**
	 * Upper bound on the picture rows and on the map rows that searchForAll adds to one query
	 * result.
	 */
	private int maxLines;

	/**
	 * True only after the whole constructor path succeeded, including the version check;
	 * isSuccessfullyStarted exposes it so callers can tell a locked database from an open one.
	 */
	private boolean isStarted;

	/**
	 * Shared state object created with the instance; savePositionTrack reads the current location
	 * id from it.
	 */
	private DbState state;

	/**
	 * Suffix of the lock file H2 keeps next to the database while it is open; isDatabaseLocked
	 * uses its presence to decide whether the database is in use.
	 */
	public static final String DATABASE_LOCK_FILE_SUFFIX = ".lock.db";

	// ============================================================
	// constructor
	// ============================================================
	private CadmsDB(String databaseDir, String databaseName, UUID fileIdentifier, boolean checkAndUpgradeVersion) throws SQLException, ClassNotFoundException, IOException {
		// Local that shadows the field of the same name. The success branch below assigns this
		// local, and only the last statement copies it into the field, so the field stays null
		// when the database is locked.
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

		// A null name falls back to the default name, so callers may pass null to get the standard
		// database.
		if (databaseName != null)
			this.databaseName = databaseName;
		else
			this.databaseName = DATABASE_NAME_DEFAULT;

		// The file is looked for in the given directory as name plus suffix; for directory /data
		// and name site it is /data/site.h2.db.
		File databaseRootDir = new File(databaseDir);
		File dbFile = new File(databaseRootDir, this.databaseName + H2_DATABASE_FILE_NAME_SUFFIX);
		// A lock file left by a dead process is removed first, so only a live holder keeps the
		// database closed. When it stays locked, no connection is opened and the object comes back
		// with a null connection and isSuccessfullyStarted false.
		if (!isDatabaseLocked(databaseRootDir, this.databaseName)) {
			// Existence is read before connecting, because H2 creates the file when the connection
			// opens and the check would then always succeed.
			boolean dbExisted = dbFile.exists();
			// The URL path omits the suffix because H2 appends it; /data/site here matches the
			// file /data/site.h2.db.
			File h2DbFile = new File(databaseRootDir, this.databaseName);

			// Loads the H2 driver class so that DriverManager can resolve the jdbc:h2 URL below.
			Class.forName("org.h2.Driver");
			log.debug(Driver.class.getName() + " successfully loaded");

			// For /data/site the URL reads jdbc:h2:/data/site;MAX_COMPACT_TIME=5000.
			String url = "jdbc:h2:" + h2DbFile.getAbsolutePath() + ";MAX_COMPACT_TIME=" + DEFAULT_MAX_COMPACT_TIME;
			connection = DriverManager.getConnection(url, "cadms", "");

			// A new file gets schema, seed data, this identity and a version row in one
			// transaction. On failure the half-written file is deleted and the exception rethrown,
			// so the next start finds no file and initializes again.
			if (!dbExisted) {
				log.info("initializing new database: " + dbFile.getAbsolutePath());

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

			// The controller thread starts only once the connection is open; as a daemon it does
			// not keep the JVM alive.
			controller = new ConnectionController(this);
			controller.setDaemon(true);
			controller.start();

			// Adds the identity only when the database does not know it yet, as when an existing
			// file is opened by another installation; a new file already got it in initDatabase.
			verifyAndSetIdentityOnStart(fileIdentifier);

			// Compares the stored schema version with the one this code requires.
			DatabaseVersionCheck versionCheck = new DatabaseVersionCheck(this, connection, this.databaseName);
			if (!versionCheck.isUpToDate()) {
				if (checkAndUpgradeVersion) {

					// The singleton points at this instance while the upgrade runs, so anything
					// calling getInstance() inside performUpgrade() reaches this database; the old
					// value is restored afterwards. A failed upgrade is only logged and start-up
					// goes on.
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

			// Reached only on the unlocked path, after identity and version handling succeeded.
			isStarted = true;
			// Assigns the local declared at the top, not the field; the final statement copies it
			// over.
			databaseFile = dbFile;
		} else {
			log.warn("database '" + this.databaseName + "' is locked");
		}

		// set only after successful init
		this.databaseFile = databaseFile; // can be null
	}

	/**
	 * Reports whether the H2 lock file exists after removing a stale one. The file is deleted only
	 * when nothing listens on the controller port, that is, when no other running instance of this
	 * program holds it; the second exists() call then reflects the outcome of that delete.
	 * Synchronizing on the class keeps two openers from racing over the file.
	 */
	private static synchronized boolean isDatabaseLocked(File databaseRootDir, String databaseName) {
		final File dbLockFile = new File(databaseRootDir, databaseName + DATABASE_LOCK_FILE_SUFFIX);
		if (dbLockFile.exists()) {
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

		// Delegates to the three-argument init, which keeps an already open instance and ignores
		// the new arguments.
		String databaseFileName = extractDatabaseName(dbFile);
		return CadmsDB.init(dbFile.getParent(), databaseFileName, fileIdentifier);
	}

	/**
	 * Reads the schema version of a database file without upgrading it. The open singleton is
	 * reused when it points at the same file. Otherwise a temporary instance is built with a
	 * random identity and upgrading switched off; that still starts a controller and registers the
	 * random identity, and the instance is closed again in the finally block. Returns null when
	 * the file cannot be opened or the version query fails.
	 */
	public static synchronized DatabaseVersionCheck.Version getVersion(File dbFile) {

		// Throws IllegalArgumentException before anything is opened when the file is not absolute
		// or lacks the suffix.
		String databaseFileName = extractDatabaseName(dbFile);

		CadmsDB dbInstance;
		// File.equals compares the path names, so a different spelling of the same file opens a
		// second, temporary instance.
		if (instance != null && dbFile.equals(instance.databaseFile)) {
			dbInstance = instance;
		} else {
			// try to open the database
			try {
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
				// Only the temporary instance is closed; the singleton stays open for its other
				// users.
				if (dbInstance != CadmsDB.instance) {
					dbInstance.closeConnection();
				}
			}
		}

		return currentVersion;
	}

	/**
	 * Strips the suffix from the file name; indexOf finds the first occurrence, so a.h2.db.h2.db
	 * gives a. Relative paths and other suffixes throw IllegalArgumentException.
	 */
	private static String extractDatabaseName(File dbFile) {
		String result = null;

		String dbFileName = dbFile.getName();
		if (dbFile.isAbsolute() && dbFileName.endsWith(CadmsDB.DATABASE_FILE_NAME_SUFFIX)) {
			result = dbFileName.substring(0, dbFileName.indexOf(CadmsDB.DATABASE_FILE_NAME_SUFFIX));

		} else {
			throw new IllegalArgumentException("dbFile must be an absolute path with '" + DATABASE_FILE_NAME_SUFFIX + "' suffix");
		}

		return result;
	}

	/**
	 * Opens the default-named database in the given directory; the literal has the same value as
	 * DATABASE_NAME_DEFAULT.
	 */
	public synchronized static CadmsDB init(String databaseDir, UUID fileIdentifier)
			throws SQLException, ClassNotFoundException, IOException {

		return CadmsDB.init(databaseDir, "beltavio", fileIdentifier);
	}

	/**
	 * Creates the singleton on the first call and returns it; later calls only log an error and
	 * return the open instance, whatever directory or name they pass. Synchronizing on the class
	 * stops two threads from both seeing no instance and opening the file twice.
	 */
	public synchronized static CadmsDB init(String databaseDir, String databaseFileName, UUID fileIdentifier)
			throws SQLException, ClassNotFoundException, IOException {

		CadmsDB i = instance;
		if (i == null) {
			// Built with upgrading switched on, so an old schema is brought up to date here.
			i = instance = new CadmsDB(databaseDir, databaseFileName, fileIdentifier, true);
			try {
				// If this settings step fails, the singleton is reset so isInstanceAvailable()
				// reports false and a later init can try again; the exception then reaches the
				// caller.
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

	/**
	 * Builds a Guava map with softly referenced values, so the garbage collector may drop entries
	 * under memory pressure, and a concurrency level of one. Registering it lets clearCaches empty
	 * it when the database instance changes, so callers must treat any miss as normal.
	 */
	public synchronized static <K, V> Map<K, V> createInstanceCache() {
		ConcurrentMap<K, V> map = CacheBuilder.newBuilder().concurrencyLevel(1).softValues().<K, V>build().asMap();
		knownCaches.add(map);
		return map;
	}

	/**
	 * Empties every registered cache; it locks the class like createInstanceCache, so no cache is
	 * registered while this loop runs.
	 */
	public synchronized static void clearCaches() {
		for (Map<?, ?> cache : knownCaches) {
			cache.clear();
		}
	}

	/**
	 * Forgets the singleton without closing its connection, so the caller must close it first if
	 * it should be released; unlike shutdown(), this also empties the caches.
	 */
	public static void clearInstance() {
		instance = null;
		clearCaches(); // don't let pending objects which rely on the old database instance remain in the caches
	}

	// ------------------------------------------------------------
	// Singleton access

	// singleton functionality
	public static CadmsDB getInstance() {
		// Read once into a local so the null check and the return see the same value even if
		// another thread clears the field meanwhile.
		CadmsDB i = instance;
		if (i == null) {
			throw new IllegalStateException("Database Instance not available.");
		}
		return i;

	}

	/**
	 * Lets callers test first, since getInstance() throws IllegalStateException rather than
	 * returning null.
	 */
	public static boolean isInstanceAvailable() {
		return instance != null;
	}

	/**
	 * Stores the current time as the last-app-change text, creating the entry when it is missing.
	 * The pattern puts hyphens between hours, minutes and seconds and ends with the zone offset,
	 * such as +0100. A failed save is logged and gives false; this method calls no commit(), so
	 * the value lasts only after a later commit.
	 */
	public boolean updateLastAppChangeTimestamp() {
		boolean success = false;
		AppText lastAppChangeTimestamp = AppText
				.getInstance(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP);
		if (lastAppChangeTimestamp == null) {
			lastAppChangeTimestamp = new AppText(AppTextFunction.TYPE.LAST_APP_CHANGE_TIMESTAMP, "");
		}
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

	/**
	 * Every query in this class goes through this method on the shared connection. The caller owns
	 * the returned statement and closes it, here always through closeQueryAndResult in a finally
	 * block. With a null connection, as for a locked or closed database, it throws
	 * NullPointerException.
	 */
	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * Looks the identity up, and inserts and commits it when it is missing; any exception is
	 * logged and swallowed, so a failure here does not stop start-up.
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

	/**
	 * Returns the state object built in the constructor; it is not replaced afterwards.
	 */
	public DbState getState() {
		return state;
	}

	/**
	 * Returns true when the file is gone afterwards, either because it never existed or because
	 * delete() worked; false only when delete() failed.
	 */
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

	/**
	 * Builds the schema of a new file in one transaction: create tables, add constraints, fill
	 * seed data, register the identity, write the required version. The auto-commit mode is saved
	 * and restored around it. An IOException from reading a script rolls back and is rethrown once
	 * the mode is restored; an SQLException is not caught here and goes straight to the
	 * constructor, which deletes the file.
	 */
	private void initDatabase(UUID fileIdentifier) throws IOException, SQLException {
		IOException ioException = null;

		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		// The savepoint object is not kept; a failure rolls back the whole transaction instead.
		connection.setSavepoint();

		try {
			// Each script runs as one statement text without its own savepoint or commit (false),
			// so a failing script aborts the whole initialization.
			String ddlCreateDatabase = readDdlFromResource("ddl_create_database.sql");
			runDdlScript(ddlCreateDatabase, false);
			String ddlAddManuallyCreateConstraints = readDdlFromResource("ddl_add_manually_created_constraints.sql");
			runDdlScript(ddlAddManuallyCreateConstraints, false);
			String ddlFillDatabase = readDdlFromResource("ddl_fill_database.sql");
			runDdlScript(ddlFillDatabase, false);

			// Identity and version row are written in the same transaction as the schema, so a new
			// file either has both or is deleted.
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
	 * Executes a whole script text as one prepared statement. With requiresRollbackOnError the
	 * script gets its own savepoint and commit, and any SQLException rolls back the whole open
	 * transaction, not just back to that savepoint. Without the flag nothing is committed or
	 * rolled back here and the caller decides. The statement is always closed, and an SQLException
	 * is rethrown after cleanup.
	 */
	public void runDdlScript(String ddl, boolean requiresRollbackOnError) throws SQLException {
		SQLException sqlException = null;

		PreparedStatement ddlStatement = null;
		try {
			if (requiresRollbackOnError) {
				// setSavePoint returns false only when there is no connection, which is reported
				// as a RuntimeException rather than an SQLException.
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

	/**
	 * Resolves the resource relative to the runtime class of this object, so a subclass looks in
	 * its own package.
	 */
	public String readDdlFromResource(String resource) throws IOException {
		return readDdlFromResource(resource, this.getClass());
	}

	/**
	 * Reads a UTF-8 script from the classpath and joins its lines with single spaces into one
	 * string. Lines that are empty after trimming or start with -- are dropped. A -- comment after
	 * SQL on the same line is kept and, since everything ends up on one line, would comment out
	 * the rest of the text. Example: the lines CREATE TABLE a ( , -- note , id INT); become CREATE
	 * TABLE a ( id INT); with a trailing space.
	 */
	public static String readDdlFromResource(String resource, Class<?> resourceOwner) throws IOException {
		// A missing resource yields null here, and building the reader on the next line then
		// throws NullPointerException.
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
	 * Probes the controller port by binding a server socket to it and closing it at once; a
	 * successful bind means nobody listens, so the controller is not running. Any failure, a
	 * permission error included, counts as running, which keeps the lock file in place.
	 */
	private static boolean isConnectionControllerRunning() {
		try {
			new ServerSocket(ConnectionController.CONNECTION_CONTROLLER_PORT).close();
		} catch (Exception e) {
			return true;
		}
		return false;
	}

	/**
	 * True after a successful open; closing the connection leaves it unchanged.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Both conversions delegate to the shared library helper so that every date read or written in
	 * this class is converted the same way.
	 */
	public static Date sqlTimestampToDate(Timestamp timestamp) {
		return GeneralDatabase.sqlTimestampToDate(timestamp);
	}

	public static Timestamp dateToSqlTimestamp(Date date) {
		return GeneralDatabase.dateToSqlTimestamp(date);
	}

	/**
	 * Reads a UUID stored as text; SQL NULL gives null, and text that is not a UUID throws
	 * IllegalArgumentException from UUID.fromString.
	 */
	public static final UUID getUuid(ResultSet rs, String pColName) throws SQLException {
		String uuidStr = rs.getString(pColName);
		UUID uuid = uuidStr != null ? UUID.fromString(uuidStr) : null;

		return uuid;
	}

	/**
	 * getInt returns 0 for SQL NULL, so wasNull() is checked to tell a stored 0 from a missing
	 * value; only the missing value becomes null.
	 */
	public static final Integer getInteger(ResultSet rs, String pColName) throws SQLException {
		Integer value = rs.getInt(pColName);
		if (rs.wasNull()) {
			value = null;
		}

		return value;
	}

	/**
	 * Loads the identity row for this installation's UUID. A query error is logged and gives null,
	 * and so does a missing row or a row whose type has no ident_type entry, because getIdentity
	 * joins the two tables.
	 */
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

		log.info("start closing database: " + databaseFile);

		try {
			// Does nothing when the connection is already gone, so a second call is harmless;
			// uncommitted work is rolled back first, so only committed changes survive the
			// shutdown.
			if (connection != null && !connection.isClosed()) {
				this.rollback();

				shutdownWithCompact();

				// Only after shutdown
				connection.close();
				connection = null;

				// The controller is stopped only after the file is closed, so another process
				// probing the port finds it free only once this one no longer holds the database.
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
		// Clears the singleton only after the connection is closed; unlike clearInstance(), the
		// caches keep their entries.
		closeConnection();
		instance = null;
	}

	/**
	 * Runs H2's SHUTDOWN command, which closes the database and compacts the file within the
	 * MAX_COMPACT_TIME from the URL; the elapsed time is logged and any failure is only logged.
	 */
	private synchronized void shutdownWithCompact() {
		try {
			long beforeShutdownCompact = System.currentTimeMillis();

			connection.createStatement().executeUpdate("SHUTDOWN");

			long afterShutdownCompact = System.currentTimeMillis();
			log.info("shutdown and compacting database took " + (afterShutdownCompact - beforeShutdownCompact) + "ms");
		} catch (Exception e) {
			log.error("exception while executing 'shutdown compact'", e);
		}
	}

	/**
	 * Reports failure as false after logging instead of throwing, so callers must check the result
	 * to know whether their changes are durable.
	 */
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

	/**
	 * Undoes everything since the last commit on the shared connection, including changes other
	 * callers made in the same transaction; errors are logged, not thrown.
	 */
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

	/**
	 * Returns true only when a connection exists and the rollback to the given savepoint
	 * succeeded.
	 */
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
		// Refuses to overwrite: an existing target throws IllegalArgumentException before any SQL
		// runs.
		if (fileDestinationCopy.exists()) {
			throw new IllegalArgumentException("the given file already exists: " + fileDestinationCopy.getAbsolutePath());
		}

		// H2's BACKUP TO writes a zip copy of the open database to the bound path.
		PreparedStatement backupStatement = prepareStatement("BACKUP TO ?");
		try {
			backupStatement.setString(1, fileDestinationCopy.getAbsolutePath());
			backupStatement.execute();
		} finally {
			closeQueryAndResult(null, backupStatement);
		}

		// SQL errors leave as SQLException, so true is the only value this method returns.
		return true;
	}

	/**
	 * Creates an unnamed savepoint but does not keep it, so callers learn only that one exists; to
	 * undo work they must roll back the whole transaction, as runDdlScript does.
	 */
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
			// The new id is computed inside the INSERT as the current maximum plus one, so no
			// sequence is needed; nothing is committed here.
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

	/**
	 * Returns the id of the ident_type row with exactly this label and description, the last one
	 * if several match, or null when none does; under SQL's = comparison a null label or
	 * description matches nothing.
	 */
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

	/**
	 * Stores this installation's identity with fixed placeholder texts and no type; setNewIdentity
	 * then falls back to type id 0 because both type arguments are null.
	 */
	private void setMyNewIdentity(UUID fileIdentifier) throws SQLException {
		setNewIdentity(fileIdentifier, "Dummy", "automatic generated", null, null, null);
	}

	// saving a identity
	public synchronized void setNewIdentity(Identity identity) throws Exception {
		// Inserts only an identity that has an id and is not stored yet; anything else is ignored,
		// so repeating the call with the same identity changes nothing.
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

	/**
	 * Inserts one identity row. The type is looked up by label and description, and created when a
	 * label is given but no row matches; with no label the type id falls back to 0. Example: type
	 * label and description both null give a lookup of null, no insert, type id 0. A null created
	 * date becomes now. The UUID goes into the SQL text, the other values are bound, and nothing
	 * is committed.
	 */
	protected synchronized void setNewIdentity(UUID identifier, String label, String description, String typeLabel, String typeDescription,
			Date created) throws SQLException {
		String sql;
		Integer typeID;
		PreparedStatement stmt = null;
		Date now = new Date();

		if (created == null)
			created = now;

		typeID = getIdentityType(typeLabel, typeDescription);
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

	/**
	 * Passes the identity's current values on; the type description is not passed, so only the
	 * type label selects the new type.
	 */
	public synchronized void updateIdentity(Identity identity) throws Exception {
		updateIdentity(identity.getId(), identity.getLabel(), identity.getDescription(), identity.getTypeLabel());
	}

	/**
	 * Writes the row only when label, description or type label differ from the stored identity.
	 * The new type_id comes from a subquery on ident_type by label alone, and MODIFIED is set to
	 * now; nothing is committed.
	 */
	protected synchronized void updateIdentity(UUID uuid, String label, String description, String type_label) throws Exception {
		String sql;
		Date now = new Date();
		Identity identity = getIdentity(uuid);

		if (!identity.getLabel().equals(label) || !identity.getDescription().equals(description)
				|| !identity.getTypeLabel().equals(type_label)) {
			PreparedStatement stmt = null;

			try {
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


	/**
	 * deletes identity Identity
	 */
	protected synchronized void deleteIdentity(Identity id) throws SQLException{
		UUID identityId = id.getId();
                // id required as identifier to delete an identity, do nothing if null
                if (identityId == null){
                    return;
                }
		//	check whether this identity exists
		int subNodes= 0;
		PreparedStatement getSubNodes= null;
		PreparedStatement st= null;
		ResultSet rs =null;
		try{
		getSubNodes = prepareStatement(
		"SELECT count(id) count from identity where id = " +
		"'" + identityId + "' " );

		// The count only decides whether the DELETE runs; with no matching row the method does
		// nothing. The delete runs as a one-entry batch and is not committed here.
		rs = getSubNodes.executeQuery();
		while (rs.next()) {
			subNodes= rs.getInt("count");
		}
		if(subNodes>0){
			// delete the object
				st = prepareStatement(
				"DELETE from identity where id = " +
				"'" + identityId + "' " );

			st.addBatch();


			// core statement
			st.executeBatch();
		}

		}finally{
			closeQueryAndResult(rs, getSubNodes);
			closeQueryAndResult(null, st);
		}
	}

	/**
     * sets the modified timestamp of the given identity to the given date (now if no date is given)
     */
	protected synchronized void setIdentityDeletedTimestamp(Identity id, Date deletedTimestamp) throws SQLException {
		UUID identityId = id.getId();
                if (id == null || deletedTimestamp == null){
                    if (id != null && deletedTimestamp == null){
                        deletedTimestamp = new Date();
                    }else{
                        deletedTimestamp = null;
                    }
                    
                }

		PreparedStatement st= null;
		try{

			// update the object
				st = prepareStatement(
				"UPDATE identity SET " +
				"MODIFIED = ? " +
                                "WHERE id = " +
				"'" + identityId + "' " );

                                st.setTimestamp(1,new Timestamp(deletedTimestamp.getTime()));


			// core statement
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}
        /**
	 * retrieves all Identity objects from the CADMS database
	 */
	public synchronized IdentityStore getIdentitiesAll() throws SQLException {
            // A null query becomes an empty DBQuery; when that carries no terms, the wildcard path
            // of getIdentitiesByString matches every identity.
            return getIdentitiesByString(null);
	}

	/**
	 * retrieves the Identity objects whose label, description or id matches the searched strings
	 */
	public synchronized IdentityStore getIdentitiesByString(DBQuery searchedStrings) throws SQLException {

		IdentityStore store = new IdentityStore();

                if (searchedStrings == null) searchedStrings = new DBQuery();
                
                // Three OR-joined groups are built, for label, description and id, each with one
                // placeholder per term.
                String queryFilter = " 1=1 ";
                String queryFilterLabel = "";
                String queryFilterDescription = "";
                String queryFilterId = "";
                String queryFilterAND = "";
                String overallString = "";
                
                // Separators are chosen by comparing with the empty literal, which holds only
                // before the first term is appended.
                for(String str : searchedStrings.getTerms()){
                    overallString = overallString + str;
                    String orConn = (queryFilterId == "")? "" : " or ";
                    String orConn2 = (queryFilterDescription == "")? "" : " or ";
                    // set up filter query
                    queryFilterLabel =  queryFilterLabel + ((queryFilterLabel == "")? "" : " or ") + "upper(label) like upper(?)";
                    queryFilterDescription =  queryFilterDescription + orConn2 + "upper(description) like upper(?)";
                    queryFilterId =  queryFilterId + orConn + "upper(id) like upper(?)";
                    queryFilterAND =  queryFilterAND + ((queryFilterAND == "")? "" : " and ") + "upper(label) like upper(?)";
                }
                // The input counts as a wildcard when the terms concatenate to *, ?, % or nothing;
                // then all three groups become 1=1 and no parameter is bound.
                boolean filterByTerms = false;
                // if query is * or ? use unlimited filters
                if (overallString.equals("*") || overallString.equals("?") || overallString.equals("%") || overallString.equals("") ){
                    queryFilterDescription = " 1=1 ";
                    queryFilterId = " 1=1 ";
                } else {
                    queryFilter = queryFilterLabel;
                    filterByTerms = true;
                }

                
		PreparedStatement getAL= null;
		ResultSet rs = null;
		try{
                    // The three groups are joined by OR, so a term found in the label, the
                    // description or the id text is enough.
                    String sql ="SELECT id from identity where "+queryFilter+ " or "+ queryFilterDescription + " or " + queryFilterId +" " ;

		getAL = prepareStatement(sql);

		if (filterByTerms) {
			// each term is bound once for the label, the description and the id filter
			int termCount = 0;
			for (String str : searchedStrings.getTerms()) {
				termCount++;
			}
			int index = 1;
			for (String str : searchedStrings.getTerms()) {
				// Wrapping the term in % lets it match anywhere in the text; upper() on both sides
				// makes the match case-insensitive.
				String pattern = "%" + str + "%";
				getAL.setString(index, pattern);
				getAL.setString(index + termCount, pattern);
				getAL.setString(index + 2 * termCount, pattern);
				index++;
			}
		}

		rs = getAL.executeQuery();
		while (rs.next()) {
			// Each hit is loaded by its own getIdentity query, which also drops identities whose
			// type row is missing.
			store.addIdentity( getIdentity( UUID.fromString(rs.getString("id"))));

		}


		}finally{
			closeQueryAndResult(rs, getAL);
		}

		return store;
	}

	/**
	 * retrieves a specific Identity object from the CADMS database
	 */
	public synchronized Identity getIdentity(UUID identityId) throws SQLException {
		Identity id = null;
		PreparedStatement getId= null;
		ResultSet rs = null;
		try{
		// The UUID is written into the SQL text in quotes. The inner join with ident_type means an
		// identity whose type_id has no ident_type row is not found; the last matching row wins
		// and none gives null.
		getId = prepareStatement(
		"SELECT " +
		"i.id id, " +
		"i.label, " +
		"i.description description, " +
                "i.created created, " +
                "i.modified modified, " +
                "it.label type_label, it.description type_description " +
		"from identity i, ident_type it " +
		"where i.type_id = it.id " +
		"and i.id = " +
		"'" + identityId + "'");

		rs = getId.executeQuery();
		while (rs.next()) {
			String identLabel = rs.getString("label");
			String identDescription = rs.getString("description");
			String identTypeLabel = rs.getString("type_label");
			String identTypeDescription = rs.getString("type_description");

                        Date created = sqlTimestampToDate(rs.getTimestamp("created"));
                        Date modified = sqlTimestampToDate(rs.getTimestamp("modified"));


			id = new Identity(identityId,identLabel,identDescription,created,modified,identTypeLabel,identTypeDescription);

		}


		}finally{
			closeQueryAndResult(rs, getId);
		}
		return id;
	}

        
	/**
     * updates general picture metadata (label and description)
     */
	public synchronized void updatePictureInfo(PictureInfo pi) throws Exception{
		// Only label and description are written; the version data of the PictureInfo is not
		// touched.
		updatePictureInfo(pi.getId(), pi.getLabel(), pi.getDescription());
	}

        /**
         * The UUID this installation writes into created_from and modified_from columns.
         */
        public synchronized UUID getMyIdentifier() {
        return myIdentifier;
    }
	/**
     * updates metadata of picture with given properties
     */
	private void updatePictureInfo(Integer infoId, String label, String description) throws Exception {
                // current timestamp
                Timestamp modified = new Timestamp(new Date().getTime());

		PreparedStatement st= null;
		try{

			// MODIFIED becomes now and MODIFIED_FROM this installation; the id and UUID go into
			// the SQL text while label and description are bound. Nothing is committed.
			st= prepareStatement(	"UPDATE picture_info SET  " +
                                            "label = ?, description = ?, "
                                            + "MODIFIED = ?, "
                                            + "MODIFIED_FROM = '"+myIdentifier+"' " +
                                            "WHERE id = "+infoId+" " );

                        st.setString(1, label);
			st.setString(2, description);
			st.setTimestamp(3, modified);
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}

        
    /**
     * Writes every editable column of a location row, found by id. With delete the deleted column
     * gets the same timestamp as modified; without it deleted is set to NULL, so a plain update
     * also clears an earlier deletion. A null local origin stores NULL in both coordinate columns.
     * Errors are logged and not rethrown, so callers cannot see a failed update.
     */
    private void updateLocation(Location loc, boolean delete) throws Exception{
        // current timestamp
        Timestamp modified = dateToSqlTimestamp(new Date());
        PreparedStatement st = null;
        try {

            st = prepareStatement("UPDATE location SET "
                    + "label = ?, "
                    + "type_id = ?, "
                    + "description = ?, "
                    + "modified = ?, "
                    + "modified_from = ?, "
                    + "deleted = ?, "
                    + " local_origin_latitude = ?, "
                    + "local_origin_longitude = ? "
                    + "WHERE id = ?");

            st.setString(1, loc.getLabel());
            st.setInt(2, loc.getTypeId());
            st.setString(3, loc.getDescription());
            st.setTimestamp(4, modified);
            st.setString(5, myIdentifier.toString());
            
            if (delete){
                st.setTimestamp(6, modified);
            } else {
                st.setNull(6, Types.TIMESTAMP);
            }
            
            Coordinate origin = loc.getLocalOrigin();
            if (origin != null){
                st.setDouble(7, origin.getLatitude());
                st.setDouble(8, origin.getLongitude());
            } else {
                st.setNull(7, Types.DOUBLE);
                st.setNull(8, Types.DOUBLE);
            }
                    
            st.setInt(9, loc.getId());
            
            st.executeUpdate();
        } catch (Exception e) {
        	log.error("could not update location",e);
        } finally {
            closeQueryAndResult(null, st);
        }
    }

    /**
     * updates a specific map version, namely its version number
     */
	private void updateMapVersionNr(DbMap m) throws Exception {

		PreparedStatement st= null;
		try{
			// The version row is found by its creation timestamp, not its id;
			// updateMapVersionNumbers relies on each version carrying a distinct created value.
			st= prepareStatement(	"UPDATE map_versions SET  " +
                                            "version_nr = ? " +
                                            " WHERE created = ? " );

                        st.setInt(1, m.getVersionNumber());
			st.setTimestamp(2, new Timestamp(m.getCreated().getTime()));
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}

	}

    /**
     * updates a specific picture version, namely its version number
     */
	private void updatePictureVersionNr(Picture p) throws Exception {

		PreparedStatement st= null;
		try{
			// As with maps, the picture version row is matched on its creation timestamp only.
			st= prepareStatement(	"UPDATE picture_version SET  " +
                                            "version_nr = ? " +
                                            " WHERE created = ? " );

                        st.setInt(1, p.getVersionNumber());
			st.setTimestamp(2, new Timestamp(p.getCreated().getTime()));
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}

	}

	/**
     * updates general map metadata
     */
	public synchronized void updateMapInfo(MapInfo mi) throws Exception{
		// Writes label and description of the map info and stamps the change; versions are not
		// touched.
		updateMapInfo(mi.getId(), mi.getLabel(), mi.getDescription());
	}

	/**
     * updates general map metadata with given values
     */
	private void updateMapInfo(Integer infoId, String label, String description) throws Exception {
            // current timestamp
            Timestamp modified = new Timestamp(new Date().getTime());
		PreparedStatement st= null;
		try{
			// MODIFIED becomes now and MODIFIED_FROM this installation; nothing is committed here.
			st= prepareStatement(	"UPDATE map_info SET  " +
                                            "label = ?, description = ?, "
                                            + "MODIFIED = ?, "
                                            + "MODIFIED_FROM = '"+myIdentifier+"' " +
                                            "WHERE id = "+infoId+" " );

                        st.setString(1, label);
			st.setString(2, description);
			st.setTimestamp(3, modified);
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}

        /**
         * saves image to database but does not commit image stuff
         */
	public synchronized Picture savePictureNoAutoCommit(Picture p) throws Exception {
            // Leaves the transaction open so the caller can combine the save with other changes
            // and commit or roll back all of them together.
            return savePictureTransaction(p);
	}

	/**
     * saves picture object to database
     */
	public synchronized Picture savePicture(Picture p) throws Exception {
            Picture pic = null;
		// On any failure the whole open transaction is rolled back, not just this picture's
		// statements, and the exception is rethrown; success commits.
		try{
                    pic =savePictureTransaction(p);
		}catch(Exception e){
                    rollback();
                    log.error("statement failed in savePicture", e);
                    throw e;
		}
		//otherwise
		commit();
                return pic;
	}

        /**
         * Saves a picture without committing. With no pictures id, a new picture info is created
         * with this picture as its only version. Otherwise label and description are updated when
         * they changed, a given file is stored or reused by md5, and a new version with copies of
         * all geoinformation is written when there was a file or the geoinformation equals the
         * current version's. Version numbers are then recomputed, and the result is reloaded as
         * the newest version.
         */
        private Picture savePictureTransaction(Picture p) throws Exception{
		Integer retPicturesId = null;
		Integer retPictureVersionId = null;
                
                Integer pictureInfoId = p.getPicturesId();
                if (pictureInfoId == null){
                    PictureInfo pi = new PictureInfo(p.getLabel(), p.getDescription());
                    pi.addPictureVersion(p);
                    retPicturesId = setNewPicture(pi);
                } else {
                    // Loads only the current version of the stored picture, which is what the
                    // geoinformation comparison below needs.
                    PictureInfo storedPictureInfo = getPictureInfo(p.getPicturesId().intValue());
                    // update picture info
                    if (! (storedPictureInfo.getLabel().equals(p.getLabel()) && storedPictureInfo.getDescription().equals(p.getDescription()))){
                        updatePictureInfo(p.getPicturesId(),p.getLabel(),p.getDescription());
                    }
                    boolean newVersion = false;

                    PictureFile pf = p.getFile();
                    if (pf != null){
                        // setPictureFile returns the id of an existing file with the same md5 sum,
                        // so re-saving identical bytes adds no second blob.
                        Integer newPictureId = setPictureFile(pf.getPicture());
                        p.setFileId(newPictureId);
                        newVersion = true;
                    }

                    // unchanged geoinformations always lead to a new version, changed ones only together with a new file
                    if (storedPictureInfo.getPictureVersionCurrent().getGeoInformationAll().equals(p.getGeoInformationAll())){
                        newVersion = true;
                    }

                    if (newVersion){
                        retPictureVersionId = setPictureVersion(p, false);

                        // update all the associated geoinformations
                        for (GeoInformation gI :p.getGeoInformationAll()) {
                            // Each geoinformation is inserted again under the new version with its
                            // id cleared, so the previous version keeps its own rows.
                            gI.setPictureVersionId(retPictureVersionId);
                            gI.setId(null);
                            setGeoInformation(gI);
                        }
                        // Renumbers all versions by creation time after the insert, so the new
                        // version gets the highest number.
                        updatePictureVersionNumbers(storedPictureInfo);
                    }
                }

                Integer retPictureInfoId = null;
                if (retPicturesId != null){
                    retPictureInfoId = retPicturesId;
                } else {
                    retPictureInfoId = pictureInfoId;
                }

                // Reloads the newest version, so the returned object carries the database ids,
                // version number and geoinformation as stored.
                return getPicture(retPictureInfoId.intValue());

        }

    /**
     * adds a new entry in picture tables
     */
    public synchronized Integer setNewPicture(PictureInfo pi) throws Exception {
        // add new entry to pictureInfo table
        Integer newPictureId = setPictureInfo(pi);

        // add new entrys to pictureVersion table and add their new file id to picture objects
        for (Picture p : pi.getPictureVersionsAll()) {
            // The new info id is set on each version before its rows are written, because
            // setPictureVersion puts that id into PICTURES_ID.
            p.setPicturesId(newPictureId);
            // Every version must carry file bytes here; the md5 deduplication may return an
            // existing file id.
            Integer fileId = setPictureFile(p.getFile().getPicture());
            p.setFileId(fileId);

            // false makes the version row use the current time and this installation as its
            // creator.
            Integer pictureVersionId = setPictureVersion(p, false);

            // save associated geoinformations to db
            for (GeoInformation gi : p.getGeoInformationAll()) {
                gi.setPictureVersionId(pictureVersionId);
                setGeoInformation(gi);
            }
        }
        // Renumbering sets numbers 1 to n by creation time, whatever numbers the inserted versions
        // carried.
        PictureInfo allPictureInfo = getPictureInfoAllVersions(newPictureId);
        updatePictureVersionNumbers(allPictureInfo);
        
        return newPictureId;
    }

        
        /**
	 * sets a completely new map and all objects related to this map
	 */
	public synchronized Integer setNewMap(MapInfo mapInfo) throws Exception{
            // add new entry to mapInfo table
            Integer retMapId = setMapInfo(mapInfo);
            
             // add new entrys to mapVersion table and add their new file id to map objects
            for (DbMap map : mapInfo.getMapVersionsAll()) {
                // Same sequence as setNewPicture, but maps carry no geoinformation in this path;
                // each file is stored or reused by md5 sum.
                map.setMapsId(retMapId);

                Integer fileId = setMapFile(map.getFile().getMap());
                map.setFileId(fileId);
                setMapVersion(map, false);
            }
            // Reloads with all versions and renumbers them 1 to n by creation time.
            MapInfo allMapInfo = getMapInfoAllVersions(retMapId);
            updateMapVersionNumbers(allMapInfo);

            return retMapId;
	}


        
    /**
     * update version numbers of all map versions of one map
     */
    protected synchronized void updateMapVersionNumbers(MapInfo mapInfo) throws Exception {
        // Reloads the map with all versions by its creation timestamp, so versions inserted in
        // this transaction are included even if the passed object lacks them.
        mapInfo = getMapInfo(mapInfo.getCreatedTimestamp());

        // TreeMap orders the versions by creation date; two versions with the same date collapse
        // into one entry, and only the later one is renumbered.
        TreeMap<Date,DbMap> sortTreeMap = new TreeMap<Date, DbMap>();
        for (DbMap m : mapInfo.getMapVersionsAll()) {
            sortTreeMap.put(m.getCreated(),m);
        }
        // Numbering starts at 1 for the oldest version; versions created at three successive times
        // get 1, 2 and 3, each written back at once.
        int i = 1;
        for (Map.Entry<Date,DbMap> entry : sortTreeMap.entrySet()) {
            entry.getValue().setVersionNumber(i);
            updateMapVersionNr(entry.getValue());
            i++;
        }

    }
        
    
    /**
     * update version numbers of all picture versions of one picture
     */
    protected synchronized void updatePictureVersionNumbers(PictureInfo pictureInfo) throws Exception {
        // Same renumbering for pictures: reload by creation timestamp, order by version creation
        // date, write 1 to n.
        pictureInfo = getPictureInfo(pictureInfo.getCreatedTimestamp());

        TreeMap<Date,Picture> sortTreeMap = new TreeMap<Date, Picture>();
        for (Picture p : pictureInfo.getPictureVersionsAll()) {
            sortTreeMap.put(p.getCreated(),p);
        }
        int i = 1;
        for (Map.Entry<Date,Picture> entry : sortTreeMap.entrySet()) {
            entry.getValue().setVersionNumber(i);
            updatePictureVersionNr(entry.getValue());
            i++;
        }

    }

        /**
     * retrieves a complete Picture object (with picture file and associated geoinformation objects)
     */
	public synchronized Picture getPicture(int picturesId){
		// A null version means the newest one, picked by the highest version_nr.
		return getPicture(picturesId,null);
	}

        /**
         * Returns the version with the next higher number for the same picture, or null when there
         * is none or the current number is unknown.
         */
        public synchronized Picture getNextPictureVersion(Picture p){
            Integer retVer = getNextPictureVersionNr(p);
            if (retVer !=null){
                return getPicture(p.getPicturesId().intValue(), retVer);
            } else {
                return null;
            }

        }


        /**
         * Scans all higher version numbers of the same picture. Example: current 2 and rows 5, 3,
         * 4: the first row sets 5, then 3 replaces it, and 4 is not smaller than 3, so 3 is
         * returned. SQL errors are logged and give null.
         */
        private Integer getNextPictureVersionNr(Picture p){
            Integer currentVersionNr = p.getVersionNumber();
            Integer pictureInfoId = p.getPicturesId();
            Integer retVersionNr = null;
            if (currentVersionNr != null){

                PreparedStatement st= null;
                ResultSet rs = null;
                int resultsFound = 0;

                try{
                        st=prepareStatement(
                        "SELECT version_nr from picture_version where pictures_id = " +
                        "'"+pictureInfoId+"' "+
                        "and version_nr > '"+currentVersionNr+"'");
                        rs = st.executeQuery();
                        while (rs.next()) {
                                resultsFound++;
                                Integer thisResult = rs.getInt("version_nr");
                                // keep the smallest version number above the current one
                                if (resultsFound == 1 ||
                                        (thisResult > currentVersionNr && thisResult < retVersionNr)){
                                    retVersionNr = thisResult;
                                }
                        }
                }catch(SQLException se){
                        log.error("SQL statement failed in getNextPictureVersionNr",se);
                }finally{
                        closeQueryAndResult(rs, st);
                }
            }
                return retVersionNr;
        }

    /**
     * Mirror of getNextPictureVersion for the next lower version number.
     */
    public synchronized Picture getPreviousPictureVersion(Picture p){
        Integer retVer = getPreviousPictureVersionNr(p);
        if (retVer !=null){
            return getPicture(p.getPicturesId().intValue(), retVer);
        } else {
            return null;
        }

    }

    /**
     * Asks the database for the highest version number below the current one of the same picture;
     * SQL errors are logged.
     */
    private Integer getPreviousPictureVersionNr(Picture p) {
        Integer currentVersionNr = p.getVersionNumber();
        Integer pictureInfoId = p.getPicturesId();
        Integer retVersionNr = null;
        if (currentVersionNr != null) {

            PreparedStatement st = null;
            ResultSet rs = null;

            try {
                st = prepareStatement(
                        "SELECT max(version_nr) version_nr from picture_version \t\t\t\t\t\t\t\t"
                        + "where pictures_id = "
                        + "'" + pictureInfoId + "' "
                        + " and version_nr < '" + currentVersionNr + "'");
                rs = st.executeQuery();
                if (rs.next()) {
                    retVersionNr = rs.getInt("version_nr");
                }
            } catch (SQLException se) {
                log.error("SQL statement failed in getPreviousPictureVersionNr", se);
            } finally {
                closeQueryAndResult(rs, st);
            }
        }
        return retVersionNr;
    }

    /**
     * Gets the Pixelmap-Version with the specific ID and the version number.
     *
     * @param id the pixelmap id
     * @param versionNumber the pixelmap version , only the last version is retrieved if null
     * @return the pixelmap
     */
    public synchronized Picture getPicture(int id, Integer versionNumber) {
        Picture result = null;
        PreparedStatement pix = null;
        ResultSet rsSpecificVersion = null;
        ResultSet rsGeneral = null;
        PreparedStatement pixGeneral = null;

        // The first query reads label, description and creator of the picture info; the version
        // query runs once per such row, so an unknown id returns null without touching
        // picture_version.
        String sqlPixGeneral = "SELECT p.label, p.description, p.created, p.created_from "
                + " from picture_info p "
                + " where p.id = '" + id + "' ";

        try {
            pixGeneral = this.prepareStatement(sqlPixGeneral);
            rsGeneral = pixGeneral.executeQuery();

            while (rsGeneral.next()) {
                String label = rsGeneral.getString("label");
                String description = rsGeneral.getString("description");
                // created_from must hold UUID text; UUID.fromString throws on anything else, null
                // included.
                UUID createdFrom = UUID.fromString(rsGeneral.getString("created_from"));

                String sqlPic = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from"
                        + " FROM picture_version"
                        + " WHERE pictures_id = '" + id
                        + "' AND version_nr =";

                // Matches either the exact version number, or, through a subquery, the highest
                // version_nr of this picture.
                if (versionNumber != null) {
                    sqlPic += " '" + versionNumber + "' ";
                } else {
                    sqlPic += " (SELECT max(version_nr) from_nr "
                            + "FROM picture_version "
                            + "WHERE pictures_id = '" + id + "') ";
                }

                pix = this.prepareStatement(sqlPic);
                rsSpecificVersion = pix.executeQuery();

                while (rsSpecificVersion.next()) {
                    int vNr = rsSpecificVersion.getInt("version_nr");
                    int pvId = rsSpecificVersion.getInt("id");
                    int fileId = rsSpecificVersion.getInt("picture_file_id");
                    Date created = sqlTimestampToDate(rsSpecificVersion.getTimestamp("created"));

                    // The Picture carries the file id, not the bytes; getPictureFile loads those
                    // on demand.
                    result = new Picture(fileId, vNr, pvId, id, label, description, created, createdFrom);

                    GeoInformation[] gInfo = getGeoInformationOfPictureOrMap(pvId, "picture");
                    if (gInfo != null) {
                        result.addGeoInformation(gInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getPicture", e);
        } finally {
            closeQueryAndResult(rsGeneral, pixGeneral);
            closeQueryAndResult(rsSpecificVersion, pix);
        }

        return result;
    }

    /**
     * Gets the pixelmap info based on the specific creation date.
     *
     * @param createdDate when was the pixelmap file created
     * @return the pixelmap info with all versions
     */
    protected synchronized PictureInfo getPictureInfo(Date createdDate) {
        // Looks the picture up by its creation timestamp, the value that identifies the same
        // picture in synchronized databases, and loads all versions.
        return getPictureInfo(null, true, createdDate);
    }

    /**
     * Gets the pixelmap info with all the versions based on a pixelmap id.
     *
     * @param id the pixelmap id
     * @return the pixelmap info with all versions
     */
    public synchronized PictureInfo getPictureInfoAllVersions(int id) {
        // All versions, each with the md5 sum of its file.
        return getPictureInfo(id, true, null);
    }

    /**
     * Gets the pixelmap info with only the latest version based on a pixelmap id.
     *
     * @param id the pixelmap id
     * @return the pixelmap info with the latest version
     */
    protected synchronized PictureInfo getPictureInfo(int id) {
        // Only the newest version, without md5 sums.
        return getPictureInfo(id, false, null);
    }

    /**
     * Get geoInformation of a specific Picture or Map.
     *
     * @param versionId id of the map or picture version
     * @param fileType map or picture
     * @return geoInformation of the specific picture or map
     * @throws SQLException
     */
    private GeoInformation[] getGeoInformationOfPictureOrMap(int versionId, String fileType) throws SQLException {
        GeoInformation[] result = null;
        List<GeoInformation> geoInformations = new ArrayList<GeoInformation>();
        PreparedStatement geoStatement = null;
        ResultSet rs = null;
        String sql;

        try {
            GeoInformation geoInformation;

            // Both queries differ only in the link table, geo_picture_version_inter or
            // geo_map_version_inter; the joins with the two lookup tables turn the stored ids back
            // into labels.
            if (fileType.equals("picture")) {
                sql = "SELECT  geo.ID, gpi.PICTURE_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y "
                        + ",geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X "
                        + ",geo.PIXEL_COORDINATE_Y ,copos.LABEL COORDINATE_POSITIONS_IN_PIXEL ,pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                        + ",geo.TIMESTAMP ,geo.CREATED ,geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                        + "FROM GEOINFORMATION  geo, "
                        + "geo_picture_version_inter gpi, "
                        + "coordinate_positions_in_pixel copos, "
                        + "pixel_position_in_picture pixpos "
                        + "WHERE geo.id = gpi.geo_info_id and "
                        + "copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                        + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID "
                        + "AND gpi.picture_version_id = '" + versionId + "' ";
                geoStatement = this.prepareStatement(sql);
            } else if (fileType.equals("map")) {
                sql = "SELECT  geo.ID, gmi.MAP_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y "
                        + ",geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X "
                        + ",geo.PIXEL_COORDINATE_Y ,copos.LABEL COORDINATE_POSITIONS_IN_PIXEL ,pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                        + ",geo.TIMESTAMP ,geo.CREATED ,geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                        + "FROM GEOINFORMATION  geo, "
                        + "geo_map_version_inter gmi, "
                        + "coordinate_positions_in_pixel copos, "
                        + "pixel_position_in_picture pixpos "
                        + "WHERE geo.id = gmi.geo_info_id and "
                        + "copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                        + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID "
                        + "AND gmi.map_version_id = '" + versionId + "' ";
                geoStatement = this.prepareStatement(sql);
            }


            rs = geoStatement.executeQuery();

            while (rs.next()) {
                geoInformation = new GeoInformation();
                geoInformation.setId(rs.getInt("ID"));
                if (fileType.equals("picture")) {
                    geoInformation.setPictureVersionId(rs.getInt("PICTURE_VERSION_ID"));
                } else if (fileType.equals("map")) {
                    geoInformation.setMapVersionId(rs.getInt("MAP_VERSION_ID"));
                }
                geoInformation.setPixelSizeX(rs.getDouble("PIXEL_SIZE_X"));
                geoInformation.setPixelSizeY(rs.getDouble("PIXEL_SIZE_Y"));
                // REAL_COORDINATE_X holds the longitude and REAL_COORDINATE_Y the latitude, the
                // same order setGeoInformation writes them in.
                geoInformation.setLongitude(rs.getDouble("REAL_COORDINATE_X"));
                geoInformation.setLatitude(rs.getDouble("REAL_COORDINATE_Y"));
                geoInformation.setRealAltitude(rs.getDouble("REAL_ALTITUDE"));
                geoInformation.setPixelCoordinateX(rs.getInt("PIXEL_COORDINATE_X"));
                geoInformation.setPixelCoordinateY(rs.getInt("PIXEL_COORDINATE_Y"));
                // The label from the lookup table must equal an enum constant name, or valueOf
                // throws IllegalArgumentException. setGeoInformation stores the enum ordinal as
                // the id, so lookup rows need ids equal to ordinals and labels equal to names.
                geoInformation.setCoordinatePositionsInPixel(GeoInformation.CoordinateInPixel.valueOf(rs.getString("COORDINATE_POSITIONS_IN_PIXEL")));
                geoInformation.setPixelPositionInPicture(GeoInformation.PixelInPicture.valueOf(rs.getString("PIXEL_POSITION_IN_PICTURE")));
                geoInformation.setTimestamp(sqlTimestampToDate(rs.getTimestamp("TIMESTAMP")));
                geoInformations.add(geoInformation);
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getGeoInformationOfPictureOrMap", e);
        } finally {
            closeQueryAndResult(rs, geoStatement);
        }

        // toArray on the collected list gives an empty array when nothing matched or the query
        // failed, so for the two supported types the result is never null.
        result = geoInformations.toArray(new GeoInformation[geoInformations.size()]);

        return result;
    }

    /**
     * Gets the pixelmapInfo based on a pixelmap id, or, if the id is null,
     * based on a create date.
     *
     * @param id the id
     * @param allVersions whether all versions or only the latest one are loaded
     * @param createdDate the creation date used when the id is null
     * @return pictureInfo the pixelmap info, an empty one if nothing was found
     */
    private PictureInfo getPictureInfo(final Integer id, final boolean allVersions, final Date createdDate) {
        PictureInfo pictureInfo = null;
        PreparedStatement infoStatement = null;
        PreparedStatement versions = null;
        ResultSet rsInfo = null;
        ResultSet rsSpecificVersion = null;

        String sqlInfo;

        Integer pictureInfoId = id;

        // With no id the info row is found by its creation timestamp and the id column is read
        // back; with an id, the id is written into the SQL text.
        if (id == null) {
            sqlInfo = "SELECT p.label, p.description, p.created, p.created_from, p.modified, p.modified_from, p.deleted, p.id "
                    + " from picture_info p "
                    + " where p.created = ? ";
        } else {
            sqlInfo = "SELECT p.label, p.description, p.created, p.created_from, p.modified, p.modified_from, p.deleted "
                    + " from picture_info p "
                    + " where p.id = '" + id + "' ";
        }


        try {
            if (id == null) {
                infoStatement = this.prepareStatement(sqlInfo);
                long dateAsLong = createdDate.getTime();
                Timestamp timestamp = new Timestamp(dateAsLong);
                infoStatement.setTimestamp(1, timestamp);
            } else {
                infoStatement = this.prepareStatement(sqlInfo);
            }

            rsInfo = infoStatement.executeQuery();

            // Normally one row; for each row a version query runs, restricted to the newest
            // version unless allVersions is set.
            while (rsInfo.next()) {
                if (pictureInfoId == null) {
                    pictureInfoId = rsInfo.getInt("id");
                }

                String label = rsInfo.getString("label");
                String description = rsInfo.getString("description");
                Date info_created = sqlTimestampToDate(rsInfo.getTimestamp("created"));
                // created_from must hold UUID text, while modified_from may be NULL and then maps
                // to a null UUID.
                UUID created_from = UUID.fromString(rsInfo.getString("created_from"));
                Date info_modified = sqlTimestampToDate(rsInfo.getTimestamp("modified"));
                String info_modified_from = rsInfo.getString("modified_from");
                Date info_deleted = sqlTimestampToDate(rsInfo.getTimestamp("deleted"));

                UUID info_modified_from_uiid;
                if (info_modified_from == null) {
                    info_modified_from_uiid = null;
                } else {
                    info_modified_from_uiid = UUID.fromString(info_modified_from);
                }

                pictureInfo = new PictureInfo(pictureInfoId, label, description, info_created, created_from,
                        info_modified, info_modified_from_uiid, info_deleted);

                String sqlPictureVersion = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from "
                        + " from picture_version "
                        + " where pictures_id = '"
                        + pictureInfoId + "'";

                if (!allVersions) {
                    sqlPictureVersion += "  and version_nr = (SELECT max(version_nr) from_nr                from picture_version \t\t\t\t where pictures_id = '"
                            + pictureInfoId + "') ";
                }

                versions = this.prepareStatement(sqlPictureVersion);
                rsSpecificVersion = versions.executeQuery();

                List<Picture> pictures = new ArrayList<Picture>();
                while (rsSpecificVersion.next()) {

                    Date version_created = sqlTimestampToDate(rsSpecificVersion.getTimestamp("created"));
                    UUID version_created_from = UUID.fromString(rsSpecificVersion.getString("created_from"));
                    int versionNr = rsSpecificVersion.getInt("version_nr");
                    int versionId = rsSpecificVersion.getInt("id");
                    int pictureFileId = rsSpecificVersion.getInt("picture_file_id");

                    Picture p = new Picture(pictureFileId, versionNr, versionId, pictureInfoId, label,
                            description, version_created, version_created_from);

                    // Only full loads fetch the md5 sum of each version's file, one extra query
                    // per version.
                    if (allVersions) {
                        p.setPictureFileMd5Sum(getFileMd5Sum(pictureFileId, "picture"));
                    }

                    GeoInformation[] gInfo = getGeoInformationOfPictureOrMap(versionId, "picture");
                    if (gInfo != null) {
                        p.addGeoInformation(gInfo);
                    }

                    pictures.add(p);
                }

                pictureInfo.addPictureVersion(pictures.toArray(new Picture[pictures.size()]));

                // The location list comes from location_picture_intersect, soft-deleted links
                // included, each with its link timestamps.
                pictureInfo.addLocationList(getLocationListPictureOrMap(pictureInfoId, "picture"));
            }


        } catch (SQLException e) {
            log.error("SQL statement failed in getPictureInfo", e);
        } finally {
            closeQueryAndResult(rsInfo, infoStatement);
            closeQueryAndResult(rsSpecificVersion, versions);
        }

        // Callers get an empty PictureInfo instead of null and detect a miss by its null id, as
        // setSyncedPicture does.
        if (pictureInfo == null) {
            pictureInfo = new PictureInfo();
        }

        return pictureInfo;
    }

    /**
     * Reads the bytes of the current version's file.
     */
    protected synchronized byte[] getPictureFile(PictureInfo pictureInfo) {
        return getPictureFile(pictureInfo.getPictureVersionCurrent().getFileId());
    }

    protected synchronized byte[] getPictureFile(int pixmap_id) {
        return (byte[]) getFile(pixmap_id, "picture", false, false);
    }
    
    /**
     * Gets the binary picture fileContent for a picture.
     * 
     * @param pixmap the pixelmap
     * @return the file as byteArray
     */
    public synchronized byte[] getPictureFile(Picture pixmap) {
        return getPictureFile(pixmap.getFileId());
    }
    
    public synchronized PngImage getPngImage(Picture pixmap) {
        return getPngImage(pixmap.getFileId());
    }
    
    /**
     * Decodes the stored bytes into a PngImage; null when no file row exists or reading fails.
     */
    public synchronized PngImage getPngImage(int pixmap_id) {
        return (PngImage) getFile(pixmap_id, "picture", true, false);
    }

    protected synchronized byte[] getMapFile(int map_id) {
        return (byte[]) getFile(map_id, "map", false, false);
    }

    /**
     * Gets the binary IPS fileContent for a map.
     * 
     * @param map the map
     * @return the file as byteArray
     */
    public synchronized byte[] getMapFile(DbMap map) {
        return getMapFile(map.getFileId());
    }
    
    /**
     * gets the iPS Region for a map.
     * 
     * @param map the map version entry
     * @param skipValidation flag handed to the iPS parser for the validation
     * 
     * @return the region for ipsFile
     */
    public synchronized Region getRegion(DbMap map, boolean skipValidation) {
        // Passes map.getFileId() as the map_files id.
        return getRegion(map.getFileId(), skipValidation);
    }

    /**
     * gets the iPS Region for a map.
     * 
     * @param id the map id
     * @param skipValidation flag handed to the iPS parser for the validation
     * 
     * @return the region for ipsFile
     */
    public synchronized Region getRegion(int id, boolean skipValidation) {
        // The id is looked up in map_files, so it is a map file id; the Region is null when the
        // row is missing or parsing fails.
        return (Region) getFile(id, "map", true, skipValidation);
    }

    /**
     * Loads one blob from map_files or picture_files by file id. With parse, map blobs go through
     * the iPS parser and picture blobs through the PNG factory; without it the raw bytes are
     * copied out, and the blob is freed afterwards. Returns null when no row exists or an SQL
     * error occurs; any other fileType throws IllegalArgumentException before the database is
     * touched.
     */
    private Object getFile(final int id, final String fileType, final boolean parse, final boolean skipValidation) {
        PreparedStatement getFileStatement = null;
        ResultSet rsFile = null;
        Object result = null;
        String sqlFile;
        Blob fileContentBlob = null;

        if (!fileType.equals("map") && !fileType.equals("picture")) {
            throw new IllegalArgumentException();
        }

        try {
            if (fileType.equals("map")) {
                sqlFile = "SELECT file from map_files where id = '" + id + "' ";
                getFileStatement = this.prepareStatement(sqlFile);
            } else if (fileType.equals("picture")) {
                sqlFile = "SELECT file from picture_files where id = '" + id + "' ";
                getFileStatement = this.prepareStatement(sqlFile);
            }
            rsFile = getFileStatement.executeQuery();

            if (rsFile.next()) {
                fileContentBlob = rsFile.getBlob("file");

                if (parse) {
                    if (fileType.equals("map")) {
                        result = readMapContent(fileContentBlob, skipValidation);
                    } else {
                        result = readPictureContent(fileContentBlob);
                    }
                } else {
                    // blob positions start at 1
                    result = fileContentBlob.getBytes(1, (int) fileContentBlob.length());
                }
                
                fileContentBlob.free();
            }
            
            
        } catch (SQLException e) {
            log.error("SQL statement failed in getFile", e);
        } finally {
            closeQueryAndResult(rsFile, getFileStatement);
        }

        return result;
    }

    /**
     * Parses straight from the blob stream; any exception, validation errors included, is logged
     * and becomes null, so callers cannot tell a missing file from an unreadable one.
     */
    private Region readMapContent(Blob fileContent, boolean skipValidation) {
        Region result;
        
        try {
            result = IPSParser.parseFile(
                fileContent.getBinaryStream(), 
                IPSValidatorFactory.newValidator(), 
                skipValidation
            );
        } catch (Exception e) {
            log.error("could not parse region from blob stream", e);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Only an SQLException from opening the stream is caught here; failures inside
     * PngImageFactory.create reach the caller.
     */
    private PngImage readPictureContent(Blob fileContent) {
        PngImage result;
        
        try {
            result = PngImageFactory.create(fileContent.getBinaryStream());
        } catch (SQLException e) {
            log.error("could not read image from blob stream", e);
            result = null;
        }
        
        return result;
    }

    public String getDatabaseName() {
        return databaseName;
    }

	/**
	 * Get md5 sum of a stored file
	 * 
	 * @param type "map" or "picture"
	 * @return md5 sum or null if the type is unknown or no file was found
	 */
	private String getFileMd5Sum(int fileId, String type) {

		PreparedStatement statement = null;
		ResultSet result = null;
		String md5sum = null;

		try {
			// The type picks the files table; any other value returns null at once without a
			// query. With several rows the last md5 wins.
			if (type.equals("map"))
				statement = prepareStatement("SELECT md5sum from map_files where id = '" + fileId + "' ");
			else if (type.equals("picture"))
				statement = prepareStatement("SELECT md5sum from picture_files where id = '" + fileId + "' ");
			else
				return null;

			result = statement.executeQuery();
			while (result.next()) {
				md5sum = result.getString("md5sum");
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getFileMd5Sum", e);
		}
		finally {
			closeQueryAndResult(result, statement);
		}
		return md5sum;
	}

	/**
	 * Get next version of the specified map
	 * 
	 * @return DbMap or null
	 */
	public synchronized DbMap getNextMapVersion(DbMap m) {
		// Looks up the next higher version number and, if there is one, loads exactly that
		// version.
		Integer next = getNextMapVersionNr(m);
		return (next != null) ? getMap(m.getMapsId(), next) : null;
	}

	/**
	 * Get next version number of the specified map
	 * If next version number doesn't exist return null.
	 * 
	 * @return Integer or null if a next version number doesn't exist
	 */
	private Integer getNextMapVersionNr(DbMap map) {

		Integer current = map.getVersionNumber();
		Integer mapsId = map.getMapsId();
		Integer next = null;

		ResultSet result = null;
		if (current == null) // map version doesn't exist in CADMS-DB
			return next;

		PreparedStatement statement = null;

		try {
			// Reads all higher version numbers of the map and keeps the smallest. Example: current
			// 2 and rows 5, 3, 4: the first row sets 5, then 3 replaces it, 4 does not, so 3 is
			// returned; no row leaves null.
			statement = prepareStatement("SELECT version_nr from map_versions where maps_id = '"
					+ mapsId
					+ "' and version_nr > '"
					+ current
					+ "'");

			result = statement.executeQuery();
			int i = 0;

			while (result.next()) {
				i++;
				int tmpNext = result.getInt("version_nr");

				if (i == 1 || (tmpNext > current.intValue() && tmpNext < next.intValue()))
					next = tmpNext;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getNextMapVersionNr", e);
		}
		finally {
			closeQueryAndResult(result, statement);
		}
		return next;
	}

	/**
	 * Get previous version of the specified map
	 * 
	 * @return DbMap or null
	 */
	public synchronized DbMap getPreviousMapVersion(DbMap m) {
		Integer previous = getPreviousMapVersionNr(m);
		return (previous != null) ? getMap(m.getMapsId(), previous) : null;
	}

	/**
	 * Get previous version number of the specified map
	 * If previous version number doesn't exist return null.
	 * 
	 * @return Integer or null if a previous version number doesn't exist
	 */
	private Integer getPreviousMapVersionNr(DbMap map) {

		Integer current = map.getVersionNumber();
		Integer mapsId = map.getMapsId();
		Integer previous = null;

		ResultSet result = null;
		if (current == null) // map version doesn't exist in CADMS-DB
			return previous;

		PreparedStatement statement = null;

		try {
			// Mirror image, keeping the largest number below the current one. Example: current 5
			// and rows 1, 4, 2 give 1, then 4, and 2 is not larger, so 4.
			statement = prepareStatement("SELECT version_nr from "
					+ "map_versions where maps_id = '"
					+ mapsId
					+ "' and version_nr < '"
					+ current
					+ "'");

			result = statement.executeQuery();
			int i = 0;

			while (result.next()) {
				i++;
				int tmpPrevious = result.getInt("version_nr");

				if (i == 1 || (tmpPrevious < current.intValue() && tmpPrevious > previous.intValue()))
					previous = tmpPrevious;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getPreviousMapVersionNr", e);
		}
		finally {
			closeQueryAndResult(result, statement);
		}
		return previous;
	}

	/**
	 * Get data for this map version
	 * 
	 * @return DbMap latest
	 */
	public synchronized DbMap getMap(int mapsId) {
		return getMap(mapsId, null);
	}

	/**
	 * Get data for this map version
	 * 
	 * @return DbMap of the given version, the latest one if versionNr is null
	 */
	public synchronized DbMap getMap(int mapsId, Integer versionNr) {

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		ResultSet res2 = null;

		DbMap map = null;

		try {
			// Information about this map
			String statement = "SELECT p.label, "
					+ "p.description, "
					+ "p.created, "
					+ "p.created_from " +
							" from map_info p " +
									" where p.id = '"
					+ mapsId
					+ "' ";

			stm1 = prepareStatement(statement);
			res1 = stm1.executeQuery();
			// The version query runs only when the map info exists, so an unknown mapsId returns
			// null; a version number that does not exist also leaves the result null.
			while (res1.next()) {
				String label = res1.getString("label");
				String description = res1.getString("description");
				UUID createdFrom = UUID.fromString(res1.getString("created_from"));

				if (versionNr != null) {
					statement = "SELECT id, "
							+ "version_nr, "
							+ "maps_id, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from " +
									" from map_versions " +
											" where maps_id = '"
							+ mapsId
							+ "' "
							+ " and version_nr =  '"
							+ versionNr
							+ "' ";
				}
				else {
					// max. version_nr of a map is the actual (newest) version
					statement = "SELECT id, "
							+ "version_nr, "
							+ "maps_id, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from " +
									" from map_versions " +
											" where maps_id = '"
							+ mapsId
							+ "' "
							+ " and version_nr = (SELECT max(version_nr) from_nr from map_versions where maps_id = '"
							+ mapsId + "') ";
				}

				// The statement is prepared again for each info row; normally there is one.
				stm2 = prepareStatement(statement);
				res2 = stm2.executeQuery();
				while (res2.next()) {
					int ver = res2.getInt("version_nr");
					int verid = res2.getInt("id");
					int mapID = res2.getInt("map_file_id");
					Date date = sqlTimestampToDate(res2.getTimestamp("created"));

					map = new DbMap(mapID, ver, verid, mapsId, label, description, date, createdFrom);
				}
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getMap", e);
		}
		finally {
			closeQueryAndResult(res1, stm1);
			closeQueryAndResult(res2, stm2);
		}
		return map;
	}

	/**
	 * Get Map Info of the map created at the given time, with all versions.
	 * The Maps ID is determined by this call.
	 * 
	 * @return Map Info
	 */
	protected synchronized MapInfo getMapInfo(Date created) {
		return getMapInfo(null, true, created);
	}

	/**
	 * Get map info for specified map with its latest version.
	 * 
	 * @return MapInfo
	 */
	public synchronized MapInfo getMapInfo(int mapsId) {
		return getMapInfo(mapsId, false, null);
	}

	/**
	 * Get map info for specified map with all version information.
	 * 
	 * @return MapInfo
	 */
	public synchronized MapInfo getMapInfoAllVersions(int mapsId) {
		return getMapInfo(mapsId, true, null);
	}

	/**
	 * Loads a map info by id or, when the id is null, by creation timestamp, then its versions:
	 * all of them with their file md5 sums, or only the newest. Location links are attached.
	 * Errors are logged, and a miss returns an empty MapInfo whose id is null rather than null
	 * itself.
	 */
	private MapInfo getMapInfo(Integer mapsID, boolean all, Date created) {

		Integer mapsId = mapsID;
		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		ResultSet res2 = null;

		MapInfo mapInfo = null;
		try {
			if (mapsID != null) {
				String statement1 = "SELECT m.id, "
						+ "m.label, "
						+ "m.description, "
						+ "m.created, "
						+ "m.created_from, "
						+ "m.modified, "
						+ "m.modified_from, "
						+ "m.deleted " +
								"  from map_info m "
						+ " where m.id = '"
						+ mapsID
						+ "' ";
				stm1 = prepareStatement(statement1);
			}
			else {
				String statement1 = "SELECT m.id, "
						+ " m.label, "
						+ "m.description, "
						+ "m.created, "
						+ "m.created_from, "
						+ "m.modified, "
						+ "m.modified_from, "
						+ "m.deleted " +
								"  from map_info m where m.created = ? ";
				stm1 = prepareStatement(statement1);
				stm1.setTimestamp(1, new Timestamp(created.getTime()));
			}
			res1 = stm1.executeQuery();

			while (res1.next()) {
				// In the timestamp case the id is taken from the row and used for the version and
				// location queries.
				if (mapsId == null)
					mapsId = res1.getInt("id");
				String label = res1.getString("label");
				String description = res1.getString("description");
				Date created1 = sqlTimestampToDate(res1.getTimestamp("created"));
				UUID createdFrom = UUID.fromString(res1.getString("created_from"));

				Date modified = sqlTimestampToDate(res1.getTimestamp("modified"));
				String tmp = res1.getString("modified_from");
				// modified_from may be NULL, while created_from must hold UUID text.
				UUID modifiedFrom = (tmp != null) ? UUID.fromString(tmp) : null;

				Date deleted = sqlTimestampToDate(res1.getTimestamp("deleted"));

				mapInfo = new MapInfo(mapsId, label, description, created1, createdFrom, modified,
						modifiedFrom, deleted);

				String statement2;
				if (all) {
					// all versions of this map
					statement2 = "SELECT id, "
							+ "version_nr, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from  "
							+ " from map_versions "
							+ " where maps_id = '"
							+ mapsId
							+ "'";
				}
				else {
					statement2 = "SELECT id, "
							+ "version_nr, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from  "
							+ " from map_versions "
							+ " where maps_id = '"
							+ mapsId
							+ "' "
							+ "   and version_nr = (SELECT max(version_nr) from_nr "
							+ " from map_versions \t\t\t\t where maps_id = '"
							+ mapsId + "') ";
				}
				stm2 = prepareStatement(statement2);
				res2 = stm2.executeQuery();

				List<DbMap> mapList = new ArrayList<DbMap>();

				while (res2.next()) {

					Date date = sqlTimestampToDate(res2.getTimestamp("created"));
					UUID createdFrom2 = UUID.fromString(res2.getString("created_from"));

					int ver = res2.getInt("version_nr");
					int verid = res2.getInt("id");
					int mapId = res2.getInt("map_file_id");
					DbMap map = new DbMap(mapId, ver, verid, mapsId, label, description, date, createdFrom2);

					if (all) {
						String md5sum = getFileMd5Sum(mapId, "map");
						map.setMapFileMd5Sum(md5sum);
					}

					mapList.add(map);
				}
				mapInfo.addMapVersion(mapList.toArray(new DbMap[mapList.size()]));

				mapInfo.addLocationList(getLocationListPictureOrMap(mapsId, "map"));
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getMapInfo", e);
		}
		finally {
			closeQueryAndResult(res1, stm1);
			closeQueryAndResult(res2, stm2);
		}
		return mapInfo == null ? new MapInfo() : mapInfo;
	}

	// create Intersect between new geo position and picture id
	private void setPictureGeoInfoIntersect(Integer picturesVersionsID, Integer geoPictureID) throws Exception {

		// A geoinformation not tied to a picture version has a null id here and is skipped, which
		// lets setGeoInformation call both link methods unconditionally.
		if (picturesVersionsID == null || geoPictureID == null)
			return;

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		int count = 0;

		try {

			stm1 = prepareStatement("SELECT count(geo_info_id) count from geo_picture_version_inter"
					+ " where picture_version_id = ? and geo_info_id = ?;");
			stm1.setInt(1, picturesVersionsID);
			stm1.setInt(2, geoPictureID);
			res1 = stm1.executeQuery();
			while (res1.next()) {
				count = res1.getInt("count");
			}

			// The link is inserted only when it does not exist yet, so linking twice leaves one
			// row.
			if (count == 0) {
				stm2 = prepareStatement("INSERT INTO geo_picture_version_inter (picture_version_id, geo_info_id) " +
						" VALUES(?,?);");

				stm2.setInt(1, picturesVersionsID);
				stm2.setInt(2, geoPictureID);
				stm2.addBatch();
				stm2.executeBatch();
			}
		}
		finally {
			closeQueryAndResult(res1, stm1);
			closeQueryAndResult(null, stm2);
		}
	}

	// create Intersect between new geo position and map version id
	private void setMapGeoInfoIntersect(Integer mapVersionId, Integer geoInfoId) throws Exception {

		// Same rule for map versions: null ids return at once, and an existing link is not
		// inserted again.
		if (mapVersionId == null || geoInfoId == null)
			return;

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		int count = 0;

		try {

			stm1 = prepareStatement("SELECT count(geo_info_id) count from geo_map_version_inter"
					+ " where map_version_id = ? and geo_info_id = ?;");
			stm1.setInt(1, mapVersionId);
			stm1.setInt(2, geoInfoId);
			res1 = stm1.executeQuery();
			while (res1.next()) {
				count = res1.getInt("count");
			}

			if (count == 0) {
				stm2 = prepareStatement("INSERT INTO geo_map_version_inter (map_version_id, geo_info_id) " +
						" VALUES(?,?);");

				stm2.setInt(1, mapVersionId);
				stm2.setInt(2, geoInfoId);
				stm2.addBatch();
				stm2.executeBatch();
			}
		}
		finally {
			closeQueryAndResult(res1, stm1);
			closeQueryAndResult(null, stm2);
		}
	}

	/**
	 * Adds GeoInformation to db.
	 * 
	 * @param newGeoInfo
	 *            geo info to add.
	 * @return id of added geo info.
	 * @throws Exception
	 */
	private Integer setGeoInformation(GeoInformation newGeoInfo)
			throws Exception {
		// Inserts one geoinformation row under a new sequence id and links it to its picture
		// version and/or map version. Numeric values and enum ordinals go into the SQL text and
		// timestamps are bound. Returns the new id; nothing is committed.
		GeoInformation geoi = newGeoInfo;
			Integer geoiId = getNewSequenceValue("GEOINFORMATION_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO geoinformation"
						+ " ( " + "ID" + ","  + "PIXEL_SIZE_X"
						+ "," + "PIXEL_SIZE_Y" + ","
						+ "REAL_COORDINATE_X" + "," + "REAL_COORDINATE_Y"
						+ "," + "REAL_ALTITUDE" + ","
						+ "PIXEL_COORDINATE_X" + "," + "PIXEL_COORDINATE_Y"
						+ "," + "COORDINATE_POSITIONS_IN_PIXEL" + ","
						+ "PIXEL_POSITION_IN_PICTURE_ID"
						+ "," + "TIMESTAMP" + "," + "CREATED" + ","
						+ "CREATED_FROM"
						+ ")  VALUES (?," + geoi.getPixelSizeX()
						+ "," + geoi.getPixelSizeY() + ","
						+ geoi.getLongitude() + ","
						+ geoi.getLatitude() + ","
						+ geoi.getAltitude() + ","
						+ geoi.getPixelCoordinateX() + ","
						+ geoi.getPixelCoordinateY() + ","
						+ geoi.getCoordinatePositionsInPixel().ordinal()
						+ "," + geoi.getPixelPositionInPicture().ordinal()
						+ ",?" + ",?" + ","
						+ "'" + myIdentifier + "'" + ")");
				stmt.setInt(1, geoiId);
				Long time = null;
				// A missing timestamp makes getTimestamp().getTime() throw; that is caught and
				// TIMESTAMP is written as NULL.
				try {
					time = geoi.getTimestamp().getTime();
				} catch (Exception e) {
					time = null;
				}
				if (time != null) {
					stmt.setTimestamp(2, new Timestamp(time));
				} else {
					stmt.setTimestamp(2, null);
				}
	            // CREATED is the time this instance was built, not the time of this insert.
	            stmt.setTimestamp(3, new Timestamp(sysDate.getTime()));
				stmt.executeUpdate();
				// Both link methods are called, and each returns at once when its version id is
				// null, so a geoinformation can end up linked to a picture version, a map version,
				// both or neither.
				setPictureGeoInfoIntersect(geoi.getPictureVersionId(), geoiId);
				setMapGeoInfoIntersect(geoi.getMapVersionId(), geoiId);
			} finally {
				closeQueryAndResult(null, stmt);
			}
			return geoiId;
	}

	/**
	 * Determines the location type id for a given type label.
	 * 
	 * @param label
	 * @return
	 * @throws SQLException
	 */
	protected synchronized Integer getLocationTypeId(final String label) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Integer result = null;

		try {
			// Exact label match; the last row wins and no row gives null.
			stmt = prepareStatement(
					"SELECT id from location_type where label = ?");
			stmt.setString(1, label);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result = rs.getInt("id");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get the label for a location type.
	 * 
	 * @param locationTypeID
	 *            The database table id for the corrseponding label.
	 * @return The string label of the location type.
	 * @throws SQLException
	 */
	private String getLocationType(final Integer locationTypeID) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String result = null;

		try {
			stmt = prepareStatement(
					"SELECT label from location_type where id = ?");
			// setInt unboxes the id, so a null type id throws NullPointerException.
			stmt.setInt(1, locationTypeID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result = rs.getString("label");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}


	/**
	 * Determines the location id for a given (unique) creation date.
	 * 
	 * @param created The creation timestamp for the location.
	 * @return The location id.
	 * @throws SQLException
	 */
	protected synchronized Integer getLocationId(final Date created) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Integer result = null;

		try {
			// Creation timestamps act as the cross-database key of a location: synced records
			// refer to parents, children and links by this value, and this lookup turns it back
			// into the local id. No match gives null.
			stmt = prepareStatement(
					"SELECT id from location where created = ?");
			stmt.setTimestamp(1, new java.sql.Timestamp(created.getTime()));
			rs = stmt.executeQuery();

			while (rs.next()) {
				result = rs.getInt("id");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent location id's of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parents for.
	 * @return The list of all parent location id's.
	 * @throws SQLException
	 */
	private ArrayList<Integer> getLocationParents(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Integer> result = new ArrayList<Integer>();

		try {
			// Reads the link table in the child direction, so a location may have several parents.
			stmt = prepareStatement(
					"SELECT location_parent_id from location_location_intersect where location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getInt("location_parent_id"));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent locations of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parent's for.
	 * @return The list of all parent location's.
	 * @throws SQLException
	 */
	private ArrayList<Location> getLocationParentLocations(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Location> result = new ArrayList<Location>();

		try {
			stmt = prepareStatement(
					"SELECT location_parent_id from location_location_intersect where location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				// Each parent is loaded by getLocation, one query set per parent; a parent id with
				// no location row adds null.
				result.add(getLocation(rs.getInt("location_parent_id")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent location timestamps for which the given location is set as child.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parent timestamps for.
	 * @return The list of all parent location timestamps.
	 * @throws SQLException
	 */
	private ArrayList<Date> getLocationParentTimestamps(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Date> result = new ArrayList<Date>();

		try {
			// Returns the parents' creation timestamps, the form synced data uses for references.
			stmt = prepareStatement(
					"SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_parent_id and ll.location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(sqlTimestampToDate(rs.getTimestamp("timestamp")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all child location id's of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all children for.
	 * @return The list of all child location id's.
	 * @throws SQLException
	 */
	private ArrayList<Integer> getLocationChildren(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Integer> result = new ArrayList<Integer>();

		try {
			stmt = prepareStatement(
					"SELECT location_child_id from location_location_intersect where location_parent_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getInt("location_child_id"));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all child location timestamps for which the given location is set as parent.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all child timestamps for.
	 * @return The list of all child location timestamps.
	 * @throws SQLException
	 */
	private ArrayList<Date> getLocationChildrenTimestamps(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Date> result = new ArrayList<Date>();

		try {
			// Same as the parent variant but in the other direction: creation timestamps of every
			// location linked as child.
			stmt = prepareStatement(
					"SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_child_id and ll.location_parent_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(sqlTimestampToDate(rs.getTimestamp("timestamp")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all location list for a picture/Map with the given id.
	 * 
	 * @param rid The id for which the location list should be retrieved.
	 * @param type Either "picture" or "map".
	 * @return The location list for the given picture or map id.
	 * @throws SQLException
	 */
	private ArrayList<Location> getLocationListPictureOrMap(Integer rid, String type) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Location> result = new ArrayList<Location>();

		try {
			// Table and column names are built from the type, giving location_picture_intersect
			// with picture_id or location_map_intersect with map_id. Soft-deleted links are
			// included and carry their deleted timestamp.
			stmt = prepareStatement(
					"SELECT location_id, created, modified, deleted from location_" + type + "_intersect where " + type + "_id = ?");
			stmt.setInt(1, rid);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Integer locID = rs.getInt("location_id");
				Date modified = sqlTimestampToDate(rs.getTimestamp("modified"));
				Date deleted = sqlTimestampToDate(rs.getTimestamp("deleted"));
				Location loc = getLocation(locID);
				// The link's own created, modified and deleted times are put on the location
				// object, separate from the location row's own timestamps.
				loc.setLocationIntersectionTimestamps(sqlTimestampToDate(rs.getTimestamp("created")), modified, deleted);
				result.add(loc);
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}


	/**
	 * Return the next sequence value
	 * 
	 * @param sequenceName
	 *            the desired sequence
	 * @return next value
	 * @throws SQLException
	 */
	public Integer getNewSequenceValue(String sequenceName)
			throws SQLException {
		// Delegates to the shared library helper with this object as statement provider, so the
		// sequence is read on the same connection and transaction.
		return GeneralDatabase.getNewSequenceValue(this, sequenceName);
	}
	
	/**
	 * Returns the version number for the current map
	 * 
	 * @param maps_id
	 * @return
	 * @throws Exception
	 */
	private Integer getNewMapVersionNr(Integer maps_id) throws Exception {
		// Returns one more than the highest stored version number of the map. With no versions
		// max() yields NULL, getInt turns that into 0, and the result is 1; a maximum of 3 gives
		// 4.
		Integer vNr = 0;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("select max(version_nr) nr from map_versions"
					+ " where maps_id = " + "'" + maps_id + "'" + " ");
			r = stmt.executeQuery();
			while (r.next()) {
				vNr = r.getInt("nr");
			}
		} finally {
			closeQueryAndResult(r, stmt);
		}
		if (vNr.equals(null) || vNr.equals("") || vNr <= 0)
			vNr = 0;
		vNr++;
		return vNr;
	}

	/**
	 * Returns the version number for the current picture
	 * 
	 * @param picturesId
	 * @return
	 * @throws Exception
	 */
	private Integer getNewPictureVersionNr(Integer picturesId)
			throws Exception {
		Integer vNr = 0;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("select max(version_nr) nr from picture_version"
					+ " where pictures_id = " + "'" + picturesId + "'" + " ");
			r = stmt.executeQuery();
			while (r.next()) {
				vNr = r.getInt("nr");
			}
		} finally {
			closeQueryAndResult(r, stmt);
		}
		if (vNr.equals(null) || vNr.equals("") || vNr <= 0)
			vNr = 1;
		return vNr;
	}


	/**
	 * Adds a picture file into the db, unless a file with the same md5 sum already exists.
	 * 
	 * @param picture
	 *            bytestream of Picture
	 * @return picture file data row id.
	 * @throws Exception
	 */
	private Integer setPictureFile(byte[] picture) throws Exception {
		Date created = new Date();
		// Content is deduplicated by md5 sum: identical bytes, whoever stored them, get the same
		// file id, so several versions can share one file row. Only new content gets a sequence id
		// and an INSERT, with this installation as creator.
		String MD5Sum = createMd5Sum(picture);
		Integer pictureId = getIdFromMd5(MD5Sum, "picture");

		if (pictureId == null) {
			pictureId = getNewSequenceValue("PICTURE_FILES_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO picture_files (" + "  ID"
						+ ", FILE" + ", MD5SUM" + ", CREATED" + ", CREATED_FROM"
						+ ") VALUES(?, ?, ?,?, '" + myIdentifier + "')");
				stmt.setInt(1, pictureId);
				stmt.setBytes(2, picture);
				stmt.setString(3, MD5Sum);
				stmt.setTimestamp(4, new Timestamp(created.getTime()));
				stmt.executeUpdate();
			} finally {
				closeQueryAndResult(null, stmt);
			}
		}
		return pictureId;
	}

	/**
	 * Initially: after a synch occured, synch picture files to db
	 * 
	 */
	protected synchronized Integer setSyncPictureFile(PictureFile file) throws Exception {
		// Synced bytes pass through the same md5 deduplication, so a file already present is not
		// inserted again.
		return setPictureFile(file.getPicture());
	}

	/**
	 * Returns the id of the file with the given md5 sum in the "picture" or "map" files table, or null.
	 */
	private Integer getIdFromMd5(String MD5Sum, String tableType)
			throws Exception {
		Integer Id = null;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			// tableType must be picture or map, forming picture_files or map_files; the last
			// matching id wins and no match gives null.
			stmt = prepareStatement("select id from "+ tableType +"_files" + " where md5sum = '" + MD5Sum
					+ "' ");
			r = stmt.executeQuery();
			while (r.next()) {
				Id = r.getInt("id");
			}
		} finally {
			closeQueryAndResult(r, stmt);	
		}
		return Id;
	}
	/**
	 * Initially: after a synch occured, synch map files to db
	 * 
	 */
	protected synchronized Integer setSyncMapFile(MapFile file) throws Exception {
		return setMapFile(file.getMap());
	}


	/**
	 * Adds a map file into the db, unless a file with the same md5 sum already exists.
	 * 
	 * @param map
	 *            bytestream of DbMap
	 * @return map file data id.
	 * @throws Exception
	 */
	private Integer setMapFile(byte[] map) throws Exception {
		Date created = new Date();
		Integer mapId;
		// Same md5 deduplication as for pictures: an existing file row with equal content is
		// returned instead of inserting.
		String MD5Sum = createMd5Sum(map);
		Integer localMapExists = getIdFromMd5(MD5Sum, "map");

		if (localMapExists != null) {
			mapId = localMapExists;
		} else {
			mapId = getNewSequenceValue("MAP_FILES_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO map_files (" + "  ID"
						+ ",FILE" + ", MD5SUM" + ", CREATED"
						+ ",CREATED_FROM" + ")  VALUES(?,?,?,?,'"
						+ myIdentifier + "'" + ")");
				stmt.setInt(1, mapId);
				stmt.setBytes(2, map);
				stmt.setString(3, MD5Sum);
				stmt.setTimestamp(4, new Timestamp(created.getTime()));
				stmt.executeUpdate();
			} finally {
				closeQueryAndResult(null, stmt);
			}
		}
		return mapId;
	}
	
	/**
	 * Adds a map version into the db
	 * 
	 * @param map map to add
	 * @param synced whether map version has been synced: created timestamp then must be set manually
	 * @return new map version id.
	 * @throws Exception
	 */
	private Integer setMapVersion(DbMap map, boolean synced) throws Exception {
		// A version number already set on the map is kept; otherwise the one after the stored
		// maximum is used. A synced version that carries a creation date keeps that date and its
		// original creator, so it keeps its identity across databases; otherwise the row gets now
		// and this installation.
		Date created = new Date();
		Date mapCreated = map.getCreated();
		Integer versionId = getNewSequenceValue("MAP_VERSIONS_ID_SEQ");
		Integer versionNr = map.getVersionNumber();
		if (versionNr == null)
			versionNr = getNewMapVersionNr(map.getMapsId());
		UUID creatorId = null;
		if (mapCreated != null && synced) {  //the created timestamp may be null
			creatorId = map.getCreator();
			created = mapCreated;
		} else {
			creatorId = myIdentifier;
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO map_versions (" + "  ID"
					+ ",MAPS_ID" + ", VERSION_NR" + ", map_file_id"
					+ ", CREATED" + ",CREATED_FROM" + ")  VALUES(?,'"
					+ map.getMapsId() + "','" + versionNr + "','"
					+ map.getFileId() + "',?,'" + creatorId
					+ "'" + ")");
			stmt.setInt(1, versionId);
			stmt.setTimestamp(2, new Timestamp(created.getTime()));
			stmt.executeUpdate();
	    } finally {
		     closeQueryAndResult(null, stmt);
		}
		return versionId;
	}

	/**
	 * Adds a picture version into the db
	 * 
	 * @param picture picture to add
	 * @param synced whether picture version has been synced: created timestamp then must be set manually
	 * @return new picture version id.
	 * @throws Exception
	 */
	private Integer setPictureVersion(Picture picture, boolean synced) throws Exception {
		// Same rules as setMapVersion for pictures: keep a set version number, else derive one,
		// and keep creator and date only for synced versions that carry a date.
		Date created = new Date();
		Date pictureCreated = picture.getCreated();
		Integer versionId = getNewSequenceValue("PICTURE_VERSION_ID_SEQ");
		Integer versionNr = picture.getVersionNumber();
		if (versionNr == null)
			versionNr = getNewPictureVersionNr(picture.getPicturesId());
		UUID creatorId = null;
		if (pictureCreated != null && synced) {  //the created timestamp may be null
			creatorId = picture.getCreator();
			created = pictureCreated;
		} else {
			creatorId = myIdentifier;
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO picture_version (" + "  ID"
					+ ",PICTURES_ID" + ", VERSION_NR" + ", picture_file_id"
					+ ", CREATED" + ",CREATED_FROM" + ")  VALUES(?,'"
					+ picture.getPicturesId() + "','" + versionNr
					+ "','" + picture.getFileId() + "',?,'"
					+ creatorId + "'" + ")");
			stmt.setInt(1, versionId);
			stmt.setTimestamp(2, new Timestamp(created.getTime()));
			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
		return versionId;
	}

	/**
	 * Sets new PictureInfo data.
	 * 
	 * @param pictureInfo
	 *            PictureInfo data to set.
	 * @return newly inserted database ID
	 * @throws Exception
	 */
	private Integer setPictureInfo(PictureInfo pictureInfo) throws Exception {
		// Keeps a creation timestamp and creator carried by the object, as synced pictures have,
		// so the timestamp key matches the source database; new local pictures get now and this
		// installation.
		Date created = new Date();
		Integer pictureInfoId = getNewSequenceValue("PICTURE_INFO_ID_SEQ");
		UUID createdFromId = myIdentifier;  //from this machine by default, maybe overridden
		if (pictureInfo.getCreatedTimestamp() != null) {
			created = pictureInfo.getCreatedTimestamp();
		}
		if (pictureInfo.getCreatedFrom() != null) {
			createdFromId = pictureInfo.getCreatedFrom();
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO picture_info (" + "  ID"
					+ ",LABEL" + ", DESCRIPTION" + ", CREATED"
					+ ",CREATED_FROM" + ")  VALUES(?,?,?,?,'"
					+ createdFromId + "'" + ")");
			stmt.setInt(1, pictureInfoId);
			stmt.setString(2, pictureInfo.getLabel().toString());
			stmt.setString(3, pictureInfo.getDescription());
			stmt.setTimestamp(4, new Timestamp(created.getTime()));
			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
		return pictureInfoId;
	}

	/**
	 * Stores a synced picture into the database.
	 * A picture already stored with the same created timestamp is deleted first.
	 * 
	 * @param pictureInfo The PictureInfo to add to the DB.
	 * @throws Exception
	 */
	protected synchronized void setSyncedPicture(PictureInfo pictureInfo) throws Exception {
		// A synced picture replaces any local picture with the same creation timestamp: its
		// location links, geoinformation links, versions and info row are hard-deleted first.
		// Info, location links, versions and geoinformation are then inserted again and the
		// versions renumbered. Nothing is committed here.
		PictureInfo pictureInfoDb = getPictureInfo(pictureInfo.getCreatedTimestamp());
		if (pictureInfoDb.getId() != null) {
			/*
			 * Delete previous picture (including all versions).
			 */
			deleteLocationIntersectOfPictureInfo(pictureInfoDb);
			// Versions go before the info row, and deletePictureVersions removes the
			// geoinformation links first, because those are found through the version rows.
			deletePictureVersions(pictureInfoDb);
			deletePictureInfo(pictureInfoDb);
		} 
		Integer pictureId = setPictureInfo(pictureInfo);
		for (Location loc : pictureInfo.getLocationList()) {
		 	// Locations are referenced by creation timestamp; one not stored locally resolves to a
		 	// null id and its link is skipped.
		 	setPictureLocation(pictureId, loc.getCreatedTimestamp());
		}

		for (Picture p : pictureInfo.getPictureVersionsAll()) {
			p.setPicturesId(pictureId);
			// The version's file must already be stored locally, since it is found by md5 sum, for
			// example through setSyncPictureFile.
			p.setFileId(getPictureFileId(p.getPictureFileMd5Sum()));
			// true keeps the source's creation date and creator on the version row.
			Integer pictureVersionId = setPictureVersion(p, true);

			for (GeoInformation geoi : p.getGeoInformationAll()) {
				geoi.setPictureVersionId(pictureVersionId);
				setGeoInformation(geoi);
			}
		}
		// Renumbering reloads by the picture's creation timestamp, which now finds the freshly
		// inserted rows.
		updatePictureVersionNumbers(pictureInfo);
	}

	/**
	 * Stores a synced map into the database.
	 * A map already stored with the same created timestamp is deleted first.
	 * 
	 * @param mapInfo The MapInfo to add to the DB.
	 * @throws Exception
	 */
	protected synchronized void setSyncedMap(MapInfo mapInfo) throws Exception {
		// Same replace-then-insert flow as setSyncedPicture, for maps; map versions carry no
		// geoinformation in this path.
		MapInfo mapInfoDb = getMapInfo(mapInfo.getCreatedTimestamp());
		if (mapInfoDb.getId() != null) {
			/*
			 * Delete previous map (including all versions).
			 */
			deleteLocationIntersectOfMapInfo(mapInfoDb);
			deleteMapVersions(mapInfoDb);
			deleteMapInfo(mapInfoDb);
		} 
		Integer mapId = setMapInfo(mapInfo);
		for (Location loc : mapInfo.getLocationList()) {
		 	setMapLocation(mapId, loc.getCreatedTimestamp());
		}

		for (DbMap m : mapInfo.getMapVersionsAll()) {
			m.setMapsId(mapId);
			// Map files are matched by md5 sum and must already be stored locally.
			m.setFileId(getMapFileId(m.getMapFileMd5Sum()));
			setMapVersion(m, true);
		}
		updateMapVersionNumbers(mapInfo);
	}


	/**
	 * Purely saves a map to the database (without commit).
	 * 
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public synchronized DbMap saveMapNoAutoCommit(DbMap map) throws Exception {
		// The caller commits or rolls back.
		return saveMapTransaction(map);
	}

	
	/**
	 * Purely saves a map to the database.
	 * 
	 * @param map
	 * @return
	 * @throws Exception
	 */ 
	public synchronized DbMap saveMap(DbMap map) throws Exception {
		DbMap mapLocal = null;
		// Any failure rolls back the whole open transaction and rethrows; success commits.
		try {
			mapLocal = saveMapTransaction(map);
		} catch (Exception e) {
			log.error("statement failed in saveMap", e);
			rollback();
			throw e;
		}
		commit();
		return mapLocal;
	}
	
	/**
	 * Saves a map without committing: a new map is inserted, an existing one gets its
	 * info updated and, if required, a new map version.
	 * 
	 * @param map The map to save.
	 * @return The map as stored in the database.
	 * @throws Exception
	 */
	private DbMap saveMapTransaction(DbMap map) throws Exception {
		Integer insertedMapVersionId = null;
		Integer insertedMapId = null;
		boolean hasFileChanged = false;
		boolean isGeoinformationUnchanged = false;
		Integer mapId = map.getMapsId();
		// No maps id: a new map info is created with this map as its only version.
		if (mapId == null) {
			MapInfo info = new MapInfo(map.getLabel(), map.getDescription());
			info.addMapVersion(map);
			insertedMapId = setNewMap(info);

		} else {
			// Loads only the newest version, which the geoinformation comparison below needs.
			MapInfo infoDb = getMapInfo(map.getMapsId());

			//It's an update
			if (!infoDb.getLabel().equals(map.getLabel()) ||
					!infoDb.getDescription().equals(map.getDescription())) {
				updateMapInfo(map.getMapsId(), map.getLabel(), map.getDescription());
			}

			MapFile mapFile = map.getFile();
			if (mapFile != null) {
				byte[] mapByte = mapFile.getMap();
				// The returned file id may belong to an existing file row with the same md5 sum.
				map.setFileId(setMapFile(mapByte));
				hasFileChanged = true;
			}
			if (infoDb.getMapVersionCurrent().getGeoInformationAll().equals(map.getGeoInformationAll())) {
				isGeoinformationUnchanged = true;
			}

			//a new version is stored if the file changed or the geo information equals the current one
			if (hasFileChanged || isGeoinformationUnchanged) {
				// false gives the new version now and this installation as creator; its number,
				// unless set on the map, follows the stored maximum.
				insertedMapVersionId = setMapVersion(map, false);

				for (GeoInformation geoInfoNew : map.getGeoInformationAll()) {
					geoInfoNew.setMapVersionId(insertedMapVersionId);
					geoInfoNew.setId(null);  //we add a new geoinformation
					setGeoInformation(geoInfoNew);
				}
				// Renumbering after the insert makes the new version the highest by creation time.
				updateMapVersionNumbers(infoDb);
			}
		}
		Integer usedMapId = insertedMapId != null? insertedMapId : mapId;
		// Returns the newest version as stored, with database ids filled in.
		return getMap(usedMapId);
	}

  // __________________________________________________
  //  Query & insert stuff






  /**
   * Stores the map information object in the db.
   * @param mapInfo the object to store
   * @return the id of the created entry
   * @throws Exception if an error occurs during storage
   */
  private Integer setMapInfo(final MapInfo mapInfo) throws Exception {
    // Creation timestamp and creator carried by the object are kept, as synced maps need;
    // otherwise the row gets now and this installation.
    Date createdTimeStamp = new Date();
    Integer id            = getNewSequenceValue("MAP_INFO_ID_SEQ");
    UUID    createdFrom   = myIdentifier;

    if (mapInfo.getCreatedTimestamp() != null) {
      createdTimeStamp = mapInfo.getCreatedTimestamp();
    }
    if (mapInfo.getCreatedFrom() != null) {
      createdFrom = mapInfo.getCreatedFrom();
    }
    PreparedStatement pstatement = null;

    try {
      pstatement = prepareStatement(
         "INSERT INTO map_info ("
       + "  ID,LABEL, DESCRIPTION, CREATED,CREATED_FROM"
       + ")  "
       + "VALUES(?,?,?,?,'" + createdFrom + "');"
      );

      pstatement.setInt(1, id);
      pstatement.setString(2, mapInfo.getLabel());
      pstatement.setString(3, mapInfo.getDescription());
      pstatement.setTimestamp(4, new Timestamp(createdTimeStamp.getTime()));

      // Runs as a one-entry batch, with the same effect as a single update.
      pstatement.addBatch();
      pstatement.executeBatch();

    } finally {
      closeQueryAndResult(null, pstatement);
    }

    return id;
  }












  /**
   * Returns true if a map which corresponds with the given id exists in the
   * database, false otherwise.
   * @param mapId the id to check for.
   * @return true if a map which corresponds with the given id exists in the
   *         database, false otherwise.
   */
  protected synchronized boolean existsMapInDb(final Integer mapId) {
    // A null id or a failed query reports false.
    Integer result = 0;
    if (mapId != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try
      {
        pstatement = prepareStatement("SELECT count(id) idcount from map_info where id = '"
                        + mapId + "'");

        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsMapInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }

    return result > 0;
  }

  /**
   * Returns true if a picture information object which corresponds with the given id exists
   * in the database, false otherwise.
   * @param picture the information object to check for.
   * @return true if a picture information object which corresponds with the given id exists
   *         in the database, false otherwise.
   */
  protected synchronized boolean existsPictureInfoInDb(final PictureInfo picture) {
    Integer result = 0;
    if (picture.getId() != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try
      {
        pstatement = prepareStatement("SELECT count(id) idcount from picture_info where id = '"
                        + picture.getId() + "'");

        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsPictureInfoInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }

    return result > 0;
  }

  /**
   * Returns true if a map with given md5sum exists in the database,
   * false otherwise.
   * @param md5sum the md5sum to check for.
   * @return true if a map with given md5sum exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsMapFile(final String md5sum) {
    return getMapFileId(md5sum) != null;
  }

  /**
   * Returns the id of the map with the given md5sum
   * @param md5sum the md5sum to check for.
   * @return the id of the map with the given md5sum
   */
  protected synchronized Integer getMapFileId(final String md5sum) {
    Integer result                = null;
    ResultSet rset                = null;
    PreparedStatement pstatement  = null;
    // A null md5 returns null without a query; the sum is bound as a parameter, and the last
    // matching id wins.
    if (md5sum != null) {
      try {
        pstatement = prepareStatement("SELECT id from map_files where md5sum = ?");
        pstatement.setString(1, md5sum);
        rset = pstatement.executeQuery();
        while (rset.next()) {
          result = rset.getInt("id");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in getMapFile", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result;
  }

  /**
   * Returns true if a picture with given md5sum exists in the database,
   * false otherwise
   * @param md5sum the md5sum to check for.
   * @return true if a picture with given md5sum exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsPictureFile(final String md5sum) {
    return getPictureFileId(md5sum) != null;
  }

  /**
   * Returns the ID of the picture with given md5sum or null if a picture
   * with the given md5 sum does not exist in the database.
   * @param md5sum the md5sum to check for.
   * @return the id of the picture if a picture with given md5sum exists in the database,
   *         null if no picture with the given md5sum exists
   */
  protected synchronized Integer getPictureFileId(final String md5sum) {
    Integer result                = null;
    ResultSet rset                = null;
    PreparedStatement pstatement  = null;
    if (md5sum != null)
    {
      try
      {
        pstatement = prepareStatement("SELECT id from picture_files where md5sum = ?");
        pstatement.setString(1, md5sum);
        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("id");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in getPictureFile", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result;
  }

  /**
   * Returns true if a picture with given id exists in the database,
   * false otherwise
   * @param picture the picture to check for.
   * @return true if a picture with given id exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsPictureVersionInDb(final Picture picture) {
    Integer result = 0;
    // Checks the picture_version table by the picture's version id; a null id or a failed query
    // reports false.
    if (picture.getId() != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try {
        pstatement = prepareStatement("SELECT count(id) idcount from picture_version where id = '"
                        + picture.getId() + "'");

        rset = pstatement.executeQuery();
        while (rset.next()) {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsPictureVersionInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result > 0;
  }












  /**
   * Returns the location and all sub-locations of it. All resulting locations
   * are already fully initialized.
   * @param location location to get the locations under.
   * @return a location store containing all locations
   * @throws SQLException if loading fails.
   */
  protected synchronized LocationStore getLocationWithSubLocations(final Location location) throws SQLException {
    // The given location comes first, followed by its descendants depth-first in the order of its
    // children timestamps.
    LocationStore result = new LocationStore();
    result.addLocation(location);
    for (Location sub : getLocationsSubLocations(location)) {
      result.addLocation(sub);
    }
    return result;
  }

  /**
   * Recursively collects all sub-locations of the given location, fully loaded.
   * @param location location to load the sub-locations from.
   * @return all sub-locations of the given location as list.
   * @throws SQLException if loading fails.
   */
  private ArrayList<Location> getLocationsSubLocations(final Location location) throws SQLException {
    ArrayList<Location> results = new ArrayList<Location>();
    // Children are followed by creation timestamp, each loaded in full so its own children
    // timestamps are known for the next level; a timestamp with no local location is skipped. No
    // record of visited locations is kept, so the recursion ends only when the links form no
    // cycle.
    for (Date date : location.getChildrenTimestamps()) {
      Integer id = getLocationId(date);
      if (id != null) {
        Location temp = getLocation(id, true);
        results.add(temp);
        for (Location tempLocation : getLocationsSubLocations(temp)) {
          results.add(tempLocation);
        }
      }
    }
    return results;
  }

  /**
   * Returns the entire locations list from the DB.
   * @return the entire locations list.
   * @throws SQLException if getting the locations fails
   */
  public synchronized LocationStore getLocationsAll() throws SQLException {
    // A null query becomes an empty DBQuery; when that has no terms, the wildcard path returns
    // every location.
    return getLocationsByString(null);
  }

  /**
   * Returns the locations whose label or description contains one of the query terms.
   * @param dbQuery query holding the terms to search for; null selects all locations.
   * @return a location store with the matching locations.
   * @throws SQLException if getting the locations fails
   */
  public synchronized LocationStore getLocationsByString(final DBQuery dbQuery) throws SQLException {
    LocationStore   locationStore   = new LocationStore();
    PreparedStatement pstatement    = null;
    ResultSet rset                  = null;
    // Default is ALL
    DBQuery query;
    if (dbQuery == null) {
      query = new DBQuery();
    } else {
      query = dbQuery;
    }

    // Only the label and description groups reach the SQL; each holds one placeholder per term,
    // joined by OR.
    String whereClause    = " 1=1 ";
    String whereClauseORQ = "";
    String whereClauseAND = "";
    String whereClauseDes = "";
    String whereClauseLoc = "";
    String wholeQueryText = "";
    // search patterns bound to the placeholders of the label and description clauses
    ArrayList<String> patterns = new ArrayList<String>();
    boolean bindPatterns = false;

    for (String term : query.getTerms()) {
      wholeQueryText += term;
      String andOR = whereClauseLoc == "" ? "" : " or ";
      String andOR2 = whereClauseDes == "" ? "" : " or ";
      whereClauseORQ += (whereClauseORQ == "" ? "" : " or ") + "upper(label) like upper(?)";
      whereClauseDes += andOR2 + "upper(description) like upper(?)";
      whereClauseLoc += andOR + "upper(location) like upper('%" + term + "%')";
      whereClauseAND += (whereClauseAND == "" ? "" : " and ") + "upper(label) like upper('%" + term + "%')";
      patterns.add("%" + term + "%");
    }
    // Wildcard or empty input keeps both sides at 1=1, so every location is returned and nothing
    // is bound.
    if (wholeQueryText.equals("*") || wholeQueryText.equals("?") || wholeQueryText.equals("%") || wholeQueryText.equals("")) {
      whereClauseDes  = " 1=1 ";
    } else {
      whereClause = whereClauseORQ;
      bindPatterns = true;
    }

    String get = "SELECT id from location where " + whereClause + " or " + whereClauseDes + " order by label, description";

    try {
      pstatement  = prepareStatement(get);
      if (bindPatterns) {
        int index = 1;
        for (String pattern : patterns) {
          // The patterns are bound twice in the same order, first for the label placeholders, then
          // for the description ones; terms a and b give %a%, %b%, %a%, %b%.
          pstatement.setString(index++, pattern);
        }
        for (String pattern : patterns) {
          pstatement.setString(index++, pattern);
        }
      }
      rset        = pstatement.executeQuery();
      while (rset.next()) {
        Integer id = rset.getInt("id");
        // Each hit is loaded in full, with children and attached maps and pictures, one set of
        // queries per location; the result keeps the label and description order.
        locationStore.addLocation(getLocation(id, true));
      }
    } finally {
      closeQueryAndResult(rset, pstatement);
    }
    return locationStore;
  }


  /**
   * Returns a location item from the database which has the given id. If
   * the item does not exist or loading fails null is returned.
   * @param id id of the location to get.
   * @return location object corresponding with the given id.
   */
  public synchronized Location getLocation(final int id) {
    return getLocation(id, false);
  }

  /**
   * Returns a location item from the database which has the given id. If
   * the item does not exist or loading fails null is returned.
   * @param id id of the location to get.
   * @param full if set TRUE also the child information will be loaded completely.
   * @return location object corresponding with the given id.
   */
  public synchronized Location getLocation(final int id, final boolean full) {
    return getLocation(id, full, null);
  }

  /**
   * Loads a location by its id or, if a date is given, by its creation date.
   */
  protected synchronized Location getLocation(final Integer locationId, final boolean full, final Date lastModificationDate)  {
    Location location = null;
    ResultSet rset              = null;
    PreparedStatement pstatement = null;
    try {
      // With a date the row is matched on its created column and the id argument is ignored;
      // otherwise on the id, which must then not be null.
      if (lastModificationDate != null) {
        // Only select one
        String get =  "SELECT "
                + "id, "
                + "label, "
                + "type_id, "
                + "description, "
                + "created_from, "
                + "created, "
                + "modified_from, "
                + "modified, "
                + "local_origin_latitude, "
                + "local_origin_longitude "
                + "FROM location "
                + " WHERE created = ? ";

        pstatement = prepareStatement(get);
        pstatement.setTimestamp(1, new Timestamp(lastModificationDate.getTime()));
      } else {
        // Only select one
        String get =  "SELECT "
                + "id, "
                + "label, "
                + "type_id, "
                + "description, "
                + "created_from, "
                + "created, "
                + "modified_from, "
                + "modified, "
                + "local_origin_latitude, "
                + "local_origin_longitude "
                + "FROM location "
                + " WHERE id = ? ";

        pstatement = prepareStatement(get);
        pstatement.setInt(1, locationId);
      }

      rset = pstatement.executeQuery();
      while (rset.next()) {
        Integer     locationId_temp       = rset.getInt("id");
        String      label                 = rset.getString("label");
        Integer     locationTypeId        = rset.getInt("type_id");
        // The type label is fetched by a separate query for each row.
        String      locationType          = getLocationType(locationTypeId);
        String      description           = rset.getString("description");

        Date        created               = sqlTimestampToDate(rset.getTimestamp("created"));
        UUID        createdFrom           = UUID.fromString(rset.getString("created_from"));

        Date        modified              = sqlTimestampToDate(rset.getTimestamp("modified"));
        String      modifiedStrin         = rset.getString("modified_from");
        UUID        modifiedFrom          = null;
        if (modifiedStrin != null) {
          modifiedFrom = UUID.fromString(modifiedStrin);
        }
        Double latitde      = ResultSetWithObjects.getDouble(rset, "local_origin_latitude");
        Double longitude    = ResultSetWithObjects.getDouble(rset, "local_origin_longitude");

        Location loaded = new Location(
          locationId_temp,
          label,
          description,
          locationTypeId,
          locationType,
          created,
          createdFrom,
          modified,
          modifiedFrom,
          latitde,
          longitude
        );
        loaded.addParents(getLocationParents(locationId_temp));
        loaded.addParentTimestamps(getLocationParentTimestamps(locationId_temp));

        // A full load adds children and the maps and pictures linked to the location, each with
        // all versions and deleted ones included, since full is also passed as returnDeleted.
        if (full) {
          loaded.addParentTimestamps(getLocationParentTimestamps(locationId_temp));
          loaded.addChildrenTimestamps(getLocationChildrenTimestamps(locationId_temp));
          loaded.addChildren(getLocationChildren(locationId_temp));
          loaded.addMapInfo(getMapInfosForLocation(locationId_temp, full));
          loaded.addPictureInfo(getPictureInfosForLocation(locationId_temp, full));
        }
        location = loaded;
      }
    } catch (SQLException e)  {
      log.error("SQL statement failed in getFile", e);
    } finally {
      closeQueryAndResult(rset, pstatement);
    }

    return location;
  }













  /**
   * Returns the location of a picture
   * @param creationDate picture creation date
   * @return location object
   */
  protected synchronized Location getLocationOfPicture(final Date creationDate) {
    return getLocationOfPicture(null, creationDate);
  }

  /**
   * Returns the location of a picture
   * @param pictureId picture id
   * @return location object
   */
  public synchronized Location getLocationOfPicture(final Integer pictureId) {
    return getLocationOfPicture(pictureId, null);
  }

  /**
   * Returns the location of a picture.
   * The picture can be specified by its picture id or its creation date.
   * @param pictureId picture id
   * @param creationDate picture creation date
   * @return location object
   */
  private Location getLocationOfPicture(final Integer pictureId, final Date creationDate) {
    Location result = null;

    ResultSet rset               = null;
    PreparedStatement pstatement = null;
    try {
      String qString = null;
      // By id the link table is filtered directly; by date a subquery first finds the picture info
      // with that creation timestamp. With several linked locations the last row wins.
      if (pictureId != null) {
        qString = "SELECT "
               + "l.id id, "
               + "l.label label, "
               + "l.type_id type_id, "
               + "l.description description, "
               + "l.local_origin_latitude origin_latitude, "
               + "l.local_origin_longitude origin_longitude "
               + " FROM location l, location_picture_intersect i WHERE l.id = i.location_id AND i.picture_id = ? ";
      } else { // use creation date
        qString = "SELECT "
               + "l.id id, "
               + "l.label label, "
               + "l.type_id type_id, "
               + "l.description description, "
               + "l.local_origin_latitude origin_latitude, "
               + "l.local_origin_longitude origin_longitude "
               + ", i.picture_id picture_id "
               + " FROM location l, location_picture_intersect i WHERE l.id = i.location_id AND i.picture_id = (SELECT id FROM picture_info WHERE created = ?) ";
      }

      pstatement = prepareStatement(qString);
      if (pictureId != null) {
        pstatement.setInt(1, pictureId);
      } else {
        pstatement.setTimestamp(1, new Timestamp(creationDate.getTime()));
      }

      rset = pstatement.executeQuery();
      while (rset.next()) {
        Integer id          = rset.getInt("id");
        String label        = rset.getString("label");
        Integer locationTypeId = rset.getInt("type_id");
        String description  = rset.getString("description");
        Double latitde      = ResultSetWithObjects.getDouble(rset, "origin_latitude");
        Double longitude    = ResultSetWithObjects.getDouble(rset, "origin_longitude");

        Location location = new Location();
        location.setId(id);
        location.setLabel(label);
        location.setDescription(description);
        location.setType(getLocationType(locationTypeId));
        location.setTypeId(locationTypeId);

        if ((latitde != null) && (longitude != null)) {
          // A local origin is set only when both coordinates are present.
          location.setLocalOriginOnce(new Coordinate(latitde, longitude));
        }
        location.addParentLocations(getLocationParentLocations(id));
        location.addParents(getLocationParents(id));
        location.addParentTimestamps(getLocationParentTimestamps(id));
        result = location;
      }
    } catch (SQLException e) {
      log.error("SQL statement failed in getLocationOfPicture", e);
    } finally {
      closeQueryAndResult(rset, pstatement);
    }
    // A miss yields an empty Location, never null.
    if (result == null) {
      return new Location();
    }
    return result;
  }

  /**
   * Returns the location object which contains the map
   * with given creation date.
   * @param creationDate map creation date
   * @return location object
   */
  protected synchronized Location getLocationOfMap(final Date creationDate) {
    return getLocationOfMap(null, creationDate);
  }

	/**
	 * Works like getLocationOfPicture for maps: links are found by map id or by the map info's
	 * creation timestamp, the last linked location wins, and a miss yields an empty Location.
	 */
	private Location getLocationOfMap(Integer mapId, Date mapDate) {
		Location location = null;
		// last completely read location
		Location found = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (mapId != null) {
				ps = prepareStatement(
						"SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude  FROM location l, location_map_intersect i WHERE l.id = i.location_id AND i.map_id = ? ");
				ps.setInt(1, mapId);
			} else {
				ps = prepareStatement(
						"SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude , i.map_id map_id FROM location l, location_map_intersect i WHERE l.id = i.location_id AND i.map_id = (SELECT id FROM map_info WHERE created = ?) ");
				ps.setTimestamp(1, new java.sql.Timestamp(mapDate.getTime()));

			}

			rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = rs.getInt("id");
				String label = rs.getString("label");
				Integer locType_Id = rs.getInt("type_id");
				String desc = rs.getString("description");
				Double lat = ResultSetWithObjects.getDouble(rs, "origin_latitude");
				Double lng = ResultSetWithObjects.getDouble(rs, "origin_longitude");
				location = new Location();
				location.setId(id);
				location.setLabel(label);
				location.setDescription(desc);
				location.setType(getLocationType(locType_Id));
				location.setTypeId(locType_Id);
				if (lat != null && lng != null)
					location.setLocalOriginOnce(new Coordinate(lat, lng));
				location.addParentLocations(getLocationParentLocations(id));
				location.addParents(getLocationParents(id));
				location.addParentTimestamps(getLocationParentTimestamps(id));
				found = location;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getLocationOfMap", e);
		} finally {
			closeQueryAndResult(rs, ps);
		}

		if (found == null) {
			found = new Location();
		}
		return found;
	}

	public synchronized Location getLocationOfMap(Integer mapId) {
		return getLocationOfMap(mapId, null);
	}

	/**
	 * Saves without the timestamp lookup; see the two-argument form.
	 */
	public synchronized Location saveLocation(Location location)
			throws Exception {
		return saveLocation(location, false);
	}

	/**
	 * Inserts or updates a location with its parent links, without committing. A blank label
	 * stores nothing and returns null. An update writes the location row only when label,
	 * description, type or a given local origin changed, but always replaces all parent links. The
	 * result is reloaded from the database.
	 */
	public synchronized Location saveLocation(Location location,
			boolean createIfNotFound) throws Exception {
		Integer id = location.getId();
		Integer createdId = null;
		Location dbLoc = null;

		if (!location.getLabel().trim().equals("")) {
			// case 1: insert new location
			if (id == null) {
				// The new id is set on the object first because the parent links are written with
				// it.
				createdId = insertLocationIntoDatabase(location);
				location.setId(createdId);
				insertParentRelationsIntoDatabase(location);
			} else { // need to update location
				Location originalLoc;
				// With createIfNotFound the stored row is found by the location's creation
				// timestamp, as synced data requires, and the local id is ignored; otherwise the
				// id is used.
				if (createIfNotFound) {
					originalLoc = getLocation(location.getId(), true, location.getCreatedTimestamp());
				} else {
					originalLoc = getLocation(location.getId(), false, null);
				}

				if (!originalLoc.getLabel().equals(location.getLabel())
						|| !originalLoc.getDescription().equals(location.getDescription())
                        || !originalLoc.getTypeId().equals(location.getTypeId())
						|| (location.getLocalOrigin() != null && !location.getLocalOrigin()
								.equals(originalLoc.getLocalOrigin()))) {
					// updateLocation receives the incoming location, which holds the changed
					// values, under the id of the stored row (found by created timestamp on sync).
					Integer incomingId = location.getId();
					location.setId(originalLoc.getId());
					updateLocation(location, false);
					location.setId(incomingId);
					createdId = originalLoc.getId();
				}

				// Parents
				deleteLocationRelationsToParents(originalLoc);
				// Old links were removed through the stored row's id; the incoming parents are now
				// written with the incoming object's id.
				insertParentRelationsIntoDatabase(location);
			}

			// After an update the stored row's id is used for reloading; when nothing changed, the
			// incoming id.
			id = createdId != null ? createdId : id;
			dbLoc = getLocation(id);
		}

		return dbLoc;
	}

	protected synchronized Integer insertLocationIntoDatabase(Location location)
			throws Exception {
		Date date = new Date();
		Integer newId = getNewSequenceValue("LOCATION_ID_SEQ");

		// keep the location's own creation timestamp and author if it has a timestamp,
		// otherwise use the current time and this instance as author
		Date created = location.getCreatedTimestamp();
		UUID from = location.getCreatedFrom();
		if (created == null) {
			from = myIdentifier;
		} else {
			date = created;
		}

		PreparedStatement createLocation = null;
		try {
			// setInt unboxes the type id, so a location must have a type; missing coordinates are
			// stored as NULL.
			String statement = "INSERT INTO location (ID, LABEL, TYPE_ID, DESCRIPTION, CREATED, CREATED_FROM, local_origin_latitude, local_origin_longitude) VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
			createLocation = prepareStatement(statement);
			createLocation.setInt(1, newId);
			createLocation.setString(2, location.getLabel());
			createLocation.setInt(3, location.getTypeId());
			createLocation.setString(4, location.getDescription());
			createLocation.setTimestamp(5, new java.sql.Timestamp(date.getTime()));
			createLocation.setString(6, from.toString());
			Coordinate coord = location.getLocalOrigin();
			if (coord != null) {
				createLocation.setDouble(7, coord.getLatitude());
				createLocation.setDouble(8, coord.getLongitude());
			} else {
				createLocation.setNull(7, java.sql.Types.DOUBLE);
				createLocation.setNull(8, java.sql.Types.DOUBLE);
			}

			createLocation.addBatch();
			createLocation.executeBatch();

		} finally {
			closeQueryAndResult(null, createLocation);
		}
		return newId;
	}

	protected synchronized void insertParentRelationsIntoDatabase(
			Location location) throws Exception {
		// Adds a child link for each parent id of the location, skipping nulls and links that
		// already exist; all new links share one created timestamp. Links not in the list are left
		// alone, which is why saveLocation deletes them first.
		Date date = new Date();
		PreparedStatement pstmt = null;
		PreparedStatement insStatement = null;
		ResultSet rsSelStatement = null;

		Integer thisId = location.getId();
		for (Integer parId : location.getParents()) {
			if (thisId == null || parId == null)
				continue;

			try { // check if already exists
				String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = ? and location_child_id = ?;";
				pstmt = prepareStatement(checkExistString);
				pstmt.setInt(1, parId);
				pstmt.setInt(2, thisId);
				rsSelStatement = pstmt.executeQuery();
				int count = 0;
				while (rsSelStatement.next())
					count = rsSelStatement.getInt("count");
				if (count == 0) {
					String statement = "INSERT INTO location_location_intersect (  location_parent_id, location_child_id, created)  VALUES(?,?,?);";

					insStatement = prepareStatement(statement);

					insStatement.setInt(1, parId);
					insStatement.setInt(2, thisId);
					insStatement.setTimestamp(3, new java.sql.Timestamp(date.getTime()));
					insStatement.addBatch();
					insStatement.executeBatch();
				}
			} finally {
				closeQueryAndResult(rsSelStatement, pstmt);
				closeQueryAndResult(null, insStatement);
			}

		}
	}

	protected synchronized void setLocationParentsSync(Location location) {
		// Sync variant: parent and child are both identified by creation timestamp and resolved to
		// local ids inside the SQL. A missing child timestamp skips every parent, and an SQL error
		// skips only that parent, silently, so one bad reference does not stop the rest.
		Date thisCreated = location.getCreatedTimestamp();
		Date date = new Date();
		PreparedStatement pstmt = null;
		PreparedStatement insStatement = null;
		ResultSet rsSelStatement = null;

		for (Date parId : location.getParentTimestamps()) {

			if (parId == null || thisCreated == null)
				continue;

			try { // check if already exists
				String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = (select id from location where created = ?) and location_child_id = (select id from location where created = ?);";
				pstmt = prepareStatement(checkExistString);
				pstmt.setTimestamp(1, new java.sql.Timestamp(parId.getTime()));
				pstmt.setTimestamp(2, new java.sql.Timestamp(thisCreated
						.getTime()));
				rsSelStatement = pstmt.executeQuery();
				int count = 0;
				while (rsSelStatement.next())
					count = rsSelStatement.getInt("count");
				// An existing link is kept and not inserted again.
				if (count != 0)
					continue;
			} catch (SQLException e) {
				continue;
			} finally {
				closeQueryAndResult(rsSelStatement, pstmt);
				closeQueryAndResult(null, insStatement);
			}

			String statement = "INSERT INTO location_location_intersect (  location_parent_id, location_child_id, created)  VALUES((select id from location where created = ?) ,(select id from location where created = ?),?);";

			try {
				insStatement = prepareStatement(statement);

				insStatement.setTimestamp(1, new java.sql.Timestamp(parId.getTime()));
				insStatement.setTimestamp(2, new java.sql.Timestamp(thisCreated.getTime()));
				insStatement.setTimestamp(3, new java.sql.Timestamp(date.getTime()));
				insStatement.addBatch();
				insStatement.executeBatch();
			} catch (SQLException e) {

			} finally {
				closeQueryAndResult(null, insStatement);
			}
		}
	}

	private void deleteLocationRelationsToParents(Location location)
			throws Exception {
		// Removes every link in which this location is the child; its own children keep their
		// links.
		Integer thisId = location.getId();

		// check if at least one parent relation exists
		String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_child_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "DELETE from location_location_intersect where location_child_id = ?;";
				delStatement = prepareStatement(statement);
				delStatement.setInt(1, thisId);
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deleteLocationIntersectOfPictureInfo(PictureInfo pictureInfo) throws SQLException {
		// Without the flag the links are hard-deleted, as when a synced picture replaces the local
		// one.
		deleteLocationIntersectOfPictureInfo(pictureInfo, false);
	}

	/**
	 * myData true keeps the link rows and sets their deleted and modified columns to now; false
	 * removes the rows. A picture info without id does nothing.
	 */
	private void deleteLocationIntersectOfPictureInfo(PictureInfo pictureInfo, boolean myData) throws SQLException {
		Integer thisId = pictureInfo.getId();
		if (thisId == null)
			return;

		// check if at least one location relation of the picture exists
		String checkExistString = "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				// The UPDATE text has three placeholders and the DELETE one, so the binding below
				// follows the same flag.
				String statement = "UPDATE location_picture_intersect SET  deleted = ?, modified = ? where picture_id = ?;";
				if (!myData) {
					statement = "DELETE from location_picture_intersect where picture_id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deleteLocationIntersectOfMapInfo(MapInfo mapInfo)
			throws SQLException {
		deleteLocationIntersectOfMapInfo(mapInfo, false);
	}

	/**
	 * Same soft-or-hard choice for the map's location links.
	 */
	private void deleteLocationIntersectOfMapInfo(MapInfo mapInfo, boolean myData)
			throws SQLException {
		Integer thisId = mapInfo.getId();
		if (thisId == null)
			return;

		// check if at least one location relation of the map exists
		String checkExistString = "SELECT count(location_id) count from location_map_intersect where map_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE location_map_intersect SET  deleted = ?, modified = ? where map_id = ?;";
				if (!myData) {
					statement = "DELETE from location_map_intersect where map_id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deletePictureInfo(PictureInfo pictureInfo) throws SQLException {
		deletePictureInfo(pictureInfo, false);
	}

	/**
	 * Same soft-or-hard choice for the picture_info row: true sets deleted and modified, so
	 * searches filtering on deleted is null skip it; false removes it.
	 */
	private void deletePictureInfo(PictureInfo pictureInfo, boolean myData)
			throws SQLException {
		Integer thisId = pictureInfo.getId();
		if (thisId == null)
			return;

		// check if the picture info exists
		String checkExistString = "SELECT count(id) count from picture_info where id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE picture_info SET  deleted = ?, modified = ? where id = ?;";
				if (!myData) {
					statement = "DELETE from picture_info where id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}
	}

	private void deleteMapInfo(MapInfo currentMap) throws SQLException {
		deleteMapInfo(currentMap, false);
	}

	/**
	 * Same soft-or-hard choice for the map_info row.
	 */
	private void deleteMapInfo(MapInfo currentMap, boolean myData)
			throws SQLException {
		Integer thisId = currentMap.getId();
		if (thisId == null)
			return;

		// check if the map info exists
		String checkExistString = "SELECT count(id) count from map_info where id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE map_info SET  deleted = ?, modified = ? where id = ?;";
				if (!myData) {
					statement = "DELETE from map_info where id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

    private void deletePictureVersions(PictureInfo _info) throws SQLException
    {
        Integer pictureInfoId = _info.getId();
        if (pictureInfoId != null)
        {
            // Geoinformation links go first because they are found through this picture's version
            // rows; once the versions are deleted that subquery matches nothing.
            deleteGeoInformationPictureIntersection(pictureInfoId);
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(id) count from picture_version where pictures_id = ?;");
                pVersionStmt.setInt(1, pictureInfoId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from picture_version where pictures_id = ?;";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, pictureInfoId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    /**
     * Deletes the links between this picture's versions and their geoinformation, then purges
     * geoinformation rows no longer linked; nothing happens when there is no link.
     */
    private void deleteGeoInformationPictureIntersection(Integer picturesId) throws SQLException
    {
        if (picturesId != null)
        {
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(g.id) count from geoinformation g, geo_picture_version_inter i"
                        + " where g.id = i.geo_info_id and i.picture_version_id in "
                        + "(select id from picture_version where pictures_id = ?);");
                pVersionStmt.setInt(1, picturesId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from geo_picture_version_inter where picture_version_id in "
                            + "(select id from picture_version where pictures_id = ?);";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, picturesId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();
                    deleteGeoInformationNoIntersection();
                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    /**
     * Removes every geoinformation row that is referenced from neither geo_picture_version_inter
     * nor geo_map_version_inter, whatever picture it came from.
     */
    private void deleteGeoInformationNoIntersection() throws SQLException
    {
        PreparedStatement pVersionStmt = null;
        ResultSet pVersionRslt = null;
        PreparedStatement removeVersionStmt = null;
        try
        {
            pVersionStmt = prepareStatement("SELECT count(id) count from geoinformation where id not in "
                    + "(select geo_info_id from geo_picture_version_inter);");
            pVersionRslt = pVersionStmt.executeQuery();
            int count = 0;
            while (pVersionRslt.next())
            {
                count = pVersionRslt.getInt("count");
            }
            if (count > 0)
            {
                String removeVersionStmtSt = "DELETE from geoinformation where id not in "
                        + "(select geo_info_id from geo_picture_version_inter) and id not in "
                        + "(select geo_info_id from geo_map_version_inter);";
                removeVersionStmt = prepareStatement(removeVersionStmtSt);
                removeVersionStmt.addBatch();
                removeVersionStmt.executeBatch();

            }
        }
        finally
        {
            closeQueryAndResult(pVersionRslt, pVersionStmt);
            closeQueryAndResult(null, removeVersionStmt);
        }
    }

    /**
     * Hard-deletes every version row of the map; file rows remain until deleteMapFile finds them
     * unreferenced.
     */
    private void deleteMapVersions(MapInfo _info) throws SQLException
    {
        Integer mapInfoId = _info.getId();
        if (mapInfoId != null)
        {
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(id) count from map_versions where maps_id = ?;");
                pVersionStmt.setInt(1, mapInfoId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from map_versions where maps_id = ?;";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, mapInfoId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    /**
     * Uses the picture's info id, so the link covers every version.
     */
    public synchronized void setPictureLocation(Picture p, Location l) throws Exception
    {
        setPictureLocation(p.getPicturesId(), l.getId());

    }

    public synchronized void setPictureLocation(PictureInfo p, Location l) throws Exception
    {
        setPictureLocation(p.getId(), l.getId());
    }

    /**
     * Links a picture to a location only when the picture has no link yet, soft-deleted ones
     * included; a picture therefore keeps its first location and later calls change nothing. Null
     * ids do nothing, and nothing is committed.
     */
    private void setPictureLocation(Integer pictureId, Integer locationId) throws Exception
    {
        Date d = new Date();
        if ((locationId != null) && (pictureId != null))
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            PreparedStatement insertPs = null;

            try
            {
                ps = prepareStatement(
                        "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                ps.setInt(1, pictureId);

                results = ps.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count == 0)
                {
                    String sql = "INSERT INTO location_picture_intersect (  location_id, picture_id"
                            + ", created)  VALUES(?,?,?);";
                    insertPs = prepareStatement(sql);
                    insertPs.setInt(1, locationId);

                    insertPs.setInt(2, pictureId);

                    insertPs.setTimestamp(3, new Timestamp(d.getTime()));
                    insertPs.addBatch();
                    insertPs.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
                closeQueryAndResult(null, insertPs);
            }
        }
    }

    /**
     * The location is given by creation timestamp; an unknown one resolves to null and nothing is
     * linked.
     */
    private void setPictureLocation(Integer picturesId, Date location) throws Exception
    {
        Integer locationId = getLocationId(location);
        setPictureLocation(picturesId, locationId);

    }

    /**
     * Hard-deletes every location link of the picture, unlike deletePicture, which only marks them
     * deleted.
     */
    public synchronized void deletePictureLocations(Picture im) throws Exception
    {
        Integer imagesId = im.getPicturesId();
        if (imagesId != null)
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {

                PreparedStatement countPs = prepareStatement(
                        "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                countPs.setInt(1, imagesId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count > 0)
                {

                    String sql = "DELETE from location_picture_intersect where picture_id = ?;";
                    ps = prepareStatement(sql);
                    ps.setInt(1, imagesId);
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }
    }

    /**
     * Hard-deletes every location link of the map, found through its maps id.
     */
    public synchronized void deleteMapLocations(DbMap im) throws Exception
    {
        Integer imagesId = im.getMapsId();

        if (imagesId != null)
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {

                PreparedStatement countPs = prepareStatement("SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                countPs.setInt(1, imagesId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count > 0)
                {

                    String sql = "DELETE from location_map_intersect where map_id = ?;";
                    ps = prepareStatement(sql);
                    ps.setInt(1, imagesId);
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }

    }

    public synchronized void setMapLocation(DbMap im, Location l) throws Exception
    {
        setMapLocation(im.getMapsId(), l.getId());
    }

    public synchronized void setMapLocation(MapInfo im, Location l) throws Exception
    {
        setMapLocation(im.getId(), l.getId());
    }

    /**
     * Same one-location rule as for pictures: a map that already has a link is not linked again.
     */
    private void setMapLocation(Integer mapInfoId, Integer locationId) throws Exception
    {
        Date d = new Date();
        if ((locationId != null) && (mapInfoId != null))
        {
            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {
                PreparedStatement countPs = prepareStatement(
                        "SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                countPs.setInt(1, mapInfoId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count == 0)
                {
                    String sql = "INSERT INTO location_map_intersect (  location_id, map_id"
                            + ", created)  VALUES(?,?,?);";
                    ps = prepareStatement(sql);
                    ps.setInt(1, locationId);

                    ps.setInt(2, mapInfoId);

                    ps.setTimestamp(3, new Timestamp(d.getTime()));
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }

    }

    private void setMapLocation(Integer mapsId, Date location) throws Exception
    {
        Integer locationId = getLocationId(location);
        setMapLocation(mapsId, locationId);
    }

    /**
     * Leaves out locations that are not linked to any live map or picture.
     */
    public synchronized DBQuery searchForAll(DBQuery query)
    {
        boolean include_unlinked = false;
        return searchForAll(query, include_unlinked);
    }

    /**
     * Fills the query with pictures, maps and locations whose labels, or the labels of linked
     * locations, contain any term, bound as parameters. Picture and map rows stop at maxLines
     * each. Locations come from a left join over their picture and map links, one row per link,
     * and are merged per id so each location gathers its maps and pictures. Soft-deleted items are
     * skipped, and unless requested so are locations without a live link.
     */
    public synchronized DBQuery searchForAll(DBQuery query, boolean _include_unlinked)
    {
        String filtrLabelA = " 1=1 ";
        String filtrLabelB = "";
        String filtrLabelL = "";
        String filtrLabelM = "";
        String filtrLabelP = "";
        String filtrDescA = "";
        String filtrLocA = "";
        String str = "";
        // the terms are bound as parameters, one per placeholder in each filter
        List<String> likeTerms = new ArrayList<String>();
        // Each filter gets one placeholder per term in term order, matching bindLikeTerms; the
        // separator for the M and P groups reuses the one computed for L, since all three grow in
        // step.
        for (String term : query.getTerms())
        {
            str = str + term;
            likeTerms.add("%" + term + "%");
            String addedLoc = filtrLocA == "" ? "" : " or ";
            String addedDesc = filtrDescA == "" ? "" : " or ";
            String addedLabel = filtrLabelB == "" ? "" : " or ";
            filtrLabelB += addedLabel + "upper(label) like upper(?)";
            filtrDescA += addedDesc + "upper(description) like upper(?)";
            filtrLocA += addedLoc + "upper(location) like upper(?)";

            addedLabel = filtrLabelL == "" ? "" : " or ";
            filtrLabelL += addedLabel + "upper(label) like upper(?)";
            filtrLabelM += addedLabel + "upper(mlabel) like upper(?)";
            filtrLabelP += addedLabel + "upper(plabel) like upper(?)";

        }
        // Wildcard or empty input turns every filter into 1=1 and clears the terms, so no
        // parameter is bound.
        if (str.equals("*") || str.equals("?") || str.equals("%") || str.equals(""))
        {
            filtrLabelA = " 1=1 ";
            filtrLabelB = filtrLabelL = filtrLabelM = filtrLabelP = filtrLocA = " 1=1 ";
            likeTerms.clear();
        }
        else
        {
            filtrLabelA = filtrLabelB;
        }
        if (query != null)
        {
            ResultSet imagesRslt = null;
            ResultSet mapsRslt = null;
            ResultSet locationsRslt = null;

            PreparedStatement imagesStmt = null;
            PreparedStatement mapsStmt = null;
            PreparedStatement locationsStmt = null;

            try
            {
                // The location column is the label of the picture's linked location, from a scalar
                // subquery; a picture matches when its label or that label contains a term. Two
                // filters are bound, the label group, then the location group.
                String imagesStmtSt = "SELECT * from (" + "SELECT p.id, p.label labelA, p.description descA, p.label label , "
                        + "(select l.label from location l, location_picture_intersect i where l.id = i.location_id and i.picture_id = p.id) location, deleted from "
                        + "picture_info p " + ") where (" + filtrLabelA + " or " + filtrLocA + " ) and deleted is null order by label";
                imagesStmt = prepareStatement(imagesStmtSt);
                bindLikeTerms(imagesStmt, likeTerms, 2);
                imagesRslt = imagesStmt.executeQuery();
                int imagesCount = 0;
                while ((imagesRslt.next()) && (imagesCount < this.maxLines))
                {
                    int id = imagesRslt.getInt("id");

                    // Only id, label and description are filled; the other fields stay null in the
                    // result list.
                    PictureInfo picInf = new PictureInfo(Integer.valueOf(id), imagesRslt.getString("labelA"), imagesRslt.getString("descA"), null, null, null, null, null);

                    query.addPictureResult(id, picInf);
                    imagesCount++;
                }

                String mapsStmtSt =
                        "SELECT * from (" + "SELECT p.id, p.label labelA, p.description descA, p.label label , (select l.label from location l, location_map_intersect i where l.id = i.location_id and i.map_id = p.id) location, deleted from "
                                + "map_info p " + ") where (" + filtrLabelA + " or " + filtrLocA + " ) and deleted is null order by label";
                mapsStmt = prepareStatement(mapsStmtSt);
                bindLikeTerms(mapsStmt, likeTerms, 2);
                mapsRslt = mapsStmt.executeQuery();
                int mapsCount = 0;
                while ((mapsRslt.next()) && (mapsCount < this.maxLines))
                {
                    int i = mapsRslt.getInt("id");

                    MapInfo me = new MapInfo(Integer.valueOf(i), mapsRslt.getString("labelA"), mapsRslt.getString("descA"), null, null, null, null, null);

                    query.addMapResult(i, me);
                    mapsCount++;
                }

                // unless unlinked locations are wanted, only locations linked to a map or picture are returned
                String locationsStmtSt = "SELECT * from " + "(SELECT l.deleted lDeleted, l.id, l.label, l.description, " + "(l.label ||' ('|| l.description ||')') labelDesc "
                        + ", m.id mid, m.label mlabel, m.description mdesc" + ", p.id pid, p.label plabel, p.description pdesc " + " from " + " location l "
                        + "left outer join location_picture_intersect as pl on pl.location_id = l.id " + "  "
                        + "left outer join location_map_intersect as ml on ml.location_id = l.id " + "  " + "left outer join picture_info as p on pl.picture_id = p.id " + "  "
                        + "left outer join map_info as m on ml.map_id = m.id " + " " + ") " + "a where (" + filtrLabelL + " or " + filtrLabelM + " or " + filtrLabelP + ") and "
                        + "(lDeleted IS NULL) and " + (!_include_unlinked
                                ? "((select count(location_id) from location_map_intersect where location_id = id and deleted is null) > 0"
                                        + " or (select count(location_id) from location_picture_intersect where location_id = id and deleted is null) > 0)"
                                : "(1=1)")
                        + " order by id, mid, pid";
                // Three filters are bound: location label, map label and picture label groups; for
                // terms a and b the six parameters are %a%, %b%, %a%, %b%, %a%, %b%.
                locationsStmt = prepareStatement(locationsStmtSt);
                bindLikeTerms(locationsStmt, likeTerms, 3);

                locationsRslt = locationsStmt.executeQuery();
                HashMap<Integer, Location> locations = new HashMap<Integer, Location>();
                while ((locationsRslt.next()) && (mapsCount < this.maxLines))
                {
                    Integer locationId = Integer.valueOf(locationsRslt.getInt("id"));

                    // A location appears once per linked map or picture, so the first row loads it
                    // and later rows only add their map or picture to the same object.
                    Location l = locations.get(locationId);
                    if (l == null)
                    {
                        l = getLocation(locationId, false);
                        locations.put(l.getId(), l);
                    }

                    // A null mid or pid means that side of the outer join had no link in this row.
                    if (locationsRslt.getString("mid") != null)
                    {
                        int id = locationsRslt.getInt("mid");
                        MapInfo me = new MapInfo(Integer.valueOf(id), locationsRslt.getString("mlabel"), locationsRslt.getString("mdesc"), null, null, null, null, null);

                        l.addMapInfo(me);
                    }
                    if (locationsRslt.getString("pid") != null)
                    {
                        int id = locationsRslt.getInt("pid");
                        PictureInfo picInfo = new PictureInfo(Integer.valueOf(id), locationsRslt.getString("plabel"), locationsRslt.getString("pdesc"), null, null, null, null, null);

                        l.addPictureInfo(picInfo);
                    }

                }
                // Locations are added once all rows are read, in the HashMap's iteration order
                // rather than the SQL order.
                for (Location l : locations.values())
                    query.addLocationResult(l.getId(), l);

            }
            catch (SQLException e)
            {
                log.error("SQL stmt failed", e);
            }
            finally
            {
                closeQueryAndResult(imagesRslt, imagesStmt);
                closeQueryAndResult(mapsRslt, mapsStmt);
                closeQueryAndResult(locationsRslt, locationsStmt);

            }
        }
        return query;
    }

    /**
     * The flag is handed on as the searchDescription argument, with no type restriction.
     */
    public synchronized DBQuery searchForLocation(DBQuery query, boolean _only_located_images)
    {
        return searchForLocation(query, _only_located_images, false, false);
    }

    /**
     * Binds the whole term list once per filter, starting at index 1. Example: %a% and %b% with
     * filterCount 2 give 1=%a%, 2=%b%, 3=%a%, 4=%b%, which fits SQL whose filters each hold one
     * placeholder per term in term order.
     */
    private static void bindLikeTerms(PreparedStatement stmt, List<String> likeTerms, int filterCount) throws SQLException
    {
        int index = 1;
        for (int f = 0; f < filterCount; f++)
        {
            for (String likeTerm : likeTerms)
            {
                stmt.setString(index++, likeTerm);
            }
        }
    }

	/**
	 * Outcome of setPosition: stored, skipped because a row with the same timestamp and creator
	 * exists, or the insert failed.
	 */
	public static enum PositionStatus { SAVED, IGNORED, FAILED };



	/**
	 * Adds up to 20 locations of the selected types to the query, whose labels contain
	 * all search terms of the query. If the query holds no term or only a wildcard,
	 * the locations are not filtered by their label.
	 */
	public synchronized DBQuery searchForLocation(DBQuery query, boolean searchDescription, boolean searchOnlyType0, boolean searchOnlyType1)
	{
		DBQuery returnvalue  = query;
		ResultSet rs = null;
		PreparedStatement st = null;
		String condition = " 1=1 ";
		String conditionOr = "";
		String conditionAnd = "";
		String conditionDesc = "";
		// Type ids the search is limited to; with both only-flags set the second wins and only
		// type 1 is searched.
		String ids = "0,1,2,3,4";

		String queryString ="";

		if(searchOnlyType0){
			ids = "0";
		}
		if(searchOnlyType1){
			ids = "1";
		}

		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separator;
			separator = conditionDesc == "" ? "" : " or ";
			// The OR groups decide which rows enter the inner query; the outer AND group then
			// keeps labels containing every term. With terms ab and cd, a label holding ab but not
			// cd passes the inner OR but fails the outer AND.
			conditionOr += ((conditionOr == "" ? "" : " or ") + "upper(label) like upper('%" + token + "%')");
			conditionDesc += (separator + "upper(description) like upper('%" + token + "%')");
			conditionAnd += ((conditionAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}
		if(queryString.equals("")){
			queryString = "*";
		}
		// Wildcard or empty input sets the outer filter and the description group to 1=1 while the
		// inner condition stays 1=1, so every location of the chosen types matches.
		if (queryString.equals("*") || queryString.equals("?") || queryString.equals("%")) {

			conditionAnd = " 1=1 ";
			conditionDesc= " 1=1 ";
		} else {
			condition = conditionOr;
		}


		if (returnvalue != null){
			if(!queryString.equals("")){
				try {
					// With descriptions, the inner query appends the description to the label in
					// parentheses, and the outer AND filter then runs on that combined text, so a
					// term found only in the description also satisfies it.
					if (searchDescription) {
						st = prepareStatement("SELECT * from "
								+ "(SELECT id, (label ||'     ('|| description ||')') label "
								+ "from location "
								+ "where type_id in ("+ids+") and (" + condition + " or " + conditionDesc + ")) "
								+ "where " + conditionAnd + " order by label");
					} else {
						st = prepareStatement("SELECT * from (SELECT id, label from location where type_id in ("+ids+") and (" + condition + ")) where " + conditionAnd + " order by label");
					}

					rs = st.executeQuery();

					// At most 20 rows are read, each loaded again through getLocation.
					for (int i = 0;rs.next() && i < 20; i++) {
						int id = rs.getInt("id");
						Location entry = getLocation(id);
						returnvalue.addLocationResult(id, entry);
					}
				} catch (SQLException sql_ex) {
					log.error("SQL stmt failed", sql_ex);
				} finally {
					closeQueryAndResult(rs, st);
				}
			}
		}

		return returnvalue;
	}

	/**
	 * Adds the location types with an id of at most 2 to the query, at most 20 entries.
	 */
	public synchronized DBQuery searchForLocationType(DBQuery query)
	{
		DBQuery returnvalue  = query;
		ResultSet rs = null;
		PreparedStatement st = null;



		if (returnvalue != null){
			try {
				st = prepareStatement("SELECT id, label from location_type where id <= 2 order by id");

				rs = st.executeQuery();

				for (int i = 0;rs.next() && i < 20; i++) {

					returnvalue.addLocationType(rs.getInt("id"), rs.getString("label"));
				}
			} catch (SQLException sql_ex) {
				log.error("SQL stmt failed", sql_ex);
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnvalue;
	}


	/**
	 * Reports whether a map_info row with this id exists; a null id or a query error gives false.
	 */
	protected synchronized boolean template(Integer mapInfoID)
	{
		ResultSet rs = null;
		PreparedStatement st = null;
		Integer rowCount = 0;
		if (mapInfoID != null){
			try {
				st = prepareStatement("SELECT count(id) idcount from map_info where id = '"+mapInfoID+"'");
				rs = st.executeQuery();
				while(rs.next()) {
					rowCount = rs.getInt("idcount");
				}
			} catch (SQLException sql_ex) {
				log.error("SQL stmt failed", sql_ex);
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return rowCount > 0;
	}

	/**
	 * Returns the list of maps for the location with id <code>locationId</code>.
	 * Maps marked as deleted are filtered out, if <code>returnDeleted</code> is false.
	 *
	 * The maps are loaded with all their versions.
	 *
	 * @param locationId the id of the location
	 * @param returnDeleted whether deleted maps are returned too
	 * @return the maps of the location
	 * @throws SQLException if the query fails
	 */
	public synchronized ArrayList<MapInfo> getMapInfosForLocation(Integer locationId, boolean returnDeleted) throws SQLException
	{
		ArrayList<MapInfo> returnval = new ArrayList<MapInfo>();
		if (locationId != null)
		{
			ResultSet rs = null;
			PreparedStatement st = null;
			try {

				// Soft-deleted links are included; returnDeleted filters only on the map's own
				// deleted mark.
				st = prepareStatement("SELECT map_id from location_map_intersect where location_id = ?;");
				st.setInt(1, locationId);
				rs = st.executeQuery();

				while(rs.next()) {
					int tempInt = rs.getInt("map_id");
					// Each map is loaded with all versions and their md5 sums, several queries per
					// map.
					MapInfo mi = getMapInfoAllVersions(tempInt);
					if(returnDeleted || !mi.isDeleted())
						returnval.add(mi);
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnval;
	}


	/**
	 * Returns live maps whose label or description contains any term, each loaded with all
	 * versions. Terms are embedded in the SQL with quotes doubled; wildcard or empty input matches
	 * every live map.
	 */
	public synchronized ArrayList<MapInfo> getMapsByString(DBQuery query) throws SQLException{

		ArrayList<MapInfo> returnval = new ArrayList<MapInfo>();

		if (query == null)
			query = new DBQuery();


		String termLabel = " 1=1 ";
		String termLabelOr = "";
		String termLabelAnd = "";
		String termDescription = "";
		String termLocation = "";
		String queryString ="";

		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorLabel;

			separatorDesc = termDescription == "" ? "" : " or ";
			separatorLoc = termLocation == "" ? "" : " or ";
			separatorLabel = termLabelOr == "" ? "" : " or ";
			termLabelOr += (separatorLabel + "upper(label) like upper('%" + token + "%')");
			termDescription += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			termLocation += (separatorLoc + "upper(location) like upper('%" + token + "%')");

			termLabelAnd += ((termLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}

		// A real search ORs the label group with the description group; the wildcard case makes
		// both 1=1.
		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			termLabel = termLabelOr;
		} else {
			termDescription = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			stSearch = prepareStatement( "SELECT id from map_info where (" + termLabel +" or " + termDescription + " ) and deleted is null");

			rsSearch = stSearch.executeQuery();

			while(rsSearch.next()) {
				int tempInt = rsSearch.getInt("id");
				MapInfo mi = getMapInfoAllVersions(tempInt);
				returnval.add(mi);
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;
	}


	/**
	 * Returns the list of pictures for the location with id <code>locationId</code>.
	 * Pictures marked as deleted are filtered out, if <code>returnDeleted</code> is false.
	 *
	 *
	 * @param locationId the id of the location
	 * @param returnDeleted whether deleted pictures are returned too
	 * @return the pictures of the location
	 * @throws SQLException if the query fails
	 */
	public synchronized ArrayList<PictureInfo> getPictureInfosForLocation(Integer locationId, boolean returnDeleted) throws SQLException
	{
		ArrayList<PictureInfo> returnval = new ArrayList<PictureInfo>();
		if (locationId != null)
		{
			ResultSet rs = null;
			PreparedStatement st = null;
			try {

				// Soft-deleted links are included; returnDeleted filters only on the picture's own
				// deleted mark, and each picture is loaded with all versions.
				st = prepareStatement( "SELECT picture_id from location_picture_intersect where location_id = ?;");
				st.setInt(1, locationId);
				rs = st.executeQuery();

				PictureInfo tempmi = null;
				while(rs.next()) {
					int picID = rs.getInt("picture_id");
					tempmi = getPictureInfoAllVersions(picID);
					if(returnDeleted || !tempmi.isDeleted())
						returnval.add(tempmi);
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnval;
	}


	/**
	 * Returns live pictures whose label or description contains any term, each loaded with all
	 * versions; terms are embedded with quotes doubled, and wildcard or empty input matches every
	 * live picture.
	 */
	public synchronized ArrayList<PictureInfo> getPicturesByString(DBQuery query) throws SQLException{

		ArrayList<PictureInfo> returnval = new ArrayList<PictureInfo>();

		if (query == null)
			query = new DBQuery();

		String termLabel = " 1=1 ";
		String termLabelOr = "";
		String termLabelAnd = "";
		String termDescription = "";
		String termLocation = "";
		String queryString ="";
		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorLabel;

			separatorDesc = termDescription == "" ? "" : " or ";
			separatorLoc = termLocation == "" ? "" : " or ";
			separatorLabel = termLabelOr == "" ? "" : " or ";
			termLabelOr += (separatorLabel + "upper(label) like upper('%" + token + "%')");
			termDescription += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			termLocation += (separatorLoc + "upper(location) like upper('%" + token + "%')");

			termLabelAnd += (((termLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')"));
		}

		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			termLabel = termLabelOr;
		} else {
			termDescription = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			stSearch = prepareStatement( "SELECT id from picture_info where (" + termLabel + " or " + termDescription + " ) and deleted is null");
			rsSearch = stSearch.executeQuery();

			PictureInfo pic = null;
			while(rsSearch.next()) {
				int picID = rsSearch.getInt("id");

				pic = getPictureInfoAllVersions(picID);
				returnval.add(pic);
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;

	}

	/**
	 * Hex MD5 of a byte array; an in-memory stream raises no IOException, so the catch is not
	 * reached in practice.
	 */
	public static String createMd5Sum(byte[] data) {

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		String returnval = null;
		try {
			returnval = CadmsDB.createMd5Sum(bais);
		} catch (IOException e) {
			log.error("this event should never occur as it is a ByteArrayInputStream instance", e); //$NON-NLS-1$
		}
		return returnval;
	}

	/**
	 * Reads the stream to its end in 4 KiB chunks, closes it, and returns the digest as 32
	 * lowercase hex digits. The caller must not reuse the stream afterwards; a JVM without MD5
	 * causes a RuntimeException.
	 */
	public static String createMd5Sum(InputStream in) throws IOException {


		MessageDigest md;
		try {
			byte[] buf = new byte[4096];

			md = MessageDigest.getInstance("MD5");
			md.reset();


			int nread = in.read(buf);
			// With a non-empty buffer read never returns 0; it returns -1 at the end, so the loop
			// stops only at end of stream.
			while (nread > 0) {
				md.update(buf, 0, nread);
				nread = in.read(buf);
			}
			in.close();

			byte[] digest = md.digest();
			// Signum 1 makes the digest a non-negative number, so a set high bit does not produce
			// a minus sign.
			BigInteger bi = new BigInteger(1, digest);


			String returnval = bi.toString(16);

			// pad with leading zeros to 32 hex digits
			if (returnval.length() < MD5_HASH_LENGTH) {
				// Leading zero bytes vanish in the BigInteger rendering; for a 30-digit result the
				// last 30 template characters are replaced, keeping 2 leading ones.
				returnval = new StringBuilder(MD5_TEMPLATE).replace(MD5_HASH_LENGTH - returnval.length(), MD5_HASH_LENGTH, returnval).toString();

			}


			return returnval;
		} catch (NoSuchAlgorithmException e) {
			log.fatal("Error computing MD5 sum", e); //$NON-NLS-1$
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the file list for the passed file info objects
	 * @param pi the picture info object
	 * @param mi the map info object
	 * @return the file list with the md5 sums of the files of all versions of the picture and the map
	 * @throws SQLException if a problem occurs fetching the md5 sums from the database
	 */
	protected synchronized SynchronizationFileList getFileListOfPictureOrMap(PictureInfo pi, MapInfo mi) throws SQLException {

		SynchronizationFileList returnval = new SynchronizationFileList();

		Date picDate = pi != null ? pi.getCreatedTimestamp() : null ;
		Date mapDate = mi != null ? mi.getCreatedTimestamp() : null ;


		ResultSet rs = null;
		PreparedStatement st = null;

		// Collects the md5 sums of the files of all versions of the picture with this creation
		// timestamp; two versions sharing one file add its sum twice.
		if(picDate != null){
			try {

				st = prepareStatement( "SELECT f.md5sum from picture_files f, picture_version v where v.picture_file_id = f.id and v.pictures_id = (select id from picture_info where created = ?);");
				st.setTimestamp(1, new Timestamp(picDate.getTime()));
				rs = st.executeQuery();

				while(rs.next()) {

					returnval.addPictureFile(rs.getString("md5sum"));
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		if(mapDate != null){
			// The variables are reset so the finally block of the second query closes only its own
			// objects.
			rs = null;
			st = null;
			try {

				st = prepareStatement( "SELECT f.md5sum from map_files f, map_versions v where v.map_file_id = f.id and v.maps_id = (select id from map_info where created = ?) ;");
				st.setTimestamp(1, new Timestamp(mapDate.getTime()));
				rs = st.executeQuery();

				while(rs.next()) {

					returnval.addMapFile(rs.getString("md5sum"));
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}
		return returnval;
	}

	public synchronized boolean existsTrack(Date trackandtime, UUID from) throws SQLException{
		return (getTrack(trackandtime, from, false) != null);
	}

	public synchronized TrackStore getTracks() throws SQLException{
		return getTracks(true, null);
	}

	public synchronized TrackStore getTracks(DBQuery query) throws SQLException{
		return getTracks(true, query);
	}

	/**
	 * Builds a TrackStore of non-deleted tracks that have a location, newest first, matching terms
	 * against the creator UUID text or the location label. Each track is then loaded on its own,
	 * with or without its positions.
	 */
	private synchronized TrackStore getTracks(boolean includePositions, DBQuery query) throws SQLException{

		TrackStore returnval = new TrackStore();

		if(query == null){
			query = new DBQuery();
		}

		String trackCondition = " 1=1 ";
		String trackCreatedFromOr = "";
		String trackLabelOr = "";
		String trackLabelAnd = "";
		String trackDescriptionOr = "";
		String queryString ="";
		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorTrack;

			separatorDesc = trackDescriptionOr == "" ? "" : " or ";
			separatorLoc = trackCreatedFromOr == "" ? "" : " or ";
			separatorTrack = trackLabelOr == "" ? "" : " or ";

			trackLabelOr += (separatorTrack + "upper(label) like upper('%" + token + "%')");
			trackDescriptionOr += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			trackCreatedFromOr += (separatorLoc + "upper(created_from) like upper('%" + token + "%')");
			trackLabelAnd += ((trackLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}

		// A real search ORs the creator group with the label group; a wildcard or empty query
		// makes both sides 1=1.
		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			trackCondition = trackCreatedFromOr;
		} else {
			trackLabelOr = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			// p.tracktime = p.timestamp picks the position recorded at the track's start time, so
			// each track yields at most one row, and only tracks with such a position appear; the
			// join on location_id leaves out tracks without a location.
			stSearch = prepareStatement( "SELECT * from (SELECT p.tracktime, p.created_from, l.label from positions p, track_info t, location l where (t.location_id = l.id and t.tracktime = p.tracktime and t.created_from = p.created_from and p.tracktime = p.timestamp and t.deleted is null)) "
					+ "where (" + trackCondition + "  or " + trackLabelOr + ") order by tracktime desc;");

			rsSearch = stSearch.executeQuery();

			while(rsSearch.next()) {
				Timestamp tc = rsSearch.getTimestamp("tracktime");
				UUID created_from = UUID.fromString(rsSearch.getString("created_from"));
				returnval.addTrack(getTrack( sqlTimestampToDate(tc), created_from, includePositions));
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;

	}

	public synchronized TrackStore getTracksWithoutPositions() throws SQLException{
		return getTracks(false, null);
	}

	public synchronized Track getTrack(Date trackandtime, UUID from) throws SQLException{
		return getTrack(trackandtime, from, true);
	}

	protected synchronized Track getTrackWithoutPositions(Date trackandtime, UUID from) throws SQLException{
		return getTrack(trackandtime, from, false);
	}

	/**
	 * Returns a Track whenever time and creator are given, even if no position matches. Positions
	 * are attached only when requested, and the location only when at least one position exists.
	 * Time and UUID are embedded in the SQL text.
	 */
	private synchronized Track getTrack(Date trackandtime, UUID from, boolean getPositions) throws SQLException{


		Track returnval = null;
		if(trackandtime == null || from == null)
			return returnval;


		ResultSet rsTrack = null;
		PreparedStatement stTrack = null;
		try {


			returnval = new Track(trackandtime, from);

			// Timestamp.toString gives the JDBC form yyyy-mm-dd hh:mm:ss.fffffffff, which H2 reads
			// as a timestamp literal.
			stTrack = prepareStatement( "SELECT timestamp, longitude, latitude, altitude from positions where tracktime = '" + new Timestamp(trackandtime.getTime()) 	+ "' and created_from = '" + from + "';");


			Position temppos = null;
			rsTrack = stTrack.executeQuery();

			boolean hasPositions = false;

			while(rsTrack.next()) {
				Date posTimestamp = sqlTimestampToDate(rsTrack.getTimestamp("timestamp"));
				if (getPositions) {
					temppos = new Position(posTimestamp, trackandtime, from, rsTrack.getDouble("longitude"), rsTrack.getDouble("latitude"), rsTrack.getDouble("altitude"));
					returnval.addPosition(temppos);
				}
				hasPositions = true;
			}

			if (hasPositions)
			{
				Location l = getTrackLocation(trackandtime, from);
				if(l != null)
					returnval.setLocation(l);
			}
		} finally {
			closeQueryAndResult(rsTrack, stTrack);
		}
		return returnval;
	}

	/**
	 * Returns the location linked in track_info for this start time and creator; the last row wins
	 * and no row gives null.
	 */
	private synchronized Location getTrackLocation(Date tracktime, UUID from) throws SQLException
	{
		ResultSet rsTrack = null;
		PreparedStatement stTrack = null;

		Location returnval = null;
		Integer locationId = null;

		if (tracktime != null && from != null){

			try {
				stTrack = prepareStatement( "SELECT location_id from track_info where tracktime = '"
						+ new Timestamp(tracktime.getTime()) + "' and created_from = '" + from + "';");

				rsTrack = stTrack.executeQuery();

				Location temploc = null;

				while(rsTrack.next()) {
					locationId = rsTrack.getInt("location_id");
					if (locationId != null){
						temploc = this.getLocation(locationId);

					}
				}
				returnval = temploc;

			} finally {
				closeQueryAndResult(rsTrack, stTrack);
			}
		}

		return returnval;
	}

	/**
	 * Looks a position up by its timestamp and creator, which together identify it, and reads the
	 * track time back from the row; null arguments or no row give null.
	 */
	private Position getPosition(Date tracktime, UUID from) throws SQLException
	{
		ResultSet rsPosition = null;
		PreparedStatement stPosition = null;

		Position returnval = null;
		if (tracktime != null && from != null){

			try {
				stPosition = prepareStatement( "SELECT tracktime, longitude, latitude, altitude from positions where timestamp = '"
						+ new Timestamp(tracktime.getTime()) + "' and created_from = '" + from + "';");


				Position temppos = null;
				rsPosition = stPosition.executeQuery();

				while(rsPosition.next()) {
					temppos = new Position(tracktime, sqlTimestampToDate(rsPosition.getTimestamp("trackTime")), from, rsPosition.getDouble("longitude"), rsPosition.getDouble("latitude"), rsPosition.getDouble("altitude"));
				}
				returnval = temppos;
			} finally {
				closeQueryAndResult(rsPosition, stPosition);
			}
		}

		return returnval;
	}

	/**
	 * Inserts the track_info row for a track start. A given location is resolved by creation
	 * timestamp and inserted first when missing, so a synced track can bring its location along;
	 * without one the location_id column is left out. Not committed here.
	 */
	protected synchronized void setTrackInfo(Date tracktime, UUID createdFrom, Location location) throws Exception
	{
		PreparedStatement st = null;

		String sql;

		Integer locationId = null;


		// create sql depending on whether a location is set
		if (location != null) {
			locationId = this.getLocationId(location.getCreatedTimestamp());

			// If location is not in db, insert it
			if(locationId == null){
				locationId = insertLocationIntoDatabase(location);
			}

			sql = "INSERT INTO track_info (tracktime, created_from, location_id) VALUES (?, '" + createdFrom + "', ?)";
		} else {
			sql = "INSERT INTO track_info (tracktime, created_from) VALUES (?, '" + createdFrom + "')";
		}


		try {
			// create statement
			st = prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(tracktime.getTime()));
			if (location != null) {
				st.setInt(2, locationId);
			}

			// execute
			st.executeUpdate();
		} finally {
			// close statement
			closeQueryAndResult(null, st);
		}
	}

	/**
	 * Writes the track info once, just before the first position, so a track without positions
	 * writes nothing. Every position must be new: a duplicate (IGNORED) or a failed insert throws
	 * and leaves the rows already written in the open transaction.
	 */
	protected synchronized void setTrack(Track track) throws Exception{
		// write the track info with the first position, then all positions
		boolean isFirst = true;
		for (Position pos : track.getPositions()) {
			if (isFirst) {
				setTrackInfo(track.getTrackTimeStamp(), track.getCreatedFrom(), track.getLocation());
			}
			PositionStatus saved = setPosition(pos);
			if(saved != PositionStatus.SAVED)
				throw new RuntimeException("could not save position: " + pos);

			isFirst = false; //first was written to db
		}
	}

    /**
     * saves the given position to the database if no position with the same timestamp and creator exists there.
     * @param position
     * @return SAVED if inserted, IGNORED if it already exists and FAILED if the insert failed
     */
    public synchronized PositionStatus setPosition(Position position) {
        // Checks for an existing row with the same timestamp and creator first; if that lookup
        // fails, it is logged and the insert is still attempted.
        PositionStatus retVal = PositionStatus.FAILED;

        Position dbPos = null;
        try {
            dbPos = getPosition(position.getTimestamp(), position.getCreatedFrom());
        } catch (SQLException e1) {
            log.error("could not check if position exists in database", e1);
        }

        if (dbPos == null) {
            retVal = insertPosition(position) ? PositionStatus.SAVED : PositionStatus.FAILED;

        } else {
            retVal = PositionStatus.IGNORED;
            String posKey = position.getTimestamp() + " " + position.getCreatedFrom();
            log.warn("position with same primary key exists in database " + posKey );
        }


        return retVal;
    }

    /**
     * inserts the given position into the database.
     * @param position position to insert.
     * @return true if op was successful and false if not
     */
    private boolean insertPosition(Position position) {
        // Returns false instead of throwing, so setPosition can map the outcome to FAILED; nothing
        // is committed.
        PreparedStatement psGetPos = null;
        boolean retVal = false;

        try {
            UUID created = position.getCreatedFrom();
            String insertPos = "INSERT INTO positions (timestamp, tracktime, created_from, longitude, latitude, altitude) " +
                "VALUES (?, ?, '" + created + "', ?, ?, ?)";
            psGetPos = prepareStatement(insertPos);

            psGetPos.setTimestamp(1, new Timestamp(position.getTimestamp().getTime()));
            psGetPos.setTimestamp(2, new Timestamp(position.getTrackTime().getTime()));
            psGetPos.setDouble(3, position.getLongitude());
            psGetPos.setDouble(4, position.getLatitude());
            psGetPos.setDouble(5, position.getAltitude());

            psGetPos.executeUpdate();
            retVal = true;
        } catch (SQLException e) {
            log.error("could not insert position into database " + position, e);
        } finally {
            closeQueryAndResult(null, psGetPos);
        }

        return retVal;
    }

    // UTIL ************************************************

    /** helper to shorten many concurrent finishing tasks of Query processing.
     * @param resultSet closes it if not null
     * @param preparedStatements closes it if not null*/
    public void closeQueryAndResult(ResultSet resultSet, Statement preparedStatements) {
        GeneralDatabase.closeSafely(preparedStatements,resultSet);
    }


    // DELETE FROM DATABASE ************************************************


    /**
     * deletes a Map File if the Map File is not linked anymore from a MAP_VERSION object. Otherwise it does nothing.
     * @param mapFileId id of the Map File to be deleted
     * @throws Exception
     */
    private void deleteMapFile(int mapFileId) throws Exception {
            ResultSet rs = null;
            PreparedStatement psFileQuery = null;
            PreparedStatement psDeleteQuery = null;

            try {
                psFileQuery = prepareStatement("SELECT count(id) count from MAP_VERSIONS where map_file_id = ?;");
                psFileQuery.setInt(1,mapFileId);
                rs = psFileQuery.executeQuery();

                int count = 0;
                while(rs.next()) {
                    count = rs.getInt("count");
                }

                // The file row is removed only when no version points at it, because setMapFile
                // reuses one file row for identical bytes and versions of other maps may still
                // share it.
                if (count == 0) {
                    psDeleteQuery = prepareStatement("DELETE from MAP_FILES where id = ?;");
                    psDeleteQuery.setInt(1,mapFileId);
                    psDeleteQuery.addBatch();
                    psDeleteQuery.executeBatch();
                }
            } finally {
                closeQueryAndResult(rs, psFileQuery);
                closeQueryAndResult(null, psDeleteQuery);
            }
    }

    /**
     * deletes a Picture File if the Picture File is not linked anymore from a PICTURE_VERSION object. Otherwise it does nothing.
     * @param pictureFileId id of the Picture File to be deleted
     * @throws Exception
     */
    private void deletePictureFile(int pictureFileId) throws Exception {
        ResultSet rs = null;
        PreparedStatement psFileQuery = null;
        PreparedStatement psDeleteQuery = null;

        try {
            psFileQuery = prepareStatement("SELECT count(id) count from PICTURE_VERSION where picture_file_id = ?;");
            psFileQuery.setInt(1,pictureFileId);
            rs = psFileQuery.executeQuery();

            int count = 0;
            while(rs.next()) {
                count = rs.getInt("count");
            }

            // Same reference check for picture files, which are shared through md5 deduplication.
            if (count == 0) {
                psDeleteQuery = prepareStatement("DELETE from PICTURE_FILES where id = ?;");
                psDeleteQuery.setInt(1,pictureFileId);
                psDeleteQuery.addBatch();
                psDeleteQuery.executeBatch();
            }
        } finally {
            closeQueryAndResult(rs, psFileQuery);
            closeQueryAndResult(null, psDeleteQuery);
        }
    }

    /**
     * deletes a picture with all its fields like referenced files and groups and location relation (intersect) if not shared.
     * @param picture information object with formally created timestamp as identification of picture
     * @throws Exception
     */
    public synchronized void deletePicture(PictureInfo picture) throws Exception {

        // Resolves the stored picture by creation timestamp, so a synced copy with a different
        // local id is still found.
        picture = getPictureInfo(picture.getCreatedTimestamp());
        if (picture.getId() != null) { deletePicture(picture.getId()); }
    }

    /**
     * deletes a picture with all its fields like referenced files and groups and location relation (intersect) if not shared.
     * @param pictureId id of picture details to be deleted
     * @throws Exception
     */
    public synchronized void deletePicture(int pictureId) throws Exception {
        // Loads the info with its newest version; then links are soft-deleted, versions
        // hard-deleted, files dropped once unreferenced, and the info row soft-deleted before the
        // commit.
        PictureInfo picture = getPictureInfo(pictureId);

        if (picture != null) {
            //delete intersect to Location
            deleteLocationIntersectOfPictureInfo(picture, true);

            //first of all delete dependent items
            deletePictureVersions(picture);

            //delete Files if the last one is deleted - method does it automatically
            for (Picture version: picture.getPictureVersionsAll()) {
                deletePictureFile(version.getFileId());
            }

            //delete PictureInfo itself
            deletePictureInfo(picture, true);

            // Each picture delete commits by itself, so a caller looping over several pictures is
            // not atomic.
            commit();
        }
    }

    /**
     * delete a map with all its fields like files and groups if not shared.
     * @param map
     * @throws Exception
     */
    public synchronized void deleteMap(MapInfo map) throws Exception {
        // Resolves the stored map by creation timestamp before deleting by local id.
        map = getMapInfo(map.getCreatedTimestamp());
        if (map.getId() != null) { deleteMap(map.getId()); }
    }

    /**
     * delete a map with all its fields like files and groups if not shared.
     * @param mapId id of map details to be deleted
     * @throws Exception
     */
    public synchronized void deleteMap(int mapId) throws Exception {
        MapInfo map = getMapInfo(mapId);
        // A map already marked deleted is skipped, so repeating the delete changes nothing.
        if (map != null && !map.isDeleted()) {
            //delete intersect to Location
            deleteLocationIntersectOfMapInfo(map, true);

            //first of all delete dependent items
            deleteMapVersions(map);

            //delete Files if the last one is deleted - method does it automatically
            for (DbMap version: map.getMapVersionsAll()) {
                deleteMapFile(version.getFileId());
            }

            //delete MapInfo itself
            deleteMapInfo(map, true);
            commit();
        }
    }

    /**
     * deletes the specified loaction and all assigned pictures and maps from database and all which is not used by other instances.
     * @param locationId
     * @throws Exception
     */
    public synchronized void deleteLocation(int locationId) throws Exception {

        //delete all belonging maps and their assigned files
        for (MapInfo map: getMapInfosForLocation(locationId, true)) {
            // Maps and pictures are fetched including deleted ones, and deleteMap skips those
            // already deleted; each deletion commits by itself before the location is marked.
            deleteMap(map.getId());
        }

        //delete all belonging pictures and their assigned files
        for (PictureInfo picture: getPictureInfosForLocation(locationId, true)) {
            deletePicture(picture.getId());
        }

        Location location = getLocation(locationId);
        // The location row is soft-deleted: updateLocation writes its current values back with
        // deleted set to now, and its parent and child links remain.
        updateLocation(location, true);

        commit();
    }

    // SAVE TO DATABASE ************************************************

    /**
     * Saves the given PositionTrack to the database.
     *
     * @param positionTrack
     * @param create        passed on to the track when its positions are saved.
     * @return true if ok and false if db failed
     */
    public synchronized boolean savePositionTrack(PositionTrack positionTrack, boolean create) {
        boolean result = false;

        // The track is tied to the location id held in the shared state; without one nothing is
        // saved and false is returned.
        Integer locationId = this.state.getLocationId();
        if (locationId != null) {
            Location locationDb = getLocation(locationId);

            Track track = new Track(this, null, null, positionTrack.getDeviceId());
            track.setLocation(locationDb);
            track.enableDb();
            result = track.setPositionTrack(positionTrack, create);

        } else {
            log.error("track cannot be saved, DB state does not contain a location ID.");
        }

        return result;
    }public synchronized boolean deletePositionTrack(Track track) {
        // Identifies the track by its start time and creator.
        return deletePositionTrack(track.getTrackTimeStamp(), track.getCreatedFrom());
    }

    /**
     * delete the positions for the given timestamp.
     * @param trackTime
     * @return
     */
    public synchronized boolean deletePositionTrack(Date trackTime, UUID createdFrom) {
        boolean result = false;

        try {
            // Commits on success; an SQLException rolls back the whole open transaction and gives
            // false.
            deleteTrack(trackTime, createdFrom);
            commit();
            result = true;
        } catch (SQLException e) {
            rollback();
            e.printStackTrace();
        }

        return result;

    }

    /**
     * deletes the data of a track belonging to the given track time and created from device identification.
     * It does not delete the TrackInfo itself but only sets it as deleted.
     **
     * @param trackTime
     * @param createdFrom
     * @throws SQLException
     */
    private void deleteTrack(Date trackTime, UUID createdFrom) throws SQLException {
        if (trackTime == null || createdFrom == null) {
            return;
        }

       	ResultSet rs = null;
        PreparedStatement psFileQuery = null;
        PreparedStatement psDeleteQuery = null;

        try {
            // Positions are hard-deleted only when a non-deleted track_info row exists; the
            // finally block marks the info deleted in every case, also when the count was zero or
            // a query failed.
            psFileQuery = prepareStatement("SELECT count(tracktime) count from track_info where tracktime = ? and created_from = '" + createdFrom +  "' and deleted is null;");
            psFileQuery.setTimestamp(1, new Timestamp(trackTime.getTime()));
            rs = psFileQuery.executeQuery();

            int count = 0;
            while(rs.next()) {
                count = rs.getInt("count");
            }

            if (count > 0) {
                psDeleteQuery = prepareStatement("DELETE from positions where tracktime = ? and created_from = '" + createdFrom +  "';");
                psDeleteQuery.setTimestamp(1, new Timestamp(trackTime.getTime()));
                psDeleteQuery.addBatch();
                psDeleteQuery.executeBatch();
            }
        } finally {
            closeQueryAndResult(rs, psFileQuery);
            closeQueryAndResult(null, psDeleteQuery);
            this.setTrackInfoDeleted(trackTime, createdFrom, true);
        }
    }

    /**
     * set the track info as deleted.
     **
     * @param trackTime
     * @param createdFrom
     * @param delete if to set as deleted or undeleted.
     * @throws SQLException
     */
    private void setTrackInfoDeleted(Date trackTime, UUID createdFrom, boolean delete) throws SQLException {

        Date date = new Date();

        if (trackTime == null || createdFrom == null) {
            return;
        }

        PreparedStatement psDeleteQuery = null;

        try {
            psDeleteQuery = prepareStatement("UPDATE track_info SET " +
                    " deleted = ? where tracktime = ? and created_from = '" + createdFrom +  "';");

            // delete false writes NULL, undoing an earlier deletion.
            if (delete) {
                psDeleteQuery.setTimestamp(1,new Timestamp(date.getTime()));
            } else {
                psDeleteQuery.setTimestamp(1, null);
            }
            psDeleteQuery.setTimestamp(2, new Timestamp(trackTime.getTime()));

            psDeleteQuery.executeUpdate();

        } finally {
            closeQueryAndResult(null, psDeleteQuery);
        }
    }


    //POI

    public synchronized List<POI> getPoisOfCategory(PoiCategory poiCategory) throws SQLException {
        // Delegates to the POI model's own loader for the category.
        return POI.getInstances(poiCategory);
    }

    /**
     * Finds non-deleted POIs whose label, category label, category description or additional info
     * with function id 1 matches the terms, ranks them by an interest score and stores the results
     * in the query. The score adds the match counts of five subqueries, and the CONCAT column
     * lists the matching texts. Terms are bound as LIKE parameters, only POIs that POI.getInstance
     * can load are kept, and SQL errors propagate; otherwise true is returned.
     */
    public synchronized boolean searchPois(POIQuery q) throws SQLException {

        boolean retVal = true;
        long start = System.currentTimeMillis();
        ArrayList<POIQueryResult> results = new ArrayList<POIQueryResult>();

        // The query's concatenation word decides whether contains fragments are joined by AND or
        // OR; prefix fragments always use OR.
        String delimiter =  sqlConcatenation(q.getConcatenaton());
        String terms = "";
        List<String> prefixParams = new ArrayList<String>();
        List<String> containsParams = new ArrayList<String>();
        boolean matchAll = false;
        String searchTermPoiPrefix = "";
        String searchTermCategoryPrefix = "";
        String searchTermPoiContains = "";
        String searchTermCategoryContains = "";
        String searchTermDescription = "";


        for (String term: q.getTerms()) {
            terms += term;
            prefixParams.add(term + "%");
            containsParams.add("%" + term + "%");
            // orContains is recomputed from the description group right after; both groups grow in
            // step, so the value is the same.
            String orContains = (searchTermPoiContains == "")?"":delimiter;
            String orBegin = (searchTermPoiContains == "")?"":" or ";

            orContains = (searchTermDescription == "")?"":delimiter;

            // Example with terms ab and cd under AND: the contains fragment becomes upper(q.label)
            // like upper(?) and upper(q.label) like upper(?), bound to %ab% and %cd%, while the
            // prefix fragment uses or and is bound to ab% and cd%.
            searchTermPoiPrefix += orBegin + "upper(q.label) like upper(?)";
            searchTermCategoryPrefix += orBegin + "upper(pois.label) like upper(?)";
            searchTermPoiContains += orContains + "upper(q.label) like upper(?)";
            searchTermCategoryContains += orContains + "upper(pois.label) like upper(?)";
            searchTermDescription += orContains + "upper(q.description) like upper(?)";
        }

        // A wildcard makes the POI-contains and description fragments match everything and drops
        // their parameters. For a single wildcard term the category-contains and prefix fragments
        // keep their placeholders and stay bound with containsParams and prefixParams; they become
        // 1=1 only when there are no terms.
        if (terms.equals("*")
            || terms.equals("?")
            || terms.equals("%")
            || terms.equals("")) {
            searchTermPoiContains = " 1=1 ";
            searchTermDescription = " 1=1 ";
            matchAll = true;
            // with no terms at all the remaining fragments are empty and have no parameters
            if (prefixParams.isEmpty()) {
                searchTermCategoryContains = " 1=1 ";
                searchTermPoiPrefix = " 1=1 ";
            }
        }
        List<String> poiContainsParams = matchAll ? new ArrayList<String>() : containsParams;


        ResultSet rs = null;
        PreparedStatement ps = null;

        try {

            String sel;

            sel = "SELECT pois.id  id, (SELECT count(a.label) from poi a where a.id = pois.id and (" + searchTermCategoryContains + ")) " +
                  "+ (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + "))" +
                  "+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and (" + searchTermPoiContains +  ")) " +
                  "+ (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiPrefix + "))" +
                  "+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and (" + searchTermPoiPrefix +  "))  interest, " +
                  " CONCAT " +
                  "(" +
                  "(SELECT a.label from poi a where a.id = pois.id and (" + searchTermCategoryContains + ")) , " +
                  "'; ' , " +
                  "(SELECT q.label from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + ")) , " +
                  "'; ' , " +
                  "(SELECT q.description from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermDescription + ")) , " +
                  "'; ' , " +
                  "(SELECT GROUP_CONCAT(DISTINCT q.label ORDER BY i.poi_id SEPARATOR '; ') from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and (" + searchTermPoiContains + ") GROUP BY i.poi_id )" +
                  ") " +
                  "searchterm " +
                  "from (" +
                    "SELECT DISTINCT id, label, description from ( " +
                        "SELECT q.id id, q.label label, q.description description from poi q where q.deleted is NULL and (" + searchTermPoiContains + ")  union  " +
                        "SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + ")  union  " +
                        "SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermDescription + ")  union  " +
                        "SELECT i.poi_id id, p.label label, p.description description from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and (" + searchTermPoiContains + ")  )" +
                        "  order by label, description) pois order by interest desc, label";

            ps = prepareStatement(sel);
            int idx = 1;
            // Binding follows the fragment order in the SQL text: category contains, POI contains
            // twice, prefix twice, category contains, then seven POI-contains or description
            // fragments, which share the contains values. An empty list binds nothing, keeping
            // indexes aligned with fragments reduced to 1=1.
            idx = bindLikeParams(ps, idx, containsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, prefixParams);
            idx = bindLikeParams(ps, idx, prefixParams);
            idx = bindLikeParams(ps, idx, containsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            bindLikeParams(ps, idx, poiContainsParams);
            rs = ps.executeQuery();

            while (rs.next()) {
                int id = rs.getInt("id");
                int interest = rs.getInt("interest");
                String searchterm = rs.getString("searchterm");

                // A POI that cannot be loaded is left out of the results.
                POI poi = POI.getInstance(id);
                POIQueryResult r = new POIQueryResult(poi, interest, searchterm);

                if (poi != null) {
                    results.add(r);
                }
            }
        } finally {
            closeQueryAndResult(rs, ps);
        }

        q.setPoiResult(results);

        long end = System.currentTimeMillis() - start;

        log.info("search completed (" + end + "ms): " + q.toString());

        return retVal;
    }

    /**
     * Maps and or && (trimmed, case-insensitive for the word) to " and "; null, or, and anything
     * else give " or ". Example: " AND " yields " and ".
     */
    private static String sqlConcatenation(String concatenation) {
        String c = concatenation == null ? "" : concatenation.trim();
        return (c.equalsIgnoreCase("and") || c.equals("&&")) ? " and " : " or ";
    }

    /**
     * Binds the values in order from index and returns the next free index, so consecutive calls
     * chain.
     */
    private static int bindLikeParams(PreparedStatement ps, int index, List<String> values) throws SQLException {
        for (String v : values) {
            ps.setString(index++, v);
        }
        return index;
    }


    // AOS ***************************************

    public synchronized List<ValueOccurence> computeAdditionalInfoLabelFrequency(AddInfoFunction...functions) {
        List<ValueOccurence> retVal = new ArrayList<ValueOccurence>();
        ResultSet countRs = null;
        PreparedStatement countSt = null;
        try {
            // Counts additional_info rows per label among the given functions, most frequent
            // first. A failing query is logged and rethrown as SqlLoadingException, which must be
            // unchecked since the method declares no exception.
            String statement = "SELECT label, count(*) count FROM additional_info "+
                    "WHERE function_id " + AbstractDbItem.createInClause(functions) + " "+
                    "GROUP BY label "+
                    "ORDER BY count DESC";
            countSt = prepareStatement(statement);
            countRs = countSt.executeQuery();
            while(countRs.next()) {
                String label = countRs.getString("label");
                int count = countRs.getInt("count");
                retVal.add( new ValueOccurence(label,count) );
            }
        }catch(SQLException e) {
            log.error("could not count frequcence of additional_info labels with functions: "+functions,e);
            throw new SqlLoadingException(e);
        }finally{
            getInstance().closeQueryAndResult(countRs, countSt);
        }

        return retVal;
    }

    // NEUTRAL MODEL ***************************************

    public List<MimeType> getMimeTypeList() throws SQLException {
        // These accessors delegate to the model classes' own loaders.
        return MimeType.getInstances();
    }
    public List<FileFunction> getFileFunctions() throws SQLException {
        return FileFunction.getInstances();
    }
    public List<AddInfoFunction> getAddInfoFunctionList() throws SQLException {
        return AddInfoFunction.getInstances();
    }
    public List<PoiActionType> getPoiActionList() throws SQLException {
        return PoiActionType.getInstances();
    }


    // Edge Type AOS ***************************************

    public boolean saveGraph(Graph e) throws Exception{
        // Delegates to the graph's own save; deleteGraph and getGraphs likewise delegate to the
        // Graph class.
        return e.save();
    }

    public boolean deleteGraph(Graph e) throws SQLException{
        return e.delete();
    }
    public List<Graph> getGraphs() throws SQLException {
        return Graph.getInstances();
    }

    public List<PoiStatusType> getPoiStatusList() throws SQLException{
        return PoiStatusType.getInstances();
    }

    //OTHERS

    public boolean isAlive() {
        return true;
    }

    /** contains the information and functionality about the amount of occurence of one string value.*/
    public static class ValueOccurence implements Comparable<ValueOccurence> {
        /**
         * Immutable pair of a text and how often it occurs.
         */
        private final String value;
        private final int occurrence;
        public ValueOccurence(String value, int occurrence) {
            this.value = value;
            this.occurrence = occurrence;
        }
        public int getOccurence() {
            return occurrence;
        }
        public String getValue() {
            return value;
        }
        /**
         * Orders by occurrence ascending and ignores the text: 3 sorts before 7, and two entries
         * with equal counts compare as 0 even when their texts differ, so a TreeSet would keep
         * only one of them.
         */
        @Override
        public int compareTo(ValueOccurence o) {
            if (this.occurrence < o.occurrence) return -1;
            if (this.occurrence == o.occurrence) return 0;
            else return 1;
        }
    }
}
