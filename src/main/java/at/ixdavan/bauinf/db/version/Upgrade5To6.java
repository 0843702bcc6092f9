/*
 * Upgrades the database from schema version 5 to 6 in three steps: it runs a DDL script read from
 * a resource, deletes edges whose start and stop point are the same, and then deletes edges whose
 * two endpoints differ in z by more than 2. The second step must come before the third, because
 * the third step reads its query's rows in pairs, one pair per edge. The method returns false when
 * the script cannot be read or any SQL step fails. A finally block closes every statement and the
 * result set, whichever step failed.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Upgrade DB schema and changes from version 5 to 6.
 * 
 */
public class Upgrade5To6 {

	private static final Logger log =
			Logger.getLogger(Upgrade5To6.class);

	/**
	 * Supplies the DDL resource, the prepared statements and the close helper for every step.
	 */
	private final CadmsDB dbInstance;


	public Upgrade5To6(CadmsDB dbInstance) {
		this.dbInstance = dbInstance;
	}

	/**
	 * Actually perform upgrade work on data structure
	 * @return true, if upgrade was successful
	 */
	public boolean upgrade() {

		PreparedStatement ps = null;
		PreparedStatement psDelete = null;
		PreparedStatement psDeleteEquals = null;
		ResultSet rs = null;
		try {
			final String ddlPath = "ddl_upgrade_v5_to_v6.sql";
			String ddl = dbInstance.readDdlFromResource(ddlPath);
			// Schema changes run before any edge data is touched, so a failing script throws and
			// the edge cleanup never runs.
			dbInstance.runDdlScript(ddl, true);

			// find and delete edges with equal start and stop point
			final String sqlDeleteEquals = "DELETE graph_edges WHERE graph_point_start_id = graph_point_stop_id";
			// A self-loop edge joins to only one point row in the search below, which would throw
			// off its pairing, so these edges are removed first.
			psDeleteEquals = dbInstance.prepareStatement(sqlDeleteEquals);
			int numDeleteEquals = psDeleteEquals.executeUpdate(); 
			if( numDeleteEquals > 0 ) {
				log.info("found and deleted edges with equal start and stop point: " + numDeleteEquals); 
			}
			
			// delete edges that change floors
			final String sql = "SELECT ge.id AS edge_id, ge.graph_info_id AS graph_id, gp.id AS point_id, " +
					"local_coordinate_x AS x, local_coordinate_y AS y, local_coordinate_z AS z " +
					"FROM graph_points gp, graph_edges ge " +
					"WHERE ge.graph_point_start_id = gp.id OR ge.graph_point_stop_id = gp.id " +
					"ORDER BY ge.id";
			// The statement and result set are also kept in ps and rs so the finally block can
			// close them.
			PreparedStatement psSearch = ps = dbInstance.prepareStatement(sql);
			final ResultSet rsSearch = rs = psSearch.executeQuery();
			final List<Integer> deleteEdgeIds = new ArrayList<Integer>();
			final Map<Integer, Integer> countDeletedMap = new HashMap<Integer, Integer>();
			// Ordering by edge id normally places both endpoint rows of an edge next to each
			// other, so each pass reads the first row here and the second row inside.
			while( rsSearch.next() ) {
				int edgeId1 = rsSearch.getInt("edge_id");
				int graphId1 = rsSearch.getInt("graph_id");
				int pointId1 = rsSearch.getInt("point_id");
				Double x1 = ResultSetWithObjects.getDouble(rsSearch, "x");
				Double y1 = ResultSetWithObjects.getDouble(rsSearch, "y");
				Double z1 = ResultSetWithObjects.getDouble(rsSearch, "z");
				
				// read second point of the edge
				if( rsSearch.next() ) {
					int edgeId2 = rsSearch.getInt("edge_id");
					int graphId2 = rsSearch.getInt("graph_id");
					int pointId2 = rsSearch.getInt("point_id");
					Double x2 = ResultSetWithObjects.getDouble(rsSearch, "x");
					Double y2 = ResultSetWithObjects.getDouble(rsSearch, "y");
					Double z2 = ResultSetWithObjects.getDouble(rsSearch, "z");
					
					// The second row is already used up, so this pair is skipped and reading goes
					// on with the next row.
					if( edgeId1 != edgeId2 ) {
						log.error("two consecutive rows (" + (rsSearch.getRow() - 1) + ", " + rsSearch.getRow() + ") contain points from different edges, ids = ["
								+ edgeId1 + "," + edgeId2 + "]");
						continue;
					}
					
					if( pointId1 == pointId2 ) {
						log.error("edge (id=" + edgeId1 + ") has same start and stop point!");
						continue;
					}
					
					// An edge with a null z cannot be judged, so it is kept.
					if( z1 == null || z2 == null ) {
						log.warn("NULL values for local_coordinate_z found");
						continue;
					}
					
					// The absolute difference makes the order of the two rows irrelevant; for
					// example, z values 0.0 and 3.5 give 3.5, which is more than 2, so the edge is
					// removed, while 0.0 and 1.5 keep it.
					if( Math.abs(z1 - z2) > 2d ) {
						String msg = "remove floor changing edge: " + edgeId1 + " ";
						msg += "(" + x1 + "," + y1 + "," + z1 + ") -> (" + x2 + "," + y2 + "," + z2 + ")";
						log.debug(msg);
						deleteEdgeIds.add(edgeId1);
						countDeleteEdgeForGraph(countDeletedMap, graphId1);
					}
					
				} else {
					log.error("could not find second point for edge, id=" + edgeId1);
				}
			}
			
			// delete found edges from database
			for( Integer id : deleteEdgeIds ) {
				
				final String sqlDelete = "DELETE FROM graph_edges WHERE id = ?";
				// The copy in psDelete lets the finally block close this statement if
				// executeUpdate throws before the close below.
				PreparedStatement psDel = psDelete = dbInstance.prepareStatement(sqlDelete);
				psDel.setInt(1, id);
				psDel.executeUpdate();
				dbInstance.closeQueryAndResult(null, psDelete);
			}
			
			for( Integer id : countDeletedMap.keySet() ) {
				Integer count = countDeletedMap.get(id);
				log.info("removed " + count + " edges from graph id= " + id);
			}

		} catch (IOException e) {
			log.error("could not load DDL file", e);
			return false;
		} catch (SQLException e) {
			log.error("error when running DDL script or changing graph or selecting/deleting floor changing edges", e);
			return false;
		} finally {
			dbInstance.closeQueryAndResult(null, psDeleteEquals);
			dbInstance.closeQueryAndResult(rs, ps);
			dbInstance.closeQueryAndResult(null, psDelete);
		}
		
		return true;
	}

	/**
	 * Adds one to the deletion count of a graph id, starting at 1 when the id is new; three
	 * deletions in graph 7 leave the entry 7 → 3.
	 */
	private static void countDeleteEdgeForGraph(Map<Integer, Integer> countDeletedMap, int graphId) {
		Integer count = countDeletedMap.get(graphId);
		if( count == null ) {
			count = Integer.valueOf(1);
			countDeletedMap.put(graphId, count);
		} else {
			count = Integer.valueOf(count + 1);
			countDeletedMap.put(graphId, count);
		}		
	}
}
