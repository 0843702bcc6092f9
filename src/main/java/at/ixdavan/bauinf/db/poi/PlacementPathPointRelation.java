/*
 * Maps rows of element_placement_path_points_intersect, each linking one ElementPlacement to one
 * PathPoint, to objects cached by row id. Objects read from a row hold only the two foreign ids
 * and resolve the placement and point on the first getter call. Objects made by the public
 * constructor hold the objects directly and receive ids on save. Every static lookup gathers row
 * ids and passes each through getInstance(int), which checks the shared cache and loads a row only
 * on a miss. save inserts once and registers the object in the cache; delete drops the row and the
 * cache entry and clears the id.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Ranked by the rank of its path point, so lists of relations can be sorted in path order.
 */
public class PlacementPathPointRelation extends AbstractDbItem implements RankedItem{
    private static final Logger log = Logger.getLogger(PlacementPathPointRelation.class);

    public static final TableDefinition TABLE_DEF = new TableDefinition(
            "element_placement_path_points_intersect",
            "element_placement_path_points_intersect_id_seq",
            PlacementPathPointRelation.Column.values(),
            Column.ID);

    /**
     * Shared by every static lookup: load and save add entries, and delete removes them.
     */
    private static final Map<Integer, PlacementPathPointRelation> instanceCache =
            CadmsDB.createInstanceCache();

    private Integer id;
    private ElementPlacement placement;
    private PathPoint point;
    /**
     * These two ids are set from a loaded row or by save, and are consulted only while the
     * matching object field is still null.
     */
    private Integer placementIdFromDb;
    private Integer pathPointIdFromDb;

    /**
     * The id stays null, so no row exists until save succeeds.
     */
    public PlacementPathPointRelation(ElementPlacement placement, PathPoint point) {
        this.placement = placement;
        this.point = point;
    }

    /**
     * Used only by load; placement and point stay null until first requested.
     */
    private PlacementPathPointRelation(Integer id, Integer placementIdFromDb, Integer pathPointIdFromDb) {
        this.id = id;
        this.placementIdFromDb = placementIdFromDb;
        this.pathPointIdFromDb = pathPointIdFromDb;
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
    public int getOrderRank() {
        // Resolving the point may load it from the database; if neither the point nor its id is
        // known, getPoint returns null and this call throws.
        return getPoint().getRank();
    }

    /**
     * The check goes through getPlacement, so a row-loaded relation also rejects a different
     * placement. Setting the same placement (by equals) or setting one where none exists passes.
     * Passing null while a placement exists throws, because equals(null) is false.
     */
    public void setPlacementOnce(ElementPlacement placement) {
        ElementPlacement oldPlacement = getPlacement();
        if (oldPlacement != null && !oldPlacement.equals(placement))
            throw new RuntimeException("Changing the ElementPlacement is not allowed.");
        this.placement = placement;
    }

    public ElementPlacement getPlacement() {
        // The resolved placement is kept in the field, so the lookup runs at most once; with no
        // stored id the result stays null.
        if (placement == null) {
            if (placementIdFromDb != null)
                placement = ElementPlacement.getInstance(placementIdFromDb);
        }
        return placement;
    }

    public PathPoint getPoint() {
        if (point == null) {
            if (pathPointIdFromDb != null)
                point = PathPoint.getInstance(pathPointIdFromDb);
        }
        return point;
    }

    /**
     * Returns null when no row has this id; such a miss is not cached, so a later call queries
     * again.
     */
    public static synchronized PlacementPathPointRelation getInstance(int placementPathPointIntersectId) {
        PlacementPathPointRelation ret = instanceCache.get(placementPathPointIntersectId);
        if (ret == null)
            ret = load(placementPathPointIntersectId);
        return ret;
    }

    private static synchronized PlacementPathPointRelation load(int id) {
        PlacementPathPointRelation ret = null;

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            stmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT element_placement_id, path_point_id FROM element_placement_path_points_intersect WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (rs.next()){
                int elementPlacementId = rs.getInt("element_placement_id");
                int pathPointId = rs.getInt("path_point_id");

                ret = new PlacementPathPointRelation(id, elementPlacementId, pathPointId);
                // Only rows that were found enter the cache.
                instanceCache.put(ret.getId(), ret);
            }
        } catch (SQLException e) {
            log.error("could not load PlacementPathPointRelation instance id=" + id, e);
            // The failure is logged and rethrown unchecked; the finally block still closes the
            // statement and the result set.
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return ret;
    }


    /**
     * Both arguments must already carry database ids. If several rows match the pair, only the
     * first id returned is used; if none match, the result is null.
     */
    public static synchronized PlacementPathPointRelation getInstance(ElementPlacement placement, PathPoint point) {
        assertNonNullId(placement, true);
        assertNonNullId(point, true);
        List<Integer> ids = SelectIdsStatement.getIds(
                TABLE_DEF,
                Column.ELEMENT_PLACEMENT_ID, placement,
                Column.PATH_POINT_ID, point);
        PlacementPathPointRelation ret = null;
        if (ids.size() > 0)
            ret = getInstance(ids.get(0));
        return ret;
    }

    public static synchronized List<PlacementPathPointRelation> getInstances(ElementPlacement placement) {
        assertNonNullId(placement, true);
        List<PlacementPathPointRelation> ret = new ArrayList<PlacementPathPointRelation>();
        for (Integer id : SelectIdsStatement.getIds(TABLE_DEF, Column.ELEMENT_PLACEMENT_ID, placement))
            ret.add(getInstance(id));
        // Sorting calls getOrderRank on each entry, which may load each PathPoint.
        Collections.sort(ret, RankedItem.COMPARATOR_ASC);
        return ret;
    }

    public static synchronized List<PlacementPathPointRelation> getInstances(PathPoint point) {
        assertNonNullId(point, true);
        List<PlacementPathPointRelation> ret = new ArrayList<PlacementPathPointRelation>();
        // Unlike the placement variant, these results are not sorted.
        for (Integer id : SelectIdsStatement.getIds(TABLE_DEF, Column.PATH_POINT_ID, point))
            ret.add(getInstance(id));
        return ret;
    }

    /**
     * Joins with path_points to pick the relations whose point lies on the given path. The
     * database orders them by point rank. The path must have a non-null id for setInt.
     */
    public static synchronized List<PlacementPathPointRelation> getInstances(Path path) {
        List<PlacementPathPointRelation> ret = new ArrayList<PlacementPathPointRelation>();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            stmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT epppi.id FROM element_placement_path_points_intersect epppi, path_points pp " +
                    " WHERE epppi.path_point_id = pp.id AND pp.path_id = ? ORDER BY pp.rank ASC");
            stmt.setInt(1, path.getId());
            rs = stmt.executeQuery();
            while (rs.next())
                ret.add(getInstance(rs.getInt("id")));
        } catch (SQLException e) {
            log.error("could not load PlacementPathPointRelation instances for Path with id=" + path.getId(), e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return ret;
    }

    @Override
    public synchronized boolean save() throws SQLException {

        // An object that already has an id counts as saved and is not written again, so the linked
        // pair cannot be updated through save.
        boolean ret = (id != null);
        if (!ret) {

            ElementPlacement placement = getPlacement();
            PathPoint point = getPoint();
            // Without a saved placement, an IllegalStateException is thrown and nothing is
            // written.
            if(placement!=null && placement.getId()!=null) {
                SaveStatement stmt = new SaveStatement(this);
                stmt.set(Column.ELEMENT_PLACEMENT_ID, placement);
                stmt.set(Column.PATH_POINT_ID, point);
                Integer newId = stmt.execute(Column.ELEMENT_PLACEMENT_ID);
                // The exception occurs before the ids and the cache are touched.
                newId.intValue(); // fails on a missing generated id
                ret = true;
                // Copying the ids makes a newly saved object look the same as one built by load.
                setAllIds(newId, placement, point);
                instanceCache.put(getId(), this);
            }
            else {
                throw new IllegalStateException(
                        "placement must be set and have non-null ID: " + placement);
            }
        }
        return ret;
    }

    /**
     * private helper that sets DB IDs
     */
    private void setAllIds(Integer newId, ElementPlacement placement, PathPoint point) {
        this.id = newId;
        this.placementIdFromDb = placement.getId();
        this.pathPointIdFromDb = point.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete() throws SQLException {
        // The cache entry and id are cleared whatever DeleteStatement returns, and that result
        // becomes the return value.
        boolean ret = (id == null);  // if id == null, then there is no DB entry to delete
        if (!ret){
            ret = DeleteStatement.delete(this);
            instanceCache.remove(this.id);
            id = null;
        }
        return ret;
    }

    /**
     * helper class that holds information about the column-names and types.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        /**
         * ITEM_REF columns name the table whose id they store; ID references no table.
         */
        ID(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
        PATH_POINT_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, PathPoint.TABLE_DEF),
        ELEMENT_PLACEMENT_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, ElementPlacement.TABLE_DEF),
        ;

        private final Type type;
        private final TableDefinition referenceTarget;

        Column(Type type, TableDefinition referenceTarget) {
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
