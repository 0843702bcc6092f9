package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

/**
 * Type of a possible answer/solution.
 * Possible values:
 * <li> a predefined text/image
 * <li> an example answer, which will only be shown after a user has submitted a (potentially
 * wrong) result for the question
 * 
 */
public enum AnswerType implements LookupEnum {
    PREDEFINED(0),
    EXAMPLE_ANSWER_TEXT(1);

    private final int idInDatabase;

    private AnswerType(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    /**
     * Any id other than 0 or 1 throws.
     */
    public static AnswerType fromValue(int value) {
        for (AnswerType type : values()) {
            if (type.idInDatabase == value) {
                return type;
            }
        }
        throw new RuntimeException("unknown question type, id=" + value);
    }

    @Override
    public AnswerTypeDbImpl getDatabaseInstance() {
        // The ordinal must match the id column of answer_types.
        return AnswerTypeDbImpl.getInstance(idInDatabase);
    }
}
