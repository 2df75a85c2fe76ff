package nlk.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ServerId;
import nlk.cmapSrvLoc.ServerInfo;

/**
 * All servers this program knows (its own and the places found), by server id.
 */
public class ServerList extends Hashtable
{
    private static final long serialVersionUID = 1L;

    public static synchronized ServerList getServerList()
    {
        if (_serverList == null)
            _serverList = new ServerList();
        return _serverList;
    }

    /**
     * Adds or replaces a server; isLocal marks it as the server of this process.
     * put(null, null, true) forgets the local server.
     */
    public synchronized void put(ServerId serverId, ServerInfo serverInfo, boolean isLocal)
    {
        if (serverId != null && serverInfo != null)
            put(serverId, serverInfo);
        if (isLocal)
            _localServerId = (serverInfo != null) ? serverId : null;
    }

    public ServerInfo getServerInfo(ServerId serverId)
    {
        return (serverId == null) ? null : (ServerInfo)get(serverId);
    }

    public ServerId getLocalServerId()
    {
        return _localServerId;
    }

    /** The ServerInfos of all servers known. */
    public synchronized Vector getPlacesList()
    {
        Vector v = new Vector();
        for (Enumeration e = elements(); e.hasMoreElements(); )
            v.addElement(e.nextElement());
        return v;
    }

    public synchronized Object remove(Object key)
    {
        if (key != null && key.equals(_localServerId))
            _localServerId = null;
        return (key == null) ? null : super.remove(key);
    }

    public synchronized boolean containsKey(Object key)
    {
        return key != null && super.containsKey(key);
    }

    private ServerId _localServerId;
    private static ServerList _serverList;
}
