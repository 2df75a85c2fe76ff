/*
 * Pairs a ServerInfo with the SourceInfo that says how the server was found, plus a temporary
 * flag. The key and service type come from the ServerInfo, so the ServerInfo must not be null.
 * ServerCache stores and hands out copies made by getCopy, and equals compares every field that
 * can differ between two versions of the same server.
 */
package nlk.serverManager;

import java.io.Serializable;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * A server of the list: its ServerInfo and where it was found.
 */
public class ServerEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ServerInfo _serverInfo;
    private SourceInfo _sourceInfo;
    private boolean _temporary;

    public ServerEntry(ServerInfo serverInfo, SourceInfo sourceInfo)
    {
        _serverInfo = serverInfo;
        _sourceInfo = sourceInfo;
    }

    public ServerInfo getServerInfoRef() { return _serverInfo; }
    public void setServerInfoRef(ServerInfo serverInfo) { _serverInfo = serverInfo; }
    public SourceInfo getSourceInfoRef() { return _sourceInfo; }
    /**
     * The server's identity: the key of the cache table and the sole input of hashCode.
     */
    public String getKey() { return _serverInfo.getKey(); }
    public String getServiceType() { return _serverInfo.getServiceType(); }
    public void setTemporary(boolean b) { _temporary = b; }
    public boolean isTemporary() { return _temporary; }

    /**
     * The "scope" attribute (scope names separated by commas), or null.
     */
    public String getScope()
    {
        // Any non-null attribute value is turned into its string form.
        Object scope = _serverInfo.get("scope");
        return scope == null ? null : scope.toString();
    }

    public boolean isScopeAvailable()
    {
        return getScope() != null;
    }

    /**
     * Deep copy: the copy's ServerInfo and SourceInfo can be changed without touching this one.
     */
    public ServerEntry getCopy()
    {
        ServerEntry se = new ServerEntry((ServerInfo) _serverInfo.getCopy(), _sourceInfo.getCopy());
        // The temporary flag is carried over, so the copy is equal to the original.
        se._temporary = _temporary;
        return se;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ServerEntry))
            return false;
        ServerEntry se = (ServerEntry) o;
        ServerInfo a = _serverInfo, b = se._serverInfo;
        // Two entries with one key but a different status, address, attributes or sources are not
        // equal, so a change in any of these shows.
        return getKey().equals(se.getKey()) && _sourceInfo.equals(se._sourceInfo) && _temporary == se._temporary
            && same(a.getServerName(), b.getServerName()) && same(a.getServerId(), b.getServerId())
            && same(a.getStatus(), b.getStatus()) && a.isPreferred() == b.isPreferred()
            && same(a.getIPAddress(), b.getIPAddress()) && same(a.getAttributes(), b.getAttributes());
    }

    public int hashCode()
    {
        // Uses the key only; equal entries always share a key, so this stays consistent with
        // equals.
        return getKey().hashCode();
    }

    private static boolean same(Object a, Object b)
    {
        // Null-tolerant equality: two nulls count as the same.
        return a == null ? b == null : a.equals(b);
    }
}
