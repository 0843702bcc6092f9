/*
 * Answers linked to one Question through QuestionAnswerRelation rows, each of which carries a flag
 * saying whether that answer is correct. The OneToManyItemSet superclass holds the items and
 * relations. This class adds answer-specific accessors and reads or sets the flag on the relation
 * found for a given answer.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.OneToManyItemSet;

import java.util.List;

public class AnswersOfQuestionSet extends OneToManyItemSet<Question, QuestionAnswerRelation, Answer> {

    public AnswersOfQuestionSet(Question question) {
    	super(question, null);
    };

    protected List<QuestionAnswerRelation> getRelationInstances(Question question) {
        return QuestionAnswerRelation.getInstances(question);
    }

	@Override
	protected QuestionAnswerRelation createRelation(Question primaryItem, Answer secondaryItem) {
		return new QuestionAnswerRelation(primaryItem, secondaryItem);
	}

    public List<Answer> getAnswers() {
        return this.getItems();
    }

    /**
     * The relations rather than the answers, so callers can read each answer's correct flag.
     */
    public List<QuestionAnswerRelation> getAnswersWithFlag() {
        return this.getRelations();
    }

    /**
     * addItem builds the relation through createRelation; the flag is then set on the returned
     * relation.
     */
    public QuestionAnswerRelation addAnswer(Answer a, boolean correct) {
        QuestionAnswerRelation inst = this.addItem(a);
        inst.setCorrectFlag(correct);
        return inst;
    }

    /**
     * An answer not in this set raises IllegalArgumentException instead of being ignored.
     */
    public void setCorrectFlag(Answer a, boolean correct) {

        QuestionAnswerRelation inst = this.getRelation(a);
        if (inst == null) {
            throw new IllegalArgumentException("unknown Answer instance " + a);
        }

        inst.setCorrectFlag(correct);;
    }

    /**
     * No default for unknown answers: they raise IllegalArgumentException rather than returning
     * false.
     */
    public boolean isCorrect(Answer a) {

        QuestionAnswerRelation inst = this.getRelation(a);
        if (inst == null) {
            throw new IllegalArgumentException("unknown Answer instance");
        }

        return inst.isCorrect();
    }

    public Question getQuestion() {
        return super.getPrimaryItem();
    }
}
