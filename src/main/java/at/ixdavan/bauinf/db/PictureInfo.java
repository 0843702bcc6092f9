package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PictureInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label = null;
    private String description = null;

    private Date created = null;
    private UUID createdFrom = null;
    private Date modified = null;
    private UUID modifiedFrom = null;
    private Date deleted = null;

    private HashMap<Integer, Picture> pictureVersion;
    private ArrayList<Location> locationList;

    /**
     * Unique table identifier
     */
    private final Integer picturesId;
    private Integer syncPictureId;

    protected PictureInfo(Integer picturesId, String label, String description,
            Date created, UUID createdFrom, Date modified, UUID modifiedFrom,
            Date deleted) {
        this.pictureVersion = new HashMap<Integer, Picture>();
        this.locationList = new ArrayList<Location>();

        this.picturesId = picturesId;
        this.label = label;
        this.description = description;

        this.created = created;
        this.createdFrom = createdFrom;

        this.modified = modified;
        this.modifiedFrom = modifiedFrom;

        this.deleted = deleted;
    }

    public PictureInfo() {
        // The creation date defaults to the epoch, so getModifiedTimestamp returns a non-null date
        // for this instance.
        this(null, null, null, new Date(0), null, null, null, null);
    }

    public PictureInfo(String label, String description) {
        this(null, label, description, null, null, null, null, null);
    }

    /**
     * Sets label for a Picture
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets description for a Picture
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get creation timestamp of this PictureInfo entry
     */
    public Date getCreatedTimestamp() {
        return this.created;
    }

    /**
     * Get creating device of this PictureInfo entry
     */
    public UUID getCreatedFrom() {
        return this.createdFrom;
    }

    /**
     * Set modification timestamp of this PictureInfo entry
     */
    protected void setModified(Date modified) {
        this.modified = modified;
    }

    /**
     * Get modification timestamp of this PictureInfo entry
     */
    public Date getModifiedTimestamp() {
        // Falls back to the creation date when no modification is recorded; this can still be
        // null.
        if (this.modified == null) {
            return this.created;
        } else {
            return this.modified;
        }
    }

    /**
     * Get modifying device of this PictureInfo entry
     */
    public UUID getModifiedFrom() {
        return this.modifiedFrom;
    }

    /**
     * Set deleted timestamp of this PictureInfo entry
     */
    protected void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns true if this PictureInfo entry is deleted
     */
    public boolean isDeleted() {
        // Any deleted timestamp, whatever its value, marks the entry as deleted.
        if (this.deleted == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get deleted timestamp of this PictureInfo entry
     */
    public Date getDeletedTimestamp() {
        return this.deleted;
    }

    /**
     * Gets Label of Picture
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Gets Description of Picture
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets id of picture info object from internal db.
     */
    public Integer getId() {
        return this.picturesId;
    }

    /**
     * Gets a collection of picture versions for this picture information.
     */
    public Collection<Picture> getPictureVersionsAll() {
        return this.pictureVersion.values();
    }

    /**
     * Gets arbitrary version of a picture.
     * 
     * @param pictureId
     *            ID of version to be received
     */
    public Picture getPictureVersion(int pictureId) {
        Picture picture = null;
        if (this.pictureVersion.isEmpty()
                || !this.pictureVersion.containsKey(pictureId)) {
            return picture;
        } else {
            return this.pictureVersion.get(pictureId);
        }
    }

    /**
     * Gets most recent version of a Picture.
     */
    public Picture getPictureVersionCurrent() {
        int versionNr = 0;
        int versionId = 0;
        for (Map.Entry<Integer, Picture> version : this.pictureVersion
                .entrySet()) {
            int versionNrTmp = version.getValue().getVersionNumber();
            if (versionNrTmp > versionNr) {
                versionId = version.getValue().getId();
                versionNr = versionNrTmp;
            }
        }
        if (versionNr > 0) {
            return this.getPictureVersion(versionId);
        } else {
            return null;
        }
    }

    /**
     * Add a pictureVersion for a Picture.
     * 
     * @param pictureVersion
     *            Pictures array to add to the collection
     */
    public void addPictureVersion(Picture[] pictureVersion) {
        for (int i = 0; i < pictureVersion.length; i++) {
            // Versions are keyed by getId(), so versions without a database ID all share the null
            // key and replace one another.
            this.pictureVersion.put(pictureVersion[i].getId(),
                    pictureVersion[i]);
        }
    }

    /**
     * Add a pictureVersion for a Picture
     * 
     * @param pictureVersion
     *            Single picture to add to collection
     */
    public void addPictureVersion(Picture pictureVersion) {
        // A version with the same ID replaces the one already stored.
        this.pictureVersion.put(pictureVersion.getId(), pictureVersion);
    }

    /**
     * Checks if a collection has a pictureVersion
     */
    public boolean existsVersion() {
        boolean exists = false;
        if (this.pictureVersion.size() > 0) {
            exists = true;
        }
        return exists;
    }

    /**
     * Sets ID from sync process
     * 
     * @param syncPictureId
     *            ID from sync protocol
     */
    protected void setSyncPictureId(Integer syncPictureId) {
        this.syncPictureId = syncPictureId;
    }

    /**
     * Gets ID from sync protocol
     */
    protected Integer getSyncPictureId() {
        return this.syncPictureId;
    };

    protected void addLocationList(ArrayList<Location> locationList) {
        // Stores the given list itself, so later changes by the caller show here.
        this.locationList = locationList;
    }

    protected ArrayList<Location> getLocationList() {
        return this.locationList;
    }
}
