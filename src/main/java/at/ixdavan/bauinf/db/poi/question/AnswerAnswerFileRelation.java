/*
 * Links an Answer to an AnswerFile in answer_answer_file_intersect, carrying an order rank and an
 * AnswerFileFunction. It supplies the base relation classes with the table, columns, instance
 * cache, factory method and lookups of both ends and of the function. Static lookups call the
 * inherited getSubclassInstance and getSubclassInstances on newInstanceProxy, an instance built
 * with no answer and no file, and cast the results to this class.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.List;
import java.util.Map;

public class AnswerAnswerFileRelation extends AbstractFileRelation<Answer, AnswerFile, AnswerFileFunction> {

    public static final TableDefinition TABLE_DEF =
            new TableDefinition("answer_answer_file_intersect", "answer_answer_file_intersect_id_seq",
                    Column.values(), Column.ID);

    /**
     * Shared by all relations of this type and keyed by id; the base class reaches it through
     * getInstanceCache.
     */
    private static final Map<Integer, AbstractOrderedRelation<Answer, AnswerFile>> instanceCache = CadmsDB.createInstanceCache();
    /**
     * Built with both ends null; used only as the receiver for the inherited lookup methods.
     */
    private static final AnswerAnswerFileRelation newInstanceProxy = new AnswerAnswerFileRelation(null, null);


    /**
     * A new, unsaved link that starts with the default function.
     */
    protected AnswerAnswerFileRelation(Answer priElem, AnswerFile secElem) {
        super(priElem, secElem);
    }

    /**
     * Used when loading: the function id is passed on as subId, and the default function is later
     * replaced by the value read from FUNCTION_ID.
     */
    private AnswerAnswerFileRelation(Integer answerId, Integer answerFileId, Integer function_id, int order_rank) {
        super(answerId, answerFileId, function_id, order_rank);
    }

    @Override
    public final TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    protected final AnswerAnswerFileRelation createInstance(Integer priId, Integer secId, Integer subId, int order_rank) {
        return new AnswerAnswerFileRelation(priId, secId, subId, order_rank);
    }

    @Override
    protected final Map<Integer, AbstractOrderedRelation<Answer, AnswerFile>> getInstanceCache() {
        return instanceCache;
    }

    @Override
    protected final Answer getPrimaryInstance(int id) {
        // Resolves through Answer's own cache, so a relation shares answer objects with the rest
        // of the program.
        return Answer.getInstance(id);
    }

    @Override
    protected final AnswerFile getSecondaryInstance(int id) {
        return AnswerFile.getInstance(id);
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
        return Column.ANSWER_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
        return Column.ANSWER_FILE_ID;
    }

    @Override
    protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
        return Column.ORDER_RANK;
    }

    @Override
    protected AnswerFileFunction getFunction(int id) {
        // Maps the stored function id to its AnswerFileFunction value.
        return AnswerFileFunction.fromValue(id);
    }

    @Override
    protected AnswerFileFunction getDefaultFunction() {
        return AnswerFileFunction.getDefaultValue();
    }

    @Override
    protected at.ixdavan.bauinf.db.util.Column getFunctionColumn() {
        return Column.FUNCTION_ID;
    }

    public Answer getAnswer() {
        return super.getPrimaryElement();
    }

    public AnswerFile getFile() {
        return super.getSecondaryElement();
    }

    public synchronized static AnswerAnswerFileRelation getInstance(int id) {
        return (AnswerAnswerFileRelation) newInstanceProxy.getSubclassInstance(id);
    }

    public synchronized static AnswerAnswerFileRelation getInstance(Answer answer, AnswerFile file) {
        // Returns the first matching relation, or null when the pair is not linked; any further
        // matches are dropped.
        List<?> instances = newInstanceProxy.getSubclassInstances(answer, file);
        AnswerAnswerFileRelation instance = null;
        if (instances.size() > 0) {
            instance = (AnswerAnswerFileRelation) instances.get(0);
        }
        return instance;
    }

    public synchronized static List<AnswerAnswerFileRelation> getInstances(Answer answer) {
        // A null file makes the lookup select by answer only, giving every file link of that
        // answer.
        return (List<AnswerAnswerFileRelation>) newInstanceProxy.getSubclassInstances(answer, null);
    }

    public synchronized static List<AnswerAnswerFileRelation> getInstances(AnswerFile file) {
        // A null answer selects by file only, giving every answer that links to the file.
        return (List<AnswerAnswerFileRelation>) newInstanceProxy.getSubclassInstances(null, file);
    }

    /**
     * Column definitions; ANSWER_ID, ANSWER_FILE_ID and FUNCTION_ID refer to the answer, answer
     * file and file function tables, and ORDER_RANK is a plain integer.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        ANSWER_ID(Type.ITEM_REF, Answer.TABLE_DEF),
        ANSWER_FILE_ID(Type.ITEM_REF, AnswerFile.TABLE_DEF),
        FUNCTION_ID(Type.ITEM_REF, AnswerFileFunctionDbImpl.TABLE_DEF),
        ORDER_RANK(Type.INTEGER);

        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type) {
            this.type = type;
            this.referenceTarget = null;
        }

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
