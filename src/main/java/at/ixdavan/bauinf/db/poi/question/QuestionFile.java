/*
 * Maps rows of the question_file table to file objects, reusing the generic file-store base for
 * its columns and loading logic. The base class calls createInstance to build each row it reads
 * and getInstanceCache to reuse objects by id. The static getInstance goes through a proxy object
 * because the lookup it relies on, getSubclassInstance, is an instance method of the base class.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * {@link AbstractFileStore} implementation for questions.
 */
public class QuestionFile extends AbstractFileStore {
	public final static TableDefinition TABLE_DEF = new TableDefinition("question_file",
			"question_file_id_seq", AbstractFileStore.Column.values(), AbstractFileStore.Column.ID);

	private static final Map<Integer, QuestionFile> instanceCache = CadmsDB
			.createInstanceCache();
	/**
	 * Used only as the receiver for getSubclassInstance in getInstance below, so static code can
	 * reach the inherited lookup.
	 */
	private static final QuestionFile newInstanceProxy = new QuestionFile("proxy", new byte[0],
			MimeType.TYPE.imagePNG);

	public QuestionFile(String extension, byte[] data, MimeType.TYPE type) {
		super(extension, data, type);
	}

	/**
	 * As in the other constructors, the extension is the label and the filename the description.
	 */
	public QuestionFile(String filename, String extension, byte[] data, MimeType.TYPE type) {
		super(extension, filename, data, type);
	}

	private QuestionFile(Integer id, String extension, String filename, Date createdAt,
						 UUID createdBy, Date updatedAt, UUID updatedBy, byte[] data, MimeType type,
						 String description) {
		super(id, extension, filename, createdAt, createdBy, updatedAt, updatedBy, data, type,
				description);
	}

	/**
	 * The base class calls this factory for rows read from the database, so loaded objects keep
	 * their id and audit fields instead of going through the public constructors.
	 */
	@Override
	protected final QuestionFile createInstance(Integer id, String extension, String filename,
												Date createdAt, UUID createdBy, Date updatedAt, UUID updatedBy, byte[] data,
												MimeType type, String description) {
		return new QuestionFile(id, extension, filename, createdAt, createdBy, updatedAt, updatedBy,
				data, type, description);
	}

	@Override
	protected final Map<Integer, QuestionFile> getInstanceCache() {
		return instanceCache;
	}

	@Override
	public final TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	public synchronized static QuestionFile getInstance(int id) {
		return (QuestionFile) newInstanceProxy.getSubclassInstance(id);
	}
}
