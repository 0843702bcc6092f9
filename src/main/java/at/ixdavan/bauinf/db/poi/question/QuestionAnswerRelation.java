package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an intersection/m To n Connection between {@link Answer} and {@link Question}.
 */
public class QuestionAnswerRelation extends AbstractOrderedRelation<Question, Answer> {
	public static final TableDefinition TABLE_DEF = new TableDefinition("question_answer_intersect",
			"question_answer_intersect_id_seq", Column.values(), Column.ID);

	private static final Map<Integer, AbstractOrderedRelation<Question, Answer>> instanceCache = CadmsDB
			.createInstanceCache();
	/**
	 * This instance has no question or answer and exists only to reach the inherited instance
	 * lookups from the static getInstance methods.
	 */
	private static final QuestionAnswerRelation newInstanceProxy = new QuestionAnswerRelation(null, null);


	/**
	 * whether this answer is the correct answer for the assigned question
	 */
	private boolean isCorrect = false;

	public QuestionAnswerRelation(Question primaryObj, Answer secondaryObj) {
		super(primaryObj, secondaryObj);
	}

	public QuestionAnswerRelation(Question primaryObj, Answer secondaryObj, int order) {
		super(primaryObj, secondaryObj, order);
	}

	private QuestionAnswerRelation(Integer id, Integer primaryId, Integer secondaryId,
								   int order) {
		super(id, primaryId, secondaryId, order);
	}

	@Override
	public final TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	@Override
	protected final QuestionAnswerRelation createInstance(Integer id, Integer primaryId,
														  Integer secondaryId, int order) {
		return new QuestionAnswerRelation(id, primaryId, secondaryId, order);
	}

	@Override
	protected final Map<Integer, AbstractOrderedRelation<Question, Answer>> getInstanceCache() {
		return instanceCache;
	}

	@Override
	protected final Question getPrimaryInstance(int id) {
		return Question.getInstance(id);
	}

	@Override
	protected final Answer getSecondaryInstance(int id) {
		return Answer.getInstance(id);
	}

	@Override
	protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
		return Column.QUESTION_ID;
	}

	@Override
	protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
		return Column.ANSWER_ID;
	}

	@Override
	protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
		return Column.ORDER_RANK;
	}


	/**
	 * Get the question of this relation.
	 *
	 * @return question
	 */
	public Question getQuestion() {
		return super.getPrimaryElement();
	}

	/**
	 * Get the Answer of this relation.
	 *
	 * @return answer
	 */
	public Answer getAnswer() {
		return super.getSecondaryElement();
	}

	/**
	 * check if the answer is the correct answer for the assigned question or not
	 * @return true if the answer is correct, otherwise false
	 */
	public boolean isCorrect() {
		return isCorrect;
	}

	/**
	 * Sets or resets the flag that shows if this answer is the correct answer for the assigned question
	 * @param isCorrect: boolean value that flags if the answer is correct or not
	 */
	public void setCorrectFlag(boolean isCorrect) {
		this.isCorrect = isCorrect;
	}


	/**
	 * save if this answer is the correct answer for the assigned question in the database
	 * This method is used by superclass when the object saves itself to the database.
	 *
	 * @return Map of columns with values
	 * @see at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation#save()
	 */
	@Override
	protected Map<Column, Object> getSubclassDataToSave() {
		// Only IS_CORRECT is supplied here; id, both references and the order rank are written by
		// the superclass.
		Map<Column, Object> data = new HashMap<Column, Object>();
		data.put(Column.IS_CORRECT, this.isCorrect);
		return data;
	}

	/**
	 * Read field is_correct from database. Method is used for finding all instances of assigned
	 * question and answers.
	 */
	@Override
	protected SingleSubclassInitializer getSubclassReader() {
		return new SingleSubclassInitializer() {
			@Override
			public boolean interpretNextEntry(ResultSet queryResult) throws SQLException {
				// The superclass reads the shared columns and creates the instance first; the flag
				// is set on that instance only when a row was found.
				boolean foundResult = super.interpretNextEntry(queryResult);
				if (foundResult) {
					final boolean isCorrect = queryResult.getBoolean("is_correct");
					final QuestionAnswerRelation thisInstance = (QuestionAnswerRelation) getInitializedInstance();
					thisInstance.setCorrectFlag(isCorrect);
				}
				return foundResult;
			}
		};
	}

	public synchronized static QuestionAnswerRelation getInstance(int id) {
		// The lookup goes through the proxy, which delegates to the cache returned by
		// getInstanceCache.
		return (QuestionAnswerRelation) newInstanceProxy.getSubclassInstance(id);
	}

	public synchronized static QuestionAnswerRelation getInstance(Question question, Answer answer) {
		List<QuestionAnswerRelation> list = (List<QuestionAnswerRelation>) newInstanceProxy.getSubclassInstances(question, answer);
		// With several relations for the same pair, the first in the returned list is used; with
		// none, the result is null.
		return 0 < list.size() ? list.get(0) : null;
	}

	public synchronized static List<QuestionAnswerRelation> getInstances(Question question) {
		// A null answer leaves the answer side unconstrained, giving all relations of the
		// question.
		return (List<QuestionAnswerRelation>) newInstanceProxy.getSubclassInstances(question, null);
	}

	public synchronized static List<QuestionAnswerRelation> getInstances(Answer answer) {
		// A null question leaves the question side unconstrained, giving all relations of the
		// answer.
		return (List<QuestionAnswerRelation>) newInstanceProxy.getSubclassInstances(null, answer);
	}

	private static enum Column implements at.ixdavan.bauinf.db.util.Column {

		ID(Type.INTEGER, null), QUESTION_ID(Type.ITEM_REF, Question.TABLE_DEF), ANSWER_ID(
				Type.ITEM_REF, Answer.TABLE_DEF), IS_CORRECT(Type.BOOLEAN, null), ORDER_RANK(
				Type.INTEGER, null);

		private final Type type;

		private final TableDefinition referenceTarget;

		private Column(Type type, TableDefinition refTable) {
			this.type = type;
			this.referenceTarget = refTable;
		}

		@Override
		public Type getType() {
			return type;
		}

		/**
		 * Shorthand for getting the table(definition) which is referenced
		 *
		 * @return Reference to a table definition.
		 */
		@Override
		public TableDefinition getRefTarget() {
			return referenceTarget;
		}

	}
}
