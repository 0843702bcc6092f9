/*
 * Selects the id values of a table, optionally limited to rows where one, two or three given
 * columns equal given values (a null value means IS NULL); SelectStatement builds the query. An
 * IntegerReader collects the ids and skips NULL ones; when no row matches, a new empty list is
 * returned instead of the reader's list.
 */
package at.ixdavan.bauinf.db.util;

import java.util.ArrayList;
import java.util.List;

public class SelectIdsStatement extends SelectStatement {
    /**
     * Built for the table's id column; the instance execute takes only its column name to make a
     * new reader, while the static getIds reads straight into it.
     */
    private final IntegerReader idReaderPrototype; 
    
    
    public SelectIdsStatement(TableDefinition table) {
        super(table, table.getIdColumn());
        idReaderPrototype = new IntegerReader(table.getIdColumn().toString());
    }

    
    public List<Integer> execute() {
        // A new reader on each call, so calling execute again does not add to ids from an earlier
        // run.
        IntegerReader idReader = new IntegerReader(idReaderPrototype.getIntegerColumnName()); 
    
        return super.execute(idReader) ? idReader.getResult() : new ArrayList<Integer>();
    }

    
    public static List<Integer> getIds( final TableDefinition table ) {
        return getIds(table, 0, null, null, null, null, null, null );
    }
    public static List<Integer> getIds( final TableDefinition table, final Column one2OneCol, final Object one2OneValue ) {
        return getIds(table, 1, one2OneCol, one2OneValue, null, null, null, null );
    }
    public static List<Integer> getIds( final TableDefinition table, final Column one2OneCol1, final Object one2OneValue1, final Column one2OneCol2, final Object one2OneValue2 ) {
        return getIds(table, 2, one2OneCol1, one2OneValue1, one2OneCol2, one2OneValue2, null, null );
    }
    public static List<Integer> getIds( final TableDefinition table, final Column one2OneCol1, final Object one2OneValue1, final Column one2OneCol2, final Object one2OneValue2, final Column one2OneCol3, final Object one2OneValue3 ) {
        return getIds(table, 3, one2OneCol1, one2OneValue1, one2OneCol2, one2OneValue2, one2OneCol3, one2OneValue3 );
    }
    private static List<Integer> getIds(
            TableDefinition table, final int numberOfColumnsToLimit,
            final Column one2OneCol1, final Object one2OneValue1,
            final Column one2OneCol2, final Object one2OneValue2,
            final Column one2OneCol3, final Object one2OneValue3) {
        final SelectIdsStatement selectStatement = new SelectIdsStatement(table);
        //cases fall through, so all given restrictions are added
        switch ( numberOfColumnsToLimit ) {
            case 0: break;
            // For a count of 2, entry is at case 2: col2 is added, control falls into case 1 to
            // add col1, then breaks; the order does not matter because restrictions are kept in a
            // map.
            case 3: selectStatement.addRestriction(one2OneCol3, one2OneValue3);
            case 2: selectStatement.addRestriction(one2OneCol2, one2OneValue2);
            case 1: selectStatement.addRestriction(one2OneCol1, one2OneValue1);
                break;
            // The public overloads only pass 0 to 3, so this is reached only through a direct call
            // inside this class.
            default: throw new IllegalArgumentException("number of restrictions allowed: [0, 3], passed: " + numberOfColumnsToLimit);
        }

        // Reading into the prototype is fine here because the statement was just created, so its
        // reader starts empty.
        return selectStatement.execute(selectStatement.idReaderPrototype) ? selectStatement.idReaderPrototype.getResult() : new ArrayList<Integer>();
    }
}
