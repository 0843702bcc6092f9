/*
 * Fixed question types, each tied to an id in the question_types table. fromValue scans the
 * constants and throws a RuntimeException for an unknown id: 2 gives FREE_TEXT, while 7 throws.
 * getDatabaseInstance fetches the matching row through QuestionTypeDbImpl.getInstance.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

public enum QuestionType implements LookupEnum {
  SINGLE_CHOICE(0),
  MULTIPLE_CHOICE(1),
  FREE_TEXT(2),
  MAPPING(3),
  ;

  private final int idInDatabase;

  private QuestionType(int idInDatabase) {
    this.idInDatabase = idInDatabase;
  }

  public static QuestionType fromValue(int id) {
    for (QuestionType type : values()) {
      if (type.idInDatabase == id) {
        return type;
      }
    }
    throw new RuntimeException("unknown question type, id=" + id);
  }

  @Override
  public QuestionTypeDbImpl getDatabaseInstance() {
    return QuestionTypeDbImpl.getInstance(idInDatabase);
  }
}
