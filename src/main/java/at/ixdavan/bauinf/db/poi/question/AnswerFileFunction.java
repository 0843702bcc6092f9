/*
 * Two placement options for an answer's file, each tied to a fixed integer id in the database.
 * fromValue maps a stored id back to a constant, and getDatabaseInstance loads the matching row
 * from answer_file_functions.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

/**
 * The function of a file associated with an Answer (see at.ixdavan.bauinf.db.poi.question.Answer).
 * Possible values:
 *  <li> IMAGE_BEFORE_TEXT
 *  <li> IMAGE_AFTER_TEXT
 * 
 * 
 */
public enum AnswerFileFunction implements LookupEnum {
    IMAGE_BEFORE_TEXT(0),
    IMAGE_AFTER_TEXT(1);

    private final int idInDatabase;

    private AnswerFileFunction(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Linear search over the constants: for example 1 yields IMAGE_AFTER_TEXT, and any id other
     * than 0 or 1 raises a RuntimeException instead of returning null.
     */
    public static AnswerFileFunction fromValue(int value) {
        for (AnswerFileFunction function : values()) {
            if (function.idInDatabase == value) {
                return function;
            }
        }
        throw new RuntimeException("unknown function, id=" + value);
    }

    @Override
    public AnswerFileFunctionDbImpl getDatabaseInstance() {
        return AnswerFileFunctionDbImpl.getInstance(idInDatabase);
    }
    
    /**
     * Returns IMAGE_AFTER_TEXT, stored as id 1.
     */
    public static AnswerFileFunction getDefaultValue(){
    	return IMAGE_AFTER_TEXT;
    }
}
