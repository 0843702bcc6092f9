/*
 * Maps one row of the graph_info table to an object, with a lazily loaded list of edges and a
 * point-to-edges map built from that list. Static lookups go through a shared cache keyed by id
 * and only query the database on a miss. save writes the info row first (an insert with a new
 * sequence id, or an update), then deletes stored edges that are no longer in the list, then saves
 * each remaining edge under this graph's id. delete removes the stored edges and only marks the
 * info row with a deleted timestamp. Partitions are found by walking the point-to-edges map from
 * edge to edge.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Graph {
	/**
	 * Initial capacity of the per-edge list of neighbouring edges built in extractPartitition; it
	 * only sizes the list and does not limit how many edges are collected.
	 */
	private static final int AVG_ADJACENDENT_EDGES_PER_POINT = 10;
	/**
	 * Used by SelectIdsStatement in getInstances to build id queries on graph_info, with the
	 * Column enum below as the column set and ID as the key.
	 */
	public final static TableDefinition TABLE_DEF = new TableDefinition("graph_info", "graph_info_id_seq", Column.values(), Column.ID);
	private static final Logger log = Logger.getLogger(Graph.class);

	private Integer id;
	private String label;
	private String description;
	private Date created;
	private UUID createdFrom;
	private Date modified;
	private UUID modifiedFrom;
	private Date deleted;
	private Location location;

	/**
	 * Null until first needed; assertLoadedEdges fills it from the database, or with an empty list
	 * for an unsaved graph.
	 */
	private List<GraphEdge> edges;
	/**
	 * A HashMap keyed by GraphPoint, so edges that share an equal point end up in the same list.
	 */
	private Map<GraphPoint,List<GraphEdge>> adjacentEdgesCache;

	
	/**
	 * Only loadGraph calls this with stored values; edges start as null so they are loaded on
	 * first use, not when the row is read.
	 */
	private Graph(Integer id, String label, String description, Date created,
			UUID createdFrom, Date modified, UUID modifiedFrom, Date deleted,
			Location location) {
		
		edges = null;
		adjacentEdgesCache = null;

		this.id = id;
		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		this.deleted = deleted;
		this.location = location;
	}

	/**
	 * Creates an unsaved graph: with a null id, assertLoadedEdges gives it an empty edge list and
	 * save inserts a new row.
	 */
	public Graph() {
		this(null, null, null, null, null, null, null, null, null);
	}

	public Integer getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreated() {
		return created;
	}

	public UUID getCreatedFrom() {
		return createdFrom;
	}
	
	
	public void setCreatedFrom(UUID createdFrom) {
		this.createdFrom = createdFrom;
	}
	
	public Date getModified() {
		return modified;
	}
	
	public void setModified(Date modified) {
		this.modified = modified;
	}
	
	public UUID getModifiedFrom() {
		return modifiedFrom;
	}
	
	public void setModifiedFrom(UUID modifiedFrom) {
		this.modifiedFrom = modifiedFrom;
	}

	public Date getDeleted() {
		return deleted;
	}

	public void setDeleted(Date deleted) {
		this.deleted = deleted;
	}

	/**
	 * Deletion is a timestamp rather than row removal, so a deleted graph can still be loaded by
	 * id.
	 */
	public boolean isDeleted() {
		return deleted != null;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
	
	public List<GraphEdge> getEdges() {
		assertLoadedEdges();
		return edges;
	}

	/**
	 * Returns a new list of the map's keys, so callers may change it freely; it holds only points
	 * of edges whose two points are both non-null, in HashMap order.
	 */
	public List<GraphPoint> getPoints() {
		assertInitializedAdjacentEdgesCache();
		return new ArrayList<>(adjacentEdgesCache.keySet());
	}

	public void setEdges(ArrayList<GraphEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Loading first keeps the new edge from replacing the stored edges; resetting the map makes
	 * the next lookup include the new edge.
	 */
	public void addEdge(GraphEdge edge) {
		assertLoadedEdges();
		edges.add(edge);
		adjacentEdgesCache = null;
	}

	/**
	 * Only changes the in-memory list; the stored edge row is removed on the next save, by
	 * deleteRemovedEdgesFromDB.
	 */
	public void removeEdge(GraphEdge edge) {
		assertLoadedEdges();
		edges.remove(edge);
	}

	/**
	 * Scans the edges at point1 and returns the first whose other end equals point2, ignoring
	 * direction; null when none matches.
	 */
	public GraphEdge getCommonEdge(GraphPoint point1, GraphPoint point2) {
		for (GraphEdge edge : getAdjacentEdges(point1)) {
			if (edge.getStartPoint().equals(point2)
					|| edge.getEndPoint().equals(point2)) {
				return edge;
			}
		}
		return null;
	}

	/**
	 * Returns null for a point that no edge with two non-null points touches.
	 */
	public List<GraphEdge> getAdjacentEdges(GraphPoint point) {
		assertInitializedAdjacentEdgesCache();
		return adjacentEdgesCache.get(point);
	}

	public List<GraphPoint> getNeighbors(GraphPoint point, boolean strict) {
		assertLoadedEdges();
		assertInitializedAdjacentEdgesCache();

		// A point with no entry is logged as an error and gets an empty list instead of null.
		List<GraphEdge> pointEdges = adjacentEdgesCache.get(point);
		List<GraphPoint> result;
		if (pointEdges != null) {
			result = getNeighbors(point, pointEdges, strict);
		} else {
			result = new ArrayList<>();
			log.error("no edges for graph point id=" + point.getId());
		}

		return result;
	}
	
	/**
	 * With deepTest false only non-null points are required; the map build uses that, so edges
	 * between points not yet saved are still included.
	 */
	private static final boolean isInitializedEdge(GraphEdge edge,
			boolean deepTest) {

		GraphPoint startPoint = edge.getStartPoint();
		GraphPoint endPoint = edge.getEndPoint();

		boolean pointsNotNull = (startPoint != null && endPoint != null);

		// a deep test also requires both points to have database ids
		if (pointsNotNull && deepTest) {			
			return pointsNotNull && startPoint.getId() != null
					&& endPoint.getId() != null;
		}

		return pointsNotNull;
	}

	/**
	 * Synchronized on the class together with the other static lookups; returns null when no row
	 * has this id, and that miss is not cached, so the next call queries again.
	 */
	public static final synchronized Graph getInstance(int id) {
		Graph instance = instanceCache.get((Integer) id);

		if (instance == null) {
			instance = loadGraph(id);
		}

		return instance;
	}

	/**
	 * Reads a single row; a graph is put into the cache only when the row exists, and any
	 * SQLException is logged and rethrown as SqlLoadingException after the statement is closed.
	 */
	private static synchronized Graph loadGraph(int id) {
		Graph instance = null;
		PreparedStatement stat = null;
		ResultSet result = null;

		try {
			stat = CadmsDB
					.getInstance()
					.prepareStatement(
							"SELECT id, location_id, label, description, created, created_from, modified, modified_from, deleted "
									+ "FROM graph_info " + "WHERE id = ?");
			stat.setInt(1, id);
			result = stat.executeQuery();
			if (result.next()) {
				// A null location_id column gives a graph with no location, which save later
				// refuses to write.
				Integer locId = ResultSetWithObjects.getInt(result, "location_id");
				Location location = (locId == null) ? null : Location.getInstance(locId);
				String label = result.getString("label");
				String description = result.getString("description");
				Date created = CadmsDB.sqlTimestampToDate(result
						.getTimestamp("created"));
				UUID createdFrom = UUID
						.fromString(result.getString("created_from"));
				Date modified = CadmsDB.sqlTimestampToDate(result
						.getTimestamp("modified"));
				UUID modifiedFrom = null;

				// modified_from is empty for a row that was never updated, so it is only parsed
				// when present.
				String modifiedBySt = result.getString("modified_from");
				if (modifiedBySt != null) {
					modifiedFrom = UUID.fromString(modifiedBySt);
				}

				Date deleted = CadmsDB.sqlTimestampToDate(result
						.getTimestamp("deleted"));

				instance = new Graph(id, label, description, created,
						createdFrom, modified, modifiedFrom, deleted, location);

				instanceCache.put(instance.getId(), instance);
			}
		} catch (SQLException e) {
			log.error("error loading Graph instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(result, stat);
		}

		return instance;
	}

	public static synchronized ArrayList<Graph> getInstances()
			throws SQLException {
		return getInstances(false, null);
	}

	/**
	 * Returns the first non-deleted graph of the location in the order the id query returns them,
	 * or null if there is none.
	 */
	public static synchronized Graph getInstance(Location location)  {
		ArrayList<Graph> graphs = getInstances(false, location);
		return graphs.size() > 0 ? graphs.get(0) : null;
	}
	
	/**
	 * Each id is resolved through getInstance, so graphs already in the cache are returned as the
	 * same objects.
	 */
	protected static synchronized ArrayList<Graph> getInstances(boolean includeDeleted, Location location) {
		ArrayList<Graph> graphs = new ArrayList<>();

		SelectIdsStatement stmnt = new SelectIdsStatement(TABLE_DEF);
		if (!includeDeleted) {
			stmnt.addRestriction(Column.DELETED, null);
		}

		if(location != null) {
			stmnt.addRestriction(Column.LOCATION_ID, location);
		}
		
		Iterable<Integer> result = stmnt.execute();
		for (Integer id : result) {
			graphs.add(getInstance(id));
		}

		return graphs;
	}

	/**
	 * Returns false without writing anything when the location or its id is missing. The info row
	 * is saved before the edges so that a new graph has an id to give them. With 5 edges of which
	 * 4 save, the result is false, but the 4 stay written.
	 */
	public synchronized boolean save() throws SQLException {
		assertLoadedEdges();

		if (this.location == null || this.location.getId() == null) {
			log.error("could not save graph into database: location is empty!");
			return false;
		}

		saveGraphInfo();
		
		int edgeCount = getEdges().size();
		int completedStatements = 0;

		deleteRemovedEdgesFromDB();
		
		for (GraphEdge edge : edges) {
			edge.setGraphInfoId(this.id);
			if (edge.save()) {
				completedStatements++;
			}
		}

		return (completedStatements == edgeCount);
	}
		
	/**
	 * Inserts when id is null, otherwise updates; created and createdFrom fall back to now and the
	 * local identifier only on insert, while an update stamps the row's modified columns with now
	 * and the local identifier without copying them into the fields.
	 */
	private synchronized Integer saveGraphInfo() throws SQLException {
		
		Date timestamp = new Date();
		UUID localUUID = CadmsDB.getInstance().getMyIdentifier();

		UUID createdFrom = (getCreatedFrom() != null) ? getCreatedFrom()
				: localUUID;
		Date created = (getCreated() != null) ? getCreated() : timestamp;

		PreparedStatement stmInsert = null;

		try {
			Integer graphId = this.id;

			if (graphId == null) {
				
				// The id is taken from the sequence before the insert so it can be written
				// explicitly and used as the cache key.
				graphId = CadmsDB.getInstance().getNewSequenceValue("graph_info_id_seq");

				stmInsert = CadmsDB
						.getInstance()
						.prepareStatement(
								"INSERT INTO GRAPH_INFO (ID, LOCATION_ID, LABEL, DESCRIPTION, CREATED, CREATED_FROM) VALUES(?, ?, ?, ?, ?, ?)");

				stmInsert.setInt(1, graphId);
				stmInsert.setInt(2, getLocation().getId());
				stmInsert.setString(3, label);
				stmInsert.setString(4, description);
				stmInsert.setTimestamp(5, CadmsDB.dateToSqlTimestamp(created));
				stmInsert.setString(6, createdFrom.toString());
				stmInsert.executeUpdate();

				// Set only after the insert ran, so a failed insert leaves the graph unsaved with
				// a null id.
				this.id = graphId;
				instanceCache.put(graphId, this);
			} else {
				stmInsert = CadmsDB
						.getInstance()
						.prepareStatement(
								"UPDATE GRAPH_INFO SET " +
								" LOCATION_ID = ?, " +
								" LABEL = ?, " +
								" DESCRIPTION = ?, " +
								" MODIFIED = ?, " +
								" MODIFIED_FROM = ? WHERE id = ? ");
				
				if(location !=null) {
					stmInsert.setInt(1, location.getId());
				} else {
					stmInsert.setNull(1, Types.INTEGER);
				}
				
				stmInsert.setString(2, label);
				stmInsert.setString(3, description);
				stmInsert.setTimestamp(4, CadmsDB.dateToSqlTimestamp(timestamp));
				stmInsert.setString(5, localUUID.toString());
				stmInsert.setInt(6,this.id);
				stmInsert.executeUpdate(); 				
			}

			return graphId;

		} finally {
			CadmsDB.getInstance().closeQueryAndResult(null, stmInsert);
		}
	}

	/**
	 * Returns false for a graph that was never saved. Edges are taken from the database rather
	 * than the in-memory list, so unsaved edges are not deleted. The list is then cleared and the
	 * info row marked deleted.
	 */
	public synchronized boolean delete() throws SQLException {
		if (this.id == null) {
			return false;
		}

		for (GraphEdge edge : GraphEdge.getInstances(this)) {
			edge.delete();
		}

		if (edges != null) {
			edges.clear();
		}

		return setGraphInfoDeleted();
	}

	/**
	 * The in-memory deleted time is set even when the row turns out not to exist; true is returned
	 * only when the update ran.
	 */
	private synchronized boolean setGraphInfoDeleted() throws SQLException {
		boolean success = false;
		deleted = new Date();

		if (id != null) {
			PreparedStatement stmCheck = null;
			PreparedStatement stmUpdate = null;
			ResultSet result = null;
			try {
				stmCheck = CadmsDB
						.getInstance()
						.prepareStatement(
								"SELECT count(id) count FROM graph_info WHERE id = ?;");

				stmCheck.setInt(1, id);
				result = stmCheck.executeQuery();

				// The count query yields one row; the loop keeps the last value read, and 0 stays
				// when there is none.
				int count = 0;
				while (result.next()) {
					count = result.getInt("count");
				}

				if (count > 0) {
					stmUpdate = CadmsDB.getInstance().prepareStatement(
							"UPDATE graph_info SET deleted = ? WHERE id = ?");

					stmUpdate.setTimestamp(1, CadmsDB.dateToSqlTimestamp(deleted));
					stmUpdate.setInt(2, id);

					stmUpdate.addBatch();
					stmUpdate.executeBatch();
					success = true;
				}
			} finally {
				CadmsDB.getInstance().closeQueryAndResult(result, stmCheck);
				CadmsDB.getInstance().closeQueryAndResult(null, stmUpdate);
			}
		}

		return success;
	}

	/**
	 * Compares stored edges with the in-memory list using GraphEdge equality; any stored edge not
	 * found in the list is deleted.
	 */
	private synchronized void deleteRemovedEdgesFromDB() throws SQLException {
		assertLoadedEdges();

		List<GraphEdge> toDelete = GraphEdge.getInstances(this);
		for(GraphEdge e : toDelete){
			if(!edges.contains(e)) {
				e.delete();
			}
		}
	}

	/**
	 * Loads at most once: after the first call the list is kept, whether loaded from the database
	 * or newly created.
	 */
	private void assertLoadedEdges() {
		if (edges == null) {
			if (id == null) {
				edges = new ArrayList<>();
			} else {
				edges = GraphEdge.getInstances(this);
			}
		}
	}

	/**
	 * The point-to-edges map is built from the edge list and is not rebuilt by removeEdge or
	 * setEdges, so those changes are not reflected in points, neighbours or partitions once it
	 * exists; addEdge discards it so that it is built again on next use.
	 */
	private void assertInitializedAdjacentEdgesCache() {
		assertLoadedEdges();

		if (adjacentEdgesCache == null) {
			adjacentEdgesCache = new HashMap<>();
			for (GraphEdge edge : edges) {
				if (isInitializedEdge(edge, false)) {
					addToCache(adjacentEdgesCache, edge, edge.getStartPoint());
					addToCache(adjacentEdgesCache, edge, edge.getEndPoint());
				}
			}
		}
	}

	/**
	 * Creates the point's list on first use, so every key in the map has at least one edge.
	 */
	private static void addToCache(Map<GraphPoint, List<GraphEdge>> cache,
			GraphEdge edge, GraphPoint point) {
		List<GraphEdge> pointEdges = cache.get(point);
		if (pointEdges == null) {
			pointEdges = new ArrayList<>();
			cache.put(point, pointEdges);
		}
		pointEdges.add(edge);
	}

	/**
	 * A START_TO_END edge from A to B gives B as a neighbour of A but nothing for B; END_TO_START
	 * is the reverse; any other direction works both ways. The strict flag is not read here.
	 */
	protected static List<GraphPoint> getNeighbors(GraphPoint point,
			List<GraphEdge> edges, boolean strict) {
		List<GraphPoint> neighbors = new ArrayList<>();
		for (GraphEdge edge : edges) {
			GraphEdge.Direction direction = edge.getDirection();
			if (direction != GraphEdge.Direction.END_TO_START && edge.getStartPoint().equals(point)) {
				neighbors.add(edge.getEndPoint());
			} else if (direction != GraphEdge.Direction.START_TO_END && point.equals(edge.getEndPoint())) {
				neighbors.add(edge.getStartPoint());
			}
		}
		return neighbors;
	}

	/**
	 * Returns a list of sets of adjacent edges (partitions). Useful for
	 * traversing an edges graph.
	 * @return one set of connected edges per partition
	 */
	public final List<Set<GraphEdge>> getPartititions(List<GraphEdge> edges) {
		assertLoadedEdges();

		List<Set<GraphEdge>> result = new ArrayList<>();
		for (GraphEdge edge : edges) {
			boolean processed = false;
			for (Set<GraphEdge> partition : result) {
				if (partition.contains(edge)) {
					processed = true;
					break;
				}
			}

			if (!processed) {
				result.add(extractPartitition(edge));
			}
		}

		return result;
	}
	
	/**
	 * Returns the partitions of all edges of this graph. Useful for
	 * traversing an edges graph.
	 * @return one set of connected edges per partition
	 */
	public final List<Set<GraphEdge>> getPartititions() {
		assertLoadedEdges();
		return getPartititions(getEdges());		
	}

	/**
	 * Collects the partition containing the given edge.
	 * 
	 * @param edge
	 *            root edge to find connected edges
	 * @return set of all others edges which are connected with the root edge
	 */
	private final Set<GraphEdge> extractPartitition(GraphEdge edge) {
		assertLoadedEdges();

		Set<GraphEdge> result = new HashSet<>(edges.size());
		List<GraphEdge> queue = new ArrayList<>(edges.size());
		
		queue.add(edge);
		
		while (queue.size() > 0) {
			GraphEdge e = queue.remove(queue.size() - 1);
			if (result.add(e)) {
				List<GraphEdge> adjacent = new ArrayList<>(
						AVG_ADJACENDENT_EDGES_PER_POINT);
				adjacent.addAll(getAdjacentEdges(e.getStartPoint()));
				adjacent.addAll(getAdjacentEdges(e.getEndPoint()));
				
				for (GraphEdge adjacentEdge : adjacent) {
					if (!result.contains(adjacentEdge)) {
						queue.add(adjacentEdge);
					}
				}	
			}
		}

		return result;
	}

	@Override
	public String toString() {
		// May return null, because a new graph has no label until one is set.
		return getLabel();
	}

	/**
	 * Shared by every static lookup and filled by loadGraph and by the first insert in
	 * saveGraphInfo.
	 */
	private static final Map<Integer, Graph> instanceCache = CadmsDB
			.createInstanceCache();

	/**
	 * Lists the graph_info columns with their types for TableDefinition; only LOCATION_ID has a
	 * reference target, the Location table.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null), 
		LOCATION_ID(Type.ITEM_REF, Location.TABLE_DEF), 
		LABEL(Type.VARCHAR, null), 
		DESCRIPTION(Type.VARCHAR, null), 
		CREATED(Type.TIMESTAMP, null), 
		CREATED_FROM(Type.UUID, null), 
		MODIFIED(Type.TIMESTAMP, null), 
		MODIFIED_FROM(Type.UUID, null), 
		DELETED(Type.TIMESTAMP, null);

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
}
