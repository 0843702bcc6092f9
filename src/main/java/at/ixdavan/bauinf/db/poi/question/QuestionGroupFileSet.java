/*
 * Binds the generic file-store set to question groups by supplying how the relation rows of a
 * group are read and how a new group-file relation is built.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

public class QuestionGroupFileSet extends AbstractFileStoreSet<QuestionGroup, QuestionGroupQuestionGroupFileRelation, QuestionGroupFile, QuestionGroupFileFunction> {

    public QuestionGroupFileSet(QuestionGroup group, QuestionGroupFileFunction defaultFunction) {
        super(group, null, defaultFunction);
    }

    @Override
    protected List<QuestionGroupQuestionGroupFileRelation> getRelationInstances(QuestionGroup primaryElement) {
        // Reads every stored relation of the group through the relation class's cache.
        return QuestionGroupQuestionGroupFileRelation.getInstances(primaryElement);
    }

    @Override
    protected QuestionGroupQuestionGroupFileRelation createRelation(QuestionGroup primaryElement, QuestionGroupFile secondaryElement) {
        return new QuestionGroupQuestionGroupFileRelation(primaryElement, secondaryElement);
    }
}
