package at.ixdavan.bauinf.db;

import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Interface for database connection.
 */

public class CadmsDB implements StatementProvider {

	private static final Logger log = Logger.getLogger(CadmsDB.class);

	/**
	 * Get md5 sum of a stored file
	 * 
	 * @param type "map" or "picture"
	 * @return md5 sum or null if the type is unknown or no file was found
	 */
	private String getFileMd5Sum(int fileId, String type) {

		PreparedStatement statement = null;
		ResultSet result = null;
		String md5sum = null;

		try {
			// Only "map" and "picture" select a table; any other type returns null without
			// querying. A null type throws here.
			if (type.equals("map"))
				statement = prepareStatement("SELECT md5sum from map_files where id = '" + fileId + "' ");
			else if (type.equals("picture"))
				statement = prepareStatement("SELECT md5sum from picture_files where id = '" + fileId + "' ");
			else
				return null;

			result = statement.executeQuery();
			// If several rows match, the md5 sum of the last one read is kept; no row leaves null.
			while (result.next()) {
				md5sum = result.getString("md5sum");
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getFileMd5Sum", e);
		}
		finally {
			// Runs on every path, including the early return for an unknown type, where both
			// arguments are still null.
			closeQueryAndResult(result, statement);
		}
		return md5sum;
	}

	/**
	 * Get next version of the specified map
	 * 
	 * @return DbMap or null
	 */
	public synchronized DbMap getNextMapVersion(DbMap m) {
		Integer next = getNextMapVersionNr(m);
		return (next != null) ? getMap(m.getMapsId(), next) : null;
	}

	/**
	 * Get next version number of the specified map
	 * If next version number doesn't exist return null.
	 * 
	 * @return Integer or null if a next version number doesn't exist
	 */
	private Integer getNextMapVersionNr(DbMap map) {

		Integer current = map.getVersionNumber();
		Integer mapsId = map.getMapsId();
		Integer next = null;

		ResultSet result = null;
		// Without a version number there is nothing to compare against, so no query is run.
		if (current == null) // map version doesn't exist in CADMS-DB
			return next;

		PreparedStatement statement = null;

		try {
			statement = prepareStatement("SELECT version_nr from map_version where maps_id = '"
					+ mapsId
					+ "' and version_nr > '"
					+ current
					+ "'");

			result = statement.executeQuery();
			int i = 0;

			while (result.next()) {
				i++;
				int tmpNext = result.getInt("version_nr");

				// The first row seeds next; later rows replace it only when smaller, so next ends
				// as the smallest version above current. Example: rows 5, 3, 4 with current 2 give
				// 3. No rows leave next null.
				if (i == 1 || (tmpNext > current.intValue() && tmpNext < next.intValue()))
					next = tmpNext;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getNextMapVersionNr", e);
		}
		finally {
			closeQueryAndResult(result, statement);
		}
		return next;
	}

	/**
	 * Get previous version of the specified map
	 * 
	 * @return DbMap or null
	 */
	public synchronized DbMap getPreviousMapVersion(DbMap m) {
		Integer previous = getPreviousMapVersionNr(m);
		return (previous != null) ? getMap(m.getMapsId(), previous) : null;
	}

	/**
	 * Get previous version number of the specified map
	 * If previous version number doesn't exist return null.
	 * 
	 * @return Integer or null if a previous version number doesn't exist
	 */
	private Integer getPreviousMapVersionNr(DbMap map) {

		Integer current = map.getVersionNumber();
		Integer mapsId = map.getMapsId();
		Integer previous = null;

		ResultSet result = null;
		// Without a version number there is nothing to compare against, so no query is run.
		if (current == null) // map version doesn't exist in CADMS-DB
			return previous;

		PreparedStatement statement = null;

		try {
			statement = prepareStatement("SELECT version_nr from "
					+ "map_version where maps_id = '"
					+ mapsId
					+ "' and version_nr < '"
					+ current
					+ "'");

			result = statement.executeQuery();
			int i = 0;

			while (result.next()) {
				i++;
				int tmpPrevious = result.getInt("version_nr");

				// The first row seeds previous; later rows replace it only when larger, so
				// previous ends as the largest version below current. Example: rows 1, 4, 2 with
				// current 5 give 4. No rows leave previous null.
				if (i == 1 || (tmpPrevious < current.intValue() && tmpPrevious > previous.intValue()))
					previous = tmpPrevious;
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getPreviousMapVersionNr", e);
		}
		finally {
			closeQueryAndResult(result, statement);
		}
		return previous;
	}

	/**
	 * Get data for this map version
	 * 
	 * @return DbMap latest
	 */
	public synchronized DbMap getMap(int mapsId) {
		return getMap(mapsId, null);
	}

	/**
	 * Get data for this map version
	 * 
	 * @return DbMap of the given version, the latest one if versionNr is null
	 */
	public synchronized DbMap getMap(int mapsId, Integer versionNr) {

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		ResultSet res2 = null;

		DbMap map = null;

		try {
			// Information about this map
			String statement = "SELECT p.label, "
					+ "p.description, "
					+ "p.created, "
					+ "p.created_from " +
							" from map_info p " +
									" where p.id = '"
					+ mapsId
					+ "' ";

			stm1 = prepareStatement(statement);
			res1 = stm1.executeQuery();
			// If map_info has no row for mapsId the loop body never runs and null is returned,
			// even when versions exist.
			while (res1.next()) {
				String label = res1.getString("label");
				String description = res1.getString("description");
				// A null created_from makes UUID.fromString throw, which is not caught here,
				// unlike a SQLException.
				UUID createdFrom = UUID.fromString(res1.getString("created_from"));

				if (versionNr != null) {
					statement = "SELECT id, "
							+ "version_nr, "
							+ "maps_id, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from " +
									" from map_versions " +
											" where maps_id = '"
							+ mapsId
							+ "' "
							+ " and version_nr =  '"
							+ versionNr
							+ "' ";
				}
				else {
					// max. version_nr of a map is the actual (newest) version
					statement = "SELECT id, "
							+ "version_nr, "
							+ "maps_id, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from " +
									" from map_versions " +
											" where maps_id = '"
							+ mapsId
							+ "' "
							+ " and version_nr = (SELECT max(version_nr) from_nr from map_versions where maps_id = '"
							+ mapsId + "') ";
				}

				stm2 = prepareStatement(statement);
				res2 = stm2.executeQuery();
				// Should the version query return several rows, the last one read becomes the
				// result.
				while (res2.next()) {
					int ver = res2.getInt("version_nr");
					int verid = res2.getInt("id");
					int mapID = res2.getInt("map_file_id");
					Date date = sqlTimestampToDate(res2.getTimestamp("created"));

					map = new DbMap(mapID, ver, verid, mapsId, label, description, date, createdFrom);
				}
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getMap", e);
		}
		finally {
			closeQueryAndResult(res1, stm1);
			// stm2 and res2 hold only the statement of the last loop pass; earlier ones were
			// replaced without being closed here.
			closeQueryAndResult(res2, stm2);
		}
		return map;
	}

	/**
	 * Get Map Info of the map created at the given time, with all versions.
	 * The Maps ID is determined by this call.
	 * 
	 * @return Map Info
	 */
	protected synchronized MapInfo getMapInfo(Date created) {
		return getMapInfo(null, true, created);
	}

	/**
	 * Get map info for specified map with its latest version.
	 * 
	 * @return MapInfo
	 */
	public synchronized MapInfo getMapInfo(int mapsId) {
		return getMapInfo(mapsId, false, null);
	}

	/**
	 * Get map info for specified map with all version information.
	 * 
	 * @return MapInfo
	 */
	public synchronized MapInfo getMapInfoAllVersions(int mapsId) {
		return getMapInfo(mapsId, true, null);
	}

	private MapInfo getMapInfo(Integer mapsID, boolean all, Date created) {

		Integer mapsId = mapsID;
		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		ResultSet res2 = null;

		MapInfo mapInfo = null;
		try {
			if (mapsID != null) {
				String statement1 = "SELECT m.id, "
						+ "m.label, "
						+ "m.description, "
						+ "m.created, "
						+ "m.created_from, "
						+ "m.modified, "
						+ "m.modified_from, "
						+ "m.deleted " +
								"  from map_info m "
						+ " where m.id = '"
						+ mapsID
						+ "' ";
				stm1 = prepareStatement(statement1);
			}
			else {
				String statement1 = "SELECT m.id, "
						+ " m.label, "
						+ "m.description, "
						+ "m.created, "
						+ "m.created_from, "
						+ "m.modified, "
						+ "m.modified_from, "
						+ "m.deleted " +
								"  from map_info m where m.created = ? ";
				stm1 = prepareStatement(statement1);
				// A null created throws a NullPointerException here, which the SQLException
				// handler does not catch.
				stm1.setTimestamp(1, new Timestamp(created.getTime()));
			}
			res1 = stm1.executeQuery();

			while (res1.next()) {
				// When called by creation time the id is unknown until the first row is read; it
				// is then kept for every later row, so if several maps share the timestamp, all of
				// them are built with the first row's id.
				if (mapsId == null)
					mapsId = res1.getInt("id");
				String label = res1.getString("label");
				String description = res1.getString("description");
				Date created1 = sqlTimestampToDate(res1.getTimestamp("created"));
				UUID createdFrom = UUID.fromString(res1.getString("created_from"));

				Date modified = sqlTimestampToDate(res1.getTimestamp("modified"));
				String tmp = res1.getString("modified_from");
				// modified_from may be null for maps never modified; it is only parsed when
				// present.
				UUID modifiedFrom = (tmp != null) ? UUID.fromString(tmp) : null;

				Date deleted = sqlTimestampToDate(res1.getTimestamp("deleted"));

				mapInfo = new MapInfo(mapsId, label, description, created1, createdFrom, modified,
						modifiedFrom, deleted);

				String statement2;
				if (all) {
					// all versions of this map
					statement2 = "SELECT id, "
							+ "version_nr, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from  "
							+ " from map_versions "
							+ " where maps_id = '"
							+ mapsId
							+ "'";
				}
				else {
					statement2 = "SELECT id, "
							+ "version_nr, "
							+ "map_file_id, "
							+ "created, "
							+ "created_from  "
							+ " from map_versions "
							+ " where maps_id = '"
							+ mapsId
							+ "' "
							+ "   and version_nr = (SELECT max(version_nr) from_nr "
							+ " from map_versions \t\t\t\t where maps_id = '"
							+ mapsId + "') ";
				}
				stm2 = prepareStatement(statement2);
				res2 = stm2.executeQuery();

				List<DbMap> mapList = new ArrayList<DbMap>();

				while (res2.next()) {

					Date date = sqlTimestampToDate(res2.getTimestamp("created"));
					UUID createdFrom2 = UUID.fromString(res2.getString("created_from"));

					int ver = res2.getInt("version_nr");
					int verid = res2.getInt("id");
					int mapId = res2.getInt("map_file_id");
					DbMap map = new DbMap(mapId, ver, verid, mapsId, label, description, date, createdFrom2);

					// The md5 sum costs one extra query per version and is only looked up when all
					// versions are requested.
					if (all) {
						String md5sum = getFileMd5Sum(mapId, "map");
						map.setMapFileMd5Sum(md5sum);
					}

					mapList.add(map);
				}
				// The version array is attached even when empty, so a map with no versions still
				// yields a MapInfo with its info fields set.
				mapInfo.addMapVersion(mapList.toArray(new DbMap[mapList.size()]));

				mapInfo.addLocationList(getLocationListPictureOrMap(mapsId, "map"));
			}
		} catch (SQLException e) {
			log.error("SQL statement failed in getMapInfo", e);
		}
		finally {
			closeQueryAndResult(res1, stm1);
			// stm2 and res2 hold only the statement of the last loop pass; earlier ones were
			// replaced without being closed here.
			closeQueryAndResult(res2, stm2);
		}
		// Callers get an empty MapInfo instead of null when no map_info row matched or a query
		// failed, so they need no null check.
		return mapInfo == null ? new MapInfo() : mapInfo;
	}

	// create Intersect between new geo position and picture id
	private void setPictureGeoInfoIntersect(Integer picturesVersionsID, Integer geoPictureID) throws Exception {

		// Either id missing means there is nothing to link, so the call does nothing.
		if (picturesVersionsID == null || geoPictureID == null)
			return;

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		int count = 0;

		try {

			// The pair is counted first so the link row is inserted at most once per picture
			// version and geo position.
			stm1 = prepareStatement("SELECT count(geo_info_id) count from geo_picture_version_inter"
					+ " where picture_version_id = ? and geo_info_id = ?;");
			stm1.setInt(1, picturesVersionsID);
			stm1.setInt(2, geoPictureID);
			res1 = stm1.executeQuery();
			while (res1.next()) {
				count = res1.getInt("count");
			}

			if (count == 0) {
				stm2 = prepareStatement("INSERT INTO geo_picture_version_inter (picture_version_id, geo_info_id) " +
						" VALUES(?,?);");

				stm2.setInt(1, picturesVersionsID);
				stm2.setInt(2, geoPictureID);
				stm2.addBatch();
				stm2.executeBatch();
			}
		}
		finally {
			closeQueryAndResult(res1, stm1);
			// stm2 stays null when the link already existed; it is passed to the close helper in
			// both cases.
			closeQueryAndResult(null, stm2);
		}
	}

	// create Intersect between new geo position and map version id
	private void setMapGeoInfoIntersect(Integer mapVersionId, Integer geoInfoId) throws Exception {

		// Either id missing means there is nothing to link, so the call does nothing.
		if (mapVersionId == null || geoInfoId == null)
			return;

		PreparedStatement stm1 = null;
		ResultSet res1 = null;

		PreparedStatement stm2 = null;
		int count = 0;

		try {

			// The pair is counted first so the link row is inserted at most once per map version
			// and geo position.
			stm1 = prepareStatement("SELECT count(geo_info_id) count from geo_map_version_inter"
					+ " where map_version_id = ? and geo_info_id = ?;");
			stm1.setInt(1, mapVersionId);
			stm1.setInt(2, geoInfoId);
			res1 = stm1.executeQuery();
			while (res1.next()) {
				count = res1.getInt("count");
			}

			if (count == 0) {
				stm2 = prepareStatement("INSERT INTO geo_map_version_inter (map_version_id, geo_info_id) " +
						" VALUES(?,?);");

				stm2.setInt(1, mapVersionId);
				stm2.setInt(2, geoInfoId);
				stm2.addBatch();
				stm2.executeBatch();
			}
		}
		finally {
			closeQueryAndResult(res1, stm1);
			// stm2 stays null when the link already existed; it is passed to the close helper in
			// both cases.
			closeQueryAndResult(null, stm2);
		}
	}
}
