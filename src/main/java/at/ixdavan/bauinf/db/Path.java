package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.GeometricToolkit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class Path extends AbstractDbItem
{
    private static final Logger log = Logger.getLogger(Path.class);

    public static final TableDefinition TABLE_DEF = new TableDefinition("path",
            "path_id_seq", Column.values(), Column.ID);

    /**
     * One cached instance per id, so all callers share the same Path object for a row.
     */
    private static final Map<Integer, Path> instanceCache =
            CadmsDB.<Integer, Path> createInstanceCache();

    /* data */

    private Integer id;
    private String label = null;
    private String description = null;
    private Location location = null;
    private final Date created;
    private final UUID createdFrom;
    private Date modified = null;
    private UUID modifiedFrom = null;
    private Date deleted = null;

    /**
     * Null means not yet loaded; assertLoadedPoints fills it lazily on first use.
     */
    private List<PathPoint> points = null;

    /** to delete replaced points. @see #deleteReplacedPoints() */
    private final Set<PathPoint> replacedPoints = new HashSet<>();

    private Path(Integer id, String label, String description, Location location, Date created, UUID createdFrom,
            Date modified, UUID modifiedFrom, Date deleted) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.location = location;
        this.created = created;
        this.createdFrom = createdFrom;
        this.modified = modified;
        this.modifiedFrom = modifiedFrom;
        this.deleted = deleted;
    }

    /**
     * creates a new, empty instance
     */
    public Path()
    {
        // New paths have no id, so save inserts them; created and modified both start at now.
        this(null, null, null, null, new Date(), CompCtrl.getLocalId(), new Date(), CompCtrl.getLocalId(), null);
    }

    /* getters, setters and other public methods */

    @Override
    public Integer getId()
    {
        return this.id;
    }

    @Override
    public TableDefinition getDefinition()
    {
        return TABLE_DEF;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public Location getLocation()
    {
        return this.location;
    }
    
    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Date getCreated()
    {
        return this.created;
    }

    public UUID getCreatedFrom()
    {
        return this.createdFrom;
    }

    public Date getModified()
    {
        return this.modified;
    }

    public UUID getModifiedFrom()
    {
        return this.modifiedFrom;
    }

    public Date getDeleted()
    {
        return this.deleted;
    }

    /**
     * The number of points (for which correct rank numbers have to exist).
     */
    public int size()
    {
        assertLoadedPoints();
        return points.size();
    }

    /**
     * Sets the points. Note: <code>rank</code> fields are overwritten on
     * {@link #save()} to correspond to the list order. Changing of the points
     * can be chained, rank only has to be read after all changes and before
     * {@link #save()}.
     * 
     * @throws NullPointerException
     * @see #addPoint(PathPoint)
     * @see #addPoints(List)
     * @see #removePoint(PathPoint)
     */
    public void setPoints(List<PathPoint> points)
    {
        // The whole previous list is remembered as replaced; points that also appear in the new
        // list are kept by deleteReplacedPoints.
        assertLoadedPoints();
        this.replacedPoints.addAll(this.points);
        this.points = points;
    }
    
    public List<PathPoint> getPoints()
    {
        assertLoadedPoints();
        return this.points;
    }
    
    /**
     * Adds a point at the end. Note: <code>rank</code> fields are overwritten on
     * {@link #save()} to correspond to the list order. Changing of the points
     * can be chained, rank only has to be read after all changes and before
     * {@link #save()}.
     * 
     * @throws NullPointerException
     * @see #addPoints(List)
     * @see #removePoint(PathPoint)
     * @see #setPoints(List)
     */
    public void addPoint(PathPoint point)
    {
        assertLoadedPoints();
        points.add(point);
    }
    
    /**
     * Adds the points at the end. Note: <code>rank</code> fields are
     * overwritten on {@link #save()} to correspond to the list order.
     * Changing of the points can be chained, rank only has to be read after all
     * changes and before {@link #save()}.
     * 
     * @throws NullPointerException
     * @see #addPoint(PathPoint)
     * @see #removePoint(PathPoint)
     * @see #setPoints(List)
     */
    public void addPoints(List<PathPoint> points)
    {
        assertLoadedPoints();
        this.points.addAll(points);
    }
    
    /**
     * Removes a single point. Note: <code>rank</code> fields are overwritten on
     * {@link #save()} to correspond to the list order. Changing of the points
     * can be chained, rank only has to be read after all changes and before
     * {@link #save()}.
     * 
     * @throws NullPointerException
     * @see #addPoint(PathPoint)
     * @see #addPoints(List)
     * @see #setPoints(List)
     */
    public void removePoint(PathPoint point)
    {
        assertLoadedPoints();
        // Only a point actually in the list is remembered for deletion, so removing an unknown
        // point changes nothing.
        if (this.points.remove(point))
            this.replacedPoints.add(point);
    }

    /**
     * Returns the coordinates of all points
     * 
     * @throws NullPointerException
     */
    public List<Coordinate> getCoordinates()
    {
        assertLoadedPoints();
        List<Coordinate> coords = new ArrayList<Coordinate>();
        for (PathPoint point : points)
            coords.add(point.getCoordinate());
        return coords;
    }

    /**
     * @return the length of the polyline 
     * @throws NullPointerException
     */
    public double getLength2D()
    {
        assertLoadedPoints();
        double length = 0;
        // Fewer than two points give a length of 0. The length sums the 2D distances between
        // neighbours, e.g. (0,0),(3,4),(3,0) gives 5 + 4 = 9.
        if (points.size() >= 2)
        {
            PathPoint lastPoint = points.get(0);
            for (int i = 1; i < points.size(); i++)
            {
                PathPoint thisPoint = points.get(i);
                length += GeometricToolkit.dist2D(lastPoint.getLocalX().doubleValue(),
                        lastPoint.getLocalY().doubleValue(), thisPoint.getLocalX().doubleValue(),
                        thisPoint.getLocalY().doubleValue());
                lastPoint = thisPoint;
            }
        }
        return length;
    }

    /**
     * Only returns x, y and z (usually height) coordinates in a simple String
     * representation. This is a cheaper transformation than using
     * getCoordinates().
     * 
     * @throws NullPointerException
     */
    public String toLocalCoordinateString()
    {
        StringBuilder sb = new StringBuilder("Path: [");
        for (PathPoint point : getPoints())
            sb.append('(').append(point.getLocalX()).append(',').append(point.getLocalY()).append(',')
                    .append(point.getLocalZ()).append("),");
        // On an empty path this cuts the opening bracket instead, giving "Path: ".
        sb.setLength(sb.length() - 1); // delete last comma
        return sb.toString();
    }

    /**
     * returns <code>null</code> if no such instance exists
     */
    public synchronized static Path getInstance(final int id)
    {
        // The cache is checked first; load adds the instance on a hit in the database, so later
        // calls avoid the query.
        Path instance = instanceCache.get(id);
        if (instance == null)
            instance = load(id);
        return instance;
    }

    public synchronized static List<Path> getInstances(Location location)
    {
        List<Path> result = new ArrayList<Path>();
        SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
        // A null value here restricts to rows where deleted is null, so only live paths are
        // listed.
        stmt.addRestriction(Column.DELETED, null);
        if (location != null)
            stmt.addRestriction(Column.LOCATION_ID, location);
        
        // An id whose row vanishes between the two queries yields a null entry in the result.
        for (Integer id : stmt.execute())
            result.add(getInstance(id.intValue()));
        return result;
    }

    /* methods for loading and saving */

    private synchronized static Path load(int id)
    {
        Path instance = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try
        {
            stmt = CadmsDB
                    .getInstance()
                    .prepareStatement(
                            "SELECT label, description, location_id, created, created_from, modified, modified_from, deleted FROM path WHERE id = ? AND deleted IS NULL");
            stmt.setInt(1, id);

            rs = stmt.executeQuery();

            // create the object
            if (rs.next())
            {
                String label = rs.getString("label");
                String description = rs.getString("description");
                Location location = Location.getInstance(rs.getInt("location_id"));
                Date created = CadmsDB.sqlTimestampToDate(rs.getTimestamp("created"));
                UUID createdFrom = CadmsDB.getUuid(rs, "created_from");
                Date modified = CadmsDB.sqlTimestampToDate(rs.getTimestamp("modified"));
                UUID modifiedFrom = CadmsDB.getUuid(rs, "modified_from");
                Date deleted = CadmsDB.sqlTimestampToDate(rs.getTimestamp("deleted"));
                instance = new Path(id, label, description, location, created, createdFrom,
                        modified, modifiedFrom, deleted);
                instanceCache.put(instance.getId(), instance);
            }
        }
        catch (SQLException e)
        {
            log.error("could load Path instance id=" + id, e);
            throw new SqlLoadingException(e);
        }
        finally
        {
            CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
        }

        return instance;
    }

    /*
     * This marks the entry in the path table as deleted and removes replaced
     * path points, path points and referenced element actions.
     * Note: There is no way to restore points that have been deleted as
     * "replaced points" once save() has been called.
     */
    @Override
    public synchronized boolean delete() throws SQLException
    {
        boolean removedCorrectly = false;
        // A path without an id was never stored, so there is nothing to delete and false is
        // returned.
        boolean isStillNeeded = (this.id == null);
        if (!isStillNeeded)
        {
            // Points must be loaded while the id is still set, otherwise they could not be fetched
            // from the database.
            assertLoadedPoints();
            // remove previous points first
            boolean prevTempCorrect = deleteReplacedPoints();
            
            // remove current points
            // this call clears the list of points if everything was deleted
            boolean currTempCorrect = deletePoints(points, true);
            this.modified = new Date();
            this.modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
            // The row is kept and only marked deleted, with the same time as the modification.
            this.deleted = this.modified;
            
            // remove referenced element actions
            boolean referencedTempCorrect = ElementAction.deleteAll(ElementAction.getInstances(this), true);
            
            // Writes the deleted mark while the id is still set, so the existing row is updated.
            savePathEntry();
            
            removedCorrectly = prevTempCorrect && currTempCorrect
                            && referencedTempCorrect;

            // After this the object acts as unsaved; a later save would insert a new row.
            this.instanceCache.remove(this.id);
            this.id = null;
        }

        return removedCorrectly;
    }

    /**
     * Deletes points that have been replaced, obsolete points are not
     * updated.
     * 
     * @return <code>true</code> if the operation succeeded
     */
    private synchronized boolean deleteReplacedPoints() throws SQLException
    {
        boolean removedCorrectly = true;
        // remove obsolete points or points that would be deleted on save
        Set<PathPoint> newPointsSet = new HashSet<PathPoint>(getPoints());
        // A replaced point that was put back into the current list is skipped, since save would
        // still update it.
        for (PathPoint p : replacedPoints)
            // remove replaced points
            if (!newPointsSet.contains(p))
            {
                boolean temp = p.delete();
                // Every point is tried even after a failure; the result is false if any deletion
                // failed.
                if (removedCorrectly)
                    removedCorrectly = temp;
            }
        // The set is cleared even after failures, so points that failed to delete are not retried.
        this.replacedPoints.clear();

        return removedCorrectly;
    }

    /**
     * Deletes the given points.
     * 
     * @return <code>true</code> if the operation succeeded
     */
    private static synchronized boolean deletePoints(final Collection<PathPoint> points,
            final boolean empty)
            throws SQLException
    {
        boolean removedCorrectly = true;
        for (PathPoint p : points)
        {
            boolean temp = p.delete();
            if (removedCorrectly)
                removedCorrectly = temp;
        }
        // The caller's collection is emptied only when every deletion succeeded.
        if (empty && removedCorrectly)
            points.clear();

        return removedCorrectly;
    }

    /**
     * Note that to delete a point, you should use the
     * {@link #removePoint(PathPoint)} because this keeps the information of
     * a deleted point needed for {@link #deleteReplacedPoints()}.
     * 
     * @return <code>true</code> if the path and all its points were saved
     *         successfully.
     */
    @Override
    public synchronized boolean save() throws SQLException
    {
        // Only existing rows get a new modification stamp; a new path keeps the times from its
        // constructor.
        if (this.id != null)
        {
            this.modified = new Date();
            this.modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
        }
        // save path first
        this.id = savePathEntry();
        this.instanceCache.put(this.id, this);
        
        // remove obsolete points or points that would be updated with the new
        // rank further below
        boolean saveOk = deleteReplacedPoints();
        
        // save the point list
        for (int i = 0; i < points.size(); i++)
        {
            PathPoint point = points.get(i);
            point.setPath(this);
            point.setRank(i);
            boolean temp = point.save();
            // All points are saved even after one fails; the result reports whether all of them
            // succeeded.
            if (saveOk && !temp)
                saveOk = false;
        }
        return saveOk;
    }

    private synchronized Integer savePathEntry() throws SQLException
    {
        SaveStatement stmt = new SaveStatement(this);
        stmt.set(Column.LABEL, label);
        stmt.set(Column.DESCRIPTION, description);
        stmt.set(Column.LOCATION_ID, location);
        stmt.set(Column.CREATED, CadmsDB.dateToSqlTimestamp(created));
        stmt.set(Column.CREATED_FROM, createdFrom);
        stmt.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));
        stmt.set(Column.MODIFIED_FROM, modifiedFrom);
        stmt.set(Column.DELETED, CadmsDB.dateToSqlTimestamp(deleted));
        return stmt.execute();
    }

    /**
     * Ensures that the list of points is set and ready for usage
     */
    private void assertLoadedPoints()
    {
        if (this.points == null)
        {
            // A path without an id has no stored points, so it starts with an empty list instead
            // of querying.
            if (this.id == null)
                this.points = new ArrayList<PathPoint>();
            else
                this.points = PathPoint.getInstances(this);
        }
    }

    private static enum Column implements at.ixdavan.bauinf.db.util.Column
    {
        ID(Type.INTEGER, null), LABEL(Type.VARCHAR, null), DESCRIPTION(Type.VARCHAR, null), LOCATION_ID(Type.ITEM_REF,
                Location.TABLE_DEF), CREATED(Type.TIMESTAMP, null), CREATED_FROM(
                Type.UUID, null), MODIFIED(Type.TIMESTAMP, null), MODIFIED_FROM(
                Type.UUID, null), DELETED(Type.TIMESTAMP, null);

        private final Type type;
        private final TableDefinition referenceTarget;

        private Column(Type type, TableDefinition referenceTarget)
        {
            this.type = type;
            this.referenceTarget = referenceTarget;
        }

        @Override
        public Type getType()
        {
            return this.type;
        }

        @Override
        public TableDefinition getRefTarget()
        {
            return this.referenceTarget;
        }
    }

}
