/*
 * Wraps one prepared data-changing statement: it is prepared on construction, and the single
 * executeUpdate call runs it and then closes it.
 */
package at.ixdavan.bauinf.db.util;

import com.beltavio.db.definition.StatementProvider;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DataManipulationStatement extends ParameterizedStatement {

    private static final Logger log = Logger.getLogger(DataManipulationStatement.class);

    public DataManipulationStatement(StatementProvider database, String sqlQuery) throws SQLException {
        super.initStatement(database, sqlQuery);
    }

    @Override
    public int executeUpdate() {
        // Stays -1 when the update throws SQLException, because the error is logged rather than
        // rethrown.
        int rowsUpdated = -1;
        try {
            rowsUpdated = super.executeUpdate();
        } catch (SQLException e) {
            log.error("could not execute INSERT", e);
        }
        // Closed on success and on failure alike, so each instance serves exactly one execution.
        super.closeStatement();
        return rowsUpdated;
    }
}
