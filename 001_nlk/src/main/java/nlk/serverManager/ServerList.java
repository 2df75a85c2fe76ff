package nlk.serverManager;

import java.util.Hashtable;

/**
 * The entries (key -> ServerEntry) of one service type.
 */
public class ServerList extends Hashtable
{
    private String _serviceType;

    public ServerList(String serviceType)
    {
        _serviceType = serviceType;
    }
}
