package at.ixdavan.bauinf.db;

import com.beltavio.db.definition.StatementProvider;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Every public query method is synchronized on this instance, so database access through one
 * instance runs one call at a time.
 */
public class CadmsDB implements StatementProvider {

	private static final Logger log = Logger.getLogger(CadmsDB.class);



	public static enum PositionStatus { SAVED, IGNORED, FAILED };

	private static CadmsDB instance = null;


	/**
	 * Adds up to 20 locations of the selected types to the query, whose labels contain
	 * all search terms of the query. If the query holds no term or only a wildcard,
	 * the locations are not filtered by their label.
	 */
	public synchronized DBQuery searchForLocation(DBQuery query, boolean searchDescription, boolean searchOnlyType0, boolean searchOnlyType1)
	{
		DBQuery returnvalue  = query;
		ResultSet rs = null;
		PreparedStatement st = null;
		String condition = " 1=1 ";
		String conditionOr = "";
		String conditionAnd = "";
		String conditionDesc = "";
		String ids = "0,1,2,3,4";

		String queryString ="";

		if(searchOnlyType0){
			ids = "0";
		}
		// If both type flags are set, this later assignment wins and only type 1 is searched.
		if(searchOnlyType1){
			ids = "1";
		}

		// The terms are concatenated without separators for the wildcard check, so only a single
		// wildcard term, or an empty term list, counts as "search all".
		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separator;
			separator = conditionDesc == "" ? "" : " or ";
			conditionOr += ((conditionOr == "" ? "" : " or ") + "upper(label) like upper('%" + token + "%')");
			conditionDesc += (separator + "upper(description) like upper('%" + token + "%')");
			conditionAnd += ((conditionAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}
		if(queryString.equals("")){
			queryString = "*";
		}
		// A query with no terms, or only a wildcard, sets every condition to 1=1, so all locations
		// of the selected types are returned, still capped at 20.
		if (queryString.equals("*") || queryString.equals("?") || queryString.equals("%")) {

			conditionAnd = " 1=1 ";
			conditionDesc= " 1=1 ";
		} else {
			// The inner query keeps rows whose label matches any term; the outer query then
			// requires every term in the label. With terms "lab" and "2", "Lab 1" passes the inner
			// filter but fails the outer one.
			condition = conditionOr;
		}


		if (returnvalue != null){
			// After the empty check above, queryString is never empty here, so this branch always
			// runs once query is not null.
			if(!queryString.equals("")){
				try {
					if (searchDescription) {
						// The inner query renames "label (description)" to label, so the outer
						// all-terms check also sees the description. With terms "hall" and
						// "north", "Hall     (north wing)" is kept.
						st = prepareStatement("SELECT * from "
								+ "(SELECT id, (label ||'     ('|| description ||')') label "
								+ "from location "
								+ "where type_id in ("+ids+") and (" + condition + " or " + conditionDesc + ")) "
								+ "where " + conditionAnd + " order by label");
					} else {
						st = prepareStatement("SELECT * from (SELECT id, label from location where type_id in ("+ids+") and (" + condition + ")) where " + conditionAnd + " order by label");
					}

					rs = st.executeQuery();

					// rs.next() is evaluated before the count check, so a 21st row is advanced to
					// but never read; at most 20 locations are added.
					for (int i = 0;rs.next() && i < 20; i++) {
						int id = rs.getInt("id");
						Location entry = getLocation(id);
						returnvalue.addLocationResult(id, entry);
					}
				} catch (SQLException sql_ex) {
					log.error("SQL stmt failed", sql_ex);
				} finally {
					closeQueryAndResult(rs, st);
				}
			}
		}

		return returnvalue;
	}

	/**
	 * Adds the location types with an id of at most 2 to the query, at most 20 entries.
	 */
	public synchronized DBQuery searchForLocationType(DBQuery query)
	{
		DBQuery returnvalue  = query;
		ResultSet rs = null;
		PreparedStatement st = null;



		if (returnvalue != null){
			try {
				st = prepareStatement("SELECT id, label from location_type where id <= 2 order by id");

				rs = st.executeQuery();

				for (int i = 0;rs.next() && i < 20; i++) {

					returnvalue.addLocationType(rs.getInt("id"), rs.getString("label"));
				}
			} catch (SQLException sql_ex) {
				log.error("SQL stmt failed", sql_ex);
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnvalue;
	}


	/**
	 * Returns true only if a map_info row with this id exists. A null id, or a failed query that
	 * is logged, gives false.
	 */
	protected synchronized boolean template(Integer mapInfoID)
	{
		ResultSet rs = null;
		PreparedStatement st = null;
		Integer rowCount = 0;
		if (mapInfoID != null){
			try {
				st = prepareStatement("SELECT count(id) idcount from map_info where id = '"+mapInfoID+"'");
				rs = st.executeQuery();
				while(rs.next()) {
					rowCount = rs.getInt("idcount");
				}
			} catch (SQLException sql_ex) {
				log.error("SQL stmt failed", sql_ex);
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return rowCount > 0;
	}

	/**
	 * Returns the list of maps for the location with id <code>locationId</code>.
	 * Maps marked as deleted are filtered out, if <code>returnDeleted</code> is false.
	 *
	 * The maps are loaded with all their versions.
	 *
	 * @param locationId the id of the location
	 * @param returnDeleted whether deleted maps are returned too
	 * @return the maps of the location
	 * @throws SQLException if the query fails
	 */
	public synchronized ArrayList<MapInfo> getMapInfosForLocation(Integer locationId, boolean returnDeleted) throws SQLException
	{
		// A null locationId gives an empty list, not an error.
		ArrayList<MapInfo> returnval = new ArrayList<MapInfo>();
		if (locationId != null)
		{
			ResultSet rs = null;
			PreparedStatement st = null;
			try {

				st = prepareStatement("SELECT map_id from location_map_intersect where location_id = ?;");
				st.setInt(1, locationId);
				rs = st.executeQuery();

				while(rs.next()) {
					int tempInt = rs.getInt("map_id");
					// Each map is loaded again with all its versions, so this costs one extra
					// lookup per linked map.
					MapInfo mi = getMapInfoAllVersions(tempInt);
					if(returnDeleted || !mi.isDeleted())
						returnval.add(mi);
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnval;
	}


	public synchronized ArrayList<MapInfo> getMapsByString(DBQuery query) throws SQLException{

		ArrayList<MapInfo> returnval = new ArrayList<MapInfo>();

		if (query == null)
			query = new DBQuery();


		String termLabel = " 1=1 ";
		String termLabelOr = "";
		String termLabelAnd = "";
		String termDescription = "";
		String termLocation = "";
		String queryString ="";

		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorLabel;

			separatorDesc = termDescription == "" ? "" : " or ";
			separatorLoc = termLocation == "" ? "" : " or ";
			separatorLabel = termLabelOr == "" ? "" : " or ";
			termLabelOr += (separatorLabel + "upper(label) like upper('%" + token + "%')");
			termDescription += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			termLocation += (separatorLoc + "upper(location) like upper('%" + token + "%')");

			termLabelAnd += ((termLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}

		// Any real search term matches maps whose label or description contains at least one term.
		// A wildcard or empty query leaves termLabel as 1=1, so every map that is not deleted is
		// returned.
		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			termLabel = termLabelOr;
		} else {
			termDescription = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			// Deleted maps are always excluded here, unlike in getMapInfosForLocation.
			stSearch = prepareStatement( "SELECT id from map_info where (" + termLabel +" or " + termDescription + " ) and deleted is null");

			rsSearch = stSearch.executeQuery();

			while(rsSearch.next()) {
				int tempInt = rsSearch.getInt("id");
				MapInfo mi = getMapInfoAllVersions(tempInt);
				returnval.add(mi);
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;
	}


	/**
	 * Returns the list of pictures for the location with id <code>locationId</code>.
	 * Pictures marked as deleted are filtered out, if <code>returnDeleted</code> is false.
	 *
	 *
	 * @param locationId the id of the location
	 * @param returnDeleted whether deleted pictures are returned too
	 * @return the pictures of the location
	 * @throws SQLException if the query fails
	 */
	public synchronized ArrayList<PictureInfo> getPictureInfosForLocation(Integer locationId, boolean returnDeleted) throws SQLException
	{
		// A null locationId gives an empty list, not an error.
		ArrayList<PictureInfo> returnval = new ArrayList<PictureInfo>();
		if (locationId != null)
		{
			ResultSet rs = null;
			PreparedStatement st = null;
			try {

				st = prepareStatement( "SELECT picture_id from location_picture_intersect where location_id = ?;");
				st.setInt(1, locationId);
				rs = st.executeQuery();

				PictureInfo tempmi = null;
				while(rs.next()) {
					int picID = rs.getInt("picture_id");
					tempmi = getPictureInfoAllVersions(picID);
					if(returnDeleted || !tempmi.isDeleted())
						returnval.add(tempmi);
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		return returnval;
	}


	public synchronized ArrayList<PictureInfo> getPicturesByString(DBQuery query) throws SQLException{

		ArrayList<PictureInfo> returnval = new ArrayList<PictureInfo>();

		if (query == null)
			query = new DBQuery();

		String termLabel = " 1=1 ";
		String termLabelOr = "";
		String termLabelAnd = "";
		String termDescription = "";
		String termLocation = "";
		String queryString ="";
		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorLabel;

			separatorDesc = termDescription == "" ? "" : " or ";
			separatorLoc = termLocation == "" ? "" : " or ";
			separatorLabel = termLabelOr == "" ? "" : " or ";
			termLabelOr += (separatorLabel + "upper(label) like upper('%" + token + "%')");
			termDescription += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			termLocation += (separatorLoc + "upper(location) like upper('%" + token + "%')");

			termLabelAnd += (((termLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')"));
		}

		// The same rule as for maps applies: at least one term in the label or description, or all
		// pictures that are not deleted for a wildcard or empty query.
		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			termLabel = termLabelOr;
		} else {
			termDescription = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			stSearch = prepareStatement( "SELECT id from picture_info where (" + termLabel + " or " + termDescription + " ) and deleted is null");
			rsSearch = stSearch.executeQuery();

			PictureInfo pic = null;
			while(rsSearch.next()) {
				int picID = rsSearch.getInt("id");

				pic = getPictureInfoAllVersions(picID);
				returnval.add(pic);
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;

	}

	/**
	 * Returns null only if reading the in-memory stream throws, which gets logged instead of
	 * passed on.
	 */
	public static String createMd5Sum(byte[] data) {

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		String returnval = null;
		try {
			returnval = CadmsDB.createMd5Sum(bais);
		} catch (IOException e) {
			log.error("this event should never occur as it is a ByteArrayInputStream instance", e); //$NON-NLS-1$
		}
		return returnval;
	}

	public static String createMd5Sum(InputStream in) throws IOException {


		MessageDigest md;
		try {
			byte[] buf = new byte[4096];

			md = MessageDigest.getInstance("MD5");
			md.reset();


			// Reading stops at the first read that returns 0 or -1, and the stream is closed
			// afterwards, so callers must not reuse it.
			int nread = in.read(buf);
			while (nread > 0) {
				md.update(buf, 0, nread);
				nread = in.read(buf);
			}
			in.close();

			byte[] digest = md.digest();
			// The signum 1 keeps the digest positive, so the hex string has no minus sign. Leading
			// zero bytes are dropped, though.
			BigInteger bi = new BigInteger(1, digest);


			String returnval = bi.toString(16);

			// pad with leading zeros to 32 hex digits
			if (returnval.length() < 32) {
				// The digest is right-aligned into 32 zeros. A 30-digit result "ab…" becomes
				// "00ab…".
				String prefix = new StringBuilder("00000000000000000000000000000000").replace(32 - returnval.length(), 32, returnval).toString();
				returnval = prefix;

			}


			return returnval;
		} catch (NoSuchAlgorithmException e) {
			log.fatal("Error computing MD5 sum", e); //$NON-NLS-1$
			// MD5 is a required algorithm on every Java platform, so this is treated as
			// unrecoverable.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the file list for the passed file info objects
	 * @param pi the picture info object
	 * @param mi the map info object
	 * @return the file list with the md5 sums of the files of all versions of the picture and the map
	 * @throws SQLException if a problem occurs fetching the md5 sums from the database
	 */
	protected synchronized SynchronizationFileList getFileListOfPictureOrMap(PictureInfo pi, MapInfo mi) throws SQLException {

		SynchronizationFileList returnval = new SynchronizationFileList();

		// Pictures and maps are identified by their created timestamp, not by id. The subquery
		// must match at most one row, or the database rejects the statement.
		Date picDate = pi != null ? pi.getCreatedTimestamp() : null ;
		Date mapDate = mi != null ? mi.getCreatedTimestamp() : null ;


		ResultSet rs = null;
		PreparedStatement st = null;

		// Either argument may be null. With both null, the list is empty.
		if(picDate != null){
			try {

				st = prepareStatement( "SELECT f.md5sum from picture_files f, picture_version v where v.picture_file_id = f.id and v.pictures_id = (select id from picture_info where created = ?);");
				st.setTimestamp(1, new Timestamp(picDate.getTime()));
				rs = st.executeQuery();

				while(rs.next()) {

					returnval.addPictureFile(rs.getString("md5sum"));
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}

		if(mapDate != null){
			rs = null;
			st = null;
			try {

				st = prepareStatement( "SELECT f.md5sum from map_files f, map_versions v where v.map_file_id = f.id and v.maps_id = (select id from map_info where created = ?) ;");
				st.setTimestamp(1, new Timestamp(mapDate.getTime()));
				rs = st.executeQuery();

				while(rs.next()) {

					returnval.addMapFile(rs.getString("md5sum"));
				}
			} finally {
				closeQueryAndResult(rs, st);
			}
		}
		return returnval;
	}

	public synchronized boolean existsTrack(Date trackandtime, UUID from) throws SQLException{
		return (getTrack(trackandtime, from, false) != null);
	}

	public synchronized TrackStore getTracks() throws SQLException{
		return getTracks(true, null);
	}

	public synchronized TrackStore getTracks(DBQuery query) throws SQLException{
		return getTracks(true, query);
	}

	private synchronized TrackStore getTracks(boolean includePositions, DBQuery query) throws SQLException{

		TrackStore returnval = new TrackStore();

		if(query == null){
			query = new DBQuery();
		}

		String trackCondition = " 1=1 ";
		String trackCreatedFromOr = "";
		String trackLabelOr = "";
		String trackLabelAnd = "";
		String trackDescriptionOr = "";
		String queryString ="";
		for (String token: query.getTerms()) {
			queryString +=token;
			// quote characters in search terms must not end the SQL string literal
			token = token.replace("'", "''");
			String separatorLoc;
			String separatorDesc;
			String separatorTrack;

			separatorDesc = trackDescriptionOr == "" ? "" : " or ";
			separatorLoc = trackCreatedFromOr == "" ? "" : " or ";
			separatorTrack = trackLabelOr == "" ? "" : " or ";

			trackLabelOr += (separatorTrack + "upper(label) like upper('%" + token + "%')");
			trackDescriptionOr += (separatorDesc + "upper(description) like upper('%" + token + "%')");
			trackCreatedFromOr += (separatorLoc + "upper(created_from) like upper('%" + token + "%')");
			trackLabelAnd += ((trackLabelAnd == "" ? "" : " and ") + "upper(label) like upper('%" + token + "%')");
		}

		// Real terms match tracks whose created_from or location label contains any term. A
		// wildcard or empty query sets the label condition to 1=1 and returns all tracks.
		if(!queryString.equals("*") && !queryString.equals("?") && !queryString.equals("%") && !queryString.equals("")) {
			trackCondition = trackCreatedFromOr;
		} else {
			trackLabelOr = " 1=1 ";
		}

		ResultSet rsSearch = null;
		PreparedStatement stSearch = null;
		try {
			// The condition p.tracktime = p.timestamp keeps only the position that starts each
			// track, so each track not marked deleted gives one row. Only tracks with a location
			// join in, and the newest come first.
			stSearch = prepareStatement( "SELECT * from (SELECT p.tracktime, p.created_from, l.label from positions p, track_info t, location l where (t.location_id = l.id and t.tracktime = p.tracktime and t.created_from = p.created_from and p.tracktime = p.timestamp and t.deleted is null)) "
					+ "where (" + trackCondition + "  or " + trackLabelOr + ") order by tracktime desc;");

			rsSearch = stSearch.executeQuery();

			while(rsSearch.next()) {
				Timestamp tc = rsSearch.getTimestamp("tracktime");
				UUID created_from = UUID.fromString(rsSearch.getString("created_from"));
				// Each listed track is loaded again, with or without its positions as requested.
				returnval.addTrack(getTrack( sqlTimestampToDate(tc), created_from, includePositions));
			}

		} finally {
			closeQueryAndResult(rsSearch, stSearch);
		}

		return returnval;

	}

	public synchronized TrackStore getTracksWithoutPositions() throws SQLException{
		return getTracks(false, null);
	}

	public synchronized Track getTrack(Date trackandtime, UUID from) throws SQLException{
		return getTrack(trackandtime, from, true);
	}

	protected synchronized Track getTrackWithoutPositions(Date trackandtime, UUID from) throws SQLException{
		return getTrack(trackandtime, from, false);
	}

	private synchronized Track getTrack(Date trackandtime, UUID from, boolean getPositions) throws SQLException{


		Track returnval = null;
		// A null time or creator gives null. Otherwise a Track is always returned, even if it has
		// no stored positions.
		if(trackandtime == null || from == null)
			return returnval;


		ResultSet rsTrack = null;
		PreparedStatement stTrack = null;
		try {


			returnval = new Track(trackandtime, from);

			// The timestamp is inlined in its Timestamp.toString form, so the column has to
			// compare equal to that text.
			stTrack = prepareStatement( "SELECT timestamp, longitude, latitude, altitude from positions where tracktime = '" + new Timestamp(trackandtime.getTime()) 	+ "' and created_from = '" + from + "';");


			Position temppos = null;
			rsTrack = stTrack.executeQuery();

			boolean hasPositions = false;

			while(rsTrack.next()) {
				Date posTimestamp = sqlTimestampToDate(rsTrack.getTimestamp("timestamp"));
				// Rows are still walked when positions are not wanted, only to find out whether
				// any exist.
				if (getPositions) {
					temppos = new Position(posTimestamp, trackandtime, from, rsTrack.getDouble("longitude"), rsTrack.getDouble("latitude"), rsTrack.getDouble("altitude"));
					returnval.addPosition(temppos);
				}
				hasPositions = true;
			}

			// The location is looked up only for tracks that have at least one position.
			if (hasPositions)
			{
				Location l = getTrackLocation(trackandtime, from);
				if(l != null)
					returnval.setLocation(l);
			}
		} finally {
			closeQueryAndResult(rsTrack, stTrack);
		}
		return returnval;
	}

	private synchronized Location getTrackLocation(Date tracktime, UUID from) throws SQLException
	{
		ResultSet rsTrack = null;
		PreparedStatement stTrack = null;

		Location returnval = null;
		Integer temptime = null;

		if (tracktime != null && from != null){

			try {
				stTrack = prepareStatement( "SELECT location_id from track_info where tracktime = '"
						+ new Timestamp(tracktime.getTime()) + "' and created_from = '" + from + "';");

				rsTrack = stTrack.executeQuery();

				Location temploc = null;

				// If several track_info rows match, the location of the last row wins.
				while(rsTrack.next()) {
					temptime = rsTrack.getInt("location_id");
					if (temptime != null){
						temploc = this.getLocation(temptime);

					}
				}
				returnval = temploc;

			} finally {
				closeQueryAndResult(rsTrack, stTrack);
			}
		}

		return returnval;
	}

	private Position getPosition(Date tracktime, UUID from) throws SQLException
	{
		ResultSet rsPosition = null;
		PreparedStatement stPosition = null;

		Position returnval = null;
		if (tracktime != null && from != null){

			try {
				// The position is looked up by its own timestamp, not by its track time. With
				// several matches, the last one wins, and with none, the result is null.
				stPosition = prepareStatement( "SELECT tracktime, longitude, latitude, altitude from positions where timestamp = '"
						+ new Timestamp(tracktime.getTime()) + "' and created_from = '" + from + "';");


				Position temppos = null;
				rsPosition = stPosition.executeQuery();

				while(rsPosition.next()) {
					temppos = new Position(tracktime, sqlTimestampToDate(rsPosition.getTimestamp("trackTime")), from, rsPosition.getDouble("longitude"), rsPosition.getDouble("latitude"), rsPosition.getDouble("altitude"));
				}
				returnval = temppos;
			} finally {
				closeQueryAndResult(rsPosition, stPosition);
			}
		}

		return returnval;
	}

	protected synchronized void setTrackInfo(Date tracktime, UUID createdFrom, Location location) throws Exception
	{
		PreparedStatement st = null;

		String sql;

		Integer locationId = null;


		// create sql depending on whether a location is set
		if (location != null) {
			// Locations are matched by their created timestamp. A location missing from the
			// database is inserted first, so the track_info row can refer to its id.
			locationId = this.getLocationId(location.getCreatedTimestamp());

			// If location is not in db, insert it
			if(locationId == null){
				locationId = insertLocationIntoDatabase(location);
			}

			// The parameter count depends on the location. The second setInt below must stay tied
			// to the same condition.
			sql = "INSERT INTO track_info (tracktime, created_from, location_id) VALUES (?, '" + createdFrom + "', ?)";
		} else {
			sql = "INSERT INTO track_info (tracktime, created_from) VALUES (?, '" + createdFrom + "')";
		}


		try {
			// create statement
			st = prepareStatement(sql);
			st.setTimestamp(1, new Timestamp(tracktime.getTime()));
			if (location != null) {
				st.setInt(2, locationId);
			}

			// execute
			st.executeUpdate();
		} finally {
			// close statement
			closeQueryAndResult(null, st);
		}
	}

	protected synchronized void setTrack(Track track) throws Exception{
		// write the track info with the first position, then all positions
		boolean isFirst = true;
		// A track without positions writes nothing, not even its track_info row.
		for (Position pos : track.getPositions()) {
			if (isFirst) {
				// The track info is written once, before the first position.
				setTrackInfo(track.getTrackTimeStamp(), track.getCreatedFrom(), track.getLocation());
			}
			PositionStatus saved = setPosition(pos);
			// The first position that is not SAVED stops the loop. Rows written before it stay
			// unless the caller rolls back.
			if(saved != PositionStatus.SAVED)
				throw new RuntimeException("could not save position: " + pos);

			isFirst = false; //first was written to db
		}
	}


}
