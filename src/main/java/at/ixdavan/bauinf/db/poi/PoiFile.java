/*
 * Maps one row of poi_filestore_intersect, which links a POI to a stored file under a file
 * function with an order rank. Rows are read by load, which puts each object in a shared instance
 * cache so that getInstance and both getInstances lookups return the same object for the same id.
 * The POI and the file are resolved lazily from their stored ids on first access. save inserts a
 * new row after saving the file and function, adopts an existing row with the same three
 * references, or updates only the rank; delete removes the element actions, the row and the cache
 * entry, then tries to delete the file.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The class represents one file which is associated with a POI.
 */
public class PoiFile extends AbstractDbItem implements PoiRelatedItem, RankedItem {
    private static final Logger log = Logger.getLogger(PoiFile.class);
    
    /**
     * Describes the table, its id sequence, the column set and the key column; getDefinition hands
     * it to SaveStatement and DeleteStatement.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition(
            "poi_filestore_intersect",
            "poi_filestore_intersect_id_seq",
            Column.values(), Column.ID);
    
    /**
     * Keyed by row id; load and the insert branch of save add entries, and delete removes them.
     */
    private static final Map<Integer, PoiFile> instanceCache =
            CadmsDB.createInstanceCache();

    /**
     * Set by the public constructors or resolved lazily by getPoi from poiIdFromDb; null until one
     * of these happens.
     */
    private POI poi;
    private FileStore file;
    private final FileFunction function;
    private int orderRank;

    /**
     * Null until the item is loaded or saved; save treats null as an insert, and delete treats
     * null as nothing to delete.
     */
    private Integer id;
    /**
     * Database ids of the referenced POI and file, used by getPoi and getFile for lazy loading and
     * refreshed by setAllIds after save.
     */
    private Integer poiIdFromDb;
    private Integer fileIdFromDb;
    /**
     * Rank as last read from the row; only the loading constructor sets it, and save compares it
     * with orderRank, treating null as changed.
     */
    private Integer orderRankDb;

    /**
     * Creates an unsaved link; id stays null, so the first save takes the insert path.
     */
    public PoiFile(POI poi, FileStore file, FileFunction function,
            int orderRank) {
        this.poi = poi;
        this.file = file;
        this.function = function;
        this.orderRank = orderRank;
    }
    
    public PoiFile(POI poi, FileStore file, FileFunction.TYPE function) {
        this(poi, file, function.getInstance(), 0);
    }
    
    public PoiFile(POI poi, FileStore file, FileFunction.TYPE function,
            int orderRank) {
        this(poi, file, function.getInstance(), orderRank);
    }
    
    /**
     * Used only by load: it keeps ids instead of objects, so the POI and FileStore are fetched
     * only when they are first requested.
     */
    private PoiFile(Integer id, Integer poi, Integer file,
            FileFunction function, Integer orderRank) {
        this.id = id;
        this.poiIdFromDb = poi;
        this.fileIdFromDb = file;
        this.function = function;
        this.orderRankDb = orderRank;
        // A null rank becomes 0, the same default the three-argument constructor uses.
        this.orderRank = (orderRank == null) ? 0 : orderRank;
    }
    
    @Override
    public String toString() {
        // Goes through the lazy getters, so printing a loaded item may load its POI and file.
        Integer poiId = (getPoi() != null) ? getPoi().getId() : null;
        Integer fileId = (getFile() != null) ? getFile().getId() : null;
        return "PoiFile id=" + id + " (POI id=" + poiId + ", FileStore id=" +
                fileId + ", FileFunction id=" + function.getId() + ", order_rank=" +
                orderRank + ")";
    }
    
    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }
    
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setPoiOnce(POI poi) {
        // Throws only if a different POI is already linked; an unlinked item or the same POI again
        // passes the check.
        PoiRelatedItem.ImmutablePoiException.checkAndThrow(poi, this);
        
        this.poi = poi;
    }

    /**
     * Returns the POI that the file is associated with.
     *
     * @return POI instance
     */
    @Override
    public POI getPoi() {
        // Loads once from the stored id and keeps the object in the field; a new item created
        // without a POI returns null.
        if (poi == null && poiIdFromDb != null) {
            poi = POI.getInstance(poiIdFromDb);
        }

        return poi;
    }
    
    /**
     * Returns the file that is linked to a POI.
     *
     * @return FileStore instance
     */
    public FileStore getFile() {
        // Same lazy pattern as getPoi, with FileStore.getInstance resolving the stored id.
        if (file == null && fileIdFromDb != null) {
            file = FileStore.getInstance(fileIdFromDb);
        }

        return file;
    }
    
    public FileFunction getFunction() {
        return function;
    }
    
    @Override
    public int getOrderRank() {
        return orderRank;
    }

    public void setOrderRank(int orderRank) {
        this.orderRank = orderRank;
    }

    /**
     * Returns the cached object if there is one, otherwise reads the row; the result is null if no
     * row has this id.
     */
    public static synchronized PoiFile getInstance(int id) {
        PoiFile instance = instanceCache.get(id);

        return (instance != null) ? instance : load(id);
    }

    /**
     * Builds the item with the id-only constructor and caches it. SQL errors are logged and
     * rethrown as SqlLoadingException, and the statement and result set are closed in every case.
     */
    private static synchronized PoiFile load(int id) {
        PoiFile pf = null;

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement("SELECT "
                    + "poi_id, filestore_id, function_id, order_rank "
                    + "FROM poi_filestore_intersect WHERE id = ?");
            ps.setInt(1, id);

            rs = ps.executeQuery();

            if (rs.next()) {
                int pId = rs.getInt("poi_id");
                int fId = rs.getInt("filestore_id");
                int functionId = rs.getInt("function_id");
                // JDBC getInt returns 0 for SQL NULL, so the constructor never receives null
                // values from here.
                int orderRank = rs.getInt("order_rank");

                pf = new PoiFile(id, pId, fId,
                        FileFunction.getInstance(functionId), orderRank);
                
                instanceCache.put(pf.getId(), pf);
            }
        } catch (SQLException e) {
            log.error("could not load PoiFile instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, ps);
        }
        
        return pf;
    }

    /**
     * Returns a list of all files linked with the POI.
     *
     * @param poi POI for which the associated files should be obtained
     * @return List of PoiFile instances
     */
    public static synchronized List<PoiFile> getInstances(POI poi) {
        // The POI's id is unboxed here, so the POI must already have an id.
        int poiId = poi.getId();
        List<PoiFile> files = new ArrayList<>();

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement("SELECT "
                    + "id FROM poi_filestore_intersect WHERE poi_id = ? "
                    + "ORDER BY order_rank ASC");
            ps.setInt(1, poiId);

            rs = ps.executeQuery();

            // Each id goes through getInstance, so cached rows are reused and the list keeps the
            // ascending order_rank order.
            while (rs.next()) {
                int id = rs.getInt("id");

                files.add(getInstance(id));
            }
        } catch (SQLException e) {
            log.error("could not get PoiFile instances for POI with id=" +
                    poiId, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, ps);
        }

        return files;
    }
    
    /**
     * Same lookup as for a POI but keyed by filestore_id; it returns every link of one stored
     * file, ordered by rank.
     */
    public static synchronized List<PoiFile> getInstances(FileStore fileStore) {
        int fileStoreId = fileStore.getId();
        List<PoiFile> relations = new ArrayList<>();

        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = CadmsDB.getInstance().prepareStatement("SELECT id "
                    + "FROM poi_filestore_intersect WHERE filestore_id = ? "
                    + "ORDER BY order_rank ASC");
            ps.setInt(1, fileStoreId);

            rs = ps.executeQuery();

            while (rs.next()) {
                int id = rs.getInt("id");

                relations.add(getInstance(id));
            }
        } catch (SQLException e) {
            log.error("could not get PoiFile instances for POI with id=" +
                    fileStoreId, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, ps);
        }

        return relations;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        boolean error = false;
    
        // Example: an item loaded with rank 2 and then set to 3 gives update and rankChanged both
        // true, so only the rank is written. A new item always takes the insert path, whatever its
        // rank.
        boolean update = (id != null);
        boolean rankChanged = (orderRankDb == null || orderRankDb != orderRank);
    
        if (!update) {
            POI poi = getPoi();
            FileStore fs = getFile();

            // The file and function are saved first so that their ids exist for the duplicate
            // check and the reference columns; if either save reports false, nothing is inserted
            // and save returns false.
            boolean fsOk = fs.save();
            boolean ffOk = function.save();
        
            if (fsOk && ffOk) {
                // check if there's an equal entry in the database
                Integer dbId = getIdFromDatabase(poi, fs, function);

                // The matching row's id is adopted instead of inserting a duplicate; this object
                // is not put in the cache, so any cached instance for that id remains a separate
                // object.
                if (dbId != null) {
                    log.warn("found equal element in database, use its ID (=" + dbId + ")");
                    
                    setAllIds(dbId, poi, fs);
                } else {
                    SaveStatement st = new SaveStatement(this);

                    st.set(Column.POI_ID, poi);
                    st.set(Column.FILESTORE_ID, fs);
                    st.set(Column.FUNCTION_ID, function);
                    st.set(Column.ORDER_RANK, orderRank);

                    // The value returned by execute becomes the new id, and caching the object
                    // afterwards makes later lookups by that id return it.
                    id = st.execute(Column.POI_ID, Column.FILESTORE_ID,
                            Column.FUNCTION_ID);
                    setAllIds(id, poi, fs);

                    instanceCache.put(id, this);
                }
            } else {
                error = true;
            }
        } else if (rankChanged) {
            SaveStatement st = new SaveStatement(this);

            // The row already exists, so the reference columns are excluded and only order_rank is
            // written.
            st.excludeFromSave(Column.POI_ID, Column.FILESTORE_ID, Column.FUNCTION_ID);
            st.set(Column.ORDER_RANK, orderRank);

            st.execute(Column.POI_ID, Column.FILESTORE_ID, Column.FUNCTION_ID);
        }

        return !error;
    }
    
    /**
     * Stores the row id and the referenced ids so that later lazy lookups in getPoi and getFile go
     * by id.
     */
    private void setAllIds(Integer id, POI poi, FileStore fs) {
        this.id = id;
        this.poiIdFromDb = poi.getId();
        this.fileIdFromDb = fs.getId();
    }
    
    /**
     * Returns the id of a row with the same three references, or null if none matches. When any of
     * the three has no id yet, no query runs and the result is null. SQL errors pass through to
     * save after the statement is closed.
     */
    private static synchronized Integer getIdFromDatabase(POI poi, FileStore fileStore,
            FileFunction function) throws SQLException {
        Integer dbId = null;
            
        Integer poiId = poi.getId();
        PreparedStatement ps = null;
        ResultSet rs = null;
            
        if (poiId != null && fileStore.getId() != null && function.getId() != null) {
            try {
                ps = CadmsDB.getInstance().prepareStatement(
                        "SELECT id FROM poi_filestore_intersect "
                        + "WHERE poi_id = ? AND filestore_id = ? AND function_id = ?");
                ps.setInt(1, poi.getId());
                ps.setInt(2, fileStore.getId());
                ps.setInt(3, function.getId());
                
                rs = ps.executeQuery();
                
                if (rs.next()) {
                    dbId = rs.getInt("id");
                }
            } finally {
                CadmsDB.getInstance().closeQueryAndResult(rs, ps);
            }
        }
        
        return dbId;
    }

    @Override
    public boolean delete() throws SQLException {
        // an item that was never saved counts as deleted
        boolean done = (id == null);

        if (!done) {
            // Element actions that refer to this item are removed first; their result only affects
            // the return value, and the row is deleted either way.
            boolean deleteElementAction = ElementAction.deleteAll(ElementAction.getInstances(this), true);

            boolean deleted = DeleteStatement.delete(this);
            // The cache entry is removed under the old id before id is cleared, so a later
            // getInstance reads the row again.
            instanceCache.remove(id);
            id = null;

            // remove referenced file on file system if the file instance is no longer
            // referenced by other POIs (but do not report deletion error)
            FileStore fs = getFile();
            if (deleted && fs != null && !fs.delete()) {
                log.debug("fileStore instance not deleted (probably referenced by multiple POIs): " + fs.getId());
            }

            // True only if both the element actions and the row were deleted; the file deletion
            // result does not count.
            done = (deleted && deleteElementAction);
        }

        return done;
    }

    /**
     * Columns of poi_filestore_intersect; reference columns carry the table definition of their
     * target, and plain columns carry null.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID (Type.INTEGER, null),
        POI_ID (Type.ITEM_REF, POI.TABLE_DEF),
        FILESTORE_ID (Type.ITEM_REF, FileStore.TABLE_DEF),
        FUNCTION_ID (Type.ITEM_REF, FileFunction.TABLE_DEF),
        ORDER_RANK (Type.INTEGER, null);

        private final Type type;
        private final TableDefinition refTarget;

        private Column(Type type, TableDefinition refTarget) {
            this.type = type;
            this.refTarget = refTarget;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return refTarget;
        }
    }
}
