/*
 * Carries one change of the server list to a ServerListener: the entry, the change's type code
 * and, for updates, the earlier entry.
 */
package nlk.serverManager;

/**
 * _type: 1 = added, 2 = updated (_oldServerEntry holds the state before), 3 = removed.
 */
public class ServerEvent
{
    public int _type;
    public ServerEntry _serverEntry;
    public ServerEntry _oldServerEntry;

    public ServerEvent(ServerEntry serverEntry, int type)
    {
        // No earlier entry: used for added and removed events.
        this(serverEntry, null, type);
    }

    public ServerEvent(ServerEntry serverEntry, ServerEntry oldServerEntry, int type)
    {
        _serverEntry = serverEntry;
        _oldServerEntry = oldServerEntry;
        _type = type;
    }
}
