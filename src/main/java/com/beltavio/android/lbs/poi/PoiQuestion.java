/*
 * Builds a display model of a question group: its HTML text, the image files shown before and
 * after the text, one QuestionInfos per question and a title. The title is the group's plain text,
 * or else the first question's plain text; it stays null when the group has no questions. The
 * group's answered and correct states are built from the results of its questions.
 */
package com.beltavio.android.lbs.poi;

import android.text.Html;

import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionGroup;
import at.ixdavan.bauinf.db.poi.question.QuestionGroupFileFunction;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import java.util.ArrayList;
import java.util.List;

public class PoiQuestion extends FileTextContent {
    private QuestionGroup dbQuestionGroup;
    private List<QuestionInfos> questions;
    private String questionTitleString;
    /**
     * True when the group has at least one question; only then are the questions and the title
     * filled in.
     */
    public final boolean containsCompleteQuestion;

    public PoiQuestion(QuestionGroup dbQuestionGroup, ObjectOfInterest hostOoi) {
        this.dbQuestionGroup = dbQuestionGroup;
        this.textContentHtml = dbQuestionGroup.getContent();
        filesBeforeTextContent = dbQuestionGroup.getFiles().getFiles(QuestionGroupFileFunction.IMAGE_BEFORE_TEXT);
        filesAfterTextContent = dbQuestionGroup.getFiles().getFiles(QuestionGroupFileFunction.IMAGE_AFTER_TEXT);
        // Process questions...
        String textContentPlain = Html.fromHtml(textContentHtml).toString().trim();
        questions = new ArrayList<>();
        List<Question> baseQuestions = dbQuestionGroup.getQuestionSet().getItems();
        containsCompleteQuestion = baseQuestions.size() > 0;
        if (containsCompleteQuestion) {
            for (Question baseQuestion : baseQuestions) {
                questions.add(new QuestionInfos(baseQuestion, hostOoi));
            }
            if (textContentPlain != null && !textContentPlain.isEmpty()) {
                questionTitleString = textContentPlain;
            } else {
                Question headQuestion = baseQuestions.get(0);
                String headQuestionString = Html.fromHtml(headQuestion.getContent()).toString().trim();
                questionTitleString = headQuestionString;
            }
        }
    }

    public String getQuestionTitleString() {
        return questionTitleString;
    }

    public List<QuestionInfos> getQuestions() {
        return questions;
    }

    /**
     * Checks the questions in order. The first free-text question gives null, the first wrong
     * answer before it gives false, and an empty group gives true. For example, a wrong answer
     * followed by a free-text question gives false, while the reverse order gives null.
     */
    public Boolean isAnsweredCorrectly() {
        Boolean questionCorrectlyAnswered = true;
        for (QuestionInfos qi : questions) {
            // Free text questions cannot be judged, so the result is unknown
            if (qi.getQuestionType() == QuestionType.FREE_TEXT) {
                questionCorrectlyAnswered = null;
                break;
            }
            questionCorrectlyAnswered &= qi.isCorrectlyAnswered();
            if (!questionCorrectlyAnswered) {
                break;
            }
        }
        return questionCorrectlyAnswered;
    }

    public boolean isAlreadyAnswered() {
        // An empty group counts as not answered; otherwise every question must be answered.
        boolean questionAlreadyAnswered = questions.size() > 0;
        for (QuestionInfos qi : questions) {
            questionAlreadyAnswered &= qi.isAlreadyAnswered();
            if (!questionAlreadyAnswered) {
                break;
            }
        }
        return questionAlreadyAnswered;
    }

}
