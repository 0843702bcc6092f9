/*
 * Base for database rows that hold a file blob plus label, description, MIME type, md5 sum and
 * created and modified stamps. Subclasses supply the table definition, their own instance cache
 * and the createInstance factory. getSubclassInstance and load use these to build metadata-only
 * objects, while getData fetches the blob lazily and holds it through a SoftReference that the
 * garbage collector may clear. A new object keeps its bytes in unsavedData until save inserts them
 * and moves them to the soft reference. delete removes the row but keeps the bytes, so the object
 * can be saved again.
 */
package at.ixdavan.bauinf.db.mapping;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public abstract class AbstractFileStore extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(AbstractFileStore.class);

    /**
     * Bytes known to be in the database; may be cleared by the garbage collector at any time,
     * after which getData reloads them.
     */
    private SoftReference<byte[]> savedData = new SoftReference<byte[]>(null);

    private Integer id;
    private String label;
    private String description;
    private final Date created;
    private final UUID createdFrom;
    private Date modified;
    private UUID modifiedFrom;
    /**
     * Bytes not yet written; non-null only before the first save or after a delete.
     */
    private byte[] unsavedData;
    private final MimeType mimeType;
    private String md5Sum;

    /**
     * If unsavedData is null, both id and md5Sum must be set, otherwise an exception is thrown.
     * If md5Sum is null, the md5 sum of the unsaved data is used.
     */
    protected AbstractFileStore(Integer id, String label, String description, Date created, UUID createdFrom,
            Date modified, UUID modifiedFrom, byte[] unsavedData, MimeType mimeType, String md5Sum) {
        // Both conditions reduce to one rule: without unsavedData, id and md5Sum must each be
        // non-null, since the bytes must be loadable by id and there is nothing to hash.
        if ((id == null && unsavedData == null) || (unsavedData == null && md5Sum == null)){
            throw new IllegalArgumentException("If unsavedData is null neither the ID nor the md5Sum "
                    + "is allowed to be null, ID=" + id + " md5Sum=" + md5Sum);
        }
        this.id = id;
        this.label = label;
        this.description = description;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.unsavedData = unsavedData;
        this.mimeType = mimeType;
        // The check above means this branch only runs with unsavedData non-null, so the hash is
        // always computed over real bytes.
        this.md5Sum = md5Sum == null ? CadmsDB.createMd5Sum(unsavedData) : md5Sum;
    }

    /**
     * Creates a new, not yet saved entry; the md5 sum is computed from the given data.
     */
    protected AbstractFileStore(String label, String description, byte[] data, MimeType.TYPE fileType){
        // A null id marks the object as not yet stored; the creator is this client's identifier
        // and the creation time is now.
        this(null, label, description, new Date(), CadmsDB.getInstance().getMyIdentifier(),
                null, null, data, fileType.getInstance(), null);
    }

    protected AbstractFileStore(String label, byte[] data, MimeType.TYPE fileType){
        this(label, "", data, fileType);
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getMd5Sum() {
        return md5Sum;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreatedTimestamp() {
        return created;
    }

    public UUID getCreatedFrom() {
        return createdFrom;
    }

    public boolean isInDb(){
        return id != null;
    }

    /**
     * Unsaved bytes take priority; otherwise the soft-referenced copy is used, and the blob is
     * read again only after it has been cleared. The second get inside the lock lets a waiting
     * thread reuse bytes another thread just loaded.
     */
    public byte[] getData() {
        byte[] result;
        if (unsavedData != null){
            result = unsavedData;
        } else {
            result = savedData.get();
            if (result == null){ // ensure that only one thread is loading the data from the DB
                synchronized (this){
                    result = savedData.get();
                    if (result == null){
                        // If no row matches, loadData returns null, the soft reference holds null,
                        // and the next call queries again.
                        result = loadData();
                        savedData = new SoftReference<byte[]>(result);
                    }
                }
            }
        }
        return result;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * Tries the subclass cache first; on a miss, load reads the row and also fills the cache.
     * Returns null when no row has that id.
     */
    protected synchronized AbstractFileStore getSubclassInstance(int id){
        AbstractFileStore instance = getInstanceCache().get(id);
        if (instance == null){
            instance = load(id);
        }
        return instance;
    }

    protected synchronized AbstractFileStore load(int id) {
        String tableName = getDefinition().getName();
        AbstractFileStore instance = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT label, description, mime_type, md5sum, created, created_from, modified, modified_from FROM "
                    + tableName + " WHERE id = ?";
            pstmt = CadmsDB.getInstance().prepareStatement(sql);
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()){
                String label = rs.getString("label");
                String description = rs.getString("description");
                MimeType mimeType = MimeType.getInstance(rs.getInt("mime_type"));
                String md5Sum = rs.getString("md5sum");
                Date created = CadmsDB.sqlTimestampToDate(rs.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(rs, "created_from");
                Date modified = CadmsDB.sqlTimestampToDate(rs.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(rs, "modified_from");

                // unsavedData is passed as null, so a row whose md5sum column is null makes the
                // constructor throw IllegalArgumentException.
                instance = createInstance(id, label, description, created, createdFrom,
                        modified, modifiedFrom, null, mimeType, md5Sum);
                getInstanceCache().put(instance.getId(), instance);
            }
        } catch (SQLException ex){
            log.error("error loading " + tableName + " instance id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pstmt);
        }
        return instance;
    }

    private synchronized byte[] loadData() {
        String tableName = getDefinition().getName();
        byte[] result = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT file FROM " + tableName + " WHERE id = ?";
            pstmt = CadmsDB.getInstance().prepareStatement(sql);
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()){
                Blob blob = rs.getBlob("file");
                // JDBC Blob positions start at 1, so reading begins there; the
                // cast limits files to Integer.MAX_VALUE bytes.
                result = blob.getBytes(1, (int) blob.length());
                blob.free();
            }
        } catch (SQLException ex){
            log.error("error loading data for " + tableName + " instance id=" + id, ex);
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pstmt);
        }
        return result;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        SaveStatement smt = new SaveStatement(this);
        if (isInDb()){
            modified = new Date();
            modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
            smt.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));
            smt.set(Column.MODIFIED_FROM, modifiedFrom);
            // the stored file data is not updated
            smt.excludeFromSave(Column.FILE);
        } else {
            smt.set(Column.FILE, unsavedData);
        }
        smt.set(Column.LABEL, label);
        smt.set(Column.DESCRIPTION, description);
        smt.set(Column.MIME_TYPE, mimeType);
        smt.set(Column.MD5SUM, md5Sum);
        smt.set(Column.CREATED, CadmsDB.dateToSqlTimestamp(created));
        smt.set(Column.CREATED_FROM, createdFrom);
        id = smt.execute();
        // Moves the written bytes into the soft cache so getData serves them without a query while
        // memory allows.
        if (unsavedData != null){
            savedData = new SoftReference<byte[]>(unsavedData);
            unsavedData = null;
        }
        // Caching under the possibly new id makes getSubclassInstance return this same object.
        getInstanceCache().put(id, this);
        return true;
    }

    @Override
    public boolean delete() throws SQLException {
        boolean delete;
        if (isInDb()) {
            // Reads the bytes before deleting, because afterwards the row they would load from is
            // gone.
            byte[] data = getData();
            delete = DeleteStatement.delete(this);
            if (delete){
                // The object becomes unsaved again with its data and md5Sum intact, so a later
                // save takes the insert path.
                unsavedData = data;
                getInstanceCache().remove(id);
                id = null;
            }
        } else {
            // An object that was never stored counts as deleted.
            delete = true;
        }
        return delete;
    }

    /**
     * Factory called by load, so the cache holds the concrete subclass objects.
     */
    protected abstract <T extends AbstractFileStore> T createInstance(
            Integer id, String name, String description, Date created, UUID createdFrom, Date modified, UUID modifiedFrom,
            byte[] unsavedData, MimeType mimeType, String md5Sum);

    /**
     * Each subclass supplies its own map, so ids from different tables do not collide.
     */
    protected abstract <T extends AbstractFileStore> Map<Integer, T> getInstanceCache();

    public enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        LABEL(Type.VARCHAR),
        DESCRIPTION(Type.VARCHAR),
        FILE(Type.BYTES),
        /**
         * Refers to a MimeType row; every other column has no reference target.
         */
        MIME_TYPE(Type.ITEM_REF, MimeType.TABLE_DEF),
        MD5SUM(Type.VARCHAR),
        CREATED(Type.TIMESTAMP),
        CREATED_FROM(Type.UUID),
        MODIFIED(Type.TIMESTAMP),
        MODIFIED_FROM(Type.UUID);

        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type) {
            this(type, null);
        }

        private Column(Type type, TableDefinition referenceTarget) {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        public Type getType() {
            return type;
        }

        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
