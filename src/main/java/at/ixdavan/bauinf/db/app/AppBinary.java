/*
 * Maps rows of the app_binary table to objects holding a byte payload tagged with an
 * AppBinaryFunction, an order rank and a modification time. Static lookups go through a per-class
 * instance cache keyed by id and fall back to load() on a miss, so an id resolves to the cached
 * object until delete() removes it. The payload is not read with the row: getData() fetches the
 * blob on first use and keeps it behind a SoftReference, so the garbage collector may drop it and
 * a later call reads it again. Bytes set by the caller stay in unsavedData until save() writes
 * them and moves them into the soft cache.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppBinary extends AbstractDbItem {
    private static final Logger log = Logger.getLogger(AppBinary.class);
    /**
     * Table name, id sequence name, the full column set and ID as the key column; handed out by
     * getDefinition().
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("app_binary",
            "app_binary_id_seq", Column.values(), Column.ID);

    public static final int DEFAULT_ORDER_RANK = 0;

    /**
     * Filled by load and save and emptied per entry by delete; every static lookup checks it
     * before querying.
     */
    private final static Map<Integer,AppBinary> instanceCache = CadmsDB.createInstanceCache();

    private Integer id;
    private final AppBinaryFunction function;
    /**
     * Pending bytes not yet written; while non-null, getData returns them instead of the stored
     * blob and save includes the DATA column.
     */
    private byte[] unsavedData;
    /**
     * Cached copy of the stored bytes; starts empty and may be cleared by the garbage collector at
     * any moment, after which getData queries again.
     */
    private SoftReference<byte[]> savedData = new SoftReference<>(null);
    private int orderRank;
    private Date modified;

    public AppBinary(AppBinaryFunction.TYPE function, byte[] data) {
        this(function, data, DEFAULT_ORDER_RANK);
    }

    public AppBinary(AppBinaryFunction.TYPE function, byte[] data, int orderRank) {
        this(null, function.getFunctionInstance(), data, orderRank, new Date());
    }

    /**
     * An object with neither an id nor bytes would leave getData nothing to return and no row to
     * read from; rows built by load pass null bytes and rely on the lazy fetch.
     */
    private AppBinary(Integer id, AppBinaryFunction function, byte[] unsavedData, int orderRank, Date modified) {
        if(id == null && unsavedData == null) {
            throw new IllegalArgumentException("If unsavedData is null the ID is not allowed to be null");
        }

        this.id = id;
        this.function = function;
        this.unsavedData = unsavedData;
        this.orderRank = orderRank;
        this.modified = modified;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public byte[] getData() {
        // Pending bytes take precedence, so a caller sees its own unsaved change rather than the
        // stored blob.
        byte[] data = unsavedData;
        if(data == null) {
            data = savedData.get(); // store references in local variables
            if (data == null) {  // check for null
                // The unlocked read skips locking when the cache is warm; taking the lock and
                // reading again keeps two threads from both querying the blob.
                synchronized (this) {
                    data = savedData.get();
                    if (data == null) { // another thread may have loaded the data meanwhile
                        // If no row matches the id this is null, and the null is cached too, so
                        // the next call queries again.
                        data = loadData();
                        savedData = new SoftReference<>(data);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Emptying the soft cache as well means that passing null drops any pending change and the
     * next getData reads the stored bytes from the database.
     */
    public synchronized void setData(byte[] data) {
        this.unsavedData = data;
        savedData = new SoftReference<>(null);
    }

    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    public AppBinaryFunction getFunction() {
        return function;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Accepted only for functions flagged onlyOncePerApp; returns the row with the highest
     * order_rank, or null when there is none.
     */
    public synchronized static AppBinary getInstance(AppBinaryFunction.TYPE type) {
        if(!type.getFunctionInstance().onlyOncePerApp()) {
            throw new IllegalArgumentException(type + " allows multiple entries!");
        }

        List<AppBinary> instances = getInstances(type);
        return instances.isEmpty() ? null : instances.get(0);
    }

    public synchronized static List<AppBinary> getInstances(AppBinaryFunction.TYPE type) {
        List<AppBinary> instances = new ArrayList<>();

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            // Descending rank puts the highest first, e.g. ranks 5, 0 and -2 come back in that
            // order and getInstance(TYPE) takes the rank-5 entry.
            pStmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT id FROM app_binary WHERE function_id = ? ORDER BY order_rank DESC");

            pStmt.setInt(1, type.getFunctionInstance().getId());
            rs = pStmt.executeQuery();
            while(rs.next()) {
                // Each id is resolved through the cache, so objects already loaded or saved are
                // reused rather than rebuilt.
                instances.add(AppBinary.getInstance(rs.getInt("id")));
            }
        } catch (SQLException e) {
            log.error("could not load from app_binary for AppBinaryFunction.TYPE=" + type, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return instances;
    }

    /**
     * On a miss, load returns null for an unknown id; that null is not cached, so later calls with
     * the same id query again.
     */
    public synchronized static AppBinary getInstance(int id) {
        AppBinary instance = instanceCache.get(id);
        return instance == null ? load(id) : instance;
    }

    private synchronized static AppBinary load(int id) {
        AppBinary result = null;

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            // The data column is left out here; the blob is only read when getData calls loadData.
            pStmt = CadmsDB.getInstance().prepareStatement("SELECT function_id, order_rank, modified FROM app_binary WHERE id = ?");

            pStmt.setInt(1, id);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                AppBinaryFunction function = AppBinaryFunction.getInstance(rs.getInt("function_id"));
                int orderRank = rs.getInt("order_rank");
                Date modified = CadmsDB.sqlTimestampToDate(rs.getTimestamp("modified"));

                result = new AppBinary(id, function, null, orderRank, modified);
                instanceCache.put(result.getId(), result);
            }
        } catch (SQLException e) {
            log.error("could not load from app_binary item id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return result;
    }

    private synchronized byte[] loadData() {
        byte[] result = null;

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = CadmsDB.getInstance().prepareStatement("SELECT data FROM app_binary WHERE id = ?");

            pStmt.setInt(1, id);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                // The whole blob is copied into memory and then freed so the driver can release it
                // before the result set is closed.
                Blob blob = rs.getBlob("data");
                // Blob positions start at 1
                result = blob.getBytes(1, (int) blob.length());
                blob.free();

            }
        } catch (SQLException e) {
            log.error("error loading data for AppBinary instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return result;
    }

    /**
     * saves this {@code AppBinary} to the database
     *
     * @return {@code true} after this value has been saved to the database
     */
    @Override
    public synchronized boolean save() throws SQLException {
        // This timestamp is written to the database but assigned to the field only after execute
        // succeeds, so a failing save leaves modified and id as they were.
        Date modified = new Date();

        SaveStatement stmt = new SaveStatement(this);

        stmt.set(Column.FUNCTION_ID, function);
        stmt.set(Column.ORDER_RANK, orderRank);
        stmt.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));

        // Without pending bytes DATA is left out of the statement, so saving a new rank or
        // function keeps the stored blob untouched.
        if(unsavedData != null) {
            stmt.set(Column.DATA, unsavedData);
        } else {
            stmt.excludeFromSave(Column.DATA);
        }

        // The id returned by the statement becomes this object's id and its cache key.
        Integer id = stmt.execute(Column.FUNCTION_ID);

        this.modified = modified;
        this.id = id;
        instanceCache.put(id, this);

        // The written bytes move into the soft cache so getData can serve them without a query,
        // and unsavedData is cleared so the next save leaves DATA out.
        if(unsavedData != null) {
            savedData = new SoftReference<>(unsavedData);
            unsavedData = null;
        }

        return true;
    }

    /**
     * Deletes this {@code AppBinary} from the database.
     *
     * Invoking this method will fail and throw an {@code SQLException} if the id
     * of this {@code AppBinary} is not {@code null} and this instance is referenced
     * by another table.
     *
     * @return the result of the delete statement, or {@code true} if this
     * {@code AppBinary} was never saved to the database
     *
     * @throws SQLException if deleting the binary fails (for example it is still referenced by
     * another table)
     */
    @Override
    public boolean delete() throws SQLException {
        // If DeleteStatement throws, the cache entry and the id stay unchanged.
        boolean result;
        if(id != null) {
            result = DeleteStatement.delete(this);
            instanceCache.remove(id);
            // With the id reset, a second delete returns true without touching the database.
            id = null;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * FUNCTION_ID is the only column with a reference target, pointing to the AppBinaryFunction
     * table; every other column passes null.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER, null),
        FUNCTION_ID(Type.ITEM_REF, AppBinaryFunction.TABLE_DEF),
        DATA(Type.BYTES, null),
        ORDER_RANK(Type.INTEGER, null),
        MODIFIED(Type.TIMESTAMP, null);

        private final Type type;
        private final TableDefinition referenceTarget;

        Column(Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
