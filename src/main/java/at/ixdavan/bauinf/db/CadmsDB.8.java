package at.ixdavan.bauinf.db;

import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CadmsDB implements StatementProvider
{
    private static final Logger log = Logger.getLogger(CadmsDB.class);

    /**
     * Upper bound on the rows taken per result kind in searchForAll. At 0, no pictures, maps or
     * locations are collected.
     */
    private int maxLines;

    /**
     * The intersection rows are removed before the versions because their delete finds them
     * through a subquery on picture_version. If the versions were deleted first, that subquery
     * would match nothing and the links would stay behind.
     */
    private void deletePictureVersions(PictureInfo _info) throws SQLException
    {
        Integer pictureInfoId = _info.getId();
        if (pictureInfoId != null)
        {
            deleteGeoInformationPictureIntersection(pictureInfoId);
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(id) count from picture_version where pictures_id = ?;");
                pVersionStmt.setInt(1, pictureInfoId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                // The delete runs only when the count shows matching rows. With a null id the
                // whole method does nothing.
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from picture_version where pictures_id = ?;";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, pictureInfoId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    private void deleteGeoInformationPictureIntersection(Integer picturesId) throws SQLException
    {
        if (picturesId != null)
        {
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(g.id) count from geoinformation g, geo_picture_version_inter i"
                        + " where g.id = i.geo_info_id and i.picture_version_id in "
                        + "(select id from picture_version where pictures_id = ?);");
                pVersionStmt.setInt(1, picturesId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from geo_picture_version_inter where picture_version_id in "
                            + "(select id from picture_version where pictures_id = ?);";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, picturesId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();
                    // Once this picture's links are gone, geoinformation rows that no longer have
                    // any link are purged across all pictures, not only those that belonged to
                    // this one.
                    deleteGeoInformationNoIntersection();
                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    /**
     * Removes every geoinformation row that is not referenced from geo_picture_version_inter,
     * whatever picture it came from.
     */
    private void deleteGeoInformationNoIntersection() throws SQLException
    {
        PreparedStatement pVersionStmt = null;
        ResultSet pVersionRslt = null;
        PreparedStatement removeVersionStmt = null;
        try
        {
            pVersionStmt = prepareStatement("SELECT count(id) count from geoinformation where id not in "
                    + "(select geo_info_id from geo_picture_version_inter);");
            pVersionRslt = pVersionStmt.executeQuery();
            int count = 0;
            while (pVersionRslt.next())
            {
                count = pVersionRslt.getInt("count");
            }
            if (count > 0)
            {
                String removeVersionStmtSt = "DELETE from geoinformation where id not in "
                        + "(select geo_info_id from geo_picture_version_inter);";
                removeVersionStmt = prepareStatement(removeVersionStmtSt);
                removeVersionStmt.addBatch();
                removeVersionStmt.executeBatch();

            }
        }
        finally
        {
            closeQueryAndResult(pVersionRslt, pVersionStmt);
            closeQueryAndResult(null, removeVersionStmt);
        }
    }

    /**
     * Map versions have no geoinformation links here, so only map_versions rows are deleted.
     */
    private void deleteMapVersions(MapInfo _info) throws SQLException
    {
        Integer mapInfoId = _info.getId();
        if (mapInfoId != null)
        {
            PreparedStatement pVersionStmt = null;
            ResultSet pVersionRslt = null;
            PreparedStatement removeVersionStmt = null;
            try
            {
                pVersionStmt = prepareStatement("SELECT count(id) count from map_versions where maps_id = ?;");
                pVersionStmt.setInt(1, mapInfoId);
                pVersionRslt = pVersionStmt.executeQuery();
                int count = 0;
                while (pVersionRslt.next())
                {
                    count = pVersionRslt.getInt("count");
                }
                if (count > 0)
                {
                    String removeVersionStmtSt = "DELETE from map_versions where maps_id = ?;";
                    removeVersionStmt = prepareStatement(removeVersionStmtSt);
                    removeVersionStmt.setInt(1, mapInfoId);
                    removeVersionStmt.addBatch();
                    removeVersionStmt.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(pVersionRslt, pVersionStmt);
                closeQueryAndResult(null, removeVersionStmt);
            }
        }
    }

    /**
     * A Picture is linked through getPicturesId and a PictureInfo through getId. Both lead to the
     * same location_picture_intersect.picture_id.
     */
    public synchronized void setPictureLocation(Picture p, Location l) throws Exception
    {
        setPictureLocation(p.getPicturesId(), l.getId());

    }

    public synchronized void setPictureLocation(PictureInfo p, Location l) throws Exception
    {
        setPictureLocation(p.getId(), l.getId());
    }

    /**
     * A link is inserted only when the picture has no location yet. An existing link is kept and
     * not replaced, so calling this again with another location has no effect. Nothing happens
     * when either id is null.
     */
    private void setPictureLocation(Integer pictureId, Integer locationId) throws Exception
    {
        Date d = new Date();
        if ((locationId != null) && (pictureId != null))
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            PreparedStatement insertPs = null;

            try
            {
                ps = prepareStatement(
                        "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                ps.setInt(1, pictureId);

                results = ps.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                // The count and the insert are separate statements. They are kept together only by
                // the synchronized public callers on this instance.
                if (count == 0)
                {
                    String sql = "INSERT INTO location_picture_intersect (  location_id, picture_id"
                            + ", created)  VALUES(?,?,?);";
                    insertPs = prepareStatement(sql);
                    insertPs.setInt(1, locationId);

                    insertPs.setInt(2, pictureId);

                    // The created timestamp is taken once, when the method is entered, and not
                    // when the row is written.
                    insertPs.setTimestamp(3, new Timestamp(d.getTime()));
                    insertPs.addBatch();
                    insertPs.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
                closeQueryAndResult(null, insertPs);
            }
        }
    }

    /**
     * The location is looked up by date through getLocationId, and the call does nothing if that
     * gives null.
     */
    private void setPictureLocation(Integer picturesId, Date location) throws Exception
    {
        Integer locationId = getLocationId(location);
        setPictureLocation(picturesId, locationId);

    }

    /**
     * Removes every location link of the picture. The delete runs only when the count finds at
     * least one link.
     */
    public synchronized void deletePictureLocations(Picture im) throws Exception
    {
        Integer imagesId = im.getPicturesId();
        if (imagesId != null)
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {

                PreparedStatement countPs = prepareStatement(
                        "SELECT count(location_id) count from location_picture_intersect where picture_id = ?;");
                countPs.setInt(1, imagesId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count > 0)
                {

                    String sql = "DELETE from location_picture_intersect where picture_id = ?;";
                    ps = prepareStatement(sql);
                    ps.setInt(1, imagesId);
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }
    }

    public synchronized void deleteMapLocations(DbMap im) throws Exception
    {
        Integer imagesId = im.getMapsId();

        if (imagesId != null)
        {

            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {

                PreparedStatement countPs = prepareStatement("SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                countPs.setInt(1, imagesId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count > 0)
                {

                    String sql = "DELETE from location_map_intersect where map_id = ?;";
                    ps = prepareStatement(sql);
                    ps.setInt(1, imagesId);
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }

    }

    public synchronized void setMapLocation(DbMap im, Location l) throws Exception
    {
        setMapLocation(im.getMapsId(), l.getId());
    }

    public synchronized void setMapLocation(MapInfo im, Location l) throws Exception
    {
        setMapLocation(im.getId(), l.getId());
    }

    /**
     * Same rule as for pictures: the first location linked to a map stays, and later calls add
     * nothing.
     */
    private void setMapLocation(Integer mapInfoId, Integer locationId) throws Exception
    {
        Date d = new Date();
        if ((locationId != null) && (mapInfoId != null))
        {
            PreparedStatement ps = null;
            ResultSet results = null;
            try
            {
                PreparedStatement countPs = prepareStatement(
                        "SELECT count(location_id) count from location_map_intersect where map_id = ?;");
                countPs.setInt(1, mapInfoId);

                results = countPs.executeQuery();
                int count = 0;
                while (results.next())
                {
                    count = results.getInt("count");
                }
                if (count == 0)
                {
                    String sql = "INSERT INTO location_map_intersect (  location_id, map_id"
                            + ", created)  VALUES(?,?,?);";
                    ps = prepareStatement(sql);
                    ps.setInt(1, locationId);

                    ps.setInt(2, mapInfoId);

                    ps.setTimestamp(3, new Timestamp(d.getTime()));
                    ps.addBatch();
                    ps.executeBatch();

                }
            }
            finally
            {
                closeQueryAndResult(results, ps);
            }
        }

    }

    private void setMapLocation(Integer mapsId, Date location) throws Exception
    {
        Integer locationId = getLocationId(location);
        setMapLocation(mapsId, locationId);
    }

    public synchronized DBQuery searchForAll(DBQuery query)
    {
        // By default only locations linked to at least one map or picture are returned.
        boolean include_unlinked = false;
        return searchForAll(query, include_unlinked);
    }

    /**
     * Each search term becomes a case-insensitive substring match through upper() on both sides
     * and surrounding % signs. The term clauses are joined with " or ", so a row matches if any
     * term matches.
     */
    public synchronized DBQuery searchForAll(DBQuery query, boolean _include_unlinked)
    {
        String filtrLabelA = " 1=1 ";
        String filtrLabelB = "";
        String filtrLabelL = "";
        String filtrLabelM = "";
        String filtrLabelP = "";
        String filtrDescA = "";
        String filtrLocA = "";
        String str = "";
        // the terms are bound as parameters, one per placeholder in each filter
        List<String> likeTerms = new ArrayList<String>();
        for (String term : query.getTerms())
        {
            str = str + term;
            likeTerms.add("%" + term + "%");
            // The separator is left out only while a filter still holds its initial "" literal.
            // The check compares references, and after the first append the string is a new
            // object, so every later term gets " or ".
            String addedLoc = filtrLocA == "" ? "" : " or ";
            String addedDesc = filtrDescA == "" ? "" : " or ";
            String addedLabel = filtrLabelB == "" ? "" : " or ";
            filtrLabelB += addedLabel + "upper(label) like upper(?)";
            filtrDescA += addedDesc + "upper(description) like upper(?)";
            filtrLocA += addedLoc + "upper(location) like upper(?)";

            // The label, mlabel and plabel filters grow in step, one clause per term, so the
            // separator worked out from filtrLabelL also fits the other two.
            addedLabel = filtrLabelL == "" ? "" : " or ";
            filtrLabelL += addedLabel + "upper(label) like upper(?)";
            filtrLabelM += addedLabel + "upper(mlabel) like upper(?)";
            filtrLabelP += addedLabel + "upper(plabel) like upper(?)";

        }
        // str is all terms joined, so a lone wildcard or no terms at all (also several empty
        // terms) turns every filter into " 1=1 " and matches everything. likeTerms is cleared so
        // that no parameters are bound, since those filters no longer contain placeholders.
        if (str.equals("*") || str.equals("?") || str.equals("%") || str.equals(""))
        {
            filtrLabelA = " 1=1 ";
            filtrLabelB = filtrLabelL = filtrLabelM = filtrLabelP = filtrLocA = " 1=1 ";
            likeTerms.clear();
        }
        else
        {
            // The picture and map queries filter on label through filtrLabelA, which reuses the
            // per-term label clauses built in filtrLabelB.
            filtrLabelA = filtrLabelB;
        }
        if (query != null)
        {
            ResultSet imagesRslt = null;
            ResultSet mapsRslt = null;
            ResultSet locationsRslt = null;

            PreparedStatement imagesStmt = null;
            PreparedStatement mapsStmt = null;
            PreparedStatement locationsStmt = null;

            try
            {
                String imagesStmtSt = "SELECT * from (" + "SELECT p.id, p.label labelA, p.description descA, p.label label , "
                        + "(select l.label from location l, location_picture_intersect i where l.id = i.location_id and i.picture_id = p.id) location, deleted from "
                        + "picture_info p " + ") where (" + filtrLabelA + " or " + filtrLocA + " ) and deleted is null order by label";
                imagesStmt = prepareStatement(imagesStmtSt);
                // Two term-based groups here, filtrLabelA then filtrLocA, so the terms are bound
                // twice in that order.
                bindLikeTerms(imagesStmt, likeTerms, 2);
                imagesRslt = imagesStmt.executeQuery();
                int imagesCount = 0;
                // Each result kind is capped at maxLines rows. Rows past the cap are read by
                // next() but dropped.
                while ((imagesRslt.next()) && (imagesCount < this.maxLines))
                {
                    int id = imagesRslt.getInt("id");

                    PictureInfo picInf = new PictureInfo(Integer.valueOf(id), imagesRslt.getString("labelA"), imagesRslt.getString("descA"), null, null, null, null, null);

                    query.addPictureResult(id, picInf);
                    imagesCount++;
                }

                String mapsStmtSt =
                        "SELECT * from (" + "SELECT p.id, p.label labelA, p.description descA, p.label label , (select l.label from location l, location_map_intersect i where l.id = i.location_id and i.map_id = p.id) location, deleted from "
                                + "map_info p " + ") where (" + filtrLabelA + " or " + filtrLocA + " ) and deleted is null order by label";
                mapsStmt = prepareStatement(mapsStmtSt);
                bindLikeTerms(mapsStmt, likeTerms, 2);
                mapsRslt = mapsStmt.executeQuery();
                int mapsCount = 0;
                while ((mapsRslt.next()) && (mapsCount < this.maxLines))
                {
                    int i = mapsRslt.getInt("id");

                    MapInfo me = new MapInfo(Integer.valueOf(i), mapsRslt.getString("labelA"), mapsRslt.getString("descA"), null, null, null, null, null);

                    query.addMapResult(i, me);
                    mapsCount++;
                }

                // unless unlinked locations are wanted, only locations linked to a map or picture are returned
                String locationsStmtSt = "SELECT * from " + "(SELECT l.deleted lDeleted, l.id, l.label, l.description, " + "(l.label ||' ('|| l.description ||')') labelDesc "
                        + ", m.id mid, m.label mlabel, m.description mdesc" + ", p.id pid, p.label plabel, p.description pdesc " + " from " + " location l "
                        + "left outer join location_picture_intersect as pl on pl.location_id = l.id " + "  "
                        + "left outer join location_map_intersect as ml on ml.location_id = l.id " + "  " + "left outer join picture_info as p on pl.picture_id = p.id " + "  "
                        + "left outer join map_info as m on ml.map_id = m.id " + " " + ") " + "a where (" + filtrLabelL + " or " + filtrLabelM + " or " + filtrLabelP + ") and "
                        + "(lDeleted IS NULL) and " + (!_include_unlinked
                                ? "((select count(location_id) from location_map_intersect where location_id = id and deleted is null) > 0"
                                        + " or (select count(location_id) from location_picture_intersect where location_id = id and deleted is null) > 0)"
                                : "(1=1)")
                        + " order by id, mid, pid";
                locationsStmt = prepareStatement(locationsStmtSt);
                // Three term-based groups, filtrLabelL, filtrLabelM and filtrLabelP, so the terms
                // are bound three times. The unlinked-location condition adds no placeholders.
                bindLikeTerms(locationsStmt, likeTerms, 3);

                locationsRslt = locationsStmt.executeQuery();
                HashMap<Integer, Location> locations = new HashMap<Integer, Location>();
                while ((locationsRslt.next()) && (mapsCount < this.maxLines))
                {
                    Integer locationId = Integer.valueOf(locationsRslt.getInt("id"));

                    // The outer joins return one row per linked map and picture combination for a
                    // location. Ordering by id and keying this map on the id merges those rows
                    // into one Location that gathers all its maps and pictures.
                    Location l = (Location)locations.get(locationId);
                    if (l == null)
                    {
                        l = getLocation(locationId, false);
                        locations.put(l.getId(), l);
                    }

                    // getString is used to detect a missing join partner, because getInt would
                    // return 0 for a NULL mid instead of showing that there is no map.
                    if (locationsRslt.getString("mid") != null)
                    {
                        int id = locationsRslt.getInt("mid");
                        MapInfo me = new MapInfo(Integer.valueOf(id), locationsRslt.getString("mlabel"), locationsRslt.getString("mdesc"), null, null, null, null, null);

                        l.addMapInfo(me);
                    }
                    if (locationsRslt.getString("pid") != null)
                    {
                        int id = locationsRslt.getInt("pid");
                        PictureInfo picInfo = new PictureInfo(Integer.valueOf(id), locationsRslt.getString("plabel"), locationsRslt.getString("pdesc"), null, null, null, null, null);

                        l.addPictureInfo(picInfo);
                    }

                }
                for (Location l : locations.values())
                    query.addLocationResult(l.getId(), l);

            }
            catch (SQLException e)
            {
                log.error("SQL stmt failed", e);
            }
            finally
            {
                closeQueryAndResult(imagesRslt, imagesStmt);
                closeQueryAndResult(mapsRslt, mapsStmt);
                closeQueryAndResult(locationsRslt, locationsStmt);

            }
        }
        return query;
    }

    /**
     * Delegates with both extra flags set to false.
     */
    public synchronized DBQuery searchForLocation(DBQuery query, boolean _only_located_images)
    {
        return searchForLocation(query, _only_located_images, false, false);
    }

    /**
     * Binds the same LIKE patterns once per filter group, in the order the groups appear in the
     * SQL, because each group holds one placeholder per term. With terms "a" and "b" and
     * filterCount 2, indexes 1 to 4 get "%a%", "%b%", "%a%", "%b%". filterCount must match the
     * number of term-based groups in the statement, or binding runs short or past the
     * placeholders.
     */
    private static void bindLikeTerms(PreparedStatement stmt, List<String> likeTerms, int filterCount) throws SQLException
    {
        int index = 1;
        for (int f = 0; f < filterCount; f++)
        {
            for (String likeTerm : likeTerms)
            {
                stmt.setString(index++, likeTerm);
            }
        }
    }

}
