package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.io.LineIterator;
import at.ixdavan.bauinf.sensor.SensorType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Rewrites the header line of a sensor file in place, replacing the sensor type name.
 */
public class SensorFileConverter {
    private static final String XSENS_STRING = "Xsens";
    private static final String XSENS_WIRELESS_STRING = "XsensWireless";
    private static final String DATA_CONFIG_STRING = "Xsens Data Configuration";
    private static final String GPS_STRING = "GPS";
    private static final Logger log = Logger.getLogger(SensorFileConverter.class);
    
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Converts the XsensWireless and Xsens headers of a sensor file to 
     * Xsens_MTW, Xsens_MTI and Xsens_MTG headers depending on the sensor file. 
     * @param file The file which should be converted
     * @return True if the conversion was successful, false otherwise
     */
    public static boolean convert(File file) {
    	// Returns false for an empty file or one whose first line does not match the header
    	// pattern.
    	LineIterator lineIterator = new LineIterator(file);
        List<String> dataList = new ArrayList<String>();
        String line;
    	
        //get first line
    	if(lineIterator.hasNext()) {
	        line = lineIterator.next();
	    	// Header form: '#', an upper-case tag, a tab, digits, a tab, then the rest.
	    	Pattern startPattern = Pattern.compile("#([A-Z]+)\\t(\\d+)\\t(.+)");
	    	Matcher startMatcher = startPattern.matcher(line);
	    	
	    	//check if it's a valid sensor file
	    	if(startMatcher.matches()) {
		    	//check if it's a xsens wireless file
		    	if(line.contains(XSENS_WIRELESS_STRING)) {
		    		//just replace the header
		    		line = line.replace(XSENS_WIRELESS_STRING, SensorType.XSENS_MTW.toString());
		    	}
		    	//not a xsens wireless file
		    	else {
		    		
		    		// Lines read while searching for the data configuration are kept so they can
		    		// be written back before the remaining lines.
		    		while(true) {
		    			//end of file
		    			if(!lineIterator.hasNext()) {
		    				break;
		    			}
		    			//get next line
		    			String dataLine = lineIterator.next();
		    			//add actual line to data list
		    			dataList.add(dataLine);
		    			
		    			//check if it contains a data configuration
		    			if(dataLine.contains(DATA_CONFIG_STRING)) {
		    				//if it contains the word gps it's a xsens mtg file
		    				if(dataLine.contains(GPS_STRING)) {
		    					// If no configuration line is found, the header is written back
		    					// unchanged.
		    					line = line.replace(XSENS_STRING, SensorType.XSENS_MTG.toString());
		    				}
		    				//no gps --> xsens mti
		    				else {
		    					line = line.replace(XSENS_STRING, SensorType.XSENS_MTI.toString());
		    				}
		    				//stop loop
		    				break;
		    			}
		    		}
		    	}
		    	
		    	// save file with the changed header
		    	try {
		    		File sensorFile = new File(file.getAbsolutePath());
					// Overwrites the file being read; the rest of the file is read through the
					// iterator before the writer is opened.
					while(lineIterator.hasNext()) {
						dataList.add(lineIterator.next());
					}
					FileWriter fw = new FileWriter(sensorFile);
					fw.write(line + LINE_SEPARATOR);
					
					Iterator<String> itr = dataList.iterator();
					String data;
					
					while(itr.hasNext()) {
						data = itr.next();
						fw.write(data + LINE_SEPARATOR);
					}
					
					while(lineIterator.hasNext()) {
        				line = lineIterator.next();
        				fw.write(line + LINE_SEPARATOR);
        			}
					
					fw.flush();
					fw.close();
					// The writer is not closed when a write fails.
					return true;
		    	} catch (final IOException e) {
		    		log.error("Unable to create file, maybe no writing permission within the current directory");
		        } 
	    	}
    	}
    	return false;
    }

}
