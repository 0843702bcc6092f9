/*
 * Reads a text file that maps pixel positions to latitude and longitude. Lines starting with '#'
 * and blank lines are skipped. Each other line must hold two unsigned integers and two numbers,
 * separated by whitespace. Matching lines become PixelCoordinate objects in file order, and every
 * other line is kept verbatim in unparseableLines.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PixelToCoordMappingFile {
  /**
   * A number needs at least two digits because of the trailing \d+. For example, "5" alone fails
   * while "5.0" or "47.07" matches, so a line like "10 20 47.07 15.43" parses.
   */
  private static final String LINE_PATTERN = "\\s*(\\d+)\\s+(\\d+)\\s+([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)\\s+([-+]?\\d+(?:\\.\\d*)?[eE]?[-+]?\\d+)\\s*";

  /**
   * This list is never cleared, so repeated parse calls keep adding to it.
   */
  private List<String> unparseableLines = new ArrayList<>();

  private final File mappingFile;

  public PixelToCoordMappingFile(File mappingFile) {
    this.mappingFile = mappingFile;
  }

  public List<String> getUnparseableLines() {
    return unparseableLines;
  }

  public List<PixelCoordinate> parse() throws IOException {
    List<PixelCoordinate> result = new ArrayList<>();
    // A single matcher is reused for every line through reset.
    Matcher m = Pattern.compile(LINE_PATTERN).matcher("");

    BufferedReader in = null;
    IOException ioException = null;
    try {
      in = new BufferedReader(new FileReader(mappingFile));
      String line;
      while((line = in.readLine()) != null) {
        // Only a '#' in the first column marks a comment; an indented '#' line lands in
        // unparseableLines.
        if(!line.startsWith("#") && !line.trim().isEmpty()) {
          m.reset(line);
          if(m.matches()) {
            int x = Integer.parseInt(m.group(1));
            int y = Integer.parseInt(m.group(2));
            double latitude = Double.parseDouble(m.group(3));
            double longitude = Double.parseDouble(m.group(4));
            result.add(new PixelCoordinate(x, y, latitude, longitude));
          } else {
            unparseableLines.add(line);
          }
        }
      }
    } catch (IOException e) {
      // The read error is held back until the reader has been closed, then rethrown below.
      ioException = e;
    } finally {
      if(in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // A failure while closing is only printed and does not replace the result.
          e.printStackTrace();
        }
      }
    }
    if(ioException != null) throw ioException;
    return result;
  }

  public static class PixelCoordinate {
    public final int PIXEL_X;
    public final int PIXEL_Y;
    public final double LATITUDE;
    public final double LONGITUDE;

    public PixelCoordinate(int pixelX, int pixelY, double latitude, double longitude) {
      this.PIXEL_X = pixelX;
      this.PIXEL_Y = pixelY;
      this.LATITUDE = latitude;
      this.LONGITUDE = longitude;
    }

    public Vector2D getPixel() {
      return new Vector2D(PIXEL_X, PIXEL_Y);
    }

    public Coordinate getCoordinate() {
      return new Coordinate(LATITUDE, LONGITUDE);
    }
  }
}
