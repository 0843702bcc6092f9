/*
 * Holds the questions of one question group and reaches them through QuestionGroupQuestionRelation
 * rows, which it both lists and creates. Its deleteAll can first clear each question's answers
 * before OneToManyItemSet deletes the questions themselves.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.sql.SQLException;
import java.util.List;

public class QuestionsOfQuestionGroupSet
    extends OneToManyItemSet<QuestionGroup, QuestionGroupQuestionRelation, Question> {

  public QuestionsOfQuestionGroupSet(QuestionGroup group) {
    super(group, null);
  }

  @Override
  protected List<QuestionGroupQuestionRelation> getRelationInstances(QuestionGroup group) {
    return QuestionGroupQuestionRelation.getInstances(group);
  }

  @Override
  protected QuestionGroupQuestionRelation createRelation(QuestionGroup group, Question question) {
    return new QuestionGroupQuestionRelation(group, question);
  }

  public synchronized boolean deleteAll(boolean force, boolean answers) throws SQLException {
    // optionally delete the answers of all questions before the questions themselves
    if (answers) {
      boolean allChildrenDeleted = true;

      for (Question q : super.getItems()) {
        // answers is true in this branch, so each answer set gets deleteAll(true). Its result does
        // not change what this method returns, which comes only from super.deleteAll(force).
        boolean questionCouldBeDeleted = q.getAnswerSet().deleteAll(answers);
        allChildrenDeleted &= questionCouldBeDeleted;
      }
    }

    return super.deleteAll(force);
  }
}
