package nlk.presentation;

import nlk.base.ObjectId;

/**
 * A slide of a presentation: a name and the ids of the map entities it shows.
 */
public class Slide extends StorableList
{
    public Slide()
    {
        _id = new ObjectId();
    }

    public ObjectId getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void add(ObjectId entityId)
    {
        super.add(entityId);
    }

    public boolean contains(ObjectId entityId)
    {
        return super.contains(entityId);
    }

    public String toString()
    {
        return _name;
    }

    private ObjectId _id;
    private String _name = "";

    private static final long serialVersionUID = 1L;
}
