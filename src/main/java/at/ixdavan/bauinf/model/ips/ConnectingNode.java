package at.ixdavan.bauinf.model.ips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Node that also stores connections, each gathering the line pairs between one pair of areas.
 */
public abstract class ConnectingNode<Parent extends IPSNode<?, ?>, Child extends IPSNode<?, ?>> extends IPSNode<Parent, Child> {

    private List<Connection> connections = new ArrayList<>();

    public ConnectingNode(int nodeId) {
        super(nodeId);
    }

    public List<Connection> getConnections() {
        return connections;
    }

    /**
     * Add Connection between elements
     *
     * @param l1 Line 1
     * @param l2 Line 2
     * @param connectionType connection type
     */
    public void addConnection(Line l1, Line l2, Connection.LinePair.PairType connectionType) {
        // check for existing connections between an area pair
        for (Connection con : connections) {
            if (con.connectsAreas(l1.getParent(), l2.getParent())) {
                con.addPair(l1, l2, connectionType);
                return;
            }
        }

        // create a new connection
        Connection con = new Connection();
        con.addPair(l1, l2, connectionType);
        connections.add(con);
    }

    /**
     * Returns the first connection containing the pair in either order, or null.
     */
    public Connection getConnection(Line l1, Line l2) {
        for (Connection con : connections) {
            Connection.LinePair pair = con.getPairForLines(l1, l2);
            if (pair != null) {
                return con;
            }
        }

        return null;
    }

    /** Delete a connection between given lines */
    public void removeConnection (Line l1, Line l2) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection con = connections.get(i);

            // remove line pair that matches lines
            Iterator<Connection.LinePair> pairIter = con.iterator();
            while (pairIter.hasNext()) {
                Connection.LinePair pair = pairIter.next();
                if (pair.connectsLines(l1, l2)) {
                    pairIter.remove();
                }
            }

            // remove connection if there are no more pairs
            if (con.pairs() <= 0) {
                connections.remove(i);
            }
        }
    }

    /**
     * Appends as given, without merging into existing connections for the same area pair.
     */
    public void addConnections(List<Connection> connections) {
        this.connections.addAll(connections);
    }

}
