/*
 * Turns text lines of NMEA sentences into TimedData objects stamped with milliseconds of the day.
 * A line containing '/' is read as several GSV packets joined together; any other line is split
 * and parsed as one sentence. Elements that fail a per-type validity check are dropped. The time
 * comes from the last GGA, RMC or GLL element seen, and other element types reuse that stored
 * time, so lines must be fed in recorded order. Before any timed element has been seen, the time
 * is 0.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.nmeagps.GGAElement;
import at.ixdavan.bauinf.sensor.nmeagps.GLLElement;
import at.ixdavan.bauinf.sensor.nmeagps.GSAElement;
import at.ixdavan.bauinf.sensor.nmeagps.GSVElement;
import at.ixdavan.bauinf.sensor.nmeagps.NMEACommand;
import at.ixdavan.bauinf.sensor.nmeagps.NMEAElement;
import at.ixdavan.bauinf.sensor.nmeagps.RMCElement;

import org.apache.log4j.Logger;

public class NMEASampleParser implements TimedDataParser {

  private static final Logger log = Logger.getLogger(NMEASampleParser.class);
  /**
   * Shared between calls: set by GGA, RMC and GLL elements and reused for every other element
   * type.
   */
  private double lastKnownUtcTime = 0.0;
  private final TimedDataConsumer consumer;
  private boolean oldVersion;

    public NMEASampleParser(TimedDataConsumer consumer, boolean oldVersion) {
        this.consumer = consumer;
        this.oldVersion = oldVersion;
    }

    /**
     * Parse the <code>line</code> containing a single NMEA Element message and
     * return the result as a TimedData object, null if no message found. Message
     * with status void are dropped (return null).
     */
    public TimedData parseLine(String line) {
      // Lines starting with '#' count as comments; empty lines are skipped
      // as well.
      if (line.length() == 0 || line.charAt(0) == '#') {
        return null;
      } else {
        NMEAElement e = null;
        // A '/' marks a group of GSV packets written on one line, which must be merged into a
        // single element.
        if (line.indexOf("/") == -1) {
          String[] elements = NMEACommand.splitAndInsertNaNs(line);
          e = NMEACommand.parseLine(elements, line, oldVersion);
        } else {
          e = parseGSVElement(line);
        }
        // A null element from parsing means the line was not recognised, so nothing is returned.
        if (e != null) {
          if(checkElementValid(e)) {
            return createTimedData(e);
          }
        }
        return null;
      }
    }

    /**
     * Check if the element is valid e.g. the satelite detection has not expired.
     */
    private boolean checkElementValid(NMEAElement e) {
      // GLL and RMC elements are kept only when their status is "A".
      if (e instanceof GLLElement) {
        GLLElement gllE = (GLLElement) e;
        if (gllE.STATUS.equals("A")) {
          return true;
        } else {
          return false;
        }
      } else if (e instanceof GSAElement) {
        GSAElement gsaE = (GSAElement) e;
        // GSA is kept only when the first channel holds a value, since missing fields are filled
        // with NaN when the line is split.
        if (!Double.isNaN(gsaE.SATELLITE_ON_CHANNEL_1)) {
          return true;
        } else {
          return false;
        }
      } else if (e instanceof GSVElement) {
        GSVElement gsvE = (GSVElement) e;
        // A GSV element with zero satellites carries nothing and is dropped.
        if (gsvE.getNrOfSatellites() != 0) {
          return true;
        } else {
          return false;
        }
      } else if (e instanceof RMCElement) {
        RMCElement rmcE = (RMCElement) e;
        if (rmcE.STATUS.equals("A")) {
          return true;
        } else {
          return false;
        }
      } else if(e instanceof GGAElement) {
        GGAElement ggaE = (GGAElement) e;
        // GGA is dropped when either coordinate is NaN.
        if(Double.isNaN(ggaE.LONGITUDE)
           || Double.isNaN(ggaE.LATITUDE)) {
          return false;
        }
      }
      // Any other element type, and a GGA with both coordinates, passes.
      return true;
    }

    /**
     * Method to create a TimedData object and to return it.
     */
    private TimedData createTimedData(NMEAElement e) {
      if (e instanceof GGAElement) {
        GGAElement ggaE = (GGAElement) e;
        lastKnownUtcTime = ggaE.UTC_TIME;
      } else if (e instanceof RMCElement) {
        RMCElement rmcE = (RMCElement) e;
        lastKnownUtcTime = rmcE.UTC_TIME;
      } else if (e instanceof GLLElement) {
        GLLElement gllE = (GLLElement) e;
        lastKnownUtcTime = gllE.UTC_TIME;
      }
      // Example: UTC 123456.789 becomes 789 + 56*1000 + 34*60000 + 12*3600000 = 45296789 ms.
      long ms = utcHoursToMilliseconds(lastKnownUtcTime);
      NMEACommand nc = new NMEACommand();
      nc.setData(e);
      return new TimedData(ms, nc, consumer);
    }

    private GSVElement parseGSVElement(String nmealine) {
      String[] packets = nmealine.split("/");
      // The first packet decides the element; the full line is passed on as the raw text.
      GSVElement gsv = (GSVElement) NMEACommand.parseLine(NMEACommand.splitAndInsertNaNs(packets[0]), nmealine, oldVersion);
      if (gsv != null) {
        // The remaining packets are appended to the same element in line order; if the first
        // packet did not parse, they are ignored.
        for (int i = 1; i < packets.length; i++) {
          gsv.addNewPacket(NMEACommand.splitAndInsertNaNs(packets[i]), nmealine);
        }
      }
      return gsv;
    }

    /**
     * Will return milliseconds of the Day.
     */
    private long utcHoursToMilliseconds(double utc) {

        // The whole part is read as hhmmss: each step peels off two digits, first seconds, then
        // minutes, leaving hours.
        int time = (int) Math.floor(utc);
        int secs = time % 100;
        time = (time - secs) / 100;
        int mins = time % 100;
        time = (time - mins) / 100;


        // The fractional seconds are truncated to whole milliseconds, and time%100 keeps only the
        // last two digits of the hours.
        return (int)((utc-(int)Math.floor(utc))*1000)+secs*1000+mins*1000*60+time%100*1000*60*60;
    }

  
}
