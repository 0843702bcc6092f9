package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.GeoInformation.CoordinateInPixel;
import at.ixdavan.bauinf.db.GeoInformation.PixelInPicture;
import at.ixdavan.bauinf.model.geo.GeoImage;
import at.ixdavan.bauinf.model.geo.PixelToWorldMapping;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Every instance of this class represents a picture version.
 */
public class Picture implements Serializable, GeoImage {
	private static final long serialVersionUID = 1L;
	private String label = null;
	private String description = null;
	private Integer versionNumber = null;
	private Integer pictureFileId = null;
	private String pictureFileMd5Sum = null;
	private Integer picturesId = null;

	private HashMap<Integer, GeoInformation> geoInformation = new HashMap<Integer, GeoInformation>();

	private PictureFile pictureFile = null;

	private Date created = null;
	private UUID createdFrom = null;

	private int imageWidth = -1;
	private int imageHeight = -1;
	private transient PixelToWorldMapping pixelToWorldMapping = null;

	/**
	 * Unique table ID for a picture version
	 */
	private final Integer pictureVersionId;

	/**
	 * Builds a picture from an image that already has a mapping. The image sizes are stored up
	 * front, so getImageWidth and getImageHeight need no geo lookup.
	 */
	public Picture(DbImage image) {
		pictureVersionId = null;
		label = image.getLabel();
		// The description is taken from the image label as well.
		description = image.getLabel();

		pictureFile = new PictureFile(image.getImage());
		this.imageWidth = image.getWidth();
		this.imageHeight = image.getHeight();
		this.pixelToWorldMapping = new PixelToWorldMapping(image);

		// create four geo information entries, one per corner, from the mapping
		List<GeoInformation> geos = new ArrayList<GeoInformation>();
		// Corners are the centres of pixels (0,0) and (width-1,height-1), so a 100x50 image maps
		// pixels 99 and 49, not 100 and 50.
		Coordinate ul = this.pixelToWorldMapping.toGlobal(new Vector2D(0.0, 0.0));
		geos.add(new GeoInformation(ul, 0, 0, CoordinateInPixel.CENTER, PixelInPicture.UPPER_LEFT));
		Coordinate ur = this.pixelToWorldMapping.toGlobal(new Vector2D(imageWidth - 1, 0.0));
		geos.add(new GeoInformation(ur, imageWidth - 1, 0, CoordinateInPixel.CENTER, PixelInPicture.UPPER_RIGHT));
		Coordinate ll = this.pixelToWorldMapping.toGlobal(new Vector2D(0.0, imageHeight - 1));
		geos.add(new GeoInformation(ll, 0, imageHeight - 1, CoordinateInPixel.CENTER, PixelInPicture.LOWER_LEFT));
		Coordinate lr = this.pixelToWorldMapping.toGlobal(new Vector2D(imageWidth - 1, imageHeight - 1));
		geos.add(new GeoInformation(lr, imageWidth - 1, imageHeight - 1, CoordinateInPixel.CENTER, PixelInPicture.LOWER_RIGHT));
		this.checkAndAddGeoInformation(geos);
	}

	/**
	 * Creates a new Picture. Typically used when a picture is actually created.
	 * 
	 * @param file
	 *            Image File
	 * @param label
	 *            Label of picture
	 * @param description
	 *            Description of picture
	 * @param geoInformation
	 *            geo information. ul,ur,ll,lr
	 */
	public Picture(PictureFile file, String label, String description, List<GeoInformation> geoInformation) {
		this.pictureFile = file;
		pictureVersionId = null;
		this.label = label;
		this.description = description;

		this.checkAndAddGeoInformation(geoInformation);
	}

	/**
	 * Constructor for building a Picture version object from the Database
	 * 
	 * @param pictureFileId
	 *            ID from the database table for the file object
	 * @param versionNumber
	 *            Version number for this picture
	 * @param pictureVersionId
	 *            ID from the database table for a picture version
	 * @param picturesId
	 *            ID from the database table for the multiversion picture
	 * @param label
	 *            Label of the picture (user configurable)
	 * @param description
	 *            Description of the picture (user configurable)
	 * @param created
	 *            Creation time of picture (taken from db)
	 * @param createdFrom
	 *            Creation device, UUID from sync (taken from db)
	 */
	protected Picture(Integer pictureFileId, Integer versionNumber, Integer pictureVersionId, Integer picturesId,
			String label, String description, Date created, UUID createdFrom) {
		this.pictureFileId = pictureFileId;
		this.versionNumber = versionNumber;
		this.pictureVersionId = pictureVersionId;
		this.picturesId = picturesId;
		this.label = label;
		this.description = description;
		this.created = created;
		this.createdFrom = createdFrom;
	}

	/**
	 * Constructor for building a Picture version object from the Database
	 * 
	 * @param versionNumber
	 *            Version number for this picture
	 * @param pictureVersionId
	 *            ID from the database table for a picture version
	 * @param picturesId
	 *            ID from the database table for the multiversion picture
	 * @param label
	 *            Label of the picture (user configurable)
	 * @param description
	 *            Description of the picture (user configurable)
	 * @param created
	 *            Creation time of picture (taken from db)
	 * @param createdFrom
	 *            Creation device, UUID from sync (taken from db)
	 */
	protected Picture(Integer versionNumber, Integer pictureVersionId, Integer picturesId, String label, String description,
			Date created, UUID createdFrom) {
		this(null, versionNumber, pictureVersionId, picturesId, label, description, created, createdFrom);
	}

	/**
	 * Creates a new instance of a picture.
	 * 
	 * @param pictureFile
	 *            the file holding the picture data
	 * @param label
	 *            the label of the picture
	 * @param description
	 *            the description of the picture
	 * @param lowerLeftCoordinate
	 *            the coordinate of the lower left corner
	 * @param upperRightCoordinate
	 *            the coordinate of the upper right corner
	 * @param heightInPixels
	 *            the height in pixel
	 * @param widthInPixels
	 *            the width in pixel
	 */
	public Picture(PictureFile pictureFile, String label, String description, Coordinate lowerLeftCoordinate,
			Coordinate upperRightCoordinate, int heightInPixels, int widthInPixels) {
		this(pictureFile, label, description, 
				createCoordinates(lowerLeftCoordinate, upperRightCoordinate, heightInPixels, widthInPixels));
	}

	/**
	 * Generate a collection of geo information of a picture.
	 * 
	 * @param lowerLeftCoordinate
	 *            the lower left corner of the picture
	 * @param upperRightCoordinate
	 *            the upper right corner of the picture
	 * @param heightInPixels
	 *            the height of the picture in pixels
	 * @param widthInPixels
	 *            the width of the picture in pixels
	 * @return a generated collection of geo information
	 */
	private static ArrayList<GeoInformation> createCoordinates(Coordinate lowerLeftCoordinate, Coordinate upperRightCoordinate,
			int heightInPixels, int widthInPixels) {
		ArrayList<GeoInformation> coordinates = new ArrayList<GeoInformation>();
		Double lonurc, lonllc;
		Double laturc, latllc;

		lonurc = upperRightCoordinate.getLongitude();
		laturc = upperRightCoordinate.getLatitude();
		lonllc = lowerLeftCoordinate.getLongitude();
		latllc = lowerLeftCoordinate.getLatitude();
		// Longitude span is divided by the width and latitude span by the height. Example: lon
		// 15.0 to 15.1 over 100 columns gives a pixelSizeX of 0.001.
		Double pixelSizeX = (lonurc - lonllc) / widthInPixels;
		Double pixelSizeY = (laturc - latllc) / heightInPixels;

		// the remaining corners combine latitude and longitude of the given ones
		Coordinate upperLeftCoordinate = new Coordinate(laturc, lonllc);
		Coordinate lowerRightCoordinate = new Coordinate(latllc, lonurc);

		// Upper Left Corner
		GeoInformation g1 = new GeoInformation();
		g1.setPixelPositionInPicture(PixelInPicture.UPPER_LEFT);
		g1.setPixelCoordinateX(0);
		g1.setPixelCoordinateY(0);
		g1.setPixelSizeX(pixelSizeX);
		g1.setPixelSizeY(pixelSizeY);
		g1.setCoordinate(upperLeftCoordinate);

		// Lower Right Corner
		GeoInformation g2 = new GeoInformation();
		g2.setPixelPositionInPicture(PixelInPicture.LOWER_RIGHT);
		g2.setPixelCoordinateX(widthInPixels - 1);
		g2.setPixelCoordinateY(heightInPixels - 1);
		g2.setPixelSizeX(pixelSizeX);
		g2.setPixelSizeY(pixelSizeY);
		g2.setCoordinate(lowerRightCoordinate);

		// Upper Right Corner
		GeoInformation g3 = new GeoInformation();
		g3.setPixelPositionInPicture(PixelInPicture.UPPER_RIGHT);
		g3.setPixelCoordinateX(widthInPixels - 1);
		g3.setPixelCoordinateY(0);
		g3.setPixelSizeX(pixelSizeX);
		g3.setPixelSizeY(pixelSizeY);
		g3.setCoordinate(upperRightCoordinate);

		// Lower Left Corner
		GeoInformation g4 = new GeoInformation();
		g4.setPixelPositionInPicture(PixelInPicture.LOWER_LEFT);
		g4.setPixelCoordinateX(0);
		g4.setPixelCoordinateY(heightInPixels - 1);
		g4.setPixelSizeX(pixelSizeX);
		g4.setPixelSizeY(pixelSizeY);
		g4.setCoordinate(lowerLeftCoordinate);

		// The list is built in the order ul, ur, ll, lr, the corner order the list-taking
		// constructor documents.
		coordinates.add(g1);
		coordinates.add(g3);

		coordinates.add(g4);
		coordinates.add(g2);
		
		return coordinates;
	}

	/**
	 * Sets assoziated picture file object.
	 * 
	 * @param pictureFile
	 *            Picture File object
	 */
	public void setPictureFile(PictureFile pictureFile) {
		this.pictureFile = pictureFile;
	}

	/**
	 * Sets picture file ID.
	 * 
	 * @param pictureFileId
	 *            Table ID object
	 */
	public void setFileId(Integer pictureFileId) {
		this.pictureFileId = pictureFileId;
	}

	/**
	 * Sets the assoziated picture file
	 * 
	 * @param pictureFile
	 *            picture data stream
	 */
	public void setFile(PictureFile pictureFile) {
		this.pictureFile = pictureFile;
	}

	/**
	 * Sets the table ID that binds different versions to a picture File and its
	 * information
	 * 
	 * @param picturesId
	 *            ID binding versions
	 */
	public void setPicturesId(Integer picturesId) {
		this.picturesId = picturesId;
	}

	/**
	 * Sets picture label.
	 * 
	 * @param label
	 *            Label of picture (user configurable)
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Sets picture description.
	 * 
	 * @param description
	 *            Description of picture (user configurable)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets version number of this picture version
	 * 
	 * @param versionNumber
	 *            version number
	 */
	public void setVersionNumber(Integer versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * Gets the version number of this picture version
	 */
	public Integer getVersionNumber() {
		return this.versionNumber;
	}

	/**
	 * Gets table ID number of this picture version
	 */
	public Integer getId() {
		return this.pictureVersionId;
	}

	/**
	 * Gets table ID number of the assoziated picture file
	 */
	public Integer getFileId() {
		return this.pictureFileId;
	}

	/**
	 * Gets assoziated picture file
	 */
	public PictureFile getFile() {
		return this.pictureFile;
	}

	/**
	 * Gets table ID that binds different versions to a picture File and its
	 * information
	 */
	public Integer getPicturesId() {
		return this.picturesId;
	}

	/**
	 * Gets picture label
	 */
	public String getLabel() {
		return this.label;
	}

	/**
	 * Gets picture description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets creation date for this version during sync import
	 */
	public Date getCreated() {
		return this.created;
	}

	/**
	 * Gets id of creating Device for this version during sync import
	 */
	public UUID getCreator() {
		return this.createdFrom;
	}

	/**
	 * Picks a key below every key in use and below zero, so new entries never collide with
	 * database IDs. Example: keys {5, -2} give min(0, -2) - 1 = -3; keys {5} give -1.
	 */
	private Integer getNegativeKeyForNewGeoInfo() {
		Integer key;
		if (geoInformation.size() > 0) {
			key = Integer.valueOf(Math.min(0, Collections.min(geoInformation.keySet())) - 1);
		} else {
			key = -1;
		}
		return key;
	}

	/**
	 * Add a collection of geo information to a picture.
	 * 
	 * @param geoInformation
	 *            GeoInformation objects Array
	 */
	public void addGeoInformation(GeoInformation[] geoInformation) {
		List<GeoInformation> geoList = Arrays.asList(geoInformation);
		this.checkAndAddGeoInformation(geoList);
	}

	/**
	 * Checks if the input collection of {@link GeoInformation} contains all
	 * necessary information. If correct, then it stores the information into
	 * {@code geoInformation}.
	 */
	private void checkAndAddGeoInformation(Collection<GeoInformation> newGeoInformation) {
		// Validation finishes before anything is stored, so a list missing a corner throws and
		// leaves the map unchanged. Duplicates or extra entries pass, as long as all four corners
		// appear.
		EnumSet<PixelInPicture> requiredGeoreferencedPixels = getRequiredGeoreferencedPixels();
		for (GeoInformation g : newGeoInformation) {
			requiredGeoreferencedPixels.remove(g.getPixelPositionInPicture());
		}
		if (!requiredGeoreferencedPixels.isEmpty()) {
			throw new IllegalArgumentException("all four corners of an image must be georeferenced");
		} else {
			// Entries without an ID get a negative key below every key already in the map, so
			// they never clash with existing entries or database IDs.
			int negativeKey = 0;
			// put replaces an entry already held under the same key, so duplicate IDs in the input
			// keep only the last one.
			for (GeoInformation g : newGeoInformation) {
				if (g.getId() != null) {
					negativeKey = g.getId();
				} else {
					negativeKey = getNegativeKeyForNewGeoInfo();
				}
				this.geoInformation.put(negativeKey, g);
			}
		}
	}

	/**
	 * Add a geo information to a picture.
	 * 
	 * @param geoInformation
	 *            GeoInformation object
	 */
	public void addGeoInformation(GeoInformation geoInformation) {
		Integer key = geoInformation.getId();
		if (key == null) {
			key = getNegativeKeyForNewGeoInfo();
		}
		this.geoInformation.put(key, geoInformation);
	}

	public boolean existsGeoInfo() {
		boolean exists = false;
		if (this.geoInformation.size() > 0) {
			exists = true;
		}
		return exists;
	}

	public Integer countGeoInfo() {
		return this.geoInformation.size();
	}

	/**
	 * Gets all geo information for this picture (all four corners of the picture).
	 */
	public Collection<GeoInformation> getGeoInformationAll() {
		// Returns the live map view; changes to the map show through it.
		return this.geoInformation.values();
	}

	/**
	 * Gets information of geo for this picture.
	 * 
	 * @param id
	 *            ID of the geo controll point list
	 */
	public GeoInformation getGeoInformation(Integer id) {
		GeoInformation geoInfo = null;
		// Null for both an absent key and an empty map.
		if (geoInformation.isEmpty() || !geoInformation.containsKey(id)) {
			return geoInfo;
		} else {
			return this.geoInformation.get(id);
		}
	}

	/**
	 * Sets the md5 hash sum of assoziated file
	 * 
	 * @param md5sum
	 *            MD5 sum of picture data
	 */
	protected void setPictureFileMd5Sum(String md5sum) {
		this.pictureFileMd5Sum = md5sum;
	}

	/**
	 * Gets the md5 hash sum of assoziated file
	 */
	protected String getPictureFileMd5Sum() {
		return this.pictureFileMd5Sum;
	}

	/**
	 * The width of the picture in pixel.
	 * 
	 * @return the number of columns that the picture has. The first column starts with number 0.
	 */
	@Override
	public int getImageWidth() {
		// -1 marks the width as unknown. It is derived lazily from the lower-right pixel index: x
		// = 99 gives width 100. It stays -1 while that corner is missing.
		if (imageWidth < 0) {
			GeoInformation gi = this.getGeoInformation(PixelInPicture.LOWER_RIGHT);
			if (gi != null) {
				imageWidth = gi.getPixelCoordinateX() + 1;
			}
		}
		return imageWidth;
	}

	/**
	 * The height of the picture in pixel. 
	 * 
	 * @return the number of rows that the picture has. The first row starts with number 0.
	 */
	@Override
	public int getImageHeight() {
		// Same lazy derivation as the width, from the lower-right row index.
		if (imageHeight < 0) {
			GeoInformation gi = this.getGeoInformation(PixelInPicture.LOWER_RIGHT);
			if (gi != null) {
				imageHeight = gi.getPixelCoordinateY() + 1;
			}
		}
		return imageHeight;
	}
	
	@Override
	public Coordinate getUpperLeftCoordinate() {
		return getCoordinate(PixelInPicture.UPPER_LEFT);
	}

	@Override
	public Coordinate getLowerRightCoordinate() {
		return getCoordinate(PixelInPicture.LOWER_RIGHT);
	}
	
	/**
	 * This asks to compute the coordinate of the center of the picture. But it
	 * cannot be guaranteed that the result is the actual coordinate of the
	 * center as this might depend on the map projection.
	 * @return a coordinate of the center of the picture
	 */
	public Coordinate getCenterCoordinate(){
		Coordinate ull = getUpperLeftCoordinate();
		Coordinate lrl = getLowerRightCoordinate();
		double latitude = (ull.getLatitude() + lrl.getLatitude()) / 2.0;
		double longitude = (ull.getLongitude() + lrl.getLongitude()) / 2.0;
		Coordinate coordinate = new Coordinate(latitude, longitude);
		if (ull.isAltitudeValid() && lrl.isAltitudeValid()) {
			coordinate.setAltitude((ull.getAltitude() + lrl.getAltitude()) / 2.0);
		}
		return coordinate;
	}

	/**
	 * Gets coordinate of this picture.
	 * 
	 * @param pixelInPicture
	 *            corner of the picture corresponding to the coordinate to be retrieved.
	 * @return a coordinate that corresponds to the argument. If the picture has not been geo-referenced 
	 * {@code null} will be returned.
	 */
	public Coordinate getCoordinate(PixelInPicture pixelInPicture) {
		GeoInformation gi = this.getGeoInformation(pixelInPicture);
		return gi != null ? gi.getCoordinate() : null;
	}

	/**
	 * Computes the center coordinate based on the rectangular bounds as
	 * determined using {@link #getCoordinatesAllCorners()}.
	 * 
	 * @return a center coordinate. The element will never be {@code null}.
	 */
	private Coordinate getCenterOfBounds() {
		double minLatitude = Double.MAX_VALUE, maxLatitude = -Double.MAX_VALUE, minLongitude = Double.MAX_VALUE, maxLongitude = -Double.MAX_VALUE;

		for (Coordinate coord : getCoordinatesAllCorners()) {
			minLatitude = Math.min(minLatitude, coord.getLatitude());
			maxLatitude = Math.max(maxLatitude, coord.getLatitude());
			minLongitude = Math.min(minLongitude, coord.getLongitude());
			maxLongitude = Math.max(maxLongitude, coord.getLongitude());
		}

		final double centerLatitude, centerLongitude;

		centerLatitude = minLatitude + ((maxLatitude - minLatitude) / 2.0);
		centerLongitude = minLongitude + ((maxLongitude - minLongitude) / 2.0);

		return new Coordinate(centerLatitude, centerLongitude);
	}

	/**
	 * Returns a collection of coordinates of each corner of the picture.
	 * 
	 * @return geographical coordinates of each corner of the picture, not
	 *         {@code null}. If the picture has not been geo-referenced, then
	 *         the elements will be {@code null}.
	 */
	private List<Coordinate> getCoordinatesAllCorners() {
		List<Coordinate> listOfCoordinates = new ArrayList<Coordinate>();
		listOfCoordinates.add(this.getCoordinate(PixelInPicture.UPPER_LEFT));
		listOfCoordinates.add(this.getCoordinate(PixelInPicture.UPPER_RIGHT));
		listOfCoordinates.add(this.getCoordinate(PixelInPicture.LOWER_LEFT));
		listOfCoordinates.add(this.getCoordinate(PixelInPicture.LOWER_RIGHT));
		return listOfCoordinates;
	}

	/**
	 * Linear scan that returns the first entry for the corner. If a corner is held twice, which
	 * one wins depends on HashMap iteration order.
	 */
	private GeoInformation getGeoInformation(PixelInPicture pixelInPicture) {
		GeoInformation geoInformationTmp = null;
		for (GeoInformation g : geoInformation.values()) {
			if (pixelInPicture.equals(g.getPixelPositionInPicture())) {
				geoInformationTmp = g;
				break;
			}
		}
		return geoInformationTmp;
	}

	/**
	 * Creates a picture-to-world mapping to be used for indoor purposes.
	 * 
	 * @param picture
	 *            the picture to be mapped to world.
	 * @return a valid local-to-world mapping.
	 */
	public static LocalToWorldMapping createLocalToWorldMapping(Picture picture) {
		Coordinate coord = picture.getCenterOfBounds();
		// NOTE: the system should use a sea-level altitude
		coord.setAltitude(0.0);
		return LocalToWorldMapping.createStandardMapping(coord);
	}

	/**
	 * Returns the four corner pixels that must be geo-referenced.
	 * @return never {@code null}.
	 */
	public static EnumSet<PixelInPicture> getRequiredGeoreferencedPixels() {
		return EnumSet.of(PixelInPicture.UPPER_LEFT, PixelInPicture.UPPER_RIGHT, PixelInPicture.LOWER_LEFT, PixelInPicture.LOWER_RIGHT);
	}
	
	@Override
	public PixelToWorldMapping getPixelToGlobalTransform() {
		if(pixelToWorldMapping == null) {
			this.pixelToWorldMapping = new PixelToWorldMapping(this);
		}
		return this.pixelToWorldMapping;
	}
	
	@Override
	public boolean isNormalized() {
		GeoInformation gi00 = getGeoInformation(PixelInPicture.UPPER_LEFT);
		GeoInformation gi01 = getGeoInformation(PixelInPicture.UPPER_RIGHT);
		GeoInformation gi10 = getGeoInformation(PixelInPicture.LOWER_LEFT);
		GeoInformation gi11 = getGeoInformation(PixelInPicture.LOWER_RIGHT);
		return gi00 != null && gi01 != null && gi10 != null && gi11 != null &&
				gi00.getLongitude().equals(gi10.getLongitude()) &&
				gi01.getLongitude().equals(gi11.getLongitude()) &&
				gi00.getLatitude().equals(gi01.getLatitude()) &&
				gi10.getLatitude().equals(gi11.getLatitude());
	}
	
	@Override
	public byte[] getPixelData() {
		// Throws NullPointerException when no file has been set, as with the database
		// constructors.
		return pictureFile.getPicture();
	}
}
