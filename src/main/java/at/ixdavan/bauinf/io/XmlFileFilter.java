/*
 * Combines the superclass's extension check with a SAX read that stops at the first start element,
 * so only the root element of each candidate file is parsed.
 */
package at.ixdavan.bauinf.io;

import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Accepts XML files by extension (default "xml") whose root element has the given name.
 */
public class XmlFileFilter extends FileNameExtensionFilter {

	private final String rootElementName;
	private final String description;

	public XmlFileFilter(String rootElementName, String description, String... extensions) {
		// With no extensions given, only xml is accepted.
		super(extensions.length > 0 ? extensions : new String[] { "xml" });
		this.rootElementName = rootElementName;
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		// The extension test runs first, so only files with matching names are opened and parsed.
		return super.accept(file) && rootElementName.equals(readRootElementName(file));
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the local name of the root element, or null if the file is no XML
	 */
	private static String readRootElementName(File file) {
		// A one-element array, so the anonymous handler can store the result.
		final String[] name = new String[1];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(file, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {
					// When no namespace-aware local name is available, the qualified name is used.
					name[0] = localName.length() > 0 ? localName : qName;
					// the root element is all that is needed
					throw new SAXException("root element found");
				}
			});
		} catch (Exception e) {
			// ends the parse after the root element, or the file is no XML
		}
		return name[0];
	}
}
