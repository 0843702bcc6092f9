package at.ixdavan.bauinf.db;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 *
 * This class provides a (machine) local identifier.
 *
 * A local identifier is generated, when no identifier exist.
 * It will be stored in the 'localIdentifier.conf'.
 */
public class LocalIdentifier {
	public static final String LOCAL_IDENTIFIER_FILENAME = "localIdentifier.conf";

	private static final Logger log = Logger.getLogger(LocalIdentifier.class);

	private UUID identifier = null;
	private File confDir = null;
	private File idFile = null;

	private String dirName;

	/**
	 * Creates the Object and reads the identifier from the identifier file in the given folder
	 * @param dirName the folder, where 'LOCAL_IDENTIFIER_FILENAME' should be in
	 */
	public LocalIdentifier(String dirName) {
		this.dirName = dirName;

		confDir = new File(this.dirName);
		idFile = new File(confDir, LOCAL_IDENTIFIER_FILENAME);

		// A missing file means a new UUID is created and written; any write failure is only
		// logged, leaving the in-memory identifier set but not persisted.
		if (!idFile.exists()) {
			log.info("config file does not exist: " + idFile);

			if(!confDir.exists()){
				// Parent folders are created so the writer can create the file in a fresh
				// directory.
				confDir.mkdirs();
			}

			/** If file does not exist, create identifier file with new uuid */
			try {
				FileWriter fstream = new FileWriter(idFile);
				BufferedWriter out = new BufferedWriter(fstream);

				identifier = UUID.randomUUID();
				out.write(identifier.toString());
				out.close();
				fstream.close();
			} catch (Exception e) {
				log.error("Error writing " + idFile, e);
			}
		} else {
			//Read uuid from file, when exist
			try {
				BufferedReader br = new BufferedReader(new FileReader(idFile));
				String str;

				// Every line is parsed and the last one wins; an empty file leaves the identifier
				// null, and a malformed line throws IllegalArgumentException, which the
				// IOException handler does not catch.
				while ((str = br.readLine()) != null) {
					identifier = UUID.fromString(str);
				}
				br.close();
			} catch (IOException e) {
				log.error("Error reading " + idFile, e);
			}
		}
	}

	/**
	 * Default constructor, uses the current directory
	 */
	public LocalIdentifier() {
		// "." resolves against the process working directory, so the identifier depends on where
		// the program is started.
		this(".");
	}

	public UUID getIdentifier() {
		return identifier;
	}
}
