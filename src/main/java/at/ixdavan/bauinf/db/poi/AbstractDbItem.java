package at.ixdavan.bauinf.db.poi;

/**
 * Useful commonly needed implementations.
 */
public abstract class AbstractDbItem implements DbItem {
  private static final char SEPARATOR_CHAR = ',';
  
  /**
   * {@inheritDoc}
   * <p class="notes"/>
   * Equality depends on object identity only; two different instances of the same class with equal non-null IDs
   * indicate broken caching.
   * @throws AssertionError if {@code other} is a different instance of the same class with an equal non-null ID
   **/
  public boolean equals(Object other) {
    boolean result = this == other;
    // The class check comes before the cast, so the cast cannot fail, and instances of different
    // subclasses are never compared by ID.
    if (!result && other != null && getClass().equals(other.getClass())) {
      Integer thisId = getId();
      Integer otherId = ((AbstractDbItem) other).getId();
      // Reached only when identity already failed: a second live instance with the same ID means
      // the per-class cache handed out duplicates.
      if (thisId != null && otherId != null && thisId.equals(otherId)) {
        throw new AssertionError("database object caching is broken: Two different instances are not allowed to have equal IDs");
      }
    }
    return result;
  }

  public String toString() {
    return getClass().getSimpleName() + " with ID=" + getId();
  }

  /**
   * Utility method.
   * @param items may be null; null IDs are written as "null"
   * @return something like {@code IN (1,2,4)}, separator is {@link #SEPARATOR_CHAR}.
   *          <code>""</code> if {@code items} is <code>null</code> or empty
   * @throws NullPointerException if any of the database items is null
   */
  public final static String createInClause(AbstractDbItem ... items) {
    int numItems = items != null ? items.length : 0;
    Integer[] ids = new Integer[numItems];
    if (numItems > 0) {
      // Every element is dereferenced, so a null item throws NullPointerException before any SQL
      // text is built.
      for (int i = 0; i < numItems; i++) {
        ids[i] = items[i].getId();
      }
      return createInClause(ids);
    }
    return "";
  }
  
  /**
   * Utility method.
   * @param ids may be null; null ids are written as "null"
   * @return something like {@code IN (1,2,4)}, separator is {@link #SEPARATOR_CHAR}.
   *          <code>""</code> if {@code ids} is <code>null</code> or empty
   */
  public final static String createInClause(Integer ... ids) {
    if (ids == null || ids.length < 1) {
      return "";
    }
    // Capacity guess of six characters per ID plus the seven fixed characters of " IN (" and ") ",
    // so typical lists need no regrowth.
    StringBuilder stb = new StringBuilder(ids.length * 6 + 7);
    stb.append(" IN (");
    for (Integer aId : ids) {
      // A null ID is appended as the text "null", giving for example " IN (1,null,4) ".
      stb.append(aId);
      stb.append(SEPARATOR_CHAR);
    }
    // Drops the trailing separator; safe because the empty case returned earlier, so at least one
    // ID was appended.
    stb.setLength(stb.length() - 1);
    stb.append(") ");
    return stb.toString();
  }
  
  /**
   * Utility method.
   * @param item if null then return {@code false}
   * @param preventNull if {@code true} then an exception is thrown when item or its ID is <code>null</code>
   * @return {@code true} if {@code item} is not null and is saved in database (has a non-null ID), {@code false} otherwise
   */
  public final static boolean assertNonNullId(DbItem item, boolean preventNull) {
    boolean result = true;
    // An item counts as unsaved when it has no ID yet; a saved item always carries one.
    if (item == null || item.getId() == null) {
      result = false;
    }
    if (preventNull && !result) {
      throw new NullPointerException("item or its ID is null");
    }
    return result;
  }
  
}
