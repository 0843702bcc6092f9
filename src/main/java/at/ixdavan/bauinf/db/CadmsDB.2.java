package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.Coordinate;
import com.beltavio.db.definition.StatementProvider;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The main CADMS database class
 */
public class CadmsDB implements StatementProvider{

	/** The logger instance */
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(CadmsDB.class);

	/** identifier of this client, stored as modifier of changed rows */
	private UUID myIdentifier;



	/**
	 * deletes identity Identity
	 */
	protected synchronized void deleteIdentity(Identity id) throws SQLException{
		UUID identityId = id.getId();
                // id required as identifier to delete an identity, do nothing if null
                if (identityId == null){
                    return;
                }
		//	check whether this identity exists
		int subNodes= 0;
		PreparedStatement getSubNodes= null;
		PreparedStatement st= null;
		ResultSet rs =null;
		try{
		getSubNodes = prepareStatement(
		"SELECT count(id) count from identity where id = " +
		"'" + identityId + "' " );

		rs = getSubNodes.executeQuery();
		while (rs.next()) {
			subNodes= rs.getInt("count");
		}
		if(subNodes>0){
			// delete the object
				st = prepareStatement(
				"DELETE from identity where id = " +
				"'" + identityId + "' " );

			st.addBatch();


			// core statement
			st.executeBatch();
		}

		}finally{
			// Both statements are closed in finally, so they are released even when a query fails.
			closeQueryAndResult(rs, getSubNodes);
			closeQueryAndResult(null, st);
		}
	}

	/**
     * sets the modified timestamp of the given identity to the given date (now if no date is given)
     */
	protected synchronized void setIdentityDeletedTimestamp(Identity id, Date deletedTimestamp) throws SQLException {
		UUID identityId = id.getId();
                if (id == null || deletedTimestamp == null){
                    // A missing date means now; the update always writes the MODIFIED column.
                    if (id != null && deletedTimestamp == null){
                        deletedTimestamp = new Date();
                    }else{
                        deletedTimestamp = null;
                    }
                    
                }

		PreparedStatement st= null;
		try{

			// update the object
				st = prepareStatement(
				"UPDATE identity SET " +
				"MODIFIED = ? " +
                                "WHERE id = " +
				"'" + identityId + "' " );

                                st.setTimestamp(1,new Timestamp(deletedTimestamp.getTime()));


			// core statement
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}
        /**
	 * retrieves all Identity objects from the CADMS database
	 */
	public synchronized IdentityStore getIdentitiesAll() throws SQLException {
            return getIdentitiesByString(null);
	}

	/**
	 * retrieves the Identity objects whose label, description or id matches the searched strings
	 */
	public synchronized IdentityStore getIdentitiesByString(DBQuery searchedStrings) throws SQLException {

		IdentityStore store = new IdentityStore();

                // A null query is treated as an empty one, which makes getIdentitiesAll return
                // every identity.
                if (searchedStrings == null) searchedStrings = new DBQuery();
                
                String queryFilter = " 1=1 ";
                String queryFilterLabel = "";
                String queryFilterDescription = "";
                String queryFilterId = "";
                String queryFilterAND = "";
                String overallString = "";
                
                for(String str : searchedStrings.getTerms()){
                    overallString = overallString + str;
                    String orConn = (queryFilterId == "")? "" : " or ";
                    String orConn2 = (queryFilterDescription == "")? "" : " or ";
                    // set up filter query
                    queryFilterLabel =  queryFilterLabel + ((queryFilterLabel == "")? "" : " or ") + "upper(label) like upper(?)";
                    queryFilterDescription =  queryFilterDescription + orConn2 + "upper(description) like upper(?)";
                    queryFilterId =  queryFilterId + orConn + "upper(id) like upper(?)";
                    queryFilterAND =  queryFilterAND + ((queryFilterAND == "")? "" : " and ") + "upper(label) like upper(?)";
                }
                boolean filterByTerms = false;
                // if query is * or ? use unlimited filters
                if (overallString.equals("*") || overallString.equals("?") || overallString.equals("%") || overallString.equals("") ){
                    queryFilterDescription = " 1=1 ";
                    queryFilterId = " 1=1 ";
                } else {
                    queryFilter = queryFilterLabel;
                    filterByTerms = true;
                }

                
		PreparedStatement getAL= null;
		ResultSet rs = null;
		try{
                    // When the terms are not wildcards this yields n label, n description and n id
                    // placeholders in that order; with wildcards it becomes "1=1 or 1=1 or 1=1",
                    // which has no placeholders and matches every row.
                    String sql ="SELECT id from identity where "+queryFilter+ " or "+ queryFilterDescription + " or " + queryFilterId +" " ;

		getAL = prepareStatement(sql);

		// Binding is skipped on the wildcard path because that SQL has no placeholders.
		if (filterByTerms) {
			// each term is bound once for the label, the description and the id filter
			int termCount = 0;
			for (String str : searchedStrings.getTerms()) {
				termCount++;
			}
			int index = 1;
			// Each term goes into three slots, one per filter group. For example, with two terms
			// the label slots are 1 and 2, the description slots 3 and 4, and the id slots 5 and
			// 6.
			for (String str : searchedStrings.getTerms()) {
				// Terms are wrapped in % so they match anywhere in the column; the upper() calls
				// in the SQL make the match case-insensitive.
				String pattern = "%" + str + "%";
				getAL.setString(index, pattern);
				getAL.setString(index + termCount, pattern);
				getAL.setString(index + 2 * termCount, pattern);
				index++;
			}
		}

		rs = getAL.executeQuery();
		while (rs.next()) {
			// Each id is loaded again in full by its own query, so a search that matches k rows
			// runs k+1 statements.
			store.addIdentity( getIdentity( UUID.fromString(rs.getString("id"))));

		}


		}finally{
			closeQueryAndResult(rs, getAL);
		}

		return store;
	}

	/**
	 * retrieves a specific Identity object from the CADMS database
	 */
	public synchronized Identity getIdentity(UUID identityId) throws SQLException {
		Identity id = null;
		PreparedStatement getId= null;
		ResultSet rs = null;
		try{
		getId = prepareStatement(
		"SELECT " +
		"i.id id, " +
		"i.label, " +
		"i.description description, " +
                "i.created created, " +
                "i.modified modified, " +
                "it.label type_label, it.description type_description " +
		"from identity i, ident_type it " +
		"where i.type_id = it.id " +
		"and i.id = " +
		"'" + identityId + "'");

		rs = getId.executeQuery();
		// If several rows match, the last one wins; with no match the result is null.
		while (rs.next()) {
			String identLabel = rs.getString("label");
			String identDescription = rs.getString("description");
			String identTypeLabel = rs.getString("type_label");
			String identTypeDescription = rs.getString("type_description");

                        Date created = sqlTimestampToDate(rs.getTimestamp("created"));
                        Date modified = sqlTimestampToDate(rs.getTimestamp("modified"));


			id = new Identity(identityId,identLabel,identDescription,created,modified,identTypeLabel,identTypeDescription);

		}


		}finally{
			closeQueryAndResult(rs, getId);
		}
		return id;
	}

        
	/**
     * updates general picture metadata (label and description)
     */
	public synchronized void updatePictureInfo(PictureInfo pi) throws Exception{
		updatePictureInfo(pi.getId(), pi.getLabel(), pi.getDescription());
	}

        public synchronized UUID getMyIdentifier() {
        return myIdentifier;
    }
	/**
     * updates metadata of picture with given properties
     */
	private void updatePictureInfo(Integer infoId, String label, String description) throws Exception {
                // current timestamp
                Timestamp modified = new Timestamp(new Date().getTime());

		PreparedStatement st= null;
		try{

			st= prepareStatement(	"UPDATE picture_info SET  " +
                                            "label = ?, description = ?, "
                                            + "MODIFIED = ?, "
                                            + "MODIFIED_FROM = '"+myIdentifier+"' " +
                                            "WHERE id = "+infoId+" " );

                        st.setString(1, label);
			st.setString(2, description);
			st.setTimestamp(3, modified);
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}

        
    private void updateLocation(Location loc, boolean delete) throws Exception{
        // current timestamp
        Timestamp modified = dateToSqlTimestamp(new Date());
        PreparedStatement st = null;
        try {

            st = prepareStatement("UPDATE location SET "
                    + "label = ?, "
                    + "type_id = ?, "
                    + "description = ?, "
                    + "modified = ?, "
                    + "modified_from = ?, "
                    + "deleted = ?, "
                    + " local_origin_latitude = ?, "
                    + "local_origin_longitude = ? "
                    + "WHERE id = ?");

            st.setString(1, loc.getLabel());
            st.setInt(2, loc.getTypeId());
            st.setString(3, loc.getDescription());
            st.setTimestamp(4, modified);
            st.setString(5, myIdentifier.toString());
            
            // A delete marks the row with the same timestamp as modified; it never removes the
            // row. Saving without delete clears the mark.
            if (delete){
                st.setTimestamp(6, modified);
            } else {
                st.setNull(6, Types.TIMESTAMP);
            }
            
            Coordinate origin = loc.getLocalOrigin();
            // Latitude and longitude are set or cleared together, so a stored origin is never half
            // filled.
            if (origin != null){
                st.setDouble(7, origin.getLatitude());
                st.setDouble(8, origin.getLongitude());
            } else {
                st.setNull(7, Types.DOUBLE);
                st.setNull(8, Types.DOUBLE);
            }
                    
            st.setInt(9, loc.getId());
            
            st.executeUpdate();
        } catch (Exception e) {
        	// Failures are logged and not passed on, so callers cannot tell whether the update
        	// happened.
        	log.error("could not update location",e);
        } finally {
            closeQueryAndResult(null, st);
        }
    }

    /**
     * updates a specific map version, namely its version number
     */
	private void updateMapVersionNr(DbMap m) throws Exception {

		PreparedStatement st= null;
		try{
			st= prepareStatement(	"UPDATE map_versions SET  " +
                                            "version_nr = ? " +
                                            " WHERE created = ? " );

                        st.setInt(1, m.getVersionNumber());
			st.setTimestamp(2, new Timestamp(m.getCreated().getTime()));
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}

	}

    /**
     * updates a specific picture version, namely its version number
     */
	private void updatePictureVersionNr(Picture p) throws Exception {

		PreparedStatement st= null;
		try{
			st= prepareStatement(	"UPDATE picture_version SET  " +
                                            "version_nr = ? " +
                                            " WHERE created = ? " );

                        st.setInt(1, p.getVersionNumber());
			st.setTimestamp(2, new Timestamp(p.getCreated().getTime()));
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}

	}

	/**
     * updates general map metadata
     */
	public synchronized void updateMapInfo(MapInfo mi) throws Exception{
		updateMapInfo(mi.getId(), mi.getLabel(), mi.getDescription());
	}

	/**
     * updates general map metadata with given values
     */
	private void updateMapInfo(Integer infoId, String label, String description) throws Exception {
            // current timestamp
            Timestamp modified = new Timestamp(new Date().getTime());
		PreparedStatement st= null;
		try{
			st= prepareStatement(	"UPDATE map_info SET  " +
                                            "label = ?, description = ?, "
                                            + "MODIFIED = ?, "
                                            + "MODIFIED_FROM = '"+myIdentifier+"' " +
                                            "WHERE id = "+infoId+" " );

                        st.setString(1, label);
			st.setString(2, description);
			st.setTimestamp(3, modified);
			st.executeUpdate();
		}finally{
			closeQueryAndResult(null, st);
		}
	}

        /**
         * saves image to database but does not commit image stuff
         */
	public synchronized Picture savePictureNoAutoCommit(Picture p) throws Exception {
            return savePictureTransaction(p);
	}

	/**
     * saves picture object to database
     */
	public synchronized Picture savePicture(Picture p) throws Exception {
            Picture pic = null;
		try{
                    pic =savePictureTransaction(p);
		}catch(Exception e){
                    // Rollback comes before the rethrow so a failed save leaves no partial rows.
                    // Commit runs only when no exception was thrown.
                    rollback();
                    log.error("statement failed in savePicture", e);
                    throw e;
		}
		//otherwise
		commit();
                return pic;
	}

        /**
         * Runs without commit or rollback; savePicture adds those, and savePictureNoAutoCommit
         * leaves them to its caller.
         */
        private Picture savePictureTransaction(Picture p) throws Exception{
		Integer retPicturesId = null;
		Integer retPictureVersionId = null;
                
                Integer pictureInfoId = p.getPicturesId();
                // A picture without an info id is new, so the info row and all its versions are
                // created together.
                if (pictureInfoId == null){
                    PictureInfo pi = new PictureInfo(p.getLabel(), p.getDescription());
                    pi.addPictureVersion(p);
                    retPicturesId = setNewPicture(pi);
                } else {
                    PictureInfo storedPictureInfo = getPictureInfo(p.getPicturesId().intValue());
                    // update picture info
                    if (! (storedPictureInfo.getLabel().equals(p.getLabel()) && storedPictureInfo.getDescription().equals(p.getDescription()))){
                        updatePictureInfo(p.getPicturesId(),p.getLabel(),p.getDescription());
                    }
                    boolean newVersion = false;

                    PictureFile pf = p.getFile();
                    // A new file always makes a new version, and the new file id must be set
                    // before the version row is written.
                    if (pf != null){
                        Integer newPictureId = setPictureFile(pf.getPicture());
                        p.setFileId(newPictureId);
                        newVersion = true;
                    }

                    // unchanged geoinformations always lead to a new version, changed ones only together with a new file
                    if (storedPictureInfo.getPictureVersionCurrent().getGeoInformationAll().equals(p.getGeoInformationAll())){
                        newVersion = true;
                    }

                    if (newVersion){
                        retPictureVersionId = setPictureVersion(p, false);

                        // update all the associated geoinformations
                        for (GeoInformation gI :p.getGeoInformationAll()) {
                            gI.setPictureVersionId(retPictureVersionId);
                            gI.setId(null);
                            setGeoInformation(gI);
                        }
                        // Renumbering runs only after the new version row exists, so that row is
                        // included in the count.
                        updatePictureVersionNumbers(storedPictureInfo);
                    }
                }

                Integer retPictureInfoId = null;
                if (retPicturesId != null){
                    retPictureInfoId = retPicturesId;
                } else {
                    retPictureInfoId = pictureInfoId;
                }

                // The picture is read back from the database so the caller gets the stored ids and
                // version numbers.
                return getPicture(retPictureInfoId.intValue());

        }

    /**
     * adds a new entry in picture tables
     */
    public synchronized Integer setNewPicture(PictureInfo pi) throws Exception {
        // add new entry to pictureInfo table
        Integer newPictureId = setPictureInfo(pi);

        // add new entrys to pictureVersion table and add their new file id to picture objects
        for (Picture p : pi.getPictureVersionsAll()) {
            p.setPicturesId(newPictureId);
            // Every version of a new picture needs a file; its id is stored before the version row
            // refers to it.
            Integer fileId = setPictureFile(p.getFile().getPicture());
            p.setFileId(fileId);

            Integer pictureVersionId = setPictureVersion(p, false);

            // save associated geoinformations to db
            for (GeoInformation gi : p.getGeoInformationAll()) {
                // Geoinformation rows need the id of the new version row, so they are written
                // after it.
                gi.setPictureVersionId(pictureVersionId);
                setGeoInformation(gi);
            }
        }
        // Renumbering uses the versions just stored, so they count from 1 by created date.
        PictureInfo allPictureInfo = getPictureInfoAllVersions(newPictureId);
        updatePictureVersionNumbers(allPictureInfo);
        
        return newPictureId;
    }

        
        /**
	 * sets a completely new map and all objects related to this map
	 */
	public synchronized Integer setNewMap(MapInfo mapInfo) throws Exception{
            // add new entry to mapInfo table
            Integer retMapId = setMapInfo(mapInfo);
            
             // add new entrys to mapVersion table and add their new file id to map objects
            for (DbMap map : mapInfo.getMapVersionsAll()) {
                map.setMapsId(retMapId);

                // Every map version needs a file; its id is set before the version row is written.
                Integer fileId = setMapFile(map.getFile().getMap());
                map.setFileId(fileId);
                setMapVersion(map, false);
            }
            // Version numbers are given only after all versions are stored.
            MapInfo allMapInfo = getMapInfoAllVersions(retMapId);
            updateMapVersionNumbers(allMapInfo);

            return retMapId;
	}


        
    /**
     * update version numbers of all map versions of one map
     */
    protected synchronized void updateMapVersionNumbers(MapInfo mapInfo) throws Exception {
        // The passed object is only used for its created timestamp; the versions are reloaded so
        // numbering covers all stored versions, not just those held in memory.
        mapInfo = getMapInfo(mapInfo.getCreatedTimestamp());

        // Sorting by created date numbers the oldest version 1. Versions that share the same
        // created date fall into one map entry, so only one of them gets renumbered.
        TreeMap<Date,DbMap> sortTreeMap = new TreeMap<Date, DbMap>();
        for (DbMap m : mapInfo.getMapVersionsAll()) {
            sortTreeMap.put(m.getCreated(),m);
        }
        int i = 1;
        for (Map.Entry<Date,DbMap> entry : sortTreeMap.entrySet()) {
            entry.getValue().setVersionNumber(i);
            // The row is found by its created timestamp, so that value must match the stored one
            // exactly.
            updateMapVersionNr(entry.getValue());
            i++;
        }

    }
        
    
    /**
     * update version numbers of all picture versions of one picture
     */
    protected synchronized void updatePictureVersionNumbers(PictureInfo pictureInfo) throws Exception {
        // As for maps, the versions are reloaded by created timestamp and numbered 1..n from the
        // oldest.
        pictureInfo = getPictureInfo(pictureInfo.getCreatedTimestamp());

        TreeMap<Date,Picture> sortTreeMap = new TreeMap<Date, Picture>();
        for (Picture p : pictureInfo.getPictureVersionsAll()) {
            sortTreeMap.put(p.getCreated(),p);
        }
        int i = 1;
        for (Map.Entry<Date,Picture> entry : sortTreeMap.entrySet()) {
            entry.getValue().setVersionNumber(i);
            // The row is found by its created timestamp, so that value must match the stored one
            // exactly.
            updatePictureVersionNr(entry.getValue());
            i++;
        }

    }

        /**
     * retrieves a complete Picture object (with picture file and associated geoinformation objects)
     */
	public synchronized Picture getPicture(int picturesId){
		return getPicture(picturesId,null);
	}

        public synchronized Picture getNextPictureVersion(Picture p){
            Integer retVer = getNextPictureVersionNr(p);
            if (retVer !=null){
                return getPicture(p.getPicturesId().intValue(), retVer);
            } else {
                return null;
            }

        }


        private Integer getNextPictureVersionNr(Picture p){
            Integer currentVersionNr = p.getVersionNumber();
            Integer pictureInfoId = p.getPicturesId();
            Integer retVersionNr = null;
            // A picture without a version number has no neighbours, so the result is null without
            // a query.
            if (currentVersionNr != null){

                PreparedStatement st= null;
                ResultSet rs = null;
                int resultsFound = 0;

                try{
                        st=prepareStatement(
                        "SELECT version_nr from picture_version where pictures_id = " +
                        "'"+pictureInfoId+"' "+
                        "and version_nr > '"+currentVersionNr+"'");
                        rs = st.executeQuery();
                        while (rs.next()) {
                                resultsFound++;
                                Integer thisResult = rs.getInt("version_nr");
                                // keep the smallest version number above the current one
                                if (resultsFound == 1 ||
                                        (thisResult > currentVersionNr && thisResult < retVersionNr)){
                                    retVersionNr = thisResult;
                                }
                        }
                }catch(SQLException se){
                        // Errors are logged and not thrown, so callers see null just as when there
                        // is no next version.
                        log.error("SQL statement failed in getNextPictureVersionNr",se);
                }finally{
                        closeQueryAndResult(rs, st);
                }
            }
                return retVersionNr;
        }

    public synchronized Picture getPreviousPictureVersion(Picture p){
        Integer retVer = getPreviousPictureVersionNr(p);
        if (retVer !=null){
            return getPicture(p.getPicturesId().intValue(), retVer);
        } else {
            return null;
        }

    }

    private Integer getPreviousPictureVersionNr(Picture p) {
        Integer currentVersionNr = p.getVersionNumber();
        Integer pictureInfoId = p.getPicturesId();
        Integer retVersionNr = null;
        // A picture without a version number has no neighbours, so the result is null without a
        // query.
        if (currentVersionNr != null) {

            PreparedStatement st = null;
            ResultSet rs = null;

            try {
                st = prepareStatement(
                        "SELECT max(version_nr) version_nr from picture_version \t\t\t\t\t\t\t\t"
                        + "where pictures_id = "
                        + "'" + pictureInfoId + "' "
                        + " and version_nr < '" + currentVersionNr + "'");
                rs = st.executeQuery();
                // max() always returns one row, so only that single row is read.
                if (rs.next()) {
                    retVersionNr = rs.getInt("version_nr");
                }
            } catch (SQLException se) {
                // Errors are logged and not thrown, so callers get null.
                log.error("SQL statement failed in getPreviousPictureVersionNr", se);
            } finally {
                closeQueryAndResult(rs, st);
            }
        }
        return retVersionNr;
    }
	

}
