package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * A lock on a resource of a server. Tokens are equal when they lock the same resource of the
 * same server, so a token sent back by the client finds the server's lock.
 */
public class LockToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    public LockToken(ObjectId serverId, ObjectId resourceId, LockInfo lockInfo)
    {
        _serverId = serverId;
        _resourceId = resourceId;
        _lockInfo = lockInfo;
    }

    public LockInfo getLockInfo() { return _lockInfo; }

    void setLockInfo(LockInfo lockInfo) { _lockInfo = lockInfo; }

    public ObjectId getServerId() { return _serverId; }

    public ObjectId getResourceId() { return _resourceId; }

    /** A restricted lock only allows annotating, not changing the resource itself. */
    public void setRestricted() { _restricted = true; }

    public boolean isRestricted() { return _restricted; }

    public boolean equals(Object o)
    {
        if (!(o instanceof LockToken))
            return false;
        LockToken t = (LockToken)o;
        return _resourceId.equals(t._resourceId)
            && (_serverId == null ? t._serverId == null : _serverId.equals(t._serverId));
    }

    public int hashCode()
    {
        return _resourceId.hashCode();
    }

    public String toString()
    {
        return "LockToken[" + _resourceId + ", " + _lockInfo + (_restricted ? ", restricted" : "") + "]";
    }

    private ObjectId _serverId;
    private ObjectId _resourceId;
    private LockInfo _lockInfo;
    private boolean _restricted = false;
}
