package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerType;
import at.ixdavan.bauinf.db.poi.question.AnswersOfQuestionSet;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionFile;
import at.ixdavan.bauinf.db.poi.question.QuestionFileFunction;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import org.junit.Test;

/**
 * A questionnaire of a POI: question groups, questions with their answers and pictures.
 */
public class QuestionnaireTest extends ContentDatabaseTestBase {

	@Test
	public void questionnaireOfAPoiReadsBack() throws Exception {
		Question question = new Question(QuestionType.SINGLE_CHOICE);
		question.setContent("Which floor is the library on?");
		Answer right = new Answer(AnswerType.PREDEFINED, "second", null);
		Answer wrong = new Answer(AnswerType.PREDEFINED, "ground", null);
		question.getAnswerSet().addAnswer(right, true);
		question.getAnswerSet().addAnswer(wrong, false);
		question.getFiles().addFile(new QuestionFile("png", "map".getBytes(), MimeType.TYPE.imagePNG),
				QuestionFileFunction.IMAGE_AFTER_TEXT);
		QuestionGroup quiz = new QuestionGroup("Quiz");
		quiz.getQuestionSet().addItem(question);
		POI poi = new POI("Library", "books");
		poi.getQuestionGroups().addItem(quiz);
		assertTrue(poi.save());
		db.commit();
		int poiId = poi.getId();

		reopen();
		QuestionGroup group = POI.getInstance(poiId).getQuestionGroups().getItems().get(0);
		assertEquals("Quiz", group.getLabel());
		Question loaded = group.getQuestionSet().getItems().get(0);
		assertEquals(QuestionType.SINGLE_CHOICE, loaded.getType());
		assertEquals("Which floor is the library on?", loaded.getContent());
		AnswersOfQuestionSet answers = loaded.getAnswerSet();
		assertEquals(2, answers.getItems().size());
		assertEquals("second", answers.getItems().get(0).getContent());
		assertTrue(answers.isCorrect(answers.getItems().get(0)));
		assertFalse(answers.isCorrect(answers.getItems().get(1)));
		QuestionFile file = loaded.getFiles().getFiles(QuestionFileFunction.IMAGE_AFTER_TEXT).get(0);
		assertArrayEquals("map".getBytes(), file.getData());
		assertEquals(0, loaded.getFiles().getFiles(QuestionFileFunction.IMAGE_BEFORE_TEXT).size());
	}
}
