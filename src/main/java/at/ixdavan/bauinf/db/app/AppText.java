/*
 * Maps rows of app_text to objects holding a string tagged with an AppTextFunction, an order rank
 * and a modification time. Static lookups share a per-class cache keyed by id: getInstances(TYPE)
 * queries the ids for a function and resolves each through getInstance(int), which falls back to
 * load() on a miss. The text is read together with the row and kept in a plain field, so setText
 * changes only memory until save() writes it.
 */
package at.ixdavan.bauinf.db.app;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppText extends AbstractDbItem {
    private static final Logger log = Logger.getLogger(AppText.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("app_text",
            "app_text_id_seq", Column.values(), Column.ID);

    public static final int DEFAULT_ORDER_RANK = 0;

    /**
     * Filled by load and save and emptied per entry by delete; getInstance(int) checks it before
     * querying.
     */
    private final static Map<Integer,AppText> instanceCache = CadmsDB.createInstanceCache();

    /**
     * For objects made by the public constructors this stays null until the first successful save;
     * delete sets it back to null.
     */
    private Integer id;
    private final AppTextFunction function;
    private String text;
    private int orderRank;
    private Date modified;

    /**
     * New objects have no id and take the current time as modified; that time is replaced when
     * save succeeds.
     */
    public AppText(AppTextFunction.TYPE function, String text) {
        this(null, function.getFunctionInstance(), text, DEFAULT_ORDER_RANK, new Date());
    }

    public AppText(AppTextFunction.TYPE function, String text, int orderRank) {
        this(null, function.getFunctionInstance(), text, orderRank, new Date());
    }

    private AppText(Integer id, AppTextFunction function, String text, int orderRank, Date modified) {
        this.id = id;
        this.function = function;
        this.text = text;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    public AppTextFunction getFunction() {
        return function;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * Accepted only for functions flagged onlyOncePerApp; returns the text with the highest
     * order_rank, or null when there is none.
     */
    public synchronized static AppText getInstance(AppTextFunction.TYPE type) {
        if(!type.getFunctionInstance().onlyOncePerApp()) {
            throw new IllegalArgumentException(type + " allows multiple texts!");
        }

        List<AppText> instances = getInstances(type);
        return instances.isEmpty() ? null : instances.get(0);
    }

    public synchronized static List<AppText> getInstances(AppTextFunction.TYPE type) {
        List<AppText> instances = new ArrayList<>();

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            // Highest order_rank first, e.g. ranks 3, 1 and 0 come back in that order and
            // getInstance(TYPE) takes the rank-3 text.
            pStmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT id FROM app_text WHERE function_id = ? ORDER BY order_rank DESC");

            pStmt.setInt(1, type.getFunctionInstance().getId());
            rs = pStmt.executeQuery();
            while(rs.next()) {
                // Each id is resolved through the cache, so texts already loaded or saved are
                // reused rather than rebuilt.
                instances.add(AppText.getInstance(rs.getInt("id")));
            }
        } catch (SQLException e) {
            log.error("could not load from app_text for AppTextFunction.TYPE=" + type, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return instances;
    }

    /**
     * On a miss, load returns null for an unknown id; that null is not cached, so later calls
     * query again.
     */
    public synchronized static AppText getInstance(int id) {
        AppText instance = instanceCache.get(id);
        return instance == null ? load(id) : instance;
    }

    private synchronized static AppText load(int id) {
        AppText result = null;

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            // All fields come back in this one query, so no later fetch is needed for the text.
            pStmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT function_id, text, order_rank, modified FROM app_text WHERE id = ?");

            pStmt.setInt(1, id);
            rs = pStmt.executeQuery();
            if (rs.next()) {
                AppTextFunction function = AppTextFunction.getInstance(rs.getInt("function_id"));
                String text = rs.getString("text");
                int orderRank = rs.getInt("order_rank");
                Date modified = CadmsDB.sqlTimestampToDate(rs.getTimestamp("modified"));

                result = new AppText(id, function, text, orderRank, modified);
                instanceCache.put(result.getId(), result);
            }
        } catch (SQLException e) {
            log.error("could not load from app_text item id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return result;
    }

    /**
     * saves this {@code AppText} to the database
     *
     * @return {@code true} after this value has been saved to the database
     */
    @Override
    public boolean save() throws SQLException {
        // This timestamp is written to the database but assigned to the field only after execute
        // succeeds, so a failing save leaves modified and id as they were.
        Date modified = new Date();

        SaveStatement stmt = new SaveStatement(this);

        // All four columns are set on every save, so the stored text is overwritten even when only
        // the rank changed.
        stmt.set(Column.TEXT, text);
        stmt.set(Column.FUNCTION_ID, function);
        stmt.set(Column.ORDER_RANK, orderRank);
        stmt.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));

        // The id returned by the statement becomes this object's id and its cache key.
        Integer id = stmt.execute(Column.FUNCTION_ID);

        this.modified = modified;
        this.id = id;
        instanceCache.put(id, this);
        return true;
    }

    /**
     * Deletes this {@code AppText} from the database.
     *
     * Invoking this method will fail and throw an {@code SQLException} if the id
     * of this {@code AppText} is not {@code null} and this instance is referenced
     * by another table.
     *
     * @return the result of the delete statement, or {@code true} if this
     * {@code AppText} was never saved to the database
     *
     * @throws SQLException if deleting the text fails (for example it is still referenced by
     * another table)
     */
    @Override
    public boolean delete() throws SQLException {
        // If DeleteStatement throws, the cache entry and id stay unchanged; after a successful
        // delete the id is null, so a second call returns true without a query.
        boolean result;
        if(id != null) {
            result = DeleteStatement.delete(this);
            instanceCache.remove(id);
            id = null;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * FUNCTION_ID is the only column with a reference target, pointing to the AppTextFunction
     * table; every other column passes null.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER, null),
        FUNCTION_ID(Type.ITEM_REF, AppTextFunction.TABLE_DEF),
        TEXT(Type.VARCHAR, null),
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
