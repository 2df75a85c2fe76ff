/*
 * Holds what is known about one server: its identity, registered host and address, port, services,
 * service type and a table of free attributes. It also holds changing state: the last address that
 * worked, a status and a preferred flag. The constructor copies the services vector and the
 * attributes table, so later changes to the caller's collections do not reach this entry. getKey
 * builds the lookup key from the registered address, while toHostConnectionInfo passes the
 * currently usable address, along with that key, to the connection layer.
 */
package nlk.cmapSrvLoc;

import edu.cyverix.net.HostConnectionInfo;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Description of a server found on the network or configured by the user: names, address,
 * port, id, the services it runs, its service type ("cmapV3", "indexer", ...) and free
 * attributes ("webserverPortNumber", "scope", connection modes...).
 * The key (host:port:serviceType) identifies the entry in the server lists.
 */
public class ServerInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String WEBSERVER_PORT_ATTR = "webserverPortNumber";
    /** Attribute listing the connection modes the server accepts (comma separated); default "normal". */
    public static final String CONN_MODES_ATTR = "server.connection.mode";

    public ServerInfo(String name, String org, String regHostName, String regIPAddr, int port,
                      String serverId, Vector services, String serviceType)
    {
        this(name, org, regHostName, regIPAddr, port, serverId, services, serviceType, null);
    }

    public ServerInfo(String name, String org, String regHostName, String regIPAddr, int port,
                      String serverId, Vector services, String serviceType, Hashtable attrs)
    {
        _serverName = name;
        _organization = org;
        _regHostName = regHostName;
        _regIPAddr = regIPAddr;
        _port = port;
        _serverId = serverId;
        // Null collections become empty ones, and no setter replaces them, so getServices and
        // getAttributes never return null.
        _services = (services != null) ? new Vector(services) : new Vector();
        _serviceType = serviceType;
        _attributes = (attrs != null) ? new Hashtable(attrs) : new Hashtable();
    }

    public static String createKey(String host, String port, String serviceType)
    {
        // Only the host is lower-cased, so "Srv:80:x" and "srv:80:x" are the same key. A null host
        // gives an empty prefix: createKey(null, "80", "indexer") is ":80:indexer".
        return (host == null ? "" : host.toLowerCase()) + ":" + port + ":" + serviceType;
    }

    public String getKey()
    {
        // Built from the registered address, falling back to the host name, never from the valid
        // address. The key therefore stays the same after setValidIpAddr.
        return createKey(_regIPAddr != null ? _regIPAddr : _regHostName, String.valueOf(_port), _serviceType);
    }

    public String getServerName() { return _serverName; }

    public String getOrganization() { return _organization; }

    public String getHostName() { return _regHostName; }

    public String getRegIPAddress() { return _regIPAddr; }

    public void setRegIPAddress(String ip) { _regIPAddr = ip; }

    /** The address last found to work, else the registered one. */
    public String getIPAddress() { return (_validIpAddr != null) ? _validIpAddr : _regIPAddr; }

    public void setValidIpAddr(String ip) { _validIpAddr = ip; }

    public int getPortNumber() { return _port; }

    public int getWebserverPortNumber()
    {
        Object v = _attributes.get(WEBSERVER_PORT_ATTR);
        // The attribute may be stored as a Number or as text. Text such as " 8080 " parses to
        // 8080; an absent or unparsable value gives -1.
        if (v instanceof Number)
            return ((Number)v).intValue();
        try {
            return (v != null) ? Integer.parseInt(v.toString().trim()) : -1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getServerId() { return _serverId; }

    public Vector getServices() { return _services; }

    public String getServiceType() { return _serviceType; }

    public String getStatus() { return _status; }

    public void setStatus(String status) { _status = status; }

    public boolean isPreferred() { return _preferred; }

    public void setPreferred(boolean preferred) { _preferred = preferred; }

    public Hashtable getAttributes() { return _attributes; }

    public Object get(String key) { return _attributes.get(key); }

    public void put(String key, Serializable value)
    {
        if (value == null)
            _attributes.remove(key);
        else
            _attributes.put(key, value);
    }

    public Serializable getPackageAddress() { return _packageAddress; }

    public void setPackageAddress(Serializable address) { _packageAddress = address; }

    public boolean connModeSupported(String mode)
    {
        if (mode == null)
            return false;
        Object modes = _attributes.get(CONN_MODES_ATTR);
        // With no modes attribute, only "normal" is accepted, compared without regard to case.
        if (modes == null)
            return mode.equalsIgnoreCase("normal");
        // Both commas and spaces separate tokens, so "normal, ssl" yields "normal" and "ssl"; each
        // token is compared without regard to case.
        for (StringTokenizer st = new StringTokenizer(modes.toString(), ", "); st.hasMoreTokens(); ) {
            if (st.nextToken().equalsIgnoreCase(mode))
                return true;
        }
        return false;
    }

    public boolean secureModeSupported()
    {
        return connModeSupported("ssl") || connModeSupported("pki");
    }

    public Object getCopy()
    {
        // The constructor copies services and attributes, so the copy gets its own collections,
        // though the elements in them are shared with this entry.
        ServerInfo c = new ServerInfo(_serverName, _organization, _regHostName, _regIPAddr, _port,
                                      _serverId, _services, _serviceType, _attributes);
        c._validIpAddr = _validIpAddr;
        c._status = _status;
        c._preferred = _preferred;
        c._packageAddress = _packageAddress;
        return c;
    }

    /** Connection data for the RequestSender; carries this entry's key and "serviceType". */
    public HostConnectionInfo toHostConnectionInfo()
    {
        // getIPAddress prefers a valid address found later over the registered one, while the key
        // set next stays the registered one.
        HostConnectionInfo hci = new HostConnectionInfo(getIPAddress(), _port, 0);
        hci.setKey(getKey());
        if (_serviceType != null)
            hci.put("serviceType", _serviceType);
        return hci;
    }

    public String toString()
    {
        return _serverName + " (" + getIPAddress() + ":" + _port + ", " + _serviceType + ", " + _serverId + ")";
    }

    private String _serverName;
    private String _organization;
    private String _regHostName;
    private String _regIPAddr;
    private String _validIpAddr;
    private int _port;
    private String _serverId;
    private Vector _services;
    private String _serviceType;
    private Hashtable _attributes;
    /**
     * Status held until something calls setStatus.
     */
    private String _status = "havent_tried";
    private boolean _preferred = false;
    private Serializable _packageAddress;
}
