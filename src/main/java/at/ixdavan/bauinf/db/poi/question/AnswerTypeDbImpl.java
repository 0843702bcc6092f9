/*
 * Read-only mapping of the answer_types lookup table, whose rows back the AnswerType constants
 * through AnswerType.getDatabaseInstance. Lookups by id hit a shared cache first and otherwise run
 * a single-row query that stores the result. getInstances reads every id of the table and resolves
 * each one through getInstance. save and delete leave the database untouched, with save returning
 * true and delete returning false.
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

public class AnswerTypeDbImpl extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(AnswerTypeDbImpl.class);

    public static final TableDefinition TABLE_DEF = new TableDefinition("answer_types", "answer_types_id_seq",
            Column.values(), Column.ID);

    /**
     * Keyed by row id; only load adds entries and nothing here removes them.
     */
    private static final Map<Integer, AnswerTypeDbImpl> instanceCache = CadmsDB.createInstanceCache();

    private Integer id;
    private String label;

    private AnswerTypeDbImpl(Integer id, String label) {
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
     * Returns null for an id with no row; that miss is not cached, so repeated calls keep
     * querying.
     */
    public synchronized static AnswerTypeDbImpl getInstance(int id) {
        AnswerTypeDbImpl f = instanceCache.get(id);
        if (f == null) {
            f = load(id);
        }
        return f;
    }

    private synchronized static AnswerTypeDbImpl load(int id) {

        AnswerTypeDbImpl inst = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            // The label is the only column read; the id comes from the argument.
            stmt = CadmsDB.getInstance().prepareStatement("SELECT label FROM answer_types WHERE id = ?");

            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // Should several rows match, each replaces the cache entry and the last is returned.
            while (rs.next()) {
                String label = rs.getString("label");
                inst = new AnswerTypeDbImpl(id, label);
                instanceCache.put(inst.getId(), inst);
            }

        } catch (SQLException e) {
            // Logs the failure and rethrows it unchecked as SqlLoadingException.
            log.error("could not load from answer_types item id=" + id, e);
            throw new SqlLoadingException(e);

        } finally {
            // Executes whether or not the query failed, so the result set and statement are always
            // passed on for closing.
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }

        return inst;
    }

    /**
     * One query lists all ids, then one further query runs for each id not yet in the cache.
     */
    public synchronized static List<AnswerTypeDbImpl> getInstances() {

        List<AnswerTypeDbImpl> instances = new ArrayList<AnswerTypeDbImpl>();
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(AnswerTypeDbImpl.getInstance(id));
        }

        return instances;
    }

    public synchronized boolean save() throws SQLException {
        boolean success = true;

        // this table is read-only, save is not supported

        return success;
    }

    /**
     * Not synchronized, unlike save; false signals that no row was removed.
     */
    public boolean delete() throws SQLException {
        boolean success = false;

        // this table is read-only, delete is not supported

        return success;
    }

    /**
     * Columns of answer_types; getRefTarget is null because no column refers to another table.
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
