/*
 * Loads a PNG and its world file into a geo-referenced Picture, and saves a GeoImage as PNG bytes
 * plus a world file. The constructor reads the whole PNG and decodes it only to learn its pixel
 * width and height. It then turns the six world-file values into four corner entries.
 * createWorldFileContent writes those six values in the order createCoordinates reads them, so a
 * saved pair can be loaded back. createMatchingWorldFile derives the world-file name for an image.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.i14y.PngImage;
import at.ixdavan.bauinf.i14y.PngImageFactory;
import at.ixdavan.bauinf.model.geo.GeoImage;
import at.ixdavan.bauinf.utils.Coordinate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PngWorldFile {
    public static final String WORLDFILE_EXTENSION = "pgw";

    private final File pngFile;
    private final File worldFile;
    private Picture picture;

    public PngWorldFile(File png, File pgw) throws IOException {
        this.pngFile = png;
        this.worldFile = pgw;

        PictureFile pictureFile = createPictureFile(png);

        PngImage image = PngImageFactory.create(pictureFile.getPicture());
        ArrayList<GeoInformation> geoInfo = createCoordinates(pgw, image.getWidth(), image.getHeight());
        this.picture = new Picture(pictureFile, png.getName(), "", geoInfo);
    }

    /**
     * Both outputs are opened before anything is written; the finally block closes the PNG stream
     * and then the world-file writer.
     */
    public static void savePngWorldFile(GeoImage geoImage, File pngFile, File worldFile) throws IOException {
        FileOutputStream imageOutputStream = new FileOutputStream(pngFile);
        String worldInfo = createWorldFileContent(geoImage);
        FileWriter worldFileWriter = new FileWriter(worldFile);
        // write files
        try {
            imageOutputStream.write(geoImage.getPixelData());
            worldFileWriter.write(worldInfo);
        } finally {
            imageOutputStream.close();
            worldFileWriter.close();
        }
    }

    public File getWorldFile() {
        return this.worldFile;
    }

    public File getImageFile() {
        return this.pngFile;
    }

    public Picture getPicture() {
        return this.picture;
    }

    /**
     * Making the path absolute gives getParentFile a directory to return. The last three
     * characters of the name are replaced, so "map.png" becomes "map.pgw"; a name shorter than
     * three characters throws.
     */
    public static File createMatchingWorldFile(File image) {
        if (!image.isAbsolute()) {
            image = image.getAbsoluteFile();
        }
        String fileName = image.getName();
        String worldFileName = fileName.substring(0, fileName.length() - 3);
        File imageDirectory = image.getParentFile();
        return new File(imageDirectory, worldFileName + WORLDFILE_EXTENSION);
    }

    /**
     * Sizes the buffer from File.length(). A read may return fewer bytes than asked, so the loop
     * continues from the new offset until the buffer is full or the stream ends.
     */
    private static PictureFile createPictureFile(File imageFile) throws IOException {
        InputStream in = new FileInputStream(imageFile);
        int length = (int) imageFile.length();
        byte[] pictureBuffer = new byte[length];
        int offset = 0;
        try {
            while (offset < length) {
                int read = in.read(pictureBuffer, offset, length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        } finally {
            in.close();
        }
        // A stream that ends early would leave zero bytes at the tail, so a short read becomes an
        // IOException.
        if (offset < length) {
            throw new IOException("Could not completely read file " + imageFile.getName());
        }
        return new PictureFile(pictureBuffer);
    }

    /**
     * Returns the corners in the order upper left, upper right, lower left, lower right. Each
     * holds its pixel index, both pixel sizes and a Coordinate built from the Y value first, then
     * the X value.
     */
    private static ArrayList<GeoInformation> createCoordinates(File worldFile, int pixelWidth, int pixelHeight) throws IOException {
        ArrayList<GeoInformation> coordinateList = new ArrayList<GeoInformation>();
        BufferedReader reader = null;
        try {
            double pixelSizeX, rotationY, rotationX, pixelSizeY, upperLeftX, upperLeftY;
            // A missing line makes readLine return null, and a non-numeric line fails to parse;
            // both throw RuntimeExceptions, reported here as one IOException.
            try {
                reader = new BufferedReader(new FileReader(worldFile));
                pixelSizeX = Double.valueOf(reader.readLine());
                rotationY = Double.valueOf(reader.readLine());
                rotationX = Double.valueOf(reader.readLine());
                pixelSizeY = Double.valueOf(reader.readLine());
                upperLeftX = Double.valueOf(reader.readLine());
                upperLeftY = Double.valueOf(reader.readLine());
            } catch (RuntimeException ex) {
                throw new IOException("world file is invalid");
            }
            // Corners come from the pixel sizes alone, so only unrotated images are accepted.
            if (rotationY != 0 || rotationX != 0) {
                throw new IOException("unsupported world file (rotation is not supported)");
            }
            // Spans cover width-1 and height-1 steps because the corners are the first and last
            // pixel. Example: width 101, pixelSizeX 0.01 and upperLeftX 10 give xSize 1.0 and endX
            // 11.0; height 51, pixelSizeY -0.01 and upperLeftY 48 give ySize -0.5 and endY 47.5.
            double xSize = pixelSizeX * (pixelWidth - 1.0);
            double ySize = pixelSizeY * (pixelHeight - 1.0);
            double startX = upperLeftX;
            double startY = upperLeftY;
            // A negative X span is flipped so the right edge always has the larger X, while the Y
            // span keeps its sign.
            double endX = xSize < 0 ? startX + (-1.0 * xSize) : startX + xSize;
            double endY = startY + ySize;
            Coordinate topLeft = new Coordinate(startY, startX);
            Coordinate bottomRight = new Coordinate(endY, endX);
            Coordinate topRight = new Coordinate(startY, endX);
            Coordinate bottomLeft = new Coordinate(endY, startX);

            GeoInformation topLeftInfo = new GeoInformation();
            topLeftInfo.setPixelPositionInPicture(GeoInformation.PixelInPicture.UPPER_LEFT);
            topLeftInfo.setPixelCoordinateX(0);
            topLeftInfo.setPixelCoordinateY(0);
            topLeftInfo.setPixelSizeX(pixelSizeX);
            topLeftInfo.setPixelSizeY(pixelSizeY);
            topLeftInfo.setCoordinate(topLeft);
            GeoInformation bottomRightInfo = new GeoInformation();
            bottomRightInfo.setPixelPositionInPicture(GeoInformation.PixelInPicture.LOWER_RIGHT);
            bottomRightInfo.setPixelCoordinateX(pixelWidth - 1);
            bottomRightInfo.setPixelCoordinateY(pixelHeight - 1);
            bottomRightInfo.setPixelSizeX(pixelSizeX);
            bottomRightInfo.setPixelSizeY(pixelSizeY);
            bottomRightInfo.setCoordinate(bottomRight);
            GeoInformation topRightInfo = new GeoInformation();
            topRightInfo.setPixelPositionInPicture(GeoInformation.PixelInPicture.UPPER_RIGHT);
            topRightInfo.setPixelCoordinateX(pixelWidth - 1);
            topRightInfo.setPixelCoordinateY(0);
            topRightInfo.setPixelSizeX(pixelSizeX);
            topRightInfo.setPixelSizeY(pixelSizeY);
            topRightInfo.setCoordinate(topRight);
            GeoInformation bottomLeftInfo = new GeoInformation();
            bottomLeftInfo.setPixelPositionInPicture(GeoInformation.PixelInPicture.LOWER_LEFT);
            bottomLeftInfo.setPixelCoordinateX(0);
            bottomLeftInfo.setPixelCoordinateY(pixelHeight - 1);
            bottomLeftInfo.setPixelSizeX(pixelSizeX);
            bottomLeftInfo.setPixelSizeY(pixelSizeY);
            bottomLeftInfo.setCoordinate(bottomLeft);
            coordinateList.add(topLeftInfo);
            coordinateList.add(topRightInfo);
            coordinateList.add(bottomLeftInfo);
            coordinateList.add(bottomRightInfo);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return coordinateList;
    }

    private static String createWorldFileContent(GeoImage geoImage) {
        StringBuilder result = new StringBuilder();
        int height = geoImage.getImageHeight();
        int width = geoImage.getImageWidth();

        Coordinate topLeftCorner = geoImage.getUpperLeftCoordinate();
        Coordinate bottomRightCorner = geoImage.getLowerRightCoordinate();
        double correctionWest = 0.0;
        // A span that wraps across longitude 180 gets 360 added: upper left 170 and lower right
        // -170 give -170 - 170 + 360 = 20 degrees instead of -340.
        if (bottomRightCorner.getLongitude() < topLeftCorner.getLongitude() && bottomRightCorner.getLongitude() < 0 && topLeftCorner.getLongitude() >= 0) {
            correctionWest = 360;
        }

        double xDimension = (bottomRightCorner.getLongitude() - topLeftCorner.getLongitude() + correctionWest) / (double) (width - 1);
        double yDimension = (bottomRightCorner.getLatitude() - topLeftCorner.getLatitude()) / (height - 1.0);

        // The text is xDimension, two zero rotations, yDimension, then the upper-left longitude
        // and latitude, joined by the platform line separator with none after the last value.
        double rotation = 0;

        // return file content
        return result.append(xDimension).append(System.getProperty("line.separator")).append(rotation)
                .append(System.getProperty("line.separator")).append(rotation).append(System.getProperty("line.separator"))
                .append(yDimension).append(System.getProperty("line.separator")).append(topLeftCorner.getLongitude())
                .append(System.getProperty("line.separator")).append(topLeftCorner.getLatitude()).toString();
    }
}
