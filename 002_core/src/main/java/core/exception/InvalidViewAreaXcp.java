/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidViewAreaXcp extends GenericXcp
{
    public InvalidViewAreaXcp()
    {
        super();
    }

    public InvalidViewAreaXcp(String msg)
    {
        super(msg);
    }
}
