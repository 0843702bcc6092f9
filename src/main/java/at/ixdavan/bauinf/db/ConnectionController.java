/*
 * Runs a server thread that accepts one client connection at a time on CONNECTION_CONTROLLER_PORT,
 * reads a single SerializedObjectContainer from it and answers according to the container's type
 * string. A "LocationStore" request is answered with all locations from the CadmsDB. A "Location"
 * request is answered with a ConnectionServiceObject for a SynchronizationServer started on the
 * shared syncSocket, and an Integer -1 stops the loop. While reading, incoming classes are limited
 * to ACCEPTED_PACKAGES. The loop also ends when the database is no longer alive or close() is
 * called, and close() blocks until run() has released its sockets and called notifyAll.
 */
package at.ixdavan.bauinf.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * At this class all incoming requests are received and handled. If a synchronization will be handled it starts a
 * SynchronizationServer.
 *
 */
public class ConnectionController extends Thread
{
    /** The logger field.*/
    private static final Logger log = Logger.getLogger(ConnectionController.class);

    /** Set the port for the ConnectionController. This port is used for client requests.*/
    public static Integer CONNECTION_CONTROLLER_PORT = 2900;

    /** The port for the SynchronizationServer.*/
    public static Integer SYNC_SERVER_PORT = 2901;

    /**Timeout for read operations.*/
    private static final int READ_TIMEOUT = 5000;

    /** Packages whose classes may be read from a client request.*/
    private static final String[] ACCEPTED_PACKAGES = {
        "at.ixdavan.bauinf.",
        "java.lang.",
        "java.util.",
        "java.net.",
        "java.math."
    };

    /**
     * Current client connection. It stays open after the reply is sent and is closed only when the
     * next connection is accepted or run() ends.
     */
    private Socket socket = null;
    private ServerSocket serverSocket = null;
    /**
     * Listening socket handed to every SynchronizationServer created by startSynchronization. It
     * is opened once in run() and closed in run()'s finally block.
     */
    private ServerSocket syncSocket = null;
    /**
     * Local host address put into each ConnectionServiceObject reply. It stays null if the local
     * host name cannot be resolved.
     */
    private InetAddress inetAddress = null;
    /**
     * Streams of the current socket, replaced on every accepted connection and used by receive()
     * and send().
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private CadmsDB db;
    /**
     * Read only in startSynchronization and changed through setSynchronizationInProgress.
     */
    private boolean synchronizationInProgress = false;

    /**
     * Loop flag of run(). It is cleared by close(), by a dead or missing database, or by
     * objectHandling returning false.
     */
    private boolean running = true;


    /**
     * Constructor
     *
     * @param db
     *            database object from the DatabaseController.
     */
    public ConnectionController(final CadmsDB db)
    {
        this.db = db;
    }


    /**
     * This method waits and accept a client request. If an exception occurs nothing will be done.
     *
     * @return
     *          True if a request arrived and the streams could be accessed. False on IOException.
     */
    private boolean acceptAndReadStreams()
    {
        boolean result = false;
        try
        {
            // The previous client socket is closed only now, so the reply sent on it stays open
            // until the next accept. The field is cleared before close() so that a failing close
            // leaves no stale socket in it.
            if (this.socket != null)
            {
                Socket previous = this.socket;
                this.socket = null;
                previous.close();
            }
            // Blocks at most READ_TIMEOUT ms because run() sets an accept timeout. A timeout
            // arrives as SocketTimeoutException, which is an IOException, so the method returns
            // false and run() simply loops again.
            this.socket = this.serverSocket.accept();
            socket.setReuseAddress(true);
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            result = true;
        }
        catch(IOException e)
        {
        }

        return result;
    }

    /**
     * This method reads a container object from the input stream.
     *
     * @return
     *          The received SerializedObjectContainer.
     * @throws Exception
     *          If the incoming object is unknown or the inputStream was not established.
     */
    private SerializedObjectContainer receive() throws Exception
    {
        // A fresh ObjectInputStream is built per request because each request arrives on a new
        // socket whose stream starts with its own serialization header.
        final ObjectInputStream ois = new ObjectInputStream(this.inputStream)
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // Every class descriptor in the stream, including nested field and array types,
                // passes this check before it is loaded. A rejected name aborts readObject with
                // InvalidClassException, which run() logs.
                if (!isAcceptedClass(desc.getName()))
                {
                    throw new InvalidClassException(desc.getName(), "class not accepted");
                }
                return super.resolveClass(desc);
            }
        };
        // Anything other than a SerializedObjectContainer fails this cast with ClassCastException,
        // which run() logs before it goes on accepting.
        SerializedObjectContainer container = (SerializedObjectContainer)ois.readObject();
        return container;
    }

    /**
     * Checks whether a class read from a client request belongs to an accepted package.
     *
     * @param name
     *          The class name from the stream.
     * @return
     *          True if the class may be read.
     */
    private static boolean isAcceptedClass(String name)
    {
        String n = name;
        boolean array = false;
        // Array descriptors carry one leading '[' per dimension, e.g.
        // "[[Lat.ixdavan.bauinf.db.Location;" becomes "Lat.ixdavan.bauinf.db.Location;".
        while (n.startsWith("["))
        {
            n = n.substring(1);
            array = true;
        }
        if (array)
        {
            // A single remaining character is a primitive element code, e.g. "[B" for byte[]
            // leaves "B", so primitive arrays are always accepted.
            if (n.length() == 1)
                return true;
            // Object arrays lose the 'L' prefix and the ';' suffix so that the element class name
            // can be matched against the package list.
            if (n.startsWith("L") && n.endsWith(";"))
                n = n.substring(1, n.length() - 1);
        }
        // Plain prefix match: any class whose name starts with a listed package, subpackages
        // included, is accepted. Non-array names are checked unchanged.
        for (String p : ACCEPTED_PACKAGES)
        {
            if (n.startsWith(p))
                return true;
        }
        return false;
    }

    /**
     * This function sends an object wrapped in a SerializedObjectContainer to the client side.
     *
     * @param object
     *            the object to send
     * @param type
     *            the type name of the object
     * @throws IOException
     *            If the outputStream was not established.
     */
    private void send(Object object, String type) throws IOException
    {

        SerializedObjectContainer container = new SerializedObjectContainer(type, object);

        // ObjectOutputStream writes a new stream header on construction, so each reply is a
        // complete serialization stream of its own, matching the per-request reader in receive().
        ObjectOutputStream oos = new ObjectOutputStream(this.outputStream);
        oos.writeObject(container);
        oos.flush();
    }

    /**
     * This method handles the incoming objects.
     */
    @Override
    public void run()
    {

        try
        {
            try {
                // A failure here leaves inetAddress null, and the replies from
                // startSynchronization then carry a null address.
                this.inetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            try
            {
                this.serverSocket = new ServerSocket(CONNECTION_CONTROLLER_PORT);
                // The accept timeout wakes the loop every READ_TIMEOUT ms so it can re-check
                // running and the database even when no client connects.
                this.serverSocket.setSoTimeout(READ_TIMEOUT);

                this.syncSocket = new ServerSocket(SYNC_SERVER_PORT);
                this.syncSocket.setSoTimeout(READ_TIMEOUT);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }

            while (this.running)
            {
            try {
                // Re-evaluated on every pass, so a null or no longer alive database ends the loop
                // after the current accept returns.
                running = (db != null) && db.isAlive();
            } catch(Exception e) {
                log.error("this error should never happen!", e);
                this.running = false;
            }

                if(acceptAndReadStreams())
            {
                    log.info("ConnectionController.run() acceptAndReadStreams");
                    try
                {
                        SerializedObjectContainer container = receive();
                    if (container != null)
                    {
                        final String classType = container.getType();
                        // Only an Integer -1 yields false here. Any other type keeps the server
                        // running, and a type not handled in objectHandling gets no reply.
                        this.running = objectHandling(container.getObject(), classType);
                    }
                }
                catch (Exception e)
                {
                        log.error("ConnectionController.run while failed", e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Reached only by exceptions not caught inside the loop. Pending database work is
            // rolled back before the cleanup.
            db.rollback();
            log.error("ConnectionController.run  failed", e);
        }
        finally
        {
            try
            {
                // Cleanup runs in finally, so both ports are released whether the loop ended
                // normally or by exception. db is only dropped from this controller, not closed.
                if(this.socket != null)
                {
                    this.socket.close();
                    this.socket = null;
                }
                if(this.serverSocket != null)
                {
                    this.serverSocket.close();
                    this.serverSocket = null;
                }
                if(this.syncSocket != null)
                {
                    this.syncSocket.close();
                    this.syncSocket = null;
                }
                if(this.db != null)
                {
                    this.db = null;
                }
            }
            catch (Exception e)
            {
                log.error("ConnectionController.run finally failed", e);
            }
        }

        // Wakes a caller blocked in close(), which waits on this same monitor after closing the
        // server socket.
        synchronized(this)
        {
            this.notifyAll();
        }
    }

    /**
     * This methos receives objects and handles them depending on the objects class type.
     *
     * @param object
     *          The input object.
     * @param classType
     *          The class type.
     * @return
     *          False if an Integer with the value -1 is received.
     */
    private boolean objectHandling(Object object, String classType) throws Exception
    {
        // The type string from the container decides the cast, so it must match the object's real
        // class. The branches are independent if checks, not else-if.
        if(classType.equals("LocationStore")) {

            send(receivedQuery((LocationStore)object) , "LocationStore");
        }

        if(classType.equals("Location")) { // Location Objekt wird geschickt -> Synchronisation

            // The reply type is "ConnectionServiceObject" whether or not a synchronization could
            // be started.
            send(startSynchronization((Location)object) , "ConnectionServiceObject");
        }

        if(classType.equals("Integer")) { // Wert -1 kommt an

            // Any other Integer value is ignored and produces no reply.
            if (((Integer)object).intValue() == -1)
                return false;
        }
        return true;
    }

    /**
     * If the ConnectionContoller gets a request for all locations, this method returns the LocationStore
     * from the database.
     *
     * @param location
     *          Not used.
     * @return
     *          The LocationStore with all locations.
     */
    private LocationStore receivedQuery(LocationStore location)throws Exception
    {
        LocationStore result = null;

        // The location argument is never read; the request only selects this branch.
        result = this.db.getLocationsAll();

        return result;
    }

    /**
     * This method starts a SynchronizationServer if is not synchronizing now.
     * The synchronization port and information are returned.
     *
     * @return
     *  The ConnectionServiceObject with the port and information for the synchronization.
     *  If a synchronization is in progress, the returned object has no port and no service.
     */
    private ConnectionServiceObject startSynchronization(Location location) throws IOException
    {
        ConnectionServiceObject cso;
        // While a synchronization is flagged, the reply carries a null port and a null service,
        // which makes its isValid() return false.
        if (!this.synchronizationInProgress)
        {
            SynchronizationServer ss = new SynchronizationServer(db, this.syncSocket, this);

            // The port is taken from the server before start(), so the reply names the port
            // reported for the new server.
            Integer port = ss.getSocketPort();

            cso = new ConnectionServiceObject(port, this.inetAddress, "synchronize");

            ss.start();
        }
        else
            cso = new ConnectionServiceObject(null, this.inetAddress, null);
        return cso;
    }

    /**
     * Closes the server.
     */
    public void close()
    {
        if(this.running)
        {
            // Cleared first so that run() leaves its loop once the pending accept fails.
            this.running = false;
            if(this.serverSocket != null)
            {
                synchronized(this)
                {
                    try
                    {
                        // Closing the listening socket makes a blocked accept throw at once
                        // instead of waiting for the timeout. wait() then blocks until run()
                        // finishes its cleanup and calls notifyAll.
                        this.serverSocket.close();
                        this.wait();
                        log.info("closed connection controller successfully");
                    }
                    catch (Exception e)
                    {
                        log.error("exception when closing server socket", e);
                    }
                }
            }
            else
            {
                // serverSocket is null when run() has not opened it yet, could not bind the port,
                // or has already closed it in its finally block.
                log.error("close(): running is true but serverSocket is null");
            }
        }
    }

    /**
     * @param synchronizationInProgress
     *              true if the synchronization take place.
     *              false if the synchronization is finished.
     */
    public void setSynchronizationInProgress(boolean synchronizationInProgress)
    {
        // This is the only flag startSynchronization consults. While it is true, further
        // synchronization requests get a reply without port and service.
        this.synchronizationInProgress = synchronizationInProgress;
    }

    /**
     * @return
     *      true if a synchronization take place.
     *      false if not.
     */
    public boolean isSynchronizationInProgress()
    {
        return this.synchronizationInProgress;
    }
}
