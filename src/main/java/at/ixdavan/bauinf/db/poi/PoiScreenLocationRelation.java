/*
 * Maps one row of the location_poi_intersect table, which links a POI to a Location under one
 * ScreenProperties set, to a cached Java object. Objects come either from the public constructor,
 * unsaved with a null id, or from load, which fills only the raw POI and location ids.
 * assertLoadedLocationAndPoi turns those ids into POI and Location objects on first use by getPoi,
 * getLocation, setPoiOnce, save or delete. The static instanceCache is shared by all callers and
 * holds each loaded or saved relation by id, so repeated getInstance calls return the same object.
 * save inserts a relation only while it has no id, and delete removes the row and the cache entry
 * and clears the id.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiScreenLocationRelation extends AbstractDbItem implements PoiRelatedItem {

    private static final Logger log = Logger.getLogger(PoiScreenLocationRelation.class);
    /**
     * Table name, id sequence name, column list and key column, passed to the SaveStatement,
     * DeleteStatement and SelectIdsStatement helpers through getDefinition or the constructor.
     */
    public static final TableDefinition TABLE_DEF = new TableDefinition("location_poi_intersect", "location_poi_intersect_id_seq", Column.values(), Column.ID);
    /**
     * Keyed by database id; filled in load and save, and emptied per entry in delete, so lookups
     * through getInstance give at most one live object per id.
     */
    private static final Map<Integer, PoiScreenLocationRelation> instanceCache = CadmsDB.createInstanceCache();
    private Integer id;
    private POI poi;
    private Location location;
    /**
     * Final, so a relation stays bound to the screen set it was created or loaded with.
     */
    private final ScreenProperties screenProps;

    /**
     * Set only by the private loading constructor; poi and location stay null until
     * assertLoadedLocationAndPoi fetches them from these ids on first access.
     */
    private Integer poiIdFromDb;
    private Integer locationIdFromDb;

    /**
     * Builds an unsaved relation; id stays null until save succeeds, which is how save and delete
     * tell new objects from stored ones.
     */
    public PoiScreenLocationRelation(POI poi, Location location, ScreenProperties screenProps) {
        this.id = null;
        this.poi = poi;
        this.location = location;
        this.screenProps = screenProps;
    }

    private PoiScreenLocationRelation(Integer id, Integer poiIdFromDb, Integer locationIdFromDb, ScreenProperties screenProps) {
        this.id = id;
        this.poiIdFromDb = poiIdFromDb;
        this.locationIdFromDb = locationIdFromDb;
        this.screenProps = screenProps;
    }

    @Override
    public TableDefinition getDefinition() {
        return TABLE_DEF;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setPoiOnce(final POI poi) {
        // Resolves a lazily loaded POI first, so checkAndThrow sees this relation with its stored
        // POI in place rather than null.
        assertLoadedLocationAndPoi();
        ImmutablePoiException.checkAndThrow(poi, this);
        this.poi = poi;
    }

    @Override
    public POI getPoi() {
        assertLoadedLocationAndPoi();
        return poi;
    }

    public Location getLocation() {
        assertLoadedLocationAndPoi();
        return location;
    }

    /**
     * Returns the cached object for id or reads it from the database; when no row has that id,
     * load returns null and nothing is cached, so the same missing id is queried again on every
     * call.
     */
    public static synchronized PoiScreenLocationRelation getInstance(int id) {
        PoiScreenLocationRelation instance = instanceCache.get(id);
        if (instance == null) {
            instance = load(id);
        }
        return instance;
    }

    private static synchronized PoiScreenLocationRelation load(int id) {
        PoiScreenLocationRelation instance = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            stmt = CadmsDB.getInstance().prepareStatement("SELECT poi_id, location_id, screen_id FROM location_poi_intersect WHERE id = ?");
            stmt.setInt(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // getInt yields 0 for a SQL NULL, so a NULL poi_id or location_id is kept here as
                // id 0 and only resolved later by assertLoadedLocationAndPoi.
                final int poiId = rs.getInt("poi_id");
                final int locationId = rs.getInt("location_id");
                // The screen set is resolved now, unlike the POI and Location, because screenProps
                // is final and must be given to the constructor.
                final ScreenProperties screenProps = ScreenProperties.getInstance(rs.getInt("screen_id"));
                instance = new PoiScreenLocationRelation(id, poiId, locationId, screenProps);
                // Cached before returning, so a second getInstance for the same id reuses this
                // object.
                instanceCache.put(instance.getId(), instance);
            }
        } catch (SQLException e) {
            log.error("could not load PoiScreenLocationRelation instance id=" + id, e);
            throw new SqlLoadingException(e);
        } finally {
            // Runs after success and after failure, including the SqlLoadingException rethrow
            // above.
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }
        return instance;
    }

    /**
     * Get a list of all PoiScreenLocationRelation instances where the POI is a part of
     *
     * @param screenProps Only include instances for this ScreenProperties set
     */
    public static synchronized List<PoiScreenLocationRelation> getInstances(POI poi, ScreenProperties screenProps) {
        assertNonNullId(poi, true);
        List<PoiScreenLocationRelation> instances = new ArrayList<PoiScreenLocationRelation>();
        SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
        stmt.addRestriction(Column.POI_ID, poi);
        // A null screenProps leaves out the screen filter, so every relation of the POI is
        // returned.
        if (screenProps != null) {
            assertNonNullId(screenProps, true);
            stmt.addRestriction(Column.SCREEN_ID, screenProps);
        }
        // Each matching id goes through getInstance, so relations already cached are reused rather
        // than rebuilt.
        for (Integer id : stmt.execute()) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    /**
     * Returns all instances belonging to the given ScreenProperties set
     */
    public static synchronized List<PoiScreenLocationRelation> getInstances(ScreenProperties screenProps) {
        List<PoiScreenLocationRelation> instances = new ArrayList<PoiScreenLocationRelation>();
        SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
        assertNonNullId(screenProps, true);
        stmt.addRestriction(Column.SCREEN_ID, screenProps);
        for (Integer id : stmt.execute()) {
            instances.add(getInstance(id));
        }
        return instances;
    }

    @Override
    public synchronized boolean save() throws SQLException {
        boolean success = true; //Adding is always a success :-)
        // Lazy loading runs first so that a loaded relation is judged by its real location, not by
        // the still-null field.
        assertLoadedLocationAndPoi();
        // Three outcomes: a new relation with a location is inserted; one that already has an id
        // is left as is and reported successful; a new one without a location is not written and
        // save returns false.
        if (location != null && id == null) { //the ID can't be set from an outside class
            SaveStatement stmt = new SaveStatement(this);
            stmt.set(Column.POI_ID, poi);
            stmt.set(Column.LOCATION_ID, location);
            stmt.set(Column.SCREEN_ID, screenProps);
            // The id returned by the statement becomes the key of the cache entry added next.
            this.id = stmt.execute(Column.POI_ID, Column.LOCATION_ID);

            instanceCache.put(getId(), this);
        } else if (id != null) {
            //nothing to do
            success = true;
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Each field is fetched only while it is still null and a database id is known, so repeated
     * calls do no more work and objects built by the public constructor are left untouched.
     */
    private final void assertLoadedLocationAndPoi() {
        if (location == null && locationIdFromDb != null) {
            this.location = Location.getInstance(locationIdFromDb);
        }
        if (poi == null && poiIdFromDb != null) {
            this.poi = POI.getInstance(poiIdFromDb);
        }
    }

    @Override
    public boolean delete() throws SQLException {
        assertLoadedLocationAndPoi();
        boolean success = false;
        if (id == null) {
            success = true; //if there is no ID no instance is in the database!
        } else {
            // The cache entry and id are dropped whatever DeleteStatement.delete returns, so
            // afterwards the object counts as unsaved and a later save inserts it again.
            success = DeleteStatement.delete(this);
            instanceCache.remove(id);
            this.id = null;
        }
        return success;
    }

    /**
     * Columns of location_poi_intersect; each reference column carries the table definition of the
     * entity it points to, exposed through getRefTarget.
     */
    private enum Column implements at.ixdavan.bauinf.db.util.Column {

        ID(Type.INTEGER, null),
        POI_ID(Type.ITEM_REF, POI.TABLE_DEF),
        LOCATION_ID(Type.ITEM_REF, Location.TABLE_DEF),
        SCREEN_ID(Type.ITEM_REF, ScreenProperties.TABLE_DEF);
        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type, TableDefinition ref) {
            this.type = type;
            this.referenceTarget = ref;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public TableDefinition getRefTarget() {
            return referenceTarget;
        }
    }
}
