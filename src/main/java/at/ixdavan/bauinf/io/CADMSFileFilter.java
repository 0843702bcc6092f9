/*
 * Accepts files the inherited XML filter accepts. It also accepts .txt files whose first line
 * starts with the multi-floor header, which marks a list of floor files.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class CADMSFileFilter extends XmlFileFilter {
    
    private static final Logger log = Logger.getLogger(CADMSFileFilter.class);

    /**
     * First line of a file describing multiple floors
     */
    public final static String MULTI_FLOOR_FILE_FIRST_LINE = "multiple floorplan description file";

    public CADMSFileFilter() {
        super("fmxml", "CADMS Files (*.xml, *.txt)");
    }

    /* (non-Javadoc)
     * @see java.io.FileFilter#accept(java.io.File)
     */
    public boolean accept(File f) {
        boolean result = super.accept(f);
        // The text file is opened only when the inherited check fails, and only its first line is
        // read.
        if ( !result && f.getName().endsWith(".txt") ) {
            try {
                FileReader inputStr = new FileReader(f);
                BufferedReader din = new BufferedReader(inputStr);
                
                String s = din.readLine();
                if(s != null && s.startsWith(MULTI_FLOOR_FILE_FIRST_LINE))
                {
                    // is multifloor-description-file. we assume it consists of xml-files
                    result = true;
                }
                else {
                    result = false;
                }
                din.close();
            } catch (IOException e) {
                // On a read error the file stays rejected, because the inherited check had already
                // returned false.
                log.error("could not read file", e);
            }
        }
        return result;
    }

}
