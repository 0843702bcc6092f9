package at.ixdavan.bauinf.model.ips;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.CoordinateUtil;
import at.ixdavan.bauinf.utils.MappingForUtmParallelAndScaledSystems;
import at.ixdavan.bauinf.utils.MappingLeastSquareAlgorithm;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math.linear.Array2DRowRealMatrix;
import org.apache.commons.math.linear.ArrayRealVector;
import org.apache.commons.math.linear.MatrixUtils;
import org.apache.commons.math.linear.RealMatrix;
import org.apache.commons.math.linear.RealVector;
import org.apache.log4j.Logger;

public class LocalToWorldMapping
{

	public static class PointMapping
	{

		/**
		 * The offset of the X-Value in the array, when converting from Vector(3d) to
		 * array
		 */
		public static final int X_AXIS = 0;

		/**
		 * The offset of the Y-Value in the array, when converting from Vector(3d) to
		 * array
		 */
		public static final int Y_AXIS = 1;

		/**
		 * The offset of the Z-Value in the array, when converting from Vector(3d) to
		 * array
		 */
		public static final int Z_AXIS = 2;

		public final double[] local;
		public final double[] utm;
		public final Coordinate globalCoord;
		private final boolean manuallyCreated;

		public PointMapping(Vector3D localPoint, Coordinate globalCoord, boolean manuallyCreated)
		{
			if (!globalCoord.isAltitudeValid())
			{
				throw new IllegalArgumentException("Altitude must be set");
			}
			local = localPoint.asArray();
			// The altitude becomes the third row of the UTM vector, which is why the constructor
			// rejects a coordinate without a valid altitude.
			utm = new double[] { globalCoord.getEasting(), globalCoord.getNorthing(), globalCoord.getAltitude() };
			this.globalCoord = globalCoord;
			this.manuallyCreated = manuallyCreated;
		}

		public boolean isManuallyCreated()
		{
			return manuallyCreated;
		}

		public Vector3D getLocal()
		{
			return new Vector3D(local);
		}

		public Coordinate getGlobal()
		{
			return new Coordinate(globalCoord);
		}

		@Override
		public String toString()
		{
			return "(" +
					local[X_AXIS] + ", " + local[Y_AXIS] + ", " + local[Z_AXIS] + ") -> (" +
					utm[X_AXIS] + ", " + utm[Y_AXIS] + ", " + utm[Z_AXIS] + ")";
		}

		/**
		 * equals is overridden without hashCode, so equal mappings may land in different hash
		 * buckets.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof PointMapping)
			{
				PointMapping p = (PointMapping) o;
				// Only manuallyCreated, the global coordinate and the local array take part; utm
				// is derived from globalCoord and is not compared.
				return p.manuallyCreated == manuallyCreated &&
					p.globalCoord.equals(globalCoord) &&
					Arrays.equals(p.local, local);
			}
			return false;
		}
	}

	public interface MappingAlgorithm
	{

		boolean createTransformMatrix(List<PointMapping> mappedPoints);

		RealMatrix getLocalToGlobal();

		RealMatrix getGlobalToLocal();

		void reset();
	}

	/**
	 * Tolerance for the last row of an extracted 3x3 matrix to count as [0, 0, 1].
	 */
	private static final double MAX_AFFINE_TRANSFORM_DISTORTION = 0.00000001;

	private static final Logger log = Logger.getLogger(LocalToWorldMapping.class);

	private static final MappingAlgorithm DEFAULT_MAPPING = new MappingLeastSquareAlgorithm();
	/**
	 * 4x4 identity matrix for affine transformations with [x,y,z,1]
	 */
	private static final Array2DRowRealMatrix IDENTITY_4x4;

	/**
	 * IDENTITY_4x4 must be built before IDENTITY is assigned its matrices in the next static
	 * block; static initializers run in textual order.
	 */
	static
	{
		RealMatrix ret = MatrixUtils.createRealIdentityMatrix(4);
		IDENTITY_4x4 = new Array2DRowRealMatrix(ret.getData(), false);
	}

	/**
	 * Mapping whose transformation matrices are the identity; it holds no point mappings.
	 */
	public static final LocalToWorldMapping IDENTITY = new LocalToWorldMapping(DEFAULT_MAPPING);

	static
	{
		// Both directions share one matrix instance, which holds because the inverse of the
		// identity is the identity.
		RealMatrix ident = IDENTITY_4x4.copy();
		IDENTITY.localToGlobal = ident;
		IDENTITY.globalToLocal = ident;
	}

	private RealMatrix localToGlobal;
	private RealMatrix globalToLocal;
	private List<PointMapping> mappedPoints = new ArrayList<PointMapping>();
	private final MappingAlgorithm algorithm;

	public LocalToWorldMapping(MappingAlgorithm algorithm)
	{
		this.algorithm = algorithm;
	}

	/**
	 * Adds a new mapping to the model.
	 * 
	 * @param localPoint
	 *            a point in the local system
	 * @param utmPoint
	 *            the corresponding world coordinates
	 * @param manuallyCreated
	 *            whether the mapping was created manually
	 */
	public void addPointMapping(Vector3D localPoint, Coordinate utmPoint, boolean manuallyCreated)
	{
		addPointMapping(new PointMapping(localPoint, utmPoint, manuallyCreated));
	}

	/**
	 * All mappings must share the zone of the first one, since the transform works on raw easting
	 * and northing values. Each add clears both cached matrices so they are rebuilt on next use.
	 */
	public void addPointMapping(PointMapping mapping)
	{

		if (mappedPoints.size() > 0)
		{
			Coordinate c = mappedPoints.get(0).globalCoord;
			if (!c.zonesEqual(mapping.globalCoord))
			{
				throw new IllegalArgumentException(
					"Zones not equal: " + c.getZone() + " vs. " + mapping.globalCoord.getZone());
			}
		}
		mappedPoints.add(mapping);
		localToGlobal = null;
		globalToLocal = null;
	}

	public List<PointMapping> getPointMappings()
	{
		if (mappedPoints.isEmpty()) { throw new IllegalStateException("There exists no mapping"); }
		return new ArrayList<PointMapping>(mappedPoints);
	}

	/**
	 * Composes dest local-to-global with source global-to-local into a map from dest local to
	 * source local, reduced to 2D. Both matrices must already be built, or this throws a
	 * NullPointerException.
	 */
	public static Matrix3x3 getLocalDifference(LocalToWorldMapping dest, LocalToWorldMapping source)
	{
		// [source.globalToLocal x dest.localToGlobal]
		return extractTransform2D(dest.localToGlobal.preMultiply(source.globalToLocal));
	}

	/**
	 * Creates the standard-mapping of the 2D-platform, which is a meter-based transform. If a 3D
	 * coordinate (easting, northing and altitude) is given, a conversion to UTM is not needed.
	 * Instead the 3D coordinate is the origin offset point in UTM. The standard mapping instead is a
	 * square mapped to a 200m square.
	 * 
	 * Note: the isNonIdentityTransformReady() is called at the end of this method.
	 * 
	 * @param o
	 *            the origin coordinate which gives the exact origin, this origin is understood as
	 *            beeing in UTM-format.
	 * @return the standard-mapping, under the (relatively accurate) assumption the 2D-platform uses
	 *         meters as unit length (this is not the case if the platform runs across high
	 *         latitudes).
	 */
	public static LocalToWorldMapping createStandardMapping(Coordinate o)
	{
		// The five points sit at the origin and at plus or minus 100 m on both axes, so local
		// units equal meters with the same orientation. For example, local (100, 100) maps to
		// easting plus 100 and northing plus 100.
		LocalToWorldMapping initMap = new LocalToWorldMapping(new MappingForUtmParallelAndScaledSystems());

		double originEasting = o.getEasting();
		double originNorthing = o.getNorthing();
		String letter = o.getZoneLetter();
		int number = o.getZoneNumber();
		// take 0 as z, so no change in remote coordinates
		double originAltitude = (o.isAltitudeValid()) ? o.getAltitude() : 0;

		Coordinate globNW = new Coordinate(originEasting + 100, originNorthing + 100, letter, number, originAltitude);
		Vector3D locNW = new Vector3D(100, 100, 0);
		Coordinate globNE = new Coordinate(originEasting - 100, originNorthing + 100, letter, number, originAltitude);
		Vector3D locNE = new Vector3D(-100, 100, 0);
		Coordinate globSE = new Coordinate(originEasting - 100, originNorthing - 100, letter, number, originAltitude);
		Vector3D locSE = new Vector3D(-100, -100, 0);
		Coordinate globSW = new Coordinate(originEasting + 100, originNorthing - 100, letter, number, originAltitude);
		Vector3D locSW = new Vector3D(100, -100, 0);
		Coordinate truncOrigin = new Coordinate(o);
		truncOrigin.setAltitude(originAltitude);

		initMap.addPointMapping(new Vector3D(0, 0, 0), truncOrigin, false);
		initMap.addPointMapping(locNW, globNW, false);
		initMap.addPointMapping(locNE, globNE, false);
		initMap.addPointMapping(locSE, globSE, false);
		initMap.addPointMapping(locSW, globSW, false);
		// Called for its side effect: it builds the matrices now, so the static helpers that read
		// the fields directly see them set.
		initMap.isNonIdentityTransformReady();
		return initMap;
	}

	/**
	 * Extracts the height difference between two mappings. In particular: it is giving this mapping as
	 * <code>localToGlobal</code> and second mapping as <code>dest</code>,
	 * <code>globalToLocal</code>.
	 * 
	 * @param localToGlobal
	 * @param globalToLocal
	 * @return denotes how much <this> map is higher than <second> map. negative values mean, that
	 *         <second> is higher than <this>.
	 */
	public static double getLocalHeightDifference(LocalToWorldMapping localToGlobal, LocalToWorldMapping globalToLocal)
	{
		// Entry (2, 3) is the z translation, so this adds the first mapping's local-to-global z
		// offset and the second mapping's global-to-local z offset.
		return localToGlobal.localToGlobal.getEntry(2, 3) + globalToLocal.globalToLocal.getEntry(2, 3);
	}

	/**
	 * Checks if this mapping is ready to transform. If this is
	 * <code>false</code>, the mapping needs at least 3 mapped coordinates.
	 * 
	 * @return Flag indicating whether this mapping is ready to transform.
	 */
	public boolean isReadyToTransform()
	{
		return assertReadyToTransform(false);
	}

	/**
	 * Checks for a ready to transform transformation, which is not the identity matrix ({@link #IDENTITY}).
	 * 
	 * @return whether a non-identity transformation matrix is present.
	 */
	public boolean isNonIdentityTransformReady()
	{
		return assertReadyToTransform(false) && !isIdentity();
	}

	/**
	 * Checks whether this object is ready to transform, if not, it tries to initialize this object
	 * first. This succeeds only if the {@link PointMapping}-list {@code mappedPoints} has more than
	 * two entries and the algorithm can create the matrices from them. Otherwise a
	 * {@link IllegalArgumentException} is thrown if param {@code throwIfNotReady} is set to
	 * {@code true}, else the method returns {@code false}.
	 * 
	 * @param throwIfNotReady
	 *            if this is {@code true} a {@link IllegalArgumentException} is thrown if this object
	 *            cannot be made ready.
	 * @return whether this object is ready to be used.
	 * @see #addPointMapping(Vector3D, Coordinate, boolean)
	 * @see #LocalToWorldMapping(MappingAlgorithm)
	 * @see MappingAlgorithm#reset()
	 * @see MappingAlgorithm#createTransformMatrix(List)
	 */
	private boolean assertReadyToTransform(boolean throwIfNotReady)
	{
		boolean isReady = true;
		// A null localToGlobal means the matrices are stale or were never built; after a failed
		// attempt they stay null and the next call tries again.
		if (localToGlobal == null)
		{
			if (!createTransformMatrix())
			{
				isReady = false;
			}
		}
		if (throwIfNotReady && !isReady)
		{
			throw new IllegalArgumentException("Mapping is not yet ready to transform, matrices not initialized.");
		}
		return isReady;
	}

	/**
	 * Checks whether the transformation  is the identity matrix ({@link #IDENTITY}).
	 */
	public boolean isIdentity()
	{
		// A mapping whose matrices are not yet built returns false here, as null never equals the
		// identity.
		return IDENTITY_4x4.equals(localToGlobal);
	}

	/**
	 * Transforms a local point to it's corresponding global position. The altitude of the return
	 * value depends on the corresponding part of the given {@code local} parameter.
	 * 
	 * @param local
	 *            the local point to be transformed.
	 * @return the world coordinates for the given local point, where the zone-letter and zone-number
	 *         part is taken from one of the referencing coordinates of this mapping.
	 */
	public Coordinate toGlobal(Vector3D local)
	{
		assertReadyToTransform(true);
		// Zone letter and number come from the first mapping; addPointMapping keeps every mapping
		// in that zone.
		Coordinate retCoordinate = getRefCoordinate();

		Vector3D utmSafe = transform(localToGlobal, local, new Vector3D());

		String zoneLetter = retCoordinate.getZoneLetter();
		int zoneNumber = retCoordinate.getZoneNumber();
		return new Coordinate(utmSafe.x, utmSafe.y, zoneLetter, zoneNumber, utmSafe.z);
	}

	public Coordinate getRefCoordinate()
	{
		return (mappedPoints.isEmpty()) ? null : mappedPoints.get(0).globalCoord;
	}

	/**
	 * @see #toGlobal(Vector3D)
	 */
	public Coordinate toGlobal(Vector2D local)
	{
		assertReadyToTransform(true);
		Coordinate c = toGlobal(new Vector3D(local.x, local.y, 0));
		// The 2D input has no altitude, so the computed z is not kept as a real height.
		c.invalidateAltitude();
		return c;
	}

	/**
	 * Transforms a global point to it's corresponding local position. The {@code z} coordinate of
	 * the return value depends on the altitude part of the given {@code global} parameter.
	 * 
	 * @param global
	 *            the point in the global (UTM world) system.
	 * @return the corresponding point in the local system.
	 */
	public Vector3D toLocal(Coordinate global)
	{
		assertReadyToTransform(true);
		Coordinate retCoordinate = getRefCoordinate();

		Vector3D resFromUTM;
		// A point in another zone is first projected into the reference zone from its latitude and
		// longitude, so the matrix always receives values in one zone.
		if (retCoordinate.zonesEqual(global))
		{
			resFromUTM = new Vector3D(global.getEasting(), global.getNorthing(), global.getAltitude());
		}
		else
		{
			CoordinateUtil.UTMResult c = CoordinateUtil.convert(global.getLatitude(), global.getLongitude(), retCoordinate.getZoneNumber());
			resFromUTM = new Vector3D(c.easting, c.northing, global.getAltitude());
		}
		// The same vector is passed in and filled with the result, which is safe because transform
		// reads all inputs before writing.
		return transform(globalToLocal, resFromUTM, resFromUTM);
	}

	/**
	 * @see #toLocal(Coordinate)
	 */
	public Vector2D toLocal2D(Coordinate global)
	{
		assertReadyToTransform(true);
		Coordinate c = new Coordinate(global);
		c.setAltitude(0.d);
		return toLocal(c).asVector2D();
	}

	/**
	 * @return a copy of the internal affine transformation (localToGlobal), only if the mapping is
	 *         ready to be transformed.
	 */
	public RealMatrix getLocalToGlobalMatrix()
	{
		assertReadyToTransform(true);
		// deep copy the data
		return new Array2DRowRealMatrix(localToGlobal.getData(), false);
	}

	/**
	 * @return a copy of the internal affine transformation (globalToLocal), only if the mapping is
	 *         ready to be transformed.
	 */
	public RealMatrix getGlobalToLocalMatrix()
	{
		assertReadyToTransform(true);
		// deep copy the data
		return new Array2DRowRealMatrix(globalToLocal.getData(), false);
	}

	private static final Vector3D transform(RealMatrix transformation, Vector3D point, Vector3D result)
	{
		if (transformation == null)
			throw new IllegalStateException("transformation matrix == null");

		// Homogeneous coordinate w = 1 lets the fourth column of the 4x4 matrix act as a
		// translation.
		double[] resultVec = new double[] {
			point.x, point.y, point.z, 1 };
		RealVector realResult = transformation.operate(new ArrayRealVector(resultVec, false));
		if (log.isTraceEnabled())
		{
			log.trace("operation matrix: " + transformation + " maps: " + point + " -> " + realResult);
		}
		result.x = realResult.getEntry(0);
		result.y = realResult.getEntry(1);
		result.z = realResult.getEntry(2);

		return result;
	}

	/**
	 * Generates the transformation matrices from the mapped points. Two matrices are internally
	 * created the first transforms from UTM to local-coordinates, the second does the inverse:
	 * translate from local coordinates to UTM.
	 * 
	 * @return <code>true</code> if the mapping was successfully generated.
	 */
	private boolean createTransformMatrix()
	{
		// Fewer than three points cannot fix a planar transform; the algorithm is reset first so
		// earlier state does not leak into the new fit.
		if (mappedPoints.size() < 3)
			return false;
		algorithm.reset();
		boolean success = algorithm.createTransformMatrix(mappedPoints);
		if (success)
		{
			localToGlobal = algorithm.getLocalToGlobal();
			globalToLocal = algorithm.getGlobalToLocal();
		}
		return success;
	}

	public static Matrix3x3 extractTransform2D(RealMatrix m)
	{
		if (m.getColumnDimension() != 4 || m.getRowDimension() != 4)
		{
			throw new IllegalArgumentException("The given matrix is not a 4x4 matrix: " + m);
		}
		// the first 2x2 block is the scale and rotation part
		Array2DRowRealMatrix result = (Array2DRowRealMatrix) Matrix3x3.IDENTITY.copy();
		result.setEntry(0, 0, m.getEntry(0, 0));
		result.setEntry(0, 1, m.getEntry(0, 1));

		result.setEntry(1, 0, m.getEntry(1, 0));
		result.setEntry(1, 1, m.getEntry(1, 1));

		// x/y translation
		result.setEntry(0, 2, m.getEntry(0, 3));
		result.setEntry(1, 2, m.getEntry(1, 3));

		// the z row's x/y parts go into the last row, checked by isAffineTransform below
		result.setEntry(2, 0, m.getEntry(2, 0));
		result.setEntry(2, 1, m.getEntry(2, 1));

		if (!LocalToWorldMapping.isAffineTransform(result))
		{
			log.warn("the 3x3 matrix extracted is not an affine transformation: " + result);
		}
		// The result is still returned when the check fails.
		return new Matrix3x3(result.getDataRef());
	}

	/**
	 * Checks whether the given matrix is a 2d affine transformation matrix.
	 * 
	 * @param m
	 *            the matrix to check.
	 * @return {@code true} if the matrix represents a 2d affine transformation.
	 */
	public static boolean isAffineTransform(RealMatrix m)
	{
		// The loop still reads row 2 when the matrix is not 3x3, so a matrix with fewer than three
		// rows throws instead of returning false.
		boolean isAffineTransform = m.isSquare() && m.getColumnDimension() == 3;

		double valuesForLastRow[] = new double[] {
			0,
			0,
			1 };
		for (int i = 0; i < m.getColumnDimension(); i++)
		{
			isAffineTransform = isAffineTransform &&
				(Math.abs(valuesForLastRow[i] - m.getEntry(2, i)) < MAX_AFFINE_TRANSFORM_DISTORTION);
		}
		return isAffineTransform;
	}

	@Override
	public String toString()
	{
		return (localToGlobal != null) ? localToGlobal.toString() : "Mapping: null";
	}

}
