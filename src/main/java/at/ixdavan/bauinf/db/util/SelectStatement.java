package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.SqlLoadingException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Builds a SELECT over a set of columns with optional equality or IS NULL restrictions, and hands
 * the rows to a RowReader.
 */
public class SelectStatement extends ParameterizedStatement {
    private final static Logger log = Logger.getLogger(SelectStatement.class);



    private final TableDefinition table;
    
    /**
     * the columns listed in the SELECT clause of the query
     */
    private final Set<Column> columnsToSelect = new HashSet<Column>();
    
    private final HashMap<Column, Object> oneToOneColRestrictions = new HashMap<Column, Object>();
    
    private String selectQuery = "";
    
    
    public SelectStatement( TableDefinition table ) {
        this.table = table;

        columnsToSelect.addAll( Arrays.asList( table.getColumns() ) );
    }
    
    
    /**
     * to select an arbitrary list of columns
     * @param table
     * @param columnToSelect
     * @param columnsToSelect
     */
    public SelectStatement( TableDefinition table, final Column columnToSelect, final Column... columnsToSelect ) {
        this.table = table;

        this.columnsToSelect.add(columnToSelect);
        if( columnsToSelect != null && columnsToSelect.length > 0) {
            for (Column col : columnsToSelect) {
                this.columnsToSelect.add(col);
            }
        }
    }


    /**
     * to let all columns from the hard-coded query be returned to the row reader
     * @param query
     * @param rowReader
     * @return the result of the row reader's query execution
     */
    public static boolean execute(final String query, final RowReader rowReader) {
        boolean oneOrMoreRowsRead;
        ParameterizedStatement stmnt = null;
        try {
            // An empty anonymous subclass, which ParameterizedStatement's constructor needs to run
            // a fixed query without parameters.
            stmnt = new ParameterizedStatement(query) {};

            oneOrMoreRowsRead = stmnt.executeQuery(rowReader);
        } catch (SQLException e) {
            String errMsg = "could execute select statement: " + query;
            log.error(errMsg, e);
            throw new SqlLoadingException(e);
        } finally {
            if( stmnt != null ) {
                stmnt.closeStatement();
            }
        }
        return oneOrMoreRowsRead;
    }

    
    /**
     * restricts the selection to rows where the column has the given value (or is NULL, if the value is <code>null</code>)
     * @param oneToOneColumn
     * @param oneToOnevalue
     */
    public void addRestriction( final Column oneToOneColumn, final Object oneToOnevalue ) {
        // A second restriction on the same column replaces the first.
        this.oneToOneColRestrictions.put(oneToOneColumn, oneToOnevalue);
    }

    
    /**
     * Queries the database and lets the {@link RowReader} read the rows.<br>
     * Can be called at any time after this object's instantiation.
     * @param rowReader
     * @return <code>true</code>, if at least one row has been read, otherwise <code>false</code>.
     */
    public boolean execute( final RowReader rowReader ) {
        boolean oneOrMoreRowsRead;
        try {
            createAndInitStatement();
            oneOrMoreRowsRead = super.executeQuery( rowReader );
        } catch (SQLException e) {
            String errMsg = "could execute select statement: " + selectQuery;
            log.error(errMsg, e);
            throw new SqlLoadingException(e);
        } finally {
            super.closeStatement();
        }
        return oneOrMoreRowsRead;
    }
    
    
    private void createAndInitStatement() throws SQLException {
        final StringBuilder query = new StringBuilder(256);
        query.append("SELECT ");
        for (Column colToSelect : columnsToSelect) {
            query.append( colToSelect.toString() );
            query.append(',');
        }
        // Strips the trailing comma; the constructors ensure at least one column.
        query.setLength( query.length() - 1 );
        query.append(" FROM ");
        query.append(table.getName());

        final List<Column> columnsWithParameters = new ArrayList<Column>( oneToOneColRestrictions.size() );
        if( oneToOneColRestrictions.size() > 0 ) {
            query.append(" WHERE ");

            for ( Map.Entry<Column, Object> oneToOneRestr : oneToOneColRestrictions.entrySet() ) {
                final Column column = oneToOneRestr.getKey();
                // A null value becomes IS NULL with no parameter, because "= NULL" never matches
                // in SQL.
                if( oneToOneRestr.getValue() == null) {
                    query.append('(').append(column).append(" IS NULL) and ");
                }
                else {
                    query.append('(').append(column).append(" = ?) and ");
                    columnsWithParameters.add(column);
                }
            }
            // Removes the trailing "and " (4 characters); the space before it stays.
            query.setLength( query.length() - 4 ); //remove last " and "
        }

        selectQuery = query.toString();
        super.initStatement(selectQuery);

        //set table restrictions:
        for ( int i = 1; i <= columnsWithParameters.size(); i++ ) { //careful of <=
            final Column col = columnsWithParameters.get(i-1);
            final Object value = oneToOneColRestrictions.get(col);
            super.setParameter(i, col, value);
        }
    }

    public static class IntegerReader implements RowReader {
        private final List<Integer> readIntegers = new ArrayList<Integer>();
        private final String colName;
        private int nullValues = 0;
        
        public IntegerReader( final String colName ) {
            this.colName = colName;
        }
        

        public List<Integer> getResult() {
            return readIntegers;
        }
        public int getNumOfNullValues() {
            return nullValues;
        }
        public String getIntegerColumnName() {
            return colName;
        }
        
        
        /**
         * SQL NULL values are counted, not added to the result; returning true keeps reading rows.
         */
        @Override
        public boolean interpretNextEntry(final ResultSet rsWithObjects) throws SQLException {
            final Integer value = ResultSetWithObjects.getInt(rsWithObjects, colName);
            if( value != null ) {
                readIntegers.add( value );
            } else {
                ++nullValues;
            }

            return true;
        }
    }
}
