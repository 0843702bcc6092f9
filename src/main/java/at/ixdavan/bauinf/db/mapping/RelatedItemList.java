package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DbItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Verwaltet eine Liste von {@link DbItem}s, die einem Hauptelement zugeordnet sind.
 */
public abstract class RelatedItemList<T extends DbItem, E extends DbItem> {

    /**
     * Die Elemente, die dem Hauptelement zugeordnet sind. Wird beim ersten Zugriff geladen.
     */
    private List<E> entries = null;

    /**
     * Dieses Feld nimmt alle Items auf, die aus {@link #entries} entfernt wurden und gelöscht werden sollen.
     */
    private final List<E> removedEntries = new ArrayList<E>();

    /**
     * Das Hauptelement, dem alle Elemente dieser Liste zugeordnet sind.
     */
    private final T primaryItem;

    /**
     * Erzeugt eine neue Liste für das übergebene Hauptelement.
     * 
     * @param primaryItem
     *            das Hauptelement dieser Beziehung
     */
    public RelatedItemList(final T primaryItem) {
        this.primaryItem = primaryItem;
    }

    /**
     * Liefert das Objekt, welches als Hauptelement dieser Beziehungsliste verwendet wird.
     * 
     * @return das Hauptelement für diese Relation
     */
    public final T getPrimaryItem() {
        return this.primaryItem;
    }

    /**
     * Liefert eine Zeichenkette, die alle enthaltenen {@link DbItem}s durch Kommata getrennt auflistet.
     * 
     * @return eine Liste aller in dieser Liste enthaltenen Elemente als {@link String}
     */
    @Override
    public String toString() {
        final String result;
        if (this.entries != null && this.entries.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (final E e : this.entries) {
                sb.append(e.toString());
                sb.append(',');
            }
            // Drops the trailing comma; the list is non-empty here, so the length is at least 3.
            sb.setLength(sb.length() - 1);
            sb.append(']');
            result = sb.toString();
        } else {
            result = "[]";
        }
        return result;
    }

    /**
     * Fügt ein neues Element am Ende dieser Liste an und setzt dessen Hauptelement.
     * 
     * @param e
     *            das hinzuzufügende Element
     * @throws ImmutablePrimaryItemException
     *             wenn das Element bereits einem anderen Hauptelement zugeordnet ist
     */
    public final void add(final E e) {
        // Perform check and throw ImmutablePrimaryItemException if necessary
        checkAndThrow(this.primaryItem, e);

        // Make sure "this.entries" is initialized
        this.assertLoadedEntries();

        // Set link to primary item
        setPrimaryItem(e, this.primaryItem);

        // Add entry end of list
        this.entries.add(e);
    }

    /**
     * Entfernt das Element aus dieser Liste.
     * 
     * @param e
     *            das zu entfernende Element
     * @return <code>true</code> für erfolgreiches Entfernen und <code>false</code> sonst
     * @see #add(DbItem)
     */
    public final boolean remove(final E e) {
        this.assertLoadedEntries();

        final boolean ret;
        // List.remove drops only the first equal occurrence.
        if (ret = this.entries.remove(e)) {
            this.removedEntries.add(e);
        }

        return ret;
    }

    /**
     * Ersetzt die enthaltenen Einträge dieser Liste.
     * 
     * @param entries
     *            eine Liste aller neuen Elemente
     */
    public final void setEntries(final List<E> entries) {
        // Old entries are scheduled for deletion first; the passed list is then used directly, not
        // copied, and is not checked with checkAndThrow.
        this.clearEntries();
        this.entries = entries;
    }

    /**
     * Entfernt alle Einträge der Liste. Durch einen Aufruf von {@link #save()} werden diese Einträge dann
     * aus der Datenbank gelöscht.
     */
    public final void clearEntries() {
        this.assertLoadedEntries();
        this.removedEntries.addAll(this.entries);
        this.entries.clear();
    }

    /**
     * Liefert eine Liste der enthaltenen Einträge.
     * 
     * @return already initalized {@link List} of entries
     */
    public final List<E> getEntries() {
        this.assertLoadedEntries();
        return this.entries;
    }

    /**
     * Liefert die Anzahl der Elemente in dieser Liste.
     * 
     * @return die Anzahl der Elemente in dieser Liste
     */
    public int size() {
        this.assertLoadedEntries();
        return this.entries.size();
    }

    /**
     * Liefert die Liste der entfernten Einträge.
     * 
     * @return die Liste aller entfernten Einträge
     */
    protected final List<E> getRemovedEntries() {
        return this.removedEntries;
    }

    /**
     * Speichert alle Einträge der Liste und löscht entfernte Einträge aus der Datenbank.
     * 
     * @return <code>true</code>, wenn alle Lösch- und Speichervorgänge erfolgreich waren
     */
    public final synchronized boolean save() throws SQLException {
        this.assertLoadedEntries();

        // Deletes removed entries from the DB
        boolean ret = this.deleteRemovedEntriesFromDB();

        // Save every entry, even if an earlier one failed
        for (final E adp : this.getEntries()) {
            final boolean tmp = adp.save();
            // save is called before the and, so every entry is saved even after a failure.
            ret = ret && tmp;
        }

        return ret;
    }

    /**
     * Löscht alle Einträge dieser Liste sowie die entfernten Einträge aus der Datenbank.
     * 
     * @return immer <code>true</code>
     */
    public final synchronized boolean delete() throws SQLException {
        this.assertLoadedEntries();

        // Deletes removed entries from the DB
        this.deleteRemovedEntriesFromDB();
        for (final E e : this.entries) {
            // Return values and the result of deleting removed entries are ignored; this method
            // reports true regardless.
            e.delete();
        }

        // Just dereference entries
        this.entries = null;

        return true;
    }

    /**
     * Löscht alle entfernten Einträge, die nicht wieder in der Liste enthalten sind, aus der Datenbank.
     * 
     * @return <code>true</code>, wenn alle Löschvorgänge erfolgreich waren
     * @throws SQLException
     *             wenn ein SQL-Fehler auftritt
     */
    private final synchronized boolean deleteRemovedEntriesFromDB() throws SQLException {
        this.assertLoadedEntries();

        E e;
        boolean ret = true;
        for (final Iterator<E> it = this.removedEntries.iterator(); it.hasNext();) {
            e = it.next();

            // Only delete entries that have not been added to this list again
            if (!this.entries.contains(e)) {
                ret = e.delete() && ret;
            }
        }

        // Cleared even if some deletions failed, so failed deletions are not retried on the next
        // save.
        this.removedEntries.clear();
        return ret;
    }

    /**
     * Lädt die Einträge beim ersten Zugriff über {@link #getEntryInstances(DbItem)}, sofern das Hauptelement bereits
     * gespeichert ist; sonst wird eine leere Liste angelegt.
     */
    private final void assertLoadedEntries() {
        if (this.entries == null) {
            if (this.primaryItem.getId() != null) {
                this.entries = this.getEntryInstances(this.primaryItem);
            } else {
                this.entries = new ArrayList<E>();
            }
        }
    }

    /**
     * Setzt das Hauptelement für dieses Element der Liste.
     * 
     * @param t
     *            das Kindelement, dessen Hauptelement geändert wird
     * @param newPrimaryItem
     *            das neue Hauptelement für die Kindinstanz
     */
    protected abstract void setPrimaryItem(final E t, final T newPrimaryItem);

    /**
     * Liest das Hauptelement des übergebenen Objekts.
     * 
     * @param t
     *            die Instanz, deren Hauptelement gelesen werden soll
     * @return das Hauptelement oder <code>null</code>
     */
    protected abstract T getPrimaryItem(final E t);

    /**
     * Liest alle Elemente, die dem übergebenen Hauptelement zugeordnet sind.
     * 
     * @param primaryItem
     *            das Hauptelement, für das alle Einträge gelesen werden
     * @return eine Liste aller zugeordneten Elemente
     */
    protected abstract List<E> getEntryInstances(final T primaryItem);

    /**
     * Prüft, ob ein Element bereits einem anderen Hauptelement zugeordnet ist.
     * 
     * @param t
     *            das erwartete Hauptelement
     * @param e
     *            das zu prüfende Element
     * @throws ImmutablePrimaryItemException
     *             wenn das Element ein anderes Hauptelement besitzt (Vergleich über <code>equals</code>)
     */
    protected final void checkAndThrow(final T t, final E e) {
        final T tmp = getPrimaryItem(e);
        if (tmp != null && !tmp.equals(t)) {
            throw new ImmutablePrimaryItemException();
        }
    }

    /**
     * Wird ausgelöst, wenn versucht wird, das Hauptelement eines Elements zu ändern. Dies wird nicht unterstützt.
     */
    public static final class ImmutablePrimaryItemException extends IllegalStateException {
        private static final long serialVersionUID = 7792264027450527520L;

        /**
         * Erzeugt eine Ausnahme, die darauf hindeutet, dass versucht wurde, das Hauptelement zu ändern.
         */
        public ImmutablePrimaryItemException() {
            super("Changing the primary item is not allowed.");
        }
    }
}
