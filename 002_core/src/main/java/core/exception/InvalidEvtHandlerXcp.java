/*
 * A GenericXcp subtype without state, made with or without a message text.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidEvtHandlerXcp extends GenericXcp
{
    public InvalidEvtHandlerXcp()
    {
        super();
    }

    public InvalidEvtHandlerXcp(String msg)
    {
        super(msg);
    }
}
