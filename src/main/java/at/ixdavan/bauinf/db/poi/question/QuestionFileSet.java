/*
 * Binds the generic file-set logic to questions: it finds a question's existing file links through
 * QuestionQuestionFileRelation and creates links of that type for new files.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

public class QuestionFileSet
		extends
		AbstractFileStoreSet<Question, QuestionQuestionFileRelation, QuestionFile, QuestionFileFunction> {

	public QuestionFileSet(Question owner, QuestionFileFunction defaultValue) {
		super(owner, null, defaultValue);
	}

	@Override
	protected List<QuestionQuestionFileRelation> getRelationInstances(Question owner) {
		return QuestionQuestionFileRelation.getInstances(owner);
	}

	@Override
	protected QuestionQuestionFileRelation createRelation(Question owner, QuestionFile file) {
		return new QuestionQuestionFileRelation(owner, file);
	}
}
