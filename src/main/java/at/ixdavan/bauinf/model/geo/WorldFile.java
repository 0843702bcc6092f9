/*
 * Immutable holder for six world-file parameters: the pixel sizes, two rotation terms and the
 * upper-left longitude/latitude. toString writes them one per line in this order: x size, row
 * rotation, column rotation, y size, longitude, latitude.
 */
package at.ixdavan.bauinf.model.geo;

public class WorldFile {
    private final double pixelSizeX;
    private final double rowRotation;
    private final double upperLeftLon;
    private final double pixelSizeY;
    private final double columnRotation;
    private final double upperLeftLat;

    public WorldFile(double pixelSizeX, double rowRotation, double upperLeftLon, double pixelSizeY, double columnRotation, double upperLeftLat) {
        this.pixelSizeX = pixelSizeX;
        this.rowRotation = rowRotation;
        this.upperLeftLon = upperLeftLon;
        this.pixelSizeY = pixelSizeY;
        this.columnRotation = columnRotation;
        this.upperLeftLat = upperLeftLat;
    }

    @Override
    public String toString() {
        return pixelSizeX +
                "\n" + rowRotation +
                "\n" + columnRotation +
                "\n" + pixelSizeY +
                "\n" + upperLeftLon +
                "\n" + upperLeftLat;
    }
}
