package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.i14y.IPSValidatorFactory;
import at.ixdavan.bauinf.i14y.PngImage;
import at.ixdavan.bauinf.i14y.PngImageFactory;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.ips.Region;
import com.beltavio.db.definition.StatementProvider;
import java.sql.Blob;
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
 * Public entry points are synchronized on this instance. The private helpers are called only from
 * within them, so the statements prepared here are not used concurrently through these methods.
 */
public class CadmsDB implements StatementProvider {

    private static final Logger log = Logger.getLogger(CadmsDB.class);
    private String databaseName;

    /**
     * Gets the Pixelmap-Version with the specific ID and the version number.
     *
     * @param id the pixelmap id
     * @param versionNumber the pixelmap version , only the last version is retrieved if null
     * @return the pixelmap
     */
    public synchronized Picture getPicture(int id, Integer versionNumber) {
        // Stays null when no picture_info row or version row matches, or when a query fails.
        // Callers must check for null.
        Picture result = null;
        PreparedStatement pix = null;
        ResultSet rsSpecificVersion = null;
        ResultSet rsGeneral = null;
        PreparedStatement pixGeneral = null;

        String sqlPixGeneral = "SELECT p.label, p.description, p.created, p.created_from "
                + " from picture_info p "
                + " where p.id = '" + id + "' ";

        try {
            pixGeneral = this.prepareStatement(sqlPixGeneral);
            rsGeneral = pixGeneral.executeQuery();

            while (rsGeneral.next()) {
                String label = rsGeneral.getString("label");
                String description = rsGeneral.getString("description");
                // created_from must hold a valid UUID string, or UUID.fromString throws
                // IllegalArgumentException out of this method.
                UUID createdFrom = UUID.fromString(rsGeneral.getString("created_from"));

                String sqlPic = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from"
                        + " FROM picture_version"
                        + " WHERE pictures_id = '" + id
                        + "' AND version_nr =";

                // A null versionNumber selects the highest version_nr stored for this picture
                // through a subquery.
                if (versionNumber != null) {
                    sqlPic += " '" + versionNumber + "' ";
                } else {
                    sqlPic += " (SELECT max(version_nr) from_nr "
                            + "FROM picture_version "
                            + "WHERE pictures_id = '" + id + "') ";
                }

                pix = this.prepareStatement(sqlPic);
                rsSpecificVersion = pix.executeQuery();

                while (rsSpecificVersion.next()) {
                    int vNr = rsSpecificVersion.getInt("version_nr");
                    int pvId = rsSpecificVersion.getInt("id");
                    int fileId = rsSpecificVersion.getInt("picture_file_id");
                    Date created = sqlTimestampToDate(rsSpecificVersion.getTimestamp("created"));

                    // If several version rows match, each one replaces the previous result, so
                    // only the last row read is returned.
                    result = new Picture(fileId, vNr, pvId, id, label, description, created, createdFrom);

                    GeoInformation[] gInfo = getGeoInformationOfPictureOrMap(pvId, "picture");
                    if (gInfo != null) {
                        result.addGeoInformation(gInfo);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getPicture", e);
        } finally {
            closeQueryAndResult(rsGeneral, pixGeneral);
            closeQueryAndResult(rsSpecificVersion, pix);
        }

        return result;
    }

    /**
     * Gets the pixelmap info based on the specific creation date.
     *
     * @param createdDate when was the pixelmap file created
     * @return the pixelmap info with all versions
     */
    protected synchronized PictureInfo getPictureInfo(Date createdDate) {
        // Looks up the info row by its exact creation timestamp and loads all versions with their
        // MD5 sums.
        return getPictureInfo(null, true, createdDate);
    }

    /**
     * Gets the pixelmap info with all the versions based on a pixelmap id.
     *
     * @param id the pixelmap id
     * @return the pixelmap info with all versions
     */
    public synchronized PictureInfo getPictureInfoAllVersions(int id) {
        return getPictureInfo(id, true, null);
    }

    /**
     * Gets the pixelmap info with only the latest version based on a pixelmap id.
     *
     * @param id the pixelmap id
     * @return the pixelmap info with the latest version
     */
    protected synchronized PictureInfo getPictureInfo(int id) {
        // Loads only the version with the highest version_nr, without MD5 sums.
        return getPictureInfo(id, false, null);
    }

    /**
     * Get geoInformation of a specific Picture or Map.
     *
     * @param versionId id of the map or picture version
     * @param fileType map or picture
     * @return geoInformation of the specific picture or map
     * @throws SQLException
     */
    private GeoInformation[] getGeoInformationOfPictureOrMap(int versionId, String fileType) throws SQLException {
        // The result is never null. It is an empty array when no rows match or when the query
        // fails, so the callers' null checks never skip anything.
        GeoInformation[] result = null;
        List<GeoInformation> geoInformations = new ArrayList<GeoInformation>();
        PreparedStatement geoStatement = null;
        ResultSet rs = null;
        String sql;

        try {
            GeoInformation geoInformation;

            // fileType must be "picture" or "map". For any other value no statement is prepared,
            // and executeQuery below runs on null.
            if (fileType.equals("picture")) {
                sql = "SELECT  geo.ID, gpi.PICTURE_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y "
                        + ",geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X "
                        + ",geo.PIXEL_COORDINATE_Y ,copos.LABEL COORDINATE_POSITIONS_IN_PIXEL ,pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                        + ",geo.TIMESTAMP ,geo.CREATED ,geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                        + "FROM GEOINFORMATION  geo, "
                        + "geo_picture_version_inter gpi, "
                        + "coordinate_positions_in_pixel copos, "
                        + "pixel_position_in_picture pixpos "
                        + "WHERE geo.id = gpi.geo_info_id and "
                        + "copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                        + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID "
                        + "AND gpi.picture_version_id = '" + versionId + "' ";
                geoStatement = this.prepareStatement(sql);
            } else if (fileType.equals("map")) {
                sql = "SELECT  geo.ID, gmi.MAP_VERSION_ID, geo.PIXEL_SIZE_X ,geo.PIXEL_SIZE_Y "
                        + ",geo.REAL_COORDINATE_X ,geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X "
                        + ",geo.PIXEL_COORDINATE_Y ,copos.LABEL COORDINATE_POSITIONS_IN_PIXEL ,pixpos.LABEL PIXEL_POSITION_IN_PICTURE "
                        + ",geo.TIMESTAMP ,geo.CREATED ,geo.CREATED_FROM ,geo.MODIFIED ,geo.MODIFIED_FROM "
                        + "FROM GEOINFORMATION  geo, "
                        + "geo_map_version_inter gmi, "
                        + "coordinate_positions_in_pixel copos, "
                        + "pixel_position_in_picture pixpos "
                        + "WHERE geo.id = gmi.geo_info_id and "
                        + "copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL "
                        + "AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID "
                        + "AND gmi.map_version_id = '" + versionId + "' ";
                geoStatement = this.prepareStatement(sql);
            }


            rs = geoStatement.executeQuery();

            while (rs.next()) {
                geoInformation = new GeoInformation();
                geoInformation.setId(rs.getInt("ID"));
                if (fileType.equals("picture")) {
                    geoInformation.setPictureVersionId(rs.getInt("PICTURE_VERSION_ID"));
                } else if (fileType.equals("map")) {
                    geoInformation.setMapVersionId(rs.getInt("MAP_VERSION_ID"));
                }
                geoInformation.setPixelSizeX(rs.getDouble("PIXEL_SIZE_X"));
                geoInformation.setPixelSizeY(rs.getDouble("PIXEL_SIZE_Y"));
                geoInformation.setLongitude(rs.getDouble("REAL_COORDINATE_X"));
                geoInformation.setLatitude(rs.getDouble("REAL_COORDINATE_Y"));
                geoInformation.setRealAltitude(rs.getDouble("REAL_ALTITUDE"));
                geoInformation.setPixelCoordinateX(rs.getInt("PIXEL_COORDINATE_X"));
                geoInformation.setPixelCoordinateY(rs.getInt("PIXEL_COORDINATE_Y"));
                // valueOf throws IllegalArgumentException if the stored label does not exactly
                // match an enum constant name. That exception is not caught here.
                geoInformation.setCoordinatePositionsInPixel(GeoInformation.CoordinateInPixel.valueOf(rs.getString("COORDINATE_POSITIONS_IN_PIXEL")));
                geoInformation.setPixelPositionInPicture(GeoInformation.PixelInPicture.valueOf(rs.getString("PIXEL_POSITION_IN_PICTURE")));
                geoInformation.setTimestamp(sqlTimestampToDate(rs.getTimestamp("TIMESTAMP")));
                geoInformations.add(geoInformation);
            }
        } catch (SQLException e) {
            log.error("SQL statement failed in getGeoInformationOfPictureOrMap", e);
        } finally {
            closeQueryAndResult(rs, geoStatement);
        }

        result = geoInformations.toArray(new GeoInformation[geoInformations.size()]);

        return result;
    }

    /**
     * Gets the pixelmapInfo based on a pixelmap id, or, if the id is null,
     * based on a create date.
     *
     * @param id the id
     * @param allVersions whether all versions or only the latest one are loaded
     * @param createdDate the creation date used when the id is null
     * @return pictureInfo the pixelmap info, an empty one if nothing was found
     */
    private PictureInfo getPictureInfo(final Integer id, final boolean allVersions, final Date createdDate) {
        // Unlike getPicture, this never returns null. If no info row is found, or the query fails
        // before one is read, an empty PictureInfo is returned.
        PictureInfo pictureInfo = null;
        PreparedStatement infoStatement = null;
        PreparedStatement versions = null;
        ResultSet rsInfo = null;
        ResultSet rsSpecificVersion = null;

        String sqlInfo;

        Integer pictureInfoId = id;

        // With a null id the row is looked up by an exact match on the created timestamp, so
        // createdDate must not be null and must equal the stored value to the database's
        // precision.
        if (id == null) {
            sqlInfo = "SELECT p.label, p.description, p.created, p.created_from, p.modified, p.modified_from, p.deleted, p.id "
                    + " from picture_info p "
                    + " where p.created = ? ";
        } else {
            sqlInfo = "SELECT p.label, p.description, p.created, p.created_from, p.modified, p.modified_from, p.deleted "
                    + " from picture_info p "
                    + " where p.id = '" + id + "' ";
        }


        try {
            if (id == null) {
                infoStatement = this.prepareStatement(sqlInfo);
                long dateAsLong = createdDate.getTime();
                Timestamp timestamp = new Timestamp(dateAsLong);
                infoStatement.setTimestamp(1, timestamp);
            } else {
                infoStatement = this.prepareStatement(sqlInfo);
            }

            rsInfo = infoStatement.executeQuery();

            while (rsInfo.next()) {
                // When looking up by date, the id comes from the first matching row and is then
                // kept for every later row.
                if (pictureInfoId == null) {
                    pictureInfoId = rsInfo.getInt("id");
                }

                String label = rsInfo.getString("label");
                String description = rsInfo.getString("description");
                Date info_created = sqlTimestampToDate(rsInfo.getTimestamp("created"));
                // created_from must hold a UUID string. A malformed value makes UUID.fromString
                // throw IllegalArgumentException, which is not caught here. modified_from, by
                // contrast, may be null.
                UUID created_from = UUID.fromString(rsInfo.getString("created_from"));
                Date info_modified = sqlTimestampToDate(rsInfo.getTimestamp("modified"));
                String info_modified_from = rsInfo.getString("modified_from");
                Date info_deleted = sqlTimestampToDate(rsInfo.getTimestamp("deleted"));

                UUID info_modified_from_uiid;
                if (info_modified_from == null) {
                    info_modified_from_uiid = null;
                } else {
                    info_modified_from_uiid = UUID.fromString(info_modified_from);
                }

                // If several info rows match, each one overwrites pictureInfo, so the last row
                // read is returned.
                pictureInfo = new PictureInfo(pictureInfoId, label, description, info_created, created_from,
                        info_modified, info_modified_from_uiid, info_deleted);

                String sqlPictureVersion = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from "
                        + " from picture_version "
                        + " where pictures_id = '"
                        + pictureInfoId + "'";

                // Without allVersions only the row with the highest version_nr is loaded. For
                // example, versions 1, 2 and 3 yield just version 3.
                if (!allVersions) {
                    sqlPictureVersion += "  and version_nr = (SELECT max(version_nr) from_nr                from picture_version \t\t\t\t where pictures_id = '"
                            + pictureInfoId + "') ";
                }

                versions = this.prepareStatement(sqlPictureVersion);
                rsSpecificVersion = versions.executeQuery();

                List<Picture> pictures = new ArrayList<Picture>();
                while (rsSpecificVersion.next()) {

                    Date version_created = sqlTimestampToDate(rsSpecificVersion.getTimestamp("created"));
                    UUID version_created_from = UUID.fromString(rsSpecificVersion.getString("created_from"));
                    int versionNr = rsSpecificVersion.getInt("version_nr");
                    int versionId = rsSpecificVersion.getInt("id");
                    int pictureFileId = rsSpecificVersion.getInt("picture_file_id");

                    Picture p = new Picture(pictureFileId, versionNr, versionId, pictureInfoId, label,
                            description, version_created, version_created_from);

                    // MD5 sums are loaded only when all versions are requested. Picture objects
                    // for the latest-version-only variant carry none.
                    if (allVersions) {
                        p.setPictureFileMd5Sum(getFileMd5Sum(pictureFileId, "picture"));
                    }

                    GeoInformation[] gInfo = getGeoInformationOfPictureOrMap(versionId, "picture");
                    if (gInfo != null) {
                        p.addGeoInformation(gInfo);
                    }

                    pictures.add(p);
                }

                pictureInfo.addPictureVersion(pictures.toArray(new Picture[pictures.size()]));

                pictureInfo.addLocationList(getLocationListPictureOrMap(pictureInfoId, "picture"));
            }


        } catch (SQLException e) {
            log.error("SQL statement failed in getPictureInfo", e);
        } finally {
            // Only the last version statement and result set created in the loop are still
            // referenced at this point, and both pairs are closed whether or not a query failed.
            closeQueryAndResult(rsInfo, infoStatement);
            closeQueryAndResult(rsSpecificVersion, versions);
        }

        if (pictureInfo == null) {
            pictureInfo = new PictureInfo();
        }

        return pictureInfo;
    }

    /**
     * Reads the file of the current version only, as returned by getPictureVersionCurrent.
     */
    protected synchronized byte[] getPictureFile(PictureInfo pictureInfo) {
        return getPictureFile(pictureInfo.getPictureVersionCurrent().getFileId());
    }

    protected synchronized byte[] getPictureFile(int pixmap_id) {
        return (byte[]) getFile(pixmap_id, "picture", false, false);
    }
    
    /**
     * Gets the binary picture fileContent for a picture.
     * 
     * @param pixmap the pixelmap
     * @return the file as byteArray
     */
    public synchronized byte[] getPictureFile(Picture pixmap) {
        return getPictureFile(pixmap.getFileId());
    }
    
    /**
     * Decodes the stored file as PNG. Returns null if the file is missing or cannot be read.
     */
    public synchronized PngImage getPngImage(Picture pixmap) {
        return getPngImage(pixmap.getFileId());
    }
    
    public synchronized PngImage getPngImage(int pixmap_id) {
        return (PngImage) getFile(pixmap_id, "picture", true, false);
    }

    protected synchronized byte[] getMapFile(int map_id) {
        return (byte[]) getFile(map_id, "map", false, false);
    }

    /**
     * Gets the binary IPS fileContent for a map.
     * 
     * @param map the map
     * @return the file as byteArray
     */
    public synchronized byte[] getMapFile(DbMap map) {
        return getMapFile(map.getFileId());
    }
    
    /**
     * gets the iPS Region for a map.
     * 
     * @param map the map version entry
     * @param skipValidation flag handed to the iPS parser for the validation
     * 
     * @return the region for ipsFile
     */
    public synchronized Region getRegion(DbMap map, boolean skipValidation) {
        // Passes map.getId(), not map.getFileId(), as the map_files id.
        return getRegion(map.getId(), skipValidation);
    }

    /**
     * gets the iPS Region for a map.
     * 
     * @param id the map id
     * @param skipValidation flag handed to the iPS parser for the validation
     * 
     * @return the region for ipsFile
     */
    public synchronized Region getRegion(int id, boolean skipValidation) {
        // Looks up map_files by this id and parses the content with the iPS parser. skipValidation
        // is handed through unchanged.
        return (Region) getFile(id, "map", true, skipValidation);
    }

    /**
     * Returns a byte[] when parse is false, a Region for "map" or a PngImage for "picture" when
     * parse is true, and null when no row matches, the query fails or parsing fails. Callers cast
     * the result to the type that matches the flags they pass.
     */
    private Object getFile(final int id, final String fileType, final boolean parse, final boolean skipValidation) {
        PreparedStatement getFileStatement = null;
        ResultSet rsFile = null;
        Object result = null;
        String sqlFile;
        Blob fileContentBlob = null;

        // Any fileType other than "map" or "picture" is rejected here, before a statement is
        // prepared.
        if (!fileType.equals("map") && !fileType.equals("picture")) {
            throw new IllegalArgumentException();
        }

        try {
            if (fileType.equals("map")) {
                sqlFile = "SELECT file from map_files where id = '" + id + "' ";
                getFileStatement = this.prepareStatement(sqlFile);
            } else if (fileType.equals("picture")) {
                sqlFile = "SELECT file from picture_files where id = '" + id + "' ";
                getFileStatement = this.prepareStatement(sqlFile);
            }
            rsFile = getFileStatement.executeQuery();

            // Only the first row is read, so an id matching several rows yields the first file the
            // database returns.
            if (rsFile.next()) {
                fileContentBlob = rsFile.getBlob("file");

                if (parse) {
                    if (fileType.equals("map")) {
                        result = readMapContent(fileContentBlob, skipValidation);
                    } else {
                        result = readPictureContent(fileContentBlob);
                    }
                } else {
                    // blob positions start at 1
                    result = fileContentBlob.getBytes(1, (int) fileContentBlob.length());
                }
                
                // The blob is freed only after it has been fully read, either by the parser or by
                // getBytes. Freeing it earlier would leave the stream or the bytes unreadable.
                fileContentBlob.free();
            }
            
            
        } catch (SQLException e) {
            log.error("SQL statement failed in getFile", e);
        } finally {
            closeQueryAndResult(rsFile, getFileStatement);
        }

        return result;
    }

    /**
     * Every exception from reading or parsing is logged and turned into null, so getFile cannot
     * tell a parse failure from a missing row.
     */
    private Region readMapContent(Blob fileContent, boolean skipValidation) {
        Region result;
        
        try {
            result = IPSParser.parseFile(
                fileContent.getBinaryStream(), 
                IPSValidatorFactory.newValidator(), 
                skipValidation
            );
        } catch (Exception e) {
            log.error("could not parse region from blob stream", e);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Only SQLException is caught here. Any other exception from PngImageFactory propagates to the
     * caller of getFile.
     */
    private PngImage readPictureContent(Blob fileContent) {
        PngImage result;
        
        try {
            result = PngImageFactory.create(fileContent.getBinaryStream());
        } catch (SQLException e) {
            log.error("could not read image from blob stream", e);
            result = null;
        }
        
        return result;
    }

    public String getDatabaseName() {
        return databaseName;
    }
    
}
