/*
 * Loads question_types rows into objects without setters and keeps them in a class-wide cache
 * keyed by id. getInstance returns a cached object or falls back to load, which queries the label
 * for that id. getInstances fetches every id of the table and resolves each through getInstance,
 * so cached rows are reused. All these lookups are synchronized on the class, so no other lookup
 * runs between the cache check and the load. save reports success and delete reports failure, and
 * neither touches the database.
 */
package at.ixdavan.bauinf.db.poi.question;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class QuestionTypeDbImpl extends AbstractDbItem {
  private static final Logger log = Logger.getLogger(QuestionTypeDbImpl.class);

  public static final TableDefinition TABLE_DEF =
      new TableDefinition(
          "question_types", "question_types_id_seq", Column.values(), Column.ID);

  /** Caches the loaded instances by id */
  private static final Map<Integer, QuestionTypeDbImpl> instanceCache =
      CadmsDB.createInstanceCache();

  private Integer id;
  private String label;

  private QuestionTypeDbImpl(Integer id, String label) {
    this.id = id;
    this.label = label;
  }

  public Integer getId() {
    return id;
  }

  public TableDefinition getDefinition() {
    return TABLE_DEF;
  }

  public String getLabel() {
    return label;
  }

  public static synchronized QuestionTypeDbImpl getInstance(int id) {
    QuestionTypeDbImpl result = instanceCache.get(id);
    // A missing row leaves nothing cached, so a later call for the same id queries again and again
    // returns null.
    return result != null ? result : load(id);
  }

  private static synchronized QuestionTypeDbImpl load(int id) {
    QuestionTypeDbImpl result = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      ps = CadmsDB.getInstance().prepareStatement("SELECT label FROM question_types WHERE id = ?");
      ps.setInt(1, id);
      rs = ps.executeQuery();

      // If several rows matched, each would replace the cache entry and the last would be
      // returned; with no row, result stays null.
      while (rs.next()) {
        String label = rs.getString("label");
        result = new QuestionTypeDbImpl(id, label);
        instanceCache.put(result.getId(), result);
      }
    } catch (SQLException e) {
      log.error("could not load from question_types item id=" + id, e);
      // The failure is logged with the id and rethrown unchecked; the finally block still closes
      // the statement and the result set.
      throw new SqlLoadingException(e);
    } finally {
      CadmsDB.getInstance().closeQueryAndResult(rs, ps);
    }

    return result;
  }

  public static synchronized List<QuestionTypeDbImpl> getInstances() {
    List<QuestionTypeDbImpl> result = new ArrayList<QuestionTypeDbImpl>();
    for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
      result.add(getInstance(id.intValue()));
    }
    return result;
  }

  public synchronized boolean save() throws SQLException {
    return true;
  }

  public boolean delete() throws SQLException {
    return false;
  }

  private enum Column implements at.ixdavan.bauinf.db.util.Column {
    ID(Type.INTEGER),
    LABEL(Type.VARCHAR),
    ;

    private final at.ixdavan.bauinf.db.util.Column.Type type;

    private Column(Type type) {
      this.type = type;
    }

    public at.ixdavan.bauinf.db.util.Column.Type getType() {
      return type;
    }

    public TableDefinition getRefTarget() {
      return null;
    }
  }
}
