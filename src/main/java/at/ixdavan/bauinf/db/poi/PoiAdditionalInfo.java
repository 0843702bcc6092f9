package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Describes the relation between a POI and an additional info.
 */
public class PoiAdditionalInfo extends AbstractDbItem implements PoiRelatedItem {
    
    private static final Logger log = Logger.getLogger(PoiAdditionalInfo.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("poi_additional_info_intersect", 
            "poi_additional_info_intersect_id_seq", Column.values(), Column.ID);
    
    private static final Map<Integer, PoiAdditionalInfo> instanceCache = CadmsDB.createInstanceCache();

    /** POI of this relation. */
    private POI poi;
    /** Additional info of this relation. */
    private AdditionalInfo info;
    /** Unqiue ID of this relation. */
    private Integer id;
    /** POI foreign key, only set when loaded from or saved to the database. */
    private Integer poiIdFromDb;
    /** AdditionalInfo foreign key, only set when loaded from or saved to the database. */
    private Integer additionalInfoIdFromDb;
    
    /**
     * Creates a new poi - additional info instance.
     */
    public PoiAdditionalInfo(POI poi, AdditionalInfo info) {
        this.poi = poi;
        this.info = info;
    }
    
    /**
     * Creates an instance from the three parts describing the relation in the database.
     */
    private PoiAdditionalInfo(Integer id, Integer poiId, Integer additionalInfoId) {
        this.id = id;
        this.poiIdFromDb = poiId;
        this.additionalInfoIdFromDb = additionalInfoId;
    }
    
    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setPoiOnce(POI poi) {
        ImmutablePoiException.checkAndThrow(poi, this);
        this.poi = poi;
    }

    @Override
    public POI getPoi() {
        // The POI is resolved lazily from the stored foreign key, so rows loaded by ID do not pull
        // their POI until it is asked for.
        if (this.poi == null && this.poiIdFromDb != null) {
            this.poi = POI.getInstance(this.poiIdFromDb);
        }
        return this.poi;
    }

    /**
     * @return the AdditionalInfo of this POI
     */
    public AdditionalInfo getInfo() {
        // The info is resolved lazily from the stored foreign key, like getPoi.
        if (this.info == null && this.additionalInfoIdFromDb != null) {
            this.info = AdditionalInfo.getInstance(this.additionalInfoIdFromDb);
        }
        return this.info;
    }

    /**
     * Creates a list of all existing POIAdditionalInfo instances.
     * @param matchAll true, if only relations of POIs that have all passed additional infos
     * 					should be returned; false, if all relations of POIs that contain at
     * 					least one of the passed additional infos should get returned
     * @param infos an array of AdditionalInfo instances
     * @return a list of existing {@link PoiAdditionalInfo} instances related to an 
     * AdditionalInfo out of the passed array
     */
    public static synchronized List<PoiAdditionalInfo> getInstances(boolean matchAll, AdditionalInfo... infos) {
        // An empty or null criteria list is rejected, because the query would otherwise end in a
        // dangling WHERE.
        if (infos == null || infos.length <= 0) {
            throw new NullPointerException(
                    "at least one AdditionalInfo instance must be passed as criteria");
        }
        List<PoiAdditionalInfo> result = new ArrayList<PoiAdditionalInfo>();
        final StringBuilder sqlBuff = new StringBuilder(infos.length * 100);
        sqlBuff.append("SELECT id FROM poi_additional_info_intersect WHERE ");
        // Only for AND
		// If all POIs shall be marked then nest a basic query into the criteria query
		if (matchAll && infos.length > 1) {
			// Each extra criterion restricts the outer query to POIs that also have that info, so
			// the result holds only relations of POIs carrying every passed info. With a single
			// info this nesting is skipped, as the IN clause alone already gives the same result.
			for (int i = 0; i < infos.length; i++) {
				sqlBuff.append(" poi_id IN ");
				sqlBuff.append("(SELECT poi_id FROM poi_additional_info_intersect WHERE additional_info_id = ");
				// The ID is concatenated into the SQL text, so every passed info must already have
				// a non-null ID or this line throws a NullPointerException.
				sqlBuff.append(infos[i].getId().toString());
				sqlBuff.append(") AND ");
			}
		}
		// add additional infos as IN-Where-clause
        sqlBuff.append(" additional_info_id " + createInClause(infos));

		PreparedStatement stmt = null;
		ResultSet stmtResult = null;
		try {
		    stmt = CadmsDB.getInstance().prepareStatement(sqlBuff.toString());
		    stmtResult = stmt.executeQuery();
		    while (stmtResult.next()) {
		        result.add(PoiAdditionalInfo.getInstance(stmtResult.getInt("id")));
		    }
		} catch (SQLException e) {
			// A failed query is only logged, and the caller gets an empty or partial list, unlike
			// load, which rethrows.
			log.error("could not select PoiAdditionalInfo instance with query: " + sqlBuff, e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(stmtResult, stmt);
		}
        return result;
    }
    
    /**
     * Returns an PoiAdditionalInfo instance related to the passed ID.
     * @param id
     * @return an instance representing the combination of the passed ID
     * @see #load(int)
     */
    public static synchronized PoiAdditionalInfo getInstance(int id) {
        PoiAdditionalInfo instance = instanceCache.get(id);
        // A null result from load is not cached, so a missing ID queries the database again on
        // every call.
        return (instance != null  ? instance : load(id));
    }
    
    /**
     * Loads the relation with the passed ID from the database and adds the instance
     * to the cache.
     * @param id related instance id
     * @return a PoiAdditionalInfo instance which represents an entry of the
     * poi_additional_info_intersect table, or null if there is no such entry.
     */
    private static synchronized PoiAdditionalInfo load(int id) {
        PoiAdditionalInfo item = null;
        PreparedStatement stmt = null;
        ResultSet stmtResult = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement(
        		"SELECT poi_id, additional_info_id FROM poi_additional_info_intersect WHERE id = ?");
            stmt.setInt(1, id);
            stmtResult = stmt.executeQuery();
            if (stmtResult.next()) {
                int poiId = stmtResult.getInt("poi_id");
                int infoId = stmtResult.getInt("additional_info_id");
                item = new PoiAdditionalInfo(id, poiId, infoId);
                // Cached under the row ID so later lookups by the same ID return this same object.
                instanceCache.put(item.getId(), item);
            }
        } catch (SQLException e) {
            log.error("could not load PoiAdditionalInfo instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(stmtResult, stmt);
        }
        return item;
    }
    
    /**
     * @param POI
     * @return all {@link PoiAdditionalInfo} relations for the passed POI instance.
     */
    public static synchronized List<PoiAdditionalInfo> getInstances(POI POI) {
        assertNonNullId(POI, true);
        List<PoiAdditionalInfo> result = new ArrayList<PoiAdditionalInfo>();
        for (Integer id : SelectIdsStatement.getIds(TABLE_DEF, Column.POI_ID, POI)) {
            result.add(getInstance(id));
        }
        return result;
    }

    /**
     * @param info
     * @return all {@link PoiAdditionalInfo} relations that describe the AdditionalInfo 
     * instance out of the passed one.
     */
    public static synchronized List<PoiAdditionalInfo> getInstances(AdditionalInfo info) {
        assertNonNullId(info, true);
        List<PoiAdditionalInfo> result = new ArrayList<PoiAdditionalInfo>();
        for (Integer id : SelectIdsStatement.getIds(TABLE_DEF, Column.ADDITIONAL_INFO_ID, info)) {
            result.add(getInstance(id));
        }
        return result;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        boolean success = false;
        boolean alreaySaved = id != null;
        // The info is saved first, on every call, so that it has an ID before the relation row is
        // searched for or written. Its result only affects the return value, not whether the
        // relation is saved.
        boolean infoSaved = getInfo().save();
        if (!alreaySaved) {
            final POI poi = getPoi();
            final AdditionalInfo info = getInfo();
            // test if this already exists once in the database
            Integer existing = getIdFromDatabase(poi, info);
            if (existing != null) {
                log.warn("found equal element in database, use its ID (=" + existing + ")");
                setAllIds(existing, poi, info);
            } else {
                SaveStatement stmt = new SaveStatement(this);
                stmt.set(Column.POI_ID, poi);
                stmt.set(Column.ADDITIONAL_INFO_ID, info);
                Integer newId = stmt.execute(Column.POI_ID, Column.ADDITIONAL_INFO_ID);
                setAllIds(newId, poi, info);
                // Only a newly inserted relation is registered in the cache.
                instanceCache.put(getId(), this);
            }
            success = true;
        }
        // Returns true only if the relation has an ID and the info save succeeded.
        return ((alreaySaved || success) && infoSaved);
    }
    
    private void setAllIds(Integer id, POI poi, AdditionalInfo info) {
        this.id = id;
        this.poiIdFromDb = poi.getId();
        this.additionalInfoIdFromDb = info.getId();
    }

    private static synchronized Integer getIdFromDatabase(POI poi, AdditionalInfo info) throws SQLException {
        Integer resultId = null;
        // Without both IDs no matching row can exist, so the lookup is skipped and null is
        // returned.
        if (poi.getId() != null && info.getId() != null) {
	        // there are some ids - search for existing ones
	        PreparedStatement stmt = null;
	        ResultSet stmtResult = null;
	        
			try {
			    String query = "SELECT id FROM poi_additional_info_intersect WHERE poi_id = ? AND additional_info_id = ?";
				stmt = CadmsDB.getInstance().prepareStatement(query);
				stmt.setInt(1, poi.getId());
				stmt.setInt(2, info.getId());
	        
		        stmtResult = stmt.executeQuery();
		        
				if (stmtResult.next()) {
	                // only the first matching entry is used
	                resultId = stmtResult.getInt("id");
				}
			} finally {
				CadmsDB.getInstance().closeQueryAndResult(stmtResult, stmt);
			}
        }
        return resultId;
    }

    @Override
    public boolean delete() throws SQLException {
        // A relation that was never saved counts as deleted successfully.
        boolean success = (id == null);
        if (!success) {
            success = DeleteStatement.delete(this);
            // The cache entry and ID are cleared even when the delete statement reports failure.
            instanceCache.remove(id);
            id = null;
        }
        return success;
    }

    private static enum Column implements at.ixdavan.bauinf.db.util.Column {

        /**
         * POI_ID and ADDITIONAL_INFO_ID reference rows of the POI and AdditionalInfo tables. ID is
         * a plain integer key with no reference target.
         */
        ID(Type.INTEGER, null), POI_ID(Type.ITEM_REF, POI.TABLE_DEF), ADDITIONAL_INFO_ID(
                Type.ITEM_REF, AdditionalInfo.TABLE_DEF);

        private final Type type;
        private final TableDefinition refTarget;

        private Column(Type type, TableDefinition refTarget) {
            this.type = type;
            this.refTarget = refTarget;
        }

        @Override
        public Type getType() {
            return this.type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return this.refTarget;
        }
    }
}
