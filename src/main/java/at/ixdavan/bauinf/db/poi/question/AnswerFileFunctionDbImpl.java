/*
 * Read-only mapping of the answer_file_functions lookup table, where each row is an id and a
 * label. getInstance serves rows from a shared cache and falls back to a single-row query that
 * fills the cache. getInstances lists every id in the table and resolves each one through
 * getInstance. save and delete do no database work: save reports success and delete reports
 * failure.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AnswerFileFunctionDbImpl extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(AnswerFileFunctionDbImpl.class);

    public static final TableDefinition TABLE_DEF = new TableDefinition("answer_file_functions",
            "answer_file_functions_id_seq", Column.values(), Column.ID);

    /**
     * Keyed by row id; load is the only code here that adds entries, and nothing here removes
     * them.
     */
    private static final Map<Integer, AnswerFileFunctionDbImpl> instanceCache = CadmsDB.createInstanceCache();

    private Integer id;
    private String label;

    private AnswerFileFunctionDbImpl(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    public Integer getId() {
        return id;
    }

    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns null when no row has this id; such misses are not cached, so each later call queries
     * again.
     */
    public synchronized static AnswerFileFunctionDbImpl getInstance(int id) {
        AnswerFileFunctionDbImpl f = instanceCache.get(id);
        if (f == null) {
            f = load(id);
        }
        return f;
    }

    private synchronized static AnswerFileFunctionDbImpl load(int id) {

        AnswerFileFunctionDbImpl inst = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            // Only the label is selected; the id stored in the object is the argument.
            stmt = CadmsDB.getInstance().prepareStatement("SELECT label FROM answer_file_functions WHERE id = ?");

            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // If several rows matched, each would replace the cache entry and the last one would
            // be returned.
            while (rs.next()) {
                String label = rs.getString("label");
                inst = new AnswerFileFunctionDbImpl(id, label);
                instanceCache.put(inst.getId(), inst);
            }

        } catch (SQLException e) {
            // SQL failures are logged, then rethrown as unchecked SqlLoadingException, so callers
            // handle no checked exception here.
            log.error("could not load from answer_file_functions item id=" + id, e);
            throw new SqlLoadingException(e);

        } finally {
            // Runs on every path, including after an exception, so the result set and statement
            // are always handed back for closing.
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }

        return inst;
    }

    /**
     * Costs one query for all ids plus one query for each id not yet cached.
     */
    public synchronized static List<AnswerFileFunctionDbImpl> getInstances() {

        List<AnswerFileFunctionDbImpl> instances = new ArrayList<AnswerFileFunctionDbImpl>();
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(AnswerFileFunctionDbImpl.getInstance(id));
        }

        return instances;
    }

    public synchronized boolean save() throws SQLException {
        boolean success = true;

        // this table is read-only, save is not supported

        return success;
    }

    /**
     * Unlike save it is not synchronized; returning false tells callers nothing was removed.
     */
    public boolean delete() throws SQLException {
        boolean success = false;

        // this table is read-only, delete is not supported

        return success;
    }

    /**
     * Column layout given to TABLE_DEF; neither column refers to another table, so getRefTarget
     * returns null.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER),
        LABEL(Type.VARCHAR);
        private final Type type;

        private Column(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public TableDefinition getRefTarget() {
            return null;
        }
    }
}
