package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * A stored file attached to question groups. Loading, caching and saving are done by
 * AbstractFileStore through the hooks below.
 */
public class QuestionGroupFile extends AbstractFileStore {

    public static final TableDefinition TABLE_DEF = new TableDefinition("question_group_file", "question_group_file_id_seq", AbstractFileStore.Column.values(), AbstractFileStore.Column.ID);

    /**
     * Cache that ensures only one instance of each row is loaded from the
     * database.
     */
    private static final Map<Integer, QuestionGroupFile> instanceCache = CadmsDB.createInstanceCache();
    /**
     * Never saved. It exists only so the static getInstance can reach the instance-level lookup
     * code in the superclass.
     */
    private static final QuestionGroupFile newInstanceProxy = new QuestionGroupFile("proxy", new byte[0], MimeType.TYPE.imagePNG);

    /**
     * Constructor for new instances
     *
     * @param label
     * @param data
     * @param type
     */
    public QuestionGroupFile(String label, byte[] data, MimeType.TYPE type) {
        super(label, data, type);
    }

    /**
     * Constructor for new instances. The original file name is stored as the description.
     *
     * @param label
     * @param originalFileName
     * @param data
     * @param type
     */
    public QuestionGroupFile(String label, String originalFileName, byte[] data, MimeType.TYPE type) {
        super(label, originalFileName, data, type);
    }

    /**
     * Constructor used when loading from DB.
     */
    private QuestionGroupFile(Integer id, String label, String originalFileName, Date dateFileChanged, UUID fileChangedByGlobalId,
            Date dateLabelChanged, UUID labelChangedByGlobalId, byte[] data, MimeType type, String sourceUri) {
        super(id, label, originalFileName, dateFileChanged, fileChangedByGlobalId, dateLabelChanged, labelChangedByGlobalId, data, type, sourceUri);
    }

    @Override
    protected final QuestionGroupFile createInstance(Integer id, String label, String originalFileName, Date dateFileChanged, UUID fileChangedByGlobalId,
            Date dateLabelChanged, UUID labelChangedByGlobalId, byte[] data, MimeType type, String sourceUri) {
        return new QuestionGroupFile(id, label, originalFileName, dateFileChanged, fileChangedByGlobalId, dateLabelChanged, labelChangedByGlobalId, data, type, sourceUri);
    }

    @Override
    protected final Map<Integer, QuestionGroupFile> getInstanceCache() {
        return instanceCache;
    }

    @Override
    public final TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    /**
     * Obtain an instance from database row with ID = id. If this instance is
     * already in memory, return the existing instance.
     *
     * @param id Primary key of the requested instance
     */
    public static synchronized QuestionGroupFile getInstance(int id) {
        // Goes through the proxy, which checks this class's instance cache first and builds
        // missing rows with createInstance.
        return (QuestionGroupFile) newInstanceProxy.getSubclassInstance(id);
    }
}
