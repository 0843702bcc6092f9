/*
 * Maps rows of question_question_file_intersect, each linking a question to a question file with
 * an order rank and a function. It supplies the table definition, its own instance cache, the
 * columns and the id-to-object lookups that the inherited relation logic calls. It also tells
 * AbstractFileRelation how to turn a function id into a QuestionFileFunction, which function to
 * use by default and which column stores it. Static lookups are synchronized on the class and run
 * through a proxy instance built with null endpoints.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.List;
import java.util.Map;

public class QuestionQuestionFileRelation
    extends AbstractFileRelation<Question, QuestionFile, QuestionFileFunction> {
  public static final TableDefinition TABLE_DEF =
      new TableDefinition(
          "question_question_file_intersect",
          "question_question_file_intersect_id_seq",
          Column.values(),
          Column.ID);

  private static final Map<Integer, AbstractOrderedRelation<Question, QuestionFile>> instanceCache =
      CadmsDB.createInstanceCache();

  private static final QuestionQuestionFileRelation newInstanceProxy =
      new QuestionQuestionFileRelation(null, null);

  /** Create a new entry between a question and a question file */
  public QuestionQuestionFileRelation(Question question, QuestionFile questionFile) {
    // This is the only public constructor, and it takes no order rank.
    super(question, questionFile);
  }

  /**
   * Builds a relation from raw ids; createInstance is its only caller in this class, and the
   * function is not among its arguments.
   */
  private QuestionQuestionFileRelation(
      Integer id, Integer questionId, Integer questionFileId, int orderRank) {
    super(id, questionId, questionFileId, orderRank);
  }

  @Override
  public final TableDefinition getDefinition() {
    return TABLE_DEF;
  }

  @Override
  protected final QuestionQuestionFileRelation createInstance(
      Integer id, Integer questionId, Integer questionFileId, int orderRank) {
    return new QuestionQuestionFileRelation(id, questionId, questionFileId, orderRank);
  }

  @Override
  protected final Map<Integer, AbstractOrderedRelation<Question, QuestionFile>> getInstanceCache() {
    return instanceCache;
  }

  @Override
  protected final Question getPrimaryInstance(int id) {
    return Question.getInstance(id);
  }

  @Override
  protected final QuestionFile getSecondaryInstance(int id) {
    return QuestionFile.getInstance(id);
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
    return Column.QUESTION_ID;
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
    return Column.QUESTION_FILE_ID;
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
    return Column.ORDER_RANK;
  }

  /**
   * Maps a stored function id to its enum constant through QuestionFileFunction.fromValue.
   */
  @Override
  protected QuestionFileFunction getFunction(int id) {
    return QuestionFileFunction.fromValue(id);
  }

  @Override
  protected QuestionFileFunction getDefaultFunction() {
    return QuestionFileFunction.getDefaultValue();
  }

  @Override
  protected at.ixdavan.bauinf.db.util.Column getFunctionColumn() {
    return Column.FUNCTION_ID;
  }

  public Question getQuestion() {
    return super.getPrimaryElement();
  }

  /**
   * Overrides the file accessor of AbstractFileRelation by returning the secondary element, which
   * is the QuestionFile side.
   */
  @Override
  public QuestionFile getFile() {
    return super.getSecondaryElement();
  }

  public static synchronized QuestionQuestionFileRelation getInstance(int id) {
    return (QuestionQuestionFileRelation) newInstanceProxy.getSubclassInstance(id);
  }

  public static synchronized QuestionQuestionFileRelation getInstance(
      Question question, QuestionFile questionFile) {
    List<?> result = newInstanceProxy.getSubclassInstances(question, questionFile);
    // Only the first match is returned, and null when there is none.
    return (QuestionQuestionFileRelation) (result.size() > 0 ? result.get(0) : null);
  }

  public static synchronized List<QuestionQuestionFileRelation> getInstances(Question question) {
    return (List<QuestionQuestionFileRelation>)
        newInstanceProxy.getSubclassInstances(question, null);
  }

  public static synchronized List<QuestionQuestionFileRelation> getInstances(
      QuestionFile questionFile) {
    // The question side is passed as null here, while the overload above passes null for the file
    // side; the list is cast unchecked.
    return (List<QuestionQuestionFileRelation>)
        newInstanceProxy.getSubclassInstances(null, questionFile);
  }

  /**
   * FUNCTION_ID is an ITEM_REF to the QuestionFileFunctionDbImpl table, so each relation row
   * points at a function row as well as its question and file. The constant order sets the order
   * of Column.values() given to TABLE_DEF.
   */
  private enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID(Type.INTEGER, null),
    QUESTION_ID(Type.ITEM_REF, Question.TABLE_DEF),
    QUESTION_FILE_ID(Type.ITEM_REF, QuestionFile.TABLE_DEF),
    FUNCTION_ID(Type.ITEM_REF, QuestionFileFunctionDbImpl.TABLE_DEF),
    ORDER_RANK(Type.INTEGER, null),
    ;

    private final at.ixdavan.bauinf.db.util.Column.Type type;
    private final TableDefinition referenceTarget;

    private Column(Type type, TableDefinition referenceTarget) {
      this.type = type;
      this.referenceTarget = referenceTarget;
    }

    public at.ixdavan.bauinf.db.util.Column.Type getType() {
      return type;
    }

    public TableDefinition getRefTarget() {
      return referenceTarget;
    }
  }
}
