/*
 * Serializable holder that names who holds or asks for a lock: a client id and an optional user
 * name. Both may stay null, since the no-argument constructor and the setters let a caller fill
 * them in later.
 */
package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Who holds (or asks for) a resource lock: the client id, and optionally a user name.
 */
public class LockInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public LockInfo()
    {
    }

    public LockInfo(ObjectId clientId, String userName)
    {
        _clientId = clientId;
        _userName = userName;
    }

    public void setClientId(ObjectId clientId) { _clientId = clientId; }

    public ObjectId getClientId() { return _clientId; }

    public String getUserName() { return _userName; }

    public void setUserName(String userName) { _userName = userName; }

    public String toString()
    {
        // The user name is printed only when set.
        return "LockInfo[" + _clientId + (_userName != null ? ", " + _userName : "") + "]";
    }

    private ObjectId _clientId;
    private String _userName;
}
