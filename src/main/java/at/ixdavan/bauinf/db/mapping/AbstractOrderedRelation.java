package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.DbItem;
import at.ixdavan.bauinf.db.poi.RankedItem;
import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ParameterizedStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.SelectStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Klasse, die eine geordnete Beziehung zwischen einem Hauptelement und einem Nebenelement in der Datenbank herstellt.
 */
public abstract class AbstractOrderedRelation<P extends DbItem, S extends DbItem> extends AbstractDbItem implements RankedItem {
    /**
     * Logger.
     */
    private static final Logger log = Logger.getLogger(AbstractOrderedRelation.class);

    /**
     * Listener, der benachrichtigt wird, wenn sich in dieser {@link AbstractOrderedRelation} die {@link #getOrderRank()
     * Order Rank} ändert.
     */
    private OrderRankListener orderRankListener = null;
    /**
     * Das Hauptelement.
     */
    private P primaryElement;
    /**
     * Das Nebenelement.
     */
    private S secondaryElement;
    /**
     * Die (Sortier-)Reihenfolge innerhalb der Gruppe gleicher Hauptelemente.
     * 
     * @see #getOrderRank()
     */
    private int orderRank;
    /**
     * Die zugewiesene ID für diese Instanz.
     */
    private Integer id = null;
    /**
     * Die ID des Hauptelements für diese {@link AbstractOrderedRelation}. Wurde dieses Objekt aus der Datenbank geladen, ist
     * dieser Wert (im Gegensatz zu {@link #primaryElement}) nicht <code>null</code>.
     */
    private Integer primaryElementIdFromDb;
    /**
     * Die ID für das Nebenelement für diese {@link AbstractOrderedRelation}. Wurde dieses Objekt aus der Datenbank geladen, ist
     * dieser Wert (im Gegensatz zu {@link #secondaryElement}) nicht <code>null</code>.
     */
    private Integer dependentElementIdFromDb;

    /**
     * Erstellt eine Beziehung zwischen den Datensätzen.
     * 
     * @param primaryElement
     *            das Hauptelement
     * @param secondaryElement
     *            das Nebenelement
     * @param orderRank
     *            die Sortierreihenfolge innerhalb der Gruppe gleicher Hauptelemente
     */
    protected AbstractOrderedRelation(P primaryElement, S secondaryElement, int orderRank) {
        this.primaryElement = primaryElement;
        this.secondaryElement = secondaryElement;
        this.orderRank = orderRank;
    }

    /**
     * Erstellt eine Instanz aus den übergebenen Daten. Dieser Konstruktor wird verwendet, falls dieses Objekt aus der
     * Datenbank gelesen wurde.
     * 
     * @param id
     *            die ID, die diese Instanz bereits in der Datenbank hat
     * @param primaryElementId
     *            die ID des Hauptelements
     * @param secondaryElementId
     *            die ID des Nebenelements
     * @param orderRank
     *            die Sortierreihenfolge innerhalb der Gruppe gleicher Hauptelemente
     */
    protected AbstractOrderedRelation(Integer id, Integer primaryElementId, Integer secondaryElementId, int orderRank) {
        this.id = id;
        this.primaryElementIdFromDb = primaryElementId;
        this.dependentElementIdFromDb = secondaryElementId;
        this.orderRank = orderRank;
    }

    /**
     * Erstellt eine Beziehung zwischen den Datensätzen mit der Sortierreihenfolge 0.
     * 
     * @param primaryElement
     *            das Hauptelement
     * @param secondaryElement
     *            das Nebenelement
     */
    protected AbstractOrderedRelation(P primaryElement, S secondaryElement) {
        this(primaryElement, secondaryElement, 0);
    }

    /**
     * {@inheritDoc}
     */
    public Integer getId() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    public int getOrderRank() {
        return this.orderRank;
    }

    /**
     * Setzt die Sortierreihenfolge und benachrichtigt bei einer Änderung den {@link OrderRankListener}.
     * <p>
     * Diese Relation muss in der Datenbank gespeichert werden, damit der Wert von Dauer ist!
     */
    public void setOrderRank(final int orderRank) {
        // The old value is captured before assignment so the listener receives the previous rank;
        // no notification happens when the rank is unchanged.
        final int tmp = this.orderRank;
        if (tmp != orderRank) {
            this.orderRank = orderRank;
            // The listener is read into a local once, so a concurrent removeListener between the
            // null check and the call cannot cause a NullPointerException here.
            final OrderRankListener listener = this.orderRankListener;
            if (listener != null) {
                listener.orderRankChanged(this, tmp);
            }
        }
    }

    /**
     * Setzt den {@link OrderRankListener}, der benachrichtigt wird, wenn sich die Order Rank dieser
     * {@link AbstractOrderedRelation} ändert. Ein zuvor gesetzter Listener wird ersetzt.
     * 
     * @param listener
     *            die zu informierende Instanz
     * @see #removeListener(OrderRankListener)
     */
    public void addListener(final OrderRankListener listener) {
        // Only one listener is held; adding a second one silently replaces the first, and passing
        // null clears it.
        this.orderRankListener = listener;
    }

    /**
     * Entfernt den {@link OrderRankListener}, sofern es der gesetzte ist.
     * 
     * @param listener
     *            der {@link OrderRankListener}, der entfernt werden soll
     * @see #addListener(OrderRankListener)
     */
    public void removeListener(final OrderRankListener listener) {
        final OrderRankListener tmp = this.orderRankListener;
        // Removal compares by identity, so a different but equal listener instance is not removed
        // and only triggers the warning.
        if (tmp == listener) {
            // Reset "orderRankListener"
            this.orderRankListener = null;
        } else if (tmp != null) {
            log.warn("unknown OrderRankListener instance");
        }
    }

    /**
     * Lädt das Hauptelement dieser {@link AbstractOrderedRelation}, falls dieses noch nicht geladen worden ist.
     * 
     * @return das Hauptelement
     */
    protected P getPrimaryElement() {
        // Lazy loading happens only for instances read from the database; for a relation built
        // from objects with a null element, null is returned as is.
        if (this.primaryElement == null && this.primaryElementIdFromDb != null) {
            this.primaryElement = getPrimaryInstance(this.primaryElementIdFromDb);
        }
        return this.primaryElement;
    }

    /**
     * Lädt das Nebenelement dieser {@link AbstractOrderedRelation}, falls dieses noch nicht geladen worden ist.
     * 
     * @return das Nebenelement
     */
    protected S getSecondaryElement() {
        if (this.secondaryElement == null && this.dependentElementIdFromDb != null) {
            this.secondaryElement = getSecondaryInstance(this.dependentElementIdFromDb);
        }
        return this.secondaryElement;
    }

    /**
     * Liest die Instanz dieser Relation aus dem Cache. Existiert noch keine Instanz, so wird diese nach dem
     * Laden im Cache gesetzt.
     * 
     * @param id
     *            die ID, für die die entsprechende Relation abgefragt wird
     * @return die instanziierte Relation, welche durch die übergebene ID repräsentiert wird
     */
    protected synchronized AbstractOrderedRelation<P, S> getSubclassInstance(final int id) {
        // The cache is consulted first so every ID maps to one shared instance; a miss loads the
        // row and registers the new instance in the cache.
        AbstractOrderedRelation<P, S> instance = this.getInstanceCache().get(id);
        if (instance == null) {
            instance = this.load(id);
        }
        return instance;
    }

    /**
     * Runs a SELECT restricted to the ID column, so at most one row is expected; the reader throws
     * if a second row arrives.
     */
    private synchronized AbstractOrderedRelation<P, S> load(final int id) {
        // Load persisted instance
        final SelectStatement selectStatement = new SelectStatement(getDefinition());
        selectStatement.addRestriction(getDefinition().getIdColumn(), id);

        final SingleSubclassInitializer subclassReader = this.getSubclassReader();
        selectStatement.execute(subclassReader);

        // If no row matched the ID, this is null and the following getId call throws a
        // NullPointerException.
        final AbstractOrderedRelation<P, S> initializedInstance = subclassReader.getInitializedInstance();

        // Put newly-created instance in cache.
        this.getInstanceCache().put(initializedInstance.getId(), initializedInstance);

        return initializedInstance;
    }

    /**
     * Liest alle Relationen, die mit den übergebenen Objekten verbunden sind, sortiert nach ihrer Order Rank.
     * 
     * @param primaryElement
     *            das Hauptelement der Relation oder <code>null</code>; muss bereits gespeichert sein
     * @param dependentElement
     *            das Nebenelement der Relation oder <code>null</code>; muss bereits gespeichert sein
     * @return eine Liste aller Sub-Typen, die mit den übergebenen Objekten verbunden sind
     */
    protected synchronized List<?> getSubclassInstances(final P primaryElement, final S dependentElement) {
        final List<Object> cachedInstances = new ArrayList<Object>();

        // Create SELECT statement
        final SelectIdsStatement selectIdsStatement = new SelectIdsStatement(getDefinition());

        // If "primaryElement" is non-null, add restriction
        if (primaryElement != null) {
            // Check for persisted state
            assertNonNullId(primaryElement, true);
            selectIdsStatement.addRestriction(getPrimaryColumn(), primaryElement);
        }

        // If "dependentElement" is non-null, add restriction
        if (dependentElement != null) {
            // Check for persisted state
            assertNonNullId(dependentElement, true);
            selectIdsStatement.addRestriction(getSecondaryColumn(), dependentElement);
        }

        // Execute SELECT statement
        final List<Integer> ids = selectIdsStatement.execute();

        // Hole alle Instanzen zu diesen IDs.
        for (Integer id : ids) {
            // Each ID goes through the cache, so relations already loaded are returned as the same
            // instances rather than fresh copies.
            cachedInstances.add(getSubclassInstance(id));
        }

        // Sortierung durchführen.
        if (cachedInstances.size() > 1) {
            // Sorting is skipped for zero or one element; the raw cast is needed because the list
            // is typed as Object while the comparator expects ranked items.
            Collections.sort((List) cachedInstances, RankedItem.COMPARATOR_ASC);
        }

        return (List<?>) cachedInstances;
    }

    /**
     * {@inheritDoc}
     */
    public final synchronized boolean save() throws SQLException {
        // Get related elements
        final P primaryElement = this.getPrimaryElement();
        final S secondaryElement = this.getSecondaryElement();

        // The primary element must already be persisted, because its ID is written into the
        // relation row; the secondary element is not checked here.
        if (primaryElement == null || primaryElement.getId() == null) {
            throw new IllegalStateException("primaryElement must be set and have non-null ID: " + primaryElement);
        }

        // Insert record into database
        final SaveStatement saveStatement = new SaveStatement(this);
        saveStatement.set(getPrimaryColumn(), primaryElement);
        saveStatement.set(getSecondaryColumn(), secondaryElement);
        // The order rank is written from the field directly, so a rank changed with setOrderRank
        // only becomes durable through this save.
        saveStatement.set(getOrderRankColumn(), this.orderRank);

        // Store subclass-specific data
        final Map<? extends Column, Object> subclassData = this.getSubclassDataToSave();
        // Subclass columns are added after the three base columns; a null or empty map adds
        // nothing.
        if (subclassData != null && subclassData.size() > 0) {
            for (Map.Entry<? extends Column, Object> entry : subclassData.entrySet()) {
                saveStatement.set(entry.getKey(), entry.getValue());
            }
        }
        // Execute INSERT/UPDATE statement
        this.setAllIds(saveStatement.execute(getPrimaryColumn()), primaryElement, secondaryElement);

        // Add instance to cache
        this.getInstanceCache().put(this.getId(), this);

        return true;
    }

    private void setAllIds(final Integer id, final P primary, final S dependent) {
        this.id = id;
        this.primaryElementIdFromDb = primary.getId();
        // The secondary element is dereferenced without a null check, so saving with a null
        // secondary element throws here after the statement has executed.
        this.dependentElementIdFromDb = dependent.getId();
    }

    /**
     * {@inheritDoc}
     */
    public boolean delete() throws SQLException {
        boolean ret;
        // A relation without an ID was never stored, so deleting it succeeds without touching the
        // database.
        if (id == null) {
            ret = true;
        } else {
            ret = false;
        }
        if (!ret) {
            ret = DeleteStatement.delete(this);
            // The cache entry and the ID are cleared even when the delete statement reports
            // failure.
            this.getInstanceCache().remove(this.id);
            this.id = null;
        }
        return ret;
    }

    /**
     * Liefert den {@link SingleSubclassInitializer}, der beim Laden einer einzelnen Relation verwendet wird.
     * 
     * @return ein {@link SingleSubclassInitializer}
     */
    protected SingleSubclassInitializer getSubclassReader() {
        return new SingleSubclassInitializer();
    }

    /**
     * Erzeugt eine neue Instanz, die sich konkret auf den Sub-Typ bezieht.
     * 
     * @param id
     *            die ID für die neue Instanz
     * @param primaryId
     *            die ID, die den Primary-Wert (in der Relation) repräsentiert
     * @param secondaryId
     *            die ID, die den Secondary-Wert (in der Relation) repräsentiert
     * @param orderRank
     *            die zuzuweisende <i>Order Rank</i>
     * @return eine neue Sub-Typausprägung für diese {@link AbstractOrderedRelation}
     */
    protected abstract AbstractOrderedRelation<P, S> createInstance(Integer id, Integer primaryId, Integer secondaryId,
            int orderRank);

    /**
     * Liefert die Map, die als Instanz-Cache für die Relationen dient.
     * 
     * @return der Cache, abgebildet von der ID auf die Instanz
     */
    protected abstract Map<Integer, AbstractOrderedRelation<P, S>> getInstanceCache();

    /**
     * Liefert die {@link Column}-Instanz, die für die Übertragung der <code>order_rank</code>-Eigenschaft dieser
     * {@link AbstractOrderedRelation Relation} verwendet wird.
     * 
     * @return die <code>order_rank</code>-Spalte
     */
    protected abstract Column getOrderRankColumn();

    /**
     * Liefert die {@link Column}-Instanz, die in der Relationstabelle auf das Hauptelement verweist.
     * 
     * @return die Spalte mit der ID des Hauptelements
     */
    protected abstract Column getPrimaryColumn();

    /**
     * Erzeugt die Instanz des Hauptelements dieser {@link AbstractOrderedRelation}.
     * 
     * @param primaryId
     *            die zu ladende Instanz-ID
     * @return eine Instanz vom Typ P
     * @see #getPrimaryColumn()
     */
    protected abstract P getPrimaryInstance(int primaryId);

    /**
     * Liefert die {@link Column}-Instanz, die in der Relationstabelle auf das Nebenelement verweist.
     * 
     * @return die Spalte mit der ID des Nebenelements
     */
    protected abstract Column getSecondaryColumn();

    /**
     * Erzeugt die Instanz des Nebenelements dieser {@link AbstractOrderedRelation}.
     * 
     * @param secondaryId
     *            die zu ladende Instanz-ID
     * @return eine Instanz vom Typ S
     * @see #getSecondaryColumn()
     */
    protected abstract S getSecondaryInstance(int secondaryId);

    /**
     * Liefert eine Map, deren Schlüssel für den Spaltennamen und deren Wert für den zugewiesenen Wert unter dieser Spalte
     * stehen.
     * 
     * @return null oder eine Map mit allen Spaltennamen und deren Zuweisungen
     */
    protected Map<? extends Column, Object> getSubclassDataToSave() {
        return null;
    }

    /**
     * Liest ein erzeugtes ResultSet, wenn für dieses nur maximal ein Eintrag als Antwort erwartet wird.
     * 
     * @see AbstractOrderedRelation#getSubclassReader()
     * @see AbstractOrderedRelation#createInstance(Integer, Integer, Integer, int)
     */
    public class SingleSubclassInitializer implements ParameterizedStatement.RowReader {
        /**
         * Die aus der gelesenen Zeile erzeugte Instanz; wird benötigt, um bei mehr als einem Eintrag eine Exception zu
         * werfen.
         */
        AbstractOrderedRelation<P, S> initializedSubclass = null;

        /**
         * Erzeugt eine neue Instanz, die ein Sub-Objekt von {@link AbstractOrderedRelation} in Abhängigkeit der übergebenen Daten
         * initalisiert.
         * 
         * @see AbstractOrderedRelation#AbstractOrderedRelation(Integer, Integer, Integer, int)
         */
        protected SingleSubclassInitializer() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        public boolean interpretNextEntry(ResultSet resultSet) throws SQLException {
            if (initializedSubclass != null) {
                // Oops, we already have seen a row that has been interpreted.
                throw new RuntimeException("more than one entry found when only one was expected!");
            }

            // Read the relation's ID
            final int id = resultSet.getInt(getDefinition().getIdColumn().toString());
            final int primaryId = resultSet.getInt(getPrimaryColumn().toString());
            final int secondaryId = resultSet.getInt(getSecondaryColumn().toString());
            // Read the order rank
            final int orderRank = resultSet.getInt("order_rank");

            // Create the new instance and assign the read order rank
            initializedSubclass = createInstance(id, primaryId, secondaryId, orderRank);

            return true;
        }

        /**
         * Liefert die korrekt initalisierte {@link AbstractOrderedRelation} oder <code>null</code>, wenn es noch keine
         * initialisierte Instanz gibt.
         * 
         * @return die korrekt initalisierte {@link AbstractOrderedRelation} oder <code>null</code>, wenn es noch keine
         *         initialisierte Instanz gibt
         */
        public AbstractOrderedRelation<P, S> getInitializedInstance() {
            return this.initializedSubclass;
        }
    }

    /**
     * Interface for listening to changes of the order rank of an {@link AbstractOrderedRelation} instance.
     */
    public interface OrderRankListener<T extends DbItem, S extends DbItem> {
        /**
         * Is called after the order rank of the specified {@link AbstractOrderedRelation} has changed.
         * <p>
         * <b>Note:</b> This method is only called after a modification of the order rank (<b>not</b> after a deletion or
         * the persisting of new instances)!
         * 
         * @param relation
         *            the relation whose order rank has changed
         * @param oldValue
         *            the old order rank index
         */
        void orderRankChanged(AbstractOrderedRelation<T, S> relation, int oldValue);
    }
}
