package at.ixdavan.bauinf.io;

/** FileFilter for IPS Xml Files.
 *  Simply inherits from XmlFileFilter
 */
public class IPSFileFilter extends XmlFileFilter{
	
	public IPSFileFilter(){
		// The filter is configured with "region", the root element name of an IPS document.
		super("region", "IPS Files (*.xml)");
	}

}
