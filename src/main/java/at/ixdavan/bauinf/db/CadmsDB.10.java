package at.ixdavan.bauinf.db;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiActionType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiStatusType;
import at.ixdavan.bauinf.position.PositionTrack;

import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *         declares static data and Enums needed for the operation of the Database API.
 */
public class CadmsDB implements StatementProvider {
    private static final Logger log = Logger.getLogger(CadmsDB.class);

    /** singelton instance. */
    private static CadmsDB instance = null;

    private DbState state;


    /**
     * saves the given position to the database if no position with the same timestamp and creator exists there.
     * @param position
     * @return SAVED if inserted, IGNORED if it already exists and FAILED if the insert failed
     */
    public synchronized PositionStatus setPosition(Position position) {
        PositionStatus retVal = PositionStatus.FAILED;

        Position dbPos = null;
        try {
            // If the lookup throws, dbPos stays null and an insert is still tried; an existing row
            // then makes the insert fail and FAILED is returned rather than IGNORED.
            dbPos = getPosition(position.getTimestamp(), position.getCreatedFrom());
        } catch (SQLException e1) {
            log.error("could not check if position exists in database", e1);
        }

        if (dbPos == null) {
            retVal = insertPosition(position) ? PositionStatus.SAVED : PositionStatus.FAILED;

        } else {
            retVal = PositionStatus.IGNORED;
            // Timestamp plus creator is the identity checked above, so only that pair is logged.
            String posKey = position.getTimestamp() + " " + position.getCreatedFrom();
            log.warn("position with same primary key exists in database " + posKey );
        }


        return retVal;
    }

    /**
     * inserts the given position into the database.
     * @param position position to insert.
     * @return true if op was successful and false if not
     */
    private boolean insertPosition(Position position) {
        PreparedStatement psGetPos = null;
        boolean retVal = false;

        try {
            UUID created = position.getCreatedFrom();
            // The creator UUID is written into the SQL text, so the placeholders are 1 timestamp,
            // 2 track time, then longitude, latitude and altitude.
            String insertPos = "INSERT INTO positions (timestamp, tracktime, created_from, longitude, latitude, altitude) " +
                "VALUES (?, ?, '" + created + "', ?, ?, ?)";
            psGetPos = prepareStatement(insertPos);

            psGetPos.setTimestamp(1, new Timestamp(position.getTimestamp().getTime()));
            psGetPos.setTimestamp(2, new Timestamp(position.getTrackTime().getTime()));
            psGetPos.setDouble(3, position.getLongitude());
            psGetPos.setDouble(4, position.getLatitude());
            psGetPos.setDouble(5, position.getAltitude());

            psGetPos.executeUpdate();
            retVal = true;
        } catch (SQLException e) {
            log.error("could not insert position into database " + position, e);
        } finally {
            closeQueryAndResult(null, psGetPos);
        }

        return retVal;
    }

    // UTIL ************************************************

    /** helper to shorten many concurrent finishing tasks of Query processing.
     * @param resultSet closes it if not null
     * @param preparedStatements closes it if not null*/
    public void closeQueryAndResult(ResultSet resultSet, Statement preparedStatements) {
        // Note the argument order: the statement is passed first, then the result set; either may
        // be null.
        GeneralDatabase.closeSafely(preparedStatements,resultSet);
    }


    // DELETE FROM DATABASE ************************************************


    /**
     * deletes a Map File if the Map File is not linked anymore from a MAP_VERSION object. Otherwise it does nothing.
     * @param mapFileId id of the Map File to be deleted
     * @throws Exception
     */
    private void deleteMapFile(int mapFileId) throws Exception {
            ResultSet rs = null;
            PreparedStatement psFileQuery = null;
            PreparedStatement psDeleteQuery = null;

            try {
                psFileQuery = prepareStatement("SELECT count(id) count from MAP_VERSIONS where map_file_id = ?;");
                psFileQuery.setInt(1,mapFileId);
                rs = psFileQuery.executeQuery();

                // Stays 0 when no row comes back; with several rows the last one wins. A count of
                // 0 means no version still points at the file.
                int count = 0;
                while(rs.next()) {
                    count = rs.getInt("count");
                }

                // Callers must delete the versions first; otherwise the count is above zero and
                // the file is kept.
                if (count == 0) {
                    psDeleteQuery = prepareStatement("DELETE from MAP_FILES where id = ?;");
                    psDeleteQuery.setInt(1,mapFileId);
                    psDeleteQuery.addBatch();
                    psDeleteQuery.executeBatch();
                }
            } finally {
                closeQueryAndResult(rs, psFileQuery);
                closeQueryAndResult(null, psDeleteQuery);
            }
    }

    /**
     * deletes a Picture File if the Picture File is not linked anymore from a PICTURE_VERSION object. Otherwise it does nothing.
     * @param pictureFileId id of the Picture File to be deleted
     * @throws Exception
     */
    private void deletePictureFile(int pictureFileId) throws Exception {
        ResultSet rs = null;
        PreparedStatement psFileQuery = null;
        PreparedStatement psDeleteQuery = null;

        try {
            psFileQuery = prepareStatement("SELECT count(id) count from PICTURE_VERSION where picture_file_id = ?;");
            psFileQuery.setInt(1,pictureFileId);
            rs = psFileQuery.executeQuery();

            int count = 0;
            while(rs.next()) {
                count = rs.getInt("count");
            }

            if (count == 0) {
                psDeleteQuery = prepareStatement("DELETE from PICTURE_FILES where id = ?;");
                psDeleteQuery.setInt(1,pictureFileId);
                psDeleteQuery.addBatch();
                psDeleteQuery.executeBatch();
            }
        } finally {
            closeQueryAndResult(rs, psFileQuery);
            closeQueryAndResult(null, psDeleteQuery);
        }
    }

    /**
     * deletes a picture with all its fields like referenced files and groups and location relation (intersect) if not shared.
     * @param picture information object with formally created timestamp as identification of picture
     * @throws Exception
     */
    public synchronized void deletePicture(PictureInfo picture) throws Exception {

        // The picture is reloaded by its creation timestamp; a null id means nothing is deleted.
        picture = getPictureInfo(picture.getCreatedTimestamp());
        if (picture.getId() != null) { deletePicture(picture.getId()); }
    }

    /**
     * deletes a picture with all its fields like referenced files and groups and location relation (intersect) if not shared.
     * @param pictureId id of picture details to be deleted
     * @throws Exception
     */
    public synchronized void deletePicture(int pictureId) throws Exception {
        PictureInfo picture = getPictureInfo(pictureId);

        if (picture != null) {
            //delete intersect to Location
            deleteLocationIntersectOfPictureInfo(picture, true);

            //first of all delete dependent items
            deletePictureVersions(picture);

            //delete Files if the last one is deleted - method does it automatically
            for (Picture version: picture.getPictureVersionsAll()) {
                deletePictureFile(version.getFileId());
            }

            //delete PictureInfo itself
            deletePictureInfo(picture, true);

            // Committed per picture, so in deleteLocation each picture and map is already
            // committed even if a later step fails.
            commit();
        }
    }

    /**
     * delete a map with all its fields like files and groups if not shared.
     * @param map
     * @throws Exception
     */
    public synchronized void deleteMap(MapInfo map) throws Exception {
        // The map is reloaded by its creation timestamp; a null id means nothing is deleted.
        map = getMapInfo(map.getCreatedTimestamp());
        if (map.getId() != null) { deleteMap(map.getId()); }
    }

    /**
     * delete a map with all its fields like files and groups if not shared.
     * @param mapId id of map details to be deleted
     * @throws Exception
     */
    public synchronized void deleteMap(int mapId) throws Exception {
        MapInfo map = getMapInfo(mapId);
        // Maps already marked deleted are skipped. Pictures have no such check.
        if (map != null && !map.isDeleted()) {
            //delete intersect to Location
            deleteLocationIntersectOfMapInfo(map, true);

            //first of all delete dependent items
            deleteMapVersions(map);

            //delete Files if the last one is deleted - method does it automatically
            for (DbMap version: map.getMapVersionsAll()) {
                deleteMapFile(version.getFileId());
            }

            //delete MapInfo itself
            deleteMapInfo(map, true);
            commit();
        }
    }

    /**
     * deletes the specified loaction and all assigned pictures and maps from database and all which is not used by other instances.
     * @param locationId
     * @throws Exception
     */
    public synchronized void deleteLocation(int locationId) throws Exception {

        //delete all belonging maps and their assigned files
        for (MapInfo map: getMapInfosForLocation(locationId, true)) {
            // Each deleteMap and deletePicture call commits on its own, so a failure later in this
            // loop leaves the earlier deletions committed.
            deleteMap(map.getId());
        }

        //delete all belonging pictures and their assigned files
        for (PictureInfo picture: getPictureInfosForLocation(locationId, true)) {
            deletePicture(picture.getId());
        }

        Location location = getLocation(locationId);
        // Runs after all maps and pictures of the location are handled, and the final commit
        // covers this update.
        updateLocation(location, true);

        commit();
    }

    // SAVE TO DATABASE ************************************************

    /**
     * Saves the given PositionTrack to the database.
     *
     * @param positionTrack
     * @param create        passed on to the track when its positions are saved.
     * @return true if ok and false if db failed
     */
    public synchronized boolean savePositionTrack(PositionTrack positionTrack, boolean create) {
        boolean result = false;

        // Saving needs a location id in the DB state; without one nothing is written and false is
        // returned.
        Integer locationId = this.state.getLocationId();
        if (locationId != null) {
            Location locationDb = getLocation(locationId);

            Track track = new Track(this, null, null, positionTrack.getDeviceId());
            track.setLocation(locationDb);
            track.enableDb();
            // create is passed on unchanged; the result of the track's save is returned as is.
            result = track.setPositionTrack(positionTrack, create);

        } else {
            log.error("track cannot be saved, DB state does not contain a location ID.");
        }

        return result;
    }public synchronized boolean deletePositionTrack(Track track) {
        return deletePositionTrack(track.getTrackTimeStamp(), track.getCreatedFrom());
    }

    /**
     * delete the positions for the given timestamp.
     * @param trackTime
     * @return
     */
    public synchronized boolean deletePositionTrack(Date trackTime, UUID createdFrom) {
        boolean result = false;

        try {
            deleteTrack(trackTime, createdFrom);
            commit();
            result = true;
        } catch (SQLException e) {
            // A failure in deleteTrack or in the commit rolls back both the position delete and
            // the deleted flag, and returns false.
            rollback();
            e.printStackTrace();
        }

        return result;

    }

    /**
     * deletes the data of a track belonging to the given track time and created from device identification.
     * It does not delete the TrackInfo itself but only sets it as deleted.
     **
     * @param trackTime
     * @param createdFrom
     * @throws SQLException
     */
    private void deleteTrack(Date trackTime, UUID createdFrom) throws SQLException {
        // Without both keys there is nothing to identify, so the method returns without touching
        // the track info either.
        if (trackTime == null || createdFrom == null) {
            return;
        }

       	ResultSet rs = null;
        PreparedStatement psFileQuery = null;
        PreparedStatement psDeleteQuery = null;

        try {
            psFileQuery = prepareStatement("SELECT count(tracktime) count from track_info where tracktime = ? and created_from = '" + createdFrom +  "' and deleted is null;");
            psFileQuery.setTimestamp(1, new Timestamp(trackTime.getTime()));
            rs = psFileQuery.executeQuery();

            int count = 0;
            while(rs.next()) {
                count = rs.getInt("count");
            }

            // Positions are removed only while an undeleted track_info row exists for this time
            // and creator.
            if (count > 0) {
                psDeleteQuery = prepareStatement("DELETE from positions where tracktime = ? and created_from = '" + createdFrom +  "';");
                psDeleteQuery.setTimestamp(1, new Timestamp(trackTime.getTime()));
                psDeleteQuery.addBatch();
                psDeleteQuery.executeBatch();
            }
        } finally {
            closeQueryAndResult(rs, psFileQuery);
            closeQueryAndResult(null, psDeleteQuery);
            // This runs in finally, so the track info is marked deleted even when no undeleted
            // info was found or the position delete threw. A repeated call skips the position
            // delete, since the count only sees rows with deleted null, but it still overwrites
            // the deleted timestamp.
            this.setTrackInfoDeleted(trackTime, createdFrom, true);
        }
    }

    /**
     * set the track info as deleted.
     **
     * @param trackTime
     * @param createdFrom
     * @param delete if to set as deleted or undeleted.
     * @throws SQLException
     */
    private void setTrackInfoDeleted(Date trackTime, UUID createdFrom, boolean delete) throws SQLException {

        // The timestamp is taken before the null check; it is used only when delete is true.
        // delete=false writes null, which makes the row visible again to the deleted-is-null
        // queries.
        Date date = new Date();

        if (trackTime == null || createdFrom == null) {
            return;
        }

        PreparedStatement psDeleteQuery = null;

        try {
            psDeleteQuery = prepareStatement("UPDATE track_info SET " +
                    " deleted = ? where tracktime = ? and created_from = '" + createdFrom +  "';");

            if (delete) {
                psDeleteQuery.setTimestamp(1,new Timestamp(date.getTime()));
            } else {
                psDeleteQuery.setTimestamp(1, null);
            }
            psDeleteQuery.setTimestamp(2, new Timestamp(trackTime.getTime()));

            psDeleteQuery.executeUpdate();

        } finally {
            closeQueryAndResult(null, psDeleteQuery);
        }
    }


    //POI

    public synchronized List<POI> getPoisOfCategory(PoiCategory poiCategory) throws SQLException {
        return POI.getInstances(poiCategory);
    }

    /**
     * Runs one query that ranks POIs by how many label, category, description or additional-info
     * matches they have, and stores the ranked results on q. In the shown code it always returns
     * true; SQL errors propagate instead.
     */
    public synchronized boolean searchPois(POIQuery q) throws SQLException {

        boolean retVal = true;
        long start = System.currentTimeMillis();
        ArrayList<POIQueryResult> results = new ArrayList<POIQueryResult>();

        // Maps "and" (any case) or "&&" to " and "; anything else, including null or blank, gives
        // " or ".
        String delimiter =  sqlConcatenation(q.getConcatenaton());
        String terms = "";
        List<String> prefixParams = new ArrayList<String>();
        List<String> containsParams = new ArrayList<String>();
        boolean matchAll = false;
        String searchTermPoiPrefix = "";
        String searchTermCategoryPrefix = "";
        String searchTermPoiContains = "";
        String searchTermCategoryContains = "";
        String searchTermDescription = "";


        for (String term: q.getTerms()) {
            terms += term;
            prefixParams.add(term + "%");
            containsParams.add("%" + term + "%");
            String orContains = (searchTermPoiContains == "")?"":delimiter;
            String orBegin = (searchTermPoiContains == "")?"":" or ";

            // The first term gets no leading joiner because the fragments are still empty. Later
            // contains and description terms are joined by the user-chosen delimiter, while prefix
            // fragments are always joined with " or ".
            orContains = (searchTermDescription == "")?"":delimiter;

            searchTermPoiPrefix += orBegin + "upper(q.label) like upper(?)";
            searchTermCategoryPrefix += orBegin + "upper(pois.label) like upper(?)";
            searchTermPoiContains += orContains + "upper(q.label) like upper(?)";
            searchTermCategoryContains += orContains + "upper(pois.label) like upper(?)";
            searchTermDescription += orContains + "upper(q.description) like upper(?)";
        }

        // The terms are joined with no separator before this test, so only a single wildcard term
        // or terms that are all empty switch to match-all. Two terms "*" and "*" give "**" and do
        // not.
        if (terms.equals("*")
            || terms.equals("?")
            || terms.equals("%")
            || terms.equals("")) {
            searchTermPoiContains = " 1=1 ";
            searchTermDescription = " 1=1 ";
            matchAll = true;
        }
        // When matchAll is set, the poi-contains and description fragments are the literal " 1=1 "
        // with no placeholders, so an empty list is bound for them. The category-contains and
        // prefix fragments keep their placeholders and still get containsParams and prefixParams.
        // For example, the single term "*" binds "%*%" and "*%" there and nothing else.
        List<String> poiContainsParams = matchAll ? new ArrayList<String>() : containsParams;


        ResultSet rs = null;
        PreparedStatement ps = null;

        try {

            String sel;

            // interest is the sum of five counts (category label contains, category label
            // contains, additional info contains, and both prefix variants), so a POI hit by
            // several terms or sources ranks higher. searchterm concatenates the matching texts
            // separated by "; ".
            sel = "SELECT pois.id  id, (SELECT count(a.label) from poi a where a.id = pois.id and (" + searchTermCategoryContains + ")) " +
                  "+ (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + "))" +
                  "+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and (" + searchTermPoiContains +  ")) " +
                  "+ (SELECT count(q.label) from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiPrefix + "))" +
                  "+ (SELECT count(q.label) from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and q.function_id = 1 and (" + searchTermPoiPrefix +  "))  interest, " +
                  " CONCAT " +
                  "(" +
                  "(SELECT a.label from poi a where a.id = pois.id and (" + searchTermCategoryContains + ")) , " +
                  "'; ' , " +
                  "(SELECT q.label from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + ")) , " +
                  "'; ' , " +
                  "(SELECT q.description from poi a, poi_category q, screen_element pc  where a.id = pois.id and a.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermDescription + ")) , " +
                  "'; ' , " +
                  "(SELECT GROUP_CONCAT(DISTINCT q.label ORDER BY i.poi_id SEPARATOR '; ') from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.id = pois.id and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and (" + searchTermPoiContains + ") GROUP BY i.poi_id )" +
                  ") " +
                  "searchterm " +
                  "from (" +
                    "SELECT DISTINCT id, label, description from ( " +
                        "SELECT q.id id, q.label label, q.description description from poi q where q.deleted is NULL and (" + searchTermPoiContains + ")  union  " +
                        "SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermPoiContains + ")  union  " +
                        "SELECT p.id id, p.label label, p.description description from poi p, poi_category q, screen_element pc where p.deleted is NULL and p.id = pc.poi_id and pc.ooi_category_id = q.id and (" + searchTermDescription + ")  union  " +
                        "SELECT i.poi_id id, p.label label, p.description description from poi p, poi_additional_info_intersect i, additional_info q where q.function_id = 1 and p.deleted is NULL and p.id = i.poi_id and q.id = i.additional_info_id and (" + searchTermPoiContains + ")  )" +
                        "  order by label, description) pois order by interest desc, label";

            // Placeholders are bound strictly in the order they appear in the SQL text, so every
            // bindLikeParams call below must match one condition fragment above, in sequence. The
            // order is category-contains, poi-contains twice, prefix twice, then
            // category-contains, poi-contains, description and poi-contains inside CONCAT, then
            // poi-contains, poi-contains, description and poi-contains in the union. Reordering or
            // adding a fragment without changing this list shifts every later parameter.
            ps = prepareStatement(sel);
            int idx = 1;
            idx = bindLikeParams(ps, idx, containsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, prefixParams);
            idx = bindLikeParams(ps, idx, prefixParams);
            idx = bindLikeParams(ps, idx, containsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            idx = bindLikeParams(ps, idx, poiContainsParams);
            bindLikeParams(ps, idx, poiContainsParams);
            rs = ps.executeQuery();

            while (rs.next()) {
                int id = rs.getInt("id");
                int interest = rs.getInt("interest");
                String searchterm = rs.getString("searchterm");

                POI poi = POI.getInstance(id);
                POIQueryResult r = new POIQueryResult(poi, interest, searchterm);

                // Ids for which POI.getInstance yields null are left out, so the result may hold
                // fewer rows than the query returned.
                if (poi != null) {
                    results.add(r);
                }
            }
        } finally {
            closeQueryAndResult(rs, ps);
        }

        q.setPoiResult(results);

        long end = System.currentTimeMillis() - start;

        log.info("search completed (" + end + "ms): " + q.toString());

        return retVal;
    }

    private static String sqlConcatenation(String concatenation) {
        String c = concatenation == null ? "" : concatenation.trim();
        return (c.equalsIgnoreCase("and") || c.equals("&&")) ? " and " : " or ";
    }

    private static int bindLikeParams(PreparedStatement ps, int index, List<String> values) throws SQLException {
        for (String v : values) {
            ps.setString(index++, v);
        }
        return index;
    }


    // AOS ***************************************

    public synchronized List<ValueOccurence> computeAdditionalInfoLabelFrequency(AddInfoFunction...functions) {
        List<ValueOccurence> retVal = new ArrayList<ValueOccurence>();
        ResultSet countRs = null;
        PreparedStatement countSt = null;
        try {
            // Labels are grouped over the given functions and ordered by count, most frequent
            // first. A SQL failure is logged and rethrown as SqlLoadingException.
            String statement = "SELECT label, count(*) count FROM additional_info "+
                    "WHERE function_id " + AbstractDbItem.createInClause(functions) + " "+
                    "GROUP BY label "+
                    "ORDER BY count DESC";
            countSt = prepareStatement(statement);
            countRs = countSt.executeQuery();
            while(countRs.next()) {
                String label = countRs.getString("label");
                int count = countRs.getInt("count");
                retVal.add( new ValueOccurence(label,count) );
            }
        }catch(SQLException e) {
            log.error("could not count frequcence of additional_info labels with functions: "+functions,e);
            throw new SqlLoadingException(e);
        }finally{
            getInstance().closeQueryAndResult(countRs, countSt);
        }

        return retVal;
    }

    // NEUTRAL MODEL ***************************************

    public List<MimeType> getMimeTypeList() throws SQLException {
        return MimeType.getInstances();
    }
    public List<FileFunction> getFileFunctions() throws SQLException {
        return FileFunction.getInstances();
    }
    public List<AddInfoFunction> getAddInfoFunctionList() throws SQLException {
        return AddInfoFunction.getInstances();
    }
    public List<PoiActionType> getPoiActionList() throws SQLException {
        return PoiActionType.getInstances();
    }


    // Edge Type AOS ***************************************

    public boolean saveGraph(Graph e) throws Exception{
        return e.save();
    }

    public boolean deleteGraph(Graph e) throws SQLException{
        return e.delete();
    }
    public List<Graph> getGraphs() throws SQLException {
        return Graph.getInstances();
    }

    public List<PoiStatusType> getPoiStatusList() throws SQLException{
        return PoiStatusType.getInstances();
    }

    //OTHERS

    public boolean isAlive() {
        return true;
    }

    public enum PositionStatus {
        SAVED, IGNORED, FAILED
    }

    /** contains the information and functionality about the amount of occurence of one string value.*/
    public static class ValueOccurence implements Comparable<ValueOccurence> {
        private final String value;
        private final int occurrence;
        public ValueOccurence(String value, int occurrence) {
            this.value = value;
            this.occurrence = occurrence;
        }
        public int getOccurence() {
            return occurrence;
        }
        public String getValue() {
            return value;
        }
        /**
         * Orders by occurrence ascending only. Two entries with equal counts compare as 0 even
         * when their values differ.
         */
        @Override
        public int compareTo(ValueOccurence o) {
            if (this.occurrence < o.occurrence) return -1;
            if (this.occurrence == o.occurrence) return 0;
            else return 1;
        }
    }
}
