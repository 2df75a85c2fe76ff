package edu.cyverix.exception;

import java.util.Hashtable;

/**
 * Base of the project's checked exceptions. Besides its message it carries named values
 * (for example "error.origin") that the thrower puts and the catcher reads.
 */
public class GenericXcp extends Exception
{
    public GenericXcp()
    {
        super();
    }

    public GenericXcp(String msg)
    {
        super(msg);
    }

    public GenericXcp(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public void put(String key, Object value)
    {
        if(value == null) _values.remove(key);
        else _values.put(key, value);
    }

    public Object get(String key)
    {
        return(_values.get(key));
    }

    protected Hashtable _values = new Hashtable();
}
