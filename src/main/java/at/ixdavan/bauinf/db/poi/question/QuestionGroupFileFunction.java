/*
 * Maps the two placements of a question group's images relative to its text to the integer ids
 * stored in the database, and back.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

public enum QuestionGroupFileFunction implements LookupEnum {

    IMAGE_BEFORE_TEXT(0), IMAGE_AFTER_TEXT(1);
    private final int idInDatabase;

    private QuestionGroupFileFunction(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Searches the constants one by one; an id other than 0 or 1 throws a RuntimeException.
     */
    public static QuestionGroupFileFunction fromValue(int dbValue) {
        for (QuestionGroupFileFunction f : values()) {
            if (f.idInDatabase == dbValue) {
                return f;
            }
        }
        throw new RuntimeException("unknown function, id=" + dbValue);
    }

    @Override
    public QuestionGroupFileFunctionDbImpl getDatabaseInstance() {
        return QuestionGroupFileFunctionDbImpl.getInstance(idInDatabase);
    }

    /**
     * Used as the default by QuestionGroup's file set and by file relations.
     */
    public static QuestionGroupFileFunction getDefaultValue() {
        return QuestionGroupFileFunction.IMAGE_AFTER_TEXT;
    }
}
