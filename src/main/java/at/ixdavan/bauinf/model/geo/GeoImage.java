/*
 * Read-only view of a georeferenced raster: pixel size, two corner coordinates, raw pixel bytes
 * and its pixel-to-world mapping.
 */
package at.ixdavan.bauinf.model.geo;

import at.ixdavan.bauinf.utils.Coordinate;

public interface GeoImage {
    int getImageHeight();

    int getImageWidth();

    Coordinate getUpperLeftCoordinate();

    Coordinate getLowerRightCoordinate();

    boolean isNormalized();

    PixelToWorldMapping getPixelToGlobalTransform();

    byte[] getPixelData();
}
