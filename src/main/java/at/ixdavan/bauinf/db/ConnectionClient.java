/*
 * Talks to a remote controller over a TCP socket using Java serialization: each request is an
 * object wrapped in a SerializedObjectContainer with a class-name tag, and each reply is read back
 * as one container. A caller first opens a connection to an address. It can then query the list of
 * locations, which reuses that open socket and then closes it. Or it can start synchronization for
 * one location, which opens its own socket, asks for connection details and hands them to a
 * SynchronizationClient. The socket, its streams and the target address are shared instance state,
 * with no locking.
 */
package at.ixdavan.bauinf.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ConnectionClient {

    // field db
    private CadmsDB db = null;

    // sockets
    private final static int timeout_length = 2000;
    private Integer socketPort = ConnectionController.CONNECTION_CONTROLLER_PORT;
    /**
     * Null means no connection is open, and startSocket depends on this to decide whether to
     * connect.
     */
    private Socket socket = null;

    // other
    private InetAddress inetAddress = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private ArrayList<Location> locations = new ArrayList<Location>();

    /**
     * constructor
     */
    public ConnectionClient(final CadmsDB db) {
        this.db = db;
    }

    /**
     * start socket and necessary streams.
     *
     * @return true if ok
     */
    private boolean startSocket() {

        try {
            if (socket == null) {
                socket = new Socket();

                InetSocketAddress socketAddress = new InetSocketAddress(inetAddress, socketPort);
                // The connect attempt waits at most 1000 ms (2000 - 1000), while each later read
                // may block up to 2000 ms.
                socket.connect(socketAddress, timeout_length - 1000);
                socket.setSoTimeout(timeout_length);

                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                return true;
            }
        } catch (Exception e) {
            stopSocket();
            return false;
        }
        // This is reached only when a socket already exists: it is closed and false returned, so
        // the next call opens a fresh one.
        stopSocket();
        return false;
    }

    /**
     * stop socket and necessary streams.
     */
    private void stopSocket() {

        try {
            // Exceptions, including the one raised when socket is already null, are swallowed so
            // this can be called unconditionally.
            socket.shutdownInput();
            socket.shutdownOutput();
            socket.close();
        } catch (Exception e) {
        }

        socket = null;
    }

    /**
     * receive data.
     *
     * @return container object
     */
    private SerializedObjectContainer receive() throws Exception {
        ObjectInputStream in;

        // read from socket
        in = SynchronizationClient.openObjectInputStream(inputStream);
        // Exactly one object is read, and the cast throws if the peer sends anything other than a
        // container.
        SerializedObjectContainer sc = (SerializedObjectContainer) in.readObject();
        return sc;
    }

    /**
     * send data.
     *
     * @param object    object to send
     * @param className name of the class to send
     */
    private void send(Object object, String className) throws IOException {
        SerializedObjectContainer sc = new SerializedObjectContainer(className, object);
        // A new ObjectOutputStream is built per call, so each message carries its own stream
        // header, and receive likewise opens a new reader per reply.
        ObjectOutputStream out = new ObjectOutputStream(outputStream);
        out.writeObject(sc);
        out.flush();
    }

    /**
     * reset the object.
     */
    public void reset() {
        // The socket is not closed here; only the address and cached locations are cleared.
        inetAddress = null;
        locations = new ArrayList<Location>();
    }

    /**
     * openconnection using the given ip address.
     *
     * @return true if ok
     */
    public boolean openConnection(InetAddress inetAddress) {

        this.inetAddress = inetAddress;
        return startSocket();
    }

    /**
     * start query.
     *
     * @return true if ok
     */
    public boolean startQuery() {

        boolean ok = false;

        // This uses the socket from openConnection and never starts one, so without it send fails
        // and the exception is only printed.
        if (inetAddress != null) {

            // The list is cleared first so a failed query leaves it empty rather than holding
            // stale results.
            locations = new ArrayList<Location>();

            LocationStore location = new LocationStore();

            try {

                // An empty LocationStore is sent as the request, and the reply is a filled one.
                send(location, "LocationStore");

                SerializedObjectContainer sc = receive();

                location = (LocationStore) sc.getObject();

                locations = location.getLocationsComplete();

                ok = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The socket is closed whether or not the exchange succeeded, so each query needs a
            // new openConnection.
            stopSocket();
        }

        return ok;
    }

    /**
     * return locations.
     *
     * @return locations
     */
    public ArrayList<Location> getLocations() {

        return locations;
    }

    /**
     * start syn process.
     *
     * @param location location
     * @return true if ok
     */
    public boolean startSynchronization(Location location, SynchronizationStatus synchstate) throws Exception {

        boolean ok = false;

        if (location != null && inetAddress != null && db != null) {

            // Up to three connect attempts are made, 50 ms apart. If openConnection left a socket
            // open, the first startSocket call only closes it and returns false, which uses up one
            // attempt.
            int loop = 3;
            while (loop > 0) {

                try {

                    if (!startSocket()) {
                        Thread.sleep(50);
                        loop--;
                        continue;
                    } else {
                        // Once connected, loop is zeroed so the exchange below runs a single time.
                        loop = 0;
                    }

                    // send location object request
                    send(location, "Location");

                    SerializedObjectContainer sc = receive();
                    ConnectionServiceObject cso = (ConnectionServiceObject) sc.getObject();

                    stopSocket();

                    if (cso.isValid()) {
                        Thread.sleep(200);
                        ok = true;

                        cso.setIpAddress(inetAddress);

                        startSynchronizeThread(location, cso, synchstate);
                    }

                } catch (Exception e) {
                    // Any failure closes the socket and ends all further attempts.
                    stopSocket();
                    break;
                }
            }
        }

        return ok;
    }

    /**
     * Start Sync Thread.
     *
     * @param location location
     */
    private void startSynchronizeThread(Location location, ConnectionServiceObject cso, SynchronizationStatus synchstate)
            throws UnknownHostException {

        // The client gets the database, the server's connection details with the address set
        // above, the location and the status object.
        SynchronizationClient sc = new SynchronizationClient(db, cso, location, synchstate);

        sc.start();
    }
}
