/*
 * Sets up the generic sample parser with a NavPosLLHCmd prototype. It also supplies a header
 * comment naming the seven columns in the same order as the command's data array.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.io.GenericSampleParser;
import at.ixdavan.bauinf.player.TimedDataConsumer;

import java.util.ArrayList;
import java.util.List;

public class UbloxSampleParser extends GenericSampleParser {

public UbloxSampleParser(TimedDataConsumer cons) {
    super(new NavPosLLHCmd(), cons);
  }

  /**
   * Lines written to file befor samples
   */
  public static List<String> getAdditionalLines() {
    List<String> lines = new ArrayList<String>();

    lines.add("# iTOW\tlon\tlat\theightElipsoid\theightMSL\thorizontalAccuracy\tverticalAccuracy");

    return lines;
  }

}
