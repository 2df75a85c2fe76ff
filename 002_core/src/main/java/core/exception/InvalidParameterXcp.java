/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidParameterXcp extends GenericXcp
{
    public InvalidParameterXcp()
    {
        super();
    }

    public InvalidParameterXcp(String msg)
    {
        super(msg);
    }
}
