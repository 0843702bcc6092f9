/*
 * Passes a fixed "form" value and forms description to the parent XML filter.
 */
package at.ixdavan.bauinf.io;

public class FormFileFilter extends XmlFileFilter {

	public FormFileFilter() {
		super("form", "BELTAVIO Forms (*.xml)");
	}

}
