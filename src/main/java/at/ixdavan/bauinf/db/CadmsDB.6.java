package at.ixdavan.bauinf.db;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.utils.Coordinate;
import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CadmsDB implements StatementProvider {

  private static final Logger log = Logger.getLogger(CadmsDB.class);

  // __________________________________________________
  //  Query & insert stuff

  private UUID myIdentifier;





  /**
   * Stores the map information object in the db.
   * @param mapInfo the object to store
   * @return the id of the created entry
   * @throws Exception if an error occurs during storage
   */
  private Integer setMapInfo(final MapInfo mapInfo) throws Exception {
    Date createdTimeStamp = new Date();
    // The id is taken from the sequence before the insert, so it is known and returned without
    // reading the row back. A failed insert still consumes one sequence value.
    Integer id            = getNewSequenceValue("MAP_INFO_ID_SEQ");
    // The creator defaults to this instance's identifier and the timestamp defaults to the current
    // time. Values already set on mapInfo override both defaults.
    UUID    createdFrom   = myIdentifier;

    if (mapInfo.getCreatedTimestamp() != null) {
      createdTimeStamp = mapInfo.getCreatedTimestamp();
    }
    if (mapInfo.getCreatedFrom() != null) {
      createdFrom = mapInfo.getCreatedFrom();
    }
    PreparedStatement pstatement = null;

    try {
      pstatement = prepareStatement(
         "INSERT INTO map_info ("
       + "  ID,LABEL, DESCRIPTION, CREATED,CREATED_FROM"
       + ")  "
       + "VALUES(?,?,?,?,'" + createdFrom + "');"
      );

      pstatement.setInt(1, id);
      pstatement.setString(2, mapInfo.getLabel());
      pstatement.setString(3, mapInfo.getDescription());
      pstatement.setTimestamp(4, new Timestamp(createdTimeStamp.getTime()));

      // A single row is added to the batch and executed at once. Any SQLException propagates to
      // the caller after the statement is closed.
      pstatement.addBatch();
      pstatement.executeBatch();

    } finally {
      // No result set is opened for an insert, so only the statement is closed.
      closeQueryAndResult(null, pstatement);
    }

    return id;
  }












  /**
   * Returns true if a map which corresponds with the given id exists in the
   * database, false otherwise.
   * @param mapId the id to check for.
   * @return true if a map which corresponds with the given id exists in the
   *         database, false otherwise.
   */
  protected synchronized boolean existsMapInDb(final Integer mapId) {
    // The result starts at zero, so a null id, an empty result or a logged SQL error all report
    // false.
    Integer result = 0;
    if (mapId != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try
      {
        pstatement = prepareStatement("SELECT count(id) idcount from map_info where id = '"
                        + mapId + "'");

        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsMapInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }

    return result > 0;
  }

  /**
   * Returns true if a picture information object which corresponds with the given id exists
   * in the database, false otherwise.
   * @param picture the information object to check for.
   * @return true if a picture information object which corresponds with the given id exists
   *         in the database, false otherwise.
   */
  protected synchronized boolean existsPictureInfoInDb(final PictureInfo picture) {
    Integer result = 0;
    // The picture itself must not be null. Only its id may be null, which gives false.
    if (picture.getId() != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try
      {
        pstatement = prepareStatement("SELECT count(id) idcount from picture_info where id = '"
                        + picture.getId() + "'");

        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsPictureInfoInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }

    return result > 0;
  }

  /**
   * Returns true if a map with given md5sum exists in the database,
   * false otherwise.
   * @param md5sum the md5sum to check for.
   * @return true if a map with given md5sum exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsMapFile(final String md5sum) {
    // An md5sum that is null, unknown or whose lookup fails all count as not existing.
    return getMapFileId(md5sum) != null;
  }

  /**
   * Returns the id of the map with the given md5sum
   * @param md5sum the md5sum to check for.
   * @return the id of the map with the given md5sum
   */
  protected synchronized Integer getMapFileId(final String md5sum) {
    Integer result                = null;
    ResultSet rset                = null;
    PreparedStatement pstatement  = null;
    // A null md5sum skips the query and returns null.
    if (md5sum != null) {
      try {
        pstatement = prepareStatement("SELECT id from map_files where md5sum = ?");
        pstatement.setString(1, md5sum);
        rset = pstatement.executeQuery();
        // If several files share the md5sum, the id from the last row read is returned.
        while (rset.next()) {
          result = rset.getInt("id");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in getMapFile", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result;
  }

  /**
   * Returns true if a picture with given md5sum exists in the database,
   * false otherwise
   * @param md5sum the md5sum to check for.
   * @return true if a picture with given md5sum exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsPictureFile(final String md5sum) {
    return getPictureFileId(md5sum) != null;
  }

  /**
   * Returns the ID of the picture with given md5sum or null if a picture
   * with the given md5 sum does not exist in the database.
   * @param md5sum the md5sum to check for.
   * @return the id of the picture if a picture with given md5sum exists in the database,
   *         null if no picture with the given md5sum exists
   */
  protected synchronized Integer getPictureFileId(final String md5sum) {
    Integer result                = null;
    ResultSet rset                = null;
    PreparedStatement pstatement  = null;
    if (md5sum != null)
    {
      try
      {
        pstatement = prepareStatement("SELECT id from picture_files where md5sum = ?");
        pstatement.setString(1, md5sum);
        rset = pstatement.executeQuery();
        while (rset.next())
        {
          result = rset.getInt("id");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in getPictureFile", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result;
  }

  /**
   * Returns true if a picture with given id exists in the database,
   * false otherwise
   * @param picture the picture to check for.
   * @return true if a picture with given id exists in the database,
   *         false otherwise
   */
  protected synchronized boolean existsPictureVersionInDb(final Picture picture) {
    // The result starts at zero, so a null id or a failed query reports false. The picture
    // argument itself must not be null.
    Integer result = 0;
    if (picture.getId() != null) {
      ResultSet rset                = null;
      PreparedStatement pstatement  = null;
      try {
        pstatement = prepareStatement("SELECT count(id) idcount from picture_version where id = '"
                        + picture.getId() + "'");

        rset = pstatement.executeQuery();
        while (rset.next()) {
          result = rset.getInt("idcount");
        }
      } catch (SQLException e) {
        log.error("SQL statement failed in existsPictureVersionInDb", e);
      } finally {
        closeQueryAndResult(rset, pstatement);
      }
    }
    return result > 0;
  }












  /**
   * Returns the location and all sub-locations of it. All resulting locations
   * are already fully initialized.
   * @param location location to get the locations under.
   * @return a location store containing all locations
   * @throws SQLException if loading fails.
   */
  protected synchronized LocationStore getLocationWithSubLocations(final Location location) throws SQLException {
    LocationStore result = new LocationStore();
    // The given location comes first in the store, followed by its descendants.
    result.addLocation(location);
    for (Location sub : getLocationsSubLocations(location)) {
      result.addLocation(sub);
    }
    return result;
  }

  /**
   * Recursively collects all sub-locations of the given location, fully loaded.
   * @param location location to load the sub-locations from.
   * @return all sub-locations of the given location as list.
   * @throws SQLException if loading fails.
   */
  private ArrayList<Location> getLocationsSubLocations(final Location location) throws SQLException {
    ArrayList<Location> results = new ArrayList<Location>();
    // Children are stored as creation timestamps and resolved to ids here. Timestamps without a
    // matching id are skipped. The result is depth first, with each child followed by all of its
    // descendants. The recursion only ends if the child links form no cycle.
    for (Date date : location.getChildrenTimestamps()) {
      Integer id = getLocationId(date);
      if (id != null) {
        Location temp = getLocation(id, true);
        results.add(temp);
        for (Location tempLocation : getLocationsSubLocations(temp)) {
          results.add(tempLocation);
        }
      }
    }
    return results;
  }

  /**
   * Returns the entire locations list from the DB.
   * @return the entire locations list.
   * @throws SQLException if getting the locations fails
   */
  public synchronized LocationStore getLocationsAll() throws SQLException {
    // A null query selects every location. See getLocationsByString.
    LocationStore locationsAll = (LocationStore) getLocationsByString(null);
    return locationsAll;
  }

  /**
   * Returns the locations whose label or description contains one of the query terms.
   * @param dbQuery query holding the terms to search for; null selects all locations.
   * @return a location store with the matching locations.
   * @throws SQLException if getting the locations fails
   */
  public synchronized LocationStore getLocationsByString(final DBQuery dbQuery) throws SQLException {
    LocationStore   locationStore   = new LocationStore();
    PreparedStatement pstatement    = null;
    ResultSet rset                  = null;
    // Default is ALL
    DBQuery query;
    // A null query is replaced by an empty DBQuery, which falls into the select-all branch below.
    if (dbQuery == null) {
      query = new DBQuery();
    } else {
      query = dbQuery;
    }

    String whereClause    = " 1=1 ";
    String whereClauseORQ = "";
    String whereClauseAND = "";
    String whereClauseDes = "";
    String whereClauseLoc = "";
    String wholeQueryText = "";
    // search patterns bound to the placeholders of the label and description clauses
    ArrayList<String> patterns = new ArrayList<String>();
    boolean bindPatterns = false;

    // Each term is matched as a case-insensitive substring. A location matches if any term occurs
    // in its label or in its description.
    for (String term : query.getTerms()) {
      wholeQueryText += term;
      String andOR = whereClauseLoc == "" ? "" : " or ";
      String andOR2 = whereClauseDes == "" ? "" : " or ";
      whereClauseORQ += (whereClauseORQ == "" ? "" : " or ") + "upper(label) like upper(?)";
      whereClauseDes += andOR2 + "upper(description) like upper(?)";
      whereClauseLoc += andOR + "upper(location) like upper('%" + term + "%')";
      whereClauseAND += (whereClauseAND == "" ? "" : " and ") + "upper(label) like upper('%" + term + "%')";
      patterns.add("%" + term + "%");
    }
    // The check is made on all terms joined together, so no terms, a single "*", "?" or "%", or
    // terms that join to one of these select every location. The query then becomes " 1=1 or 1=1 "
    // and has no placeholders, so nothing may be bound.
    if (wholeQueryText.equals("*") || wholeQueryText.equals("?") || wholeQueryText.equals("%") || wholeQueryText.equals("")) {
      whereClauseDes  = " 1=1 ";
    } else {
      whereClause = whereClauseORQ;
      bindPatterns = true;
    }

    // With binding on, the statement holds one label placeholder per term followed by one
    // description placeholder per term. The order the patterns are bound below must match this.
    String get = "SELECT id from location where " + whereClause + " or " + whereClauseDes + " order by label, description";

    try {
      pstatement  = prepareStatement(get);
      // The pattern list is bound twice, first for the label clause and then for the description
      // clause. For the terms "a" and "b" that gives four parameters: "%a%", "%b%", "%a%", "%b%".
      if (bindPatterns) {
        int index = 1;
        for (String pattern : patterns) {
          pstatement.setString(index++, pattern);
        }
        for (String pattern : patterns) {
          pstatement.setString(index++, pattern);
        }
      }
      rset        = pstatement.executeQuery();
      while (rset.next()) {
        Integer id = rset.getInt("id");
        // Each id is loaded again with its full child information, so a search costs one location
        // load per matching row.
        locationStore.addLocation(getLocation(id, true));
      }
    } finally {
      closeQueryAndResult(rset, pstatement);
    }
    return locationStore;
  }


  /**
   * Returns a location item from the database which has the given id. If
   * the item does not exist or loading fails null is returned.
   * @param id id of the location to get.
   * @return location object corresponding with the given id.
   */
  public synchronized Location getLocation(final int id) {
    return getLocation(id, false);
  }

  /**
   * Returns a location item from the database which has the given id. If
   * the item does not exist or loading fails null is returned.
   * @param id id of the location to get.
   * @param full if set TRUE also the child information will be loaded completely.
   * @return location object corresponding with the given id.
   */
  public synchronized Location getLocation(final int id, final boolean full) {
    return getLocation(id, full, null);
  }

  /**
   * Loads a location by its id or, if a date is given, by its creation date.
   */
  protected synchronized Location getLocation(final Integer locationId, final boolean full, final Date lastModificationDate)  {
    Location location = null;
    ResultSet rset              = null;
    PreparedStatement pstatement = null;
    try {
      // A non-null date takes precedence and selects by the created column. The id is then ignored
      // and may be null. Without a date the id must not be null, because it is unboxed for setInt.
      if (lastModificationDate != null) {
        // Only select one
        String get =  "SELECT "
                + "id, "
                + "label, "
                + "type_id, "
                + "description, "
                + "created_from, "
                + "created, "
                + "modified_from, "
                + "modified, "
                + "local_origin_latitude, "
                + "local_origin_longitude "
                + "FROM location "
                + " WHERE created = ? ";

        pstatement = prepareStatement(get);
        pstatement.setTimestamp(1, new Timestamp(lastModificationDate.getTime()));
      } else {
        // Only select one
        String get =  "SELECT "
                + "id, "
                + "label, "
                + "type_id, "
                + "description, "
                + "created_from, "
                + "created, "
                + "modified_from, "
                + "modified, "
                + "local_origin_latitude, "
                + "local_origin_longitude "
                + "FROM location "
                + " WHERE id = ? ";

        pstatement = prepareStatement(get);
        pstatement.setInt(1, locationId);
      }

      rset = pstatement.executeQuery();
      // If several rows match, for example two locations with the same created timestamp, the last
      // row read is the one returned.
      while (rset.next()) {
        Integer     locationId_temp       = rset.getInt("id");
        String      label                 = rset.getString("label");
        Integer     locationTypeId        = rset.getInt("type_id");
        String      locationType          = getLocationType(locationTypeId);
        String      description           = rset.getString("description");

        Date        created               = sqlTimestampToDate(rset.getTimestamp("created"));
        UUID        createdFrom           = UUID.fromString(rset.getString("created_from"));

        Date        modified              = sqlTimestampToDate(rset.getTimestamp("modified"));
        String      modifiedStrin         = rset.getString("modified_from");
        UUID        modifiedFrom          = null;
        // modified_from may be null for a location that was never modified. It is parsed only when
        // present.
        if (modifiedStrin != null) {
          modifiedFrom = UUID.fromString(modifiedStrin);
        }
        Double latitde      = ResultSetWithObjects.getDouble(rset, "local_origin_latitude");
        Double longitude    = ResultSetWithObjects.getDouble(rset, "local_origin_longitude");

        Location loaded = new Location(
          locationId_temp,
          label,
          description,
          locationTypeId,
          locationType,
          created,
          createdFrom,
          modified,
          modifiedFrom,
          latitde,
          longitude
        );
        // Parent ids and parent timestamps are loaded even when full is false, so a light location
        // still knows its place in the hierarchy.
        loaded.addParents(getLocationParents(locationId_temp));
        loaded.addParentTimestamps(getLocationParentTimestamps(locationId_temp));

        // Children, map infos and picture infos are loaded only on request. The map and picture
        // infos are loaded with the same full flag.
        if (full) {
          loaded.addParentTimestamps(getLocationParentTimestamps(locationId_temp));
          loaded.addChildrenTimestamps(getLocationChildrenTimestamps(locationId_temp));
          loaded.addChildren(getLocationChildren(locationId_temp));
          loaded.addMapInfo(getMapInfosForLocation(locationId_temp, full));
          loaded.addPictureInfo(getPictureInfosForLocation(locationId_temp, full));
        }
        location = loaded;
      }
    } catch (SQLException e)  {
      log.error("SQL statement failed in getFile", e);
    } finally {
      closeQueryAndResult(rset, pstatement);
    }

    return location;
  }













  /**
   * Returns the location of a picture
   * @param creationDate picture creation date
   * @return location object
   */
  protected synchronized Location getLocationOfPicture(final Date creationDate) {
    return getLocationOfPicture(null, creationDate);
  }

  /**
   * Returns the location of a picture
   * @param pictureId picture id
   * @return location object
   */
  public synchronized Location getLocationOfPicture(final Integer pictureId) {
    return getLocationOfPicture(pictureId, null);
  }

  /**
   * Returns the location of a picture.
   * The picture can be specified by its picture id or its creation date.
   * @param pictureId picture id
   * @param creationDate picture creation date
   * @return location object
   */
  private Location getLocationOfPicture(final Integer pictureId, final Date creationDate) {
    Location result = null;

    ResultSet rset               = null;
    PreparedStatement pstatement = null;
    try {
      String qString = null;
      // The caller must give a picture id or a creation date. With neither, getTime on the null
      // date throws.
      if (pictureId != null) {
        qString = "SELECT "
               + "l.id id, "
               + "l.label label, "
               + "l.type_id type_id, "
               + "l.description description, "
               + "l.local_origin_latitude origin_latitude, "
               + "l.local_origin_longitude origin_longitude "
               + " FROM location l, location_picture_intersect i WHERE l.id = i.location_id AND i.picture_id = ? ";
      } else { // use creation date
        qString = "SELECT "
               + "l.id id, "
               + "l.label label, "
               + "l.type_id type_id, "
               + "l.description description, "
               + "l.local_origin_latitude origin_latitude, "
               + "l.local_origin_longitude origin_longitude "
               + ", i.picture_id picture_id "
               + " FROM location l, location_picture_intersect i WHERE l.id = i.location_id AND i.picture_id = (SELECT id FROM picture_info WHERE created = ?) ";
      }

      pstatement = prepareStatement(qString);
      if (pictureId != null) {
        pstatement.setInt(1, pictureId);
      } else {
        pstatement.setTimestamp(1, new Timestamp(creationDate.getTime()));
      }

      rset = pstatement.executeQuery();
      // A picture linked to several locations yields several rows, and the last one read wins.
      while (rset.next()) {
        Integer id          = rset.getInt("id");
        String label        = rset.getString("label");
        Integer locationTypeId = rset.getInt("type_id");
        String description  = rset.getString("description");
        Double latitde      = ResultSetWithObjects.getDouble(rset, "origin_latitude");
        Double longitude    = ResultSetWithObjects.getDouble(rset, "origin_longitude");

        Location location = new Location();
        location.setId(id);
        location.setLabel(label);
        location.setDescription(description);
        location.setType(getLocationType(locationTypeId));
        location.setTypeId(locationTypeId);

        // The local origin is set only when both coordinates are present. A half-filled pair
        // leaves it unset.
        if ((latitde != null) && (longitude != null)) {
          location.setLocalOriginOnce(new Coordinate(latitde, longitude));
        }
        location.addParentLocations(getLocationParentLocations(id));
        location.addParents(getLocationParents(id));
        location.addParentTimestamps(getLocationParentTimestamps(id));
        result = location;
      }
    } catch (SQLException e) {
      log.error("SQL statement failed in getLocationOfPicture", e);
    } finally {
      closeQueryAndResult(rset, pstatement);
    }
    // This method never returns null. When there is no match or the query fails, an empty Location
    // is returned, so callers must check its fields rather than test for null.
    if (result == null) {
      return new Location();
    }
    return result;
  }

  /**
   * Returns the location object which contains the map
   * with given creation date.
   * @param creationDate map creation date
   * @return location object
   */
  protected synchronized Location getLocationOfMap(final Date creationDate) {
    return getLocationOfMap(null, creationDate);
  }

}
