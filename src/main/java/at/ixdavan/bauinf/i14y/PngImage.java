package at.ixdavan.bauinf.i14y;

import java.io.InputStream;

public interface PngImage {

	int getHeight();

	int getWidth();
	
	/**
	 * Get the lossless PNG encoded image.
	 * @return lossless PNG encoded image.
	 */
	byte[] getBytes();
	
	/**
	 * Returns the underlying platform image object, without a fixed type.
	 */
	Object getPlatformImplementation();
	
	/**
	 * Factory method called on a prototype instance; it creates a new image from PNG data.
	 */
	PngImage create(byte[] pngBytes);

	PngImage create(InputStream pngInputStream);

}
