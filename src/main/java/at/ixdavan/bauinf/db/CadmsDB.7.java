package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.utils.Coordinate;
import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CadmsDB implements StatementProvider {
	private static final Logger log = Logger.getLogger(CadmsDB.class);
	private UUID myIdentifier;

	/**
	 * Reads the location linked to a map, by map id or, when mapId is null, by the map whose
	 * created timestamp equals mapDate. If several rows match, the last one read wins. On no match
	 * or SQL failure an empty Location is returned, never null.
	 */
	private Location getLocationOfMap(Integer mapId, Date mapDate) {
		Location location = null;
		// last completely read location
		Location found = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (mapId != null) {
				ps = prepareStatement(
						"SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude  FROM location l, location_map_intersect i WHERE l.id = i.location_id AND i.map_id = ? ");
				ps.setInt(1, mapId);
			} else {
				ps = prepareStatement(
						"SELECT l.id id, l.label label, l.type_id type_id, l.description description, l.local_origin_latitude origin_latitude, l.local_origin_longitude origin_longitude , i.map_id map_id FROM location l, location_map_intersect i WHERE l.id = i.location_id AND i.map_id = (SELECT id FROM map_info WHERE created = ?) ");
				// mapDate must be non-null here; the public overload passes null for it, so
				// calling that overload with a null mapId throws.
				ps.setTimestamp(1, new java.sql.Timestamp(mapDate.getTime()));

			}

			rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = rs.getInt("id");
				String label = rs.getString("label");
				Integer locType_Id = rs.getInt("type_id");
				String desc = rs.getString("description");
				Double lat = ResultSetWithObjects.getDouble(rs, "origin_latitude");
				Double lng = ResultSetWithObjects.getDouble(rs, "origin_longitude");
				location = new Location();
				location.setId(id);
				location.setLabel(label);
				location.setDescription(desc);
				location.setType(getLocationType(locType_Id));
				location.setTypeId(locType_Id);
				if (lat != null && lng != null)
					location.setLocalOriginOnce(new Coordinate(lat, lng));
				// Parent ids, parent locations and parent timestamps are each loaded with a
				// further query per row, so a map with many matching rows costs several round
				// trips per row.
				location.addParentLocations(getLocationParentLocations(id));
				location.addParents(getLocationParents(id));
				location.addParentTimestamps(getLocationParentTimestamps(id));
				// found is set only after all fields and parents are filled, so a SQLException
				// part way through a row leaves the previous complete row as the result.
				found = location;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getLocationOfMap", e);
		} finally {
			closeQueryAndResult(rs, ps);
		}

		if (found == null) {
			found = new Location();
		}
		return found;
	}

	public synchronized Location getLocationOfMap(Integer mapId) {
		return getLocationOfMap(mapId, null);
	}

	public synchronized Location saveLocation(Location location)
			throws Exception {
		return saveLocation(location, false);
	}

	/**
	 * Returns null without touching the database when the label is blank after trimming. With
	 * createIfNotFound, the existing location is looked up using the location's created timestamp
	 * as well as its id.
	 */
	public synchronized Location saveLocation(Location location,
			boolean createIfNotFound) throws Exception {
		Integer id = location.getId();
		Integer createdId = null;
		Location dbLoc = null;

		if (!location.getLabel().trim().equals("")) {
			// case 1: insert new location
			if (id == null) {
				createdId = insertLocationIntoDatabase(location);
				location.setId(createdId);
				insertParentRelationsIntoDatabase(location);
			} else { // need to update location
				Location originalLoc;
				if (createIfNotFound) {
					originalLoc = getLocation(location.getId(), true, location.getCreatedTimestamp());
				} else {
					originalLoc = getLocation(location.getId(), false, null);
				}

				// Only label, description, type id and a non-null local origin count as changes; a
				// null local origin on the incoming location never triggers an update.
				if (!originalLoc.getLabel().equals(location.getLabel())
						|| !originalLoc.getDescription().equals(location.getDescription())
                        || !originalLoc.getTypeId().equals(location.getTypeId())
						|| (location.getLocalOrigin() != null && !location.getLocalOrigin()
								.equals(originalLoc.getLocalOrigin()))) {
					// updateLocation receives originalLoc, the copy read from the database, not
					// the incoming location.
					updateLocation(originalLoc, false);
					createdId = originalLoc.getId();
				}

				// Parents
				deleteLocationRelationsToParents(originalLoc);
				insertParentRelationsIntoDatabase(location);
			}

			// When nothing changed, createdId stays null and the reload uses the incoming id.
			id = createdId != null ? createdId : id;
			dbLoc = getLocation(id);
		}

		return dbLoc;
	}

	/**
	 * The id comes from LOCATION_ID_SEQ before the insert, so a failed insert still uses up a
	 * sequence value.
	 */
	protected synchronized Integer insertLocationIntoDatabase(Location location)
			throws Exception {
		Date date = new Date();
		Integer newId = getNewSequenceValue("LOCATION_ID_SEQ");

		// keep the location's own creation timestamp and author if it has a timestamp,
		// otherwise use the current time and this instance as author
		Date created = location.getCreatedTimestamp();
		// An imported location keeps its own created time and author; createdFrom must then be
		// non-null or the toString below throws.
		UUID from = location.getCreatedFrom();
		if (created == null) {
			from = myIdentifier;
		} else {
			date = created;
		}

		PreparedStatement createLocation = null;
		try {
			String statement = "INSERT INTO location (ID, LABEL, TYPE_ID, DESCRIPTION, CREATED, CREATED_FROM, local_origin_latitude, local_origin_longitude) VALUES(?, ?, ?, ?, ?, ?, ?, ?);";
			createLocation = prepareStatement(statement);
			createLocation.setInt(1, newId);
			createLocation.setString(2, location.getLabel());
			createLocation.setInt(3, location.getTypeId());
			createLocation.setString(4, location.getDescription());
			createLocation.setTimestamp(5, new java.sql.Timestamp(date.getTime()));
			// Stored as the UUID's string form.
			createLocation.setString(6, from.toString());
			Coordinate coord = location.getLocalOrigin();
			if (coord != null) {
				createLocation.setDouble(7, coord.getLatitude());
				createLocation.setDouble(8, coord.getLongitude());
			} else {
				createLocation.setNull(7, java.sql.Types.DOUBLE);
				createLocation.setNull(8, java.sql.Types.DOUBLE);
			}

			createLocation.addBatch();
			createLocation.executeBatch();

		} finally {
			closeQueryAndResult(null, createLocation);
		}
		return newId;
	}

	/**
	 * Adds a link from each parent id to this location, skipping null ids and pairs that already
	 * exist, so calling it twice adds no duplicates. All links made in one call share the same
	 * created time.
	 */
	protected synchronized void insertParentRelationsIntoDatabase(
			Location location) throws Exception {
		Date date = new Date();
		PreparedStatement pstmt = null;
		PreparedStatement insStatement = null;
		ResultSet rsSelStatement = null;

		Integer thisId = location.getId();
		for (Integer parId : location.getParents()) {
			// A location without an id gets no links; each null parent id is skipped on its own.
			if (thisId == null || parId == null)
				continue;

			try { // check if already exists
				String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = ? and location_child_id = ?;";
				pstmt = prepareStatement(checkExistString);
				pstmt.setInt(1, parId);
				pstmt.setInt(2, thisId);
				rsSelStatement = pstmt.executeQuery();
				int count = 0;
				while (rsSelStatement.next())
					count = rsSelStatement.getInt("count");
				if (count == 0) {
					String statement = "INSERT INTO location_location_intersect (  location_parent_id, location_child_id, created)  VALUES(?,?,?);";

					insStatement = prepareStatement(statement);

					insStatement.setInt(1, parId);
					insStatement.setInt(2, thisId);
					insStatement.setTimestamp(3, new java.sql.Timestamp(date.getTime()));
					insStatement.addBatch();
					insStatement.executeBatch();
				}
			} finally {
				closeQueryAndResult(rsSelStatement, pstmt);
				closeQueryAndResult(null, insStatement);
			}

		}
	}

	/**
	 * Same as insertParentRelationsIntoDatabase, but parent and child are matched by their created
	 * timestamps rather than ids, so that links between copies with different ids line up. A
	 * created timestamp matching more than one location makes the subquery fail.
	 */
	protected synchronized void setLocationParentsSync(Location location) {
		Date thisCreated = location.getCreatedTimestamp();
		Date date = new Date();
		PreparedStatement pstmt = null;
		PreparedStatement insStatement = null;
		ResultSet rsSelStatement = null;

		for (Date parId : location.getParentTimestamps()) {

			if (parId == null || thisCreated == null)
				continue;

			try { // check if already exists
				String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_parent_id = (select id from location where created = ?) and location_child_id = (select id from location where created = ?);";
				pstmt = prepareStatement(checkExistString);
				pstmt.setTimestamp(1, new java.sql.Timestamp(parId.getTime()));
				pstmt.setTimestamp(2, new java.sql.Timestamp(thisCreated
						.getTime()));
				rsSelStatement = pstmt.executeQuery();
				int count = 0;
				while (rsSelStatement.next())
					count = rsSelStatement.getInt("count");
				// Existing link: skip the insert for this parent.
				if (count != 0)
					continue;
			} catch (SQLException e) {
				// A failed existence check only skips this parent; the loop goes on with the next
				// one.
				continue;
			} finally {
				closeQueryAndResult(rsSelStatement, pstmt);
				// Closes the insert statement left from the previous pass before the next one is
				// prepared.
				closeQueryAndResult(null, insStatement);
			}

			String statement = "INSERT INTO location_location_intersect (  location_parent_id, location_child_id, created)  VALUES((select id from location where created = ?) ,(select id from location where created = ?),?);";

			try {
				insStatement = prepareStatement(statement);

				insStatement.setTimestamp(1, new java.sql.Timestamp(parId.getTime()));
				insStatement.setTimestamp(2, new java.sql.Timestamp(thisCreated.getTime()));
				insStatement.setTimestamp(3, new java.sql.Timestamp(date.getTime()));
				insStatement.addBatch();
				insStatement.executeBatch();
			} catch (SQLException e) {

			} finally {
				closeQueryAndResult(null, insStatement);
			}
		}
	}

	/**
	 * Removes every parent link of this location. The count check only avoids a DELETE that would
	 * match nothing.
	 */
	private void deleteLocationRelationsToParents(Location location)
			throws Exception {
		Integer thisId = location.getId();

		// check if at least one parent relation exists
		String checkExistString = "SELECT count(location_parent_id) count from location_location_intersect where location_child_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "DELETE from location_location_intersect where location_child_id = ?;";
				delStatement = prepareStatement(statement);
				delStatement.setInt(1, thisId);
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deleteLocationIntersectOfPictureInfo(PictureInfo pictureInfo) throws SQLException {
		deleteLocationIntersectOfPictureInfo(pictureInfo, false);
	}

	/**
	 * With myData the links are marked deleted, with deleted and modified set to the same time,
	 * and the rows are kept. Without it the rows are removed. Returns early when the picture has
	 * no id.
	 */
	private void deleteLocationIntersectOfPictureInfo(PictureInfo pictureInfo, boolean myData) throws SQLException {
		Integer thisId = pictureInfo.getId();
		if (thisId == null)
			return;

		// check if at least one location relation of the picture exists
		String checkExistString = "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				// Both statements bind the id last, at index 3 for the update and index 1 for the
				// delete; keep the setters below matched to whichever statement is chosen.
				String statement = "UPDATE location_picture_intersect SET  deleted = ?, modified = ? where picture_id = ?;";
				if (!myData) {
					statement = "DELETE from location_picture_intersect where picture_id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deleteLocationIntersectOfMapInfo(MapInfo mapInfo)
			throws SQLException {
		deleteLocationIntersectOfMapInfo(mapInfo, false);
	}

	/**
	 * Map counterpart of deleteLocationIntersectOfPictureInfo: with myData the map's location
	 * links are marked deleted, otherwise they are removed.
	 */
	private void deleteLocationIntersectOfMapInfo(MapInfo mapInfo, boolean myData)
			throws SQLException {
		Integer thisId = mapInfo.getId();
		if (thisId == null)
			return;

		// check if at least one location relation of the map exists
		String checkExistString = "SELECT count(location_id) count from location_map_intersect where map_id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE location_map_intersect SET  deleted = ?, modified = ? where map_id = ?;";
				if (!myData) {
					statement = "DELETE from location_map_intersect where map_id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}

	private void deletePictureInfo(PictureInfo pictureInfo) throws SQLException {
		deletePictureInfo(pictureInfo, false);
	}

	/**
	 * With myData the picture_info row is kept and marked deleted, otherwise it is removed. Its
	 * location links are not touched here.
	 */
	private void deletePictureInfo(PictureInfo pictureInfo, boolean myData)
			throws SQLException {
		Integer thisId = pictureInfo.getId();
		if (thisId == null)
			return;

		// check if the picture info exists
		String checkExistString = "SELECT count(id) count from picture_info where id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE picture_info SET  deleted = ?, modified = ? where id = ?;";
				if (!myData) {
					statement = "DELETE from picture_info where id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}
	}

	private void deleteMapInfo(MapInfo currentMap) throws SQLException {
		deleteMapInfo(currentMap, false);
	}

	/**
	 * With myData the map_info row is kept and marked deleted, otherwise it is removed. Its
	 * location links are left to deleteLocationIntersectOfMapInfo.
	 */
	private void deleteMapInfo(MapInfo currentMap, boolean myData)
			throws SQLException {
		Integer thisId = currentMap.getId();
		if (thisId == null)
			return;

		// check if the map info exists
		String checkExistString = "SELECT count(id) count from map_info where id = ?;";
		PreparedStatement pstmt = null;
		PreparedStatement delStatement = null;
		ResultSet rsSelStatement = null;
		try {
			pstmt = prepareStatement(checkExistString);
			pstmt.setInt(1, thisId);
			rsSelStatement = pstmt.executeQuery();
			int count = 0;
			while (rsSelStatement.next())
				count = rsSelStatement.getInt("count");
			if (count > 0) { // has to be deleted
				String statement = "UPDATE map_info SET  deleted = ?, modified = ? where id = ?;";
				if (!myData) {
					statement = "DELETE from map_info where id = ?;";
				}
				delStatement = prepareStatement(statement);
				if (myData) {
					Date date = new Date();
					delStatement.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
					delStatement.setTimestamp(2, new java.sql.Timestamp(date.getTime()));
					delStatement.setInt(3, thisId);
				} else {
					delStatement.setInt(1, thisId);
				}
				delStatement.addBatch();
				delStatement.executeBatch();
			}
		} finally {
			closeQueryAndResult(rsSelStatement, pstmt);
			closeQueryAndResult(null, delStatement);
		}

	}
}
