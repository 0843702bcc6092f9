/*
 * Base for ordered relations that link an owning item to a stored file and tag each link with a
 * lookup value called the function. Subclasses supply the default value, the mapping from a stored
 * id to a value, and the column holding it. On save getSubclassDataToSave adds the function's
 * database instance under that column; on load the reader returned by getSubclassReader reads the
 * column's id and sets the mapped value on the new instance.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.mapping.LookupEnum;
import at.ixdavan.bauinf.db.poi.DbItem;
import at.ixdavan.bauinf.db.util.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFileRelation<P extends DbItem, S extends AbstractFileStore, T extends LookupEnum> extends AbstractOrderedRelation<P, S> {
    /**
     * Starts as the default except where a constructor receives an explicit value.
     */
    private T function;

    protected AbstractFileRelation(P priElem, S secElem) {
        super(priElem, secElem);
        function = getDefaultFunction();
    }

    /**
     * The default is computed but discarded; the given function is stored as is, including null.
     */
    protected AbstractFileRelation(P priElem, S secElem, T function) {
        super(priElem, secElem);
        getDefaultFunction();
        this.function = function;
    }

    protected AbstractFileRelation(P priElem, S secElem, T function, int order_rank) {
        super(priElem, secElem, order_rank);
        getDefaultFunction();
        this.function = function;
    }

    /**
     * Used when rebuilding from database ids; the default set here is overwritten by the reader
     * once the stored function id has been read.
     */
    protected AbstractFileRelation(Integer priId, Integer secId, Integer subId, int order_rank) {
        super(priId, secId, subId, order_rank);
        function = getDefaultFunction();
    }

    public T getFunction() {
        return function;
    }

    public void setFunction(T function) {
        this.function = function;
    }

    public S getFile() {
        return super.getSecondaryElement();
    }

    @Override
    protected Map<Column, Object> getSubclassDataToSave() {
        Map<Column, Object> map = new HashMap<Column, Object>();
        map.put(getFunctionColumn(), function.getDatabaseInstance());
        return map;
    }

    @Override
    protected SingleSubclassInitializer getSubclassReader() {
        return new SingleSubclassInitializer() {
            @Override
            public boolean interpretNextEntry(ResultSet resultSet) throws SQLException {
                // The function column is read only when the base reader reports that it
                // interpreted an entry; otherwise the result is passed on unchanged.
                boolean result = super.interpretNextEntry(resultSet);
                if (result) {
                    int id = resultSet.getInt(getFunctionColumn().toString());
                    T function = getFunction(id);
                    ((AbstractFileRelation<P, S, T>) getInitializedInstance()).setFunction(function);
                }
                return result;
            }
        };
    }

    protected abstract T getDefaultFunction();

    protected abstract T getFunction(int id);

    protected abstract Column getFunctionColumn();

}
