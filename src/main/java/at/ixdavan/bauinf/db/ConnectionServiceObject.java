/*
 * A serializable reply telling a client where a synchronization service can be reached: a port, a
 * server address, a service name and a random connection id made at construction.
 * ConnectionController fills in a port and "synchronize" when it has started a
 * SynchronizationServer. When one is already running, the port and service are null instead.
 */
package at.ixdavan.bauinf.db;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.UUID;

public class ConnectionServiceObject implements Serializable
{
    @SuppressWarnings("compatibility:7155270677949194766")
    private static final long serialVersionUID = 1L;

    private Integer serverPort = null;
    private InetAddress serverIpAddress = null;
    private String service = null;
    private UUID connectionId = null;

    public ConnectionServiceObject(Integer port, InetAddress ipAddr, String service)
    {
        // Each instance gets its own random id, so every reply carries a distinct id.
        this.connectionId = UUID.randomUUID();
        this.serverPort = port;
        this.serverIpAddress = ipAddr;
        this.service = service;
    }

    public InetAddress getIpAddress()
    {
        return this.serverIpAddress;
    }
    public void setIpAddress(InetAddress ipAddr)
    {
        this.serverIpAddress = ipAddr;
    }

    public Integer getPort()
    {
        return this.serverPort;
    }

    public String getService()
    {
        return this.service;
    }

    public UUID getConnectionId()
    {
        return this.connectionId;
    }

    /**
     * @return
     *      True if the server port, the server address and the connection id are not null. (Values are set).
     *      False if not.
     */
    public boolean isValid()
    {
        boolean runningServer = false;
        // Example: the busy reply from ConnectionController has a null port, so isValid returns
        // false even when an address is set.
        if(this.serverPort != null && this.serverIpAddress != null)
            runningServer = true;
        if(this.connectionId == null)
            runningServer = false;
        return runningServer;
    }
}
