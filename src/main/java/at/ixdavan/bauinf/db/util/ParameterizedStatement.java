package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.DbItem;

import com.beltavio.db.definition.StatementProvider;

import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

abstract public class ParameterizedStatement {

    /** The object's logger. */
    private static final Logger log = Logger.getLogger(ParameterizedStatement.class);

    /** The SQL query with ? according to a PreparedStatement. */
    private String statement;
    /** The PreparedStatement instance to be prepared and executed. */
    private PreparedStatement prepared;

    ParameterizedStatement(String sqlQuery) throws SQLException {
        initStatement(sqlQuery);
    }

    ParameterizedStatement() {
    }

    /**
     * The query text is kept so toString can show it when parameter values are not printable.
     */
    void initStatement(StatementProvider database, String sqlQuery) throws SQLException {
        this.statement = sqlQuery;
        prepared = database.prepareStatement(sqlQuery);
    }

    void initStatement(String sqlQuery) throws SQLException {
        initStatement(CadmsDB.getInstance(), sqlQuery);
    }

    /**
     * Fill next parameter of the prepare statement with the given column and value.
     * @param idx the index position of the parameter to set the value for
     * @param col the column from which the type can be requested
     * @param value the actual value to send
     * @throws SQLException may occur un the course of this method, hence forwarding is necessary
     */
    protected void setParameter(int idx, Column col, Object value) throws SQLException {
        switch (col.getType()) {
        case BOOLEAN:
            setBoolean(idx, (Boolean) value);
            break;
        case INTEGER:
            setInt(idx, (Integer) value);

            break;
        case TIMESTAMP:
            setTimestamp(idx, (Date) value);
            break;
        case UUID:
            setUuid(idx, (UUID) value);
            break;
        case VARCHAR:
            setString(idx, (String) value);
            break;
        case ITEM_REF:
            setReference(idx, (DbItem) value);
            break;
        case BYTES:
            setBytes(idx, (byte[]) value);
            break;
        case DOUBLE:
            setDouble(idx, (Double) value);
            break;
        default:
            throw new IllegalArgumentException("unknown column type: " + col.getType());
        }
    }

    /**
     * Null values become SQL NULL with a matching type code in all these setters, not an unboxing
     * error.
     */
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
            Timestamp ts = new Timestamp(value.getTime());
            prepared.setTimestamp(parameterIndex, ts);
        }
    }

    public void setReference(int parameterIndex, DbItem ref) throws SQLException {
        if (ref == null) {
            setInt(parameterIndex, null);
        } else {
            setInt(parameterIndex, ref.getId());
        }
    }

    /**
     * UUIDs are bound as their string form, matching the VARCHAR mapping of Column.Type.UUID.
     */
    public void setUuid(int parameterIndex, UUID uuid) throws SQLException {
        if (uuid == null) {
            setString(parameterIndex, null);
        } else {
            setString(parameterIndex, uuid.toString());
        }
    }

    /**
     * A null is bound with the BLOB type code whatever the column's real type is.
     */
    public void setObject(int parameterIndex, Object value) throws SQLException {
        if (value == null) {
            prepared.setNull(parameterIndex, Types.BLOB);
        } else {
            prepared.setObject(parameterIndex, value);
        }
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

    /**
     * Executes the given statement and then iterates over all returned rows using the given
     * object's {@link RowReader#interpretNextEntry(ResultSet)} method.
     * If parsing of the next result line goes wrong, that method has to create an error message.
     * Then it may return false and this iteration stops immediately.
     * @param reader the user-supplied handling of the result, this reader's {@code interpretNextEntry()} is called
     * for each result row until there are no further rows or the reader signals processing stop with return false.
     * For details see the JavaDoc of the {@link RowReader} interface.
     * @return true once the result rows have been processed
     * @throws SQLException forwarded in case of an error
     */
    final boolean executeQuery(RowReader reader) throws SQLException {
        if (prepared == null) {
            throw new IllegalStateException(
                    "initStatement(String) has not been called yet");
        }
        ResultSet result = null;
        try {
            result = prepared.executeQuery();
            while (result.next()) {
                // The return value of getRow() is not used.
                result.getRow();
                // A false from the reader stops the loop early but still returns true, so the
                // caller cannot tell an early stop from a full run.
                if (reader.interpretNextEntry(result) == false) {
                    return true;
                }
            }
            return true;
        } catch (SQLException e) {
            throw e;
        } finally {
            // Closes only the ResultSet; the PreparedStatement stays open for closeStatement().
            CadmsDB.getInstance().closeQueryAndResult(result, null);
        }
    }

    void closeStatement() {
        CadmsDB.getInstance().closeQueryAndResult(null, prepared);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(": ");
        if (prepared != null) {
            if (appendPreparedStatement(sb) == false) {
                sb.append(statement);
                sb.append(" {parameter values not available, contain binary data}");
            }
        }
        return sb.toString();
    }

    /**
     * Appends the {@link #prepared} instance representation including its parameters if possible to attach
     * the given StringBuilder instance. If there are binary parameters though a representation is not possible
     * and false is returned. If reading the parameter metadata fails, the error is logged and nothing is appended.
     * @param sb the StringBuilder to append the processed and parameterized prepared statement to
     * @return false if the prepared statement involves binary parameters, true otherwise
     */
    private boolean appendPreparedStatement(StringBuilder sb) {
        // Binary parameters are not printed at all; toString then shows the raw SQL with a note
        // instead.
        boolean involvesBinaryData = false;
        try {
            ParameterMetaData metadata = prepared.getParameterMetaData();
            // Stops at the first binary parameter; JDBC parameter indexes start at 1.
            for (int i = 1; involvesBinaryData == false && i <= metadata.getParameterCount(); i++) {
                int sqlType = metadata.getParameterType(i);
                involvesBinaryData = involvesBinaryData
                        || sqlType == Types.BINARY
                        || sqlType == Types.BLOB
                        || sqlType == Types.CLOB
                        || sqlType == Types.LONGVARBINARY
                        || sqlType == Types.NCLOB
                        || sqlType == Types.VARBINARY;
            }
            if (involvesBinaryData == false) {
                sb.append(prepared.toString());
            }
        } catch (SQLException e) {
            log.error("could not create toString() representation of: " + prepared, e);
        }
        return involvesBinaryData == false;
    }

    /**
     * Used to process SELECT results in a very generic way. With a {@link ResultSet} instance, the implemented processing method
     * should parse provided columns and apply the returned values as desired. If an error occurred parsing the {@link ResultSet},
     * the method should log the problem with all necessary details.
     */
    public interface RowReader {

        /**
         * Is called for each returned value of a SELECT query execution. If there are many results made up of away many rows,
         * this method will be called as often as rows are available.
         * @param allResults the current result line to be parsed and processed
         * @return false if the result was wrong and a discontinuation of processing is desired.
         * @throws SQLException is forwarded to the caller of the query execution
         */
        boolean interpretNextEntry(ResultSet allResults) throws SQLException;
    }
}
