package at.ixdavan.bauinf.sensor.nmeagps;

import at.ixdavan.bauinf.sensor.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class NMEACommand extends Command {

	private static final int MAX_LINE_LENGTH = 500;
	private static final int END_OF_STREAM = -1;
	private static final int LINE_FEED = '\n';
	private static final int CARRIAGE_RETURN = '\r';
	private NMEAElement elem = null;
	
	private static final Logger log = Logger.getLogger(NMEACommand.class);
	
	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.Command#getInstance()
	 */
	@Override
	public Command getInstance() 
	{
		return new NMEACommand();
	}

	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.Command#getTime()
	 */
	@Override
	public double getTime() 
	{
		return elem.getTimestamp();
	}

	/* (non-Javadoc)
	 * @see at.ixdavan.bauinf.sensor.Command#execute(java.io.OutputStream, java.io.InputStream)
	 */
	@Override
	public void execute(OutputStream output, InputStream input)
	{
		setValid(false);
		
		//read first line of data
		String tLine = readLine(input);
		
		if (tLine == null) return;
		// Lines containing $PSRFTXT are skipped and the command stays invalid.
		if (tLine.contains("$PSRFTXT")) return;
		
		//split data, handling coords as decimal data
		String[] tNMEAElement = splitAndInsertNaNs(tLine);
		//parse data
		this.elem = parseLine(tNMEAElement, tLine, true);
		if (elem == null) return;
		
		//read more data if necessary for elements
		checkAndReadMoreInfo(input);
		// Validity is decided after the remaining GSV packets are read, so a partly read message
		// counts by its first packet.
		setValid(checkElementValid());
	}

	/**
	 * checks if this NMEA element is valid, depending on its type.
	 *
	 * @return  true if the element is valid
	 */
	private boolean checkElementValid()
	{
		if (elem instanceof GLLElement)
		{
		    return ((GLLElement)elem).STATUS.equals("A");
		}
		else if (elem instanceof GSAElement)
		{
			// GSA counts as valid only when channel 1 reports a satellite.
			return !Double.isNaN(((GSAElement)elem).SATELLITE_ON_CHANNEL_1);
		}
		else if (elem instanceof GSVElement)
		{
			//TODO check the correct value here
			return  ((GSVElement)elem).getNrOfSatellites() != 0;
		}
		else if (elem instanceof RMCElement)
		{
		    //ignore all invalid
			return ((RMCElement)elem).STATUS.equals("A");
		}
		else if (elem instanceof GGAElement)
		{
			// GGA counts as valid only when both coordinates were present.
			return !(Double.isNaN(((GGAElement)elem).LONGITUDE)
				  || Double.isNaN(((GGAElement)elem).LATITUDE));
		}
		else
			return true;
	}
	
	/**
	 * checks and reads more info from the stream, if the element needs more data to be complete.
	 *
	 * @param input  stream to read from
	 * @return  true if needed data was found
	 */
	private boolean checkAndReadMoreInfo(InputStream input) 
	{
		while (elem.needsMoreInfo())
		{
			String tLine = readLine(input);
			// check NULL
			if (tLine == null) return false;
			String[] tNMEAElement = splitAndInsertNaNs(tLine);
			//TODO  make sure original string is delivered in same format
			elem.addNewPacket(tNMEAElement, tLine);
		}
		return true;
	}
	
	public void setData(NMEAElement data)
	{
		this.elem = data;
		setValid(this.elem != null);
	}
	
	public NMEAElement getDataElement()
	{
		return this.elem;
	}
	
	/**
	 * Unknown sentence types give null, which leaves the command invalid.
	 */
	public static NMEAElement parseLine(String nmeaElement[], String originalString, boolean isDecimal)
	{
		String str = nmeaElement[0];
		if (str.equals("$GPGGA"))
		{
			return new GGAElement(nmeaElement, originalString, isDecimal);
		}

		if (str.equals("$GPGSA"))
		{
			return new GSAElement(nmeaElement, originalString);
		}

		if (str.equals("$GPGSV"))
		{
			return new GSVElement(nmeaElement, originalString);
		}

		if (str.equals("$GPGLL"))
		{
			return new GLLElement(nmeaElement, originalString, isDecimal);
		}

		if (str.equals("$GPRMC"))
		{
			return new RMCElement(nmeaElement, originalString, isDecimal);
		}
		if (str.equals("$GPVTG"))
		{
			return new VTGElement(nmeaElement, originalString);
		}
		return null;
	}
	
	private String readLine(InputStream input)
    {
        StringBuilder tStrBuilder = new StringBuilder();
        
        try
        {
            while (true)
            {
                int tByte = input.read();
                // After CR the next byte is consumed unchecked, on the assumption that it is the
                // LF of a CRLF pair.
                if (tByte == CARRIAGE_RETURN)
                {
                    input.read();
                    break;
                }
                if (tByte == LINE_FEED)
                    break;
                // At end of stream any partial line is returned, or null if nothing was read.
                if (tByte == END_OF_STREAM)
                    return tStrBuilder.length() > 0 ? tStrBuilder.toString() : null;
                    
                tStrBuilder.append((char) tByte);
                // Overlong input is dropped and reading starts over, limiting a line to 500
                // characters.
                if (tStrBuilder.length() > MAX_LINE_LENGTH)
                {
                    log.debug("GPS line is longer than " + MAX_LINE_LENGTH + " charachters: '" + tStrBuilder + "'");
                    tStrBuilder = new StringBuilder();
                }
            }
        }
        catch (IOException e)
        {
            log.error("Could not read NMEA data from stream", e);
        }
        
        return tStrBuilder != null ? tStrBuilder.toString() : null;
    }
	
    public static String[] splitAndInsertNaNs(String line)
    {
    	// String.split drops trailing empty fields, so a line ending in commas gives fewer
    	// elements than its field count.
    	String[] elems = line.split(",");
        for (int i = 0; i < elems.length; i++)
        {
            if (elems[i].equals(""))
            	elems[i] = "NaN";
        }
        return elems;
    }
}
