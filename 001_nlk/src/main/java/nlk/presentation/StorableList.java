package nlk.presentation;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ordered, serializable list (the slides of a presentation, the entity ids of a slide).
 * Lists compare by identity, so two lists with the same content stay apart.
 */
public class StorableList implements Serializable
{
    public StorableList()
    {
    }

    public synchronized void add(Serializable item)
    {
        _items.addElement(item);
    }

    /** Inserts at index; an index past the end appends. */
    public synchronized void insertAt(Serializable item, int index)
    {
        if (index < 0 || index > _items.size())
            _items.addElement(item);
        else
            _items.insertElementAt(item, index);
    }

    public synchronized boolean remove(Object item)
    {
        return _items.removeElement(item);
    }

    public synchronized void removeAll()
    {
        _items.removeAllElements();
    }

    public synchronized boolean contains(Object item)
    {
        return _items.contains(item);
    }

    public synchronized int indexOf(Object item)
    {
        return _items.indexOf(item);
    }

    public synchronized Object elementAt(int index)
    {
        return _items.elementAt(index);
    }

    public synchronized int size()
    {
        return _items.size();
    }

    /** A snapshot of the items. */
    public synchronized Enumeration elements()
    {
        return ((Vector) _items.clone()).elements();
    }

    protected Vector _items = new Vector();

    private static final long serialVersionUID = 1L;
}
