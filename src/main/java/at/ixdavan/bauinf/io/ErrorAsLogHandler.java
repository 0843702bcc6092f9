/*
 * Implements a SAX error handler that logs the message of each reported problem at the matching
 * log level and counts warnings, errors and fatal errors separately. None of the callbacks throw,
 * so this handler does not stop parsing itself. After a parse, callers read the counters to decide
 * whether the document was acceptable.
 */
package at.ixdavan.bauinf.io;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ErrorAsLogHandler implements ErrorHandler {

	private int warnings = 0;
	private int fatalErrors = 0;
	private int errors = 0;

	private final Logger log;


	public ErrorAsLogHandler(Logger log) {
		this.log = log;
	}


	public void warning(SAXParseException exception) throws SAXException {
		warnings++;
		log.warn(exception.getMessage());
	}


	public void fatalError(SAXParseException exception) throws SAXException {
		fatalErrors++;
		log.fatal(exception.getMessage());
	}


	public void error(SAXParseException exception) throws SAXException {
		errors++;
		log.error(exception.getMessage());
	}


	public int getWarnings() {
		return warnings;
	}


	public int getFatalErrors() {
		return fatalErrors;
	}


	public int getErrors() {
		return errors;
	}

}
