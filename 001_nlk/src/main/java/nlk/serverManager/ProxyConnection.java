package nlk.serverManager;

import edu.cyverix.net.HostConnectionInfo;

import java.util.Hashtable;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * The connection info used to reach each server (by key), reused by the pingers until a
 * refresh clears it.
 */
public class ProxyConnection
{
    private static Hashtable _connections = new Hashtable();

    public static synchronized HostConnectionInfo getHostConnectionInfo(ServerInfo serverInfo)
    {
        HostConnectionInfo hci = (HostConnectionInfo) _connections.get(serverInfo.getKey());
        if (hci == null) {
            hci = serverInfo.toHostConnectionInfo();
            _connections.put(serverInfo.getKey(), hci);
        }
        return hci;
    }

    public static synchronized void clearCache()
    {
        _connections.clear();
    }
}
