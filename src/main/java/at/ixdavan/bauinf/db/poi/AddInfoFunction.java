package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Database item of the table additional_info_functions.
 */
public class AddInfoFunction extends AbstractDbItem {
  private static final Logger log = Logger.getLogger(AddInfoFunction.class);

  /** Definition of the table additional_info_functions. */
  public static final TableDefinition TABLE_DEF = new TableDefinition("additional_info_functions", "additional_info_functions_id_seq", Column.values(), Column.ID);
  /**
   * One cached instance per ID keeps the identity-based equals check of AbstractDbItem valid for
   * this table.
   */
  private static final Map<Integer, AddInfoFunction> instanceCache = CadmsDB.createInstanceCache();

  private Integer id;
  private String label;
  private String description;

  /**
   * Constructor used when loading from the database.
   */
  private AddInfoFunction(Integer id, String label, String description) {
    this.id = id;
    this.label = label;
    this.description = description;
  }

  public Integer getId() {
    return id;
  }

  public TableDefinition getDefinition() {
    return TABLE_DEF;
  }

  /**
   * @return short name of this function
   */
  public String getLabel() {
    return label;
  }

  /**
   * @return long description of this function
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return the enum Type item with {@link Type#idInDatabase} equal to {@link #id}
   * @throws RuntimeException if this item cannot be matched with an existing enum item
   */
  public Type getType() {
    // Linear scan over all enum items; an ID stored in the table but not listed in Type reaches
    // the exception below.
    for (Type aType : Type.values()) {
      if (aType.isType(this)) {
        return aType;
      }
    }
    // Thrown also for an unsaved item, because isType never matches a null ID.
    throw new RuntimeException("incomplete implementation of AddInfoFunction with id=" + id);
  }

  /**
   * @param addInfoFunctionId the DB item's ID
   * @return AddInfoFunction item with specified ID from the cache or loaded from DB; {@code null} if not found
   * @throws SqlLoadingException if loading the item's properties fails for any reason
   */
  public static synchronized AddInfoFunction getInstance(int addInfoFunctionId) {
    AddInfoFunction result = instanceCache.get(addInfoFunctionId);
    // A missing row is not cached, so each later call for that ID queries the database again.
    if (result == null) {
      result = load(addInfoFunctionId);
    }
    return result;
  }

  private static synchronized AddInfoFunction load(int addInfoFunctionId) {
    AddInfoFunction result = null;
    String sqlString = "SELECT label, description FROM additional_info_functions WHERE id = ?";
    ResultSet rs = null;
    PreparedStatement ps = null;

    try {
      ps = CadmsDB.getInstance().prepareStatement(sqlString);
      ps.setInt(1, addInfoFunctionId);
      rs = ps.executeQuery();
      // The query selects by ID, so at most one row is expected; with several rows the last one
      // would win and be the cached instance.
      while (rs.next()) {
        String label = rs.getString("label");
        String description = rs.getString("description");
        // The requested ID is stored rather than one read from the row, since the query only
        // returns label and description.
        result = new AddInfoFunction(addInfoFunctionId, label, description);
        instanceCache.put(result.getId(), result);
      }
    } catch (SQLException sqle) {
      log.error("could not load from additional_info_functions item id=" + addInfoFunctionId, sqle);
      throw new SqlLoadingException(sqle);
    } finally {
      // Runs on success and on failure, so the statement and result set are released even when the
      // SQLException is rethrown.
      CadmsDB.getInstance().closeQueryAndResult(rs, ps);
    }
    return result;
  }

  /**
   * @return all items of the database table additional_info_functions (can be none but not {@code null})
   * @throws SqlLoadingException if loading any items' properties fails for any reason
   */
  public static synchronized List<AddInfoFunction> getInstances() {
    List<AddInfoFunction> result = new ArrayList<AddInfoFunction>();
    // Each ID goes through getInstance, so rows already cached are reused and only missing ones
    // hit the database.
    for (Integer addInfoFunctionId : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
      result.add(getInstance(addInfoFunctionId));
    }
    return result;
  }

  /**
   * Saves this (possibly new) AddInfoFunction.
   * @return {@code true}
   */
  public synchronized boolean save() throws SQLException {
    SaveStatement saveStmt = new SaveStatement(this);
    saveStmt.set(Column.LABEL, label);
    saveStmt.set(Column.DESCRIPTION, description);
    // The ID returned by the save replaces the old one, so a new item receives its generated ID
    // here.
    id = saveStmt.execute();
    // Registered after saving because only then is the ID known; an existing item overwrites its
    // own entry.
    instanceCache.put(id, this);
    return true;
  }

  /**
   * Not implemented!
   * @return {@code false} (failure!)
   */
  public boolean delete() throws SQLException {
    // TODO implement!
    return false;
  }

  /**
   * Contains all defined database table columns.
   */
  private enum Column implements at.ixdavan.bauinf.db.util.Column {
    /** database column ID of type {@link at.ixdavan.bauinf.db.util.Column.Type#INTEGER} */
    ID(at.ixdavan.bauinf.db.util.Column.Type.INTEGER),
    /** database column LABEL of type {@link at.ixdavan.bauinf.db.util.Column.Type#VARCHAR} */
    LABEL(at.ixdavan.bauinf.db.util.Column.Type.VARCHAR),
    /** database column DESCRIPTION of type {@link at.ixdavan.bauinf.db.util.Column.Type#VARCHAR} */
    DESCRIPTION(at.ixdavan.bauinf.db.util.Column.Type.VARCHAR);

    private final at.ixdavan.bauinf.db.util.Column.Type type;

    private Column(at.ixdavan.bauinf.db.util.Column.Type type) {
      this.type = type;
    }

    public at.ixdavan.bauinf.db.util.Column.Type getType() {
      return type;
    }

    public TableDefinition getRefTarget() {
      return null;
    }
  }

  /**
   * The different values for the relation between additional info and additional_info_functions items.
   * <p class="important">These enum items correspond to rows in the database table additional_info_functions.</p>
   */
  public enum Type {
    /** row 0 */
    NONE(0),
    /** additional_info_functions row 1 */
    TAG(1),
    /** additional_info_functions row 2 */
    URL(2),
    /** additional_info_functions row 4 */
    CATEGORY_TYPE(4),
    /** additional_info_functions row 6 */
    STRUCTURE(6),
    /** additional_info_functions row 7 */
    INFRASTRUCTURE(7),
    /** additional_info_functions row 8 */
    HTML_INFO(8),
    /** additional_info_functions row 9 */
    OFFER_LABEL(9),
    /** additional_info_functions row 10 */
    PRICE_LABEL(10),
    /** additional_info_functions row 11 */
    PRICE_PER_QUANTITY_LABEL(11),
    /** additional_info_functions row 12 */
    QUANTITY_UNIT(12),
    /** additional_info_functions row 13 */
    OLD_PRICE_LABEL(13),
    /** additional_info_functions row 14 */
    BARCODE(14),
    /** additional_info_functions row 15 */
    QUANTITY(15),
    /** additional_info_functions row 16 */
    CURRENCY(16),
    /** additional_info_functions row 18 */
    EXTERNAL_ANDROID_APP_PACKAGE_NAME(18),
    /** additional_info_functions row 22 */
    APP_USER_POI_PARENT(22),
    /** additional_info_functions row 23 */
    APP_USER_POI(23),
    /** additional_info_functions row 24 */
    SHARE_URL(24),
    /** additional_info_functions row 25 */
    NOTICE(25);

    private final int idInDatabase;

    private Type(int idInDatabase) {
      this.idInDatabase = idInDatabase;
    }

    /**
     * @return the AddInfoFunction item with the DB item's ID equal to this item's {@link #idInDatabase}
     */
    public AddInfoFunction getInstance() {
      return AddInfoFunction.getInstance(idInDatabase);
    }

    /**
     * The database item's ID, which this AddInfoFunction's enum item is linked to.
     * @return this item's {@link #idInDatabase}
     */
    public int getIdInDatabase() {
      return idInDatabase;
    }

    /**
     * @param addInfoFunction item to check, may be null
     * @return {@code true} if {@code addInfoFunction}'s {@link #id} is not null and equals this item's {@link #idInDatabase};
     *          otherwise {@code false}
     */
    public boolean isType(AddInfoFunction addInfoFunction) {
      // Auto-unboxing of id is only reached after the null check, which prevents a
      // NullPointerException.
      return addInfoFunction != null && addInfoFunction.id != null && this.idInDatabase == addInfoFunction.id;
    }
  }
}
