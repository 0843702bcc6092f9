package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds all available MIME types. A file of type MimeType should never be changed, only new MIME types can be added.
 */
public class MimeType extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(MimeType.class);
	
	/**
	 * Contains the database specific information about the table <code>mime_type</code>.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition("mime_type", "mime_type_id_seq", Column.values(), Column.ID);

	/**
	 * Contains available columns for the table <code>mime_type</code>.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		/**
		 * These constants are passed to TableDefinition through Column.values(), so their names
		 * are the column names used for the table.
		 */
		ID(Type.INTEGER), TYPE(Type.VARCHAR), DESCRIPTION(Type.VARCHAR), FILE_EXTENSION(Type.VARCHAR);
		
		private final Type type;
		
		private Column(final Type type) {
			this.type = type;
		}
		
		@Override
		public Type getType() {
			return type;
		}
		
		@Override
		public TableDefinition getRefTarget() {
			// The mime_type table has no foreign key columns.
			return null;
		}
		
	}

	private static final Map<Integer, MimeType> instanceCache = CadmsDB.createInstanceCache();

	private Integer id;
	private String type;
	private String description;
	private String fileExtension;

	private MimeType(final Integer id, final String type, final String description, final String fileExtension) {
		super();
		this.id = id;
		this.type = type;
		this.description = description;
		this.fileExtension = fileExtension;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	/**
	 * Will do nothing as a MimeType must not be changed.
	 * 
	 * @return <code>true</code> if this instance is stored in the database.
	 */
	@Override
	public boolean save() throws SQLException {
		// No rows are ever written; an instance counts as saved only if it was loaded with an ID.
		return id != null;
	}

	/**
	 * @return A short identifier for this type.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return A longer description for this type.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the file extension associated with this type
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Checks if this {@link MimeType} instance is of the specified type. <code>true</code> is only returned if this
	 * instance is actually saved in the database.
	 * 
	 * @param type
	 *            Type to check for.
	 * 
	 * @return <code>true</code> if this {@link MimeType} instance represents <code>type</code>.
	 */
	public boolean isType(final TYPE type) {
		// The comparison unboxes id to int, so the null check must come first.
		return id != null && type.idInDatabase == id;
	}

	/**
	 * Retrieves the instance with <code>id</code> from its cache if present or loads it from the database.
	 * 
	 * @param id
	 *            ID of the MIME type in the database.
	 * 
	 * @return The mime type with <code>id</code>.
	 */
	public static synchronized MimeType getInstance(final int id) {
		final MimeType instance = instanceCache.get(id);
		// A miss that is not found in the database gives null and is not cached, so every later
		// call queries again.
		return instance == null ? loadMimeType(id) : instance;
	}

	/**
	 * retrieves a mime type from cache (or database).
	 * 
	 * @param mimeTypeAsString
	 * @return MimeType for value, else NULL
	 */
	public static synchronized MimeType getInstance(final String mimeTypeAsString) {
		// Each call reads all IDs from the database and then loads any type not yet cached; the
		// match on the type string is case-sensitive.
		for (MimeType type : getInstances()) {
			// A row with a null type column throws a NullPointerException here.
			if (type.getType().equals(mimeTypeAsString)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Loads the MIME type from database.
	 * 
	 * @param id
	 *            ID of the MIME type in database.
	 * 
	 * @return MIME type with <code>id</code>.
	 */
	private static synchronized MimeType loadMimeType(final int id) {
		ResultSet result = null;
		PreparedStatement statement = null;
		MimeType instance = null;
		try {
			statement = CadmsDB.getInstance().prepareStatement(
					"SELECT type, file_extension, description FROM mime_type WHERE id = ?");
			statement.setInt(1, id);
			result = statement.executeQuery();
			// The ID identifies one row, so this loop runs at most once; with several rows the
			// last one would win.
			while (result.next()) {

				final String type = result.getString("type");
				final String fileExtension = result.getString("file_extension");
				final String description = result.getString("description");

				instance = new MimeType(id, type, description, fileExtension);
				instanceCache.put(id, instance);
			}
		} catch (SQLException e) {
			log.error("error loading MimeType instance id=" + id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(result, statement);
		}
		return instance;
	}

	/**
	 * @return all instances of MIME types in the database.
	 */
	public static synchronized List<MimeType> getInstances() {
		List<Integer> ids = SelectCompleteTableStatement.getAllIds(TABLE_DEF);
		List<MimeType> instances = new ArrayList<MimeType>();
		for (Integer id : ids) {
			instances.add(getInstance(id));
		}
		return instances;
	}

	/**
	 * Returns {@link TYPE} corresponding to the given MimeType instance, or <code>null</code> if no appropriate type
	 * is available.
	 * 
	 * @param mimeType
	 * @return type
	 */
	public static TYPE getType(final MimeType mimeType) {
		for (TYPE type : TYPE.values()) {
			// mimeType.id is unboxed here, so passing an unsaved instance with a null ID throws a
			// NullPointerException.
			if (type.idInDatabase == mimeType.id) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @param fileExtension
	 *            a standardized file extension
	 * @return the matching TYPE, or <code>null</code> if none matches
	 */
	public static TYPE getType(final String fileExtension) {
		// A null fileExtension throws a NullPointerException; surrounding whitespace is ignored
		// and the case of letters does not matter.
		final String trimmedFileExtension = fileExtension.trim();
		for (final TYPE mimeTypeCandidate : TYPE.values()) {
			// The first TYPE in declaration order whose extension matches wins, so an extension
			// should belong to only one constant.
			if (mimeTypeCandidate.isValidExtension(trimmedFileExtension)) {
				return mimeTypeCandidate;
			}
		}
		return null;
	}

	/**
	 * @param type
	 * @return The standardized file extension for <code>type</code>.
	 */
	public static String getExtensionForType(final TYPE type) {
		return type.primaryExtension;
	}

	/**
	 * @deprecated use getExtensionForType instead
	 */
	@Deprecated
	public static String getExtensionForImageType(final TYPE type) {
		return getExtensionForType(type);
	}

	/**
	 * @return All file extensions suitable for use as an image.
	 */
	public static String[] getSupportedImageExtensions() {
		return new String[] { TYPE.imagePNG.primaryExtension, TYPE.imageJPEG.primaryExtension,
				TYPE.imageGIF.primaryExtension };
	}

	/**
	 * This will always be false as a MimeType may not be deleted.
	 * 
	 * @return false
	 */
	@Override
	public boolean delete() throws SQLException {
		return false;
	}

	public enum TYPE {
		/**
		 * Each number must equal the id of the matching row in mime_type; getInstance(), isType()
		 * and getType() depend on that.
		 */
		imagePNG(0, "png"), imageJPEG(1, "jpg", "jpeg"), imageGIF(2, "gif"), videoMPEG(3, "mp4", "mpeg"), applicationPDF(
				4, "pdf"), textHTML(5, "html", "htm"), textPLAIN(6, "txt"), audioMp3(7, "mp3"), applicationXML(8, "xml");

		private final int idInDatabase;
		private final String primaryExtension;
		private final List<String> additionalExtensions;

		private TYPE(final int idInDatabase, final String primaryExtension, final String... additionalExtensions) {
			this.idInDatabase = idInDatabase;
			this.primaryExtension = primaryExtension;
			// An empty varargs array is stored as null so that isValidExtension() only has to test
			// the primary extension.
			if (additionalExtensions == null || additionalExtensions.length <= 0) {
				this.additionalExtensions = null;
			} else {
				this.additionalExtensions = Arrays.asList(additionalExtensions);
			}
		}

		public MimeType getInstance() {
			return MimeType.getInstance(idInDatabase);
		}

		public boolean isValidExtension(final String extension) {
			if (primaryExtension.equalsIgnoreCase(extension)) {
				return true;
			}
			if (additionalExtensions != null) {
				for (final String additionalExtension : additionalExtensions) {
					if (additionalExtension.equalsIgnoreCase(extension)) {
						return true;
					}
				}
			}
			return false;
		}

		public String getExtension() {
			return this.primaryExtension;
		}

	}

}
