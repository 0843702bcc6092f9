package at.ixdavan.bauinf.sensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * A general command that can be executed by a given sensor-implementation.
 * Many sensors obey the rule that if a command is received, another message
 * is thrown back as response. A command can have a response length, that
 * specified how many bytes the response of this command is. If the sensor
 * does not follow this convention, additional code is necessary.
 */
public abstract class Command {
	
	private static final Logger log = Logger.getLogger(Command.class);
    
    private boolean valid = false;
    
    /**
     * The default implementation for most of the commands available.
     * Send a command to the sensor and reads a defined amount of data
     * from the sensor.
     * Returns and integer array of the data read from the sensor.
     * Returns null if something went wrong.
     */
    protected final int[] executePoll(
            OutputStream outputStream, 
            InputStream inputStream,
            int[] command,
            int responseLength) {
        // A null array is returned both on a short read and on an I/O failure, but only the I/O
        // failure marks the command invalid.
        int[] responseData = new int[responseLength];
        try {
            // send command to sensor
            for(int i=0; i<command.length; i++) {
                outputStream.write(command[i]);
            }
            
            // read response
            outputStream.flush();
            // The flush has to come first so the sensor sees the whole command before the blocking
            // read starts waiting for its answer.
            int bytesRead = readData(inputStream, responseData, 0, responseLength);
            if (bytesRead != responseLength) {
                log.error("could only read " + bytesRead + " instead of " +
                        responseLength + " bytes from sensor");
                responseData = null;
            }
        } catch (IOException e) {
            log.error("could not execute command", e);
            responseData = null;
            setValid(false);
        }
        return responseData;
    }

    protected static final int readData(
            InputStream inputStream, 
            int[] targetBuffer, 
            int targetOffset, 
            int lengthToRead) throws IOException {
        int i = 0;
        int dataRead = -1;
        // Stops early only at end of stream, so the result is below lengthToRead only when the
        // stream ends first. The buffer must hold targetOffset + lengthToRead entries.
        while (i < lengthToRead && (dataRead = inputStream.read()) >= 0) {
            targetBuffer[targetOffset + i] = dataRead;
            i++;
        }
        if (i < lengthToRead) {
            log.warn("could only read " + i + " bytes instead of " + lengthToRead +
                    " from stream");
        }
        return i;
    }
    
    /**
     * Sensors that continuously send their data will trigger this method.
     * It will search the input-stream for the given start bytes, if those
     * match, it will read the remainder of the response and return it.
     */
    protected final int[] executeContinous(
            InputStream inputStream,
            int[] startBytes,
            int responseLength) {
        int[] responseData = new int[responseLength];
        int headerIndex = 0;
        try {
            int b;
            // The start bytes are kept at the front of responseData, so responseLength must be at
            // least startBytes.length.
            while ((b = inputStream.read()) >= 0) {
            	boolean firstSearchByte = headerIndex == 0;
            	if(headerIndex < startBytes.length && b != startBytes[headerIndex]) {
            		if(firstSearchByte) {
            			log.trace("scan for first start byte");
            		} else {
            			log.debug("byte read was not correct start byte for index " +
            					headerIndex);
            		}
            		// A mismatch resets to index 0 without retesting the current byte as a new
            		// first start byte. A header of 0xAA 0xBB therefore misses the sequence AA AA
            		// BB.
            		headerIndex = 0;
            		continue;
            	} else {
            		responseData[headerIndex] = b;
            		headerIndex++;
            	}
            	
            	if (headerIndex >= startBytes.length) {
            		// found bytes that indicate start of response

                    // read the rest of the response
                    int bytesToRead = responseLength - startBytes.length;
                    int bytesRead = readData(inputStream, responseData, headerIndex, bytesToRead);
                    if (bytesRead != bytesToRead) {
                    	if(log.isDebugEnabled()) {
	                        log.debug("restart search for header, bytesToRead=" + bytesToRead +
	                                " bytesRead=" + bytesRead);
                    	}
                        // Bytes already read from a short response stay in the buffer and are
                        // overwritten by the next match.
                        headerIndex = 0;
                    } else {
                    	// no problem reading rest of the data
                    	break;
                    }
            	}
            }
        } catch (IOException e) {
            log.error("could not execute command", e);
            responseData = null;
            setValid(false);
        }
        // With headerIndex 0 or below startBytes.length, either no full header was matched before
        // the stream ended or a retry was left unfinished, so the buffer holds no usable response.
        return (headerIndex == 0 || headerIndex < startBytes.length)?null:responseData;
    }
    
    /**
     * Indicates if this command is valid to be executed.
     * If some of the configuration information changes a command can become
     * invalid, then this method will return false.
     */
    public final boolean isValid() {
        return valid;
    }
    
    /**
     * Set this command to valid or invalid.
     */
    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns a command-instance of this command-object.
     */
    public abstract Command getInstance();
    
    /**
     * Should execute a command send commands through the outputStream and
     * receive commands through the inputStream if necessary.
     * Illegal result of the command can be indicated with
     * setValid(false)
     */
    public abstract void execute(OutputStream outputStream, InputStream inputStream);
    
    /**
     * Should return the time when this command should be executed in the
     * sample file. This time is just a hint for sorting the commands.
     */
    public abstract double getTime();
}
