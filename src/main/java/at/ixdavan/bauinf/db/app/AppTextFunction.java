/*
 * Read-only lookup of rows from the app_text_functions table, loaded by id and kept in a shared
 * cache. getInstance checks the cache and falls back to load, which queries the row, builds the
 * object and caches it; getInstances resolves every id of the table the same way. TYPE links fixed
 * database ids to constants in both directions: getFunctionInstance goes from constant to row,
 * getType from row back to constant. Neither save nor delete writes anything.
 */
package at.ixdavan.bauinf.db.app;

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

public class AppTextFunction extends AbstractDbItem {

    private static final Logger log = Logger.getLogger(AppTextFunction.class);

    /**
     * Table name, sequence name, column set and key column for generic helpers such as
     * SelectCompleteTableStatement.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("app_text_functions", "app_text_functions_id_seq",
            Column.values(), Column.ID);

    public static final String LAST_APP_CHANGE_TIMESTAMP_FORMAT = "yyyy-MM-dd HH-mm-ss Z";

    /**
     * Each constant carries the id of its row, e.g. KEYWORD resolves through getInstance(2); if no
     * row has that id, getFunctionInstance returns null.
     */
    public enum TYPE {
        SHORT_CONTENT_DESCRIPTION(0),
        LONG_CONTENT_DESCRIPTION(1),
        KEYWORD(2),
        LAST_APP_CHANGE_TIMESTAMP(3),
        APP_NAME(4),
        LAST_CONTENT_CHANGES(5),
        LOW_RES_IMAGE_INFO(6),
        LOW_RES_IMAGE_DOWNLOAD_URL(7),
        ANDRPOID_APP_VERSION_CODE(8),
        LAST_FTP_DOWNLOAD_INFO(9),
        DATABASE_ID(10),
        LOCAL_USER_DATABASE(11);

        private final int idInDatabase;

        TYPE(final int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        public AppTextFunction getFunctionInstance() {
            return getInstance(idInDatabase);
        }
    };

    private final static Map<Integer, AppTextFunction> instanceCache = CadmsDB.createInstanceCache();

    private final Integer id;

    private String name;
    private boolean onlyOncePerApp;

    private AppTextFunction(Integer id, String name, boolean onlyOncePerApp) {
        this.id = id;
        this.name = name;
        this.onlyOncePerApp = onlyOncePerApp;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    public String getName() {
        return name;
    }

    public boolean onlyOncePerApp() {
        return onlyOncePerApp;
    }

    /**
     * Linear search for the constant whose idInDatabase equals this row's id; a row id with no
     * constant, e.g. 12, ends in an AssertionError rather than null.
     */
    public TYPE getType() {
        for (TYPE type : TYPE.values()) {
            if (id.equals(type.idInDatabase)) {
                return type;
            }
        }
        throw new AssertionError("no TYPE definition for AppTextFunction with id=" + this.id);
    }

    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        NAME(Type.VARCHAR),
        ONLY_ONCE_PER_APP(Type.BOOLEAN);

        private final Type type;

        private Column(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public TableDefinition getRefTarget() {
            return null;
        }
    }

    @Override
    public boolean save() throws SQLException {
        // nothing is written; only reports whether the instance exists in the database
        if (id != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean delete() throws SQLException {
        // Deletion is never performed, so callers always get false.
        return false;
    }

    /**
     * This method and load both lock the class, so the nested call is reentrant and two threads
     * cannot load the same id at once. A missing row yields null and is not cached, so each later
     * call for that id queries again.
     */
    public synchronized static AppTextFunction getInstance(int id) {
        AppTextFunction instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    private synchronized static AppTextFunction load(int id) {
        AppTextFunction appTextFunction = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = CadmsDB.getInstance().prepareStatement("SELECT name, only_once_per_app FROM app_text_functions WHERE id = ?");
            pstmt.setInt(1, id);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                String name = rs.getString("name");
                boolean onlyOncePerApp = rs.getBoolean("only_once_per_app");
                appTextFunction = new AppTextFunction(id, name, onlyOncePerApp);
                instanceCache.put(id, appTextFunction); // AppTextFunction is readonly
            }
        } catch (SQLException ex) {
            log.error("error loading AppTextFunction instance id=" + id, ex);
            // Failures surface as the unchecked SqlLoadingException after logging; the finally
            // block still closes the result set and statement.
            throw new SqlLoadingException(ex);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pstmt);
        }
        return appTextFunction;
    }

    /**
     * One entry per id reported for the table, in the order getAllIds returns them; rows already
     * cached are reused without a query.
     */
    public synchronized static List<AppTextFunction> getInstances() {
        List<AppTextFunction> list = new ArrayList<AppTextFunction>();
        for (Integer id : SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            list.add(getInstance(id));
        }
        return list;
    }
}
