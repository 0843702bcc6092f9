/*
 * Re-expresses the graph points, path points, POI area positions and IPS models of a picture's
 * location under the picture's current pixel-to-world transform. Each old world coordinate is
 * mapped back to a pixel position through a least-squares fit of the picture's stored geo
 * reference pairs, then forward through getPixelToGlobalTransform. Local coordinates come from the
 * mapping of the location's most recently modified map. The constructor prepares these mappings
 * and records setup problems; convert then rewrites graphs, paths, POI areas and IPS models and
 * commits only if all four report success. Outcomes collect as info and error messages, which are
 * logged at the end.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.DbMap;
import at.ixdavan.bauinf.db.GeoInformation;
import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.MapFile;
import at.ixdavan.bauinf.db.MapInfo;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.io.IPSBuilder;
import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.io.IPSVerifier;
import at.ixdavan.bauinf.model.geo.PixelToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Region;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class for converting the pixel to world georeferencing of a picture and all connected data to a new mapping.
 * The new mapping will be based on an existing model of the corresponding location when available, otherwise a default
 * mapping will be created with the picture's center coordinate.
 */
public class ChangeGeorefUtil {

	private static final Logger log = Logger.getLogger(ChangeGeorefUtil.class);
	private final List<String> errorMessages = new ArrayList<String>();
	private final List<String> infoMessages = new ArrayList<String>();

	private final Picture basePicture;
	private final Location pictureLocation;
	private final ChangeGeorefUtil.LocalToWorldMapping2D oldPxMapping;
	private final PixelToWorldMapping newPxMapping;
	private final LocalToWorldMapping newGlobalToLocalMapping;
	private final boolean initOk;

	/**
	 * Setup problems add a message and clear ok instead of throwing, so all of them are reported
	 * together. The fields are still assigned, and convert refuses to work through initOk.
	 */
	public ChangeGeorefUtil(Picture basePicture) {
		boolean ok = true;
		if (basePicture.getId() == null) {
			errorMessages.add("picture must be loaded from database");
			ok = false;
		}

		this.basePicture = basePicture;
		pictureLocation = CadmsDB.getInstance().getLocationOfPicture(basePicture.getPicturesId());
		oldPxMapping = new ChangeGeorefUtil.LocalToWorldMapping2D(basePicture);
		newPxMapping = basePicture.getPixelToGlobalTransform();

		// If pictureLocation is null, location.getId() throws inside the try of the loader. The
		// exception is caught and reported, and the result is null, which fails the check below.
		newGlobalToLocalMapping = getLocalToGlobalMappingForApp(pictureLocation);

		if (newGlobalToLocalMapping == null || !newGlobalToLocalMapping.isNonIdentityTransformReady()) {
			errorMessages.add("new local to global mapping was not initialized");
			ok = false;
		}

		// The old mapping is fitted from the picture's stored geo reference pairs. Without a ready
		// fit, no point can be mapped back to pixel positions.
		if (!oldPxMapping.isReadyToTransform()) {
			errorMessages.add("transformations could not be initialized");
			ok = false;
		}
		initOk = ok;
	}

	public boolean convert()
	{
		boolean ok = initOk;
		if (ok) {
			// &= does not short-circuit, so all four conversions run and call save on their
			// objects even after an earlier one failed. Only the commit below depends on the
			// combined result.
			ok &= convertGraphs(pictureLocation);
			ok &= convertPaths(pictureLocation);
			ok &= convertPoiAreas(pictureLocation);
			ok &= convertIpsModels(pictureLocation);
		}

		if (ok) {
			CadmsDB.getInstance().commit();
			infoMessages.add("successfully committed changes to database");
		}

		// Messages are logged on success and on failure alike. The lists are never cleared, so a
		// second call logs the earlier lines again.
		logMessageLines();
		return ok;
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	public List<String> getInfoMessages() {
		return infoMessages;
	}

	/**
	 * Uses the coordinate mapping of the map whose timestamp is latest; the ascending sort puts
	 * that map last. When the location has no maps, a standard mapping at the picture's center
	 * coordinate is used instead. Any exception, from loading, parsing or a null location, is
	 * recorded and yields null.
	 */
	private LocalToWorldMapping getLocalToGlobalMappingForApp(Location location) {
		LocalToWorldMapping newPxLocalToGlobalMapping = null;
		try {
			CadmsDB db = CadmsDB.getInstance();
			List<MapInfo> maps = db.getMapInfosForLocation(location.getId(), false);
			if (maps.size() > 0) {
				Collections.sort(maps, new MapInfoLastModifiedComparator());
				DbMap latestMap = maps.get(maps.size() - 1).getMapVersionCurrent();
				InputStream is = new ByteArrayInputStream(db.getMapFile(latestMap));
				Region modelRegion = IPSParser.parseFile(is, new IPSValidator.DummyValidator());
				is.close();
				newPxLocalToGlobalMapping = modelRegion.getCoordMapping();
			} else { 
				// no model available -> create a standard mapping with the picture's center coordinate
				newPxLocalToGlobalMapping = LocalToWorldMapping.createStandardMapping(basePicture.getCenterCoordinate());
			}
		} catch (Exception e) {
			errorMessages.add("could not load mapping from model: " + e.getMessage());
		}
		return newPxLocalToGlobalMapping;
	}

	/**
	 * Only placements with at least one area position are rewritten and saved. A saved placement
	 * counts as one success however many positions it holds. A failure on one placement is
	 * recorded and the loop moves on to the next.
	 */
	private boolean convertPoiAreas(Location location) {
		boolean ok = false;
		int successCounter = 0;
		int failCounter = 0;
		List<Screen> screenList = Screen.getScreens();
		// iterate over screens
		for (Screen screen : screenList) {
			// screens of other locations keep their POI positions
			if (!location.equals(screen.getLocation())) {
				continue;
			}
			// iterate over ScreenElements
			List<ScreenElement> screenElements = ScreenElement.getInstances(null, screen.getProperties(), null);
			for (ScreenElement screenElement : screenElements) {
				// iterate over ElementPlacements
				List<ElementPlacement> elementPlacements = screenElement.getPlacements();
				for (ElementPlacement elementPlacement : elementPlacements) {
					// check for AreaPositions
					List<AreaPosition> areaPositions = elementPlacement.getPositions();
					if(areaPositions.size() > 0) {
						try {
							// Converted positions go into a new list that replaces the old one
							// only after every position converted, so an exception midway leaves
							// the placement's positions untouched.
							List<AreaPosition> newPoiPositions = new ArrayList<AreaPosition>();
							for (AreaPosition areaPos : areaPositions) {
								ConversionInput input = new ConversionInput(areaPos.getCoordinate(), areaPos.getLocal3D());
								ConversionResult result = convert(input);
								newPoiPositions.add(new AreaPosition(result.global, result.local));
							}
							
							elementPlacement.setPositions(newPoiPositions);
							elementPlacement.save();
							successCounter++;
						} catch (Exception e) {
							failCounter++;
							errorMessages.add("could not save POI with changed position: " + e.getMessage());
						}
					}
				}
			}
		}
		addSummaryLines(successCounter, failCounter, "POI areas");
		if (failCounter == 0) ok = true;
		return ok;
	}

	/**
	 * Counts whole paths: each path's points are converted in place and the path is saved once. If
	 * a conversion or the save throws, the path counts as failed, but points already updated stay
	 * changed in memory.
	 */
	private boolean convertPaths(Location location) {
		boolean ok = false;
		int successCounter = 0;
		int failCounter = 0;
		List<Path> pathList = Path.getInstances(location);
		// iterate over paths
		for (Path path : pathList) {
			try {
				List<PathPoint> pathPoints = path.getPoints();
				for (PathPoint pathPoint : pathPoints) {
					ConversionInput input = new ConversionInput(pathPoint.getCoordinate(), pathPoint.getLocal3D());
					ConversionResult result = convert(input);
					pathPoint.setCoordinate(result.global);
					pathPoint.setLocal(result.local);
				}
				path.save();
				successCounter++;
			} catch (Exception e) {
				failCounter++;
				errorMessages.add("could not save Path with changed positions: " + e.getMessage());
			}
		}
		addSummaryLines(successCounter, failCounter, "paths");
		if (failCounter == 0) ok = true;
		return ok;
	}

	/**
	 * Unlike paths, success is counted per graph point from a non-null save result. An exception
	 * counts as one failure for the whole graph and skips that graph's remaining points. A failure
	 * to load the graphs returns false without adding a summary line.
	 */
	private boolean convertGraphs(Location location) {
		boolean ok = false;
		List<Graph> graphList = new ArrayList<Graph>();
		try {
			// get graphs for location
			List<Graph> allGraphs = Graph.getInstances();
			for (Graph curr : allGraphs) {
				if (curr.getLocation().equals(location)) {
					graphList.add(curr);
				}
			}
		} catch (SQLException e) {
			errorMessages.add("error loading graphs: " + e.getMessage());
			return ok;
		}
		int successCounter = 0;
		int failCounter = 0;
		// iterate over graphs
		for (Graph graph : graphList) {
			try {
				List<GraphPoint> graphPoints = graph.getPoints();
				// iterate over points
				for (GraphPoint graphPoint : graphPoints) {
					ConversionInput input = new ConversionInput(graphPoint.getCoordinate(), graphPoint.getLocal3D());
					ConversionResult result = convert(input);
					graphPoint.setCoordinate(result.global);
					graphPoint.setLocal(result.local);
					if (graphPoint.save() != null)
						successCounter++;
					else
						failCounter++;
				}
				
			} catch (Exception e) {
				failCounter++;
				errorMessages.add("could not save Graph with changed positions: " + e.getMessage());
			}
		}
		addSummaryLines(successCounter, failCounter, "graph points");
		if (failCounter == 0) ok = true;
		return ok;
	}
	
	/**
	 * Moves one point from the old georeferencing to the new one. The old fit turns its world
	 * coordinate into a pixel position, the new picture transform turns that pixel into a world
	 * coordinate, and the model mapping derives the local position from it. Altitude and local z
	 * are copied from the input because the pixel step is two-dimensional.
	 */
	private ConversionResult convert(ConversionInput input) {
		ConversionResult result = new ConversionResult();
		Vector2D planarMet = oldPxMapping.toLocal(input.global);
		result.global = newPxMapping.toGlobal(planarMet);
		result.global.setAltitude( input.global.getAltitude() );
		result.local = newGlobalToLocalMapping.toLocal(result.global);
		result.local.z = input.local.z;
		return result;
	}

	/**
	 * Handles every map of the location, not only the latest one. A model that passes IPSVerifier
	 * both before and after transformToNewMapping is serialized and saved as a new version of its
	 * map. A model failing the first check counts as failed without its own message. An exception
	 * ends the loop with a message, and the result depends only on the fail counter.
	 */
	private boolean convertIpsModels(Location location) {
		boolean ok = true;
		int successCounter = 0;
		int failCounter = 0;
		try {
			CadmsDB db = CadmsDB.getInstance();
			List<MapInfo> mapInfos = db.getMapInfosForLocation(location.getId(), false);
			for (MapInfo mapInfo : mapInfos) {
				DbMap dbMap = mapInfo.getMapVersionCurrent();
				InputStream is = new ByteArrayInputStream(db.getMapFile(dbMap));
				Region modelRegion = IPSParser.parseFile(is, new IPSValidator.DummyValidator());
				is.close();

				if (IPSVerifier.isModelCorrect(modelRegion, false)) {
					transformToNewMapping(modelRegion);
					if (IPSVerifier.isModelCorrect(modelRegion, false)) {
						byte[] mapData = IPSBuilder.serializeToByteArray(modelRegion, true, false);
						MapFile mapFile = new MapFile(mapData);
						DbMap newMapVersion = new DbMap(mapFile, dbMap.getLabel(), dbMap.getDescription());
						newMapVersion.setMapsId(mapInfo.getId());
						mapInfo.addMapVersion(newMapVersion);
						db.saveMap(newMapVersion);
						successCounter++;
					} else {
						failCounter++;
						errorMessages.add("failed to transform model: " + dbMap.getLabel() + " v" + dbMap.getVersionNumber());
					}
				} else {
					failCounter++;
				}
			}
		} catch (Exception e) {
			errorMessages.add("failed to load and convert maps: " + e.getMessage());
		}

		addSummaryLines(successCounter, failCounter, "IPS models");

		if (failCounter != 0)
			ok = false;

		return ok;
	}

	/**
	 * A zero count adds no line, so a kind with nothing converted leaves no message.
	 */
	private void addSummaryLines(int successCounter, int failCounter, String string) {

		if (failCounter > 0) {
			errorMessages.add("summary: failed to convert " + failCounter + " " + string);
		}
		if (successCounter > 0) {
			infoMessages.add("successfully converted " + successCounter + " " + string);
		}
	}

	/**
	 * Info lines are logged before error lines, not in the order they were recorded.
	 */
	private void logMessageLines() {
		for (String line : infoMessages) {
			log.info(line);
		}
		for (String line : errorMessages) {
			log.error(line);
		}
	}

	/**
	 * Builds one 2D matrix that carries a model point through the change. The chain runs from
	 * model local to world through the model's own mapping, world to picture pixels through the
	 * old fit, pixels to world through the new picture transform, and world back to model local.
	 * The preMultiply calls follow that chain in order.
	 */
	private void transformToNewMapping(Region region) {
		// extract transforms from current mapping of model
		Matrix3x3 localToGlobalMapping = LocalToWorldMapping.extractTransform2D(region.getCoordMapping().getLocalToGlobalMatrix());
		Matrix3x3 transformToMet = oldPxMapping.getGlobalToLocalMatrix();
		Matrix3x3 transformToNew = newPxMapping.getLocalToGlobalMatrix();
		Matrix3x3 newMappingToModel = LocalToWorldMapping.extractTransform2D(region.getCoordMapping().getGlobalToLocalMatrix());

		// combine transforms into a single matrix
		Matrix3x3 transform = new Matrix3x3(localToGlobalMapping);
		transform.preMultiply(transformToMet);
		transform.preMultiply(transformToNew);
		transform.preMultiply(newMappingToModel);

		region.transformModel(transform);
	}

	/**
	 * Holds the new world coordinate and local position for one converted point. toString prints
	 * "null" for a missing global coordinate.
	 */
	private static class ConversionResult {
		public Coordinate global;
		public Vector3D local;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append( global != null ? global.toUTMStringSimple() : "null" ).append(" ").append(local);
			return sb.toString();
		}
	}

	/**
	 * Pairs a point's current world coordinate with its local position as the input to convert.
	 */
	private static class ConversionInput {
		public final Coordinate global;
		public final Vector3D local;
		
		public ConversionInput(Coordinate global, Vector3D local) {
			this.global = global;
			this.local = local;
		}
		
		@Override
		public String toString() {
			return global.toUTMStringSimple() + " " + local;
		}
	}

	/**
	 * Helper class for transforming local to global or reference coordinates and vice versa.
	 *
	 */
	private static class LocalToWorldMapping2D {

		/**
		 * Least-squares mapping between pixel positions and world coordinates. Every pair is added
		 * as fixed, with local z and altitude set to 0, so only the planar part is fitted.
		 */
		private LocalToWorldMapping mapping = new LocalToWorldMapping(new MappingLeastSquareAlgorithm());
		
		public LocalToWorldMapping2D(Picture pic) {
			for (GeoInformation geo : pic.getGeoInformationAll()) {
				// intValue drops any fractional part of the stored pixel coordinates.
				final Vector2D pixelPos = new Vector2D(geo.getPixelCoordinateX().intValue(), geo.getPixelCoordinateY().intValue());
				final Coordinate coordinate = new Coordinate(geo.getLatitude().doubleValue(), geo.getLongitude().doubleValue());
				addPointMapping(pixelPos, coordinate, true /* fixed mapping pair */);
			}
		}

		public void addPointMapping(final Vector2D localPos, Coordinate globalPos, boolean isFixed) {
			Vector3D local3DPos = new Vector3D(localPos.x, localPos.y, 0);
			// Altitude is zeroed on a new Coordinate built from globalPos rather than on globalPos
			// itself.
			Coordinate newGlobalPos = new Coordinate(globalPos);
			newGlobalPos.setAltitude(0);
			mapping.addPointMapping(local3DPos, newGlobalPos, isFixed);
		}

		public boolean isReadyToTransform() {
			return mapping.isReadyToTransform();
		}
		
		/** Transforms global point to local point.
		 *
		 * @param globalPos point in global coordinates
		 * @return corresponding point in local coordinates
		 */
		public Vector2D toLocal(Coordinate globalPos) {
			isReadyToTransform();
			return mapping.toLocal2D(globalPos);
		}

		public Matrix3x3 getLocalToGlobalMatrix() {
			// Throws IllegalStateException rather than reading a matrix from a mapping that is not
			// fitted.
			if ( !isReadyToTransform() )
				throw new IllegalStateException("Matrix does not exist when transformation is not ready.");
			return LocalToWorldMapping.extractTransform2D(mapping.getLocalToGlobalMatrix());
		}

		public Matrix3x3 getGlobalToLocalMatrix() {
			if ( !isReadyToTransform() )
				throw new IllegalStateException("Matrix does not exist when transformation is not ready.");
			return LocalToWorldMapping.extractTransform2D(mapping.getGlobalToLocalMatrix());
		}

		@Override
		public String toString() {
			if ( isReadyToTransform() ) {
				return "localToGlobal: " + getLocalToGlobalMatrix() + " globalToLocal" + getGlobalToLocalMatrix();
			}
			else {
				return "invalid mapping";
			}
		}
		
	}
	
	private static class MapInfoLastModifiedComparator implements Comparator<MapInfo> {
		@Override
		public int compare(MapInfo mapInfo1, MapInfo mapInfo2) {
			// Sorts in ascending order by modified timestamp, falling back to the created
			// timestamp when a map was never modified, so the most recent map ends up last in the
			// list.
			return (mapInfo1.getModifiedTimestamp() != null ? mapInfo1.getModifiedTimestamp() : mapInfo1.getCreatedTimestamp())
					.compareTo(mapInfo2.getModifiedTimestamp() != null ? mapInfo2.getModifiedTimestamp() : mapInfo2.getCreatedTimestamp());
		}
	}

}
