/*
 * Lists the ways a category can be added, each tied to a fixed database id; order rank and the
 * matching database row come from CategoryAddModeDbImpl, looked up by that id.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.mapping.LookupEnum;

public enum CategoryAddMode implements LookupEnum, RankedItem {
	APPEND(0), PREPEND(1), ALPHABETIC(2);

	private final int idInDatabase;

	CategoryAddMode(int idInDb) {
		idInDatabase = idInDb;
	}

	public static CategoryAddMode getDefaultMode() {
		return APPEND;
	}

	/**
	 * Linear search over the constants; an unmatched id such as 3 throws a RuntimeException.
	 */
	public static CategoryAddMode fromValue(int id) {
		for (CategoryAddMode value : values())
			if (value.idInDatabase == id)
				return value;

		throw new RuntimeException("unknown add mode, id=" + id);
	}

	@Override
	public CategoryAddModeDbImpl getDatabaseInstance() {
		return CategoryAddModeDbImpl.getInstance(idInDatabase);
	}

	@Override
	public int getOrderRank() {
		// Each call goes through the CategoryAddModeDbImpl cache, which loads the row on first
		// use.
		return getDatabaseInstance().getOrderRank();
	}
}
