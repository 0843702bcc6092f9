/*
 * Persists a start and stop time attached to an AdditionalInfo as one row of add_info_timetable,
 * keeping at most one cached object per saved id. getInstance looks in the instance cache and
 * falls back to load, which reads the row and caches the result; getInstances(addInfo) collects
 * the ids for one parent and resolves each through getInstance. save writes the row through
 * SaveStatement, records the returned id and caches the object, while delete removes the row,
 * evicts it and clears the id. A loaded entry holds only the parent's id and resolves the
 * AdditionalInfo object when it is first asked for.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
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

/**
 * stores a timetable entry (start and stop time) of an additional info
 */
@SuppressWarnings("serial")
public class TimetableAddInfo extends AbstractDbItem {
    private static final org.apache.log4j.Logger log = Logger.getLogger(TimetableAddInfo.class);

    /**
     * Table name, id sequence, the full column set and ID as the key column, used by SaveStatement
     * and DeleteStatement through getDefinition.
     */
    public static final TableDefinition TABLE_DEF =
            new TableDefinition("add_info_timetable",
                    "add_info_timetable_id_seq",
                    Column.values(), Column.ID);

    /**
     * Maps saved ids to their objects; filled by load and save, and an entry is removed by delete.
     */
    private static final Map<Integer, TimetableAddInfo> instanceCache = CadmsDB.createInstanceCache();

    /**
     * Set only for rows read from the database; new entries built with the public constructor keep
     * it null and hold the AdditionalInfo object directly.
     */
    private Integer addInfoId;
    private AdditionalInfo addInfo;
    private Date startTime;
    private Date stopTime;


    /**
     * Null until the first save and again after delete.
     */
    private Integer id;

    public TimetableAddInfo(AdditionalInfo addInfo, Date startTime, Date stopTime) {
        addInfoId = null;
        this.addInfo = addInfo;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    private TimetableAddInfo(Integer id, Integer addInfoId, Date startTime, Date stopTime) {
        this.id = id;
        this.addInfoId = addInfoId;
        this.startTime = startTime;
        this.stopTime = stopTime;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }


    /**
     * Replaces the parent object; addInfoId is left as is, but getAdditionalInfo prefers a
     * non-null addInfo, so the new value wins.
     */
    void setAdditionalInfo(AdditionalInfo addInfo) {
        this.addInfo = addInfo;
    }

    /**
     * Resolves the parent lazily from addInfoId once and keeps it, so later calls skip the lookup;
     * returns null when neither is set.
     */
    public AdditionalInfo getAdditionalInfo() {
        if (addInfo == null && addInfoId != null) {
            addInfo = AdditionalInfo.getInstance(addInfoId);
        }
        return addInfo;
    }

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
     * Returns null when no row has this id. Because this and load both lock the class, a second
     * caller for the same id waits and then finds the cached object.
     */
    public synchronized static TimetableAddInfo getInstance(int id) {
        TimetableAddInfo poi = instanceCache.get(id);
        if (poi == null) {
            poi = load(id);
        }
        return poi;
    }

    /**
     * Reads a single row; with no match it returns null and caches nothing. An SQLException is
     * logged and rethrown as SqlLoadingException, and the statement and result are closed in both
     * cases.
     */
    private synchronized static TimetableAddInfo load(int id) {
        TimetableAddInfo item = null;
        ResultSet results = null;
        PreparedStatement p = null;
        try {
            p = CadmsDB.getInstance().prepareStatement("SELECT start, end, add_info_id FROM add_info_timetable WHERE id = ?");
            p.setInt(1, id);
            results = p.executeQuery();
            if (results.next()) {
                Date start = CadmsDB.sqlTimestampToDate(results.getTimestamp("start"));
                Date end = CadmsDB.sqlTimestampToDate(results.getTimestamp("end"));
                // JDBC getInt yields 0 when the column is SQL NULL.
                int addInfoId = results.getInt("add_info_id");
                item = new TimetableAddInfo(id, addInfoId, start, end);
                instanceCache.put(item.getId(), item);
            }
        } catch (SQLException e) {
            log.error("could not load TimetableAddInfo instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(results, p);
        }
        return item;
    }


    /**
     * The parent must already have an id, because getId() is unboxed into setInt. Returns an empty
     * list when no rows match; each id goes through getInstance, so already cached objects are
     * reused.
     */
    protected synchronized static List<TimetableAddInfo> getInstances(AdditionalInfo addInfo) {
        List<TimetableAddInfo> items = new ArrayList<TimetableAddInfo>();
        ResultSet results = null;
        PreparedStatement p = null;
        try {
            p = CadmsDB.getInstance().prepareStatement("SELECT id FROM add_info_timetable WHERE add_info_id = ?");
            p.setInt(1, addInfo.getId());
            results = p.executeQuery();
            while (results.next()) {
                int id = results.getInt("id");
                items.add(TimetableAddInfo.getInstance(id));
            }
        } catch (SQLException e) {
            log.error("could not load TimetableAddInfo instance for AdditionalInfo with id=" + addInfo.getId(), e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(results, p);
        }
        return items;
    }

    /**
     * Goes through getAdditionalInfo so a parent known only by id is resolved before being
     * written. Always returns true; failures surface as SQLException.
     */
    @Override
    public synchronized boolean save() throws SQLException {
        SaveStatement p = new SaveStatement(this);
        p.set(Column.ADD_INFO_ID, getAdditionalInfo());
        p.set(Column.START, startTime);
        p.set(Column.END, stopTime);
        id = p.execute();
        instanceCache.put(id, this);
        return true;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        boolean successful = false;
        if (this.id != null) {
            successful = DeleteStatement.delete(this);
            instanceCache.remove(id);
            this.id = null;
        }
        return successful;
    }


    /**
     * Column definitions for the table; ADD_INFO_ID is a reference to AdditionalInfo's table.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        ADD_INFO_ID(Type.ITEM_REF, AdditionalInfo.TABLE_DEF),
        START(Type.TIMESTAMP),
        END(Type.TIMESTAMP);

        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type) {
            this.type = type;
            this.referenceTarget = null;
        }

        private Column(Type type, TableDefinition referenceTarget) {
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
