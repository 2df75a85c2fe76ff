package edu.cyverix.net;

import java.util.Hashtable;

/**
 * Where and how to reach a server: IP address, port and the index of the socket factory
 * (algorithm) that last worked. Extra attributes (e.g. "serviceType") are kept as table entries.
 */
public class HostConnectionInfo extends Hashtable
{
    private static final long serialVersionUID = 1L;

    public HostConnectionInfo(String ipAddress, int port, int algorithm)
    {
        _ipAddress = ipAddress;
        _port = port;
        _algorithm = algorithm;
    }

    public String getIPAddress() { return _ipAddress; }

    public int getPort() { return _port; }

    public int getAlgorithm() { return _algorithm; }

    public void setAlgorithm(int algorithm) { _algorithm = algorithm; }

    public boolean isLocal() { return _local; }

    public void setLocal(boolean local) { _local = local; }

    /** The key of the server entry this connection belongs to; by default ip:port. */
    public String getKey()
    {
        return (_key != null) ? _key : (_ipAddress + ":" + _port);
    }

    public void setKey(String key) { _key = key; }

    public synchronized boolean equals(Object o)
    {
        return this == o;
    }

    public synchronized int hashCode()
    {
        return System.identityHashCode(this);
    }

    public synchronized String toString()
    {
        return _ipAddress + ":" + _port + (_local ? " (local)" : "");
    }

    private String _ipAddress;
    private int _port;
    private int _algorithm;
    private boolean _local = false;
    private String _key;
}
