/*
 * Keeps the ordered files owned by one primary item, each linked through a relation that carries a
 * function value. Files added through addFile get the given function, while files added through
 * the overridden three-argument addItem get the default fixed at construction. getFiles(function)
 * and getFunction(file) read those values back from the relations.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.mapping.LookupEnum;
import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;
import at.ixdavan.bauinf.db.poi.DbItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileStoreSet<P extends DbItem, R extends AbstractFileRelation<P, E, T>, E extends AbstractFileStore, T extends LookupEnum>
        extends OneToManyItemSet<P, R, E> {

    private final T defaultFileFunction;

    public AbstractFileStoreSet(P priInstance, ChangeListener listener, T defaultFileFunction) {
        super(priInstance, listener);
        this.defaultFileFunction = defaultFileFunction;
    }

    public List<E> getFiles() {
        return super.getItems();
    }

    /**
     * Relations are matched by reference identity rather than equals; the result keeps the order
     * of getRelations.
     */
    public List<E> getFiles(T fileFunction) {
        List<E> files = new ArrayList<E>();
        for (R relation : super.getRelations()) {
            if (relation.getFunction() == fileFunction) {
                files.add(relation.getFile());
            }
        }
        return files;
    }

    public R addFile(E item, T fileFunction) {
        // The function is set after the relation is created, so it replaces any default assigned
        // during creation.
        R r = super.addItem(item);
        r.setFunction(fileFunction);
        return r;
    }

    /**
     * Every relation created on this path gets the set's default function.
     */
    @Override
    protected R addItem(E item, int orderRank, boolean booleanFlag) {
        R r = super.addItem(item, orderRank, booleanFlag);
        r.setFunction(defaultFileFunction);
        return r;
    }

    /**
     * The file must belong to this set; getFunction is called on the relation that getRelation
     * returns.
     */
    public T getFunction(E file) {
        R rel = getRelation(file);
        return rel.getFunction();
    }

    @Override
    public synchronized boolean deleteAll() throws SQLException {
        return super.deleteAll(true);
    }
}
