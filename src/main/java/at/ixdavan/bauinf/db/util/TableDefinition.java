/*
 * Describes a table by its name, id column, id sequence name and non-id columns, and keeps a
 * reverse index of the columns in other tables that refer to it. Building a definition registers
 * each of its reference columns with the target table. So a target definition must exist before
 * the tables that point to it, and it gathers referencing entries as those tables are created.
 */
package at.ixdavan.bauinf.db.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TableDefinition {

    private final String name;
    private final Column idColumn;
    private final Column[] columns;
    private final String idSequenceName;
    private final Set<ReferencingColumn> referencingColumns = new HashSet<ReferencingColumn>(); 


    public TableDefinition( final String name, final String idSequenceName, final Column[] columnsWithoutIdColumn, final Column idColumn, final Column referencedIdColumn ) {
        this(name, idSequenceName, columnsWithoutIdColumn, idColumn);
        // Registers this table as referring to itself through the given column, for a column that
        // holds ids of the same table.
        this.add(this, referencedIdColumn);
    }
    public TableDefinition( final String name, final String idSequenceName, final Column[] columnsWithoutIdColumn, final Column idColumn ) {
        this.name = name;
        this.idSequenceName = idSequenceName;
        // The array is kept and returned as passed, not copied, and it does not include the id
        // column.
        this.columns = columnsWithoutIdColumn;
        this.idColumn = idColumn;

        for ( Column col : columnsWithoutIdColumn ) {
            TableDefinition targetTable = col.getRefTarget();
            if(targetTable != null) {
                // Changes the target's set; all fields are assigned before this loop, so the
                // target gets a fully set reference to this definition.
                targetTable.add( this, col );
            }
        }
    }
    
    
    
    
    
    public String getName() {
        return name;
    }
    
    public String getIdSequenceName(){
        return idSequenceName;
    }


    public Column[] getColumns() {
        return columns;
    }


    public Column getIdColumn() {
        return idColumn;
    }


    private void add( final TableDefinition referencingTable, final Column referencingColumn ) {
        referencingColumns.add(new ReferencingColumn(referencingTable, referencingColumn));
    }

    public Set<ReferencingColumn> getReferencingColumns() {
        return referencingColumns;
    }








    

    @Override
    public boolean equals( final Object o ) {
        // Identity shortcut first; otherwise id column, name, sequence name and columns are
        // compared, but the referencing columns are not.
        boolean equal = o == this;
        if(!equal && o instanceof TableDefinition ) {
            final TableDefinition other = (TableDefinition)o;
            equal = idColumn.equals( other.idColumn )
                    && name.equals( other.name )
                    && idSequenceName.equals( other.idSequenceName )
                    && Arrays.equals(columns, other.columns);
        }
        return equal;
    }
    @Override
    public int hashCode() {
        // Hashes only the id column, which fits equals because equal definitions always have equal
        // id columns.
        return idColumn.hashCode();
    }


    @Override
    public String toString() {
        return name;
    }
}
