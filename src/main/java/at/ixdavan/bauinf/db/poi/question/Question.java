package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Allows to load a question from the database with given question id or save a
 * (new) question in the database<br>
 * <br>
 * Contains one Type attribute, one global UUID, one String possibility for the
 * content message and has a Set of Answer objects
 */
public class Question extends AbstractDbItem implements
		ItemWithFileSet<QuestionFileSet> {

	private static final Logger log = Logger.getLogger(Question.class);

	public static final TableDefinition TABLE_DEF = new TableDefinition(
			"question", "question_id_seq", Column.values(), Column.ID);
	/**
	 * One cached instance per database id, so repeated lookups of the same question return the
	 * same object.
	 */
	private static final Map<Integer, Question> instanceCache = CadmsDB
			.createInstanceCache();

	private final AnswersOfQuestionSet answers = new AnswersOfQuestionSet(this);
	private final QuestionFileSet files = new QuestionFileSet(this,
			QuestionFileFunction.getDefaultValue());

	private final QuestionType type;
	private final UUID globalId;
	private Integer id;
	private String content;

	/**
	 * Constructor to create a new question (question, type, global ID)
	 * 
	 * @param type
	 *            , the question type
	 */
	public Question(QuestionType type) {
		this.type = type;
		this.globalId = UUID.randomUUID();
	}

	/**
	 * Constructor to load a existing question from the database
	 * 
	 * @param questionId
	 *            , id in the database
	 * @param type
	 *            , question type from the database
	 * @param globalId
	 *            , the global id
	 * @param content
	 *            , content from the database
	 */
	private Question(Integer questionId, QuestionType type, UUID globalId,
			String content) {
		super();
		this.id = questionId;
		this.type = type;
		this.globalId = globalId;
		this.content = content;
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
	 * Get the question type.
	 * 
	 * @return type, question type
	 */
	public QuestionType getType() {
		return type;
	}

	/**
	 * Gets the global id of the question.
	 * 
	 * @return global id, id part of global id
	 */
	public UUID getGlobalId() {
		return globalId;
	}

	/**
	 * Get the content of the question.
	 * 
	 * @return content, String part of the question
	 */
	public String getContent() {
		return content;
	}

	/**
	 * Set the content of the question.
	 * 
	 * @param content
	 *            , String part of the question
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Get the set of answers to this question.
	 * 
	 * @return set answers, saves the answers objects for this question
	 * @see
	 *      at.ixdavan.bauinf.db.poi.question.AnswersOfQuestionSet
	 */
	public AnswersOfQuestionSet getAnswerSet() {
		return answers;
	}

	/**
	 * Gets the file set of this question.
	 * 
	 * @see at.ixdavan.bauinf.db.poi.question.QuestionFileSet
	 */
	@Override
	public QuestionFileSet getFiles() {
		return files;
	}

	/**
	 * Get instance of question with question id from database, instance cache
	 * or Load the question with question id.<br>
	 * 
	 * @see #load(int)
	 * @param questionId
	 *            - id in database
	 * @return question object
	 */
	public synchronized static Question getInstance(int questionId) {
		// A missing cache entry leads to a database query; an id with no row yields null and
		// nothing is cached.
		Question question = instanceCache.get(questionId);
		if (question == null) {
			question = load(questionId);
		}
		return question;
	}

	/**
	 * Load question instance into instance cache with questionId.<br>
	 * <br>
	 * 
	 * @param questionId
	 *            , id from the database
	 * @return question object with the questionId
	 * @throws SqlLoadingException
	 *             if the query failed.<br>
	 */
	private synchronized static Question load(int questionId) {
		Question question = null;
		PreparedStatement stmt = null;
		ResultSet queryResult = null;
		try {
			stmt = CadmsDB
					.getInstance()
					.prepareStatement(
							"SELECT question_type_id, global_id, content FROM question WHERE id = ?");
			stmt.setInt(1, questionId);
			queryResult = stmt.executeQuery();
			// Only the first row is read, since the query selects by primary key.
			if (queryResult.next()) {
				final QuestionType type = QuestionType
						.fromValue(queryResult.getInt("question_type_id"));
				final UUID uuid = CadmsDB.getUuid(queryResult, "global_id");
				final String content = queryResult.getString("content");

				question = new Question(questionId, type, uuid, content);

				// The loaded instance is cached before returning, so the next getInstance call for
				// this id skips the query.
				instanceCache.put(question.getId(), question);
			}

		} catch (SQLException e) {
			log.error("could not load question instance id=" + questionId, e);
			// SQLException is rethrown as SqlLoadingException so callers need not declare it; the
			// statement and result set are still closed in the finally block.
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(queryResult, stmt);
		}

		return question;
	}

	/**
	 * Save the question in the database.
	 * 
	 * @see #files
	 * @see #answers
	 * @see at.ixdavan.bauinf.db.util.SaveStatement
	 */
	@Override
	public synchronized boolean save() throws SQLException {

		final SaveStatement saveStatement = new SaveStatement(this);
		saveStatement.set(Column.QUESTION_TYPE_ID,
				type.getDatabaseInstance());
		saveStatement.set(Column.GLOBAL_ID, globalId);
		saveStatement.set(Column.CONTENT, content);


		// The id comes from the executed statement, so the question must be written before its
		// files and answers, which refer to it by this id.
		id = saveStatement.execute();
		// Re-putting under the same id is harmless, and a newly inserted question becomes
		// reachable through getInstance from here on.
		instanceCache.put(id, this);

		// save all files
		final boolean filesSaved = files.save();
		// Both sets are saved even if the file save fails, because the results are only combined
		// afterwards.
		final boolean answersSaved = answers.save();

		return filesSaved && answersSaved;
	}

	/**
	 * The final deleting method of the question<br>
	 * Removes the question from the database
	 * 
	 * @throws SQLException
	 *             if creating a statement or executing fails
	 */
	@Override
	public synchronized boolean delete() throws SQLException {
		return delete(false);
	}

	/**
	 * The final deleting method of the question<br>
	 * Remove the question instance cache and the database entry of it if it is
	 * not null
	 * 
	 * @param deleteAllEmptyItems
	 *            , passed on when deleting the answers
	 */
	public synchronized boolean delete(boolean deleteAllEmptyItems)
			throws SQLException {
		boolean ok = true;

		// A question without an id was never stored, so nothing is deleted and the result stays
		// true.
		if (this.id != null) {
			// Answers and files are removed before the question row itself, since their rows
			// reference it.
			ok = answers.deleteAll(deleteAllEmptyItems);
			// The call is placed before "&& ok" so it still runs when the answer deletion failed.
			ok = files.deleteAll() && ok;

			ok = DeleteStatement.delete(this) && ok;

			// remove the question from the cache
			instanceCache.remove(this.id);
			// Clearing the id marks the object as unsaved again; a later save would insert a new
			// row.
			this.id = null;
		}
		return ok;
	}

	/**
	 * Currently always returns true.
	 * 
	 * @param countConnectedPois
	 */
	public boolean checkAnswers(boolean countConnectedPois) {
		return true;
	}

	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		/**
		 * QUESTION_TYPE_ID is a reference into the question type table; the other columns hold
		 * plain values.
		 */
		ID(Type.INTEGER, null), QUESTION_TYPE_ID(Type.ITEM_REF,
				QuestionTypeDbImpl.TABLE_DEF), GLOBAL_ID(Type.UUID,
				null), CONTENT(Type.VARCHAR, null);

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
