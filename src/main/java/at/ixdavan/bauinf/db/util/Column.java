/*
 * Describes a table column by its logical Type, which maps to a java.sql.Types code, and by the
 * table it references.
 */
package at.ixdavan.bauinf.db.util;

import java.sql.Types;

public interface Column {

    enum Type {
        /**
         * UUID is stored as VARCHAR and ITEM_REF as INTEGER, so getSqlType alone cannot tell them
         * apart from plain strings or integers; BYTES maps to BLOB.
         */
        INTEGER(Types.INTEGER), DOUBLE(Types.DOUBLE), VARCHAR(Types.VARCHAR), BOOLEAN(Types.BOOLEAN),
        UUID(Types.VARCHAR), ITEM_REF(Types.INTEGER), TIMESTAMP(Types.TIMESTAMP), BYTES(Types.BLOB);
        private final int sqlType;

        private Type(int sqlTypeCode) {
            this.sqlType = sqlTypeCode;
        }

        public final int getSqlType() {
            return sqlType;
        }
    }

    Type getType();

    /*
     * returns null for all other column types
     */
    TableDefinition getRefTarget();

    String toString();

}
