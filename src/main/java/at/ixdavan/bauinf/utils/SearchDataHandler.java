/*
 * Converts SearchData to and from a small XML format: a SearchData root with one SearchString
 * element and one Filter element per filter, each carrying a name attribute, an optional base64
 * FilterImage and FilterTerm elements holding AdditionalInfo ids. The writer builds a DOM and
 * serializes it without an XML declaration. The reader parses with DOCTYPEs disallowed, resolves
 * each id through AdditionalInfo.getInstance and rebuilds the maps in document order. Both methods
 * log failures and return null instead of throwing.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.net.util.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SearchDataHandler {
	private static final Logger log = Logger.getLogger(SearchDataHandler.class);

	private static final String SEARCH_DATA_ROOT_ELEMENT = "SearchData";
	private static final String SEARCH_STRING_ELEMENT = "SearchString";
	private static final String FILTER_ROOT_ELEMENT = "Filter";
	private static final String FILTER_NAME_ATTRIBUTE = "name";
	private static final String FILTER_TERM_ELEMENT = "FilterTerm";
	private static final String FILTER_IMAGE_ELEMENT = "FilterImage";

	/**
	 * Both maps and every filter's term list must be non-null; a null one raises an exception that
	 * the catch below turns into a null return.
	 */
	public static String createXmlFromSearchData(SearchData data) {

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// root element
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(SEARCH_DATA_ROOT_ELEMENT);
			doc.appendChild(rootElement);

			Element searchString = doc.createElement(SEARCH_STRING_ELEMENT);
			String search = data.getSearchString();
			// With a null search string the element is still written, but empty, so parsing it
			// back yields an empty string rather than null.
			if (search != null) {
				searchString.setTextContent(search);
			}
			rootElement.appendChild(searchString);

			for (String filterName : data.getFilters().keySet()) {
				List<AdditionalInfo> filterTerms = data.getFilters().get(filterName);

				Element filter = doc.createElement(FILTER_ROOT_ELEMENT);
				filter.setAttribute(FILTER_NAME_ATTRIBUTE, filterName);
				// A filter with no entry in the image map gets no FilterImage element.
				byte[] imageFile = data.getImageMap().get(filterName);
				if (imageFile != null) {
					try {
						Element image = doc.createElement(FILTER_IMAGE_ELEMENT);
						// Unchunked encoding keeps the base64 text free of line breaks.
						String b64 = Base64.encodeBase64StringUnChunked(imageFile);
						if (b64 != null) {
							image.setTextContent(b64);
						}
						filter.appendChild(image);
					} catch (Exception e) {
						log.error("Couldn't convert image to base64", e);
					}
				}
				for (AdditionalInfo term : filterTerms) {
					Element filterTerm = doc.createElement(FILTER_TERM_ELEMENT);
					// Null terms and terms without an id are skipped; the created element is only
					// appended when an id exists.
					if (term != null) {
						if (term.getId() != null) {
							filterTerm.setTextContent(term.getId() + "");
							filter.appendChild(filterTerm);
						}
					}
				}
				rootElement.appendChild(filter);
			}

			// write the content into a string
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer(); 
			DOMSource source = new DOMSource(doc);
			
			StringWriter writer = new StringWriter();
			
			transformerFactory = TransformerFactory.newInstance();
			// Omitting the declaration makes the output start directly with the SearchData
			// element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			String output = writer.toString();

			return output;
		} catch (Exception e) {
			log.error("Error at xml handling", e);
		}

		return null;
	}

	public static SearchData parseXmlStringToSearchData(String dataString) {
		try {

			String searchString = null;
			// Linked maps keep filters and images in the order their elements appear, which is the
			// order the writer emits them.
			Map<String, List<AdditionalInfo>> filters = new LinkedHashMap<String, List<AdditionalInfo>>();
			Map<String, byte[]> imageMap = new LinkedHashMap<String, byte[]>();

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// the search data format uses no DTD, so reject any to avoid external entities
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(dataString));

			Document doc = docBuilder.parse(is);

			Element rootElement = doc.getDocumentElement();
			if (rootElement != null && rootElement.getNodeName().equals(SEARCH_DATA_ROOT_ELEMENT)) {

				NodeList searchData = rootElement.getChildNodes();

				// Only direct children of the root are inspected; whitespace text nodes and
				// unknown elements match neither name and are ignored.
				for (int i = 0; i < searchData.getLength(); i++) {
					Node dataNode = searchData.item(i);
					String dataName = dataNode.getNodeName();

					if (dataName.equals(SEARCH_STRING_ELEMENT)) {
						searchString = dataNode.getTextContent();
					} else if (dataName.equals(FILTER_ROOT_ELEMENT)) {
						List<AdditionalInfo> terms = new ArrayList<AdditionalInfo>();
						NamedNodeMap attrMap = dataNode.getAttributes();

						// A Filter without a name attribute is stored under a null key, and a
						// later Filter with the same name replaces the earlier one's terms.
						String filterName = null;
						// read attribute (name of filter)
						if (attrMap != null) {
							Node attrFilterName = attrMap.getNamedItem(FILTER_NAME_ATTRIBUTE);
							if (attrFilterName != null) {
								filterName = attrFilterName.getTextContent();
							}

						}

						NodeList termsList = dataNode.getChildNodes();

						// list of filter terms
						for (int j = 0; j < termsList.getLength(); j++) {
							Node termNode = termsList.item(j);
							String termNodeName = termNode.getNodeName();
							String termString = null;
							if (termNodeName.equals(FILTER_IMAGE_ELEMENT)) {

								termString = termNode.getTextContent();
								try {
									byte[] image = Base64.decodeBase64(termString);
									// If a Filter holds several FilterImage elements, the last one
									// decoded wins.
									imageMap.put(filterName, image);
								} catch (Exception e1) {
									log.error("Couldn't convert base64 to image", e1);
								}
							} else if (termNodeName.equals(FILTER_TERM_ELEMENT)) {
								termString = termNode.getTextContent();
								if (termString != null) {
									// A non-numeric id, including one padded with whitespace,
									// throws NumberFormatException, which the outer catch turns
									// into a null result for the whole document; ids that resolve
									// to nothing are only logged and dropped.
									AdditionalInfo ai = AdditionalInfo.getInstance(Integer.parseInt(termString));
									if (ai != null) {
										terms.add(ai);
									} else {
										log.error("Tag AdditionalInfo with ID " + termString + " not found in db!");
									}
								}
							}
						}

						filters.put(filterName, terms);
					}

				}
			}
			// A document without any Filter element returns null even if it has a search string,
			// so a SearchData with an empty filter map does not survive a write and read.
			if (filters.size() > 0) {
				return new SearchData(searchString, filters, imageMap);
			}
		} catch (Exception e) {
			log.error("Error at xml handling", e);
		}

		return null;
	}
}
