/*
 * An ordered StorableList whose add and insertAt take Slide entries, with a fresh ObjectId created
 * in the constructor and returned by getId.
 */
package nlk.presentation;

import nlk.base.ObjectId;

/**
 * The slides of a map's presentation, in order.
 */
public class Presentation extends StorableList
{
    public Presentation()
    {
        _id = new ObjectId();
    }

    public ObjectId getId()
    {
        return _id;
    }

    public void add(Slide slide)
    {
        super.add(slide);
    }

    public void insertAt(Slide slide, int index)
    {
        super.insertAt(slide, index);
    }

    private ObjectId _id;

    private static final long serialVersionUID = 1L;
}
