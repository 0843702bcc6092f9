/*
 * Maps rows of question_group_question_group_file_intersect, each linking one question group to
 * one file with a function and an order rank. The superclass does the lookups and caching. This
 * class supplies the table definition, its own instance cache, the column constants and the
 * factories for groups, files and functions. Static lookups go through a proxy instance, because
 * getSubclassInstance and getSubclassInstances are instance methods whose results depend on these
 * overrides.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.List;
import java.util.Map;

public class QuestionGroupQuestionGroupFileRelation extends AbstractFileRelation<QuestionGroup, QuestionGroupFile, QuestionGroupFileFunction> {

    /**
     * Lists all five columns with ID as the key; each of the three ITEM_REF columns carries the
     * table definition it points to.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("question_group_question_group_file_intersect", "question_group_question_group_file_intersect_id_seq", Column.values(), Column.ID);

    /**
     * Cache that ensures only one instance of each row is loaded from the
     * database.
     */
    private static final Map<Integer, AbstractOrderedRelation<QuestionGroup, QuestionGroupFile>> instanceCache = CadmsDB.createInstanceCache();
    /**
     * Holds no group or file. It exists only so that the static getInstance and getInstances
     * methods can call the inherited lookups.
     */
    private static final QuestionGroupQuestionGroupFileRelation newInstanceProxy = new QuestionGroupQuestionGroupFileRelation(null, null);

    /**
     * Constructor for new instances.
     *
     * @param groupRef
     * @param fileRef
     */
    protected QuestionGroupQuestionGroupFileRelation(QuestionGroup groupRef, QuestionGroupFile fileRef) {
        // Used by QuestionGroupFileSet.createRelation for a relation not yet in the database.
        super(groupRef, fileRef);
    }

    /**
     * Constructor used by createInstance.
     *
     * @param questionGroupId
     * @param fileStoreId
     * @param functionId
     * @param orderRank
     */
    private QuestionGroupQuestionGroupFileRelation(Integer questionGroupId, Integer fileStoreId, Integer functionId, int orderRank) {
        // Holds the raw ids of the group, the file and the function plus the order rank, not
        // objects.
        super(questionGroupId, fileStoreId, functionId, orderRank);
    }

    @Override
    public final TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    protected final QuestionGroupQuestionGroupFileRelation createInstance(Integer questionGroupId, Integer fileStoreId, Integer functionId, int orderRank) {
        // Factory behind instance creation through the proxy, so the instances built there are of
        // this class and the casts in the static methods hold.
        return new QuestionGroupQuestionGroupFileRelation(questionGroupId, fileStoreId, functionId, orderRank);
    }

    @Override
    protected final Map<Integer, AbstractOrderedRelation<QuestionGroup, QuestionGroupFile>> getInstanceCache() {
        return instanceCache;
    }

    @Override
    protected final QuestionGroup getPrimaryInstance(int id) {
        // Ids are resolved through the owning classes' own caches.
        return QuestionGroup.getInstance(id);
    }

    @Override
    protected final QuestionGroupFile getSecondaryInstance(int id) {
        return QuestionGroupFile.getInstance(id);
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
        return Column.QUESTION_GROUP_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
        return Column.QUESTION_GROUP_FILE_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
        return Column.ORDER_RANK;
    }

    @Override
    protected QuestionGroupFileFunction getFunction(int functionId) {
        // A function id other than 0 or 1 throws a RuntimeException from fromValue.
        return QuestionGroupFileFunction.fromValue(functionId);
    }

    @Override
    protected QuestionGroupFileFunction getDefaultFunction() {
        return QuestionGroupFileFunction.getDefaultValue();
    }

    @Override
    protected at.ixdavan.bauinf.db.util.Column getFunctionColumn() {
        return Column.FUNCTION_ID;
    }

    /**
     * @return The QuestionGroup from the base relation.
     */
    public QuestionGroup getGroup() {
        return super.getPrimaryElement();
    }

    /**
     * @return The file from the base relation.
     */
    @Override
    public QuestionGroupFile getFile() {
        return super.getSecondaryElement();
    }

    /**
     * Obtain an instance from database row with ID = id. If this instance is
     * already in memory, return the existing instance.
     *
     * @param id Primary key of the requested instance
     */
    public static synchronized QuestionGroupQuestionGroupFileRelation getInstance(int id) {
        return (QuestionGroupQuestionGroupFileRelation) newInstanceProxy.getSubclassInstance(id);
    }

    public static synchronized QuestionGroupQuestionGroupFileRelation getInstance(QuestionGroup group, QuestionGroupFile file) {
        List<QuestionGroupQuestionGroupFileRelation> instances;

        instances = (List) newInstanceProxy.getSubclassInstances(group, file);
        // Only the first match is returned; with no match the result is null.
        return instances.size() > 0 ? instances.get(0) : null;
    }

    public static synchronized List<QuestionGroupQuestionGroupFileRelation> getInstances(QuestionGroup group) {
        // Passes null for the file argument of the shared lookup.
        return (List) newInstanceProxy.getSubclassInstances(group, null);
    }

    public static synchronized List<QuestionGroupQuestionGroupFileRelation> getInstances(QuestionGroupFile file) {
        // Passes null for the group argument.
        return (List) newInstanceProxy.getSubclassInstances(null, file);
    }

    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        /**
         * ID and ORDER_RANK have no reference target; the reference columns name the group, file
         * and lookup tables.
         */
        ID(Type.INTEGER, null),
        QUESTION_GROUP_ID(Type.ITEM_REF, QuestionGroup.TABLE_DEF),
        QUESTION_GROUP_FILE_ID(Type.ITEM_REF, QuestionGroupFile.TABLE_DEF),
        FUNCTION_ID(Type.ITEM_REF, QuestionGroupFileFunctionDbImpl.TABLE_DEF),
        ORDER_RANK(Type.INTEGER, null);
        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type, TableDefinition referenceTarget) {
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
}
