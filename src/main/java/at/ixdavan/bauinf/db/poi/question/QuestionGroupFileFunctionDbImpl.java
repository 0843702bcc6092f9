/*
 * Read-only mapping of the question_group_file_functions lookup table. getInstance serves rows
 * from a static per-id cache and loads missing ones with a single query. getInstances resolves
 * every id in the table through getInstance, while save and delete write nothing.
 * QuestionGroupFileFunction.getDatabaseInstance reaches rows here by their numeric id.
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

/**
 * Lookup table implementation
 */
public class QuestionGroupFileFunctionDbImpl extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(QuestionGroupFileFunctionDbImpl.class);
    /**
     * Names the table and its id sequence, lists both columns and makes ID the key column.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("question_group_file_functions", "question_group_file_functions_id_seq", Column.values(), Column.ID);

    /**
     * Cache that ensures only one instance of each row is loaded from the
     * database.
     */
    private static final Map<Integer, QuestionGroupFileFunctionDbImpl> instanceCache = CadmsDB.createInstanceCache();
    private Integer id;
    private String label;

    private QuestionGroupFileFunctionDbImpl(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Obtain an instance from database row with ID = id. If this instance is
     * already in memory, return the existing instance.
     *
     * @param id Primary key of the requested instance
     * @return The requested instance, if available. Null, if the row is not in
     * DB.
     */
    public static synchronized QuestionGroupFileFunctionDbImpl getInstance(int id) {
        QuestionGroupFileFunctionDbImpl instance;

        // A cache hit skips the query. A miss that finds no row returns null and caches nothing,
        // so later calls for that id query again.
        instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }

        return instance;
    }

    private static synchronized QuestionGroupFileFunctionDbImpl load(int id) {
        QuestionGroupFileFunctionDbImpl instance = null;
        ResultSet result = null;
        PreparedStatement query = null;

        try {
            String queryPart = "SELECT label FROM question_group_file_functions WHERE id = ?";
            query = CadmsDB.getInstance().prepareStatement(queryPart);
            query.setInt(1, id);

            result = query.executeQuery();
            // Each matching row builds a fresh instance and overwrites the cache entry; with no
            // rows, instance stays null.
            while (result.next()) {
                String label = result.getString("label");
                instance = new QuestionGroupFileFunctionDbImpl(id, label);
                instanceCache.put(instance.getId(), instance);
            }
        } catch (SQLException sex) {
            log.error("could not load from question_group_file_functions item id=" + id, sex);
            // The error is logged and then rethrown unchecked, so it reaches getInstance callers.
            throw new SqlLoadingException(sex);
        } finally {
            // Closes the statement and the result on every path.
            CadmsDB.getInstance().closeQueryAndResult(result, query);
        }

        return instance;
    }

    public static synchronized List<QuestionGroupFileFunctionDbImpl> getInstances() {
        List<QuestionGroupFileFunctionDbImpl> instances = new ArrayList();
        // Ids come from SelectCompleteTableStatement over the whole table. Rows already cached are
        // reused, and each of the others is loaded with its own query.
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        // Lookup rows are never written; save reports success without touching the database.
        return true;
    }

    @Override
    public boolean delete() throws SQLException {
        // Returns false, so deleting a lookup row always reports failure.
        return false;
    }

    /**
     * Columns of the lookup table; neither of them references another table.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER),
        LABEL(Type.VARCHAR);
        private final Type type;

        private Column(Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return null;
        }
    }
}
