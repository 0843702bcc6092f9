/*
 * Read-only lookup of the status kinds stored in poi_states, each with a label and a description.
 * getInstance serves objects from the shared instanceCache and otherwise calls load, getInstances
 * runs every id in the table through getInstance, and the nested TYPE enum maps fixed constants to
 * database ids. Objects are only built by load: save writes nothing and only reports whether the
 * object has an id, and delete always returns false.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiStatusType extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(PoiStatusType.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("poi_states", "poi_states_id_seq", Column.values(), Column.ID);
    private static final Map<Integer, PoiStatusType> instanceCache = CadmsDB.createInstanceCache();
    /**
     * Final and set only from a database row, which is why save can treat a non-null id as already
     * stored.
     */
    private final Integer id;
    private String label;
    private String description;

    private PoiStatusType(Integer id, String label, String description) {
        this.id = id;
        this.label = label;
        this.description = description;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    /**
     * The primary key of this table gets defined by the database, if the id is
     * null then the rest is useless anyway
     */
    @Override
    public boolean save() throws SQLException {
        // A type built by load always has an id, so this returns true for every loaded object.
        return (id != null);
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for an id absent from poi_states; such ids are not cached, so each call queries
     * again.
     */
    public static synchronized PoiStatusType getInstance(int id) {
        PoiStatusType instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    private static synchronized PoiStatusType load(int id) {
        PoiStatusType instance = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement("SELECT label, description FROM poi_states WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            // Should several rows match, each replaces the previous one in the cache and the last
            // one built is returned.
            while (rs.next()) {
                final String label = rs.getString("label");
                final String description = rs.getString("description");
                instance = new PoiStatusType(id, label, description);
                instanceCache.put(id, instance);
            }
        } catch (SQLException e) {
            log.error("could not load PoiStatusType instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return instance;
    }

    public static synchronized List<PoiStatusType> getInstances() {
        List<PoiStatusType> instances = new ArrayList<PoiStatusType>();
        // Each id from the full-table select goes through getInstance, so repeated calls reuse
        // cached objects.
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    /**
     * Status types cannot be deleted!
     */
    @Override
    public boolean delete() throws SQLException {
        return false;
    }

    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR);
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
            // No column of poi_states references another table.
            return null;
        }
    }

    /**
     * Abstract representation of the states stored in the poi_states
     * database-table
     */
    public enum TYPE {

        /**
         * The numbers are database ids in poi_states: ACTIVE.getInstance() looks up id 0 and
         * INACTIVE id 1.
         */
        ACTIVE(0), INACTIVE(1);
        private final int idInDatabase;

        private TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        public PoiStatusType getInstance() {
            // Goes through the cache on each call, so it yields null if poi_states has no row with
            // that id.
            return PoiStatusType.getInstance(idInDatabase);
        }
    }
}
