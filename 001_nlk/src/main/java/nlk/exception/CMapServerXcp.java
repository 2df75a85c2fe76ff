package nlk.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * A server-side failure with a numeric code (1 = unknown service function).
 */
public class CMapServerXcp extends GenericXcp
{
    public CMapServerXcp(int code, String msg)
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
        return "CMapServerXcp(" + _code + "): " + getMessage();
    }

    public int _code;
}
