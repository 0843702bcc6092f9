/*
 * Maps rows of the graph_edges table to objects linking a start and an end GraphPoint with a
 * direction, a priority and a floor change. Loaded and inserted edges go into one shared static
 * cache keyed by id, so once an id is cached, getInstance and getInstances hand back that same
 * object. Loading reads either one row by id or every row for a graph's id, and turns the stored
 * integer codes into Direction and Priority through their getInstance lookups. save inserts a row
 * only for an edge with no id whose two points and graph id are set, saving the points first so
 * their ids can be written; delete removes the row and its cache entry, then deletes both points.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfo;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GraphEdge extends AbstractDbItem {

    public static final int NO_FLOOR_CHANGE = 0;
    private static final Logger log = Logger.getLogger(PoiAdditionalInfo.class);
    /**
     * Column.values() gives every column of the table, and ID is passed as the key column.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("graph_edges", "graph_edges_id_seq", Column.values(), Column.ID);
    /**
     * Shared by every static loader and by save and delete, which keep it in step with the table.
     */
    private static final Map<Integer, GraphEdge> instanceCache = CadmsDB.createInstanceCache();

    private Integer id;
    private Integer graphInfoId;
    private final GraphPoint startPoint;
    private final GraphPoint endPoint;
    private Direction direction;
    private Priority priority;
    private int floorChange;

    /**
     * The edge gets no id and no graph id, so setGraphInfoId must be called before save will
     * insert it.
     */
    public GraphEdge(final GraphPoint startPoint, final GraphPoint endPoint) {
        this(null, null, startPoint, endPoint, null, null, NO_FLOOR_CHANGE);
    }

    public GraphEdge(final GraphPoint startPoint, final GraphPoint endPoint, Direction direction, Priority priority, int floorChange) {
        this(null, null, startPoint, endPoint, direction, priority, floorChange);
    }

    /**
     * A null direction becomes BOTH and a null priority becomes HIGH, so both fields are non-null
     * after construction, which save relies on when it reads dbConstant.
     */
    private GraphEdge(Integer id, Integer graphInfoId, final GraphPoint startPoint, final GraphPoint endPoint, Direction direction, Priority priority, int floorChange) {
        this.id = id;
        this.graphInfoId = graphInfoId;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.direction = direction == null ? Direction.getDefault() : direction;
        this.priority = priority == null ? Priority.getDefault() : priority;
        this.floorChange = floorChange;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public Integer getGraphInfoId() {
        return graphInfoId;
    }

    public void setGraphInfoId(Integer graphInfoId) {
        this.graphInfoId = graphInfoId;
    }

    public GraphPoint getStartPoint() {
        return startPoint;
    }

    public GraphPoint getEndPoint() {
        return endPoint;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getFloorChange() {
        return floorChange;
    }

    public void setFloorChange(int floorChange) {
        this.floorChange = floorChange;
    }

    /**
     * A cache hit skips the database; on a miss, load returns null when no row has this id. Query
     * errors surface as SqlLoadingException from load, not as SQLException.
     */
    protected static final synchronized GraphEdge getInstance(final int id) throws SQLException {
        GraphEdge instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    private static synchronized GraphEdge load(final int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        GraphEdge instance = null;
        try {
            ps = CadmsDB.getInstance().prepareStatement("SELECT graph_point_start_id, graph_point_stop_id, direction, priority, graph_info_id, floor_change FROM graph_edges WHERE id = ?");
            ps.setInt(1, id);
            rs = ps.executeQuery();
            // A missing row leaves instance null, and nothing is cached, so a later call queries
            // again.
            if (rs.next()) {
                instance = readEdge(id, rs);
                instanceCache.put(instance.getId(), instance);
            }
        } catch (final SQLException ex) {
            log.error("error loading GraphEdge instance id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, ps);
        }
        return instance;
    }

    /**
     * Reads the current row of rs, so the caller must already have advanced it with next(). JDBC
     * getInt yields 0 for SQL NULL, so a row without a graph_info_id gets graph id 0. Codes with
     * no matching constant throw IllegalArgumentException.
     */
    private static GraphEdge readEdge(final int id, final ResultSet rs) throws SQLException {
        final int startPointId = rs.getInt("graph_point_start_id");
        final int endPointId = rs.getInt("graph_point_stop_id");
        final Direction direction = Direction.getInstance(rs.getInt("direction"));
        final Priority priority = Priority.getInstance(rs.getInt("priority"));
        final int floorChange = rs.getInt("floor_change");
        final int graphInfoId = rs.getInt("graph_info_id");
        final GraphPoint startPoint = GraphPoint.getInstance(startPointId);
        final GraphPoint endPoint = GraphPoint.getInstance(endPointId);
        return new GraphEdge(id, graphInfoId, startPoint, endPoint, direction, priority, floorChange);
    }

    public static synchronized List<GraphEdge> getInstances(Graph graph) {
        return getGraphEdges(graph);
    }

    /**
     * A graph with no id has no stored edges, so the empty list is returned without a query.
     */
    private static synchronized List<GraphEdge> getGraphEdges(Graph graph) {
        List<GraphEdge> graphEdges = new ArrayList<>();
        if (graph.getId() != null) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = CadmsDB.getInstance().prepareStatement("SELECT id, graph_point_start_id, graph_point_stop_id, direction, priority, graph_info_id, floor_change FROM graph_edges WHERE graph_info_id = ?");
                ps.setInt(1, graph.getId());
                rs = ps.executeQuery();
                while (rs.next()) {
                    final int id = rs.getInt("id");
                    // For an id that is already cached, the cached object is added and this row's
                    // values are not read, so there is one object per id.
                    GraphEdge instance = instanceCache.get(id);
                    if (instance == null) {
                        instance = readEdge(id, rs);
                        instanceCache.put(instance.getId(), instance);
                    }
                    graphEdges.add(instance);
                }
            } catch (final SQLException ex) {
                log.error("could not load from graph_edges for graph with id=" + graph.getId(), ex);
                throw new SqlLoadingException(ex);
            } finally {
                CadmsDB.getInstance().closeQueryAndResult(rs, ps);
            }
        }

        return graphEdges;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        // An edge that already has an id counts as stored: true is returned and nothing is
        // written, so changes made through the setters after the insert are not saved here. An
        // edge with no id but a missing point or graph id returns false.
        boolean dbSyncSuccessful = id != null;

        if (id == null && startPoint != null && endPoint != null && graphInfoId != null) {
            dbSyncSuccessful = true;
            // The points are saved before the insert because their ids fill the two point columns.
            startPoint.save();
            endPoint.save();
            SaveStatement stmt = new SaveStatement(this);
            stmt.set(Column.GRAPH_POINT_START_ID, startPoint.getId());
            stmt.set(Column.GRAPH_POINT_STOP_ID, endPoint.getId());
            stmt.set(Column.DIRECTION, direction.dbConstant);
            stmt.set(Column.PRIORITY, priority.dbConstant);
            stmt.set(Column.FLOOR_CHANGE, floorChange);
            stmt.set(Column.GRAPH_INFO_ID, graphInfoId);
            // The value returned by execute becomes this edge's id, and the edge is cached under
            // it, so a second save call takes the early path above.
            this.id = stmt.execute();
            instanceCache.put(this.id, this);
        }

        return dbSyncSuccessful;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        GraphPoint startPoint = getStartPoint();
        GraphPoint endPoint = getEndPoint();
        boolean dbSyncSuccessful = false;
        if (getId() != null) {
            int count = 0;
            PreparedStatement ps = null;
            PreparedStatement pstmt1 = null;
            ResultSet rs = null;
            //search graph_edge with id
            ps = CadmsDB.getInstance().prepareStatement("SELECT count(id) count FROM graph_edges WHERE id = ?;");
            try {
                ps.setInt(1, getId());
                rs = ps.executeQuery();
                while (rs.next()) {
                    count = rs.getInt("count");
                }

                if (count > 0) {

                    //delete graph_edge with id
                    pstmt1 = CadmsDB.getInstance().prepareStatement("delete from graph_edges WHERE id = ?");
                    pstmt1.setInt(1, getId());
                    pstmt1.addBatch();
                    pstmt1.executeBatch();
                    // The cache entry is dropped only when a row was found, and the method then
                    // returns true.
                    instanceCache.remove(getId());
                    dbSyncSuccessful = true;
                }
            } finally {
                // Both statements are closed even when a query throws; pstmt1 is still null if the
                // delete was never prepared.
                CadmsDB.getInstance().closeQueryAndResult(rs, ps);
                CadmsDB.getInstance().closeQueryAndResult(null, pstmt1);
            }
        }

        // Both points are deleted whether or not the edge row existed, and also when the edge had
        // no id, as long as both points are non-null.
        if (startPoint != null && endPoint != null) {
            startPoint.delete();
            endPoint.delete();
        }

        return dbSyncSuccessful;
    }

    /**
     * Every column is an integer with no reference target; the enum names are what SaveStatement
     * receives through set.
     */
    private static enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER, null),
        GRAPH_POINT_START_ID(Type.INTEGER, null),
        GRAPH_POINT_STOP_ID(Type.INTEGER, null),
        DIRECTION(Type.INTEGER, null),
        PRIORITY(Type.INTEGER, null),
        FLOOR_CHANGE(Type.INTEGER, null),
        GRAPH_INFO_ID(Type.INTEGER, null);
        private final Type type;
        private final TableDefinition referenceTarget;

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

    /**
     * dbConstant is the integer stored in the direction column.
     */
    public enum Direction {
        NONE(0),
        START_TO_END(1),
        END_TO_START(2),
        BOTH(3);
        public final int dbConstant;

        private Direction(int dbConstant) {
            this.dbConstant = dbConstant;
        }

        public static Direction getDefault() {
            return BOTH;
        }

        @Deprecated
        public static Direction getInstance(int dbConstant) {
            for (Direction value : values()) {
                if (value.dbConstant == dbConstant) {
                    return value;
                }
            }

            throw new IllegalArgumentException("unknown argument: " + dbConstant);
        }
    }

    /**
     * dbConstant is the integer stored in the priority column; LOW is 1 and HIGH is 2, so the
     * stored numbers do not rise with importance.
     */
    public enum Priority {

        NORMAL(0),
        LOW(1),
        HIGH(2);
        final int dbConstant;

        private Priority(int dbConstant) {
            this.dbConstant = dbConstant;
        }

        public static Priority getDefault() {
            return HIGH;
        }

        /**
         * Same lookup as for Direction: e.g. 1 gives LOW, and 3 throws IllegalArgumentException.
         */
        static Priority getInstance(int dbConstant) {
            for (Priority value : values()) {
                if (value.dbConstant == dbConstant) {
                    return value;
                }
            }

            throw new IllegalArgumentException("unknown argument: " + dbConstant);
        }
    }
}
