package nlk.resio;

import java.io.Serializable;

import nlk.base.ObjectId;

/**
 * Handle of a resource being written part by part (WriteManager). Equal by its id, so a copy
 * sent back by the client finds the server's WriteInfo.
 */
public class WriteToken implements Serializable
{
    private static final long serialVersionUID = 1L;

    public WriteToken()
    {
        _id = new ObjectId();
    }

    public ObjectId getId() { return _id; }

    public boolean equals(Object o)
    {
        return (o instanceof WriteToken) && _id.equals(((WriteToken)o)._id);
    }

    public int hashCode()
    {
        return _id.hashCode();
    }

    public String toString()
    {
        return "WriteToken[" + _id + "]";
    }

    private ObjectId _id;
}
