package at.ixdavan.bauinf.db.util;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.poi.DbItem;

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
 * Builds and runs one INSERT or UPDATE for a single DbItem; the column lists are filled during
 * execute(), so each instance is meant to be executed once.
 */
public class SaveStatement extends ParameterizedStatement {
    private final static Logger log = Logger.getLogger(SaveStatement.class);

    
    /**
     * Values assigned through set(); the id column is added only during execute().
     */
    private final Map<Column, Object> columnValues = new HashMap<Column, Object>();
    private final Set<Column> excludeFromRecursiveSaveColumns = new HashSet<Column>();
    private final Set<Column> excludeFromSaveColumns = new HashSet<Column>();

    private Integer savedItemId = null;

    private final DbItem itemToSave;
    private final TableDefinition table;
    
    /**
     * Parameter order for the prepared statement: index i in this list is JDBC parameter i + 1.
     */
    private final List<Column> columnsWithParameters = new ArrayList<Column>();
    
    
    
    public SaveStatement(DbItem itemToSave) {
        this.itemToSave = itemToSave;
        this.table =  itemToSave.getDefinition();
    }
    
    
    /**
     * excludes the items referenced by the given columns from being saved recursively
     * 
     * 
     * @param colsNotToSaveItemTypeRecurs
     */
    public void excludeFromRecursiveSave( final Column... colsNotToSaveItemTypeRecurs ) {
        // Only ITEM_REF columns, or legacy INTEGER columns with a warning, can be excluded; any
        // other type throws before later columns are added.
        for (Column colNotToSaveItemTypeRecurs : colsNotToSaveItemTypeRecurs) {
            //check if it can be an item_ref column:
            if( colNotToSaveItemTypeRecurs.getType() != Column.Type.ITEM_REF) {
                if( colNotToSaveItemTypeRecurs.getType() != Column.Type.INTEGER ) {
                    throw new IllegalArgumentException("column " + colNotToSaveItemTypeRecurs + 
                            " is of the wrong type: " + colNotToSaveItemTypeRecurs.getType() );
                }
                else {
                    log.warn("column " + colNotToSaveItemTypeRecurs + " is legacy INTEGER column instead of ITEM_REF in table "
                            + itemToSave.getDefinition());
                }
            }
            this.excludeFromRecursiveSaveColumns.add(colNotToSaveItemTypeRecurs);
        }
    }
    
    public void excludeFromSave( final Column... colsNotToSave ) {
        for (Column colNotToSave : colsNotToSave) {
            this.excludeFromSaveColumns.add(colNotToSave);
        }
    }
    
    /**
     * This combines {@link #excludeFromRecursiveSave(Column...)} and {@link #execute()}.
     * @param colsNotToSaveItemTypeRecurs
     * @return The item's ID which was saved.
     * @exception SQLException 
     * @see #execute()
     * @see #excludeFromRecursiveSave(Column...)
     */
    public Integer execute( final Column... colsNotToSaveItemTypeRecurs ) throws SQLException {
        excludeFromRecursiveSave( colsNotToSaveItemTypeRecurs );
        return execute();
    }
    
    
    /**
     * Executes a prepared statement that saves an item's attributes which were set/assigned.
     * @return The saved item's id.
     * @exception SQLException 
     */
    public Integer execute() throws SQLException {
        // An item counts as existing only if it has an id and exactly one row with that id is
        // found; otherwise a new id is drawn from the table's sequence and an INSERT is built.
        boolean updateExistingItem =
                itemToSave.getId() != null &&
                CountStatement.count(itemToSave.getDefinition(), itemToSave.getId()) == 1;
        
        int savedId;
        String query;
        try {
            if( updateExistingItem ) {
                savedId = itemToSave.getId();
                query = createUpdateStatement();
            }
            else {
                savedId = CadmsDB.getInstance().getNewSequenceValue( table.getIdSequenceName() );
                query = createInsertStatement();
            }
            // The query string must be built before this call, because building it is also what
            // fills columnsWithParameters.
            super.initStatement(query);

            setParametersOfStatement(savedId);
            
            //execute it:
            if( log.isDebugEnabled() ) {
                log.debug(super.toString());
            }
            super.executeUpdate();
        }
        finally {
            // The statement is closed even if building, binding or executing fails; savedItemId is
            // set only when no exception occurs.
            super.closeStatement();
        }
        return savedItemId = savedId;
    }

    
    /**
     * 
     * @return the id of the item saved by that statement or <code>null</code> if {@link #execute()} haven't been called before.
     */
    public Integer getItemId() {
        return savedItemId;
    }

    
    
    /**
     * Assigns the id and the column values to the statement's parameters,
     * saving referenced items first unless excluded.
     * @param savedItemId
     * @throws SQLException 
     */
    private void setParametersOfStatement( final int savedItemId ) throws SQLException {
        // The id goes into columnValues here so it binds like any other column: as a value in
        // INSERT, and as the WHERE parameter in UPDATE.
        columnValues.put(table.getIdColumn(), savedItemId);

        // set parameters:
        for( int i = 0, param = 1 ; i < columnsWithParameters.size() ; i++, param++ ) { //don't forget the COUNTER
            final Column col = columnsWithParameters.get(param - 1);
            final Object value = columnValues.get(col);

            // A referenced item is saved before its reference is bound, so it is written first
            // unless its column was excluded; a null reference is bound without saving.
            if( value != null &&
                col.getType() == Column.Type.ITEM_REF
                && !excludeFromRecursiveSaveColumns.contains(col) ) {
                ((DbItem)value).save();
            }

            setParameter( param, col, value );
        }
    }
    
    
    
    
    
    public void set( Column column, final Object value) {
        // The id is assigned only in execute(), from the item or the sequence.
        if( column.equals(table.getIdColumn()) ) {
            throw new IllegalArgumentException("the ID columns cannot be set manually");
        }
        // Each column can be assigned only once; a second set() throws instead of overwriting.
        if( columnValues.containsKey(column) ) {
            throw new IllegalStateException("column " + column + " already has a value assigned: " + columnValues.get(column));
        }
        columnValues.put(column, value);
    }


    public void set(
            final Column column,
            final Object value,
            final boolean excludeRecursive) {
        // Exclusion is applied only to ITEM_REF columns; for other types the flag is ignored.
        if( excludeRecursive && column.getType() == Column.Type.ITEM_REF) {
            excludeFromRecursiveSave(column);
        }
        set( column, value );
    }


    private String createInsertStatement() {
        // An INSERT lists every table column except excluded ones, so any column not set() is
        // bound as null.
        columnsWithParameters.addAll( Arrays.asList( table.getColumns() ) );
        columnsWithParameters.removeAll(excludeFromSaveColumns);

        final StringBuilder columnNames = new StringBuilder("INSERT INTO ");
        final StringBuilder question_marks = new StringBuilder();
        
        columnNames.append( table.getName() );
        columnNames.append( " (" );

        for (Column column : columnsWithParameters) {
            columnNames.append(column);
            columnNames.append(", ");
            question_marks.append("?, ");
        }

        // Strips the trailing ", " left by the loop; this assumes at least one column is left.
        columnNames.setLength( columnNames.length() - 2 ); //remove last comma
        question_marks.setLength( question_marks.length() - 2 ); //remove last comma
        columnNames.append(") values (");

        return columnNames.append( question_marks ).append(")").toString();
    }


    private String createUpdateStatement() {
        // An UPDATE writes only the columns that were set(), which here includes the id column
        // placed in setParametersOfStatement is not yet present, so the SET clause lacks it.
        columnsWithParameters.addAll(columnValues.keySet());
        columnsWithParameters.removeAll(excludeFromSaveColumns);
        
        final StringBuilder updateQuery = new StringBuilder("UPDATE ");
        updateQuery.append(table.getName());
        updateQuery.append(" SET ");

        for (Column column : columnsWithParameters) {
            updateQuery.append(column);
            updateQuery.append(" = ?, ");
        }
        
        updateQuery.setLength( updateQuery.length() - 2 ); //remove last comma
        updateQuery.append(" WHERE ").append(table.getIdColumn()).append(" = ?");

        //important to add the id column *after* creating the query string!
        //otherwise in setParametersOfStatement() there be *2* id columns in the columnsWithParameters list (with different param. indices, of course)
        columnsWithParameters.add( table.getIdColumn() );
        return updateQuery.toString();
    }
}
