/*
 * Copies the contents of a connected H2 CADMS database into a new SQLite file, one table at a
 * time. The constructor checks its inputs, loads the SQLite JDBC driver and opens one connection
 * with auto-commit turned off. export first builds the schema from a DDL resource, then calls one
 * copy method per table in a fixed order, and closes the connection when it finishes. Each copy
 * method reads rows from H2 through h2Db, wraps them in ResultSetWithObjects and writes one
 * DataManipulationStatement per row through sqliteStatementProvider; all copy methods except
 * copyLocation commit on sqliteConnection when they are done. File stores and element_action need
 * two passes: file stores copy metadata first and file bytes afterwards, and element_action rows
 * are inserted without their link columns, which are filled in later by an update.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.DataManipulationStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;

import com.beltavio.db.definition.StatementProvider;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An instance can export only once. export closes sqliteConnection in its finally block, and every
 * field is final, so a second export call would work against a closed connection. To run again,
 * create a new instance for a path that does not exist yet.
 */
public class SqliteExport {

    public static final String SQLITE_DATABASE_FILE_NAME_SUFFIX = ".sqlite";

    /**
     * Loaded by Class.forName in the constructor. Under the usual JDBC pattern, loading the class
     * registers the driver with DriverManager, which then accepts the jdbc:sqlite: URL opened
     * right after.
     */
    public static final String SQLITE_DRIVER_CLASS_NAME = "org.sqlite.JDBC";

    /**
     * Number of files to copy before a commit is done
     */
    public static final int FILE_TO_COPY_BEFORE_COMMIT = 20;

    /**
     * Target file. After construction it is read only by the success log message at the end of
     * export.
     */
    private final File sqliteDbFile;

    /**
     * Source database. It supplies every SELECT and the DDL resource text, and its
     * closeQueryAndResult helper closes both the H2 statements and the SQLite statement used in
     * createDatabase.
     */
    private final CadmsDB h2Db;

    /**
     * The one SQLite connection used for the whole export. Auto-commit is off, so inserts pile up
     * in an open transaction until a copy method calls commit.
     */
    private final Connection sqliteConnection;

    /**
     * Handed to every DataManipulationStatement so that each row statement is prepared on
     * sqliteConnection, the target, and not on the H2 source.
     */
    private final StatementProvider sqliteStatementProvider;

    /**
     * @param h2Db         an already connected CADMS database
     * @param sqliteDbFile
     * @throws IllegalArgumentException in case the given H2 DB is already closed or the Sqlite DB file does already exist
     * @throws IllegalStateException    in case we could not load the SQLite driver
     */
    public SqliteExport(CadmsDB h2Db, File sqliteDbFile) throws IOException {
        // Only an existing regular file is rejected. A path that names a directory does not pass
        // isFile, so this check lets it through.
        if (sqliteDbFile.exists() && sqliteDbFile.isFile())
            throw new IllegalArgumentException("SQLite database already exists: " + sqliteDbFile.getAbsolutePath());

        // This runs before the driver is loaded and before the connection is opened, so an
        // unusable source makes the constructor fail without creating anything at the target path.
        if (!(h2Db.isConnected()))
            throw new IllegalArgumentException("The given H2 database must be connected.");

        try {
            // A ClassNotFoundException here means the SQLite driver is not on the classpath. It is
            // rethrown as an unchecked IllegalStateException, separate from the IOException used
            // for connection failures.
            Class.forName(SQLITE_DRIVER_CLASS_NAME);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("could not load SQLite driver", e);
        }

        try {
            // The URL is the jdbc:sqlite: prefix followed by the absolute path, for example
            // jdbc:sqlite:/data/export.sqlite. Opening it creates the database file. The class
            // never deletes that file, so after a failed export a new instance for the same path
            // is rejected by the exists check above.
            sqliteConnection = DriverManager.getConnection("jdbc:sqlite:" + sqliteDbFile.getAbsolutePath());
            // With auto-commit off, no insert is durable until a commit. This lets the copy
            // methods decide the transaction size, normally one commit per table and one commit
            // per 20 files in copyAnyFileStore, instead of one transaction per row.
            sqliteConnection.setAutoCommit(false);
            // The anonymous provider reads the sqliteConnection field when prepareStatement is
            // called. The field is assigned on the line before, so the provider never sees it
            // unset.
            sqliteStatementProvider = new StatementProvider() {
                @Override
                public PreparedStatement prepareStatement(String query) throws SQLException {
                    return sqliteConnection.prepareStatement(query);
                }
            };
        } catch (Exception e) {
            // Every failure in this block, including setAutoCommit and the provider setup, is
            // logged and then rethrown as an IOException that keeps the original exception as its
            // cause.
            log.error("could not connect to SQLite database", e);
            throw new IOException(e);
        }

        // These fields are assigned only after the connection opened successfully. If the
        // constructor throws, no instance with half-set state escapes.
        this.h2Db = h2Db;
        this.sqliteDbFile = sqliteDbFile;
    }

    /**
     * The logger is static, so it is set when the class is initialised, before any constructor
     * runs. That is why the constructor's catch block can use it even though it is declared after
     * the constructor.
     */
    private final static Logger log = Logger.getLogger(SqliteExport.class);

    /**
     * Runs createDatabase and then every copy step in sequence. Tables that are looked up, such as
     * types, functions and id/label lists, are mostly copied before the tables whose columns hold
     * their ids. The first exception stops the remaining steps and propagates to the caller after
     * the finally block has closed the connection. The success message is logged only when every
     * step returned normally.
     */
    public void export() throws Exception {
        try {
            // The schema has to exist before any INSERT runs. createDatabase commits after each
            // CREATE, so the tables are durable before the first copy transaction starts.
            createDatabase();

            // application is copied before application_settings because settings rows carry an
            // application_id.
            copyApplication();
            copyApplicationSettings();

            // Function tables come before their data tables because app_binary and app_text rows
            // store a function_id. The same pairing is used for text directly below.
            copyAppBinaryFunctions();
            copyAppBinary();

            copyAppTextFunctions();
            copyAppText();

            // ident_type is copied before identity because identity rows store a type_id.
            copyIdentityType();
            copyIdentity();

            // location_type is copied before location, which stores a type_id. The location link
            // table, coordinates, images and ips models follow, and all of them refer to location
            // ids or coordinate ids.
            copyLocationType();
            copyLocation();
            // copyLocation issues no commit of its own, so the location rows it wrote are still
            // pending when this call starts. They become durable together with the link rows at
            // this method's commit.
            copyLocationLocationIntersect();
            // Coordinates are copied before copyImage because image rows store four
            // global_coordinate ids, one for each corner.
            copyGlobalCoordinate();
            copyImage();
            copyIpsModel();

            // Graph points and graph info are copied before copyGraphEdges, which stores
            // graph_point_start_id, graph_point_stop_id and graph_info_id.
            copyGraphPoints();
            copyGraphInfo();
            copyGraphEdges();

            // This section copies the answer lookups, the answer file store, the answer groups,
            // the answers themselves and finally the link table between answers and files. That
            // link table references answer ids, answer_file ids and function ids, all of which are
            // copied earlier in the section.
            copyIdLabelTable("answer_types");
            copyIdLabelTable("answer_file_functions");
            copyAnyFileStore("answer_file");
            copyIdLabelTable("answer_group");
            copyAnswer();
            // With these arguments the helper builds INSERT INTO answer_answer_file_intersect (id,
            // answer_id, answer_file_id, function_id, order_rank) and reads the same column names
            // from the H2 row.
            copyFileIntersectionQuestionPackage(
                    "answer_answer_file_intersect",
                    "answer_id",
                    "answer_file_id",
                    "function_id");

            // The question section follows the same layout as the answer section: lookup tables,
            // then the file store, then questions, then the question-to-file links.
            copyIdLabelTable("question_types");
            copyIdLabelTable("question_file_functions");
            copyAnyFileStore("question_file");
            copyQuestion();
            copyFileIntersectionQuestionPackage(
                    "question_question_file_intersect",
                    "question_id",
                    "question_file_id",
                    "function_id");
            // This runs after both copyAnswer and copyQuestion, so both ids that a
            // question_answer_intersect row refers to are already in the SQLite file.
            copyQuestionAnswerIntersect();

            // The question group section reuses the file-store and file-link helpers with
            // question_group table and column names. After it come the links from groups to
            // questions and from POIs to groups.
            copyIdLabelTable("question_group_file_functions");
            copyAnyFileStore("question_group_file");
            copyQuestionGroup();
            copyFileIntersectionQuestionPackage(
                    "question_group_question_group_file_intersect",
                    "question_group_id",
                    "question_group_file_id",
                    "function_id");
            copyQuestionGroupQuestionIntersect();
            copyPoiQuestionGroupIntersect();

            // poi data-tables

            copyMimeType();

            // Both function tables come before the tables that refer to them.
            // poi_filestore_intersect stores a function_id, and additional_info stores a
            // function_id.
            copyPoiFilestoreFunctions();

            copyAdditionalInfoFunctions();
            copyAdditionalInfo();

            // The general file store is copied with the same two-pass routine used for
            // answer_file, question_file and question_group_file.
            copyAnyFileStore("file_store");

            // POIs are copied before their two link tables, whose rows store poi_id.
            copyPoi();
            copyPoiFilestoreIntersect();
            copyPoiAdditionalInfoIntersect();

            copyPoiCategory();

            copyScreen();
            // Pass one inserts the element_action rows with their link columns left null.
            // screen_element rows store short_click_action_id and long_click_action_id, so the
            // action rows must exist first. Some of the actions' own links, such as path_id and
            // area_id, point to tables that are copied only further down.
            copyElementActionWithoutLinks(); // pass one
            copyScreenElement();
            copyElementPlacement();
            copyAreaPositions();
            copyPath();
            copyPathPoints();
            copyElementPlacementPathPointsIntersect();
            // Pass two runs after paths, path points, placements and area positions have been
            // copied, and fills in the link columns left null by pass one.
            copyElementActionLinks(); // pass 2

            // This comes near the end because its rows refer to locations, POIs and screens, which
            // are all copied above.
            copyLocationPoiIntersect();

            // The version rows are written last, after all other data, and committed in a
            // transaction of their own.
            copyDatabaseVersion();

        } finally {
            // The connection is closed on success and on failure alike. Any inserts not yet
            // committed when an exception is thrown are not covered by an explicit commit.
            sqliteConnection.close();
        }
        // Reached only when every step completed without throwing.
        log.info("successfully exported database to " + sqliteDbFile);
    }

    /**
     * Creates the database tables in the Sqlite db. This uses the ddl from <code>ddl_create_database_sqlite.sql</code>.
     * @throws IOException
     * @throws SQLException
     * @see {@link CadmsDB#readDdlFromResource(String)}
     */
    private void createDatabase() throws IOException, SQLException {
        // h2Db is used here only to read the SQLite DDL resource text. No statement runs against
        // the H2 database in this method.
        String ddl = h2Db.readDdlFromResource("ddl_create_database_sqlite.sql");
        // Splitting on every ';' treats each piece between semicolons as one statement. The piece
        // after the final ';' is usually whitespace; it trims to length 0 and is skipped without a
        // warning.
        for (String stmt : ddl.split(";")) {
            // each statement of the ddl is executed on its own
            stmt = stmt.trim();
            // The prefix check is case-sensitive and applies after trimming. A piece written as
            // lowercase create, or one that starts with an SQL comment such as "-- tables" before
            // its CREATE, goes to the warning branch and is not executed.
            if (stmt.startsWith("CREATE")) {
                PreparedStatement ps = null;
                try {
                    ps = sqliteConnection.prepareStatement(stmt);
                    ps.executeUpdate();
                    // Committing after each CREATE makes every table durable on its own, so the
                    // schema is complete and committed before the first copy method opens its
                    // transaction.
                    sqliteConnection.commit();
                    log.debug("successfully executed: " + stmt);
                } catch (SQLException e) {
                    log.error(e.getMessage() + " when executing: " + stmt);
                    // The exception is rethrown after the failing statement has been logged. This
                    // aborts export before any data is copied, and the finally block below still
                    // closes the statement.
                    throw e;
                } finally {
                    // The H2 helper is reused to close this SQLite statement. No result set exists
                    // here, so null is passed for it.
                    h2Db.closeQueryAndResult(null, ps);
                }
            } else {
                // Empty pieces are ignored silently. Only non-empty pieces that do not start with
                // CREATE produce a warning.
                if (stmt.length() > 0) {
                    // just to be careful, we warn the user, if something else than a CREATE statement is in the DB creation SQL code
                    log.warn("creation statements contain non-CREATE entry: " + stmt);
                }
            }

        }
    }

    /**
     * Copy location entries
     */
    private void copyLocation() throws SQLException {
        // Columns are read by name from SELECT *, so H2 columns that the INSERT does not list are
        // simply not copied. The statement is prepared outside the try block, so if preparing
        // fails, the finally block is not reached.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM location");
        // The result set starts as null so that the finally block can close the statement even
        // when executeQuery throws before rs is assigned.
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            // ResultSetWithObjects wraps rs. The loop advances through rso.next() and reads every
            // column through the wrapper's typed getters.
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    // A new DataManipulationStatement is created for every row, so the INSERT text
                    // is handed to sqliteStatementProvider once per source row.
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO location (id, label, type_id, description, created, created_from, modified, modified_from, deleted, active, local_origin_latitude, local_origin_longitude) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("label"));
                    dms.setInt(3, rso.getInt("type_id"));
                    dms.setString(4, rso.getString("description"));
                    // The created, modified and deleted timestamps are read as dates through
                    // getTimestampAsDate and bound with setTimestamp. The audit columns
                    // created_from and modified_from are copied as strings.
                    dms.setTimestamp(5, rso.getTimestampAsDate("created"));
                    dms.setString(6, rso.getString("created_from"));
                    dms.setTimestamp(7, rso.getTimestampAsDate("modified"));
                    dms.setString(8, rso.getString("modified_from"));
                    dms.setTimestamp(9, rso.getTimestampAsDate("deleted"));
                    dms.setBoolean(10, rso.getBoolean("active"));
                    // The local origin of the location is copied as two doubles, latitude and
                    // longitude, in that order.
                    dms.setDouble(11, rso.getDouble("local_origin_latitude"));
                    dms.setDouble(12, rso.getDouble("local_origin_longitude"));
                    // An update count other than 1 is logged and the loop moves on to the next
                    // row, so one row that was not saved does not stop the export. A thrown
                    // SQLException, by contrast, leaves the loop and propagates.
                    if (dms.executeUpdate() != 1)
                        log.error("could not save location with id=" + rso.getInt(
                                "id"));
            }
        } finally {
            // There is no commit before closing. The rows inserted here stay in the open
            // transaction until the next commit on sqliteConnection, which
            // copyLocationLocationIntersect issues.
            h2Db.closeQueryAndResult(rs, ps);
        }

    }

    /**
     * Copy location_type entries
     */
    private void copyLocationType() throws SQLException {
        // Copies the lookup table referenced by location.type_id. export runs it just before
        // copyLocation.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM location_type");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO location_type (id, label, description) VALUES (?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("label"));
                    dms.setString(3, rso.getString("description"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save location_type with id=" + rso.getInt("id"));
            }
            // The commit comes after the loop, so all rows of the table go into one transaction.
            // If the source table is empty, the commit has nothing new to write.
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy location_location_intersect entries
     */
    private void copyLocationLocationIntersect() throws SQLException {
        // This link table has no id column of its own. The pair location_parent_id and
        // location_child_id identifies a row, together with the three timestamps.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM location_location_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO location_location_intersect (location_parent_id, location_child_id, created, modified, deleted) VALUES (?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("location_parent_id"));
                    dms.setInt(2, rso.getInt("location_child_id"));
                    dms.setTimestamp(3, rso.getTimestampAsDate("created"));
                    dms.setTimestamp(4, rso.getTimestampAsDate("modified"));
                    dms.setTimestamp(5, rso.getTimestampAsDate("deleted"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save location_location_intersect with location_child_id=" + rso.getInt("location_child_id"));
            }
            // This commit also makes durable the location rows left pending by copyLocation.
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy identity table
     */
    private void copyIdentity() throws SQLException {
        // identity rows reference ident_type through type_id, so copyIdentityType has to run
        // first, as it does in export.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM identity");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider,
                        "INSERT INTO identity (id, type_id, label, description, created, modified, deleted) VALUES (?, ?, ?, ?, ?, ?, ?)");

                // Unlike the other tables, the identity id is read and bound as a string, not as
                // an int.
                dms.setString(1, rso.getString("id"));
                dms.setInt(2, rso.getInt("type_id"));
                dms.setString(3, rso.getString("label"));
                dms.setString(4, rso.getString("description"));
                dms.setTimestamp(5, rso.getTimestampAsDate("created"));
                dms.setTimestamp(6, rso.getTimestampAsDate("modified"));
                dms.setTimestamp(7, rso.getTimestampAsDate("deleted"));

                if (dms.executeUpdate() != 1)
                    log.error("could not save identity with id=" + rso.getString("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy ident_type table
     */
    private void copyIdentityType() throws SQLException {
        // The source and target table are both named ident_type. It carries created and modified
        // timestamps but no deleted column.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM ident_type");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider,
                        "INSERT INTO ident_type (id, label, description, created, modified) VALUES (?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setTimestamp(4, rso.getTimestampAsDate("created"));
                dms.setTimestamp(5, rso.getTimestampAsDate("modified"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save ident_type with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy database_version entries
     */
    private void copyDatabaseVersion() throws SQLException {
        // export calls this copy last. The version number and the upgrade timestamp and author are
        // copied unchanged.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM database_version");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO database_version (id, version, upgraded, upgraded_from) VALUES (?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setInt(2, rso.getInt("version"));
                    dms.setTimestamp(3, rso.getTimestampAsDate("upgraded"));
                    dms.setString(4, rso.getString("upgraded_from"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save database_version with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy application entries
     */
    private void copyApplication() throws SQLException {
        // Only id and name are copied. application_settings rows refer to these ids through
        // application_id.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM application");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO application (id, name) VALUES (?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("name"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save application with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy application_settings entries
     */
    private void copyApplicationSettings() throws SQLException {
        // Copies each setting as it is: key and value as strings, plus the owning application_id
        // and an integer type.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM application_settings");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    // key, value and type are used as column names exactly as they appear in the
                    // H2 schema and in the SQLite DDL.
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO application_settings (id, key, value, application_id, type) VALUES (?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("key"));
                    dms.setString(3, rso.getString("value"));
                    dms.setInt(4, rso.getInt("application_id"));
                    dms.setInt(5, rso.getInt("type"));
                    if (dms.executeUpdate() != 1) log.error("could not save application_settings with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy app_text_functions entries
     */
    private void copyAppTextFunctions() throws SQLException {
        // Function lookup for app_text. The only_once_per_app flag is copied as a boolean.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM app_text_functions");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO app_text_functions (id, name, only_once_per_app) VALUES (?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("name"));
                    dms.setBoolean(3, rso.getBoolean("only_once_per_app"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save app_text_functions with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy app_text entries
     */
    private void copyAppText() throws SQLException {
        // Each text row keeps its function_id and order_rank, so the order of texts within a
        // function is carried over to the SQLite file.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM app_text");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO app_text (id, function_id, text, order_rank, modified) VALUES (?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setInt(2, rso.getInt("function_id"));
                    dms.setString(3, rso.getString("text"));
                    dms.setInt(4, rso.getInt("order_rank"));
                    dms.setTimestamp(5, rso.getTimestampAsDate("modified"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save app_text with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }

    }

    /**
     * Copy app_binary_functions entries
     */
    private void copyAppBinaryFunctions() throws SQLException {
        // Function lookup for app_binary, with the same columns as app_text_functions.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM app_binary_functions");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO app_binary_functions (id, name, only_once_per_app) VALUES (?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("name"));
                    dms.setBoolean(3, rso.getBoolean("only_once_per_app"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save app_binary_functions with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy app_binary entries
     */
    private void copyAppBinary() throws SQLException {
        // Same layout as app_text, except that the payload column holds bytes instead of text.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM app_binary");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO app_binary (id, function_id, data, order_rank, modified) VALUES (?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setInt(2, rso.getInt("function_id"));
                    // The data column is read with getBytes directly from the JDBC result set rs,
                    // which returns the whole value as one array. The full blob of the current row
                    // is therefore held in memory while it is inserted.
                    dms.setBytes(3, rs.getBytes("data"));
                    dms.setInt(4, rso.getInt("order_rank"));
                    dms.setTimestamp(5, rso.getTimestampAsDate("modified"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save app_binary with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy ips_model entries
     */
    private void copyIpsModel() throws SQLException {
        // ips_model rows are tied to a location by location_id and carry an XML file as bytes.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM ips_model");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(
                            sqliteStatementProvider,
                            "INSERT INTO ips_model (id, label, location_id, modified, xml_file) VALUES (?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("label"));
                    dms.setInt(3, rso.getInt("location_id"));
                    dms.setTimestamp(4, rso.getTimestampAsDate("modified"));
                    // The XML file is read as bytes from rs, the same way app_binary.data is read,
                    // and stored unchanged.
                    dms.setBytes(5, rs.getBytes("xml_file"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save ips_model with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy global_coordinate entries
     */
    private void copyGlobalCoordinate() throws SQLException {
        // Coordinates are copied as id plus two doubles. Image rows refer to them through their
        // four corner columns.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM global_coordinate");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO global_coordinate (id, latitude, longitude) VALUES (?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setDouble(2, rso.getDouble("latitude"));
                    dms.setDouble(3, rso.getDouble("longitude"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save global_coordinate with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy image entries
     */
    private void copyImage() throws SQLException {
        // Each image stores a location_id, four global_coordinate ids for its corners, its pixel
        // size, a transform kept as a string and the image bytes.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM image");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO image (id, label, location_id, upper_left_coord_id, upper_right_coord_id, lower_left_coord_id, lower_right_coord_id, modified, image_width, image_height, pixel_to_local_tx, image_file) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                    dms.setInt(1, rso.getInt("id"));
                    dms.setString(2, rso.getString("label"));
                    dms.setInt(3, rso.getInt("location_id"));
                    dms.setInt(4, rso.getInt("upper_left_coord_id"));
                    dms.setInt(5, rso.getInt("upper_right_coord_id"));
                    dms.setInt(6, rso.getInt("lower_left_coord_id"));
                    dms.setInt(7, rso.getInt("lower_right_coord_id"));
                    dms.setTimestamp(8, rso.getTimestampAsDate("modified"));
                    dms.setInt(9, rso.getInt("image_width"));
                    dms.setInt(10, rso.getInt("image_height"));
                    dms.setString(11, rso.getString("pixel_to_local_tx"));
                    // The image file is bound as one byte array read from rs, so memory use grows
                    // with the largest single image.
                    dms.setBytes(12, rs.getBytes("image_file"));
                    if (dms.executeUpdate() != 1)
                        log.error("could not save image with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy additional_info_functions entries
     */
    private void copyAdditionalInfoFunctions() throws SQLException {
        // Lookup table for additional_info.function_id. export copies it before
        // copyAdditionalInfo.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM additional_info_functions");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO additional_info_functions (id, label, description) VALUES (?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save additional_info_functions with id=" +
                            rso.getInt("id"));
            }
            sqliteConnection.commit();
        }
        finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy poi_filestore_functions entries
     */
    private void copyPoiFilestoreFunctions() throws SQLException {
        // Lookup table for poi_filestore_intersect.function_id. The only_once_per_poi flag is
        // copied as a boolean.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi_filestore_functions");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO poi_filestore_functions (id, label, description, only_once_per_poi) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setBoolean(4, rso.getBoolean("only_once_per_poi"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi_filestore_functions with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy mime_type entries
     */
    private void copyMimeType() throws SQLException {
        // Copies MIME types as id, type string, file extension and description. File store rows
        // store this id in their mime_type column.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM mime_type");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO mime_type (id, type, file_extension, description) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("type"));
                dms.setString(3, rso.getString("file_extension"));
                dms.setString(4, rso.getString("description"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save mime_type with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy additional_info entries
     */
    private void copyAdditionalInfo() throws SQLException {
        // Each additional_info row stores a function_id that points into
        // additional_info_functions.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM additional_info");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO additional_info (id, label, description, function_id) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setInt(4, rso.getInt("function_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save additional_info with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy the entries of the given file store table, the file data is copied in a second pass
     */
    private void copyAnyFileStore(String tableName) throws SQLException {

        // The first select leaves out the file column, so walking through all rows never loads
        // file contents. The bytes are fetched one row at a time in the second pass.
        PreparedStatement psSelectFiles = h2Db.prepareStatement("SELECT id, label," +
                " description, mime_type, md5sum, created, created_from, modified, modified_from " +
                "FROM " + tableName);
        String qInsert = "INSERT INTO " + tableName + " (id, label, description, mime_type, md5sum, " +
                "created, created_from, modified, modified_from) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The second pass patches the file column into rows that the first pass has already
        // inserted, matching them by id.
        String qPatchFile = "UPDATE " + tableName + " SET file = ? WHERE id = ?";
        // These start as null so that the finally block can close whatever was opened before a
        // failure.
        PreparedStatement psSelectFileData = null;
        ResultSet rsSelectFiles = null;
        ResultSet rsSelectFileData = null;

        try {
            rsSelectFiles = psSelectFiles.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rsSelectFiles);

            // The ids collected here drive the second pass. Rows added to the H2 table after this
            // select are not copied.
            List<Integer> fileIds = new ArrayList<Integer>();

            while (rso.next()) {
                int id = rso.getInt("id");
                fileIds.add(id);
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider, qInsert);
                dms.setInt(1, id);
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setInt(4, rso.getInt("mime_type"));
                dms.setString(5, rso.getString("md5sum"));
                dms.setTimestamp(6, rso.getTimestampAsDate("created"));
                dms.setString(7, rso.getString("created_from"));
                dms.setTimestamp(8, rso.getTimestampAsDate("modified"));
                dms.setString(9, rso.getString("modified_from"));

                // The log text names file_store whatever tableName is, so the id is what
                // identifies the row.
                if (dms.executeUpdate() != 1) {
                    log.error("could not save file_store with id=" + id);
                }
            }

            // The metadata of all rows is committed before any file bytes are written. If the
            // second pass fails, the inserted rows stay in the file with their file column unset.
            sqliteConnection.commit();

            // Counts the processed ids, including ids that had no file row, and decides when the
            // intermediate commits happen.
            int i = 0;
            for (int fileId : fileIds) {
                // One statement is prepared per id, which keeps only one file's bytes in memory at
                // a time.
                psSelectFileData = h2Db.prepareStatement("SELECT file FROM " + tableName + " WHERE id = ?");
                psSelectFileData.setInt(1, fileId);
                rsSelectFileData = psSelectFileData.executeQuery();

                // A missing row means the id no longer exists in H2 by the time of this query.
                // That case is logged and the loop continues with the next id.
                if (rsSelectFileData.next()) {
                    DataManipulationStatement dms = new DataManipulationStatement(
                            sqliteStatementProvider, qPatchFile);
                    dms.setBytes(1, rsSelectFileData.getBytes("file"));
                    dms.setInt(2, fileId);

                    if (dms.executeUpdate() != 1) {
                        log.error("could not save data to " + tableName + " with id=" + fileId);
                    }
                } else {
                    log.error(tableName + " entry has not file data, id=" + fileId);
                }

                // The pre-increment makes the commit happen after the 20th, 40th and later files.
                // For example, with 45 ids there are commits after files 20 and 40, and files 41
                // to 45 are committed by the commit after the loop.
                if ((++i % FILE_TO_COPY_BEFORE_COMMIT) == 0) {
                    sqliteConnection.commit();
                }
                // Closes this id's query before the next iteration reassigns both variables, so at
                // most one file query is open at a time.
                h2Db.closeQueryAndResult(rsSelectFileData, psSelectFileData);
            }

            // Commits whatever is left after the last full batch of FILE_TO_COPY_BEFORE_COMMIT
            // files. With zero ids this commit has nothing to write.
            sqliteConnection.commit();
        } finally {
            // Closes the metadata query. The next line closes the file query that was last
            // assigned, including one left open by an exception in the middle of the loop.
            h2Db.closeQueryAndResult(rsSelectFiles, psSelectFiles);
            h2Db.closeQueryAndResult(rsSelectFileData, psSelectFileData);
        }
    }

    /**
     * Copy poi entries
     */
    private void copyPoi() throws SQLException {
        // POI rows carry is_template and a string global_id together with the usual audit columns
        // and timestamps.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO poi (id, label, description, is_template, created, created_from, modified, modified_from, deleted, global_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                // The label is read from the JDBC result set rs, while the other columns go
                // through the wrapper.
                dms.setString(2, rs.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setBoolean(4, rso.getBoolean("is_template"));
                dms.setTimestamp(5, rso.getTimestampAsDate("created"));
                dms.setString(6, rso.getString("created_from"));
                dms.setTimestamp(7, rso.getTimestampAsDate("modified"));
                dms.setString(8, rso.getString("modified_from"));
                dms.setTimestamp(9, rso.getTimestampAsDate("deleted"));
                dms.setString(10, rso.getString("global_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy poi_additional_info_intersect entries
     */
    private void copyPoiAdditionalInfoIntersect() throws SQLException {
        // Links a poi_id to an additional_info_id under a row id of its own. Both referenced
        // tables are copied earlier in export.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi_additional_info_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO poi_additional_info_intersect (id, poi_id, additional_info_id) VALUES (?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("poi_id"));
                dms.setInt(3, rso.getInt("additional_info_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi_additional_info_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * copy answer entries
     */
    private void copyAnswer() throws SQLException {
        // An answer row points to its type and its group and carries a string global_id and its
        // content as text.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM answer");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO answer (id, answer_type_id, answer_group_id, global_id, content) VALUES (?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("answer_type_id"));
                dms.setInt(3, rso.getInt("answer_group_id"));
                dms.setString(4, rso.getString("global_id"));
                dms.setString(5, rso.getString("content"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save answer with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy question entries
     */
    private void copyQuestion() throws SQLException {
        // A question row points to its question type and carries a global_id and its content. The
        // answer links are copied separately.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM question");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO question (id, question_type_id, global_id, content) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("question_type_id"));
                dms.setString(3, rso.getString("global_id"));
                dms.setString(4, rso.getString("content"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save question with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy question_answer_intersect entries
     */
    private void copyQuestionAnswerIntersect() throws SQLException {
        // Each link row stores whether the answer is correct for the question and its order_rank
        // among that question's answers.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM question_answer_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO question_answer_intersect (id, question_id, answer_id, is_correct, order_rank) VALUES (?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("question_id"));
                dms.setInt(3, rso.getInt("answer_id"));
                dms.setBoolean(4, rso.getBoolean("is_correct"));
                dms.setInt(5, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save question_answer_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy question_group entries
     */
    private void copyQuestionGroup() throws SQLException {
        // Copies the question groups. The question_group_file store and its function lookup are
        // copied just before this in export.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM question_group");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO question_group (id, label, content, global_id) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("content"));
                dms.setString(4, rso.getString("global_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save question_group with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy question_group_question_intersect entries
     */
    private void copyQuestionGroupQuestionIntersect() throws SQLException {
        // Assigns questions to groups with an order_rank. It runs after both copyQuestion and
        // copyQuestionGroup.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM question_group_question_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO question_group_question_intersect (id, question_group_id, question_id, order_rank) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("question_group_id"));
                dms.setInt(3, rso.getInt("question_id"));
                dms.setInt(4, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save question_group_question_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy poi_question_group_intersect entries
     */
    private void copyPoiQuestionGroupIntersect() throws SQLException {
        // Assigns question groups to POIs with an order_rank, in the same layout as the
        // group-to-question links.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi_question_group_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO poi_question_group_intersect (id, poi_id, question_group_id, order_rank) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("poi_id"));
                dms.setInt(3, rso.getInt("question_group_id"));
                dms.setInt(4, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi_question_group_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy the entries of the given file intersection table
     */
    private void copyFileIntersectionQuestionPackage(String qTableName, String qOwnerField, String qDataField, String qFunctionIdField) throws SQLException {
        // The four names are put into the SQL and used as column labels. For example,
        // ("question_question_file_intersect", "question_id", "question_file_id", "function_id")
        // gives INSERT INTO question_question_file_intersect (id, question_id, question_file_id,
        // function_id, order_rank) VALUES (?, ?, ?, ?, ?).
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM " + qTableName);
        String qRecordPost = "INSERT INTO " + qTableName + " (id, " + qOwnerField +
                ", " + qDataField + ", " + qFunctionIdField + ", order_rank) VALUES (?, ?, ?, ?, ?)";
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        qRecordPost);

                dms.setInt(1, rso.getInt("id"));
                // The owner, data and function columns are read by the names passed in, so these
                // must match the H2 column names exactly.
                dms.setInt(2, rso.getInt(qOwnerField));
                dms.setInt(3, rso.getInt(qDataField));
                dms.setInt(4, rso.getInt(qFunctionIdField));
                dms.setInt(5, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1) log.error("could not save " + qTableName + " with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy entries that match the format of {LABEL, ID}
     *
     * @param tableName name of table, contains columns {LABEL, ID}
     * @throws SQLException
     */
    private void copyIdLabelTable(String tableName) throws SQLException {
        // For example, tableName "answer_types" gives INSERT INTO answer_types (id, label) VALUES
        // (?, ?). Any other columns that the source table has are not copied.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM " + tableName);
        String qRecordPost = "INSERT INTO " + tableName + " (id, label) VALUES (?, ?)";
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        qRecordPost);

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                if (dms.executeUpdate() != 1) log.error("could not save " + tableName + " with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy poi_filestore_intersect entries
     */
    private void copyPoiFilestoreIntersect() throws SQLException {
        // Links POIs to file_store rows with a function_id and an order_rank. file_store, the POIs
        // and poi_filestore_functions are all copied before this in export.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi_filestore_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO poi_filestore_intersect (id, poi_id, filestore_id, function_id, order_rank) VALUES (?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("poi_id"));
                dms.setInt(3, rso.getInt("filestore_id"));
                dms.setInt(4, rso.getInt("function_id"));
                dms.setInt(5, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi_filestore_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy screen entries
     */
    private void copyScreen() throws SQLException {
        // A screen row stores a location, three category ids, a type, three boolean flags, two
        // view-mode integers, a background color as an int and a default rotation as a double.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM screen");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO screen (id, name, location_id, topology_root_category_id, ooi_root_category_id, default_selected_ooi_category_id, type, home_screen, zoom_allowed, scroll_allowed, allowed_view_modes, default_view_mode, background_color, default_rotation) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("name"));
                dms.setInt(3, rso.getInt("location_id"));
                dms.setInt(4, rso.getInt("topology_root_category_id"));
                dms.setInt(5, rso.getInt("ooi_root_category_id"));
                dms.setInt(6, rso.getInt("default_selected_ooi_category_id"));
                dms.setInt(7, rso.getInt("type"));
                dms.setBoolean(8, rso.getBoolean("home_screen"));
                dms.setBoolean(9, rso.getBoolean("zoom_allowed"));
                dms.setBoolean(10, rso.getBoolean("scroll_allowed"));
                dms.setInt(11, rso.getInt("allowed_view_modes"));
                dms.setInt(12, rso.getInt("default_view_mode"));
                dms.setInt(13, rso.getInt("background_color"));
                dms.setDouble(14, rso.getDouble("default_rotation"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save screen with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy screen_element entries
     */
    private void copyScreenElement() throws SQLException {
        // short_click_action_id and long_click_action_id refer to element_action rows, which is
        // why export runs copyElementActionWithoutLinks before this method.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM screen_element");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO screen_element (id, poi_id, ooi_category_id, screen_id, short_click_action_id, long_click_action_id, always_visible, area_fill_color, area_border_color, hide_icon_on_screen, hide_text_on_screen, icon_fills_area) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("poi_id"));
                dms.setInt(3, rso.getInt("ooi_category_id"));
                dms.setInt(4, rso.getInt("screen_id"));
                dms.setInt(5, rso.getInt("short_click_action_id"));
                dms.setInt(6, rso.getInt("long_click_action_id"));
                dms.setBoolean(7, rso.getBoolean("always_visible"));
                dms.setInt(8, rso.getInt("area_fill_color"));
                dms.setInt(9, rso.getInt("area_border_color"));
                dms.setBoolean(10, rso.getBoolean("hide_icon_on_screen"));
                dms.setBoolean(11, rso.getBoolean("hide_text_on_screen"));
                dms.setBoolean(12, rso.getBoolean("icon_fills_area"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save screen_element with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy poi_category entries
     */
    private void copyPoiCategory() throws SQLException {
        // ORDER BY id inserts the categories in ascending id order. A parent whose id is lower
        // than its child's is therefore already present when the child's parent_id is written.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM poi_category ORDER BY id");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO poi_category (id, label, description, parent_id, order_rank) VALUES (?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rso.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setInt(4, rso.getInt("parent_id"));
                dms.setInt(5, rso.getInt("order_rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save poi_category with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy element_placement entries
     */
    private void copyElementPlacement() throws SQLException {
        // A placement belongs to a screen_element through screen_element_id, so it is copied after
        // copyScreenElement. Area positions and path point links refer to it in turn.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM element_placement");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO element_placement (id, type, topology_category_id, screen_element_id) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("type"));
                dms.setInt(3, rso.getInt("topology_category_id"));
                dms.setInt(4, rso.getInt("screen_element_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save element_placement with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy area_positions entries
     */
    private void copyAreaPositions() throws SQLException {
        // Each area position stores a global position (latitude, longitude, altitude) and a local
        // x, y, z position for its element_placement_id.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM area_positions");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO area_positions (id, element_placement_id, latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("element_placement_id"));
                dms.setDouble(3, rso.getDouble("latitude"));
                dms.setDouble(4, rso.getDouble("longitude"));
                dms.setDouble(5, rso.getDouble("altitude"));
                dms.setDouble(6, rso.getDouble("local_coordinate_x"));
                dms.setDouble(7, rso.getDouble("local_coordinate_y"));
                dms.setDouble(8, rso.getDouble("local_coordinate_z"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save area_positions with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * copy element_action entries, writes all but the foreign-key colums
     * foreign keys will be written with {@link SqliteExport#copyElementActionLinks()}
     */
    private void copyElementActionWithoutLinks() throws SQLException {
        // Pass one of the element_action copy. It writes id, type and parameters now so that
        // screen_element can refer to these ids, and leaves the six link columns for pass two.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM element_action");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO element_action (id, type, screen_id, category_id, poi_id, path_id, file_id, area_id, parameters) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("type"));
                // null is passed as the value, so columns 3 to 8 (screen, category, poi, path,
                // file and area) are stored empty until copyElementActionLinks updates them.
                dms.setInt(3, null);
                dms.setInt(4, null);
                dms.setInt(5, null);
                dms.setInt(6, null);
                dms.setInt(7, null);
                dms.setInt(8, null);
                dms.setString(9, rso.getString("parameters"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save element_action (without links) with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * copy element_action entries, writes foreign keys, has to be executed AFTER copy{@link #copyElementActionWithoutLinks()}
     */
    private void copyElementActionLinks() throws SQLException {
        // Reads element_action from H2 a second time and writes the six link columns through an
        // UPDATE keyed by id. It depends on pass one having inserted the rows, so it must stay
        // after copyElementActionWithoutLinks.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM element_action");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "UPDATE element_action SET screen_id = ?, category_id = ?, poi_id = ?, path_id = ?, file_id = ?, area_id = ? WHERE id = ?");

                dms.setInt(1, rso.getInt("screen_id"));
                dms.setInt(2, rso.getInt("category_id"));
                dms.setInt(3, rso.getInt("poi_id"));
                dms.setInt(4, rso.getInt("path_id"));
                dms.setInt(5, rso.getInt("file_id"));
                dms.setInt(6, rso.getInt("area_id"));
                dms.setInt(7, rso.getInt("id"));
                // An update count other than 1 means that no SQLite row has this id. For example,
                // if pass one logged a failure for id 7, the update for id 7 matches 0 rows and is
                // logged here.
                if (dms.executeUpdate() != 1)
                    log.error("could not save links of element_action with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }


    /**
     * Copy location_poi_intersect entries
     */
    private void copyLocationPoiIntersect() throws SQLException {
        // Each row links a location to a POI and to a screen. All three targets are copied before
        // this runs near the end of export.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM location_poi_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO location_poi_intersect (id, location_id, poi_id, screen_id) VALUES (?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("location_id"));
                dms.setInt(3, rso.getInt("poi_id"));
                dms.setInt(4, rso.getInt("screen_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save location_poi_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy elementPlacementPathPointsIntersect entries
     */
    private void copyElementPlacementPathPointsIntersect() throws SQLException {
        // Links path points to element placements. export runs it after copyPathPoints and
        // copyElementPlacement.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM element_placement_path_points_intersect");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO element_placement_path_points_intersect (id, path_point_id, element_placement_id) VALUES (?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("path_point_id"));
                dms.setInt(3, rso.getInt("element_placement_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save element_placement_path_points_intersect with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * copy path entries
     */
    private void copyPath() throws SQLException {
        // A path belongs to a location_id and carries the same audit columns and created, modified
        // and deleted timestamps as location and poi.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM path");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO path (id, label, description, location_id, created, created_from, modified, modified_from, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setString(2, rs.getString("label"));
                dms.setString(3, rso.getString("description"));
                dms.setInt(4, rso.getInt("location_id"));
                dms.setTimestamp(5, rso.getTimestampAsDate("created"));
                dms.setString(6, rso.getString("created_from"));
                dms.setTimestamp(7, rso.getTimestampAsDate("modified"));
                dms.setString(8, rso.getString("modified_from"));
                dms.setTimestamp(9, rso.getTimestampAsDate("deleted"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save path with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy path_points entries
     */
    private void copyPathPoints() throws SQLException {
        // Each point stores a path_id, global and local coordinates as doubles, and an integer
        // rank that gives its position along the path.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM path_points");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO path_points (id, path_id, latitude, longitude, altitude, local_x, local_y, local_z, rank) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("path_id"));
                dms.setDouble(3, rso.getDouble("latitude"));
                dms.setDouble(4, rso.getDouble("longitude"));
                dms.setDouble(5, rso.getDouble("altitude"));
                dms.setDouble(6, rso.getDouble("local_x"));
                dms.setDouble(7, rso.getDouble("local_y"));
                dms.setDouble(8, rso.getDouble("local_z"));
                dms.setInt(9, rso.getInt("rank"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save path_points with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy graph_info entries
     */
    private void copyGraphInfo() throws SQLException {
        // Graph info rows are tied to a location_id. graph_edges rows refer to them through
        // graph_info_id.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM graph_info");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(
                        sqliteStatementProvider,
                        "INSERT INTO graph_info (id, location_id, label, description, created, created_from, modified, modified_from, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("location_id"));
                dms.setString(3, rs.getString("label"));
                dms.setString(4, rso.getString("description"));
                dms.setTimestamp(5, rso.getTimestampAsDate("created"));
                dms.setString(6, rso.getString("created_from"));
                dms.setTimestamp(7, rso.getTimestampAsDate("modified"));
                dms.setString(8, rso.getString("modified_from"));
                dms.setTimestamp(9, rso.getTimestampAsDate("deleted"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save graph_info with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy graph_points entries
     */
    private void copyGraphPoints() throws SQLException {
        // Graph points are standalone coordinate rows: a global position and a local x, y, z
        // position, without a link to a location.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM graph_points");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO graph_points (id, latitude, longitude, altitude, local_coordinate_x, local_coordinate_y, local_coordinate_z) VALUES (?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setDouble(2, rso.getDouble("latitude"));
                dms.setDouble(3, rso.getDouble("longitude"));
                dms.setDouble(4, rso.getDouble("altitude"));
                dms.setDouble(5, rso.getDouble("local_coordinate_x"));
                dms.setDouble(6, rso.getDouble("local_coordinate_y"));
                dms.setDouble(7, rso.getDouble("local_coordinate_z"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save graph_points with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

    /**
     * Copy graph_edges entries
     */
    private void copyGraphEdges() throws SQLException {
        // Each edge joins graph_point_start_id to graph_point_stop_id within a graph_info_id.
        // direction, priority and floor_change are copied as integers.
        PreparedStatement ps = h2Db.prepareStatement("SELECT * FROM graph_edges");
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            ResultSetWithObjects rso = new ResultSetWithObjects(rs);

            while (rso.next()) {
                DataManipulationStatement dms = new DataManipulationStatement(sqliteStatementProvider, "INSERT INTO graph_edges (id, graph_point_start_id, graph_point_stop_id, direction, priority, floor_change, graph_info_id) VALUES (?, ?, ?, ?, ?, ?, ?)");

                dms.setInt(1, rso.getInt("id"));
                dms.setInt(2, rso.getInt("graph_point_start_id"));
                dms.setInt(3, rso.getInt("graph_point_stop_id"));
                dms.setInt(4, rso.getInt("direction"));
                dms.setInt(5, rso.getInt("priority"));
                dms.setInt(6, rso.getInt("floor_change"));
                dms.setInt(7, rso.getInt("graph_info_id"));
                if (dms.executeUpdate() != 1)
                    log.error("could not save graph_edges with id=" + rso.getInt("id"));
            }
            sqliteConnection.commit();
        } finally {
            h2Db.closeQueryAndResult(rs, ps);
        }
    }

}
