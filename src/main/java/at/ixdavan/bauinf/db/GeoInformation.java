/*
 * Holds one georeference point for an image: a pixel position tied to a WGS84 longitude and
 * latitude, with optional altitude, local coordinates and pixel sizes. Two enums record where the
 * coordinate sits within the pixel and where the pixel sits in the picture. The database id
 * decides whether the object counts as saved. DbMap keys entries without an id under temporary
 * negative keys. getCoordinate and setCoordinate convert to and from the Coordinate utility type.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.Coordinate;

import java.io.Serializable;
import java.util.Date;

/**
 * class GeoInformation, which should be used to represent the geo information of a visual represantation (such as a map image or a picture).
 */
public class GeoInformation implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * OTHER covers a position away from the four corners; a new object defaults to UPPER_LEFT.
     */
    public enum PixelInPicture {
    	UPPER_LEFT,
    	UPPER_RIGHT,
    	LOWER_LEFT,
    	LOWER_RIGHT,
    	OTHER
    }
    
    /**
     * A new object defaults to CENTER. The setter below skips null, but the five-argument
     * constructor copies its argument as given, null included.
     */
    public enum CoordinateInPixel {
    	UPPER_LEFT,
    	UPPER_RIGHT,
    	LOWER_LEFT,
    	LOWER_RIGHT,
    	CENTER
    }

    /**
     * Link to the owning picture or map version; both stay null until set, and because the setters
     * take int they cannot set null again.
     */
    private Integer pictureVersionId = null;
    private Integer mapVersionId     = null;
    
	/**
	 * With the no-argument constructor, pixel coordinates start at 1, not 0.
	 */
	private Integer pixelCoordinateX = 1;
	private Integer pixelCoordinateY = 1;
	/**
	 * Null in any of these Double fields means the value is not known; getters return it
	 * unchanged.
	 */
	private Double  pixelSizeX = null;
	private Double  pixelSizeY = null;
	private Double  longitude = null;
	private Double  latitude = null;
	private Double  altitude = null;
	private Double  localCoordinateX = null;
	private Double  localCoordinateY = null;
	private Double  localCoordinateZ = null;
	private GeoInformation.CoordinateInPixel coordinatePositionsInPixel = GeoInformation.CoordinateInPixel.CENTER;

	private GeoInformation.PixelInPicture pixelPositionInPicture = GeoInformation.PixelInPicture.UPPER_LEFT;

    /**
     * Null or below 1 means not yet stored; see existsInDatabase.
     */
    private Integer geoInfoId = null;
    private Date timestamp = null;
   
    
    /* This constructor only provides a convenience for the creation of a GeoInformation instance */
    public GeoInformation() {}
   
    /**
	 * Constructor
	 * @param coordinate coordinate in world coordinates (WGS84)
	 * @param pixelCoordinateX pixel x coordinate
	 * @param pixelCoordinateY pixel y coordinate
	 */
    public GeoInformation(Coordinate coordinate, int pixelCoordinateX, int pixelCoordinateY, CoordinateInPixel coordinatePositionsInPixel, PixelInPicture pixelPositionInPicture){
    	// Altitude is not taken from the coordinate here, so it stays null until setRealAltitude
    	// is called; a null coordinate throws.
    	this.longitude = coordinate.getLongitude();
    	this.latitude = coordinate.getLatitude();
    	this.pixelCoordinateX = pixelCoordinateX;
    	this.pixelCoordinateY = pixelCoordinateY;
    	this.coordinatePositionsInPixel = coordinatePositionsInPixel;
    	this.pixelPositionInPicture = pixelPositionInPicture;
    }

    
    public void setPictureVersionId(int id)	{ this.pictureVersionId = id; }
    public void setMapVersionId(int id)		{ this.mapVersionId 	= id; }
    public void setPixelSizeX(Double x)		{ this.pixelSizeX = x; 		}
	public void setPixelSizeY(Double y)		{ this.pixelSizeY = y; 		}
	public void setLongitude(Double lon)	{ this.longitude = lon; 	}
	public void setLatitude(Double lat)		{ this.latitude = lat; 		}
	/**
	 * The value is read back through getAltitude and by getCoordinate.
	 */
	public void setRealAltitude(Double alt)	{ this.altitude	= alt; 		}
	public void setLocalCoordinateX(Double x) { this.localCoordinateX = x; }
	public void setLocalCoordinateY(Double y) { this.localCoordinateY = y; }
	public void setLocalCoordinateZ(Double z) { this.localCoordinateZ = z; }
	public void setPixelCoordinateX(int x) { this.pixelCoordinateX = x; }
	public void setPixelCoordinateY(int y) { this.pixelCoordinateY = y; }

	/**
	 * Ignoring null keeps the current or default value, so after this setter the field cannot
	 * become null.
	 */
	public void setCoordinatePositionsInPixel(GeoInformation.CoordinateInPixel coordinatePositionsInPixel) {
		if(coordinatePositionsInPixel != null) {
			this.coordinatePositionsInPixel = coordinatePositionsInPixel;
		}
	}

	public void setPixelPositionInPicture(GeoInformation.PixelInPicture pixelPositionInPicture) {
		if(pixelPositionInPicture != null) {
			this.pixelPositionInPicture = pixelPositionInPicture;
		}
	}

	public void setTimestamp(Date timestamp)	{ this.timestamp = timestamp; }
    
    /**
     * Assign a database id to the GeoInformation object.
     * A GeoInformation without a database id (or an id below 1) is not yet saved in the database.
     */
    public void setId(Integer id) { this.geoInfoId = id; } 
    public Integer   getId()             { return this.geoInfoId; }

    public Integer getPictureVersionId()	{ return this.pictureVersionId; }
    public Integer getMapVersionId()		{ return this.mapVersionId; }
    public Double getPixelSizeX() 			{ return this.pixelSizeX; }
    public Double getPixelSizeY() 			{ return this.pixelSizeY; }
	public Double getLongitude() 			{ return this.longitude; }
	public Double getLatitude()  			{ return this.latitude; }
	public Double getAltitude() 			{ return this.altitude; }
	
	public Double getLocalCoordinateX()		{ return this.localCoordinateX; }
	public Double getLocalCoordinateY()		{ return this.localCoordinateY; }
	public Double getLocalCoordinateZ()		{ return this.localCoordinateZ; }
	
	/**
	 * Builds a new Coordinate on each call with latitude passed first; altitude is set only when
	 * known, so callers changing the result do not change this object.
	 */
	public Coordinate getCoordinate() {
		Coordinate coordinate;
		coordinate = new Coordinate(this.latitude, this.longitude);
		if(this.altitude != null) {
			coordinate.setAltitude(this.altitude);
		}
		return coordinate;
	}
	
	public Integer getPixelCoordinateX()	{ return this.pixelCoordinateX; }
	public Integer getPixelCoordinateY()	{ return this.pixelCoordinateY; }
    public GeoInformation.CoordinateInPixel getCoordinatePositionsInPixel()	{ return this.coordinatePositionsInPixel; }
    public GeoInformation.PixelInPicture getPixelPositionInPicture()	{ return this.pixelPositionInPicture; }

	public Date getTimestamp()	{ return this.timestamp; }
    

	/**
	 * Returns whether this GeoInformation exists/is saved in the database
	 * 
	 * @return boolean if exists/is already saved in database (or not)
	 */
	public boolean existsInDatabase() {
		boolean result = false;
		// Example: an id of 5 gives true, while null, 0 or -1 gives false.
		if (this.geoInfoId != null && this.geoInfoId >= 1) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Copies only longitude and latitude; altitude keeps its old value even if the given
	 * coordinate carries one.
	 */
	public void setCoordinate(Coordinate coordinate) {
		this.longitude = coordinate.getLongitude();
		this.latitude = coordinate.getLatitude();
	}
	
	/**
	 * Returns a string representation of the geoInformation object
	 */
	@Override
	public String toString() {
		// Leaves out altitude, local Z, pixel sizes, ids, timestamp and both enums; null fields
		// print as the word null.
		return new StringBuilder(256)
		.append("px: (").append(this.pixelCoordinateX).append(", ").append(this.pixelCoordinateY)
		.append(") geo: (").append(this.latitude).append(", ").append(this.longitude)
		.append(") local: (").append(this.localCoordinateX).append(", ").append(this.localCoordinateY).append(")")
		.toString();
	}


}
