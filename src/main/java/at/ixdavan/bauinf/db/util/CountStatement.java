package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class CountStatement {

    private static final Logger log = Logger.getLogger(CountStatement.class);

    /*===========================================================================
    Instance variable block
    ===========================================================================*/
    private final TableDefinition table;
    private final Column restrictingCol;
    private final Integer restrictingColValue;

    /*===========================================================================
    Method block
    ===========================================================================*/
    /**
     * Instantiate counting of all rows in the given table that match the id/value pair.
     * @param table not {@code null}, the table to count rows in
     * @param restrictingColValue if {@code null} all rows of the table are counted, otherwise only the rows that
     * match the id/value pair restrictingColValue
     */
    public CountStatement(TableDefinition table, Column restrictingCol, Integer restrictingColValue) {
        this.table = table;
        this.restrictingCol = restrictingCol;
        this.restrictingColValue = restrictingColValue;
    }

    /**
     * Counts the rows of the given table whose id equals the given value, all rows if the value is {@code null}.
     * @return number of matching rows
     */
    public static int count(TableDefinition table, Integer filterCategoryId) {
        // Filters on the table's own id column, so a non-null value counts 0 or 1 rows.
        return new CountStatement(table, table.getIdColumn(), filterCategoryId).count();
    }

    /**
     * Counts the rows of the given table whose given column equals the given value, all rows if the value is
     * {@code null}.
     * @return number of matching rows
     */
    public static int count(TableDefinition table, Column restrictingCol, Integer restrictingColValue) {
        return new CountStatement(table, restrictingCol, restrictingColValue).count();
    }

    /**
     * The value is written straight into the SQL text instead of bound. This is possible only
     * because it is an Integer.
     */
    public int count() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT count(");
        sb.append(table.getIdColumn());
        sb.append(") count FROM ");
        sb.append(table.getName());
        // A null value leaves out the WHERE clause; restrictingCol is then not used and may be
        // null.
        if (restrictingColValue != null) {
            sb.append(" WHERE ");
            sb.append(restrictingCol.toString());
            sb.append(" = ");
            sb.append(restrictingColValue);
        }
        return count(sb.toString());
    }

    /**
     * The SQL must name its result column "count". A COUNT query always returns one row, so next()
     * is not checked.
     */
    public static int count(String sql) {
        PreparedStatement stmt = null;
        ResultSet result = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement(sql);
            result = stmt.executeQuery();
            result.next();
            return result.getInt("count");
        } catch (SQLException e) {
            log.error("could not execute counting query: " + sql, e);
            // SQL errors are logged and rethrown as the unchecked SqlLoadingException, so callers
            // need no throws clause.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(result, (Statement) stmt);
        }
    }
}
