package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.model.geo.PixelToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.utils.Matrix3x3;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/**
 * An image stored in the database, belonging to a Location, with its pixel to local transformation and optional
 * footprint corner coordinates.
 * 
 */
public class DbImage extends AbstractDbItem{
    // --------------------------------------------------------------- Constants
    private static final Logger log = Logger.getLogger(DbImage.class);

    /**
     * Table "image" with ids taken from sequence "image_id_seq"; ID is the key column.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("image", "image_id_seq", Column.values(),
            Column.ID);

    /** Map of existing instances. */
    private static final Map<Integer, DbImage> instanceCache = CadmsDB.createInstanceCache();

    // ---------------------------------------------------------------- Variables
    private GlobalCoordinate lowerLeftCoord;
    private GlobalCoordinate lowerRightCoord;
    private GlobalCoordinate upperLeftCoord;
    private GlobalCoordinate upperRightCoord;

    /**
     * Corners that were replaced but not yet deleted; save() and delete() remove the rows that are
     * no longer referenced.
     */
    private final Set<GlobalCoordinate> replacedCoords = new HashSet<GlobalCoordinate>();

    /** Contains the image if unsaved. */
    private byte[] unsavedImage;
    /** Soft reference to the image data already stored in the database. */
    private SoftReference<byte[]> savedImage = new SoftReference(null);
    /** The id of this item, <code>null</code> if this item does not exist in the database. */
    private Integer id;
    private String label;

    private int width, height;
    private Matrix3x3 pixelToLocalTx;
    private Date modified;
    /**
     * Ids of referenced rows, used to load the matching objects lazily; a null id means not stored
     * or replaced.
     */
    private Integer upperLeftCoordId, upperRightCoordId, lowerLeftCoordId, lowerRightCoordId, locationId;
    
    private Location location;

    /**
     * Column types for SaveStatement; ITEM_REF columns store the id of the referenced item given
     * by the target table.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column{
        ID(Type.INTEGER, null),
        LABEL(Type.VARCHAR, null),
        LOCATION_ID(Type.ITEM_REF, Location.TABLE_DEF),
        UPPER_LEFT_COORD_ID(Type.ITEM_REF, GlobalCoordinate.TABLE_DEF),
        UPPER_RIGHT_COORD_ID(Type.ITEM_REF, GlobalCoordinate.TABLE_DEF),
        LOWER_LEFT_COORD_ID(Type.ITEM_REF, GlobalCoordinate.TABLE_DEF),
        LOWER_RIGHT_COORD_ID(Type.ITEM_REF, GlobalCoordinate.TABLE_DEF),
        MODIFIED(Type.TIMESTAMP, null),
        IMAGE_WIDTH(Type.INTEGER, null),
        IMAGE_HEIGHT(Type.INTEGER, null),
        PIXEL_TO_LOCAL_TX(Type.VARCHAR, null),
        IMAGE_FILE(Type.BYTES, null);


        private final Type type;
        private final TableDefinition referenceTarget;

        Column(Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }

    // -------------------------------------------------------------- Constructor
    /**
     * Constructs a DbImage item from the specific values.
     * 
     * @param id of item
     * @param label label of the item
     * @param imageWidth width in px
     * @param imageHeight height in px
     * @param pixelToLocalTx the transformation matrix from pixel to local IPS
     * @param modified date of modification
     * @param upperLeftCoordinateID id of the coordinate of the upper left pixel
     * @param upperRightCoordinateID id of the coordinate of the upper right pixel
     * @param lowerLeftCoordinateID id of the coordinate of the lower left pixel
     * @param lowerRightCoordinateID id of the coordinate of the lower right pixel
     * @param lastUsedLocationID id of the location of this image
     */
    private DbImage(int id, String label, int imageWidth, int imageHeight, Matrix3x3 pixelToLocalTx, Date modified,
            Integer upperLeftCoordinateID, Integer upperRightCoordinateID, Integer lowerLeftCoordinateID,
            Integer lowerRightCoordinateID, int lastUsedLocationID) {
        this.id = id;
        this.label = label;
        this.width = imageWidth;
        this.height = imageHeight;
        this.pixelToLocalTx = pixelToLocalTx;
        this.modified = modified;
        this.upperLeftCoordId = upperLeftCoordinateID;
        this.upperRightCoordId = upperRightCoordinateID;
        this.lowerLeftCoordId = lowerLeftCoordinateID;
        this.lowerRightCoordId = lowerRightCoordinateID;
        this.locationId = lastUsedLocationID;
    }

    /**
     * Constructs a DbImage from a picture. The transformation from pixel to local IPS is extracted from the
     * picture's PixelToWorldMapping and the localToWorld transformation of the specified Location.
     * 
     * @param location the location in which the image lies
     * @param picture the picture to be used
     * @param setFootprintCoordinates <code>true</code> sets the four footprint coordinates of this image from the
     *            specified picture and the specified Location.
     */
    public DbImage(Location location, Picture picture, boolean setFootprintCoordinates) {
        this.location = location;
        this.label = picture.getLabel();
        this.width = picture.getImageWidth();
        this.height = picture.getImageHeight();
        this.unsavedImage = picture.getPixelData();

        PixelToWorldMapping pixelToGlobalMapping = picture.getPixelToGlobalTransform();
        LocalToWorldMapping localToGlobalMapping = location.getMapping();

        // pixel -> world -> local = pixel -> local
        Matrix3x3 pixelToGlobalMatrix = pixelToGlobalMapping.getLocalToGlobalMatrix();
        RealMatrix globalToLocalMatrix = localToGlobalMapping.getGlobalToLocalMatrix();
        // Only the 2D part of the global-to-local matrix is kept, so the stored pixel-to-local
        // transform carries no elevation.
        Matrix3x3 globalToLocalTx = LocalToWorldMapping.extractTransform2D(globalToLocalMatrix); // ignore elevation
        // Order matters: the result is globalToLocal · pixelToGlobal, so a pixel is first mapped
        // to world and then into local space. Swapping the factors gives a different matrix.
        this.pixelToLocalTx = new Matrix3x3(globalToLocalTx).multiply(pixelToGlobalMatrix);

        // Footprint corners come from the picture's own corner coordinates, not from the computed
        // pixel-to-local transform.
        if (setFootprintCoordinates) {
            setLowerLeftCoord(new GlobalCoordinate(picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_LEFT)));
            setLowerRightCoord(new GlobalCoordinate(picture.getCoordinate(GeoInformation.PixelInPicture.LOWER_RIGHT)));
            setUpperLeftCoord(new GlobalCoordinate(picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_LEFT)));
            setUpperRightCoord(new GlobalCoordinate(picture.getCoordinate(GeoInformation.PixelInPicture.UPPER_RIGHT)));
        }
    }
    
    /**
     * Creates an image with only a label and a location; size, transform and image data stay unset
     * until set later.
     */
    public DbImage(String label, Location location) {
        this.label = label;
        this.location = location;
    }

    /**
     * Takes the picture from the world file and applies the same transform and footprint handling
     * as the Picture constructor.
     */
    public DbImage(Location reconstructionLocation, PngWorldFile file, boolean setFootprintCoordinates) {
        this(reconstructionLocation, file.getPicture(), setFootprintCoordinates);
    }

    // -------------------------------------------------------- Setter & Getter
    /**
     * @see AbstractDbItem#getId()
     */
    @Override
    public Integer getId() {
        return id;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public Date getModified() {
        return modified;
    }

    public Location getLocation() {
        // The location is resolved from its id on first use and then kept; for an unsaved item
        // created with a Location, the id stays null.
        if (location == null && locationId != null) {
            location = Location.getInstance(locationId);
        }
        return location;
    }

    /**
     * @return the image
     */
    public byte[] getImage() {
        // Unsaved data always takes priority over what is stored in the database.
        byte[] imageData = unsavedImage;
        if (imageData == null) {
            imageData = savedImage.get();
            if (imageData == null) {
                // Only threads that find no data take the lock, so a cache hit needs no
                // synchronization.
                synchronized (this) {
                    // recheck -- other threads may have done something
                    imageData = savedImage.get();
                    if (imageData == null) {
                        imageData = loadImage();
                        savedImage = new SoftReference<byte[]>(imageData);
                    }
                }
            }
            // don't set unsavedImage now -- may hold stale data
        }
        return imageData;
    }

    /**
     * Sets the image for this instance.
     * 
     * @param newImage the image data
     */
    public void setImage(byte[] newImage) {
        synchronized (this) {
            this.unsavedImage = newImage;
            this.savedImage = new SoftReference<byte[]>(null);
        }
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the image dimensions. The pixel to local IPS coordinates transformation is NOT updated!
     * 
     * @param width the width to set
     * @param height the height to set
     */
    public void setDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return the pixelToLocalTx
     */
    public Matrix3x3 getPixelToLocalTx() {
        return pixelToLocalTx;
    }

    /**
     * @param pixelToLocalTx the pixelToLocalTx to set
     */
    public void setPixelToLocalTx(Matrix3x3 pixelToLocalTx) {
        this.pixelToLocalTx = pixelToLocalTx;
    }

    public GlobalCoordinate getUpperLeftCoord() {
        ensureLoadedCornerCoords();
        return upperLeftCoord;
    }

    public void setUpperLeftCoord(GlobalCoordinate coord) {
        // Corners are loaded before the old one is recorded; otherwise a corner that exists only
        // as an id would not be seen and its row would never be deleted.
        ensureLoadedCornerCoords();

        if (upperLeftCoord != null) {
            replacedCoords.add(upperLeftCoord);
        }

        this.upperLeftCoord = coord;
        // Clearing the id marks the object field as the current value, so
        // ensureLoadedCornerCoords() will not reload the old corner from the id.
        upperLeftCoordId = null;
    }

    public GlobalCoordinate getUpperRightCoord() {
        ensureLoadedCornerCoords();
        return upperRightCoord;
    }

    public void setUpperRightCoord(GlobalCoordinate coord) {
        ensureLoadedCornerCoords();

        if (upperRightCoord != null) {
            replacedCoords.add(upperRightCoord);
        }

        this.upperRightCoord = coord;
        upperRightCoordId = null;
    }

    public GlobalCoordinate getLowerLeftCoord() {
        ensureLoadedCornerCoords();
        return lowerLeftCoord;
    }

    public void setLowerLeftCoord(GlobalCoordinate lowerLeftCoord) {
        ensureLoadedCornerCoords();

        if (this.lowerLeftCoord != null) {
            replacedCoords.add(this.lowerLeftCoord);
        }

        this.lowerLeftCoord = lowerLeftCoord;
        this.lowerLeftCoordId = null;
    }

    public GlobalCoordinate getLowerRightCoord() {
        ensureLoadedCornerCoords();
        return lowerRightCoord;
    }

    public void setLowerRightCoord(GlobalCoordinate lowerRightCoord) {
        ensureLoadedCornerCoords();

        if (this.lowerRightCoord != null) {
            replacedCoords.add(this.lowerRightCoord);
        }

        this.lowerRightCoord = lowerRightCoord;
        this.lowerRightCoordId = null;
    }

    /**
     * Loads each corner from its id only while the object is still null and an id is known. A
     * corner that has been set, or set to null with its id cleared, is left as it is.
     */
    private void ensureLoadedCornerCoords() {
        if (upperLeftCoord == null && upperLeftCoordId != null) {
            upperLeftCoord = GlobalCoordinate.getInstance(upperLeftCoordId);
        }
        if (upperRightCoord == null && upperRightCoordId != null) {
            upperRightCoord = GlobalCoordinate.getInstance(upperRightCoordId);
        }
        if (lowerLeftCoord == null && lowerLeftCoordId != null) {
            lowerLeftCoord = GlobalCoordinate.getInstance(lowerLeftCoordId);
        }
        if (lowerRightCoord == null && lowerRightCoordId != null) {
            lowerRightCoord = GlobalCoordinate.getInstance(lowerRightCoordId);
        }
    }

    // --------------------------------------------------------------- Methods
    private synchronized byte[] loadImage() {
        byte[] result = null;

        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepareStatement("SELECT image_file FROM image WHERE id = ?");
            statement.setInt(1, id);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                Blob imageBlob = resultSet.getBlob("image_file");
                if (imageBlob != null) {
                // The blob length is narrowed to int, so the data read here is limited to what
                // fits in an int.
                int bytesSize = (int) imageBlob.length();
                // Blob positions start at 1
                result = imageBlob.getBytes(1, bytesSize);
                // The blob is freed once its bytes have been copied, before the statement is
                // closed.
                imageBlob.free();
                }
            }

        } catch (Exception e) {
            log.error("error loading DbImage instance id=" + id, e);
            throw new RuntimeException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(resultSet, statement);
        }

        return result;
    }

    /**
     * Returns an instance of DbImage for the given id. May return null if the instance does not exist.
     * Returning an already existing instance requires no database access, but otherwise the instance will be loaded
     * from the database. The image data itself is loaded lazily by <code>getImage()</code>.
     * 
     * @param id
     * @return the required object or null if it does not exist
     */
    public static synchronized DbImage getInstance(int id) {
        // Returns the cached instance, so every caller asking for the same id shares one object.
        DbImage dbImage = instanceCache.get(id);
        if (dbImage == null) {
            // load() also puts the instance in the cache, so the next call for this id finds it
            // there.
            return load(id);
        }
        return dbImage;
    }

    /**
     * Returns a list of images of the given location
     */
    public static synchronized List<DbImage> getInstances(Location location) {
        List<DbImage> result = new ArrayList<DbImage>();
        // Ids are read first, then each image is resolved through the cache, so images that are
        // already loaded are reused.
        for (int id : SelectIdsStatement.getIds(TABLE_DEF, Column.LOCATION_ID, location)) {
            result.add(getInstance(id));
        }
        return result;
    }

    /**
     * Must be called only if instance is not cached. <br>
     * <br>
     * Adds a cache reference with the ID as key and the instance as a value.
     * 
     * @param id
     * @return the loaded instance or null if it does not exist
     */
    private static synchronized DbImage load(int id) {
        DbImage reconstructionImage = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        try {
            statement = CadmsDB.getInstance().prepareStatement(
                    "SELECT label, location_id, upper_left_coord_id, upper_right_coord_id, "
                            + "lower_left_coord_id, lower_right_coord_id, modified, image_width, image_height, "
                            + "pixel_to_local_tx FROM image WHERE id = ?");
            statement.setInt(1, id);
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                String label = resultSet.getString("label");
                // getInt yields 0 for a SQL NULL, so a missing location comes back as id 0 rather
                // than null.
                int locationId = resultSet.getInt("location_id");
                // The corner ids are read as Integer so that a NULL column stays null and means
                // that corner is not set.
                Integer upperLeftCoordinateId = ResultSetWithObjects.getInt(resultSet, "upper_left_coord_id");
                Integer upperRightCoordinateId = ResultSetWithObjects.getInt(resultSet, "upper_right_coord_id");
                Integer lowerLeftCoordinateId = ResultSetWithObjects.getInt(resultSet, "lower_left_coord_id");
                Integer lowerRightCoordinateId = ResultSetWithObjects.getInt(resultSet, "lower_right_coord_id");
                Date modified = CadmsDB.sqlTimestampToDate(resultSet.getTimestamp("modified"));
                int width = resultSet.getInt("image_width");
                int height = resultSet.getInt("image_height");
                // The transform is stored as JSON text in a VARCHAR column; save() writes it back
                // with toJson().
                Matrix3x3 pixelToLocalTx = Matrix3x3.fromJson(resultSet.getString("pixel_to_local_tx"));

                reconstructionImage = new DbImage(id, label, width, height, pixelToLocalTx, modified,
                        upperLeftCoordinateId, upperRightCoordinateId, lowerLeftCoordinateId, lowerRightCoordinateId,
                        locationId);
                // The instance is cached only when the row exists; for an unknown id nothing is
                // cached and null is returned.
                instanceCache.put(reconstructionImage.getId(), reconstructionImage);
            }
        } catch (SQLException e) {
            log.error("could not load DbImage instance, id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(resultSet, statement);
        }
        return reconstructionImage;
    }

    /**
     * Saves this item and adds a cache reference with the ID as key and the instance as a value. <br>
     * Deletes corner coordinates that were replaced by the set...Coord methods.
     * 
     * @return true on success.
     */
    @Override
    public synchronized boolean save() throws SQLException {
        // make sure all coordinates are set (or null)
        ensureLoadedCornerCoords();
        // Either all four footprint corners are stored or none; a partial footprint is refused
        // before anything is written.
        if (!allCornerCoordsNullOrSet()) {
            throw new IllegalStateException("All corner coordinates must either be set or null");
        }

        // set modification date
        modified = new Date();

        // do actual save statement
        SaveStatement statement = new SaveStatement(this);
        statement.set(Column.LABEL, label);
        statement.set(Column.LOCATION_ID, getLocation());
        statement.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));
        statement.set(Column.UPPER_LEFT_COORD_ID, upperLeftCoord);
        statement.set(Column.UPPER_RIGHT_COORD_ID, upperRightCoord);
        statement.set(Column.LOWER_LEFT_COORD_ID, lowerLeftCoord);
        statement.set(Column.LOWER_RIGHT_COORD_ID, lowerRightCoord);
        statement.set(Column.IMAGE_WIDTH, width);
        statement.set(Column.IMAGE_HEIGHT, height);
        statement.set(Column.PIXEL_TO_LOCAL_TX, pixelToLocalTx.toJson());
        
        // With no new data, the stored blob is left as it is rather than overwritten with null.
        if (unsavedImage == null) {
            // don't update the value in the DB
            statement.excludeFromSave(Column.IMAGE_FILE);
        } else  {
            statement.set(Column.IMAGE_FILE, unsavedImage);
        }
        
        // For a new item the id comes from this statement, so the cache entry and later deletes
        // depend on it being assigned here.
        id = statement.execute();

        // update cache
        instanceCache.put(id, this);

        // keep image data
        if (unsavedImage != null) {
            // After a save the bytes live in the database, so they move to the soft reference; the
            // collector may drop them, and getImage() then reloads them.
            savedImage = new SoftReference<byte[]>(unsavedImage);
            unsavedImage = null;
        }

        // delete coordinates replaced by calls to "set<Corner>Coord()"
        if (!deleteReplacedCoornerCoords()) {
            log.error("could not delete corner coordinates on save()");
        }
        
        return true;
    }

    private boolean deleteReplacedCoornerCoords() throws SQLException {
        // delete coords not needed anymore
        ensureLoadedCornerCoords();
        // A coordinate set again after being replaced is in use as a corner, so it is taken out of
        // the set here; otherwise it would be deleted while the row still refers to it.
        replacedCoords.remove(upperLeftCoord);
        replacedCoords.remove(upperRightCoord);
        replacedCoords.remove(lowerLeftCoord);
        replacedCoords.remove(lowerRightCoord);

        return deleteCoordinates(replacedCoords);
    }

    private static boolean deleteCoordinates(Collection<GlobalCoordinate> replacedCoords) throws SQLException {
        // delete all coordinates -- only if all could be deleted return true
        boolean allDeletes = true;
        for (GlobalCoordinate coord : replacedCoords) {
            // delete() is called before the flag is combined, so every coordinate is tried even
            // after one has failed; the loop does not stop at the first false.
            boolean currentDelete = coord.delete();
            allDeletes = allDeletes && currentDelete;
        }
        return allDeletes;
    }

    private boolean allCornerCoordsNullOrSet() {
        ensureLoadedCornerCoords();

        boolean allNull = upperLeftCoord == null && upperRightCoord == null &&
                lowerLeftCoord == null && lowerRightCoord == null;
        boolean allSet = upperLeftCoord != null && upperRightCoord != null &&
                lowerLeftCoord != null && lowerRightCoord != null;

        return allNull || allSet;
    }

    @Override
    public synchronized boolean delete() throws SQLException {
        // An item with no id has no row, but its corners are not deleted along this path.
        if (id == null) {
            // item was never saved, no need to delete
            return true;
        }

        boolean result = DeleteStatement.delete(this);

        // Cache, id and image are cleared only when the row was actually deleted; on failure the
        // item remains cached and keeps its id.
        if (result) {
            // remove from cache, reset id and clear saved image
            savedImage = null;
            instanceCache.remove(id);
            id = null;
        }

        if (!result) {
            return false;
        }

        // delete corner coordinates:
        // save replaced coordinates; setCOORDCoord(null) places the coordinates in replacedCoords (if any)
        setUpperLeftCoord(null);
        setUpperRightCoord(null);
        setLowerLeftCoord(null);
        setLowerRightCoord(null);

        boolean delCoords = deleteReplacedCoornerCoords();

        // Returns true only when both the image row and every replaced corner were deleted.
        return result && delCoords;
    }

    /**
     * @see at.ixdavan.bauinf.db.poi.AbstractDbItem#getDefinition()
     */
    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

}
