package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DbItem;

/**
 * Interface f&uuml;r Enums, welche Eintr&auml;ge aus Lookup-Tabellen repr&auml;sentieren und hier als Java-Enum
 * vorliegen.
 */
public interface LookupEnum {

    /**
     * Liefert die Datenbankinstanz zur Repr&auml;sentation dieser Instanz.
     * 
     * @return liefert die Datenbankinstanz eines {@link LookupEnum}s
     */
    DbItem getDatabaseInstance();
}
