package nlk.base;

import java.io.Serializable;
import java.util.UUID;

/**
 * A unique identifier of a resource, a folder, a server or a map entity. Two ids are equal when
 * their string forms are equal (an ObjectId and a ServerId with the same string included).
 */
public class ObjectId implements Serializable, Cloneable
{
    public ObjectId()
    {
        _id = UUID.randomUUID().toString();
    }

    public ObjectId(String id)
    {
        if (id == null)
            throw new NullPointerException("id");
        _id = id;
    }

    public String toString()
    {
        return _id;
    }

    public boolean equals(Object o)
    {
        return (o instanceof ObjectId) && _id.equals(((ObjectId) o)._id);
    }

    public int hashCode()
    {
        return _id.hashCode();
    }

    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError(e.toString());
        }
    }

    private final String _id;

    private static final long serialVersionUID = 1L;
}
