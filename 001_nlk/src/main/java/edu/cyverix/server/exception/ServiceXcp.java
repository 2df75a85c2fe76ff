package edu.cyverix.server.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * A service could not handle a request; carries a numeric code.
 */
public class ServiceXcp extends GenericXcp
{
    private static final long serialVersionUID = 1L;

    public ServiceXcp(int code, String msg)
    {
        super(msg);
        _code = code;
    }

    public int getCode()
    {
        return _code;
    }

    public String toString()
    {
        return getClass().getName() + " (" + _code + "): " + getMessage();
    }

    private int _code;
}
