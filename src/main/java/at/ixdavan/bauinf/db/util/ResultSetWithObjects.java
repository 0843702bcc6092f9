/*
 * Wraps a JDBC ResultSet so that column values come back as boxed objects, with SQL NULL turned
 * into Java null instead of the primitive default. The instance getters hand off to static helpers
 * that take any ResultSet, so the helpers also work on a raw result. Each helper reads the
 * primitive value first and asks wasNull only when that value equals the type's default, since
 * only then can NULL be mistaken for a real zero or false. next moves the wrapped cursor forward
 * and keeps its own row counter in step.
 */
package at.ixdavan.bauinf.db.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class ResultSetWithObjects {
    private ResultSet result;
    /**
     * Number of rows moved through by next: 0 before the first row, and 0 again once the cursor
     * has run past the end.
     */
    private int currentRow = 0;

    
    public ResultSetWithObjects(ResultSet result) {
        this.result = result;
    }
    
    
    public boolean next() throws SQLException {
        boolean hasNext = result.next();
        
        // With three rows, getRow gives 1, 2 and 3 inside the loop, then 0 after the fourth next
        // returns false.
        currentRow = hasNext ? currentRow + 1 : 0;
        
        return hasNext; 
    }

    /**
     * Returns the counter kept by next; it does not ask the driver for its row number.
     */
    public int getRow() {
        return currentRow;
    }

    public final Boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(result, columnName);
    }

    public final Byte getByte(String columnName) throws SQLException {
        return getByte(result, columnName);
    }

    public final Double getDouble(String columnName) throws SQLException {
        return getDouble(result, columnName);
    }

    public final Float getFloat(String columnName) throws SQLException {
        return getFloat(result, columnName);
    }

    public final Integer getInt(String columnName) throws SQLException {
        return getInt(result, columnName);
    }

    public final Long getLong(String columnName) throws SQLException {
        return getLong(result, columnName);
    }

    public final Short getShort(String columnName) throws SQLException {
        return getShort(result, columnName);
    }

    /**
     * No wasNull step is needed, because getString already returns null for SQL NULL.
     */
    public final String getString(String columnName) throws SQLException {
        return result.getString(columnName);
    }

    public final Date getTimestampAsDate(String columnName) throws SQLException {
        return getTimestampAsDate(result, columnName);
    }
    

    public static final Boolean getBoolean(ResultSet result, String columnName) throws SQLException {
        boolean boolValue = result.getBoolean(columnName);
        // wasNull applies to the column read just before it, so it must directly follow the
        // getter; when the value is true the check is skipped, because NULL always reads as false.
        if (boolValue == false && result.wasNull()) {
            return null;
        }
        return Boolean.valueOf(boolValue);
    }
    public static final Byte getByte(ResultSet result, String columnName) throws SQLException {
        byte byteValue = result.getByte(columnName);
        if (byteValue == 0 && result.wasNull()) {
            return null;
        }
        return Byte.valueOf(byteValue);
    }

    public static final Double getDouble(ResultSet result, String columnName) throws SQLException {
        double doubleValue = result.getDouble(columnName);
        // A stored 0.0 and a NULL both read as 0.0; wasNull tells them apart, giving Double 0.0
        // for the first and null for the second.
        if (doubleValue == 0.0 && result.wasNull()) {
            return null;
        }
        return Double.valueOf(doubleValue);
    }

    public static final Float getFloat(ResultSet result, String columnName) throws SQLException {
        float floatValue = result.getFloat(columnName);
        if (floatValue == 0.0F && result.wasNull()) {
            return null;
        }
        return Float.valueOf(floatValue);
    }

    public static final Integer getInt(ResultSet result, String columnName) throws SQLException {
        int intValue = result.getInt(columnName);
        if (intValue == 0 && result.wasNull()) {
            return null;
        }
        return Integer.valueOf(intValue);
    }

    public static final Long getLong(ResultSet result, String columnName) throws SQLException {
        long longValue = result.getLong(columnName);
        if (longValue == 0 && result.wasNull()) {
            return null;
        }
        return Long.valueOf(longValue);
    }

    public static final Short getShort(ResultSet result, String columnName) throws SQLException {
        short shortValue = result.getShort(columnName);
        if (shortValue == 0 && result.wasNull()) {
            return null;
        }
        return Short.valueOf(shortValue);
    }

    public static final Date getTimestampAsDate(ResultSet result, String columnName) throws SQLException {
        // getTimestamp already returns null for NULL, so no wasNull check follows; otherwise only
        // the millisecond time is copied into a plain Date, and any finer nanosecond part is lost.
        Timestamp time = result.getTimestamp(columnName);
        if (time == null) {
            return null;
        }
        return new Date(time.getTime());
    }
}
