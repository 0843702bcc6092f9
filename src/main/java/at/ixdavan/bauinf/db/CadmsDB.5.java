package at.ixdavan.bauinf.db;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * class providing access to the map/editor database.
 * 
 */
public class CadmsDB implements StatementProvider {
	
	/** log4j service */
	private static final Logger log = Logger.getLogger(CadmsDB.class);

	private UUID myIdentifier;

	private Date sysDate;

	/**
	 * Adds GeoInformation to db.
	 * 
	 * @param newGeoInfo
	 *            geo info to add.
	 * @return id of added geo info.
	 * @throws Exception
	 */
	private Integer setGeoInformation(GeoInformation newGeoInfo)
			throws Exception {
		GeoInformation geoi = newGeoInfo;
			// The id is drawn from the sequence before the insert so the same value can be bound
			// as parameter 1, used for both intersect rows and returned.
			Integer geoiId = getNewSequenceValue("GEOINFORMATION_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO geoinformation"
						+ " ( " + "ID" + ","  + "PIXEL_SIZE_X"
						+ "," + "PIXEL_SIZE_Y" + ","
						+ "REAL_COORDINATE_X" + "," + "REAL_COORDINATE_Y"
						+ "," + "REAL_ALTITUDE" + ","
						+ "PIXEL_COORDINATE_X" + "," + "PIXEL_COORDINATE_Y"
						+ "," + "COORDINATE_POSITIONS_IN_PIXEL" + ","
						+ "PIXEL_POSITION_IN_PICTURE_ID"
						+ "," + "TIMESTAMP" + "," + "CREATED" + ","
						+ "CREATED_FROM"
						+ ")  VALUES (?," + geoi.getPixelSizeX()
						+ "," + geoi.getPixelSizeY() + ","
						+ geoi.getLongitude() + ","
						+ geoi.getLatitude() + ","
						+ geoi.getAltitude() + ","
						+ geoi.getPixelCoordinateX() + ","
						+ geoi.getPixelCoordinateY() + ","
						+ geoi.getCoordinatePositionsInPixel().ordinal()
						+ "," + geoi.getPixelPositionInPicture().ordinal()
						+ ",?" + ",?" + ","
						+ "'" + myIdentifier + "'" + ")");
				stmt.setInt(1, geoiId);
				Long time = null;
				// A missing timestamp, or any failure while reading it, is stored as SQL NULL
				// instead of aborting the insert.
				try {
					time = geoi.getTimestamp().getTime();
				} catch (Exception e) {
					time = null;
				}
				if (time != null) {
					stmt.setTimestamp(2, new Timestamp(time));
				} else {
					stmt.setTimestamp(2, null);
				}
	            // CREATED always comes from sysDate, not from the geo information, so sysDate must
	            // be set before this runs.
	            stmt.setTimestamp(3, new Timestamp(sysDate.getTime()));
				stmt.executeUpdate();
				// The intersect rows are written only after the geoinformation row exists, because
				// they refer to its id. Both are written whether the object carries a picture
				// version id, a map version id or both.
				setPictureGeoInfoIntersect(geoi.getPictureVersionId(), geoiId);
				setMapGeoInfoIntersect(geoi.getMapVersionId(), geoiId);
			} finally {
				closeQueryAndResult(null, stmt);
			}
			return geoiId;
	}

	/**
	 * Determines the location type id for a given type label.
	 * 
	 * @param label
	 * @return
	 * @throws SQLException
	 */
	protected synchronized Integer getLocationTypeId(final String label) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Integer result = null;

		try {
			stmt = prepareStatement(
					"SELECT id from location_type where label = ?");
			stmt.setString(1, label);
			rs = stmt.executeQuery();

			// If several rows share the label, the last one read wins. With no match the result
			// stays null.
			while (rs.next()) {
				result = rs.getInt("id");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get the label for a location type.
	 * 
	 * @param locationTypeID
	 *            The database table id for the corrseponding label.
	 * @return The string label of the location type.
	 * @throws SQLException
	 */
	private String getLocationType(final Integer locationTypeID) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		String result = null;

		try {
			stmt = prepareStatement(
					"SELECT label from location_type where id = ?");
			stmt.setInt(1, locationTypeID);
			rs = stmt.executeQuery();

			// With no row for the id, null is returned.
			while (rs.next()) {
				result = rs.getString("label");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}


	/**
	 * Determines the location id for a given (unique) creation date.
	 * 
	 * @param created The creation timestamp for the location.
	 * @return The location id.
	 * @throws SQLException
	 */
	protected synchronized Integer getLocationId(final Date created) throws SQLException {

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Integer result = null;

		try {
			// The creation timestamp is treated as a unique key for a location. A null date fails
			// on getTime().
			stmt = prepareStatement(
					"SELECT id from location where created = ?");
			stmt.setTimestamp(1, new java.sql.Timestamp(created.getTime()));
			rs = stmt.executeQuery();

			// If several locations share the timestamp, the id from the last row read is returned.
			// With none, the result is null.
			while (rs.next()) {
				result = rs.getInt("id");
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent location id's of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parents for.
	 * @return The list of all parent location id's.
	 * @throws SQLException
	 */
	private ArrayList<Integer> getLocationParents(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Integer> result = new ArrayList<Integer>();

		try {
			stmt = prepareStatement(
					"SELECT location_parent_id from location_location_intersect where location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getInt("location_parent_id"));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent locations of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parent's for.
	 * @return The list of all parent location's.
	 * @throws SQLException
	 */
	private ArrayList<Location> getLocationParentLocations(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Location> result = new ArrayList<Location>();

		try {
			stmt = prepareStatement(
					"SELECT location_parent_id from location_location_intersect where location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			// Each parent costs one extra getLocation lookup while this result set is still open.
			while (rs.next()) {
				result.add(getLocation(rs.getInt("location_parent_id")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all parent location timestamps for which the given location is set as child.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all parent timestamps for.
	 * @return The list of all parent location timestamps.
	 * @throws SQLException
	 */
	private ArrayList<Date> getLocationParentTimestamps(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Date> result = new ArrayList<Date>();

		try {
			// The column is aliased "timestamp", and the loop below reads it by that alias, so
			// both must change together.
			stmt = prepareStatement(
					"SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_parent_id and ll.location_child_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(sqlTimestampToDate(rs.getTimestamp("timestamp")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all child location id's of the given location.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all children for.
	 * @return The list of all child location id's.
	 * @throws SQLException
	 */
	private ArrayList<Integer> getLocationChildren(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Integer> result = new ArrayList<Integer>();

		try {
			stmt = prepareStatement(
					"SELECT location_child_id from location_location_intersect where location_parent_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(rs.getInt("location_child_id"));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all child location timestamps for which the given location is set as parent.
	 * 
	 * @param locationID
	 *            The location id (database table id) to get all child timestamps for.
	 * @return The list of all child location timestamps.
	 * @throws SQLException
	 */
	private ArrayList<Date> getLocationChildrenTimestamps(Integer locationID) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Date> result = new ArrayList<Date>();

		try {
			// This mirrors the parent query with the join direction swapped: the child side is
			// joined to location.
			stmt = prepareStatement(
					"SELECT l.created timestamp from location_location_intersect ll, location l where l.id = ll.location_child_id and ll.location_parent_id = ?");
			stmt.setInt(1, locationID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(sqlTimestampToDate(rs.getTimestamp("timestamp")));
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}

	/**
	 * Get all location list for a picture/Map with the given id.
	 * 
	 * @param rid The id for which the location list should be retrieved.
	 * @param type Either "picture" or "map".
	 * @return The location list for the given picture or map id.
	 * @throws SQLException
	 */
	private ArrayList<Location> getLocationListPictureOrMap(Integer rid, String type) throws SQLException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList<Location> result = new ArrayList<Location>();

		try {
			// The type string becomes part of the table and column names. For example, "map" reads
			// location_map_intersect filtered on map_id, so only "picture" or "map" match existing
			// tables.
			stmt = prepareStatement(
					"SELECT location_id, created, modified, deleted from location_" + type + "_intersect where " + type + "_id = ?");
			stmt.setInt(1, rid);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Integer locID = rs.getInt("location_id");
				// The modified and deleted timestamps are taken from the intersect row, not from
				// the location, and may be null.
				Date modified = sqlTimestampToDate(rs.getTimestamp("modified"));
				Date deleted = sqlTimestampToDate(rs.getTimestamp("deleted"));
				Location loc = getLocation(locID);
				// The timestamps describe the link between location and picture or map, so they
				// are set on the loaded Location after getLocation.
				loc.setLocationIntersectionTimestamps(sqlTimestampToDate(rs.getTimestamp("created")), modified, deleted);
				result.add(loc);
			}
		} finally {
			closeQueryAndResult(rs, stmt);
		}

		return result;
	}


	/**
	 * Return the next sequence value
	 * 
	 * @param sequenceName
	 *            the desired sequence
	 * @return next value
	 * @throws SQLException
	 */
	public Integer getNewSequenceValue(String sequenceName)
			throws SQLException {
		return GeneralDatabase.getNewSequenceValue(this, sequenceName);
	}
	
	/**
	 * Returns the version number for the current map
	 * 
	 * @param maps_id
	 * @return
	 * @throws Exception
	 */
	private Integer getNewMapVersionNr(Integer maps_id) throws Exception {
		Integer vNr = 0;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			// MAX over no rows yields SQL NULL, which getInt reads as 0. This method therefore
			// returns 1 for a map with no versions.
			stmt = prepareStatement("select max(version_nr) nr from map_versions"
					+ " where maps_id = " + "'" + maps_id + "'" + " ");
			r = stmt.executeQuery();
			while (r.next()) {
				vNr = r.getInt("nr");
			}
		} finally {
			closeQueryAndResult(r, stmt);
		}
		if (vNr.equals(null) || vNr.equals("") || vNr <= 0)
			vNr = 0;
		// The result is the highest stored number plus one. For example, if the stored versions
		// are 1 to 3, this returns 4.
		vNr++;
		return vNr;
	}

	/**
	 * Returns the version number for the current picture
	 * 
	 * @param picturesId
	 * @return
	 * @throws Exception
	 */
	private Integer getNewPictureVersionNr(Integer picturesId)
			throws Exception {
		Integer vNr = 0;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			// Unlike the map variant, the highest stored number is returned without adding one,
			// with a floor of 1. For example, a stored maximum of 3 returns 3, and no versions
			// returns 1.
			stmt = prepareStatement("select max(version_nr) nr from picture_version"
					+ " where pictures_id = " + "'" + picturesId + "'" + " ");
			r = stmt.executeQuery();
			while (r.next()) {
				vNr = r.getInt("nr");
			}
		} finally {
			closeQueryAndResult(r, stmt);
		}
		if (vNr.equals(null) || vNr.equals("") || vNr <= 0)
			vNr = 1;
		return vNr;
	}


	/**
	 * Adds a picture file into the db, unless a file with the same md5 sum already exists.
	 * 
	 * @param picture
	 *            bytestream of Picture
	 * @return picture file data row id.
	 * @throws Exception
	 */
	private Integer setPictureFile(byte[] picture) throws Exception {
		Date created = new Date();
		// The MD5 sum is the deduplication key. Identical bytes always map to the same
		// picture_files row, and no second copy is stored.
		String MD5Sum = createMd5Sum(picture);
		Integer pictureId = getIdFromMd5(MD5Sum, "picture");

		// The created date is only used when a new row is inserted. A reused row keeps its
		// original timestamp.
		if (pictureId == null) {
			pictureId = getNewSequenceValue("PICTURE_FILES_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO picture_files (" + "  ID"
						+ ", FILE" + ", MD5SUM" + ", CREATED" + ", CREATED_FROM"
						+ ") VALUES(?, ?, ?,?, '" + myIdentifier + "')");
				stmt.setInt(1, pictureId);
				stmt.setBytes(2, picture);
				stmt.setString(3, MD5Sum);
				stmt.setTimestamp(4, new Timestamp(created.getTime()));
				stmt.executeUpdate();
			} finally {
				closeQueryAndResult(null, stmt);
			}
		}
		return pictureId;
	}

	/**
	 * Initially: after a synch occured, synch picture files to db
	 * 
	 */
	protected synchronized Integer setSyncPictureFile(PictureFile file) throws Exception {
		return setPictureFile(file.getPicture());
	}

	/**
	 * Returns the id of the file with the given md5 sum in the "picture" or "map" files table, or null.
	 */
	private Integer getIdFromMd5(String MD5Sum, String tableType)
			throws Exception {
		Integer Id = null;
		ResultSet r = null;
		PreparedStatement stmt = null;
		try {
			// tableType is joined into the table name, so "picture" selects picture_files and
			// "map" selects map_files. With several rows sharing the sum, the last id is returned.
			// With none, null is returned.
			stmt = prepareStatement("select id from "+ tableType +"_files" + " where md5sum = '" + MD5Sum
					+ "' ");
			r = stmt.executeQuery();
			while (r.next()) {
				Id = r.getInt("id");
			}
		} finally {
			closeQueryAndResult(r, stmt);	
		}
		return Id;
	}
	/**
	 * Initially: after a synch occured, synch map files to db
	 * 
	 */
	protected synchronized Integer setSyncMapFile(MapFile file) throws Exception {
		return setMapFile(file.getMap());
	}


	/**
	 * Adds a map file into the db, unless a file with the same md5 sum already exists.
	 * 
	 * @param map
	 *            bytestream of DbMap
	 * @return map file data id.
	 * @throws Exception
	 */
	private Integer setMapFile(byte[] map) throws Exception {
		Date created = new Date();
		Integer mapId;
		String MD5Sum = createMd5Sum(map);
		// Same deduplication as for picture files: an existing row with the same MD5 sum is reused
		// and nothing is inserted.
		Integer localMapExists = getIdFromMd5(MD5Sum, "map");

		if (localMapExists != null) {
			mapId = localMapExists;
		} else {
			mapId = getNewSequenceValue("MAP_FILES_ID_SEQ");
			PreparedStatement stmt = null;
			try {
				stmt = prepareStatement("INSERT INTO map_files (" + "  ID"
						+ ",FILE" + ", MD5SUM" + ", CREATED"
						+ ",CREATED_FROM" + ")  VALUES(?,?,?,?,'"
						+ myIdentifier + "'" + ")");
				stmt.setInt(1, mapId);
				stmt.setBytes(2, map);
				stmt.setString(3, MD5Sum);
				stmt.setTimestamp(4, new Timestamp(created.getTime()));
				stmt.executeUpdate();
			} finally {
				closeQueryAndResult(null, stmt);
			}
		}
		return mapId;
	}
	
	/**
	 * Adds a map version into the db
	 * 
	 * @param map map to add
	 * @param synced whether map version has been synced: created timestamp then must be set manually
	 * @return new map version id.
	 * @throws Exception
	 */
	private Integer setMapVersion(DbMap map, boolean synced) throws Exception {
		Date created = new Date();
		Date mapCreated = map.getCreated();
		Integer versionId = getNewSequenceValue("MAP_VERSIONS_ID_SEQ");
		// A version number already on the map is kept as given. This matters for synced maps,
		// whose numbers are renumbered afterwards. Only when it is missing is the next number
		// computed.
		Integer versionNr = map.getVersionNumber();
		if (versionNr == null)
			versionNr = getNewMapVersionNr(map.getMapsId());
		UUID creatorId = null;
		// The remote creator and timestamp are kept only when the version is synced and has a
		// created date. Otherwise the version is attributed to this machine with the current time.
		if (mapCreated != null && synced) {  //the created timestamp may be null
			creatorId = map.getCreator();
			created = mapCreated;
		} else {
			creatorId = myIdentifier;
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO map_versions (" + "  ID"
					+ ",MAPS_ID" + ", VERSION_NR" + ", map_file_id"
					+ ", CREATED" + ",CREATED_FROM" + ")  VALUES(?,'"
					+ map.getMapsId() + "','" + versionNr + "','"
					+ map.getFileId() + "',?,'" + creatorId
					+ "'" + ")");
			stmt.setInt(1, versionId);
			stmt.setTimestamp(2, new Timestamp(created.getTime()));
			stmt.executeUpdate();
	    } finally {
		     closeQueryAndResult(null, stmt);
		}
		return versionId;
	}

	/**
	 * Adds a picture version into the db
	 * 
	 * @param picture picture to add
	 * @param synced whether picture version has been synced: created timestamp then must be set manually
	 * @return new picture version id.
	 * @throws Exception
	 */
	private Integer setPictureVersion(Picture picture, boolean synced) throws Exception {
		Date created = new Date();
		Date pictureCreated = picture.getCreated();
		Integer versionId = getNewSequenceValue("PICTURE_VERSION_ID_SEQ");
		Integer versionNr = picture.getVersionNumber();
		if (versionNr == null)
			versionNr = getNewPictureVersionNr(picture.getPicturesId());
		UUID creatorId = null;
		// Same rule as for map versions: a synced version with a created date keeps its origin,
		// and all others get this machine and now.
		if (pictureCreated != null && synced) {  //the created timestamp may be null
			creatorId = picture.getCreator();
			created = pictureCreated;
		} else {
			creatorId = myIdentifier;
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO picture_version (" + "  ID"
					+ ",PICTURES_ID" + ", VERSION_NR" + ", picture_file_id"
					+ ", CREATED" + ",CREATED_FROM" + ")  VALUES(?,'"
					+ picture.getPicturesId() + "','" + versionNr
					+ "','" + picture.getFileId() + "',?,'"
					+ creatorId + "'" + ")");
			stmt.setInt(1, versionId);
			stmt.setTimestamp(2, new Timestamp(created.getTime()));
			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
		return versionId;
	}

	/**
	 * Sets new PictureInfo data.
	 * 
	 * @param pictureInfo
	 *            PictureInfo data to set.
	 * @return newly inserted database ID
	 * @throws Exception
	 */
	private Integer setPictureInfo(PictureInfo pictureInfo) throws Exception {
		Date created = new Date();
		Integer pictureInfoId = getNewSequenceValue("PICTURE_INFO_ID_SEQ");
		// When the info carries its own created timestamp and creator, these take precedence over
		// the defaults. This keeps synced pictures attributed to where they were made.
		UUID createdFromId = myIdentifier;  //from this machine by default, maybe overridden
		if (pictureInfo.getCreatedTimestamp() != null) {
			created = pictureInfo.getCreatedTimestamp();
		}
		if (pictureInfo.getCreatedFrom() != null) {
			createdFromId = pictureInfo.getCreatedFrom();
		}
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement("INSERT INTO picture_info (" + "  ID"
					+ ",LABEL" + ", DESCRIPTION" + ", CREATED"
					+ ",CREATED_FROM" + ")  VALUES(?,?,?,?,'"
					+ createdFromId + "'" + ")");
			stmt.setInt(1, pictureInfoId);
			// A null label fails here on toString() before anything is inserted.
			stmt.setString(2, pictureInfo.getLabel().toString());
			stmt.setString(3, pictureInfo.getDescription());
			stmt.setTimestamp(4, new Timestamp(created.getTime()));
			stmt.executeUpdate();
		} finally {
			closeQueryAndResult(null, stmt);
		}
		return pictureInfoId;
	}

	/**
	 * Stores a synced picture into the database.
	 * A picture already stored with the same created timestamp is deleted first.
	 * 
	 * @param pictureInfo The PictureInfo to add to the DB.
	 * @throws Exception
	 */
	protected synchronized void setSyncedPicture(PictureInfo pictureInfo) throws Exception {
		// The created timestamp identifies the same picture across machines. A result with a null
		// id means no stored copy exists.
		PictureInfo pictureInfoDb = getPictureInfo(pictureInfo.getCreatedTimestamp());
		if (pictureInfoDb.getId() != null) {
			/*
			 * Delete previous picture (including all versions).
			 */
			deleteLocationIntersectOfPictureInfo(pictureInfoDb);
			deletePictureVersions(pictureInfoDb);
			deletePictureInfo(pictureInfoDb);
		} 
		Integer pictureId = setPictureInfo(pictureInfo);
		for (Location loc : pictureInfo.getLocationList()) {
		 	setPictureLocation(pictureId, loc.getCreatedTimestamp());
		}

		for (Picture p : pictureInfo.getPictureVersionsAll()) {
			p.setPicturesId(pictureId);
			// The version's file is looked up by MD5 sum, so the file itself must already be
			// stored, for example through setSyncPictureFile.
			p.setFileId(getPictureFileId(p.getPictureFileMd5Sum()));
			Integer pictureVersionId = setPictureVersion(p, true);

			for (GeoInformation geoi : p.getGeoInformationAll()) {
				geoi.setPictureVersionId(pictureVersionId);
				setGeoInformation(geoi);
			}
		}
		// Renumbering runs once, after every version has been inserted with its incoming number.
		updatePictureVersionNumbers(pictureInfo);
	}

	/**
	 * Stores a synced map into the database.
	 * A map already stored with the same created timestamp is deleted first.
	 * 
	 * @param mapInfo The MapInfo to add to the DB.
	 * @throws Exception
	 */
	protected synchronized void setSyncedMap(MapInfo mapInfo) throws Exception {
		// Same replace-by-created-timestamp scheme as setSyncedPicture. Geo information is not
		// written for map versions on this path.
		MapInfo mapInfoDb = getMapInfo(mapInfo.getCreatedTimestamp());
		if (mapInfoDb.getId() != null) {
			/*
			 * Delete previous map (including all versions).
			 */
			deleteLocationIntersectOfMapInfo(mapInfoDb);
			deleteMapVersions(mapInfoDb);
			deleteMapInfo(mapInfoDb);
		} 
		Integer mapId = setMapInfo(mapInfo);
		for (Location loc : mapInfo.getLocationList()) {
		 	setMapLocation(mapId, loc.getCreatedTimestamp());
		}

		for (DbMap m : mapInfo.getMapVersionsAll()) {
			m.setMapsId(mapId);
			// The map file must already be stored under its MD5 sum, for example through
			// setSyncMapFile.
			m.setFileId(getMapFileId(m.getMapFileMd5Sum()));
			setMapVersion(m, true);
		}
		updateMapVersionNumbers(mapInfo);
	}


	/**
	 * Purely saves a map to the database (without commit).
	 * 
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public synchronized DbMap saveMapNoAutoCommit(DbMap map) throws Exception {
		// Nothing is committed or rolled back here. The caller owns the transaction and must end
		// it.
		return saveMapTransaction(map);
	}

	
	/**
	 * Purely saves a map to the database.
	 * 
	 * @param map
	 * @return
	 * @throws Exception
	 */ 
	public synchronized DbMap saveMap(DbMap map) throws Exception {
		DbMap mapLocal = null;
		try {
			// Any failure rolls back all statements of this save and is rethrown. Commit is
			// reached only after a full success.
			mapLocal = saveMapTransaction(map);
		} catch (Exception e) {
			log.error("statement failed in saveMap", e);
			rollback();
			throw e;
		}
		commit();
		return mapLocal;
	}
	
	/**
	 * Saves a map without committing: a new map is inserted, an existing one gets its
	 * info updated and, if required, a new map version.
	 * 
	 * @param map The map to save.
	 * @return The map as stored in the database.
	 * @throws Exception
	 */
	private DbMap saveMapTransaction(DbMap map) throws Exception {
		Integer insertedMapVersionId = null;
		Integer insertedMapId = null;
		boolean hasFileChanged = false;
		boolean isGeoinformationUnchanged = false;
		Integer mapId = map.getMapsId();
		// A map without a maps id is new, so a MapInfo is built around it and inserted together
		// with it as its first version.
		if (mapId == null) {
			MapInfo info = new MapInfo(map.getLabel(), map.getDescription());
			info.addMapVersion(map);
			insertedMapId = setNewMap(info);

		} else {
			MapInfo infoDb = getMapInfo(map.getMapsId());

			//It's an update
			if (!infoDb.getLabel().equals(map.getLabel()) ||
					!infoDb.getDescription().equals(map.getDescription())) {
				updateMapInfo(map.getMapsId(), map.getLabel(), map.getDescription());
			}

			MapFile mapFile = map.getFile();
			// A file attached to the map is stored, or reused by MD5 sum, and the map version then
			// points at that row.
			if (mapFile != null) {
				byte[] mapByte = mapFile.getMap();
				map.setFileId(setMapFile(mapByte));
				hasFileChanged = true;
			}
			if (infoDb.getMapVersionCurrent().getGeoInformationAll().equals(map.getGeoInformationAll())) {
				isGeoinformationUnchanged = true;
			}

			//a new version is stored if the file changed or the geo information equals the current one
			if (hasFileChanged || isGeoinformationUnchanged) {
				insertedMapVersionId = setMapVersion(map, false);

				for (GeoInformation geoInfoNew : map.getGeoInformationAll()) {
					geoInfoNew.setMapVersionId(insertedMapVersionId);
					// The id is cleared so each geo information is inserted as a new row tied to
					// the new version, leaving the old version's rows untouched.
					geoInfoNew.setId(null);  //we add a new geoinformation
					setGeoInformation(geoInfoNew);
				}
				updateMapVersionNumbers(infoDb);
			}
		}
		// The map is reloaded from the database, so the caller receives stored ids and version
		// numbers rather than the passed-in object.
		Integer usedMapId = insertedMapId != null? insertedMapId : mapId;
		return getMap(usedMapId);
	}
}
