/*
 * Set of the files attached to one Answer, filtered by an AnswerFileFunction. The generic
 * superclass manages the files and uses the two hooks here to read existing links and to create
 * new AnswerAnswerFileRelation rows.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

public class AnswerFileSet extends AbstractFileStoreSet<Answer, AnswerAnswerFileRelation, AnswerFile,AnswerFileFunction> {

    public AnswerFileSet(Answer primaryItem, AnswerFileFunction function) {
		super(primaryItem, null, function);
	}

    protected List<AnswerAnswerFileRelation> getRelationInstances(Answer primaryItem) {
        return AnswerAnswerFileRelation.getInstances(primaryItem);
    }

	@Override
	protected AnswerAnswerFileRelation createRelation(Answer primaryItem, AnswerFile fileStore) {
		return new AnswerAnswerFileRelation(primaryItem, fileStore);
	}

}
