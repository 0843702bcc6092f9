/*
 * Maps one row of poi_state_timetable, a time span during which a POI has a given PoiStatusType,
 * to a cached object. getInstances reads the ids for one POI with a plain query and hands each to
 * getInstance, which serves it from the shared instanceCache or calls load. load resolves the POI
 * and status type at once through their own getInstance methods and converts the two timestamps to
 * Date values. Setters change only the object; save writes all four columns, stores the returned
 * id and caches the object, while delete removes the row and the cache entry.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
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

public class PoiStatusEntry extends AbstractDbItem implements PoiRelatedItem {

    private static final Logger log = Logger.getLogger(PoiStatusEntry.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("poi_state_timetable", "poi_state_timetable_id_seq", Column.values(), Column.ID);
    /**
     * Shared by getInstance, load, save and delete; keys are database ids.
     */
    private static final Map<Integer, PoiStatusEntry> instanceCache = CadmsDB.createInstanceCache();
    private Integer id;
    private POI poi;
    private PoiStatusType type;
    /**
     * No ordering between start and stop is enforced in this class.
     */
    private Date startTime, stopTime;

    /**
     * Returns a new, unsaved PoiStatusEntry instance
     */
    public PoiStatusEntry(POI poi, PoiStatusType type, Date startTime, Date stopTime) {
        // Delegates with a null id, which delete reads as not yet stored.
        this(null, poi, type, startTime, stopTime);
    }

    private PoiStatusEntry(Integer id, POI poi, PoiStatusType type, Date startTime, Date stopTime) {
        this.id = id;
        this.poi = poi;
        this.type = type;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public void setPoiOnce(final POI poi) {
        // No lazy loading is needed before the check, since load resolves the POI when the entry
        // is built.
        ImmutablePoiException.checkAndThrow(poi, this);
        this.poi = poi;
    }

    @Override
    public POI getPoi() {
        return poi;
    }

    /**
     * Like setType, this changes only the object until save is called.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    /**
     * Sets the status, does not impact the database until save() is called
     */
    public void setType(PoiStatusType type) {
        this.type = type;
    }

    public PoiStatusType getType() {
        return type;
    }

    public static synchronized List<PoiStatusEntry> getInstances(POI poi) {
        List<PoiStatusEntry> instances = new ArrayList<PoiStatusEntry>();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement("SELECT id FROM poi_state_timetable WHERE poi_id = ?");
            // poi must be non-null and already saved, since its id is unboxed to int here.
            stmt.setInt(1, poi.getId());
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Ids already in the cache return the cached entry, so entries changed but not yet
                // saved keep their in-memory values.
                instances.add(getInstance(rs.getInt("id"), poi));
            }
        } catch (SQLException e) {
            log.error("could not get PoiStatusEntry instances for POI with id=" + poi.getId(), e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return instances;
    }

    /**
     * Returns null when no row has this id, because load then caches nothing.
     */
    public static synchronized PoiStatusEntry getInstance(int id, POI poi) {
        PoiStatusEntry instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    private static synchronized PoiStatusEntry load(int id) {
        PoiStatusEntry instance = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement("SELECT poi_id, state_id, start, end FROM poi_state_timetable WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Resolved when the entry is built, so loading an entry also loads or reuses its
                // POI and status type.
                final POI poi = POI.getInstance(rs.getInt("poi_id"));
                final PoiStatusType type = PoiStatusType.getInstance(rs.getInt("state_id"));
                final Date startTime = CadmsDB.sqlTimestampToDate(rs.getTimestamp("start"));
                final Date stopTime = CadmsDB.sqlTimestampToDate(rs.getTimestamp("end"));
                instance = new PoiStatusEntry(id, poi, type, startTime, stopTime);
                instanceCache.put(instance.getId(), instance);
            }
        } catch (SQLException e) {
            log.error("could not load instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return instance;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        // Every call builds and executes a new SaveStatement with all four columns, then replaces
        // id with the value returned by execute.
        SaveStatement stmt = new SaveStatement(this);
        stmt.set(Column.POI_ID, poi);
        stmt.set(Column.STATE_ID, type);
        stmt.set(Column.START, CadmsDB.dateToSqlTimestamp(startTime));
        stmt.set(Column.END, CadmsDB.dateToSqlTimestamp(stopTime));
        this.id = stmt.execute(Column.POI_ID, Column.STATE_ID);
        instanceCache.put(this.id, this);
        return true;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        boolean success = false;
        // An entry without an id reports false; otherwise success becomes true whenever
        // DeleteStatement.delete returns without throwing.
        if (id != null) {
            DeleteStatement.delete(this);
            instanceCache.remove(id);
            this.id = null;
            success = true;
        }
        return success;
    }

    /**
     * Columns of poi_state_timetable; START and END hold the timestamps, and the two reference
     * columns point at POI and PoiStatusType rows.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER, null),
        POI_ID(Type.ITEM_REF, POI.TABLE_DEF),
        STATE_ID(Type.ITEM_REF, PoiStatusType.TABLE_DEF),
        START(Type.TIMESTAMP, null),
        END(Type.TIMESTAMP, null);
        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type, TableDefinition ref) {
            this.type = type;
            this.referenceTarget = ref;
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
