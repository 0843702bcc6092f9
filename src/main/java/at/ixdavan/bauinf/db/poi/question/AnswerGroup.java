/*
 * Mutable mapping of answer_group rows, each a label naming a list of possible answers, with a
 * class-wide cache keyed by id. A new group has a null id until save writes it through
 * SaveStatement, takes the returned id and registers the object in the cache. A loaded group is
 * written back only after setLabel changed its label. delete removes the row and the cache entry
 * and resets the id to null, so a later save writes it again as new.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Name of a list of possible Answers.
 * 
 */
public class AnswerGroup extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(AnswerGroup.class);

    public static final TableDefinition TABLE_DEF = new TableDefinition("answer_group", "answer_group_id_seq",
            Column.values(), Column.ID);

    private static final Map<Integer, AnswerGroup> instanceCache = CadmsDB.createInstanceCache();

    /**
     * Dirty flag set by setLabel; save never resets it, so once it is set every later save writes
     * again.
     */
    private boolean labelChanged = false;
    private Integer id;
    private String label;

    private AnswerGroup(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    public AnswerGroup(String label) {
        this(null, label);
    }

    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Compares against the current label with equals, so the current label must be non-null;
     * setting an equal value, such as "A" over "A", leaves the flag as it was.
     */
    public void setLabel(String label) {
        if (!this.label.equals(label)) {
            labelChanged = true;
        }
        this.label = label;
    }

    /**
     * Returns null when no row exists; misses are not cached and query again on the next call.
     */
    public synchronized static AnswerGroup getInstance(int id) {
        AnswerGroup g = instanceCache.get(id);
        if (g == null) {
            g = load(id);
        }
        return g;
    }

    private synchronized static AnswerGroup load(int id) {

        AnswerGroup inst = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {

            stmt = CadmsDB.getInstance().prepareStatement("SELECT label FROM answer_group WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // Reads at most one row; if none matches, inst stays null and nothing is cached.
            if (rs.next()) {
                String label = rs.getString("label");
                inst = new AnswerGroup(id, label);
                instanceCache.put(inst.getId(), inst);
            }

        } catch (SQLException e) {
            log.error("could not load answer_group instance id=" + id, e);
            throw new SqlLoadingException(e);

        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }

        return inst;
    }

    /**
     * Skips the write only for a stored group whose label is unchanged; a group with a null id is
     * always written, then cached under its new id.
     */
    public synchronized boolean save() throws SQLException {
        boolean success = true;

        if (!labelChanged && id != null) {
            return success;
        }

        SaveStatement stmt = new SaveStatement(this);
        stmt.set(Column.LABEL, label);
        id = stmt.execute();
        instanceCache.put(id, this);

        return success;
    }

    /**
     * An unsaved group (null id) counts as deleted without touching the database; otherwise the
     * cache entry is removed and the id cleared even if DeleteStatement reports false.
     */
    public synchronized boolean delete() throws SQLException {
        boolean success = (id == null);
        if (!success) {
            success = DeleteStatement.delete(this);
            instanceCache.remove(id);
            id = null;
        }

        return success;
    }

    /**
     * Column layout given to TABLE_DEF; neither column refers to another table.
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
