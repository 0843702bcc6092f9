/*
 * Maps rows of the question_group_question_intersect table, each linking one question group to one
 * question with an order rank. The overridden hooks give the inherited AbstractOrderedRelation
 * logic what it needs: its table definition, its own instance cache, its columns, and the way to
 * turn stored ids into QuestionGroup and Question objects. The static lookups are synchronized on
 * the class and all go through one proxy instance, so a caller needs no existing relation to
 * search for one.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.mapping.AbstractOrderedRelation;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.util.List;
import java.util.Map;

public class QuestionGroupQuestionRelation extends AbstractOrderedRelation<QuestionGroup, Question> {
  public static final TableDefinition TABLE_DEF =
      new TableDefinition(
          "question_group_question_intersect",
          "question_group_question_intersect_id_seq",
          Column.values(),
          Column.ID);

  /**
   * Shared by every instance of this class and handed out by getInstanceCache; it is a separate
   * map from the one in QuestionQuestionFileRelation.
   */
  private static final Map<Integer, AbstractOrderedRelation<QuestionGroup, Question>> instanceCache =
      CadmsDB.createInstanceCache();

  /**
   * Built with null group and question only to serve as the receiver of the inherited lookups in
   * the static getInstance and getInstances methods.
   */
  private static final QuestionGroupQuestionRelation newInstanceProxy =
      new QuestionGroupQuestionRelation(null, null);

  /** Create a new entry between question group and a question */
  public QuestionGroupQuestionRelation(QuestionGroup group, Question question) {
    super(group, question);
  }

  /** Create a new entry between question group and a question, using the given order rank */
  public QuestionGroupQuestionRelation(QuestionGroup group, Question question, int orderRank) {
    super(group, question, orderRank);
  }

  /**
   * Builds a relation from raw ids instead of objects; createInstance is its only caller in this
   * class.
   */
  private QuestionGroupQuestionRelation(
      Integer id, Integer groupId, Integer questionId, int orderRank) {
    super(id, groupId, questionId, orderRank);
  }

  @Override
  public final TableDefinition getDefinition() {
    return TABLE_DEF;
  }

  @Override
  protected final QuestionGroupQuestionRelation createInstance(
      Integer id, Integer groupId, Integer questionId, int orderRank) {
    return new QuestionGroupQuestionRelation(id, groupId, questionId, orderRank);
  }

  @Override
  protected final Map<Integer, AbstractOrderedRelation<QuestionGroup, Question>>
      getInstanceCache() {
    return instanceCache;
  }

  /**
   * Turns a stored group id into its object and pairs with getPrimaryColumn; the secondary pair
   * below does the same for questions.
   */
  @Override
  protected final QuestionGroup getPrimaryInstance(int id) {
    return QuestionGroup.getInstance(id);
  }

  @Override
  protected final Question getSecondaryInstance(int id) {
    return Question.getInstance(id);
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getPrimaryColumn() {
    return Column.QUESTION_GROUP_ID;
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getSecondaryColumn() {
    return Column.QUESTION_ID;
  }

  @Override
  protected final at.ixdavan.bauinf.db.util.Column getOrderRankColumn() {
    return Column.ORDER_RANK;
  }

  public QuestionGroup getGroup() {
    return super.getPrimaryElement();
  }

  public Question getQuestion() {
    return super.getSecondaryElement();
  }

  public static synchronized QuestionGroupQuestionRelation getInstance(int id) {
    return (QuestionGroupQuestionRelation) newInstanceProxy.getSubclassInstance(id);
  }

  public static synchronized QuestionGroupQuestionRelation getInstance(
      QuestionGroup group, Question question) {
    List<?> result = newInstanceProxy.getSubclassInstances(group, question);
    // Returns the first matching relation, or null when the list is empty; any further matches are
    // ignored.
    return (QuestionGroupQuestionRelation) (result.size() > 0 ? result.get(0) : null);
  }

  public static synchronized List<QuestionGroupQuestionRelation> getInstances(QuestionGroup group) {
    // The question side is passed as null, unlike in the two-argument getInstance; the resulting
    // list is cast unchecked to this subclass.
    return (List<QuestionGroupQuestionRelation>) newInstanceProxy.getSubclassInstances(group, null);
  }

  public static synchronized List<QuestionGroupQuestionRelation> getInstances(Question question) {
    return (List<QuestionGroupQuestionRelation>)
        newInstanceProxy.getSubclassInstances(null, question);
  }

  /**
   * The constant order sets the order of Column.values() handed to TABLE_DEF, and ID is named as
   * its id column. ITEM_REF columns carry the table definition they point at; the INTEGER columns
   * carry null.
   */
  private enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID(Type.INTEGER, null),
    QUESTION_GROUP_ID(Type.ITEM_REF, QuestionGroup.TABLE_DEF),
    QUESTION_ID(Type.ITEM_REF, Question.TABLE_DEF),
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
