package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.lang.ref.SoftReference;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Represents a stored file. The data is loaded lazy. This class allows to get all instances with a given MD5 sum what
 * allows detection of equal files but with different meta data. If you want to file to check whether two stored files
 * are equal use the MD5 sum and don't compare the data directly because of the lazy loading the IO-overhead may be
 * high!
 */
public class FileStore extends AbstractDbItem {
	
	/**
	 * Global flag which indicates if the equality of MD5 sums is a sufficient criterion to decide that two files are
	 * completely equal or if an detailed comparison of all bytes is required in addition.
	 */
	public static final boolean MD5_EQUALITY_SUFFICIENT = true;

	private static final Logger log = Logger.getLogger(FileStore.class);
	
	/**
	 * Contains the database specific information about the table <code>file_store</code>.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition("file_store", "file_store_id_seq", Column.values(), Column.ID);

	/**
	 * Contains available columns for the table <code>file_store</code>.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null), LABEL(Type.VARCHAR, null), DESCRIPTION(Type.VARCHAR, null), FILE(Type.BYTES, null), MIME_TYPE(
				Type.ITEM_REF, MimeType.TABLE_DEF), MD5SUM(Type.VARCHAR, null), CREATED(Type.TIMESTAMP, null), CREATED_FROM(
				Type.UUID, null), MODIFIED(Type.TIMESTAMP, null), MODIFIED_FROM(Type.UUID, null);
		
		private final Type type;
		private final TableDefinition referenceTarget;
		
		private Column(final Type type, final TableDefinition referenceTarget) {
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

	private static final Map<Integer, FileStore> instanceCache = CadmsDB.createInstanceCache();

	/**
	 * The file data. The reference is soft.
	 */
	private SoftReference<byte[]> savedData = new SoftReference<byte[]>(null);

	private Integer id;
	private String label;
	private String description;
	private final Date created;
	private final UUID createdFrom;

	private Date modified;
	private UUID modifiedFrom;
	private byte[] unsavedData;
	private final MimeType mimeType;
	private String md5Sum;

	/**
	 * Main constructor.
	 * 
	 * @param id
	 * @param label
	 * @param description
	 * @param created
	 * @param createdFrom
	 * @param modified
	 * @param modifiedFrom
	 * @param unsavedData
	 * @param mimeType
	 * @param md5Sum
	 */
	private FileStore(final Integer id, final String label, final String description, final Date created,
			final UUID createdFrom, final Date modified, final UUID modifiedFrom, final byte[] unsavedData, final MimeType mimeType,
			final String md5Sum) {
		super();
		// Either the bytes are held in memory or the row exists and its MD5 sum is known; a row
		// without data and without a stored sum could never be loaded or compared.
		if ((id == null && unsavedData == null) || (unsavedData == null && md5Sum == null)) {
			throw new IllegalArgumentException("If unsavedData is null neither the ID nor the md5Sum is allowed to be null, ID=" + id + " md5Sum=" + md5Sum);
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
		// The sum is computed from unsavedData only when none is passed in, which the check above
		// allows only when unsavedData is non-null.
		this.md5Sum = md5Sum == null ? CadmsDB.createMd5Sum(unsavedData) : md5Sum;
	}

	/**
	 * @param label
	 * @param data
	 *            binary data of a file
	 * @param mimeType
	 *            MIME type
	 */
	public FileStore(final String label, final byte[] data, final MimeType.TYPE mimeType) {
		this(label, "", data, mimeType);
	}

	/**
	 * @param label
	 * @param description
	 * @param data
	 *            binary data of a file
	 * @param mimeType
	 *            MIME type
	 */
	public FileStore(final String label, final String description, final byte[] data, final MimeType.TYPE mimeType) {
		// A new instance has no ID and no modification stamp; both are filled in by the first
		// save().
		this(null, label, description, new Date(), CadmsDB.getInstance().getMyIdentifier(), null, null, data, mimeType.getInstance(), null);
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * @return The MD5 sum of the binary file data.
	 */
	public String getMd5Sum() {
		return md5Sum;
	}

	/**
	 * @return A short label for the file (headline).
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param label
	 *            New value of the label.
	 */
	public void setLabel(final String label) {
		this.label = label;
	}

	/**
	 * @return A longer description text.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            New value of the description.
	 */
	public void setDescription(final String description) {
		this.description = description;
	}

	/**
	 * @return Date of the creation of this data in the database.
	 */
	public Date getCreatedTimestamp() {
		return created;
	}

	/**
	 * @return UUID of the CADMS installation which created this entry.
	 */
	public UUID getCreatedFrom() {
		return createdFrom;
	}

	public boolean isInDb() {
		return id != null;
	}

	/**
	 * @return The binary data of the file.
	 */
	public byte[] getData() {
		// Unsaved bytes win over the database copy, because the row does not exist yet or its file
		// column is not rewritten on update.
		byte[] data = unsavedData;
		if (data == null) {
			data = savedData.get();
			// The soft reference is read again under the lock so that two threads that both saw a
			// cleared reference load the blob only once.
			synchronized (this) {
				if (data == null) {
					data = savedData.get();
					if (data == null) {
						// Once the garbage collector clears the soft reference, the next call runs
						// this query again.
						data = loadData();
						savedData = new SoftReference<byte[]>(data);
					}
				}
			}
		}
		return data;
	}

	/**
	 * @param newData
	 * @param md5Sum
	 *            MD5 sum of <code>newData</code>.
	 */
	public synchronized void dataAndMd5Changed(final byte[] newData, final String md5Sum) {
		// This only compares lengths against the stored blob; it reads the blob from the database
		// on every call and writes nothing.
		if (loadData().length != newData.length) {
			throw new IllegalStateException("the database does not contain the given data");
		}
		// Only the in-memory copy and the sum are replaced; the file column in the database is
		// left as it is.
		savedData = new SoftReference<byte[]>(newData);
		this.md5Sum = md5Sum;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	/**
	 * Retrieves the instance with <code>id</code> from its cache if present or loads it from the database.
	 * 
	 * @param id
	 *            ID of the file in the database.
	 * 
	 * @return The file with <code>id</code>.
	 */
	public static synchronized FileStore getInstance(final int id) {
		// The check and the load both run under the class lock, so one ID never ends up with two
		// cached instances.
		FileStore instance = instanceCache.get(id);
		if (instance == null) {
			// The result is null when no row has this ID; such misses are not cached.
			instance = load(id);
		}
		return instance;
	}

	/**
	 * Retrieves all instances from the database and the instance cache which are equal to <code>md5sum</code> by loading
	 * them from their cache respectively the database.
	 * 
	 * @param md5sum
	 * @return All the instances as a list which have an <code>md5sum</code> as given.
	 */
	public static synchronized List<FileStore> getInstances(final String md5sum) {
		List<FileStore> fileStoreList = new ArrayList<FileStore>();
		try {
			for (Integer fileStoreId : getIdFromMd5FileStore(md5sum)) {
				fileStoreList.add(getInstance(fileStoreId));
			}
		} catch (SQLException e) {
			// Unlike the byte[] overload, a database error here is thrown rather than logged, so
			// callers never get a partial list.
			throw new SqlLoadingException(e);
		}
		return fileStoreList;
	}

	/**
	 * @param data
	 * @return all FileStore instances with the given data
	 */
	public static synchronized List<FileStore> getInstances(final byte[] data) {
		List<FileStore> fileStoreList = new ArrayList<FileStore>();
		// Only the MD5 sums are compared; the stored bytes are not checked against data.
		String md5Sum = CadmsDB.createMd5Sum(data);
		try {
			List<Integer> fileIds = getIdFromMd5FileStore(md5Sum);
			for (Integer fileId : fileIds) {
				fileStoreList.add(getInstance(fileId));
			}
		} catch (SQLException e) {
			// A database error here is logged and an empty or partial list is returned.
			log.error("could not load instance(s) with given data from database", e);
		}
		return fileStoreList;
	}

	private static synchronized FileStore load(final int id) {
		ResultSet result = null;
		FileStore instance = null;
		PreparedStatement statement = null;
		try {
			statement = CadmsDB.getInstance().prepareStatement(
					"SELECT label, description, mime_type, md5sum, created, created_from, modified, modified_from FROM file_store WHERE id = ?");
			statement.setInt(1, id);
			result = statement.executeQuery();
			if (result.next()) {
				final String label = result.getString("label");
				final String description = result.getString("description");
				final MimeType mimeType = MimeType.getInstance(result.getInt("mime_type"));
				final String md5Sum = result.getString("md5sum");
				final Date created = CadmsDB.sqlTimestampToDate(result.getTimestamp("created"));
				final UUID createdFrom = CadmsDB.getUuid(result, "created_from");
				final Date modified = CadmsDB.sqlTimestampToDate(result.getTimestamp("modified"));
				final UUID modifiedFrom = CadmsDB.getUuid(result, "modified_from");
				// The file column is not selected here; the bytes are fetched by loadData() on
				// first use of getData().
				instance = new FileStore(id, label, description, created, createdFrom, modified, modifiedFrom, null, mimeType, md5Sum);
				instanceCache.put(id, instance);
			}
		} catch (SQLException e) {
			log.error("error loading FileStore instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(result, statement);
		}
		return instance;
	}

	/**
	 * Loads the binary data from the database.
	 * 
	 * @return Binary data from the database which is the same as in {@link #unsavedData} if it is not overwritten (which
	 *         means not null).
	 */
	private synchronized byte[] loadData() {
		ResultSet result = null;
		PreparedStatement statement = null;
		byte[] data = null;
		try {
			statement = CadmsDB.getInstance().prepareStatement("SELECT file FROM file_store WHERE id = ?");
			statement.setInt(1, id);
			result = statement.executeQuery();
			// If no row matches, for example after the entry was deleted, null is returned.
			if (result.next()) {
				Blob blob = result.getBlob("file");
				// blob positions are 1-based
				data = blob.getBytes(1L, (int) blob.length());
				// free() releases the driver's blob resources once the bytes have been copied into
				// the array.
				blob.free();
			}
		} catch (SQLException e) {
			log.error("error loading data for FileStore instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(result, statement);
		}
		return data;
	}

	@Override
	public synchronized boolean save() throws SQLException {
		SaveStatement st = new SaveStatement(this);
		// On update the file column is left out and only the modification stamp is refreshed, so
		// file bytes are written only by the first insert.
		if (isInDb()) {
			modified = new Date();
			modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
			st.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));
			st.set(Column.MODIFIED_FROM, modifiedFrom);
			st.excludeFromSave(Column.FILE);
		} else {
			st.set(Column.FILE, unsavedData);
		}
		st.set(Column.LABEL, label);
		st.set(Column.DESCRIPTION, description);
		st.set(Column.MIME_TYPE, mimeType);
		st.set(Column.MD5SUM, md5Sum);
		st.set(Column.CREATED, CadmsDB.dateToSqlTimestamp(created));
		st.set(Column.CREATED_FROM, createdFrom);
		// For an insert, execute() returns the ID from the table's sequence; the cache entry below
		// is keyed by that ID.
		id = st.execute();

		// After the first save the bytes move to the soft reference, so they can be reclaimed and
		// reloaded from the row later.
		if (unsavedData != null) {
			savedData = new SoftReference<byte[]>(unsavedData);
			unsavedData = null;
		}

		instanceCache.put(id, this);

		return true;
	}

	/**
	 * @return true if data has been deleted from database (or never been stored).
	 * @throws SQLException
	 */
	@Override
	public boolean delete() throws SQLException {
		if (isInDb()) {
			// The bytes are read before the row is deleted, because loadData() cannot find them
			// afterwards.
			final byte[] data = getData();
			boolean result = DeleteStatement.delete(this);
			if (result) {
				// A deleted instance becomes unsaved again: it keeps its bytes and gets no ID, so
				// a later save() inserts it as a new row.
				this.unsavedData = data;
				instanceCache.remove(id);
				this.id = null;
			}
			return result;
		}
		return true;
	}

	/**
	 * Retrieve FileStore ids with given md5Sum
	 * 
	 * @param md5Sum
	 *            Hash md5Sum
	 * 
	 * @return ids of all FileStore entries with the given md5Sum, an empty list if there are none
	 * 
	 * @throws SQLException
	 */
	private static List<Integer> getIdFromMd5FileStore(final String md5Sum) throws SQLException {
		ResultSet resultQuery = null;
		PreparedStatement statement = null;
		List<Integer> fieldIdList = new ArrayList<Integer>();
		try {
			statement = CadmsDB.getInstance().prepareStatement("SELECT id FROM file_store WHERE md5sum = ?");
			statement.setString(1, md5Sum);
			resultQuery = statement.executeQuery();
			// Several rows can share one sum, because equal files with different metadata are
			// stored separately.
			while (resultQuery.next()) {
				fieldIdList.add(resultQuery.getInt("id"));
			}
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(resultQuery, statement);
		}
		return fieldIdList;
	}

}
