package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.DbItem;
import at.ixdavan.bauinf.db.poi.RankedItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Repräsentiert eine Menge von {@link AbstractOrderedRelation}-Subtypen und bildet damit eine geordnete 1:n-Beziehung ab.
 * Die Navigation ist nur in einer Richtung möglich.
 */
public abstract class OneToManyItemSet<P extends DbItem, R extends AbstractOrderedRelation<P, E>, E extends DbItem> implements
        AbstractOrderedRelation.OrderRankListener<P, E> {
    /** Logger. */
    private static final Logger log = Logger.getLogger(OneToManyItemSet.class);

    /**
     * Die Einträge dieser Menge, abgebildet auf ihre {@link AbstractOrderedRelation}. Wird beim ersten Zugriff geladen.
     */
    private HashMap<E, R> entriesToRelationMap = null;

    /** Der Cache für {@link #getItems()}. */
    private List<E> cachedItems = null;

    /**
     * Hält alle Relationen, die aus {@link #entriesToRelationMap} entfernt wurden und aus der Datenbank gelöscht werden
     * sollen.
     */
    private final Set<R> removedRelations = new HashSet<R>();
    /** Dieses Feld nimmt alle Items auf, die aus {@link #entriesToRelationMap} entfernt wurden und gelöscht werden sollen. */
    private final Set<E> itemsToDelete = new HashSet<E>();

    /** Jede {@link OneToManyItemSet} hängt an einem Objekt, welches mit diesem Feld definiert wird. */
    private final P primaryItem;

    /**
     * Ein Listener, der über Anpassungen am Inhalt benachrichtigt wird.
     */
    private final ChangeListener listener;

    /**
     * Erstellt eine neue {@link OneToManyItemSet}-Instanz.
     * 
     * @param primaryItem
     *            das Objekt, welchem alle Elemente in dieser Menge zugeordnet sein sollen
     * @param listener
     *            ein Listener, welcher beim Hinzufügen und Entfernen von Items benachrichtigt wird. Darf <code>null</code>
     *            sein.
     */
    protected OneToManyItemSet(final P primaryItem, final ChangeListener listener) {
        this.primaryItem = primaryItem;
        this.listener = listener;
    }

    /**
     * Registered via addItem on every relation it creates, so any rank change of those relations
     * arrives here.
     */
    public void orderRankChanged(AbstractOrderedRelation<P, E> relation, int oldValue) {
        this.assertLoadedEntries();

        // Send notification
        if (this.entriesToRelationMap.size() > 1) {
            synchronized (this) {
                // Invalidate the cache of all items
                this.cachedItems = null;
            }
            this.notifyListener(true);
        }
    }

    /**
     * Liefert die Vaterinstanz zu allen Elementen in dieser Menge.
     * 
     * @return die Vaterinstanz
     */
    public final P getPrimaryItem() {
        return this.primaryItem;
    }

    /**
     * Liefert alle {@link AbstractOrderedRelation Relationen, welche die Beziehungen zwischen den Instanzen herstellen}.
     * <p>
     * Zurückgegeben wird eine nach Order Rank sortierte Liste.
     * 
     * @return eine Liste aller {@link AbstractOrderedRelation}-Instanzen dieses {@link OneToManyItemSet}s
     */
    public final List<R> getRelations() {
        this.assertLoadedEntries();

        List<R> list = new ArrayList<R>(this.entriesToRelationMap.size());
        list.addAll(this.entriesToRelationMap.values());
        Collections.sort(list, RankedItem.COMPARATOR_ASC);

        return list;
    }

    /**
     * Liefert die {@link AbstractOrderedRelation} zu einem {@link DbItem} innerhalb dieser Menge zurück.
     * 
     * @param instance
     *            ein Element, für welches die {@link AbstractOrderedRelation} gesucht ist
     * @return die {@link AbstractOrderedRelation} dieses Items oder <code>null</code>, falls
     *         {@link DbItem item} nicht enthalten ist
     */
    public final R getRelation(E instance) {
        this.assertLoadedEntries();
        return this.entriesToRelationMap.get(instance);
    }

    /**
     * Liefert eine nach Order Rank sortierte Liste aller Elemente dieser Menge.
     * 
     * @return eine sortierte Liste aller Elemente
     */
    public final List<E> getItems() {
        this.assertLoadedEntries();
        synchronized (this) {
            if (this.cachedItems == null) {
                List<R> relations = this.getRelations();
                // Initalize list of appropriate size
                this.cachedItems = new ArrayList<E>(relations.size());
                // Then extract the data
                for (R r : relations) {
                    this.cachedItems.add(r.getSecondaryElement());
                }
            }
        }
        // The cached list itself is returned, so callers share it until the next invalidation
        // replaces it.
        return this.cachedItems;
    }

    /**
     * Fügt ein neues Element am Ende dieser Menge an.
     * 
     * @param item
     *            die Instanz, die zur Menge hinzugefügt werden soll
     * @return die neue {@link AbstractOrderedRelation}
     */
    public R addItem(E item) {
        this.assertLoadedEntries();
        // getMaxRank returns Integer.MIN_VALUE on an empty set; adding 1 gives MIN_VALUE + 1, and
        // max with 0 turns that into rank 0. With ranks 0, 1, 4 the new item gets rank 5.
        return this.addItem(item, Math.max(0, this.getMaxRank() + 1), true);
    }

    /**
     * Liefert den höchsten Rang (über die <i>Order Rank</i>) in der Menge.
     * 
     * @return der maximale Rang oder {@link Integer#MIN_VALUE}, falls die Menge leer ist
     */
    private int getMaxRank() {
        int max = Integer.MIN_VALUE;
        R r;
        for (Iterator<R> it = this.entriesToRelationMap.values().iterator(); it.hasNext();) {
            r = it.next();
            max = Math.max(max, r.getOrderRank());
        }
        return max;
    }

    /**
     * <i>Intern</i> verwendete Einfügemethode, die das Einfügen mit einem bestimmten Rang erlaubt.
     * 
     * @param item
     *            das hinzuzufügende Objekt
     * @param rank
     *            der gewünschte Rang des zu erstellenden Objekts
     * @param fullNotify
     *            <code>true</code>, wenn der Listener über eine Strukturänderung informiert werden soll, oder
     *            <code>false</code>, wenn dies nicht passieren soll
     * @return die neu erstellte {@link AbstractOrderedRelation}, die den {@link DbItem} mit dem Hauptobjekt verbindet
     */
    protected R addItem(E item, int rank, final boolean fullNotify) {
        this.assertLoadedEntries();
        final R ret = this.createRelation(this.primaryItem, item);
        // The rank is set before this set is registered as listener, so this initial assignment
        // does not trigger orderRankChanged.
        ret.setOrderRank(rank);
        ret.addListener(this);
        // Items are keyed by equals/hashCode, so adding an item already present replaces its
        // relation and the old relation is scheduled for deletion.
        final R old = this.entriesToRelationMap.put(item, ret);
        if (old != null) {
            this.removedRelations.add(old);
        }

        synchronized (this) {
            // Invalidate the cache of all items
            this.cachedItems = null;
        }

        if (fullNotify) {
            this.notifyListener(false);
        }
        return ret;
    }

    /**
     * Entfernt einen {@link DbItem} aus dieser Menge.
     * 
     * @param item
     *            das Objekt, welches in dieser Menge nicht mehr enthalten sein darf
     * @param deleteItem
     *            <code>true</code>, falls dieses Objekt aus der Datenbank entfernt werden soll
     * @return <code>true</code> bei erfolgreichem Entfernen oder <code>false</code> sonst (weil z.B. {@link DbItem item} nicht
     *         in dieser Menge enthalten ist)
     */
    public synchronized final boolean removeItem(E item, boolean deleteItem) {
        this.assertLoadedEntries();

        // Get the relation for this item
        final R adp = this.entriesToRelationMap.remove(item);
        boolean ret = false;

        if (adp != null) {
            // Invalidate the cache of all items
            this.cachedItems = null;

            // 1. Put "adp" into list for database deletion
            this.removedRelations.add(adp);

            if (deleteItem) {
                // 2. Schedule Item for deletion.
                this.itemsToDelete.add(item);
            }

            // 3. Send notification.
            this.notifyListener(false);
        }

        ret = adp != null;
        return ret;
    }

    /**
     * Legt alle übergebenen Items in der gegebenen Reihenfolge in dieser Menge ab.
     * 
     * @param items
     *            die aktualisierten Elemente
     * @return die Elemente, die vor diesem Aufruf enthalten waren und nun entfernt wurden
     */
    public synchronized final Set<E> setItems(final List<E> items) {
        this.assertLoadedEntries();
        // Items not contained in the new list are removed first without deleting the items
        // themselves; they are returned to the caller.
        final Set<E> orphanedItems = new HashSet<E>(this.entriesToRelationMap.keySet());
        orphanedItems.removeAll(items);

        for (E item : orphanedItems) {
            this.removeItem(item, false);
        }

        boolean fullNotify = false;

        AbstractOrderedRelation<P, E> relation;
        E item;
        int addCount = 0;
        for (int i = 0, count = items.size(); i < count; i++) {
            item = items.get(i);
            // set new rank or add new item if necessary
            relation = this.entriesToRelationMap.get(item);
            if (relation == null) {
                // The list index becomes the rank, so the new order is 0, 1, 2, … in list order;
                // existing relations get their rank reassigned, which may trigger orderRankChanged
                // notifications per relation.
                this.addItem(item, i, false);
                addCount++;
            } else {
                // Change only if actually needed.
                relation.setOrderRank(i);
            }
        }

        if (addCount > 0) {
            fullNotify = true;
        }

        // A final notification is sent in every case: a structure change if removals are followed
        // by additions only when items were added, otherwise an order change, even if nothing
        // changed.
        this.notifyListener(!fullNotify);
        return orphanedItems;
    }

    /**
     * Liefert den Rang des übergebenen Items innerhalb dieser Menge.
     * 
     * @param item
     *            das zu suchende Element
     * @return die Order Rank des Items
     * @throws NullPointerException
     *             wenn {@link DbItem item} in dieser Menge nicht enthalten ist
     */
    public final int getOrderRank(E item) {
        this.assertLoadedEntries();
        // An item not contained in the set yields a NullPointerException here.
        return this.entriesToRelationMap.get(item).getOrderRank();
    }

    /**
     * Entfernt alle Elemente dieser Beziehung.
     * 
     * @param deleteItems
     *            <code>true</code>, wenn diese Objekte (aus der Datenbank) gelöscht werden sollen
     * @see #removeItem(DbItem, boolean)
     */
    public final synchronized void clear(boolean deleteItems) {
        this.assertLoadedEntries();
        if (this.entriesToRelationMap.size() > 0) {
            // 1. Put all relations into removed list
            removedRelations.addAll(this.entriesToRelationMap.values());
            if (deleteItems) {
                // 2. Add all items as scheduled for deletion
                this.itemsToDelete.addAll(this.entriesToRelationMap.keySet());
            }
            // 3. Clear the hash map
            this.entriesToRelationMap.clear();
            // 4. Invalidate the cache of all items
            this.cachedItems = null;
            // 5. Notify listener
            this.notifyListener(false);
        }
    }

    /**
     * Liefert die Anzahl der enthaltenen Elemente in dieser Menge.
     * 
     * @return die Anzahl der enthaltenen Elemente
     */
    public int size() {
        this.assertLoadedEntries();
        return this.entriesToRelationMap.size();
    }

    /**
     * Ermittelt, ob das übergebene Item in dieser {@link OneToManyItemSet}-Instanz enthalten ist.
     * 
     * @param instance
     *            die Instanz, nach der gesucht wird
     * @return <code>true</code>, wenn das Item in diesem Objekt enthalten ist
     */
    public boolean containsItem(E instance) {
        this.assertLoadedEntries();
        return this.entriesToRelationMap.containsKey(instance);
    }

    /**
     * Benachrichtigt den {@link #listener}, falls einer gesetzt ist.
     * 
     * @param orderOnly
     *            <code>true</code>, wenn nur die Sortierung geändert wurde.
     * @see ChangeListener#orderChanged()
     * @see ChangeListener#structureChanged()
     */
    private void notifyListener(final boolean orderOnly) {
        final ChangeListener listener = this.listener;

        if (listener != null) {
            if (orderOnly) {
                listener.orderChanged();
            } else {
                listener.structureChanged();
            }
        }
    }

    /**
     * Speichert alle Relationen dieser Menge und löscht entfernte Relationen und Items aus der Datenbank.
     * 
     * @return <code>true</code>, wenn alle Lösch- und Speichervorgänge erfolgreich waren
     */
    public synchronized final boolean save() throws SQLException {
        this.assertLoadedEntries();

        // Deletes removed entries from the DB
        boolean ret = this.deleteRemovedEntriesFromDB();

        // Save every relation, even if an earlier one failed
        for (final R adp : this.entriesToRelationMap.values()) {
            // save is evaluated first, so every relation is saved even after an earlier failure;
            // the result only stays true if all succeed.
            ret = adp.save() && ret;
        }

        return ret;
    }

    /**
     * Löscht alle Relationen dieser Menge aus der Datenbank. Die Items selbst bleiben erhalten.
     * 
     * @return <code>true</code>, wenn alle Löschvorgänge erfolgreich waren
     * @see #deleteAll(boolean)
     */
    public synchronized boolean deleteAll() throws SQLException {
        this.assertLoadedEntries();
        return this.deleteAll(false);
    }

    /**
     * Löscht alle Relationen dieser Menge aus der Datenbank.
     * <p>
     * Wird <code>false</code> zurückgeliefert, ist nicht garantiert, dass nach diesem Aufruf keine Einträge mehr in der
     * Datenbank existieren.
     * 
     * @param deleteEntities
     *            <code>true</code>, wenn die {@link DbItem DbItems} ebenfalls aus der Datenbank gelöscht werden sollen
     * @return <code>true</code>, wenn alle Löschvorgänge erfolgreich waren
     */
    public final synchronized boolean deleteAll(final boolean deleteEntities) throws SQLException {
        this.assertLoadedEntries();
        // 1. Deletes removed entries from the DB
        boolean ret = this.deleteRemovedEntriesFromDB();
        // 2. Delete every relation (and its item, if requested)
        E item;
        for (final R adp : this.entriesToRelationMap.values()) {
            boolean temp = true;
            item = adp.getSecondaryElement();
            // The secondary element is read before the relation is deleted, because deleting
            // clears the relation's ID but the item is still needed afterwards.
            temp = adp.delete() && temp;
            if (deleteEntities) {
                temp = item.delete() && temp;
            }
            ret = ret && temp;
        }
        if (ret) {
            // Only after complete success is the map dropped; the next access reloads it from the
            // database. On failure the entries stay in memory.
            this.entriesToRelationMap = null;
            // 3. Invalidate the cache of all items
            this.cachedItems = null;
        }
        return ret;
    }

    /**
     * Löscht alle entfernten Relationen und die zum Löschen vorgemerkten Items aus der Datenbank.
     * 
     * @return <code>true</code>, wenn alle Löschvorgänge erfolgreich waren
     * @throws SQLException
     *             wenn ein SQL-Fehler auftritt
     */
    private final synchronized boolean deleteRemovedEntriesFromDB() throws SQLException {
        this.assertLoadedEntries();

        R relation;

        // 1. Delete removed relations that are not part of this set again
        this.removedRelations.removeAll(this.entriesToRelationMap.values());
        boolean ret = true;
        for (final Iterator<R> it = this.removedRelations.iterator(); it.hasNext();) {
            relation = it.next();

            if (!relation.delete()) {
                ret = false;
            }
        }

        // Clean collection of removed relations, but only if all of them
        // have been deleted from database
        if (ret) {
            // Failed deletions keep the whole set so a later save retries them; successfully
            // deleted relations are then deleted again, which is a no-op because their ID is null.
            this.removedRelations.clear();
        }

        // 2. Delete items scheduled for deletion that are not part of this set again
        this.itemsToDelete.removeAll(this.entriesToRelationMap.keySet());
        boolean ret2 = true;
        for (final E item : this.itemsToDelete) {
            if (!item.delete()) {
                ret2 = false;
            }
        }

        // Clean collection of items for deletion, but only if all of them
        // have been deleted from DB
        if (ret2) {
            this.itemsToDelete.clear();
        }

        return ret && ret2;
    }

    /**
     * Lädt beim ersten Aufruf die Relationen des Hauptobjekts aus der Datenbank, sofern dieses bereits gespeichert ist.
     * Jeder weitere Aufruf verwendet den lokalen Cache.
     */
    private final synchronized void assertLoadedEntries() {
        if (this.entriesToRelationMap == null) {
            this.entriesToRelationMap = new HashMap<E, R>();
            // Only read entries from DB if this.primaryItem is persisted.
            if (this.primaryItem.getId() != null) {
                // Load relevant entries from database.
                final List<R> c = this.getRelationInstances(this.primaryItem);

                // Map each secondary element to its relation
                R relation;
                E secondary;
                for (Iterator<R> it = c.iterator(); it.hasNext();) {
                    relation = it.next();
                    // Get secondary element of the relation
                    secondary = relation.getSecondaryElement();
                    // Two relations with an equal secondary element collapse into one entry, the
                    // later one winning.
                    this.entriesToRelationMap.put(secondary, relation);
                    relation.addListener(this);
                }
            }
        }
    }

    /**
     * Erzeugt eine neue Beziehung <b>von</b> <em>primaryElement</em> zu dem entsprechenden Untertyp.
     * 
     * @param primaryElement
     *            das Vaterelement der Beziehung
     * @param element
     *            das Kindelement
     * @return eine neue {@link AbstractOrderedRelation}-Instanz, welche <em>primaryElement</em> mit <em>element</em>
     *         verbindet
     */
    protected abstract R createRelation(P primaryElement, E element);

    /**
     * Ermittelt alle Verbindungen von <em>primaryElement</em> zu Elementen des Typs, der durch diese Klasse verwaltet wird.
     * 
     * @param primaryElement
     *            das Hauptobjekt, dessen Relationen gelesen werden
     * @return eine Liste aller Instanzen, die diesen <code>primaryElement</code> referenzieren
     */
    protected abstract List<R> getRelationInstances(P primaryElement);

    /**
     * Ein Listener, welcher über Inhaltsänderungen an der {@link OneToManyItemSet} benachrichtigt wird.
     * <p>
     * Änderungskategorien:
     * <ul>
     * <li><em>Struktur</em>: Einfügen bzw. Entfernen von Items</li>
     * <li><em>Reihenfolge</em></li>
     * </ul>
     */
    public interface ChangeListener {
        /** Wird aufgerufen, wenn Items hinzugefügt oder entfernt wurden. */
        void structureChanged();

        /** Wird aufgerufen, wenn sich nur die Reihenfolge der Items geändert hat. */
        void orderChanged();
    }

    /**
     * Wird ausgelöst, wenn versucht wird, das Hauptobjekt eines Elements zu ändern. Dies wird nicht unterstützt.
     */
    public static final class ImmutablePrimaryItemException extends IllegalStateException {
        private static final long serialVersionUID = 7792264027450527520L;

        /**
         * Erzeugt eine Ausnahme, die darauf hindeutet, dass versucht wurde, das Hauptobjekt zu ändern.
         */
        public ImmutablePrimaryItemException() {
            super("Changing the primary item is not allowed.");
        }
    }
}
