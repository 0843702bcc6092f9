package at.ixdavan.bauinf.db;

import java.io.Serializable;

/**
 * Every instance of this class represents the pixel image file stored in
 * PictureInfo.
 */
public class PictureFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Picture data stream.
	 */
	private byte[] image = null;

	private final Integer pictureFileId;

	/**
	 * row's version column
	 */
	private final Integer pictureVersionNr;

	/**
	 * Either ID may be null; the public constructor passes null for both.
	 */
	protected PictureFile(Integer pictureFileId, Integer pictureVersionNr,
			byte[] picture) {
		this.image = picture;
		this.pictureFileId = pictureFileId;
		this.pictureVersionNr = pictureVersionNr;
	}

	/**
	 * Creates a new PictureFile object with picture information stored as
	 * byte stream
	 * 
	 * @param picture
	 *            The picture byte[] pixel data
	 */
	public PictureFile(byte[] picture) {
		this(null, null, picture);
	}

	/**
	 * Gets the picture file stream.
	 */
	synchronized public byte[] getPicture() {
		return this.image;
	}

	/**
	 * Gets the table ID of this picture File object
	 */
	synchronized public int getId() {
		return this.pictureFileId == null ? 0 : this.pictureFileId;
	}

	/**
	 * Gets the row version number for this picture file row
	 */
	synchronized public int getVersion() {
		return this.pictureVersionNr == null ? 0 : this.pictureVersionNr;
	}
}
