/*
 * Maps rows of the answer_file table onto file objects that hold a name, an optional description,
 * binary content and a MIME type; the storage logic comes from AbstractFileStore. The superclass
 * gets the per-class instance cache, the table definition and new objects through the three
 * overridden hooks. Static lookups by id go through a proxy instance so the inherited instance
 * method getSubclassInstance can be called from a static context.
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
 * A file associated to an answer.
 * 
 */
public class AnswerFile extends AbstractFileStore {

    public static final TableDefinition TABLE_DEF = new TableDefinition("answer_file", "answer_file_id_seq",
    		Column.values(), Column.ID);

    private static final Map<Integer, AnswerFile> instanceCache = CadmsDB.createInstanceCache();
    /**
     * Built with an empty byte array only so that static getInstance has an object on which to
     * call the inherited lookup.
     */
    private final static AnswerFile newInstanceProxy = new AnswerFile("proxy", new byte[0], MimeType.TYPE.imagePNG);

    public AnswerFile(String name, byte[] binData, MimeType.TYPE mimeType) {
		super(name, binData, mimeType);
	}
    
    public AnswerFile(String name, String description, byte[] binData, MimeType.TYPE mimeType) {
		super(name, description, binData, mimeType);
	}

   /**
    * Private: only createInstance calls it, to rebuild an object from stored values that include
    * the id, audit fields and hash.
    */
   private AnswerFile(Integer id, String name, String description, Date createdAt, UUID createdBy, Date changedAt, UUID changedBy, byte[] binData, MimeType mimeType, String hash) {
		super(id, name, description, createdAt, createdBy, changedAt, changedBy, binData, mimeType, hash);
	}
    
	/**
	 * Factory hook the superclass uses to build AnswerFile objects from loaded columns.
	 */
	@Override
	protected final AnswerFile createInstance(Integer id, String name, String description, Date createdAt, UUID createdBy, Date changedAt, UUID changedBy, byte[] binData, MimeType mimeType, String hash) {
		return new AnswerFile(id, name, description, createdAt, createdBy, changedAt, changedBy, binData, mimeType, hash);
	}

	@Override
	protected final Map<Integer, AnswerFile> getInstanceCache() {
		return instanceCache;
	}

	@Override
	public final TableDefinition getDefinition() {
		return TABLE_DEF;
	}
    
    /**
     * Synchronized on the class, so concurrent lookups of this type run one at a time; the cast
     * holds because createInstance always builds AnswerFile objects.
     */
    public synchronized static AnswerFile getInstance(int id){
    	return (AnswerFile) newInstanceProxy.getSubclassInstance(id);
    }

}
