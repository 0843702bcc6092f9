/*
 * Models one question: its type, its HTML text, the images before and after the text, and an
 * AnswerInfos for each answer, with the answers the answer set marks correct gathered in a
 * separate set. It compares the user's check states against correctness to find wrong answers and
 * to decide whether the question counts as answered. It also resolves per-answer folders and text
 * files under the object of interest's answers folder, first by question id and then by answer id.
 */
package com.beltavio.android.lbs.poi;

import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswersOfQuestionSet;
import at.ixdavan.bauinf.db.poi.question.Question;
import at.ixdavan.bauinf.db.poi.question.QuestionFileFunction;
import at.ixdavan.bauinf.db.poi.question.QuestionType;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuestionInfos extends FileTextContent {
    private Question dbQuestion;
    private List<AnswerInfos> answers;
    /**
     * Subset of answers, filled once in the constructor from the answer set's correctness flags.
     */
    private Set<AnswerInfos> correctAnswers;
    private QuestionType questionType;
    private final ObjectOfInterest ooiContext;

    public QuestionInfos(Question baseQuestion, ObjectOfInterest ooiContext) {
        this.ooiContext = ooiContext;
        this.dbQuestion = baseQuestion;
        questionType = baseQuestion.getType();
        this.textContentHtml = baseQuestion.getContent();
        filesBeforeTextContent = baseQuestion.getFiles().getFiles(QuestionFileFunction.IMAGE_BEFORE_TEXT);
        filesAfterTextContent = baseQuestion.getFiles().getFiles(QuestionFileFunction.IMAGE_AFTER_TEXT);
        // Process answers...
        AnswersOfQuestionSet baseAnswers = baseQuestion.getAnswerSet();
        List<Answer> baseAnswerList = baseAnswers.getItems();
        answers = new ArrayList<>();
        correctAnswers = new HashSet<>();
        for (Answer answer : baseAnswerList) {
            boolean correct = baseAnswers.isCorrect(answer);
            AnswerInfos ai = new AnswerInfos(answer, correct, this);
            answers.add(ai);
            if (correct) {
                correctAnswers.add(ai);
            }
        }
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public List<AnswerInfos> getAnswers() {
        return answers;
    }

    public Set<AnswerInfos> getCorrectAnswers() {
        return correctAnswers;
    }

    /**
     * An answer with no check state counts as unchecked. An answer is wrong when its checked state
     * differs from its correctness, so both a missed correct answer and a checked incorrect one
     * count; for example, with A correct and only B checked, both A and B are returned.
     */
    public Set<AnswerInfos> getAnsweredWrongAnswers() {
        Set<AnswerInfos> answeredWrongAnswers = new HashSet<>();
        for (AnswerInfos ai : getAnswers()) {
            Boolean userChecked = ai.isChecked();
            if (userChecked == null) {
                userChecked = false;
            }
            if (ai.isCorrect() != userChecked) {
                answeredWrongAnswers.add(ai);
            }
        }
        return answeredWrongAnswers;
    }

    public boolean isAlreadyAnswered() {
        // Becomes true at the first answer with any check state, true or false, which ends the
        // loop.
        Boolean valueAnswerFound = false;
        List<AnswerInfos> answerInfos = getAnswers();
        boolean answerSelectionEQCorrectSelection = true; // equal answer and check selections
        for (AnswerInfos ai : answerInfos) {
            Boolean userSelection = ai.isChecked();
            valueAnswerFound |= userSelection != null; // Once one user selection , it is really answered
            userSelection = userSelection == null ? false : userSelection;
            answerSelectionEQCorrectSelection &= ai.isCorrect() == userSelection;
            if (valueAnswerFound) {
                break;
            }
        }
        // Exclude situation leading to true and none are selected e.g. !valueAnswerFound & answerSelectionEQCorrectSelection...
        // but in any case, it is false, if there are no parts at all...
        return (valueAnswerFound || (answerSelectionEQCorrectSelection && answerInfos.size() > 0));
    }

    public boolean isCorrectlyAnswered() {
        // Requires both no wrong answers and an answered state; a question with no answers is
        // never correct.
        return getAnsweredWrongAnswers().size() == 0 && isAlreadyAnswered();
    }

    /**
     * Returns null when the question has no id.
     */
    private File getPoiDataStoreQuestionFolder() {
        Integer questionId = dbQuestion.getId();
        return questionId != null ? new File(ooiContext.getPoiDataStoreAnswersFolder(),
                questionId.toString()) : null;
    }

    public File getPoiDataStoreAnswerFolder(Answer answer) {
        Integer answerId = answer.getId();
        // Returns null when the answer has no id. If the question folder is null, java.io.File
        // uses the answer id alone as a relative path.
        return answerId != null ? new File(getPoiDataStoreQuestionFolder(), answerId.toString()) : null;
    }

    public String getAnswerTextFromDataStoreFile(Answer answer) {
        return AndroidTaskProvider.readTextDataFromFile(getPoiDataStoreAnswerTextFile(answer));
    }

    public File getPoiDataStoreAnswerTextFile(Answer answer) {
        File answerFolder = getPoiDataStoreAnswerFolder(answer);
        // The full layout is answers folder, then question id, then answer id, then answer_text;
        // for example, question 7 and answer 3 give .../7/3/answer_text.
        return answerFolder != null ? new File(answerFolder, "answer_text") : null;
    }

    public void writeTextDataToPoiDataStore(String text, File textDataFile) {
        AndroidTaskProvider.writeTextDataToFile(text, textDataFile);
    }

}
