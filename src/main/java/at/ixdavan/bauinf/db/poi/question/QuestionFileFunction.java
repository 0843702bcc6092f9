package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

/**
 * Functions of files related to questions.<br>
 * Resembles the nicer wrapper around QuestionFileFunctionDbImpl to ensure type
 * safety. That class is responsible for mirroring the lookup table for possible
 * function ids.
 */
public enum QuestionFileFunction implements LookupEnum {
	/**
	 * These numbers must match the ids in the question_file_functions table, because
	 * getDatabaseInstance looks them up there.
	 */
	IMAGE_BEFORE_TEXT(0), IMAGE_AFTER_TEXT(1);

	private final int idInDatabase;

	QuestionFileFunction(int idInDatabase) {
		this.idInDatabase = idInDatabase;
	}

	public static QuestionFileFunction fromValue(int id) {
		for (QuestionFileFunction elem : QuestionFileFunction.values()) {
			if (elem.idInDatabase == id) {
				return elem;
			}
		}
		// An id with no matching constant is rejected instead of returning null.
		throw new RuntimeException("unknown function, id=" + id);
	}

	@Override
	public QuestionFileFunctionDbImpl getDatabaseInstance() {
		return QuestionFileFunctionDbImpl.getInstance(idInDatabase);
	}

	public static QuestionFileFunction getDefaultValue() {
		// New questions use this value for their file set.
		return IMAGE_AFTER_TEXT;
	}
}
