/*
 * Node below a Region with Floor children and line connections, typed as BUILDING.
 */
package at.ixdavan.bauinf.model.ips;

public class Building extends ConnectingNode<Region, Floor> {

    public Building(int nodeId) {
        super(nodeId);
    }

    @Override
    public IPSNodeType getType() {
        return IPSNodeType.BUILDING;
    }
}
