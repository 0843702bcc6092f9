/*
 * Stores and loads timestamped geographic positions, each tied to a UUID identity, as rows of the
 * position table. Static loaders prepare a statement (by identity and exact time, by identity
 * alone, or by a time and region query), run it, and pass the result set to
 * getInstances(ResultSet), which turns each row into a Position. An object made by the public
 * constructor has a null id until save inserts it and stores the returned id and the save time. A
 * second save does nothing. A missing altitude travels as NaN on save and when a Coordinate is
 * rebuilt.
 */
package com.beltavio.db.data;

import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;

import com.beltavio.db.definition.DbItem;
import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;
import com.beltavio.db.query.LatLonTimePositionQuery2d;
import com.beltavio.db.statement.CountStatement;
import com.beltavio.db.statement.DeleteStatement;
import com.beltavio.db.statement.SaveStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * database representation of a geographic position at a specific point in time
 */
public class Position implements DbItem {

    private static final Logger log = Logger.getLogger(Position.class);

    public static final TableDefinition TABLE_DEF
            = new TableDefinition("position", "position_id_seq", Column.values(), Column.ID);

    /**
     * Set only by save, from the value SaveStatement.execute returns. equals also compares it when
     * both sides have one.
     */
    private Integer id; // null = not yet saved
    private final UUID identity;
    private final Date timestamp;
    private final Coordinate coordinate;
    private Date saveTime;

    /**
     * Seconds become milliseconds by multiplying and truncating, so 12.3456 s gives 12345 ms. An
     * invalid altitude is passed as NaN, so the private constructor leaves the altitude unset.
     */
    public Position(UUID identity, double timestampInSeconds, Coordinate coordinate)
    {
        this(null, identity, new Date((long)(timestampInSeconds * 1000)),
                coordinate.getLatitude(), coordinate.getLongitude(),
                coordinate.isAltitudeValid() ? coordinate.getAltitude() : Double.NaN, null);
    }

    /**
     * Builds a fresh Coordinate from latitude and longitude rather than keeping the caller's
     * object. The altitude is set only when it is not NaN.
     */
    private Position(Integer id, UUID identity, Date timestamp,
                     double latitude, double longitude, double altitude, Date saveTime)
    {
        this.id = id;
        this.identity = identity;
        this.timestamp = timestamp;
        this.coordinate = new Coordinate(latitude, longitude);
        if (!Double.isNaN(altitude))
            this.coordinate.setAltitude(altitude);
        this.saveTime = saveTime;
    }

    /**
     * Finds the row whose identity and timestamp (in milliseconds) match exactly. Returns the
     * first match, or null if there is none. An SQLException is logged and rethrown as
     * SqlLoadingException, and the statement and result set are closed in every case.
     */
    public static Position getInstance(StatementProvider provider, UUID id, long timestamp) {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The identity is compared as the UUID's string form, the same form save writes and
            // getInstances(ResultSet) parses back.
            st = provider.prepareStatement(getSelectFromQueryPart() + " WHERE identity = ? AND timestamp = ?");
            st.setString(1, id.toString());
            st.setTimestamp(2, new Timestamp(timestamp));
            traceQuery(st);
            rs = st.executeQuery();
            List<Position> positions = getInstances(rs);
            return positions.size() > 0 ? positions.get(0) : null;
        } catch (SQLException e) {
            log.error("error loading position with identity=" + id + " and timestamp=" + timestamp, e);
            throw new SqlLoadingException(e);
        } finally {
            GeneralDatabase.closeSafely(st, rs);
        }
    }

    /**
     * Uses SELECT *, so the table's column names must include those read by
     * getInstances(ResultSet). Rows come newest first and are cut to the query's maximum.
     */
    public static List<Position> getInstances(StatementProvider provider, LatLonTimePositionQuery2d query) {
        List<Position> positions = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement st = null;

        try {
            st = createStatement("SELECT * FROM position ", provider, query, true);

            traceQuery(st);
            rs = st.executeQuery();

            return getInstances(rs);

        } catch (SQLException e) {
            log.error("error processing network query: " + query, e);
            throw new SqlLoadingException(e);
        } finally {
            GeneralDatabase.closeSafely(st, rs);
        }
    }

    /**
     * Has no ORDER BY, so rows come back in whatever order the database chooses.
     */
    public static List<Position> getInstances(StatementProvider provider, UUID identity) {
        List<Position> positions = new ArrayList<>();
        PreparedStatement st = null;
        ResultSet rs = null;

        try {

            st = provider.prepareStatement(getSelectFromQueryPart() + " WHERE identity = ?");
            st.setString(1, identity.toString());
            traceQuery(st);
            rs = st.executeQuery();

            return getInstances(rs);

        } catch (SQLException e) {
            log.error("error getting instances for identity: " + identity, e);
            throw new SqlLoadingException(e);
        } finally {
            GeneralDatabase.closeSafely(st, rs);
        }
    }

    /**
     * Passes false, so the count uses the same filter without ORDER BY or LIMIT and ignores
     * maxPositions.
     */
    public static int count(StatementProvider provider, LatLonTimePositionQuery2d query) {
        PreparedStatement st = null;
        try {
            st = createStatement("SELECT COUNT(*) as count FROM position ", provider, query, false);

            traceQuery(st);
            return CountStatement.count(provider, st);

        } catch (SQLException e) {
            log.error("error counting matches for network query: " + query, e);
            throw new SqlLoadingException(e);
        } finally {
            GeneralDatabase.closeSafely(st);
        }
    }

    /**
     * Picks the SQL text from the selection strategy, then binds six placeholders: the time
     * window, the latitude range and the longitude range, in that order. A seventh, the limit, is
     * bound only when requested. If binding fails, the statement is closed before the exception is
     * rethrown, because the caller never receives it to close.
     */
    private static PreparedStatement createStatement(String base, StatementProvider provider,
                                                     LatLonTimePositionQuery2d query, boolean includeMaxPositions)
    throws SQLException
    {
        String timeAndRegionSelectQueryPart = " timestamp BETWEEN ? AND ? "
                + " AND latitude BETWEEN ? AND ? "
                + " AND longitude BETWEEN ? AND ? ";
        // Adding the LIMIT placeholder only when requested keeps the placeholder count equal to
        // the values bound below.
        String maxPositionsQueryPart = includeMaxPositions ? " ORDER BY timestamp DESC LIMIT ?" : "";

        StringBuilder statement = new StringBuilder(base);
        PreparedStatement pStatement = null;

        switch (query.getSelectionStrategy()) {
            // Returns every row inside the window. For example, with a limit of 50, only the 50
            // newest of them are returned.
            case ALL_POSITIONS_MATCHING_REGION_AND_TIME_NEWEST_FIRST:
                statement.append(" WHERE ").append(timeAndRegionSelectQueryPart).append(maxPositionsQueryPart);
                break;

            // The subquery finds each identity's newest timestamp inside the time and region
            // window, and the outer query matches each row's identity together with that timestamp.
            // Its six placeholders come first in the text, so the binding order below still fits
            // both strategies.
            case MOST_UP_TO_DATE_POSITION_PER_IDENTITY_NEWEST_FIRST:
                statement.append(" WHERE timestamp IN (");
                statement.append("SELECT MAX(timestamp) FROM position p WHERE p.identity = position.identity AND ").append(timeAndRegionSelectQueryPart);
                statement.append(" GROUP BY identity) ").append(maxPositionsQueryPart);
                break;

            // An unknown strategy fails before any statement is prepared, so nothing needs
            // closing.
            default:
                throw new RuntimeException("unknown selection strategy: " + query.getSelectionStrategy());
        }

        try {
            pStatement = provider.prepareStatement(statement.toString());

            Coordinate minLatLon = query.getMinLatLon();
            Coordinate maxLatLon = query.getMaxLatLon();
            pStatement.setTimestamp(1, GeneralDatabase.dateToSqlTimestamp(query.getStartTime()));
            pStatement.setTimestamp(2, GeneralDatabase.dateToSqlTimestamp(query.getEndTime()));
            pStatement.setDouble(3, minLatLon.getLatitude());
            pStatement.setDouble(4, maxLatLon.getLatitude());
            pStatement.setDouble(5, minLatLon.getLongitude());
            pStatement.setDouble(6, maxLatLon.getLongitude());
            // A maximum of zero or less means no real limit: 0 becomes 2147483647, while 50 stays
            // 50.
            if (includeMaxPositions) pStatement.setInt(7, query.getMaxPositions() > 0 ? query.getMaxPositions() : Integer.MAX_VALUE);
            return pStatement;
        } catch (SQLException e) {
            GeneralDatabase.closeSafely(pStatement);
            throw e;
        }
    }

    /**
     * The statement's text is only built when trace logging is on.
     */
    private static void traceQuery(PreparedStatement pStatement) {
        if (log.isTraceEnabled())
            log.trace(pStatement.toString());
    }

    /**
     * Reads columns by name, so getSelectFromQueryPart and SELECT * both work. On an SQLException
     * it logs the error and returns the rows read so far instead of throwing. The result set is
     * handed to closeSafely when done.
     */
    public static List<Position> getInstances(ResultSet rs) {
        List<Position> positions = new ArrayList<>();
        try {
            while (rs.next()) {
                Integer id          = rs.getInt("id");
                UUID identity       = UUID.fromString(rs.getString("identity"));
                Date timestamp      = GeneralDatabase.sqlTimestampToDate(rs.getTimestamp("timestamp"));
                double latitude     = rs.getDouble("latitude");
                double longitude    = rs.getDouble("longitude");
                // An altitude saved as NaN reads back as NaN, so the rebuilt Coordinate has no
                // altitude.
                double altitude     = rs.getDouble("altitude");
                Date saveTime       = GeneralDatabase.sqlTimestampToDate(rs.getTimestamp("save_time"));

                positions.add(new Position(id, identity, timestamp, latitude, longitude, altitude, saveTime));
            }
        } catch (SQLException e) {
            log.error("could not load position(s)", e);
        } finally {
            GeneralDatabase.closeSafely(rs);
        }
        return positions;
    }
    /**
     * Lists exactly the columns getInstances(ResultSet) reads. The trailing space lets callers
     * append a WHERE clause directly.
     */
    public static String getSelectFromQueryPart() {
        return "SELECT id, identity, timestamp"
                + ", latitude, longitude"
                + ", altitude"
                + ", save_time"
                + " FROM position ";
    }

    @Override public TableDefinition getDefinition() { return TABLE_DEF; }

    @Override public Integer getId() { return id; }

    public UUID getIdentity() { return identity; }

    public Date getTimestamp() { return timestamp; }
    /**
     * Converts the stored millisecond time back to seconds, the unit the public constructor takes.
     */
    public double getTimestampInSeconds() { return CompCtrl.millisToSec(timestamp.getTime()); }

    /**
     * Returns the held Coordinate itself, not a copy, so a caller's changes to it alter this
     * position.
     */
    public Coordinate getCoordinate() {
        return coordinate;
    }

    /**
     * Inserts only while id is null and returns true. Once saved, it returns false without
     * touching the database. id and saveTime are assigned only after execute succeeds, so if it
     * throws, the object stays unsaved.
     */
    @Override
    public boolean save(StatementProvider provider) throws SQLException {
        if (id == null) {

            SaveStatement s = new SaveStatement(provider, this);

            s.set(Column.IDENTITY, identity);
            s.set(Column.TIMESTAMP, timestamp);
            s.set(Column.LATITUDE, coordinate.getLatitude());
            s.set(Column.LONGITUDE, coordinate.getLongitude());
            s.set(Column.ALTITUDE, coordinate.isAltitudeValid() ? coordinate.getAltitude() : Double.NaN);

            // The same Date goes into the column and the field, so the object matches the stored
            // row.
            Date saveTime = new Date(); // creation time
            s.set(Column.SAVE_TIME, saveTime);

            this.id = s.execute();
            this.saveTime = saveTime;

            return true;

        } else {
            return false; // already in database
        }
    }

    /**
     * Hands this item to DeleteStatement, which receives the table definition and id through the
     * DbItem methods.
     */
    @Override
    public boolean delete(StatementProvider provider) throws SQLException {
        return DeleteStatement.delete(provider, this);
    }

    @Override
    public String toString() {
        return identity + ", " + timestamp + ", " + coordinate.toLatLonString();
    }

    /**
     * Two positions are equal if they are the same object, or both have equal non-null ids, or
     * their identity, timestamp and coordinate all match. So two saved rows with different ids but
     * identical content still count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = this == obj;

        if (!equal && obj instanceof Position) {
            Position rhs = (Position) obj;
            equal = (id != null && rhs.id != null && id.equals(rhs.id))
                    || ((!this.identity.equals(rhs.identity)
                         || !this.timestamp.equals(rhs.timestamp)
                         || !this.coordinate.equals(rhs.coordinate)) ? false : true);
        }

        return equal;
    }

    /**
     * Gives each column a value type for SaveStatement and TableDefinition. getRefTarget returns
     * null for every column.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        IDENTITY(Type.UUID),
        TIMESTAMP(Type.TIMESTAMP),
        LATITUDE(Type.DOUBLE),
        LONGITUDE(Type.DOUBLE),
        ALTITUDE(Type.DOUBLE),
        SAVE_TIME(Type.TIMESTAMP);

        private final Type type;

        Column(Type type) { this.type = type; }

        @Override public Type getType() { return type; }

        @Override public TableDefinition getRefTarget() { return null; }
    }
}
