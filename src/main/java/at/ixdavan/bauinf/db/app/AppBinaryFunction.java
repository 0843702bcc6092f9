/*
 * Represents rows of app_binary_functions, each a name plus a flag saying whether an app may hold
 * at most one binary of that function. Instances come from a static id cache filled by load(), and
 * the nested TYPE enum pairs fixed constants with database ids, resolving them through that same
 * cache. save() and delete() never write, so this class does not change the table.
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

public class AppBinaryFunction extends AbstractDbItem {
    private static final Logger log = Logger.getLogger(AppBinaryFunction.class);
    public static final TableDefinition TABLE_DEF = new TableDefinition("app_binary_functions",
            "app_binary_functions_id_seq", Column.values(), Column.ID);

    private final static Map<Integer,AppBinaryFunction> instanceCache = CadmsDB.createInstanceCache();

    private final Integer id;
    private String name;
    /**
     * Checked by AppBinary.getInstance(TYPE), which rejects any function where this is false.
     */
    private boolean onlyOncePerApp;

    private AppBinaryFunction(Integer id, String name, boolean onlyOncePerApp) {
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
     * Searches the TYPE constants for the one whose idInDatabase equals this id, e.g. id 3 yields
     * APP_ICON_48x48; a row without a matching constant raises AssertionError.
     */
    public TYPE getType() {
        TYPE[] types = TYPE.values();
        for(TYPE type: types) {
            if(id.equals(type.idInDatabase)) {
                return type;
            }
        }

        throw new AssertionError("no TYPE definition for AppBinaryFunktion with id=" + id);
    }

    /**
     * Reports true only for an object that has an id; nothing is written to the database.
     */
    @Override
    public boolean save() throws SQLException {
        // values in this table are static
        return id != null;
    }

    /**
     * Cache first, then load; an unknown id yields null, which is not cached, so each later call
     * queries again.
     */
    public synchronized static AppBinaryFunction getInstance(int id) {
        AppBinaryFunction instance = instanceCache.get(id);
        return instance == null ? load(id) : instance;
    }

    private synchronized static AppBinaryFunction load(int id) {
        AppBinaryFunction result = null;

        PreparedStatement pStmt = null;
        ResultSet rs = null;
        try {
            pStmt = CadmsDB.getInstance().prepareStatement(
                    "SELECT name, only_once_per_app FROM app_binary_functions WHERE id = ?");

            pStmt.setInt(1, id);
            rs = pStmt.executeQuery();
            if(rs.next()) {
                String name = rs.getString("name");
                boolean onlyOncePerApp = rs.getBoolean("only_once_per_app");

                result = new AppBinaryFunction(id, name, onlyOncePerApp);
                instanceCache.put(id, result);
            }
        } catch (SQLException e) {
            log.error("error loading AppBinaryFunction instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            CadmsDB.getInstance().closeQueryAndResult(rs, pStmt);
        }

        return result;
    }

    public synchronized static List<AppBinaryFunction> getInstances() {
        List<AppBinaryFunction> instances = new ArrayList<>();
        // Ids come from a query over the whole table; resolving each through the cache lets this
        // list share objects with TYPE lookups.
        for(Integer id: SelectCompleteTableStatement.getAllIds(TABLE_DEF)) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    /**
     * It is not allowed to delete elements from this table. So this
     * method always returns false.
     */
    @Override
    public boolean delete() throws SQLException {
        return false;
    }

    /**
     * No column refers to another table, so getRefTarget returns null for all three.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {
        ID(Type.INTEGER),
        NAME(Type.VARCHAR),
        ONLY_ONCE_PER_APP(Type.BOOLEAN);

        private final Type type;

        Column(Type type) {
            this.type = type;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return null;
        }
    }

    /**
     * The entries of this enum provide shortcuts for retrieving
     * certain AppBinaryFunction instances from the database
     *
     * @see #getFunctionInstance()
     */
    public static enum TYPE {
        /**
         * Each number is the id of the matching row; changing one makes both getFunctionInstance
         * and getType resolve to a different row.
         */
        APP_ICON_29x29(0),
        APP_ICON_36x36(1),
        APP_ICON_40x40(2),
        APP_ICON_48x48(3),
        APP_ICON_58x58(4),
        APP_ICON_60x60(5),
        APP_ICON_72x72(6),
        APP_ICON_76x76(7),
        APP_ICON_80x80(8),
        APP_ICON_96x96(9),
        APP_ICON_120x120(10),
        APP_ICON_144x144(11),
        APP_ICON_152x152(12),
        APP_ICON_512x512(13),
        APP_ICON_1024x1024(14),
        SPLASH_SCREEN_IMAGE(15);

        private final int idInDatabase;

        TYPE(int idInDatabase) {
            this.idInDatabase = idInDatabase;
        }

        /**
         * Goes through the shared cache, so repeated calls return the same object once the row is
         * loaded, and null if no row has this id.
         */
        public AppBinaryFunction getFunctionInstance() {
            return AppBinaryFunction.getInstance(idInDatabase);
        }
    }
}
