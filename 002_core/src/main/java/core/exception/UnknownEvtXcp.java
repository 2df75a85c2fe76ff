/*
 * A GenericXcp subtype without state, made with or without a message.
 */
package core.exception;

import edu.cyverix.exception.GenericXcp;

public class UnknownEvtXcp extends GenericXcp
{
    public UnknownEvtXcp()
    {
        super();
    }

    public UnknownEvtXcp(String msg)
    {
        super(msg);
    }
}
