/*
 * Reads a UBX position frame from a stream and checks its checksum and horizontal accuracy. It
 * keeps time, longitude, latitude, both heights and both accuracies in a seven-slot array indexed
 * by the public constants. execute marks the command invalid first, and only a frame that passes
 * both checks replaces data and sets it valid. The same array is the file row format:
 * commandToFileFormat returns it, and fileToCommandFormat builds a valid command from it. The
 * getters read data directly, so they need a successful parse or load first.
 */
package at.ixdavan.bauinf.sensor.ublox;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;
import at.ixdavan.bauinf.sensor.TimestampedGpsData;
import at.ixdavan.bauinf.utils.Coordinate;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public class NavPosLLHCmd extends Command implements CommandConverter,
    TimestampedGpsData {

  /**
   * Upper limit in meters for hAcc; a sample with a larger estimate is rejected.
   */
  public static final int MAX_HORIZONTAL_ACCURACY_FOR_VALID_DATA = 100;

  public enum ParseFlag {
    /**
     * NavPosLLH data read successfully
     */
    OK,
    /**
     * data read, but checksum did not match
     */
    CHECKSUM_ERROR,
    /**
     * data read, but horizontal accuracy too low
     */
    LOW_HORIZONTAL_ACCURACY
  }

  /**
   * Result of the last frame parsed; it stays unchanged when no frame is read.
   */
  private ParseFlag flag = ParseFlag.OK;

  /* UBX message class */
  private static final int CLASS_ID = 1;
  /* 2 = NavPOSLLH */
  private static final int MESSAGE_ID = 2;
  private static final int CHECKSUM_LENGTH = 2;

  private static final int NUM_OF_DOUBLE_VALUES = 7;

  /**
   * Turns the frame's 1e-7 degree integers into degrees, e.g. 163456789 becomes 16.3456789.
   */
  public static final double LL_FRAME_TO_DEC_FACTOR = 0.0000001;
  public static final double MILLIMETER_TO_METER_FACTOR = 0.001;

  private static final Logger log = Logger.getLogger(NavPosLLHCmd.class);

  public static final int TIME = 0;
  public static final int LON = 1;
  public static final int LAT = 2;
  public static final int HEIGHT_ELLIPSOID = 3;
  public static final int HEIGHT_SEA_LEVEL = 4;
  public static final int ACCURACY_HORIZONTAL = 5;
  public static final int ACCURACY_VERTICAL = 6;

  /* header */
  private static final int[] PREAMBLE = new int[] {
      181,
      98
  };

  /* this data has a length of 28 bytes */
  private static final int PAYLOAD_LENGTH = 28;
  private static final int[] PAYLOAD_LENGTH_FIELD = new int[] {
      (PAYLOAD_LENGTH & 0xff), (PAYLOAD_LENGTH >> 8) // len is unsigned, little endian
  };
  /**
   * Six bytes the stream is scanned for, which makes MESSAGE_LENGTH 6 + 28 + 2 = 36 bytes.
   */
  private static final int[] HEADER = new int[] {
      PREAMBLE[0], PREAMBLE[1], CLASS_ID, MESSAGE_ID,
      PAYLOAD_LENGTH_FIELD[0], PAYLOAD_LENGTH_FIELD[1]
  };

  private static final int MESSAGE_LENGTH = HEADER.length + PAYLOAD_LENGTH + CHECKSUM_LENGTH;
  private static final int PAYLOAD_START_IDX = HEADER.length;
  private double[] data = null;

  @Override
  public Command getInstance() {
    return new NavPosLLHCmd();
  }

  /**
   * in seconds
   */
  @Override
  public double getTime() {
    return data[TIME];
  }

  /**
   * Returns the flag from the last parsed frame; it is reset to OK on a later success.
   */
  public ParseFlag executeVerbose(OutputStream os, InputStream is) {
    execute(os, is);
    return flag;
  }

  @Override
  public void execute(OutputStream os, InputStream is) {
    setValid(false);

    // A null result means no frame was read; flag and data then keep their earlier values.
    int[] responseFromSerialPort = super.executeContinous(is, HEADER, MESSAGE_LENGTH);

    if (responseFromSerialPort != null) {
      // payload followed by the two checksum bytes
      ByteBuffer payloadBuffer = ByteBuffer.allocate(PAYLOAD_LENGTH + CHECKSUM_LENGTH);
      // Copies the 28 payload bytes and the 2 checksum bytes that follow the header, narrowing
      // each int to a byte.
      for (int i = 0; i < payloadBuffer.capacity(); i++) {
        payloadBuffer.put((byte) responseFromSerialPort[PAYLOAD_START_IDX+i]);
      }
      payloadBuffer.flip();
      payloadBuffer.order(ByteOrder.LITTLE_ENDIAN);

      // iTOW and both accuracies are unsigned, so the mask keeps values above 2^31 positive. iTOW
      // is in milliseconds, e.g. 345600000 becomes 345600.0 seconds.
      double iTOW = (payloadBuffer.getInt() & 0x00FFFFFFFFl) / 1000.0;
      double lon = payloadBuffer.getInt() * LL_FRAME_TO_DEC_FACTOR;
      double lat = payloadBuffer.getInt() * LL_FRAME_TO_DEC_FACTOR;
      double hEllipsoid = payloadBuffer.getInt() * MILLIMETER_TO_METER_FACTOR;
      double hMSL = payloadBuffer.getInt() * MILLIMETER_TO_METER_FACTOR;
      double hAcc = (payloadBuffer.getInt() & 0x00FFFFFFFFl) * MILLIMETER_TO_METER_FACTOR;
      double vAcc = (payloadBuffer.getInt() & 0x00FFFFFFFFl) * MILLIMETER_TO_METER_FACTOR;
      double[] temp = new double[NUM_OF_DOUBLE_VALUES];
      temp[TIME] = iTOW;
      temp[LON] = lon;
      temp[LAT] = lat;
      temp[HEIGHT_ELLIPSOID] = hEllipsoid;
      temp[HEIGHT_SEA_LEVEL] = hMSL;
      temp[ACCURACY_HORIZONTAL] = hAcc;
      temp[ACCURACY_VERTICAL] = vAcc;

      int cks1 = payloadBuffer.get() & 0x000000FF;
      int cks2 = payloadBuffer.get() & 0x000000FF;

      // The checksum covers class, id, length and payload, which is 36 - 2 - 2 = 32 bytes starting
      // after the preamble.
      int payloadLength = MESSAGE_LENGTH - PREAMBLE.length - CHECKSUM_LENGTH;

      if (!isChecksumOk(responseFromSerialPort, PREAMBLE.length, payloadLength, cks1, cks2)) {
        flag = ParseFlag.CHECKSUM_ERROR;
        if (log.isDebugEnabled()) {
          String logmsg = "invalid checksum 0x" + Integer.toHexString(cks1) + " 0x"
                          + Integer.toHexString(cks2);
          logmsg += " data (" + payloadLength + " bytes): ";
          for (int i = PREAMBLE.length; i < PREAMBLE.length + payloadLength; ++i) {
            String hexstring = Integer.toHexString(responseFromSerialPort[i]);
            if (hexstring.length() == 1) {
              logmsg += "0";
            }
            logmsg += hexstring + " ";
          }
          log.debug(logmsg);
        }
      } else if (hAcc <= MAX_HORIZONTAL_ACCURACY_FOR_VALID_DATA) {
        // A frame is accepted only when hAcc is at most 100 m.
        this.data = temp;
        flag = ParseFlag.OK;
        setValid(true);
      } else {
        flag = ParseFlag.LOW_HORIZONTAL_ACCURACY;
        if (log.isDebugEnabled()) {
          // data is set only long enough for getCoordinate to build the log line, then cleared to
          // null. With debug logging off, data keeps its earlier value.
          this.data = temp;
          log.debug(
              "invalidate sample, hAcc too high: " +
              temp[ACCURACY_HORIZONTAL] + " " + getCoordinate().toLatLonString());
          this.data = null;
        }
      }
    }
  }

  /**
   * Builds a new valid command from a stored row by copying its seven values; a row of any other
   * length yields null.
   */
  public NavPosLLHCmd fileToCommandFormat(double[] ltLonHorAcc) {
    if (ltLonHorAcc.length == NUM_OF_DOUBLE_VALUES) {
      NavPosLLHCmd cmd = new NavPosLLHCmd();
      cmd.data = new double[NUM_OF_DOUBLE_VALUES];
      System.arraycopy(ltLonHorAcc, 0, cmd.data, 0, NUM_OF_DOUBLE_VALUES);
      cmd.setValid(true);
      return cmd;
    } else {
      return null;
    }
  }

  /**
   * Returns the command's own array rather than a copy.
   */
  public static final double[] commandToFileFormat(NavPosLLHCmd cmd) {
    return cmd.data;
  }

  /**
   * Keeps two running sums over the range: ck_a adds each byte and ck_b adds each new ck_a, both
   * wrapping at 256. Both must equal the received bytes.
   */
  private boolean isChecksumOk(int[] responseFromSerialPort, int start, int length, int cks1, int cks2) {

    int ck_a = 0;
    int ck_b = 0;
    for (int i = 0; i < length; i++) {
      // add sum and mask
      ck_a = (ck_a + responseFromSerialPort[start + i]) & 0xFF;
      // add range sum and mask
      ck_b = (ck_b + ck_a) & 0xFF;
    }
    return (ck_a == cks1 && ck_b == cks2);
  }

  /**
   * @return Horizontal Accuracy Estimate in meters (&plusmn; 1 sigma)
   */
  public double getHorizontalAccuracy() {
    return data[ACCURACY_HORIZONTAL];
  }

  /**
   * @return Latitude (degrees)
   */
  @Override
  public double getLatitude() {
    return data[LAT];
  }

  /**
   * @return Longitude (degrees)
   */
  @Override
  public double getLongitude() {
    return data[LON];
  }

  /**
   * @return Coordinate containing lon, lat, and height above mean sea level
   */
  public Coordinate getCoordinate() {
    return new Coordinate(data[LAT], data[LON], data[HEIGHT_SEA_LEVEL]);
  }
}
