/*
 * Enumeration that is empty from the start: hasMoreElements is always false and nextElement always
 * throws NoSuchElementException.
 */
package nlk.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration with no elements.
 */
public class EmptyEnumeration implements Enumeration
{
    public boolean hasMoreElements()
    {
        return false;
    }

    public Object nextElement()
    {
        throw new NoSuchElementException();
    }
}
