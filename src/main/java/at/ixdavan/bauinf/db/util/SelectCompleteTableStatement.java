/*
 * Reads the id column of every row of one table into a list of Integers, with no WHERE clause. The
 * only entry point is the static getAllIds, which builds a private instance and runs execute once.
 * SQL errors are logged and rethrown as SqlLoadingException, and the query and result are closed
 * through CadmsDB in every case.
 */
package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class SelectCompleteTableStatement {
    private final static Logger log = Logger.getLogger(SelectCompleteTableStatement.class);
    
    private final TableDefinition table;
    
    
    private SelectCompleteTableStatement(final TableDefinition table) {
        this.table = table;
    }
    
    
    public static List<Integer> getAllIds( final TableDefinition table ) {
        final SelectCompleteTableStatement statement = new SelectCompleteTableStatement(table);
        return statement.execute();
    }

    
    private List<Integer> execute() {
        String idColName = null;
        String tableName = null;
        
        final List<Integer> ids = new ArrayList<Integer>();
        
        PreparedStatement query = null;
        ResultSet result = null;
        try {
            idColName = table.getIdColumn().toString();
            tableName = table.getName();
            
            query = CadmsDB.getInstance().prepareStatement(
                    "SELECT " + idColName
                    + " FROM " + tableName );
            
            result = query.executeQuery();
            
            // No ORDER BY is given, so the ids come in whatever order the database returns the
            // rows.
            while( result.next() ) {
                int id = result.getInt( idColName );
                ids.add( id );
            }
        }
        catch(SQLException e) {
            String msg = "could not get IDs from table " + table.getName();
            log.error(msg, e);
            throw new SqlLoadingException(e);
        }
        finally {
            // Runs on success and on failure; result, or both result and query, may still be null
            // if prepareStatement or executeQuery threw.
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }
        
        return ids;
    }
    
}
