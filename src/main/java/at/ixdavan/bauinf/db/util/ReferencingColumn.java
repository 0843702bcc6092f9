/*
 * Pairs a table with one of its ITEM_REF columns; DeleteStatement walks these pairs and counts
 * referencing rows before it deletes an item.
 */
package at.ixdavan.bauinf.db.util;

public final class ReferencingColumn {

    private final TableDefinition table;
    private final Column column;

    public ReferencingColumn(TableDefinition table, Column column) {
        // Only ITEM_REF columns are accepted because a referencing column must hold item ids; any
        // other type fails at construction.
        if (column.getType() != Column.Type.ITEM_REF) {
            throw new IllegalArgumentException("column " + column + " is not of type ITEM_REF");
        }
        this.table = table;
        this.column = column;
    }

    public TableDefinition getTable() {
        return table;
    }

    public Column getColumn() {
        return column;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = obj == this;
        if (equals == false && obj instanceof ReferencingColumn) {
            ReferencingColumn other = (ReferencingColumn) obj;
            // Equal only when both the column and the table are equal.
            equals = this.column.equals(other.column) && this.table.equals(other.table);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Hashing on the column alone stays consistent with equals, because equal instances have
        // equal columns.
        return column.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("column '").append(column).append("' of table '").append(table.getName()).append("'");
        return sb.toString();
    }
}
