/*
 * Holds the question groups attached to one POI and reaches them through PoiQuestionGroupRelation
 * rows, which it both lists and creates. Its deleteAll can first clear the questions or answers
 * under each group. It then hands the deletion of the groups themselves to OneToManyItemSet.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.sql.SQLException;
import java.util.List;

public class QuestionGroupsOfPoiSet
    extends OneToManyItemSet<POI, PoiQuestionGroupRelation, QuestionGroup> {

  public QuestionGroupsOfPoiSet(POI poi) {
    super(poi, null);
  }

  @Override
  protected List<PoiQuestionGroupRelation> getRelationInstances(POI poi) {
    return PoiQuestionGroupRelation.getInstances(poi);
  }

  @Override
  protected PoiQuestionGroupRelation createRelation(POI poi, QuestionGroup group) {
    return new PoiQuestionGroupRelation(poi, group);
  }

  // optionally deletes the questions and/or answers of all question groups before the groups
  // themselves are deleted
  public synchronized boolean deleteAll(boolean force, boolean questions, boolean answers)
      throws SQLException {
    if (questions || answers) {
      boolean allChildrenDeleted = true;

      for (QuestionGroup qg : super.getItems()) {
        // deleting questions also passes the answers flag on, else only the answers are deleted
        boolean questionGroupCouldBeDeleted;
        if (questions) {
          // The questions flag, true in this branch, becomes the force argument of the question
          // set's deleteAll, and the answers flag is passed along unchanged.
          questionGroupCouldBeDeleted = qg.getQuestionSet().deleteAll(questions, answers);
        } else {
          if (answers) {
            boolean answersCouldBeDeleted = true;
            for (Question q : qg.getQuestionSet().getItems()) {
              // Because &= does not short-circuit, deleteAll still runs on every later answer set
              // after one returns false.
              answersCouldBeDeleted &= q.getAnswerSet().deleteAll(true);
            }
            questionGroupCouldBeDeleted = answersCouldBeDeleted;
          } else {
            questionGroupCouldBeDeleted = false;
          }
        }

        allChildrenDeleted &= questionGroupCouldBeDeleted;
      }
    }

    // The value returned comes only from this call, whatever the child deletions above reported.
    return super.deleteAll(force);
  }
}
