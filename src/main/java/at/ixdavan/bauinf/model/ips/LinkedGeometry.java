package at.ixdavan.bauinf.model.ips;

import java.util.List;

/**
 * Represents geometric structures that are linked (e.g. one border points links to other areas).
 * 
 * 
 */
public interface LinkedGeometry
{

	/** Returns a list containing the links. */
	List<NodeId> getLinks();

}
