/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidViewTypeXcp extends GenericXcp
{
    public InvalidViewTypeXcp()
    {
        super();
    }

    public InvalidViewTypeXcp(String msg)
    {
        super(msg);
    }
}
