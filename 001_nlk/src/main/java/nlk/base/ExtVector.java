/*
 * Adds a modified flag to Vector: addElement, add, removeElement and removeAllElements set it, and
 * clearModified resets it. Other mutators, such as set, insertElementAt or remove by index, leave
 * it as it is, and so does the copying constructor.
 */
package nlk.base;

import java.util.Collection;
import java.util.Vector;

/**
 * A Vector stored in entity tables that remembers whether it was changed since clearModified.
 */
public class ExtVector extends Vector
{
    public ExtVector()
    {
        super();
    }

    public ExtVector(int capacity)
    {
        super(capacity);
    }

    public ExtVector(Collection c)
    {
        super(c);
    }

    public Vector getVector()
    {
        return this;
    }

    public synchronized void addElement(Object o)
    {
        super.addElement(o);
        _bModified = true;
    }

    public synchronized boolean add(Object o)
    {
        _bModified = true;
        return super.add(o);
    }

    public synchronized boolean removeElement(Object o)
    {
        // Set before delegating, so the flag becomes true even when o is absent and nothing is
        // removed.
        _bModified = true;
        return super.removeElement(o);
    }

    public synchronized void removeAllElements()
    {
        _bModified = true;
        super.removeAllElements();
    }

    public boolean isModified()
    {
        return _bModified;
    }

    public void clearModified()
    {
        _bModified = false;
    }

    /**
     * Transient: a deserialized vector starts unmodified.
     */
    private transient boolean _bModified = false;

    private static final long serialVersionUID = 1L;
}
