/*
 * Four independent flags, so one entry can be marked as found in several ways at once; copied,
 * compared and hashed field by field.
 */
package nlk.serverManager;

import java.io.Serializable;

/**
 * Where a server entry was found: SLP broadcast, a places directory, added by the user; and
 * whether this copy was read from the cache (or the default list).
 */
public class SourceInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean _broadcast;
    private boolean _dirPlaces;
    private boolean _userAdded;
    /**
     * Set on the copies ServerCache hands out, and cleared on the copy it stores.
     */
    private boolean _fromCache;

    public boolean isFoundViaBroadcast() { return _broadcast; }
    public void setFoundViaBroadcast(boolean b) { _broadcast = b; }
    public boolean isFoundViaDirPlaces() { return _dirPlaces; }
    public void setFoundViaDirPlaces(boolean b) { _dirPlaces = b; }
    public boolean isFoundViaUserAdded() { return _userAdded; }
    public void setFoundViaUserAdded(boolean b) { _userAdded = b; }
    public boolean isFromCache() { return _fromCache; }
    public void setFromCache(boolean b) { _fromCache = b; }

    public SourceInfo getCopy()
    {
        SourceInfo si = new SourceInfo();
        si._broadcast = _broadcast;
        si._dirPlaces = _dirPlaces;
        si._userAdded = _userAdded;
        si._fromCache = _fromCache;
        return si;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof SourceInfo))
            return false;
        SourceInfo si = (SourceInfo) o;
        // All four flags count, so a copy from the cache never equals the stored entry it came
        // from.
        return si._broadcast == _broadcast && si._dirPlaces == _dirPlaces && si._userAdded == _userAdded && si._fromCache == _fromCache;
    }

    public int hashCode()
    {
        // Each flag gets its own bit: broadcast plus fromCache gives 1 + 8 = 9, so different flag
        // sets never share a hash.
        return (_broadcast ? 1 : 0) + (_dirPlaces ? 2 : 0) + (_userAdded ? 4 : 0) + (_fromCache ? 8 : 0);
    }
}
