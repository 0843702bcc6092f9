/*
 * Represents a row of poi_action_timetable: a POI, an action type and a start and stop time,
 * cached by row id. load resolves the POI and the action type eagerly while reading the row.
 * getInstances(POI) lists the row ids for a POI and resolves each through the cache-backed
 * getInstance. save writes every field on each call and stores the returned id. delete removes the
 * row and the cache entry.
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

public class PoiActionEntry extends AbstractDbItem implements PoiRelatedItem {
	private static final Logger log = Logger.getLogger(PoiActionEntry.class);

	public static final TableDefinition TABLE_DEF = new TableDefinition(
			"poi_action_timetable",
			"poi_action_timetable_id_seq", 
			PoiActionEntry.Column.values(),
			Column.ID);

	
	/**
	 * Filled by load and save, emptied by delete; shared by every lookup in this class.
	 */
	private static final Map<Integer, PoiActionEntry> instanceCache =
		CadmsDB.createInstanceCache();

    private Integer id;
    private POI poi;
    private PoiActionType type;
    private Date startTime;
    private Date stopTime;

    /**
     * The new entry has no id until save is called.
     */
    public PoiActionEntry(POI poi, PoiActionType type, Date startTime, Date stopTime) {
    	this(null, poi, type, startTime, stopTime);
    }

    private PoiActionEntry(Integer id, POI poi, PoiActionType type, Date startTime, Date stopTime) {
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

	/*
	 * @see  at.ixdavan.bauinf.db.DbItem#getDefinition()
	 */
	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	/*
	 * @see  at.ixdavan.bauinf.db.poi.PoiRelatedItem#setPoiOnce
	 */
	@Override
	public void setPoiOnce(POI poi){
		PoiRelatedItem.ImmutablePoiException.checkAndThrow(poi, this);
		this.poi = poi;
	}

	/*
	 * @see  at.ixdavan.bauinf.db.poi.PoiRelatedItem#getPoi()
	 */
	@Override
	public POI getPoi() {
		return poi;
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

	public void setType(PoiActionType type) {
		this.type = type;
	}

	public PoiActionType getType() {
		return type;
	}
	
    /**
     * The POI must have an id. No ORDER BY is given, so the order of the list is whatever the
     * database returns.
     */
    public static synchronized List<PoiActionEntry> getInstances(POI poi) {
        List<PoiActionEntry> ret = new ArrayList<PoiActionEntry>();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = CadmsDB.getInstance().prepareStatement(
					"SELECT id FROM poi_action_timetable WHERE poi_id = ?");
			stmt.setInt(1, poi.getId());
			rs = stmt.executeQuery();
			while (rs.next())
					ret.add(getInstance(rs.getInt("id")));
		} catch (SQLException e) {
			log.error("could not get PoiActionEntry instances for POI with id="+poi.getId(), e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
        return ret;
    }

	
	/**
	 * Returns null when the row is missing; misses are not cached.
	 */
	public static synchronized PoiActionEntry getInstance(int id) {
        PoiActionEntry ret = instanceCache.get(id);
        if (ret == null)
			ret = load(id);
        return ret;
    }

    private static synchronized PoiActionEntry load(int id) {
        PoiActionEntry ret = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
			stmt = CadmsDB.getInstance().prepareStatement(
					"SELECT poi_id, action_id, start, end FROM poi_action_timetable WHERE id = ?");
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()){
				// The referenced POI and action type are fetched through their own caches while
				// this class's lock is held.
				POI poi = POI.getInstance(rs.getInt("poi_id"));
				PoiActionType type = PoiActionType.getInstance(rs.getInt("action_id"));
				Date startTime = CadmsDB.sqlTimestampToDate(rs.getTimestamp("start"));
				Date endTime = CadmsDB.sqlTimestampToDate(rs.getTimestamp("end"));

				ret = new PoiActionEntry(id, poi, type, startTime, endTime);
				instanceCache.put(ret.getId(), ret);
            }
        } catch (SQLException e) {
            log.error("could not load PoiActionEntry instances id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return ret;
    }

    /*
     * @see  at.ixdavan.bauinf.db.DbItem#save()
     */
	@Override
	public synchronized boolean save() throws SQLException {
		// All four columns are sent on every call; the id that execute returns replaces the
		// current one and the object is put into the cache under it.
		SaveStatement stmt = new SaveStatement(this);
		
		stmt.set(Column.POI_ID, poi);
		stmt.set(Column.ACTION_ID, type);
		stmt.set(Column.START, CadmsDB.dateToSqlTimestamp(startTime));
		stmt.set(Column.END, CadmsDB.dateToSqlTimestamp(stopTime));
		this.id = stmt.execute(Column.POI_ID, Column.ACTION_ID);
		instanceCache.put(id, this);
		return true;
	}

	/*
	 * @see  at.ixdavan.bauinf.db.DbItem#delete()
	 */
	@Override
	public synchronized boolean delete() throws SQLException {
		// Returns false for an entry that was never saved; otherwise returns true whatever
		// DeleteStatement reports.
		boolean ret = (id != null);
		if (ret){
			DeleteStatement.delete(this);
            instanceCache.remove(id);
			this.id = null;
		}
		return ret;
	}
	
	/**
	 * helper class that holds information about the column-names and types.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column{
		/**
		 * POI_ID and ACTION_ID store ids of rows in the POI and poi_actions tables.
		 */
		ID(Type.INTEGER, null),
		POI_ID(Type.ITEM_REF, POI.TABLE_DEF),
		ACTION_ID(Type.ITEM_REF, PoiActionType.TABLE_DEF),
		START(Type.TIMESTAMP, null),
		END(Type.TIMESTAMP, null),		
		;
		
		private final Type type;
		private final TableDefinition referenceTarget;
		
		Column(Type type, TableDefinition referenceTarget){
			this.type = type;
			this.referenceTarget = referenceTarget;
		}
		
		@Override
		public at.ixdavan.bauinf.db.util.Column.Type getType() {
			return type;
		}
		
		@Override
		public TableDefinition getRefTarget() {
			return referenceTarget;
		}
	}
}
