package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Database item of the table additional_info.
 */
public class AdditionalInfo extends AbstractDbItem {
  public static final int MAX_DESCRIPTION_SIZE = 5000;

  private static final Logger log = Logger.getLogger(AdditionalInfo.class);

  /** Definition of the table additional_info. */
  public static final TableDefinition TABLE_DEF = new TableDefinition("additional_info", "additional_info_id_seq", Column.values(), Column.ID);
  private static final Map<Integer, AdditionalInfo> instanceCache = CadmsDB.createInstanceCache();

  private Integer id;
  private String label;
  private String description;
  private AddInfoFunction function;
  private List<TimetableAddInfo> timetable;

  /**
   * Creates a new unsaved item: id and description are null, the timetable is empty.
   * @param label may be null but usually makes no sense
   */
  public AdditionalInfo(String label, AddInfoFunction function) {
    // The empty list marks the timetable as already known, so a new item never queries the
    // database for it.
    this(null, label, null, function, new ArrayList<TimetableAddInfo>());
  }

  /**
   * Constructor used when loading from the database.
   */
  private AdditionalInfo(Integer id, String label, String description, AddInfoFunction function, List<TimetableAddInfo> timetable) {
    this.id = id;
    this.label = label;
    this.description = description;
    this.function = function;
    this.timetable = timetable;
  }

  public Integer getId() {
    return id;
  }

  public TableDefinition getDefinition() {
    return TABLE_DEF;
  }

  /**
   * @param label optional; "title" of this additional info
   */
  public void setLabel(String label) {
    this.label = label;
  }
  /**
   * @return optional; "title" of this additional info
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param description optional; long text as details of some kind
   */
  public void setDescription(String description) {
    this.description = description;
  }
  /**
   * @return optional; long text as details of some kind
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param function optional; "type" of this additional info
   */
  public void setFunction(AddInfoFunction function) {
    this.function = function;
  }
  /**
   * @return optional; "type" of this additional info
   */
  public AddInfoFunction getFunction() {
    return function;
  }

  /**
   * @param timetableAddInfo adds this item to the timetable of this instance
   */
  public void addTimetableEntry(TimetableAddInfo timetableAddInfo) {
    assertLoadedTimetables();
    timetable.add(timetableAddInfo);
  }

  /**
   * @param timetable sets this item's timetable entries
   */
  public void setTimetable(List<TimetableAddInfo> timetable) {
    this.timetable = timetable;
  }

  /**
   * @return this item's timetable entries, which are loaded from the database
   *          if {@link #timetable} is {@code null}
   * @see #timetable
   */
  public List<TimetableAddInfo> getTimetable() {
    assertLoadedTimetables();
    return timetable;
  }

  /**
   * @param additionalInfoId the DB item's ID
   * @return AdditionalInfo item with specified ID from the cache or loaded from DB; {@code null} if not found
   * @throws SqlLoadingException if loading the item's properties fails for any reason
   */
  public static synchronized AdditionalInfo getInstance(int additionalInfoId) {
    AdditionalInfo result = instanceCache.get(additionalInfoId);
    if (result == null) {
      result = load(additionalInfoId);
    }
    return result;
  }

  private static synchronized AdditionalInfo load(int additionalInfoId) {
    AdditionalInfo result = null;
    String sqlString = "SELECT label, description, function_id FROM additional_info WHERE id = ?";
    ResultSet rs = null;
    PreparedStatement ps = null;

    try {
      ps = CadmsDB.getInstance().prepareStatement(sqlString);
      ps.setInt(1, additionalInfoId);
      rs = ps.executeQuery();
      if (rs.next()) {
        String label = rs.getString("label");
        String description = rs.getString("description");
        // getInt returns 0 for a SQL NULL, so a missing function_id resolves to the row for
        // Type.NONE, or null if that row does not exist.
        int functionId = rs.getInt("function_id");
        AddInfoFunction function = AddInfoFunction.getInstance(functionId);
        // The timetable is left null so that it is loaded only on first access.
        result = new AdditionalInfo(additionalInfoId, label, description, function, null);
        // Cached after the function is resolved; the nested getInstance call does not reenter this
        // class's cache.
        instanceCache.put(result.getId(), result);
      }
    } catch (SQLException sqle) {
      log.error("could not load from additional_info item id=" + additionalInfoId, sqle);
      throw new SqlLoadingException(sqle);
    } finally {
      CadmsDB.getInstance().closeQueryAndResult(rs, ps);
    }
    return result;
  }

  /**
   * Utility method.
   * @param label if not null, only items whose trimmed label matches case-insensitively are returned
   * @return the AdditionalInfo items for the given additional info function (can be none but not {@code null});
   *          ordered by label if {@code label} is {@code null}
   * @throws SqlLoadingException if loading any items' properties fails for any reason
   */
  public static synchronized List<AdditionalInfo> getInstances(AddInfoFunction addInfoFunction, String label) {
    List<AdditionalInfo> result = new ArrayList<AdditionalInfo>();
    // An unsaved function has no rows pointing at it, so the database is not queried and the list
    // stays empty.
    if (addInfoFunction.getId() != null) {
      if (label != null) {
        label = label.trim();
      }
      StringBuilder sqlString = new StringBuilder("SELECT id FROM additional_info WHERE function_id = ? ");

      if (label != null) {
        // Comparing upper-case on both sides makes the match case-insensitive; the stored label
        // itself is not trimmed, only the argument.
        sqlString.append(" and upper(label) = ?");
      } else {
        sqlString.append(" order by label");
      }

      ResultSet rs = null;
      PreparedStatement ps = null;
      try {
        ps = CadmsDB.getInstance().prepareStatement(sqlString.toString());
        ps.setInt(1, addInfoFunction.getId());
        if (label != null) {
          // Parameter 2 exists only when the label filter was appended, so the binding must follow
          // the same condition.
          ps.setString(2, label.toUpperCase());
        }
        rs = ps.executeQuery();
        while (rs.next()) {
          result.add(getInstance(rs.getInt("id")));
        }
      } catch (SQLException sqle) {
        log.error("could not load from additional_info for AddInfoFunction with id=" + addInfoFunction.getId(), sqle);
        throw new SqlLoadingException(sqle);
      } finally {
        CadmsDB.getInstance().closeQueryAndResult(rs, ps);
      }
    }
    return result;
  }

  /**
   * @return the AdditionalInfo items for the given POI (can be none but not {@code null})
   * @throws SqlLoadingException if loading any items' properties fails for any reason
   */
  public static synchronized List<AdditionalInfo> getInstances(int poiId) {
    List<AdditionalInfo> result = new ArrayList<>();
    // Ordering by label gives callers a stable display order for a POI's additional infos.
    String sqlString = "SELECT a.id FROM additional_info a, poi_additional_info_intersect i WHERE i.additional_info_id = a.id AND i.poi_id = ? order by label";
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      ps = CadmsDB.getInstance().prepareStatement(sqlString);
      ps.setInt(1, poiId);
      rs = ps.executeQuery();
      while (rs.next()) {
        result.add(getInstance(rs.getInt("id")));
      }
    } catch (SQLException sqle) {
      log.error("could not load from additional_info for POI with id=" + poiId, sqle);
      throw new SqlLoadingException(sqle);
    } finally {
      CadmsDB.getInstance().closeQueryAndResult(rs, ps);
    }
    return result;
  }

  /**
   * Makes sure that this instance's {@link #timetable} is not null.
   */
  private void assertLoadedTimetables() {
    if (timetable == null) {
      // An unsaved item has no ID to look up timetable rows by.
      if (id == null) {
        // A not-yet-saved item can't have a timetable yet.
        timetable = new ArrayList<TimetableAddInfo>();
      } else {
        timetable = TimetableAddInfo.getInstances(this);
      }
    }
  }

  /**
   * Saves this (possibly new) AdditionalInfo object and its time table.
   * @return {@code true} if all time table entries were saved successfully
   */
  public synchronized boolean save() throws SQLException {
    SaveStatement saveStmt = new SaveStatement(this);
    saveStmt.set(Column.LABEL, label);
    saveStmt.set(Column.DESCRIPTION, description);
    saveStmt.set(Column.FUNCTION_ID, function);
    // The item must be saved first so it has an ID before its timetable entries are saved.
    id = saveStmt.execute();
    // Cached only after the save succeeded; an SQLException from execute leaves the cache
    // unchanged.
    instanceCache.put(id, this);

    boolean overallResult = true;
    // Goes through getTimetable so a timetable that was never loaded is fetched before saving
    // rather than skipped.
    for (TimetableAddInfo tAi : getTimetable()) {
      boolean tAiResult = tAi.save();
      // Every entry is saved even after a failure; the result only records whether any entry
      // failed.
      if (overallResult && tAiResult) {
        continue;
      }
      overallResult = false;
    }
    return overallResult;
  }

  /**
   * Deletes this instance and its time table and removes it from the instanceCache.
   * @return {@code true} if all entries were deleted successfully, {@code false} if an entry could not be deleted.
   * @throws SQLException if the entries cannot be deleted for some reason
   */
  public synchronized boolean delete() throws SQLException {
    boolean overallResult = true;

    // Timetable entries are deleted before the item itself; the item is kept when any entry could
    // not be deleted.
    overallResult = deleteTimeTableEntries();
    if (overallResult && id != null) {
      boolean deleteSuccessful = DeleteStatement.delete(this);
      // The cache entry and ID are cleared even when the delete statement reports failure, so the
      // instance then counts as unsaved.
      instanceCache.remove(id);
      id = null;
      overallResult = overallResult && deleteSuccessful;
    }

    return overallResult;
  }

  /**
   * Deletes this instance's time table from the database and clears the time table list if all deletions succeeded.
   * @return true if all items were deleted successfully, otherwise false.
   * @throws SQLException if time table items' delete caused an exception
   */
  private boolean deleteTimeTableEntries() throws SQLException {
    // The timetable must be loaded first, otherwise stored entries of a never-accessed item would
    // not be deleted.
    assertLoadedTimetables();
    boolean overallResult = true;
    for (Iterator<TimetableAddInfo> it = timetable.iterator(); it.hasNext();) {
      TimetableAddInfo tAi = it.next();
      // Every entry is attempted even after an earlier failure.
      boolean tAiResult = tAi.delete();
      if (overallResult && tAiResult) {
        continue;
      }
      overallResult = false;
    }
    if (overallResult) {
      // The list is cleared only when every deletion worked, so a retry still sees the entries
      // that failed.
      timetable.clear();
    }
    return overallResult;
  }

  /**
   * Contains all defined database table columns.
   */
  private enum Column implements at.ixdavan.bauinf.db.util.Column {
    /** database column ID of type {@link at.ixdavan.bauinf.db.util.Column.Type#INTEGER} */
    ID(at.ixdavan.bauinf.db.util.Column.Type.INTEGER, null),
    /** database column LABEL of type {@link at.ixdavan.bauinf.db.util.Column.Type#VARCHAR} */
    LABEL(at.ixdavan.bauinf.db.util.Column.Type.VARCHAR, null),
    /** database column DESCRIPTION of type {@link at.ixdavan.bauinf.db.util.Column.Type#VARCHAR} */
    DESCRIPTION(at.ixdavan.bauinf.db.util.Column.Type.VARCHAR, null),
    /** database column FUNCTION_ID of type {@link at.ixdavan.bauinf.db.util.Column.Type#ITEM_REF} with target table {@link AddInfoFunction#TABLE_DEF} */
    FUNCTION_ID(at.ixdavan.bauinf.db.util.Column.Type.ITEM_REF, AddInfoFunction.TABLE_DEF);

    private final at.ixdavan.bauinf.db.util.Column.Type type;
    private final TableDefinition referenceTarget;

    private Column(at.ixdavan.bauinf.db.util.Column.Type type, TableDefinition referenceTarget) {
      this.type = type;
      this.referenceTarget = referenceTarget;
    }

    public at.ixdavan.bauinf.db.util.Column.Type getType() {
      return type;
    }

    public TableDefinition getRefTarget() {
      return referenceTarget;
    }
  }

}
