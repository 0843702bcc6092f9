/*
 * Migrates the database from version 37 to 38 in four steps that upgrade() runs in a fixed order,
 * all through the shared dbInstance. First, for each location with a screen, it makes stored local
 * and global coordinates of area positions, graph points and path points agree under the
 * location's existing mapping. Next it copies each location's newest map file into ips_model and
 * sets each location's local origin from where that model maps local (0,0). Last, it turns each
 * location's newest picture into an image and re-expresses point coordinates through the picture's
 * corner-based mapping, built by the nested OldMappingForPicture. The origin step must precede the
 * picture step: setLocalOriginOnce throws if an origin is already stored, and the picture step
 * only sets an origin when none exists.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbImage;
import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.PictureFile;
import at.ixdavan.bauinf.db.screen.ScreenProperties.Type;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.geo.PixelToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.MappingAlgorithm;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping.PointMapping;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.InvalidMatrixException;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.QRDecompositionImpl;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.log4j.Logger;

/* Handles database changes from version 37 to version 38
 */
public class Upgrade37To38
{
	/**
	 * Only chooses the log level in ensureConsistency: a largest correction up to this value is
	 * logged at debug, anything larger at info; no update is skipped or rejected because of it.
	 */
	private static final double MAX_CORRECTION_THRESHOLD = .01;
	
	/**
	 * Each of the four subqueries carries the single placeholder from FROM_BC_MAPS, so the
	 * statement takes four parameters, all set to the same location id; each takes the top row by
	 * descending version_nr, so every column comes from the newest map version. Calling the static
	 * method here works regardless of declaration order.
	 */
	private static final String INSERT_MODEL_STRING = "INSERT INTO ips_model "
		+ "SET "
		+ " label = (SELECT TOP 1 mi.label "
						+ FROM_BC_MAPS()
					+ " ORDER BY mv.version_nr DESC ), "
		+ "location_id = (SELECT TOP 1 l.id "
						+ FROM_BC_MAPS()
					+ " ORDER BY mv.version_nr DESC ), "
		+ "modified = (SELECT TOP 1 mv.created "
						+ FROM_BC_MAPS()
					+ " ORDER BY mv.version_nr DESC ), "
		+ "xml_file = (SELECT TOP 1 mf.file "
						+ FROM_BC_MAPS()
					+ " ORDER BY mv.version_nr DESC );";
	
	/**
	 * Takes one parameter, the location id, and returns one row per picture version, newest first,
	 * so the first row identifies the picture to use; a second row may be another version of the
	 * same picture.
	 */
	private static final String SELECT_PICTURE_FOR_LOCATION_QUERY = "SELECT "
			+ "pi.id info_id, "
			+ "pi.label "
		+ "FROM location l, location_picture_intersect lpi, picture_info pi, picture_version pv, picture_files pf "
		+ "WHERE l.id = ? AND l.deleted IS NULL AND l.id = lpi.location_id AND lpi.deleted IS NULL AND lpi.picture_id = pi.id AND pi.deleted IS NULL AND "
		+ "pi.id = pv.pictures_id AND pv.picture_file_id = pf.id "
		+ "ORDER BY pv.created DESC";
	
	/**
	 * Placed after a select list by getMappingForLocationFromIpsMap; it carries one placeholder
	 * for the location id and orders by newest map version first.
	 */
	private static final String SELECT_MAP_QUERY_FOR_LOCATION_SECOND_PART = FROM_BC_MAPS() + " ORDER BY mv.version_nr DESC ";
	
	private static final Logger log = Logger.getLogger(Upgrade37To38.class);
	
	/**
	 * Source of every prepared statement here; each method closes what it opens through
	 * closeQueryAndResult in a finally block.
	 */
	private final CadmsDB dbInstance;

	public Upgrade37To38(CadmsDB db)
	{
		dbInstance = db;
	}
	
	/** FROM and WHERE clause selecting all map file versions of the location given as parameter */
	private static String FROM_BC_MAPS()
	{
		// Only location, link and map info rows are filtered on deleted; map versions and files
		// are joined without that check. The single placeholder is the location id.
		return " FROM location l, location_map_intersect lmi, map_info mi, map_versions mv, map_files mf "
			+ " WHERE l.id = ? AND l.deleted IS NULL AND l.id = lmi.location_id AND lmi.deleted IS NULL"
			+ " AND lmi.map_id = mi.id AND mi.deleted IS NULL AND mi.id = mv.maps_id AND mv.map_file_id = mf.id ";
	}
	
	/**
	 * Each step's result is stored before the final conjunction, so all four steps run even when
	 * an earlier one fails; the result is true only if every step reports success.
	 */
	public boolean upgrade()
	{
		boolean localGlobalConsistent = ensureLocalGlobalConsistencyPreVersion38();
		boolean pictureUpgrade = copyMapsToIpsModel();
		boolean originUpgrade = checkAndAdaptLocalOrigins();
		boolean mapUpgrade = copyPicturesToImage();
		return localGlobalConsistent && pictureUpgrade && originUpgrade && mapUpgrade;
	}
	
	private boolean checkAndAdaptLocalOrigins()
	{
		PreparedStatement locationsWithIpsModelsPS = null;
		ResultSet locationsWithIpsModels = null;
		try
		{
			// For each stored IPS model, its XML is parsed and local (0,0) is mapped to a global
			// coordinate, which becomes the location's origin. Any exception, including the
			// IllegalStateException from setLocalOriginOnce when an origin already exists, ends
			// the loop and the step returns false, keeping updates already made.
			locationsWithIpsModelsPS = dbInstance.prepareStatement("SELECT location_id, xml_file FROM ips_model");
			locationsWithIpsModels = locationsWithIpsModelsPS.executeQuery();
			while (locationsWithIpsModels.next())
			{
				int locationId = locationsWithIpsModels.getInt("location_id");
				Blob xmlBlob = locationsWithIpsModels.getBlob("xml_file");
				LocalToWorldMapping mapping = IPSParser.parseFile(xmlBlob.getBinaryStream(), null, false).getCoordMapping();
				Coordinate localOrigin = mapping.toGlobal(new Vector2D(0, 0));
				setLocalOriginOnce(locationId, localOrigin.getLatitude(), localOrigin.getLongitude());
			}
		}
		catch (Exception e)
		{
			log.error("could not update local origin of all locations with IPS model", e);
			return false;
		}
		finally	{ dbInstance.closeQueryAndResult(locationsWithIpsModels, locationsWithIpsModelsPS); }
		return true;
	}
	
	private boolean copyPicturesToImage()
	{
		// One row per location with at least one non-deleted picture link and a joined screen; the
		// origin columns are read after checkAndAdaptLocalOrigins has run, so a null latitude
		// means no IPS model supplied an origin. picture_count counts joined rows.
		String selectPictureSQL = "SELECT "
				+ "l.id location_id, "
				+ "l.local_origin_latitude origin_latitude, "
				+ "local_origin_longitude orig_longitude, "
				+ "count(pi.id) picture_count, "
				+ "s.type screen_type "
			+ "FROM "
				+ "location l, "
				+ "location_picture_intersect lpi, "
				+ "picture_info pi, "
				+ "screen s "
			+ "WHERE "
				+ "l.id = lpi.location_id AND "
				+ "lpi.picture_id = pi.id AND "
				+ "pi.deleted IS NULL AND "
				+ "lpi.deleted IS NULL AND "
				+ "s.location_id = l.id "
			+ "GROUP BY l.id";
		PreparedStatement stmt = null;
		ResultSet result = null;
		try
		{
			stmt = dbInstance.prepareStatement(selectPictureSQL);
			result = stmt.executeQuery();
			int pictureCount = 0;
			while (result.next())
			{
				int locationId = result.getInt("location_id");
				Type screenType = Type.fromKey(result.getInt("screen_type"));
				Double localOriginLatitude = ResultSetWithObjects.getDouble(result, "origin_latitude");
				Double localOriginLongitude = ResultSetWithObjects.getDouble(result, "orig_longitude");
				int count = result.getInt("picture_count");
				if (count > 0)
				{
					// Only the newest picture is converted; the rest stay untouched and are merely
					// reported.
					if (count > 1)
						log.error("Location (id=" + locationId + ") has multiple pictures ("
							+ count + "), only one will be converted");
					saveNewestPictureAsImage(locationId, localOriginLatitude, localOriginLongitude, screenType);
					pictureCount++;
				}
			}
			log.info("copied " + pictureCount + " picture(s) (picture_info, picture_files) to image");
		}
		catch (Exception e)
		{
			log.error("could not copy all picture_info and picture_files information to image", e);
			return false;
		}
		finally	{ dbInstance.closeQueryAndResult(result, stmt); }
		return true;
	}
	
	/**
	 * Builds the picture's corner-based mapping, sets the origin if still missing, converts area
	 * positions to new local values and graph and path points to new global values, and only then
	 * saves the image. An exception from any conversion propagates before image.save, so no image
	 * is stored for that location.
	 */
	private void saveNewestPictureAsImage(int locationId, Double localOriginLatitude,
		Double localOriginLongitude, Type type) throws SQLException
	{
		PreparedStatement selectPictureVersionPS = null;
		ResultSet pictureVersions = null;
		try
		{
			selectPictureVersionPS = dbInstance.prepareStatement(SELECT_PICTURE_FOR_LOCATION_QUERY);
			selectPictureVersionPS.setInt(1, locationId);
			
			pictureVersions = selectPictureVersionPS.executeQuery();
			if (pictureVersions.next())
			{
				int pictureId = pictureVersions.getInt("info_id");
				Picture picture = dbInstance.getPicture(pictureId, null);
				
				// The picture's file is attached before the mappings below are built from the
				// picture.
				picture.setFile(new PictureFile(CadmsDB.getInstance().getPictureFile(picture)));
				// OldMappingForPicture.createTransformMatrix accepts only point mappings equal as
				// a set to the picture's own geo information, which is why the next loop adds
				// exactly the list from createPointMappings.
				LocalToWorldMapping localToGlobalMapping =
					new LocalToWorldMapping(
						new Upgrade37To38.OldMappingForPicture(picture));
				
				for (LocalToWorldMapping.PointMapping pointMapping : OldMappingForPicture.createPointMappings(picture))
					localToGlobalMapping.addPointMapping(pointMapping);
				localToGlobalMapping.isNonIdentityTransformReady();
				
				// The origin comes from the picture's center coordinate only when no earlier step
				// set one; the update happens before getLocation below reads the location row.
				if (localOriginLatitude == null)
				{
					Coordinate mapCenter = picture.getCenterCoordinate();
					setLocalOriginOnce(locationId, mapCenter.getLatitude(), mapCenter.getLongitude());
				}
				
				Location location = dbInstance.getLocation(locationId, false);
				// The image is marked as geo-referenced only when the location's screen type is
				// GEO.
				DbImage image = new DbImage(location, picture, type == Type.GEO ? true : false);
				PixelToWorldMapping pixelGlobalMapping = picture.getPixelToGlobalTransform();
	
				// this conversion is used for local data elements
				LocalToWorldMapping oldMapping = Picture.createLocalToWorldMapping(picture);
				// Target mapping of the location as now stored; every converted point ends up
				// expressed through it or through pixelGlobalMapping.
				LocalToWorldMapping newMapping = location.getMapping();
				
				// convert element_placements
				String ELEMENT_PLACEMENT_SELECT = "SELECT ap.id, ap.latitude, ap.longitude, ap.altitude "
						+ "FROM area_positions ap, element_placement ep, screen_element se, screen s "
						+ "WHERE ap.element_placement_id = ep.id AND ep.screen_element_id = se.id "
						+ "AND se.screen_id = s.id AND s.location_id = ?";
					// Area positions take their stored global coordinate through the old picture
					// mapping to pixels, then through the picture's pixel transform to global,
					// then into new local x and y; only the local columns are written.
					String ELEMENT_PLACEMENT_UPDATE = "UPDATE area_positions SET local_coordinate_x = ?, local_coordinate_y = ? WHERE id = ?";
				convertToNewLocal(locationId, localToGlobalMapping, pixelGlobalMapping,
					newMapping, ELEMENT_PLACEMENT_SELECT, ELEMENT_PLACEMENT_UPDATE);
				
				// convert graph_points
				String GRAPH_POINTS_SELECT = "SELECT gp.id, gp.latitude, gp.longitude,"
					+ " gp.altitude, gp.local_coordinate_x x, gp.local_coordinate_y y"
					+ " FROM graph_points gp, graph_edges ge, graph_info gi"
					+ " WHERE (gp.id = ge.graph_point_start_id OR gp.id = ge.graph_point_stop_id)"
					+ " AND ge.graph_info_id = gi.id AND gi.location_id = ?";
				// Graph points take their stored local x and y through the old local mapping to
				// global, then to pixels and back to global via the picture transform; only
				// latitude and longitude are written, altitude stays.
				String GRAPH_POINTS_UPDATE = "UPDATE graph_points SET latitude = ?, longitude = ? WHERE id = ?";
				convertToNewGlobal(locationId, localToGlobalMapping, oldMapping,
					pixelGlobalMapping, newMapping, GRAPH_POINTS_SELECT, GRAPH_POINTS_UPDATE);
				
				// convert path_points
				String PATH_POINTS_SELECT = "SELECT pp.id, pp.latitude, pp.longitude,"
					+ " pp.altitude, pp.local_x x, pp.local_y y"
					+ " FROM path_points pp, path p"
					+ " WHERE pp.path_id = p.id AND p.location_id = ?";
				String PATH_POINTS_UPDATE = "UPDATE path_points SET latitude = ?, longitude = ? WHERE id = ?";
				convertToNewGlobal(locationId, localToGlobalMapping, oldMapping,
					pixelGlobalMapping, newMapping, PATH_POINTS_SELECT, PATH_POINTS_UPDATE);
				
				// Saved last so that an image exists only for a location whose point conversions
				// all finished.
				image.save();
			}
		}
		finally	{ dbInstance.closeQueryAndResult(pictureVersions, selectPictureVersionPS); }
	}
	
	/**
	 * Per row: global coordinate to pixel xy via localToGlobalMapping, pixel xy to global via
	 * pixelGlobalMapping, then the stored altitude is copied over before newMapping gives local x
	 * and y. All updates go in one batch after the loop, so nothing is written if reading or
	 * converting any row throws first.
	 */
	private void convertToNewLocal(int locationId, LocalToWorldMapping localToGlobalMapping,
		PixelToWorldMapping pixelGlobalMapping, LocalToWorldMapping newMapping,
		String SELECT_QUERY,	String UPDATE_QUERY) throws SQLException
	{
		PreparedStatement selectAreaPositionsPS = null;
		ResultSet areaPositions = null;
		PreparedStatement updateAreaPositionPS = null;
		try
		{
			selectAreaPositionsPS = dbInstance.prepareStatement(SELECT_QUERY);
			selectAreaPositionsPS.setInt(1, locationId);
			areaPositions = selectAreaPositionsPS.executeQuery();

			updateAreaPositionPS = dbInstance.prepareStatement(UPDATE_QUERY);
			while (areaPositions.next())
			{
				int areaPositionId = areaPositions.getInt("id");
				Coordinate areaPositionCoordinate = getCoordinate(areaPositions);
				
				Vector2D xy = localToGlobalMapping.toLocal2D(areaPositionCoordinate);
				Coordinate globalCoordinate = pixelGlobalMapping.toGlobal(xy);
				// The pixel transform works in 2D, so the stored altitude is carried over to keep
				// the new local point at the original height.
				globalCoordinate.setAltitude(areaPositionCoordinate.getAltitude());
				Vector3D vector = newMapping.toLocal(globalCoordinate);
					
				updateAreaPositionPS.setDouble(1, vector.x);
				updateAreaPositionPS.setDouble(2, vector.y);
				updateAreaPositionPS.setInt(3, areaPositionId);
				updateAreaPositionPS.addBatch();
			}
			// The loop only forces the batch to run; update counts are not checked, and failures
			// surface as exceptions.
			for (int ignored : updateAreaPositionPS.executeBatch()) { /* will throw on error */ }
		}
		finally
		{
			dbInstance.closeQueryAndResult(areaPositions, selectAreaPositionsPS);
			// The update statement has no result set, hence the null.
			dbInstance.closeQueryAndResult(null, updateAreaPositionPS);
		}
	}
	
	/**
	 * Unlike convertToNewLocal, the stored latitude and longitude are not read: the old global
	 * position is recomputed from the stored local x and y with oldMapping, then sent to pixels
	 * and back to global through the picture's transform. The third selected mapping, newMapping,
	 * is passed in but the written values come from pixelGlobalMapping.
	 */
	private void convertToNewGlobal(int locationId, LocalToWorldMapping localToGlobalMapping,
		LocalToWorldMapping oldMapping, PixelToWorldMapping pixelGlobalMapping,
		LocalToWorldMapping newMapping,	String SELECT_QUERY, String UPDATE_QUERY) throws SQLException
	{
		PreparedStatement selectElementsPS = null;
		ResultSet points = null;
		PreparedStatement updateElementsPS = null;
		try
		{
			selectElementsPS = dbInstance.prepareStatement(SELECT_QUERY);
			selectElementsPS.setInt(1, locationId);
			points = selectElementsPS.executeQuery();
		
			updateElementsPS = dbInstance.prepareStatement(UPDATE_QUERY);
			while (points.next())
			{
				int pointId = points.getInt("id");
				
				// x and y are the aliases given to the local columns in the select queries.
				Vector2D localPoint = new Vector2D(points.getDouble("x"), points.getDouble("y"));
				Coordinate oldGlobalCoordinate = oldMapping.toGlobal(localPoint);
				Vector2D xy = localToGlobalMapping.toLocal2D(oldGlobalCoordinate);
				Coordinate globalCoordinate = pixelGlobalMapping.toGlobal(xy);
	
				updateElementsPS.setDouble(1, globalCoordinate.getLatitude());
				updateElementsPS.setDouble(2, globalCoordinate.getLongitude());
				updateElementsPS.setInt(3, pointId);
				updateElementsPS.addBatch();
			}
			for (int ignored : updateElementsPS.executeBatch()) { /* will throw on error */ }
		}
		finally
		{
			dbInstance.closeQueryAndResult(points, selectElementsPS);
			dbInstance.closeQueryAndResult(null, updateElementsPS);
		}
	}
	
	/**
	 * Per JDBC, getDouble returns 0 for SQL NULL, so a missing altitude becomes 0.
	 */
	private Coordinate getCoordinate(ResultSet area)
		throws SQLException
	{
		double latitude = area.getDouble("latitude");
		double longitude = area.getDouble("longitude");
		double altitude = area.getDouble("altitude");
		Coordinate coordinate = new Coordinate(latitude, longitude, altitude);
		return coordinate;
	}
	

	private boolean copyMapsToIpsModel()
	{
		// One row per location with at least one non-deleted map link; map_count drives the
		// multiple-map warning only, since saveNewestPlanAsIpsModel always inserts from the newest
		// version.
		String selectMapsSQL = "SELECT "
				+ "l.id location_id, "
				+ "count(mi.id) map_count "
			+ "FROM "
				+ "location l, "
				+ "location_map_intersect lmi, "
				+ "map_info mi "
			+ "WHERE "
				+ "l.id = lmi.location_id AND "
				+ "lmi.map_id = mi.id AND "
				+ "mi.deleted IS NULL AND "
				+ "lmi.deleted IS NULL "
			+ "GROUP BY l.id";
		PreparedStatement stmt = null;
		ResultSet result = null;
		try
		{
			stmt = dbInstance.prepareStatement(selectMapsSQL);
			result = stmt.executeQuery();
			int mapCount = 0;
			while (result.next())
			{
				int locationId = result.getInt("location_id");
				int count = result.getInt("map_count");
				if (count > 0)
				{
					if (count > 1)
						log.error("Location (id=" + locationId + ") has multiple maps ("
							+ count + "), only one will be converted");
					saveNewestPlanAsIpsModel(locationId);
					mapCount++;
				}
			}
			log.info("copied " + mapCount + " floor plan(s) (map_info, map_files) to ips_model");
		}
		catch (Exception e)
		{
			log.error("could not copy all map_info and map_files information to ips_model", e);
			return false;
		}
		finally	{ dbInstance.closeQueryAndResult(result, stmt); }
		return true;
	}
	
	/**
	 * One ips_model row per call; an affected-row count other than 1 is logged but not thrown, so
	 * the copy step still reports success.
	 */
	private void saveNewestPlanAsIpsModel(int locationId) throws SQLException
	{
		PreparedStatement insertModelPS = null;
		try
		{
			insertModelPS = dbInstance.prepareStatement(INSERT_MODEL_STRING);
			insertModelPS.setInt(1, locationId);
			insertModelPS.setInt(2, locationId);
			insertModelPS.setInt(3, locationId);
			insertModelPS.setInt(4, locationId);
			int returnValue = insertModelPS.executeUpdate();
			if (returnValue != 1)
				log.error("executing insert on ips_model for location id=" + locationId
					+ " did not return 1 but: " + returnValue);
		}
		finally	{ dbInstance.closeQueryAndResult(null, insertModelPS); }
	}
	
	/**
	 * Throws IllegalStateException if either origin column is already non-null, so an origin is
	 * written at most once per location; an update that affects other than one row raises
	 * SQLException.
	 */
	private void setLocalOriginOnce(int locationId, double latitude, double longitude)
		throws SQLException
	{
		PreparedStatement locationGetPS = null;
		ResultSet oldLocationOrigin = null;
		PreparedStatement locationSavePS = null;
		try
		{
			final String getLocationSQL = "SELECT "
					+ "local_origin_latitude, "
					+ "local_origin_longitude "
				+ "FROM location WHERE id = ?";
			locationGetPS = dbInstance.prepareStatement(getLocationSQL);
			locationGetPS.setInt(1, locationId);
			oldLocationOrigin = locationGetPS.executeQuery();
			// The row is expected to exist because callers pass ids taken from existing rows; the
			// result of next() is not checked.
			oldLocationOrigin.next();
			
			// Ensure that no origin is already defined for the location
			Double oldLatitudeOrigin = ResultSetWithObjects.getDouble(oldLocationOrigin, "local_origin_latitude");
			Double oldLongitudeOrigin = ResultSetWithObjects.getDouble(oldLocationOrigin, "local_origin_longitude");
			if (oldLatitudeOrigin != null || oldLongitudeOrigin != null)
				throw new IllegalStateException("the location id= "	+ locationId + " already has a local origin (partly) set");
			
			String saveOriginSQL = "UPDATE location SET local_origin_latitude = ?, local_origin_longitude = ? "
				+ "WHERE id = ?";
			locationSavePS = dbInstance.prepareStatement(saveOriginSQL);
			locationSavePS.setDouble(1, latitude);
			locationSavePS.setDouble(2, longitude);
			locationSavePS.setInt(3, locationId);
			int returnValue = locationSavePS.executeUpdate();
			// The update statement is closed right after use and closed again in finally.
			dbInstance.closeQueryAndResult(null, locationSavePS);
		
			if (returnValue != 1)
				throw new SQLException("executing update on location id=" + locationId
					+ " did not return 1 but: " + returnValue);
		}
		finally
		{
			dbInstance.closeQueryAndResult(oldLocationOrigin, locationGetPS);
			dbInstance.closeQueryAndResult(null, locationSavePS);
		}
	}
	
	/**
	 * Pixel to global mapping of a picture as it was computed from the picture's corner coordinates.
	 */
	public static class OldMappingForPicture implements MappingAlgorithm
	{
		private static final Logger log = Logger.getLogger(OldMappingForPicture.class);
		
		/**
		 * Supplies the corner coordinates and image size from which the matrix is built.
		 */
		private final Picture picture;
		/**
		 * Snapshot taken at construction and used by isPictureMapping to reject point mappings
		 * from anything else.
		 */
		private final List<PointMapping> geoInfoAsMappings;
		
		/** Transforms global coordinates into pixel coordinates (inverse of localToGlobal) */
		private RealMatrix globalToLocal;
		/** Transforms pixel coordinates into global coordinates */
		private RealMatrix localToGlobal;
		
		/**
		 * The matrices stay null until createTransformMatrix succeeds, and return to null after
		 * reset.
		 */
		public OldMappingForPicture(Picture picture)
		{
			this.picture = picture;
			geoInfoAsMappings = createPointMappings(picture);
		}
		
		/**
		 * Creates a new list with pixel to global mappings built from the given geo information
		 */
		public static List<PointMapping> createPointMappings(Picture picture)
		{
			// One point mapping per geo information entry, with pixel z fixed at 0 and altitude
			// set to 0 where the coordinate's altitude is not valid, so every mapping is fully
			// three-dimensional.
			List<PointMapping> res = new ArrayList<PointMapping>();
			for (GeoInformation geoInfo : picture.getGeoInformationAll())
			{
				Vector3D pixel = new Vector3D(geoInfo.getPixelCoordinateX(), geoInfo.getPixelCoordinateY(), 0);
				Coordinate coord = new Coordinate(geoInfo.getCoordinate());
				if (!coord.isAltitudeValid())
				{
					coord.setAltitude(0);
				}
				res.add(new PointMapping(pixel, coord, false));
			}
			return res;
		}
		
		@Override
		public boolean createTransformMatrix(List<PointMapping> pointMappings)
		{
			if (!isPictureMapping(pointMappings))
				throw new IllegalArgumentException("the given mappings do not match the ones of the picture");
			if (pointMappings.size() < 4)
			{
				return false;
			}
			boolean isCoordinateMatrixCreated = false;
			try
			{
				RealMatrix localToGlobalTransformMatrix = createLocalToGlobalMatrix();
				// The inverse comes from a QR decomposition solver, which throws
				// InvalidMatrixException when the matrix is singular.
				RealMatrix mappingMatrixSolver = new QRDecompositionImpl(
					localToGlobalTransformMatrix).getSolver().getInverse();
	
				// Both fields are assigned only after the inverse exists, so they are either both
				// updated or both left as they were.
				localToGlobal = localToGlobalTransformMatrix;
				globalToLocal = mappingMatrixSolver;
				log.debug("localToGlobal mapping matrix: " + localToGlobal);
				isCoordinateMatrixCreated = true;
			}
			catch (InvalidMatrixException invalidTransformEx)
			{
				log.error("could not create local to global coordinate mapping: ", invalidTransformEx);
			}
			return isCoordinateMatrixCreated;
		}
		
		private boolean isPictureMapping(List<PointMapping> mappings)
		{
			// Two-way containsAll compares as sets: order and duplicates are ignored and equality
			// relies on PointMapping.equals.
			return geoInfoAsMappings.containsAll(mappings) && mappings.containsAll(geoInfoAsMappings);
		}
		
		@Override
		public RealMatrix getLocalToGlobal()
		{
			return localToGlobal;
		}
		
		@Override
		public RealMatrix getGlobalToLocal()
		{
			return globalToLocal;
		}
		
		@Override
		public void reset()
		{
			localToGlobal = null;
			globalToLocal = null;
		}
		
		private RealMatrix createLocalToGlobalMatrix()
		{
			Collection<GeoInformation> mappingInformation = picture.getGeoInformationAll();
			for (GeoInformation geoInformation : mappingInformation)
			{
				
			}
	
			// The four corner coordinates pair with pixel corners at the image's last row and
			// column; for a 1000 by 800 image these are (0,0), (999,0), (0,799) and (999,799), and
			// the pixel center becomes (499.5, 399.5).
			Coordinate upperLeft = picture.getCoordinate(PixelInPicture.UPPER_LEFT);
			Coordinate lowerLeft = picture.getCoordinate(PixelInPicture.LOWER_LEFT);
			Coordinate upperRight = picture.getCoordinate(PixelInPicture.UPPER_RIGHT);
			Coordinate lowerRight = picture.getCoordinate(PixelInPicture.LOWER_RIGHT);
	
			Vector2D upperLeftPixelCoordinate = new Vector2D(0, 0);
			Vector2D upperRightPixelCoordinate = new Vector2D(picture.getImageWidth() - 1, 0);
			Vector2D lowerLeftPixelCoordinate = new Vector2D(0, picture.getImageHeight() - 1);
			Vector2D lowerRightPixelCoordinate = new Vector2D(upperRightPixelCoordinate.x, lowerLeftPixelCoordinate.y);
	
			Coordinate[] globalCoordinates =
			{ upperLeft, lowerLeft, lowerRight, upperRight };
			Vector2D[] localCoordinates =
			{ upperLeftPixelCoordinate, lowerLeftPixelCoordinate, lowerRightPixelCoordinate, upperRightPixelCoordinate };
	
			// The geographic center is the midpoint of the upper left and lower right corners.
			double centerLatitude = (upperLeft.getLatitude() + lowerRight.getLatitude()) / 2;
			double centerLongitude = (upperLeft.getLongitude() + lowerRight.getLongitude()) / 2;
			Coordinate mapCenterCoordinate = new Coordinate(centerLatitude, centerLongitude);
	
			Vector2D localCenter = upperLeftPixelCoordinate.createAdded(lowerRightPixelCoordinate).scale(.5);
	
			Matrix3x3 pixelTranslation = Matrix3x3.get2DTranslationInstance(-localCenter.x, -localCenter.y);
	
			// Sums the six pairwise corner distances in pixel and global space; their ratio is the
			// global distance per pixel. A 100 by 100 picture whose corners form a 49.5 wide
			// global square gives 0.5, since every pixel distance is exactly twice the global one.
			double localSum = 0, globalSum = 0;
			int i, j;
			for (i = 0; i < 4; ++i)
				for (j = i + 1; j < 4; ++j)
				{
					localSum += localCoordinates[i].dist(localCoordinates[j]);
					globalSum += globalCoordinates[i].dist2D(globalCoordinates[j]);
				}
			double scaling = globalSum / localSum;
	
			// The y factor is negated because pixel rows grow downward while the global axis grows
			// upward.
			Matrix3x3 scale = Matrix3x3.get2DScalingInstance(scaling, -scaling);
	
			// The rotation uses the averaged vertical rise and length of the top and bottom edges;
			// asin keeps the angle within plus or minus 90 degrees. A rise of half the edge length
			// gives 30 degrees, a rise of zero gives no rotation.
			Vector2D topEdge = upperLeft.getDelta2D(upperRight);
			double dYAverageTop = topEdge.y;
			double lengthAverageTop = topEdge.norm();
			Vector2D botEdge = lowerLeft.getDelta2D(lowerRight);
			dYAverageTop += botEdge.y;
			lengthAverageTop += botEdge.norm();
			dYAverageTop /= 2;
			lengthAverageTop /= 2;
			
			double angle = Math.asin(dYAverageTop / lengthAverageTop);
			
			Matrix3x3 rotation = Matrix3x3.get2DRotateInstance(angle, 0, 0);
	
			// Moves the rotated, scaled picture center onto the easting and northing of the
			// geographic center.
			Matrix3x3 geoCenterTranslation = Matrix3x3.get2DTranslationInstance(mapCenterCoordinate.getEasting(),
				mapCenterCoordinate.getNorthing());
	
			// Combines the four factors in the order pixel centering, scaling, rotation and
			// translation to the geographic center.
			Matrix3x3 transform2D = new Matrix3x3();
			transform2D.preMultiply(pixelTranslation);
			transform2D.preMultiply(scale);
			transform2D.preMultiply(rotation);
			transform2D.preMultiply(geoCenterTranslation);
	
			// The 4x4 result is the identity with the 2D scale and rotation entries copied into
			// its upper-left 2x2 block and the 2D translation copied into the last column. The z
			// axis passes through unchanged.
			RealMatrix coordinateTransform3D = new Array2DRowRealMatrix(MatrixUtils.createRealIdentityMatrix(4).getData(), false);
			coordinateTransform3D.setEntry(0, 0, transform2D.getEntry(0, 0));
			coordinateTransform3D.setEntry(1, 1, transform2D.getEntry(1, 1));
			coordinateTransform3D.setEntry(0, 1, transform2D.getEntry(0, 1));
			coordinateTransform3D.setEntry(1, 0, transform2D.getEntry(1, 0));
			coordinateTransform3D.setEntry(0, 3, transform2D.getEntry(0, 2));
			coordinateTransform3D.setEntry(1, 3, transform2D.getEntry(1, 2));
			return coordinateTransform3D;
		}
	}
	
	public boolean ensureLocalGlobalConsistencyPreVersion38()
	{
		// Returns one row per location and screen pair, so a location with several screens is
		// processed once per screen.
		String LOCATION_NEEDING_UPGRADE_QUERY = "SELECT location.id FROM location, screen WHERE deleted IS NULL AND location.id = screen.location_id";
		PreparedStatement statement = null;
		ResultSet locationIdResultSet = null;
		try
		{
			boolean isConsistent = true;
			statement = dbInstance.prepareStatement(LOCATION_NEEDING_UPGRADE_QUERY);
			locationIdResultSet = statement.executeQuery();
			while (locationIdResultSet.next())
			{
				int locationId = locationIdResultSet.getInt("id");
	
				// The newest IPS map wins; the newest picture is only a fallback, and a location
				// with neither makes the result false while the loop goes on with the next
				// location.
				LocalToWorldMapping mapping = getMappingForLocationFromIpsMap(locationId);
				// no ips map found, try picture
				if (mapping == null)
					mapping = getMappingForLocationFromPicture(locationId);
				
				if (mapping != null)
				{
					// area position
					String SELECT_AREA_POSITIONS = "SELECT ap.id, ap.latitude,"
					+ " ap.longitude, ap.altitude, ap.local_coordinate_x x, ap.local_coordinate_y y, ap.local_coordinate_z z"
					+ " FROM area_positions ap, element_placement ep, screen_element se, screen s"
					+ " WHERE ap.element_placement_id = ep.id AND ep.screen_element_id = se.id"
					+ " AND se.screen_id = s.id AND s.location_id = ?";

					String UPDATE_AREA_POSITION_QUERY = "UPDATE area_positions SET latitude = ?,"
							+ " longitude = ?, altitude = ? WHERE id = ?";
					
					// Area positions keep their local coordinates and get latitude, longitude and
					// altitude recomputed; graph and path points below keep their global
					// coordinates and get local x, y and z recomputed.
					boolean isAreaPositionConsistent = ensureConsistency(locationId, mapping, SELECT_AREA_POSITIONS,
							UPDATE_AREA_POSITION_QUERY, CoordinateSystemPriority.LOCAL_PRIORITY);
					
					// graph points
					String SELECT_GRAPH_POINTS = "SELECT gp.id, gp.latitude,"
						+ " gp.longitude, gp.altitude, gp.local_coordinate_x x, gp.local_coordinate_y y, gp.local_coordinate_z z"
						+ " FROM graph_points gp, graph_edges ge, graph_info gi"
						+ " WHERE (gp.id = ge.graph_point_start_id OR gp.id = ge.graph_point_stop_id)"
						+ " AND ge.graph_info_id = gi.id AND gi.location_id = ?";

					String UPDATE_GRAPH_POINTS_QUERY = "UPDATE graph_points SET local_coordinate_x = ?,"
						+ " local_coordinate_y = ?, local_coordinate_z = ? WHERE id = ?";

					boolean areGraphPointsConsistent = ensureConsistency(locationId, mapping,
						SELECT_GRAPH_POINTS, UPDATE_GRAPH_POINTS_QUERY, CoordinateSystemPriority.GLOBAL_PRIORITY);

					// path points
					String SELECT_PATH_POINTS =
						"SELECT pp.id, pp.latitude, pp.longitude, pp.altitude, pp.local_x x, pp.local_y y, pp.local_z z" +
						" FROM path_points pp, path p" +
						" WHERE pp.path_id = p.id AND p.location_id = ?";
					String UPDATE_PATH_POINTS_QUERY =
						"UPDATE path_points SET local_x = ?," +
						" local_y = ?, local_z = ? WHERE id = ?";
					

					boolean arePathPointsConsistent = ensureConsistency(locationId, mapping,
						SELECT_PATH_POINTS, UPDATE_PATH_POINTS_QUERY, CoordinateSystemPriority.GLOBAL_PRIORITY);
					
					// Accumulates across locations, so one inconsistent location makes the whole
					// step report false.
					isConsistent = isConsistent && isAreaPositionConsistent && areGraphPointsConsistent && arePathPointsConsistent;
				}
				else
				{
					log.info("no mapping for location id=" + locationId);
					isConsistent = false;
				}
			}
			return isConsistent;
		}
		catch (Exception e)
		{
			log.error("could not ensure local-global consistency for every location", e);
			return false;
		}
		finally	{ dbInstance.closeQueryAndResult(locationIdResultSet, statement); }
	}
	
	/**
	 * Returns the mapping parsed from the newest map version's XML, or null when there is none or
	 * loading fails, which lets the caller fall back to the picture. A second row only triggers an
	 * info log and may be an older version of the same map.
	 */
	private LocalToWorldMapping getMappingForLocationFromIpsMap(int locationId)
	{
		final String SELECT_MAP_QUERY_FOR_LOCATION = "SELECT "
				+ "mf.file "
			+ SELECT_MAP_QUERY_FOR_LOCATION_SECOND_PART;
		PreparedStatement selectBcMapForLocationPS = null;
		ResultSet bcModels = null;
		try
		{
			selectBcMapForLocationPS = dbInstance.prepareStatement(SELECT_MAP_QUERY_FOR_LOCATION);
			selectBcMapForLocationPS.setInt(1, locationId);
			bcModels = selectBcMapForLocationPS.executeQuery();
			LocalToWorldMapping mapping = null;
			if (bcModels.next())
			{
				Blob xmlBlob = bcModels.getBlob("file");
				mapping = IPSParser.parseFile(xmlBlob.getBinaryStream(), null, false).getCoordMapping();
			}
			
			if (bcModels.next())
				log.info("more than one IPS map exists for location id=" + locationId);
			return mapping;
		}
		catch (Exception e)
		{
			log.error("could not load IPS file for location id=" + locationId, e);
			return null;
		}
		finally	{ dbInstance.closeQueryAndResult(bcModels, selectBcMapForLocationPS); }
	}
	
	/**
	 * Same pattern as the IPS lookup: newest picture version first, null on any exception or when
	 * no picture exists.
	 */
	private LocalToWorldMapping getMappingForLocationFromPicture(int locationId)
	{
		PreparedStatement selectPictureVersionPS = null;
		ResultSet pictureVersions = null;
		try
		{
			selectPictureVersionPS = dbInstance.prepareStatement(SELECT_PICTURE_FOR_LOCATION_QUERY);
			selectPictureVersionPS.setInt(1, locationId);
			
			pictureVersions = selectPictureVersionPS.executeQuery();
			LocalToWorldMapping mapping = null;
			if (pictureVersions.next())
			{
				int pictureId = pictureVersions.getInt("info_id");
				Picture picture = dbInstance.getPicture(pictureId, null);
				mapping = Picture.createLocalToWorldMapping(picture);
			}
			if (pictureVersions.next())
				log.info("more than one picture exists for location id=" + locationId);
			return mapping;
		}
		catch (Exception e)
		{
			log.error("could not load picture for location id=" + locationId, e);
			return null;
		}
		finally	{ dbInstance.closeQueryAndResult(pictureVersions, selectPictureVersionPS); }
	}
	
	/**
	 * Each row is mapped from the side named by priority to the other, and all results are
	 * batched. The largest 2D difference between stored and recomputed values is only logged: with
	 * GLOBAL_PRIORITY, stored local (10, 5) against recomputed (10.003, 5.004) gives 0.005, within
	 * the threshold, so it is logged at debug. Returns false if any batched update count is not 1.
	 */
	private boolean ensureConsistency(int locationId, LocalToWorldMapping mapping,
		String selectQuery, String updateQuery, CoordinateSystemPriority priority) throws SQLException
	{
		PreparedStatement selectCoordinates = null;
		ResultSet coordinates = null;
		PreparedStatement updatePS = null;
		try
		{
			selectCoordinates = dbInstance.prepareStatement(selectQuery);
			selectCoordinates.setInt(1, locationId);
			coordinates = selectCoordinates.executeQuery();

			updatePS = dbInstance.prepareStatement(updateQuery);
			double maxCorrection = 0;
			while (coordinates.next())
			{
				int id = coordinates.getInt("id");
				double latitude = coordinates.getDouble("latitude");
				double longitude = coordinates.getDouble("longitude");
				double altitude = coordinates.getDouble("altitude");
				Coordinate gpsCoordinate = new Coordinate(latitude, longitude, altitude);

				double x = coordinates.getDouble("x");
				double y = coordinates.getDouble("y");
				double z = coordinates.getDouble("z");
				Vector3D localPoint = new Vector3D(x, y, z);

				double updateX, updateY, updateZ;
				if (priority == CoordinateSystemPriority.GLOBAL_PRIORITY)
				{
					Vector3D transformedLocalPoint = mapping.toLocal(gpsCoordinate);
					maxCorrection = Math.max(maxCorrection, transformedLocalPoint.dist2D(localPoint));
					updateX = transformedLocalPoint.x;
					updateY = transformedLocalPoint.y;
					updateZ = transformedLocalPoint.z;
				}
				else
				{
					Coordinate transformedCoordinate = mapping.toGlobal(localPoint);
					maxCorrection = Math.max(maxCorrection, transformedCoordinate.dist2D(gpsCoordinate));
					// With LOCAL_PRIORITY the three values are latitude, longitude and altitude,
					// matching the column order of the area position update.
					updateX = transformedCoordinate.getLatitude();
					updateY = transformedCoordinate.getLongitude();
					updateZ = transformedCoordinate.getAltitude();
				}
				updatePS.setDouble(1, updateX);
				updatePS.setDouble(2, updateY);
				updatePS.setDouble(3, updateZ);
				updatePS.setInt(4, id);
				updatePS.addBatch();
			}
			if (maxCorrection <= MAX_CORRECTION_THRESHOLD)
				log.debug("location id=" + locationId + " had max. correction of " + maxCorrection + "m");
			else
				log.info("location id=" + locationId + " had max. correction of " + maxCorrection + "m");

			boolean isSuccessful = true;
			for (int returnValue : updatePS.executeBatch())
				isSuccessful = isSuccessful && returnValue == 1;
			
			return isSuccessful;
		}
		finally
		{
			dbInstance.closeQueryAndResult(coordinates, selectCoordinates);
			dbInstance.closeQueryAndResult(null, updatePS);
		}
	}
	
	/**
	 * Names the coordinate system whose stored values are kept; the other is recomputed from it.
	 */
	private enum CoordinateSystemPriority
	{
		LOCAL_PRIORITY,
		GLOBAL_PRIORITY;
	}
}
