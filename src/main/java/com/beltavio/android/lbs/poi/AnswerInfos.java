package com.beltavio.android.lbs.poi;

import at.ixdavan.bauinf.db.poi.question.Answer;
import at.ixdavan.bauinf.db.poi.question.AnswerFileFunction;

import com.beltavio.android.lbs.poi.ObjectOfInterest.CheckedState;

import java.io.File;

/**
 * One answer of a question with the user's checked state and typed text, kept in the question's
 * data store; without a question context it stays UNCHECKABLE.
 */
public class AnswerInfos
        extends FileTextContent {
    public final Answer dbAnswer;
    private final QuestionInfos questionContext; //can be null
    private CheckedState userAnswerCheckedState = null;
    private String userValue = null;
    private final boolean isCorrect;

    public AnswerInfos(Answer answer, boolean isCorrect, QuestionInfos questionContext) {
        this.questionContext = questionContext;
        this.dbAnswer = answer;
        textContentHtml = answer.getContent();
        filesBeforeTextContent = answer.getFiles().getFiles(AnswerFileFunction.IMAGE_BEFORE_TEXT);
        filesAfterTextContent = answer.getFiles().getFiles(AnswerFileFunction.IMAGE_AFTER_TEXT);
        this.isCorrect = isCorrect;
        // Loads the stored state before the value, since getUserValue reads nothing while the
        // state is UNKNOWN.
        userAnswerCheckedState = getUserAnswerState();
        userValue = getUserValue();
    }

    /**
     * Get the user defined value for this answer. Can be <code>NULL</code> if this answer
     * is not checked or no value is set.
     * </p>The return value is always a trimmed String.
     * @return the user defined String or <code>NULL</code>
     */
    public String getUserValue() {
        if (userValue == null
                && userAnswerCheckedState != CheckedState.UNKNOWN
                && questionContext != null) {
            userValue = questionContext.getAnswerTextFromDataStoreFile(dbAnswer);
        }
        return userValue;
    }

    /**
     * Blank input clears both value and state to UNKNOWN; any text checks the answer. The value
     * file is written either way, with null when cleared.
     */
    public void setUserValue(String userAnswerValue) {
        if (userAnswerValue == null
                || userAnswerValue.trim().isEmpty()) {
            userValue = null;
            setChecked(null);
        } else {
            setChecked(true);
            userValue = userAnswerValue.trim();
        }
        if (questionContext != null) {
            File answerDataStoreTextPath = questionContext.getPoiDataStoreAnswerTextFile(dbAnswer);
            questionContext.writeTextDataToPoiDataStore(userValue, answerDataStoreTextPath);
        }
    }

    public void setChecked(Boolean isChecked) {
        setUserAnswerState(
                isChecked != null && isChecked
                ? CheckedState.CHECKED
                : isChecked != null && !isChecked
                    ? CheckedState.UNCHECKED
                    : CheckedState.UNKNOWN);
        //reset the user value as well when the state becomes unknown
        if (isChecked == null) {
            // Done after setUserAnswerState so an unknown state never keeps a stale value.
            userValue = null;
        }
    }

    public Boolean isChecked() {
        return userAnswerCheckedState == CheckedState.UNKNOWN
                ? null
                : userAnswerCheckedState == CheckedState.CHECKED;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    public CheckedState toggleChecked() {
        //every state other than 'checked' is toggled to 'checked'
        if (getUserAnswerState() == CheckedState.CHECKED) {
            userAnswerCheckedState = setUserAnswerState(CheckedState.UNCHECKED);
        } else {
            userAnswerCheckedState = setUserAnswerState(CheckedState.CHECKED);
        }
        return userAnswerCheckedState;
    }

    /**
     * Get the last user defined state for this answer.
     * </p>One of the following states is possible:<br/>
     * <code>CheckedState.CHECKED</code>, <code>CheckedState.UNCHECKED</code>,
     * <code>CheckedState.UNKNOWN</code> or <code>CheckedState.UNCHECKABLE</code>
     * @return the user defined state
     */
    public CheckedState getUserAnswerState() {
        // The state is stored as the name of a lone file in the answer folder, beside the text
        // file; it is read once, then cached.
        if (userAnswerCheckedState == null) {
            if (questionContext != null) {
                String answerStateDataStoreFilePath = questionContext.getPoiDataStoreAnswerTextFile(dbAnswer).getAbsolutePath();
                File answerStateDataStoreFolder = questionContext.getPoiDataStoreAnswerFolder(dbAnswer);
                answerStateDataStoreFolder.mkdirs();
                CheckedState storedUserAnswerState = null;
                if (answerStateDataStoreFolder != null
                        && answerStateDataStoreFolder.isDirectory()) {
                    File[] files = answerStateDataStoreFolder.listFiles();
                    String dataStoreFileName = null;
                    for (File file : files) {
                        if (answerStateDataStoreFilePath.equals(file.getAbsolutePath())) {
                            continue; //account for the file containing the text area
                        } else if (dataStoreFileName == null) {
                            dataStoreFileName = file.getName();
                        } else {
                            // Only the first non-text file found is kept, extra ones are removed.
                            file.delete(); //delete all invalid data store files
                        }
                    }
                    //try get the user answer state from the data store
                    if (dataStoreFileName != null) {
                        try {
                            int intState = Integer.parseInt(dataStoreFileName);
                            storedUserAnswerState = CheckedState.getInstance(intState);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A missing or unparsable file name falls back to UNKNOWN, which is then written
                // back.
                if (storedUserAnswerState == null) {
                    storedUserAnswerState = CheckedState.UNKNOWN;
                }
                setUserAnswerState(storedUserAnswerState);
            } else {
                userAnswerCheckedState = CheckedState.UNCHECKABLE;
            }
        }
        return userAnswerCheckedState;
    }

    /**
     * Renames the existing state file to the new state, or creates one holding the state list when
     * no state file exists.
     */
    private CheckedState setUserAnswerState(CheckedState userAnswerCheckedState) {
        if (questionContext != null) {
            this.userAnswerCheckedState = userAnswerCheckedState;
            String answerStateDataStoreFilePath = questionContext.getPoiDataStoreAnswerTextFile(dbAnswer).getAbsolutePath();
            File answerStateDataStoreFolder = questionContext.getPoiDataStoreAnswerFolder(dbAnswer);
            answerStateDataStoreFolder.mkdirs();
            if (answerStateDataStoreFolder != null
                    && answerStateDataStoreFolder.isDirectory()) {
                File[] files = answerStateDataStoreFolder.listFiles();
                // A folder holding only the text file is not empty here, so the state file is
                // created after the loop in that case.
                if (files.length > 0) {
                    File newUserStateDataStoreFile = null; //the first state file is renamed to the new state
                    for (File file : files) {
                        if (answerStateDataStoreFilePath.equals(file.getAbsolutePath())) {
                            continue; //account for the file containing the text area
                        } else if (newUserStateDataStoreFile == null) {
                            newUserStateDataStoreFile = file;
                            file.renameTo(new File(answerStateDataStoreFolder, this.userAnswerCheckedState.toString()));
                        } else {
                            file.delete(); //delete all invalid data store files
                        }
                    }
                    if (newUserStateDataStoreFile == null) {
                        questionContext.writeTextDataToPoiDataStore(CheckedState.getStatesInfo(), new File(answerStateDataStoreFolder, this.userAnswerCheckedState.toString()));
                    }
                } else {
                    questionContext.writeTextDataToPoiDataStore(CheckedState.getStatesInfo(), new File(answerStateDataStoreFolder, this.userAnswerCheckedState.toString()));
                }
            }
        } else {
            this.userAnswerCheckedState = CheckedState.UNCHECKABLE;
        }
        return this.userAnswerCheckedState;
    }
}
